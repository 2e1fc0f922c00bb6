package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that owns the menu and the game, runs the frame loop and turns key events
 * into the key bits both read: up 1, down 2, left 4, right 8, left soft 16, right soft 32, keys
 * 1..9 bits 8..16, 0 bit 17, * bit 18, # bit 19, centre bit 20.
 */
public class GameScreen2 extends Canvas implements Runnable {
    public static long keyState = 0;
    public static long justPressed = 0;
    public static long justReleased = 0;
    // toggled by the settings key sequence; play reads it to allow the debug keys
    public static boolean cheatMode = false;

    private static final Random random = new Random();
    private static final Object keyLock = new Object();

    MainCanvas menu;
    GameScreen game = null;
    private Thread thread = null;
    private boolean reset = false;

    public GameScreen2() {
        setFullScreenMode(true);
        menu = new MainCanvas();
    }

    public void onStart() {
        if (reset || thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    public void onStop() {
        thread = null;
    }

    /**
     * Stops the loop for good: a later onStart does not start it again.
     */
    public void onReset() {
        reset = true;
        onStop();
    }

    public void run() {
        Thread current = Thread.currentThread();
        while (thread == current) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            if (GameScreen.exitRequested) {
                GameMIDlet.exit();
                return;
            }
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public void paint(Graphics g) {
        if (menu.menuActive) {
            // the menu reads keyState as orders: there it holds only the keys pressed since the last frame
            keyState = justPressed;
            menu.paint(g);
        } else {
            if (game == null) {
                game = new GameScreen();
            }
            game.renderFrame(g);
            // the menu takes over again on the screen the game left in MainCanvas.screen
            if (!game.running) {
                game = null;
                menu.menuActive = true;
            }
        }
        // released keys leave keyState only now, so a tap shorter than a frame is seen once
        synchronized (keyLock) {
            keyState &= ~justReleased;
            justPressed = 0;
            justReleased = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        long bit = keyBit(keyCode);
        synchronized (keyLock) {
            keyState |= bit;
            justPressed |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            justReleased |= keyBit(keyCode);
        }
    }

    private static long keyBit(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -6:
                return 16;
            case -7:
                return 32;
            case KEY_NUM0:
                return 1 << 17;
            case KEY_STAR:
                return 1 << 18;
            case KEY_POUND:
                return 1 << 19;
            case -5:
                return 1 << 20;
            default:
                if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
                    return 1 << (keyCode - KEY_NUM1 + 8);
                }
                return 0;
        }
    }

    /**
     * Sets the clip to the w x h rectangle at (x, y) and draws img so that its point (srcX, srcY)
     * lands on (x, y).
     */
    public static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the same region as drawImageClipped inside the clip that is already set.
     */
    public static void drawImageClipFast(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        g.drawRegion(img, srcX, srcY, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each character of str picks the 12x12 glyph at (0, 12k) of img, k being its index in chars.
     * Glyphs step 14 px to the right; a character missing from chars leaves a gap.
     */
    public static void drawText(Graphics g, int x, int y, String str, String chars, Image img) {
        for (int i = 0; i < str.length(); i++) {
            int k = chars.indexOf(str.charAt(i));
            if (k >= 0) {
                drawImageClipped(g, img, x, y, 0, 12 * k, 12, 12);
            }
            x += 14;
        }
    }

    /**
     * A random int from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Two bytes, low byte first.
     */
    public static short readShort(InputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        return (short) ((high << 8) | low);
    }
}
