/*
 * Drives the menu canvas with taps and holds of real key codes and checks each main menu screen:
 * the selection wraps over six entries with 2 and 8 acting as up and down, settings clamp their
 * values and a key sequence flips the debug flag, help text is wrapped and scrolled, the hall of
 * fame slides in and the credits scroll. Each test starts on the main menu with no game and entry
 * 0 selected; the first test also calls that setup itself between entries.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends Phone {
    private static final byte[] OPENS = {MainCanvas.SCREEN_SETTINGS, MainCanvas.SCREEN_HELP,
            MainCanvas.SCREEN_HALL_OF_FAME, MainCanvas.SCREEN_ABOUT};

    @Before
    public void onMainMenu() {
        screen.game = null;
        screen.menu.menuActive = true;
        MainCanvas.screen = MainCanvas.SCREEN_MAIN_MENU;
        screen.menu.selection = 0;
    }

    @Test
    public void mainMenuWrapsRoundItsSixEntriesAndOpensEach() {
        // From entry 0, UP wraps to entry 5, the last of six, and KEY_NUM8 steps down from 5 back
        // to 0.
        tap(UP);
        assertEquals(5, screen.menu.selection);
        tap(Canvas.KEY_NUM8);
        assertEquals(0, screen.menu.selection);
        taps(DOWN, DOWN);
        tap(Canvas.KEY_NUM2);
        assertEquals(1, screen.menu.selection);

        // Entries 1 to 4 alternate between FIRE and KEY_NUM5, so both keys are shown to open an
        // entry, and SOFT_RIGHT leads back from each screen.
        for (int entry = 1; entry <= 4; entry++) {
            onMainMenu();
            screen.menu.selection = (byte) entry;
            tap(entry % 2 == 0 ? FIRE : Canvas.KEY_NUM5);
            assertEquals(OPENS[entry - 1], MainCanvas.screen);
            tap(SOFT_RIGHT);
            assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);
        }
        onMainMenu();
        tap(SOFT_LEFT);
        assertFalse("entry 1 starts the game", screen.menu.menuActive);
    }

    @Test
    public void settingsKeepVolumeAndDifficultyInRangeAndTheKeySequenceTogglesDebugWithAFlash() {
        open(1);
        MainCanvas.volume = 3;
        MainCanvas.difficulty = 2;
        // Three steps up from 3 stop at 5, the top of the volume range.
        taps(RIGHT, RIGHT, RIGHT);
        assertEquals(5, MainCanvas.volume);
        tap(DOWN);
        // Difficulty stops at 1 going down (2, 1, 1) and at 3 going up from 1 (2, 3, 3).
        taps(LEFT, LEFT);
        assertEquals(1, MainCanvas.difficulty);
        taps(RIGHT, RIGHT, RIGHT);
        assertEquals(3, MainCanvas.difficulty);

        boolean debug = GameScreen2.cheatMode;
        // The first three keys alone change nothing; the flag flips only on the fourth key of the
        // sequence, whatever its old value.
        taps(Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM5);
        assertEquals(debug, GameScreen2.cheatMode);
        tap(Canvas.KEY_NUM5);
        assertEquals(!debug, GameScreen2.cheatMode);
        frames(1);
        // Pixel (80, 55) is white while the settings screen shows and black during the flash,
        // which here is over within ten frames.
        assertEquals("flash frames are black", 0, pixel(80, 55));
        frames(9);
        assertEquals("then the volume bars show again", 0xffffff, pixel(80, 55));
        tap(SOFT_RIGHT);
        assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);

        // FIRE only makes the menu inactive; the next painted frame creates the game, so
        // screen.game is set before untilState reads it.
        tap(FIRE);
        frames(1);
        untilState(screen.game, 5);
        assertEquals("difficulty 3 gives stage 0 thirty time units", 30, getInt(screen.game, "timeLeft"));
    }

    @Test
    public void helpWrapsTheTextToTheScreenAndScrolls() {
        open(2);
        StringBuffer joined = new StringBuffer();
        // Every wrapped line must be narrower than 162 px, and the lines joined again must equal
        // the help text minus its newlines, so wrapping drops or adds no other character.
        for (int i = 0; i < MainCanvas.helpLines.size(); i++) {
            String line = (String) MainCanvas.helpLines.elementAt(i);
            assertTrue(line, g.getFont().stringWidth(line) < 162);
            joined.append(line);
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < MainCanvas.helpText.length(); i++) {
            if (MainCanvas.helpText.charAt(i) != '\n') {
                text.append(MainCanvas.helpText.charAt(i));
            }
        }
        assertEquals(text.toString(), joined.toString());

        // The scroll limit is helpLines.size() - visible: with 30 lines and a 16 px font, 160 / 16
        // = 10 lines show and scrolling stops at 20.
        int visible = 160 / g.getFont().getHeight();
        for (int i = 0; i < MainCanvas.helpLines.size(); i++) {
            tap(DOWN);
        }
        assertEquals("scrolling stops at the last line", MainCanvas.helpLines.size() - visible, MainCanvas.helpScroll);
        // A three-frame hold of KEY_NUM2 scrolls up only once, since the menu sees a key only on
        // the frame it was pressed.
        hold(Canvas.KEY_NUM2, 3);
        assertEquals("one line a press", MainCanvas.helpLines.size() - visible - 1, MainCanvas.helpScroll);
    }

    @Test
    public void hallOfFameSlidesTheSavedTableIn() {
        open(3);
        int font = fontColour();
        frames(1);
        // Pixel (31, 52) lies where the first row settles; it shows the font colour only once the
        // slide has ended.
        assertTrue("the first row starts low", pixel(31, 52) != font);
        frames(50);
        assertEquals("and settles at the top", font, pixel(31, 52));
    }

    @Test
    public void aboutScrollsTheCredits() {
        open(4);
        int scroll = MainCanvas.aboutScroll;
        frames(10);
        // aboutScroll grows by one on each painted frame.
        assertEquals(scroll + 10, MainCanvas.aboutScroll);
        tap(SOFT_RIGHT);
        assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);
        assertNull(MainCanvas.aboutLines);
    }

    @Test
    public void aKeyHeldOverSeveralFramesActsOnceInTheMenu() {
        // While the menu is active GameScreen2 copies only the keys pressed since the last frame
        // into keyState, so three held frames move the selection and the volume by one each.
        hold(DOWN, 3);
        assertEquals(1, screen.menu.selection);
        open(1);
        MainCanvas.volume = 3;
        hold(RIGHT, 3);
        assertEquals(4, MainCanvas.volume);
    }

    /** Opens a main menu entry: 1 settings, 2 help, 3 hall of fame, 4 about. */
    private static void open(int entry) {
        screen.menu.selection = (byte) entry;
        tap(FIRE);
        assertEquals(OPENS[entry - 1], MainCanvas.screen);
    }

    private static int fontColour() {
        // The font image's top-left pixel is taken as the text colour, with alpha masked off as
        // pixel does.
        int[] rgb = new int[1];
        MainCanvas.fontImage.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
