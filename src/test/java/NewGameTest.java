import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game from the main menu on keys alone: the intro (skipped with the right soft key), the
 * scripted first battle with its tutorial pages, attacks and skills, then the autosave to slot 0
 * and the world map, which opens on its first story step.
 */
public class NewGameTest {
    /** Arrow key codes by TownScreen facing: 0 down, 1 up, 2 left, 3 right. */
    private static final int[] ARROWS = {-2, -1, -3, -4};
    private static final int[] SKILL_KEYS = {49, 51, 55};

    private int skillsUsed;
    private int actionsSeen;

    @Test
    public void introFirstBattleThenWorldMap() throws InterruptedException {
        GameCanvas game = Phone.mainMenu();
        DrawUtil.random.setSeed(13);
        Phone.menuKey(game, -5);
        Phone.waitFor("the intro", () -> game.currentScreen instanceof IntroScreen);
        Phone.press(-7);
        Phone.waitFor("the first battle", () -> game.currentScreen instanceof TownScreen && !game.loading);
        assertEquals(0, GameData.stage);
        long end = System.currentTimeMillis() + 40000;
        while (!(game.currentScreen instanceof VillageScreen)) {
            assertTrue("the first battle ends", System.currentTimeMillis() < end);
            Thread.sleep(60);
            Screen screen = game.currentScreen;
            Hero hero = screen instanceof TownScreen ? ((TownScreen) screen).hero : null;
            if (hero == null) {
                continue;
            }
            TownScreen town = (TownScreen) screen;
            actionsSeen |= 1 << hero.action;
            if (TownScreen.mode == 3 && town.phase == 1 && town.redrawNeeded) {
                Phone.press(-5);
            } else if (TownScreen.mode == 7 && !town.moving && !town.attackFlash && hero.action == 0 && !hero.comboActive) {
                fight(town);
            }
        }
        Phone.waitFor("the world map", () -> !game.loading);
        assertEquals("skills 3 to 6 ran", 0x78, actionsSeen & 0x78);
        assertEquals(1, GameData.stage);
        assertEquals(3, game.screenId);
        assertEquals("the world map opens on its first story step", 1, VillageScreen.mode);
        byte[] saved = DrawUtil.readFile("game_data1_0");
        assertEquals(1, saved[8]);
        assertEquals(GameData.level, saved[19]);
        assertEquals("saved on the world map", 0, saved[20]);
        assertEquals(23, DrawUtil.readFile("game_data2_0")[0]);
    }

    /**
     * Steps towards the nearest monster and turns to it; in line and at most two cells away (the
     * reach of an attack) it strikes: the rage skill when rage is full, the skills once each, else
     * Return.
     */
    private void fight(TownScreen town) {
        MonsterManager monsters = town.npcLayer;
        Building nearest = null;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; monsters != null && i < monsters.enemies.length; i++) {
            Building b = monsters.enemies[i];
            int d = Math.abs(b.tileX - GameData.tileX) + Math.abs(b.tileY - GameData.tileY);
            if (b.alive && d < distance) {
                nearest = b;
                distance = d;
            }
        }
        if (nearest == null) {
            return;
        }
        int dx = nearest.tileX - GameData.tileX;
        int dy = nearest.tileY - GameData.tileY;
        int facing = dy == 0 || dx != 0 && Math.abs(dx) < Math.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 0 : 1);
        if (distance > 2 || dx != 0 && dy != 0 || town.facing != facing) {
            Phone.press(ARROWS[facing]);
        } else if (town.showHint == 1) {
            Phone.press(57);
        } else if (skillsUsed < SKILL_KEYS.length) {
            Phone.press(SKILL_KEYS[skillsUsed++]);
        } else {
            Phone.press(-5);
        }
    }
}
