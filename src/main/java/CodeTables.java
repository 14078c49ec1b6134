/**
 * 全局状态与静态数据表
 */
public final class CodeTables {
    /**
     * Money and grain are plain ints with no bounds kept in this class, so code that changes them
     * must enforce any limits itself. Every scalar field here starts at zero, false or its given
     * literal.
     */
    public static int money = 0;
    public static int grain = 0;
    public static int turnCount = 0;
    public static int eventTimer = 0;

    /**
     * Every field below is public, static and mutable, so the class holds one shared game state. A
     * write from any caller is seen by every other reader, and nothing in this class ever resets a
     * value once it is set.
     */
    public static boolean gameOver = false;
    /**
     * Node indices are stored as bytes, so they range from -128 to 127. That covers the 39 nodes,
     * 0 to 38, that nodeTable, nodeInfo, nodeOwners, nodeLevels and nodeStats are sized for.
     */
    public static byte selectedNode = 0;
    public static byte targetNode = 0;
    public static byte menuIndex = 0;
    public static byte subMenuIndex = 0;
    /**
     * Shorts limit each cursor axis to values from -32768 to 32767, which is a narrower range than
     * the int scroll offsets below.
     */
    public static short cursorX = 0;
    public static short cursorY = 0;
    /**
     * This field is a long, so large counts of time do not overflow the way an int would after
     * 2147483647.
     */
    public static long lastTickTime = 0;
    public static byte gameState = 0;
    /**
     * The default name is written as two Unicode escapes, so it is a two-character string whatever
     * encoding the source file is read in.
     */
    public static String heroName = "\u8363\u8f69";

    public static byte dialogIndex = 0;
    public static byte dialogPage = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * The battle fields are bytes, so a round counter or index held here wraps to -128 if it is
     * incremented past 127.
     */
    public static byte battleState = 0;
    public static byte attackerIndex = 0;
    public static byte defenderIndex = 0;
    public static byte battleRound = 0;
    public static byte battleResult = 0;

    /**
     * There is one byte for each node index from 0 to 38, parallel to nodeTable, and every entry
     * starts at zero.
     */
    public static byte[] nodeOwners = new byte[39];

    public static byte[] nodeLevels = new byte[39];
    /**
     * Creating this array allocates every four-byte row at once, so nodeStats[n][k] can be read or
     * written for n from 0 to 38 and k from 0 to 3 without a null check.
     */
    public static byte[][] nodeStats = new byte[39][4];
    /**
     * Experience is an int while heroLevel is a byte, so a level above 127 cannot be stored.
     */
    public static int experience = 0;
    public static byte heroLevel = 0;

    /**
     * These are independent ints. Nothing here keeps hp at or below maxHp, or mp at or below
     * maxMp, so the code that updates them must keep those bounds.
     */
    public static int attack = 0;
    public static int defense = 0;
    public static int hp = 0;
    public static int maxHp = 0;
    public static int mp = 0;
    public static int maxMp = 0;
    public static int speed = 0;
    public static int luck = 0;

    /**
     * As a byte, the count tops out at 127; incrementing it past that wraps to -128.
     */
    public static byte itemCount = 0;

    /**
     * Equipment has nine zeroed slots. storeSlots has 28 rows of ten bytes each, and all of them
     * are allocated and zero-filled when the class loads.
     */
    public static byte[] equipment = new byte[9];
    public static byte[][] storeSlots = new byte[28][10];
    public static byte[] questFlags = new byte[16];
    public static byte shopIndex = 0;
    public static byte shopPage = 0;
    public static byte shopCursor = 0;
    public static byte tradeAmount = 0;
    public static byte tradeMode = 0;

    /**
     * There are three rows of two shorts each. Every row already exists, so effectPositions[i][0]
     * and effectPositions[i][1] can be written right away for i from 0 to 2.
     */
    public static short[][] effectPositions = new short[3][2];

    public static byte effectFrame = 0;
    public static byte effectType = 0;
    /**
     * There are four bytes, one for each index from 0 to 3, and all are zero until written.
     */
    public static byte[] keyStates = new byte[4];

    // 每个节点 6 字节：两个坐标字节，其后四个字节为节点索引
    public static byte[][] nodeTable = new byte[39][];

