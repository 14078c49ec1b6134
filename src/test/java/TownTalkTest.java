import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Return facing an NPC shows its text; the story NPC plays its scene and moves the story on. */
public class TownTalkTest {
    @Test
    public void talksToATownsmanThenToTheStoryNpc() {
        GameCanvas game = Phone.continueGame(() -> TownPlay.savedGame(0, 20, 22));
        // The townsman on tile 22 stands above the start: he stops the hero and speaks.
        TownPlay.walk(game, -1);
        assertEquals(22, GameData.tileY);
        TownPlay.key(game, -5);
        assertEquals(4, TownScreen.mode);
        assertTrue(game.menu.text, game.menu.text.contains("npc_0_0"));
        TownPlay.key(game, -5);
        TownPlay.town(game);

        // The story NPC (tile 23) stands at (20, 6): round the townsman and up the street to him.
        TownPlay.walk(game, -4);
        for (int i = 0; i < 15; i++) {
            TownPlay.walk(game, -1);
        }
        TownPlay.walk(game, -3);
        TownPlay.walk(game, -1);
        assertEquals(20, GameData.tileX);
        assertEquals(7, GameData.tileY);
        TownPlay.key(game, -5);
        assertEquals(3, TownScreen.mode);
        assertTrue(game.menu.text, game.menu.text.contains("s_1-0_0_1"));
        TownPlay.key(game, -5);
        TownPlay.town(game);
        assertEquals(2, GameData.step);
    }
}
