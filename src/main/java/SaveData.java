/**
 * Tracks play time in whole minutes and saves or loads game state in numbered record slots.
 * resetTimer marks a start minute, accumulateTime adds the minutes since then to two CodeTables
 * totals, and shouldTriggerEvent reads the same elapsed count without resetting it. Options are
 * read once in the constructor and written with defaults if none exist. Each save and load pair
 * uses fixed byte offsets in one record, so the two methods of a pair must change together.
 */
public final class SaveData {
  public long lastTime;

  public SaveData(GameCanvas game) {
    loadOptions();
  }

  public final void resetTimer() {
    this.lastTime = System.currentTimeMillis() / 1000L / 60L;
  }

  /**
   * Adds the same elapsed minutes to both totals, then restarts the timer so the next call counts
   * only later minutes and nothing is counted twice.
   */
  public final void accumulateTime() {
    CodeTables.longValueL += System.currentTimeMillis() / 1000L / 60L - this.lastTime;
    CodeTables.intValueR = (int)(CodeTables.intValueR + System.currentTimeMillis() / 1000L / 60L - this.lastTime);
    resetTimer();
  }

  /**
   * Fires only after more than 7 minutes, counting stored intValueR plus the minutes since the
   * last reset, and then only when randomBelow(100) returns under 30.
   */
  public final boolean shouldTriggerEvent() {
    if (
        (
        System.currentTimeMillis() / 1000L / 60L - this.lastTime + CodeTables.intValueR > 7L) && 
        (
        GameUtil.randomBelow(100) < 30))
    {
      return true;
    }
    return false;
  }

  /**
   * With no stored record, defaults of 1 and 3 are written at once. saveOptions also stores
   * flagByteG at byte 0, but loading reads only bytes 1 and 2.
   */
  private void loadOptions() {
    byte[] data;
    if ((data = GameUtil.loadRecord("option")) == null) {
      CodeTables.flagByteH = 1;
      CodeTables.flagByteI = 3;
      saveOptions();
    } else {
      CodeTables.flagByteH = data[1];
      CodeTables.flagByteI = data[2];
    } 
  }

  public static void saveOptions() {
    byte[] options = new byte[3];
    options[0] = CodeTables.flagByteG;
    options[1] = CodeTables.flagByteH;
    options[2] = CodeTables.flagByteI;
    GameUtil.saveRecord(options, "option");
  }

  /**
   * Records are named by appending the slot to a prefix, so slot 2 is stored as "ending_time_2".
   */
  public static void saveEndingTime(byte slot) {
    byte[] timeData = new byte[8];
    GameUtil.writeLong(timeData, 0, CodeTables.longValueL);
    GameUtil.saveRecord(timeData, new StringBuffer("ending_time_").append(slot).toString());
  }

  /**
   * Layout of 29 bytes: long at 0, flagByteM at 8, a 10-byte label at 9 to 18, flagByteO at 19,
   * flagByteP at 20, and ints at 21 and 25. A record whose byte 19 is zero leaves all state
   * unchanged.
   */
  public static void loadGameData1(byte slot) {
    byte[] data;
    if ((data = GameUtil.loadRecord(new StringBuffer("game_data1_").append(slot).toString())) != null) {
      if (data[19] != 0) {
        CodeTables.longValueL = GameUtil.readLong(data, 0);
        CodeTables.flagByteM = data[8];
        // Unused label bytes stay zero, and trim removes them because it strips characters up to
        // U+0020.
        CodeTables.encodedLabel = (new String(data, 9, 10)).trim();
        CodeTables.flagByteO = data[19];
        CodeTables.flagByteP = data[20];
        CodeTables.intValueQ = GameUtil.readInt(data, 21);
        CodeTables.intValueR = GameUtil.readInt(data, 25);
      } 
    }
  }

  public static void saveGameData1(byte slot) {
    byte[] data = new byte[29];
    GameUtil.writeLong(data, 0, CodeTables.longValueL);
    data[8] = CodeTables.flagByteM;
    byte[] labelBytes = CodeTables.encodedLabel.getBytes();
    // The label's bytes in the default encoding must fit the 10 bytes at 9 to 18, or they run into
    // flagByteO at 19 and beyond.
    System.arraycopy(labelBytes, 0, data, 9, labelBytes.length);
    data[19] = CodeTables.flagByteO;
    data[20] = CodeTables.flagByteP;
    GameUtil.writeInt(data, 21, CodeTables.intValueQ);
    GameUtil.writeInt(data, 25, CodeTables.intValueR);
    GameUtil.saveRecord(data, new StringBuffer("game_data1_").append(slot).toString());
  }