    static {
        // Coordinates are signed bytes and can be negative; across the table they run from -115 to
        // 91. Node 4, for example, is {37, -97, 6, 4, 5, 7}, which gives coordinates 37 and -97
        // and links to nodes 6, 4, 5 and 7. Every link value lies between 0 and 38, so it is a
        // valid index into the node arrays.
        nodeTable[0] = new byte[] {-8, 81, 0, 37, 38, 28};
        nodeTable[1] = new byte[] {-107, -92, 8, 1, 1, 2};
        nodeTable[2] = new byte[] {-67, -72, 9, 1, 8, 3};
        nodeTable[3] = new byte[] {-13, -97, 10, 3, 2, 5};
        nodeTable[4] = new byte[] {37, -97, 6, 4, 5, 7};
        nodeTable[5] = new byte[] {11, -78, 11, 4, 3, 6};
        nodeTable[6] = new byte[] {31, -72, 19, 4, 5, 12};
        nodeTable[7] = new byte[] {58, -83, 13, 4, 4, 13};
        nodeTable[8] = new byte[] {-81, -51, 14, 2, 1, 9};
        nodeTable[9] = new byte[] {-46, -48, 15, 2, 8, 10};
        nodeTable[10] = new byte[] {-7, -53, 17, 3, 9, 11};
        nodeTable[11] = new byte[] {15, -55, 18, 5, 10, 19};
        nodeTable[12] = new byte[] {44, -57, 20, 6, 19, 13};
        // Links are not always distinct or free of self-references. Node 13 lists itself, node 28
        // lists itself, and node 38 lists 33 twice. Code that walks these links must therefore
        // tolerate repeats and self-loops, for example by tracking which nodes it has visited.
        nodeTable[13] = new byte[] {67, -60, 21, 7, 12, 13};
        nodeTable[14] = new byte[] {-90, -17, 29, 8, 23, 15};
        nodeTable[15] = new byte[] {-63, -25, 24, 9, 14, 16};
        nodeTable[16] = new byte[] {-35, -22, 26, 17, 15, 26};
        nodeTable[17] = new byte[] {-7, -35, 26, 10, 16, 18};
        nodeTable[18] = new byte[] {17, -27, 27, 11, 17, 20};
        nodeTable[19] = new byte[] {36, -40, 20, 6, 11, 12};
        nodeTable[20] = new byte[] {54, -36, 18, 12, 19, 21};
        nodeTable[21] = new byte[] {52, -19, 27, 13, 20, 22};
        nodeTable[22] = new byte[] {77, -26, 27, 22, 21, 28};
        nodeTable[23] = new byte[] {-106, -1, 33, 14, 33, 29};
        nodeTable[24] = new byte[] {-39, 0, 29, 15, 29, 25};
        nodeTable[25] = new byte[] {-16, -7, 30, 26, 24, 26};
        nodeTable[26] = new byte[] {0, -17, 25, 17, 16, 31};
        nodeTable[27] = new byte[] {54, -1, 32, 21, 18, 22};
        nodeTable[28] = new byte[] {91, -5, 0, 22, 36, 28};
        nodeTable[29] = new byte[] {-76, 21, 33, 14, 23, 24};
        nodeTable[30] = new byte[] {-8, 14, 34, 25, 30, 31};
        nodeTable[31] = new byte[] {14, 10, 35, 26, 30, 32};
        nodeTable[32] = new byte[] {34, 16, 36, 27, 31, 36};
        nodeTable[33] = new byte[] {-115, 36, 38, 23, 33, 29};
        nodeTable[34] = new byte[] {-24, 34, 37, 30, 34, 35};
        nodeTable[35] = new byte[] {6, 37, 37, 31, 34, 36};
        nodeTable[36] = new byte[] {59, 31, 36, 32, 35, 28};
        nodeTable[37] = new byte[] {-6, 59, 0, 34, 34, 35};
        // Each index from 0 to 38 is assigned, so once class initialization finishes no row of
        // nodeTable is null and each row has exactly six entries.
        nodeTable[38] = new byte[] {-103, 79, 0, 33, 33, 0};

    }

    // 每个节点 3 字节的附加数据
    public static byte[][] nodeInfo = new byte[39][];

