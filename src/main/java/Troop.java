// Battle state for map slot index. The opposing side comes from slot partnerIndex,
// or is rolled from the slot's own entry when partnerIndex is 99.
public final class Troop {

    /**
     * Own type chosen for the exchange, used as index primary + 1 into the own counts; 99 means
     * not chosen yet. applyTrade gives the values 3 and 4 their own meaning.
     */
    public byte primary;

    /**
     * Opposing type chosen by resolve, used as index secondary + 1 into the other counts; 99 means
     * not chosen.
     */
    public byte secondary;

    public byte tag;
    public byte index;
    /**
     * Slot whose table entry supplies the opposing side, or 99 for none.
     */
    public byte partnerIndex;

    /**
     * Element 0 is the total of elements 1 to 3, and each of those is the slot's table value times
     * 10. baseCounts holds the same numbers and is what commit writes back.
     */
    public int[] baseAmounts;

    /**
     * Opposing amounts at construction, in the same layout. applyTrade takes the losses for
     * primary 3 and 4 from here, and commit rebuilds slots from amounts[0].
     */
    public int[] amounts;

    public int[] baseCounts;

    /**
     * Starts equal to amounts; commit tests liveAmounts[0] to decide between restoring and
     * clearing the slot.
     */
    public int[] liveAmounts;

    /**
     * The tag parameter fills index, not the tag field. When partnerIndex is 99 and the slot's
     * stored total is 0, the opposing amounts stay all zero.
     */
    public Troop(byte tag, byte partnerIndex) {
        baseAmounts = new int[4];
        amounts = new int[4];
        baseCounts = new int[4];
        liveAmounts = new int[4];
        index = tag;
        this.partnerIndex = partnerIndex;
        baseAmounts[0] = (baseCounts[0] = (CodeTables.saltTable[tag][1] + CodeTables.saltTable[tag][2] + CodeTables.saltTable[tag][3]) * 10);
        baseAmounts[1] = (baseCounts[1] = CodeTables.saltTable[tag][1] * 10);
        baseAmounts[2] = (baseCounts[2] = CodeTables.saltTable[tag][2] * 10);
        baseAmounts[3] = (baseCounts[3] = CodeTables.saltTable[tag][3] * 10);
        if (partnerIndex == 99) {
            if (CodeTables.saltTable[tag][0] != 0) {
                // The rolled total is half the stored total plus up to that half again; a stored 8
                // gives 40 to 80. Type 1 is at least 10,
                // and type 3 takes the remainder so the three sum to the total.
                amounts[0] = (liveAmounts[0] = (CodeTables.saltTable[tag][0] / 2 + GameUtil.randomBelow(CodeTables.saltTable[tag][0] / 2 + 1)) * 10);
                // Example for a rolled total of 60: type 1 is 1 + randomBelow(3), so 10 to 30;
                // with type 1 at 20, type 2 is randomBelow(4), so 0 to 30.
                amounts[1] = (liveAmounts[1] = (1 + GameUtil.randomBelow(liveAmounts[0] / 10 / 2)) * 10);
                amounts[2] = (liveAmounts[2] = GameUtil.randomBelow(liveAmounts[0] / 10 - liveAmounts[1] / 10) * 10);
                amounts[3] = (liveAmounts[3] = (liveAmounts[0] / 10 - liveAmounts[1] / 10 - liveAmounts[2] / 10) * 10);
            }
        }
        else {
            // With a partner slot, element 0 is copied from that slot's stored total rather than
            // summed from its types.
            amounts[0] = (liveAmounts[0] = CodeTables.saltTable[partnerIndex][0] * 10);
            amounts[1] = (liveAmounts[1] = CodeTables.saltTable[partnerIndex][1] * 10);
            amounts[2] = (liveAmounts[2] = CodeTables.saltTable[partnerIndex][2] * 10);
            amounts[3] = (liveAmounts[3] = CodeTables.saltTable[partnerIndex][3] * 10);
        }
    }

