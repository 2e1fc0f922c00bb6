/*
 * Drives the MIDlet lifecycle: at start its canvas is current and painting on the splash, and a
 * held key moves to the main menu. pauseApp, startApp and destroyApp stop, resume and end the
 * frame loop, which painting detects by watching frameCounter change.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void hostStartsTheMidletOnItsSplashAndAnyKeyOpensTheMainMenu() {
        assertSame(screen, Display.getDisplay(GameMIDlet.instance).getCurrent());
        assertTrue("the frame loop painted", screen.menu.frameCounter > 0);
        assertEquals(MainCanvas.SCREEN_SPLASH, MainCanvas.screen);
        frames(5);
        assertEquals(MainCanvas.SCREEN_SPLASH, MainCanvas.screen);
        hold(FIRE, 3);
        assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);
        assertTrue("the key is not acted on by the main menu", screen.menu.menuActive);
    }

    @Test
    public void pauseStopsTheFrameLoopStartResumesItDestroyEndsIt() throws Exception {
        GameMIDlet midlet = GameMIDlet.instance;
        midlet.startApp();
        assertTrue(painting());
        midlet.pauseApp();
        // The wait lets a frame already under way finish before sampling.
        Thread.sleep(100);
        assertFalse(painting());
        midlet.startApp();
        assertTrue(painting());
        midlet.destroyApp(true);
        Thread.sleep(100);
        assertFalse(painting());
        midlet.startApp();
        assertFalse("a destroyed MIDlet stays stopped", painting());
    }

    private static boolean painting() throws InterruptedException {
        int before = screen.menu.frameCounter;
        // The test relies on 300 ms being long enough for a running loop to advance the counter at
        // least once.
        Thread.sleep(300);
        return screen.menu.frameCounter != before;
    }
}
