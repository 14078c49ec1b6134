import java.util.Arrays;

/** Opens a shop of town 4 (map m_s-6, shop doors on row 14) from a saved game, and presses its keys. */
final class Shop {
    private Shop() {
    }

    /**
     * Continues a saved game in town 4 with the hero below the door at doorX (shops 9, 10, 11, 12 at
     * x 3, 6, 9, 15), after setup has filled the bag and the coins; faces the door, talks to it and
     * passes the shop's text.
     */
    static TownScreen open(int doorX, Runnable setup) {
        GameCanvas game = Phone.continueGame(() -> {
            GameData.stage = 1;
            GameData.level = 1;
            GameData.townId = 4;
            GameData.area = 0;
            GameData.sceneType = 1;
            GameData.tileX = (short) doorX;
            GameData.tileY = 15;
            Arrays.fill(GameData.itemSlots, (byte) 126);
            setup.run();
        });
        TownScreen town = (TownScreen) game.currentScreen;
        keys(town, -1);
        Phone.waitFor("the hero to face the door", () -> !town.moving);
        keys(town, -5, -5);
        Phone.waitFor("the shop", () -> TownScreen.mode == 5);
        return town;
    }

    /** Holds the dice high, so random(100) gives 99: a forge whose chance is 90 or less fails. */
    static void failForges() {
        DrawUtil.random = new java.util.Random() {
            @Override
            public int nextInt() {
                return 65499 << 16;
            }
        };
    }

    /** Presses each key once the town, or its shop, takes a key again (one per frame). */
    static void keys(TownScreen town, int... keyCodes) {
        for (int keyCode : keyCodes) {
            Phone.waitFor("the town to take a key", () -> town.redrawNeeded
                    && (TownScreen.mode != 5 || town.shop.needsRedraw));
            Phone.press(keyCode);
        }
    }
}
