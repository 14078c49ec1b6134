/**
 * Plans and resolves one clash between the forces of slot slotIndex in GameData.slotTable and
 * either the slot named by type or, when type is 99, a randomly rolled opposing force. The
 * constructor loads both sides as three groups scaled by ten, with their sum at index 0.
 * choosePair picks which left group meets which right group, settle subtracts losses from the two
 * arrays it is given, and writeBack stores the outcome into GameData. A pick p always refers to
 * array index p + 1, so picks 0 to 2 map to indices 1 to 3.
 */
public class AllocationPlanner
{
  byte leftPick;
  byte rightPick;
  byte phaseIndex;
  /**
   * Slot index of the opposing side, or 99 when there is none and its groups are rolled instead.
   */
  byte type;
  byte slotIndex;
  /**
   * Own slot's three group values times ten, with their sum at index 0; baseAmounts is filled with
   * the same values by the constructor.
   */
  int[] ownBase = new int[4];
  int[] baseAmounts = new int[4];
  /**
   * Opposing side's starting amounts, laid out like ownBase; settle takes its percentage losses
   * from these, and writeBack splits its index 0 into new groups.
   */
  int[] otherBase = new int[4];
  /**
   * Starts equal to otherBase; writeBack branches on whether its index 0 is zero.
   */
  int[] amounts = new int[4];

  /**
   * Sets leftPick and rightPick to 0 to 2, or leaves them at 99 only when no left group and right
   * group are both positive, since the fallback below tries all nine pairs.
   */
  void choosePair(int[] left, int[] right)
  {
    // 99 marks that no pair has been chosen yet
    leftPick = 99;
    rightPick = 99;
    // A coin toss decides which strategy gets the first try; the other runs only when the first
    // left a pick at 99.
    if (DrawUtil.random(2) == 0)
    {
      pickFirst(left, right);
      if ((leftPick == 99) || (rightPick == 99))
      {
        pickSecond(left, right);
      }
    }
    else
    {
      pickSecond(left, right);
      if ((leftPick == 99) || (rightPick == 99))
      {
        pickFirst(left, right);
      }
    }
    if ((leftPick == 99) || (rightPick == 99))
    {
      // Fallback order: first the pairs (2,0), (0,1), (1,2) where settle costs the left 3 units to
      // the right's 7, then the same-group 5:5 pairs, then the reversed 7:3 pairs, taking the
      // first where both groups are positive.
      if ((right[1] > 0) && (left[3] > 0))
      {
        leftPick = 2;
        rightPick = 0;
      }
      else if ((right[2] > 0) && (left[1] > 0))
      {
        leftPick = 0;
        rightPick = 1;
      }
      else if ((right[3] > 0) && (left[2] > 0))
      {
        leftPick = 1;
        rightPick = 2;
      }
      else if ((right[1] > 0) && (left[1] > 0))
      {
        leftPick = 0;
        rightPick = 0;
      }
      else if ((right[2] > 0) && (left[2] > 0))
      {
        leftPick = 1;
        rightPick = 1;
      }
      else if ((right[3] > 0) && (left[3] > 0))
      {
        leftPick = 2;
        rightPick = 2;
      }
      else if ((right[1] > 0) && (left[2] > 0))
      {
        leftPick = 1;
        rightPick = 0;
      }
      else if ((right[2] > 0) && (left[3] > 0))
      {
        leftPick = 2;
        rightPick = 1;
      }
      else if ((right[3] > 0) && (left[1] > 0))
      {
        leftPick = 0;
        rightPick = 2;
      }
    }
  }

