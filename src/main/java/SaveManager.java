/**
 * Persists settings and game progress as small byte records, and tracks play time in whole
 * minutes. Options live in one record. Each save slot splits its state over three records, named
 * game_data1_, game_data2_ and game_data3_ plus the slot number. Saving writes the shared static
 * GameData fields at fixed byte offsets, and loading copies those bytes back into the same fields.
 * Play time is counted from lastTickMinutes, which resetTimer sets and which accumulatePlayTime
 * folds into the GameData totals before resetting, so resetTimer should run before the first
 * accumulate.
 */
public class SaveManager {
    GameCanvas view;
    /**
     * Wall-clock time in whole minutes since the epoch at the last reset; it stays 0 until
     * resetTimer runs.
     */
    long lastTickMinutes;

    public SaveManager(GameCanvas view) {
        this.view = view;
        // Options are read, or defaulted and written, as soon as the manager exists.
        this.loadOptions();
    }

    public void resetTimer() {
        this.lastTickMinutes = System.currentTimeMillis() / 1000L / 60L;
    }

    public void accumulatePlayTime() {
        // Both counters gain the same whole-minute difference; for example, a reset at minute 1000
        // and a call at minute 1004 add 4 to each.
        GameData.playMinutes += System.currentTimeMillis() / 1000L / 60L - this.lastTickMinutes;
        GameData.totalMinutes += System.currentTimeMillis() / 1000L / 60L - this.lastTickMinutes;
        // Restarting from the current minute keeps the same minutes from being added again on the
        // next call.
        this.resetTimer();
    }

    // After more than 7 minutes of play, answers true with a 30% chance.
    public boolean attackIsDue() {
        // Minutes not yet folded into totalMinutes are counted on top of it; for example,
        // totalMinutes 5 plus 3 minutes since the reset gives 8, which passes the check.
        if (System.currentTimeMillis() / 1000L / 60L - this.lastTickMinutes + (long) GameData.totalMinutes > 7L) {
            if (DrawUtil.random(100) < 30) {
                return true;
            }
        }

        return false;
    }

    public void loadOptions() {
        byte[] data = DrawUtil.readFile("option");
        // No stored record: fall back to defaults and write them, so the next load reads them
        // back.
        if (data == null) {
            GameData.optionA = 2;
            GameData.optionB = 1;
            GameData.optionC = 3;
            this.saveOptions();
        } else {
            // A stored record is read as three bytes in the same order saveOptions writes them.
            GameData.optionA = data[0];
            GameData.optionB = data[1];
            GameData.optionC = data[2];
        }

        data = null;
    }

    public void saveOptions() {
        byte[] data = new byte[]{GameData.optionA, GameData.optionB, GameData.optionC};
        DrawUtil.saveRecord(data, "option");
        data = null;
    }

    public void saveEndingTime(byte slot) {
        // Eight bytes hold the single long.
        byte[] data = new byte[8];
        DrawUtil.writeLong(data, 0, GameData.playMinutes);
        DrawUtil.saveRecord(data, "ending_time_" + slot);
        data = null;
    }

    public void loadGameData1(byte slot) {
        byte[] data = DrawUtil.readFile("game_data1_" + slot);
        // A missing record or a zero level byte at 19 leaves every field untouched, so a zero
        // level marks the slot as empty.
        if (data != null && data[19] != 0) {
            GameData.playMinutes = DrawUtil.readLong(data, 0);
            GameData.stage = data[8];
            // The name occupies bytes 9–18; trim strips the zero padding left when the name is
            // shorter than ten bytes.
            GameData.playerName = new String(data, 9, 10).trim();
            GameData.level = data[19];
            GameData.sceneType = data[20];
            GameData.score = DrawUtil.readInt(data, 21);
            GameData.totalMinutes = DrawUtil.readInt(data, 25);
        }

        data = null;
    }

    public void saveGameData1(byte slot) {
        // Layout: play minutes as a long at 0–7, stage at 8, name at 9–18, level at 19, scene type
        // at 20, score as an int at 21–24, total minutes as an int at 25–28.
        byte[] data = new byte[29];
        DrawUtil.writeLong(data, 0, GameData.playMinutes);
        data[8] = GameData.stage;
        byte[] nameBytes = GameData.playerName.getBytes();
        // The encoded name must be at most ten bytes, since bytes from 19 on belong to the level
        // and the later fields.
        System.arraycopy(nameBytes, 0, data, 9, nameBytes.length);
        data[19] = GameData.level;
        data[20] = GameData.sceneType;
        DrawUtil.writeInt(data, 21, GameData.score);
        DrawUtil.writeInt(data, 25, GameData.totalMinutes);
        DrawUtil.saveRecord(data, "game_data1_" + slot);
        data = null;
    }

