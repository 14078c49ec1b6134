import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Wei attacks our weak city 5; left to the auto-resolve, the rounds are lost and Wei takes the city. */
public class AutoResolveTest {
    @Test
    public void theRoundsAreFoughtAndTheCityChangesHands() {
        VillageScreen map = WorldMap.open(() -> {
            WorldMap.afterFirstWar();
            Phone.fixDice();
            GameData.chapter = 1;
            GameData.townId = 11;
            GameData.slotData[5] = 2;
            GameData.slotTable[5] = new byte[] {10, 1, 1, 1};
            GameData.slotData[11] = 1;
            GameData.slotInfo[11] = 45;
        });
        // Wei's city 11 can't be entered; its message is still open when the siege comes.
        WorldMap.key(map, -5);
        assertEquals(3, map.subState);
        GameData.totalMinutes = 8;
        Phone.waitFor("the siege prompt", () -> VillageScreen.mode == 4 && map.subState == 1);
        AllocationPlanner planner = map.warScreen.battle;
        WorldMap.key(map, -4);
        WorldMap.key(map, -5);
        assertEquals("auto-resolve", 3, map.subState);
        Phone.waitFor("the first round", () -> planner.phaseIndex == 0);
        assertArrayEquals(new int[] {20, 10, 10, 0}, planner.baseAmounts);
        assertArrayEquals(new int[] {90, 30, 20, 40}, planner.amounts);
        Phone.waitFor("the result", () -> map.subState == 5);
        assertEquals("Wei holds city 5 now", 1, GameData.slotData[5]);
        assertEquals(45, GameData.slotInfo[5]);
        assertArrayEquals(new byte[] {10, 2, 0, 8}, GameData.slotTable[5]);
        WorldMap.key(map, -5);
        assertEquals(0, VillageScreen.mode);
    }
}
