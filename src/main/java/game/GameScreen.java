/*
 * Runs one screen of a grid-based block-pushing game. renderFrame is called once per frame and
 * switches on gameState: image loading (6), fade-in (5), play (1), fade-out and reload (4),
 * continue prompt (3), help (8) and name entry (9). In play, updateAll steps every kind of actor,
 * and the draw methods paint a scrolling tile background, depth-sorted sprites and the HUD. Each
 * live sprite is filed in two tables, drawSlots by map row for painting and typeSlots by actor
 * type for updating, and must be removed from both. blockGrid and mapCells mirror the occupied
 * interior cells and change together when a block moves or breaks.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Positions use three frames. posX and posY are screen pixels inside the play area, below the 26
 * px panel that drawing adds back. Subtracting mapOffsetX and mapOffsetY gives map pixels.
 * Dividing by 20 and 14 gives the map cell, and subtracting 2 gives the index into blockGrid and
 * mapCells, which leave out a 2-cell border. Example: posX 75 with mapOffsetX -20 is map x 95,
 * cell column 4, grid column 2.
 */
public class GameScreen {
    /**
     * addToSlot and createActor set this when a table is full. renderFrame's switch has no case
     * for it, so in this state a frame only runs the common counter updates.
     */
    private static final byte ERROR_STATE = 99;
    /**
     * startLevel builds it from the freshly loaded mapCells. chooseDirection sets its endpoints
     * and asks it for a path, and moveChaser asks it about choke points.
     */
    private PathFinder pathFinder;
    /**
     * Set at the top of each renderFrame and cleared by chooseDirection after its first path
     * search. Later enemies in the same frame therefore get a random direction instead.
     */
    private boolean needPath;
    /**
     * Read only in the play state. While it is set, that state skips drawing and updating and only
     * handles the stage-jump and toggle keys.
     */
    public boolean paused = false;
    /**
     * Set, with running cleared, when the last pause-menu entry is chosen.
     */
    public static boolean exitRequested;
    /**
     * True while startLevel rebuilds the level; the play state spins until it is false.
     */
    public boolean loading;
    /**
     * Last scroll step as seen in the buffer, the negative of the map movement passed to
     * scrollMap. drawWrappedTiles reads it to pick the strip to repaint, and drawScrolled resets
     * it to 0 after that repaint.
     */
    private byte scrollDX;
    private byte scrollDY;
    /**
     * Top-left corner of the visible 176x182 window inside the wrapping buffer. scrollMap keeps it
     * in 0..191 horizontally and 0..197 vertically.
     */
    private short offsetX;
    private short offsetY;
    /**
     * While set, the play state draws the pause menu over the scene and returns before updateAll,
     * so the game is frozen.
     */
    public boolean showMenu;
    /**
     * Set when an attack starts, so that updateBasic starts at most one per frame; cleared at the
     * top of renderFrame.
     */
    public boolean attackStarted;
    /**
     * Cleared when this screen should end: game over, all stages done, or leaving through the
     * pause menu or name entry.
     */
    public boolean running;
    /**
     * Off-screen tile buffer, 192 wide and 198 (224 minus the panel) high, used as a wrap-around
     * image. Scrolling moves offsetX and offsetY over it, and only the uncovered strips are
     * repainted.
     */
    private Image buffer;
    private short hudHeight;
    /**
     * Height of the HUD strip at the top of the screen; world drawing adds it to every y.
     */
    private short panelHeight;
    /**
     * Frame index per stage, for stages 0..5. It is the block frame and, multiplied by 4, the
     * first debris frame.
     */
    private byte[] levelCodes;
    /**
     * Counts renderFrame calls. It drives the clock tick every 15 frames, the collector call every
     * 30 frames and the every-other-frame blinking.
     */
    private int frameCount;
    private byte spawnCount;
    /**
     * Walk and attack frame tables per enemy variant, indexed [table][flags - 1][group]. Variant 1
     * uses table 0, variant 2 table 1 (rows 4 and 5 are its attack poses), variant 3 table 3 and
     * variant 4 table 4.
     */
    private byte[][][] animFrames;
    /**
     * Enemies still alive. It is lowered only when a sliding block crushes one, and reaching 0
     * starts the stage-clear sequence in renderFrame.
     */
    private byte activeEnemies;
    private String errorMsg;
    /**
     * Image slots. Slot n is loaded from "/n.png" during the loading state, and loadStage replaces
     * slots 10 and 11 with the stage's tile sheet and obstacle sheet.
     */
    public Image[] images;
    private byte gameState;
    /**
     * Map size in pixels, 20 per column and 14 per row, set by loadStage.
     */
    private short mapHeight;
    private short mapWidth;
    /**
     * Screen position of map pixel (0,0). scrollMap shifts it, and every screen-to-map conversion
     * subtracts it.
     */
    private short mapOffsetX;
    private short mapOffsetY;
    /**
     * Frame counter for the name-entry state, cycled up to 127. The letter under the cursor is
     * hidden when the counter is 4..7 modulo 8.
     */
    public byte blinkTimer;
    /**
     * Frames left during which enemies, movers and attacks cannot hurt the player, and drawActors
     * paints the player only on odd frames. It is set to 30 at level start, on respawn and when a
     * power-up ends.
     */
    private short graceTimer;
    public boolean showDebug;
    /**
     * While true, contact with enemies, movers and attack children has no effect. The timed form
     * sets it, as do climbing onto a block in canMove and a debug key.
     */
    public boolean invulnerable = false;
    /**
     * Shared by all instances; playSound does nothing while it is set. loadSounds sets it from the
     * volume, and the pause menu toggles it.
     */
    public static boolean soundMuted;
    private boolean ready;
    /**
     * Number of filled slots in each draw row, so loops over a row can stop once that many sprites
     * were seen.
     */
    private byte[] rowCounts;
    /**
     * Number of live sprites in each type table of typeSlots, used the same way by the update
     * loops.
     */
    private byte[] typeCounts;
    /**
     * Twenty draw rows of 25 slots each. Row r holds sprites whose map row is r, and rows are
     * painted top to bottom for depth.
     */
    private Sprite[][] drawSlots;
    private byte drawRows;
    /**
     * Current stage index, starting at 0. It picks the map file "/<stage>stg.map", the levelCodes
     * entry and the mover frame group.
     */
    private byte stage;
    private byte lives;
    /**
     * The player sprite, created by spawnPlayer when loadStage reaches its start cell; null from
     * startLevel until then.
     */
    private Sprite player;
    private byte[][] frameSeq;
    /**
     * The one block that is sliding or about to break. pushBlock sets it, and updateMovingBlock
     * clears it when the block stops or breaks.
     */
    private Sprite movingBlock;
    /**
     * Interior cell codes read from the map, 4 fewer rows and 4 fewer columns than the map. Codes
     * 13, 14 and 15 mark blocks, toolboxes and obstacles; spawn codes 16 and 17 are reset to 0
     * after use. The PathFinder is built over this array.
     */
    byte[][] mapCells;
    private short mapRows;
    /**
     * Background tile for each map cell in row-major order, mapCols per row. A value t selects the
     * 20-px strip starting at x 20*(t-1) in images[10].
     */
    byte[] tileMap;
    /**
     * Sprite occupying each interior cell, or null, with the same shape and indexing as mapCells.
     * Only block, toolbox and obstacle sprites are stored here.
     */
    Sprite[][] blockGrid;
    private short mapCols;
    /**
     * Highlighted pause-menu entry, 0..4. It is static, so it is kept between menu openings.
     */
    private static byte menuSelection = 0;
    private byte[][] soundData;
    /**
     * Exact byte count read for each sound resource, in the order of soundPaths.
     */
    private short[] soundLengths;
    private String[] soundPaths;
    /**
     * Number of sounds, set by loadSounds; playSound scans this many players.
     */
    private static byte soundCount;
    /**
     * Eight decimal digits of the score, most significant first, rebuilt on each HUD draw.
     */
    private byte[] scoreDigits;
    /**
     * Table position of the last inserted score, or -1 when the score did not qualify. Name entry
     * reads it and passes it to MainCanvas.
     */
    public static byte rankIndex = -1;
    /**
     * Which of the three initials is being edited, 0..2; reaching 3 ends name entry.
     */
    public byte nameCursor;
    /**
     * Initials being entered; each name-entry frame copies them into
     * MainCanvas.scoreNames[rankIndex].
     */
    public char[] nameChars;
    /**
     * Created once per run; loadSounds returns early when they already exist.
     */
    private static Player[] players = null;
    /**
     * Index of the next image to load during the loading state; the progress bar fills 3 px per
     * image.
     */
    private byte loadProgress;
    private int score;
    /**
     * General frame counter for the current state. It is advanced at the end of each renderFrame
     * and wraps from 127 to 0. Fades end when it passes 25, the continue countdown when it passes
     * 120, and the stage-clear wait when it passes 30.
     */
    private byte stateTimer;
    /**
     * Remaining time shown on the HUD. One unit passes every 15 frames, and reaching 0 during play
     * opens the continue prompt.
     */
    private short timeLeft;
    /**
     * Four decimal digits of timeLeft, rebuilt on each HUD draw.
     */
    private byte[] timeDigits;
    /**
     * Capacity of each type table, indexed by actor type: 80 blocks, 20 obstacles, 30 enemies, 4
     * debris, 8 popups, 10 items, 2 movers and 10 toolboxes, among others.
     */
    private static byte[] slotCounts = {80, 20, 30, 4, 8, 10, 2, 32, 10, 36};
    /**
     * Per-type sprite tables. startLevel reallocates them at the sizes in slotCounts.
     */
    private Sprite[][] typeSlots;

    /**
     * Sets every field to its start value and allocates the draw tables, ending in state 6 so the
     * first renderFrame calls begin loading images. The inner per-type arrays of typeSlots stay
     * null until startLevel creates them.
     */
    public GameScreen() {
        this.showMenu = false;
        this.running = false;
        this.loading = false;
        this.showDebug = false;
        this.attackStarted = false;
        this.gameState = 0;
        this.loadProgress = 0;
        this.errorMsg = null;
        this.typeSlots = new Sprite[slotCounts.length][];
        this.typeCounts = new byte[slotCounts.length];
        this.drawRows = 20;
        this.drawSlots = new Sprite[this.drawRows][25];
        this.rowCounts = new byte[this.drawRows];
        this.images = new Image[46];
        this.score = 0;
        this.timeLeft = 0;
        this.scoreDigits = new byte[8];
        this.timeDigits = new byte[4];
        this.lives = 0;
        this.graceTimer = 0;
        this.spawnCount = 0;
        this.activeEnemies = 0;
        this.stateTimer = 0;
        this.ready = false;
        // Paths and exact lengths of the three sounds. Index 0 plays on item pickup, 1 when a
        // block breaks, and 2, the MIDI one, at stage clear.
        this.soundPaths = new String[]{"/bao.wav", "/boom.wav", "/win.mid"};
        this.soundLengths = new short[]{6712, 3970, 1953};
        this.soundData = null;
        this.nameChars = new char[3];
        this.nameCursor = 0;
        this.blinkTimer = 0;
        this.player = null;
        this.movingBlock = null;
        this.mapOffsetX = 0;
        this.mapOffsetY = 0;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.mapCols = 0;
        this.mapRows = 0;
        this.hudHeight = 0;
        this.panelHeight = 26;
        this.offsetX = 0;
        this.offsetY = 0;
        this.scrollDX = 0;
        this.scrollDY = 0;
        this.buffer = null;
        this.tileMap = null;
        this.mapCells = null;
        this.blockGrid = null;
        this.needPath = false;
        // frameSeq rows: 0 holds the standing frame per facing, 1..4 the walk cycles per
        // direction, 5..8 the push poses per facing, 9 the hit sequence, 10 the stage-clear pose
        // and 11 the attack-hit sequence.
        this.frameSeq = new byte[][]{{21, 0, 14, 7}, {22, 23, 24, 25, 26}, {1, 2, 3, 4}, {15, 16, 17, 18},
                {8, 9, 10, 11}, {26, 27, 21}, {5, 6, 0}, {19, 20, 14}, {12, 13, 7},
                {28, 29, 28, 29, 28, 29, 31, 30}, {0, 35, 35, 36, 37, 37, 37, 37, 37, 38},
                {39, 39, 40, 40, 40, 41}};
        this.animFrames = new byte[][][]{
                {{15, 16, 17, 18, 19}, {0, 1, 2, 3, 4}, {10, 11, 12, 13, 14}, {5, 6, 7, 8, 9}},
                {{9, 10, 11}, {6, 7, 8}, {0, 1, 2}, {3, 4, 5}, {15, 16, 17}, {12, 13, 14}},
                {{6, 7}, {0, 1}, {2, 3}, {4, 5}},
                {{15, 16, 17, 18, 19}, {0, 1, 2, 3, 4}, {10, 11, 12, 13, 14}, {5, 6, 7, 8, 9}},
                {{15, 16, 17, 18, 19}, {0, 1, 2, 3, 4}, {10, 11, 12, 13, 14}, {5, 6, 7, 8, 9}}};
        this.levelCodes = new byte[]{0, 0, 2, 3, 1, 2};
        this.stage = 0;
        this.running = true;
        this.showMenu = false;
        this.score = 0;
        // Three lives. updatePlayer spends one for each key press after the player is downed, and
        // the continue option restores three.
        this.lives = 3;
        // The buffer height leaves out the HUD panel. The buffer is 16 px wider and 16 px taller
        // than the visible 176x182 window.
        this.buffer = Image.createImage(192, 224 - this.panelHeight);
        this.gameState = 6;
    }

    /**
     * Puts sprite in the first free slot of draw row row. drawActors paints rows in increasing
     * order, so a sprite lower on the map is painted over those above it. drawRow and drawSlot
     * record where the sprite sits, for removeFromSlot. A full row of 25 slots switches the game
     * to ERROR_STATE.
     */
    private void addToSlot(int row, Sprite sprite) {
        int slot = 0;
        // Linear scan for the first empty slot. Slots freed by removeFromSlot are reused, so a
        // row's sprites need not be contiguous.
        while (slot < drawSlots[row].length && drawSlots[row][slot] != null) {
            slot++;
        }
        if (slot == drawSlots[row].length) {
            this.gameState = ERROR_STATE;
            this.errorMsg = "no more depth proc for " + row;
            return;
        }
        drawSlots[row][slot] = sprite;
        sprite.drawSlot = (byte) slot;
        sprite.drawRow = (byte) row;
        // Counting only on success keeps rowCounts equal to the number of non-null slots, which
        // drawActors and scrollMap rely on to stop early.
        rowCounts[sprite.drawRow]++;
    }

