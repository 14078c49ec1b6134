/**
 * Builds the next Screen on a worker thread picked by a state code and signals the host GameCanvas
 * when done. start clears the previous result, stores the state and increments host.stateStep
 * before and after launching the thread. run constructs the screen, increments stateStep once more
 * and only then clears host.loading. States 3 and 4 then call init and a fixed series of callbacks
 * on the new screen, while states 0, 1, 2 and 5 only construct it; takeScreen drops the thread
 * reference and returns whatever run has stored in current.
 */
public final class ScreenLoader implements Runnable {

    public GameCanvas host;
    public Screen current;
    public Thread thread;
    public short state;

    public ScreenLoader(GameCanvas host) {
        this.host = host;
    }

    public final void start(short state) {
        current = null;
        this.state = state;
        ++host.stateStep;
        thread = new Thread(this);
        thread.start();
        ++host.stateStep;
    }

    /**
     * current is written only by run, so this returns null if the screen is not built yet; run
     * clears host.loading only after assigning current.
     */
    public final Screen takeScreen() {
        thread = null;
        return current;
    }

    public final void run() {
        byte step = 0;
        // States 3 and 4 build their screen in steps, one setup call per step.
        if (state == 4 || state == 3) {
            // step runs 1 through 23, so cases 1 to 21 fire once each in order and the last two
            // passes match no case. Creating the screen in case 1 must come before any call on
            // current.
            while (step <= 22) {
                switch (++step) {
                    case 1:
                        if (state == 4) {
                            current = new CampaignScreen(host);
                        } else if (state == 3) {
                            current = new WorldMapScreen(host);
                        }
                        break;

                    case 2: current.init(); break;

                    case 3: current.onLeave(); break;
                    case 4: current.onPause(); break;
                    case 5: current.onResume(); break;
                    case 6: current.onShow(); break;
                    case 7: current.onHide(); break;
                    case 8: current.onDraw(); break;

                    case 9: current.onCreate(); break;
                    case 10: current.onDestroy(); break;
                    case 11: current.onUpdate(); break;
                    case 12: current.onReset(); break;
                    case 13: current.onFocus(); break;
                    case 14: current.onBlur(); break;
                    case 15: current.onKeyDown(); break;
                    case 16: current.onKeyUp(); break;
                    case 17: current.onPointerDown(); break;
                    case 18: current.onPointerUp(); break;
                    case 19: current.onPointerMove(); break;

                    case 20: current.onTimer(); break;
                    case 21: current.onSave(); break;
                }
            }
        } else {
            // A state outside 0 to 5 leaves current null.
            switch (state) {
                case 0: current = new IntroScreen(host); break;
                case 1: current = new MenuScreen(host); break;
                case 2: current = new PrologueScreen2(host); break;
                case 3: current = new WorldMapScreen(host); break;
                case 4: current = new CampaignScreen(host); break;
                case 5: current = new PrologueScreen(host, 1); break;
            }
        }
        ++host.stateStep;
        host.loading = false;
    }
}
