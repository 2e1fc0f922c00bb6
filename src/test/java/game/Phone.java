package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Runs the MIDlet as the phone does, in MicroEmulator's headless host (one per test JVM), then
 * stops its frame loop so that a test drives key events and frames itself.
 */
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen2 screen;
    static Image image;
    static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "game.GameMIDlet"});
        screen = GameMIDlet.instance.screen;
        Thread.sleep(300);
        screen.onStop();
        Thread.sleep(200);
        image = Image.createImage(176, 208);
        g = image.getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.paint(g);
        }
    }

    /** Presses and releases a key within one frame, then paints that frame. */
    static void tap(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frames(1);
    }

    static void taps(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            tap(keyCodes[i]);
        }
    }

    /** Holds a key down for n frames; it is let go during the last of them. */
    static void hold(int keyCode, int n) {
        screen.keyPressed(keyCode);
        frames(n - 1);
        screen.keyReleased(keyCode);
        frames(1);
    }

    /** From the main menu, opens entry 1 and paints frames until the stage is in play. */
    static GameScreen newGame() {
        MainCanvas.screen = MainCanvas.SCREEN_MAIN_MENU;
        screen.menu.selection = 0;
        tap(FIRE);
        frames(1);
        untilState(screen.game, 1);
        return screen.game;
    }

    /** Paints frames until the game reaches the state, failing after 2000. */
    static void untilState(GameScreen game, int state) {
        for (int i = 0; getInt(game, "gameState") != state; i++) {
            if (i == 2000) {
                throw new AssertionError("the game did not reach state " + state);
            }
            frames(1);
        }
    }

    /** The colour of one pixel of the last painted frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
