/*
 * Plays the game through the canvas from the main menu: loading, walking and scrolling, pushing
 * blocks into enemies, breaking blocks into items, picking items up, clearing stages and the debug
 * keys. Each test starts with no game, the menu active and cheatMode off. The helpers push and
 * item are also used by other tests; placeItem and the scroll check call private GameScreen
 * methods by reflection, and fields are read by name through Phone.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends Phone {
    @Before
    public void onMainMenu() {
        screen.game = null;
        screen.menu.menuActive = true;
        GameScreen2.cheatMode = false;
    }

    @Test
    public void newGameLoadsOneImageAFrameThenTheSoundsAndFadesStageZeroIn() {
        MainCanvas.screen = MainCanvas.SCREEN_MAIN_MENU;
        screen.menu.selection = 0;
        tap(FIRE);
        assertFalse(screen.menu.menuActive);
        // One frame after the start creates the game only image slot 0 is loaded, and the state
        // stays 6 while the slots fill.
        frames(1);
        GameScreen game = screen.game;
        assertEquals(6, getInt(game, "gameState"));
        assertNotNull(game.images[0]);
        assertNull(game.images[1]);
        frames(45);
        assertNotNull(game.images[27]);
        assertEquals("sounds load after the last image slot", 6, getInt(game, "gameState"));
        // The frame after slot 27 is filled creates the sound players and moves to state 5 on
        // stage 0.
        frames(1);
        assertNotNull(get(GameScreen.class, "players"));
        assertEquals(5, getInt(game, "gameState"));
        assertEquals(0, getInt(game, "stage"));
        untilState(game, 1);

        onMainMenu();
        // Entry 5 of the main menu sets changeCharacter and starts a game as entry 0 does.
        screen.menu.selection = 5;
        tap(FIRE);
        assertTrue(screen.menu.changeCharacter);
        frames(1);
        assertNotNull("entry 6 starts a game too", screen.game);
    }

    @Test
    public void walkingMovesThePlayerAndScrollsTheMapNearTheEdgeWhileTimeRunsDown() throws Exception {
        GameScreen game = newGame();
        Sprite player = (Sprite) get(game, "player");
        assertEquals(3, lifeIcons(game));
        int time = getInt(game, "timeLeft");
        // In play a held key stays in keyState until the end of the frame it is released in, so
        // hold(UP, 3) moves the player on three frames: 49 - 18 means 6 px a frame.
        hold(UP, 3);
        assertEquals(49 - 18, player.posY);
        hold(Canvas.KEY_NUM6, 2);
        assertEquals(122, player.posX);
        assertEquals(0, getInt(game, "mapOffsetX"));
        // Two more frames to the right leave x at 122 and move mapOffsetX by 2 × 6 = 12 the other
        // way.
        hold(RIGHT, 2);
        assertEquals("past x 116 the map scrolls instead", 122, player.posX);
        assertEquals(-12, getInt(game, "mapOffsetX"));
        frames(15);
        assertTrue(getInt(game, "timeLeft") < time);

        // as on a map wider and taller than the 192x198 buffer, once the view has wrapped round to 0
        set(game, "offsetX", new Short((short) 0));
        set(game, "offsetY", new Short((short) 0));
        Method scroll = GameScreen.class.getDeclaredMethod("scrollMap", int.class, int.class);
        scroll.setAccessible(true);
        scroll.invoke(game, 6, 7);
        // scrollMap(6, 7) from 0 wraps to 192 - 6 = 186 and 198 - 7 = 191.
        assertEquals("scrolling back wraps to the buffer's far edge", 186, getInt(game, "offsetX"));
        assertEquals(191, getInt(game, "offsetY"));
    }

    @Test
    public void pushingTheBlockBelowCarriesTheEnemiesAlongAndCrushesThemWhereItStops() {
        GameScreen game = newGame();
        Sprite block = game.blockGrid[2][3];
        int points = 0;
        // The score must end up equal to the sum of the rotation fields of the three enemies in
        // slot row 2.
        for (int i = 0; i < 3; i++) {
            points += ((Sprite[][]) get(game, "typeSlots"))[2][i].rotation;
        }
        push(game);
        // The block pushed from (2, 3) ends at (7, 3), where mapCells then holds 13.
        assertSame("it stops against the obstacle", block, game.blockGrid[7][3]);
        assertEquals(13, game.mapCells[7][3]);
        assertEquals(0, getInt(game, "activeEnemies"));
        assertEquals(points, getInt(game, "score"));
        assertEquals("a points popup for each", 3, ((byte[]) get(game, "typeCounts"))[4]);
    }

    @Test
    public void aBlockThatCannotMoveBreaksAToolboxAlwaysLeavesAPowerUpAndObstaclesStay() {
        GameScreen game = newGame();
        Sprite obstacle = game.blockGrid[1][2];
        // LEFT turns the player and KEY_NUM5 pushes at the obstacle in (1, 2); five frames later
        // it has not moved and no block is moving.
        tap(LEFT);
        tap(Canvas.KEY_NUM5);
        frames(5);
        assertSame(obstacle, game.blockGrid[1][2]);
        assertNull(get(game, "movingBlock"));

        // Turning right and pushing breaks the block at (1, 4), clearing both blockGrid and
        // mapCells; three frames later an item with state 6 or more lies in slot row 5.
        tap(RIGHT);
        tap(Canvas.KEY_NUM5);
        frames(4);
        assertNull(game.blockGrid[1][4]);
        assertEquals(0, game.mapCells[1][4]);
        frames(3);
        Sprite item = item(game);
        assertTrue("a power-up", item.state >= 6);

        // After three frames up, a push to the left breaks the block at (0, 2), which cannot move.
        hold(UP, 3);
        tap(LEFT);
        tap(Canvas.KEY_NUM5);
        frames(4);
        assertNull("the block against the obstacle breaks", game.blockGrid[0][2]);
        assertEquals(0, game.mapCells[0][2]);
    }

    @Test
    public void walkingIntoThePowerUpChangesThePlayersForm() {
        GameScreen game = newGame();
        Sprite player = (Sprite) get(game, "player");
        tap(RIGHT);
        tap(Canvas.KEY_NUM5);
        frames(7);
        int state = item(game).state;
        hold(RIGHT, 2);
        assertNull("picked up", item(game));
        // States 6 to 8 set the layer to state - 6 with image slot 18; higher states give the
        // invulnerable form with image slot 1.
        if (state < 9) {
            assertEquals(state - 6, player.layer);
            assertSame(game.images[18], player.image);
        } else {
            assertTrue(game.invulnerable);
            assertSame(game.images[1], player.image);
        }
    }

    @Test
    public void foodPaysPointsTheSlowVehicleAndTheTimedFormRunOut() throws Exception {
        GameScreen game = newGame();
        Sprite player = (Sprite) get(game, "player");
        // Each placed item is taken within one frame: state 2 pays 500, state 5 a further 1000,
        // states 6 and 8 give layer 0 at speed 6 and layer 2 at speed 2, and state 9 gives layer
        // -1 with invulnerability.
        placeItem(game, player, 2);
        assertEquals(500, getInt(game, "score"));
        placeItem(game, player, 5);
        assertEquals(1500, getInt(game, "score"));
        placeItem(game, player, 6);
        assertEquals(0, player.layer);
        assertEquals(6, player.speed);
        placeItem(game, player, 8);
        assertEquals(2, player.layer);
        assertEquals("the third vehicle is slower", 2, player.speed);
        placeItem(game, player, 9);
        assertEquals(-1, player.layer);
        assertTrue(game.invulnerable);
        // 150 frames are enough for the invulnerable form to end and the player's image to return
        // to slot 0.
        frames(150);
        assertFalse("the timed form runs out", game.invulnerable);
        assertSame(game.images[0], player.image);
    }

    @Test
    public void clearingStageZeroLeadsToStageOneAndClearingThatEndsTheRun() throws Exception {
        GameScreen game = newGame();
        Sprite player = (Sprite) get(game, "player");
        push(game);
        assertEquals(0, getInt(game, "activeEnemies"));
        assertEquals("the stage-clear pose", 4, player.action);
        // State 4 follows the clear, then state 1 on stage 1.
        untilState(game, 4);
        untilState(game, 1);
        assertEquals(1, getInt(game, "stage"));
        Player jingle = ((Player[]) get(GameScreen.class, "players"))[2];
        // Waits up to two seconds, 100 polls of 20 ms, while sound player 2 is in the STARTED
        // state.
        for (int i = 0; i < 100 && jingle.getState() == Player.STARTED; i++) {
            Thread.sleep(20);
        }

        // as if the last enemy of stage 1 were crushed
        set(game, "activeEnemies", new Byte((byte) 0));
        // With no enemies left on stage 1, 35 frames end the game and return to the main menu.
        frames(35);
        assertNull(screen.game);
        assertTrue(screen.menu.menuActive);
        assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);
    }

    @Test
    public void debugKeysPauseJumpToEveryStageMakeInvulnerableShowTheOverlayAndStepOn() {
        GameScreen game = newGame();
        // KEY_STAR pauses only with cheatMode set; while paused the next key picks a debug action:
        // 7 invulnerability, 8 the overlay, 9 the next stage, 1 to 6 stages 0 to 5, and a second
        // STAR unpauses.
        tap(Canvas.KEY_STAR);
        assertFalse("only after the settings sequence", game.paused);
        GameScreen2.cheatMode = true;
        tap(Canvas.KEY_STAR);
        assertTrue(game.paused);
        tap(Canvas.KEY_NUM7);
        assertTrue(game.invulnerable);
        assertFalse(game.paused);
        taps(Canvas.KEY_STAR, Canvas.KEY_NUM8);
        assertTrue(game.showDebug);
        taps(Canvas.KEY_STAR, Canvas.KEY_NUM9);
        untilState(game, 1);
        assertEquals(1, getInt(game, "stage"));
        for (int stage = 0; stage < 6; stage++) {
            // KEY_NUM1 + stage works because the key codes of 1 to 9 are consecutive, which keyBit
            // in GameScreen2 also relies on.
            taps(Canvas.KEY_STAR, Canvas.KEY_NUM1 + stage);
            untilState(game, 1);
            assertEquals(stage, getInt(game, "stage"));
            assertNotNull(get(game, "player"));
        }
        taps(Canvas.KEY_STAR, Canvas.KEY_STAR);
        assertFalse(game.paused);
    }

    @Test
    public void aChildAddedAfterARemovalTakesTheFreedSlotAndKeepsTheOthers() {
        Sprite block = new Sprite(0, 0, 20, 14);
        Sprite[] enemies = new Sprite[4];
        for (int i = 0; i < 4; i++) {
            enemies[i] = new Sprite(0, 0, 20, 14);
        }
        block.addChild(enemies[0]);
        block.addChild(enemies[1]);
        block.addChild(enemies[2]);
        // Removing the first of three children frees slot 0; the next child fills it, while the
        // third stays in slot 2 and the count is 3.
        block.removeChild(enemies[0]);
        block.addChild(enemies[3]);
        assertSame(enemies[3], block.children[0]);
        assertSame(enemies[2], block.children[2]);
        assertEquals(3, block.childCount);
    }

    /** Pushes the block below the player's start and paints frames until it has stopped. */
    static void push(GameScreen game) {
        Sprite block = game.blockGrid[2][3];
        // KEY_NUM5 pushes; three frames later the block is moving and its map cell is already 0,
        // and the loop then paints until movingBlock is null, with no frame limit.
        tap(Canvas.KEY_NUM5);
        frames(3);
        assertSame(block, get(game, "movingBlock"));
        assertEquals(0, game.mapCells[2][3]);
        while (get(game, "movingBlock") != null) {
            frames(1);
        }
    }

    static Sprite item(GameScreen game) {
        // Items live in slot row 5 of typeSlots; the first non-null one is returned, or null when
        // there is none.
        Sprite[] items = ((Sprite[][]) get(game, "typeSlots"))[5];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                return items[i];
            }
        }
        return null;
    }

    /** Drops an item in the given state on the player, the way broken debris does, for a frame. */
    private static void placeItem(GameScreen game, Sprite player, int state) throws Exception {
        Method create = GameScreen.class.getDeclaredMethod("createActor", int.class, int.class, int.class);
        Method add = GameScreen.class.getDeclaredMethod("addToSlot", int.class, Sprite.class);
        create.setAccessible(true);
        add.setAccessible(true);
        // createActor builds the item at the player's position and addToSlot puts it in the
        // player's draw row, so one frame is enough for the player to take it, after which slot
        // row 5 must be empty.
        Sprite item = (Sprite) create.invoke(game, player.posX, player.posY, 10500);
        item.state = (byte) state;
        add.invoke(game, player.drawRow, item);
        frames(1);
        assertNull(item(game));
    }

    private static int lifeIcons(GameScreen game) {
        // Counts life icons in the last painted frame by matching the top-left pixel of image slot
        // 7 at y 15, starting at x 72 and stepping 8 px.
        int[] icon = new int[1];
        game.images[7].getRGB(icon, 0, 1, 0, 0, 1, 1);
        int n = 0;
        while (pixel(72 + n * 8, 15) == (icon[0] & 0xffffff)) {
            n++;
        }
        return n;
    }
}