    static {
        // Rows line up by index with nodeTable. In every row the first byte is 0 or 1, the second
        // lies between 1 and 20, and the third between 4 and 12. Node 2, for example, is {1, 5,
        // 7}.
        nodeInfo[0] = new byte[] {0, 3, 10};
        nodeInfo[1] = new byte[] {0, 4, 11};
        nodeInfo[2] = new byte[] {1, 5, 7};
        nodeInfo[3] = new byte[] {0, 8, 12};
        nodeInfo[4] = new byte[] {0, 1, 6};
        nodeInfo[5] = new byte[] {1, 2, 9};
        nodeInfo[6] = new byte[] {0, 10, 7};
        nodeInfo[7] = new byte[] {0, 13, 10};
        nodeInfo[8] = new byte[] {0, 6, 11};
        nodeInfo[9] = new byte[] {0, 7, 8};
        nodeInfo[10] = new byte[] {0, 9, 9};
        nodeInfo[11] = new byte[] {1, 14, 8};
        nodeInfo[12] = new byte[] {0, 11, 12};
        nodeInfo[13] = new byte[] {0, 15, 10};
        nodeInfo[14] = new byte[] {0, 16, 6};
        nodeInfo[15] = new byte[] {1, 18, 4};
        nodeInfo[16] = new byte[] {0, 19, 7};
        nodeInfo[17] = new byte[] {0, 12, 11};
        nodeInfo[18] = new byte[] {0, 17, 8};
        nodeInfo[19] = new byte[] {0, 20, 7};
        nodeInfo[20] = new byte[] {0, 3, 12};
        nodeInfo[21] = new byte[] {1, 4, 7};
        nodeInfo[22] = new byte[] {1, 1, 5};
        nodeInfo[23] = new byte[] {1, 2, 6};
        nodeInfo[24] = new byte[] {1, 5, 9};
        nodeInfo[25] = new byte[] {0, 20, 10};
        nodeInfo[26] = new byte[] {1, 10, 4};
        nodeInfo[27] = new byte[] {0, 6, 11};
        nodeInfo[28] = new byte[] {0, 13, 8};
        nodeInfo[29] = new byte[] {0, 3, 12};
        nodeInfo[30] = new byte[] {1, 9, 5};
        nodeInfo[31] = new byte[] {0, 14, 10};
        nodeInfo[32] = new byte[] {1, 15, 9};
        nodeInfo[33] = new byte[] {0, 16, 11};
        nodeInfo[34] = new byte[] {0, 18, 6};
        nodeInfo[35] = new byte[] {0, 11, 9};
        nodeInfo[36] = new byte[] {0, 12, 12};
        nodeInfo[37] = new byte[] {1, 19, 9};
        // All 39 rows are assigned, so nodeInfo[n] is non-null for any valid node index.
        nodeInfo[38] = new byte[] {1, 17, 7};

    }

    /**
     * Rows start as null and are filled by the static block that follows. Static initializers run
     * in source order, so all 20 rows are set once class initialization completes.
     */
    public static byte[][] eventTable = new byte[20][];

    static {
        // In every row the first two values lie between 11 and 22, the third is either 0 or a
        // value in that same range, and the fourth is 1, 2 or 3. Row 0, {18, 19, 17, 1}, fills all
        // three leading slots, while row 2, {13, 14, 0, 3}, has 0 in the third.
        eventTable[0] = new byte[] {18, 19, 17, 1};
        eventTable[1] = new byte[] {17, 22, 21, 3};
        eventTable[2] = new byte[] {13, 14, 0, 3};
        eventTable[3] = new byte[] {13, 20, 0, 2};
        eventTable[4] = new byte[] {22, 21, 0, 3};
        eventTable[5] = new byte[] {19, 14, 18, 1};
        eventTable[6] = new byte[] {12, 22, 11, 1};
        eventTable[7] = new byte[] {20, 21, 0, 2};
        eventTable[8] = new byte[] {14, 16, 17, 2};
        eventTable[9] = new byte[] {11, 13, 0, 3};
        eventTable[10] = new byte[] {15, 19, 20, 2};
        eventTable[11] = new byte[] {17, 16, 19, 3};
        eventTable[12] = new byte[] {14, 18, 0, 1};
        eventTable[13] = new byte[] {19, 17, 0, 1};
        eventTable[14] = new byte[] {16, 17, 0, 2};
        eventTable[15] = new byte[] {19, 20, 0, 2};
        eventTable[16] = new byte[] {11, 21, 20, 2};
        eventTable[17] = new byte[] {21, 20, 0, 2};
        eventTable[18] = new byte[] {18, 17, 0, 2};
        eventTable[19] = new byte[] {15, 12, 0, 1};

    }

    // 每项 9 个值，第 8 个为价格，第 9 个为类别
    public static short[][] itemTable = new short[118][];

