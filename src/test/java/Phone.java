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
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Start"});
            waitFor("the display handed to GameCanvas", () -> display().getCurrent() instanceof GameCanvas);
            canvas = (GameCanvas) display().getCurrent();
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases one key, as the phone's keypad does. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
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
}