    /**
     * Picks the pair that applyTrade uses. A coin flip decides which of the two strategies runs
     * first; the other runs only if the first left either field at 99. Both strategies pick only
     * the pairs (0,1), (1,2) and (2,0), which applyTrade trades at 3 own to 7 other.
     */
    public final void resolve(int[] own, int[] other) {
        primary = (secondary = 99);
        if (GameUtil.randomBelow(2) == 0) {
            resolveFirst(own, other);
            if (primary == 99 || secondary == 99) {
                resolveSecond(own, other);
            }
        }
        else {
            resolveSecond(own, other);
            if (primary == 99 || secondary == 99) {
                resolveFirst(own, other);
            }
        }
        // Fallback when both strategies found nothing. It tries those three pairs first, then
        // same-type pairs, then the reversed pairs that applyTrade trades at 7 to 3, and takes the
        // first whose own and other counts are both positive. If none match, both fields stay 99.
        if (primary == 99 || secondary == 99) {
            if (other[1] > 0 && own[3] > 0) {
                primary = 2;
                secondary = 0;
            }
            else if (other[2] > 0 && own[1] > 0) {
                primary = 0;
                secondary = 1;
            }
            else if (other[3] > 0 && own[2] > 0) {
                primary = 1;
                secondary = 2;
            }
            else if (other[1] > 0 && own[1] > 0) {
                primary = 0;
                secondary = 0;
            }
            else if (other[2] > 0 && own[2] > 0) {
                primary = 1;
                secondary = 1;
            }
            else if (other[3] > 0 && own[3] > 0) {
                primary = 2;
                secondary = 2;
            }
            else if (other[1] > 0 && own[2] > 0) {
                primary = 1;
                secondary = 0;
            }
            else if (other[2] > 0 && own[3] > 0) {
                primary = 2;
                secondary = 1;
            }
            else if (other[3] > 0 && own[1] > 0) {
                primary = 0;
                secondary = 2;
            }
        }
    }

    /**
     * Aims at the other side's largest type. If other type 1 is largest it sends own type 3; if
     * other type 3 is largest it sends own type 2; if other type 2 leads it sends own type 1. Ties
     * go to the larger own type, and equal own counts choose nothing. Example: other 30, 10, 20
     * with own type 3 present gives primary 2, secondary 0.
     */
    private void resolveFirst(int[] own, int[] other) {
        if (other[1] > other[2]) {
            if (other[1] > other[3] && own[3] > 0) {
                primary = 2;
                secondary = 0;
            }
            else if (other[1] < other[3] && own[2] > 0) {
                primary = 1;
                secondary = 2;
            }
            else if (other[1] == other[3] && (own[3] != 0 || own[2] != 0)) {
                if (own[3] > 0 && own[3] > own[2]) {
                    primary = 2;
                    secondary = 0;
                }
                else if (own[2] > 0 && own[3] < own[2]) {
                    primary = 1;
                    secondary = 2;
                }
            }
        }
        else if (other[2] > other[3] && own[1] > 0) {
            primary = 0;
            secondary = 1;
        }
        else if (other[2] < other[3] && own[2] > 0) {
            primary = 1;
            secondary = 2;
        }
        else if (other[2] == other[3] && (own[1] > 0 || own[2] > 0)) {
            if (own[1] > 0 && own[1] > own[2]) {
                primary = 0;
                secondary = 1;
            }
            else if (own[2] > 0 && own[1] < own[2]) {
                primary = 1;
                secondary = 2;
            }
        }
    }

