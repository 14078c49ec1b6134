/*
 * Runs the campaign map screen: a tile map the player walks, fights and talks on, plus the
 * dialogue, menu, minimap, mission and city-defence windows drawn over it. The static state field
 * picks the mode. b() advances it once per frame, a(Graphics) paints the same mode, a(int) and c()
 * handle key press and release, and needRepaint gates input between transitions. State 1 loads a
 * scene over four updates (loadMap, loadUnits, loadLayers, finishLoading) and then picks the next
 * state; onLeave, onPause, onResume and onShow wrap the same four steps. Story progress, player
 * position and inventory live in static GameConstants fields: they decide the map, NPCs and
 * dialogue files, and advanceStory and updateMovement rewrite them. After a() releases the images
 * and arrays, nothing here may run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all mutable values are public fields. Many branches read and write shared GameConstants
 * progress bytes, so a change here also changes what other screens see through those statics.
 */
public final class CampaignScreen extends Screen {

    /**
     * Owning canvas. It supplies resource loading (images, bytes, text), the shared dialogue box
     * textBoxRef, window drawing, and the changeState calls that leave this screen.
     */
    public GameCanvas canvas;
    /**
     * Player object. Its action, frame, timer and flag fields (attacking, healing, levelUpEffect,
     * returning) are reset and read throughout. Action 6 with frame up to 13 switches drawMap to
     * its full-screen flash branch and pauses the unit updates in state 0.
     */
    public Player2 battle;
    /**
     * Named opponent, created by loadUnits only in field 5. loadMap and a() release it, and the
     * fade-in of state 3 releases it unless one of five listed progress tuples is current.
     */
    public Hero dialog;
    /**
     * Enemy units. loadMap creates them for the tutorial, and loadUnits for fields other than 6
     * and 7; in field 5 they are skipped when commanderName holds one particular name. It stays
     * null in towns and the home.
     */
    public UnitManager mapLayer;
    /**
     * Created in the constructor and kept until a(). It supplies uiImages, gameUiImages and
     * itemImages to the painter, runs the panel of state 2, and provides useItem and consumeItem
     * for item keys.
     */
    public UiPanel textBox;
    /**
     * Store for shop NPCs 9..12, built by talkToNpc. State 4 hands over to state 5 only while
     * nextMode is 5; otherwise it drops this reference.
     */
    public StorePanel storeView;
    /**
     * City-defence simulation, built when the player declines or cannot join in state 11. Each
     * update of subState 3 runs one exchange until a side's first count reaches 0, and closing the
     * event clears it.
     */
    public Troop battleSim;
    /**
     * Created when the left choice is confirmed in subState 2 of state 6, which then sends command
     * 10.
     */
    public PacketSender packetSender;

    // ---- state bits ----
    public boolean needRepaint;
    /**
     * True during a scripted walk in state 3. Each update scrolls half a tile in facing without
     * collision checks, and updateGuide turns the player and clears this flag at the goal.
     */
    public boolean guideActive;
    /**
     * Level-up request, set by grantChapterReward when experience reaches counterH. State 0
     * consumes it once battle.action is 0 and no menu request is pending.
     */
    public boolean mapDataDirty;
    /**
     * Checked first in the post-move block of state 0. With flagByteB 0 it opens state 6;
     * otherwise it resets the player's action and sets battle.healing, which blinks an outline and
     * pauses unit updates.
     */
    public boolean menuRequested;
    /**
     * Shows the top banner in states 0 and 7. With no notice it clears at frameCounter 15; with a
     * notice pending it lasts until the 30-update tick, which clears the notice too.
     */
    public boolean resultShowing;
    /**
     * Flipped on every paint of state 8, so the minimap exits and the player marker blink at the
     * paint rate.
     */
    public boolean cursorBlink;

    /**
     * Set to 4 by story transitions and by placeSceneNpcs when a field commander is placed. A
     * non-zero value lets checkScriptTrigger test its field-4 boxes, and phase 2 of state 3 places
     * sprite code 23 + zone, which is 27 when zone is 4.
     */
    public int zone;
    /**
     * Field layout id taken from mixTable when a commander is placed. Values 1..3 choose the
     * commander's cell, the trigger boxes in checkScriptTrigger and the walk goal in updateGuide.
     */
    public int subZone;
    /**
     * Item id awarded by the mission result. 0 means no item, so nothing is drawn or added.
     */
    public int selectedItem;
    /**
     * Step inside state 3: 0 idle or walking, 1 dialogue shown and waiting for keys, 2 fade to
     * black, 3 fade in from black, 4 tutorial highlight, 5 run advanceStory on the next update.
     */
    public int phase;
    /**
     * Update count for timed steps: the fades, the highlights and the delays of states 6 and 11.
     * Each step resets it to 0 when it finishes.
     */
    public int phaseTimer;
    /**
     * Opponent name handed to Hero in loadUnits. An empty string makes loadUnits pick one from
     * progress, and advanceStory clears it after each duel.
     */
    public String commanderName = "";
    /**
     * Mode to enter after the current text or load. 5 opens the store when state 4 ends, and 10
     * shows the mission result after state 1; state 4 treats any value other than 5 as a return to
     * state 0.
     */
    public int nextMode;
    /**
     * Step inside states 3 (tutorial steps 0..6), 6, 7 and 11; each of those states gives its
     * values a different meaning.
     */
    public int subState;
    /**
     * Highlighted choice, 0 or 1, in the two-choice windows of states 6 and 11.
     */
    public int menuIndex;
    /**
     * Running update count. State 0 ticks when it passes 30, state 7 wraps it after 30, and
     * drawMap uses its parity and its value modulo 4 for bobbing and flicker.
     */
    public int frameCounter;
    /**
     * Static, so every instance and other classes share it. Values: 0 map, 1 loading, 2 panel, 3
     * scripted scene and dialogue, 4 NPC text, 5 store, 6 game over menu, 7 tutorial combat, 8
     * minimap, 9 briefing, 10 result, 11 city defence, 12 map only with no input.
     */
    public static int state;
    /**
     * When 1, state 7 (and state 0 outside towns and the home) draws a blinking three-image marker
     * near the top right. Tutorial combat sets it after its first goal.
     */
    public int battleFlag;

    // [0] = notice kind, [1] = notice value
    public short[] notice = new short[2];

    /**
     * Kills counted on this map. They are flushed into GameConstants.totalKills when a route ends,
     * when the route is left backwards, or when the result is confirmed.
     */
    public int killCount;
    /**
     * Kills not yet credited; they move into killCount when killDelay reaches 5.
     */
    public int pendingKills;
    /**
     * A non-zero value starts a countdown that increments each update. At 5, pendingKills moves
     * into killCount, so a delay started at 1 lands four updates later.
     */
    public byte killDelay;
    /**
     * Picks the start pair in the town start tables: 0 the first pair, 1 the second. loadMap reads
     * it in load step 1, and town loads reset it to 0 in loadUnits, step 2, so a non-zero value
     * lasts for one load.
     */
    public byte entranceIndex;
    /**
     * Pixel offsets added to every tile and sprite position that drawMap computes.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * Vertical pixel position of the view's centre row: (roundCountB - 42) / 2, e.g. 139 for a
     * height of 320.
     */
    public int viewHeight = 0;

    /**
     * Size of the current map in tiles, set by loadMap. layerA and layerB are 50 rows by 40
     * columns, so a map can be at most 40 wide and 50 tall.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Visible tiles: 2 * half + 1, one centre tile plus the half on each side.
     */
    public byte viewCols;
    public byte viewRows;
    /**
     * Tiles from the centre to each edge, rounded up from the half-screen pixel size divided by
     * 16.
     */
    public byte halfCols;
    public byte halfRows;

    // ---- movement / viewport ----
    public int moveX;
    public int moveY;
    /**
     * Half-tile scroll of the whole map, 8 px per unit. It is set on odd animation frames when the
     * viewport moves and cleared when the step commits.
     */
    public int stepX;
    public int stepY;
    /**
     * Half-tile shift of the player sprite, used instead of stepX/stepY while the viewport is
     * pinned at a map edge.
     */
    public int stepOfsX;
    public int stepOfsY;
    /**
     * Map tile shown at the top-left of the viewport.
     */
    public short viewTileX;
    public short viewTileY;
    /**
     * Tiles the player stands away from the screen centre when the viewport cannot scroll further.
     * Negative means left or up; the range is limited to halfCols - 1 and halfRows - 1.
     */
    public short viewOffsetX;
    public short viewOffsetY;
    /**
     * 0 down (+1 row), 1 up, 2 left, 3 right.
     */
    public byte facing;
    /**
     * Direction of the latest key. updateMovement copies it into facing at the next tile boundary,
     * so a turn pressed during a step waits for that step to finish.
     */
    public byte nextFacing;
    /**
     * Cycles 0..3. Odd values draw a half step and even values commit a whole tile, so one tile
     * takes two updates.
     */
    public byte animFrame;
    /**
     * While true, state 0/7 updates run updateMovement instead of battle.update. It is cleared at
     * a tile boundary once the key has been released.
     */
    public boolean autoMove;
    /**
     * True while a direction key is held; c() clears it on release.
     */
    public boolean moveRequested;
    /**
     * Double-tap window opened by a direction key. Pressing the same direction again before
     * flashTimer passes 3 starts action 1 instead of another step.
     */
    public boolean flashActive;
    /**
     * Counts updates since the window opened; at 4 the window closes.
     */
    public int flashTimer;

    // ---- map layers and images ----
    public byte[][] layerA = new byte[50][40];
    /**
     * Ground layer, indexed [row][col]; non-zero values index tileImages[0].
     */
    public byte[][] layerB = new byte[50][40];
    /**
     * Five drop slots, each [type, col, row, value]; type 0 marks a free slot.
     */
    public short[][] dropSlots = new short[5][4];
    /**
     * [0] holds ground images indexed by layerB values and [1] object and NPC images indexed by
     * layerA values; 127 entries cover codes 0..126.
     */
    public Image[][] tileImages = new Image[2][127];
    /**
     * Effect sprites 0..19; the level-up sparkle in a(Graphics) uses entries 3 and 4.
     */
    public Image[] effectImages = new Image[20];
    /**
     * Quest marker icons; getNpcType results 1..3 select entries 0..2.
     */
    public Image[] statIcons = new Image[3];
    /**
     * Loaded in onReset and released by a().
     */
    public Image[] actionIcons = new Image[5];
    /**
     * The two halves of the large sprite drawn for layerA codes 24..27: [0] body, [1] head, each
     * with its own offset.
     */
    public Image[] playerImages = new Image[2];

    /**
     * Step counter for state 1: 1..4 run one loader each, and 5 picks the next state and resets it
     * to 0.
     */
    public byte actionStep;
    /**
     * NPC id of the current story dialogue. startStoryEvent and checkScriptTrigger set it, and
     * phase 5 hands it to advanceStory.
     */
    public int pendingTarget;

    public CampaignScreen(GameCanvas canvas) {
        byte[][] unusedStartTable = {{6, 2, 36, 47}, {38, 10, 10, 2}, {1, 43, 20, 2}, {3, 47, 34, 2}, {36, 2, 35, 47}};
        actionStep = 0;
        pendingTarget = 0;
        this.canvas = canvas;
        canvas.stateStep++;
        // Sets the progress byte that startStoryEvent puts into every story file name; finishing
        // the tutorial sets it back to 0.
        GameConstants.flagByteP = 1;
        // E.g. roundCountB 320 gives (320 - 42) / 2 = 139.
        viewHeight = (GameConstants.roundCountB - 42) / 2;
        // The player and the UI panel exist before init() or any load step, because the update and
        // paint code dereferences both without checks.
        battle = new Player2(this, canvas);
        textBox = new UiPanel(this, canvas);
        // Ceiling of blockIndexC / 16, e.g. 120 gives 8 (7.5 rounded up), so the view reaches the
        // screen edge in 16-px tiles.
        halfCols = GameConstants.blockIndexC % 16 != 0 ? (byte) (GameConstants.blockIndexC / 16 + 1) : (byte) (GameConstants.blockIndexC / 16);
        // Same rounding for rows: a viewHeight of 139 gives 9.
        halfRows = viewHeight % 16 != 0 ? (byte) (viewHeight / 16 + 1) : (byte) (viewHeight / 16);
        canvas.stateStep++;
        // E.g. halfCols 8 and halfRows 9 give a 17 by 19 tile view.
        viewCols = (byte) (halfCols * 2 + 1);
        viewRows = (byte) (halfRows * 2 + 1);
    }

    public final void init() {
        // Picks the first mode. Before the tutorial is done (flagByteM 0) it opens the first
        // tutorial page behind a fade-in. The checks below match exact progress tuples that resume
        // inside a scripted scene.
        if (GameConstants.flagByteM == 0) {
            phase = 3;
            canvas.textBoxRef.setText(canvas.loadText("/text/tuto_0.txt"), false, 158, 18);
            state = 3;
            GameCanvas.resources.playForScene("war_back0");
            return;
        }
        // Resume point in field 7. flagByteU must be set before startStoryEvent, whose flagByteS
        // 23 / flagByteU 7 branch selects stage 11 for this tuple.
        if (GameConstants.flagByteS == 23 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2
                && GameConstants.flagByteR == 11) {
            phase = 3;
            GameConstants.flagByteU = 7;
            startStoryEvent(0);
            state = 3;
            GameCanvas.resources.playForScene("town_back0");
            return;
        }
        // Resume point in the duel field. zone, commanderName and flagByteU 5 are set first, so
        // startStoryEvent's field-5 branch for city 26 shows stage 2.
        if (GameConstants.flagByteS == 26 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3
                && GameConstants.flagByteR == 2) {
            phase = 3;
            zone = 4;
            commanderName = "夏侯渊";
            GameConstants.flagByteU = 5;
            startStoryEvent(0);
            state = 3;
            GameCanvas.resources.playForScene("war_back0");
            return;
        }
        // A pending mission (waitCounter 1, cleared again by onReset) shows the briefing in state
        // 9 instead of the map.
        if (canvas.waitCounter == 1) {
            setupMissionTargets();
            state = 9;
            return;
        }
        // Plain arrival: map mode with the banner showing, and town music only in towns and the
        // home.
        state = 0;
        if (GameConstants.flagByteU == 0 || GameConstants.flagByteU == 6) {
            GameCanvas.resources.playForScene("town_back0");
        }
        resultShowing = true;
    }

    /**
     * Together with onPause, onResume and onShow this runs the four loader steps of state 1. Run
     * them in that order: loadMap clears the layers and images, loadLayers refills the layers, and
     * finishLoading writes NPCs into layerA, which a later loadLayers would overwrite.
     */
    public final void onLeave() {
        loadMap();
    }

    public final void onPause() {
        loadUnits();
    }

    public final void onResume() {
        loadLayers();
    }

    public final void onShow() {
        finishLoading();
    }

    public final void onHide() {}

    public final void onDraw() {}

    public final void onCreate() {}

    public final void onDestroy() {}

    public final void onUpdate() {}

    public final void onFocus() {}

    public final void onBlur() {}

    public final void onKeyDown() {}

    public final void onKeyUp() {}

    public final void onPointerDown() {}

    public final void onPointerUp() {}

    public final void onPointerMove() {}

    public final void onTimer() {}

    public final void onSave() {}

    public final void onReset() {
        canvas.stateStep++;
        // Clears the mission-briefing request that init checks.
        canvas.waitCounter = 0;
        canvas.stateStep++;
        // With rewardFlag 1, loadMap skipped placing the player, so the saved position is restored
        // here. resetView zeroes shortValueJ/K first, but both arguments are evaluated before the
        // call, so the saved values survive.
        if (canvas.rewardFlag == 1) {
            canvas.rewardFlag = 0;
            resetView(GameConstants.shortValueJ, GameConstants.shortValueK);
        }
        // Loads the effect, marker and action icons. The index ranges 0..19, 0..2 and 0..4 match
        // the array lengths 20, 3 and 5.
        canvas.loadImageRange(effectImages, "char/effect", 0, 19, null);
        canvas.loadImageRange(statIcons, "ui/q", 0, 2, null);
        canvas.loadImageRange(actionIcons, "ui/net_use", 0, 4, null);
        canvas.stateStep++;
        // Opens the input gate once the icons exist.
        needRepaint = true;
    }

    public final void a() {
        // Releases everything this screen holds: sub-objects, then images, then the arrays
        // themselves. It must be the last call on the screen, because update, paint and key code
        // use most of these fields without null checks.
        if (dialog != null) {
            dialog.releaseImages();
            dialog = null;
        }
        if (mapLayer != null) {
            mapLayer.release();
            mapLayer = null;
        }
        if (battle != null) {
            battle.unload();
            battle = null;
        }
        if (textBox != null) {
            textBox.releaseImages();
            textBox = null;
        }
        if (storeView != null) {
            storeView = null;
        }

        // Images go back to the canvas before the arrays are nulled, so releaseImages still sees
        // every entry.
        GameCanvas.releaseImages(playerImages);
        GameCanvas.releaseImages(actionIcons);
        GameCanvas.releaseImages(statIcons);
        GameCanvas.releaseImages(effectImages);

        for (int i = 0; i < tileImages.length; i++) {
            GameCanvas.releaseImages(tileImages[i]);
        }

        // Arrays are zeroed before they are dropped; loadMap uses the same helpers to reset them
        // between maps.
        GameUtil.zeroShorts2D(dropSlots);
        GameUtil.zeroBytes2D(layerB);
        GameUtil.zeroBytes2D(layerA);

        effectImages = null;
        statIcons = null;
        actionIcons = null;
        playerImages = null;
        tileImages = null;
        dropSlots = null;
        layerA = null;
        layerB = null;
    }