    static {
        // Entries 0 through 12 hold zero in all of their first seven fields and differ only in
        // price and category. Entry 0 costs 60 with category 0, and entry 5 costs 4000 with
        // category 41.
        itemTable[0] = new short[] {0, 0, 0, 0, 0, 0, 0, 60, 0};
        itemTable[1] = new short[] {0, 0, 0, 0, 0, 0, 0, 120, 1};
        itemTable[2] = new short[] {0, 0, 0, 0, 0, 0, 0, 210, 2};
        itemTable[3] = new short[] {0, 0, 0, 0, 0, 0, 0, 50, 3};
        itemTable[4] = new short[] {0, 0, 0, 0, 0, 0, 0, 250, 40};
        itemTable[5] = new short[] {0, 0, 0, 0, 0, 0, 0, 4000, 41};
        itemTable[6] = new short[] {0, 0, 0, 0, 0, 0, 0, 2000, 42};
        itemTable[7] = new short[] {0, 0, 0, 0, 0, 0, 0, 2000, 43};
        itemTable[8] = new short[] {0, 0, 0, 0, 0, 0, 0, 4000, 44};
        itemTable[9] = new short[] {0, 0, 0, 0, 0, 0, 0, 4000, 45};
        itemTable[10] = new short[] {0, 0, 0, 0, 0, 0, 0, 120, 4};
        itemTable[11] = new short[] {0, 0, 0, 0, 0, 0, 0, 120, 5};
        itemTable[12] = new short[] {0, 0, 0, 0, 0, 0, 0, 120, 6};
        // From here through entry 114, rows are grouped by category, and within a group the first
        // field rises along with the price. Category 10, for example, runs from entry 13, with
        // first field 1 and price 24, to entry 15, with first field 12 and price 297.
        itemTable[13] = new short[] {1, 34, 2, 0, 0, 0, 0, 24, 10};
        itemTable[14] = new short[] {6, 48, 0, 0, 0, 0, 0, 148, 10};
        itemTable[15] = new short[] {12, 73, 0, 2, 0, 0, 0, 297, 10};
        itemTable[16] = new short[] {16, 100, 0, 2, 0, 0, 0, 792, 11};
        itemTable[17] = new short[] {20, 115, 2, 0, 0, 0, 0, 1485, 11};
        itemTable[18] = new short[] {24, 135, 0, 2, 0, 0, 0, 1782, 11};
        itemTable[19] = new short[] {28, 152, 2, 0, 0, 0, 0, 2079, 12};
        itemTable[20] = new short[] {31, 167, 0, 3, 0, 0, 0, 3069, 12};
        itemTable[21] = new short[] {34, 183, 0, 0, 0, 0, 0, 3366, 13};
        itemTable[22] = new short[] {36, 198, 0, 3, 0, 0, 0, 4455, 13};
        itemTable[23] = new short[] {38, 218, 3, 0, 0, 0, 0, 4720, 14};
        itemTable[24] = new short[] {40, 230, 0, 4, 0, 0, 0, 5940, 14};
        itemTable[25] = new short[] {10, 61, 0, 0, 0, 0, 0, 247, 20};
        itemTable[26] = new short[] {14, 96, 0, 0, 0, 0, 0, 346, 20};
        itemTable[27] = new short[] {18, 113, 0, 0, 0, 0, 0, 445, 21};
        itemTable[28] = new short[] {22, 130, 0, 0, 0, 0, 0, 1089, 21};
        itemTable[29] = new short[] {26, 148, 0, 0, 0, 0, 0, 1287, 21};
        itemTable[30] = new short[] {29, 165, 0, 0, 0, 0, 0, 2153, 22};
        itemTable[31] = new short[] {32, 180, 3, 0, 0, 0, 0, 3168, 22};
        itemTable[32] = new short[] {35, 197, 0, 3, 0, 0, 0, 3465, 23};
        itemTable[33] = new short[] {37, 215, 3, 0, 0, 0, 0, 4578, 23};
        itemTable[34] = new short[] {40, 259, 0, 4, 0, 0, 0, 5940, 23};
        // Categories 30 through 37 each hold exactly ten consecutive entries: 35 to 44, 45 to 54,
        // and so on up to 105 to 114. Within each of these groups the first field never decreases
        // from one entry to the next.
        itemTable[35] = new short[] {9, 0, 0, 0, 3, 15, 0, 173, 30};
        itemTable[36] = new short[] {13, 0, 0, 0, 5, 36, 0, 250, 30};
        itemTable[37] = new short[] {15, 0, 0, 0, 7, 47, 0, 577, 30};
        itemTable[38] = new short[] {18, 0, 0, 0, 8, 57, 0, 693, 30};
        itemTable[39] = new short[] {21, 0, 0, 0, 9, 68, 0, 1212, 30};
        itemTable[40] = new short[] {24, 0, 0, 0, 10, 78, 0, 1386, 30};
        itemTable[41] = new short[] {28, 0, 0, 0, 11, 89, 0, 1617, 30};
        itemTable[42] = new short[] {32, 0, 0, 0, 13, 99, 0, 2464, 30};
        itemTable[43] = new short[] {36, 0, 0, 0, 14, 110, 0, 2772, 30};
        itemTable[44] = new short[] {40, 0, 0, 0, 15, 120, 0, 3850, 30};
        itemTable[45] = new short[] {4, 0, 0, 0, 4, 55, 0, 77, 31};
        itemTable[46] = new short[] {7, 0, 0, 0, 11, 134, 0, 134, 31};
        itemTable[47] = new short[] {11, 0, 0, 0, 15, 174, 0, 423, 31};
        itemTable[48] = new short[] {15, 0, 0, 0, 18, 213, 0, 577, 31};
        itemTable[49] = new short[] {18, 0, 0, 0, 22, 253, 0, 1039, 31};
        itemTable[50] = new short[] {23, 0, 0, 0, 26, 292, 0, 1328, 31};
        itemTable[51] = new short[] {27, 0, 0, 0, 29, 332, 0, 2079, 31};
        itemTable[52] = new short[] {31, 0, 0, 0, 33, 371, 0, 2387, 31};
        itemTable[53] = new short[] {35, 0, 0, 0, 36, 411, 0, 3368, 31};
        itemTable[54] = new short[] {40, 0, 0, 0, 40, 450, 0, 3850, 31};
        itemTable[55] = new short[] {7, 0, 0, 0, 2, 12, 3, 134, 32};
        itemTable[56] = new short[] {11, 0, 0, 0, 4, 25, 6, 211, 32};
        itemTable[57] = new short[] {13, 0, 0, 0, 6, 31, 8, 510, 32};
        itemTable[58] = new short[] {16, 0, 0, 0, 7, 37, 9, 616, 32};
        itemTable[59] = new short[] {20, 0, 0, 0, 8, 44, 11, 1155, 32};
        itemTable[60] = new short[] {24, 0, 0, 0, 9, 50, 12, 1386, 32};
        itemTable[61] = new short[] {28, 0, 0, 0, 10, 56, 14, 2156, 32};
        itemTable[62] = new short[] {32, 0, 0, 0, 12, 62, 15, 2464, 32};
        itemTable[63] = new short[] {35, 0, 0, 0, 13, 69, 17, 3368, 32};
        itemTable[64] = new short[] {40, 0, 0, 0, 14, 75, 18, 3850, 32};
        // Categories 33 to 37 share the same first-field sequence (5, 9, 13, 17, 23, 27, 33, 40,
        // 45, 50) and the same prices. Entry 65 and entry 75 both cost 146, and entries 74, 84,
        // 94, 104 and 114 all cost 14625.
        itemTable[65] = new short[] {5, 1, 0, 0, 0, 0, 0, 146, 33};
        itemTable[66] = new short[] {9, 1, 0, 0, 0, 7, 0, 263, 33};
        itemTable[67] = new short[] {13, 2, 0, 0, 0, 12, 0, 760, 33};
        itemTable[68] = new short[] {17, 2, 0, 0, 0, 17, 1, 1491, 33};
        itemTable[69] = new short[] {23, 2, 0, 0, 0, 22, 1, 2691, 33};
        itemTable[70] = new short[] {27, 3, 0, 0, 0, 25, 1, 3159, 33};
        itemTable[71] = new short[] {33, 3, 0, 0, 0, 30, 1, 4826, 33};
        itemTable[72] = new short[] {40, 3, 0, 0, 0, 35, 2, 7020, 33};
        itemTable[73] = new short[] {45, 4, 0, 0, 0, 40, 2, 9213, 33};
        // At 14625, this is the highest price in the table, below the short maximum of 32767. A
        // literal above 32767 in this initializer would fail to compile, because an int constant
        // that does not fit a short needs an explicit cast.
        itemTable[74] = new short[] {50, 5, 0, 0, 0, 50, 3, 14625, 33};
        itemTable[75] = new short[] {5, 0, 1, 0, 0, 0, 0, 146, 34};
        itemTable[76] = new short[] {9, 0, 1, 0, 0, 7, 0, 263, 34};
        itemTable[77] = new short[] {13, 0, 2, 0, 0, 12, 0, 760, 34};
        itemTable[78] = new short[] {17, 0, 2, 0, 0, 17, 0, 1491, 34};
        itemTable[79] = new short[] {23, 0, 2, 0, 0, 22, 0, 2691, 34};
        itemTable[80] = new short[] {27, 0, 3, 0, 0, 25, 0, 3159, 34};
        itemTable[81] = new short[] {33, 0, 3, 0, 0, 30, 0, 4826, 34};
        itemTable[82] = new short[] {40, 0, 3, 0, 0, 35, 0, 7020, 34};
        itemTable[83] = new short[] {45, 0, 4, 0, 0, 40, 0, 9213, 34};
        itemTable[84] = new short[] {50, 0, 5, 0, 0, 50, 0, 14625, 34};
        itemTable[85] = new short[] {5, 0, 0, 1, 0, 0, 0, 146, 35};
        itemTable[86] = new short[] {9, 0, 0, 2, 0, 7, 0, 263, 35};
        itemTable[87] = new short[] {13, 0, 0, 2, 0, 12, 0, 760, 35};
        itemTable[88] = new short[] {17, 0, 0, 3, 0, 17, 0, 1491, 35};
        itemTable[89] = new short[] {23, 0, 0, 4, 0, 22, 0, 2691, 35};
        itemTable[90] = new short[] {27, 0, 0, 4, 0, 25, 0, 3159, 35};
        itemTable[91] = new short[] {33, 0, 0, 5, 0, 30, 0, 4826, 35};
        itemTable[92] = new short[] {40, 0, 0, 5, 0, 35, 0, 7020, 35};
        itemTable[93] = new short[] {45, 0, 0, 6, 0, 40, 0, 9213, 35};
        itemTable[94] = new short[] {50, 0, 0, 8, 0, 50, 0, 14625, 35};
        itemTable[95] = new short[] {5, 0, 0, 0, 1, 0, 0, 146, 36};
        itemTable[96] = new short[] {9, 0, 0, 0, 1, 9, 0, 263, 36};
        itemTable[97] = new short[] {13, 0, 0, 0, 2, 16, 0, 760, 36};
        itemTable[98] = new short[] {17, 0, 0, 0, 2, 22, 0, 1491, 36};
        itemTable[99] = new short[] {23, 0, 0, 0, 2, 29, 0, 2691, 36};
        itemTable[100] = new short[] {27, 0, 0, 0, 3, 32, 0, 3159, 36};
        itemTable[101] = new short[] {33, 0, 0, 0, 3, 39, 0, 4826, 36};
        itemTable[102] = new short[] {40, 0, 0, 0, 3, 45, 0, 7020, 36};
        itemTable[103] = new short[] {45, 0, 0, 0, 4, 52, 0, 9213, 36};
        itemTable[104] = new short[] {50, 0, 0, 0, 5, 65, 0, 14625, 36};
        itemTable[105] = new short[] {5, 0, 0, 0, 0, 0, 1, 146, 37};
        itemTable[106] = new short[] {9, 0, 0, 0, 0, 6, 4, 263, 37};
        itemTable[107] = new short[] {13, 0, 0, 0, 0, 11, 7, 760, 37};
        itemTable[108] = new short[] {17, 0, 0, 0, 0, 15, 9, 1491, 37};
        itemTable[109] = new short[] {23, 0, 0, 0, 0, 20, 11, 2691, 37};
        itemTable[110] = new short[] {27, 0, 0, 0, 0, 22, 13, 3159, 37};
        itemTable[111] = new short[] {33, 0, 0, 0, 0, 27, 15, 4826, 37};
        itemTable[112] = new short[] {40, 0, 0, 0, 0, 31, 17, 7020, 37};
        itemTable[113] = new short[] {45, 0, 0, 0, 0, 36, 20, 9213, 37};
        itemTable[114] = new short[] {50, 0, 0, 0, 0, 45, 25, 14625, 37};
        // The last three entries have a price of 0 and zeros in their first seven fields, with
        // categories 6, 7 and 8. Category 6 is also used by entry 12, so a category value alone
        // does not pick out a single item.
        itemTable[115] = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 6};
        itemTable[116] = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 7};
        // Every index from 0 to 117 is assigned, so no itemTable row is null after initialization,
        // and each row has nine entries, with the price at index 7 and the category at index 8.
        itemTable[117] = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 8};

    }
}