    /**
     * Works from the own side. While own type 1 is present and below type 2, it is compared with
     * own type 3 and the smaller is sent: type 1 against other type 2, or type 3 against other
     * type 1, each only if that other type is present. Equal counts choose by the larger other
     * type. Otherwise own type 2, if present, is compared with type 3 in the same way.
     */
    private void resolveSecond(int[] own, int[] other) {
        if (own[1] > 0 && own[1] < own[2]) {
            if (own[1] < own[3] && other[2] > 0) {
                primary = 0;
                secondary = 1;
            }
            else if (own[3] > 0 && own[1] > own[3] && other[1] > 0) {
                primary = 2;
                secondary = 0;
            }
            else if (own[1] == own[3] && (other[2] > 0 || other[1] > 0)) {
                if (other[2] > 0 && other[2] > other[1]) {
                    primary = 0;
                    secondary = 1;
                }
                else if (other[1] > 0 && other[2] < other[1]) {
                    primary = 2;
                    secondary = 0;
                }
            }
        }
        else if (own[2] > 0) {
            if (own[2] < own[3] && other[3] > 0) {
                primary = 1;
                secondary = 2;
            }
            else if (own[3] > 0 && own[2] > own[3] && other[1] > 0) {
                primary = 2;
                secondary = 0;
            }
            else if (own[2] == own[3] && (other[3] > 0 || other[1] > 0)) {
                if (other[3] > 0 && other[3] > other[1]) {
                    primary = 1;
                    secondary = 2;
                }
                else if (other[1] > 0 && other[3] < other[1]) {
                    primary = 2;
                    secondary = 0;
                }
            }
        }
    }

    /**
     * Subtracts losses for the chosen pair from own and other in place, then recomputes element 0
     * of both as the sum of types 1 to 3. newTurns is turns divided by 10, truncated: 45 gives 4,
     * and any turns below 10 give 0. Both fields must already be set, with secondary from 0 to 2.
     */
    public final void applyTrade(int turns, int[] own, int[] other) {
        final int newTurns = turns * 10 / 100;
        // Primary 3 removes half of the stored amount of the secondary type from the other side,
        // then floors at 0 and rounds down to a multiple of 10.
        if (primary == 3) {
            other[secondary + 1] -= amounts[secondary + 1] * 50 / 100;
            if (other[secondary + 1] < 0) {
                other[secondary + 1] = 0;
            }
            other[secondary + 1] = other[secondary + 1] / 10 * 10;
        }
        else if (primary == 4) {
            other[1] -= amounts[1] * 20 / 100;
            other[2] -= amounts[2] * 20 / 100;
            other[3] -= amounts[3] * 20 / 100;
            if (other[1] < 0) {
                other[1] = 0;
            }
            if (other[2] < 0) {
                other[2] = 0;
            }
            if (other[3] < 0) {
                other[3] = 0;
            }
            other[1] = other[1] / 10 * 10;
            other[2] = other[2] / 10 * 10;
            other[3] = other[3] / 10 * 10;
        }
        else {
            // Same type: both lose 5 times newTurns when both can afford it; otherwise the smaller
            // count is wiped out and subtracted from the larger.
            if (primary == secondary) {
                if (own[primary + 1] >= newTurns * 5 && other[secondary + 1] >= newTurns * 5) {
                    own[primary + 1] -= newTurns * 5;
                    other[secondary + 1] -= newTurns * 5;
                }
                else if (own[primary + 1] >= other[secondary + 1]) {
                    own[primary + 1] -= other[secondary + 1];
                    other[secondary + 1] = 0;
                }
                else {
                    other[secondary + 1] -= own[primary + 1];
                    own[primary + 1] = 0;
                }
            }
            else if ((primary == 0 && secondary == 1) || (primary == 1 && secondary == 2) || (primary == 2 && secondary == 0)) {
                // Pairs (0,1), (1,2) and (2,0): own loses 3 and other 7 per newTurns when both can
                // afford it. Otherwise the larger weighted count survives: own 40 against other 50
                // gives 280 against 150, so own becomes 130 / 7 = 18, and 10 after the rounding
                // below.
                if (own[primary + 1] >= newTurns * 3 && other[secondary + 1] >= newTurns * 7) {
                    own[primary + 1] -= newTurns * 3;
                    other[secondary + 1] -= newTurns * 7;
                }
                else if (own[primary + 1] * 7 == other[secondary + 1] * 3) {
                    own[primary + 1] = 0;
                    other[secondary + 1] = 0;
                }
                else if (own[primary + 1] * 7 > other[secondary + 1] * 3) {
                    own[primary + 1] = (own[primary + 1] * 7 - other[secondary + 1] * 3) / 7;
                    other[secondary + 1] = 0;
                }
                else if (own[primary + 1] * 7 < other[secondary + 1] * 3) {
                    other[secondary + 1] = (other[secondary + 1] * 3 - own[primary + 1] * 7) / 3;
                    own[primary + 1] = 0;
                }
            }
            else if (own[primary + 1] >= newTurns * 7 && other[secondary + 1] >= newTurns * 3) {
                own[primary + 1] -= newTurns * 7;
                other[secondary + 1] -= newTurns * 3;
            }
            else if (own[primary + 1] * 3 == other[secondary + 1] * 7) {
                own[primary + 1] = 0;
                other[secondary + 1] = 0;
            }
            else if (own[primary + 1] * 3 > other[secondary + 1] * 7) {
                own[primary + 1] = (own[primary + 1] * 3 - other[secondary + 1] * 7) / 3;
                other[secondary + 1] = 0;
            }
            else if (own[primary + 1] * 3 < other[secondary + 1] * 7) {
                other[secondary + 1] = (other[secondary + 1] * 7 - own[primary + 1] * 3) / 7;
                own[primary + 1] = 0;
            }
            // Rounds both touched counts down to a multiple of 10 for every pair trade.
            own[primary + 1] = own[primary + 1] / 10 * 10;
            other[secondary + 1] = other[secondary + 1] / 10 * 10;
        }
        own[0] = own[1] + own[2] + own[3];
        other[0] = other[1] + other[2] + other[3];
    }

