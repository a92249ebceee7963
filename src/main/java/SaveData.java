/*
 * Keeps all persistent game data as 421 ints in saveValues and stores them as one 1684-byte record
 * in a record store, 4 bytes per int. Accessors index the array at fixed offsets: coins at 3,
 * options from 18, ten score thresholds per table from 30, two packed name ints per entry from 150
 * and the player name at 390-391. load reads record 1 back, and if the store cannot be opened or
 * read it writes defaults instead; save(true) resets key slots and fills the twelve high-score
 * tables before writing. Coin changes and saveName are written at once, while insertEntry only
 * changes memory.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

final class SaveData implements GameConstants {
    /**
     * Id of the current screen, set by GameCanvas.setScreen.
     */
    static int screenId;
    static int previousScreenId;
    static int level;
    static int character;
    static int stage;
    static int bonusPoints;
    static int pauseRequested;
    static int exitRequested;
    static String savedName;
    /** The main menu's cursor. */
    static int menuIndex;
    /**
     * Filled by loadEntries for one table, together with entryNames: ten thresholds and ten
     * decoded names.
     */
    static int[] thresholds;
    static String[] entryNames;

    static String recordStoreName = "R33";
    /**
     * Slots 30-149 hold the thresholds of 12 tables, 150-389 their names and 390-391 the player
     * name.
     */
    static final int[] saveValues = new int[421];

    static void setValue(int i, int j) {
        saveValues[i] = j;
    }

    private static void setValues(int i, int ai1[]) {
        for(int j = 0; j < ai1.length; j++)
            saveValues[i + j] = ai1[j];

    }

    static int getValue(int i) {
        return saveValues[i];
    }

    private static int[] getValues(int i,int j) {
        int ai[] = new int[j];
        for(int k = 0; k < j; k++)
            ai[k] = saveValues[i + k];

        return ai;
    }

    static void setFlag(int k, boolean flag) {
        setValue(408 + k, flag ? 1 : 0);
    }

    static void setOption(int k, boolean flag) {
        setValue(18 + k, flag ? 1 : 0);
    }

    /**
     * With slot 0 at 0, this reads option slot 18 + k, and any value other than 1 counts as off.
     */
    static boolean isFlagSet(int k) {
        // slot 0 can force every option off (1) or on (2)
        if(saveValues[0] == 1)
            return false;
        if(saveValues[0] == 2)
            return true;
        if (getValue(18 + k) == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A failed delete does not stop the reset; the zeroed values are then given defaults by
     * save(true) and read back by load.
     */
    static void reset() {
        int i;
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception exception) {
            new StringBuffer("saveData ERROR")
				.append(exception).toString();
        }
        for (i = 0; i < 421; i++)
            saveValues[i] = 0;

        savedName = null;
        save(true);
        load();
    }

    static int getCoins() {
        return getValue(3);
    }

    static void addCoins(int i) {
        setValue(3, getValue(3) + i);
        save(false);
    }

    /**
     * With 5 coins, spending 6 gives -1, which fails and saves nothing.
     */
    static boolean spendCoins(int i) {
        int j;
        // Spending is allowed only when the coins stay at zero or above; spending exactly all
        // the coins succeeds.
        if(((j = getValue(3)) - i) > -1) {
            setValue(3, j - i);
            save(false);
            return true;
        } else {
            return false;
        }
    }

    static void setCoins(int i) {
        setValue(3, i);
        save(false);
    }

    /**
     * Fills each of the 12 tables with ten entries from highScores[k], naming them from
     * characterNames after it is shuffled for that table.
     */
    private static void initDefaults() {
        for (int k = 0; k < 12; k++) {
            GameUtil.shuffle(characterNames, 2);
            for (int i = 0; i < 10; i++)
                insertEntry(k, highScores[k][i], GameUtil.decodeName(characterNames[i]));
        }
    }

    /**
     * Returns the first place whose threshold the score reaches, so a tie ranks above the stored
     * entry: with thresholds 500, 400 and so on, a score of 400 gets place 1; below all ten gives
     * -1.
     */
    static int findRank(int i, int j) {
        int ai[] = getThresholds(i);
        for (int k = 0; k < 10; k++) {
            if (j >= ai[k]) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Each name is rebuilt from its two packed ints, bytes 0-3 then bytes 4-7.
     */
    static void loadEntries(int i) {
        thresholds = getThresholds(i);
        entryNames = new String[10];
        int ai[] = getEntryIds(i);
        for (int j = 0; j < 10; j++) {
            entryNames[j] = "";
            for (int k = 0; k < 2; k++)
                entryNames[j] = (new StringBuffer())
					.append(entryNames[j]).append(new String(GameUtil.bytesFromInt(ai[j * 2 + k]))).toString();

        }
    }

    /**
     * Table i holds ten ints from 30 + 10i, so table 11 ends at 149.
     */
    private static int[] getThresholds(int i) {
        return getValues(30 + i * 10, 10);
    }

    /**
     * Two ints per entry and twenty per table from 150 + 20i, so table 11 ends at 389.
     */
    private static int[] getEntryIds(int i) {
        return getValues(150 + i * 10 * 2, 20);
    }

    static void insertEntry(int i, int j, String s) {
        // ai and ai1 are read before any write, so the shift below still sees the old entries
        // after the new one overwrites its place.
        int ai[] = getThresholds(i);
        int ai1[] = getEntryIds(i);
        int k = 0;
        // Finds the first place the score reaches; if it reaches none, the table stays unchanged.
        do {
            if (k >= 10)
                break;
            if (j >= ai[k]) {
                setValue(30 + i * 10 + k, j);
                // The name's two packed ints: bytes 0-3 and 4-7.
                setValue(150 + (i * 10 + k) * 2, GameUtil.packBytes(s.getBytes()));
                setValue(151 + (i * 10 + k) * 2, s.length() > 4 ? GameUtil.packBytes(s.substring(4).getBytes()) : 0);
                // shift the lower entries down by one place
                for (int l = k + 1; l < 10; l++) {
                    // Inserting at place 2 moves old place 2 to 3 and old place 8 to 9, and old
                    // place 9 falls off.
                    setValue(30 + i * 10 + l, ai[l - 1]);
                    for (int i1 = 0; i1 < 2; i1++)
                        setValue(150 + (i * 10 + l) * 2 + i1, ai1[l * 2 - 2 + i1]);

                }

                break;
            }
            k++;
        } while (true);
    }

    /**
     * The formatted name goes to slots 390-391 and savedName and is written at once.
     */
    static void saveName(String s) {
        String s1 = GameUtil.formatName(s);
        setValue(390, GameUtil.packBytes(s1.getBytes()));
        setValue(391, s1.length() > 4 ? GameUtil.packBytes(s1.substring(4).getBytes()) : 0);
        savedName = s1;
        save(false);
    }

    /**
     * Reads the name only when slot 2 is 1; save(true) sets slot 2 to 0.
     */
    static void loadName() {
        if (saveValues[2] == 1)
            savedName = new String(GameUtil.decodeName(getValues(390, 2)));
    }

    /**
     * Opens the store without creating it; a failure to open or read record 1 falls to save(true),
     * which creates the store with defaults. A read error part way keeps the ints read so far and
     * leaves the rest as they were.
     */
    static void load() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore(recordStoreName, false);
            byte abyte0[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            try {
                for (int i = 0; i < 421; i++)
                    saveValues[i] = GameUtil.readInt(bytearrayinputstream);

                bytearrayinputstream.close();
            } catch (Exception exception1) {
            }
        } catch (Exception exception) {
            save(true);
        }
    }

    /**
     * With flag set, slots 0, 1, 2, 4 and 5 are zeroed, slot 392 and slot 6 plus the first entry
     * of MenuScreen.startCharacters are set to 1, and the score tables are rebuilt before writing.
     */
    static void save(boolean flag) {
        byte abyte0[] = new byte[1684];
        int j = MenuScreen.startCharacters[0];
        try {
            if (flag) {
                saveValues[4] = 0;
                saveValues[5] = 0;
                saveValues[2] = 0;
                saveValues[0] = 0;
                saveValues[6 + j] = 1;
                saveValues[392] = 1;
                saveValues[1] = 0;
                initDefaults();
            }
            int k = 0;
            for (int i = 0; i < 421; i++)
                k = GameUtil.writeInt(saveValues[i], abyte0, k);

            RecordStore recordstore = RecordStore.openRecordStore(recordStoreName, true);
            // An empty store gets record 1 added, otherwise record 1 is overwritten; any failure
            // is not passed on and the values in memory stay as they are.
            if (recordstore.getNumRecords() < 1)
                recordstore.addRecord(abyte0, 0, 1684);
            else
                recordstore.setRecord(1, abyte0, 0, 1684);
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            new StringBuffer("saveData ERROR")
				.append(exception).toString();
        }
    }
}
