/*
 * Walks the in-game menu opened by the left soft key through continue, sound, help, back to the
 * main menu and exit, then checks that exiting ends the MIDlet and stops its frame loop.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PauseMenuTest extends Phone {
    @Test
    public void pauseMenuContinuesTogglesSoundShowsHelpGoesBackToTheMenuAndExits() throws Exception {
        GameScreen game = newGame();
        Sprite player = (Sprite) get(game, "player");
        tap(SOFT_LEFT);
        assertTrue(game.showMenu);
        hold(LEFT, 3);
        assertEquals("play stands still", 2, player.flags);
        MainCanvas.volume = 1;
        tap(FIRE);
        assertFalse("continue", game.showMenu);
        // Byte 73 of the saved record is expected to hold the volume set just before, 1 here and 2
        // later.
        assertEquals("and the table is saved", 1, RecordTest.record()[73]);

        tap(SOFT_LEFT);
        tap(Canvas.KEY_NUM8);
        boolean muted = GameScreen.soundMuted;
        tap(FIRE);
        assertEquals(!muted, GameScreen.soundMuted);
        tap(DOWN);
        tap(SOFT_LEFT);
        // DOWN then SOFT_LEFT opens help as state 8; SOFT_RIGHT goes back to state 1 with the
        // pause menu still shown, and a second SOFT_RIGHT closes it.
        assertEquals("help", 8, getInt(game, "gameState"));
        tap(SOFT_RIGHT);
        assertEquals(1, getInt(game, "gameState"));
        assertTrue("back in the pause menu", game.showMenu);
        tap(SOFT_RIGHT);
        assertFalse(game.showMenu);

        tap(SOFT_LEFT);
        tap(DOWN);
        MainCanvas.volume = 2;
        // FIRE is held for three frames to show that the main menu, which reads only new presses,
        // does not act on it once more.
        hold(FIRE, 3);
        assertNull("back to the main menu", screen.game);
        assertTrue("and it stays there", screen.menu.menuActive);
        assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);
        assertEquals(2, RecordTest.record()[73]);

        game = newGame();
        tap(SOFT_LEFT);
        tap(Canvas.KEY_NUM8);
        tap(FIRE);
        assertTrue(GameScreen.exitRequested);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(GameMIDlet.instance));
        GameMIDlet.instance.startApp();
        // Polls every 20 ms, for up to a second, until MicroEmulator's MIDlet marks itself
        // destroyed.
        for (int i = 0; i < 50 && !destroyed.getBoolean(GameMIDlet.instance); i++) {
            Thread.sleep(20);
        }
        assertTrue("the MIDlet told the host it has ended", destroyed.getBoolean(GameMIDlet.instance));
        // frameCounter staying the same over 200 ms shows that no more frames are painted.
        int frame = screen.menu.frameCounter;
        Thread.sleep(200);
        assertEquals("and its loop has stopped", frame, screen.menu.frameCounter);
    }
}