  /**
   * Offsets are fixed in the 313-byte layout written by saveGameData2, so each table must keep the
   * length its slot allows. For example, stateTable must fit the 39 bytes between 5 and 44, and
   * saltTable the 156 bytes between 153 and 309.
   */
  public static void loadGameData2(byte slot) {
    byte[] data;
    if ((data = GameUtil.loadRecord(new StringBuffer("game_data2_").append(slot).toString())) != null) {
      CodeTables.flagByteS = data[0];
      CodeTables.flagByteT = data[1];
      CodeTables.flagByteU = data[2];
      CodeTables.flagByteV = data[3];
      CodeTables.flagByteW = data[4];
      System.arraycopy(data, 5, CodeTables.stateTable, 0, CodeTables.stateTable.length);
      CodeTables.counterA = GameUtil.readInt(data, 44);
      CodeTables.flagByteB = data[48];
      CodeTables.counterC = GameUtil.readInt(data, 49);
      CodeTables.counterD = GameUtil.readInt(data, 53);
      CodeTables.counterE = GameUtil.readInt(data, 57);
      CodeTables.counterF = GameUtil.readInt(data, 61);
      CodeTables.flagByteK = data[65];
      System.arraycopy(data, 66, CodeTables.sboxTable, 0, CodeTables.sboxTable.length);
      System.arraycopy(data, 75, CodeTables.maskTable, 0, CodeTables.maskTable.length);
      CodeTables.flagByteOut = data[91];
      CodeTables.flagByteP2 = data[92];
      CodeTables.flagByteQ = data[93];
      CodeTables.flagByteR = data[94];
      System.arraycopy(data, 95, CodeTables.keyTable, 0, CodeTables.keyTable.length);
      CodeTables.shortValueJ = GameUtil.readShort(data, 134);
      CodeTables.shortValueK = GameUtil.readShort(data, 136);
      CodeTables.flagByteS2 = data[138];
      CodeTables.pairTable[0][0] = GameUtil.readShort(data, 139);
      CodeTables.pairTable[0][1] = GameUtil.readShort(data, 141);
      CodeTables.pairTable[1][0] = GameUtil.readShort(data, 143);
      CodeTables.pairTable[1][1] = GameUtil.readShort(data, 145);
      CodeTables.pairTable[2][0] = GameUtil.readShort(data, 147);
      CodeTables.pairTable[2][1] = GameUtil.readShort(data, 149);
      CodeTables.flagByteU2 = data[151];
      CodeTables.flagByteV2 = data[152];
      // Rows are packed end to end at 153 + i * rowLength, which assumes every saltTable row has
      // the same length.
      for (int i = 0; i < CodeTables.saltTable.length; i++) {
        System.arraycopy(data, 153 + i * CodeTables.saltTable[i].length, CodeTables.saltTable[i], 0, CodeTables.saltTable[i].length);
      }
      System.arraycopy(data, 309, CodeTables.blockTable, 0, CodeTables.blockTable.length);
    } 
  }

  public static void saveGameData2(byte slot) {
    byte[] data = new byte[313];
    data[0] = CodeTables.flagByteS;
    data[1] = CodeTables.flagByteT;
    data[2] = CodeTables.flagByteU;
    data[3] = CodeTables.flagByteV;
    data[4] = CodeTables.flagByteW;
    System.arraycopy(CodeTables.stateTable, 0, data, 5, CodeTables.stateTable.length);
    GameUtil.writeInt(data, 44, CodeTables.counterA);
    data[48] = CodeTables.flagByteB;
    GameUtil.writeInt(data, 49, CodeTables.counterC);
    GameUtil.writeInt(data, 53, CodeTables.counterD);
    GameUtil.writeInt(data, 57, CodeTables.counterE);
    GameUtil.writeInt(data, 61, CodeTables.counterF);
    data[65] = CodeTables.flagByteK;
    System.arraycopy(CodeTables.sboxTable, 0, data, 66, CodeTables.sboxTable.length);
    System.arraycopy(CodeTables.maskTable, 0, data, 75, CodeTables.maskTable.length);
    data[91] = CodeTables.flagByteOut;
    data[92] = CodeTables.flagByteP2;
    data[93] = CodeTables.flagByteQ;
    data[94] = CodeTables.flagByteR;
    System.arraycopy(CodeTables.keyTable, 0, data, 95, CodeTables.keyTable.length);
    GameUtil.writeShort(data, 134, CodeTables.shortValueJ);
    GameUtil.writeShort(data, 136, CodeTables.shortValueK);
    data[138] = CodeTables.flagByteS2;
    GameUtil.writeShort(data, 139, CodeTables.pairTable[0][0]);
    GameUtil.writeShort(data, 141, CodeTables.pairTable[0][1]);
    GameUtil.writeShort(data, 143, CodeTables.pairTable[1][0]);
    GameUtil.writeShort(data, 145, CodeTables.pairTable[1][1]);
    GameUtil.writeShort(data, 147, CodeTables.pairTable[2][0]);
    GameUtil.writeShort(data, 149, CodeTables.pairTable[2][1]);
    data[151] = CodeTables.flagByteU2;
    data[152] = CodeTables.flagByteV2;
    for (int i = 0; i < CodeTables.saltTable.length; i++) {
      System.arraycopy(CodeTables.saltTable[i], 0, data, 153 + i * CodeTables.saltTable[i].length, CodeTables.saltTable[i].length);
    }
    System.arraycopy(CodeTables.blockTable, 0, data, 309, CodeTables.blockTable.length);
    GameUtil.saveRecord(data, new StringBuffer("game_data2_").append(slot).toString());
  }

  public static void loadGameData3(byte slot) {
    byte[] data;
    if ((data = GameUtil.loadRecord(new StringBuffer("game_data3_").append(slot).toString())) != null) {
      for (int i = 0; i < CodeTables.rotorTable.length; i++) {
        System.arraycopy(data, i * CodeTables.rotorTable[i].length, CodeTables.rotorTable[i], 0, CodeTables.rotorTable[i].length);
      }
    } 
  }

  public static void saveGameData3(byte slot) {
    // The buffer size uses the length of row 0 for every row, so rotorTable rows must be of equal
    // length, and loading unpacks them with the same offsets.
    byte[] data = new byte[CodeTables.rotorTable.length * CodeTables.rotorTable[0].length];
    for (int i = 0; i < CodeTables.rotorTable.length; i++) {
      System.arraycopy(CodeTables.rotorTable[i], 0, data, i * CodeTables.rotorTable[i].length, CodeTables.rotorTable[i].length);
    }
    GameUtil.saveRecord(data, new StringBuffer("game_data3_").append(slot).toString());
  }
}
