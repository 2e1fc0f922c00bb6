/*
 * Plays a stage with volume 0 to show that the stage-clear jingle stays silent. It then turns
 * sound on from the pause menu and checks that the next clear plays the jingle to its end. A
 * listener on the third player records END_OF_MEDIA events into a Vector, which the test polls.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest extends Phone {
    @Test
    public void volumeZeroAtFirstLoadMutesTheJingleAndThePauseMenuTurnsItOn() throws Exception {
        MainCanvas.volume = 0;
        GameScreen game = newGame();
        assertTrue(GameScreen.soundMuted);
        Player jingle = ((Player[]) get(GameScreen.class, "players"))[2];
        final Vector played = new Vector();
        jingle.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                if (PlayerListener.END_OF_MEDIA.equals(event)) {
                    played.addElement(event);
                }
            }
        });
        PlayTest.push(game);
        assertEquals("the stage is clear", 4, ((Sprite) get(game, "player")).action);
        Thread.sleep(500);
        // A player still PREFETCHED half a second after the clear was never started.
        assertEquals("muted plays nothing", Player.PREFETCHED, jingle.getState());

        untilState(game, 4);
        untilState(game, 1);
        taps(SOFT_LEFT, DOWN, FIRE, SOFT_RIGHT);
        assertFalse(GameScreen.soundMuted);
        // as if the last enemy of stage 1 were crushed
        set(game, "activeEnemies", new Byte((byte) 0));
        frames(2);
        // Polls at most 100 × 20 ms, about two seconds, and ends early once the event arrives.
        for (int i = 0; i < 100 && played.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse("the jingle played to its end", played.isEmpty());
    }
}