  /**
   * Aims at the right side's largest group and answers it with the left group that forms a 3:7
   * pair in settle, if that left group is positive: right group 1 is met by left group 3, group 2
   * by left group 1, group 3 by left group 2. On a tie between the two right groups compared, the
   * larger candidate left group wins; equal left groups leave the picks unchanged. Example: right
   * = {_, 50, 30, 20} and left[3] = 10 give leftPick 2, rightPick 0.
   */
  void pickFirst(int[] left, int[] right)
  {
    if (right[1] > right[2])
    {
      if ((right[1] > right[3]) && (left[3] > 0))
      {
        leftPick = 2;
        rightPick = 0;
      }
      else if ((right[1] < right[3]) && (left[2] > 0))
      {
        leftPick = 1;
        rightPick = 2;
      }
      else if ((right[1] == right[3]) && ((left[3] != 0) || (left[2] != 0)))
        if ((left[3] > 0) && (left[3] > left[2]))
        {
          leftPick = 2;
          rightPick = 0;
        }
        else if ((left[2] > 0) && (left[3] < left[2]))
        {
          leftPick = 1;
          rightPick = 2;
        }
    }
    else if ((right[2] > right[3]) && (left[1] > 0))
    {
      leftPick = 0;
      rightPick = 1;
    }
    else if ((right[2] < right[3]) && (left[2] > 0))
    {
      leftPick = 1;
      rightPick = 2;
    }
    else if ((right[2] == right[3]) && ((left[1] > 0) || (left[2] > 0)))
      if ((left[1] > 0) && (left[1] > left[2]))
      {
        leftPick = 0;
        rightPick = 1;
      }
      else if ((left[2] > 0) && (left[1] < left[2]))
      {
        leftPick = 1;
        rightPick = 2;
      }
  }

  /**
   * Leads with the left side's smaller groups in their 3:7 pairing: left group 1 when positive and
   * below group 2, otherwise left group 2 when positive. Either is then compared with left group
   * 3, and the smaller is sent against the right group it beats, if that right group is positive.
   * On a tie with group 3, the larger of the two possible right targets decides; no match leaves
   * the picks unchanged.
   */
  void pickSecond(int[] left, int[] right)
  {
    if ((left[1] > 0) && (left[1] < left[2]))
    {
      if ((left[1] < left[3]) && (right[2] > 0))
      {
        leftPick = 0;
        rightPick = 1;
      }
      else if ((left[3] > 0) && (left[1] > left[3]) && (right[1] > 0))
      {
        leftPick = 2;
        rightPick = 0;
      }
      else if ((left[1] == left[3]) && ((right[2] > 0) || (right[1] > 0)))
        if ((right[2] > 0) && (right[2] > right[1]))
        {
          leftPick = 0;
          rightPick = 1;
        }
        else if ((right[1] > 0) && (right[2] < right[1]))
        {
          leftPick = 2;
          rightPick = 0;
        }
    }
    else if (left[2] > 0)
    {
      if ((left[2] < left[3]) && (right[3] > 0))
      {
        leftPick = 1;
        rightPick = 2;
      }
      else if ((left[3] > 0) && (left[2] > left[3]) && (right[1] > 0))
      {
        leftPick = 2;
        rightPick = 0;
      }
      else if ((left[2] == left[3]) && ((right[3] > 0) || (right[1] > 0)))
        if ((right[3] > 0) && (right[3] > right[1]))
        {
          leftPick = 1;
          rightPick = 2;
        }
        else if ((right[1] > 0) && (right[3] < right[1]))
        {
          leftPick = 2;
          rightPick = 0;
        }
    }
  }