    /**
     * True when the sprite's 18x12 box, the enemy collision size, lies inside one 20x14 map cell;
     * moveChaser re-plans only then. For the cell spanning map x 20..39 and y 14..27, this holds
     * only at map x 29 or 30 and map y 20 or 21. At x 28 the left edge, 19, falls in column 0.
     */
    private boolean nearCellCentre(Sprite sprite) {
        short left = (short) ((sprite.posX - 9) - this.mapOffsetX);
        short top = (short) ((sprite.posY - 6) - this.mapOffsetY);
        short right = (short) ((sprite.posX + 9) - this.mapOffsetX);
        short bottom = (short) ((sprite.posY + 6) - this.mapOffsetY);
        int leftCol = left / 20;
        int topRow = top / 14;
        int rightCol = right / 20;
        int bottomRow = bottom / 14;
        if (leftCol - rightCol == 0 && topRow - bottomRow == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the sprite's collision box, moved by (dx, dy), against blockGrid at its four corners,
     * and all four corner cells must be empty. Cells outside the grid count as free for the player
     * and blocked for everyone else. Example: the player (halfWidth 6) at map x 50 moving right by
     * 6 has its right edge at 62, column 3, grid column 1.
     */
    private boolean canMove(int dx, int dy, Sprite sprite) {
        boolean ok;
        short left = (short) (((sprite.posX + dx) - sprite.halfWidth) - this.mapOffsetX);
        short top = (short) (((sprite.posY + dy) - sprite.halfHeight) - this.mapOffsetY);
        short right = (short) (((sprite.posX + dx) + sprite.halfWidth) - this.mapOffsetX);
        short bottom = (short) (((sprite.posY + dy) + sprite.halfHeight) - this.mapOffsetY);
        // A negative edge is clamped to 0, which lands in map cell 0; the checks below treat that
        // cell as outside the grid.
        if (left < 0) {
            left = 0;
        }
        if (right < 0) {
            right = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom < 0) {
            bottom = 0;
        }
        int leftCol = left / 20;
        int topRow = top / 14;
        int rightCol = right / 20;
        int bottomRow = bottom / 14;

        // every corner of the sprite's box must be on a free cell; the player may leave the grid
        if (topRow < 2 || topRow >= this.blockGrid.length + 2 || leftCol < 2 || leftCol >= this.blockGrid[0].length + 2) {
            if (sprite.equals(this.player)) {
                ok = true;
            } else {
                ok = false;
            }
        } else {
            ok = this.blockGrid[topRow - 2][leftCol - 2] == null;
        }
        if (topRow < 2 || topRow >= this.blockGrid.length + 2 || rightCol < 2 || rightCol >= this.blockGrid[0].length + 2) {
            if (sprite.equals(this.player)) {
                ok = ok & true;
            } else {
                ok = ok & false;
            }
        } else {
            ok = ok & (this.blockGrid[topRow - 2][rightCol - 2] == null);
        }
        if (bottomRow < 2 || bottomRow >= this.blockGrid.length + 2 || leftCol < 2 || leftCol >= this.blockGrid[0].length + 2) {
            if (sprite.equals(this.player)) {
                ok = ok & true;
            } else {
                ok = ok & false;
            }
        } else {
            ok = ok & (this.blockGrid[bottomRow - 2][leftCol - 2] == null);
        }
        if (bottomRow < 2 || bottomRow >= this.blockGrid.length + 2 || rightCol < 2 || rightCol >= this.blockGrid[0].length + 2) {
            if (sprite.equals(this.player)) {
                ok = ok & true;
            } else {
                ok = ok & false;
            }
        } else {
            ok = ok & (this.blockGrid[bottomRow - 2][rightCol - 2] == null);
        }
        // A player in layer 1 is never blocked. While it overlaps a block it is drawn 20 px
        // higher, rotation is set non-zero to mark that raised state, and invulnerable is set, which
        // stops enemies, movers and attacks from hurting it. All of this is undone once it
        // stands clear.
        if (sprite.equals(this.player) && sprite.layer == 1) {
            if (!ok && sprite.rotation == 0) {
                sprite.offsetY -= 20;
                sprite.rotation = 88;
                this.invulnerable = true;
            }
            if (ok && sprite.rotation != 0) {
                sprite.offsetY += 20;
                sprite.rotation = 0;
                this.invulnerable = false;
            }
            return true;
        }
        return ok;
    }

    /**
     * Finds the first of the eight table entries whose stored score is strictly below score, so a
     * tie ranks below the existing entry. Example: stored 900, 800, 700 and a score of 800 give
     * rank 2. Entries from rank to 6 shift down one place, entry 7 drops off, and the new entry
     * records stage + 1 as both level and kind.
     */
    public int insertScore() {
        int rank = 0;
        while (rank < 8 && score <= MainCanvas.scores[rank]) {
            rank++;
        }
        if (rank < 8) {
            rankIndex = (byte) rank;
            for (int k = 6; k >= rank; k--) {
                MainCanvas.scoreNames[k + 1] = MainCanvas.scoreNames[k];
                MainCanvas.scoreLevels[k + 1] = MainCanvas.scoreLevels[k];
                MainCanvas.scoreKinds[k + 1] = MainCanvas.scoreKinds[k];
                MainCanvas.scores[k + 1] = MainCanvas.scores[k];
            }
            // The name that was shifted down still sits at rank, so it is copied into a separate
            // String. Its first three characters become the starting initials for name entry, so
            // it must be at least three characters long.
            MainCanvas.scoreNames[rank] = new String(MainCanvas.scoreNames[rank]);
            MainCanvas.scoreKinds[rank] = (byte) (stage + 1);
            MainCanvas.scores[rank] = score;
            MainCanvas.scoreLevels[rank] = (byte) (stage + 1);
            this.nameCursor = (byte) 0;
            this.nameChars[0] = MainCanvas.scoreNames[rank].charAt(0);
            this.nameChars[1] = MainCanvas.scoreNames[rank].charAt(1);
            this.nameChars[2] = MainCanvas.scoreNames[rank].charAt(2);
        } else {
            rankIndex = (byte) -1;
        }
        // Resets the blink counter for name entry. The result is rankIndex, -1 when the score did
        // not place.
        this.blinkTimer = (byte) 0;
        return rankIndex;
    }

    /**
     * Places the player at the centre of map cell (col, row). Its 6x2 collision box is much
     * smaller than the 25x25 frame. flags 2 means facing down, and speed 6 is pixels per step.
     */
    private void spawnPlayer(int col, int row) {
        this.player = new Sprite(0, 0, 25, 25, this.images[0]);
        this.player.baseHalfWidth = 12;
        this.player.baseHalfHeight = 23;
        this.player.halfWidth = 6;
        this.player.halfHeight = 2;
        // Example: map cell (3, 4) gives the centre (70, 63), before the map offset is added.
        this.player.setPosition(20 * col + 10 + this.mapOffsetX, 14 * row + 7 + this.mapOffsetY);
        this.player.timer = 3;
        this.player.state = 0;
        this.player.flags = 2;
        this.player.speed = 6;
        // The player is filed in draw row 2 whatever its start row; moveDirection refiles it on
        // its first vertical step.
        addToSlot(2, this.player);
    }

    /**
     * Adds the two perimeter movers (type 6). Variant 1 starts at the centre of map cell (0,0)
     * heading down; variant 2 starts at cell (1,1) heading right. Each starts in the draw row of
     * its map row. Group g uses frames 4g..4g+3. speedX is the horizontal speed and speedY the
     * vertical speed.
     */
    private void spawnMovers(int group) {
        // Code 10600 is type 6 variant 1, placed at map (10, 7), the centre of cell (0, 0). Code
        // 20600 at (30, 21) is variant 2, in cell (1, 1).
        Sprite first = createActor(10, 7, 10600);
        // startLevel passes level / 2. Stages 0 and 1 use frames 0..3, stages 2 and 3 frames 4..7,
        // and stages 4 and 5 frames 8..11.
        first.group = (byte) (group * 4);
        first.flags = 2;
        // In updateMovers, group + 0 is the down-facing frame, which matches flags 2.
        first.state = first.group;
        first.speedX = 10;
        first.speedY = 7;
        addToSlot(0, first);
        Sprite second = createActor(30, 21, 20600);
        second.group = (byte) (group * 4);
        second.flags = 4;
        // In updateMovers, group + 2 is the right-facing frame, which matches flags 4.
        second.state = (byte) (second.group + 2);
        // Variant 2 moves 5 px per frame sideways and 2 px vertically. Variant 1 moves 10 and 7,
        // which is half a cell per frame.
        second.speedX = 5;
        second.speedY = 2;
        addToSlot(1, second);
    }

    /**
     * Builds a sprite from an actor code and files it in the per-type table. type = code % 10000 /
     * 100 and the variant is code / 10000; example: 20500 is type 5, variant 2. The sprite keeps
     * code, and its table index in typeSlot, which removeFromType uses to find it again. When
     * that type's table (sizes in slotCounts) is full, the game switches to ERROR_STATE and null
     * is returned.
     */
    private Sprite createActor(int x, int y, int code) {
        int type = code % 10000 / 100;
        Sprite sprite = null;
        switch (type) {
            case 0:
                sprite = new Sprite(0, 0, 20, 22, this.images[12]);
                sprite.baseHalfHeight = 15;
                // Blocks take their frame from levelCodes[stage], so each stage can show a
                // different block.
                sprite.state = this.levelCodes[this.stage];
                sprite.setPosition(x, y);
                break;
            case 1:
                sprite = new Sprite(x, y, 20, this.images[11].getHeight(), this.images[11]);
                sprite.baseHalfHeight = (short) (byte) (this.images[11].getHeight() - 7);
                // Picks a random 20-px frame from the obstacle sheet; the sheet's width divided by
                // 20 is its frame count.
                sprite.state = (byte) GameScreen2.randomInt(0, this.images[11].getWidth() / 20 - 1);
                sprite.setPosition(x, y);
                break;
            case 2:
                // Both counters rise for each enemy. activeEnemies falls only when a sliding block
                // crushes one.
                this.spawnCount++;
                this.activeEnemies++;
                switch (code / 10000) {
                    case 1:
                        // The variants differ in image, size, speed and the points stored in
                        // rotation. updateMovingBlock scores rotation when a block crushes the
                        // enemy, so variant 2 is worth 200 and the others 100.
                        sprite = new Sprite(x, y, 32, 32, this.images[2]);
                        sprite.speed = 1;
                        sprite.baseHalfHeight = 18;
                        sprite.rotation = 100;
                        break;
                    case 2:
                        sprite = new Sprite(x, y, 23, 24, this.images[3]);
                        sprite.speed = 2;
                        sprite.baseHalfHeight = 16;
                        sprite.rotation = 200;
                        break;
                    case 3:
                        sprite = new Sprite(x, y, 28, 34, this.images[5]);
                        sprite.speed = 2;
                        sprite.baseHalfHeight = 20;
                        sprite.rotation = 100;
                        break;
                    case 4:
                        sprite = new Sprite(x, y, 20, 30, this.images[4]);
                        sprite.speed = 2;
                        sprite.baseHalfHeight = 20;
                        sprite.rotation = 100;
                        break;
                    default:
                        break;
                }
                // All enemies share an 18x12 collision box, the same size that nearCellCentre tests.
                sprite.halfWidth = 9;
                sprite.halfHeight = 6;
                sprite.setPosition(x, y);
                break;
            case 3:
                sprite = new Sprite(x, y, 34, 30, this.images[13]);
                // Debris starts at the stage's group of 4 frames, and updateDebris steps it
                // through them.
                sprite.state = (byte) (this.levelCodes[this.stage] * 4);
                break;
            case 4:
                // Type 4 is a floating points popup (code 10400). drawPoints paints its rotation
                // value as digits from images[17], and updatePopups moves it and removes it.
                sprite = new Sprite(x, y, 14, 22, this.images[17]);
                break;
            case 5:
                sprite = new Sprite(x, y, 20, 20, this.images[15]);
                switch (code / 10000) {
                    case 1:
                        // updateItems reads these states as follows: 0..2 pay 500 points, 3..5 pay
                        // 1000, 6..8 give a power-up layer, and 9 and above give the timed form.
                        sprite.state = (byte) GameScreen2.randomInt(0, 5);
                        break;
                    case 2:
                        sprite.state = (byte) GameScreen2.randomInt(6, 9);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Type 6 is a perimeter mover, with the same 18x12 collision box as the enemies.
                sprite = new Sprite(x, y, 20, 20, this.images[16]);
                sprite.baseHalfHeight = 13;
                sprite.halfWidth = 9;
                sprite.halfHeight = 6;
                sprite.setPosition(x, y);
                break;
            case 8:
                // Type 8 is a toolbox, placed like a block. pushBlock treats it as pushable, and
                // when it breaks it leaves variant 2 debris.
                sprite = new Sprite(0, 0, 20, 22, this.images[14]);
                sprite.baseHalfHeight = 15;
                sprite.setPosition(x, y);
                break;
            default:
                break;
        }
        int slot = 0;
        while (slot < this.typeSlots[type].length && this.typeSlots[type][slot] != null) {
            slot++;
        }
        if (slot == this.typeSlots[type].length) {
            this.gameState = ERROR_STATE;
            this.errorMsg = "no more depth proc for " + type;
            return null;
        }
        this.typeSlots[type][slot] = sprite;
        sprite.typeSlot = (byte) slot;
        // removeFromType later finds the sprite from code and typeSlot alone.
        sprite.code = code;
        this.typeCounts[type]++;
        return sprite;
    }

    /**
     * Draws the background window at the current buffer offset, after drawScrolled repaints any
     * strips the last scroll uncovered.
     */
    private void drawBackground(Graphics graphics) {
        drawScrolled(this.offsetX, this.offsetY, graphics);
    }

    /**
     * Copies the visible 176x182 window out of the 192x198 wrap-around buffer, starting at buffer
     * point (x, y). tx and ty are where the window starts in the buffer, wx and wy where it ends.
     * Example: x 100 gives tx 100 and wx (100 + 176) % 192 = 84. Since tx > wx, the window wraps:
     * buffer columns 100..191 and then 0..83, 92 + 84 = 176 pixels.
     */
    private final void drawScrolled(int x, int y, Graphics g) {
        int tx = x % 192;
        int ty = y % 198;
        int wx = (x + 176) % 192;
        int wy = (y + 182) % 198;
        // redraw the strips of the wrapping buffer that were uncovered by scrolling
        if (wx != 0 && tx > wx) {
            // A positive scrollDX means the view moved right, so the new strip is the scrollDX
            // columns just before wx; a negative one means it moved left, and the strip starts at
            // tx. Part 0 covers rows from ty to the bottom of the buffer, part 1 the wrapped rows
            // from 0.
            if (this.scrollDX != 0) {
                if (this.scrollDX > 0) {
                    drawWrappedTiles(wx - this.scrollDX, ty, this.scrollDX, 198 - ty, 0);
                    if (ty > 0) {
                        drawWrappedTiles(wx - this.scrollDX, 0, this.scrollDX, wy, 1);
                    }
                } else {
                    drawWrappedTiles(tx, ty, -this.scrollDX, 198 - ty, 0);
                    if (ty > 0) {
                        drawWrappedTiles(tx, 0, -this.scrollDX, wy, 1);
                    }
                }
            }
        } else if (this.scrollDX < 0) {
            drawWrappedTiles(tx, ty, -this.scrollDX, 198 - ty, 0);
            if (ty > 0) {
                drawWrappedTiles(tx, 0, -this.scrollDX, wy, 1);
            }
        }
        // Vertical scrolling works the same way. A positive scrollDY repaints the rows just above
        // wy, a negative one the rows from ty, and part 1 covers the wrapped columns from 0.
        if (wy != 0 && ty > wy) {
            if (this.scrollDY != 0) {
                if (this.scrollDY > 0) {
                    drawWrappedTiles(tx, wy - this.scrollDY, 192 - tx, this.scrollDY, 0);
                    if (tx > 0) {
                        drawWrappedTiles(0, wy - this.scrollDY, wx, this.scrollDY, 1);
                    }
                } else {
                    drawWrappedTiles(tx, ty, 192 - tx, -this.scrollDY, 0);
                    if (tx > 0) {
                        drawWrappedTiles(0, ty, wx, -this.scrollDY, 1);
                    }
                }
            }
        } else if (this.scrollDY < 0) {
            drawWrappedTiles(tx, ty, 192 - tx, -this.scrollDY, 0);
            if (tx > 0) {
                drawWrappedTiles(0, ty, wx, -this.scrollDY, 1);
            }
        }
        // Clearing the steps makes each uncovered strip be repainted once; later frames only copy
        // the buffer.
        this.scrollDX = (byte) 0;
        this.scrollDY = (byte) 0;
        // With no wrap one copy is enough; a wrap on one axis needs two copies, and on both axes
        // four. Example: x 100, y 0 gives wx 84 and wy 182, so the third branch copies buffer
        // 100..191 to view 0..91 and buffer 0..83 to view 92..175.
        if (wx > tx) {
            if (wy > ty) {
                drawRegion(tx, ty, 176, 182, 0, 0, g);
                return;
            }
            drawRegion(tx, ty, 176, 182 - wy, 0, 0, g);
            drawRegion(tx, 0, 176, wy, 0, 182 - wy, g);
            return;
        }
        if (wy > ty) {
            drawRegion(tx, ty, 176 - wx, 182, 0, 0, g);
            drawRegion(0, ty, wx, 182, 176 - wx, 0, g);
            return;
        }
        drawRegion(tx, ty, 176 - wx, 182 - wy, 0, 0, g);
        drawRegion(tx, 0, 176 - wx, wy, 0, 182 - wy, g);
        drawRegion(0, ty, wx, 182 - wy, 176 - wx, 0, g);
        drawRegion(0, 0, wx, wy, 176 - wx, 182 - wy, g);
    }

    /**
     * Copies a width x height window starting at buffer (srcX, srcY) to view (destX, destY),
     * placed below the HUD panel. It does this by clipping and offsetting a draw of the whole
     * buffer. The clip height is cut so nothing lands below view row 182.
     */
    private final void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY, Graphics g) {
        g.setClip(destX, destY + this.panelHeight, width, destY + height > 182 ? 182 - destY : height);
        g.drawImage(this.buffer, destX - srcX, (destY - srcY) + this.panelHeight, Graphics.TOP | Graphics.LEFT);
    }

    private void drawEffects(Graphics g) {
    }

    /**
     * Paints the 176x26 HUD: the background images[9], one icon per life, eight score digits and
     * four time digits.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 26);
        g.drawImage(this.images[9], 0, 0, 0);
        // Each digit is (score mod 10^(k+1)) / 10^k, most significant first; example: 123456 gives
        // 0,0,1,2,3,4,5,6. A score of 100,000,000 or more shows only its low eight digits.
        this.scoreDigits[0] = (byte) ((this.score % 100000000) / 10000000);
        this.scoreDigits[1] = (byte) ((this.score % 10000000) / 1000000);
        this.scoreDigits[2] = (byte) ((this.score % 1000000) / 100000);
        this.scoreDigits[3] = (byte) ((this.score % 100000) / 10000);
        this.scoreDigits[4] = (byte) ((this.score % 10000) / 1000);
        this.scoreDigits[5] = (byte) ((this.score % 1000) / 100);
        this.scoreDigits[6] = (byte) ((this.score % 100) / 10);
        this.scoreDigits[7] = (byte) (this.score % 10);
        // Example: timeLeft 95 gives 0,0,9,5. Time digits are 8-px glyphs in images[6], placed 10
        // px apart from x 131.
        this.timeDigits[0] = (byte) (this.timeLeft / 1000);
        this.timeDigits[1] = (byte) ((this.timeLeft % 1000) / 100);
        this.timeDigits[2] = (byte) ((this.timeLeft % 100) / 10);
        this.timeDigits[3] = (byte) (this.timeLeft % 10);
        int i = 0;
        // Life icons are placed 8 px apart, starting at x 72.
        while (i < this.lives) {
            g.drawImage(this.images[7], 72 + (i * 8), 15, 0);
            i++;
        }
        for (int i2 = 0; i2 < this.scoreDigits.length; i2++) {
            // Digit d is the 6-px cell at x 6d in images[8], and the digits are drawn 7 px apart.
            GameScreen2.drawImageClipped(g, this.images[8], 7 + (i2 * 7), 9, this.scoreDigits[i2] * 6, 0, 6, 7);
        }
        for (int i3 = 0; i3 < this.timeDigits.length; i3++) {
            GameScreen2.drawImageClipped(g, this.images[6], 131 + (i3 * 10), 8, this.timeDigits[i3] * 8, 0, 8, 13);
        }
    }

    /**
     * Draws a 160x160 panel with five entries, then handles this frame's key presses in the same
     * call, so a change of selection shows on the next frame. Entry 0 resumes, 1 toggles sound, 2
     * opens help (state 8), 3 returns to the main menu and 4 requests exit. Entries 0, 3 and 4
     * save scores first, and one other key also saves and resumes.
     */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(8, 24, 160, 160);
        g.setColor(2236962);
        g.fillRect(8, 24, 160, 25);
        g.fillRect(8, 173, 160, 11);
        g.setColor(102, 102, 102);
        g.drawLine(8, 49, 168, 49);
        g.drawLine(8, 172, 168, 172);
        g.setColor(0);
        g.drawRect(8, 24, 160, 160);
        g.setColor(16777215);
        g.drawRect(7, 23, 160, 160);
        g.setClip(0, 0, 176, 208);
        g.setColor(15790080);
        // Titles and entries are centred as (176 - text width) >> 1.
        g.drawString("\u6682\u505c", (176 - g.getFont().stringWidth("\u6682\u505c")) >> 1, 29, 0);
        short s = 0;
        String s2 = "";
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    s2 = "\u7ee7\u7eed";
                    s = (short) ((176 - g.getFont().stringWidth(s2)) >> 1);
                    break;
                case 1:
                    s2 = "\u97f3\u6548 ";
                    // Entry 1 is shifted 10 px left because a suffix chosen from soundMuted is
                    // appended to it below.
                    s = (short) (((176 - g.getFont().stringWidth(s2)) >> 1) - 10);
                    break;
                case 2:
                    s2 = "\u5e2e\u52a9";
                    s = (short) ((176 - g.getFont().stringWidth(s2)) >> 1);
                    break;
                case 3:
                    s2 = "\u8fd4\u56de\u83dc\u5355";
                    s = (short) ((176 - g.getFont().stringWidth(s2)) >> 1);
                    break;
                case 4:
                    s2 = "\u9000\u51fa\u6e38\u620f";
                    s = (short) ((176 - g.getFont().stringWidth(s2)) >> 1);
                    break;
                default:
                    break;
            }
            if (i == 1) {
                if (!soundMuted) {
                    s2 += " \u5f00";
                } else {
                    s2 += " \u5173";
                }
            }
            // The selected entry is drawn in white and the others in grey; rows are 18 px apart
            // from y 59.
            if (i == menuSelection) {
                g.setColor(16777215);
            } else {
                g.setColor(5263440);
            }
            g.drawString(s2, s, 59 + (i * 18), 0);
        }
        // Either of two key bits moves the selection down, and two others move it up. The range is
        // wrapped after the switch, so 5 becomes 0 and -1 becomes 4.
        if ((GameScreen2.justPressed & 2) != 0 || (GameScreen2.justPressed & 32768) != 0) {
            menuSelection = (byte) (menuSelection + 1);
        } else if ((GameScreen2.justPressed & 1) != 0 || (GameScreen2.justPressed & 512) != 0) {
            menuSelection = (byte) (menuSelection - 1);
        } else if ((GameScreen2.justPressed & 1048592) != 0) {
            switch (menuSelection) {
                case 0:
                    MainCanvas.saveScores();
                    this.showMenu = false;
                    break;
                case 1:
                    soundMuted = !soundMuted;
                    break;
                case 2:
                    // A help line is cut when the text from i2 through i3 reaches 162 px, at a
                    // newline, or at the last character. After a width cut, the overflowing
                    // character starts the next line; after a newline, the newline itself is
                    // skipped.
                    MainCanvas.helpScroll = 0;
                    int i2 = 0;
                    MainCanvas.helpLines = new Vector(30, 2);
                    // wrap the help text into lines that fit the panel width
                    for (int i3 = 0; i3 < MainCanvas.helpText.length(); i3++) {
                        char charAt = MainCanvas.helpText.charAt(i3);
                        if (g.getFont().stringWidth(MainCanvas.helpText.substring(i2, i3 + 1)) >= 162 || i3 == MainCanvas.helpText.length() - 1 || charAt == '\n') {
                            MainCanvas.helpLines.addElement(MainCanvas.helpText.substring(i2, i3));
                            if (charAt == '\n') {
                                i2 = i3 + 1;
                            } else {
                                i2 = i3;
                            }
                        }
                    }
                    this.gameState = (byte) 8;
                    break;
                case 3:
                    // Going back to the main menu clears running and switches MainCanvas.screen to
                    // the main menu.
                    System.gc();
                    MainCanvas.saveScores();
                    this.running = false;
                    MainCanvas.screen = MainCanvas.SCREEN_MAIN_MENU;
                    break;
                case 4:
                    MainCanvas.saveScores();
                    this.running = false;
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        } else if ((GameScreen2.justPressed & 32) != 0) {
            MainCanvas.saveScores();
            this.showMenu = false;
        }
        if (menuSelection >= 5) {
            menuSelection = (byte) 0;
        }
        if (menuSelection < 0) {
            menuSelection = (byte) 4;
        }
    }

