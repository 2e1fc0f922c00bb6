/*
 * Checks what follows game state 3 in a game started from the main menu: the left soft key resumes
 * the same stage, and the right soft key either goes back to the main menu or, with a score that
 * ranks in the saved table, asks for three letters and saves them. Before each test all eight
 * table rows are set to 100 points under the name AAA and stored, so every run's score is judged
 * against a known table.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ContinueTest extends Phone {
    @Before
    public void lowTableInTheRecordStore() {
        screen.game = null;
        screen.menu.menuActive = true;
        for (int i = 0; i < 8; i++) {
            MainCanvas.scores[i] = 100;
            MainCanvas.scoreNames[i] = "AAA";
        }
        MainCanvas.saveScores();
        // Saving and then loading puts the same table in the record store and in memory, so the
        // ranking test can read back what it saved.
        MainCanvas.loadScores();
    }

    @Test
    public void leftSoftContinuesTheSameStageWithThreeLivesAndTheScoreKept() {
        GameScreen game = newGame();
        set(game, "lives", new Byte((byte) 1));
        set(game, "score", new Integer(40));
        untilState(game, 3);
        frames(30);
        tap(SOFT_LEFT);
        assertEquals(1, getInt(game, "gameState"));
        assertEquals(0, getInt(game, "stage"));
        assertEquals(3, getInt(game, "lives"));
        assertEquals(40, getInt(game, "score"));
        assertEquals(50, getInt(game, "timeLeft"));
    }

    @Test
    public void rightSoftWithAScoreThatDoesNotRankAndTheCountdownBothEndInTheMainMenu() {
        GameScreen game = newGame();
        untilState(game, 3);
        tap(SOFT_RIGHT);
        assertNull(screen.game);
        assertTrue(screen.menu.menuActive);
        assertEquals(MainCanvas.SCREEN_MAIN_MENU, MainCanvas.screen);

        game = newGame();
        untilState(game, 3);
        // Counting from the frame on which state 3 was first seen, the game still runs after 120
        // more frames and has ended after 121.
        frames(120);
        assertTrue(game.running);
        frames(1);
        assertNull("the countdown ran out", screen.game);
    }

    @Test
    public void aRankingScoreAsksForThreeLettersThenSavesAndOpensTheHallOfFame() throws Exception {
        GameScreen game = newGame();
        PlayTest.push(game);
        int score = getInt(game, "score");
        untilState(game, 3);
        tap(SOFT_RIGHT);
        assertEquals(9, getInt(game, "gameState"));
        assertEquals(0, GameScreen.rankIndex);

        // RIGHT and FIRE each move on to the next letter and UP and DOWN change the current one,
        // so these six taps set the three letters in turn; FIRE on the last letter saves instead.
        taps(DOWN, RIGHT, UP, FIRE, UP, UP);
        assertEquals("ZBC", new String(game.nameChars));
        assertTrue(game.running);
        tap(FIRE);
        assertNull(screen.game);
        assertEquals(MainCanvas.SCREEN_HALL_OF_FAME, MainCanvas.screen);
        assertEquals("the new entry blinks", 0, MainCanvas.newEntryIndex);

        // The name in memory is overwritten before loadScores, so ZBC can only come back from the
        // record store.
        MainCanvas.scoreNames[0] = "AAA";
        MainCanvas.loadScores();
        assertEquals("ZBC", MainCanvas.scoreNames[0]);
        assertEquals(score, MainCanvas.scores[0]);
        assertEquals(100, MainCanvas.scores[1]);
    }
}
