public class SaveManager {
    GameCanvas view;
    long lastTickMinutes;

    public SaveManager(GameCanvas view) {
        this.view = view;
        this.loadOptions();
    }

    public void resetTimer() {
        this.lastTickMinutes = System.currentTimeMillis() / 1000L / 60L;
    }

    public void accumulatePlayTime() {
        GameData.playMinutes += System.currentTimeMillis() / 1000L / 60L - this.lastTickMinutes;
        GameData.totalMinutes += System.currentTimeMillis() / 1000L / 60L - this.lastTickMinutes;
        this.resetTimer();
    }

    // After more than 7 minutes of play, answers true with a 30% chance.
    public boolean showRate() {
        if (System.currentTimeMillis() / 1000L / 60L - this.lastTickMinutes + (long) GameData.totalMinutes > 7L) {
            if (Util.randomInt(100) < 30) {
                return true;
            }
        }

        return false;
    }

    public void loadOptions() {
        byte[] data = Util.loadRecord("option");
        if (data == null) {
            GameData.optionA = 2;
            GameData.optionB = 1;
            GameData.optionC = 3;
            this.saveOptions();
        } else {
            GameData.optionA = data[0];
            GameData.optionB = data[1];
            GameData.optionC = data[2];
        }

        data = null;
    }

    public void saveOptions() {
        byte[] data = new byte[]{GameData.optionA, GameData.optionB, GameData.optionC};
        Util.saveRecord(data, "option");
        data = null;
    }

    public void saveEndingTime(byte slot) {
        byte[] data = new byte[8];
        Util.writeLong(data, 0, GameData.playMinutes);
        Util.saveRecord(data, "ending_time_" + slot);
        data = null;
    }

    public void loadGameData1(byte slot) {
        byte[] data = Util.loadRecord("game_data1_" + slot);
        if (data != null && data[19] != 0) {
            GameData.playMinutes = Util.readLong(data, 0);
            GameData.stage = data[8];
            GameData.playerName = new String(data, 9, 10).trim();
            GameData.level = data[19];
            GameData.difficulty = data[20];
            GameData.score = Util.readInt(data, 21);
            GameData.totalMinutes = Util.readInt(data, 25);
        }

        data = null;
    }

    public void saveGameData1(byte slot) {
        byte[] data = new byte[29];
        Util.writeLong(data, 0, GameData.playMinutes);
        data[8] = GameData.stage;
        byte[] nameBytes = GameData.playerName.getBytes();
        System.arraycopy(nameBytes, 0, data, 9, nameBytes.length);
        data[19] = GameData.level;
        data[20] = GameData.difficulty;
        Util.writeInt(data, 21, GameData.score);
        Util.writeInt(data, 25, GameData.totalMinutes);
        Util.saveRecord(data, "game_data1_" + slot);
        data = null;
    }

    public void loadGameData2(byte slot) {
        byte[] data = Util.loadRecord("game_data2_" + slot);
        if (data != null) {
            GameData.flagA = data[0];
            GameData.flagB = data[1];
            GameData.flagC = data[2];
            GameData.flagD = data[3];
            GameData.flagE = data[4];
            System.arraycopy(data, 5, GameData.slotData, 0, GameData.slotData.length);
            GameData.coins = Util.readInt(data, 44);
            GameData.lives = data[48];
            GameData.bestScore = Util.readInt(data, 49);
            GameData.unlockCount = Util.readInt(data, 53);
            GameData.clearCount = Util.readInt(data, 57);
            GameData.experience = Util.readInt(data, 61);
            GameData.musicTrack = data[65];
            System.arraycopy(data, 66, GameData.itemSlots, 0, GameData.itemSlots.length);
            System.arraycopy(data, 75, GameData.inventory, 0, GameData.inventory.length);
            GameData.modeA = data[91];
            GameData.modeB = data[92];
            GameData.modeC = data[93];
            GameData.modeD = data[94];
            System.arraycopy(data, 95, GameData.slotInfo, 0, GameData.slotInfo.length);
            GameData.slotShortA = Util.readShort(data, 134);
            GameData.slotShortB = Util.readShort(data, 136);
            GameData.modeE = data[138];
            GameData.pairTable[0][0] = Util.readShort(data, 139);
            GameData.pairTable[0][1] = Util.readShort(data, 141);
            GameData.pairTable[1][0] = Util.readShort(data, 143);
            GameData.pairTable[1][1] = Util.readShort(data, 145);
            GameData.pairTable[2][0] = Util.readShort(data, 147);
            GameData.pairTable[2][1] = Util.readShort(data, 149);
            GameData.flagF = data[151];
            GameData.flagG = data[152];

            for (int row = 0; row < GameData.slotTable.length; ++row) {
                System.arraycopy(data, 153 + row * GameData.slotTable[row].length, GameData.slotTable[row], 0, GameData.slotTable[row].length);
            }

            System.arraycopy(data, 309, GameData.tailData, 0, GameData.tailData.length);
        }

        data = null;
    }