    /**
     * Writes the outcome back to the shared tables. With liveAmounts[0] at zero, the slot keeps
     * its own side: types 1 to 3 return to their starting counts, and a partner slot gets a new
     * mix for its total amounts[0] / 10. Type 1 goes from 2 up to 1 plus half the total, type 2 is
     * random below the rest, and type 3 takes the remainder; this path returns 0.
     */
    public final int commit() {
        if (liveAmounts[0] == 0) {
            CodeTables.saltTable[index][1] = (byte)(baseCounts[1] / 10);
            CodeTables.saltTable[index][2] = (byte)(baseCounts[2] / 10);
            CodeTables.saltTable[index][3] = (byte)(baseCounts[3] / 10);
            if (partnerIndex != 99) {
                CodeTables.saltTable[partnerIndex][1] = (byte)(2 + GameUtil.randomBelow(amounts[0] / 10 / 2));
                CodeTables.saltTable[partnerIndex][2] = (byte)GameUtil.randomBelow(amounts[0] / 10 - CodeTables.saltTable[partnerIndex][1]);
                CodeTables.saltTable[partnerIndex][3] = (byte)(amounts[0] / 10 - CodeTables.saltTable[partnerIndex][1] - CodeTables.saltTable[partnerIndex][2]);
            }
            return 0;
        }
        // Otherwise the slot is emptied and 1 is returned. Without a partner, its state becomes 0
        // and its key CodeTables.flagByteO. With a partner, the slot takes the partner's state and
        // key and the total amounts[0] / 10, rerolled into types the same way as above.
        CodeTables.saltTable[index][0] = 0;
        CodeTables.saltTable[index][1] = 0;
        CodeTables.saltTable[index][2] = 0;
        CodeTables.saltTable[index][3] = 0;
        if (partnerIndex == 99) {
            CodeTables.stateTable[index] = 0;
            CodeTables.keyTable[index] = CodeTables.flagByteO;
        }
        else {
            CodeTables.stateTable[index] = CodeTables.stateTable[partnerIndex];
            CodeTables.keyTable[index] = CodeTables.keyTable[partnerIndex];
            CodeTables.saltTable[index][0] = (byte)(amounts[0] / 10);
            CodeTables.saltTable[index][1] = (byte)(2 + GameUtil.randomBelow(amounts[0] / 10 / 2));
            CodeTables.saltTable[index][2] = (byte)GameUtil.randomBelow(amounts[0] / 10 - CodeTables.saltTable[index][1]);
            CodeTables.saltTable[index][3] = (byte)(amounts[0] / 10 - CodeTables.saltTable[index][1] - CodeTables.saltTable[index][2]);
        }
        if (CodeTables.flagByteT == index) {
            CodeTables.flagByteT = 23;
        }
        return 1;
    }
}