  /**
   * Applies one round of losses to left and right in place, with unit = 10% of total (total 200
   * gives unit 20). leftPick 3 and 4 hit only the right side, by percentages of otherBase.
   * Otherwise the chosen groups trade losses in a ratio set by the pair: 5:5 for the same group,
   * 3:7 for (0,1), (1,2), (2,0), and 7:3 for the rest. Index 0 of both arrays is recomputed at the
   * end.
   */
  void settle(int total, int[] left, int[] right)
  {
    int unit = total * 10 / 100;
    if (leftPick == 3)
    {
      // Loses half of that group's starting amount, floored at 0 and rounded down to a multiple of
      // 10.
      right[(rightPick + 1)] -= otherBase[(rightPick + 1)] * 50 / 100;
      if (right[(rightPick + 1)] < 0)
        right[(rightPick + 1)] = 0;
      right[(rightPick + 1)] = (right[(rightPick + 1)] / 10 * 10);
    }
    else if (leftPick == 4)
    {
      // Each right group loses 20% of its starting amount, e.g. a start of 150 costs 30.
      right[1] -= otherBase[1] * 20 / 100;
      right[2] -= otherBase[2] * 20 / 100;
      right[3] -= otherBase[3] * 20 / 100;
      if (right[1] < 0)
        right[1] = 0;
      if (right[2] < 0)
        right[2] = 0;
      if (right[3] < 0)
        right[3] = 0;
      right[1] = (right[1] / 10 * 10);
      right[2] = (right[2] / 10 * 10);
      right[3] = (right[3] / 10 * 10);
    }
    else
    {
      if (leftPick == rightPick)
      {
        // When both groups can pay 5 units each they do; otherwise the smaller group is wiped out
        // and the larger loses exactly that amount, e.g. unit 20, left 150, right 80 leaves left
        // 70 and right 0.
        if ((left[(leftPick + 1)] >= unit * 5) && (right[(rightPick + 1)] >= unit * 5))
        {
          left[(leftPick + 1)] -= unit * 5;
          right[(rightPick + 1)] -= unit * 5;
        }
        else if (left[(leftPick + 1)] >= right[(rightPick + 1)])
        {
          left[(leftPick + 1)] -= right[(rightPick + 1)];
          right[(rightPick + 1)] = 0;
        }
        else
        {
          right[(rightPick + 1)] -= left[(leftPick + 1)];
          left[(leftPick + 1)] = 0;
        }
      }
      else if (((leftPick == 0) && (rightPick == 1)) || ((leftPick == 1) && (rightPick == 2)) || ((leftPick == 2) && (rightPick == 0)))
      {
        if ((left[(leftPick + 1)] >= unit * 3) && (right[(rightPick + 1)] >= unit * 7))
        {
          left[(leftPick + 1)] -= unit * 3;
          right[(rightPick + 1)] -= unit * 7;
        }
        else if (left[(leftPick + 1)] * 7 == right[(rightPick + 1)] * 3)
        {
          left[(leftPick + 1)] = 0;
          right[(rightPick + 1)] = 0;
        }
        else if (left[(leftPick + 1)] * 7 > right[(rightPick + 1)] * 3)
        {
          left[(leftPick + 1)] = ((left[(leftPick + 1)] * 7 - right[(rightPick + 1)] * 3) / 7);
          right[(rightPick + 1)] = 0;
        }
        else if (left[(leftPick + 1)] * 7 < right[(rightPick + 1)] * 3)
        {
          right[(rightPick + 1)] = ((right[(rightPick + 1)] * 3 - left[(leftPick + 1)] * 7) / 3);
          left[(leftPick + 1)] = 0;
        }
      }
      else if ((left[(leftPick + 1)] >= unit * 7) && (right[(rightPick + 1)] >= unit * 3))
      {
        left[(leftPick + 1)] -= unit * 7;
        right[(rightPick + 1)] -= unit * 3;
      }
      else if (left[(leftPick + 1)] * 3 == right[(rightPick + 1)] * 7)
      {
        left[(leftPick + 1)] = 0;
        right[(rightPick + 1)] = 0;
      }
      else if (left[(leftPick + 1)] * 3 > right[(rightPick + 1)] * 7)
      {
        left[(leftPick + 1)] = ((left[(leftPick + 1)] * 3 - right[(rightPick + 1)] * 7) / 3);
        right[(rightPick + 1)] = 0;
      }
      else if (left[(leftPick + 1)] * 3 < right[(rightPick + 1)] * 7)
      {
        right[(rightPick + 1)] = ((right[(rightPick + 1)] * 7 - left[(leftPick + 1)] * 3) / 7);
        left[(leftPick + 1)] = 0;
      }
      // Only this branch rounds the two traded groups; the leftPick 3 and 4 branches round the
      // right side themselves.
      left[(leftPick + 1)] = (left[(leftPick + 1)] / 10 * 10);
      right[(rightPick + 1)] = (right[(rightPick + 1)] / 10 * 10);
    }
    left[0] = (left[1] + left[2] + left[3]);
    right[0] = (right[1] + right[2] + right[3]);
  }

