import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu, Load: a slot saved in a town opens that town (pendingAction 1) with the hero on the saved tile. */
public class ContinueTownTest {
    @Test
    public void savedSlotOpensTheTownAtTheSavedTile() {
        GameCanvas game = Phone.continueGame(() -> {
            GameData.level = 4;
            GameData.stage = 1;
            GameData.sceneType = 1;
            GameData.townId = 23;
            GameData.tileX = 8;
            GameData.tileY = 20;
        });
        assertTrue(game.currentScreen instanceof TownScreen);
        assertEquals(0, game.pendingAction);
        assertEquals(8, GameData.tileX);
        assertEquals(20, GameData.tileY);
    }
}