    // ============================================================
    //  Per-frame update, driven by the current state
    // ============================================================
    public final void b() {
        // One update per frame for the current state. Most branches return right after changing
        // state, so the new state starts on the next update.
        switch (state) {
            case 0:
                // Counts updates; the tick below runs once the count passes 30, i.e. every 31
                // updates.
                frameCounter++;
                // A banner without a notice hides after 15 updates. One with a notice stays until
                // the tick, which clears the notice as well.
                if (resultShowing && notice[0] == 0 && frameCounter == 15) {
                    resultShowing = false;
                } else if (frameCounter > 30) {
                    // Tick: each of the four blockTable timers drops by 1 and never goes below 0.
                    if (GameConstants.blockTable[0] > 0) GameConstants.blockTable[0]--;
                    if (GameConstants.blockTable[1] > 0) GameConstants.blockTable[1]--;
                    if (GameConstants.blockTable[2] > 0) GameConstants.blockTable[2]--;
                    if (GameConstants.blockTable[3] > 0) GameConstants.blockTable[3]--;
                    // Regeneration per tick, capped at the maxima: counterE gains maskTable[9] + 3
                    // and counterC gains maskTable[8] * 2. E.g. maskTable[9] = 2 adds 5.
                    GameConstants.counterE += GameConstants.maskTable[9] + 3;
                    if (GameConstants.counterE > GameConstants.counterI) GameConstants.counterE = GameConstants.counterI;
                    GameConstants.counterC += GameConstants.maskTable[8] * 2;
                    if (GameConstants.counterC > GameConstants.counterG) GameConstants.counterC = GameConstants.counterG;
                    // towns and the hero's home regenerate faster
                    if (GameConstants.flagByteU == 0 || GameConstants.flagByteU == 6) {
                        GameConstants.counterE += 10;
                        if (GameConstants.counterE > GameConstants.counterI) GameConstants.counterE = GameConstants.counterI;
                        // Towns and the home add flagByteO * 16 to counterC, e.g. 160 at flagByteO
                        // 10, after the extra 10 for counterE.
                        GameConstants.counterC += GameConstants.flagByteO * 16;
                        if (GameConstants.counterC > GameConstants.counterG) GameConstants.counterC = GameConstants.counterG;
                    }
                    resultShowing = false;
                    notice[1] = 0;
                    notice[0] = 0;
                    frameCounter = 0;

                    // City defence may interrupt the map. Outside field 5, with no canvas action
                    // pending, effects ready and pickTarget succeeding, it enters state 11 at
                    // subState 0, which then reads canvas.targetIndex and skillTarget.
                    if (GameConstants.flagByteU != 5 && !canvas.actionPending
                            && canvas.effects.isReady()
                            && canvas.pickTarget()) {
                        subState = 0;
                        phaseTimer = 0;
                        state = 11;
                        return;
                    }
                }

                // Closes the double-tap window four updates after the last direction key.
                if (flashActive) {
                    flashTimer++;
                    if (flashTimer > 3) {
                        flashTimer = 0;
                        flashActive = false;
                    }
                }

                // A scripted walk starts. Input is gated, the player's action set is reloaded for
                // the current flagByteK, half steps are cleared, and state 3 walks the player with
                // guideActive and autoMove set.
                if (checkScriptTrigger()) {
                    needRepaint = false;
                    phase = 0;
                    // flagByteK 0 loads detail_<i>_1.dat with idleFrames, and 1 loads
                    // detail_<i>_2.dat with idleFramesAlt; any other value keeps the current set.
                    // The same block recurs wherever the player is reset to idle.
                    if (GameConstants.flagByteK == 0) {
                        battle.actionFrames = battle.idleFrames;
                        for (int i = 0; i < battle.actionDetails.length; i++) {
                            battle.actionDetails[i] = canvas.loadBytes("/act_data/detail_" + i + "_1.dat");
                        }
                    } else if (GameConstants.flagByteK == 1) {
                        battle.actionFrames = battle.idleFramesAlt;
                        for (int i = 0; i < battle.actionDetails.length; i++) {
                            battle.actionDetails[i] = canvas.loadBytes("/act_data/detail_" + i + "_2.dat");
                        }
                    }
                    battle.frame = 0;
                    battle.action = 0;
                    battle.attacking = false;
                    battle.attackPressed = false;
                    stepX = 0;
                    stepY = 0;
                    stepOfsX = 0;
                    stepOfsY = 0;
                    guideActive = true;
                    autoMove = true;
                    state = 3;
                    return;
                }

                // Walking and fighting exclude each other: while autoMove is set only
                // updateMovement runs and battle.update waits.
                if (autoMove) {
                    updateMovement();
                } else {
                    battle.update();
                }

                if (menuRequested) {
                    // flagByteB 0 opens the game over menu (state 6). Otherwise the player stays
                    // on the map with the action reset and battle.healing set, which later pauses
                    // the opponent and unit updates below.
                    if (GameConstants.flagByteB == 0) {
                        needRepaint = false;
                        menuRequested = false;
                        state = 6;
                    } else {
                        needRepaint = false;
                        menuRequested = false;
                        if (GameConstants.flagByteK == 0) {
                            battle.actionFrames = battle.idleFrames;
                            for (int i = 0; i < battle.actionDetails.length; i++) {
                                battle.actionDetails[i] = canvas.loadBytes("/act_data/detail_" + i + "_1.dat");
                            }
                        } else if (GameConstants.flagByteK == 1) {
                            battle.actionFrames = battle.idleFramesAlt;
                            for (int i = 0; i < battle.actionDetails.length; i++) {
                                battle.actionDetails[i] = canvas.loadBytes("/act_data/detail_" + i + "_2.dat");
                            }
                        }
                        battle.frame = 0;
                        battle.timer = 0;
                        battle.action = 0;
                        battle.attacking = false;
                        battle.attackPressed = false;
                        battle.healing = true;
                    }
                } else if (mapDataDirty && battle.action == 0) {
                    // level up
                    mapDataDirty = false;
                    needRepaint = false;
                    // Level cap: flagByteO and flagByteO2 rise together only below 50. At 50 the
                    // refill and the effect still run without a gain.
                    if (GameConstants.flagByteO < 50) {
                        GameConstants.flagByteO++;
                        GameConstants.flagByteO2++;
                    }
                    // Derived stats are rebuilt before the refill, so counterC and counterE copy
                    // whatever maxima initDerivedStats leaves in counterG and counterI.
                    canvas.initDerivedStats();
                    GameConstants.counterC = GameConstants.counterG;
                    GameConstants.counterE = GameConstants.counterI;
                    stepX = 0;
                    stepY = 0;
                    stepOfsX = 0;
                    stepOfsY = 0;
                    battle.frame = 0;
                    battle.timer = 0;
                    battle.attacking = false;
                    battle.attackPressed = false;
                    battle.levelUpEffect = true;
                    // The level-up sound plays only outside towns and the home.
                    if (GameConstants.flagByteU != 0 && GameConstants.flagByteU != 6) {
                        GameCanvas.resources.playForScene("levelup");
                    }
                } else if (layerA != null
                        && layerA[GameConstants.shortValueK][GameConstants.shortValueJ] >= 6
                        && layerA[GameConstants.shortValueK][GameConstants.shortValueJ] <= 8) {
                    // The cell under the player holds a drop code 6..8. pickUpDrop collects it,
                    // and the banner shows the notice until the next tick. If the bag is full, the
                    // drop stays and this runs again on every update while the player stands
                    // there, each time restarting frameCounter.
                    pickUpDrop();
                    frameCounter = 0;
                    resultShowing = true;
                }

                // Opponent and unit updates pause during the first 13 frames of action 6 and while
                // the level-up or healing effect runs. State 7 checks only the action 6 part.
                if (dialog != null
                        && (battle.action != 6 || battle.frame >= 13)
                        && !battle.levelUpEffect && !battle.healing) {
                    dialog.returnToMap();
                }
                if (mapLayer != null
                        && (battle.action != 6 || battle.frame >= 13)
                        && !battle.levelUpEffect && !battle.healing) {
                    mapLayer.updateUnits();
                }

                // Counts only after something sets killDelay non-zero. At 5 the kills are credited
                // and this update ends early.
                if (killDelay > 0) {
                    killDelay++;
                    if (killDelay == 5) {
                        killCount += pendingKills;
                        pendingKills = 0;
                        killDelay = 0;
                        return;
                    }
                }
                break;

            // ---- staged scene loading ----
            case 1:
                // One loader per update, so drawLoading paints between the heavy steps: 1 map and
                // tiles, 2 NPC images and units, 3 layer data, 4 scene NPCs.
                actionStep++;
                switch (actionStep) {
                    case 1:
                        loadMap();
                        return;
                    case 2:
                        loadUnits();
                        return;
                    case 3:
                        loadLayers();
                        return;
                    case 4:
                        finishLoading();
                        return;
                    // Step 5. Three arrival tuples open a story scene at once, but only if
                    // startStoryEvent(0) also finds text. Otherwise a mission result queued in
                    // nextMode 10 is shown; otherwise the map.
                    case 5:
                        actionStep = 0;
                        if ((GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 2
                                || GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 5
                                || GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 3)
                                && startStoryEvent(0)) {
                            facing = 1;
                            phase = 3;
                            state = 3;
                            GameCanvas.resources.playForScene("war_back0");
                        } else if (nextMode == 10) {
                            state = 10;
                            nextMode = 0;
                        } else {
                            state = 0;
                        }
                        // Runs after the branch above, so in a town or the home the town music
                        // request follows war_back0.
                        if (GameConstants.flagByteU == 0 || GameConstants.flagByteU == 6) {
                            GameCanvas.resources.playForScene("town_back0");
                        }
                        // The banner restarts and input reopens for the new scene.
                        frameCounter = 0;
                        resultShowing = true;
                        needRepaint = true;
                        break;
                    default:
                        break;
                }
                return;

            case 2:
                // The panel runs its own update while state 2 is open.
                textBox.update();
                return;

            // ---- scripted sequences and dialogue ----
            case 3:
                // Scripted walk. animFrame cycles 0..3, and scroll moves half a tile per update in
                // facing without canMove checks, so only the map edges stop it. Even frames clear
                // the half-step offsets once the tile commits.
                if (guideActive) {
                    animFrame++;
                    if (animFrame == 4) animFrame = 0;
                    scroll(facing, animFrame);
                    if (animFrame % 2 == 0) {
                        stepX = 0;
                        stepY = 0;
                        stepOfsX = 0;
                        stepOfsY = 0;
                    }
                    // updateGuide may turn the player, or end the walk and open the dialogue.
                    updateGuide();
                    return;
                }

                // Fade to black. The paint draws six bands 6 * phaseTimer px tall, fully black at
                // 10, and the scene change runs on the eleventh update.
                if (phase == 2) {
                    phaseTimer++;
                    if (phaseTimer > 10) {
                        phaseTimer = 0;
                        // Tutorial: subState 5 moves on to page 5 after the second fight, and
                        // subState 6 ends the tutorial. Other subStates restart the fade timer and
                        // stay in phase 2.
                        if (GameConstants.flagByteM == 0) {
                            if (subState == 5) {
                                canvas.textBoxRef.setText(canvas.loadText("/text/tuto_5.txt"), false, 158, 18);
                                // Puts the player back at (15,12), reloads the idle action set and
                                // fades in to the next tutorial page.
                                resetView(15, 12);
                                if (GameConstants.flagByteK == 0) {
                                    battle.actionFrames = battle.idleFrames;
                                    for (int i = 0; i < battle.actionDetails.length; i++) {
                                        battle.actionDetails[i] = canvas.loadBytes("/act_data/detail_" + i + "_1.dat");
                                    }
                                } else if (GameConstants.flagByteK == 1) {
                                    battle.actionFrames = battle.idleFramesAlt;
                                    for (int i = 0; i < battle.actionDetails.length; i++) {
                                        battle.actionDetails[i] = canvas.loadBytes("/act_data/detail_" + i + "_2.dat");
                                    }
                                }
                                battle.frame = 0;
                                battle.action = 0;
                                battle.attacking = false;
                                battle.attackPressed = false;
                                facing = 1;
                                phase = 3;
                                GameCanvas.resources.playForScene("war_back1");
                                return;
                            }
                            if (subState == 6) {
                                // tutorial finished
                                subState = 0;
                                // Marks the tutorial done, zeroes the progress byte used in story
                                // file names and the action set, refills counterE, then leaves
                                // through changeState(3).
                                GameConstants.flagByteM = 1;
                                GameConstants.flagByteP = 0;
                                GameConstants.flagByteK = 0;
                                GameConstants.counterE = GameConstants.counterI;
                                canvas.reloadResources();
                                canvas.changeState((short) 3);
                                return;
                            }
                            break;
                        }

                        // Outside the tutorial, startStoryEvent(0) supplies the next scene's text.
                        // When none matches, a face-off is staged: the player at (14,12) facing
                        // up, sprite 23 + zone at row 9 column 14, and the chapter-4 attack text
                        // or the default atk_0_1.
                        if (!startStoryEvent(0)) {
                            resetView(14, 12);
                            layerA[9][14] = (byte) (23 + zone);
                            playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                            playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                            facing = 1;
                            if (!showNpcAttackText(1)) {
                                canvas.textBoxRef.setText(canvas.loadText("/text/atk_0_1.txt"), false, 158, 18);
                            }
                        }
                        phase = 3;
                        return;
                    }
                    break;
                }

                // Fade in: the bands shrink by 6 px per update. When it is done, the opponent is
                // released unless one of five progress tuples keeps it, and phase 1 shows the text
                // and reopens input.
                if (phase == 3) {
                    phaseTimer++;
                    if (phaseTimer > 10) {
                        phaseTimer = 0;
                        if ((GameConstants.flagByteS != 14 || GameConstants.flagByteP2 != 0
                                || GameConstants.flagByteQ != 1 || GameConstants.flagByteR != 2)
                                && (GameConstants.flagByteS != 24 || GameConstants.flagByteP2 != 0
                                || GameConstants.flagByteQ != 2 || GameConstants.flagByteR != 5)
                                && (GameConstants.flagByteS != 26 || GameConstants.flagByteP2 != 1
                                || GameConstants.flagByteQ != 3 || GameConstants.flagByteR != 2 && GameConstants.flagByteR != 3)
                                && (GameConstants.flagByteS != 30 || GameConstants.flagByteP2 != 2
                                || GameConstants.flagByteQ != 2 || GameConstants.flagByteR != 3)
                                && (GameConstants.flagByteS != 30 || GameConstants.flagByteP2 != 2
                                || GameConstants.flagByteQ != 2 || GameConstants.flagByteR != 4)
                                && dialog != null) {
                            dialog.releaseImages();
                            dialog = null;
                        }
                        phase = 1;
                        needRepaint = true;
                        return;
                    }
                    break;
                }

                // Tutorial highlight. It blinks one screen area for 16 updates, then shows the
                // page for subStates 2..4; subState 4 also switches to battle music.
                if (phase == 4) {
                    phaseTimer++;
                    frameCounter++;
                    if (phaseTimer > 15) {
                        phaseTimer = 0;
                        if (GameConstants.flagByteM == 0) {
                            if (subState == 2) {
                                canvas.textBoxRef.setText(canvas.loadText("/text/tuto_2.txt"), false, 158, 18);
                                phase = 1;
                                needRepaint = true;
                                return;
                            }
                            if (subState == 3) {
                                canvas.textBoxRef.setText(canvas.loadText("/text/tuto_3.txt"), false, 158, 18);
                                phase = 1;
                                needRepaint = true;
                                return;
                            }
                            if (subState == 4) {
                                GameCanvas.resources.playForScene("war_back0");
                                canvas.textBoxRef.setText(canvas.loadText("/text/tuto_4.txt"), false, 158, 18);
                                phase = 1;
                                needRepaint = true;
                                return;
                            }
                        }
                    }
                    break;
                }

                // phase is reset before advanceStory, because some of its branches set phase 2 to
                // start the next fade.
                if (phase == 5) {
                    phase = 0;
                    advanceStory(pendingTarget);
                    needRepaint = true;
                    return;
                }
                break;

            case 5:
                // The store runs its own update while state 5 is open.
                storeView.update();
                return;

            // ---- game over menu ----
            case 6:
                // Fade to black over 11 updates, then the two-choice menu (subState 1).
                if (subState == 0) {
                    phaseTimer++;
                    if (phaseTimer > 10) {
                        phaseTimer = 0;
                        subState = 1;
                        needRepaint = true;
                        return;
                    }
                    break;
                }
                // subState 3 is reached by confirming the left choice of subState 2. It refills
                // counterC, counterE and counterF to their maxima, sets flagByteB 2, reloads
                // resources, then fades back in.
                if (subState == 3) {
                    GameConstants.counterC = GameConstants.counterG;
                    GameConstants.counterE = GameConstants.counterI;
                    GameConstants.counterF = GameConstants.counterJ;
                    GameConstants.flagByteB = 2;
                    canvas.reloadResources();
                    subState = 4;
                    return;
                }
                // Fade in over 11 updates, then back to the map with menuIndex 0.
                if (subState == 4) {
                    phaseTimer++;
                    if (phaseTimer > 10) {
                        phaseTimer = 0;
                        subState = 0;
                        menuIndex = 0;
                        state = 0;
                        needRepaint = true;
                        return;
                    }
                }
                break;

            // ---- tutorial combat ----
            case 7:
                // Tutorial combat: like state 0 but without the tick, script triggers, menus,
                // pickups or the opponent. frameCounter only wraps here, for the blink effects.
                frameCounter++;
                if (frameCounter > 30) frameCounter = 0;
                if (flashActive) {
                    flashTimer++;
                    if (flashTimer > 3) {
                        flashTimer = 0;
                        flashActive = false;
                    }
                }
                if (autoMove) {
                    updateMovement();
                } else {
                    battle.update();
                }

                // Units keep updating during the level-up and healing effects here; only the first
                // 13 frames of action 6 pause them.
                if (mapLayer != null && (battle.action != 6 || battle.frame >= 13)) {
                    mapLayer.updateUnits();
                }

                if (killDelay > 0) {
                    killDelay++;
                    if (killDelay == 5) {
                        killCount += pendingKills;
                        pendingKills = 0;
                        killDelay = 0;
                    }
                }

                // Goal checks read killCount, which lags the kills by the killDelay countdown.
                // subState 4 needs 2 kills, then sets the marker, counterF 100 and the highlight
                // phase. subState 5 needs 6 kills, then fades out.
                if (subState == 4 && killCount > 1) {
                    needRepaint = false;
                    battleFlag = 1;
                    GameConstants.counterF = 100;
                    phase = 4;
                    state = 3;
                    return;
                }
                if (subState == 5 && killCount > 5) {
                    needRepaint = false;
                    phase = 2;
                    state = 3;
                    return;
                }
                break;

            // ---- city defence ----
            case 11:
                // After 21 updates, a city whose three defender counts sum to 0 falls at once
                // (subState 2). Otherwise the player is asked to join (subState 1).
                if (subState == 0) {
                    phaseTimer++;
                    if (phaseTimer > 20) {
                        phaseTimer = 0;
                        if (GameConstants.saltTable[canvas.targetIndex][1] + GameConstants.saltTable[canvas.targetIndex][2]
                                + GameConstants.saltTable[canvas.targetIndex][3] == 0) {
                            // The fallen city's row is cleared. With skillTarget 99 its state
                            // drops to 0 and keyTable takes the player's flagByteO; otherwise it
                            // copies the attacking city's state, keyTable entry and strength.
                            GameConstants.saltTable[canvas.targetIndex][0] = 0;
                            GameConstants.saltTable[canvas.targetIndex][1] = 0;
                            GameConstants.saltTable[canvas.targetIndex][2] = 0;
                            GameConstants.saltTable[canvas.targetIndex][3] = 0;
                            if (canvas.skillTarget == 99) {
                                GameConstants.stateTable[canvas.targetIndex] = 0;
                                GameConstants.keyTable[canvas.targetIndex] = GameConstants.flagByteO;
                            } else {
                                GameConstants.stateTable[canvas.targetIndex] = GameConstants.stateTable[canvas.skillTarget];
                                GameConstants.keyTable[canvas.targetIndex] = GameConstants.keyTable[canvas.skillTarget];
                                GameConstants.saltTable[canvas.targetIndex][0] = GameConstants.saltTable[canvas.skillTarget][0];
                                // Splits the copied strength s into three counts that sum to s:
                                // [1] = 2 + randomBelow(s / 2), [2] = randomBelow(s - [1]), and
                                // [3] the rest. E.g. s 10 with rolls 2 and 3 gives 4, 3 and 3.
                                GameConstants.saltTable[canvas.targetIndex][1] = (byte) (2 + GameUtil.randomBelow(GameConstants.saltTable[canvas.targetIndex][0] / 2));
                                GameConstants.saltTable[canvas.targetIndex][2] = (byte) GameUtil.randomBelow(GameConstants.saltTable[canvas.targetIndex][0] - GameConstants.saltTable[canvas.targetIndex][1]);
                                GameConstants.saltTable[canvas.targetIndex][3] = (byte) (GameConstants.saltTable[canvas.targetIndex][0] - GameConstants.saltTable[canvas.targetIndex][1] - GameConstants.saltTable[canvas.targetIndex][2]);
                            }
                            // A flagByteT that points at the fallen city moves to 23.
                            if (GameConstants.flagByteT == canvas.targetIndex) {
                                GameConstants.flagByteT = 23;
                            }
                            subState = 2;
                            return;
                        }
                        subState = 1;
                        return;
                    }
                    break;
                }

                // One exchange per update, alternating sides with tag: tag 0 resolves baseCounts
                // against liveAmounts, tag 1 the reverse. maxAmount is the larger of the two
                // amount entries compared at primary + 1 and secondary + 1, and is passed on to
                // applyTrade.
                if (subState == 3) {
                    int unusedResult = 0;
                    if (battleSim.tag == 0) {
                        int maxAmount;
                        if (battleSim.baseAmounts[battleSim.primary + 1] >= battleSim.amounts[battleSim.secondary + 1]) {
                            maxAmount = battleSim.baseAmounts[battleSim.primary + 1];
                        } else {
                            maxAmount = battleSim.amounts[battleSim.secondary + 1];
                        }
                        battleSim.resolve(battleSim.baseCounts, battleSim.liveAmounts);
                        battleSim.applyTrade(maxAmount, battleSim.baseCounts, battleSim.liveAmounts);
                        battleSim.tag = 1;
                    } else {
                        int maxAmount;
                        if (battleSim.baseAmounts[battleSim.secondary + 1] >= battleSim.amounts[battleSim.primary + 1]) {
                            maxAmount = battleSim.baseAmounts[battleSim.secondary + 1];
                        } else {
                            maxAmount = battleSim.amounts[battleSim.primary + 1];
                        }
                        battleSim.resolve(battleSim.liveAmounts, battleSim.baseCounts);
                        battleSim.applyTrade(maxAmount, battleSim.liveAmounts, battleSim.baseCounts);
                        battleSim.tag = 0;
                    }
                    // The fight continues while both first counts are non-zero; they are painted
                    // divided by 10. Then commit() decides: 0 leads to subState 5, 1 to subState
                    // 6, and any other value leaves subState 3 so commit is called again on the
                    // next update.
                    if (battleSim.baseCounts[0] != 0 && battleSim.liveAmounts[0] != 0) {
                        break;
                    }
                    int result;
                    if ((result = battleSim.commit()) == 0) {
                        subState = 5;
                        return;
                    }
                    if (result == 1) {
                        subState = 6;
                    }
                }
                break;

            // State 12 does nothing per update; its paint shows only the map, and its keys are
            // ignored.
            case 12:
                return;

            default:
                break;
        }
    }

