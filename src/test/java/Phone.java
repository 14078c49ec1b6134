import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet once per test JVM in MicroEmulator's Headless launcher and drives its keys. */
final class Phone {
    private static GameCanvas canvas;

    private Phone() {
    }

    /** The running game's canvas, after Start has handed the display to it. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Start",
                    "--propertiesjad", "local.jad"});
            waitFor("the display handed to GameCanvas", () -> display().getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) display().getCurrent();
        }
        return canvas;
    }

    /** Waits for the title with its images, then a key opens the main menu. */
    static GameCanvas mainMenu() {
        GameCanvas game = start();
        waitFor("the title", () -> game.currentScreen instanceof InitPhase
                && ((InitPhase) game.currentScreen).menuBackImages[0] != null
                && ((InitPhase) game.currentScreen).timer > 2);
        press(-5);
        waitFor("the main menu", () -> game.currentScreen instanceof MenuScreen2);
        return game;
    }

    /** Presses a key on the main menu once it takes input again (it takes one key per frame). */
    static void menuKey(GameCanvas game, int keyCode) {
        waitFor("the main menu to take a key", () -> game.currentScreen instanceof MenuScreen2
                && ((MenuScreen2) game.currentScreen).inputReady);
        press(keyCode);
    }

    /** Moves the main menu's cursor down to the item and selects it. */
    static void choose(GameCanvas game, int item) {
        for (int i = 0; i < item; i++) {
            menuKey(game, -2);
        }
        menuKey(game, -5);
        waitFor("the item's screen", () -> ((MenuScreen2) game.currentScreen).screen != 0);
    }

    /**
     * Saves the state that setup leaves in GameData to slot 0, as the game saves it, and continues
     * that slot from the main menu (Load, then the first slot).
     */
    static GameCanvas continueGame(Runnable setup) {
        GameCanvas game = mainMenu();
        setup.run();
        game.dataManager.saveGameData1((byte) 0);
        game.dataManager.saveGameData2((byte) 0);
        game.dataManager.saveGameData3((byte) 0);
        menuKey(game, -2);
        menuKey(game, -5);
        menuKey(game, -5);
        waitFor("the saved game", () -> !(game.currentScreen instanceof MenuScreen2) && !game.loading
                && game.currentScreen != null);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, as the phone's keypad does, and waits until the game has taken it. */
    static void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        CountDownLatch taken = new CountDownLatch(1);
        display.getDisplay().callSerially(taken::countDown);
        waitFor("the key taken", () -> taken.getCount() == 0 || MIDletBridge.getMIDletContext(Start.instance) == null);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dice always roll 0, so attacks, picks, splits and drops come out the same on every run. */
    static void fixDice() {
        DrawUtil.random = new java.util.Random() {
            @Override
            protected int next(int bits) {
                return 0;
            }
        };
    }
}
