/*
 * Runs the strategic world map. It draws cities from the shared CodeTables arrays, moves a cursor
 * between neighbouring cities, and branches on the static screenMode into map browsing (0), timed
 * scenario events and dialogs (1), the UiPanel menu (2), the recruit sheet (3) and city defence
 * (4). update advances timers and battles. paint draws the current mode and, in every mode but 2,
 * re-arms inputReady, which many handleKey actions clear. Scenario progress lives in
 * CodeTables.flagByteP2, flagByteQ and stage: setupCityEvent picks the event for a position,
 * advanceScenario steps it forward and rewrites city tables, and cityRole and canOccupy read the
 * same position to mark and gate cities. A defence battle belongs to a WarPanel, loaded either in
 * one go by update or step by step through the lifecycle wrappers; paintMap relies on the images
 * onReset loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapScreen extends Screen
{
    /**
     * Owning canvas. Besides loading images and text, it carries the pending battle pair
     * (actionPending, targetIndex, skillTarget), the effects object that update polls, the
     * menuScreen holding scenario dialog text, and changeState, which enterCity calls with state
     * 4.
     */
    public GameCanvas gameCanvas;
    /**
     * Map art that onReset loads into slots 0 to 24. paintMap uses 0 to 4 for the map pieces, 5
     * and 6 for the blinking selection (5 also for scripted flashes), 7 to 14 for owner markers,
     * 15 for the cursor, 16 to 18 for role markers, 19 for the troop icon strip, and 20 and 21 for
     * the bottom corners. paintSiege reuses 18, and paintRecruit uses 22 to 24.
     */
    public Image[] images;
    /**
     * phaseTimer counts updates while a timed event (eventType 1 or 2) is on screen. When it
     * passes phaseLimit, both are zeroed and advanceScenario runs. With phaseLimit 15 that happens
     * on the 16th update, and with 20 on the 21st.
     */
    public int phaseTimer, phaseLimit;
    /**
     * Animation and delay counter. In modes 0 and 1 it runs from 0 to 10 and wraps, which gives
     * paintMap its tick % 2 and tick % 3 blink patterns. In mode 4 it is an 11-update countdown
     * before the defence prompt, then a 4-update gap between automatic battle exchanges, and
     * paintSiege bobs the battle marker with it.
     */
    public byte tick;
    /**
     * Menu panel that takes over update, paint and keys in mode 2. Its gameUiImages and
     * numberImages are also used by the dialog boxes, the recruit sheet and the money display, so
     * those drawings need it loaded; release sets it to null.
     */
    public UiPanel panel;
    /**
     * menuState is a sub-state whose meaning depends on screenMode. Mode 0: the own-city menu (1)
     * or one of two refusal messages (2, 3). Mode 3: the confirm dialog (1), the refusal shown
     * when nothing more can be added (2), or the one shown when a cost exceeds counterA (3). Mode
     * 4: countdown (0), prompt (1), war panel (2), automatic exchange (3) or a result panel (4 to
     * 6). nameColor is the header colour chosen together with cityName.
     */
    public int menuState, nameColor;
    /**
     * Highlighted entry. It is 0 or 1 in the mode 0 own-city menu and in the mode 4 prompt, and 0
     * to 3 on the recruit sheet. There, 0 raises column 0 of saltTable and 1 to 3 are the
     * saltTable column a recruit adds to.
     */
    public int menuIndex;
    /**
     * inputReady is set by paint in every mode except 2 and cleared by many handleKey actions;
     * handleKey ignores all keys while it is false, so each such action is taken at most once per
     * painted frame. locked is only read here, as the last term of the scripted-war test, and true
     * turns that path off.
     */
    public boolean inputReady, locked;
    /**
     * Header text cached by paintMap for selectedCity. It is rebuilt only when needsRefresh is
     * set, so the village text file is loaded once per cursor move rather than once per frame.
     */
    public String cityName, villageText, troopSummary;
    /**
     * Drawn in the bottom-right corner of the recruit sheet. Only onReset loads it, so
     * paintRecruit needs onReset to have run.
     */
    public Image cancelImage;
    /**
     * Price of raising column 0. paintRecruit writes it while the entry 0 confirm dialog is
     * painted, and handleKey reads it on confirm. The confirm key is accepted only after a paint
     * re-arms inputReady, so the value matches the column 0 shown in the dialog.
     */
    public int costAmount;
    /**
     * Kind of mode 1 event. 1 shows the two-line panel chosen by flagByteP2 and 2 shows the
     * banner; both are timed by phaseTimer. 0 shows the menuScreen dialog and is the only value
     * for which handleKey accepts keys in mode 1. cityRole also reads 2 to mark the cities a
     * banner is about to change.
     */
    public byte eventType;
    /**
     * Text for saltTable columns 1 to 3 of selectedCity, with negatives shown as 0. Filled
     * alongside troopSummary when paintMap handles needsRefresh.
     */
    public String[] troopCounts;
    /**
     * Built by init or by update in mode 0. Released and set to null only when a siege result
     * screen is dismissed in handleKey.
     */
    public WarPanel warScreen;
    /**
     * Index of the highlighted city into stateTable, entryTable, saltTable and keyTable. onReset
     * starts it at CodeTables.flagByteS, and enterCity copies it back there, so the cursor reopens
     * on the last city entered. Moves follow entryTable columns 2 to 5, so it stays a valid index
     * only while those columns hold valid city indices.
     */
    public byte selectedCity;
    /**
     * Set whenever selectedCity moves, and true at construction, so the next paintMap rebuilds the
     * header strings. paintMap clears it once they are built.
     */
    public boolean needsRefresh;
    /**
     * Static, so every instance shares it and it survives re-creating the screen. init
     * overwrites it on each path except the pending-action one, where onReset sets it.
     */
    public static int screenMode;
    /**
     * Troops staged in the recruit dialog for column menuIndex. The keys move it in steps of 1 or
     * 10, keeping it between 0 and the room column 0 leaves above the current troops. Confirming
     * charges troopDelta * 300 from CodeTables.counterA, and each way out of the dialog or its
     * messages resets it to 0.
     */
    public int troopDelta;

    /**
     * Allocates the 25 image slots and builds the UiPanel. No images are loaded here; onReset
     * loads them.
     */
    public WorldMapScreen(GameCanvas paramGameCanvas)
    {
        images = new Image[25];
        cancelImage = null;
        costAmount = 0;
        // True so the first paintMap builds the header strings.
        needsRefresh = true;
        cityName = "";
        villageText = "";
        // One string per saltTable troop column, 1 to 3.
        troopCounts = new String[3];
        troopSummary = "";
        // Placeholder; paintMap sets the real colour from the city's owner.
        nameColor = 0xffffff;
        gameCanvas = paramGameCanvas;
        // stateStep is advanced once before and once after the panel is built. onReset
        // advances it three more times.
        gameCanvas.stateStep++;
        CodeTables.flagByteP = 0;
        panel = new UiPanel(this, gameCanvas);
        gameCanvas.stateStep++;
    }

    /**
     * Chooses the first mode for this screen. The scripted-war case builds a fixed WarPanel and
     * goes straight to mode 4. A pending action builds a WarPanel for the pending target but
     * leaves screenMode for onReset to set. Otherwise the screen uses mode 1 if
     * setupCityEvent finds a map event, else mode 0.
     */
    public final void init()
    {
        // The scripted-war test is flagByteP2 0, flagByteQ 1, stage 0 and locked false. The same
        // test recurs in every lifecycle wrapper, in update's mode 4 countdown and in the field
        // doc above, so changing it here means changing every copy.
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            // 99 is also the special source value that setupGarrison checks and that paintSiege
            // tests against battle.attackerIndex.
            warScreen = new WarPanel(this, gameCanvas, (byte)33, (byte)99);
            tick = 0;
            // menuState is not set here. When it is 0, update's mode 4 countdown meets the
            // scripted test again and goes straight to menuState 2, skipping the yes/no prompt.
            screenMode = 4;
            // The same scene name is played wherever mode 4 starts: here, in onReset and in
            // update.
            GameCanvas.resources.playForScene("war_back0");
            return;
        }
        // Only the panel is built here. onReset later runs setupGarrison for the same pending
        // pair and enters mode 4 with menuState 2.
        if(gameCanvas.actionPending)
        {
            // The arguments go targetIndex then skillTarget, the reverse of the setupGarrison call
            // that onReset later makes for the same pair.
            warScreen = new WarPanel(this, gameCanvas, gameCanvas.targetIndex, gameCanvas.skillTarget);
            return;
        }
        // Before returning its verdict, setupCityEvent may set eventType and phaseLimit, or load
        // dialog text into menuScreen.
        if(setupCityEvent())
        {
            screenMode = 1;
            GameCanvas.resources.playForScene("worldmap");
            return;
        } else
        {
            screenMode = 0;
            GameCanvas.resources.playForScene("worldmap");
            return;
        }
    }

    /**
     * Runs WarPanel.loadSet4, but only under the same two conditions init uses to build a
     * WarPanel: the scripted war or a pending action. Otherwise it does nothing. If a condition
     * holds but init has not run since, warScreen is null and the call throws. All the
     * wrappers through onSave follow this rule. Update's in-place loader runs the same
     * steps in this order: loadSet4 to loadSet12, loadSet1 to loadSet3, startBattle, loadSet13 to
     * loadSet15, loadUi, loadSet16.
     */
    public final void onLeave()
    {
        // When this scripted test passes, the early return keeps the step from running a second
        // time through the actionPending test below. Every wrapper through onSave has the same
        // shape.
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet4();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet4();
    }

    /**
     * Same guard as onLeave. Runs loadSet5, the second loading step.
     */
    public final void onPause()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet5();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet5();
    }

    /**
     * Same guard as onLeave. Runs loadSet6, the third loading step.
     */
    public final void onResume()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet6();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet6();
    }

    /**
     * Same guard as onLeave. Runs loadSet7, the fourth loading step.
     */
    public final void onShow()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet7();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet7();
    }

    /**
     * Same guard as onLeave. Runs loadSet8, the fifth loading step.
     */
    public final void onHide()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet8();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet8();
    }

    /**
     * Same guard as onLeave. Runs loadSet9, the sixth loading step.
     */
    public final void onDraw()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet9();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet9();
    }

    /**
     * Same guard as onLeave. Runs loadSet10, the seventh loading step.
     */
    public final void onCreate()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet10();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet10();
    }

    /**
     * Same guard as onLeave. Runs loadSet11, the eighth loading step.
     */
    public final void onDestroy()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet11();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet11();
    }

    /**
     * Same guard as onLeave. Runs loadSet12, the ninth loading step.
     */
    public final void onUpdate()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet12();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet12();
    }

    /**
     * Finishes setup after init. On a pending action it settles the target garrison and opens the
     * WarPanel that init already built directly, in mode 4 with menuState 2, so there is no
     * countdown or prompt. It then loads all the map art and the cancel image and puts the cursor
     * on CodeTables.flagByteS.
     */
    public final void onReset()
    {
        if(gameCanvas.actionPending)
        {
            // Source skillTarget, target targetIndex, the same order update uses. If the target
            // has no troops left, setupGarrison hands it over and writes menuState 6.
            setupGarrison(gameCanvas.skillTarget, gameCanvas.targetIndex);
            tick = 0;
            // Written after setupGarrison, so this path opens the war panel whatever setupGarrison
            // chose.
            menuState = 2;
            screenMode = 4;
            GameCanvas.resources.playForScene("war_back0");
        }
        gameCanvas.stateStep++;
        // The range 0 to 24 matches the 25 slots the constructor allocated.
        gameCanvas.loadImageRange(images, "ui/worldMap", 0, 24, null);
        cancelImage = GameCanvas.loadImage("ui/quxiao");
        gameCanvas.stateStep++;
        // enterCity writes flagByteS with the city it enters, so the cursor comes back on that
        // city.
        selectedCity = CodeTables.flagByteS;
        gameCanvas.stateStep++;
    }

    /**
     * Same guard as onLeave. Runs loadSet1, the tenth loading step.
     */
    public final void onFocus()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet1();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet1();
    }

    /**
     * Same guard as onLeave. Runs loadSet2, the eleventh loading step.
     */
    public final void onBlur()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet2();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet2();
    }

    /**
     * Same guard as onLeave. Runs loadSet3, the twelfth loading step.
     */
    public final void onKeyDown()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet3();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet3();
    }

    /**
     * Same guard as onLeave. Runs startBattle, the thirteenth loading step.
     */
    public final void onKeyUp()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.startBattle();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.startBattle();
    }

    /**
     * Same guard as onLeave. Runs loadSet13, the fourteenth loading step.
     */
    public final void onPointerDown()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet13();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet13();
    }

    /**
     * Same guard as onLeave. Runs loadSet14, the fifteenth loading step.
     */
    public final void onPointerUp()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet14();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet14();
    }

    /**
     * Same guard as onLeave. Runs loadSet15, the sixteenth loading step.
     */
    public final void onPointerMove()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet15();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet15();
    }

    /**
     * Same guard as onLeave. Runs loadUi, the seventeenth loading step.
     */
    public final void onTimer()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadUi();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadUi();
    }

    /**
     * Same guard as onLeave. Runs loadSet16, the last loading step.
     */
    public final void onSave()
    {
        if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
        {
            warScreen.loadSet16();
            return;
        }
        if(gameCanvas.actionPending)
            warScreen.loadSet16();
    }

    /**
     * Frees the UiPanel's images and the map images. Both fields become null, so no paint or key
     * handling may follow. The null check lets a repeated call skip the panel part.
     */
    public final void release()
    {
        if(panel != null)
        {
            panel.releaseImages();
            panel = null;
        }
        GameCanvas.releaseImages(images);
        images = null;
    }

    /**
     * Per-frame logic for the current screenMode. Mode 0 periodically tries to start a defence
     * battle, mode 1 times scenario events, mode 2 defers to the UiPanel, and mode 4 runs the
     * countdown, the WarPanel or the automatic exchange. There is no mode 3 case, because
     * recruiting is driven by keys alone.
     */
    public final void update()
    {
        switch(screenMode)
        {
        case 0:
            // tick climbs to 11 and is reset at once, so the attempt below happens every 11th
            // update and paint only ever sees 0 to 10.
            tick++;
            if(tick > 10)
            {
                tick = 0;
                // A battle starts only with no action pending and effects ready. pickTarget is
                // evaluated last, so it is not called when either earlier test fails. After it
                // returns true, targetIndex and skillTarget are read as the new pair.
                if(!gameCanvas.actionPending && gameCanvas.effects.isReady() && gameCanvas.pickTarget())
                {
                    int i = 1;
                    byte byte0 = 0;
                    // run the war screen's loading steps one per iteration
                    while(i != 0) 
                    {
                        // byte0 counts from 1 to 20. Case 1 builds the WarPanel, cases 2 to 19 run
                        // the eighteen loading steps, and case 20 ends the loop, so the body runs
                        // exactly 20 times.
                        switch(++byte0)
                        {
                        case 1:
                            // This case must come first, since every later case dereferences
                            // warScreen.
                            warScreen = new WarPanel(this, gameCanvas, gameCanvas.targetIndex, gameCanvas.skillTarget);
                            break;

                        case 2:
                            warScreen.loadSet4();
                            break;

                        case 3:
                            warScreen.loadSet5();
                            break;

                        case 4:
                            warScreen.loadSet6();
                            break;

                        case 5:
                            warScreen.loadSet7();
                            break;

                        case 6:
                            warScreen.loadSet8();
                            break;

                        case 7:
                            warScreen.loadSet9();
                            break;

                        case 8:
                            warScreen.loadSet10();
                            break;

                        case 9:
                            warScreen.loadSet11();
                            break;

                        case 10:
                            warScreen.loadSet12();
                            break;

                        case 11:
                            warScreen.loadSet1();
                            break;

                        case 12:
                            warScreen.loadSet2();
                            break;

                        case 13:
                            warScreen.loadSet3();
                            break;

                        case 14:
                            warScreen.startBattle();
                            break;

                        case 15:
                            warScreen.loadSet13();
                            break;

                        case 16:
                            warScreen.loadSet14();
                            break;

                        case 17:
                            warScreen.loadSet15();
                            break;

                        case 18:
                            warScreen.loadUi();
                            break;

                        case 19:
                            warScreen.loadSet16();
                            break;

                        case 20:
                            i = 0;
                            break;
                        }
                        // The 5 ms pause follows every iteration, the last one included, so this
                        // update sleeps for 100 ms in total on top of the loading work.
                        try
                        {
                            Thread.sleep(5L);
                        }
                        catch(InterruptedException interruptedexception)
                        {
                            interruptedexception.printStackTrace();
                        }
                    }
                    // Source first, target second, as in onReset. menuState is reset to 0
                    // first, so mode 4 starts with the countdown unless setupGarrison writes 6.
                    menuState = 0;
                    setupGarrison(gameCanvas.skillTarget, gameCanvas.targetIndex);
                    tick = 0;
                    screenMode = 4;
                    GameCanvas.resources.playForScene("war_back0");
                }
            }
            break;

        // Mode 1 keeps tick cycling so the map markers keep blinking while an event or dialog is
        // up.
        case 1:
            tick++;
            if(tick > 10)
                tick = 0;
            // Only the two timed kinds count here; a dialog (eventType 0) waits for handleKey.
            // Example with phaseLimit 15: phaseTimer reaches 16 on the 16th update, so
            // advanceScenario runs then.
            if(eventType == 1 || eventType == 2)
            {
                phaseTimer++;
                if(phaseTimer > phaseLimit)
                {
                    phaseTimer = 0;
                    // phaseLimit is zeroed before advanceScenario, so a step that starts a new
                    // timed event installs its own limit.
                    phaseLimit = 0;
                    advanceScenario();
                }
            }
            break;

        // Mode 2 has no timing of its own; UiPanel.update does the work.
        case 2:
            panel.update();
            break;

        case 4:
            // Countdown: the siege notice stays up for 11 updates, then the choice is made between
            // the war panel and the prompt.
            if(menuState == 0)
            {
                tick++;
                if(tick > 10)
                {
                    tick = 0;
                    // The scripted war goes straight to the war panel; every other battle asks
                    // first through menuState 1.
                    if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.stage == 0 && !locked)
                    {
                        menuState = 2;
                        break;
                    } else
                    {
                        menuState = 1;
                        break;
                    }
                }
            } else
            if(menuState == 2)
            {
                // While menuState is 2, the WarPanel drives the battle; this screen's own counters
                // stay untouched.
                warScreen.update();
            } else
            if(menuState == 3)
            {
                // Automatic defence, chosen with the prompt's second entry, makes one exchange
                // every 4 updates.
                tick++;
                if(tick > 3)
                {
                    tick = 0;
                    boolean flag = false;
                    // battle.tag alternates the sides. With 0, baseCounts is passed to resolve and
                    // applyTrade first; with 1, liveAmounts is. Each exchange flips it. The prompt
                    // sets tag to 1 before this starts, so the first exchange takes the second
                    // branch.
                    if(warScreen.battle.tag == 0)
                    {
                        int j;
                        // j is the larger of the two table values, with ties going to baseAmounts.
                        // Example: baseAmounts[primary + 1] = 12 and amounts[secondary + 1] = 8
                        // give j = 12. The + 1 means index 0 of these arrays plays no part in the
                        // choice.
                        if(warScreen.battle.baseAmounts[warScreen.battle.primary + 1] >= warScreen.battle.amounts[warScreen.battle.secondary + 1])
                            j = warScreen.battle.baseAmounts[warScreen.battle.primary + 1];
                        else
                            j = warScreen.battle.amounts[warScreen.battle.secondary + 1];
                        warScreen.battle.resolve(warScreen.battle.baseCounts, warScreen.battle.liveAmounts);
                        warScreen.battle.applyTrade(j, warScreen.battle.baseCounts, warScreen.battle.liveAmounts);
                        warScreen.battle.tag = 1;
                    } else
                    {
                        // Mirror of the branch above, with primary and secondary swapped and the
                        // two count arrays in the other order.
                        int k;
                        if(warScreen.battle.baseAmounts[warScreen.battle.secondary + 1] >= warScreen.battle.amounts[warScreen.battle.primary + 1])
                            k = warScreen.battle.baseAmounts[warScreen.battle.secondary + 1];
                        else
                            k = warScreen.battle.amounts[warScreen.battle.primary + 1];
                        warScreen.battle.resolve(warScreen.battle.liveAmounts, warScreen.battle.baseCounts);
                        warScreen.battle.applyTrade(k, warScreen.battle.liveAmounts, warScreen.battle.baseCounts);
                        warScreen.battle.tag = 0;
                    }
                    // Index 0 of each count array is the slot tested for zero; paintSiege shows
                    // the same slot divided by 10. When either side reaches 0, finishBattle ends
                    // the exchange, and no further exchange starts from here.
                    if(warScreen.battle.baseCounts[0] == 0 || warScreen.battle.liveAmounts[0] == 0)
                        warScreen.finishBattle();
                }
            }
            break;
        }
    }

    /**
     * Draws the current mode. Modes 0, 1, 3 and 4 re-arm inputReady afterwards, so a key arriving
     * after an action that cleared it is handled only once that action's result has been painted.
     * Mode 4 shows either the whole war panel or the map with the siege overlay.
     */
    public final void paint(Graphics g)
    {
        switch(screenMode)
        {
        case 0:
            paintMap(g);
            if(menuState != 0)
            {
                // Three stacked panels form the box that the own-city menu and both refusal
                // messages draw into. Horizontally, each is 2 px smaller per side than the one
                // below: the outer one spans blockIndexC - 75 to + 75, then - 73 to + 73, then -
                // 71 to + 71.
                GameUtil.drawPanel(g, (CodeTables.blockIndexC - 70) - 5, CodeTables.blockIndexD - 42, 150, 74, 0x19140d);
                GameUtil.drawPanel(g, (CodeTables.blockIndexC - 68) - 5, CodeTables.blockIndexD - 40, 146, 70, 0x947a59);
                GameUtil.drawPanel(g, (CodeTables.blockIndexC - 66) - 5, CodeTables.blockIndexD - 33, 142, 61, 0xddcdb9);
                if(menuState == 1)
                {
                    // Highlight bar behind the chosen entry. Entry 0 is at blockIndexD - 22 and
                    // entry 1 at - 2, 20 px apart like the text rows at - 20 and 0. The chosen
                    // entry is drawn white, the other black.
                    GameUtil.drawPanel(g, CodeTables.blockIndexC - 45, (CodeTables.blockIndexD - 22) + menuIndex * 20, 90, 19, 0x5f77d3);
                    GameUtil.drawText(g, "\u8FDB\u5165\u6751\u5B50", CodeTables.blockIndexC, CodeTables.blockIndexD - 20, 2, menuIndex != 0 ? 0 : 0xffffff);
                    GameUtil.drawText(g, "\u8FDB\u5165\u6218\u573A", CodeTables.blockIndexC, CodeTables.blockIndexD, 2, menuIndex != 1 ? 0 : 0xffffff);
                } else
                if(menuState == 2)
                {
                    GameUtil.drawText(g, "\u53EA\u80FD\u8FDB\u5165\u4E0E\u6211", CodeTables.blockIndexC, CodeTables.blockIndexD - 27, 2, 0);
                    GameUtil.drawText(g, "\u56FD\u76F8\u90BB\u7684\u57CE\u6C60.", CodeTables.blockIndexC, CodeTables.blockIndexD - 7, 2, 0);
                    GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 0x19140d);
                    // Same plate and clip as the menuState 3 message below. Either message closes
                    // on fire or on key -7 in handleKey.
                    GameUtil.drawImageClipped(g, panel.gameUiImages[5], CodeTables.blockIndexC - 8, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
                } else
                if(menuState == 3)
                {
                    GameUtil.drawText(g, "\u76EE\u524D", CodeTables.blockIndexC, CodeTables.blockIndexD - 27, 2, 0);
                    GameUtil.drawText(g, "\u8FD8\u4E0D\u80FD\u8FDB\u5165", CodeTables.blockIndexC, CodeTables.blockIndexD - 7, 2, 0);
                    GameUtil.drawPanel(g, CodeTables.blockIndexC - 10, CodeTables.blockIndexD + 14, 21, 13, 0x19140d);
                    GameUtil.drawImageClipped(g, panel.gameUiImages[5], CodeTables.blockIndexC - 8, CodeTables.blockIndexD + 15, 17, 11, 19, 22);
                }
            }
            inputReady = true;
            break;

        case 1:
            paintMap(g);
            paintEvent(g);
            inputReady = true;
            break;

        // Mode 2 leaves inputReady alone, and handleKey never clears it in mode 2, so every key
        // reaches UiPanel.handleKey.
        case 2:
            paintMap(g);
            panel.paintPanel(g);
            break;

        case 3:
            paintMap(g);
            paintRecruit(g);
            inputReady = true;
            break;

        case 4:
            // In menuState 2 the WarPanel paints the whole screen; every other sub-state shows the
            // map under paintSiege's overlay.
            if(menuState == 2)
            {
                warScreen.paint(g);
            } else
            {
                paintMap(g);
                paintSiege(g);
            }
            inputReady = true;
            break;
        }
    }

    /**
     * Key dispatch by screenMode, then menuState. Number keys are first folded into the negative
     * codes the rest of the method tests, so both key sets behave alike. 35, the MIDP pound-key
     * code, and the codes -6 and -7 are compared as they arrive.
     */
    public final void handleKey(int paramInt)
    {
        // Keys are dropped until the next paint re-arms input.
        if(!inputReady)
            return;
        // map the numeric keys 5/2/8/4/6 to fire/up/down/left/right
        if(paramInt == 53)
            paramInt = -5;
        else
        if(paramInt == 50)
            paramInt = -1;
        else
        if(paramInt == 56)
            paramInt = -2;
        else
        if(paramInt == 52)
            paramInt = -3;
        else
        if(paramInt == 54)
            paramInt = -4;
        switch(screenMode)
        {
        case 0:
            if(menuState == 0)
            {
                // Fire on the map checks, in order. An own city (owner 2) opens the two-entry
                // menu. A city with no own neighbour shows message 2. A city that canOccupy allows
                // is entered directly with enterCity(false). Anything else shows message 3. The
                // order matters, because canOccupy itself tests neither owner 2 nor adjacency.
                if(paramInt == -5)
                {
                    inputReady = false;
                    if(CodeTables.stateTable[selectedCity] == 2)
                    {
                        menuState = 1;
                        return;
                    }
                    if(!bordersOwnCity(selectedCity))
                    {
                        menuState = 2;
                        return;
                    }
                    if(canOccupy(selectedCity))
                    {
                        CodeTables.initialized = false;
                        enterCity(false);
                        return;
                    } else
                    {
                        menuState = 3;
                        return;
                    }
                }
                // Direction keys step to a neighbour listed in entryTable: down uses column 2, up
                // column 3, left column 4 and right column 5. Columns 0 and 1 of the same row are
                // the city's drawing offsets in paintMap.
                if(paramInt == -2)
                {
                    selectedCity = CodeTables.entryTable[selectedCity][2];
                    needsRefresh = true;
                    return;
                }
                if(paramInt == -1)
                {
                    selectedCity = CodeTables.entryTable[selectedCity][3];
                    needsRefresh = true;
                    return;
                }
                if(paramInt == -3)
                {
                    selectedCity = CodeTables.entryTable[selectedCity][4];
                    needsRefresh = true;
                    return;
                }
                if(paramInt == -4)
                {
                    selectedCity = CodeTables.entryTable[selectedCity][5];
                    needsRefresh = true;
                    return;
                }
                // The pound key opens the recruit sheet, but only on an own city. paintMap draws
                // images[21] under the same test.
                if(paramInt == 35 && CodeTables.stateTable[selectedCity] == 2)
                {
                    inputReady = false;
                    GameCanvas.resources.playForScene("win_select");
                    screenMode = 3;
                    return;
                }
                // -6 opens the UiPanel without clearing inputReady.
                if(paramInt == -6)
                {
                    GameCanvas.resources.playForScene("win_select");
                    screenMode = 2;
                    return;
                }
            } else
            if(menuState == 1)
            {
                // Own-city menu. Entry 0 calls enterCity(true) and entry 1 enterCity(false). Both
                // clear CodeTables.initialized first, and entry 1 also resets menuIndex so the
                // menu reopens on entry 0.
                if(paramInt == -5)
                {
                    inputReady = false;
                    if(menuIndex == 0)
                    {
                        CodeTables.initialized = false;
                        enterCity(true);
                        return;
                    }
                    if(menuIndex == 1)
                    {
                        CodeTables.initialized = false;
                        menuIndex = 0;
                        enterCity(false);
                        return;
                    }
                } else
                if(paramInt == -2 || paramInt == -1)
                {
                    // Up and down both flip between the two entries, so the menu wraps either way.
                    menuIndex = menuIndex == 0 ? 1 : 0;
                    return;
                }
                // -7 closes the menu and resets the selection to entry 0.
                if(paramInt == -7)
                {
                    menuIndex = 0;
                    menuState = 0;
                    return;
                }
            } else
            if((menuState == 2 || menuState == 3) && (paramInt == -5 || paramInt == -7))
            {
                menuState = 0;
                return;
            }
            break;

        case 1:
            // Timed events ignore keys; only the phaseTimer in update ends them.
            if(eventType != 0)
                return;
            if(paramInt == -5 || paramInt == -6 || paramInt == -7)
            {
                inputReady = false;
                // -7 skips the remaining pages; otherwise the last page advances the scenario.
                // Example with pageCount 3: at pageIndex 1 the dialog turns to the next page; at
                // pageIndex 2, 2 + 1 >= 3, so the dialog is reset and advanceScenario runs.
                if(paramInt == -7 || gameCanvas.menuScreen.pageIndex + 1 >= gameCanvas.menuScreen.pageCount)
                {
                    // reset comes first because advanceScenario may load new text into this same
                    // menuScreen through setText.
                    gameCanvas.menuScreen.reset();
                    advanceScenario();
                } else
                {
                    if(gameCanvas.menuScreen.pageIndex + 1 < gameCanvas.menuScreen.pageCount)
                    {
                        gameCanvas.menuScreen.nextPage();
                        return;
                    }
                }
            }
            break;

        case 2:
            panel.handleKey(paramInt);
            break;

        // Recruit sheet. Fire on the list checks whether anything can be added before opening the
        // confirm dialog. Entry 0 needs column 0 below 50; a troop entry needs column 0 above the
        // sum of columns 1 to 3. Example: column 0 = 40 with troops 9 + 11 + 10 = 30 opens the
        // dialog, while troops totalling 40 give 40 <= 40 and show message 2.
        case 3:
            if(paramInt == -5)
            {
                inputReady = false;
                if(menuState == 0)
                {
                    if(menuIndex == 0)
                    {
                        if(CodeTables.saltTable[selectedCity][0] >= 50)
                        {
                            menuState = 2;
                            GameCanvas.resources.playForScene("fail");
                            return;
                        } else
                        {
                            menuState = 1;
                            GameCanvas.resources.playForScene("win_select");
                            return;
                        }
                    }
                    if(CodeTables.saltTable[selectedCity][0] <= CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3])
                    {
                        menuState = 2;
                        GameCanvas.resources.playForScene("fail");
                        return;
                    } else
                    {
                        menuState = 1;
                        GameCanvas.resources.playForScene("win_select");
                        return;
                    }
                }
                if(menuState == 1)
                {
                    if(menuIndex == 0)
                    {
                        // Entry 0 charges costAmount, which paintRecruit computed as (column 0 +
                        // 10) * 100, from counterA. Example: column 0 = 30 costs 4000 and raises
                        // it to 40. Column 0 must be below 50 to get here, so this step leaves it
                        // at 59 at most.
                        if(costAmount > CodeTables.counterA)
                        {
                            menuState = 3;
                            GameCanvas.resources.playForScene("fail");
                            return;
                        } else
                        {
                            CodeTables.saltTable[selectedCity][0] += 10;
                            CodeTables.counterA -= costAmount;
                            menuState = 0;
                            GameCanvas.resources.playForScene("win_select");
                            return;
                        }
                    }
                    // Troop entry: each staged troop costs 300, so troopDelta 10 costs 3000. On a
                    // shortage, message 3 shows and troopDelta is kept until that message closes.
                    if(troopDelta * 300 > CodeTables.counterA)
                    {
                        menuState = 3;
                        GameCanvas.resources.playForScene("fail");
                        return;
                    } else
                    {
                        // menuIndex 1 to 3 is used directly as the saltTable column, so the list
                        // order on the sheet must match columns 1 to 3.
                        CodeTables.saltTable[selectedCity][menuIndex] += troopDelta;
                        CodeTables.counterA -= troopDelta * 300;
                        troopDelta = 0;
                        menuState = 0;
                        GameCanvas.resources.playForScene("win_select");
                        return;
                    }
                }
                // Closing either message drops the staged amount and returns to the list.
                if(menuState == 2 || menuState == 3)
                {
                    troopDelta = 0;
                    menuState = 0;
                    GameCanvas.resources.playForScene("win_select");
                    return;
                }
            }
            // Down: on the list it moves to the next entry, wrapping from 3 to 0. In a troop
            // dialog it takes 10 off troopDelta, stopping at 0. The entry 0 dialog ignores it,
            // because its step is fixed at 10.
            if(paramInt == -2)
            {
                if(menuState == 0)
                {
                    inputReady = false;
                    menuIndex++;
                    if(menuIndex > 3)
                        menuIndex = 0;
                    GameCanvas.resources.playForScene("win_move");
                    return;
                }
                if(menuState == 1 && menuIndex != 0)
                {
                    inputReady = false;
                    troopDelta -= 10;
                    if(troopDelta < 0)
                        troopDelta = 0;
                    GameCanvas.resources.playForScene("win_move");
                    return;
                }
            } else
            if(paramInt == -1)
            {
                if(menuState == 0)
                {
                    inputReady = false;
                    menuIndex--;
                    if(menuIndex < 0)
                        menuIndex = 3;
                    GameCanvas.resources.playForScene("win_move");
                    return;
                }
                if(menuState == 1 && menuIndex != 0)
                {
                    inputReady = false;
                    // The increase is clamped so the staged troops never exceed the free room.
                    // Example: column 0 = 40, troops totalling 30 and troopDelta 10; up makes it
                    // 20, and 40 < 30 + 20, so troopDelta becomes 40 - 30 = 10.
                    troopDelta += 10;
                    if(CodeTables.saltTable[selectedCity][0] < CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3] + troopDelta)
                        troopDelta = CodeTables.saltTable[selectedCity][0] - (CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3]);
                    GameCanvas.resources.playForScene("win_move");
                    return;
                }
            } else
            if(paramInt == -3)
            {
                // Left and right change troopDelta by 1, with the same floor of 0 and the same
                // clamp as down and up.
                if(menuState == 1 && menuIndex != 0)
                {
                    inputReady = false;
                    troopDelta--;
                    if(troopDelta < 0)
                        troopDelta = 0;
                    GameCanvas.resources.playForScene("win_move");
                    return;
                }
            } else
            if(paramInt == -4)
            {
                if(menuState == 1 && menuIndex != 0)
                {
                    inputReady = false;
                    troopDelta++;
                    if(CodeTables.saltTable[selectedCity][0] < CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3] + troopDelta)
                        troopDelta = CodeTables.saltTable[selectedCity][0] - (CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3]);
                    GameCanvas.resources.playForScene("win_move");
                    return;
                }
            } else
            if(paramInt == -7)
            {
                // -7 on the list leaves recruiting for the map; in the dialog or a message it goes
                // back to the list.
                if(menuState == 0)
                {
                    troopDelta = 0;
                    menuIndex = 0;
                    menuState = 0;
                    screenMode = 0;
                    GameCanvas.resources.playForScene("worldmap");
                    return;
                }
                if(menuState == 1 || menuState == 2 || menuState == 3)
                {
                    troopDelta = 0;
                    menuState = 0;
                    GameCanvas.resources.playForScene("win_select");
                    return;
                }
            } else
            if(paramInt == 35)
            {
                troopDelta = 0;
                menuIndex = 0;
                menuState = 0;
                screenMode = 0;
                GameCanvas.resources.playForScene("worldmap");
                return;
            }
            break;

        case 4:
            // Defence prompt. Entry 0 opens the WarPanel (menuState 2). Entry 1 fights
            // automatically in update (menuState 3), starting with battle.tag 1.
            if(menuState == 1)
            {
                if(paramInt == -5)
                {
                    inputReady = false;
                    if(menuIndex == 0)
                    {
                        menuState = 2;
                        break;
                    }
                    if(menuIndex == 1)
                    {
                        warScreen.battle.tag = 1;
                        menuIndex = 0;
                        menuState = 3;
                    }
                    break;
                }
                // Left and right toggle between the two answers; paintSiege places the highlight
                // 80 px apart by menuIndex.
                if(paramInt == -3 || paramInt == -4)
                {
                    inputReady = false;
                    if(menuIndex == 0)
                        menuIndex = 1;
                    else
                        menuIndex = 0;
                }
            } else
            if(menuState == 2)
            {
                // All keys go to the WarPanel while it is active. inputReady is still cleared, so
                // it receives at most one key per frame.
                inputReady = false;
                warScreen.handleKey(paramInt);
            } else
            if((menuState == 4 || menuState == 5 || menuState == 6) && paramInt == -5)
            {
                inputReady = false;
                CodeTables.initialized = false;
                gameCanvas.actionPending = false;
                menuState = 0;
                warScreen.release();
                warScreen = null;
                gameCanvas.effects.clear();
                CodeTables.intValueR = 0;
                if(setupCityEvent())
                    screenMode = 1;
                else
                    screenMode = 0;
                GameCanvas.resources.playForScene("worldmap");
                CodeTables.initialized = true;
            }
            break;
        }
    }

    /**
     * Key releases need no handling on this screen.
     */
    public final void onKeyRelease()
    {
    }

    /**
     * Draws the map, the city markers and the header for selectedCity. Layers go background and
     * map pieces first, then each city's owner, selection and role markers, then scripted flashes
     * and the cursor, then the header and corner images on top. The cached header strings are
     * rebuilt here whenever needsRefresh is set.
     */
    private void paintMap(Graphics g)
    {
        g.setColor(0xffffff);
        // roundCountA and roundCountB serve as the width and height of the cleared area, and the
        // header and corner images are placed from them.
        g.fillRect(0, 0, CodeTables.roundCountA, CodeTables.roundCountB);
        // The map is four images drawn at one point with different anchors, plus images[4] offset
        // by (-120, -123). Every map y position in this method carries the same + 15 shift.
        GameUtil.drawImageAligned(g, images[0], CodeTables.blockIndexC, CodeTables.blockIndexD + 15 + 0, 6);
        GameUtil.drawImageAligned(g, images[1], CodeTables.blockIndexC, CodeTables.blockIndexD + 15 + 0, 5);
        GameUtil.drawImageAligned(g, images[2], CodeTables.blockIndexC, CodeTables.blockIndexD + 15 + 0, 1);
        GameUtil.drawImageAligned(g, images[3], CodeTables.blockIndexC, CodeTables.blockIndexD + 15 + 0, 0);
        GameUtil.drawImageAligned(g, images[4], CodeTables.blockIndexC - 120, (CodeTables.blockIndexD - 123) + 15 + 0, 5);
        // One pass per stateTable entry, so entryTable needs a row for every city.
        for(int j = 0; j < CodeTables.stateTable.length; j++)
        {
            int i = 0;
            // Cities 11, 22 and 23 use the second image of each marker pair (variant 1).
            // paintRecruit picks images[22] for the same three.
            if(j == 11 || j == 22 || j == 23)
                i = 1;
            if(CodeTables.stateTable[j] != 0)
            {
                // Owner marker index is 5 + owner * 2 + variant; for example, owner 3 at city 22
                // draws images[12]. Owner 0 draws nothing.
                GameUtil.drawImageAligned(g, images[5 + CodeTables.stateTable[j] * 2 + i], CodeTables.blockIndexC + CodeTables.entryTable[j][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[j][1] + 0, 0);
            }
            // The selection marker is drawn over the owner marker on even ticks only, so it blinks
            // in mode 0.
            if(screenMode == 0 && selectedCity == j && tick % 2 == 0)
                GameUtil.drawImageAligned(g, images[5 + i], CodeTables.blockIndexC + CodeTables.entryTable[selectedCity][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[selectedCity][1] + 0, 0);
            int k = cityRole(j);
            // Role markers from cityRole use images[16] to images[18]. Mode 0 draws any role; mode
            // 1 draws only role 3, the cities the running banner will change. They sit 19 px above
            // the city and bob by 1 px.
            if((screenMode == 1 && k == 3) || (screenMode == 0 && k != 0))
                GameUtil.drawImageAligned(g, images[15 + k], CodeTables.blockIndexC + CodeTables.entryTable[j][0], (CodeTables.blockIndexD + 15 + CodeTables.entryTable[j][1] - 19 + 0) + tick % 2 * 1, 0);
        }

        // Scripted flashes: for certain flagByteP2, flagByteQ and stage ranges, images[5] blinks
        // over fixed cities. It shows when tick % 3 == 0, that is on ticks 0, 3, 6 and 9.
        if(CodeTables.flagByteP2 == 0)
        {
            if(CodeTables.flagByteQ == 0 && CodeTables.stage >= 2 && CodeTables.stage < 6)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[29][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[29][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 2 && CodeTables.stage >= 3 && CodeTables.stage < 8)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[24][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[24][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 3 && CodeTables.stage >= 2 && CodeTables.stage < 5)
            {
                if(tick % 3 == 0)
                {
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[25][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[25][1] + 0, 0);
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[30][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[30][1] + 0, 0);
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[31][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[31][1] + 0, 0);
                }
            } else
            if(CodeTables.flagByteQ == 4 && CodeTables.stage >= 2 && CodeTables.stage < 7)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[16][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[16][1] + 0, 0);
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[9][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[9][1] + 0, 0);
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[10][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[10][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 5 && CodeTables.stage >= 2 && CodeTables.stage < 5)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[17][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[17][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 5 && CodeTables.stage >= 2 && CodeTables.stage < 5 && tick % 3 == 0)
                GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[17][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[17][1] + 0, 0);
        } else
        if(CodeTables.flagByteP2 == 1)
        {
            if(CodeTables.flagByteQ == 0 && CodeTables.stage >= 3 && CodeTables.stage < 5)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[26][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[26][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 1 && CodeTables.stage >= 2 && CodeTables.stage < 4)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[25][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[25][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 2 && CodeTables.stage == 3)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[9][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[9][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 3 && CodeTables.stage >= 2 && CodeTables.stage < 6 && tick % 3 == 0)
                GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[26][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[26][1] + 0, 0);
        } else
        if(CodeTables.flagByteP2 == 2)
            if(CodeTables.flagByteQ == 0 && CodeTables.stage >= 2 && CodeTables.stage < 4)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[31][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[31][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 1 && CodeTables.stage >= 2 && CodeTables.stage < 7)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[25][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[25][1] + 0, 0);
            } else
            if(CodeTables.flagByteQ == 2 && CodeTables.stage >= 2 && CodeTables.stage < 6)
            {
                if(tick % 3 == 0)
                    GameUtil.drawImageAligned(g, images[5], CodeTables.blockIndexC + CodeTables.entryTable[30][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[30][1] + 0, 0);
            }
        // Cursor over the selected city in mode 0, 24 px above it and bobbing 2 px. It is drawn
        // after every marker so it stays on top.
        if(screenMode == 0)
            GameUtil.drawImageAligned(g, images[15], CodeTables.blockIndexC + CodeTables.entryTable[selectedCity][0] + 2, (CodeTables.blockIndexD + 15 + CodeTables.entryTable[selectedCity][1] - 24 + 0) + tick % 2 * 2, 0);
        if(needsRefresh)
        {
            cityName = "";
            // Name and colour come from the owner value. Owner 0 leaves the name empty and keeps
            // the previous colour.
            switch(CodeTables.stateTable[selectedCity])
            {
            case 1:
                cityName = "\u9B4F\u56FD";
                nameColor = 0xff3031;
                break;

            case 2:
                cityName = "\u8700\u56FD";
                nameColor = 0x6bff31;
                break;

            case 3:
                cityName = "\u5434\u56FD";
                nameColor = 0xefff00;
                break;

            case 4:
                // For owner 4 the name depends on the scenario position; the tests run in order
                // and end in a fallback string.
                if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ <= 3 && CodeTables.stage < 4)
                    cityName = "\u9EC4\u5DFE";
                else
                if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 4 && CodeTables.stage < 10)
                    cityName = "\u8463\u5353";
                else
                if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 5 && CodeTables.stage < 5)
                    cityName = "\u9676\u8C26";
                else
                if(CodeTables.flagByteP2 == 1 && CodeTables.flagByteQ == 0 && CodeTables.stage < 5)
                    cityName = "\u5415\u5E03";
                else
                    cityName = "\u5176\u4ED6";
                nameColor = 0xcfeaff;
                break;
            }
            // Each city has its own text resource named from its index; city 7, for example, loads
            // /text/vill_7.txt.
            villageText = gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(selectedCity).append(".txt").toString());
            for(int l = 0; l < 3; l++)
            {
                byte byte0;
                // Negative column values are printed as 0.
                if((byte0 = CodeTables.saltTable[selectedCity][1 + l]) < 0)
                    byte0 = 0;
                troopCounts[l] = (new StringBuffer()).append(byte0).toString();
            }

            // Sum of columns 1 to 3, a slash, then column 0; troops 9 + 11 + 10 with column 0 at
            // 40 give 30/40.
            troopSummary = (new StringBuffer()).append(CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3]).append("/").append(CodeTables.saltTable[selectedCity][0]).toString();
            needsRefresh = false;
        }
        // The header's text and icons are positioned from roundCountA, so they follow the right
        // edge of the cleared area.
        gameCanvas.drawPanel(g, 150, 45, CodeTables.roundCountA - 79, 2, false);
        GameUtil.drawText(g, cityName, CodeTables.roundCountA - 143, 8, 0, nameColor);
        GameUtil.drawText(g, villageText, CodeTables.roundCountA - 144 + 39, 8, 0, 0xff9292);
        GameUtil.drawImageClipped(g, images[19], CodeTables.roundCountA - 132 + 39 + 27, 9, 13, 11, 0, 0);
        GameUtil.drawText(g, troopSummary, CodeTables.roundCountA - 132 + 39 + 27 + 15, 9, 0, 0xffffff);
        // Three troop icons 35 px apart, each taken from a different part of images[19] that steps
        // by 13 with the loop index, each followed by its column's count.
        for(int i1 = 0; i1 < 3; i1++)
        {
            GameUtil.drawImageClipped(g, images[19], CodeTables.roundCountA - 132 + 8 + i1 * 35, 28, 13, 12, 13 + i1 * 13, 0);
            GameUtil.drawText(g, troopCounts[i1], CodeTables.roundCountA - 132 + 8 + 15 + i1 * 35, 27, 0, 0xffffff);
        }

        GameUtil.drawImageAligned(g, images[20], 0, CodeTables.roundCountB - 1, 5);
        // The right-corner image appears only on own cities, the same cities on which the pound
        // key opens recruiting.
        if(CodeTables.stateTable[selectedCity] == 2)
            GameUtil.drawImageAligned(g, images[21], CodeTables.roundCountA, CodeTables.roundCountB - 1, 6);
    }

    /**
     * Event layer for mode 1. eventType 1 draws a two-line panel chosen by flagByteP2. eventType 2
     * draws a banner whose text depends on flagByteP2, flagByteQ and stage. eventType 0 draws the
     * bottom dialog box with menuScreen's current page.
     */
    private void paintEvent(Graphics paramGraphics)
    {
        if(eventType == 1)
        {
            // Four rows indexed by flagByteP2. eventType 1 is only set at positions where
            // flagByteP2 is 0 to 3: in setupCityEvent for 0, 1 and 2, and in advanceScenario when
            // it moves to 3.
            String[][] arrayOfString = {
                {"190\u5E74 \u6625\u5929", "[\u6843\u56ED\u7ED3\u4E49\u7FA4\u96C4\u8D77]"}, {"196\u5E74 \u79CB\u5929", "[\u66F9\u64CD, \u51B3\u5B9A\u9996\u90FD]"}, {"205\u5E74 \u6625\u5929", "[\u4E09\u987E\u8305\u5E90\u5367\u9F99\u51FA]"}, {"210\u5E74 \u51AC\u5929", "[\u5929\u4E0B\u4E09\u5206\u754C\u7EBF]"}
            };
            gameCanvas.drawPanel(paramGraphics, 176, 50, CodeTables.blockIndexC, CodeTables.blockIndexD - 25, false);
            GameUtil.drawText(paramGraphics, arrayOfString[CodeTables.flagByteP2][0], CodeTables.blockIndexC, CodeTables.blockIndexD - 17, 2, 16777215);
            GameUtil.drawText(paramGraphics, arrayOfString[CodeTables.flagByteP2][1], CodeTables.blockIndexC, CodeTables.blockIndexD + 2, 2, 16777215);
        } else
        if(eventType == 2)
        {
            // Banner near the top. Some positions draw one line at + 18, others two lines at + 12
            // and + 27; a position with no matching text draws only the empty box.
            gameCanvas.drawPanel(paramGraphics, 120, 50, CodeTables.blockIndexC, CodeTables.blockIndexD - 100, false);
            // Each branch tests flagByteP2 and flagByteQ together, so a position appears at most
            // once, and stage then picks the text within it.
            if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 2)
            {
                if(CodeTables.stage == 1)
                    GameUtil.drawText(paramGraphics, "\u9EC4\u5DFE\u519B\u8D77\u4E49", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
                else
                if(CodeTables.stage == 2 || CodeTables.stage == 9)
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
                else
                if(CodeTables.stage == 3)
                    GameUtil.drawText(paramGraphics, "\u9EC4\u5DFE\u519B\u5360\u6C38\u5B89", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
                else
                if(CodeTables.stage == 4)
                    GameUtil.drawText(paramGraphics, "\u5434\u56FD\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 3)
            {
                if(CodeTables.stage == 1)
                    GameUtil.drawText(paramGraphics, "\u5434\u56FD\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
                else
                if(CodeTables.stage == 6)
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 4)
            {
                if(CodeTables.stage == 0)
                    GameUtil.drawText(paramGraphics, "\u8463\u5353\u7684\u53DB\u4E71", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
                else
                if(CodeTables.stage == 1)
                {
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD,\u9B4F\u56FD", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 12, 2, 16777215);
                    GameUtil.drawText(paramGraphics, "\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 27, 2, 16777215);
                }
            } else
            if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 5)
            {
                if(CodeTables.stage == 1)
                {
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD,\u5434\u56FD", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 12, 2, 16777215);
                    GameUtil.drawText(paramGraphics, "\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 27, 2, 16777215);
                } else
                if(CodeTables.stage == 2)
                    GameUtil.drawText(paramGraphics, "\u9676\u8C26\u9003\u8dd1", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 1 && CodeTables.flagByteQ == 0)
            {
                if(CodeTables.stage == 1)
                    GameUtil.drawText(paramGraphics, "\u5415\u5e03\u5360\u9886\u65b0\u91ce", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 1 && CodeTables.flagByteQ == 2)
            {
                if(CodeTables.stage == 1)
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD\u53D1\u52A8\u653B\u51FB", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 2 && CodeTables.flagByteQ == 0)
            {
                if(CodeTables.stage == 5)
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 2 && CodeTables.flagByteQ == 2)
            {
                if(CodeTables.stage == 0)
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD\u53D1\u52A8\u653B\u51FB", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 3 && CodeTables.flagByteQ == 0)
            {
                if(CodeTables.stage == 1)
                {
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD,\u5434\u56FD", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 12, 2, 16777215);
                    GameUtil.drawText(paramGraphics, "\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 27, 2, 16777215);
                }
            } else
            if(CodeTables.flagByteP2 == 3 && CodeTables.flagByteQ == 1)
            {
                if(CodeTables.stage == 0)
                    GameUtil.drawText(paramGraphics, "\u9B4F\u56FD\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 18, 2, 16777215);
            } else
            if(CodeTables.flagByteP2 == 3 && CodeTables.flagByteQ == 2 && CodeTables.stage == 0)
            {
                GameUtil.drawText(paramGraphics, "\u9B4F\u56FD,\u5434\u56FD", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 12, 2, 16777215);
                GameUtil.drawText(paramGraphics, "\u6269\u5F20\u52BF\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 27, 2, 16777215);
            }
        } else
        {
            // The dialog box is sized from roundCountA and roundCountB, and menuScreen draws its
            // current page 12 px in from the left.
            gameCanvas.drawPanel(paramGraphics, CodeTables.roundCountA, 65, CodeTables.blockIndexC, CodeTables.roundCountB - 65, true);
            gameCanvas.menuScreen.draw(paramGraphics, 12, CodeTables.roundCountB - 57 - 19, 16777215);
        }
    }

    /**
     * Recruit sheet for selectedCity: frame and header, money from counterA, the four entries with
     * their values, a hint line for the highlighted entry, and on top whichever dialog menuState
     * selects. It also computes costAmount for entry 0, which handleKey needs on confirm.
     */
    private void paintRecruit(Graphics paramGraphics)
    {
        paramGraphics.setColor(1643533);
        // The sheet is a 176 by 194 rounded rectangle from blockIndexC - 88 and blockIndexD - 97,
        // so it is centred on (blockIndexC, blockIndexD). Later coordinates are written relative
        // to that corner.
        paramGraphics.fillRoundRect(CodeTables.blockIndexC - 88, CodeTables.blockIndexD - 97, 176, 194, 8, 8);
        paramGraphics.setColor(14536121);
        paramGraphics.fillRoundRect(CodeTables.blockIndexC - 88 + 2, CodeTables.blockIndexD - 97 + 2, 107, 26, 8, 8);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 3, CodeTables.blockIndexD - 97 + 19, 170, 9, 14536121);
        paramGraphics.setColor(10781788);
        paramGraphics.fillRoundRect(CodeTables.blockIndexC - 88 + 2 + 2, CodeTables.blockIndexD - 97 + 2 + 2, 103, 22, 8, 8);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 2 + 3, CodeTables.blockIndexD - 97 + 21, 166, 5, 10781788);
        paramGraphics.setColor(9730649);
        paramGraphics.fillRoundRect(CodeTables.blockIndexC - 88 + 2, CodeTables.blockIndexD - 97 + 169, 172, 23, 8, 8);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 3, CodeTables.blockIndexD - 97 + 31, 170, 154, 9730649);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 5, CodeTables.blockIndexD - 97 + 37, 166, 153, 14536121);
        GameUtil.drawImageAligned(paramGraphics, images[24], CodeTables.blockIndexC - 32, CodeTables.blockIndexD - 97 + 9, 2);
        GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[5], CodeTables.blockIndexC - 88 + 116, CodeTables.blockIndexD - 97 + 2 + 9, 6, 6, 44, 21);
        // counterA is drawn in two groups: counterA / 100, a separator, then counterA % 100, with
        // the first group drawn only above 99. Example: 12345 draws 123, the separator and 45,
        // while 57 draws only 57. Above 9999999 the groups are pinned to 99999 and 99.
        if(CodeTables.counterA > 9999999)
        {
            GameUtil.drawDigits(paramGraphics, panel.numberImages[3], 99999, CodeTables.blockIndexC - 88 + 116 + 27, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
            GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[5], CodeTables.blockIndexC - 88 + 116 + 29, CodeTables.blockIndexD - 97 + 9, 6, 7, 19, 43);
            GameUtil.drawDigits(paramGraphics, panel.numberImages[3], 99, CodeTables.blockIndexC - 88 + 116 + 29 + 16, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
        } else
        {
            if(CodeTables.counterA > 99)
            {
                GameUtil.drawDigits(paramGraphics, panel.numberImages[3], CodeTables.counterA / 100, CodeTables.blockIndexC - 88 + 116 + 27, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
                GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[5], CodeTables.blockIndexC - 88 + 116 + 29, CodeTables.blockIndexD - 97 + 9, 6, 7, 19, 43);
            }

            GameUtil.drawDigits(paramGraphics, panel.numberImages[3], CodeTables.counterA % 100, CodeTables.blockIndexC - 88 + 116 + 29 + 16, CodeTables.blockIndexD - 97 + 1 + 9, 3, 5, 0, 1);
        }
        GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[5], CodeTables.blockIndexC - 88 + 116 + 29 + 18, CodeTables.blockIndexD - 97 + 9, 6, 7, 25, 43);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 10, CodeTables.blockIndexD - 97 + 60, 156, 20, 9730649);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 10, CodeTables.blockIndexD - 97 + 83, 156, 65, 9730649);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 8, CodeTables.blockIndexD - 97 + 152 - 3, 160, 40, 1643533);
        // Highlight row: entry 0 sits at + 60, and entries 1 to 3 at + 87, + 107 and + 127,
        // matching their text rows at + 88, + 108 and + 128.
        if(menuIndex == 0)
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 10 + 4, CodeTables.blockIndexD - 97 + 60, 148, 20, 0x5f77d3);
        else
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 88 + 10 + 4, CodeTables.blockIndexD - 97 + 87 + 20 * (menuIndex - 1), 148, 20, 0x5f77d3);
        // Placed from roundCountA and from roundCountB less 3 and the image's own height, so it
        // follows the corner of the cleared area.
        GameUtil.drawImageAligned(paramGraphics, cancelImage, CodeTables.roundCountA, CodeTables.roundCountB - 3 - cancelImage.getHeight(), 6);
        GameUtil.drawOutlinedText(paramGraphics, "\u4FDD\u7559\u5175\u529B", CodeTables.blockIndexC + 9 - 13, CodeTables.blockIndexD - 97 + 41, 1, 0xffffff, 0);
        GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 41, 43, 16, 0);
        // Same sum of columns 1 to 3 over column 0 as the map header, recomputed on every frame
        // here.
        GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3]).append("/").append(CodeTables.saltTable[selectedCity][0]).toString(), CodeTables.blockIndexC + 32 - 11, (CodeTables.blockIndexD - 99) + 42, 2, 0xffffff);
        GameUtil.drawOutlinedText(paramGraphics, "\u4E07\u540D", CodeTables.blockIndexC + 57 - 10, CodeTables.blockIndexD - 97 + 41, 0, 0xffffff, 0);
        GameUtil.drawText(paramGraphics, "\u6700\u5927\u589E\u5175", CodeTables.blockIndexC - 88 + 20, CodeTables.blockIndexD - 97 + 61, 0, menuIndex != 0 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][0]).append("\u4E07\u540D").toString(), CodeTables.blockIndexC + 68, CodeTables.blockIndexD - 97 + 63, 1, menuIndex != 0 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, "\u62DB\u52DF\u77DB\u5175", CodeTables.blockIndexC - 88 + 20, CodeTables.blockIndexD - 97 + 88, 0, menuIndex != 1 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][1]).append(" \u4E07\u540D").toString(), CodeTables.blockIndexC + 68, CodeTables.blockIndexD - 97 + 88, 1, menuIndex != 1 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, "\u62DB\u52DF\u76FE\u5175", CodeTables.blockIndexC - 88 + 20, CodeTables.blockIndexD - 97 + 88 + 20, 0, menuIndex != 2 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][2]).append(" \u4E07\u540D").toString(), CodeTables.blockIndexC + 68, CodeTables.blockIndexD - 97 + 88 + 20, 1, menuIndex != 2 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, "\u62DB\u52DF\u5F13\u5175", CodeTables.blockIndexC - 88 + 20, CodeTables.blockIndexD - 97 + 88 + 40, 0, menuIndex != 3 ? 0 : 0xffffff);
        GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][3]).append(" \u4E07\u540D").toString(), CodeTables.blockIndexC + 68, CodeTables.blockIndexD - 97 + 88 + 40, 1, menuIndex != 3 ? 0 : 0xffffff);
        // The hint line under the list changes with the highlighted entry.
        if(menuIndex == 0)
        {
            GameUtil.drawText(paramGraphics, "\u62DB\u52DF\u6700\u5927\u5175\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 - 1, 2, 0xffffff);
            GameUtil.drawText(paramGraphics, "(\u80FD\u523050\u4E07\u540D)", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 + 18, 2, 0xffffff);
        } else
        if(menuIndex == 1)
        {
            GameUtil.drawText(paramGraphics, "\u77DB\u5175\u5175\u529B\u589E\u52A0", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 - 1, 2, 0xffffff);
            GameUtil.drawText(paramGraphics, "(\u77DB\u5175\u6BD4\u76FE\u5175\u5F3A\u5927)", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 + 18, 2, 0xffffff);
        } else
        if(menuIndex == 2)
        {
            GameUtil.drawText(paramGraphics, "\u76FE\u5175\u5175\u529B\u589E\u52A0", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 - 1, 2, 0xffffff);
            GameUtil.drawText(paramGraphics, "(\u76FE\u5175\u6BD4\u5F13\u5175\u5F3A\u5927)", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 + 18, 2, 0xffffff);
        } else
        if(menuIndex == 3)
        {
            GameUtil.drawText(paramGraphics, "\u5F13\u5175\u5175\u529B\u589E\u52A0", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 - 1, 2, 0xffffff);
            GameUtil.drawText(paramGraphics, "(\u5F13\u5175\u6BD4\u77DB\u5175\u5F3A\u5927)", CodeTables.blockIndexC, CodeTables.blockIndexD - 97 + 152 + 18, 2, 0xffffff);
        }
        // Confirm dialog, reached only after fire on the list passed the checks in handleKey.
        if(menuState == 1)
        {
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 70, CodeTables.blockIndexD - 42, 140, 99, 0x19140d);
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 68, CodeTables.blockIndexD - 40, 136, 95, 0x947a59);
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 66, CodeTables.blockIndexD - 33, 132, 86, 0xddcdb9);
            int i = 0;
            int j;
            if(menuIndex == 0)
            {
                // The same three cities that use the variant markers in paintMap.
                if(selectedCity == 11 || selectedCity == 22 || selectedCity == 23)
                    GameUtil.drawImageAligned(paramGraphics, images[22], CodeTables.blockIndexC - 35, CodeTables.blockIndexD + 7, 4);
                else
                    GameUtil.drawImageAligned(paramGraphics, images[23], CodeTables.blockIndexC - 35, CodeTables.blockIndexD + 7, 4);
                GameUtil.drawText(paramGraphics, gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(selectedCity).append(".txt").toString()), CodeTables.blockIndexC - 35, CodeTables.blockIndexD + 12, 2, 0);
                // At 50 or more only the current value is shown. Below 50 the dialog shows the
                // current value, a clip from panel.gameUiImages[5] and the value after adding 10.
                if(CodeTables.saltTable[selectedCity][0] >= 50)
                {
                    GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 2, CodeTables.blockIndexD - 1, 52, 19, 0x19140d);
                    GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][0]).append("\u4E07\u540D").toString(), (CodeTables.blockIndexC + 3) + 20, CodeTables.blockIndexD, 2, 0xffffff);
                } else
                {
                    GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 2, CodeTables.blockIndexD - 11, 52, 19, 0x19140d);
                    GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][0]).append("\u4E07\u540D").toString(), (CodeTables.blockIndexC + 3) + 20, CodeTables.blockIndexD - 10, 2, 0xffffff);
                    GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[5], CodeTables.blockIndexC + 17, CodeTables.blockIndexD + 7, 11, 6, 31, 37);
                    GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 2, CodeTables.blockIndexD + 15, 52, 19, 0xa68f73);
                    GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][0] + 10).append("\u4E07\u540D").toString(), (CodeTables.blockIndexC + 3) + 20, CodeTables.blockIndexD + 16, 2, 0xffffff);
                }
                // Cost of raising column 0 by 10 is (column 0 + 10) * 100; for example, 30 gives
                // 4000. costAmount keeps it for handleKey.
                j = (CodeTables.saltTable[selectedCity][0] + 10) * 100;
                costAmount = j;
            } else
            {
                Image image1 = null;
                Image image2 = null;
                int k = 0;
                int l = 0;
                int i1 = 0;
                int j1 = 0;
                String s1 = "";
                // Each troop entry shows two frames from its own sprite sheet with its own
                // offsets; loadImageAt runs on every paint of this dialog.
                if(menuIndex == 1)
                {
                    image1 = gameCanvas.loadImageAt("mon/mon0_2", 0);
                    image2 = gameCanvas.loadImageAt("mon/mon0_2", 1);
                    k = 19;
                    l = 35;
                    i1 = 7;
                    j1 = 10;
                    s1 = "\u77DB\u5175";
                } else
                if(menuIndex == 2)
                {
                    image1 = gameCanvas.loadImageAt("mon/mon0_3", 0);
                    image2 = gameCanvas.loadImageAt("mon/mon0_3", 1);
                    k = 16;
                    l = 35;
                    i1 = 7;
                    j1 = 10;
                    s1 = "\u76FE\u5175";
                } else
                if(menuIndex == 3)
                {
                    image1 = gameCanvas.loadImageAt("mon/mon0_5", 3);
                    image2 = gameCanvas.loadImageAt("mon/mon0_5", 4);
                    k = 8;
                    l = 35;
                    i1 = 4;
                    j1 = 14;
                    s1 = "\u5F13\u5175";
                }
                GameUtil.drawImageAligned(paramGraphics, image1, CodeTables.blockIndexC - 35 - k, CodeTables.blockIndexD + 12 - l, 0);
                GameUtil.drawImageAligned(paramGraphics, image2, CodeTables.blockIndexC - 35 - i1, CodeTables.blockIndexD + 12 - j1, 0);
                GameUtil.drawText(paramGraphics, s1, CodeTables.blockIndexC - 35, CodeTables.blockIndexD + 17, 2, 0);
                GameUtil.drawImageClipped(paramGraphics, images[19], CodeTables.blockIndexC - 60 + 58, CodeTables.blockIndexD - 8, 13, 11, 0, 0);
                // Preview of the total after confirming: troops 30 with 10 staged and column 0 at
                // 40 shows 40/40.
                GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][1] + CodeTables.saltTable[selectedCity][2] + CodeTables.saltTable[selectedCity][3] + troopDelta).append("/").append(CodeTables.saltTable[selectedCity][0]).toString(), CodeTables.blockIndexC - 60 + 58 + 18, CodeTables.blockIndexD - 8, 0, 0);
                GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 60 + 49, CodeTables.blockIndexD + 8, 68, 18, 0x19140d);
                GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[3], CodeTables.blockIndexC - 60 + 50, CodeTables.blockIndexD + 8 + 2, 9, 14, 0, 0);
                GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[3], CodeTables.blockIndexC - 60 + 49 + 58, CodeTables.blockIndexD + 8 + 2, 9, 14, 9, 0);
                // The chosen column's current value, a plus sign, then the staged amount, for
                // example 9+10.
                GameUtil.drawText(paramGraphics, (new StringBuffer()).append(CodeTables.saltTable[selectedCity][menuIndex]).append("+").append(troopDelta).toString(), CodeTables.blockIndexC - 60 + 49 + 35, CodeTables.blockIndexD + 8 + 2, 2, 0xffffff);
                // Cost at 300 per staged troop, the same rate handleKey charges.
                j = troopDelta * 300;
            }
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC + 21, CodeTables.blockIndexD - 31, 42, 11, 0x19140d);
            // Price shown divided by 100, like the money display: 4000 shows as 40, and troopDelta
            // 10 (3000) as 30.
            GameUtil.drawDigits(paramGraphics, panel.numberImages[3], j / 100, CodeTables.blockIndexC + 21 + 13 + 10, CodeTables.blockIndexD - 31 + 3, 3, 5, 0, 1);
            GameUtil.drawImageClipped(paramGraphics, panel.gameUiImages[5], CodeTables.blockIndexC + 21 + 15 + 10, CodeTables.blockIndexD - 31 + 2, 6, 7, 19, 43);
            // Button clip from gameCanvas.images[0]; the two messages below and paintSiege's
            // result panels draw the same clip.
            GameUtil.drawImageClipped(paramGraphics, gameCanvas.images[0], CodeTables.blockIndexC - 12, (CodeTables.blockIndexD + 39) - 2, 27, 14, 65, 16);
            return;
        }
        // Message 2: nothing more can be added. Fire or -7 returns to the list.
        if(menuState == 2)
        {
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 70, CodeTables.blockIndexD - 42, 140, 99, 0x19140d);
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 68, CodeTables.blockIndexD - 40, 136, 95, 0x947a59);
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 66, CodeTables.blockIndexD - 33, 132, 86, 0xddcdb9);
            GameUtil.drawText(paramGraphics, "\u5DF2\u662F\u6700\u5927\u5175\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD - 10, 2, 0);
            GameUtil.drawImageClipped(paramGraphics, gameCanvas.images[0], CodeTables.blockIndexC - 12, (CodeTables.blockIndexD + 39) - 2, 27, 14, 65, 16);
            return;
        }
        // Message 3: the cost was larger than counterA.
        if(menuState == 3)
        {
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 70, CodeTables.blockIndexD - 42, 140, 99, 0x19140d);
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 68, CodeTables.blockIndexD - 40, 136, 95, 0x947a59);
            GameUtil.drawPanel(paramGraphics, CodeTables.blockIndexC - 66, CodeTables.blockIndexD - 33, 132, 86, 0xddcdb9);
            GameUtil.drawText(paramGraphics, "\u91D1\u94B1\u4E0D\u8DB3", CodeTables.blockIndexC, CodeTables.blockIndexD - 10, 2, 0);
            GameUtil.drawImageClipped(paramGraphics, gameCanvas.images[0], CodeTables.blockIndexC - 12, (CodeTables.blockIndexD + 39) - 2, 27, 14, 65, 16);
        }
    }

    /**
     * Siege overlay for mode 4 in every menuState except 2, all about the city
     * warScreen.battle.index. It shows the notice during the countdown, the yes/no prompt, live
     * strengths during the automatic exchange, and the three result panels.
     */
    private void paintSiege(Graphics g)
    {
        if(menuState == 0)
        {
            // images[18], the graphic also used for role 3, marks the city under attack and bobs 1
            // px like the map's role markers.
            GameUtil.drawImageAligned(g, images[18], CodeTables.blockIndexC + CodeTables.entryTable[warScreen.battle.index][0], (CodeTables.blockIndexD + 15 + CodeTables.entryTable[warScreen.battle.index][1] - 19) + tick % 2 * 1, 0);
            gameCanvas.drawPanel(g, 176, 105, CodeTables.blockIndexC, CodeTables.blockIndexD - 45, false);
            // The city name comes from the same vill_ text resource paintMap loads for the header.
            GameUtil.drawText(g, (new StringBuffer()).append(gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(warScreen.battle.index).append(".txt").toString())).append("\u57CE\u5185\u53D1\u751F\u4E86").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD - 33, 2, 0xffffff);
            GameUtil.drawText(g, "\u6218\u4E89.", CodeTables.blockIndexC, CodeTables.blockIndexD - 15, 2, 0xffffff);
            int i;
            // i is the city's own troops, columns 1 to 3; when it is 0 a separate line replaces
            // the number.
            if((i = CodeTables.saltTable[warScreen.battle.index][1] + CodeTables.saltTable[warScreen.battle.index][2] + CodeTables.saltTable[warScreen.battle.index][3]) == 0)
                GameUtil.drawText(g, "\u6211\u519B\u6CA1\u6709\u5175\u529B", CodeTables.blockIndexC, CodeTables.blockIndexD + 10, 2, 0xff5e5e);
            else
                GameUtil.drawText(g, (new StringBuffer()).append("\u6211\u519B\u5175\u529B:").append(i).append("\u4E07\u540D").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD + 10, 2, 0xff5e5e);
            // Enemy strength: attackerIndex 99 takes the city's own column 0, or 10 when that is
            // 0, and any other attackerIndex takes that city's column 0. Example: 99 with column 0
            // = 0 shows 10.
            GameUtil.drawText(g, (new StringBuffer()).append("\u654C\u519B\u5175\u529B:").append(warScreen.battle.attackerIndex == 99 ? CodeTables.saltTable[warScreen.battle.index][0] != 0 ? CodeTables.saltTable[warScreen.battle.index][0] : 10 : CodeTables.saltTable[warScreen.battle.attackerIndex][0]).append("\u4E07\u540D").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD + 27, 2, 0xff5e5e);
            return;
        }
        if(menuState == 1)
        {
            int k = tick % 2 * 1;
            GameUtil.drawImageAligned(g, images[18], CodeTables.blockIndexC + CodeTables.entryTable[warScreen.battle.index][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[warScreen.battle.index][1] - 19 + k, 0);
            gameCanvas.drawPanel(g, 176, 90, CodeTables.blockIndexC, CodeTables.blockIndexD - 45, false);
            GameUtil.drawText(g, (new StringBuffer()).append(gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(warScreen.battle.index).append(".txt").toString())).append("\u57CE\u6C60\u88AB\u8FDB\u653B").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD - 38, 2, 0xffffff);
            GameUtil.drawText(g, "\u73B0\u5728\u53C2\u52A0", CodeTables.blockIndexC, CodeTables.blockIndexD - 20, 2, 0xffffff);
            GameUtil.drawText(g, "\u5B88\u57CE\u5417?", CodeTables.blockIndexC, CodeTables.blockIndexD - 2, 2, 0xffffff);
            // Highlight for the answers. menuIndex 0 puts the 52-wide bar at blockIndexC - 66,
            // centred on the first answer at - 40; menuIndex 1 moves it 80 px to + 14, centred on
            // the second at + 40.
            GameUtil.drawPanel(g, CodeTables.blockIndexC - 41 - 25 + 80 * menuIndex, CodeTables.blockIndexD + 19, 52, 20, 0xa71b1e);
            GameUtil.drawText(g, "\u662F", CodeTables.blockIndexC - 40, CodeTables.blockIndexD + 21, 2, 0xffffff);
            GameUtil.drawText(g, "\u5426", CodeTables.blockIndexC + 40, CodeTables.blockIndexD + 21, 2, 0xffffff);
            return;
        }
        if(menuState == 3)
        {
            int l = tick % 2 * 1;
            GameUtil.drawImageAligned(g, images[18], CodeTables.blockIndexC + CodeTables.entryTable[warScreen.battle.index][0], CodeTables.blockIndexD + 15 + CodeTables.entryTable[warScreen.battle.index][1] - 19 + l, 0);
            gameCanvas.drawPanel(g, 176, 90, CodeTables.blockIndexC, CodeTables.blockIndexD - 45, false);
            GameUtil.drawText(g, (new StringBuffer()).append(gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(warScreen.battle.index).append(".txt").toString())).append("\u5B88\u57CE\u7684\u72B6\u51B5").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD - 33, 2, 0xff5e5e);
            // Live counts are shown divided by 10, so 125 shows as 12.
            GameUtil.drawText(g, (new StringBuffer()).append("\u6211\u519B\u5175\u529B : ").append(warScreen.battle.baseCounts[0] / 10).append("\u4E07\u540D").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD - 10, 2, 0xffffff);
            GameUtil.drawText(g, (new StringBuffer()).append("\u654C\u519B\u5175\u529B : ").append(warScreen.battle.liveAmounts[0] / 10).append("\u4E07\u540D").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD + 10, 2, 0xffffff);
            return;
        }
        // Result panel 4. Like 5 and 6, it waits for fire in handleKey, which takes the screen
        // back to the map.
        if(menuState == 4)
        {
            gameCanvas.drawPanel(g, 176, 90, CodeTables.blockIndexC, CodeTables.blockIndexD - 45, false);
            GameUtil.drawText(g, (new StringBuffer()).append(gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(warScreen.battle.index).append(".txt").toString())).append("\u5B88\u57CE\u6218\u80DC\u5229").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD - 33, 2, 0xff5e5e);
            GameUtil.drawText(g, "\u4E3A\u4E86\u4E0B\u4E00\u6B21\u7684\u5B88\u57CE\u6218", CodeTables.blockIndexC, CodeTables.blockIndexD - 13, 2, 0xffffff);
            GameUtil.drawText(g, "\u52A0\u5F3A\u9632\u5FA1\u5175\u529B!", CodeTables.blockIndexC, CodeTables.blockIndexD + 5, 2, 0xffffff);
            GameUtil.drawImageClipped(g, gameCanvas.images[0], CodeTables.blockIndexC - 12, (CodeTables.blockIndexD + 26) - 2, 27, 14, 65, 16);
            return;
        }
        if(menuState == 5)
        {
            gameCanvas.drawPanel(g, 176, 90, CodeTables.blockIndexC, CodeTables.blockIndexD - 45, false);
            String s;
            // When the loaded name ends in one of these control characters, its last two
            // characters are cut, so a name read as "X\r\n" prints as "X".
            if((s = gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(warScreen.battle.index).append(".txt").toString())).endsWith("\n") || s.endsWith("\r") || s.endsWith("\t") || s.endsWith("\b") || s.endsWith("\f"))
                s = s.substring(0, s.length() - 2);
            GameUtil.drawText(g, (new StringBuffer()).append(s).append("\u5B88\u57CE\u6218\u5931\u8D25").toString(), CodeTables.blockIndexC, (CodeTables.blockIndexD - 33) - 5, 2, 0xff5e5e);
            GameUtil.drawText(g, "\u5728\u5B88\u57CE\u6218\u4E2D\u5931\u8D25", CodeTables.blockIndexC, (CodeTables.blockIndexD - 13) - 3, 2, 0xffffff);
            GameUtil.drawText(g, (new StringBuffer()).append(s).append("\u88AB\u593A\u53BB\u4E86\u57CE.").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD + 3, 2, 0xffffff);
            GameUtil.drawImageClipped(g, gameCanvas.images[0], CodeTables.blockIndexC - 12, (CodeTables.blockIndexD + 24) - 2, 27, 14, 65, 16);
            return;
        }
        // Panel 6 is the one setupGarrison selects when the city had no troops left.
        if(menuState == 6)
        {
            gameCanvas.drawPanel(g, 176, 90, CodeTables.blockIndexC, CodeTables.blockIndexD - 45, false);
            String s1;
            if((s1 = gameCanvas.loadText((new StringBuffer()).append("/text/vill_").append(warScreen.battle.index).append(".txt").toString())).endsWith("\n") || s1.endsWith("\r") || s1.endsWith("\t") || s1.endsWith("\b") || s1.endsWith("\f"))
                s1 = s1.substring(0, s1.length() - 2);
            GameUtil.drawText(g, (new StringBuffer()).append(s1).append("\u57CE\u6C60\u7684\u9632\u5FA1\u5175\u529B").toString(), CodeTables.blockIndexC, (CodeTables.blockIndexD - 29) - 5, 2, 0xffffff);
            GameUtil.drawText(g, (new StringBuffer()).append("\u6CA1\u6709\u4E86 ").append(s1).append("\u57CE").toString(), CodeTables.blockIndexC, (CodeTables.blockIndexD - 13) - 2, 2, 0xffffff);
            GameUtil.drawText(g, "\u88AB\u654C\u519B\u62A2\u8D70\u4E86.", CodeTables.blockIndexC, CodeTables.blockIndexD + 3, 2, 0xffffff);
            GameUtil.drawImageClipped(g, gameCanvas.images[0], CodeTables.blockIndexC - 12, CodeTables.blockIndexD + 24, 27, 14, 65, 16);
        }
    }

    /**
     * Finds whether the scenario position (flagByteP2, flagByteQ, stage) opens with an event and
     * prepares it. That is a timed panel (eventType 1) or banner (eventType 2) with phaseLimit 15,
     * or, for dialog positions, the menuScreen text. Returns true for any of these, which init and
     * the result dismissal in handleKey turn into mode 1. Positions not listed return false and
     * change nothing.
     */
    private boolean setupCityEvent()
    {
        boolean flag = false;
        // i marks dialog positions, whose text is loaded after the switch. eventType is left as it
        // is for them.
        int i = 0;
        // Positions are grouped by flagByteP2, then flagByteQ. For each banner listed here,
        // advanceScenario at the same stage applies that banner's change when it expires.
        switch(CodeTables.flagByteP2)
        {
        case 0:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                if(CodeTables.stage == 0)
                {
                    // Example: at (0,0) stage 0 the panel stays up for 16 updates, then
                    // advanceScenario loads that stage's dialog.
                    phaseLimit = 15;
                    eventType = 1;
                    flag = true;
                } else
                if(CodeTables.stage == 2 || CodeTables.stage == 6)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 1:
                if(CodeTables.stage == 0)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 2:
                if(CodeTables.stage == 0 || CodeTables.stage == 8 || CodeTables.stage == 10)
                {
                    i = 1;
                    flag = true;
                } else
                if(CodeTables.stage == 3)
                {
                    phaseLimit = 15;
                    eventType = 2;
                    flag = true;
                }
                break;

            case 3:
                if(CodeTables.stage == 0 || CodeTables.stage == 2 || CodeTables.stage == 5 || CodeTables.stage == 7)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 4:
                if(CodeTables.stage == 2 || CodeTables.stage == 7)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 5:
                if(CodeTables.stage == 0 || CodeTables.stage == 5)
                {
                    i = 1;
                    flag = true;
                } else
                if(CodeTables.stage == 2)
                {
                    phaseLimit = 15;
                    eventType = 2;
                    flag = true;
                }
                break;
            }
            break;

        case 1:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                if(CodeTables.stage == 0)
                {
                    phaseLimit = 15;
                    eventType = 1;
                    flag = true;
                } else
                if(CodeTables.stage == 5)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 1:
                if(CodeTables.stage == 0 || CodeTables.stage == 2 || CodeTables.stage == 4)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 2:
                if(CodeTables.stage == 0 || CodeTables.stage == 4)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 3:
                if(CodeTables.stage == 0 || CodeTables.stage == 6)
                {
                    i = 1;
                    flag = true;
                }
                break;
            }
            break;

        case 2:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                if(CodeTables.stage == 0)
                {
                    phaseLimit = 15;
                    eventType = 1;
                    flag = true;
                } else
                if(CodeTables.stage == 4)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 1:
                if(CodeTables.stage == 0)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 2:
                if(CodeTables.stage == 0)
                {
                    phaseLimit = 15;
                    eventType = 2;
                    flag = true;
                } else
                if(CodeTables.stage == 6 || CodeTables.stage == 8)
                {
                    i = 1;
                    flag = true;
                }
                break;
            }
            break;

        case 3:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                if(CodeTables.stage == 2 || CodeTables.stage == 5)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 1:
                if(CodeTables.stage == 0)
                {
                    phaseLimit = 15;
                    eventType = 2;
                    flag = true;
                } else
                if(CodeTables.stage == 4)
                {
                    i = 1;
                    flag = true;
                }
                break;

            case 2:
                if(CodeTables.stage == 0)
                {
                    phaseLimit = 15;
                    eventType = 2;
                    flag = true;
                } else
                if(CodeTables.stage == 2)
                {
                    i = 1;
                    flag = true;
                }
                break;
            }
            break;
        }
        if(i != 0)
        {
            // The dialog file name joins flagByteP, flagByteP2, flagByteQ and stage. With
            // flagByteP 1 at position (0,2) stage 8 it reads /text/s_1-0_2_8.txt, and
            // advanceScenario builds the same name.
            gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
        }
        return flag;
    }

    /**
     * Moves the scenario one step when a timed event expires or a dialog closes. Each branch keys
     * on (flagByteP2, flagByteQ, stage) and mostly does one of three things. It advances stage and
     * returns to the map. Or it advances stage and starts a banner that calls back here on expiry.
     * Or, at the banner's stage, it rewrites stateTable, keyTable and saltTable rows for the
     * cities cityRole marks. Positions with no branch change nothing.
     */
    private void advanceScenario()
    {
        switch(CodeTables.flagByteP2)
        {
        case 0:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                if(CodeTables.stage == 0)
                {
                    // Opening of (0,0): the timed panel (eventType 1) is followed by the dialog
                    // for the same stage. Closing that dialog (eventType 0) moves to stage 1 and
                    // enters the selected city at once through enterCity(true).
                    if(eventType == 1)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        eventType = 0;
                    } else
                    {
                        CodeTables.stage++;
                        CodeTables.initialized = false;
                        enterCity(true);
                    }
                    inputReady = true;
                    return;
                }
                // Dialog-only stages advance and hand control back to the map; many branches below
                // share this shape.
                if(CodeTables.stage == 2 || CodeTables.stage == 6)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 1:
                if(CodeTables.stage == 0)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 2:
                if(CodeTables.stage == 0)
                {
                    // Banner chain. This stage starts a banner for stage 1. When it expires, stage
                    // 1 with eventType 2 loads that stage's dialog and changes three cities;
                    // closing the dialog (eventType 0) moves to stage 2 with another banner.
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 1)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText(new StringBuffer("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        // Cities 25, 30 and 31 become owner 4 with column 0 = 10 and troops 3 + 3
                        // + 4 = 10. cityRole gives these three role 3 during this banner.
                        CodeTables.stateTable[25] = 4;
                        CodeTables.stateTable[30] = 4;
                        CodeTables.stateTable[31] = 4;
                        CodeTables.keyTable[25] = 7;
                        CodeTables.keyTable[30] = 9;
                        CodeTables.keyTable[31] = 10;
                        CodeTables.saltTable[25][0] = 10;
                        CodeTables.saltTable[25][1] = 3;
                        CodeTables.saltTable[25][2] = 3;
                        CodeTables.saltTable[25][3] = 4;
                        CodeTables.saltTable[30][0] = 10;
                        CodeTables.saltTable[30][1] = 3;
                        CodeTables.saltTable[30][2] = 3;
                        CodeTables.saltTable[30][3] = 4;
                        CodeTables.saltTable[31][0] = 10;
                        CodeTables.saltTable[31][1] = 3;
                        CodeTables.saltTable[31][2] = 3;
                        CodeTables.saltTable[31][3] = 4;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        phaseLimit = 15;
                        eventType = 2;
                        return;
                    }
                }
                if(CodeTables.stage == 2)
                {
                    // City 5 goes to owner 1 with troops 16 + 21 + 13 = 50 under column 0 = 50.
                    // The map resumes without moving stage.
                    CodeTables.stateTable[5] = 1;
                    CodeTables.keyTable[5] = 45;
                    CodeTables.saltTable[5][0] = 50;
                    CodeTables.saltTable[5][1] = 16;
                    CodeTables.saltTable[5][2] = 21;
                    CodeTables.saltTable[5][3] = 13;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 3)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText(new StringBuffer("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        // City 24 joins owner 4; canOccupy opens it only at (0,2) stage 4.
                        CodeTables.stateTable[24] = 4;
                        CodeTables.keyTable[24] = 5;
                        CodeTables.saltTable[24][0] = 10;
                        CodeTables.saltTable[24][1] = 3;
                        CodeTables.saltTable[24][2] = 4;
                        CodeTables.saltTable[24][3] = 3;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        phaseLimit = 15;
                        eventType = 2;
                        return;
                    }
                }
                if(CodeTables.stage == 4)
                {
                    // City 36 goes to owner 3, again with 50 split 16 + 21 + 13. stage stays at 4,
                    // the position at which canOccupy opens city 24.
                    CodeTables.stateTable[36] = 3;
                    CodeTables.keyTable[36] = 40;
                    CodeTables.saltTable[36][0] = 50;
                    CodeTables.saltTable[36][1] = 16;
                    CodeTables.saltTable[36][2] = 21;
                    CodeTables.saltTable[36][3] = 13;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 8)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 9)
                {
                    CodeTables.stateTable[12] = 1;
                    CodeTables.keyTable[12] = 45;
                    CodeTables.saltTable[12][0] = 50;
                    CodeTables.saltTable[12][1] = 18;
                    CodeTables.saltTable[12][2] = 14;
                    CodeTables.saltTable[12][3] = 18;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 10)
                {
                    // At stage 11, the value this leaves, cityRole gives city 23 role 1.
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 3:
                if(CodeTables.stage == 0)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 1)
                {
                    CodeTables.stateTable[32] = 3;
                    CodeTables.keyTable[32] = 38;
                    CodeTables.saltTable[32][0] = 40;
                    CodeTables.saltTable[32][1] = 9;
                    CodeTables.saltTable[32][2] = 13;
                    CodeTables.saltTable[32][3] = 18;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 2)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 5)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 6)
                {
                    CodeTables.stateTable[35] = 3;
                    CodeTables.keyTable[35] = 40;
                    CodeTables.saltTable[35][0] = 40;
                    CodeTables.saltTable[35][1] = 12;
                    CodeTables.saltTable[35][2] = 8;
                    CodeTables.saltTable[35][3] = 20;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 7)
                {
                    // Moves to the next flagByteQ at stage 0 and starts a banner at once, so the
                    // (0,4) stage 0 change arrives without a visit to the map.
                    CodeTables.flagByteQ++;
                    CodeTables.stage = 0;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                break;

            case 4:
                if(CodeTables.stage == 0)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        // Cities 9, 10 and 16 become owner 4 with 20 each. canOccupy opens 9 and
                        // 16 at (0,4) stage 3, with 9 only after 16, and 10 at stage 5.
                        CodeTables.stateTable[9] = 4;
                        CodeTables.stateTable[10] = 4;
                        CodeTables.stateTable[16] = 4;
                        CodeTables.keyTable[9] = 14;
                        CodeTables.keyTable[10] = 13;
                        CodeTables.keyTable[16] = 11;
                        CodeTables.saltTable[9][0] = 20;
                        CodeTables.saltTable[9][1] = 8;
                        CodeTables.saltTable[9][2] = 5;
                        CodeTables.saltTable[9][3] = 7;
                        CodeTables.saltTable[10][0] = 20;
                        CodeTables.saltTable[10][1] = 7;
                        CodeTables.saltTable[10][2] = 8;
                        CodeTables.saltTable[10][3] = 5;
                        CodeTables.saltTable[16][0] = 20;
                        CodeTables.saltTable[16][1] = 4;
                        CodeTables.saltTable[16][2] = 6;
                        CodeTables.saltTable[16][3] = 10;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        phaseLimit = 15;
                        eventType = 2;
                        return;
                    }
                }
                if(CodeTables.stage == 1)
                {
                    // Five cities change at once, matching the five cities cityRole marks at (0,4)
                    // stage 1.
                    CodeTables.stateTable[3] = 1;
                    CodeTables.stateTable[25] = 1;
                    CodeTables.stateTable[26] = 1;
                    CodeTables.stateTable[30] = 3;
                    CodeTables.stateTable[31] = 3;
                    CodeTables.keyTable[3] = 40;
                    CodeTables.keyTable[25] = 19;
                    CodeTables.keyTable[26] = 15;
                    CodeTables.keyTable[30] = 23;
                    CodeTables.keyTable[31] = 22;
                    CodeTables.saltTable[3][0] = 50;
                    CodeTables.saltTable[3][1] = 16;
                    CodeTables.saltTable[3][2] = 21;
                    CodeTables.saltTable[3][3] = 13;
                    CodeTables.saltTable[25][0] = 30;
                    CodeTables.saltTable[25][1] = 12;
                    CodeTables.saltTable[25][2] = 8;
                    CodeTables.saltTable[25][3] = 10;
                    CodeTables.saltTable[26][0] = 20;
                    CodeTables.saltTable[26][1] = 8;
                    CodeTables.saltTable[26][2] = 7;
                    CodeTables.saltTable[26][3] = 5;
                    CodeTables.saltTable[30][0] = 30;
                    CodeTables.saltTable[30][1] = 11;
                    CodeTables.saltTable[30][2] = 5;
                    CodeTables.saltTable[30][3] = 14;
                    CodeTables.saltTable[31][0] = 30;
                    CodeTables.saltTable[31][1] = 6;
                    CodeTables.saltTable[31][2] = 21;
                    CodeTables.saltTable[31][3] = 3;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 2 || CodeTables.stage == 7)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 5:
                if(CodeTables.stage == 0)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 1)
                {
                    // Four cities change, matching cityRole's marks for (0,5) stage 1.
                    CodeTables.stateTable[4] = 1;
                    CodeTables.stateTable[7] = 1;
                    CodeTables.stateTable[13] = 1;
                    CodeTables.stateTable[34] = 3;
                    CodeTables.keyTable[4] = 38;
                    CodeTables.keyTable[7] = 38;
                    CodeTables.keyTable[13] = 38;
                    CodeTables.keyTable[34] = 30;
                    CodeTables.saltTable[4][0] = 40;
                    CodeTables.saltTable[4][1] = 16;
                    CodeTables.saltTable[4][2] = 11;
                    CodeTables.saltTable[4][3] = 13;
                    CodeTables.saltTable[7][0] = 40;
                    CodeTables.saltTable[7][1] = 8;
                    CodeTables.saltTable[7][2] = 18;
                    CodeTables.saltTable[7][3] = 14;
                    CodeTables.saltTable[13][0] = 50;
                    CodeTables.saltTable[13][1] = 16;
                    CodeTables.saltTable[13][2] = 21;
                    CodeTables.saltTable[13][3] = 13;
                    CodeTables.saltTable[34][0] = 40;
                    CodeTables.saltTable[34][1] = 14;
                    CodeTables.saltTable[34][2] = 18;
                    CodeTables.saltTable[34][3] = 8;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 2)
                {
                    // This change branch also advances stage, so the map resumes at stage 3.
                    CodeTables.stateTable[17] = 4;
                    CodeTables.keyTable[17] = 15;
                    CodeTables.saltTable[17][0] = 20;
                    CodeTables.saltTable[17][1] = 10;
                    CodeTables.saltTable[17][2] = 3;
                    CodeTables.saltTable[17][3] = 7;
                    eventType = 0;
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 5)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;
            }
            break;

        case 1:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                // (1,0) starts like (0,2): stage 0 starts the banner, and stage 1 applies the
                // change with its dialog. Closing that dialog returns to the map at stage 2
                // instead of starting another banner.
                if(CodeTables.stage == 0)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 1)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        CodeTables.stateTable[26] = 4;
                        CodeTables.keyTable[26] = 17;
                        CodeTables.saltTable[26][0] = 20;
                        CodeTables.saltTable[26][1] = 8;
                        CodeTables.saltTable[26][2] = 7;
                        CodeTables.saltTable[26][3] = 5;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        screenMode = 0;
                        return;
                    }
                }
                if(CodeTables.stage == 5)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 1:
                // Pure dialog stages, each closing back to the map one stage further.
                if(CodeTables.stage == 0 || CodeTables.stage == 2 || CodeTables.stage == 4)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 2:
                if(CodeTables.stage == 0)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 1)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        CodeTables.stateTable[9] = 1;
                        CodeTables.stateTable[10] = 1;
                        CodeTables.stateTable[17] = 1;
                        CodeTables.keyTable[9] = 20;
                        CodeTables.keyTable[10] = 30;
                        CodeTables.keyTable[17] = 30;
                        CodeTables.saltTable[9][0] = 30;
                        CodeTables.saltTable[9][1] = 6;
                        CodeTables.saltTable[9][2] = 11;
                        CodeTables.saltTable[9][3] = 13;
                        CodeTables.saltTable[10][0] = 40;
                        CodeTables.saltTable[10][1] = 16;
                        CodeTables.saltTable[10][2] = 11;
                        CodeTables.saltTable[10][3] = 13;
                        CodeTables.saltTable[17][0] = 40;
                        CodeTables.saltTable[17][1] = 8;
                        CodeTables.saltTable[17][2] = 12;
                        CodeTables.saltTable[17][3] = 20;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        screenMode = 0;
                        return;
                    }
                }
                if(CodeTables.stage == 4)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 3:
                if(CodeTables.stage == 0)
                {
                    // Only city 26's keyTable and saltTable change here, not its owner. Its troops
                    // total 7 + 5 + 8 = 20 under column 0 = 30, leaving room for 10 more through
                    // recruiting while it is an own city.
                    CodeTables.keyTable[26] = 21;
                    CodeTables.saltTable[26][0] = 30;
                    CodeTables.saltTable[26][1] = 7;
                    CodeTables.saltTable[26][2] = 5;
                    CodeTables.saltTable[26][3] = 8;
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 6)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;
            }
            break;

        case 2:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                // (2,0) opens like (0,0), with panel then dialog, but closing the dialog returns
                // to the map at stage 1 instead of entering a city.
                if(CodeTables.stage == 0)
                {
                    if(eventType == 1)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText(new StringBuffer("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        screenMode = 0;
                        return;
                    }
                }
                // The stage 4 dialog leads to a stage 5 banner whose expiry gives cities 19 and 20
                // to owner 1.
                if(CodeTables.stage == 4)
                {
                    CodeTables.stage++;
                    phaseLimit = 15;
                    eventType = 2;
                    return;
                }
                if(CodeTables.stage == 5)
                {
                    CodeTables.stateTable[19] = 1;
                    CodeTables.stateTable[20] = 1;
                    CodeTables.keyTable[19] = 33;
                    CodeTables.keyTable[20] = 35;
                    CodeTables.saltTable[19][0] = 40;
                    CodeTables.saltTable[19][1] = 16;
                    CodeTables.saltTable[19][2] = 11;
                    CodeTables.saltTable[19][3] = 13;
                    CodeTables.saltTable[20][0] = 40;
                    CodeTables.saltTable[20][1] = 13;
                    CodeTables.saltTable[20][2] = 16;
                    CodeTables.saltTable[20][3] = 11;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                break;

            case 1:
                if(CodeTables.stage == 0)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 2:
                if(CodeTables.stage == 0)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        CodeTables.stateTable[26] = 1;
                        CodeTables.stateTable[31] = 1;
                        CodeTables.keyTable[26] = 31;
                        CodeTables.keyTable[31] = 31;
                        CodeTables.saltTable[26][0] = 40;
                        CodeTables.saltTable[26][1] = 13;
                        CodeTables.saltTable[26][2] = 11;
                        CodeTables.saltTable[26][3] = 16;
                        CodeTables.saltTable[31][0] = 40;
                        CodeTables.saltTable[31][1] = 9;
                        CodeTables.saltTable[31][2] = 7;
                        CodeTables.saltTable[31][3] = 24;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        screenMode = 0;
                        return;
                    }
                }
                if(CodeTables.stage == 6)
                {
                    // City 30 gets new values without an owner change, with troops 16 + 11 + 13 =
                    // 40.
                    CodeTables.keyTable[30] = 30;
                    CodeTables.saltTable[30][0] = 40;
                    CodeTables.saltTable[30][1] = 16;
                    CodeTables.saltTable[30][2] = 11;
                    CodeTables.saltTable[30][3] = 13;
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 8)
                {
                    // End of flagByteP2 2. The next value starts at flagByteQ 0, stage 0, with the
                    // eventType 1 panel, held for 21 updates by phaseLimit 20. When it expires,
                    // the (3,0) stage 0 branch shows the dialog, and closing that starts the stage
                    // 1 banner.
                    CodeTables.flagByteP2++;
                    CodeTables.flagByteQ = 0;
                    CodeTables.stage = 0;
                    phaseLimit = 20;
                    eventType = 1;
                    return;
                }
                break;
            }
            break;

        case 3:
            switch(CodeTables.flagByteQ)
            {
            case 0:
                // The panel reaching this branch was started by the (2,2) stage 8 step. After its
                // dialog, a banner leads to the stage 1 change of five cities.
                if(CodeTables.stage == 0)
                {
                    if(eventType == 1)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        phaseLimit = 15;
                        eventType = 2;
                        return;
                    }
                }
                if(CodeTables.stage == 1)
                {
                    CodeTables.stateTable[1] = 1;
                    CodeTables.stateTable[2] = 1;
                    CodeTables.stateTable[31] = 3;
                    CodeTables.stateTable[37] = 3;
                    CodeTables.stateTable[0] = 3;
                    CodeTables.keyTable[1] = 27;
                    CodeTables.keyTable[2] = 31;
                    CodeTables.keyTable[31] = 33;
                    CodeTables.keyTable[37] = 15;
                    CodeTables.keyTable[0] = 25;
                    CodeTables.saltTable[1][0] = 30;
                    CodeTables.saltTable[1][1] = 8;
                    CodeTables.saltTable[1][2] = 11;
                    CodeTables.saltTable[1][3] = 11;
                    CodeTables.saltTable[2][0] = 40;
                    CodeTables.saltTable[2][1] = 16;
                    CodeTables.saltTable[2][2] = 11;
                    CodeTables.saltTable[2][3] = 13;
                    CodeTables.saltTable[31][0] = 40;
                    CodeTables.saltTable[31][1] = 16;
                    CodeTables.saltTable[31][2] = 11;
                    CodeTables.saltTable[31][3] = 13;
                    CodeTables.saltTable[37][0] = 20;
                    CodeTables.saltTable[37][1] = 3;
                    CodeTables.saltTable[37][2] = 6;
                    CodeTables.saltTable[37][3] = 11;
                    CodeTables.saltTable[0][0] = 30;
                    CodeTables.saltTable[0][1] = 11;
                    CodeTables.saltTable[0][2] = 12;
                    CodeTables.saltTable[0][3] = 7;
                    eventType = 0;
                    screenMode = 0;
                    return;
                }
                if(CodeTables.stage == 2 || CodeTables.stage == 5)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 1:
                if(CodeTables.stage == 0)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        CodeTables.stateTable[8] = 1;
                        CodeTables.keyTable[8] = 27;
                        CodeTables.saltTable[8][0] = 30;
                        CodeTables.saltTable[8][1] = 7;
                        CodeTables.saltTable[8][2] = 21;
                        CodeTables.saltTable[8][3] = 2;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        screenMode = 0;
                        return;
                    }
                }
                if(CodeTables.stage == 4)
                {
                    CodeTables.stage++;
                    screenMode = 0;
                    return;
                }
                break;

            case 2:
                if(CodeTables.stage == 0)
                {
                    if(eventType == 2)
                    {
                        gameCanvas.menuScreen.setText(gameCanvas.loadText((new StringBuffer()).append("/text/s_").append(CodeTables.flagByteP).append("-").append(CodeTables.flagByteP2).append("_").append(CodeTables.flagByteQ).append("_").append(CodeTables.stage).append(".txt").toString()), false, 158, 18);
                        CodeTables.stateTable[9] = 1;
                        CodeTables.stateTable[25] = 3;
                        CodeTables.stateTable[37] = 3;
                        CodeTables.keyTable[9] = 30;
                        CodeTables.keyTable[25] = 30;
                        CodeTables.keyTable[37] = 30;
                        CodeTables.saltTable[9][0] = 40;
                        CodeTables.saltTable[9][1] = 16;
                        CodeTables.saltTable[9][2] = 12;
                        CodeTables.saltTable[9][3] = 12;
                        CodeTables.saltTable[25][0] = 40;
                        CodeTables.saltTable[25][1] = 9;
                        CodeTables.saltTable[25][2] = 15;
                        CodeTables.saltTable[25][3] = 16;
                        CodeTables.saltTable[37][0] = 40;
                        CodeTables.saltTable[37][1] = 16;
                        CodeTables.saltTable[37][2] = 11;
                        CodeTables.saltTable[37][3] = 13;
                        eventType = 0;
                        return;
                    } else
                    {
                        CodeTables.stage++;
                        screenMode = 0;
                        return;
                    }
                }
                if(CodeTables.stage == 2)
                {
                    // flagByteP2 becomes 4. No switch in this screen has a case for it, so
                    // setupCityEvent, cityRole and this method find nothing there, and canOccupy
                    // applies its flagByteP2 > 3 rules.
                    CodeTables.flagByteP2++;
                    CodeTables.flagByteQ = 0;
                    CodeTables.stage = 0;
                    screenMode = 0;
                    return;
                }
                break;
            }
            break;
        }
    }

    /**
     * Marker role of city i at the current position; paintMap draws it as images[15 + role]. 0
     * means none, 1 or 2 mark particular cities at particular stages, and 3 marks, while a banner
     * (eventType 2) is up, the cities the matching advanceScenario branch rewrites. Checked branch
     * by branch, each role-3 list names exactly the cities that branch writes, so the two must be
     * edited together.
     */
    private int cityRole(int i)
    {
        int j = 0;
        switch(CodeTables.flagByteP2)
        {
        case 0:
            if(CodeTables.flagByteQ == 0 && i == 23)
            {
                if(CodeTables.stage == 1)
                    j = 1;
                else
                if(CodeTables.stage == 7)
                    j = 2;
            } else
            if(CodeTables.flagByteQ == 1 && i == 14)
            {
                if(CodeTables.stage == 1)
                    j = 1;
                else
                if(CodeTables.stage == 4)
                    j = 2;
            } else
            if(CodeTables.flagByteQ == 2)
            {
                if(eventType == 2 && ((i == 25 || i == 30 || i == 31) && CodeTables.stage == 1 || i == 5 && CodeTables.stage == 2 || i == 24 && CodeTables.stage == 3 || i == 36 && CodeTables.stage == 4 || i == 12 && CodeTables.stage == 9))
                    j = 3;
                else
                if(i == 15)
                {
                    if(CodeTables.stage == 2)
                        j = 1;
                    else
                    if(CodeTables.stage == 9)
                        j = 2;
                } else
                if(i == 23 && CodeTables.stage == 11)
                    j = 1;
            } else
            if(CodeTables.flagByteQ == 3)
            {
                if(eventType == 2 && (i == 32 && CodeTables.stage == 1 || i == 35 && CodeTables.stage == 6))
                    j = 3;
                else
                if(i == 24)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 6)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 4)
            {
                if(eventType == 2 && ((i == 9 || i == 10 || i == 16) && CodeTables.stage == 0 || (i == 3 || i == 25 || i == 26 || i == 30 || i == 31) && CodeTables.stage == 1))
                    j = 3;
                else
                if(i == 23)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 8)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 5)
            {
                if(eventType == 2 && ((i == 4 || i == 7 || i == 13 || i == 34) && CodeTables.stage == 1 || i == 17 && CodeTables.stage == 2))
                    j = 3;
                else
                if(i == 10)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 6)
                        j = 2;
                }
            }
            break;

        case 1:
            if(CodeTables.flagByteQ == 0)
            {
                if(eventType == 2 && i == 26 && CodeTables.stage == 1)
                    j = 3;
                else
                if(i == 17)
                {
                    if(CodeTables.stage == 2)
                        j = 1;
                    else
                    if(CodeTables.stage == 6)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 1)
            {
                if(i == 16)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 5)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 2)
            {
                if(eventType == 2 && (i == 9 || i == 10 || i == 17) && CodeTables.stage == 1)
                    j = 3;
                else
                if(i == 14)
                {
                    if(CodeTables.stage == 2)
                        j = 1;
                    else
                    if(CodeTables.stage == 5)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 3 && i == 24)
            {
                if(CodeTables.stage == 1)
                    j = 1;
                else
                if(CodeTables.stage == 7)
                    j = 2;
            }
            break;

        case 2:
            if(CodeTables.flagByteQ == 0)
            {
                if(eventType == 2 && (i == 19 || i == 20) && CodeTables.stage == 5)
                    j = 3;
                else
                if(i == 23)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 5)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 1)
            {
                if(i == 23 && CodeTables.stage == 1)
                    j = 1;
            } else
            if(CodeTables.flagByteQ == 2)
                if(eventType == 2 && (i == 26 || i == 31) && CodeTables.stage == 0)
                    j = 3;
                else
                if(i == 25)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 7)
                        j = 2;
                }
            break;

        case 3:
            if(CodeTables.flagByteQ == 0)
            {
                if(eventType == 2 && (i == 0 || i == 1 || i == 2 || i == 31 || i == 37) && CodeTables.stage == 1)
                    j = 3;
                else
                if(i == 33)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 6)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 1)
            {
                if(eventType == 2 && i == 8 && CodeTables.stage == 0)
                    j = 3;
                else
                if(i == 9)
                {
                    if(CodeTables.stage == 1)
                        j = 1;
                    else
                    if(CodeTables.stage == 5)
                        j = 2;
                }
            } else
            if(CodeTables.flagByteQ == 2)
            {
                if(eventType == 2 && (i == 9 || i == 25 || i == 37) && CodeTables.stage == 0)
                    j = 3;
                else
                if(i == 23 && CodeTables.stage == 1)
                    j = 1;
            }
            break;

        }
        return j;
    }

    /**
     * Records the move and switches the canvas to state 4. The previous city goes to flagByteT and
     * selectedCity to flagByteS, which onReset later reads back. flag true only sets flagByteU to
     * 0. flag false sets flagByteU to 1, gameCanvas.tick to 1, and flagByteV and flagByteW from
     * the table below. Every caller shown clears CodeTables.initialized first.
     */
    private void enterCity(boolean flag)
    {
        CodeTables.flagByteT = CodeTables.flagByteS;
        CodeTables.flagByteS = selectedCity;
        if(flag)
        {
            CodeTables.flagByteU = 0;
        } else
        {
            gameCanvas.tick = 1;
            CodeTables.flagByteU = 1;
            byte abyte0[];
            // Column 1 of shiftTable is used as a 1-based index into this 20-entry table, so its
            // values must lie from 1 to 20.
            CodeTables.flagByteV = CodeTables.flagByteW = (abyte0 = new byte[] {
                5, 5, 4, 5, 4, 5, 5, 5, 4, 4, 
                4, 5, 4, 4, 5, 5, 4, 5, 5, 5
            })[CodeTables.shiftTable[CodeTables.flagByteS][1] - 1];
        }
        gameCanvas.changeState((short)4);
    }

    /**
     * True when any of the four neighbours in entryTable columns 2 to 5, the same ones the
     * direction keys follow, has owner 2.
     */
    private static boolean bordersOwnCity(byte byte0)
    {
        for(int i = 0; i < 4; i++)
            if(CodeTables.stateTable[CodeTables.entryTable[byte0][2 + i]] == 2)
                return true;

        return false;
    }

    /**
     * Whether the selected city may be entered for battle at the current position, judged by its
     * owner. For owners 1 and 3 while flagByteP2 is 3 or less, some cities are always closed and
     * others open only at set positions. Above 3, all are open except city 11 (owner 1) or 22
     * (owner 3) while its owner still holds another city. Listed owner 4 cities open only at their
     * positions, and all other cases return true.
     */
    private static boolean canOccupy(byte byte0)
    {
        boolean flag = true;
        int i = 0;
        if(CodeTables.stateTable[byte0] == 1)
        {
            if(CodeTables.flagByteP2 > 3)
            {
                if(byte0 == 11)
                {
                    for(int j = 0; j < CodeTables.stateTable.length; j++)
                        if(CodeTables.stateTable[j] == 1)
                        {
                            i++;
                            // Counting stops at the second match. Example: owner 1 holding cities
                            // 4 and 11 returns false, while holding only 11 returns true.
                            if(i > 1)
                                return false;
                        }

                }
            } else
            if(byte0 == 6 || byte0 == 11 || byte0 == 18)
                flag = false;
            else
            if(byte0 == 9)
            {
                // City 9 is closed only at flagByteP2 1, flagByteQ 2, and even there not at stage
                // 3.
                if(CodeTables.flagByteP2 == 1 && CodeTables.flagByteQ == 2 && CodeTables.stage != 3)
                    flag = false;
            } else
            if(byte0 == 26)
            {
                if(CodeTables.flagByteP2 != 1 || CodeTables.flagByteQ != 3 || CodeTables.stage != 2)
                    flag = false;
            } else
            if(byte0 == 8)
            {
                // By precedence this reads: closed during flagByteP2 3 unless flagByteQ is 1 and
                // stage is 2 or 3. So (3,1) stage 2 is open and (3,0) is closed at every stage.
                if(CodeTables.flagByteP2 == 3 && (CodeTables.flagByteQ != 1 || CodeTables.stage != 2 && CodeTables.stage != 3))
                    flag = false;
            } else
            if(byte0 == 1)
            {
                if(CodeTables.flagByteP2 == 3 && (CodeTables.flagByteQ != 1 || CodeTables.stage != 2 && CodeTables.stage != 3))
                    flag = false;
            }
        } else
        if(CodeTables.stateTable[byte0] == 3)
        {
            if(CodeTables.flagByteP2 > 3)
            {
                if(byte0 == 22)
                {
                    for(int k = 0; k < CodeTables.stateTable.length; k++)
                        if(CodeTables.stateTable[k] == 3)
                        {
                            i++;
                            if(i > 1)
                                return false;
                        }

                }
            } else
            if(byte0 == 21 || byte0 == 22 || byte0 == 27 || byte0 == 28)
                flag = false;
            else
            if(byte0 == 31)
            {
                // Cities 31 and 30 each open at a single position: (2,0) stage 2 and (2,2) stage
                // 2.
                if(CodeTables.flagByteP2 != 2 || CodeTables.flagByteQ != 0 || CodeTables.stage != 2)
                    flag = false;
            } else
            if(byte0 == 30)
            {
                if(CodeTables.flagByteP2 != 2 || CodeTables.flagByteQ != 2 || CodeTables.stage != 2)
                    flag = false;
            } else
            if(byte0 == 37)
            {
                // Cities 37 and 0 are closed during (3,0) except at stages 3 and 4, and open at
                // every other position.
                if(CodeTables.flagByteP2 == 3 && CodeTables.flagByteQ == 0 && CodeTables.stage != 3 && CodeTables.stage != 4)
                    flag = false;
            } else
            if(byte0 == 0)
                if(CodeTables.flagByteP2 == 3 && CodeTables.flagByteQ == 0 && CodeTables.stage != 3 && CodeTables.stage != 4)
                    flag = false;
        } else
        if(CodeTables.stateTable[byte0] == 4)
            if(byte0 == 24)
            {
                if(CodeTables.flagByteP2 != 0 || CodeTables.flagByteQ != 2 || CodeTables.stage != 4)
                    flag = false;
            } else
            if(byte0 == 25 || byte0 == 30 || byte0 == 31)
            {
                if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 3 && CodeTables.stage == 3)
                {
                    // Cities 25, 30 and 31 open only at (0,3) stage 3, and 31 waits until neither
                    // 25 nor 30 is still owner 4. Example: with 25 taken but 30 still owner 4, 31
                    // stays closed.
                    if(byte0 == 31 && (CodeTables.stateTable[25] == 4 || CodeTables.stateTable[30] == 4))
                        flag = false;
                } else
                {
                    flag = false;
                }
            } else
            if(byte0 == 9 || byte0 == 16)
            {
                if(CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 4 && CodeTables.stage == 3)
                {
                    // City 9 waits for city 16 to leave owner 4.
                    if(byte0 == 9 && CodeTables.stateTable[16] == 4)
                        flag = false;
                } else
                {
                    flag = false;
                }
            } else
            if(byte0 == 10 && (CodeTables.flagByteP2 != 0 || CodeTables.flagByteQ != 4 || CodeTables.stage != 5))
                flag = false;
        return flag;
    }

    /**
     * Prepares a battle with byte0 as the source city and byte1 as the target. Nothing changes
     * unless the target has no troops; then the target is emptied and taken over, and menuState 6
     * is set so paintSiege shows panel 6. With source 99 the city goes to owner 0 with
     * CodeTables.neutralKey. Otherwise it takes the source's owner, key and column 0 with a fresh
     * random troop split.
     */
    private void setupGarrison(byte byte0, byte byte1)
    {
        if(CodeTables.saltTable[byte1][1] + CodeTables.saltTable[byte1][2] + CodeTables.saltTable[byte1][3] == 0)
        {
            // All four columns are zeroed first; the source-99 path writes nothing back, so the
            // city stays at zero.
            CodeTables.saltTable[byte1][0] = 0;
            CodeTables.saltTable[byte1][1] = 0;
            CodeTables.saltTable[byte1][2] = 0;
            CodeTables.saltTable[byte1][3] = 0;
            if(byte0 == 99)
            {
                CodeTables.stateTable[byte1] = 0;
                CodeTables.keyTable[byte1] = CodeTables.neutralKey;
            } else
            {
                CodeTables.stateTable[byte1] = CodeTables.stateTable[byte0];
                CodeTables.keyTable[byte1] = CodeTables.keyTable[byte0];
                CodeTables.saltTable[byte1][0] = CodeTables.saltTable[byte0][0];
                // Split example for column 0 = 30, with randomBelow returning 7 and then 11:
                // column 1 = 2 + 7 = 9, column 2 = 11, column 3 = 30 - 9 - 11 = 10.
                // Column 3 always makes the sum equal column 0.
                CodeTables.saltTable[byte1][1] = (byte)(2 + GameUtil.randomBelow(CodeTables.saltTable[byte1][0] / 2));
                CodeTables.saltTable[byte1][2] = (byte)GameUtil.randomBelow(CodeTables.saltTable[byte1][0] - CodeTables.saltTable[byte1][1]);
                CodeTables.saltTable[byte1][3] = (byte)(CodeTables.saltTable[byte1][0] - CodeTables.saltTable[byte1][1] - CodeTables.saltTable[byte1][2]);
            }
            // If the emptied city is the one recorded in flagByteT as the previous city, that
            // record becomes city 23.
            if(CodeTables.flagByteT == byte1)
                CodeTables.flagByteT = 23;
            menuState = 6;
        }
    }
}