  /**
   * Returns 0 when index 0 of amounts is zero and 1 otherwise, after updating GameData
   * accordingly.
   */
  int writeBack()
  {
    if (amounts[0] == 0)
    {
      // Zero total: the own slot's groups go back to the constructor's values in table units of
      // one tenth.
      GameData.slotTable[slotIndex][1] = (byte)(baseAmounts[1] / 10);
      GameData.slotTable[slotIndex][2] = (byte)(baseAmounts[2] / 10);
      GameData.slotTable[slotIndex][3] = (byte)(baseAmounts[3] / 10);
      if (type != 99)
      {
        // The opposing slot's groups are rerolled to split t = otherBase[0] / 10: group 1 is 2
        // plus a roll over t / 2, group 2 a roll over what remains, and group 3 takes the rest.
        GameData.slotTable[type][1] = (byte)(2 + DrawUtil.random(otherBase[0] / 10 / 2));
        GameData.slotTable[type][2] = (byte)DrawUtil.random(otherBase[0] / 10 - GameData.slotTable[type][1]);
        GameData.slotTable[type][3] = (byte)(otherBase[0] / 10 - GameData.slotTable[type][1] - GameData.slotTable[type][2]);
      }
      return 0;
    }

    // Nonzero total: the own slot is emptied, then either given no data and the current level, or
    // it takes over the opposing slot's data, info and total with freshly rolled groups.
    GameData.slotTable[slotIndex][0] = 0;
    GameData.slotTable[slotIndex][1] = 0;
    GameData.slotTable[slotIndex][2] = 0;
    GameData.slotTable[slotIndex][3] = 0;
    if (type == 99)
    {
      GameData.slotData[slotIndex] = 0;
      GameData.slotInfo[slotIndex] = GameData.level;
    }
    else
    {
      GameData.slotData[slotIndex] = GameData.slotData[type];
      GameData.slotInfo[slotIndex] = GameData.slotInfo[type];
      GameData.slotTable[slotIndex][0] = (byte)(otherBase[0] / 10);
      GameData.slotTable[slotIndex][1] = (byte)(2 + DrawUtil.random(otherBase[0] / 10 / 2));
      GameData.slotTable[slotIndex][2] = (byte)DrawUtil.random(otherBase[0] / 10 - GameData.slotTable[slotIndex][1]);
      GameData.slotTable[slotIndex][3] = (byte)(otherBase[0] / 10 - GameData.slotTable[slotIndex][1] - GameData.slotTable[slotIndex][2]);
    }
    // A flagB naming this slot is moved to 23, as the slot's contents have just been replaced.
    if (GameData.flagB == slotIndex)
      GameData.flagB = 23;
    return 1;
  }

  /**
   * Reads both sides from GameData.slotTable once; values are scaled by ten, so a table entry of 4
   * becomes 40.
   */
  public AllocationPlanner(byte slotIndex, byte type)
  {
    this.slotIndex = slotIndex;
    this.type = type;
    ownBase[0] = (baseAmounts[0] = 10 * (GameData.slotTable[slotIndex][1] + GameData.slotTable[slotIndex][2] + GameData.slotTable[slotIndex][3]));
    ownBase[1] = (baseAmounts[1] = 10 * GameData.slotTable[slotIndex][1]);
    ownBase[2] = (baseAmounts[2] = 10 * GameData.slotTable[slotIndex][2]);
    ownBase[3] = (baseAmounts[3] = 10 * GameData.slotTable[slotIndex][3]);
    // 99 means no opposing slot: its forces are rolled from this slot's first value
    if (type == 99)
    {
      // With a zero first value, amounts and otherBase stay all zero, which writeBack reads as a
      // zero total.
      if (GameData.slotTable[slotIndex][0] != 0)
      {
        // The total is half the first value plus a random share, times ten; the groups then split
        // it so amounts[1..3] add up to amounts[0], with group 1 getting 1 plus a roll.
        otherBase[0] = (amounts[0] = 10 * (GameData.slotTable[slotIndex][0] / 2 + DrawUtil.random(GameData.slotTable[slotIndex][0] / 2 + 1)));
        otherBase[1] = (amounts[1] = 10 * (1 + DrawUtil.random(amounts[0] / 10 / 2)));
        otherBase[2] = (amounts[2] = 10 * DrawUtil.random(amounts[0] / 10 - amounts[1] / 10));
        otherBase[3] = (amounts[3] = 10 * (amounts[0] / 10 - amounts[1] / 10 - amounts[2] / 10));
      }
    }
    else
    {
      otherBase[0] = (amounts[0] = 10 * GameData.slotTable[type][0]);
      otherBase[1] = (amounts[1] = 10 * GameData.slotTable[type][1]);
      otherBase[2] = (amounts[2] = 10 * GameData.slotTable[type][2]);
      otherBase[3] = (amounts[3] = 10 * GameData.slotTable[type][3]);
    }
  }
}
