/*
 * Runs one round trip of the save record. It writes a high-score entry, a name and coins, deletes
 * the record store and saves again, then reloads into cleared memory. Last, it checks spending
 * coins and that reset restores the defaults.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The save record: written, read back from the record store, and reset to its defaults. */
public class SaveDataTest {
    @Test
    public void writesReloadsAndResets() throws Exception {
        Harness.boot();
        SaveData.insertEntry(2, 99999, "ZED");
        SaveData.saveName("PLAYERTWO");
        SaveData.setCoins(123);
        javax.microedition.rms.RecordStore.deleteRecordStore(SaveData.recordStoreName); // closed after saving
        SaveData.save(false);
        SaveData.saveValues[3] = 0;
        SaveData.saveValues[50] = 0;
        SaveData.load();
        assertEquals(123, SaveData.getCoins());
        assertEquals(0, SaveData.findRank(2, 99999));
        SaveData.loadEntries(2);
        assertEquals("ZED", SaveData.entryNames[0]);
        SaveData.setValue(2, 1);
        SaveData.loadName();
        // The nine-letter name comes back cut to its first eight letters.
        assertEquals("PLAYERTW", SaveData.savedName);

        assertTrue(SaveData.spendCoins(23));
        // 123 minus 23 leaves 100, so spending 101 fails, and the reload still reads 100.
        assertFalse(SaveData.spendCoins(101));
        SaveData.load();
        assertEquals(100, SaveData.getCoins());

        SaveData.reset();
        assertEquals(0, SaveData.getCoins());
        assertEquals(1, SaveData.getValue(6 + MenuScreen.startCharacters[0]));
        SaveData.loadEntries(2);
        assertEquals(GameConstants.highScores[2][0], SaveData.thresholds[0]);
        assertEquals(-1, SaveData.findRank(2, 1));
    }
}
