/*
 * Continues a game on a story page of episode 3, step 7, and turns it with the select key. It
 * checks that the episode and step advance, that the next event's page loads, and that cities
 * change hands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A story event's pages turn with the keys and move the episode and step on, and the map with them. */
public class StoryEventTest {
    @Test
    public void pagesTurnAndTheStoryMovesOn() {
        VillageScreen map = WorldMap.open(() -> {
            WorldMap.afterFirstWar();
            GameData.episode = 3;
            GameData.step = 7;
        });
        GameCanvas game = Phone.start();
        assertEquals(1, VillageScreen.mode);
        assertTrue(game.menu.text.startsWith("0$s_0-0_3_7"));
        WorldMap.key(map, -5);
        assertEquals(4, GameData.episode);
        assertEquals(0, GameData.step);
        Phone.waitFor("the next event's page", () -> map.phase == 0 && game.menu.text != null
                && game.menu.text.startsWith("0$s_0-0_4_0"));
        assertEquals("rebels hold city 16", 4, GameData.slotData[16]);
        WorldMap.key(map, -5);
        Phone.waitFor("the map again", () -> VillageScreen.mode == 0);
        // Passing the last page keeps episode 4 but moves the step from 0 to 1.
        assertEquals(0, GameData.chapter);
        assertEquals(4, GameData.episode);
        assertEquals(1, GameData.step);
        assertEquals("Wei holds city 3", 1, GameData.slotData[3]);
    }
}
