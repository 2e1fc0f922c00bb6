/*
 * Checks that scores, volume and difficulty persist in the record store named by
 * MainCanvas.RECORD_NAME. An empty store gives the defaults, and menu settings and saveScores
 * survive building a new MainCanvas. loadScores drops a damaged record for the defaults and
 * deletes the store, and record reads record 1 directly.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordTest extends Phone {
    @Test
    public void theTableAndSettingsAreReadAtStartWrittenBySettingsAndSurviveARestart() throws Exception {
        assertArrayEquals("an empty store gives the defaults", MainCanvas.DEFAULT_SCORES, MainCanvas.scores);
        // A 75-byte record 1 exists even before anything is saved.
        assertEquals(75, record().length);

        MainCanvas.screen = MainCanvas.SCREEN_MAIN_MENU;
        screen.menu.selection = 1;
        tap(FIRE);
        taps(RIGHT, DOWN, RIGHT);
        tap(SOFT_RIGHT);
        MainCanvas.scores[7] = 12345;
        MainCanvas.saveScores();

        // Zeroing these first means only the reload inside the constructor can bring the asserted
        // values back.
        MainCanvas.volume = 0;
        MainCanvas.difficulty = 0;
        MainCanvas.scores[7] = 0;
        new MainCanvas();
        assertEquals(4, MainCanvas.volume);
        assertEquals(2, MainCanvas.difficulty);
        assertEquals(12345, MainCanvas.scores[7]);
    }

    @Test
    public void aDamagedRecordIsDroppedForTheDefaults() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(MainCanvas.RECORD_NAME, true);
        // setRecord needs record 1 to exist; in a fresh store addRecord creates it, since record
        // IDs start at 1.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(new byte[10], 0, 10);
        } else {
            rs.setRecord(1, new byte[10], 0, 10);
        }
        rs.closeRecordStore();
        MainCanvas.scores[0] = 0;
        MainCanvas.loadScores();
        assertEquals(MainCanvas.DEFAULT_SCORES[0], MainCanvas.scores[0]);
        assertNull("the damaged store is deleted", RecordStore.listRecordStores());
        MainCanvas.saveScores();
    }

    static byte[] record() throws Exception {
        // Opens without creating, so a missing store makes this throw rather than return an empty
        // record.
        RecordStore rs = RecordStore.openRecordStore(MainCanvas.RECORD_NAME, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }
}
