/*
 * Sets up the world map after the first war with fixed dice, our city 5 and Wei's city 11 holding
 * the table {3, 1, 1, 1}, and 8 minutes played, then waits for the siege prompt. It defends by
 * keys through our turn, the enemy's turn and our turn again, checking both sides' troops after
 * each, then the city's table and owner after the result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Wei attacks our city 5 after minutes of play; we defend it by hand and win the battle. */
public class DefenceBattleTest {
    @Test
    public void defendByHandToTheEnd() {
        VillageScreen map = WorldMap.open(() -> {
            WorldMap.afterFirstWar();
            Phone.fixDice();
            GameData.chapter = 1;
            GameData.totalMinutes = 8;
            GameData.slotData[5] = 2;
            GameData.slotData[11] = 1;
            GameData.slotTable[11] = new byte[] {3, 1, 1, 1};
        });
        Phone.waitFor("the siege prompt", () -> VillageScreen.mode == 4 && map.subState == 1);
        // warScreen.battle is the planner holding both sides' troops; slotIndex is the defended
        // city and type the attacking city.
        BattleScreen battle = map.warScreen;
        assertEquals(5, battle.battle.slotIndex);
        assertEquals(11, battle.battle.type);
        WorldMap.key(map, -5);
        assertEquals("defend manually", 2, map.subState);
        for (int k : new int[] {-3, -3, -5, -5}) {
            WorldMap.key(map, k);
        }
        assertEquals("skill 1 halves their spearmen", 1, battle.phase);
        Phone.waitFor("the enemy's turn", () -> battle.phase == 2);
        assertArrayEquals(new int[] {20, 0, 10, 10}, battle.battle.amounts);
        Phone.waitFor("our turn again", () -> battle.phase == 0);
        assertArrayEquals("their shields hit our archers", new int[] {70, 30, 30, 10}, battle.battle.baseAmounts);
        // A second skill is tried here and refused, so the phase stays at 0.
        WorldMap.key(map, -3);
        WorldMap.key(map, -5);
        assertEquals("one skill a battle", 0, battle.phase);
        for (int k : new int[] {-4, -5, -5, -4, -5, -4, -5}) {
            WorldMap.key(map, k);
        }
        assertEquals("spearmen on the only group left, their archers", 1, battle.phase);
        // A won defence ends on subState 4; the lost auto-resolve in AutoResolveTest ends on 5.
        Phone.waitFor("the result", () -> map.subState == 4);
        assertArrayEquals(new byte[] {10, 0, 3, 1}, GameData.slotTable[5]);
        assertEquals(2, GameData.slotData[5]);
        WorldMap.key(map, -5);
        assertEquals(0, VillageScreen.mode);
        // Closing the result also clears the minute counter that brought on the siege.
        assertEquals(0, GameData.totalMinutes);
    }
}
