/*
 * On city 23, # (35) opens the garrison panel. Two confirms raise the cap from 10 to 20, and up
 * then adds troops in steps of 10. Confirming spends the last 3000 coins, a further recruit is
 * refused, and # closes the panel, leaving city 23's table as {20, 13, 3, 4}.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On an own city, # raises its troop cap and recruits spearmen for coins, up to the cap. */
public class GarrisonTest {
    @Test
    public void raiseTheCapRecruitUpToItAndRunOutOfCoins() {
        VillageScreen map = WorldMap.open(WorldMap::afterFirstWar);
        WorldMap.key(map, 35);
        assertEquals(3, VillageScreen.mode);
        WorldMap.key(map, -5);
        WorldMap.key(map, -5);
        assertEquals("the cap goes from 10 to 20 for 2000 coins", 3000, GameData.coins);
        WorldMap.key(map, -2);
        WorldMap.key(map, -5);
        WorldMap.key(map, -1);
        WorldMap.key(map, -1);
        assertEquals("10 troops and 10 more than the cap of 20 holds", 10, map.troopDelta);
        WorldMap.key(map, -5);
        assertEquals(0, GameData.coins);
        // With 0 coins, one more step of 10 is tried so the refusal is reached.
        WorldMap.key(map, -1);
        WorldMap.key(map, -5);
        WorldMap.key(map, -5);
        assertEquals("not enough coins for the next 10", 3, map.subState);
        WorldMap.key(map, -5);
        WorldMap.key(map, 35);
        assertEquals(0, VillageScreen.mode);
        assertArrayEquals(new byte[] {20, 13, 3, 4}, GameData.slotTable[23]);
    }
}
