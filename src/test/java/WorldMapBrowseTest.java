/*
 * Continues a saved game onto the world map after the first war, walks the arrow keys through a
 * fixed chain of neighbouring cities, and checks which subState Return opens for a closed city, an
 * unreachable one and an own town before entering that town.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The arrows follow the neighbour links; Return refuses closed cities and enters an own town. */
public class WorldMapBrowseTest {
    @Test
    public void arrowsRefusalsAndEnteringAnOwnTown() {
        // Cities 14 and 15 get slot value 2, like 23 and 33, and city 24 gets 4; these values
        // decide the Return outcomes checked below.
        VillageScreen map = WorldMap.open(() -> {
            WorldMap.afterFirstWar();
            GameData.episode = 2;
            GameData.step = 5;
            GameData.slotData[14] = 2;
            GameData.slotData[15] = 2;
            GameData.slotData[24] = 4;
        });
        assertEquals(0, VillageScreen.mode);
        assertEquals(23, map.villageIndex);
        // Each arrow pairs with the city it should select: from 23, -2 gives 33, -1 gives 23
        // again, and so on up to 24.
        int[] arrows = {-2, -1, -1, -4, -2};
        int[] cities = {33, 23, 14, 15, 24};
        for (int i = 0; i < arrows.length; i++) {
            WorldMap.key(map, arrows[i]);
            assertEquals(cities[i], map.villageIndex);
        }
        WorldMap.key(map, -5);
        assertEquals("a rebel city next to ours, not open yet", 3, map.subState);
        WorldMap.key(map, -5);
        WorldMap.key(map, -1);
        WorldMap.key(map, -4);
        WorldMap.key(map, -1);
        assertEquals(17, map.villageIndex);
        WorldMap.key(map, -5);
        assertEquals("no own city next to it", 2, map.subState);
        WorldMap.key(map, -7);
        WorldMap.key(map, -3);
        WorldMap.key(map, -3);
        assertEquals(15, map.villageIndex);
        WorldMap.key(map, -5);
        assertEquals("enter the town / enter the battlefield", 1, map.subState);
        // A second Return takes the first choice, so the town that loads is city 15, with flagB
        // holding 23, the city the map started on.
        WorldMap.key(map, -5);
        GameCanvas game = Phone.start();
        Phone.waitFor("the town", () -> game.currentScreen instanceof TownScreen && !game.loading);
        assertEquals(15, GameData.townId);
        assertEquals(23, GameData.flagB);
        assertEquals(0, GameData.area);
    }
}
