import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, Load: a slot saved on the world map loads its records and opens the world map. */
public class ContinueTest {
    @Test
    public void savedSlotOpensTheWorldMap() {
        GameCanvas game = Phone.continueGame(() -> {
            GameData.level = 4;
            GameData.sceneType = 0;
            GameData.townId = 23;
            GameData.chapter = 1;
        });
        assertTrue(game.currentScreen instanceof VillageScreen);
    }
}