    // ============================================================
    //  Paint, driven by the current state
    // ============================================================
    public final void a(Graphics graphics) {
        // Paints the current state. Every branch except loading starts with drawMap, so the
        // windows sit over the current map.
        switch (state) {
            case 0:
            case 7:
                drawMap(graphics);
                // Banner first, then overlays. The level-up, healing and returning effects each
                // return early, so at most one of them shows per frame, in that priority.
                if (resultShowing) {
                    drawBanner(graphics);
                }

                // The marker shows in tutorial combat and in fields. frameCounter % 3 gives a
                // three-frame blink: steady, first image shifted down 1 px, then hidden.
                if (battleFlag == 1 && (state == 7 || GameConstants.flagByteU != 0 && GameConstants.flagByteU != 6)) {
                    int blink;
                    if ((blink = frameCounter % 3) == 0) {
                        GameUtil.drawImageAligned(graphics, textBox.uiImages[15], GameConstants.roundCountA - 47 + 5, 31, 0);
                        GameUtil.drawImageAligned(graphics, textBox.uiImages[16], GameConstants.roundCountA - 47 + 4, 51, 0);
                        GameUtil.drawImageAligned(graphics, textBox.uiImages[17], GameConstants.roundCountA - 47 + 23, 36, 0);
                    } else if (blink == 1) {
                        GameUtil.drawImageAligned(graphics, textBox.uiImages[15], GameConstants.roundCountA - 47 + 5, 31 + blink, 0);
                        GameUtil.drawImageAligned(graphics, textBox.uiImages[16], GameConstants.roundCountA - 47 + 4, 51, 0);
                        GameUtil.drawImageAligned(graphics, textBox.uiImages[17], GameConstants.roundCountA - 47 + 23, 36, 0);
                    }
                }

                // Level-up column: a white bar 4 * timer px wide, centred on the player, from the
                // top of the screen down to the player's feet. Three sparkle layouts rotate with
                // timer % 3, and uiImages[18] rises 3 px per tick. The player's x is blockIndexC +
                // viewOffsetX * 16 + stepOfsX * 8, e.g. 32 px left of centre at viewOffsetX -2.
                if (battle.levelUpEffect) {
                    graphics.setColor(16777215);
                    graphics.fillRect(
                            GameConstants.blockIndexC + viewOffsetX * 16 + stepOfsX * 8 - 2 * battle.timer,
                            0,
                            4 * battle.timer,
                            viewHeight + 8 + viewOffsetY * 16 + stepOfsY * 8);
                    if (battle.timer % 3 == 0) {
                        GameUtil.drawImageAligned(graphics, effectImages[3],
                                GameConstants.blockIndexC - 13 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 23 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                        GameUtil.drawImageAligned(graphics, effectImages[4],
                                GameConstants.blockIndexC + 2 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 17 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                        GameUtil.drawImageAligned(graphics, effectImages[3],
                                GameConstants.blockIndexC + 1 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 41 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                    } else if (battle.timer % 3 == 1) {
                        GameUtil.drawImageAligned(graphics, effectImages[3],
                                GameConstants.blockIndexC - 13 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 43 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                        GameUtil.drawImageAligned(graphics, effectImages[4],
                                GameConstants.blockIndexC - 16 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 19 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                        GameUtil.drawImageAligned(graphics, effectImages[3],
                                GameConstants.blockIndexC + 2 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 31 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                    } else if (battle.timer % 3 == 2) {
                        GameUtil.drawImageAligned(graphics, effectImages[3],
                                GameConstants.blockIndexC - 15 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 35 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                        GameUtil.drawImageAligned(graphics, effectImages[3],
                                GameConstants.blockIndexC - 9 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 21 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                        GameUtil.drawImageAligned(graphics, effectImages[4],
                                GameConstants.blockIndexC + 4 + viewOffsetX * 16 + stepOfsX * 8,
                                viewHeight - 28 + 8 + viewOffsetY * 16 + stepOfsY * 8, 0);
                    }
                    GameUtil.drawImageAligned(graphics, textBox.uiImages[18],
                            GameConstants.blockIndexC + viewOffsetX * 16 + stepOfsX * 8,
                            viewHeight - 17 - battle.timer * 3 + 8 + viewOffsetY * 16 + stepOfsY * 8, 2);
                    return;
                }

                // Healing: a doubled outline around a bar 43..175 px wide near the bottom,
                // switching between two colours each frame.
                if (battle.healing) {
                    graphics.setColor(frameCounter % 2 == 0 ? 16777215 : 3727393);
                    graphics.drawRect(44, GameConstants.roundCountB - 32, 130, 12);
                    graphics.drawRect(43, GameConstants.roundCountB - 32 + 1, 132, 10);
                    return;
                }

                // Returning: the same white column shrinking from 40 px by 4 px per timer tick,
                // gone at tick 10.
                if (battle.returning) {
                    graphics.setColor(16777215);
                    graphics.fillRect(
                            GameConstants.blockIndexC + viewOffsetX * 16 + stepOfsX * 8 - (20 - 2 * battle.timer),
                            0,
                            40 - 4 * battle.timer,
                            viewHeight + 8 + viewOffsetY * 16 + stepOfsY * 8);
                    return;
                }
                break;

            case 1:
                drawLoading(graphics);
                return;

            // Panel mode: the map underneath, then the panel's own paint.
            case 2:
                drawMap(graphics);
                textBox.paintPanel(graphics);
                return;

            case 3:
                drawMap(graphics);
                // Dialogue window. Painting it reopens input, so each key press in state 3 waits
                // for one painted frame.
                if (phase == 1) {
                    canvas.drawWindow(graphics, GameConstants.roundCountA, 65, GameConstants.blockIndexC,
                            GameConstants.roundCountB - 65, true);
                    canvas.textBoxRef.draw(graphics, 12, GameConstants.roundCountB - 57 - 19, 16777215);
                    needRepaint = true;
                    return;
                }
                // Closing bars: six 60-px bands at y 0, 60, ..., 300, each 6 * phaseTimer tall, so
                // the screen is black from phaseTimer 10 on.
                if (phase == 2) {
                    graphics.setColor(0);
                    for (int i = 0; i < 6; i++) {
                        graphics.fillRect(0, i * 60, GameConstants.roundCountA, 6 * phaseTimer);
                    }
                    return;
                }
                // Opening bars: each 60 - 6 * phaseTimer tall, gone at 10.
                if (phase == 3) {
                    graphics.setColor(0);
                    for (int i = 0; i < 6; i++) {
                        graphics.fillRect(0, i * 60, GameConstants.roundCountA, 60 - 6 * phaseTimer);
                    }
                    return;
                }
                if (phase == 4 && GameConstants.flagByteM == 0) {
                    // tutorial highlight frames
                    if (subState == 2) {
                        // Tutorial highlights blink on phaseTimer parity: subState 2 boxes the
                        // bottom left, 3 the bottom right, 4 a bar near the bottom.
                        graphics.setColor(phaseTimer % 2 == 0 ? 16777215 : 3727393);
                        graphics.drawRect(1, GameConstants.roundCountB - 43, 45, 43);
                        graphics.drawRect(0, GameConstants.roundCountB - 43 + 1, 47, 41);
                        return;
                    }
                    if (subState == 3) {
                        graphics.setColor(phaseTimer % 2 == 0 ? 16777215 : 3727393);
                        graphics.drawRect(173, GameConstants.roundCountB - 28, 66, 26);
                        graphics.drawRect(172, GameConstants.roundCountB - 28 + 1, 68, 24);
                        return;
                    }
                    if (subState == 4) {
                        graphics.setColor(phaseTimer % 2 == 0 ? 16777215 : 3727393);
                        graphics.drawRect(44, GameConstants.roundCountB - 17, 91, 12);
                        graphics.drawRect(43, GameConstants.roundCountB - 17 + 1, 93, 10);
                        return;
                    }
                }
                break;

            // State 4 draws the NPC text window and reopens input on every frame.
            case 4:
                drawMap(graphics);
                canvas.drawWindow(graphics, GameConstants.roundCountA, 65, GameConstants.blockIndexC,
                        GameConstants.roundCountB - 65, true);
                canvas.textBoxRef.draw(graphics, 12, GameConstants.roundCountB - 57 - 19, 16777215);
                needRepaint = true;
                return;

            case 5:
                drawMap(graphics);
                storeView.paint(graphics);
                return;

            case 6:
                drawMap(graphics);
                // subStates 0 and 4 are the closing and opening bars over five bands, 1 the menu
                // with the highlight moved 20 px per index, 8 and 2 two-choice confirmations whose
                // highlight moves 80 px, 3 a wait message, and 5..7 notices with an icon.
                if (subState == 0) {
                    graphics.setColor(0);
                    for (int i = 0; i < 5; i++) {
                        graphics.fillRect(0, i * 60, GameConstants.roundCountA, 6 * phaseTimer);
                    }
                    return;
                }
                if (subState == 1) {
                    canvas.drawWindow(graphics, 176, 80, GameConstants.blockIndexC, GameConstants.blockIndexD - 40, false);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 70,
                            GameConstants.blockIndexD - 17 + menuIndex * 20, 140, 22, 10951454);
                    GameUtil.drawText(graphics, "回到主菜单", GameConstants.blockIndexC - 50,
                            GameConstants.blockIndexD - 15, 0, 16777215);
                    GameUtil.drawText(graphics, "重新开始", GameConstants.blockIndexC - 50,
                            GameConstants.blockIndexD + 5, 0, 16777215);
                    return;
                }
                if (subState == 8) {
                    canvas.drawWindow(graphics, 176, 84, GameConstants.blockIndexC, GameConstants.blockIndexD - 40 - 4, false);
                    GameUtil.drawText(graphics, "要回到主菜单吗？", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 35 + 1 - 4, 2, 16777215);
                    GameUtil.drawText(graphics, "没有储存的", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 20, 2, 16777215);
                    GameUtil.drawText(graphics, "数据会被删除.", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 5 + 3, 2, 16777215);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 40 - 25 + 80 * menuIndex,
                            GameConstants.blockIndexD + 14 + 3, 50, 19, 10951454);
                    GameUtil.drawText(graphics, "是", GameConstants.blockIndexC - 40,
                            GameConstants.blockIndexD + 15 + 3, 2, 16777215);
                    GameUtil.drawText(graphics, "否", GameConstants.blockIndexC + 40,
                            GameConstants.blockIndexD + 15 + 3, 2, 16777215);
                    return;
                }
                if (subState == 2) {
                    canvas.drawWindow(graphics, 176, 80, GameConstants.blockIndexC, GameConstants.blockIndexD - 40, false);
                    GameUtil.drawText(graphics, "确定要重新", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 35 + 3, 2, 16777215);
                    GameUtil.drawText(graphics, "开始吗?", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 20 + 3, 2, 16777215);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 40 - 25 + 80 * menuIndex,
                            GameConstants.blockIndexD + 14 + 3, 50, 19, 10951454);
                    GameUtil.drawText(graphics, "是", GameConstants.blockIndexC - 40,
                            GameConstants.blockIndexD + 15 + 3, 2, 16777215);
                    GameUtil.drawText(graphics, "否", GameConstants.blockIndexC + 40,
                            GameConstants.blockIndexD + 15 + 3, 2, 16777215);
                    return;
                }
                if (subState == 3) {
                    canvas.drawWindow(graphics, 176, 80, GameConstants.blockIndexC, GameConstants.blockIndexD - 40, false);
                    GameUtil.drawText(graphics, "复活中....", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 10, 2, 16777215);
                    return;
                }
                if (subState == 4) {
                    graphics.setColor(0);
                    for (int i = 0; i < 5; i++) {
                        graphics.fillRect(0, i * 60, GameConstants.roundCountA, 60 - 6 * phaseTimer);
                    }
                    return;
                }
                if (subState == 5) {
                    canvas.drawWindow(graphics, 176, 80, GameConstants.blockIndexC, GameConstants.blockIndexD - 40, false);
                    GameUtil.drawText(graphics, "超过了", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 25, 2, 16777215);
                    GameUtil.drawText(graphics, "每日购买限制.", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 5, 2, 16777215);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 10,
                            GameConstants.blockIndexD + 14, 21, 17, 1643533);
                    GameUtil.drawImageClipped(graphics, textBox.gameUiImages[5],
                            GameConstants.blockIndexC - 8, GameConstants.blockIndexD + 15, 17, 11, 19, 22);
                    return;
                }
                if (subState == 6) {
                    canvas.drawWindow(graphics, 176, 80, GameConstants.blockIndexC, GameConstants.blockIndexD - 40, false);
                    GameUtil.drawText(graphics, "超过了", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 25, 2, 16777215);
                    GameUtil.drawText(graphics, "每月购买限制.", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 5, 2, 16777215);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 10,
                            GameConstants.blockIndexD + 14, 21, 17, 1643533);
                    GameUtil.drawImageClipped(graphics, textBox.gameUiImages[5],
                            GameConstants.blockIndexC - 8, GameConstants.blockIndexD + 15, 17, 11, 19, 22);
                    return;
                }
                if (subState == 7) {
                    canvas.drawWindow(graphics, 176, 80, GameConstants.blockIndexC, GameConstants.blockIndexD - 40, false);
                    GameUtil.drawText(graphics, "网络接收", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 25, 2, 16777215);
                    GameUtil.drawText(graphics, "不好.", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 5, 2, 16777215);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 10,
                            GameConstants.blockIndexD + 14, 21, 17, 1643533);
                    GameUtil.drawImageClipped(graphics, textBox.gameUiImages[5],
                            GameConstants.blockIndexC - 8, GameConstants.blockIndexD + 15, 17, 11, 19, 22);
                    return;
                }
                break;

            case 8:
                drawMap(graphics);
                drawMiniMap(graphics);
                // Minimap mode; cursorBlink flips on every paint.
                cursorBlink = !cursorBlink;
                return;

            // ---- mission briefing ----
            case 9: {
                // The five-entry name array is indexed by the two chosen soldier kinds.
                String[] soldierNames = {"普通兵", "弓兵", "盾兵", "斧头兵", "矛兵"};
                drawMap(graphics);
                canvas.drawCenteredWindow(graphics, 176, 172, GameConstants.blockIndexD);
                GameUtil.drawText(graphics, "任务奖励", GameConstants.blockIndexC,
                        GameConstants.blockIndexD - 70 - 6, 2, 16747008);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 75,
                        GameConstants.blockIndexD - 56, 150, 112, 12562847);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 74,
                        GameConstants.blockIndexD - 55, 148, 110, 6839888);
                // The briefing keeps its indices in range while painting: the two kinds index the
                // five-name array, and flagByteS is capped at 38 before it indexes keyTable. These
                // writes change GameConstants from inside paint.
                if (GameConstants.flagByteU2 > 4) GameConstants.flagByteU2 = 0;
                if (GameConstants.flagByteV2 > 4) GameConstants.flagByteV2 = 0;
                if (GameConstants.flagByteS > 38) GameConstants.flagByteS = 38;

                // Goal 1 needs pairTable[0][0] kills of any kind for keyTable[S] * 2; goals 2 and
                // 3 need pairTable[1][0] and [2][0] kills of the chosen kinds for keyTable[S]
                // each. E.g. keyTable 5 pays 10, 5 and 5.
                GameUtil.drawText(graphics,
                        "1.全部 " + GameConstants.pairTable[0][0] + "被杀",
                        GameConstants.blockIndexC - 70, GameConstants.blockIndexD - 49, 0, 16777215);
                GameUtil.drawText(graphics,
                        "- 奖励:" + GameConstants.keyTable[GameConstants.flagByteS] * 2 + "两",
                        GameConstants.blockIndexC + 70, GameConstants.blockIndexD - 43 + 15 - 4, 1, 16747008);
                GameUtil.drawText(graphics,
                        "2." + soldierNames[GameConstants.flagByteU2] + GameConstants.pairTable[1][0] + "被杀",
                        GameConstants.blockIndexC - 70, GameConstants.blockIndexD - 45 + 30, 0, 16777215);
                GameUtil.drawText(graphics,
                        "- 奖励:" + GameConstants.keyTable[GameConstants.flagByteS] + "两",
                        GameConstants.blockIndexC + 70, GameConstants.blockIndexD - 43 + 45, 1, 16747008);
                GameUtil.drawText(graphics,
                        "3." + soldierNames[GameConstants.flagByteV2] + GameConstants.pairTable[2][0] + "被杀",
                        GameConstants.blockIndexC - 70, GameConstants.blockIndexD - 41 + 60, 0, 16777215);
                GameUtil.drawText(graphics,
                        "- 奖励:" + GameConstants.keyTable[GameConstants.flagByteS] + "两",
                        GameConstants.blockIndexC + 70, GameConstants.blockIndexD - 39 + 75, 1, 16747008);
                GameUtil.drawText(graphics, "确认",
                        GameConstants.blockIndexC, GameConstants.blockIndexD + 57 + 6 - 2, 2, 16777215);
                return;
            }

            // ---- mission result ----
            case 10: {
                drawMap(graphics);
                canvas.drawCenteredWindow(graphics, 176, 200, GameConstants.blockIndexD);
                GameUtil.drawImageAligned(graphics, textBox.gameUiImages[6], GameConstants.blockIndexC,
                        GameConstants.blockIndexD - 100 + 13, 2);
                GameUtil.drawText(graphics, "总杀敌数", GameConstants.blockIndexC - 75,
                        GameConstants.blockIndexD - 100 + 35, 0, 16747008);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC + 5,
                        GameConstants.blockIndexD - 100 + 37, 64, 15, 6839888);
                // Total kills on this mission come from pairTable[0][1].
                GameUtil.drawText(graphics, String.valueOf(GameConstants.pairTable[0][1]),
                        GameConstants.blockIndexC + 60, GameConstants.blockIndexD - 100 + 38 - 2, 1, 16777215);
                GameUtil.drawText(graphics, "任务结果", GameConstants.blockIndexC - 75,
                        GameConstants.blockIndexD - 100 + 56, 0, 16747008);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 75,
                        GameConstants.blockIndexD - 100 + 73, 150, 55, 7427652);

                String[] soldierNames = {"普通兵", "弓兵", "盾兵", "斧头兵", "矛兵"};
                GameUtil.drawText(graphics,
                        "全部" + GameConstants.pairTable[0][0] + "被杀",
                        GameConstants.blockIndexC - 65, GameConstants.blockIndexD - 100 + 77 - 3, 0, 16777215);
                GameUtil.drawText(graphics,
                        soldierNames[GameConstants.flagByteU2] + GameConstants.pairTable[1][0] + "被杀",
                        GameConstants.blockIndexC - 65 - 2, GameConstants.blockIndexD - 100 + 77 + 17, 0, 16777215);
                GameUtil.drawText(graphics,
                        soldierNames[GameConstants.flagByteV2] + GameConstants.pairTable[2][0] + "被杀",
                        GameConstants.blockIndexC - 65 - 1, GameConstants.blockIndexD - 100 + 77 + 34, 0, 16777215);

                // Recomputed on every paint, for display only. A goal counts when its target is at
                // most the count reached. The line shows keyTable * 3 + bonus, e.g. keyTable 5
                // with goals 1 and 3 met shows 15+15. The key handler pays the same amounts times
                // 100.
                int awardedGold = 0;
                for (int i = 0; i < 3; i++) {
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC + 54,
                            GameConstants.blockIndexD - 100 + 77 + 1 + 17 * i, 9, 11, 16777215);
                    graphics.setColor(0);
                    graphics.fillRect(GameConstants.blockIndexC + 54,
                            GameConstants.blockIndexD - 100 + 77 + 2 + 17 * i, 9, 9);
                    if (GameConstants.pairTable[i][0] <= GameConstants.pairTable[i][1]) {
                        GameUtil.drawImageClipped(graphics, textBox.gameUiImages[5],
                                GameConstants.blockIndexC + 55, GameConstants.blockIndexD - 100 + 77 + 3 + 17 * i,
                                7, 7, 56, 23);
                        if (i == 0) {
                            awardedGold += GameConstants.keyTable[GameConstants.flagByteS] * 2;
                        } else {
                            awardedGold += GameConstants.keyTable[GameConstants.flagByteS];
                        }
                    }
                }

