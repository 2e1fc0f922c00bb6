/*
 * Runs the game as a MIDlet whose constructor builds the one screen, shows it and stores itself in
 * a static field so exit can be called from anywhere. Lifecycle callbacks forward to the screen's
 * onStart, onStop and onReset.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    GameScreen2 screen = null;
    
    static public GameMIDlet instance = null;

    public GameMIDlet() {
        instance = this;
        screen = new GameScreen2 ();

        Display.getDisplay(this).setCurrent(screen);
    }

    public void destroyApp( boolean unconditional ) {
        screen.onReset();
    }

    public void pauseApp() {
        screen.onStop();
    }

    /**
     * Relies on the constructor having set instance; destroyApp runs first so the screen resets
     * before the display is cleared.
     */
    public static void exit() {
            instance.destroyApp (false);
            Display.getDisplay (instance).setCurrent (null);
            instance.notifyDestroyed ();
        }

    public void startApp() {
    screen.onStart();
    }

}