    /**
     * Draws a popup's value, held in rotation, as up to four digits 10 px apart, skipping leading
     * places the number does not have. Example: 500 has length 3, so places 1..3 are drawn with
     * digits 5, 0, 0 at offsetX - 10, offsetX and offsetX + 10. Digit d is read at x 14d of the
     * sprite's image.
     */
    private void drawPoints(Graphics graphics, Sprite sprite) {
        byte[] digits = new byte[4];
        int length = String.valueOf(sprite.rotation).length();
        digits[0] = (byte) (sprite.rotation / 1000);
        digits[1] = (byte) ((sprite.rotation % 1000) / 100);
        digits[2] = (byte) ((sprite.rotation % 100) / 10);
        digits[3] = (byte) (sprite.rotation % 10);
        int i = digits.length - 1;
        while (i >= 0) {
            if (4 - i <= length) {
                GameScreen2.drawImageClipped(graphics, sprite.image, sprite.offsetX + i * 10 - 20, sprite.offsetY + this.panelHeight, digits[i] * 14, 0, sprite.width, sprite.height);
            }
            i--;
        }
    }

    /**
     * Paints draw rows top to bottom, and within a row in slot order, so later rows cover earlier
     * ones. Sprites entirely outside the 176x208 area are skipped. Frame f is cut from the sheet
     * at column f % columns and row f / columns; example: columns 7 and state 15 take the cell at
     * (25, 50) for a 25x25 frame.
     */
    private void drawActors(Graphics g) {
        for (int i = 0; i < this.drawSlots.length; i++) {
            int i2 = 0;
            int i3 = 0;
            // The scan of a row stops once rowCounts[i] sprites have been seen.
            while (i2 < this.rowCounts[i] && i3 < this.drawSlots[i].length) {
                Sprite sprite = this.drawSlots[i][i3];
                if (sprite != null) {
                    i2++;
                    if (sprite.image != null && sprite.offsetX <= 176 && sprite.offsetX + sprite.width >= 0 && sprite.offsetY <= 208 && sprite.offsetY + sprite.height >= 0) {
                        if (sprite.code == 10400) {
                            drawPoints(g, sprite);
                        } else if (this.graceTimer <= 0 || !sprite.equals(this.player) || this.frameCount % 2 != 0) {
                            int i4 = (sprite.state % sprite.columns) * sprite.width;
                            int i5 = (sprite.state / sprite.columns) * sprite.height;
                            GameScreen2.drawImageClipped(g, sprite.image, sprite.offsetX, sprite.offsetY + this.panelHeight, i4, i5, sprite.width, sprite.height);
                            // Debug mode outlines each drawn sprite's collision box in red.
                            if (this.showDebug) {
                                g.setColor(16711680);
                                g.setClip(0, 0, 176, 208);
                                g.drawRect(sprite.posX - sprite.halfWidth, (sprite.posY + this.panelHeight) - sprite.halfHeight, sprite.halfWidth * 2, sprite.halfHeight * 2);
                            }
                        }
                    }
                }
                i3++;
            }
        }
    }