    public void loadGameData2(byte slot) {
        byte[] data = DrawUtil.readFile("game_data2_" + slot);
        if (data != null) {
            GameData.townId = data[0];
            GameData.flagB = data[1];
            GameData.area = data[2];
            GameData.forwardGate = data[3];
            GameData.entryGate = data[4];
            // Each block is copied from the offset saveGameData2 writes it to, and the array
            // lengths decide how many bytes are taken, so they must match the gaps between
            // offsets; for example, slotData runs from 5 up to the coins int at 44.
            System.arraycopy(data, 5, GameData.slotData, 0, GameData.slotData.length);
            GameData.coins = DrawUtil.readInt(data, 44);
            GameData.lives = data[48];
            GameData.bestScore = DrawUtil.readInt(data, 49);
            GameData.unlockCount = DrawUtil.readInt(data, 53);
            GameData.clearCount = DrawUtil.readInt(data, 57);
            GameData.experience = DrawUtil.readInt(data, 61);
            GameData.heroType = data[65];
            System.arraycopy(data, 66, GameData.itemSlots, 0, GameData.itemSlots.length);
            System.arraycopy(data, 75, GameData.inventory, 0, GameData.inventory.length);
            GameData.skillPoints = data[91];
            GameData.chapter = data[92];
            GameData.episode = data[93];
            GameData.step = data[94];
            System.arraycopy(data, 95, GameData.slotInfo, 0, GameData.slotInfo.length);
            GameData.tileX = DrawUtil.readShort(data, 134);
            GameData.tileY = DrawUtil.readShort(data, 136);
            GameData.missionState = data[138];
            // The three rows of pairs are six shorts at 139–150, stored row by row.
            GameData.pairTable[0][0] = DrawUtil.readShort(data, 139);
            GameData.pairTable[0][1] = DrawUtil.readShort(data, 141);
            GameData.pairTable[1][0] = DrawUtil.readShort(data, 143);
            GameData.pairTable[1][1] = DrawUtil.readShort(data, 145);
            GameData.pairTable[2][0] = DrawUtil.readShort(data, 147);
            GameData.pairTable[2][1] = DrawUtil.readShort(data, 149);
            GameData.firstTargetUnit = data[151];
            GameData.secondTargetUnit = data[152];

            for (int row = 0; row < GameData.slotTable.length; ++row) {
                // Rows are packed back to back from 153, with each row's own length as the stride;
                // for example, rows of length n put row 2 at 153 + 2n.
                System.arraycopy(data, 153 + row * GameData.slotTable[row].length, GameData.slotTable[row], 0, GameData.slotTable[row].length);
            }

            System.arraycopy(data, 309, GameData.tailData, 0, GameData.tailData.length);
        }

        data = null;
    }

    public void saveGameData2(byte slot) {
        // The record is 313 bytes; the last block, tailData, starts at 309, which leaves four
        // bytes for it.
        byte[] data = new byte[313];
        data[0] = GameData.townId;
        data[1] = GameData.flagB;
        data[2] = GameData.area;
        data[3] = GameData.forwardGate;
        data[4] = GameData.entryGate;
        System.arraycopy(GameData.slotData, 0, data, 5, GameData.slotData.length);
        DrawUtil.writeInt(data, 44, GameData.coins);
        data[48] = GameData.lives;
        DrawUtil.writeInt(data, 49, GameData.bestScore);
        DrawUtil.writeInt(data, 53, GameData.unlockCount);
        DrawUtil.writeInt(data, 57, GameData.clearCount);
        DrawUtil.writeInt(data, 61, GameData.experience);
        data[65] = GameData.heroType;
        System.arraycopy(GameData.itemSlots, 0, data, 66, GameData.itemSlots.length);
        System.arraycopy(GameData.inventory, 0, data, 75, GameData.inventory.length);
        data[91] = GameData.skillPoints;
        data[92] = GameData.chapter;
        data[93] = GameData.episode;
        data[94] = GameData.step;
        System.arraycopy(GameData.slotInfo, 0, data, 95, GameData.slotInfo.length);
        DrawUtil.writeShort(data, 134, GameData.tileX);
        DrawUtil.writeShort(data, 136, GameData.tileY);
        data[138] = GameData.missionState;
        DrawUtil.writeShort(data, 139, GameData.pairTable[0][0]);
        DrawUtil.writeShort(data, 141, GameData.pairTable[0][1]);
        DrawUtil.writeShort(data, 143, GameData.pairTable[1][0]);
        DrawUtil.writeShort(data, 145, GameData.pairTable[1][1]);
        DrawUtil.writeShort(data, 147, GameData.pairTable[2][0]);
        DrawUtil.writeShort(data, 149, GameData.pairTable[2][1]);
        data[151] = GameData.firstTargetUnit;
        data[152] = GameData.secondTargetUnit;

        for (int row = 0; row < GameData.slotTable.length; ++row) {
            // Same packing as the load loop, so the two must change together.
            System.arraycopy(GameData.slotTable[row], 0, data, 153 + row * GameData.slotTable[row].length, GameData.slotTable[row].length);
        }

        System.arraycopy(GameData.tailData, 0, data, 309, GameData.tailData.length);
        DrawUtil.saveRecord(data, "game_data2_" + slot);
        data = null;
    }

    public void loadGameData3(byte slot) {
        byte[] data = DrawUtil.readFile("game_data3_" + slot);
        if (data != null) {
            // Rows are read with a stride equal to each row's length, matching saveGameData3.
            for (int row = 0; row < GameData.gridData.length; ++row) {
                System.arraycopy(data, row * GameData.gridData[row].length, GameData.gridData[row], 0, GameData.gridData[row].length);
            }
        }

        data = null;
    }

    public void saveGameData3(byte slot) {
        // The buffer size uses row 0's length for every row, so all rows are expected to be
        // equally long; for example, 10 rows of 20 give 200 bytes, with row 3 starting at 60.
        byte[] data = new byte[GameData.gridData.length * GameData.gridData[0].length];

        for (int row = 0; row < GameData.gridData.length; ++row) {
            System.arraycopy(GameData.gridData[row], 0, data, row * GameData.gridData[row].length, GameData.gridData[row].length);
        }

        DrawUtil.saveRecord(data, "game_data3_" + slot);
        data = null;
    }
}