    public void saveGameData2(byte slot) {
        byte[] data = new byte[313];
        data[0] = GameData.flagA;
        data[1] = GameData.flagB;
        data[2] = GameData.flagC;
        data[3] = GameData.flagD;
        data[4] = GameData.flagE;
        System.arraycopy(GameData.slotData, 0, data, 5, GameData.slotData.length);
        Util.writeInt(data, 44, GameData.coins);
        data[48] = GameData.lives;
        Util.writeInt(data, 49, GameData.bestScore);
        Util.writeInt(data, 53, GameData.unlockCount);
        Util.writeInt(data, 57, GameData.clearCount);
        Util.writeInt(data, 61, GameData.experience);
        data[65] = GameData.musicTrack;
        System.arraycopy(GameData.itemSlots, 0, data, 66, GameData.itemSlots.length);
        System.arraycopy(GameData.inventory, 0, data, 75, GameData.inventory.length);
        data[91] = GameData.modeA;
        data[92] = GameData.modeB;
        data[93] = GameData.modeC;
        data[94] = GameData.modeD;
        System.arraycopy(GameData.slotInfo, 0, data, 95, GameData.slotInfo.length);
        Util.writeShort(data, 134, GameData.slotShortA);
        Util.writeShort(data, 136, GameData.slotShortB);
        data[138] = GameData.modeE;
        Util.writeShort(data, 139, GameData.pairTable[0][0]);
        Util.writeShort(data, 141, GameData.pairTable[0][1]);
        Util.writeShort(data, 143, GameData.pairTable[1][0]);
        Util.writeShort(data, 145, GameData.pairTable[1][1]);
        Util.writeShort(data, 147, GameData.pairTable[2][0]);
        Util.writeShort(data, 149, GameData.pairTable[2][1]);
        data[151] = GameData.flagF;
        data[152] = GameData.flagG;

        for (int row = 0; row < GameData.slotTable.length; ++row) {
            System.arraycopy(GameData.slotTable[row], 0, data, 153 + row * GameData.slotTable[row].length, GameData.slotTable[row].length);
        }

        System.arraycopy(GameData.tailData, 0, data, 309, GameData.tailData.length);
        Util.saveRecord(data, "game_data2_" + slot);
        data = null;
    }

    public void loadGameData3(byte slot) {
        byte[] data = Util.loadRecord("game_data3_" + slot);
        if (data != null) {
            for (int row = 0; row < GameData.gridData.length; ++row) {
                System.arraycopy(data, row * GameData.gridData[row].length, GameData.gridData[row], 0, GameData.gridData[row].length);
            }
        }

        data = null;
    }

    public void saveGameData3(byte slot) {
        byte[] data = new byte[GameData.gridData.length * GameData.gridData[0].length];

        for (int row = 0; row < GameData.gridData.length; ++row) {
            System.arraycopy(GameData.gridData[row], 0, data, row * GameData.gridData[row].length, GameData.gridData[row].length);
        }

        Util.saveRecord(data, "game_data3_" + slot);
        data = null;
    }
}