    /**
     * Covers the screen with an 8x8 grid of 22x26 tiles of images[20], each clipped to a rectangle
     * of side 2n - 2i for column i, limited to the tile. Direction 0 draws that growing top-left
     * part, closing the screen; direction 1 draws the rest, opening it. Because of the -2i term,
     * right-hand columns lag behind. Example: at n = 5, column 0 shows 10x10, column 3 shows 4x4
     * and columns 5..7 nothing. Column 7 is fully covered once 2n - 14 reaches 26, at n = 20.
     */
    private void drawFade(Graphics g, int n, int direction) {
        int w = 22;
        int h = 26;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int rw = n * 2 - i * 2;
                if (rw > w) rw = w;
                if (rw < 0) rw = 0;
                int rh = n * 2 - i * 2;
                if (rh > h) rh = h;
                if (rh < 0) rh = 0;
                if (direction == 0) {
                    g.setClip(i * w, j * h, rw, rh);
                } else {
                    g.setClip(i * w + rw, j * h + rh, w - rw, h - rh);
                }
                g.drawImage(this.images[20], i * w, j * h, 0);
                g.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * Reads "/<n>stg.map": a skipped short, the column and row counts, mapCols x mapRows
     * background tile bytes, then a cell-code layer of the same size whose outer two rings are
     * dropped. The first two rows are skipped whole, each interior row loses 2 bytes at each end,
     * and the last two rows are not read. It then loads the stage's sheets, prerenders the buffer
     * and spawns a sprite for each spawn code.
     */
    private void loadStage(int n) {
        InputStream in = getClass().getResourceAsStream("/" + n + "stg.map");
        try {
            GameScreen2.readShort(in);
            this.mapCols = GameScreen2.readShort(in);
            this.mapRows = GameScreen2.readShort(in);
            this.tileMap = new byte[this.mapCols * this.mapRows];
            in.read(this.tileMap);
            // Example: a map of 12 columns by 16 rows gives 12 rows of 8 cell codes.
            this.mapCells = new byte[this.mapRows - 4][this.mapCols - 4];
            for (int i = 0; i < this.mapRows - 2; i++) {
                if (i > 1) {
                    byte[] row = new byte[this.mapCols - 4];
                    in.skip(2L);
                    in.read(row);
                    in.skip(2L);
                    this.mapCells[i - 2] = row;
                } else {
                    in.skip((long) this.mapCols);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Resets the scroll and derives the pixel size; blockGrid has the same shape as mapCells.
        this.mapOffsetX = (short) 0;
        this.mapOffsetY = (short) 0;
        this.mapWidth = (short) (20 * this.mapCols);
        this.mapHeight = (short) (14 * this.mapRows);
        this.blockGrid = new Sprite[this.mapRows - 4][this.mapCols - 4];
        try {
            this.images[10] = Image.createImage("/" + n + "stg.png");
            this.images[11] = Image.createImage("/" + n + "stg01.png");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        // The buffer starts aligned with map (0, 0), so it is filled with the first 10 columns and
        // 15 rows of tiles: 192/20 + 1 and 198/14 + 1.
        Graphics g = this.buffer.getGraphics();
        for (int i2 = 0; i2 < (this.buffer.getHeight() / 14) + 1; i2++) {
            for (int i3 = 0; i3 < (this.buffer.getWidth() / 20) + 1; i3++) {
                // This test stops reads past the end of tileMap on maps smaller than the buffer.
                if ((i2 * this.mapCols) + i3 < this.tileMap.length) {
                    GameScreen2.drawImageClipFast(g, this.images[10], i3 * 20, i2 * 14, 20 * (this.tileMap[(i2 * this.mapCols) + i3] - 1), 0, 20, 14);
                }
            }
        }
        // Interior cell (i4, i5) is map cell (i5 + 2, i4 + 2), centred at (20 * (i5 + 2) + 10, 14
        // * (i4 + 2) + 7); example: grid (0, 0) gives (50, 35). Blocks, toolboxes and obstacles go
        // into blockGrid and keep their code in mapCells. Enemy and player cells are reset to 0,
        // so path searches treat them as free.
        for (int i4 = 0; i4 < this.mapCells.length; i4++) {
            for (int i5 = 0; i5 < this.mapCells[0].length; i5++) {
                if (this.mapCells[i4][i5] == 13) {
                    Sprite block = createActor(10 + ((i5 + 2) * 20), 7 + ((i4 + 2) * 14), 10000);
                    this.blockGrid[i4][i5] = block;
                    addToSlot(i4 + 2, block);
                } else if (this.mapCells[i4][i5] == 14) {
                    Sprite toolbox = createActor(10 + ((i5 + 2) * 20), 7 + ((i4 + 2) * 14), 10800);
                    this.blockGrid[i4][i5] = toolbox;
                    addToSlot(i4 + 2, toolbox);
                } else if (this.mapCells[i4][i5] == 15) {
                    Sprite obstacle = createActor(10 + ((i5 + 2) * 20), 7 + ((i4 + 2) * 14), 10100);
                    this.blockGrid[i4][i5] = obstacle;
                    addToSlot(i4 + 2, obstacle);
                } else if (this.mapCells[i4][i5] == 16) {
                    // The enemy variant is drawn from GameScreen2.randomInt(1, 4), and the code is
                    // variant * 10000 + 200.
                    Sprite enemy = createActor(10 + ((i5 + 2) * 20), 7 + ((i4 + 2) * 14), (GameScreen2.randomInt(1, 4) * 10000) + 200);
                    addToSlot(i4 + 2, enemy);
                    this.mapCells[i4][i5] = 0;
                } else if (this.mapCells[i4][i5] == 17) {
                    spawnPlayer(i5 + 2, i4 + 2);
                    this.mapCells[i4][i5] = 0;
                }
            }
        }
    }

    /**
     * Builds the sound players once per run. Each resource is read in one call into an array of
     * its listed length, wrapped in a stream and passed to Manager.createPlayer. realize and
     * prefetch are called now so that start() has less to do during play. A sound that fails
     * prints its error, and the loop goes on to the next one.
     */
    private void loadSounds(String[] paths, short[] lengths) {
        if (players != null) {
            return;
        }
        // Sound starts muted when MainCanvas.volume is 0 or less.
        if (MainCanvas.volume > 0) {
            soundMuted = false;
        } else {
            soundMuted = true;
        }
        soundCount = (byte) lengths.length;
        players = new Player[soundCount];
        this.soundData = new byte[soundCount][];
        for (int i = 0; i < soundCount; i++) {
            InputStream in = getClass().getResourceAsStream(paths[i]);
            this.soundData[i] = new byte[lengths[i]];
            try {
                in.read(this.soundData[i]);
                in.close();
                if (i == 2) {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(this.soundData[i]), "audio/midi");
                } else {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(this.soundData[i]), "audio/x-wav");
                }
                players[i].setLoopCount(1);
                players[i].realize();
                players[i].prefetch();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Resets the scroll, counters, time and both sprite tables, then loads the map and movers,
     * builds the PathFinder and enters fade-in (state 5). The tables must be cleared before
     * loadStage, which files new sprites into them. The PathFinder must be built after it, because
     * loadStage replaces mapCells.
     */
    private void startLevel(byte level) {
        this.loading = true;
        this.player = null;
        this.mapOffsetX = (short) 0;
        this.mapOffsetY = (short) 0;
        this.offsetX = (short) 0;
        this.offsetY = (short) 0;
        this.spawnCount = (byte) 0;
        this.activeEnemies = (byte) 0;
        // Time is 50 + 50 * level - 10 * (difficulty - 1) * (level + 1). Example: level 1 gets 100
        // at difficulty 1 and 80 at difficulty 2.
        this.timeLeft = (short) (50 + level * 50 - 10 * (MainCanvas.difficulty - 1) * (level + 1));
        for (int i = 0; i < this.drawSlots.length; i++) {
            for (int i2 = 0; i2 < this.drawSlots[0].length; i2++) {
                this.drawSlots[i][i2] = null;
            }
        }
        for (int i3 = 0; i3 < this.rowCounts.length; i3++) {
            this.rowCounts[i3] = (byte) 0;
        }
        // New arrays for each type drop every sprite from the previous level.
        for (int i4 = 0; i4 < this.typeSlots.length; i4++) {
            this.typeSlots[i4] = null;
            this.typeSlots[i4] = new Sprite[slotCounts[i4]];
        }
        for (int i5 = 0; i5 < this.typeCounts.length; i5++) {
            this.typeCounts[i5] = (byte) 0;
        }
        System.gc();
        this.graceTimer = (short) 30;
        loadStage(level);
        // level / 2 picks the mover frame group.
        spawnMovers(level / 2);
        this.pathFinder = new PathFinder(this.mapCells, 1);
        this.gameState = (byte) 5;
        this.stateTimer = (byte) 0;
        this.loading = false;
    }

    /**
     * Loads "/<n>.png" into slot n unless that slot is already filled. An I/O failure leaves the
     * slot null without a message, and indices past the array are ignored.
     */
    private void loadImage(int n) {
        if (n < this.images.length) {
            if (this.images[n] != null) {
                return;
            }
            try {
                this.images[n] = Image.createImage("/" + n + ".png");
            } catch (IOException e) {
            }
        }
    }

    /**
     * Moves the map by (n, n2) screen pixels. The buffer offset moves the opposite way and wraps
     * modulo the buffer size; example: offsetX 2 and n = 6 give (2 - 6 + 192) % 192 = 188. Every
     * filed sprite except the player is shifted too, since sprite positions are screen
     * coordinates, so the player stays put while the world passes under it.
     */
    private void scrollMap(int n, int n2) {
        this.mapOffsetX += n;
        this.mapOffsetY += n2;
        this.scrollDX = (byte) (-n);
        this.scrollDY = (byte) (-n2);
        this.offsetX = (short) (this.offsetX - n);
        this.offsetY = (short) (this.offsetY - n2);
        this.offsetX = (short) ((this.offsetX + this.buffer.getWidth()) % this.buffer.getWidth());
        this.offsetY = (short) ((this.offsetY + this.buffer.getHeight()) % this.buffer.getHeight());
        for (int i = 0; i < this.drawSlots.length; i++) {
            int i2 = 0;
            int i3 = 0;
            while (i3 < this.rowCounts[i] && i2 < this.drawSlots[i].length) {
                if (this.drawSlots[i][i2] != null) {
                    i3++;
                    if (!this.drawSlots[i][i2].equals(this.player)) {
                        this.drawSlots[i][i2].move(n, n2);
                    }
                }
                i2++;
            }
        }
    }

    /**
     * Moves sprite by its velocity (speedX, speedY), counts the step in character, and moves it to
     * the draw row of its new map row.
     */
    private void updateSlot(Sprite sprite) {
        sprite.move(sprite.speedX, sprite.speedY);
        sprite.character++;
        // The draw row is the map row of posY, and the sprite is refiled only when that row
        // changes.
        int row = (sprite.posY - this.mapOffsetY) / 14;
        if (sprite.drawRow != row) {
            removeFromSlot(sprite);
            addToSlot(row, sprite);
        }
    }

    /**
     * Moves a chasing enemy one step of sprite.speed pixels in its direction (flags 1 up, 2 down,
     * 3 left, 4 right). It picks a new direction when blocked or when flags holds anything else.
     * col and row here are grid indices, that is, map cell minus 2.
     */
    private void moveChaser(Sprite sprite) {
        int col = (sprite.posX - this.mapOffsetX) / 20 - 2;
        int row = (sprite.posY - this.mapOffsetY) / 14 - 2;
        int playerCol = (this.player.posX - this.mapOffsetX) / 20 - 2;
        int playerRow = (this.player.posY - this.mapOffsetY) / 14 - 2;
        // An enemy re-plans only near the player (row plus column distance of 5 or less), while
        // centred in a cell and on a choke point, and while no path search has run yet this frame.
        if (this.needPath && Math.abs(row - playerRow) + Math.abs(col - playerCol) <= 5 && nearCellCentre(sprite) && this.pathFinder.isChokePoint(row, col)) {
            sprite.flags = (byte) chooseDirection(sprite, playerCol, playerRow);
        }
        switch (sprite.flags) {
            case 1: {
                if (!canMove(0, -sprite.speed, sprite)) {
                    sprite.flags = (byte) chooseDirection(sprite, playerCol, playerRow);
                    // Resetting group restarts the walk cycle for the new direction.
                    sprite.group = (byte) 0;
                } else {
                    sprite.move(0, -sprite.speed);
                }
                // A vertical move can change the map row, so the sprite is refiled in the draw row
                // of its new row. Horizontal moves keep the row, so cases 3 and 4 skip this.
                int newRow = (sprite.posY - this.mapOffsetY + 0) / 14;
                if (sprite.drawRow != newRow) {
                    removeFromSlot(sprite);
                    addToSlot(newRow, sprite);
                }
                break;
            }
            case 2: {
                if (!canMove(0, sprite.speed, sprite)) {
                    sprite.flags = (byte) chooseDirection(sprite, playerCol, playerRow);
                    sprite.group = (byte) 0;
                } else {
                    sprite.move(0, sprite.speed);
                }
                int newRow = (sprite.posY - this.mapOffsetY + 0) / 14;
                if (sprite.drawRow != newRow) {
                    removeFromSlot(sprite);
                    addToSlot(newRow, sprite);
                }
                break;
            }
            case 3:
                if (!canMove(-sprite.speed, 0, sprite)) {
                    sprite.flags = (byte) chooseDirection(sprite, playerCol, playerRow);
                    sprite.group = (byte) 0;
                    break;
                }
                sprite.move(-sprite.speed, 0);
                break;
            case 4:
                if (!canMove(sprite.speed, 0, sprite)) {
                    sprite.flags = (byte) chooseDirection(sprite, playerCol, playerRow);
                    sprite.group = (byte) 0;
                    break;
                }
                sprite.move(sprite.speed, 0);
                break;
            default:
                sprite.flags = (byte) chooseDirection(sprite, playerCol, playerRow);
                sprite.group = (byte) 0;
                break;
        }
    }

    /**
     * Steps the player by speed in direction: 0 stops, 1 up, 2 down, 3 left, 4 right. The plain
     * form (layer -1) walks through frameSeq[direction], using group as the frame counter. Layers
     * 0..2 have one frame per facing.
     */
    private void moveDirection(byte direction) {
        if (this.player.layer == -1) {
            if (direction == 0) {
                this.player.state = this.frameSeq[0][this.player.flags - 1];
                this.player.group = (byte) 0;
            } else {
                // group wraps to 0 before the post-increment below could push it past 127.
                if (this.player.group == Byte.MAX_VALUE) {
                    this.player.group = (byte) 0;
                }
                // Example: direction 2 with group 5 takes frameSeq[2][5 % 4], which is frame 2.
                this.player.state = this.frameSeq[direction][this.player.group++ % this.frameSeq[direction].length];
                this.player.flags = direction;
            }
        } else if (this.player.layer < 3 && direction > 0) {
            // Layers 0..2 use four frames per layer in images[18], one per facing. Example: layer
            // 2 facing left (3) is frame 2 * 4 + 2 = 10.
            this.player.state = (byte) (this.player.layer * 4 + direction - 1);
            this.player.flags = direction;
        }
        switch (direction) {
            case 1:
                if (canMove(0, -this.player.speed, this.player)) {
                    // Moving up scrolls the map instead of the player when the map is scrolled
                    // down (mapOffsetY < 0) and the player is above y 86, that is 60 plus the
                    // panel height. Otherwise the player walks while its y is at least 7.
                    if (this.mapOffsetY < 0 && this.player.posY < 60 + this.panelHeight) {
                        scrollMap(0, this.player.speed);
                    } else if (this.player.posY >= 7) {
                        this.player.move(0, -this.player.speed);
                    }
                    // Adding 2 px before dividing takes the draw row from a point just below the
                    // player's centre.
                    int row = (this.player.posY - this.mapOffsetY + 2) / 14;
                    if (this.player.drawRow != row) {
                        removeFromSlot(this.player);
                        addToSlot(row, this.player);
                    }
                }
                break;
            case 2:
                if (canMove(0, this.player.speed, this.player)) {
                    // Moving down scrolls when more than 182 px of map remain from the top of the
                    // view and the player is below y 148. Otherwise the player walks while its y
                    // is at most 182.
                    if (this.mapHeight + this.mapOffsetY > 182 && this.player.posY > 148) {
                        scrollMap(0, -this.player.speed);
                    } else if (this.player.posY <= 208 - this.panelHeight) {
                        this.player.move(0, this.player.speed);
                    }
                    int row = (this.player.posY - this.mapOffsetY + 2) / 14;
                    if (this.player.drawRow != row) {
                        removeFromSlot(this.player);
                        addToSlot(row, this.player);
                    }
                }
                break;
            case 3:
                if (canMove(-this.player.speed, 0, this.player)) {
                    // Moving left scrolls while mapOffsetX < 0 and x < 60; otherwise the player
                    // walks while x > 10. Sideways moves keep the map row, so there is no refile.
                    if (this.mapOffsetX < 0 && this.player.posX < 60) {
                        scrollMap(this.player.speed, 0);
                        break;
                    }
                    if (this.player.posX > 10) {
                        this.player.move(-this.player.speed, 0);
                    }
                }
                break;
            case 4:
                if (canMove(this.player.speed, 0, this.player)) {
                    // Moving right scrolls while the map extends past the 176-px view width and x
                    // > 116; otherwise the player walks while x is at most 166.
                    if (this.mapWidth + this.mapOffsetX > 176 && this.player.posX > 116) {
                        scrollMap(-this.player.speed, 0);
                        break;
                    }
                    if (this.player.posX <= 166) {
                        this.player.move(this.player.speed, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void renderFrame(Graphics g) {
        // Allows one path search and one attack per frame.
        this.needPath = true;
        this.attackStarted = false;
        if (this.graceTimer > 0) {
            this.graceTimer = (short) (this.graceTimer - 1);
        }
        // frameCount wraps to 0 before overflowing, so the modulo tests below keep working.
        this.frameCount++;
        if (this.frameCount == Integer.MAX_VALUE) {
            this.frameCount = 0;
        }
        // The collector is run every 30 frames.
        if (this.frameCount % 30 == 16) {
            System.gc();
        }
        // One time unit passes every 15 frames. The >= 0 test lets the clock reach -1 and then
        // stop.
        if (this.timeLeft >= 0 && this.frameCount % 15 == 0) {
            this.timeLeft = (short) (this.timeLeft - 1);
        }
        switch (this.gameState) {
            case 1:
                // Spins while startLevel has loading set.
                while (this.loading) {
                }
                if (!this.paused) {
                    // While paused, single key presses jump to a stage, toggle invulnerability or the debug
                    // overlay, or step to the next stage.
                    if (GameScreen2.cheatMode && (GameScreen2.justPressed & 262144) != 0) {
                        this.paused = true;
                    }
                } else if ((GameScreen2.justPressed & 262144) != 0) {
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 256) != 0) {
                    this.stage = (byte) 0;
                    this.gameState = (byte) 4;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 512) != 0) {
                    this.stage = (byte) 1;
                    this.gameState = (byte) 4;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 1024) != 0) {
                    this.stage = (byte) 2;
                    this.gameState = (byte) 4;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 2048) != 0) {
                    this.stage = (byte) 3;
                    this.gameState = (byte) 4;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 4096) != 0) {
                    this.stage = (byte) 4;
                    this.gameState = (byte) 4;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 8192) != 0) {
                    this.stage = (byte) 5;
                    this.gameState = (byte) 4;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 16384) != 0) {
                    this.invulnerable = !this.invulnerable;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 32768) != 0) {
                    this.showDebug = !this.showDebug;
                    this.paused = false;
                } else if ((GameScreen2.justPressed & 65536) != 0) {
                    this.stage = (byte) (this.stage + 1);
                    if (this.stage < 6) {
                        this.gameState = (byte) 4;
                        this.paused = false;
                    } else {
                        this.paused = false;
                    }
                }
                // While paused, nothing is drawn or updated this frame.
                if (this.paused) {
                    break;
                }
                // Draw order is background, sprites, then the HUD on top. The pause menu draws
                // over everything and returns early, so no update runs and stateTimer does not
                // advance.
                drawBackground(g);
                drawActors(g);
                drawHud(g);
                drawEffects(g);
                if (this.showMenu) {
                    drawPauseMenu(g);
                    return;
                }
                updateAll();
                // Running out of time opens the continue prompt.
                if (this.timeLeft <= 0) {
                    this.gameState = (byte) 3;
                }
                // stateTimer is reset to 0 on every frame with enemies left, and it advances at
                // the end of the frame. On the first frame after the last enemy goes, it is
                // therefore 1: the win sound plays and the player takes the clear pose (action 4).
                // Once it passes 30, the next stage begins.
                if (this.activeEnemies <= 0) {
                    if (this.stateTimer == 1) {
                        playSound(2);
                        this.player.action = (byte) 4;
                        this.player.group = (byte) 0;
                    } else if (this.stateTimer > 30) {
                        // Only stage 0 leads to another stage here, through a fade-out (state 4);
                        // clearing stage 1 ends the screen.
                        this.stage = (byte) (this.stage + 1);
                        if (this.stage < 2) {
                            this.stateTimer = (byte) 0;
                            this.gameState = (byte) 4;
                            break;
                        }
                        this.running = false;
                        break;
                    }
                } else {
                    this.stateTimer = (byte) 0;
                }
                if ((GameScreen2.justPressed & 16) != 0) {
                    this.showMenu = true;
                }
                break;
            case 3:
                // Continue prompt on a black screen with a countdown.
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(16777215);
                GameScreen2.drawText(g, 60, 50, "\u662f\u5426\u7ee7\u7eed", MainCanvas.titleChars, MainCanvas.titleFontImage);
                if (this.stateTimer > 120) {
                    this.running = false;
                } else {
                    // The countdown digit runs 9 down to 0 as stateTimer goes 0..119; example:
                    // stateTimer 30 gives 89 / 12 = 7. Each digit is a 22-px cell of images[27].
                    int i2 = (119 - this.stateTimer) / 12;
                    GameScreen2.drawImageClipped(g, this.images[27], 77, 80, 22 * i2, 0, 22, 26);
                }
                GameScreen2.drawImageClipped(g, MainCanvas.flagImage, 0, 197, 0, 0, 12, 11);
                GameScreen2.drawImageClipped(g, MainCanvas.flagImage, 164, 197, 36, 0, 12, 11);
                // Continuing restores three lives and restarts the same stage directly in play
                // state 1.
                if ((GameScreen2.justPressed & 16) != 0) {
                    this.lives = 3;
                    startLevel(this.stage);
                    this.gameState = (byte) 1;
                    this.stateTimer = (byte) 0;
                    break;
                }
                // Declining tries to insert the score. A ranked score goes to name entry (state
                // 9), and any other score returns to the main menu.
                if ((GameScreen2.justPressed & 32) != 0) {
                    if (insertScore() != -1) {
                        this.gameState = (byte) 9;
                        break;
                    }
                    this.running = false;
                    MainCanvas.screen = MainCanvas.SCREEN_MAIN_MENU;
                    g.setClip(0, 0, 176, 208);
                }
                break;
            case 4:
                // Fade-out; once stateTimer passes 25, startLevel reloads the current stage and
                // switches to fade-in.
                drawFade(g, this.stateTimer, 0);
                if (this.stateTimer > 25) {
                    this.stateTimer = (byte) 0;
                    startLevel(this.stage);
                }
                break;
            case 5:
                // Fade-in over the already drawn level; after 26 frames play starts.
                g.setClip(0, this.panelHeight, 176, 208);
                drawBackground(g);
                drawActors(g);
                drawHud(g);
                drawFade(g, this.stateTimer, 1);
                if (this.stateTimer > 25) {
                    this.gameState = (byte) 1;
                    this.stateTimer = (byte) 0;
                }
                break;
            case 6: {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(17578);
                g.drawString("\u8f7d\u5165\u4e2d...", 88, 100, Graphics.HCENTER | Graphics.TOP);
                // progress bar: one step per image slot
                int barWidth = this.images.length * 3;
                // Example: 46 images give a 138-px bar starting at x (176 - 138) >> 1 = 19.
                int barX = (176 - barWidth) >> 1;
                g.drawRect(barX - 2, 120, barWidth + 3, 13);
                g.setColor(0);
                g.drawRect(barX - 1, 121, barWidth + 1, 11);
                g.setColor(102);
                g.fillRect(barX, 122, barWidth, 10);
                g.setColor(52479);
                g.fillRect(barX, 122, this.loadProgress * 3, 10);
                g.setColor(0);
                // Divider lines every 6 px mark each pair of images.
                for (int i2 = 1; i2 < this.images.length / 2; i2++) {
                    g.drawLine(barX + 6 * i2 - 1, 122, barX + 6 * i2 - 1, 132);
                }
                // One image is loaded per frame, so the bar is redrawn between loads.
                if (this.loadProgress < this.images.length) {
                    loadImage(this.loadProgress);
                    this.loadProgress++;
                    break;
                }
                // After the last image, the sounds are loaded and stage 0 starts.
                this.loadProgress = 0;
                System.gc();
                loadSounds(this.soundPaths, this.soundLengths);
                startLevel((byte) 0);
                this.stateTimer = (byte) 0;
                break;
            }
            case 8:
                // Help screen; one key returns to play.
                MainCanvas.drawFrame(g, 0);
                MainCanvas.drawHelp(g);
                if ((GameScreen2.justPressed & 32) != 0) {
                    this.gameState = (byte) 1;
                }
                break;
            case 9: {
                // Name-entry layout: text starts at y 30 with 18-px lines, and the initials row
                // sits at y 140.
                int top = 30;
                int lineHeight = 18;
                int nameY = lineHeight * 5 + top + 20;
                int lineY = top;
                MainCanvas.drawFrame(g, 0);
                g.setClip(0, 0, 176, 208);
                g.setColor(16777215);
                g.drawString("\u606d\u559c", (176 - g.getFont().stringWidth("\u606d\u559c")) / 2, lineY, 0);
                lineY += lineHeight;
                g.drawString("\u8fdb\u5165\u6392\u884c\u699c\u7b2c", (176 - g.getFont().stringWidth("\u8fdb\u5165\u6392\u884c\u699c\u7b2c")) / 2, lineY, 0);
                lineY += lineHeight;
                String rankText = "" + (rankIndex + 1);
                g.drawString(rankText, (176 - g.getFont().stringWidth(rankText)) / 2, lineY, 0);
                lineY += lineHeight;
                g.drawString("\u4f4d !", (176 - g.getFont().stringWidth("\u4f4d !")) / 2, lineY, 0);
                String s = "\u540d\u5b57\u7f29\u5199:";
                g.drawString(s, (176 - g.getFont().stringWidth(s)) / 2, nameY - 18, 0);
                int nameX = 60;
                MainCanvas.drawText(g, "* ", nameX, nameY);
                MainCanvas.drawText(g, " ", nameX + 8, nameY);
                nameX += 16;
                String s2 = new String(this.nameChars, 0, this.nameChars.length);
                for (int i21 = 0; i21 < 3; i21++) {
                    // the letter under the cursor blinks
                    if (i21 != this.nameCursor || this.blinkTimer % 8 < 4) {
                        MainCanvas.drawText(g, s2.substring(i21, i21 + 1), nameX, nameY);
                    }
                    nameX += 8;
                }
                MainCanvas.drawText(g, " ", nameX, nameY);
                MainCanvas.drawText(g, "*", nameX + 8, nameY);
                // These are the masks updatePlayer uses for left, right, up and down. Left and
                // right move the cursor within 0..2, and up and down cycle the letter with wrap
                // between A and Z.
                if ((GameScreen2.justPressed & 2052) != 0) {
                    if (this.nameCursor > 0) {
                        this.nameCursor = (byte) (this.nameCursor - 1);
                    }
                } else if ((GameScreen2.justPressed & 8200) != 0 && this.nameCursor < 2) {
                    this.nameCursor = (byte) (this.nameCursor + 1);
                } else if ((GameScreen2.justPressed & 513) != 0) {
                    if (this.nameChars[this.nameCursor] == 'Z') {
                        this.nameChars[this.nameCursor] = 'A';
                    } else {
                        this.nameChars[this.nameCursor]++;
                    }
                } else if ((GameScreen2.justPressed & 32770) != 0) {
                    if (this.nameChars[this.nameCursor] == 'A') {
                        this.nameChars[this.nameCursor] = 'Z';
                    } else {
                        this.nameChars[this.nameCursor]--;
                    }
                } else if (GameScreen2.justPressed != 0) {
                    this.nameCursor = (byte) (this.nameCursor + 1);
                    if (this.nameCursor == 3) {
                        MainCanvas.saveScores();
                        MainCanvas.screen = MainCanvas.SCREEN_HALL_OF_FAME;
                        MainCanvas.newEntryIndex = rankIndex;
                        this.running = false;
                        g.setClip(0, 0, 176, 208);
                    }
                }
                // The table name is overwritten every frame, so it always shows the current
                // initials.
                MainCanvas.scoreNames[rankIndex] = new String(this.nameChars);
                // blinkTimer is wrapped before the increment so it stays within the byte range.
                if (this.blinkTimer >= 127) {
                    this.blinkTimer = (byte) 0;
                }
                this.blinkTimer = (byte) (this.blinkTimer + 1);
                break;
            }
            default:
                break;
        }
        // stateTimer advances on every completed frame and wraps from 127 to 0.
        if (this.stateTimer < 127) {
            this.stateTimer = (byte) (this.stateTimer + 1);
        } else {
            this.stateTimer = (byte) 0;
        }
        // Debug mode prints total and free heap memory.
        if (this.showDebug) {
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            g.drawString("total>>" + Runtime.getRuntime().totalMemory(), 2, 2, 0);
            g.drawString("free>>" + Runtime.getRuntime().freeMemory(), 2, 20, 0);
        }
    }

    /**
     * Static, so any actor update can call it. Nothing happens while soundMuted is set.
     */
    public static void playSound(int index) {
        if (soundMuted) {
            return;
        }
        // A sound still playing blocks new ones, so a request during playback is dropped rather
        // than queued.
        int i = 0;
        while (i < soundCount) {
            // do not interrupt a sound that is already playing
            if (players[i].getState() == Player.STARTED) {
                return;
            }
            i++;
        }
        try {
            players[index].start();
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
            // MicroEmulator closes a player at the end of its media, and a closed player cannot start
        }
    }

    /**
     * Variant 1 enemy. It animates a 5-frame walk per facing and chases. Action 9 means it rides a
     * sliding block at the block's velocity, shown with frame 20 when moving sideways and 21 when
     * moving vertically.
     */
    private void updateEnemy(Sprite sprite) {
        switch (sprite.action) {
            case 0:
                if (sprite.flags != 0) {
                    // group cycles 0..4 through the 5-frame walk for facing flags - 1; example:
                    // flags 2 and group 3 give animFrames[0][1][3], frame 3.
                    sprite.group = (byte) (sprite.group + 1);
                    sprite.group = (byte) (sprite.group % 5);
                    sprite.state = this.animFrames[0][sprite.flags - 1][sprite.group];
                }
                moveChaser(sprite);
                return;
            case 9:
                // While riding sideways only x changes, so the draw row stays the same.
                if (sprite.speedX != 0) {
                    sprite.state = (byte) 20;
                    sprite.move(sprite.speedX, 0);
                    return;
                } else if (sprite.speedY != 0) {
                    sprite.state = (byte) 21;
                    sprite.move(0, sprite.speedY);
                    int row = (sprite.posY - this.mapOffsetY + 0) / 14;
                    if (sprite.drawRow != row) {
                        removeFromSlot(sprite);
                        addToSlot(row, sprite);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Scans the item table and stops once typeCounts[5] live items have been seen. An item is
     * collected when it touches the player.
     */
    private void updateItems() {
        int i = 0;
        int i2 = 0;
        while (i < this.typeCounts[5] && i2 < this.typeSlots[5].length) {
            Sprite sprite = this.typeSlots[5][i2];
            if (sprite != null) {
                i++;
                // Items at state 9 or more animate through frames 9..12, one frame per update.
                if (sprite.state >= 9) {
                    sprite.state = (byte) (9 + (sprite.group % 4));
                    sprite.group += 1;
                }
                // Only a player that is standing or pushing (action 0 or 1) can collect.
                if (this.player.action <= 1 && sprite.collidesWith(this.player)) {
                    playSound(0);
                    // Point items create a type 4 popup at the item, holding the value in
                    // rotation. The value is added to score, and the popup is filed in the item's
                    // draw row.
                    if (sprite.state < 6) {
                        Sprite points = createActor(sprite.posX, sprite.posY, 10400);
                        if (sprite.state < 3) {
                            points.rotation = 500;
                        } else {
                            points.rotation = 1000;
                        }
                        this.score += points.rotation;
                        addToSlot(sprite.drawRow, points);
                    } else if (sprite.state < 9) {
                        // Power-up items set layer = state - 6, giving 0, 1 or 2; layers 0 and 1
                        // move at 6 px, layer 2 at 2 px. The player switches to the 25x32
                        // four-column sheet images[18] and its facing frame layer * 4 + flags - 1.
                        this.player.layer = (short) ((byte) (sprite.state - 6));
                        if (this.player.layer < 2) {
                            this.player.speed = (byte) 6;
                        } else {
                            this.player.speed = (byte) 2;
                        }
                        this.player.image = this.images[18];
                        this.player.state = (byte) (this.player.layer * 4 + this.player.flags - 1);
                        this.player.width = 25;
                        this.player.height = 32;
                        this.player.columns = 4;
                    } else {
                        // Any item from state 9 on gives a timed form lasting 150 frames. invulnerable
                        // blocks all damage until updatePlayer counts character down to 0, which
                        // restores images[0] and grants 30 grace frames.
                        this.player.layer = (short) -1;
                        this.player.image = this.images[1];
                        this.player.width = 25;
                        this.player.height = 25;
                        this.player.columns = 7;
                        this.player.state = this.frameSeq[0][this.player.flags - 1];
                        this.player.character = (short) 150;
                        this.invulnerable = true;
                    }
                    // The collected item leaves both tables.
                    removeFromSlot(sprite);
                    removeFromType(sprite);
                }
            }
            i2++;
        }
    }

    /**
     * Type 8 sprites loop through frames 0..5 while action is 0.
     */
    private void animateToolboxes() {
        int i = 0;
        int i2 = 0;
        while (i < this.typeCounts[8] && i2 < this.typeSlots[8].length) {
            Sprite sprite = this.typeSlots[8][i2];
            if (sprite != null) {
                i++;
                switch (sprite.action) {
                    case 0:
                        sprite.state = (byte) (sprite.state + 1);
                        sprite.state = (byte) (sprite.state % 6);
                        break;
                    default:
                        break;
                }
            }
            i2++;
        }
    }

    /**
     * Type 3 debris advances a frame on each update and is removed on its fourth. Variant 1 then
     * leaves a variant 1 item when GameScreen2.randomInt(0, 100) exceeds 50; variant 2 always leaves a
     * variant 2 item.
     */
    private void updateDebris() {
        int i = 0;
        int i2 = 0;
        while (i < this.typeCounts[3] && i2 < this.typeSlots[3].length) {
            Sprite sprite = this.typeSlots[3][i2];
            if (sprite != null) {
                i++;
                sprite.state = (byte) (sprite.state + 1);
                sprite.group = (byte) (sprite.group + 1);
                if (sprite.group > 3) {
                    switch (sprite.code / 10000) {
                        case 1:
                            if (GameScreen2.randomInt(0, 100) > 50) {
                                // The dropped item appears at the debris position, in the debris's
                                // draw row.
                                Sprite item = createActor(sprite.posX, sprite.posY, 10500);
                                addToSlot(sprite.drawRow, item);
                            }
                            break;
                        case 2: {
                            Sprite item = createActor(sprite.posX, sprite.posY, 20500);
                            addToSlot(sprite.drawRow, item);
                            break;
                        }
                        default:
                            break;
                    }
                    sprite.group = (byte) 0;
                    removeFromSlot(sprite);
                    removeFromType(sprite);
                }
            }
            i2++;
        }
    }

    /**
     * Variant 2 enemy. While chasing sideways, it starts an attack (action 1) when
     * GameScreen2.randomInt(0, 9) returns 0. The attack adds a 63x16 child sprite from images[22] beside
     * it, and at most one attack starts per frame.
     */
    private void updateBasic(Sprite sprite) {
        switch (sprite.action) {
            case 0:
                if (sprite.flags != 0) {
                    sprite.group = (byte) (sprite.group + 1);
                    sprite.group = (byte) (sprite.group % 3);
                    sprite.state = this.animFrames[1][sprite.flags - 1][sprite.group];
                }
                moveChaser(sprite);
                // Attacks start only at the start of a walk cycle (group 0) and while facing left
                // or right (flags 3 or 4).
                if (!this.attackStarted && sprite.group == 0 && sprite.flags > 2 && GameScreen2.randomInt(0, 9) == 0) {
                    this.attackStarted = true;
                    sprite.action = (byte) 1;
                    Sprite attack;
                    if (sprite.flags == 3) {
                        attack = new Sprite(sprite.offsetX - 30, sprite.posY, 63, 16, this.images[22]);
                    } else {
                        attack = new Sprite(sprite.offsetX + 54, sprite.posY, 63, 16, this.images[22]);
                        attack.state = (byte) 4;
                    }
                    // The attack sprite is a child of the enemy and filed in the enemy's draw row,
                    // but in no type table, so removeFromSlot alone removes it.
                    sprite.addChild(attack);
                    addToSlot(sprite.drawRow, attack);
                }
                return;
            case 1:
                if (sprite.flags == 3) {
                    sprite.state = this.animFrames[1][4][sprite.group];
                    // Left-side child frames step from 0 to 2 every other frame and then alternate
                    // 2 and 3. Right-side ones step from 4 to 6 and then alternate 6 and 7.
                    if (sprite.children[0].state < 2) {
                        if (this.frameCount % 2 == 0) {
                            sprite.children[0].state = (byte) (sprite.children[0].state + 1);
                        }
                    } else {
                        sprite.children[0].state = (byte) (2 + (this.frameCount % 2));
                    }
                } else {
                    sprite.state = this.animFrames[1][5][sprite.group];
                    if (sprite.children[0].state < 6) {
                        if (this.frameCount % 2 == 0) {
                            sprite.children[0].state = (byte) (sprite.children[0].state + 1);
                        }
                    } else {
                        sprite.children[0].state = (byte) (6 + (this.frameCount % 2));
                    }
                }
                // Touching the child puts the player into action 5.
                if (!this.invulnerable && this.graceTimer <= 0 && this.player.action <= 1 && sprite.children[0].collidesWith(this.player)) {
                    this.player.action = (byte) 5;
                    this.player.group = (byte) 0;
                }
                // group advances every 8 frames, and the attack ends at 3, so it lasts up to 24
                // frames; the child then leaves the draw row.
                if (this.frameCount % 8 == 0) {
                    sprite.group = (byte) (sprite.group + 1);
                }
                if (sprite.group >= 3) {
                    sprite.action = (byte) 0;
                    sprite.group = (byte) 0;
                    removeFromSlot(sprite.children[0]);
                    sprite.children[0] = null;
                    sprite.childCount = (byte) 0;
                }
                return;
            // While the enemy rides a block (action 9), any attack child is removed first.
            case 9:
                if (sprite.children[0] != null) {
                    removeFromSlot(sprite.children[0]);
                    sprite.children[0] = null;
                    sprite.childCount = (byte) 0;
                }
                if (sprite.speedX != 0) {
                    sprite.state = (byte) 19;
                    sprite.move(sprite.speedX, 0);
                    return;
                } else if (sprite.speedY != 0) {
                    sprite.state = (byte) 18;
                    sprite.move(0, sprite.speedY);
                    int row = (sprite.posY - this.mapOffsetY + 0) / 14;
                    if (sprite.drawRow != row) {
                        removeFromSlot(sprite);
                        addToSlot(row, sprite);
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Variant 4 enemy. It walks with animFrames[4] and chases, and it rides a sliding block in
     * action 9, shown with frame 21 sideways and 20 vertically.
     */
    private void updateRoller(Sprite sprite) {
        switch (sprite.action) {
            case 0:
                if (sprite.flags != 0) {
                    sprite.group = (byte) (sprite.group + 1);
                    sprite.group = (byte) (sprite.group % 5);
                    sprite.state = this.animFrames[4][sprite.flags - 1][sprite.group];
                }
                moveChaser(sprite);
                // At the start of each walk cycle, sets action 1 when the cell ahead is empty and
                // the cell after it holds a block.
                if (sprite.group == 0) {
                    int col = (sprite.posX - this.mapOffsetX) / 20;
                    int row = (sprite.posY - this.mapOffsetY) / 14;
                    int nextCol = 0;
                    int nextRow = 0;
                    switch (sprite.flags) {
                        case 1:
                            row -= 1;
                            nextRow = row - 1;
                            break;
                        case 2:
                            row += 1;
                            nextRow = row + 1;
                            break;
                        case 3:
                            col -= 1;
                            nextCol = col - 1;
                            break;
                        case 4:
                            col += 1;
                            nextCol = col + 1;
                            break;
                        default:
                            break;
                    }
                    if (nextCol >= 2 && nextRow >= 2 && nextCol < this.blockGrid[0].length + 2 && nextRow < this.blockGrid.length && this.blockGrid[nextRow - 2][nextCol - 2] != null && this.blockGrid[row - 2][col - 2] == null) {
                        sprite.action = (byte) 1;
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (sprite.speedX != 0) {
                    sprite.state = (byte) 21;
                    sprite.move(sprite.speedX, 0);
                    return;
                } else if (sprite.speedY != 0) {
                    sprite.state = (byte) 20;
                    sprite.move(0, sprite.speedY);
                    int row = (sprite.posY - this.mapOffsetY + 0) / 14;
                    if (sprite.drawRow != row) {
                        removeFromSlot(sprite);
                        addToSlot(row, sprite);
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void updateEnemies() {
        int i = 0;
        int i2 = 0;
        while (i < this.typeCounts[2] && i2 < this.typeSlots[2].length) {
            Sprite sprite = this.typeSlots[2][i2];
            if (sprite != null) {
                i++;
                // Chooses the update by variant (code / 10000): 1 updateEnemy, 2 updateBasic, 3
                // updateStatic, 4 updateRoller.
                switch (sprite.code / 10000) {
                    case 1:
                        updateEnemy(sprite);
                        break;
                    case 2:
                        updateBasic(sprite);
                        break;
                    case 3:
                        updateStatic(sprite);
                        break;
                    case 4:
                        updateRoller(sprite);
                        break;
                    default:
                        break;
                }
                // Contact hurts the player (action 2) unless invulnerable or the grace timer is active,
                // or the player is already past action 1.
                if (!this.invulnerable && this.graceTimer <= 0 && this.player.action <= 1 && sprite.collidesWith(this.player)) {
                    this.player.action = (byte) 2;
                    this.player.group = (byte) 0;
                }
            }
            i2++;
        }
    }

    /**
     * Runs the player according to action: 0 under control, 1 pushing, 2 hit by an enemy or mover,
     * 3 down and waiting for a key, 4 stage-clear pose, 5 hit by an attack.
     */
    private void updatePlayer() {
        if (this.player == null) {
            return;
        }
        if (this.player.character > 0) {
            this.player.character = (short) (this.player.character - 1);
            if (this.player.character <= 0) {
                this.player.image = this.images[0];
                this.graceTimer = (short) 30;
                this.invulnerable = false;
            }
        }
        switch (this.player.action) {
            case 0:
                // Directions are tried in the order up, down, left, right, so with several keys
                // held only the first match moves the player.
                if ((GameScreen2.keyState & 513) != 0) {
                    moveDirection((byte) 1);
                    break;
                }
                if ((GameScreen2.keyState & 32770) != 0) {
                    moveDirection((byte) 2);
                    break;
                }
                if ((GameScreen2.keyState & 2052) != 0) {
                    moveDirection((byte) 3);
                    break;
                }
                if ((GameScreen2.keyState & 8200) != 0) {
                    moveDirection((byte) 4);
                    break;
                }
                // Releasing a direction key while no direction is held turns the player to its
                // standing frame.
                if ((GameScreen2.justReleased & 43535) != 0) {
                    moveDirection((byte) 0);
                    break;
                }
                // A push key starts action 1; the push itself happens after the pose.
                if ((GameScreen2.justPressed & 1052672) != 0) {
                    this.player.action = (byte) 1;
                    this.player.group = (byte) 0;
                }
                break;
            case 1:
                if (this.player.layer == -1) {
                    // Example: facing right (4) plays frameSeq[8], frames 12, 13 and 7. After the
                    // third frame group is 3, and pushBlock runs. Powered forms wait the same
                    // three frames without changing frame.
                    this.player.state = this.frameSeq[this.player.flags + 4][this.player.group++ % this.frameSeq[this.player.flags + 4].length];
                } else {
                    this.player.group++;
                }
                if (this.player.group > 2) {
                    this.player.action = (byte) 0;
                    this.player.group = (byte) 0;
                    pushBlock(this.player);
                }
                break;
            case 2:
                if (this.player.layer == -1) {
                    // The hit animation shows the 8 frames of frameSeq[9], then the player is
                    // downed (action 3).
                    this.player.state = this.frameSeq[9][this.player.group++ % this.frameSeq[9].length];
                    if (this.player.group > 7) {
                        this.player.action = (byte) 3;
                    }
                    break;
                }
                // A powered-up player skips the hit animation. It goes back to the plain 25x25
                // form with 30 grace frames and moves straight to action 3.
                this.player.action = (byte) 3;
                this.player.layer = (short) -1;
                this.player.speed = 4;
                this.player.image = this.images[0];
                this.player.width = 25;
                this.player.height = 25;
                this.player.state = this.frameSeq[0][this.player.flags - 1];
                this.player.columns = 7;
                this.graceTimer = (short) 30;
                break;
            case 3:
                // While downed, any key costs a life. With lives left, the player resumes in place
                // in frame 0 with 30 grace frames; otherwise the continue prompt opens.
                if (GameScreen2.justPressed != 0) {
                    this.lives = (byte) (this.lives - 1);
                    if (this.lives > 0) {
                        this.player.action = (byte) 0;
                        this.player.group = (byte) 0;
                        this.player.state = (byte) 0;
                        this.graceTimer = (short) 30;
                        break;
                    }
                    this.gameState = (byte) 3;
                }
                break;
            case 4:
                // The clear pose plays frameSeq[10] for 10 frames, rising 1 px per frame from the
                // fourth frame on, and then holds. A powered or timed player is first reset to the
                // plain form and enters the pose on the next frame.
                if (this.player.layer == -1 && this.player.character <= 0) {
                    if (this.player.group < 10) {
                        this.player.state = this.frameSeq[10][this.player.group % 10];
                        this.player.group++;
                        if (this.player.group > 3) {
                            this.player.move(0, -1);
                        }
                    }
                    break;
                }
                this.player.action = (byte) 4;
                this.player.character = (short) 0;
                this.player.layer = (short) -1;
                this.player.speed = 4;
                this.player.image = this.images[0];
                this.player.width = 25;
                this.player.height = 25;
                this.player.state = this.frameSeq[0][this.player.flags - 1];
                this.player.columns = 7;
                break;
            case 5:
                if (this.player.layer == -1) {
                    // Plays the 6 frames of frameSeq[11] once, then the player is downed.
                    this.player.state = this.frameSeq[11][this.player.group++ % this.frameSeq[11].length];
                    if (this.player.group >= this.frameSeq[11].length) {
                        this.player.action = (byte) 3;
                    }
                    break;
                }
                this.player.action = (byte) 3;
                this.player.layer = (short) -1;
                this.player.speed = 4;
                this.player.image = this.images[0];
                this.player.width = 25;
                this.player.height = 25;
                this.player.state = this.frameSeq[0][this.player.flags - 1];
                this.player.columns = 7;
                this.graceTimer = (short) 30;
                break;
            default:
                break;
        }
    }

    /**
     * Variant 3 enemy. It walks with animFrames[3] and chases, and it rides a sliding block in
     * action 9, shown with frame 21 sideways and 20 vertically.
     */
    private void updateStatic(Sprite sprite) {
        switch (sprite.action) {
            case 0:
                if (sprite.flags != 0) {
                    sprite.group = (byte) (sprite.group + 1);
                    sprite.group = (byte) (sprite.group % 5);
                    sprite.state = this.animFrames[3][sprite.flags - 1][sprite.group];
                }
                moveChaser(sprite);
                return;
            case 9:
                if (sprite.speedX != 0) {
                    sprite.state = (byte) 21;
                    sprite.move(sprite.speedX, 0);
                    return;
                } else if (sprite.speedY != 0) {
                    sprite.state = (byte) 20;
                    sprite.move(0, sprite.speedY);
                    int row = (sprite.posY - this.mapOffsetY + 0) / 14;
                    if (sprite.drawRow != row) {
                        removeFromSlot(sprite);
                        addToSlot(row, sprite);
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Advances the single pushed block. With action 1 it slides by (speedX, speedY) each frame
     * while the next cell is inside the grid and empty. Action 2 breaks it on the frame after it
     * was set.
     */
    private void updateMovingBlock() {
        if (this.movingBlock == null) {
            return;
        }
        Sprite block = this.movingBlock;
        switch (block.action) {
            case 1: {
                int x;
                int y;
                // The probe looks at the cell the next step enters. For leftward or upward motion,
                // subtracting 1 makes a block at its cell centre probe the neighbour instead of
                // its own cell. Example: x = 20c + 10 moving left by 10 probes 20c - 1, in cell c
                // - 1; moving right probes 20c + 20, in cell c + 1.
                if (block.speedX <= 0 && block.speedY <= 0) {
                    x = (block.posX - this.mapOffsetX + block.speedX - 1) / 20;
                    y = (block.posY - this.mapOffsetY + block.speedY - 1) / 14;
                } else {
                    x = (block.posX - this.mapOffsetX + block.speedX) / 20;
                    y = (block.posY - this.mapOffsetY + block.speedY) / 14;
                }
                // While the probed cell is inside the grid and empty, updateSlot moves the block
                // one step and counts it in character.
                if (x >= 2 && y >= 2 && x < this.blockGrid[0].length + 2 && y < this.blockGrid.length + 2 && this.blockGrid[y - 2][x - 2] == null) {
                    updateSlot(block);
                    int j = 0;
                    int i2 = 0;
                    // enemies hit by the sliding block are carried along with it
                    while (j < this.typeCounts[2] && i2 < this.typeSlots[2].length) {
                        Sprite enemy = this.typeSlots[2][i2];
                        if (enemy != null) {
                            j++;
                            // Each enemy is taken only once (action 9 is skipped). It is parked
                            // just ahead of the block with the block's velocity, so it travels
                            // with the block until the block stops.
                            if (enemy.action != 9 && enemy.collidesWith(block)) {
                                enemy.action = (byte) 9;
                                if (block.speedX > 0) {
                                    enemy.setPosition(block.posX + 4, block.posY);
                                    enemy.speedX = block.speedX;
                                } else if (block.speedX < 0) {
                                    enemy.setPosition(block.posX - 4, block.posY);
                                    enemy.speedX = block.speedX;
                                } else if (block.speedY > 0) {
                                    enemy.setPosition(block.posX, block.posY + 0);
                                    enemy.speedY = block.speedY;
                                } else if (block.speedY < 0) {
                                    enemy.setPosition(block.posX, block.posY - 7);
                                    enemy.speedY = block.speedY;
                                }
                                block.addChild(enemy);
                            }
                        }
                        i2++;
                    }
                    break;
                }
                // character counts the frames the block really moved; updateSlot increments it. A
                // block that slid at least once stops and scores what it carried. A block that
                // could not move at all switches to action 2 and breaks next frame.
                if (block.character > 0) {
                    block.action = (byte) 0;
                    this.movingBlock = null;
                    // Each carried enemy is scored by its rotation points (100 or 200) with a
                    // popup, leaves both tables and lowers activeEnemies. Child slots 0..15 are
                    // scanned.
                    for (int i = 0; i < 16; i++) {
                        if (block.children[i] != null) {
                            Sprite crushed = block.children[i];
                            if (crushed.rotation != 0) {
                                Sprite points = createActor(crushed.posX, crushed.posY, 10400);
                                this.score += crushed.rotation;
                                points.rotation = crushed.rotation;
                                addToSlot(crushed.drawRow, points);
                            }
                            block.removeChild(crushed);
                            removeFromSlot(crushed);
                            removeFromType(crushed);
                            this.activeEnemies--;
                        }
                    }
                } else {
                    block.action = (byte) 2;
                }
                // The block is written back into blockGrid at its current cell and recorded as
                // code 13 in mapCells, whatever its own code. A block set to break is written back
                // too, and case 2 clears the cell on the next frame.
                block.speedX = 0;
                block.speedY = 0;
                block.character = 0;
                this.blockGrid[((block.posY - this.mapOffsetY) / 14) - 2][((block.posX - this.mapOffsetX) / 20) - 2] = block;
                this.mapCells[((block.posY - this.mapOffsetY) / 14) - 2][((block.posX - this.mapOffsetX) / 20) - 2] = (byte) 13;
                break;
            }
            case 2: {
                playSound(1);
                Sprite debris;
                // A plain block (code 10000) leaves variant 1 debris, which drops an item only by
                // chance. Any other pushable block leaves variant 2 debris, which always drops one
                // (see updateDebris).
                if (block.code == 10000) {
                    // Debris appears 7 px above the block's centre, in the block's draw row.
                    debris = createActor(block.posX, block.posY - 7, 10300);
                } else {
                    debris = createActor(block.posX, block.posY - 7, 20300);
                }
                addToSlot(block.drawRow, debris);
                this.blockGrid[((block.posY - this.mapOffsetY) / 14) - 2][((block.posX - this.mapOffsetX) / 20) - 2] = null;
                this.mapCells[((block.posY - this.mapOffsetY) / 14) - 2][((block.posX - this.mapOffsetX) / 20) - 2] = (byte) 0;
                removeFromSlot(block);
                removeFromType(block);
                this.movingBlock = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the two perimeter movers. Variant 1 runs around the outer ring of cell centres: down
     * the left edge, right along the bottom, up the right edge, left along the top. Variant 2 runs
     * the ring one cell in: right, down, left, up. At each corner a mover snaps to it and takes
     * the new direction and facing frame (group + 0 down, +1 left, +2 right, +3 up). Example:
     * variant 1 on a 280-px-high map turns right at map y 273.
     */
    private void updateMovers() {
        int i = 0;
        int i2 = 0;
        while (i < this.typeCounts[6] && i2 < this.typeSlots[6].length) {
            Sprite sprite = this.typeSlots[6][i2];
            if (sprite != null) {
                i++;
                switch (sprite.flags) {
                    case 1: {
                        sprite.move(0, -sprite.speedY);
                        switch (sprite.code / 10000) {
                            case 1:
                                if (sprite.posY - this.mapOffsetY <= 7) {
                                    sprite.setPosition(sprite.posX, this.mapOffsetY + 7);
                                    sprite.flags = (byte) 3;
                                    sprite.state = (byte) (sprite.group + 1);
                                }
                                break;
                            case 2:
                                if (sprite.posY - this.mapOffsetY <= 21) {
                                    sprite.setPosition(sprite.posX, this.mapOffsetY + 7 + 14);
                                    sprite.flags = (byte) 4;
                                    sprite.state = (byte) (sprite.group + 2);
                                }
                                break;
                            default:
                                break;
                        }
                        int row = (sprite.posY - this.mapOffsetY + 0) / 14;
                        if (sprite.drawRow != row) {
                            removeFromSlot(sprite);
                            addToSlot(row, sprite);
                        }
                        break;
                    }
                    case 2: {
                        sprite.move(0, sprite.speedY);
                        switch (sprite.code / 10000) {
                            case 1:
                                if (sprite.posY - this.mapOffsetY >= this.mapHeight - 7) {
                                    sprite.setPosition(sprite.posX, this.mapOffsetY + this.mapHeight - 7);
                                    sprite.flags = (byte) 4;
                                    sprite.state = (byte) (sprite.group + 2);
                                }
                                break;
                            case 2:
                                if (sprite.posY - this.mapOffsetY >= this.mapHeight - 7 - 14) {
                                    sprite.setPosition(sprite.posX, this.mapOffsetY + this.mapHeight - 7 - 14);
                                    sprite.flags = (byte) 3;
                                    sprite.state = (byte) (sprite.group + 1);
                                }
                                break;
                            default:
                                break;
                        }
                        int row = (sprite.posY - this.mapOffsetY + 0) / 14;
                        if (sprite.drawRow != row) {
                            removeFromSlot(sprite);
                            addToSlot(row, sprite);
                        }
                        break;
                    }
                    case 3:
                        sprite.move(-sprite.speedX, 0);
                        switch (sprite.code / 10000) {
                            case 1:
                                if (sprite.posX - this.mapOffsetX <= 10) {
                                    sprite.setPosition(this.mapOffsetX + 10, sprite.posY);
                                    sprite.flags = (byte) 2;
                                    sprite.state = (byte) (sprite.group + 0);
                                }
                                break;
                            case 2:
                                if (sprite.posX - this.mapOffsetX <= 30) {
                                    sprite.setPosition(this.mapOffsetX + 10 + 20, sprite.posY);
                                    sprite.flags = (byte) 1;
                                    sprite.state = (byte) (sprite.group + 3);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        sprite.move(sprite.speedX, 0);
                        switch (sprite.code / 10000) {
                            case 1:
                                if (sprite.posX - this.mapOffsetX >= this.mapWidth - 10) {
                                    sprite.setPosition(this.mapOffsetX + this.mapWidth - 10, sprite.posY);
                                    sprite.flags = (byte) 1;
                                    sprite.state = (byte) (sprite.group + 3);
                                }
                                break;
                            case 2:
                                if (sprite.posX - this.mapOffsetX >= this.mapWidth - 10 - 20) {
                                    sprite.setPosition(this.mapOffsetX + this.mapWidth - 10 - 20, sprite.posY);
                                    sprite.flags = (byte) 2;
                                    sprite.state = (byte) (sprite.group + 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Contact hurts the player unless invulnerable or the grace timer is active, or the
                // player is already past action 1.
                if (!this.invulnerable && this.graceTimer <= 0 && this.player.action <= 1 && sprite.collidesWith(this.player)) {
                    this.player.action = (byte) 2;
                    this.player.group = (byte) 0;
                }
            }
            i2++;
        }
    }

    /**
     * Points popups rise 5 px per update. character counts up to 10, and the next update removes
     * the popup, so it lives 11 updates and rises 55 px; its draw row stays the same.
     */
    private void updatePopups() {
        int i = 0;
        int i2 = 0;
        while (i < this.typeCounts[4] && i2 < this.typeSlots[4].length) {
            Sprite sprite = this.typeSlots[4][i2];
            if (sprite != null) {
                i++;
                sprite.move(0, -5);
                if (sprite.character < 10) {
                    sprite.character = (short) (sprite.character + 1);
                } else {
                    removeFromSlot(sprite);
                    removeFromType(sprite);
                }
            }
            i2++;
        }
    }

    /**
     * Looks at the cell in front of the player's map cell, in the direction of flags. If that cell
     * holds anything other than a type 1 obstacle, it starts sliding at half a cell per frame: 10
     * px sideways or 7 px vertically. Example: a player at map (75, 49) facing right is in cell
     * (3, 3), so the target is grid row 1, column 2.
     */
    private void pushBlock(Sprite sprite) {
        int col = (sprite.posX - this.mapOffsetX) / 20;
        int row = (sprite.posY - this.mapOffsetY) / 14;
        int targetCol = 0;
        int targetRow = 0;
        int dx = 0;
        int dy = 0;
        // This loose bound on the player's own cell comes before the exact grid check on the
        // target below.
        if (col >= 1 && row >= 1 && col < this.blockGrid[0].length + 3 && row < this.blockGrid.length + 3) {
            switch (sprite.flags) {
                case 1:
                    targetCol = col - 2;
                    targetRow = (row - 1) - 2;
                    dx = 0;
                    dy = -7;
                    break;
                case 2:
                    targetCol = col - 2;
                    targetRow = (row + 1) - 2;
                    dx = 0;
                    dy = 7;
                    break;
                case 3:
                    targetCol = (col - 1) - 2;
                    targetRow = row - 2;
                    dx = -10;
                    dy = 0;
                    break;
                case 4:
                    targetCol = (col + 1) - 2;
                    targetRow = row - 2;
                    dx = 10;
                    dy = 0;
                    break;
                default:
                    break;
            }
            if (targetCol >= 0 && targetRow >= 0 && targetCol < this.blockGrid[0].length && targetRow < this.blockGrid.length) {
                // type 1 cells cannot be pushed
                if (this.blockGrid[targetRow][targetCol] != null && (this.blockGrid[targetRow][targetCol].code % 10000) / 100 != 1) {
                    this.movingBlock = this.blockGrid[targetRow][targetCol];
                    this.blockGrid[targetRow][targetCol].speedX = (short) dx;
                    this.blockGrid[targetRow][targetCol].speedY = (short) dy;
                    this.blockGrid[targetRow][targetCol].action = (byte) 1;
                    // Removing the block from blockGrid and mapCells at once lets
                    // updateMovingBlock's probe and canMove treat its old cell as free while it
                    // slides.
                    this.blockGrid[targetRow][targetCol] = null;
                    this.mapCells[targetRow][targetCol] = (byte) 0;
                }
            }
        }
    }

    /**
     * Finds the table slot from code and typeSlot, so neither may change
     * after createActor.
     */
    private void removeFromType(Sprite sprite) {
        int type = (sprite.code % 10000) / 100;
        this.typeSlots[type][sprite.typeSlot] = null;
        this.typeCounts[type]--;
    }

    private void removeFromSlot(Sprite sprite) {
        // A sprite already removed leaves its slot null, so a second call returns without lowering
        // rowCounts twice. The lookup uses drawRow and drawSlot from the last addToSlot.
        if (this.drawSlots[sprite.drawRow][sprite.drawSlot] == null) {
            return;
        }
        this.rowCounts[sprite.drawRow]--;
        this.drawSlots[sprite.drawRow][sprite.drawSlot] = null;
    }

    /**
     * Returns a direction 1..4 toward the target cell. It falls back to GameScreen2.randomInt(1,
     * 4) when the target is outside the grid, this frame's single search is used up, the target is
     * more than 5 cells away, or no step is found. group is reset so the walk cycle restarts.
     */
    private int chooseDirection(Sprite sprite, int targetCol, int targetRow) {
        sprite.group = (byte) 0;
        if (targetCol < 0 || targetRow < 0 || targetCol >= this.blockGrid[0].length + 0 || targetRow >= this.blockGrid.length + 0) {
            return GameScreen2.randomInt(1, 4);
        }
        if (!this.needPath) {
            return GameScreen2.randomInt(1, 4);
        }
        int direction = 0;
        short row = (short) (((sprite.posY - this.mapOffsetY) / 14) - 2);
        short col = (short) (((sprite.posX - this.mapOffsetX) / 20) - 2);
        if (Math.abs(row - targetRow) + Math.abs(col - targetCol) > 5) {
            return GameScreen2.randomInt(1, 4);
        }
        this.pathFinder.setEndpoints(targetRow, targetCol, row, col);
        Vector path = this.pathFinder.findPath();
        // only one path search per frame
        this.needPath = false;
        if (path != null) {
            // The path length is stored in character.
            sprite.character = (short) path.size();
            if (this.pathFinder.getNextStep(path) != null) {
                short nextRow = (short) this.pathFinder.getNextStep(path)[0];
                short nextCol = (short) this.pathFinder.getNextStep(path)[1];
                // A column change wins over a row change. Example: a sprite at grid (3, 4) whose
                // next step is (3, 5) gets 4, right.
                if (nextCol > col) {
                    direction = 4;
                } else if (nextCol < col) {
                    direction = 3;
                } else if (nextRow > row) {
                    direction = 2;
                } else if (nextRow < row) {
                    direction = 1;
                }
            }
        }
        if (direction == 0) {
            return GameScreen2.randomInt(1, 4);
        }
        return direction;
    }

    /**
     * Repaints part of the wrapped buffer after a scroll. (destX, destY, width, height) is the
     * strip in buffer coordinates, and part 0 or 1 says whether it is the strip's main piece or
     * its wrapped piece. The map columns and rows come from the new mapOffset, at the view edge
     * that scrolled in. Tile (row i, column j) belongs at buffer (20j mod 192, 14i mod 198), and
     * the clip keeps drawing inside the strip.
     */
    private void drawWrappedTiles(int destX, int destY, int width, int height, int part) {
        int startCol = 0;
        int startRow = 0;
        int endCol = 0;
        int endRow = 0;
        // Example: a 6-px strip after scrolling right with mapOffsetX -40 covers map columns (40 +
        // 176 - 6) / 20 = 10 through (40 + 175) / 20 = 10.
        if (this.scrollDX > 0) {
            startCol = (-this.mapOffsetX + 176 - width) / 20;
            endCol = (-this.mapOffsetX + 176 - 1) / 20;
            if (part == 0) {
                startRow = -this.mapOffsetY / 14;
                endRow = (-this.mapOffsetY + height - 1) / 14;
            } else {
                startRow = (-this.mapOffsetY + 182 - height) / 14;
                endRow = (-this.mapOffsetY + 182 - 1) / 14;
            }
        } else if (this.scrollDX < 0) {
            startCol = (-this.mapOffsetX) / 20;
            endCol = (-this.mapOffsetX + width - 1) / 20;
            if (part == 0) {
                startRow = (-this.mapOffsetY) / 14;
                endRow = (-this.mapOffsetY + height - 1) / 14;
            } else {
                startRow = (-this.mapOffsetY + 182 - height) / 14;
                endRow = (-this.mapOffsetY + 182 - 1) / 14;
            }
        }
        if (this.scrollDY > 0) {
            if (part == 0) {
                startCol = (-this.mapOffsetX) / 20;
                endCol = (-this.mapOffsetX + width - 1) / 20;
            } else {
                startCol = (-this.mapOffsetX + 176 - width) / 20;
                endCol = (-this.mapOffsetX + 176 - 1) / 20;
            }
            startRow = (-this.mapOffsetY + 182 - height) / 14;
            endRow = (-this.mapOffsetY + 182 - 1) / 14;
        } else if (this.scrollDY < 0) {
            if (part == 0) {
                startCol = (-this.mapOffsetX) / 20;
                endCol = (-this.mapOffsetX + width - 1) / 20;
            } else {
                startCol = (-this.mapOffsetX + 176 - width) / 20;
                endCol = (-this.mapOffsetX + 176 - 1) / 20;
            }
            startRow = -this.mapOffsetY / 14;
            endRow = (-this.mapOffsetY + height - 1) / 14;
        }
        Graphics graphics = this.buffer.getGraphics();
        graphics.setClip(destX, destY, width, height);
        for (int i = startRow; i <= endRow; ++i) {
            for (int j = startCol; j <= endCol; ++j) {
                if (i * this.mapCols + j < this.tileMap.length) {
                    GameScreen2.drawImageClipFast(graphics, this.images[10], j * 20 % 192, i * 14 % 198, 20 * (this.tileMap[i * this.mapCols + j] - 1), 0, 20, 14);
                    // tiles crossing the buffer edge are drawn again on the wrapped side
                    if (part == 0) {
                        // Example: column 9 sits at buffer x 180 and runs 8 px past the edge. It
                        // is drawn again at x -12, which puts its last 8 px at buffer x 0..7.
                        if (this.scrollDX != 0 && 192 - j * 20 % 192 < 20) {
                            GameScreen2.drawImageClipFast(graphics, this.images[10], j * 20 % 192 - 192, i * 14 % 198, 20 * (this.tileMap[i * this.mapCols + j] - 1), 0, 20, 14);
                        }
                        if (this.scrollDY != 0 && 198 - i * 14 % 198 < 14) {
                            GameScreen2.drawImageClipFast(graphics, this.images[10], j * 20 % 192, i * 14 % 198 - 198, 20 * (this.tileMap[i * this.mapCols + j] - 1), 0, 20, 14);
                        }
                    } else if (192 - j * 20 % 192 < 20 || 198 - i * 14 % 198 < 14) {
                        int wrappedX = (192 - j * 20 % 192 < 20) ? (j * 20 % 192 - 192) : (j * 20 % 192);
                        int wrappedY = (198 - i * 14 % 198 < 14) ? (i * 14 % 198 - 198) : (i * 14 % 198);
                        GameScreen2.drawImageClipFast(graphics, this.images[10], wrappedX, wrappedY, 20 * (this.tileMap[i * this.mapCols + j] - 1), 0, 20, 14);
                    }
                }
            }
        }
    }

    /**
     * Runs the actors in this order. Player input comes first and may start a push; then the
     * sliding block, which may capture enemies; then enemies with their contact checks, debris,
     * popups, item pickups, movers with their contact checks, and toolbox animation. Since
     * updateItems runs after updateDebris, an item that debris drops can be collected in the same
     * frame.
     */
    private void updateAll() {
        if (ready) {
        }
        updatePlayer();
        updateMovingBlock();
        updateEnemies();
        updateDebris();
        updatePopups();
        updateItems();
        updateMovers();
        animateToolboxes();
    }
}