                GameUtil.drawText(graphics, "战绩奖励", GameConstants.blockIndexC - 75,
                        GameConstants.blockIndexD - 100 + 136, 0, 16747008);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC + 2,
                        GameConstants.blockIndexD - 100 + 134, 70, 20, 6839888);
                GameUtil.drawText(graphics,
                        (GameConstants.keyTable[GameConstants.flagByteS] * 3) + "+" + awardedGold,
                        GameConstants.blockIndexC + 47, GameConstants.blockIndexD - 100 + 135, 1, 16777215);
                GameUtil.drawText(graphics, "两", GameConstants.blockIndexC + 53,
                        GameConstants.blockIndexD - 100 + 135, 0, 16747008);

                GameUtil.drawText(graphics, "获得物品", GameConstants.blockIndexC - 75,
                        GameConstants.blockIndexD - 100 + 157, 0, 16747008);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC + 25,
                        GameConstants.blockIndexD - 100 + 155, 18, 20, 12562847);
                GameUtil.drawPanel(graphics, GameConstants.blockIndexC + 26,
                        GameConstants.blockIndexD - 100 + 156, 16, 18, 6839888);
                // Item icon: weightTable[item][8] / 10 picks the sheet and % 10 the 18-px cell,
                // e.g. 23 gives sheet 2 at x 54.
                if (selectedItem != 0) {
                    GameUtil.drawImageClipped(graphics,
                            textBox.itemImages[GameConstants.weightTable[selectedItem][8] / 10],
                            GameConstants.blockIndexC + 25, GameConstants.blockIndexD - 100 + 156,
                            18, 18, GameConstants.weightTable[selectedItem][8] % 10 * 18, 0);
                }
                GameUtil.drawImageClipped(graphics, canvas.images[0],
                        GameConstants.blockIndexC - 12, GameConstants.blockIndexD - 100 + 180 - 2, 27, 14, 65, 16);
                return;
            }

            // ---- city defence ----
            case 11:
                drawMap(graphics);
                // Announcement. Own troops are the three defender counts. The enemy figure is the
                // city's own strength [0] (10 when that is 0) when skillTarget is 99, else the
                // attacking city's strength.
                if (subState == 0) {
                    canvas.drawWindow(graphics, 176, 105, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "城内发生了",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 33, 2, 16777215);
                    GameUtil.drawText(graphics, "战争.", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 18 + 3, 2, 16777215);
                    int ownTroops = GameConstants.saltTable[canvas.targetIndex][1]
                            + GameConstants.saltTable[canvas.targetIndex][2]
                            + GameConstants.saltTable[canvas.targetIndex][3];
                    GameUtil.drawText(graphics,
                            ownTroops == 0 ? "我军兵力:无" : "我军兵力:" + ownTroops + "万名",
                            GameConstants.blockIndexC, GameConstants.blockIndexD + 12 - 2, 2, 16735838);
                    GameUtil.drawText(graphics,
                            "敌军兵力:" + (canvas.skillTarget == 99
                            ? GameConstants.saltTable[canvas.targetIndex][0] == 0 ? 10 : (int) GameConstants.saltTable[canvas.targetIndex][0]
                            : (int) GameConstants.saltTable[canvas.skillTarget][0]) + "万名",
                            GameConstants.blockIndexC, GameConstants.blockIndexD + 27, 2, 16735838);
                } else if (subState == 1) {
                    canvas.drawWindow(graphics, 176, 105, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "城被攻击",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 33, 2, 16777215);
                    GameUtil.drawText(graphics, "参加守城吗?", GameConstants.blockIndexC,
                            GameConstants.blockIndexD - 18 + 4, 2, 16777215);
                    GameUtil.drawText(graphics, "(消耗一个归还书)", GameConstants.blockIndexC,
                            GameConstants.blockIndexD + 12, 2, 16735838);
                    GameUtil.drawPanel(graphics, GameConstants.blockIndexC - 41 - 25 + 80 * menuIndex,
                            GameConstants.blockIndexD + 19 + 15, 52, 20, 10951454);
                    GameUtil.drawText(graphics, "是", GameConstants.blockIndexC - 40,
                            GameConstants.blockIndexD + 21 + 15, 2, 16777215);
                    GameUtil.drawText(graphics, "否", GameConstants.blockIndexC + 40,
                            GameConstants.blockIndexD + 21 + 15, 2, 16777215);
                } else if (subState == 2) {
                    canvas.drawWindow(graphics, 176, 90, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "城的防御兵力",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 29 - 5, 2, 16777215);
                    GameUtil.drawText(graphics,
                            "没有 " + canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "城被",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 13 - 2, 2, 16777215);
                    GameUtil.drawText(graphics, "敌军抢走了.", GameConstants.blockIndexC,
                            GameConstants.blockIndexD + 3, 2, 16777215);
                    GameUtil.drawImageClipped(graphics, canvas.images[0],
                            GameConstants.blockIndexC - 12, GameConstants.blockIndexD + 24, 27, 14, 65, 16);
                } else if (subState == 3) {
                    canvas.drawWindow(graphics, 176, 90, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "守城战状况",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 33, 2, 16735838);
                    // Live counts of the running simulation, divided by 10 for display.
                    GameUtil.drawText(graphics,
                            "我军兵力:" + battleSim.baseCounts[0] / 10 + "万",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 10, 2, 16777215);
                    GameUtil.drawText(graphics,
                            "敌军兵力:" + battleSim.liveAmounts[0] / 10 + "万",
                            GameConstants.blockIndexC, GameConstants.blockIndexD + 10, 2, 16777215);
                } else if (subState == 4) {
                    canvas.drawWindow(graphics, 176, 90, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics, "不能参加守城战",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 33, 2, 16735838);
                    GameUtil.drawText(graphics, "没有归还书",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 13, 2, 16777215);
                    GameUtil.drawText(graphics, "不能参加守城战.",
                            GameConstants.blockIndexC, GameConstants.blockIndexD + 6, 2, 16777215);
                    GameUtil.drawImageClipped(graphics, canvas.images[0],
                            GameConstants.blockIndexC - 12, GameConstants.blockIndexD + 24, 27, 14, 65, 16);
                } else if (subState == 5) {
                    canvas.drawWindow(graphics, 176, 90, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "守城胜利",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 33, 2, 16735838);
                    GameUtil.drawText(graphics, "为下次守城战",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 13, 2, 16777215);
                    GameUtil.drawText(graphics, "加强防御兵力",
                            GameConstants.blockIndexC, GameConstants.blockIndexD + 6, 2, 16777215);
                    GameUtil.drawImageClipped(graphics, canvas.images[0],
                            GameConstants.blockIndexC - 12, GameConstants.blockIndexD + 24, 27, 14, 65, 16);
                } else if (subState == 6) {
                    canvas.drawWindow(graphics, 176, 90, GameConstants.blockIndexC, GameConstants.blockIndexD - 45, false);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "守城失败",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 33, 2, 16735838);
                    GameUtil.drawText(graphics, "守城失败",
                            GameConstants.blockIndexC, GameConstants.blockIndexD - 13, 2, 16777215);
                    GameUtil.drawText(graphics,
                            canvas.loadText("/text/vill_" + canvas.targetIndex + ".txt") + "城沦陷",
                            GameConstants.blockIndexC, GameConstants.blockIndexD + 6, 2, 16777215);
                    GameUtil.drawImageClipped(graphics, canvas.images[0],
                            GameConstants.blockIndexC - 12, GameConstants.blockIndexD + 24, 27, 14, 65, 16);
                }
                // Every state 11 paint reopens input, pairing with the key handler that closes it
                // on each handled key.
                needRepaint = true;
                break;

            case 12:
                drawMap(graphics);
                return;

            default:
                break;
        }
    }

    // ============================================================
    //  Mini map overlay
    // ============================================================
    private void drawMiniMap(Graphics graphics) {
        // Draws the map at 4 px per tile, centred on screen: mapLeft = blockIndexC - mapWidth * 2.
        // E.g. a 40-wide map spans 160 px starting 80 px left of centre.
        int mapLeft = GameConstants.blockIndexC - mapWidth * 2;
        int mapTop = GameConstants.blockIndexD - mapHeight * 2;
        String mapTitle;
        // Place name for the title. When it ends in one of the listed control characters, the last
        // two characters are cut. Fields add a suffix.
        if ((mapTitle = canvas.loadText("/text/vill_" + GameConstants.flagByteS + ".txt")).endsWith("\n")
                || mapTitle.endsWith("\r") || mapTitle.endsWith("\t")
                || mapTitle.endsWith("\b") || mapTitle.endsWith("\f")) {
            mapTitle = mapTitle.substring(0, mapTitle.length() - 2);
        }
        if (GameConstants.flagByteU != 0) {
            mapTitle = mapTitle + "战场";
        }

        // The title panel is mapWidth * 2 wide and centred on blockIndexC, like the map.
        GameUtil.drawPanel(graphics, mapLeft + mapWidth, mapTop - 17 - 5, mapWidth * 2, 22, 12632256);
        GameUtil.drawPanel(graphics, mapLeft + 1 + mapWidth, mapTop - 16 - 5, mapWidth * 2 - 2, 20, 0);
        GameUtil.drawText(graphics, mapTitle, mapLeft + mapWidth * 2, mapTop - 16 + 1 - 5, 2, 16777215);

        graphics.setColor(0);
        graphics.fillRect(mapLeft, mapTop, mapWidth * 4, mapHeight * 4);
        graphics.setColor(12632256);
        graphics.drawRect(mapLeft - 1, mapTop - 1, mapWidth * 4 + 1, mapHeight * 4 + 1);

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Cell colours: exits (3, 4) steady or blinking, shops (9..12) in four colours and
                // enlarged, any other non-zero code one fixed colour, and empty cells left black.
                if (layerA[row][col] != 3 && layerA[row][col] != 4) {
                    if (layerA[row][col] >= 9 && layerA[row][col] <= 12) {
                        // shops
                        if (layerA[row][col] == 9) {
                            graphics.setColor(65280);
                        } else if (layerA[row][col] == 10) {
                            graphics.setColor(16776960);
                        } else if (layerA[row][col] == 11) {
                            graphics.setColor(65535);
                        } else if (layerA[row][col] == 12) {
                            graphics.setColor(16730623);
                        }
                        // Four overlapping squares offset left, right and up cover 6 by 5 px, so
                        // shops stand out from 4-px cells.
                        graphics.fillRect(mapLeft + col * 4, mapTop + row * 4, 4, 4);
                        graphics.fillRect(mapLeft - 1 + col * 4, mapTop + row * 4, 4, 4);
                        graphics.fillRect(mapLeft + 1 + col * 4, mapTop + row * 4, 4, 4);
                        graphics.fillRect(mapLeft + col * 4, mapTop - 1 + row * 4, 4, 4);
                    } else if (layerA[row][col] != 0) {
                        graphics.setColor(4802901);
                        graphics.fillRect(mapLeft + col * 4, mapTop + row * 4, 4, 4);
                    }
                } else {
                    // exits; the one just used is not blinking
                    if (layerA[row][col] + 1 == GameConstants.flagByteV) {
                        // flagByteV holds the code getFrontTile returned for the exit used (layer
                        // 3 gives 4, layer 4 gives 5), hence the + 1 when comparing it with the
                        // layer value.
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(cursorBlink ? 16711680 : 16777215);
                    }
                    graphics.fillRect(mapLeft + col * 4, mapTop + row * 4, 4, 4);
                }
                // Player marker: two squares 2 px to the left, one of them 2 px higher, blinking
                // between two colours.
                if (GameConstants.shortValueJ == col && GameConstants.shortValueK == row) {
                    graphics.setColor(cursorBlink ? 16711680 : 16767744);
                    graphics.fillRect(mapLeft - 2 + col * 4, mapTop + row * 4, 4, 4);
                    graphics.fillRect(mapLeft - 2 + col * 4, mapTop - 2 + row * 4, 4, 4);
                }
            }
        }
    }

    // ============================================================
    //  Top banner: place name or last pickup
    // ============================================================
    private void drawBanner(Graphics graphics) {
        // Chooses the top banner: a pending notice, else the place name.
        String banner = "";
        if (notice[0] != 0) {
            if (notice[0] == 1) {
                banner = "体力 " + notice[1] + "回复";
            } else if (notice[0] == 2) {
                // Gold notices split the value: the hundreds go with the first unit word and the
                // remainder with the second, each omitted when 0. E.g. 1250 shows 12 and 50; 300
                // shows only 3.
                String goldText = "获得"
                        + (notice[1] / 100 != 0 ? (notice[1] / 100) + "两" : "");
                banner = goldText
                        + (notice[1] % 100 != 0 ? (notice[1] % 100) + "钱" : "");
            } else if (notice[0] == 3) {
                // Item notices show the item's name text; value 0 is the bag-full message set by
                // pickUpDrop.
                if (notice[1] == 0) {
                    banner = "包裹空间不足";
                } else {
                    banner = "获得" + canvas.loadText("/text/it_name_" + notice[1] + ".txt");
                }
            }
        } else {
            // Place name from vill_<flagByteS>.txt, trimmed like the minimap title. The home gets
            // a fixed name and other fields a suffix.
            if ((banner = canvas.loadText("/text/vill_" + GameConstants.flagByteS + ".txt")).endsWith("\n")
                    || banner.endsWith("\r") || banner.endsWith("\t")
                    || banner.endsWith("\b") || banner.endsWith("\f")) {
                banner = banner.substring(0, banner.length() - 2);
            }
            if (GameConstants.flagByteU == 6) {
                banner = "英雄的家";
            } else if (GameConstants.flagByteU != 0) {
                banner = banner + "战场";
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 5, GameConstants.roundCountA, 25);
        // The home name is centred; every other banner starts 25 px left of centre.
        if (banner.equals("英雄的家")) {
            GameUtil.drawText(graphics, banner, GameConstants.blockIndexC, 12, 2, 16777215);
            return;
        }
        GameUtil.drawText(graphics, banner, GameConstants.blockIndexC - 25, 12, 0, 16777215);
    }

    /**
     * Loading frame: a black screen with a white label centred horizontally (anchor 17 is HCENTER
     * | TOP in MIDP Graphics), raised by flagByteF.
     */
    private static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.roundCountA, GameConstants.roundCountB);
        graphics.setColor(16777215);
        graphics.drawString("读取中...", GameConstants.blockIndexC,
                GameConstants.blockIndexD - 10 - GameConstants.flagByteF, 17);
    }

    // ============================================================
    //  Map, objects, units and player
    // ============================================================
    private void drawMap(Graphics graphics) {
        // Special attack (action 6, frames 0..13) replaces the map with a full-screen colour that
        // flashes white at frames 5, 10 and 12. Only units, the opponent, skill effects and the
        // player are drawn over it.
        if (battle.action == 6 && battle.frame <= 13) {
            // flashing screen during the special attack
            if (battle.frame != 5 && battle.frame != 10 && battle.frame != 12) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 0, GameConstants.roundCountA, GameConstants.roundCountB);

            for (int row = 0; row < viewRows; row++) {
                for (int col = 0; col < viewCols; col++) {
                    if (mapLayer != null) {
                        mapLayer.drawUnits(graphics, row);
                    }
                    if (dialog != null) {
                        dialog.render(graphics, row);
                    }
                    if (battle.skillEffect != 0 && battle.tileY == row + viewTileY && battle.tileX == col + viewTileX) {
                        battle.drawSkillEffect(graphics, col, row);
                    }
                }
            }

            // The player pose follows the mode: drawBody while walking, drawAction otherwise.
            if (autoMove) {
                battle.drawBody(graphics);
            } else {
                battle.drawAction(graphics);
            }
            if (battle.effectStep != 0) {
                battle.drawProjectile(graphics);
            }
        } else {
            // ground layer
            for (int row = 0; row < viewRows; row++) {
                // Ground tiles use viewTileX/Y as the map origin. x = blockIndexC + drawOffsetX -
                // 8 - 16 * halfCols + 16 * col + stepX * 8, so col == halfCols lands on the middle
                // column and a half step shifts everything 8 px.
                for (int col = 0; col < viewCols; col++) {
                    if (layerB[row + viewTileY][col + viewTileX] != 0) {
                        GameUtil.drawImageAligned(graphics,
                                tileImages[0][layerB[row + viewTileY][col + viewTileX]],
                                GameConstants.blockIndexC + drawOffsetX - 8 - 16 * halfCols + 16 * col + stepX * 8,
                                viewHeight + drawOffsetY + 8 - 16 * halfRows + 16 * row + stepY * 8, 5);
                    }
                }
            }

            // object layer, drawn with a 5-tile margin on the left for tall sprites
            for (int row = 0; row < viewRows + 9 && row + viewTileY < mapHeight; row++) {
                // Rows run 9 past the visible rows, stopping at mapHeight. Columns run 10 wider
                // and start 5 tiles left of the view: the map column is col + viewTileX - 5,
                // skipped while negative and ended once it reaches mapWidth.
                for (int col = 0; col < viewCols + 10; col++) {
                    if (col + viewTileX - 5 >= 0) {
                        if (col + viewTileX - 5 >= mapWidth) {
                            break;
                        }
                        byte tile;
                        // Code 5 bobs 5 px with frameCounter parity and is drawn 10 px higher.
                        if ((tile = layerA[row + viewTileY][col + viewTileX - 5]) == 5) {
                            GameUtil.drawImageAligned(graphics, tileImages[1][tile],
                                    GameConstants.blockIndexC + drawOffsetX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                    viewHeight + drawOffsetY + 8 - 16 * halfRows + 16 * row + stepY * 8 - 10 + frameCounter % 2 * 5, 4);
                        } else if (tile == 12) {
                            // Code 12 shows image 13 instead on every fourth frame.
                            GameUtil.drawImageAligned(graphics, tileImages[1][tile + (frameCounter % 4 == 0 ? 1 : 0)],
                                    GameConstants.blockIndexC + drawOffsetX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                    viewHeight + drawOffsetY + 8 - 16 * halfRows + 16 * row + stepY * 8, 4);
                        } else if (tile >= 15 && tile <= 27) {
                            // Codes 24..27 are drawn from the two playerImages, with the same
                            // offsets for all four. Other NPC codes use their own image when one
                            // is loaded.
                            if (tile >= 24 && tile <= 27) {
                                int bodyOffX = 0;
                                int headOffX = 0;
                                int bodyOffY = 0;
                                int headOffY = 0;
                                switch (tile) {
                                    case 24:
                                        bodyOffX = 17;
                                        bodyOffY = 48;
                                        headOffX = 11;
                                        headOffY = 13;
                                        break;
                                    case 25:
                                        bodyOffX = 17;
                                        bodyOffY = 48;
                                        headOffX = 11;
                                        headOffY = 13;
                                        break;
                                    case 26:
                                        bodyOffX = 17;
                                        bodyOffY = 48;
                                        headOffX = 11;
                                        headOffY = 13;
                                        break;
                                    case 27:
                                        bodyOffX = 17;
                                        bodyOffY = 48;
                                        headOffX = 11;
                                        headOffY = 13;
                                        break;
                                    default:
                                        break;
                                }
                                GameUtil.drawImageAligned(graphics, playerImages[0],
                                        GameConstants.blockIndexC + drawOffsetX - bodyOffX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                        viewHeight + drawOffsetY - bodyOffY + 8 - 16 * halfRows + 16 * row + stepY * 8, 0);
                                GameUtil.drawImageAligned(graphics, playerImages[1],
                                        GameConstants.blockIndexC + drawOffsetX - headOffX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                        viewHeight + drawOffsetY - headOffY + 8 - 16 * halfRows + 16 * row + stepY * 8, 0);
                            } else if (tileImages[1][tile] != null) {
                                GameUtil.drawImageAligned(graphics, tileImages[1][tile],
                                        GameConstants.blockIndexC + drawOffsetX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                        viewHeight + drawOffsetY + 8 - 16 * halfRows + 16 * row + stepY * 8, 4);
                            }
                            int marker;
                            // A quest marker from getNpcType floats 40 px above the NPC and bobs 1
                            // px.
                            if ((marker = getNpcType(tile)) != 0) {
                                GameUtil.drawImageAligned(graphics, statIcons[marker - 1],
                                        GameConstants.blockIndexC + drawOffsetX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                        viewHeight + drawOffsetY + 8 - 16 * halfRows + 16 * row + stepY * 8 - 40 + frameCounter % 2 * 1, 4);
                            }
                        } else if (tile != 0 && tile != 28) {
                            // Any other code except 0 and 28 draws its object image.
                            GameUtil.drawImageAligned(graphics, tileImages[1][tile],
                                    GameConstants.blockIndexC + drawOffsetX - 16 * (halfCols + 5) + 16 * col + stepX * 8,
                                    viewHeight + drawOffsetY + 8 - 16 * halfRows + 16 * row + stepY * 8, 4);
                            if (tile == 2) {
                                // destroyed object: clear it and maybe leave a drop
                                layerA[row + viewTileY][col + viewTileX - 5] = 0;
                                // A breaking object is drawn once and then cleared. spawnDrop may
                                // put a drop code into the same cell, which this row has already
                                // passed, so the drop shows on the next frame.
                                spawnDrop(GameConstants.flagByteO, 5, col + viewTileX - 5, row + viewTileY);
                            }
                        }
                        // Skill effects are drawn at the target cell, matched with the same
                        // 5-column shift.
                        if (battle.skillEffect != 0 && battle.tileY == row + viewTileY
                                && battle.tileX == col + viewTileX - 5) {
                            battle.drawSkillEffect(graphics, col, row);
                        }
                    }
                }

                // Units and the opponent are drawn after each row's objects, so later rows overlap
                // earlier ones.
                if (mapLayer != null) {
                    mapLayer.drawUnits(graphics, row);
                }
                if (dialog != null) {
                    dialog.render(graphics, row);
                }

                // The player is drawn in its own row, so objects and units further down overlap
                // it. It is hidden in tutorial step 0 and in three scripted scenes where flagByteU
                // and the progress tuple match.
                if (GameConstants.shortValueK == row + viewTileY
                        && (GameConstants.flagByteM != 0 || subState != 0)
                        && (GameConstants.flagByteU != 7 || GameConstants.flagByteS != 23
                        || GameConstants.flagByteP2 != 0 || GameConstants.flagByteQ != 2 || GameConstants.flagByteR != 11)
                        && (GameConstants.flagByteU != 5 || GameConstants.flagByteS != 26
                        || GameConstants.flagByteP2 != 1 || GameConstants.flagByteQ != 3 || GameConstants.flagByteR != 2)
                        && (GameConstants.flagByteU != 5 || GameConstants.flagByteS != 30
                        || GameConstants.flagByteP2 != 2 || GameConstants.flagByteQ != 2 || GameConstants.flagByteR != 3)) {
                    if (autoMove) {
                        battle.drawBody(graphics);
                    } else {
                        battle.drawAction(graphics);
                    }
                }
            }
        }

        if (battle.effectStep != 0) {
            battle.drawProjectile(graphics);
        }
        // Within drawMap, the UI panel paints last, above the map and all sprites.
        textBox.paint(graphics);
    }

    // ============================================================
    //  Key press
    // ============================================================
    public final void a(int key) {
        // Ignores keys until the current mode reopens input.
        if (!needRepaint) {
            return;
        }

        // Maps number keys onto the directional codes: 5 fires (-5), 2 up (-1), 8 down (-2), 4
        // left (-3), 6 right (-4). The left soft key (-6) also becomes -5, with leftSoftKey set so
        // the panel branch can tell it apart.
        int leftSoftKey = 0;
        if (key == 53) {
            key = -5;
        } else if (key == 50) {
            key = -1;
        } else if (key == 56) {
            key = -2;
        } else if (key == 52) {
            key = -3;
        } else if (key == 54) {
            key = -4;
        } else if (key == -6) {
            leftSoftKey = 1;
            key = -5;
        }

        switch (state) {
            case 0:
            case 7:
                // Map keys: fire, 1/3/7/9, 0, #, * and the four directions. The left soft key
                // skips this block.
                if (leftSoftKey == 0) {
                    // During action 1, a fire press with maskTable[4] set, outside towns and the
                    // home, chains the next combo step.
                    if (battle.action == 1 && key == -5 && GameConstants.maskTable[4] != 0
                            && GameConstants.flagByteU != 0 && GameConstants.flagByteU != 6) {
                        battle.comboStep = 2;
                        return;
                    }
                    // Any other key waits until the current action ends.
                    if (battle.action != 0) {
                        return;
                    }
                    if (!autoMove && (key == -5 || key == 49 || key == 51 || key == 55 || key == 57)) {
                        // talk to the NPC in front
                        if (key == -5 && getFrontTile(facing, GameConstants.shortValueJ, GameConstants.shortValueK) >= 9
                                && getFrontTile(facing, GameConstants.shortValueJ, GameConstants.shortValueK) <= 27) {
                            // Fire on a tile code 9..27 in front talks instead of attacking;
                            // tutorial combat ignores it.
                            if (state != 7) {
                                needRepaint = false;
                                talkToNpc(getFrontTile(facing, GameConstants.shortValueJ, GameConstants.shortValueK));
                                return;
                            }
                            break;
                        }
                        // In towns and the home, outside tutorial combat, fire and 1/3/7/9 do
                        // nothing; elsewhere battle.handleKey takes them.
                        if (state != 7 && (GameConstants.flagByteU == 0 || GameConstants.flagByteU == 6)) {
                            break;
                        }
                        battle.handleKey(key);
                        return;
                    }

                    // Key 0 asks to switch action sets. Outside tutorial combat it is refused when
                    // flagByteK is 0 and equipSlots[1] holds 126, when flagByteK is 1 and
                    // equipSlots[0] holds 126, or when flagByteK has any other value. A refusal
                    // plays the fail sound only outside towns and the home.
                    if (key == 48) {
                        if (battle.attacking) {
                            return;
                        }
                        if (state != 7
                                && (GameConstants.flagByteK != 0 || GameConstants.equipSlots[1] == 126)
                                && (GameConstants.flagByteK != 1 || GameConstants.equipSlots[0] == 126)) {
                            if (GameConstants.flagByteU != 0 && GameConstants.flagByteU != 6) {
                                GameCanvas.resources.playForScene("fail");
                                return;
                            }
                            break;
                        }
                        battle.switchRequested = true;
                        return;
                    }

                    // # opens the minimap, except in tutorial combat, the duel field 5 and the
                    // home.
                    if (key == 35) {
                        if (state != 7 && GameConstants.flagByteU != 5 && GameConstants.flagByteU != 6) {
                            state = 8;
                            return;
                        }
                        break;
                    }

                    // * uses the item in equipSlots[8] when that slot does not hold 126 and the
                    // item's count in rotorTable is above 0.
                    if (key == 42) {
                        if (GameConstants.equipSlots[8] != 126
                                && GameConstants.rotorTable[GameConstants.equipSlots[8]][0] > 0) {
                            textBox.useItem(GameConstants.equipSlots[8]);
                            return;
                        }
                        break;
                    }

                    // Direction keys; this block and the three below differ only in direction. A
                    // key is blocked while attacking, and a repeat of the current facing inside
                    // the double-tap window starts action 1. While walking, only nextFacing
                    // changes, so the turn waits for the tile boundary; standing still, the player
                    // turns and the step is set at once. Each press reopens the window and starts
                    // walking.
                    if (key == -2) {
                        if (battle.attacking) {
                            return;
                        }
                        if (flashActive && facing == 0) {
                            battle.frame = 0;
                            battle.action = 1;
                            return;
                        }
                        if (autoMove) {
                            nextFacing = 0;
                        } else {
                            nextFacing = 0;
                            facing = 0;
                            moveY = 1;
                        }
                        flashActive = true;
                        autoMove = true;
                        moveRequested = true;
                        return;
                    }
                    if (key == -1) {
                        if (battle.attacking) {
                            return;
                        }
                        if (flashActive && facing == 1) {
                            battle.frame = 0;
                            battle.action = 1;
                            return;
                        }
                        if (autoMove) {
                            nextFacing = 1;
                        } else {
                            nextFacing = 1;
                            facing = 1;
                            moveY = -1;
                        }
                        flashActive = true;
                        autoMove = true;
                        moveRequested = true;
                        return;
                    }
                    if (key == -3) {
                        if (battle.attacking) {
                            return;
                        }
                        if (flashActive && facing == 2) {
                            battle.frame = 0;
                            battle.action = 1;
                            return;
                        }
                        if (autoMove) {
                            nextFacing = 2;
                        } else {
                            nextFacing = 2;
                            facing = 2;
                            moveX = -1;
                        }
                        flashActive = true;
                        autoMove = true;
                        moveRequested = true;
                        return;
                    }
                    if (key == -4) {
                        if (battle.attacking) {
                            return;
                        }
                        if (flashActive && facing == 3) {
                            battle.frame = 0;
                            battle.action = 1;
                            return;
                        }
                        if (autoMove) {
                            nextFacing = 3;
                        } else {
                            nextFacing = 3;
                            facing = 3;
                            moveX = 1;
                        }
                        flashActive = true;
                        autoMove = true;
                        moveRequested = true;
                        return;
                    }
                    break;
                }
                // left soft key opens the menu panel
                if (state != 7 && (key == -5 || key == -10)) {
                    // Code -10 also preselects panel slot 4 and screen 4 before the panel opens.
                    if (key == -10) {
                        textBox.state = 1;
                        textBox.slot = 4;
                        textBox.screen = 4;
                    }
                    // Music stops before the panel opens.
                    state = 2;
                    MusicPlayer.stopAll();
                    return;
                }
                break;

            // The panel takes all keys while state 2 is open.
            case 2:
                textBox.handleKey(key);
                return;

            case 3:
                // Dialogue keys work only once the window is up (phase 1): fire pages forward, and
                // -7 skips the remaining pages.
                if (key != -5 && key != -7 || phase != 1) {
                    break;
                }
                // The gate closes; the next paint of the window or the next mode reopens it.
                needRepaint = false;
                if (key != -7 && canvas.textBoxRef.pageIndex + 1 < canvas.textBoxRef.pageCount) {
                    if (canvas.textBoxRef.pageIndex + 1 < canvas.textBoxRef.pageCount) {
                        canvas.textBoxRef.nextPage();
                        return;
                    }
                    break;
                }
                canvas.textBoxRef.reset();
                // Tutorial chain: page 0, then a walk (subState 1) to (15,14) for page 1. Keys
                // then move through highlights 2 and 3, combat needing 2 kills (subState 4), page
                // 4, combat needing 6 kills (subState 5) and page 5. Finally subState 6 fades out
                // and finishes the tutorial.
                if (GameConstants.flagByteM == 0) {
                    // tutorial steps
                    if (subState == 0) {
                        // Starts the guided walk from (15,25) facing up and rewinds every unit's
                        // animation frame.
                        subState++;
                        phase = 0;
                        resetView(15, 25);
                        facing = 1;
                        for (int i = 0; i < mapLayer.units.length; i++) {
                            mapLayer.units[i].frame = 0;
                        }
                        guideActive = true;
                        autoMove = true;
                        return;
                    }
                    if (subState != 1 && subState != 2) {
                        if (subState == 3) {
                            subState++;
                            phase = 0;
                            state = 7;
                            needRepaint = true;
                            return;
                        }
                        if (subState == 4) {
                            subState++;
                            phase = 0;
                            state = 7;
                            needRepaint = true;
                            return;
                        }
                        if (subState == 5) {
                            subState++;
                            phase = 2;
                            return;
                        }
                        break;
                    }
                    // subStates 1 and 2 move on to the next highlight.
                    subState++;
                    phase = 4;
                    return;
                }
                // Outside the tutorial, the story advances on the next update through phase 5.
                phase = 5;
                return;

            case 4:
                if (key != -5 && key != -7) {
                    break;
                }
                needRepaint = false;
                // NPC text: page forward, or at the last page go to the store when nextMode is 5,
                // otherwise back to the map, dropping any store.
                if (canvas.textBoxRef.pageIndex + 1 < canvas.textBoxRef.pageCount) {
                    canvas.textBoxRef.nextPage();
                    return;
                }
                if (canvas.textBoxRef.pageIndex + 1 >= canvas.textBoxRef.pageCount) {
                    canvas.textBoxRef.reset();
                    if (nextMode == 5) {
                        state = nextMode;
                        nextMode = 0;
                    } else {
                        if (storeView != null) {
                            storeView = null;
                        }
                        state = 0;
                    }
                    needRepaint = true;
                    return;
                }
                break;

            case 5:
                storeView.handleKey(key);
                return;

            case 6:
                // Fire in the menu. Choice 0 opens its confirmation (subState 8). Choice 1 refills
                // the counters, sets flagByteB 2, shows its confirmation (subState 2) and calls
                // changeState(4).
                if (key == -5) {
                    if (subState == 1) {
                        if (menuIndex == 0) {
                            subState = 8;
                            return;
                        }
                        if (menuIndex == 1) {
                            menuIndex = 1;
                            subState = 2;
                            GameConstants.flagByteB = 2;
                            GameConstants.counterC = GameConstants.counterG;
                            GameConstants.counterE = GameConstants.counterI;
                            GameConstants.counterF = GameConstants.counterJ;
                            canvas.changeState((short) 4);
                            return;
                        }
                        break;
                    }
                    // Fire on notices 5..7 returns to the menu.
                    if (subState != 2 && subState != 8) {
                        if (subState != 5 && subState != 6 && subState != 7) {
                            break;
                        }
                        subState = 1;
                        return;
                    }
                    // Confirming with the left choice (index 0): from subState 2 it sends command
                    // 10 and waits in subState 3; from subState 8 it resets game data and calls
                    // changeState(1).
                    if (menuIndex == 0) {
                        needRepaint = false;
                        if (subState == 2) {
                            subState = 3;
                            packetSender = new PacketSender();
                            packetSender.sendCommand(10);
                            return;
                        }
                        if (subState == 8) {
                            GameConstants.initialized = false;
                            subState = 0;
                            canvas.resetGameData();
                            canvas.changeState((short) 1);
                            return;
                        }
                        break;
                    }
                    // The right choice returns to the menu with index 0.
                    if (menuIndex == 1) {
                        menuIndex = 0;
                        subState = 1;
                        return;
                    }
                    break;
                }
                // Up/down toggle the menu choice, left/right toggle the two-choice confirmations,
                // and -7 backs out to the menu from confirmations and notices.
                if (key != -2 && key != -1) {
                    if (key != -3 && key != -4) {
                        if (key == -7) {
                            if (subState != 2 && subState != 8) {
                                if (subState != 5 && subState != 6 && subState != 7) {
                                    break;
                                }
                                subState = 1;
                                return;
                            }
                            menuIndex = 0;
                            subState = 1;
                            return;
                        }
                        break;
                    }
                    if (subState != 2 && subState != 8) {
                        break;
                    }
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        return;
                    }
                    menuIndex = 0;
                    return;
                }
                if (subState == 1) {
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        return;
                    }
                    menuIndex = 0;
                    return;
                }
                break;

            // Fire, -7 or # closes the minimap.
            case 8:
                if (key != -5 && key != -7 && key != 35) {
                    break;
                }
                state = 0;
                return;

            // Fire or -7 closes the briefing.
            case 9:
                if (key != -5 && key != -7) {
                    break;
                }
                state = 0;
                return;

            case 10:
                if (key != -5 && key != -7) {
                    break;
                }
                // Confirming the result pays out. Kills go to totalKills, and counterA gets
                // keyTable[S] * 300, plus 200 for goal 1 and 100 for each of goals 2 and 3 met.
                // E.g. keyTable 5 with all goals met adds 1500 + 1000 + 500 + 500 = 3500, the
                // 15+20 on screen times 100.
                GameConstants.totalKills += killCount;
                GameConstants.counterA += GameConstants.keyTable[GameConstants.flagByteS] * 3 * 100;
                for (int i = 0; i < 3; i++) {
                    if (GameConstants.pairTable[i][0] <= GameConstants.pairTable[i][1]) {
                        if (i == 0) {
                            GameConstants.counterA += GameConstants.keyTable[GameConstants.flagByteS] * 2 * 100;
                        } else {
                            GameConstants.counterA += GameConstants.keyTable[GameConstants.flagByteS] * 100;
                        }
                    }
                }
                // The won item goes through addTroops like a picked-up drop. Its result is not
                // checked, and selectedItem is cleared either way.
                if (selectedItem != 0) {
                    addTroops(selectedItem, 1, false, false, null);
                }
                // Mission state is cleared so the next route starts fresh.
                selectedItem = 0;
                GameConstants.flagByteS2 = 0;
                for (int i = 0; i < 3; i++) {
                    GameConstants.pairTable[i][0] = 0;
                    GameConstants.pairTable[i][1] = 0;
                }
                GameConstants.flagByteU2 = 0;
                GameConstants.flagByteV2 = 0;
                killCount = 0;
                pendingKills = 0;
                killDelay = 0;
                state = 0;
                return;

            case 11:
                // Fire in city defence. The left choice spends one inventory item of type 4 and
                // sends the player off with battle.returning; without such an item, subState 4 is
                // shown. The right choice runs the simulation.
                if (key == -5) {
                    needRepaint = false;
                    if (subState == 1) {
                        if (menuIndex == 0) {
                            int found = 0;
                            // Takes the first slot whose type ([1]) is 4; consumeItem removes one
                            // from it.
                            for (int i = 0; i < GameConstants.rotorTable.length; i++) {
                                if (GameConstants.rotorTable[i][1] == 4) {
                                    found = 1;
                                    textBox.consumeItem(i, 1, false);
                                    break;
                                }
                            }
                            if (found != 0) {
                                battle.frame = 0;
                                battle.timer = 0;
                                battle.action = 0;
                                battle.attacking = false;
                                battle.attackPressed = false;
                                battle.returning = true;
                                state = 0;
                                needRepaint = false;
                                return;
                            }
                            subState = 4;
                            return;
                        }
                        battleSim = new Troop(canvas.targetIndex, canvas.skillTarget);
                        battleSim.tag = 1;
                        subState = 3;
                        return;
                    }
                    // Fire on subState 4 runs the simulation too. Fire on the outcome windows 2, 5
                    // and 6 closes the event and clears the canvas flags that started it.
                    if (subState != 2 && subState != 5 && subState != 6) {
                        if (subState == 4) {
                            battleSim = new Troop(canvas.targetIndex, canvas.skillTarget);
                            battleSim.tag = 1;
                            subState = 3;
                            return;
                        }
                        break;
                    }
                    subState = 0;
                    canvas.actionPending = false;
                    canvas.effects.clear();
                    GameConstants.siegeFlag = 0;
                    battleSim = null;
                    state = 0;
                    needRepaint = true;
                    return;
                }
                // Left/right toggle the two choices in subState 1.
                if (key != -3 && key != -4) {
                    break;
                }
                needRepaint = false;
                if (subState == 1) {
                    if (menuIndex == 0) {
                        menuIndex = 1;
                        return;
                    }
                    menuIndex = 0;
                }
                break;

            case 12:
                return;

            default:
                break;
        }
    }

    // ============================================================
    //  Key release
    // ============================================================
    public final void c() {
        switch (state) {
            case 0:
            case 7:
                // Releasing a key only stops the walk request; updateMovement then stops at the
                // next tile boundary.
                moveRequested = false;
                break;
            default:
                break;
        }
    }

    // ============================================================
    //  Walking step: exits, scrolling and blocked-path sliding
    // ============================================================
    private void updateMovement() {
        // Each update looks at the cell in front first. 0 means scroll half a tile, and an exit
        // code leaves the map. Any other code blocks the step but still reaches the tile-boundary
        // logic below, where the player may turn.
        byte tile = getFrontTile(facing, GameConstants.shortValueJ, GameConstants.shortValueK);
        // Walking cancels any attack pose.
        battle.frame = 0;
        battle.attacking = false;
        battle.attackPressed = false;
        animFrame++;
        if (animFrame == 4) {
            animFrame = 0;
        }
        if (tile == 0) {
            scroll(facing, animFrame);
        } else if (tile == 4 || tile == 5) {
            // Leaving the map: input closes, the next flagByteU is chosen, and state 1 reloads,
            // unless changeState leaves this screen.
            needRepaint = false;
            if (GameConstants.flagByteU == 0) {
                // Town exits. Code 4 leads out of town through changeState(3), or changeState(5)
                // at chapter 6. At chapter 4 with cities 11 and 22 in state 2 it instead moves to
                // chapter 5 at city 23's home. Code 5 enters the home.
                if (tile == 4) {
                    if (GameConstants.flagByteP2 == 4 && GameConstants.stateTable[11] == 2
                            && GameConstants.stateTable[22] == 2) {
                        GameConstants.flagByteP2 = 5;
                        GameConstants.flagByteS = 23;
                        GameConstants.flagByteU = 6;
                        state = 1;
                        return;
                    }
                    if (GameConstants.flagByteP2 == 6) {
                        canvas.changeState((short) 5);
                        return;
                    }
                    canvas.changeState((short) 3);
                    return;
                }
                if (tile == 5) {
                    GameConstants.flagByteU = 6;
                    state = 1;
                    return;
                }
            } else {
                // Leaving the home returns to town at the second start pair (entranceIndex 1).
                if (GameConstants.flagByteU == 6) {
                    entranceIndex = 1;
                    GameConstants.flagByteU = 0;
                    state = 1;
                    return;
                }
                // flagByteV is the exit code used to come forward, so taking the same code again
                // means going back.
                if (GameConstants.flagByteV == tile) {
                    // going back through the exit just used
                    GameConstants.flagByteU--;
                    // Going back, fields 2 and 3 collapse to 1, then fields whose mixTable entry
                    // is 0 are skipped.
                    if (GameConstants.flagByteU == 2 || GameConstants.flagByteU == 3) {
                        GameConstants.flagByteU = 1;
                    }
                    if (GameConstants.flagByteU != 0) {
                        while (GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][GameConstants.flagByteU - 1] == 0) {
                            GameConstants.flagByteU--;
                            if (GameConstants.flagByteU == 2 || GameConstants.flagByteU == 3) {
                                GameConstants.flagByteU = 1;
                            }
                        }
                    } else {
                        // Kills are credited here only when the route is left backwards; forward
                        // exits credit them when the route ends.
                        GameConstants.totalKills += killCount;
                        GameConstants.flagByteS2 = 0;
                        killCount = 0;
                        pendingKills = 0;
                        killDelay = 0;
                        canvas.changeState((short) 3);
                    }
                    // In the previous field the way back is the other exit code. flagByteW, the
                    // code just used, picks the start pair in loadMap.
                    if (tile == 4) {
                        GameConstants.flagByteV = 5;
                    } else {
                        GameConstants.flagByteV = 4;
                    }
                    GameConstants.flagByteW = (byte) tile;
                } else {
                    // going forward to the next field
                    GameConstants.flagByteU++;
                    // Going forward skips fields 2 and 3, except at flagByteP2/flagByteQ pairs
                    // (0,0) and (2,1).
                    if ((GameConstants.flagByteQ != 0 || GameConstants.flagByteP2 != 0)
                            && (GameConstants.flagByteQ != 1 || GameConstants.flagByteP2 != 2)
                            && (GameConstants.flagByteU == 2 || GameConstants.flagByteU == 3)) {
                        GameConstants.flagByteU = 4;
                    }
                    // Past field 4 the route is cleared. City 9 at (1,2,3) advances flagByteR;
                    // cities 0/37 at (3,0,3..4) and 1/8 at (3,1,2..3) do so only while the city is
                    // not yet in state 2. The city becomes state 2 with saltTable row [10, 0, 0,
                    // 0], and the player returns to town. A mission queues the result (nextMode
                    // 10); otherwise kills are credited now.
                    if (GameConstants.flagByteU > 4) {
                        if (GameConstants.flagByteS == 9 && GameConstants.flagByteP2 == 1
                                && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 3) {
                            GameConstants.flagByteR++;
                        } else if (GameConstants.flagByteS != 0 && GameConstants.flagByteS != 37
                                || GameConstants.flagByteP2 != 3 || GameConstants.flagByteQ != 0
                                || GameConstants.flagByteR != 3 && GameConstants.flagByteR != 4) {
                            if ((GameConstants.flagByteS == 1 || GameConstants.flagByteS == 8)
                                    && GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 1
                                    && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 3)
                                    && GameConstants.stateTable[GameConstants.flagByteS] != 2) {
                                GameConstants.flagByteR++;
                            }
                        } else if (GameConstants.stateTable[GameConstants.flagByteS] != 2) {
                            GameConstants.flagByteR++;
                        }
                        GameConstants.flagByteU = 0;
                        GameConstants.stateTable[GameConstants.flagByteS] = 2;
                        GameConstants.saltTable[GameConstants.flagByteS][0] = 10;
                        GameConstants.saltTable[GameConstants.flagByteS][1] = 0;
                        GameConstants.saltTable[GameConstants.flagByteS][2] = 0;
                        GameConstants.saltTable[GameConstants.flagByteS][3] = 0;
                        if (GameConstants.flagByteS2 == 1) {
                            nextMode = 10;
                        } else {
                            GameConstants.totalKills += killCount;
                            GameConstants.flagByteS2 = 0;
                            killCount = 0;
                            pendingKills = 0;
                            killDelay = 0;
                        }
                    } else if (GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][GameConstants.flagByteU - 1] == 0) {
                        // A missing field in mixTable jumps straight to field 4.
                        GameConstants.flagByteU = 4;
                    }
                    // Records the code used, so that taking the same code later means going back.
                    GameConstants.flagByteV = (byte) tile;
                    GameConstants.flagByteW = (byte) tile;
                }
                state = 1;
            }
            return;
        }

        // Tile boundary: the half-step offsets are cleared and the held key decides the next step.
        if (animFrame % 2 == 0) {
            stepX = 0;
            stepY = 0;
            stepOfsX = 0;
            stepOfsY = 0;
            moveX = 0;
            moveY = 0;
            if (moveRequested) {
                facing = nextFacing;
                if (facing == 0) {
                    moveY = 1;
                } else if (facing == 1) {
                    moveY = -1;
                } else if (facing == 2) {
                    moveX = -1;
                } else if (facing == 3) {
                    moveX = 1;
                }
                // Blocked: try to slide around the corner. Moving sideways, turn down when both
                // the cell diagonally ahead-below and the cell below are open, else up under the
                // same test; moving vertically, test left, then right. E.g. moving right into a
                // wall with (col+1,row+1) and (col,row+1) open turns the player down.
                if (!canMove(GameConstants.shortValueJ, GameConstants.shortValueK, moveX, moveY)) {
                    // slide around corners
                    if (facing != 0 && facing != 1) {
                        if (facing == 2 || facing == 3) {
                            if (canMove(GameConstants.shortValueJ, GameConstants.shortValueK, moveX, moveY + 1)
                                    && canMove(GameConstants.shortValueJ, GameConstants.shortValueK, 0, 1)) {
                                facing = 0;
                            } else if (canMove(GameConstants.shortValueJ, GameConstants.shortValueK, moveX, moveY - 1)
                                    && canMove(GameConstants.shortValueJ, GameConstants.shortValueK, 0, -1)) {
                                facing = 1;
                            }
                        }
                    } else if (canMove(GameConstants.shortValueJ, GameConstants.shortValueK, moveX - 1, moveY)
                            && canMove(GameConstants.shortValueJ, GameConstants.shortValueK, -1, 0)) {
                        facing = 2;
                    } else if (canMove(GameConstants.shortValueJ, GameConstants.shortValueK, moveX + 1, moveY)
                            && canMove(GameConstants.shortValueJ, GameConstants.shortValueK, 1, 0)) {
                        facing = 3;
                    }
                    // Recompute the step for the possibly new facing; the move itself happens on
                    // the next update, through getFrontTile.
                    moveX = 0;
                    moveY = 0;
                    if (facing == 0) {
                        moveY = 1;
                    } else if (facing == 1) {
                        moveY = -1;
                    } else if (facing == 2) {
                        moveX = -1;
                    } else if (facing == 3) {
                        moveX = 1;
                    }
                }
            } else {
                // Key released: walking stops, and battle.update resumes on the next update.
                autoMove = false;
            }
        }
    }

    public final boolean canMove(int col, int row, int dx, int dy) {
        // The target cell (col + dx, row + dy) must lie on the map. Open codes are 0, 1 and 3..27,
        // so 2, codes 28 and up, and negative codes block. NPC and exit cells pass here;
        // getFrontTile handles them separately.
        if (col + dx >= 0 && row + dy >= 0 && col + dx < mapWidth && row + dy < mapHeight) {
            byte tile;
            if ((tile = layerA[row + dy][col + dx]) != 0 && tile != 1 && (tile < 3 || tile > 27)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // ============================================================
    //  Kind of tile in front of the player:
    //  0 free, 2 blocked, 3 unit, 4/5 exit, otherwise the tile itself
    // ============================================================
    public final byte getFrontTile(byte direction, short col, short row) {
        // Step for each direction: 0 down, 1 up, 2 left, 3 right.
        int dx = 0;
        int dy = 0;
        if (direction == 0) {
            dy = 1;
        } else if (direction == 1) {
            dy = -1;
        } else if (direction == 2) {
            dx = -1;
        } else if (direction == 3) {
            dx = 1;
        }

        byte tile;
        // Reads layerA at the player's position (shortValueJ/K) plus the step, without a bounds
        // check, so the cell in front must lie inside the 50 by 40 array. col and row are used
        // only by the unit searches.
        if ((tile = layerA[GameConstants.shortValueK + dy][GameConstants.shortValueJ + dx]) == 3) {
            return 4;
        }
        if (tile == 4) {
            return 5;
        }
        // Layer codes 3 and 4 become 4 and 5, and 1 and 9..27 come back unchanged. 0 and 5..8 are
        // walkable and give 0, or 3 when a unit (or the opponent on its turn) stands there.
        // Anything else gives 2.
        if (tile != 1 && (tile < 9 || tile > 27)) {
            if (tile != 0 && (tile < 5 || tile > 8)) {
                return 2;
            }
            if (mapLayer != null && mapLayer.findUnitAt(direction, col, row) != null
                    || dialog != null && dialog.myTurn && dialog.findUnit(direction, col, row)) {
                return 3;
            }
            return 0;
        }
        return tile;
    }

    // ============================================================
    //  Places the player at (col,row) and centers the viewport
    // ============================================================
    private void resetView(int col, int row) {
        // Clears all movement state first, so a placement never inherits a half step or a held
        // key.
        GameConstants.shortValueJ = 0;
        GameConstants.shortValueK = 0;
        viewTileX = 0;
        viewTileY = 0;
        viewOffsetX = 0;
        viewOffsetY = 0;
        moveX = 0;
        moveY = 0;
        stepX = 0;
        stepY = 0;
        stepOfsX = 0;
        stepOfsY = 0;
        facing = 0;
        nextFacing = 0;
        animFrame = 0;
        autoMove = false;
        moveRequested = false;

        int maxX = mapWidth - 1;
        int maxY = mapHeight - 1;

        GameConstants.shortValueJ = (short) col;
        GameConstants.shortValueK = (short) row;
        // Centres the view on (col,row) and clamps it to the map, turning the overflow into
        // viewOffset. E.g. halfCols 8 on a 40-wide map: col 3 gives viewTileX -5, clamped to 0
        // with viewOffsetX -5; col 37 gives 29, above 39 - 16 = 23, so viewTileX 23 and
        // viewOffsetX 6.
        viewTileX = (short) (GameConstants.shortValueJ - halfCols);
        viewTileY = (short) (GameConstants.shortValueK - halfRows);

        if (viewTileX < 0) {
            viewOffsetX = viewTileX;
            viewTileX = 0;
        } else if (viewTileX > maxX - halfCols * 2) {
            viewOffsetX = (short) (viewTileX - (maxX - halfCols * 2));
            viewTileX = (short) (maxX - halfCols * 2);
            // When the map is narrower than the view the limit is negative: viewTileX is pinned at
            // 0 and its negative value replaces the offset.
            if (viewTileX < 0) {
                viewOffsetX = viewTileX;
                viewTileX = 0;
            }
        }

        if (viewTileY < 0) {
            viewOffsetY = viewTileY;
            viewTileY = 0;
        } else if (viewTileY > maxY - halfRows * 2) {
            viewOffsetY = (short) (viewTileY - (maxY - halfRows * 2));
            viewTileY = (short) (maxY - halfRows * 2);
            if (viewTileY < 0) {
                viewOffsetY = viewTileY;
                viewTileY = 0;
            }
        }
    }

    // ============================================================
    //  Loading step 2: NPC images and enemy units
    // ============================================================
    private void loadUnits() {
        // Load step 2. The tutorial (flagByteM 0) does nothing here, because loadMap already
        // spawned its units.
        if (GameConstants.flagByteM != 0) {
            if (GameConstants.flagByteU == 0) {
                // Town: NPC images 0..27 and object images 28..120 load, filtered by the object
                // layer of m_s-<id> or m_m-<id> as chosen by entryTable[S][0].
                byte mapId = GameConstants.entryTable[GameConstants.flagByteS][2];
                if (GameConstants.entryTable[GameConstants.flagByteS][0] == 0) {
                    // entranceIndex was read by loadMap in step 1 and is reset for the next load.
                    entranceIndex = 0;
                    canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                            canvas.loadBytes("/data/use_data/m_s-" + mapId + "_7.layer"));
                    canvas.loadImageRange(tileImages[1], "map/obj", 28, 120,
                            canvas.loadBytes("/data/use_data/m_s-" + mapId + "_7.layer"));
                    return;
                }
                if (GameConstants.entryTable[GameConstants.flagByteS][0] == 1) {
                    entranceIndex = 0;
                    canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                            canvas.loadBytes("/data/use_data/m_m-" + mapId + "_7.layer"));
                    canvas.loadImageRange(tileImages[1], "map/obj", 28, 120,
                            canvas.loadBytes("/data/use_data/m_m-" + mapId + "_7.layer"));
                    return;
                }
            } else {
                if (GameConstants.flagByteU == 5) {
                    // Duel field. Units spawn unless commanderName holds the name that
                    // advanceStory sets for city 14's town NPC. An empty name is filled from the
                    // progress tuple, or with the generic name when the city is not in state 2.
                    if (!commanderName.equals("张飞")) {
                        mapLayer = new UnitManager(this, canvas);
                        mapLayer.spawnUnits();
                        mapLayer.loadImages();
                    }
                    if (commanderName.equals("")) {
                        System.out.println("=>" + GameConstants.flagByteS + "/" + GameConstants.flagByteP2 + "/"
                                + GameConstants.flagByteQ + "/" + GameConstants.flagByteR);
                        if (GameConstants.flagByteS == 29 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0) {
                            commanderName = "盗贼头目";
                        } else if (GameConstants.flagByteS == 31 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3) {
                            commanderName = "张角";
                        } else if (GameConstants.flagByteS == 9 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4) {
                            commanderName = "吕布";
                        } else if (GameConstants.flagByteS == 10 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4) {
                            commanderName = "董卓";
                        } else if (GameConstants.flagByteS == 17 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5) {
                            commanderName = "陶谦";
                        } else if (GameConstants.flagByteS == 26 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0) {
                            commanderName = "吕布";
                        } else if (GameConstants.flagByteS == 31 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0) {
                            commanderName = "甘宁";
                        } else if (GameConstants.flagByteS == 30 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2) {
                            commanderName = "夏侯渊";
                        } else if (GameConstants.stateTable[GameConstants.flagByteS] != 2) {
                            commanderName = "敌将";
                        }
                    }
                    // The opponent is created even when commanderName stays empty.
                    dialog = new Hero(this, canvas, commanderName);
                    return;
                }
                // Other fields get units; the home (6) and field 7 get none.
                if (GameConstants.flagByteU != 6 && GameConstants.flagByteU != 7) {
                    mapLayer = new UnitManager(this, canvas);
                    mapLayer.spawnUnits();
                    mapLayer.loadImages();
                }
            }
        }
    }

    // ============================================================
    //  Loading step 3: layer data
    // ============================================================
    private void loadLayers() {
        // Load step 3. Towns need NPC image 13; fields need the breaking-object and drop images 2,
        // 6, 7 and 8, which are the codes spawnDrop and performAttack write.
        if (GameConstants.flagByteU == 0) {
            tileImages[1][13] = canvas.loadImageAt("ui/npc", 13);
        } else {
            tileImages[1][2] = canvas.loadImageAt("ui/npc", 2);
            tileImages[1][6] = canvas.loadImageAt("ui/npc", 6);
            tileImages[1][7] = canvas.loadImageAt("ui/npc", 7);
            tileImages[1][8] = canvas.loadImageAt("ui/npc", 8);
        }

        // Layer file names follow loadMap's choice. _1 fills layerB and _7 fills layerA, for
        // m_f-51 in the tutorial and the duel field, m_h-1 at home, m_f-53 in field 7, and
        // m_f-<mixTable id> in other fields.
        if (GameConstants.flagByteM == 0) {
            canvas.loadDataRecords(layerB, "m_f-51_1");
            canvas.loadDataRecords(layerA, "m_f-51_7");
            return;
        }
        if (GameConstants.flagByteU == 0) {
            if (GameConstants.entryTable[GameConstants.flagByteS][0] == 0) {
                canvas.loadDataRecords(layerB, "m_s-" + GameConstants.entryTable[GameConstants.flagByteS][2] + "_1");
                canvas.loadDataRecords(layerA, "m_s-" + GameConstants.entryTable[GameConstants.flagByteS][2] + "_7");
                return;
            }
            if (GameConstants.entryTable[GameConstants.flagByteS][0] == 1) {
                canvas.loadDataRecords(layerB, "m_m-" + GameConstants.entryTable[GameConstants.flagByteS][2] + "_1");
                canvas.loadDataRecords(layerA, "m_m-" + GameConstants.entryTable[GameConstants.flagByteS][2] + "_7");
                return;
            }
        } else {
            if (GameConstants.flagByteU == 5) {
                canvas.loadDataRecords(layerB, "m_f-51_1");
                canvas.loadDataRecords(layerA, "m_f-51_7");
                return;
            }
            if (GameConstants.flagByteU == 6) {
                canvas.loadDataRecords(layerB, "m_h-1_1");
                canvas.loadDataRecords(layerA, "m_h-1_7");
                return;
            }
            if (GameConstants.flagByteU == 7) {
                canvas.loadDataRecords(layerB, "m_f-53_1");
                canvas.loadDataRecords(layerA, "m_f-53_7");
                return;
            }
            canvas.loadDataRecords(layerB,
                    "m_f-" + GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][GameConstants.flagByteU - 1] + "_1");
            canvas.loadDataRecords(layerA,
                    "m_f-" + GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][GameConstants.flagByteU - 1] + "_7");
        }
    }

    // ============================================================
    //  Loading step 4: scripted NPCs
    // ============================================================
    private void finishLoading() {
        // Load step 4: NPCs are written into layerA after step 3 filled it, then the collector
        // runs.
        placeSceneNpcs();
        System.gc();
    }

    // ============================================================
    //  Loading step 1: tiles, map size and start position
    // ============================================================
    private void loadMap() {
        // Load step 1: drop the opponent and units, zero the layers and drops, and release all
        // tile images before choosing the new map.
        if (dialog != null) {
            dialog.releaseImages();
            dialog = null;
        }
        if (mapLayer != null) {
            mapLayer.release();
            mapLayer = null;
        }
        System.gc();
        GameUtil.zeroBytes2D(layerB);
        GameUtil.zeroBytes2D(layerA);
        GameUtil.zeroShorts2D(dropSlots);
        for (int i = 0; i < tileImages.length; i++) {
            GameCanvas.releaseImages(tileImages[i]);
        }

        byte startX = 0;
        byte startY = 0;
        Object unusedRef = null;
        // Tutorial: the 30 by 30 map m_f-51 with its tiles, NPC and object images, units spawned
        // here, and start (15,11).
        if (GameConstants.flagByteM == 0) {
            mapWidth = 30;
            mapHeight = 30;
            String mapName = "m_f-51";
            canvas.loadImageRange(tileImages[0], "map/map_tile_f", 0, 126,
                    canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
            canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            canvas.loadImageRange(tileImages[1], "map/obj", 28, 120,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            startX = 15;
            startY = 11;
            mapLayer = new UnitManager(this, canvas);
            mapLayer.spawnUnits();
            mapLayer.loadImages();
        } else if (GameConstants.flagByteU == 0) {
            int unusedIndex = 0;
            // Town. Small towns are 25 by 28 (ids 6..12) and larger ones 33 by 33 (ids 4..9). The
            // start table row is id - 6 or id - 4, and entranceIndex picks the pair: e.g. small id
            // 7 with entranceIndex 1 starts at (18,4).
            byte mapId = GameConstants.entryTable[GameConstants.flagByteS][2];
            if (GameConstants.entryTable[GameConstants.flagByteS][0] == 0) {
                mapWidth = 25;
                mapHeight = 28;
                byte[][] starts = {{12, 23, 12, 5}, {11, 23, 18, 4}, {17, 25, 12, 5}, {19, 25, 5, 6},
                        {19, 25, 17, 5}, {12, 25, 12, 5}, {12, 23, 12, 4}};
                startX = starts[mapId - 6][entranceIndex * 2];
                startY = starts[mapId - 6][entranceIndex * 2 + 1];
                String mapName = "m_s-" + mapId;
                // Small towns 6..9 use the map_tile_v set and 10..12 map_tile_t; the larger towns
                // switch sets at 7.
                if (mapId >= 6 && mapId <= 9) {
                    canvas.loadImageRange(tileImages[0], "map/map_tile_v", 0, 126,
                            canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
                } else if (mapId >= 10 && mapId <= 12) {
                    canvas.loadImageRange(tileImages[0], "map/map_tile_t", 0, 126,
                            canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
                }
            } else if (GameConstants.entryTable[GameConstants.flagByteS][0] == 1) {
                mapWidth = 33;
                mapHeight = 33;
                byte[][] starts = {{24, 28, 10, 5}, {15, 28, 15, 3}, {8, 28, 23, 4}, {12, 28, 23, 5},
                        {14, 30, 16, 11}, {25, 28, 7, 5}};
                startX = starts[mapId - 4][entranceIndex * 2];
                startY = starts[mapId - 4][entranceIndex * 2 + 1];
                String mapName = "m_m-" + mapId;
                if (mapId >= 4 && mapId <= 6) {
                    canvas.loadImageRange(tileImages[0], "map/map_tile_v", 0, 126,
                            canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
                } else if (mapId >= 7 && mapId <= 9) {
                    canvas.loadImageRange(tileImages[0], "map/map_tile_t", 0, 126,
                            canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
                }
            }
        } else if (GameConstants.flagByteU == 5) {
            // Duel field: m_f-51 again, start (14,12).
            mapWidth = 30;
            mapHeight = 30;
            String mapName = "m_f-51";
            canvas.loadImageRange(tileImages[0], "map/map_tile_f", 0, 126,
                    canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
            canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            canvas.loadImageRange(tileImages[1], "map/obj", 28, 120,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            startX = 14;
            startY = 12;
        } else if (GameConstants.flagByteU == 6) {
            // Home: 20 by 22, start (10,20), with its own tile set and objects 28..51.
            mapWidth = 20;
            mapHeight = 22;
            String mapName = "m_h-1";
            startX = 10;
            startY = 20;
            canvas.loadImageRange(tileImages[0], "map/map_tile_h", 0, 126,
                    canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
            canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            canvas.loadImageRange(tileImages[1], "map/obj_h", 28, 51,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
        } else if (GameConstants.flagByteU == 7) {
            mapWidth = 30;
            mapHeight = 30;
            String mapName = "m_f-53";
            canvas.loadImageRange(tileImages[0], "map/map_tile_f", 0, 126,
                    canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
            canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            canvas.loadImageRange(tileImages[1], "map/obj", 28, 120,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            startX = 15;
            startY = 11;
        } else {
            mapWidth = 40;
            mapHeight = 50;
            byte mapId = GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][GameConstants.flagByteU - 1];
            String mapName = "m_f-" + mapId;
            canvas.loadImageRange(tileImages[0], "map/map_tile_f", 0, 126,
                    canvas.loadBytes("/data/use_data/" + mapName + "_1.layer"));
            canvas.loadImageRange(tileImages[1], "ui/npc", 0, 27,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            canvas.loadImageRange(tileImages[1], "map/obj", 28, 120,
                    canvas.loadBytes("/data/use_data/" + mapName + "_7.layer"));
            // start position depends on the exit the player came through
            if (mapId != 1 && mapId != 2 && mapId != 3) {
                byte[][] starts = {{6, 2, 36, 47}, {38, 10, 10, 2}, {1, 43, 20, 2}, {34, 2, 3, 47}, {11, 2, 1, 17},
                        {1, 16, 2, 2}, {22, 2, 1, 47}, {38, 46, 4, 2}, {1, 22, 38, 30}, {38, 11, 1, 43},
                        {1, 45, 38, 46}, {1, 45, 8, 2}};
                startX = starts[mapId - 11][(GameConstants.flagByteW - 4) * 2];
                startY = starts[mapId - 11][(GameConstants.flagByteW - 4) * 2 + 1];
            } else {
                byte[][] starts = {{35, 47, 35, 2}, {30, 2, 4, 2}, {38, 11, 11, 47}};
                startX = starts[mapId - 1][(GameConstants.flagByteW - 4) * 2];
                startY = starts[mapId - 1][(GameConstants.flagByteW - 4) * 2 + 1];
            }
        }
        // With rewardFlag 1 the position is not reset here; onReset() restores it from shortValueJ/K
        // and clears the flag.
        if (canvas.rewardFlag != 1) {
            resetView(startX, startY);
        }
    }

    // ============================================================
    //  Half-tile scroll step in the given direction
    // ============================================================
    public final void scroll(int direction, int index) {
        switch (direction) {
            case 0:
                if (index % 2 == 0) {
                    if (viewOffsetY == 0 && viewTileY < mapHeight - viewRows) {
                        viewTileY++;
                        GameConstants.shortValueK++;
                    } else if (viewOffsetY < halfRows - 1) {
                        viewOffsetY++;
                        GameConstants.shortValueK++;
                    }
                } else {
                    if (viewOffsetY == 0 && viewTileY < mapHeight - viewRows) {
                        stepY = -1;
                    } else if (viewOffsetY < halfRows - 1) {
                        stepOfsY = 1;
                    }
                }
                break;
            case 1:
                if (index % 2 == 0) {
                    if (viewOffsetY == 0 && viewTileY > 0) {
                        viewTileY--;
                        GameConstants.shortValueK--;
                    } else if (viewOffsetY > -(halfRows - 1)) {
                        viewOffsetY--;
                        GameConstants.shortValueK--;
                    }
                } else {
                    if (viewOffsetY == 0 && viewTileY > 0) {
                        stepY = 1;
                    } else if (viewOffsetY > -(halfRows - 1)) {
                        stepOfsY = -1;
                    }
                }
                break;
            case 2:
                if (index % 2 == 0) {
                    if (viewOffsetX == 0 && viewTileX > 0) {
                        viewTileX--;
                        GameConstants.shortValueJ--;
                    } else if (viewOffsetX > -(halfCols - 1)) {
                        viewOffsetX--;
                        GameConstants.shortValueJ--;
                    }
                } else {
                    if (viewOffsetX == 0 && viewTileX > 0) {
                        stepX = 1;
                    } else if (viewOffsetX > -(halfCols - 1)) {
                        stepOfsX = -1;
                    }
                }
                break;
            case 3:
                if (index % 2 == 0) {
                    if (viewOffsetX == 0 && viewTileX < mapWidth - viewCols) {
                        viewTileX++;
                        GameConstants.shortValueJ++;
                    } else if (viewOffsetX < halfCols - 1) {
                        viewOffsetX++;
                        GameConstants.shortValueJ++;
                    }
                } else {
                    if (viewOffsetX == 0 && viewTileX < mapWidth - viewCols) {
                        stepX = -1;
                    } else if (viewOffsetX < halfCols - 1) {
                        stepOfsX = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    // ============================================================
    //  Player attack: sound, hit units, break objects in front
    // ============================================================
    public final void performAttack(int type, int count, int absIndex, int direction, int attackType) {
        if (GameConstants.flagByteK != 0 || attackType != 3) {
            GameCanvas.resources.playForScene("a" + GameConstants.flagByteK + "_" + GameUtil.randomBelow(2));
        }
        if (mapLayer != null) {
            mapLayer.applyAttack(direction, attackType, type, count, absIndex);
        }
        if (dialog != null && dialog.myTurn && dialog.busyTimer == 0) {
            dialog.attack(direction, attackType, type, count, absIndex);
        }
        if (getFrontTile(facing, GameConstants.shortValueJ, GameConstants.shortValueK) == 1) {
            int dx = 0;
            int dy = 0;
            if (facing == 0) {
                dy = 1;
            } else if (facing == 1) {
                dy = -1;
            } else if (facing == 2) {
                dx = -1;
            } else if (facing == 3) {
                dx = 1;
            }
            layerA[GameConstants.shortValueK + dy][GameConstants.shortValueJ + dx] = 2;
        }
    }

    // ============================================================
    //  Damage: 80..100% of level, reduced by the player's value
    // ============================================================
    public final short calcDamage(int level, int targetType) {
        int crit = canvas.calcCrit();
        int unusedBonus = 0;
        int base = level * 80 / 100;
        short dmg = (short) (base + GameUtil.randomBelow(level - base) - crit);
        if (targetType == 1) {
            dmg = (short) (dmg * 80 / 100);
        } else if (targetType == 2) {
            dmg = (short) (dmg * 150 / 100);
        }
        if (dmg < 1) {
            dmg = 1;
        }
        return dmg;
    }

    // ============================================================
    //  Random drop at a tile (6 = health, 7 = money, 8 = item)
    // ============================================================
    public final void spawnDrop(int level, int sourceType, int tileX, int tileY) {
        boolean noFreeSlot = true;
        for (int i = 0; i < dropSlots.length; i++) {
            if (dropSlots[i][0] == 0) {
                noFreeSlot = false;
                break;
            }
        }
        if (noFreeSlot) {
            return;
        }

        int dropRoll = GameUtil.randomBelow(100);
        int typeRoll = GameUtil.randomBelow(100);
        int dropType = 0;
        int dropValue = 0;
        boolean dropped = false;
        if (sourceType == 5) {
            if (dropRoll < 30 * (GameConstants.blockTable[3] > 0 ? 2 : 1)) {
                if (typeRoll < 10) {
                    dropType = 8;
                    dropValue = rollItemId(level);
                } else if (typeRoll < 50) {
                    dropType = 6;
                    dropValue = 30 * level;
                } else {
                    dropType = 7;
                    dropValue = 30 * level;
                }
                dropped = true;
            }
        } else if (sourceType == 3) {
            if (dropRoll < 20 * (GameConstants.blockTable[3] > 0 ? 2 : 1)) {
                if (typeRoll < 10) {
                    dropType = 8;
                    dropValue = rollItemId(level);
                } else if (typeRoll < 30) {
                    dropType = 6;
                    dropValue = 30 * level;
                } else {
                    dropType = 7;
                    dropValue = 30 * level;
                }
                dropped = true;
            }
        } else if (dropRoll < 10 * (GameConstants.blockTable[3] > 0 ? 2 : 1)) {
            if (typeRoll < 10) {
                dropType = 8;
                dropValue = rollItemId(level);
            } else if (typeRoll < 30) {
                dropType = 6;
                dropValue = 30 * level;
            } else {
                dropType = 7;
                dropValue = 30 * level;
            }
            dropped = true;
        }

        if (dropped) {
            for (int i = 0; i < dropSlots.length; i++) {
                if (dropSlots[i][0] == 0) {
                    dropSlots[i][0] = (short) dropType;
                    dropSlots[i][1] = (short) tileX;
                    dropSlots[i][2] = (short) tileY;
                    dropSlots[i][3] = (short) dropValue;
                    layerA[tileY][tileX] = (byte) dropType;
                    return;
                }
            }
        }
    }

    // ============================================================
    //  Random item id for a drop, graded by level
    // ============================================================
    public static int rollItemId(int level) {
        int itemId = 0;
        switch (GameUtil.randomBelow(10)) {
            case 0:
                if (level < 10) {
                    itemId = 13 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 20) {
                    itemId = 15 + GameUtil.randomBelow(4);
                    break;
                }
                if (level < 30) {
                    itemId = 18 + GameUtil.randomBelow(4);
                    break;
                }
                itemId = 21 + GameUtil.randomBelow(4);
                break;
            case 1:
                if (level < 10) {
                    itemId = 25;
                    break;
                }
                if (level < 20) {
                    itemId = 26 + GameUtil.randomBelow(4);
                    break;
                }
                if (level < 30) {
                    itemId = 29 + GameUtil.randomBelow(3);
                    break;
                }
                itemId = 31 + GameUtil.randomBelow(4);
                break;
            case 2:
                if (level < 10) {
                    itemId = 35 + GameUtil.randomBelow(2);
                    break;
                }
                if (level < 20) {
                    itemId = 37 + GameUtil.randomBelow(4);
                    break;
                }
                if (level < 30) {
                    itemId = 40 + GameUtil.randomBelow(4);
                    break;
                }
                itemId = 42 + GameUtil.randomBelow(3);
                break;
            case 3:
                if (level < 10) {
                    itemId = 45 + GameUtil.randomBelow(2);
                    break;
                }
                if (level < 20) {
                    itemId = 47 + GameUtil.randomBelow(4);
                    break;
                }
                if (level < 30) {
                    itemId = 50 + GameUtil.randomBelow(4);
                    break;
                }
                itemId = 52 + GameUtil.randomBelow(3);
                break;
            case 4:
                if (level < 10) {
                    itemId = 55 + GameUtil.randomBelow(2);
                    break;
                }
                if (level < 20) {
                    itemId = 57 + GameUtil.randomBelow(4);
                    break;
                }
                if (level < 30) {
                    itemId = 60 + GameUtil.randomBelow(4);
                    break;
                }
                itemId = 62 + GameUtil.randomBelow(3);
                break;
            case 5:
                if (level < 10) {
                    itemId = 65 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 20) {
                    itemId = 67 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 30) {
                    itemId = 69 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 40) {
                    itemId = 71 + GameUtil.randomBelow(3);
                    break;
                }
                itemId = 73 + GameUtil.randomBelow(2);
                break;
            case 6:
                if (level < 10) {
                    itemId = 75 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 20) {
                    itemId = 77 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 30) {
                    itemId = 79 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 40) {
                    itemId = 81 + GameUtil.randomBelow(3);
                    break;
                }
                itemId = 83 + GameUtil.randomBelow(2);
                break;
            case 7:
                if (level < 10) {
                    itemId = 85 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 20) {
                    itemId = 87 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 30) {
                    itemId = 89 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 40) {
                    itemId = 91 + GameUtil.randomBelow(3);
                    break;
                }
                itemId = 93 + GameUtil.randomBelow(2);
                break;
            case 8:
                if (level < 10) {
                    itemId = 95 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 20) {
                    itemId = 97 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 30) {
                    itemId = 99 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 40) {
                    itemId = 101 + GameUtil.randomBelow(3);
                    break;
                }
                itemId = 103 + GameUtil.randomBelow(2);
                break;
            case 9:
                if (level < 10) {
                    itemId = 105 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 20) {
                    itemId = 107 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 30) {
                    itemId = 109 + GameUtil.randomBelow(3);
                    break;
                }
                if (level < 40) {
                    itemId = 111 + GameUtil.randomBelow(3);
                    break;
                }
                itemId = 113 + GameUtil.randomBelow(2);
                break;
            default:
                break;
        }
        return itemId;
    }

    // ============================================================
    //  Collects the drop under the player
    // ============================================================
    private void pickUpDrop() {
        for (int i = 0; i < dropSlots.length; i++) {
            if (dropSlots[i][0] != 0
                    && dropSlots[i][1] == GameConstants.shortValueJ
                    && dropSlots[i][2] == GameConstants.shortValueK) {
                if (dropSlots[i][0] == 6) {
                    GameConstants.counterC += dropSlots[i][3];
                    if (GameConstants.counterC > GameConstants.counterG) {
                        GameConstants.counterC = GameConstants.counterG;
                    }
                } else if (dropSlots[i][0] == 7) {
                    GameConstants.counterA += dropSlots[i][3];
                } else if (dropSlots[i][0] == 8 && addTroops(dropSlots[i][3], 1, false, false, null) == 2) {
                    // inventory full
                    notice[0] = 3;
                    notice[1] = 0;
                    return;
                }
                notice[0] = (short) (dropSlots[i][0] - 5);
                notice[1] = dropSlots[i][3];
                dropSlots[i][0] = 0;
                dropSlots[i][1] = 0;
                dropSlots[i][2] = 0;
                dropSlots[i][3] = 0;
            }
        }
        layerA[GameConstants.shortValueK][GameConstants.shortValueJ] = 0;
    }

    // ============================================================
    //  Adds an item to the inventory.
    //  0 = ok, 1 = stack full, 2 = no free slot, 3 = not enough money
    // ============================================================
    public static int addTroops(int troopType, int count, boolean deduct, boolean checkOnly, int[] extra) {
        int result = 2;
        if (deduct && GameConstants.counterA < GameConstants.weightTable[troopType][7] * count) {
            return 3;
        }
        if (troopType >= 0 && troopType <= 12) {
            // stackable items
            int i = 0;
            while (i < GameConstants.rotorTable.length) {
                if (GameConstants.rotorTable[i][1] != troopType) {
                    i++;
                    continue;
                }
                if (GameConstants.rotorTable[i][0] + count > 99) {
                    result = 1;
                } else {
                    if (checkOnly) {
                        return 0;
                    }
                    GameConstants.rotorTable[i][0] += count;
                    if (deduct) {
                        GameConstants.counterA -= GameConstants.weightTable[troopType][7] * count;
                    }
                    if (extra != null) {
                        GameConstants.counterA -= extra[9];
                    }
                    result = 0;
                }
                break;
            }
            if (result != 2) {
                return result;
            }
        }

        for (int i = 0; i < GameConstants.rotorTable.length; i++) {
            if (GameConstants.rotorTable[i][0] != 0) {
                continue;
            }
            if (checkOnly) {
                return 0;
            }
            GameConstants.rotorTable[i][0] += count;
            GameConstants.rotorTable[i][1] = (byte) troopType;
            if (deduct) {
                GameConstants.counterA -= GameConstants.weightTable[troopType][7] * count;
            }
            if (extra != null) {
                GameConstants.rotorTable[i][3] = (byte) extra[0];
                GameConstants.rotorTable[i][4] = (byte) extra[1];
                GameConstants.rotorTable[i][5] = (byte) extra[2];
                GameConstants.rotorTable[i][6] = (byte) extra[3];
                GameConstants.rotorTable[i][7] = (byte) extra[4];
                GameConstants.rotorTable[i][8] = (byte) extra[5];
                GameConstants.rotorTable[i][9] = (byte) extra[6];
                GameConstants.counterA -= extra[9];
            }
            result = 0;
            break;
        }
        return result;
    }

    // ============================================================
    //  Checks whether a scripted walk starts at the current spot
    // ============================================================
    private boolean checkScriptTrigger() {
        boolean scriptTriggered = false;
        if (GameConstants.flagByteS == 29 && GameConstants.flagByteU == 2) {
            if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3
                    && GameConstants.shortValueJ >= 0 && GameConstants.shortValueJ <= 6 && GameConstants.shortValueK < 16) {
                scriptTriggered = true;
                GameCanvas.resources.playForScene("war_back0");
            }
        } else if (GameConstants.flagByteS == 24 && GameConstants.flagByteU == 1) {
            if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 4) {
                scriptTriggered = true;
                GameCanvas.resources.playForScene("war_back0");
            }
        } else if (GameConstants.flagByteS == 25 && GameConstants.flagByteU == 2) {
            if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1
                    && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 4 || GameConstants.flagByteR == 6)
                    && GameConstants.shortValueJ >= 18 && GameConstants.shortValueJ <= 20 && GameConstants.shortValueK == 29) {
                scriptTriggered = true;
                GameCanvas.resources.playForScene("war_back0");
            }
        } else if (zone != 0 && GameConstants.flagByteU == 4) {
            switch (subZone) {
                case 1:
                    if (GameConstants.shortValueJ == 15 && GameConstants.shortValueK > 20 && GameConstants.shortValueK < 27
                            || GameConstants.shortValueJ == 24 && GameConstants.shortValueK > 17 && GameConstants.shortValueK < 25) {
                        scriptTriggered = true;
                    }
                    break;
                case 2:
                    if (GameConstants.shortValueJ > 16 && GameConstants.shortValueJ < 32 && GameConstants.shortValueK == 26) {
                        scriptTriggered = true;
                    }
                    break;
                case 3:
                    if (GameConstants.shortValueJ == 16 && GameConstants.shortValueK > 24 && GameConstants.shortValueK < 29
                            || GameConstants.shortValueJ == 31 && GameConstants.shortValueK > 23 && GameConstants.shortValueK < 28) {
                        scriptTriggered = true;
                    }
                    break;
                default:
                    break;
            }
            if (scriptTriggered) {
                GameCanvas.resources.playForScene("war_back0");
            }
        } else if (GameConstants.flagByteU == 6) {
            switch (GameConstants.flagByteP2) {
                case 0:
                    switch (GameConstants.flagByteQ) {
                        case 2:
                            if (GameConstants.flagByteS == 15 && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 9)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        case 3:
                            if (GameConstants.flagByteS == 24 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 6)) {
                                pendingTarget = 24;
                                scriptTriggered = true;
                            }
                            break;
                        case 4:
                            if (GameConstants.flagByteS == 23 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 8)) {
                                pendingTarget = 15;
                                scriptTriggered = true;
                            }
                            break;
                        case 5:
                            if (GameConstants.flagByteS == 10 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 6)) {
                                pendingTarget = 26;
                                scriptTriggered = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (GameConstants.flagByteQ) {
                        case 0:
                            if (GameConstants.flagByteS == 17 && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 6)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        case 1:
                            if (GameConstants.flagByteS == 16 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 5)) {
                                pendingTarget = 17;
                                scriptTriggered = true;
                            }
                            break;
                        case 2:
                            if (GameConstants.flagByteS == 14 && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 5)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        case 3:
                            if (GameConstants.flagByteS == 24 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 7)) {
                                pendingTarget = 24;
                                scriptTriggered = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (GameConstants.flagByteQ) {
                        case 0:
                            if (GameConstants.flagByteS == 23 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 5)) {
                                pendingTarget = 15;
                                scriptTriggered = true;
                            }
                            break;
                        case 1:
                            if (GameConstants.flagByteS == 23 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 3
                                    || GameConstants.flagByteR == 5 || GameConstants.flagByteR == 7)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        case 2:
                            if (GameConstants.flagByteS == 25 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 7)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (GameConstants.flagByteQ) {
                        case 0:
                            if (GameConstants.flagByteS == 33 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 6)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        case 1:
                            if (GameConstants.flagByteS == 9 && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 5)) {
                                pendingTarget = 16;
                                scriptTriggered = true;
                            }
                            break;
                        case 2:
                            if (GameConstants.flagByteS == 23 && GameConstants.flagByteR == 1) {
                                pendingTarget = 15;
                                scriptTriggered = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    pendingTarget = 15;
                    scriptTriggered = true;
                    break;
                default:
                    break;
            }
        }
        return scriptTriggered;
    }

    // ============================================================
    //  Scripted walk: steers the player to the meeting spot
    // ============================================================
    private void updateGuide() {
        if (GameConstants.flagByteM == 0) {
            if (subState == 1 && GameConstants.shortValueJ == 15 && GameConstants.shortValueK == 14) {
                guideActive = false;
                canvas.textBoxRef.setText(canvas.loadText("/text/tuto_1.txt"), false, 158, 18);
                phase = 1;
                needRepaint = true;
                return;
            }
        } else {
            int npcId = 0;
            if (GameConstants.flagByteS == 23 && GameConstants.flagByteU == 7) {
                if (GameConstants.shortValueK > 16) {
                    facing = 1;
                } else if (GameConstants.shortValueK == 16) {
                    guideActive = false;
                }
            } else if (GameConstants.flagByteS == 29 && GameConstants.flagByteU == 2) {
                if (GameConstants.shortValueJ < 2) {
                    facing = 3;
                } else if (GameConstants.shortValueJ > 2) {
                    facing = 2;
                } else if (GameConstants.shortValueJ == 2 && GameConstants.shortValueK > 14) {
                    facing = 1;
                } else if (GameConstants.shortValueJ == 2 && GameConstants.shortValueK == 14) {
                    guideActive = false;
                }
            } else if (GameConstants.flagByteS == 24 && GameConstants.flagByteU == 1) {
                if (GameConstants.shortValueJ < 3) {
                    facing = 3;
                } else if (GameConstants.shortValueJ == 3 && GameConstants.shortValueK > 43) {
                    facing = 1;
                } else if (GameConstants.shortValueJ == 3 && GameConstants.shortValueK == 43) {
                    guideActive = false;
                }
            } else if (GameConstants.flagByteS == 25 && GameConstants.flagByteU == 2) {
                if (GameConstants.shortValueK > 23) {
                    facing = 1;
                } else if (GameConstants.shortValueK == 23) {
                    if (GameConstants.shortValueJ < 21) {
                        facing = 3;
                    } else if (GameConstants.shortValueJ == 21) {
                        guideActive = false;
                    }
                }
            } else if (GameConstants.flagByteU == 6) {
                if (GameConstants.shortValueK > 11) {
                    facing = 1;
                } else if (GameConstants.shortValueK == 11) {
                    npcId = pendingTarget;
                    guideActive = false;
                }
            } else if (GameConstants.flagByteU == 4) {
                switch (subZone) {
                    case 1:
                        if (GameConstants.shortValueJ < 20) {
                            facing = 3;
                        } else if (GameConstants.shortValueJ > 20) {
                            facing = 2;
                        } else if (GameConstants.shortValueJ == 20 && GameConstants.shortValueK > 18) {
                            facing = 1;
                        } else if (GameConstants.shortValueJ == 20 && GameConstants.shortValueK == 18) {
                            facing = 1;
                            guideActive = false;
                        }
                        break;
                    case 2:
                        if (GameConstants.shortValueJ < 24) {
                            facing = 3;
                        } else if (GameConstants.shortValueJ > 24) {
                            facing = 2;
                        } else if (GameConstants.shortValueJ == 24 && GameConstants.shortValueK > 21) {
                            facing = 1;
                        } else if (GameConstants.shortValueJ == 24 && GameConstants.shortValueK == 21) {
                            facing = 1;
                            guideActive = false;
                        }
                        break;
                    case 3:
                        if (GameConstants.shortValueJ < 24) {
                            facing = 3;
                        } else if (GameConstants.shortValueJ > 24) {
                            facing = 2;
                        } else if (GameConstants.shortValueJ == 24 && GameConstants.shortValueK > 24) {
                            facing = 1;
                        } else if (GameConstants.shortValueJ == 24 && GameConstants.shortValueK == 24) {
                            facing = 1;
                            guideActive = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (!guideActive) {
                if (!startStoryEvent(npcId) && !showNpcAttackText(0)) {
                    canvas.textBoxRef.setText(canvas.loadText("/text/atk_0_0.txt"), false, 158, 18);
                }
                autoMove = false;
                phase = 1;
                needRepaint = true;
            }
        }
    }

    // ============================================================
    //  Chapter 4 cities have their own attack dialogue
    // ============================================================
    private boolean showNpcAttackText(int npcId) {
        boolean shown = false;
        if (GameConstants.flagByteP2 == 4) {
            if (GameConstants.flagByteS == 11) {
                shown = true;
            } else if (GameConstants.flagByteS == 22) {
                shown = true;
            } else if (GameConstants.flagByteS == 2 || GameConstants.flagByteS == 5 || GameConstants.flagByteS == 9
                    || GameConstants.flagByteS == 10 || GameConstants.flagByteS == 12 || GameConstants.flagByteS == 13
                    || GameConstants.flagByteS == 17 || GameConstants.flagByteS == 20 || GameConstants.flagByteS == 26
                    || GameConstants.flagByteS == 21 || GameConstants.flagByteS == 27 || GameConstants.flagByteS == 30
                    || GameConstants.flagByteS == 31 || GameConstants.flagByteS == 32 || GameConstants.flagByteS == 34
                    || GameConstants.flagByteS == 35 || GameConstants.flagByteS == 36) {
                shown = true;
            }
        }
        if (shown) {
            canvas.textBoxRef.setText(canvas.loadText("/text/atk_npc_" + GameConstants.flagByteS
                    + "_" + npcId + ".txt"), false, 158, 18);
        }
        return shown;
    }

    // ============================================================
    //  Interaction with the NPC in front (9..12 shops, 19 special)
    // ============================================================
    private void talkToNpc(int npcType) {
        if (npcType >= 9 && npcType <= 12) {
            nextMode = 5;
            canvas.textBoxRef.setText(canvas.loadText("/text/store_" + npcType + "_0.txt"), false, 158, 18);
            storeView = new StorePanel(this, canvas, npcType);
            state = 4;
            return;
        }
        if (npcType == 19) {
            nextMode = 12;
            canvas.textBoxRef.setText(canvas.loadText("/text/store_19_0.txt"), false, 158, 18);
            state = 4;
            return;
        }
        if (startStoryEvent(npcType)) {
            phase = 1;
            state = 3;
            return;
        }
        nextMode = 0;
        showNpcText(npcType);
        state = 4;
    }

    // ============================================================
    //  Starts the story dialogue for the current progress, if any
    // ============================================================
    private boolean startStoryEvent(int npcType) {
        boolean canAttack = false;
        byte stage = 0;
        this.pendingTarget = npcType;
        if (GameConstants.flagByteS == 9) {
            if (GameConstants.flagByteU == 4 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 3) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 5 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 4) {
                stage = GameConstants.flagByteR;
                resetView(14, 12);
                layerA[9][14] = 26;
                playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                facing = 1;
                canAttack = true;
            } else if (GameConstants.flagByteU == 6 && npcType == 16 && GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 1) {
                if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 5) {
                    if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 5) {
                        stage = 2;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 10) {
            if (GameConstants.flagByteU == 4 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 5) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 5 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 6) {
                stage = GameConstants.flagByteR;
                resetView(14, 12);
                layerA[9][14] = 25;
                playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                facing = 1;
                canAttack = true;
            } else if (GameConstants.flagByteU == 6 && npcType == 26 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5) {
                if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 6) {
                    if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 6) {
                        stage = 2;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 14) {
            if (GameConstants.flagByteU == 0 && npcType == 18 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1) {
                if (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 4) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 5) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 2) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 3) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 26;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 6 && npcType == 16 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 2) {
                if (GameConstants.flagByteR != 2 && GameConstants.flagByteR != 5) {
                    if (GameConstants.flagByteR > 2 && GameConstants.flagByteR < 5) {
                        stage = 3;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 15) {
            if (GameConstants.flagByteU == 6 && npcType == 16 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2) {
                if (GameConstants.flagByteR != 2 && GameConstants.flagByteR != 9) {
                    if (GameConstants.flagByteR > 2 && GameConstants.flagByteR < 9) {
                        stage = 3;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 16) {
            if (GameConstants.flagByteU == 6 && npcType == 17 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 1) {
                if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 5) {
                    if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 5) {
                        stage = 2;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 17) {
            if (GameConstants.flagByteU == 6 && npcType == 16 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0) {
                if (GameConstants.flagByteR != 2 && GameConstants.flagByteR != 6) {
                    if (GameConstants.flagByteR > 2 && GameConstants.flagByteR < 6) {
                        stage = 5;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 4 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5 && GameConstants.flagByteR == 3) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 5 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5 && GameConstants.flagByteR == 4) {
                stage = GameConstants.flagByteR;
                resetView(14, 12);
                layerA[9][14] = 27;
                playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                facing = 1;
                canAttack = true;
            }
        } else if (GameConstants.flagByteS == 23) {
            if (GameConstants.flagByteU == 0 && npcType == 23 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0) {
                if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 7) {
                    if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 7) {
                        stage = 2;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 7) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2
                        && (GameConstants.flagByteR == 11 || GameConstants.flagByteR == 12)) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 6) {
                if (npcType == 15) {
                    if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4) {
                        if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 8) {
                            if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 8) {
                                stage = 2;
                                canAttack = true;
                            }
                        } else {
                            stage = GameConstants.flagByteR;
                            canAttack = true;
                        }
                    } else if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0) {
                        if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 5) {
                            if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 5) {
                                stage = 4;
                                canAttack = true;
                            }
                        } else {
                            stage = GameConstants.flagByteR;
                            canAttack = true;
                        }
                    } else if (GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 2) {
                        if (GameConstants.flagByteR == 1) {
                            stage = GameConstants.flagByteR;
                            canAttack = true;
                        }
                    } else if (GameConstants.flagByteP2 == 5) {
                        GameConstants.flagByteQ = 0;
                        stage = 0;
                        canAttack = true;
                    }
                } else if (npcType == 16 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1) {
                    if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 3 && GameConstants.flagByteR != 5
                            && GameConstants.flagByteR != 7) {
                        if (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 4 || GameConstants.flagByteR == 6) {
                            stage = 8;
                            canAttack = true;
                        }
                    } else {
                        stage = GameConstants.flagByteR;
                        canAttack = true;
                    }
                }
            }
        } else if (GameConstants.flagByteS == 24) {
            if (GameConstants.flagByteU == 1 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 4) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 5) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 5) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 6) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 15;
                    layerA[10][13] = 24;
                    tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 7) {
                    stage = GameConstants.flagByteR;
                    layerA[10][13] = 0;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 6 && npcType == 24) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3) {
                    if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 6) {
                        if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 6) {
                            stage = 2;
                            canAttack = true;
                        }
                    } else {
                        stage = GameConstants.flagByteR;
                        canAttack = true;
                    }
                } else if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3) {
                    if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 7) {
                        if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 7) {
                            stage = 6;
                            canAttack = true;
                        }
                    } else {
                        stage = GameConstants.flagByteR;
                        canAttack = true;
                    }
                }
            }
        } else if (GameConstants.flagByteS == 25) {
            if (GameConstants.flagByteU == 0 && npcType == 20 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 3) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 2 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1) {
                if (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 4 || GameConstants.flagByteR == 6) {
                    stage = GameConstants.flagByteR;
                    layerA[21][21] = 15;
                    tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 6 && npcType == 16 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2) {
                if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 7) {
                    if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 7) {
                        stage = 6;
                        canAttack = true;
                    }
                } else {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 26) {
            if (GameConstants.flagByteU == 4 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 5) {
                if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 4) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 26;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 2) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 3) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 4) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 17;
                    layerA[10][13] = 25;
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 5) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 17;
                    layerA[10][13] = 0;
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                    facing = 1;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 29) {
            if (GameConstants.flagByteU == 2 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3
                    || GameConstants.flagByteU == 4 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 4) {
                stage = GameConstants.flagByteR;
                canAttack = true;
            } else if (GameConstants.flagByteU == 5 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 5) {
                stage = GameConstants.flagByteR;
                resetView(14, 12);
                layerA[9][14] = 17;
                tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                facing = 1;
                canAttack = true;
            }
        } else if (GameConstants.flagByteS == 30) {
            if (GameConstants.flagByteU == 4) {
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 2) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 5 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2) {
                if (GameConstants.flagByteR == 3) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteR == 4) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteR == 5) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 25;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 31) {
            if (GameConstants.flagByteU == 4) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 3) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 2) {
                    stage = GameConstants.flagByteR;
                    canAttack = true;
                }
            } else if (GameConstants.flagByteU == 5) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 4) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 27;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                } else if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                    stage = GameConstants.flagByteR;
                    resetView(14, 12);
                    layerA[9][14] = 25;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                    facing = 1;
                    canAttack = true;
                }
            }
        } else if (GameConstants.flagByteS == 33 && GameConstants.flagByteU == 6 && npcType == 16
                && GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 0) {
            if (GameConstants.flagByteR != 1 && GameConstants.flagByteR != 6) {
                if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 6) {
                    stage = 3;
                    canAttack = true;
                }
            } else {
                stage = GameConstants.flagByteR;
                canAttack = true;
            }
        }

        if (canAttack) {
            canvas.textBoxRef.setText(canvas.loadText("/text/s_" + GameConstants.flagByteP + "-"
                    + GameConstants.flagByteP2 + "_" + GameConstants.flagByteQ
                    + "_" + stage + ".txt"), false, 158, 18);
        }
        return canAttack;
    }

    // ============================================================
    //  Advances story progress after a story dialogue ends
    // ============================================================
    private void advanceStory(int npcId) {
        if (GameConstants.flagByteU == 4) {
            if (GameConstants.flagByteS == 9 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 3) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 10 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 5) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 17 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5 && GameConstants.flagByteR == 3) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 26 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 29 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 4) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 31 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 3) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 31 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 2) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 30 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 2) {
                GameConstants.flagByteR++;
            }
            GameConstants.flagByteU = 5;
            state = 1;
            return;
        }

        if (GameConstants.flagByteU == 5) {
            if (GameConstants.flagByteS == 9 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 4) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 10 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 6) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 14 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1) {
                if (GameConstants.flagByteR == 2) {
                    GameConstants.flagByteR++;
                    state = 0;
                    needRepaint = true;
                    return;
                }
                if (GameConstants.flagByteR == 3) {
                    GameConstants.flagByteR++;
                    GameConstants.flagByteU = 0;
                    zone = 4;
                    commanderName = "";
                    subZone = 0;
                    state = 1;
                    return;
                }
            } else if (GameConstants.flagByteS == 17 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5 && GameConstants.flagByteR == 4) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 24 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2) {
                if (GameConstants.flagByteR == 5) {
                    GameConstants.flagByteR++;
                    state = 0;
                    needRepaint = true;
                    return;
                }
                if (GameConstants.flagByteR == 6) {
                    GameConstants.flagByteR++;
                    phase = 2;
                    return;
                }
                if (GameConstants.flagByteR == 7) {
                    GameConstants.flagByteR++;
                }
            } else if (GameConstants.flagByteS == 26) {
                if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 4) {
                    GameConstants.flagByteR++;
                } else {
                    if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 2) {
                        GameConstants.flagByteR++;
                        phase = 2;
                        return;
                    }
                    if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 3) {
                        GameConstants.flagByteR++;
                        layerA[10][13] = 0;
                        state = 0;
                        needRepaint = true;
                        return;
                    }
                    if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 4) {
                        GameConstants.flagByteR++;
                        phase = 2;
                        return;
                    }
                    if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 5) {
                        GameConstants.flagByteR++;
                    }
                }
            } else if (GameConstants.flagByteS == 29 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0
                    && GameConstants.flagByteR == 5) {
                GameConstants.flagByteR++;
            } else if (GameConstants.flagByteS == 30) {
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 3) {
                    GameConstants.flagByteR++;
                    phase = 2;
                    return;
                }
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 4) {
                    GameConstants.flagByteR++;
                    layerA[10][13] = 0;
                    state = 0;
                    needRepaint = true;
                    return;
                }
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 5) {
                    GameConstants.flagByteR++;
                }
            } else if (GameConstants.flagByteS == 31) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 4) {
                    GameConstants.flagByteR++;
                } else if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                    GameConstants.flagByteR++;
                }
            }
            GameConstants.flagByteU = 0;
            if (GameConstants.flagByteS2 == 1) {
                nextMode = 10;
            }
            if (GameConstants.flagByteS == 26 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 5) {
                GameConstants.stateTable[GameConstants.flagByteS] = 1;
            } else if (GameConstants.flagByteS == 30 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 6) {
                GameConstants.stateTable[GameConstants.flagByteS] = 3;
            } else {
                GameConstants.stateTable[GameConstants.flagByteS] = 2;
                GameConstants.saltTable[GameConstants.flagByteS][0] = 10;
                GameConstants.saltTable[GameConstants.flagByteS][1] = 0;
                GameConstants.saltTable[GameConstants.flagByteS][2] = 0;
                GameConstants.saltTable[GameConstants.flagByteS][3] = 0;
            }
            zone = 4;
            commanderName = "";
            subZone = 0;
            state = 1;
            return;
        }

        if (GameConstants.flagByteU == 6) {
            boolean needProgress = false;
            switch (GameConstants.flagByteP2) {
                case 0:
                    switch (GameConstants.flagByteQ) {
                        case 2:
                            if (GameConstants.flagByteS == 15 && npcId == 16
                                    && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 9)) {
                                if (GameConstants.flagByteR == 9) {
                                    grantChapterReward();
                                }
                                GameConstants.flagByteR++;
                                needProgress = true;
                            }
                            break;
                        case 3:
                            if (GameConstants.flagByteS == 24 && npcId == 24
                                    && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 6)) {
                                if (GameConstants.flagByteR == 6) {
                                    grantChapterReward();
                                }
                                GameConstants.flagByteR++;
                                needProgress = true;
                            }
                            break;
                        case 4:
                            if (GameConstants.flagByteS == 23 && npcId == 15) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 8) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 5:
                            if (GameConstants.flagByteS == 10 && npcId == 26) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 6) {
                                    grantChapterReward();
                                    GameConstants.flagByteP2++;
                                    GameConstants.flagByteQ = 0;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (GameConstants.flagByteQ) {
                        case 0:
                            if (GameConstants.flagByteS == 17 && npcId == 16) {
                                if (GameConstants.flagByteR == 2) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 6) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 1:
                            if (GameConstants.flagByteS == 16 && npcId == 17) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 5) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 2:
                            if (GameConstants.flagByteS == 14 && npcId == 16) {
                                if (GameConstants.flagByteR == 2) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 5) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 3:
                            if (GameConstants.flagByteS == 24 && npcId == 24) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 7) {
                                    grantChapterReward();
                                    GameConstants.flagByteP2++;
                                    GameConstants.flagByteQ = 0;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (GameConstants.flagByteQ) {
                        case 0:
                            if (GameConstants.flagByteS == 23 && npcId == 15) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 5) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 1:
                            if (GameConstants.flagByteS == 23 && npcId == 16) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 3) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 5) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 7) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 2:
                            if (GameConstants.flagByteS == 25 && npcId == 16
                                    && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 7)) {
                                if (GameConstants.flagByteR == 7) {
                                    grantChapterReward();
                                }
                                GameConstants.flagByteR++;
                                needProgress = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (GameConstants.flagByteQ) {
                        case 0:
                            if (GameConstants.flagByteS == 33 && npcId == 16) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 6) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 1:
                            if (GameConstants.flagByteS == 9 && npcId == 16) {
                                if (GameConstants.flagByteR == 1) {
                                    GameConstants.flagByteR++;
                                    needProgress = true;
                                } else if (GameConstants.flagByteR == 5) {
                                    grantChapterReward();
                                    GameConstants.flagByteQ++;
                                    GameConstants.flagByteR = 0;
                                    needProgress = true;
                                }
                            }
                            break;
                        case 2:
                            if (GameConstants.flagByteS == 23 && npcId == 15 && GameConstants.flagByteR == 1) {
                                grantChapterReward();
                                GameConstants.flagByteR++;
                                needProgress = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 0
                            && GameConstants.flagByteS == 23 && npcId == 15) {
                        GameConstants.flagByteP2++;
                        needProgress = true;
                    }
                    break;
                default:
                    break;
            }
            if (needProgress) {
                entranceIndex = 1;
                GameConstants.flagByteU = 0;
                state = 1;
                return;
            }
            state = 0;
        } else {
            if (GameConstants.flagByteS == 14) {
                if (GameConstants.flagByteU == 0 && npcId == 18 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1) {
                    if (GameConstants.flagByteR == 1) {
                        GameConstants.flagByteR++;
                        zone = 4;
                        commanderName = "张飞";
                        GameConstants.flagByteU = 5;
                        state = 1;
                        return;
                    }
                    if (GameConstants.flagByteR == 4) {
                        grantChapterReward();
                        GameConstants.flagByteQ++;
                        GameConstants.flagByteR = 0;
                    }
                }
            } else if (GameConstants.flagByteS == 23) {
                if (GameConstants.flagByteU == 0 && npcId == 23 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0) {
                    if (GameConstants.flagByteR == 1) {
                        GameConstants.flagByteR++;
                    } else if (GameConstants.flagByteR == 7) {
                        grantChapterReward();
                        GameConstants.flagByteQ++;
                        GameConstants.flagByteR = 0;
                    }
                } else if (GameConstants.flagByteU == 7 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2) {
                    if (GameConstants.flagByteR == 11) {
                        GameConstants.flagByteR++;
                        layerA[13][15] = 0;
                        layerA[14][15] = 15;
                        resetView(15, 22);
                        phase = 0;
                        guideActive = true;
                        autoMove = true;
                        return;
                    }
                    if (GameConstants.flagByteR == 12) {
                        GameConstants.flagByteQ++;
                        GameConstants.flagByteR = 0;
                        canvas.changeState((short) 3);
                    }
                }
            } else if (GameConstants.flagByteS == 24) {
                if (GameConstants.flagByteU == 1 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 4) {
                    GameConstants.flagByteR++;
                    zone = 4;
                    commanderName = "黄巾贼";
                    GameConstants.flagByteU = 5;
                    state = 1;
                    return;
                }
            } else if (GameConstants.flagByteS == 25) {
                if (GameConstants.flagByteU == 0 && npcId == 20 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 3) {
                    GameConstants.flagByteR++;
                } else if (GameConstants.flagByteU == 2 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1) {
                    if (GameConstants.flagByteR == 2) {
                        GameConstants.flagByteR++;
                    } else if (GameConstants.flagByteR == 4) {
                        GameConstants.flagByteR++;
                    } else if (GameConstants.flagByteR == 6) {
                        GameConstants.flagByteR++;
                    }
                    GameConstants.flagByteS = 23;
                    GameConstants.flagByteU = 6;
                    state = 1;
                    return;
                }
            } else if (GameConstants.flagByteS == 29 && GameConstants.flagByteU == 2 && GameConstants.flagByteP2 == 0
                    && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                layerA[12][2] = 0;
                GameConstants.flagByteR++;
            }
            state = 0;
        }
        needRepaint = true;
    }

    // ============================================================
    //  Places story NPCs for the current scene and progress
    // ============================================================
    private void placeSceneNpcs() {
        if (GameConstants.flagByteM == 0) {
            layerA[9][15] = 16;
            tileImages[1][16] = canvas.loadImageAt("ui/npc", 15);
            return;
        }
        if (GameConstants.flagByteU == 0) {
            if (GameConstants.flagByteS == 23) {
                layerA[6][20] = 23;
                tileImages[1][23] = canvas.loadImageAt("ui/npc", 23);
                return;
            }
            if (GameConstants.flagByteS == 14) {
                layerA[11][19] = 18;
                tileImages[1][18] = canvas.loadImageAt("ui/npc", 18);
                return;
            }
            if (GameConstants.flagByteS == 25) {
                layerA[19][5] = 20;
                tileImages[1][20] = canvas.loadImageAt("ui/npc", 20);
                return;
            }
        } else if (GameConstants.flagByteU == 7) {
            layerA[13][15] = 15;
            layerA[13][16] = 17;
            layerA[13][14] = 26;
            tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
            tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
            playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
            playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
        } else if (GameConstants.flagByteU == 6) {
            if (GameConstants.flagByteS == 9) {
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ > 1 || GameConstants.flagByteP2 > 2) {
                    layerA[8][11] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                }
            } else if (GameConstants.flagByteS == 10) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5
                        || GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0) {
                    layerA[8][11] = 26;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                }
            } else if (GameConstants.flagByteS == 14) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ <= 4) {
                    layerA[8][11] = 26;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                } else {
                    layerA[8][11] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                }
            } else if (GameConstants.flagByteS == 15) {
                layerA[8][11] = 16;
                tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
            } else if (GameConstants.flagByteS == 16) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ > 4 || GameConstants.flagByteP2 > 0) {
                    layerA[8][11] = 17;
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                }
            } else if (GameConstants.flagByteS == 17) {
                if (GameConstants.flagByteP2 == 1 && (GameConstants.flagByteQ == 0 || GameConstants.flagByteQ == 1)) {
                    layerA[8][11] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                    if (GameConstants.flagByteQ == 0 && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 6)) {
                        layerA[9][9] = 15;
                        tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                        if (GameConstants.flagByteR == 6) {
                            layerA[8][8] = 27;
                            playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                            playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                        }
                    }
                }
            } else if (GameConstants.flagByteS == 23) {
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 1
                        || GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 1) {
                    layerA[8][11] = 15;
                    layerA[9][9] = 16;
                    tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                } else if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1) {
                    if (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 4 || GameConstants.flagByteR == 6) {
                        layerA[8][11] = 16;
                        tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                    } else if (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 3 || GameConstants.flagByteR == 5) {
                        layerA[8][11] = 15;
                        layerA[9][9] = 16;
                        tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                        tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                    } else if (GameConstants.flagByteR == 7) {
                        layerA[8][11] = 15;
                        layerA[9][9] = 16;
                        layerA[8][13] = 16;
                        tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                        tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                    } else {
                        layerA[8][11] = 15;
                        tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                    }
                } else if (GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 1
                        || GameConstants.flagByteP2 == 5) {
                    layerA[8][11] = 15;
                    layerA[8][13] = 16;
                    layerA[9][9] = 17;
                    layerA[9][8] = 26;
                    tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                } else {
                    layerA[8][11] = 15;
                    tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                }
            } else if (GameConstants.flagByteS == 24) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ > 2 || GameConstants.flagByteP2 > 0) {
                    layerA[8][11] = 24;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                }
            } else if (GameConstants.flagByteS == 25) {
                if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ > 1) {
                    layerA[8][11] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                    if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2
                            && (GameConstants.flagByteR == 1 || GameConstants.flagByteR == 7)) {
                        layerA[9][9] = 15;
                        tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
                    }
                } else if (GameConstants.flagByteP2 >= 3) {
                    layerA[8][11] = 17;
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                }
            } else if (GameConstants.flagByteS == 29) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ > 0 && GameConstants.flagByteQ < 5) {
                    layerA[8][11] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                } else if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5
                        || GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3) {
                    layerA[8][11] = 24;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                } else if (GameConstants.flagByteP2 != 0) {
                    layerA[8][11] = 26;
                    playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                    playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
                }
            } else if (GameConstants.flagByteS == 33) {
                if (GameConstants.flagByteP2 >= 3) {
                    layerA[8][11] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                } else {
                    layerA[8][11] = 17;
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                }
            }
        } else if (GameConstants.flagByteU == 1) {
            if (GameConstants.flagByteS == 24 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 4) {
                layerA[41][3] = 15;
                tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
            }
        } else if (GameConstants.flagByteU == 2) {
            if (GameConstants.flagByteS == 29) {
                if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                    layerA[12][2] = 17;
                    tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
                }
            } else if (GameConstants.flagByteS == 25 && GameConstants.flagByteU == 2
                    && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1) {
                if (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 4) {
                    layerA[22][23] = 21;
                    tileImages[1][21] = canvas.loadImageAt("ui/npc", 21);
                } else if (GameConstants.flagByteR == 6) {
                    layerA[22][23] = 16;
                    tileImages[1][16] = canvas.loadImageAt("ui/npc", 16);
                }
            }
        } else if (GameConstants.flagByteU == 5) {
            if (GameConstants.flagByteS == 26 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 2) {
                facing = 1;
                layerA[10][13] = 17;
                tileImages[1][17] = canvas.loadImageAt("ui/npc", 17);
            } else if (GameConstants.flagByteS == 30 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 3) {
                facing = 1;
                layerA[10][13] = 15;
                tileImages[1][15] = canvas.loadImageAt("ui/npc", 15);
            }
        } else if (GameConstants.flagByteU == 4) {
            // enemy general standing in the field
            byte npcId = 0;
            if (GameConstants.flagByteS == 29 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 4) {
                commanderName = "盗贼头目";
                npcId = 25;
            } else if (GameConstants.flagByteS == 31 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 3) {
                commanderName = "张角";
                npcId = 27;
            } else if (GameConstants.flagByteS == 9 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 3) {
                commanderName = "吕布";
                npcId = 26;
            } else if (GameConstants.flagByteS == 10 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 5) {
                commanderName = "董卓";
                npcId = 25;
            } else if (GameConstants.flagByteS == 17 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5 && GameConstants.flagByteR == 3) {
                commanderName = "陶谦";
                npcId = 27;
            } else if (GameConstants.flagByteS == 26 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 3) {
                commanderName = "吕布";
                npcId = 26;
            } else if (GameConstants.flagByteS == 31 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0 && GameConstants.flagByteR == 2) {
                commanderName = "甘宁";
                npcId = 25;
            } else if (GameConstants.flagByteS == 30 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 2) {
                commanderName = "夏侯渊";
                npcId = 25;
            } else {
                if ((GameConstants.flagByteS == 25 || GameConstants.flagByteS == 30) && GameConstants.flagByteP2 == 0
                        && GameConstants.flagByteQ == 3 && GameConstants.flagByteR == 3
                        || GameConstants.flagByteS == 16 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4 && GameConstants.flagByteR == 3
                        || GameConstants.flagByteS == 9 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 2 && GameConstants.flagByteR == 3
                        || (GameConstants.flagByteS == 0 || GameConstants.flagByteS == 37) && GameConstants.flagByteP2 == 3
                        && GameConstants.flagByteQ == 0 && (GameConstants.flagByteR == 3 || GameConstants.flagByteR == 4)
                        || (GameConstants.flagByteS == 1 || GameConstants.flagByteS == 8) && GameConstants.flagByteP2 == 3
                        && GameConstants.flagByteQ == 1 && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 3)) {
                    return;
                }
                if (GameConstants.stateTable[GameConstants.flagByteS] != 2 && GameUtil.randomBelow(3) == 0) {
                    commanderName = "敌将";
                    npcId = (byte) (24 + GameUtil.randomBelow(4));
                }
            }
            if (npcId != 0) {
                zone = 4;
                subZone = GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][GameConstants.flagByteU - 1];
                switch (subZone) {
                    case 1:
                        layerA[15][20] = npcId;
                        break;
                    case 2:
                        layerA[18][24] = npcId;
                        break;
                    case 3:
                        layerA[21][24] = npcId;
                        break;
                    default:
                        break;
                }
                playerImages[0] = canvas.loadImageAt("hero/hero_4", 0);
                playerImages[1] = canvas.loadImageAt("hero/hero_4", 1);
            }
        }
    }

    // ============================================================
    //  Quest marker over an NPC: 0 none, 1..3 marker icon
    // ============================================================
    private static int getNpcType(byte tileType) {
        int result = 0;
        switch (GameConstants.flagByteS) {
            case 9:
                if (GameConstants.flagByteU == 6 && tileType == 16 && GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 1
                        && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 5) {
                    result = 2;
                }
                break;
            case 10:
                if (GameConstants.flagByteU == 6 && tileType == 26 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 5
                        && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 6) {
                    result = 2;
                }
                break;
            case 14:
                if (GameConstants.flagByteU == 0) {
                    if (tileType == 18 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 1) {
                        if (GameConstants.flagByteR == 1) {
                            result = 1;
                        } else if (GameConstants.flagByteR == 4) {
                            result = 3;
                        } else if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 4) {
                            result = 2;
                        }
                    }
                    break;
                }
                if (GameConstants.flagByteU == 6 && tileType == 16 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 2
                        && GameConstants.flagByteR > 2 && GameConstants.flagByteR < 5) {
                    result = 2;
                }
                break;
            case 15:
                if (GameConstants.flagByteU == 6 && tileType == 16 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 2
                        && GameConstants.flagByteR > 2 && GameConstants.flagByteR < 9) {
                    result = 2;
                }
                break;
            case 16:
                if (GameConstants.flagByteU == 6 && tileType == 17 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 1
                        && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 5) {
                    result = 2;
                }
                break;
            case 17:
                if (GameConstants.flagByteU == 6 && tileType == 16 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 0
                        && GameConstants.flagByteR > 2 && GameConstants.flagByteR < 6) {
                    result = 2;
                }
                break;
            case 23:
                if (GameConstants.flagByteU == 0) {
                    if (tileType == 23 && GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 0) {
                        if (GameConstants.flagByteR == 1) {
                            result = 1;
                        } else if (GameConstants.flagByteR == 7) {
                            result = 3;
                        } else if (GameConstants.flagByteR > 1 && GameConstants.flagByteR < 7) {
                            result = 2;
                        }
                    }
                    break;
                }
                if (GameConstants.flagByteU == 6) {
                    if (tileType == 15) {
                        if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 4
                                && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 8) {
                            result = 2;
                        } else if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 0
                                && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 5) {
                            result = 2;
                        }
                        break;
                    }
                    if (tileType == 16 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 1
                            && (GameConstants.flagByteR == 2 || GameConstants.flagByteR == 4 || GameConstants.flagByteR == 6)) {
                        result = 2;
                    }
                }
                break;
            case 24:
                if (GameConstants.flagByteU == 6 && tileType == 24) {
                    if (GameConstants.flagByteP2 == 0 && GameConstants.flagByteQ == 3
                            && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 6) {
                        result = 2;
                    } else if (GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 3
                            && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 7) {
                        result = 2;
                    }
                }
                break;
            case 25:
                if (GameConstants.flagByteU == 0) {
                    if (tileType == 20 && GameConstants.flagByteP2 == 1 && GameConstants.flagByteQ == 1 && GameConstants.flagByteR == 3) {
                        result = 2;
                    }
                    break;
                }
                if (GameConstants.flagByteU == 6 && tileType == 16 && GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ == 2
                        && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 7) {
                    result = 2;
                }
                break;
            case 33:
                if (GameConstants.flagByteU == 6 && tileType == 16 && GameConstants.flagByteP2 == 3 && GameConstants.flagByteQ == 0
                        && GameConstants.flagByteR > 1 && GameConstants.flagByteR < 6) {
                    result = 2;
                }
                break;
            default:
                break;
        }
        return result;
    }

    // ============================================================
    //  Chapter completion reward: gold and experience
    // ============================================================
    private void grantChapterReward() {
        int gold = 0;
        int exp = 0;
        switch (GameConstants.flagByteP2) {
            case 0:
                switch (GameConstants.flagByteQ) {
                    case 0:
                        gold = 1000;
                        exp = 1000;
                        break;
                    case 1:
                        gold = 1000;
                        exp = 2000;
                        break;
                    case 2:
                        gold = 1500;
                        exp = 5000;
                        break;
                    case 3:
                        gold = 1500;
                        exp = 10000;
                        break;
                    case 4:
                        gold = 2000;
                        exp = 20000;
                        break;
                    case 5:
                        gold = 2000;
                        exp = 30000;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (GameConstants.flagByteQ) {
                    case 0:
                        gold = 3000;
                        exp = 50000;
                        break;
                    case 1:
                        gold = 4000;
                        exp = 60000;
                        break;
                    case 2:
                        gold = 5000;
                        exp = 80000;
                        break;
                    case 3:
                        gold = 8000;
                        exp = 100000;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (GameConstants.flagByteQ) {
                    case 0:
                        gold = 10000;
                        exp = 130000;
                        break;
                    case 1:
                        gold = 15000;
                        exp = 150000;
                        break;
                    case 2:
                        gold = 15000;
                        exp = 150000;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (GameConstants.flagByteQ) {
                    case 0:
                        gold = 20000;
                        exp = 200000;
                        break;
                    case 1:
                        gold = 20000;
                        exp = 200000;
                        break;
                    case 2:
                        gold = 20000;
                        exp = 200000;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (gold != 0) {
            GameConstants.counterA += gold;
            GameConstants.counterD += exp;
            notice[0] = 2;
            notice[1] = (short) gold;
            frameCounter = 0;
            resultShowing = true;
            if (GameConstants.counterD >= GameConstants.counterH) {
                GameConstants.counterD -= GameConstants.counterH;
                mapDataDirty = true;
            }
        }
    }

    // ============================================================
    //  Ordinary NPC dialogue
    // ============================================================
    private void showNpcText(int npcId) {
        int eventVar = 0;
        switch (npcId) {
            case 14:
                if (GameConstants.flagByteU == 0) {
                    eventVar = GameUtil.randomBelow(3);
                    break;
                }
                if (GameConstants.flagByteU == 6) {
                    eventVar = 6 + GameUtil.randomBelow(4);
                }
                break;
            case 15:
                eventVar = 0;
                break;
            case 16:
                if (GameConstants.flagByteS == 15 && GameConstants.flagByteU == 6) {
                    eventVar = 0;
                } else if (GameConstants.flagByteS == 9 && GameConstants.flagByteU == 6) {
                    if (GameConstants.flagByteP2 == 2 && GameConstants.flagByteQ > 1) {
                        eventVar = 1;
                    } else if (GameConstants.flagByteP2 == 3) {
                        eventVar = 2;
                    }
                } else if (GameConstants.flagByteS == 25 && GameConstants.flagByteU == 6) {
                    eventVar = 2;
                } else if ((GameConstants.flagByteS == 14 || GameConstants.flagByteS == 16) && GameConstants.flagByteU == 6) {
                    eventVar = 3;
                } else if (GameConstants.flagByteS == 33 && GameConstants.flagByteU == 6) {
                    eventVar = 1;
                }
                break;
            case 17:
                if ((GameConstants.flagByteS == 33 || GameConstants.flagByteS == 25) && GameConstants.flagByteU == 6) {
                    eventVar = 0;
                } else if (GameConstants.flagByteS == 16 && GameConstants.flagByteU == 6) {
                    eventVar = 1;
                }
                break;
            case 18:
                if (GameConstants.flagByteS == 14 && GameConstants.flagByteU == 0) {
                    eventVar = 0;
                }
                break;
            case 20:
                if (GameConstants.flagByteS == 25 && GameConstants.flagByteU == 0) {
                    eventVar = 0;
                }
                break;
            case 21:
                npcId = 0;
                eventVar = 0;
                break;
            case 22:
                npcId = 0;
                eventVar = 0;
                break;
            case 23:
                if (GameConstants.flagByteS == 23 && GameConstants.flagByteU == 0) {
                    eventVar = 0;
                }
                break;
            case 24:
                if (GameConstants.flagByteS == 24 && GameConstants.flagByteU == 6) {
                    eventVar = 0;
                } else if (GameConstants.flagByteS == 29 && GameConstants.flagByteU == 6) {
                    eventVar = 1;
                }
                break;
            case 26:
                if ((GameConstants.flagByteS == 14 || GameConstants.flagByteS == 29) && GameConstants.flagByteU == 6) {
                    eventVar = 0;
                }
                break;
            default:
                break;
        }
        canvas.textBoxRef.setText(canvas.loadText("/text/npc_" + npcId + "_" + eventVar + ".txt"), false, 158, 18);
    }

    // ============================================================
    //  Mission goals: kill counts scale with the number of fields
    // ============================================================
    private static void setupMissionTargets() {
        GameConstants.flagByteS2 = 1;
        int count = 0;
        for (int i = 0; i < 3 && GameConstants.mixTable[GameConstants.entryTable[GameConstants.flagByteS][1] - 1][i] != 0; i++) {
            count++;
        }
        GameConstants.pairTable[0][0] = (short) (70 * count);
        GameConstants.pairTable[1][0] = (short) (13 * count);
        GameConstants.pairTable[2][0] = (short) (13 * count);
        GameConstants.flagByteU2 = (byte) (GameUtil.randomBelow(4) + 1);
        do {
            GameConstants.flagByteV2 = (byte) (GameUtil.randomBelow(4) + 1);
        } while (GameConstants.flagByteU2 == GameConstants.flagByteV2);
    }
}
