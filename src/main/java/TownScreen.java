/*
 * Runs the walkable map screen for towns, the home area, battle fields and the tutorial as a state
 * machine keyed on the static mode: onTick advances logic, render draws, and onKeyPress routes
 * keys for the current mode. Mode 1 loads a map over five ticks through loadMap, loadNpcImages,
 * loadTileImages and releaseSprites, which also place the hero and camera. Story position in
 * GameData (townId, area, chapter, episode, step) is read by checkTrigger, triggerEvent,
 * loadStoryNpcs and advanceStory to open dialogue files, stage characters and move between areas.
 * The tiles grid is shared: movement and drawing read it, while pickups, attacks and story events
 * write it.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance owns the map grids, image caches and helper objects declared below. onRelease nulls
 * the grids and image arrays, so nothing may load, tick a walking mode or draw after it.
 */
public class TownScreen extends Screen
{
    final short idxNone;
    final short idxFirst;
    final short idxSecond;
    final short idxFive;
    final short idxSix;
    final short idxSeven;
    final short idxEight;
    final short idxNine;
    final short idxTen;
    final short idxEleven;
    final short idxTwelve;
    /**
     * Owning canvas. It supplies file and image loading, the music player, the shared dialogue
     * text box (menu), save calls, and the setState switch that leaves this screen.
     */
    GameCanvas game;
    /**
     * The player sprite. Scene changes here reset its frame, action, comboActive and cancelled
     * fields. Its action 6 at frame 13 or less makes drawWorld hide the map behind a flash.
     */
    Hero hero;
    /**
     * Officer opponent, created only for area 5 by loadNpcImages. It is ticked and drawn only
     * while not null, and loadMap, onRelease or the mode 3 fade-in phase unload it.
     */
    HeroAi heroAi;
    /**
     * Enemy manager for the tutorial and for field areas other than 6 and 7. In area 5 it exists
     * only when officerName is not one fixed value, and it stays null in towns.
     */
    MonsterManager npcLayer;
    /**
     * HUD and item menu. Its images supply the hint arrows, checkmarks and item icons drawn here,
     * and mode 2 hands it ticks and keys.
     */
    MenuScreen hudPanel;
    /**
     * Shop created by onTileEvent for tiles 9 to 12. Mode 5 ticks it, draws it and sends it keys.
     * Closing a dialogue without returnState 5 drops it.
     */
    CraftScreen shop;
    /**
     * Defence battle model for mode 11. It is built when the raid dialog runs the automatic battle
     * and cleared when the raid's result screen closes.
     */
    AllocationPlanner siege;
    /**
     * Network request object started when the restart confirmation in mode 6 is accepted.
     */
    PacketConnection loadingDialog;
    /**
     * Acts as the key gate: onKeyPress returns at once while it is false. Transitions clear it so
     * keys pressed mid-change are dropped. Screens that wait for input set it again, some only
     * from render, so the first frame is on screen before keys count.
     */
    boolean redrawNeeded;
    /**
     * True during a scripted walk in mode 3. Each tick moves the hero a half step with
     * setTileCell, and checkScripted steers facing and clears the flag at the walk's goal.
     */
    boolean autoWalking;
    /**
     * Set by grantChapterReward when unlockCount reaches bonusB. Mode 0 applies the level up only
     * once hero.action is 0.
     */
    boolean levelUpPending;
    /**
     * When set, mode 0 either opens the defeat screen (lives 0) or reloads the idle action frames
     * and starts the needsRestore effect.
     */
    boolean returnPending;
    /**
     * Shows the top banner in modes 0 and 7. A plain town name clears after 15 ticks; a reward
     * message clears at the next regeneration step, when tick passes 30.
     */
    boolean fadeIn;
    boolean blinkOn;
    /**
     * Nonzero once an officer battle is staged; the story code stores 4. It is passed to HeroAi,
     * and in mode 3 phase 2 it picks the officer tile 23 + warType (27 for 4).
     */
    int warType;
    /**
     * Field layout number (1 to 3), copied from itemTable when an officer is placed. It picks
     * where loadStoryNpcs puts the officer, the trigger zone in checkTrigger and the walk goal in
     * checkScripted. 0 means no officer.
     */
    int warPhase;
    /**
     * Item id shown on the mission result screen and granted when that screen closes; 0 means
     * none.
     */
    int pendingItem;
    /**
     * Sub-state of mode 3: 0 walking or idle, 1 dialogue open with keys accepted, 2 closing black
     * bars, 3 opening bars, 4 tutorial highlight, 5 run advanceStory on the next tick.
     */
    int phase;
    /**
     * Frame counter for fades and delays. Each phase or stage that uses it resets it to 0 when its
     * wait ends.
     */
    int timer;
    /**
     * Name given to HeroAi for an officer battle. The empty string means none chosen, and
     * loadNpcImages fills it only while it is empty.
     */
    String officerName;
    /**
     * Mode to reach after the current step: 5 returns from a shop greeting to the shop, and 10
     * shows the mission result after the next load. Tile 19 stores 12, and 0 clears it.
     */
    int returnState;
    /**
     * Sub-step for modes 6 and 11. While GameData.stage is 0 it is also the tutorial lesson
     * counter, which the mode 3 key handler advances from 0 to 6.
     */
    int stage;
    /**
     * Highlighted choice, 0 or 1, in the two-button dialogs of modes 6 and 11.
     */
    int buttonIndex;
    /**
     * Frame counter. In mode 0 the regeneration step fires and resets it when it passes 30.
     * Drawing uses it for blinking and bobbing.
     */
    int tick;
    /**
     * Static screen mode read by onTick, render and onKeyPress: 0 walking, 1 loading, 2 HUD menu,
     * 3 scripted scene, 4 NPC dialogue, 5 shop, 6 defeat menu, 7 tutorial combat, 8 minimap, 9
     * mission brief, 10 mission result, 11 town raid, 12 map only.
     */
    static int mode;
    /**
     * When 1, render blinks three hint images near the right edge, in mode 7 and outside town and
     * home.
     */
    int showHint;
    /**
     * Banner content. [0] is the kind (0 town name, 1 and 2 amounts, 3 item name or a full-bag
     * notice) and [1] the amount or item id; drawTopBanner formats it.
     */
    short[] rewardInfo;
    /**
     * Kills banked for the current mission; closing the result screen, or ending a mission any
     * other way, adds it to GameData.score.
     */
    int killCount;
    /**
     * Kills waiting to be banked. Once rewardTimer is positive it counts up each tick, and at 5
     * pendingKills moves into killCount.
     */
    int pendingKills;
    byte rewardTimer;
    /**
     * Chooses the first (0) or second (1) start point of a town map in loadMap. Leaving the home
     * area or finishing a home conversation sets 1.
     */
    byte variant;
    /**
     * Extra pixel offset added to every tile and character draw position.
     */
    int spriteOffsetX;
    int spriteOffsetY;
    /**
     * Pixel row of the view center, (cursorIndex - 42) / 2, so a height of 320 gives 139.
     */
    int centerY;
    /**
     * Size of the loaded map in tiles, set by loadMap. It is at most 40 columns by 50 rows, the
     * size of the grids.
     */
    byte tileCols;
    byte tileRows;
    /**
     * Tiles drawn across and down, 2 * half + 1, so the hero's tile is the middle one.
     */
    byte viewCols;
    byte viewRows;
    /**
     * Tiles from the center tile to each edge, the pixel distance / 16 rounded up.
     */
    byte halfCols;
    byte halfRows;
    /**
     * Unit step of the current walk: facing 0 gives dirY 1, 1 gives dirY -1, 2 gives dirX -1, 3
     * gives dirX 1.
     */
    int dirX;
    int dirY;
    /**
     * Half-tile map shift, in 8-pixel units, drawn on odd walk frames while the camera scrolls; it
     * returns to 0 when the step completes.
     */
    int offX;
    int offY;
    /**
     * Half-tile hero shift, in 8-pixel units, used instead of offX/offY when the camera is pinned
     * at a map edge.
     */
    int nudgeX;
    int nudgeY;
    /**
     * Map tile drawn at the top-left of the view.
     */
    short camTileX;
    short camTileY;
    /**
     * Hero's tile offset from the view center when the camera cannot scroll further; 0 means the
     * hero is centered on that axis.
     */
    short camOffX;
    short camOffY;
    /**
     * Direction code as checkTile and setTileCell read it: 0 down, 1 up, 2 left, 3 right.
     */
    byte facing;
    /**
     * Direction of the last key pressed while walking, taken over at the next tile boundary.
     */
    byte pendingFacing;
    /**
     * Walk cycle 0 to 3. Odd values draw the half step and even values complete a tile, so one
     * tile takes two ticks.
     */
    byte walkFrame;
    /**
     * Walking in progress; stepHero clears it on a tile boundary when no direction key is held.
     */
    boolean moving;
    /**
     * True while a direction key is held; onKeyRelease clears it.
     */
    boolean inputQueued;
    /**
     * Set by a direction key and cleared four ticks later. Pressing the same direction again
     * inside that window starts attack action 1 instead of walking.
     */
    boolean attackFlash;
    int flashFrame;
    /**
     * Object layer [row][col]. 0 empty, 1 an object an attack turns into 2, 2 replaced by a drop
     * roll when drawn, 3 and 4 exits, 5 bobbing object, 6 to 8 pickups, 9 to 12 shops, 15 to 27
     * characters (24 to 27 drawn from heroImages), 28 not drawn.
     */
    byte[][] tiles;
    /**
     * Ground layer [row][col]; nonzero values index objImages[0].
     */
    byte[][] groundTiles;
    /**
     * Five drop slots of {kind, column, row, value}; kind 0 marks a free slot.
     */
    short[][] pickups;
    /**
     * [0] holds ground images by groundTiles value, [1] object images by tiles value, indices 0 to
     * 126.
     */
    Image[][] objImages;
    Image[] effectImages;
    Image[] uiImages;
    Image[] netImages;
    /**
     * Two-part sprite, body then head, used for character tiles 24 to 27.
     */
    Image[] heroImages;
    byte[][] fieldSpawns;
    /**
     * Step counter for the five-tick load in mode 1; the last step resets it to 0.
     */
    byte loadStep;
    /**
     * Character tile code carried from triggerEvent or checkTrigger to advanceStory, and used by
     * checkScripted at home.
     */
    int pendingPrice;

    /**
     * Builds the fixed-size grids, image arrays, hero and HUD, then sizes the view from screen
     * metrics in GameData. Maps are loaded later, by mode 1 or by the onLeave to onShow hooks.
     */
    public TownScreen( GameCanvas game )
    {
        this.idxNone = 0;
        this.idxFirst = 1;
        this.idxSecond = 2;
        this.idxFive = 5;
        this.idxSix = 6;
        this.idxSeven = 7;
        this.idxEight = 8;
        this.idxNine = 9;
        this.idxTen = 10;
        this.idxEleven = 11;
        this.idxTwelve = 12;
        this.officerName = "";
        this.rewardInfo = new short[2];
        this.centerY = 0;
        this.tiles = new byte[50][40];
        this.groundTiles = new byte[50][40];
        this.pickups = new short[5][4];
        this.objImages = new Image[2][127];
        this.effectImages = new Image[20];
        this.uiImages = new Image[3];
        this.netImages = new Image[5];
        this.heroImages = new Image[2];
        this.fieldSpawns = new byte[][] { { 6, 2, 36, 47 }, { 38, 10, 10, 2 }, { 1, 43, 20, 2 }, { 3, 47, 34, 2 }, { 36, 2, 35, 47 } };
        this.loadStep = 0;
        this.pendingPrice = 0;
        this.game = game;
        ++game.loadProgress;
        // sceneType 1 makes triggerEvent read /text/s_1-... dialogue files.
        GameData.sceneType = 1;
        // Reserves a 42-pixel strip and halves the rest to get the view's center row.
        this.centerY = (GameData.cursorIndex - 42) / 2;
        this.hero = new Hero( this, game );
        this.hudPanel = new MenuScreen( this, game );
        // Rounded-up division: heroHealth 120 gives 120 / 16 = 7 remainder 8, so halfCols is 8 and
        // viewCols 17.
        this.halfCols = ((GameData.heroHealth % 16 != 0) ? ((byte)(GameData.heroHealth / 16 + 1)) : ((byte)(GameData.heroHealth / 16)));
        // Same rounding for rows: centerY 139 gives 8 remainder 11, so halfRows is 9 and viewRows
        // 19.
        this.halfRows = ((this.centerY % 16 != 0) ? ((byte)(this.centerY / 16 + 1)) : ((byte)(this.centerY / 16)));
        ++game.loadProgress;
        this.viewCols = (byte)(this.halfCols * 2 + 1);
        this.viewRows = (byte)(this.halfRows * 2 + 1);
    }

    /**
     * Picks the first mode. The tutorial and two story checkpoints open a scene in mode 3 at phase
     * 3, whose bars open and then show the dialogue. unusedCounter 1 starts a mission and shows
     * its brief. Otherwise the player walks with the town banner.
     */
    void init() {
        if ( GameData.stage == 0 ) {
            this.phase = 3;
            try {
                // Text files are GB2312 bytes. If the platform lacks that encoding, the exception
                // is printed and setText is skipped.
                this.game.menu.setText(new String(this.game.loadBytes("/text/tuto_0.txt"), "GB2312"), false, 158, 18);
            }
            catch ( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
            TownScreen.mode = 3;
            this.game.music.playTrack("war_back0", true);
        }
        else if ( GameData.townId == 23 && GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 11 ) {
            this.phase = 3;
            GameData.area = 7;
            this.triggerEvent( 0 );
            TownScreen.mode = 3;
            this.game.music.playTrack("town_back0", true);
        }
        else if ( GameData.townId == 26 && GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 2 ) {
            this.phase = 3;
            // Preset officer battle: warType 4 and the fixed officerName are what loadNpcImages
            // passes to HeroAi when area 5 loads.
            this.warType = 4;
            this.officerName = "\u590f\u4faf\u6e0a";
            GameData.area = 5;
            this.triggerEvent( 0 );
            TownScreen.mode = 3;
            this.game.music.playTrack("war_back0", true);
        }
        else if ( this.game.unusedCounter == 1 ) {
            this.setupArmy();
            TownScreen.mode = 9;
        }
        else {
            TownScreen.mode = 0;
            // Music restarts only in town and the home area.
            if ( GameData.area == 0 || GameData.area == 6 ) {
                this.game.music.playTrack("town_back0", true);
            }
            // fadeIn shows the area name banner for 15 ticks.
            this.fadeIn = true;
        }
    }

    /**
     * Each of these four hooks runs one of the load steps that mode 1 runs on consecutive ticks.
     * Call them in this order, because loadMap clears the grids and images that the later steps
     * fill.
     */
    void onLeave() {
        this.loadMap();
    }

    void onPause() {
        this.loadNpcImages();
    }

    void onResume() {
        this.loadTileImages();
    }

    /**
     * releaseSprites places story characters into tiles, so it must follow loadTileImages, which
     * overwrites the whole grid from map data.
     */
    void onShow() {
        this.releaseSprites();
    }

    void onCreate() {
    }

    void onHide() {
    }

    void onDraw() {
    }

    void onDestroy() {
    }

    void onUpdate() {
    }

    void onFocus() {
    }

    void onBlur() {
    }

    void onKeyDown() {
    }

    void onKeyUp() {
    }

    void onPointerDown() {
    }

    void onPointerUp() {
    }

    void onPointerMove() {
    }

    void onTimer() {
    }

    void onSave() {
    }

    /**
     * Finishes a load. It clears unusedCounter, restores the saved tile when pendingAction is 1
     * (loadMap skipped placeHero in that case), loads effect and UI images, and reopens key input.
     */
    void onReset() {
        ++this.game.loadProgress;
        this.game.unusedCounter = 0;
        ++this.game.loadProgress;
        if ( this.game.pendingAction == 1 ) {
            this.game.pendingAction = 0;
            this.placeHero(GameData.tileX, GameData.tileY);
        }
        // Index ranges 0-19, 0-2 and 0-4 fill the 20-, 3- and 5-slot arrays exactly.
        this.game.loadImages(this.effectImages, "char/effect", 0, 19, null);
        this.game.loadImages(this.uiImages, "ui/q", 0, 2, null);
        this.game.loadImages(this.netImages, "ui/net_use", 0, 4, null);
        ++this.game.loadProgress;
        this.redrawNeeded = true;
    }

    /**
     * Releases the helpers before the shared arrays they draw from, then empties and nulls every
     * grid and image array.
     */
    void onRelease() {
        if ( this.heroAi != null ) {
            this.heroAi.unloadImages();
            this.heroAi = null;
        }
        if ( this.npcLayer != null ) {
            this.npcLayer.releaseImages();
            this.npcLayer = null;
        }
        if ( this.hero != null ) {
            this.hero.releaseAssets();
            this.hero = null;
        }
        if ( this.hudPanel != null ) {
            this.hudPanel.releaseImages();
            this.hudPanel = null;
        }
        if ( this.shop != null ) {
            this.shop = null;
        }
        this.game.releaseImages(this.heroImages);
        this.game.releaseImages(this.netImages);
        this.game.releaseImages(this.uiImages);
        this.game.releaseImages(this.effectImages);
        // Both rows of object images are released slot by slot before the array itself is dropped.
        for ( int i = 0; i < this.objImages.length; ++i ) {
            this.game.releaseImages(this.objImages[i]);
        }
        DrawUtil.clear(this.pickups);
        DrawUtil.clear(this.groundTiles);
        DrawUtil.clear(this.tiles);
        this.effectImages = null;
        this.uiImages = null;
        this.netImages = null;
        this.heroImages = null;
        this.objImages = null;
        this.pickups = null;
        this.groundTiles = (this.tiles = null);
    }

    /**
     * Advances one frame for the current mode; modes with no case here only change through keys.
     */
    void onTick() {
        switch ( TownScreen.mode ) {
        case 0: {
            ++this.tick;
            // A banner showing only the town name (rewardInfo[0] is 0) closes after 15 ticks;
            // reward banners stay until the step below.
            if ( this.fadeIn && this.rewardInfo[0] == 0 && this.tick == 15 ) {
                this.fadeIn = false;
            }
            else if ( this.tick > 30 ) {
                // Four countdowns in tailData drop by one per cycle and stop at 0. While
                // tailData[3] is positive, spawnPickup doubles its drop chances.
                if ( GameData.tailData[0] > 0 ) {
                    --GameData.tailData[0];
                }
                if ( GameData.tailData[1] > 0 ) {
                    --GameData.tailData[1];
                }
                if ( GameData.tailData[2] > 0 ) {
                    --GameData.tailData[2];
                }
                if ( GameData.tailData[3] > 0 ) {
                    --GameData.tailData[3];
                }
                // Regeneration: clearCount grows by inventory[9] + 3 up to timerA, and bestScore
                // by inventory[8] * 2 up to bonusA. With inventory[9] at 2 that is +5 per cycle.
                GameData.clearCount += GameData.inventory[9] + 3;
                if ( GameData.clearCount > GameData.timerA ) {
                    GameData.clearCount = GameData.timerA;
                }
                GameData.bestScore += GameData.inventory[8] * 2;
                if ( GameData.bestScore > GameData.bonusA ) {
                    GameData.bestScore = GameData.bonusA;
                }
                // Town and home add 10 more to clearCount and level * 16 to bestScore, so level 5
                // gains 80 more.
                if ( GameData.area == 0 || GameData.area == 6 ) {
                    GameData.clearCount += 10;
                    if ( GameData.clearCount > GameData.timerA ) {
                        GameData.clearCount = GameData.timerA;
                    }
                    GameData.bestScore += GameData.level * 16;
                    if ( GameData.bestScore > GameData.bonusA ) {
                        GameData.bestScore = GameData.bonusA;
                    }
                }
                // The cycle also ends any banner and clears the reward it showed.
                this.fadeIn = false;
                this.rewardInfo[1] = 0;
                this.rewardInfo[0] = 0;
                this.tick = 0;
                // Raid check: outside area 5, with no raid pending, when dataManager reports one
                // due and chooseTarget finds a town, mode 11 opens at stage 0. Returning skips the
                // rest of this tick.
                if ( GameData.area != 5 && !this.game.attackPending && this.game.dataManager.attackIsDue() && this.game.chooseTarget() ) {
                    this.stage = 0;
                    this.timer = 0;
                    TownScreen.mode = 11;
                    return;
                }
            }
            // The double-tap window: flashFrame reaches 4 on the fourth tick and attackFlash
            // drops.
            if ( this.attackFlash ) {
                ++this.flashFrame;
                if ( this.flashFrame > 3 ) {
                    this.flashFrame = 0;
                    this.attackFlash = false;
                }
            }
            // A position trigger starts a scripted walk. Keys are blocked, the idle action frames
            // for the hero type are reloaded, offsets are cleared, and mode 3 walks the hero with
            // autoWalking.
            if ( this.checkTrigger() ) {
                this.redrawNeeded = false;
                this.phase = 0;
                if ( GameData.heroType == 0 ) {
                    this.hero.frameEnds = this.hero.idleEnds1;
                    // Each action index i reads /act_data/detail_<i>_1.dat for hero type 0 and
                    // _2.dat for type 1.
                    for ( int i = 0; i < this.hero.actionFrames.length; ++i ) {
                        this.hero.actionFrames[i] = this.game.loadBytes(new StringBuffer().append("/act_data/detail_").append(i).append("_1.dat").toString());
                    }
                }
                else if ( GameData.heroType == 1 ) {
                    this.hero.frameEnds = this.hero.idleEnds2;
                    for ( int i = 0; i < this.hero.actionFrames.length; ++i ) {
                        this.hero.actionFrames[i] = this.game.loadBytes(new StringBuffer().append("/act_data/detail_").append(i).append("_2.dat").toString());
                    }
                }
                // Clearing action, comboActive and cancelled leaves the hero idle, and moving
                // stays true so drawWorld uses the walking pose.
                this.hero.frame = 0;
                this.hero.action = 0;
                this.hero.comboActive = false;
                this.hero.cancelled = false;
                this.offX = 0;
                this.offY = 0;
                this.nudgeX = 0;
                this.nudgeY = 0;
                this.autoWalking = true;
                this.moving = true;
                TownScreen.mode = 3;
                return;
            }
            // A walking tick replaces the hero's own animation update.
            if ( this.moving ) {
                this.stepHero();
            }
            else {
                this.hero.update();
            }
            if ( this.returnPending ) {
                // With lives at 0 the defeat screen opens. Otherwise the idle frames are reloaded
                // and needsRestore starts the flashing bar, which also pauses enemies and the
                // officer below.
                if ( GameData.lives == 0 ) {
                    this.redrawNeeded = false;
                    this.returnPending = false;
                    TownScreen.mode = 6;
                }
                else {
                    this.redrawNeeded = false;
                    this.returnPending = false;
                    if ( GameData.heroType == 0 ) {
                        this.hero.frameEnds = this.hero.idleEnds1;
                        for ( int i = 0; i < this.hero.actionFrames.length; ++i ) {
                            this.hero.actionFrames[i] = this.game.loadBytes(new StringBuffer().append("/act_data/detail_").append(i).append("_1.dat").toString());
                        }
                    }
                    else if ( GameData.heroType == 1 ) {
                        this.hero.frameEnds = this.hero.idleEnds2;
                        for ( int i = 0; i < this.hero.actionFrames.length; ++i ) {
                            this.hero.actionFrames[i] = this.game.loadBytes(new StringBuffer().append("/act_data/detail_").append(i).append("_2.dat").toString());
                        }
                    }
                    this.hero.frame = 0;
                    this.hero.timer = 0;
                    this.hero.action = 0;
                    this.hero.comboActive = false;
                    this.hero.cancelled = false;
                    this.hero.needsRestore = true;
                }
            }
            else if ( this.levelUpPending && this.hero.action == 0 ) {
                this.levelUpPending = false;
                this.redrawNeeded = false;
                if ( GameData.level < 50 ) {
                    ++GameData.level;
                    ++GameData.skillPoints;
                }
                this.game.recalcStats();
                GameData.bestScore = GameData.bonusA;
                GameData.clearCount = GameData.timerA;
                this.offX = 0;
                this.offY = 0;
                this.nudgeX = 0;
                this.nudgeY = 0;
                this.hero.frame = 0;
                this.hero.timer = 0;
                this.hero.comboActive = false;
                this.hero.cancelled = false;
                this.hero.needsHeal = true;
                if ( GameData.area != 0 && GameData.area != 6 ) {
                    // The level-up jingle plays only outside town and home.
                    this.game.music.playTrack("levelup", false);
                }
            }
            else if ( this.tiles != null && this.tiles[GameData.tileY][GameData.tileX] >= 6 && this.tiles[GameData.tileY][GameData.tileX] <= 8 ) {
                this.collectPickups();
                this.tick = 0;
                this.fadeIn = true;
            }
            // Enemies and the officer freeze during frames 0 to 12 of hero action 6 and while the
            // heal or restore effect runs.
            if ( this.heroAi != null && ( this.hero.action != 6 || this.hero.frame >= 13 ) && !this.hero.needsHeal && !this.hero.needsRestore ) {
                this.heroAi.tick();
            }
            if ( this.npcLayer != null && ( this.hero.action != 6 || this.hero.frame >= 13 ) && !this.hero.needsHeal && !this.hero.needsRestore ) {
                this.npcLayer.updateAll();
            }
            // rewardTimer counts up from any positive value, and at 5 the pending kills are
            // banked; a timer set to 1 banks four ticks later.
            if ( this.rewardTimer > 0 ) {
                ++this.rewardTimer;
                if ( this.rewardTimer == 5 ) {
                    this.killCount += this.pendingKills;
                    this.pendingKills = 0;
                    this.rewardTimer = 0;
                }
            }
            break;
        }
        // Loads a map in five ticks, one heavy step per tick, so the loading text stays drawn
        // between steps. The step order matters because later steps fill what loadMap cleared.
        case 1: {
            ++this.loadStep;
            switch ( this.loadStep ) {
            case 1: {
                this.loadMap();
                break;
            }
            case 2: {
                this.loadNpcImages();
                break;
            }
            case 3: {
                this.loadTileImages();
                break;
            }
            case 4: {
                this.releaseSprites();
                break;
            }
            case 5: {
                this.loadStep = 0;
                // After a load, three chapter/episode/step checkpoints open their scene straight
                // away, with the hero facing up, when triggerEvent finds one for this town.
                if ( ( ( GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 2 ) || ( GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 5 ) || ( GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 3 ) ) && this.triggerEvent( 0 ) ) {
                    this.facing = 1;
                    this.phase = 3;
                    TownScreen.mode = 3;
                    this.game.music.playTrack("war_back0", true);
                }
                else if ( this.returnState == 10 ) {
                    TownScreen.mode = 10;
                    this.returnState = 0;
                }
                else {
                    TownScreen.mode = 0;
                }
                // Town and home music restarts after each load.
                if ( GameData.area == 0 || GameData.area == 6 ) {
                    this.game.music.playTrack("town_back0", true);
                }
                // tick 0 with fadeIn shows the area name banner for 15 ticks, and keys are
                // accepted again.
                this.tick = 0;
                this.fadeIn = true;
                this.redrawNeeded = true;
                break;
            }
            default:
                break;
            }
            break;
        }
        case 2: {
            this.hudPanel.update();
            break;
        }
        case 3: {
            // Scripted walk: advance the cycle and move a half step in the facing direction. When
            // a tile completes, clear the half offsets, then let checkScripted steer or stop.
            if ( this.autoWalking ) {
                ++this.walkFrame;
                if ( this.walkFrame == 4 ) {
                    this.walkFrame = 0;
                }
                this.setTileCell( this.facing, this.walkFrame );
                if ( this.walkFrame % 2 == 0 ) {
                    this.offX = 0;
                    this.offY = 0;
                    this.nudgeX = 0;
                    this.nudgeY = 0;
                }
                this.checkScripted();
                break;
            }
            // Phase 2 closes six black bars over 11 ticks, while render grows them 6 pixels per
            // tick. It then sets up what comes next before phase 3 reopens them.
            if ( this.phase == 2 ) {
                ++this.timer;
                if ( this.timer > 10 ) {
                    this.timer = 0;
                    // In the tutorial, stage 5 starts the last lesson at tile 15,12. Stage 6 ends
                    // the tutorial: stage 1, scene type 0, hero type 0, clearCount refilled, audio
                    // cleared and state 3.
                    if ( GameData.stage == 0 ) {
                        if ( this.stage == 5 ) {
                            try {
                                this.game.menu.setText(new String(this.game.loadBytes("/text/tuto_5.txt"), "GB2312"), false, 158, 18);
                            }
                            catch ( UnsupportedEncodingException ex ) {
                                ex.printStackTrace();
                            }
                            this.placeHero(15, 12);
                            if ( GameData.heroType == 0 ) {
                                this.hero.frameEnds = this.hero.idleEnds1;
                                for ( int i = 0; i < this.hero.actionFrames.length; ++i ) {
                                    this.hero.actionFrames[i] = this.game.loadBytes(new StringBuffer().append("/act_data/detail_").append(i).append("_1.dat").toString());
                                }
                            }
                            else if ( GameData.heroType == 1 ) {
                                this.hero.frameEnds = this.hero.idleEnds2;
                                for ( int i = 0; i < this.hero.actionFrames.length; ++i ) {
                                    this.hero.actionFrames[i] = this.game.loadBytes(new StringBuffer().append("/act_data/detail_").append(i).append("_2.dat").toString());
                                }
                            }
                            this.hero.frame = 0;
                            this.hero.action = 0;
                            this.hero.comboActive = false;
                            this.hero.cancelled = false;
                            this.facing = 1;
                            this.phase = 3;
                            this.game.music.playTrack("war_back1", true);
                            break;
                        }
                        if ( this.stage == 6 ) {
                            this.stage = 0;
                            GameData.stage = 1;
                            GameData.sceneType = 0;
                            GameData.heroType = 0;
                            GameData.clearCount = GameData.timerA;
                            // Audio is cleared before setState leaves this screen.
                            this.game.clearAudio();
                            this.game.setState((short)3);
                        }
                        break;
                    }
                    // Outside the tutorial, when no scene text matches, a generic officer duel is
                    // staged. The hero goes to 14,12 facing up, the officer tile 23 + warType goes
                    // three tiles above on row 9 column 14, its sprite is loaded, and a chapter-4
                    // hint or the default text is shown.
                    if ( !this.triggerEvent( 0 ) ) {
                        this.placeHero(14, 12);
                        this.tiles[9][14] = (byte)(23 + this.warType);
                        this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                        this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                        this.facing = 1;
                        if ( !this.showNpcHint( 1 ) ) {
                            try {
                                this.game.menu.setText(new String(this.game.loadBytes("/text/atk_0_1.txt"), "GB2312"), false, 158, 18);
                            }
                            catch ( UnsupportedEncodingException ex ) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Whatever was set up, the bars reopen next.
                    this.phase = 3;
                }
                break;
            }
            // Phase 3 opens the bars over 11 ticks, then shows the dialogue (phase 1) and accepts
            // keys.
            if ( this.phase == 3 ) {
                ++this.timer;
                if ( this.timer > 10 ) {
                    this.timer = 0;
                    // The officer AI is unloaded here except at the listed town and step
                    // checkpoints, whose scenes continue with the officer still on the map.
                    if ( ( GameData.townId != 14 || GameData.chapter != 0 || GameData.episode != 1 || GameData.step != 2 ) && ( GameData.townId != 24 || GameData.chapter != 0 || GameData.episode != 2 || GameData.step != 5 ) && ( GameData.townId != 26 || GameData.chapter != 1 || GameData.episode != 3 || ( GameData.step != 2 && GameData.step != 3 ) ) && ( GameData.townId != 30 || GameData.chapter != 2 || GameData.episode != 2 || GameData.step != 3 ) && ( GameData.townId != 30 || GameData.chapter != 2 || GameData.episode != 2 || GameData.step != 4 ) && this.heroAi != null ) {
                        this.heroAi.unloadImages();
                        this.heroAi = null;
                    }
                    this.phase = 1;
                    this.redrawNeeded = true;
                }
                break;
            }
            // Phase 4 flashes a tutorial highlight for 16 ticks; render alternates its color on
            // timer. It then shows the text for stage 2, 3 or 4 and returns to dialogue.
            if ( this.phase == 4 ) {
                ++this.timer;
                ++this.tick;
                if ( this.timer > 15 ) {
                    this.timer = 0;
                    if ( GameData.stage == 0 ) {
                        if ( this.stage == 2 ) {
                            try {
                                this.game.menu.setText(new String(this.game.loadBytes("/text/tuto_2.txt"), "GB2312"), false, 158, 18);
                            }
                            catch ( UnsupportedEncodingException ex ) {
                                ex.printStackTrace();
                            }
                            this.phase = 1;
                            this.redrawNeeded = true;
                            break;
                        }
                        if ( this.stage == 3 ) {
                            try {
                                this.game.menu.setText(new String(this.game.loadBytes("/text/tuto_3.txt"), "GB2312"), false, 158, 18);
                            }
                            catch ( UnsupportedEncodingException ex ) {
                                ex.printStackTrace();
                            }
                            this.phase = 1;
                            this.redrawNeeded = true;
                            break;
                        }
                        if ( this.stage == 4 ) {
                            // Stage 4's text also switches to battle music before the next fight.
                            this.game.music.playTrack("war_back0", true);
                            try {
                                this.game.menu.setText(new String(this.game.loadBytes("/text/tuto_4.txt"), "GB2312"), false, 158, 18);
                            }
                            catch ( UnsupportedEncodingException ex ) {
                                ex.printStackTrace();
                            }
                            this.phase = 1;
                            this.redrawNeeded = true;
                        }
                    }
                }
                break;
            }
            // Phase 5 is a one-tick handoff, so advanceStory runs after the key handler has closed
            // the text box.
            if ( this.phase == 5 ) {
                this.phase = 0;
                this.advanceStory(this.pendingPrice);
                this.redrawNeeded = true;
            }
            break;
        }
        case 5: {
            this.shop.tick();
            break;
        }
        // Defeat screen. Stage 0 closes the bars over 11 ticks and opens the menu (stage 1). Stage
        // 3, set after the revive request is sent, restores pools, experience and lives on its
        // next tick. Stage 4 reopens the bars and returns to walking.
        case 6: {
            if ( this.stage == 0 ) {
                ++this.timer;
                if ( this.timer > 10 ) {
                    this.timer = 0;
                    this.stage = 1;
                    this.redrawNeeded = true;
                }
                break;
            }
            if ( this.stage == 3 ) {
                GameData.bestScore = GameData.bonusA;
                GameData.clearCount = GameData.timerA;
                GameData.experience = GameData.timerB;
                // Lives are set back to 2 on every revive.
                GameData.lives = 2;
                this.game.clearAudio();
                this.stage = 4;
                break;
            }
            if ( this.stage == 4 ) {
                ++this.timer;
                if ( this.timer > 10 ) {
                    this.timer = 0;
                    this.stage = 0;
                    this.buttonIndex = 0;
                    TownScreen.mode = 0;
                    this.redrawNeeded = true;
                }
            }
            break;
        }
        // Tutorial combat. It works like walking mode but without regeneration, triggers, raids or
        // the officer; tick just wraps past 30 for blinking.
        case 7: {
            ++this.tick;
            if ( this.tick > 30 ) {
                this.tick = 0;
            }
            if ( this.attackFlash ) {
                ++this.flashFrame;
                if ( this.flashFrame > 3 ) {
                    this.flashFrame = 0;
                    this.attackFlash = false;
                }
            }
            if ( this.moving ) {
                this.stepHero();
            }
            else {
                this.hero.update();
            }
            if ( this.npcLayer != null && ( this.hero.action != 6 || this.hero.frame >= 13 ) ) {
                this.npcLayer.updateAll();
            }
            if ( this.rewardTimer > 0 ) {
                ++this.rewardTimer;
                if ( this.rewardTimer == 5 ) {
                    this.killCount += this.pendingKills;
                    this.pendingKills = 0;
                    this.rewardTimer = 0;
                }
            }
            // Lesson 4 ends after two kills (killCount above 1) with a highlight and experience
            // set to 100. Lesson 5 ends after six kills in total with a bar close that leads to
            // the final text.
            if ( this.stage == 4 && this.killCount > 1 ) {
                this.redrawNeeded = false;
                this.showHint = 1;
                GameData.experience = 100;
                this.phase = 4;
                TownScreen.mode = 3;
                return;
            }
            if ( this.stage == 5 && this.killCount > 5 ) {
                this.redrawNeeded = false;
                this.phase = 2;
                TownScreen.mode = 3;
                return;
            }
            break;
        }
        // Raid on a town. Stage 0 waits 21 ticks. A town with no troops then falls at once (stage
        // 2); otherwise the player is asked to defend (stage 1).
        case 11: {
            if ( this.stage == 0 ) {
                ++this.timer;
                if ( this.timer > 20 ) {
                    this.timer = 0;
                    // slotTable columns 1 to 3 hold the town's troops, so a sum of 0 means it is
                    // undefended.
                    if ( GameData.slotTable[this.game.targetIndex][1] + GameData.slotTable[this.game.targetIndex][2] + GameData.slotTable[this.game.targetIndex][3] == 0 ) {
                        GameData.slotTable[this.game.targetIndex][0] = 0;
                        GameData.slotTable[this.game.targetIndex][1] = 0;
                        GameData.slotTable[this.game.targetIndex][2] = 0;
                        GameData.slotTable[this.game.targetIndex][3] = 0;
                        // targetSlot 99 means no attacking town is copied, and the slot is reset
                        // with the player's level. Otherwise the attacker's data is copied and its
                        // column 0 total is split at random into three parts.
                        if ( this.game.targetSlot == 99 ) {
                            GameData.slotData[this.game.targetIndex] = 0;
                            GameData.slotInfo[this.game.targetIndex] = GameData.level;
                        }
                        else {
                            GameData.slotData[this.game.targetIndex] = GameData.slotData[this.game.targetSlot];
                            GameData.slotInfo[this.game.targetIndex] = GameData.slotInfo[this.game.targetSlot];
                            GameData.slotTable[this.game.targetIndex][0] = GameData.slotTable[this.game.targetSlot][0];
                            // Column 3 takes what the first two leave, so the parts always sum to
                            // the total. With a total of 10 and random results 1 and 3, the split
                            // is 3, 3 and 4.
                            GameData.slotTable[this.game.targetIndex][1] = (byte)(2 + DrawUtil.random(GameData.slotTable[this.game.targetIndex][0] / 2));
                            GameData.slotTable[this.game.targetIndex][2] = (byte)DrawUtil.random(GameData.slotTable[this.game.targetIndex][0] - GameData.slotTable[this.game.targetIndex][1]);
                            GameData.slotTable[this.game.targetIndex][3] = (byte)(GameData.slotTable[this.game.targetIndex][0] - GameData.slotTable[this.game.targetIndex][1] - GameData.slotTable[this.game.targetIndex][2]);
                        }
                        // A flagB pointing at the lost town is moved to 23.
                        if ( GameData.flagB == this.game.targetIndex ) {
                            GameData.flagB = 23;
                        }
                        this.stage = 2;
                        break;
                    }
                    this.stage = 1;
                }
                break;
            }
            // Stage 3 fights one exchange per tick, alternating sides on phaseIndex. cost is the
            // larger of the two picked base values, and choosePair and settle run with the arrays
            // ordered for the side acting this tick.
            if ( this.stage == 3 ) {
                if ( this.siege.phaseIndex == 0 ) {
                    int cost;
                    if ( this.siege.ownBase[this.siege.leftPick + 1] >= this.siege.otherBase[this.siege.rightPick + 1] ) {
                        cost = this.siege.ownBase[this.siege.leftPick + 1];
                    }
                    else {
                        cost = this.siege.otherBase[this.siege.rightPick + 1];
                    }
                    this.siege.choosePair(this.siege.baseAmounts, this.siege.amounts);
                    this.siege.settle(cost, this.siege.baseAmounts, this.siege.amounts);
                    this.siege.phaseIndex = 1;
                }
                else {
                    int cost;
                    if ( this.siege.ownBase[this.siege.rightPick + 1] >= this.siege.otherBase[this.siege.leftPick + 1] ) {
                        cost = this.siege.ownBase[this.siege.rightPick + 1];
                    }
                    else {
                        cost = this.siege.otherBase[this.siege.leftPick + 1];
                    }
                    this.siege.choosePair(this.siege.amounts, this.siege.baseAmounts);
                    this.siege.settle(cost, this.siege.amounts, this.siege.baseAmounts);
                    this.siege.phaseIndex = 0;
                }
                // The battle continues while both sides' [0] totals are nonzero. Then writeBack's
                // result 0 leads to stage 5 and 1 to stage 6.
                if ( this.siege.baseAmounts[0] != 0 && this.siege.amounts[0] != 0 ) {
                    break;
                }
                final int result = this.siege.writeBack();
                if ( result == 0 ) {
                    this.stage = 5;
                    break;
                }
                if ( result == 1 ) {
                    this.stage = 6;
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the current mode. Most modes draw the map first and lay their panel over it.
     */
    void render( final Graphics graphics ) {
        switch ( TownScreen.mode ) {
        case 1: {
            this.drawLoading(graphics);
            break;
        }
        case 0:
        case 7: {
            this.drawWorld(graphics);
            if ( this.fadeIn ) {
                this.drawTopBanner(graphics);
            }
            // Hint arrows blink: tick % 3 of 0 or 1 draws them (1 draws the first image one pixel
            // lower) and 2 skips them. x is measured from the right edge, sceneIndex - 47.
            if ( this.showHint == 1 && ( TownScreen.mode == 7 || ( GameData.area != 0 && GameData.area != 6 ) ) ) {
                final int blink = this.tick % 3;
                if ( blink == 0 ) {
                    DrawUtil.drawImage(graphics, this.hudPanel.uiImages[15], GameData.sceneIndex - 47 + 5, 31, 0);
                    DrawUtil.drawImage(graphics, this.hudPanel.uiImages[16], GameData.sceneIndex - 47 + 4, 51, 0);
                    DrawUtil.drawImage(graphics, this.hudPanel.uiImages[17], GameData.sceneIndex - 47 + 23, 36, 0);
                }
                else if ( blink == 1 ) {
                    DrawUtil.drawImage(graphics, this.hudPanel.uiImages[15], GameData.sceneIndex - 47 + 5, 31 + blink, 0);
                    DrawUtil.drawImage(graphics, this.hudPanel.uiImages[16], GameData.sceneIndex - 47 + 4, 51, 0);
                    DrawUtil.drawImage(graphics, this.hudPanel.uiImages[17], GameData.sceneIndex - 47 + 23, 36, 0);
                }
            }
            // Hero screen point: x = heroHealth + camOffX * 16 + nudgeX * 8, and bottom y =
            // centerY + 8 + camOffY * 16 + nudgeY * 8. The heal effect grows a white column 4 *
            // timer wide there, cycles sparkles on timer % 3 and lifts image 18 three pixels per
            // timer. break skips the other effects.
            if ( this.hero.needsHeal ) {
                graphics.setColor(16777215);
                graphics.fillRect(GameData.heroHealth + this.camOffX * 16 + this.nudgeX * 8 - 2 * this.hero.timer, 0, 4 * this.hero.timer, this.centerY + 8 + this.camOffY * 16 + this.nudgeY * 8);
                if ( this.hero.timer % 3 == 0 ) {
                    DrawUtil.drawImage(graphics, this.effectImages[3], GameData.heroHealth - 13 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 23 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                    DrawUtil.drawImage(graphics, this.effectImages[4], GameData.heroHealth + 2 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 17 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                    DrawUtil.drawImage(graphics, this.effectImages[3], GameData.heroHealth + 1 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 41 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                }
                else if ( this.hero.timer % 3 == 1 ) {
                    DrawUtil.drawImage(graphics, this.effectImages[3], GameData.heroHealth - 13 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 43 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                    DrawUtil.drawImage(graphics, this.effectImages[4], GameData.heroHealth - 16 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 19 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                    DrawUtil.drawImage(graphics, this.effectImages[3], GameData.heroHealth + 2 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 31 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                }
                else if ( this.hero.timer % 3 == 2 ) {
                    DrawUtil.drawImage(graphics, this.effectImages[3], GameData.heroHealth - 15 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 35 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                    DrawUtil.drawImage(graphics, this.effectImages[3], GameData.heroHealth - 9 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 21 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                    DrawUtil.drawImage(graphics, this.effectImages[4], GameData.heroHealth + 4 + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 28 + 8 + this.camOffY * 16 + this.nudgeY * 8, 0);
                }
                DrawUtil.drawImage(graphics, this.hudPanel.uiImages[18], GameData.heroHealth + this.camOffX * 16 + this.nudgeX * 8, this.centerY - 17 - this.hero.timer * 3 + 8 + this.camOffY * 16 + this.nudgeY * 8, 2);
                break;
            }
            // The restore effect outlines a bar near the bottom, drawn twice one pixel apart,
            // switching between white and a second color every tick.
            if ( this.hero.needsRestore ) {
                graphics.setColor(( this.tick % 2 == 0 ) ? 16777215 : 3727393);
                graphics.drawRect(44, GameData.cursorIndex - 32, 130, 12);
                graphics.drawRect(43, GameData.cursorIndex - 32 + 1, 132, 10);
                break;
            }
            // This column narrows instead: 40 - 4 * timer wide, so 20 pixels at timer 5, centered
            // on the hero.
            if ( this.hero.needsCasa ) {
                graphics.setColor(16777215);
                graphics.fillRect(GameData.heroHealth + this.camOffX * 16 + this.nudgeX * 8 - (20 - 2 * this.hero.timer), 0, 40 - 4 * this.hero.timer, this.centerY + 8 + this.camOffY * 16 + this.nudgeY * 8);
            }
            break;
        }
        // Dialogue: the panel and current page are drawn before keys are allowed, so a key cannot
        // skip a page before it appears.
        case 4: {
            this.drawWorld(graphics);
            // The panel spans the screen width from y 65 to the bottom; the text starts at x 12.
            this.game.drawPanel(graphics, GameData.sceneIndex, 65, GameData.heroHealth, GameData.cursorIndex - 65, true);
            this.game.menu.drawText(graphics, 12, GameData.cursorIndex - 57 - 19, 16777215);
            this.redrawNeeded = true;
            break;
        }
        case 3: {
            this.drawWorld(graphics);
            if ( this.phase == 1 ) {
                this.game.drawPanel(graphics, GameData.sceneIndex, 65, GameData.heroHealth, GameData.cursorIndex - 65, true);
                this.game.menu.drawText(graphics, 12, GameData.cursorIndex - 57 - 19, 16777215);
                this.redrawNeeded = true;
                break;
            }
            // Six bars 60 pixels apart each grow 6 * timer tall, covering the screen by timer 10.
            if ( this.phase == 2 ) {
                graphics.setColor(0);
                for ( int i = 0; i < 6; ++i ) {
                    graphics.fillRect(0, i * 60, GameData.sceneIndex, 6 * this.timer);
                }
                break;
            }
            // The reverse of phase 2: the bars shrink to nothing as timer reaches 10.
            if ( this.phase == 3 ) {
                graphics.setColor(0);
                for ( int i = 0; i < 6; ++i ) {
                    graphics.fillRect(0, i * 60, GameData.sceneIndex, 60 - 6 * this.timer);
                }
                break;
            }
            // Tutorial highlight boxes for stages 2, 3 and 4, each drawn twice one pixel apart and
            // flashing on timer.
            if ( this.phase == 4 && GameData.stage == 0 ) {
                if ( this.stage == 2 ) {
                    graphics.setColor(( this.timer % 2 == 0 ) ? 16777215 : 3727393);
                    graphics.drawRect(1, GameData.cursorIndex - 43, 45, 43);
                    graphics.drawRect(0, GameData.cursorIndex - 43 + 1, 47, 41);
                    break;
                }
                if ( this.stage == 3 ) {
                    graphics.setColor(( this.timer % 2 == 0 ) ? 16777215 : 3727393);
                    graphics.drawRect(173, GameData.cursorIndex - 28, 66, 26);
                    graphics.drawRect(172, GameData.cursorIndex - 28 + 1, 68, 24);
                    break;
                }
                if ( this.stage == 4 ) {
                    graphics.setColor(( this.timer % 2 == 0 ) ? 16777215 : 3727393);
                    graphics.drawRect(44, GameData.cursorIndex - 17, 91, 12);
                    graphics.drawRect(43, GameData.cursorIndex - 17 + 1, 93, 10);
                }
            }
            break;
        }
        case 2: {
            this.drawWorld(graphics);
            this.hudPanel.paintPanel(graphics);
            this.hudPanel.keyHandled = true;
            break;
        }
        case 5: {
            this.drawWorld(graphics);
            this.shop.paint(graphics);
            break;
        }
        case 9: {
            final String[] unitNames = { "\u666e\u901a\u5175", "\u5f13\u5175", "\u76fe\u5175", "\u65a7\u5934\u5175", "\u77db\u5175" };
            this.drawWorld(graphics);
            this.game.drawFrame(graphics, 176, 172, GameData.enemyCount);
            DrawUtil.drawText(graphics, "\u4efb\u52a1\u5956\u52b1", GameData.heroHealth, GameData.enemyCount - 70 - 6, 2, 16747008);
            DrawUtil.fillBox(graphics, GameData.heroHealth - 75, GameData.enemyCount - 56, 150, 112, 12562847);
            DrawUtil.fillBox(graphics, GameData.heroHealth - 74, GameData.enemyCount - 55, 148, 110, 6839888);
            // Out-of-range unit indices and town ids are clamped before they index unitNames and
            // slotInfo.
            if ( GameData.firstTargetUnit > 4 ) {
                GameData.firstTargetUnit = 0;
            }
            if ( GameData.secondTargetUnit > 4 ) {
                GameData.secondTargetUnit = 0;
            }
            if ( GameData.townId > 38 ) {
                GameData.townId = 38;
            }
            // Lines show each kill goal from pairTable[k][0]. Rewards are slotInfo[townId] * 2 for
            // the total-kills goal and slotInfo[townId] for each unit-type goal, in the unit the
            // key handler multiplies by 100 coins.
            DrawUtil.drawText(graphics, new StringBuffer().append("1.\u5168\u90e8 ").append(GameData.pairTable[0][0]).append("\u88ab\u6740").toString(), GameData.heroHealth - 70, GameData.enemyCount - 49, 0, 16777215);
            DrawUtil.drawText(graphics, new StringBuffer().append("- \u5956\u52b1:").append(GameData.slotInfo[GameData.townId] * 2).append("\u4e24").toString(), GameData.heroHealth + 70, GameData.enemyCount - 43 + 15 - 4, 1, 16747008);
            DrawUtil.drawText(graphics, new StringBuffer().append("2.").append(unitNames[GameData.firstTargetUnit]).append("").append(GameData.pairTable[1][0]).append("\u88ab\u6740").toString(), GameData.heroHealth - 70, GameData.enemyCount - 45 + 30, 0, 16777215);
            DrawUtil.drawText(graphics, new StringBuffer().append("- \u5956\u52b1:").append(GameData.slotInfo[GameData.townId]).append("\u4e24").toString(), GameData.heroHealth + 70, GameData.enemyCount - 43 + 45, 1, 16747008);
            DrawUtil.drawText(graphics, new StringBuffer().append("3.").append(unitNames[GameData.secondTargetUnit]).append("").append(GameData.pairTable[2][0]).append("\u88ab\u6740").toString(), GameData.heroHealth - 70, GameData.enemyCount - 41 + 60, 0, 16777215);
            DrawUtil.drawText(graphics, new StringBuffer().append("- \u5956\u52b1:").append(GameData.slotInfo[GameData.townId]).append("\u4e24").toString(), GameData.heroHealth + 70, GameData.enemyCount - 39 + 75, 1, 16747008);
            DrawUtil.drawText(graphics, "\u786e\u8ba4", GameData.heroHealth, GameData.enemyCount + 57 + 6 - 2, 2, 16777215);
            break;
        }
        case 10: {
            this.drawWorld(graphics);
            // Mission result: total kills, the three goals with checkmarks, a base reward of
            // slotInfo * 3 plus the bonus, and any item.
            this.game.drawFrame(graphics, 176, 200, GameData.enemyCount);
            DrawUtil.drawImage(graphics, this.hudPanel.gameUiImages[6], GameData.heroHealth, GameData.enemyCount - 100 + 13, 2);
            DrawUtil.drawText(graphics, "\u603b\u6740\u654c\u6570", GameData.heroHealth - 75, GameData.enemyCount - 100 + 35, 0, 16747008);
            DrawUtil.fillBox(graphics, GameData.heroHealth + 5, GameData.enemyCount - 100 + 37, 64, 15, 6839888);
            DrawUtil.drawText(graphics, new StringBuffer().append(GameData.pairTable[0][1]).append("").toString(), GameData.heroHealth + 60, GameData.enemyCount - 100 + 38 - 2, 1, 16777215);
            DrawUtil.drawText(graphics, "\u4efb\u52a1\u7ed3\u679c", GameData.heroHealth - 75, GameData.enemyCount - 100 + 56, 0, 16747008);
            DrawUtil.fillBox(graphics, GameData.heroHealth - 75, GameData.enemyCount - 100 + 73, 150, 55, 7427652);
            final String[] unitNames = { "\u666e\u901a\u5175", "\u5f13\u5175", "\u76fe\u5175", "\u65a7\u5934\u5175", "\u77db\u5175" };
            DrawUtil.drawText(graphics, new StringBuffer().append("\u5168\u90e8").append(GameData.pairTable[0][0]).append("\u88ab\u6740").toString(), GameData.heroHealth - 65, GameData.enemyCount - 100 + 77 - 3, 0, 16777215);
            DrawUtil.drawText(graphics, new StringBuffer().append(unitNames[GameData.firstTargetUnit]).append("").append(GameData.pairTable[1][0]).append("\u88ab\u6740").toString(), GameData.heroHealth - 65 - 2, GameData.enemyCount - 100 + 77 + 17, 0, 16777215);
            DrawUtil.drawText(graphics, new StringBuffer().append(unitNames[GameData.secondTargetUnit]).append("").append(GameData.pairTable[2][0]).append("\u88ab\u6740").toString(), GameData.heroHealth - 65 - 1, GameData.enemyCount - 100 + 77 + 34, 0, 16777215);
            int bonus = 0;
            for ( int k = 0; k < 3; ++k ) {
                DrawUtil.fillBox(graphics, GameData.heroHealth + 54, GameData.enemyCount - 100 + 77 + 1 + 17 * k, 9, 11, 16777215);
                graphics.setColor(0);
                graphics.fillRect(GameData.heroHealth + 54, GameData.enemyCount - 100 + 77 + 2 + 17 * k, 9, 9);
                // A goal counts as met when its target [k][0] is at most the count [k][1]. Met
                // goals add slotInfo * 2 for the first and slotInfo for the others, so slotInfo 5
                // with all met reads 15+20.
                if ( GameData.pairTable[k][0] <= GameData.pairTable[k][1] ) {
                    DrawUtil.drawRegion(graphics, this.hudPanel.gameUiImages[5], GameData.heroHealth + 55, GameData.enemyCount - 100 + 77 + 3 + 17 * k, 7, 7, 56, 23);
                    if ( k == 0 ) {
                        bonus += GameData.slotInfo[GameData.townId] * 2;
                    }
                    else {
                        bonus += GameData.slotInfo[GameData.townId];
                    }
                }
            }
            DrawUtil.drawText(graphics, "\u6218\u7ee9\u5956\u52b1", GameData.heroHealth - 75, GameData.enemyCount - 100 + 136, 0, 16747008);
            DrawUtil.fillBox(graphics, GameData.heroHealth + 2, GameData.enemyCount - 100 + 134, 70, 20, 6839888);
            DrawUtil.drawText(graphics, new StringBuffer().append(GameData.slotInfo[GameData.townId] * 3).append("+").append(bonus).toString(), GameData.heroHealth + 47, GameData.enemyCount - 100 + 135, 1, 16777215);
            DrawUtil.drawText(graphics, "\u4e24", GameData.heroHealth + 53, GameData.enemyCount - 100 + 135, 0, 16747008);
            DrawUtil.drawText(graphics, "\u83b7\u5f97\u7269\u54c1", GameData.heroHealth - 75, GameData.enemyCount - 100 + 157, 0, 16747008);
            DrawUtil.fillBox(graphics, GameData.heroHealth + 25, GameData.enemyCount - 100 + 155, 18, 20, 12562847);
            DrawUtil.fillBox(graphics, GameData.heroHealth + 26, GameData.enemyCount - 100 + 156, 16, 18, 6839888);
            if ( this.pendingItem != 0 ) {
                // Icons are 18-pixel cells: priceTable[item][8] / 10 picks the sheet and % 10 the
                // column, so 23 draws sheet 2 at x 54.
                DrawUtil.drawRegion(graphics, this.hudPanel.iconImages[GameData.priceTable[this.pendingItem][8] / 10], GameData.heroHealth + 25, GameData.enemyCount - 100 + 156, 18, 18, GameData.priceTable[this.pendingItem][8] % 10 * 18, 0);
            }
            DrawUtil.drawRegion(graphics, this.game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 100 + 180 - 2, 27, 14, 65, 16);
            break;
        }
        case 6: {
            this.drawWorld(graphics);
            // The same bar close as mode 3 phase 2, with five bars.
            if ( this.stage == 0 ) {
                graphics.setColor(0);
                for ( int i = 0; i < 5; ++i ) {
                    graphics.fillRect(0, i * 60, GameData.sceneIndex, 6 * this.timer);
                }
                break;
            }
            if ( this.stage == 1 ) {
                this.game.drawPanel(graphics, 176, 80, GameData.heroHealth, GameData.enemyCount - 40, false);
                // The highlight moves down 20 pixels per buttonIndex over the two menu entries.
                DrawUtil.fillBox(graphics, GameData.heroHealth - 70, GameData.enemyCount - 17 + this.buttonIndex * 20, 140, 22, 10951454);
                DrawUtil.drawText(graphics, "\u56de\u5230\u4e3b\u83dc\u5355", GameData.heroHealth - 50, GameData.enemyCount - 15, 0, 16777215);
                DrawUtil.drawText(graphics, "\u91cd\u65b0\u5f00\u59cb", GameData.heroHealth - 50, GameData.enemyCount + 5, 0, 16777215);
                break;
            }
            if ( this.stage == 8 ) {
                this.game.drawPanel(graphics, 176, 84, GameData.heroHealth, GameData.enemyCount - 40 - 4, false);
                DrawUtil.drawText(graphics, "\u8981\u56de\u5230\u4e3b\u83dc\u5355\u5417\uff1f", GameData.heroHealth, GameData.enemyCount - 35 + 1 - 4, 2, 16777215);
                DrawUtil.drawText(graphics, "\u6ca1\u6709\u50a8\u5b58\u7684", GameData.heroHealth, GameData.enemyCount - 20, 2, 16777215);
                DrawUtil.drawText(graphics, "\u6570\u636e\u4f1a\u88ab\u5220\u9664.", GameData.heroHealth, GameData.enemyCount - 5 + 3, 2, 16777215);
                // Two-button highlight; it moves 80 pixels right when buttonIndex is 1.
                DrawUtil.fillBox(graphics, GameData.heroHealth - 40 - 25 + 80 * this.buttonIndex, GameData.enemyCount + 14 + 3, 50, 19, 10951454);
                DrawUtil.drawText(graphics, "\u662f", GameData.heroHealth - 40, GameData.enemyCount + 15 + 3, 2, 16777215);
                DrawUtil.drawText(graphics, "\u5426", GameData.heroHealth + 40, GameData.enemyCount + 15 + 3, 2, 16777215);
                break;
            }
            if ( this.stage == 2 ) {
                this.game.drawPanel(graphics, 176, 80, GameData.heroHealth, GameData.enemyCount - 40, false);
                DrawUtil.drawText(graphics, "\u786e\u5b9a\u8981\u91cd\u65b0", GameData.heroHealth, GameData.enemyCount - 35 + 3, 2, 16777215);
                DrawUtil.drawText(graphics, "\u5f00\u59cb\u5417?", GameData.heroHealth, GameData.enemyCount - 20 + 3, 2, 16777215);
                DrawUtil.fillBox(graphics, GameData.heroHealth - 40 - 25 + 80 * this.buttonIndex, GameData.enemyCount + 14 + 3, 50, 19, 10951454);
                DrawUtil.drawText(graphics, "\u662f", GameData.heroHealth - 40, GameData.enemyCount + 15 + 3, 2, 16777215);
                DrawUtil.drawText(graphics, "\u5426", GameData.heroHealth + 40, GameData.enemyCount + 15 + 3, 2, 16777215);
                break;
            }
            if ( this.stage == 3 ) {
                this.game.drawPanel(graphics, 176, 80, GameData.heroHealth, GameData.enemyCount - 40, false);
                DrawUtil.drawText(graphics, "\u590d\u6d3b\u4e2d....", GameData.heroHealth, GameData.enemyCount - 10, 2, 16777215);
                break;
            }
            if ( this.stage == 4 ) {
                graphics.setColor(0);
                for ( int i = 0; i < 5; ++i ) {
                    graphics.fillRect(0, i * 60, GameData.sceneIndex, 60 - 6 * this.timer);
                }
                break;
            }
            // Stages 5 to 7 are messages that fire or -7 closes back to the menu.
            if ( this.stage == 5 ) {
                this.game.drawPanel(graphics, 176, 80, GameData.heroHealth, GameData.enemyCount - 40, false);
                DrawUtil.drawText(graphics, "\u8d85\u8fc7\u4e86", GameData.heroHealth, GameData.enemyCount - 25, 2, 16777215);
                DrawUtil.drawText(graphics, "\u6bcf\u65e5\u8d2d\u4e70\u9650\u5236.", GameData.heroHealth, GameData.enemyCount - 5, 2, 16777215);
                DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 17, 1643533);
                DrawUtil.drawRegion(graphics, this.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
                break;
            }
            if ( this.stage == 6 ) {
                this.game.drawPanel(graphics, 176, 80, GameData.heroHealth, GameData.enemyCount - 40, false);
                DrawUtil.drawText(graphics, "\u8d85\u8fc7\u4e86", GameData.heroHealth, GameData.enemyCount - 25, 2, 16777215);
                DrawUtil.drawText(graphics, "\u6bcf\u6708\u8d2d\u4e70\u9650\u5236.", GameData.heroHealth, GameData.enemyCount - 5, 2, 16777215);
                DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 17, 1643533);
                DrawUtil.drawRegion(graphics, this.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
                break;
            }
            if ( this.stage == 7 ) {
                this.game.drawPanel(graphics, 176, 80, GameData.heroHealth, GameData.enemyCount - 40, false);
                DrawUtil.drawText(graphics, "\u7f51\u7edc\u63a5\u6536", GameData.heroHealth, GameData.enemyCount - 25, 2, 16777215);
                DrawUtil.drawText(graphics, "\u4e0d\u597d.", GameData.heroHealth, GameData.enemyCount - 5, 2, 16777215);
                DrawUtil.fillBox(graphics, GameData.heroHealth - 10, GameData.enemyCount + 14, 21, 17, 1643533);
                DrawUtil.drawRegion(graphics, this.hudPanel.gameUiImages[5], GameData.heroHealth - 8, GameData.enemyCount + 15, 17, 11, 19, 22);
            }
            break;
        }
        case 8: {
            this.drawWorld(graphics);
            this.drawMinimap(graphics);
            // blinkOn flips every drawn frame, which makes the exit and hero markers flash on the
            // minimap.
            this.blinkOn = !this.blinkOn;
            break;
        }
        case 11: {
            this.drawWorld(graphics);
            // Raid stages: 0 announcement with both sides' strength, 1 two-button question, 2 town
            // lost, 3 battle totals, 4 cannot join, 5 and 6 battle results.
            if ( this.stage == 0 ) {
                this.game.drawPanel(graphics, 176, 105, GameData.heroHealth, GameData.enemyCount - 45, false);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u57ce\u5185\u53d1\u751f\u4e86").toString(), GameData.heroHealth, GameData.enemyCount - 33, 2, 16777215);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                DrawUtil.drawText(graphics, "\u6218\u4e89.", GameData.heroHealth, GameData.enemyCount - 18 + 3, 2, 16777215);
                // Own troops are the sum of slotTable columns 1 to 3 for the target town.
                final int ownTroops = GameData.slotTable[this.game.targetIndex][1] + GameData.slotTable[this.game.targetIndex][2] + GameData.slotTable[this.game.targetIndex][3];
                DrawUtil.drawText(graphics, ( ownTroops == 0 ) ? "\u6211\u519b\u5175\u529b:\u65e0" : new StringBuffer().append("\u6211\u519b\u5175\u529b:").append(ownTroops).append("\u4e07\u540d").toString(), GameData.heroHealth, GameData.enemyCount + 12 - 2, 2, 16735838);
                // Enemy strength is the attacker's column 0; with targetSlot 99 it is the town's
                // own column 0, shown as 10 when that is 0.
                DrawUtil.drawText(graphics, new StringBuffer().append("\u654c\u519b\u5175\u529b:").append( ( this.game.targetSlot == 99 ) ? ( ( GameData.slotTable[this.game.targetIndex][0] == 0 ) ? 10 : (int)GameData.slotTable[this.game.targetIndex][0] ) : (int)GameData.slotTable[this.game.targetSlot][0]).append("\u4e07\u540d").toString(), GameData.heroHealth, GameData.enemyCount + 27, 2, 16735838);
            }
            else if ( this.stage == 1 ) {
                this.game.drawPanel(graphics, 176, 105, GameData.heroHealth, GameData.enemyCount - 45, false);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u57ce\u88ab\u653b\u51fb").toString(), GameData.heroHealth, GameData.enemyCount - 33, 2, 16777215);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                DrawUtil.drawText(graphics, "\u53c2\u52a0\u5b88\u57ce\u5417?", GameData.heroHealth, GameData.enemyCount - 18 + 4, 2, 16777215);
                DrawUtil.drawText(graphics, "(\u6d88\u8017\u4e00\u4e2a\u5f52\u8fd8\u4e66)", GameData.heroHealth, GameData.enemyCount + 12, 2, 16735838);
                DrawUtil.fillBox(graphics, GameData.heroHealth - 41 - 25 + 80 * this.buttonIndex, GameData.enemyCount + 19 + 15, 52, 20, 10951454);
                DrawUtil.drawText(graphics, "\u662f", GameData.heroHealth - 40, GameData.enemyCount + 21 + 15, 2, 16777215);
                DrawUtil.drawText(graphics, "\u5426", GameData.heroHealth + 40, GameData.enemyCount + 21 + 15, 2, 16777215);
            }
            else if ( this.stage == 2 ) {
                this.game.drawPanel(graphics, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u57ce\u7684\u9632\u5fa1\u5175\u529b").toString(), GameData.heroHealth, GameData.enemyCount - 29 - 5, 2, 16777215);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append("\u6ca1\u6709 ").append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u57ce\u88ab").toString(), GameData.heroHealth, GameData.enemyCount - 13 - 2, 2, 16777215);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                DrawUtil.drawText(graphics, "\u654c\u519b\u62a2\u8d70\u4e86.", GameData.heroHealth, GameData.enemyCount + 3, 2, 16777215);
                DrawUtil.drawRegion(graphics, this.game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 24, 27, 14, 65, 16);
            }
            else if ( this.stage == 3 ) {
                this.game.drawPanel(graphics, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u5b88\u57ce\u6218\u72b6\u51b5").toString(), GameData.heroHealth, GameData.enemyCount - 33, 2, 16735838);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                // The battle totals are divided by 10 for display.
                DrawUtil.drawText(graphics, new StringBuffer().append("\u6211\u519b\u5175\u529b:").append(this.siege.baseAmounts[0] / 10).append("\u4e07").toString(), GameData.heroHealth, GameData.enemyCount - 10, 2, 16777215);
                DrawUtil.drawText(graphics, new StringBuffer().append("\u654c\u519b\u5175\u529b:").append(this.siege.amounts[0] / 10).append("\u4e07").toString(), GameData.heroHealth, GameData.enemyCount + 10, 2, 16777215);
            }
            else if ( this.stage == 4 ) {
                this.game.drawPanel(graphics, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
                DrawUtil.drawText(graphics, "\u4e0d\u80fd\u53c2\u52a0\u5b88\u57ce\u6218", GameData.heroHealth, GameData.enemyCount - 33, 2, 16735838);
                DrawUtil.drawText(graphics, "\u6ca1\u6709\u5f52\u8fd8\u4e66", GameData.heroHealth, GameData.enemyCount - 13, 2, 16777215);
                DrawUtil.drawText(graphics, "\u4e0d\u80fd\u53c2\u52a0\u5b88\u57ce\u6218.", GameData.heroHealth, GameData.enemyCount + 6, 2, 16777215);
                DrawUtil.drawRegion(graphics, this.game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 24, 27, 14, 65, 16);
            }
            else if ( this.stage == 5 ) {
                this.game.drawPanel(graphics, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u5b88\u57ce\u80dc\u5229").toString(), GameData.heroHealth, GameData.enemyCount - 33, 2, 16735838);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                DrawUtil.drawText(graphics, "\u4e3a\u4e0b\u6b21\u5b88\u57ce\u6218", GameData.heroHealth, GameData.enemyCount - 13, 2, 16777215);
                DrawUtil.drawText(graphics, "\u52a0\u5f3a\u9632\u5fa1\u5175\u529b", GameData.heroHealth, GameData.enemyCount + 6, 2, 16777215);
                DrawUtil.drawRegion(graphics, this.game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 24, 27, 14, 65, 16);
            }
            else if ( this.stage == 6 ) {
                this.game.drawPanel(graphics, 176, 90, GameData.heroHealth, GameData.enemyCount - 45, false);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u5b88\u57ce\u5931\u8d25").toString(), GameData.heroHealth, GameData.enemyCount - 33, 2, 16735838);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                DrawUtil.drawText(graphics, "\u5b88\u57ce\u5931\u8d25", GameData.heroHealth, GameData.enemyCount - 13, 2, 16777215);
                try {
                    DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(this.game.targetIndex).append(".txt").toString()), "GB2312")).append("\u57ce\u6ca6\u9677").toString(), GameData.heroHealth, GameData.enemyCount + 6, 2, 16777215);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                DrawUtil.drawRegion(graphics, this.game.images[0], GameData.heroHealth - 12, GameData.enemyCount + 24, 27, 14, 65, 16);
            }
            // Keys resume once a raid panel is on screen.
            this.redrawNeeded = true;
            break;
        }
        case 12: {
            this.drawWorld(graphics);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the whole map at 4 pixels per tile, centered on the view: 40 columns make a 160-pixel
     * map starting at heroHealth - 80. The town name box sits above it.
     */
    void drawMinimap( final Graphics graphics ) {
        final int left = GameData.heroHealth - this.tileCols * 2;
        final int top = GameData.enemyCount - this.tileRows * 2;
        try {
            String name = new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(GameData.townId).append(".txt").toString()), "GB2312");
            // A name ending in a control character loses its last two characters.
            if ( name.endsWith("\n") || name.endsWith("\r") || name.endsWith("\t") || name.endsWith("\b") || name.endsWith("\f") ) {
                name = name.substring(0, name.length() - 2);
            }
            // Outside town a suffix is appended to the name.
            if ( GameData.area != 0 ) {
                name = new StringBuffer().append(name).append("\u6218\u573a").toString();
            }
            DrawUtil.fillBox(graphics, left + this.tileCols, top - 17 - 5, this.tileCols * 2, 22, 12632256);
            DrawUtil.fillBox(graphics, left + 1 + this.tileCols, top - 16 - 5, this.tileCols * 2 - 2, 20, 0);
            DrawUtil.drawText(graphics, name, left + this.tileCols * 2, top - 16 + 1 - 5, 2, 16777215);
        }
        catch ( UnsupportedEncodingException ex ) {
            ex.printStackTrace();
        }
        graphics.setColor(0);
        graphics.fillRect(left, top, this.tileCols * 4, this.tileRows * 4);
        graphics.setColor(12632256);
        graphics.drawRect(left - 1, top - 1, this.tileCols * 4 + 1, this.tileRows * 4 + 1);
        for ( int row = 0; row < this.tileRows; ++row ) {
            for ( int col = 0; col < this.tileCols; ++col ) {
                // Exit tiles 3 and 4 give exit codes 4 and 5, so tile + 1 equal to forwardGate is
                // the gate that leads back a step. That gate stays white while the other blinks.
                if ( this.tiles[row][col] == 3 || this.tiles[row][col] == 4 ) {
                    if ( this.tiles[row][col] + 1 == GameData.forwardGate ) {
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.setColor(this.blinkOn ? 16711680 : 16777215);
                    }
                    graphics.fillRect(left + col * 4, top + row * 4, 4, 4);
                }
                else if ( this.tiles[row][col] >= 9 && this.tiles[row][col] <= 12 ) {
                    if ( this.tiles[row][col] == 9 ) {
                        graphics.setColor(65280);
                    }
                    else if ( this.tiles[row][col] == 10 ) {
                        graphics.setColor(16776960);
                    }
                    else if ( this.tiles[row][col] == 11 ) {
                        graphics.setColor(65535);
                    }
                    else if ( this.tiles[row][col] == 12 ) {
                        graphics.setColor(16730623);
                    }
                    graphics.fillRect(left + col * 4, top + row * 4, 4, 4);
                    graphics.fillRect(left - 1 + col * 4, top + row * 4, 4, 4);
                    graphics.fillRect(left + 1 + col * 4, top + row * 4, 4, 4);
                    graphics.fillRect(left + col * 4, top - 1 + row * 4, 4, 4);
                }
                else if ( this.tiles[row][col] != 0 ) {
                    graphics.setColor(4802901);
                    graphics.fillRect(left + col * 4, top + row * 4, 4, 4);
                }
                // The hero's square blinks and is drawn twice, shifted left and up.
                if ( GameData.tileX == col && GameData.tileY == row ) {
                    graphics.setColor(this.blinkOn ? 16711680 : 16767744);
                    graphics.fillRect(left - 2 + col * 4, top + row * 4, 4, 4);
                    graphics.fillRect(left - 2 + col * 4, top - 2 + row * 4, 4, 4);
                }
            }
        }
    }

    /**
     * Builds the banner text from rewardInfo or, when that is 0, from the town name, then draws it
     * on a black strip near the top.
     */
    void drawTopBanner( final Graphics graphics ) {
        String text = "";
        if ( this.rewardInfo[0] != 0 ) {
            if ( this.rewardInfo[0] == 1 ) {
                text = new StringBuffer().append("\u4f53\u529b ").append(this.rewardInfo[1]).append("\u56de\u590d").toString();
            }
            else if ( this.rewardInfo[0] == 2 ) {
                // Kind 2 splits the value into hundreds and remainder, each shown only if nonzero:
                // 1530 gives 15 and 30, and 5000 gives only 50.
                final String gained = new StringBuffer().append("\u83b7\u5f97").append( ( this.rewardInfo[1] / 100 != 0 ) ? new StringBuffer().append(this.rewardInfo[1] / 100).append("\u4e24").toString() : "").toString();
                text = new StringBuffer().append(gained).append( ( this.rewardInfo[1] % 100 != 0 ) ? new StringBuffer().append(this.rewardInfo[1] % 100).append("\u94b1").toString() : "").toString();
            }
            else if ( this.rewardInfo[0] == 3 ) {
                // Kind 3 with value 0 is the bag-full notice from collectPickups; otherwise the
                // item's name is read from it_name_<id>.
                if ( this.rewardInfo[1] == 0 ) {
                    text = "\u5305\u88f9\u7a7a\u95f4\u4e0d\u8db3";
                }
                else {
                    try {
                        text = new StringBuffer().append("\u83b7\u5f97").append(new String(this.game.loadBytes(new StringBuffer().append("/text/it_name_").append(this.rewardInfo[1]).append(".txt").toString()), "GB2312")).toString();
                    }
                    catch ( UnsupportedEncodingException ex ) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        else {
            try {
                text = new String(this.game.loadBytes(new StringBuffer().append("/text/vill_").append(GameData.townId).append(".txt").toString()), "GB2312");
                if ( text.endsWith("\n") || text.endsWith("\r") || text.endsWith("\t") || text.endsWith("\b") || text.endsWith("\f") ) {
                    text = text.substring(0, text.length() - 2);
                }
            }
            catch ( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
            // Area 6 uses a fixed title, and other nonzero areas append a suffix to the town name.
            if ( GameData.area == 6 ) {
                text = "\u82f1\u96c4\u7684\u5bb6";
            }
            else if ( GameData.area != 0 ) {
                text = new StringBuffer().append(text).append("\u6218\u573a").toString();
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 5, GameData.sceneIndex, 25);
        DrawUtil.drawText(graphics, text, GameData.heroHealth, 12, 2, 16777215);
    }

    void drawLoading( final Graphics graphics ) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
        graphics.setColor(16777215);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
        graphics.drawString("\u8bfb\u53d6\u4e2d...", GameData.heroHealth, GameData.enemyCount - 10, 17);
    }

    /**
     * Draws ground, then objects and characters row by row, then the hero's projectile and the
     * HUD. Characters in lower rows are drawn later, so they overlap those above.
     */
    void drawWorld( final Graphics graphics ) {
        // During frames 0 to 13 of hero action 6 the map is hidden. The screen fills white on
        // frames 5, 10 and 12 and black otherwise, and only enemies, the officer and the hero are
        // drawn.
        if ( this.hero.action == 6 && this.hero.frame <= 13 ) {
            if ( this.hero.frame != 5 && this.hero.frame != 10 && this.hero.frame != 12 ) {
                graphics.setColor(0);
            }
            else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
            for ( int row = 0; row < this.viewRows; ++row ) {
                for ( int col = 0; col < this.viewCols; ++col ) {
                    if ( this.npcLayer != null ) {
                        this.npcLayer.drawEnemies(graphics, row);
                    }
                    if ( this.heroAi != null ) {
                        this.heroAi.render(graphics, row);
                    }
                    // Skill effects are drawn at the tile given by hero.tileX and tileY while
                    // moveTimer runs.
                    if ( this.hero.moveTimer != 0 && this.hero.tileY == row + this.camTileY && this.hero.tileX == col + this.camTileX ) {
                        this.hero.drawSkillEffect(graphics, col, row);
                    }
                }
            }
            if ( this.moving ) {
                this.hero.drawWalk(graphics);
            }
            else {
                this.hero.drawSkill(graphics);
            }
            if ( this.hero.hitFlash != 0 ) {
                this.hero.drawProjectile(graphics);
            }
        }
        else {
            // Ground tiles inside the view only: x = heroHealth + spriteOffsetX - 8 - 16 *
            // halfCols + 16 * col + offX * 8. With halfCols 8, the first column starts 136 pixels
            // left of center.
            for ( int row = 0; row < this.viewRows; ++row ) {
                for ( int col = 0; col < this.viewCols; ++col ) {
                    if ( this.groundTiles[row + this.camTileY][col + this.camTileX] != 0 ) {
                        DrawUtil.drawImage(graphics, this.objImages[0][this.groundTiles[row + this.camTileY][col + this.camTileX]], GameData.heroHealth + this.spriteOffsetX - 8 - 16 * this.halfCols + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8, 5);
                    }
                }
            }
            int marker = 0;
            // Objects are scanned 5 columns past each side and 9 rows below the view, so tall
            // sprites whose base tile is off-screen still show. The scan stops at the map's bottom
            // and right edges, and scan column col maps to map column camTileX + col - 5.
            for ( int row = 0; row < this.viewRows + 9 && row + this.camTileY < this.tileRows; ++row ) {
                for ( int col = 0; col < this.viewCols + 10; ++col ) {
                    if ( col + this.camTileX - 5 >= 0 ) {
                        if ( col + this.camTileX - 5 >= this.tileCols ) {
                            break;
                        }
                        final byte tile = this.tiles[row + this.camTileY][col + this.camTileX - 5];
                        // Tile 5 bobs 5 pixels on alternate ticks; tile 12 shows image 13 every
                        // fourth tick.
                        if ( tile == 5 ) {
                            DrawUtil.drawImage(graphics, this.objImages[1][tile], GameData.heroHealth + this.spriteOffsetX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8 - 10 + this.tick % 2 * 5, 4);
                        }
                        else if ( tile == 12 ) {
                            DrawUtil.drawImage(graphics, this.objImages[1][tile + ( ( this.tick % 4 == 0 ) ? 1 : 0 )], GameData.heroHealth + this.spriteOffsetX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8, 4);
                        }
                        else if ( tile >= 15 && tile <= 27 ) {
                            // Character tiles 24 to 27 all use the shared body and head images at
                            // the same offsets.
                            if ( tile >= 24 && tile <= 27 ) {
                                int bodyOffX = 0;
                                int headOffX = 0;
                                int bodyOffY = 0;
                                int headOffY = 0;
                                switch ( tile ) {
                                case 24: {
                                    bodyOffX = 17;
                                    bodyOffY = 48;
                                    headOffX = 11;
                                    headOffY = 13;
                                    break;
                                }
                                case 25: {
                                    bodyOffX = 17;
                                    bodyOffY = 48;
                                    headOffX = 11;
                                    headOffY = 13;
                                    break;
                                }
                                case 26: {
                                    bodyOffX = 17;
                                    bodyOffY = 48;
                                    headOffX = 11;
                                    headOffY = 13;
                                    break;
                                }
                                case 27: {
                                    bodyOffX = 17;
                                    bodyOffY = 48;
                                    headOffX = 11;
                                    headOffY = 13;
                                    break;
                                }
                                default:
                                    break;
                                }
                                DrawUtil.drawImage(graphics, this.heroImages[0], GameData.heroHealth + this.spriteOffsetX - bodyOffX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY - bodyOffY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8, 0);
                                DrawUtil.drawImage(graphics, this.heroImages[1], GameData.heroHealth + this.spriteOffsetX - headOffX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY - headOffY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8, 0);
                            }
                            else if ( this.objImages[1][tile] != null ) {
                                DrawUtil.drawImage(graphics, this.objImages[1][tile], GameData.heroHealth + this.spriteOffsetX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8, 4);
                            }
                            // eventPriority returns 1 to 3 for a story marker, which is drawn 40
                            // pixels above the character from uiImages[marker - 1].
                            if ( ( marker = this.eventPriority(tile) ) != 0 ) {
                                DrawUtil.drawImage(graphics, this.uiImages[marker - 1], GameData.heroHealth + this.spriteOffsetX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8 - 40 + this.tick % 2 * 1, 4);
                            }
                        }
                        else if ( tile != 0 && tile != 28 ) {
                            DrawUtil.drawImage(graphics, this.objImages[1][tile], GameData.heroHealth + this.spriteOffsetX - 16 * (this.halfCols + 5) + 16 * col + this.offX * 8, this.centerY + this.spriteOffsetY + 8 - 16 * this.halfRows + 16 * row + this.offY * 8, 4);
                            // A broken object (2) is cleared when it is first scanned and may
                            // leave a drop through spawnPickup with source 5.
                            if ( tile == 2 ) {
                                this.tiles[row + this.camTileY][col + this.camTileX - 5] = 0;
                                this.spawnPickup(GameData.level, 5, col + this.camTileX - 5, row + this.camTileY);
                            }
                        }
                        if ( this.hero.moveTimer != 0 && this.hero.tileY == row + this.camTileY && this.hero.tileX == col + this.camTileX - 5 ) {
                            this.hero.drawSkillEffect(graphics, col, row);
                        }
                    }
                }
                // Enemies and the officer for this row are drawn after its objects, so objects in
                // lower rows cover them.
                if ( this.npcLayer != null ) {
                    this.npcLayer.drawEnemies(graphics, row);
                }
                if ( this.heroAi != null ) {
                    this.heroAi.render(graphics, row);
                }
                // The hero is drawn in its own row, except before the tutorial's first lesson and
                // during three cutscene checkpoints, where it is not drawn.
                if ( GameData.tileY == row + this.camTileY && ( GameData.stage != 0 || this.stage != 0 ) && ( GameData.area != 7 || GameData.townId != 23 || GameData.chapter != 0 || GameData.episode != 2 || GameData.step != 11 ) && ( GameData.area != 5 || GameData.townId != 26 || GameData.chapter != 1 || GameData.episode != 3 || GameData.step != 2 ) && ( GameData.area != 5 || GameData.townId != 30 || GameData.chapter != 2 || GameData.episode != 2 || GameData.step != 3 ) ) {
                    if ( this.moving ) {
                        this.hero.drawWalk(graphics);
                    }
                    else {
                        this.hero.drawSkill(graphics);
                    }
                }
            }
        }
        // The projectile and HUD are drawn last in both branches.
        if ( this.hero.hitFlash != 0 ) {
            this.hero.drawProjectile(graphics);
        }
        this.hudPanel.paintHud(graphics);
    }

    /**
     * Routes one key press by mode; nothing happens while redrawNeeded is false.
     */
    void onKeyPress( int key ) {
        if ( !this.redrawNeeded ) {
            return;
        }
        boolean softKey = false;
        // Number keys 5, 2, 8, 4 and 6 (Canvas codes 53, 50, 56, 52, 54) fold into the codes used
        // below: -5 fire, -1 up, -2 down, -3 left, -4 right. Code -6 also becomes fire but sets
        // softKey.
        if ( key == 53 ) {
            key = -5;
        }
        else if ( key == 50 ) {
            key = -1;
        }
        else if ( key == 56 ) {
            key = -2;
        }
        else if ( key == 52 ) {
            key = -3;
        }
        else if ( key == 54 ) {
            key = -4;
        }
        else if ( key == -6 ) {
            softKey = true;
            key = -5;
        }
        switch ( TownScreen.mode ) {
        case 0:
        case 7: {
            if ( !softKey ) {
                // Fire during attack action 1 queues combo step 2 when inventory[4] is nonzero and
                // the hero is outside town and home.
                if ( this.hero.action == 1 && key == -5 && GameData.inventory[4] != 0 && GameData.area != 0 && GameData.area != 6 ) {
                    this.hero.comboStep = 2;
                    return;
                }
                // Any other ongoing action swallows the key.
                if ( this.hero.action != 0 ) {
                    return;
                }
                // Fire or keys 1, 3, 7 and 9 while standing. Fire at a shop or character (codes 9
                // to 27) opens its event outside the tutorial. In town and home nothing else
                // happens; elsewhere the key goes to hero.destChanged.
                if ( !this.moving && ( key == -5 || key == 49 || key == 51 || key == 55 | key == 57 ) ) {
                    if ( key == -5 && this.checkTile(this.facing, GameData.tileX, GameData.tileY) >= 9 && this.checkTile(this.facing, GameData.tileX, GameData.tileY) <= 27 ) {
                        if ( TownScreen.mode != 7 ) {
                            this.redrawNeeded = false;
                            this.onTileEvent(this.checkTile(this.facing, GameData.tileX, GameData.tileY));
                        }
                        break;
                    }
                    if ( TownScreen.mode != 7 && ( GameData.area == 0 || GameData.area == 6 ) ) {
                        break;
                    }
                    this.hero.destChanged(key);
                    break;
                }
                // Key 0 asks the hero to swap. Outside the tutorial it is refused when
                // itemSlots[1] (hero type 0) or itemSlots[0] (type 1) holds 126, with a fail sound
                // outside town and home.
                if ( key == 48 ) {
                    if ( this.hero.comboActive ) {
                        return;
                    }
                    if ( TownScreen.mode != 7 && ( GameData.heroType != 0 || GameData.itemSlots[1] == 126 ) && ( GameData.heroType != 1 || GameData.itemSlots[0] == 126 ) ) {
                        if ( GameData.area != 0 && GameData.area != 6 ) {
                            this.game.music.playTrack("fail", false);
                        }
                        break;
                    }
                    this.hero.needsSwap = true;
                    break;
                }
                // # opens the minimap, except in the tutorial and in areas 5 and 6.
                if ( key == 35 ) {
                    if ( TownScreen.mode != 7 && GameData.area != 5 && GameData.area != 6 ) {
                        TownScreen.mode = 8;
                    }
                    break;
                }
                // * uses the item in itemSlots[8] when that slot is not 126 and its grid count is
                // positive.
                if ( key == 42 ) {
                    if ( GameData.itemSlots[8] != 126 && GameData.gridData[GameData.itemSlots[8]][0] > 0 ) {
                        this.hudPanel.useItem(GameData.itemSlots[8]);
                    }
                    break;
                }
                // Direction keys. A second press in the current facing within the four-tick
                // attackFlash window attacks (action 1). Otherwise the direction is queued,
                // applied at once when standing still, and walking starts.
                if ( key == -2 ) {
                    if ( this.hero.comboActive ) {
                        return;
                    }
                    if ( this.attackFlash && this.facing == 0 ) {
                        this.hero.frame = 0;
                        this.hero.action = 1;
                        return;
                    }
                    // While walking only the queued direction changes; it takes effect at the next
                    // tile boundary.
                    if ( this.moving ) {
                        this.pendingFacing = 0;
                    }
                    else {
                        this.pendingFacing = 0;
                        this.facing = 0;
                        this.dirY = 1;
                    }
                    // Arms the double-tap window and starts or continues the walk while the key is
                    // held.
                    this.attackFlash = true;
                    this.moving = true;
                    this.inputQueued = true;
                    break;
                }
                if ( key == -1 ) {
                    if ( this.hero.comboActive ) {
                        return;
                    }
                    if ( this.attackFlash && this.facing == 1 ) {
                        this.hero.frame = 0;
                        this.hero.action = 1;
                        return;
                    }
                    if ( this.moving ) {
                        this.pendingFacing = 1;
                    }
                    else {
                        this.pendingFacing = 1;
                        this.facing = 1;
                        this.dirY = -1;
                    }
                    this.attackFlash = true;
                    this.moving = true;
                    this.inputQueued = true;
                    break;
                }
                if ( key == -3 ) {
                    if ( this.hero.comboActive ) {
                        return;
                    }
                    if ( this.attackFlash && this.facing == 2 ) {
                        this.hero.frame = 0;
                        this.hero.action = 1;
                        return;
                    }
                    if ( this.moving ) {
                        this.pendingFacing = 2;
                    }
                    else {
                        this.pendingFacing = 2;
                        this.facing = 2;
                        this.dirX = -1;
                    }
                    this.attackFlash = true;
                    this.moving = true;
                    this.inputQueued = true;
                    break;
                }
                if ( key == -4 ) {
                    if ( this.hero.comboActive ) {
                        return;
                    }
                    if ( this.attackFlash && this.facing == 3 ) {
                        this.hero.frame = 0;
                        this.hero.action = 1;
                        return;
                    }
                    if ( this.moving ) {
                        this.pendingFacing = 3;
                    }
                    else {
                        this.pendingFacing = 3;
                        this.facing = 3;
                        this.dirX = 1;
                    }
                    this.attackFlash = true;
                    this.moving = true;
                    this.inputQueued = true;
                }
                break;
            }
            // The soft key, mapped to fire above, opens the HUD menu outside the tutorial and
            // calls music.stopFinished.
            if ( TownScreen.mode != 7 && ( key == -5 || key == -10 ) ) {
                if ( key == -10 ) {
                    this.hudPanel.mode = 1;
                    this.hudPanel.cursorTab = 4;
                    this.hudPanel.tab = 4;
                }
                TownScreen.mode = 2;
                this.game.music.stopFinished();
            }
            break;
        }
        case 2: {
            this.hudPanel.handleKey(key);
            break;
        }
        case 3: {
            // Scene dialogue accepts fire and -7 only while the text is shown. Fire turns the
            // page; -7 or the last page closes the box.
            if ( ( key != -5 && key != -7 ) || this.phase != 1 ) {
                break;
            }
            this.redrawNeeded = false;
            if ( key != -7 && this.game.menu.pageIndex + 1 < this.game.menu.pageCount ) {
                if ( this.game.menu.pageIndex + 1 < this.game.menu.pageCount ) {
                    this.game.menu.nextPage();
                }
                break;
            }
            // The text box is reset before the next step is chosen.
            this.game.menu.reset();
            // Tutorial lessons after each text: 0 starts the walk from 15,25 with every enemy's
            // state reset to 0; 1 and 2 go to a highlight; 3 and 4 start combat in mode 7; 5
            // closes the bars, and the next phase 2 tick ends the tutorial.
            if ( GameData.stage == 0 ) {
                if ( this.stage == 0 ) {
                    ++this.stage;
                    this.phase = 0;
                    this.placeHero(15, 25);
                    this.facing = 1;
                    for ( int i = 0; i < this.npcLayer.enemies.length; ++i ) {
                        this.npcLayer.enemies[i].state = 0;
                    }
                    this.autoWalking = true;
                    this.moving = true;
                    break;
                }
                if ( this.stage != 1 && this.stage != 2 ) {
                    if ( this.stage == 3 ) {
                        ++this.stage;
                        this.phase = 0;
                        TownScreen.mode = 7;
                        this.redrawNeeded = true;
                        break;
                    }
                    if ( this.stage == 4 ) {
                        ++this.stage;
                        this.phase = 0;
                        TownScreen.mode = 7;
                        this.redrawNeeded = true;
                        break;
                    }
                    if ( this.stage == 5 ) {
                        ++this.stage;
                        this.phase = 2;
                    }
                    break;
                }
                ++this.stage;
                this.phase = 4;
                break;
            }
            // Outside the tutorial, advanceStory applies the story step on the next tick (phase
            // 5).
            this.phase = 5;
            break;
        }
        case 4: {
            // NPC dialogue: fire or -7 turns pages. After the last page the shop opens when
            // returnState is 5; otherwise the shop is dropped and walking resumes.
            if ( key != -5 && key != -7 ) {
                break;
            }
            this.redrawNeeded = false;
            if ( this.game.menu.pageIndex + 1 < this.game.menu.pageCount ) {
                this.game.menu.nextPage();
                break;
            }
            if ( this.game.menu.pageIndex + 1 >= this.game.menu.pageCount ) {
                this.game.menu.reset();
                if ( this.returnState == 5 ) {
                    TownScreen.mode = this.returnState;
                    this.returnState = 0;
                }
                else {
                    if ( this.shop != null ) {
                        this.shop = null;
                    }
                    TownScreen.mode = 0;
                }
                this.redrawNeeded = true;
            }
            break;
        }
        case 5: {
            this.shop.handleKey(key);
            break;
        }
        case 6: {
            // Defeat menu. Entry 0 asks to confirm a return to the main menu (stage 8). Entry 1
            // refills lives, pools and experience, opens the restart confirmation (stage 2) and
            // calls setState(4).
            if ( key == -5 ) {
                if ( this.stage == 1 ) {
                    if ( this.buttonIndex == 0 ) {
                        this.stage = 8;
                        break;
                    }
                    if ( this.buttonIndex == 1 ) {
                        this.buttonIndex = 1;
                        this.stage = 2;
                        GameData.lives = 2;
                        GameData.bestScore = GameData.bonusA;
                        GameData.clearCount = GameData.timerA;
                        GameData.experience = GameData.timerB;
                        this.game.setState((short)4);
                    }
                    break;
                }
                if ( this.stage != 2 && this.stage != 8 ) {
                    if ( this.stage == 5 || this.stage == 6 || this.stage == 7 ) {
                        this.stage = 1;
                    }
                    break;
                }
                // On button 0, stage 2 sends info request 10 and waits in stage 3, while stage 8
                // clears soundEnabled, resets the save and switches to state 1. Button 1 goes back
                // to the menu with entry 0 highlighted.
                if ( this.buttonIndex == 0 ) {
                    this.redrawNeeded = false;
                    if ( this.stage == 2 ) {
                        this.stage = 3;
                        this.loadingDialog = new PacketConnection();
                        this.loadingDialog.onStart();
                        this.loadingDialog.sendInfoRequest(10);
                        break;
                    }
                    if ( this.stage == 8 ) {
                        GameData.soundEnabled = false;
                        this.stage = 0;
                        this.game.resetSave();
                        this.game.setState((short)1);
                    }
                    break;
                }
                if ( this.buttonIndex == 1 ) {
                    this.buttonIndex = 0;
                    this.stage = 1;
                }
                break;
            }
            // Up and down move between the two entries of stage 1; left and right switch buttons
            // in stages 2 and 8; -7 backs out; message stages 5 to 7 close to stage 1.
            if ( key == -2 || key == -1 ) {
                if ( this.stage == 1 ) {
                    if ( this.buttonIndex == 0 ) {
                        this.buttonIndex = 1;
                        break;
                    }
                    this.buttonIndex = 0;
                }
                break;
            }
            if ( key == -3 || key == -4 ) {
                if ( this.stage != 2 && this.stage != 8 ) {
                    break;
                }
                if ( this.buttonIndex == 0 ) {
                    this.buttonIndex = 1;
                    break;
                }
                this.buttonIndex = 0;
                break;
            }
            if ( key == -7 ) {
                if ( this.stage != 2 && this.stage != 8 ) {
                    if ( this.stage == 5 || this.stage == 6 || this.stage == 7 ) {
                        this.stage = 1;
                    }
                    break;
                }
                this.buttonIndex = 0;
                this.stage = 1;
            }
            break;
        }
        case 8: {
            // Fire, -7 or # closes the minimap.
            if ( key == -5 || key == -7 || key == 35 ) {
                TownScreen.mode = 0;
            }
            break;
        }
        case 9: {
            if ( key == -5 || key == -7 ) {
                TownScreen.mode = 0;
            }
            break;
        }
        case 10: {
            // Closing the result pays out: kills go into score, plus slotInfo * 300 coins,
            // slotInfo * 200 for the first met goal and slotInfo * 100 for each other. slotInfo 5
            // with all goals met gives 1500 + 1000 + 500 + 500 = 3500.
            if ( key != -5 && key != -7 ) {
                break;
            }
            GameData.score += this.killCount;
            GameData.coins += GameData.slotInfo[GameData.townId] * 3 * 100;
            for ( int k = 0; k < 3; ++k ) {
                if ( GameData.pairTable[k][0] <= GameData.pairTable[k][1] ) {
                    if ( k == 0 ) {
                        GameData.coins += GameData.slotInfo[GameData.townId] * 2 * 100;
                    }
                    else {
                        GameData.coins += GameData.slotInfo[GameData.townId] * 100;
                    }
                }
            }
            // The item is added through recruitUnits without a cost check, then the mission state,
            // goals, unit types and kill counters are cleared.
            if ( this.pendingItem != 0 ) {
                this.recruitUnits(this.pendingItem, 1, false, false, null);
            }
            this.pendingItem = 0;
            GameData.missionState = 0;
            for ( int k = 0; k < 3; ++k ) {
                GameData.pairTable[k][0] = 0;
                GameData.pairTable[k][1] = 0;
            }
            GameData.firstTargetUnit = 0;
            GameData.secondTargetUnit = 0;
            this.killCount = 0;
            this.pendingKills = 0;
            this.rewardTimer = 0;
            TownScreen.mode = 0;
            break;
        }
        case 11: {
            // Raid dialog. On button 0, the first grid slot holding item 4 gives up one, and the
            // hero runs the needsCasa effect and returns to walking; with no such item, stage 4
            // opens. Button 1, or fire on stage 4, runs the automatic battle in stage 3.
            if ( key == -5 ) {
                this.redrawNeeded = false;
                if ( this.stage == 1 ) {
                    if ( this.buttonIndex == 0 ) {
                        boolean found = false;
                        for ( int slot = 0; slot < GameData.gridData.length; ++slot ) {
                            if ( GameData.gridData[slot][1] == 4 ) {
                                found = true;
                                this.hudPanel.removeItem(slot, 1, false);
                                break;
                            }
                        }
                        if ( found ) {
                            this.hero.frame = 0;
                            this.hero.timer = 0;
                            this.hero.action = 0;
                            this.hero.comboActive = false;
                            this.hero.cancelled = false;
                            this.hero.needsCasa = true;
                            TownScreen.mode = 0;
                            this.redrawNeeded = false;
                            break;
                        }
                        this.stage = 4;
                        break;
                    }
                    // phaseIndex 1 makes the first exchange in onTick use the branch with the
                    // right pick of the own base.
                    this.siege = new AllocationPlanner(this.game.targetIndex, this.game.targetSlot);
                    this.siege.phaseIndex = 1;
                    this.stage = 3;
                    break;
                }
                // Closing a stage 2, 5 or 6 result ends the raid: the pending flag clears, play
                // time is accumulated and the minute counter reset.
                if ( this.stage != 2 && this.stage != 5 && this.stage != 6 ) {
                    if ( this.stage == 4 ) {
                        this.siege = new AllocationPlanner(this.game.targetIndex, this.game.targetSlot);
                        this.siege.phaseIndex = 1;
                        this.stage = 3;
                    }
                    break;
                }
                this.stage = 0;
                this.game.attackPending = false;
                this.game.dataManager.accumulatePlayTime();
                GameData.totalMinutes = 0;
                this.siege = null;
                TownScreen.mode = 0;
                this.redrawNeeded = true;
                break;
            }
            // Left and right switch buttons in stage 1 only.
            if ( key != -3 && key != -4 ) {
                break;
            }
            this.redrawNeeded = false;
            if ( this.stage == 1 ) {
                if ( this.buttonIndex == 0 ) {
                    this.buttonIndex = 1;
                    break;
                }
                this.buttonIndex = 0;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Releasing any key in the walking modes stops the walk at the next tile boundary.
     */
    void onKeyRelease( final int key ) {
        switch ( TownScreen.mode ) {
        case 0:
        case 7: {
            this.inputQueued = false;
            break;
        }
        default:
            break;
        }
    }

    /**
     * One walking tick: checks the tile ahead, moves a half step when it is free, takes an exit
     * when it is one, and on each completed tile decides whether to keep going.
     */
    void stepHero() {
        final byte ahead = this.checkTile(this.facing, GameData.tileX, GameData.tileY);
        // Walking cancels any hero animation in progress.
        this.hero.frame = 0;
        this.hero.comboActive = false;
        this.hero.cancelled = false;
        ++this.walkFrame;
        if ( this.walkFrame == 4 ) {
            this.walkFrame = 0;
        }
        // Only a free tile (0) moves the hero. Walls, objects, shops, characters and occupied
        // tiles leave it in place while the walk cycle runs on.
        if ( ahead == 0 ) {
            this.setTileCell(this.facing, this.walkFrame);
        }
        else if ( ahead == 4 || ahead == 5 ) {
            this.redrawNeeded = false;
            // From town, exit 4 leaves with state 3, or state 5 in chapter 6. In chapter 4, once
            // slotData[11] and slotData[22] are both 2, it instead enters chapter 5 at the home of
            // town 23. Exit 5 enters the home area.
            if ( GameData.area == 0 ) {
                if ( ahead == 4 ) {
                    if ( GameData.chapter == 4 && GameData.slotData[11] == 2 && GameData.slotData[22] == 2 ) {
                        GameData.chapter = 5;
                        GameData.townId = 23;
                        GameData.area = 6;
                        TownScreen.mode = 1;
                    }
                    else if ( GameData.chapter == 6 ) {
                        this.game.setState((short)5);
                    }
                    else {
                        this.game.setState((short)3);
                    }
                }
                else if ( ahead == 5 ) {
                    GameData.area = 6;
                    TownScreen.mode = 1;
                }
            }
            else if ( GameData.area == 6 ) {
                this.variant = 1;
                GameData.area = 0;
                TownScreen.mode = 1;
            }
            else {
                // In fields, the gate in forwardGate leads back: area drops by one, areas 2 and 3
                // fold to 1, and areas with no field in itemTable are skipped. Reaching 0 banks
                // kills, ends the mission and leaves with state 3.
                if ( GameData.forwardGate == ahead ) {
                    --GameData.area;
                    if ( GameData.area == 2 || GameData.area == 3 ) {
                        GameData.area = 1;
                    }
                    if ( GameData.area != 0 ) {
                        while ( GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1] == 0 ) {
                            --GameData.area;
                            if ( GameData.area != 2 && GameData.area != 3 ) {
                                continue;
                            }
                            GameData.area = 1;
                        }
                    }
                    else {
                        GameData.score += this.killCount;
                        GameData.missionState = 0;
                        this.killCount = 0;
                        this.pendingKills = 0;
                        this.rewardTimer = 0;
                        this.game.setState((short)3);
                    }
                    // Coming back through one gate makes the other gate the way back, and
                    // entryGate tells loadMap which start point to use.
                    if ( ahead == 4 ) {
                        GameData.forwardGate = 5;
                    }
                    else {
                        GameData.forwardGate = 4;
                    }
                    GameData.entryGate = (byte)ahead;
                }
                else {
                    // Any other gate leads forward. Areas 2 and 3 jump to 4, except in chapter 0
                    // episode 0 and chapter 2 episode 1.
                    ++GameData.area;
                    if ( ( GameData.episode != 0 || GameData.chapter != 0 ) && ( GameData.episode != 1 || GameData.chapter != 2 ) && ( GameData.area == 2 || GameData.area == 3 ) ) {
                        GameData.area = 4;
                    }
                    // Passing area 4 takes the town. A few checkpoints advance their step, and the
                    // town is marked 2 with 10 troops and no split. The mission result then shows
                    // after loading or, with no mission, the kills are banked.
                    if ( GameData.area > 4 ) {
                        if ( GameData.townId == 9 && GameData.chapter == 1 && GameData.episode == 2 && GameData.step == 3 ) {
                            ++GameData.step;
                        }
                        else if ( ( GameData.townId == 0 || GameData.townId == 37 ) && GameData.chapter == 3 && GameData.episode == 0 && ( GameData.step == 3 || GameData.step == 4 ) ) {
                            if ( GameData.slotData[GameData.townId] != 2 ) {
                                ++GameData.step;
                            }
                        }
                        else if ( ( GameData.townId == 1 || GameData.townId == 8 ) && GameData.chapter == 3 && GameData.episode == 1 && ( GameData.step == 2 || GameData.step == 3 ) && GameData.slotData[GameData.townId] != 2 ) {
                            ++GameData.step;
                        }
                        GameData.area = 0;
                        GameData.slotData[GameData.townId] = 2;
                        GameData.slotTable[GameData.townId][0] = 10;
                        GameData.slotTable[GameData.townId][1] = 0;
                        GameData.slotTable[GameData.townId][2] = 0;
                        GameData.slotTable[GameData.townId][3] = 0;
                        if ( GameData.missionState == 1 ) {
                            this.returnState = 10;
                        }
                        else {
                            GameData.score += this.killCount;
                            GameData.missionState = 0;
                            this.killCount = 0;
                            this.pendingKills = 0;
                            this.rewardTimer = 0;
                        }
                    }
                    else if ( GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1] == 0 ) {
                        GameData.area = 4;
                    }
                    GameData.forwardGate = (byte)ahead;
                    GameData.entryGate = (byte)ahead;
                }
                TownScreen.mode = 1;
            }
            return;
        }
        // On a completed tile the half offsets and direction are cleared. A held key applies the
        // queued facing; otherwise walking stops.
        if ( this.walkFrame % 2 == 0 ) {
            this.offX = 0;
            this.offY = 0;
            this.nudgeX = 0;
            this.nudgeY = 0;
            this.dirX = 0;
            this.dirY = 0;
            if ( this.inputQueued ) {
                this.facing = this.pendingFacing;
                if ( this.facing == 0 ) {
                    this.dirY = 1;
                }
                else if ( this.facing == 1 ) {
                    this.dirY = -1;
                }
                else if ( this.facing == 2 ) {
                    this.dirX = -1;
                }
                else if ( this.facing == 3 ) {
                    this.dirX = 1;
                }
                // Example: facing up with the tile above blocked, the hero turns left if both the
                // up-left and left tiles pass canMove, else right if both up-right and right pass;
                // otherwise it keeps facing up and stays put.
                if ( !this.canMove(GameData.tileX, GameData.tileY, this.dirX, this.dirY) ) {
                    // blocked: try to slide around the obstacle sideways
                    if ( this.facing == 0 || this.facing == 1 ) {
                        if ( this.canMove(GameData.tileX, GameData.tileY, this.dirX - 1, this.dirY) && this.canMove(GameData.tileX, GameData.tileY, -1, 0) ) {
                            this.facing = 2;
                        }
                        else if ( this.canMove(GameData.tileX, GameData.tileY, this.dirX + 1, this.dirY) && this.canMove(GameData.tileX, GameData.tileY, 1, 0) ) {
                            this.facing = 3;
                        }
                    }
                    else if ( this.facing == 2 || this.facing == 3 ) {
                        if ( this.canMove(GameData.tileX, GameData.tileY, this.dirX, this.dirY + 1) && this.canMove(GameData.tileX, GameData.tileY, 0, 1) ) {
                            this.facing = 0;
                        }
                        else if ( this.canMove(GameData.tileX, GameData.tileY, this.dirX, this.dirY - 1) && this.canMove(GameData.tileX, GameData.tileY, 0, -1) ) {
                            this.facing = 1;
                        }
                    }
                    // The direction is rebuilt from the possibly changed facing for the next step.
                    this.dirX = 0;
                    this.dirY = 0;
                    if ( this.facing == 0 ) {
                        this.dirY = 1;
                    }
                    else if ( this.facing == 1 ) {
                        this.dirY = -1;
                    }
                    else if ( this.facing == 2 ) {
                        this.dirX = -1;
                    }
                    else if ( this.facing == 3 ) {
                        this.dirX = 1;
                    }
                }
            }
            else {
                this.moving = false;
            }
        }
    }

    /**
     * Passability for the sidestep: inside the map and tile 0, 1 or 3 to 27, so 2 and codes from
     * 28 block. The step itself is decided by checkTile, which also blocks 1 and characters.
     */
    boolean canMove( final int x, final int y, final int dx, final int dy ) {
        if ( x + dx >= 0 && y + dy >= 0 && x + dx < this.tileCols && y + dy < this.tileRows ) {
            final byte tile = this.tiles[y + dy][x + dx];
            if ( tile == 0 || tile == 1 || ( tile >= 3 && tile <= 27 ) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Classifies the tile next to the hero in the given direction. It reads the hero's tile from
     * GameData, and x and y go only to the enemy and officer lookups.
     */
    byte checkTile( final byte direction, final short x, final short y ) {
        int dx = 0;
        int dy = 0;
        if ( direction == 0 ) {
            dy = 1;
        }
        else if ( direction == 1 ) {
            dy = -1;
        }
        else if ( direction == 2 ) {
            dx = -1;
        }
        else if ( direction == 3 ) {
            dx = 1;
        }
        final byte tile = this.tiles[GameData.tileY + dy][GameData.tileX + dx];
        // Returns 4 and 5 for exit tiles 3 and 4; 1 and 9 to 27 as themselves; 2 for other solid
        // codes; 3 when an enemy or an idle officer holds the spot; 0 when free, which includes
        // tiles 5 to 8.
        if ( tile == 3 ) {
            return 4;
        }
        if ( tile == 4 ) {
            return 5;
        }
        if ( tile == 1 || ( tile >= 9 && tile <= 27 ) ) {
            return tile;
        }
        if ( tile != 0 && ( tile < 5 || tile > 8 ) ) {
            return 2;
        }
        if ( ( this.npcLayer != null && this.npcLayer.buildingAt(direction, x, y) != null ) || ( this.heroAi != null && this.heroAi.idle && this.heroAi.isOccupied(direction, x, y) ) ) {
            return 3;
        }
        return 0;
    }

    /**
     * Resets all walking state and puts the hero at x, y with the camera centered on it where the
     * map allows. At an edge the camera clamps and camOff keeps the remainder, so the hero is
     * drawn off center.
     */
    void placeHero( final int x, final int y ) {
        GameData.tileX = 0;
        GameData.tileY = 0;
        this.camTileX = 0;
        this.camTileY = 0;
        this.camOffX = 0;
        this.camOffY = 0;
        this.dirX = 0;
        this.dirY = 0;
        this.offX = 0;
        this.offY = 0;
        this.nudgeX = 0;
        this.nudgeY = 0;
        this.facing = 0;
        this.pendingFacing = 0;
        this.walkFrame = 0;
        this.moving = false;
        this.inputQueued = false;
        final int lastCol = this.tileCols - 1;
        final int lastRow = this.tileRows - 1;
        GameData.tileX = (short)x;
        GameData.tileY = (short)y;
        this.camTileX = (short)(GameData.tileX - this.halfCols);
        this.camTileY = (short)(GameData.tileY - this.halfRows);
        // Example with 30 columns and halfCols 8: x 3 gives camTileX -5, stored as camOffX -5 with
        // camTileX 0; x 27 gives 19, above 29 - 16 = 13, so camOffX is 6 and camTileX 13.
        if ( this.camTileX < 0 ) {
            this.camOffX = this.camTileX;
            this.camTileX = 0;
        }
        else if ( this.camTileX > lastCol - this.halfCols * 2 ) {
            this.camOffX = (short)(this.camTileX - (lastCol - this.halfCols * 2));
            this.camTileX = (short)(lastCol - this.halfCols * 2);
        }
        if ( this.camTileY < 0 ) {
            this.camOffY = this.camTileY;
            this.camTileY = 0;
        }
        else if ( this.camTileY > lastRow - this.halfRows * 2 ) {
            this.camOffY = (short)(this.camTileY - (lastRow - this.halfRows * 2));
            this.camTileY = (short)(lastRow - this.halfRows * 2);
        }
    }

    /**
     * Second load step. In town it loads object images named by the map's object layer. In area 5
     * it creates enemies, unless officerName is one fixed value, and the officer AI. In other
     * fields except 6 and 7 it creates enemies. It does nothing in the tutorial.
     */
    public void loadNpcImages() {
        if ( GameData.stage != 0 ) {
            if ( GameData.area == 0 ) {
                final byte mapId = GameData.eventTable[GameData.townId][2];
                // eventTable[town][0] picks the m_s (0) or m_m (1) map set, and
                // eventTable[town][2] the map id.
                if ( GameData.eventTable[GameData.townId][0] == 0 ) {
                    this.variant = 0;
                    // ui/npc fills indices 0 to 27 and map/obj 28 to 120 of the object images,
                    // each call given the object layer file's bytes.
                    this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/m_s-").append(mapId).append("_7.layer").toString()));
                    this.game.loadImages(this.objImages[1], "map/obj", 28, 120, this.game.loadBytes(new StringBuffer().append("/data/use_data/m_s-").append(mapId).append("_7.layer").toString()));
                }
                else if ( GameData.eventTable[GameData.townId][0] == 1 ) {
                    this.variant = 0;
                    this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/m_m-").append(mapId).append("_7.layer").toString()));
                    this.game.loadImages(this.objImages[1], "map/obj", 28, 120, this.game.loadBytes(new StringBuffer().append("/data/use_data/m_m-").append(mapId).append("_7.layer").toString()));
                }
            }
            else if ( GameData.area == 5 ) {
                if ( !this.officerName.equals( "\u5f20\u98de" ) ) {
                    this.npcLayer = new MonsterManager(this, this.game);
                    this.npcLayer.spawnEnemies();
                    this.npcLayer.loadImages();
                }
                // An officer is chosen only when none was preset; the printed line traces the
                // story position.
                if ( this.officerName.equals( "" ) ) {
                    System.out.println( new StringBuffer().append("=>").append(GameData.townId).append("/").append(GameData.chapter).append("/").append(GameData.episode).append("/").append(GameData.step).toString() );
                    if ( GameData.townId == 29 && GameData.chapter == 0 && GameData.episode == 0 ) {
                        this.officerName = "\u76d7\u8d3c\u5934\u76ee";
                    }
                    else if ( GameData.townId == 31 && GameData.chapter == 0 && GameData.episode == 3 ) {
                        this.officerName = "\u5f20\u89d2";
                    }
                    else if ( GameData.townId == 9 && GameData.chapter == 0 && GameData.episode == 4 ) {
                        this.officerName = "\u5415\u5e03";
                    }
                    else if ( GameData.townId == 10 && GameData.chapter == 0 && GameData.episode == 4 ) {
                        this.officerName = "\u8463\u5353";
                    }
                    else if ( GameData.townId == 17 && GameData.chapter == 0 && GameData.episode == 5 ) {
                        this.officerName = "\u9676\u8c26";
                    }
                    else if ( GameData.townId == 26 && GameData.chapter == 1 && GameData.episode == 0 ) {
                        this.officerName = "\u5415\u5e03";
                    }
                    else if ( GameData.townId == 31 && GameData.chapter == 2 && GameData.episode == 0 ) {
                        this.officerName = "\u7518\u5b81";
                    }
                    else if ( GameData.townId == 30 && GameData.chapter == 2 && GameData.episode == 2 ) {
                        this.officerName = "\u590f\u4faf\u6e0a";
                    }
                    else if ( GameData.slotData[GameData.townId] != 2 ) {
                        this.officerName = "\u654c\u5c06";
                    }
                }
                this.heroAi = new HeroAi(this, this.game, this.warType, this.officerName);
            }
            else if ( GameData.area != 6 && GameData.area != 7 ) {
                this.npcLayer = new MonsterManager(this, this.game);
                this.npcLayer.spawnEnemies();
                this.npcLayer.loadImages();
            }
        }
    }

    /**
     * Third load step: loads the pickup or town images the area needs, then fills groundTiles from
     * the _1 file and tiles from the _7 file.
     */
    public void loadTileImages() {
        if ( GameData.area == 0 ) {
            this.objImages[1][13] = this.game.loadImage("ui/npc", 13);
        }
        else {
            this.objImages[1][2] = this.game.loadImage("ui/npc", 2);
            this.objImages[1][6] = this.game.loadImage("ui/npc", 6);
            this.objImages[1][7] = this.game.loadImage("ui/npc", 7);
            this.objImages[1][8] = this.game.loadImage("ui/npc", 8);
        }
        if ( GameData.stage == 0 ) {
            this.game.loadData(this.groundTiles, "m_f-51_1");
            this.game.loadData(this.tiles, "m_f-51_7");
        }
        else if ( GameData.area == 0 ) {
            if ( GameData.eventTable[GameData.townId][0] == 0 ) {
                this.game.loadData(this.groundTiles, new StringBuffer().append("m_s-").append(GameData.eventTable[GameData.townId][2]).append("_1").toString());
                this.game.loadData(this.tiles, new StringBuffer().append("m_s-").append(GameData.eventTable[GameData.townId][2]).append("_7").toString());
            }
            else if ( GameData.eventTable[GameData.townId][0] == 1 ) {
                this.game.loadData(this.groundTiles, new StringBuffer().append("m_m-").append(GameData.eventTable[GameData.townId][2]).append("_1").toString());
                this.game.loadData(this.tiles, new StringBuffer().append("m_m-").append(GameData.eventTable[GameData.townId][2]).append("_7").toString());
            }
        }
        else if ( GameData.area == 5 ) {
            this.game.loadData(this.groundTiles, "m_f-51_1");
            this.game.loadData(this.tiles, "m_f-51_7");
        }
        else if ( GameData.area == 6 ) {
            this.game.loadData(this.groundTiles, "m_h-1_1");
            this.game.loadData(this.tiles, "m_h-1_7");
        }
        else if ( GameData.area == 7 ) {
            this.game.loadData(this.groundTiles, "m_f-53_1");
            this.game.loadData(this.tiles, "m_f-53_7");
        }
        else {
            // Ordinary fields look up the map id itemTable[eventTable[town][1] - 1][area - 1].
            this.game.loadData(this.groundTiles, new StringBuffer().append("m_f-").append(GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1]).append("_1").toString());
            this.game.loadData(this.tiles, new StringBuffer().append("m_f-").append(GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1]).append("_7").toString());
        }
    }

    /**
     * Fourth load step: stages story characters on the freshly loaded grid, then asks for garbage
     * collection.
     */
    public void releaseSprites() {
        this.loadStoryNpcs();
        System.gc();
    }

    /**
     * First load step. It frees the last map's helpers and images and clears the grids, then sets
     * map size, ground tileset, object images and start tile for the area. The hero is placed
     * unless pendingAction is 1, in which case onReset restores the saved tile.
     */
    public void loadMap() {
        if ( this.heroAi != null ) {
            this.heroAi.unloadImages();
            this.heroAi = null;
        }
        if ( this.npcLayer != null ) {
            this.npcLayer.releaseImages();
            this.npcLayer = null;
        }
        System.gc();
        DrawUtil.clear(this.groundTiles);
        DrawUtil.clear(this.tiles);
        DrawUtil.clear(this.pickups);
        for ( int i = 0; i < this.objImages.length; ++i ) {
            this.game.releaseImages(this.objImages[i]);
        }
        byte startX = 0;
        byte startY = 0;
        String mapName;
        if ( GameData.stage == 0 ) {
            this.tileCols = 30;
            this.tileRows = 30;
            mapName = "m_f-51";
            this.game.loadImages(this.objImages[0], "map/map_tile_f", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
            this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            this.game.loadImages(this.objImages[1], "map/obj", 28, 120, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            startX = 15;
            startY = 11;
            this.npcLayer = new MonsterManager(this, this.game);
            this.npcLayer.spawnEnemies();
            this.npcLayer.loadImages();
        }
        else if ( GameData.area == 0 ) {
            final byte mapId = GameData.eventTable[GameData.townId][2];
            if ( GameData.eventTable[GameData.townId][0] == 0 ) {
                this.tileCols = 25;
                this.tileRows = 28;
                // Small-town start table: row mapId - 6 (map ids 6 to 12), columns variant * 2 and
                // variant * 2 + 1, so mapId 8 with variant 1 starts at 12,5.
                final byte[][] starts = { { 12, 23, 12, 5 }, { 11, 23, 18, 4 }, { 17, 25, 12, 5 }, { 19, 25, 5, 6 }, { 19, 25, 17, 5 }, { 12, 25, 12, 5 }, { 12, 23, 12, 4 } };
                startX = starts[mapId - 6][this.variant * 2];
                startY = starts[mapId - 6][this.variant * 2 + 1];
                mapName = new StringBuffer().append("m_s-").append(mapId).toString();
                // Map ids 6 to 9 and 10 to 12 use two different ground tilesets; town object
                // images are loaded later by loadNpcImages.
                if ( mapId >= 6 && mapId <= 9 ) {
                    this.game.loadImages(this.objImages[0], "map/map_tile_v", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
                }
                else if ( mapId >= 10 && mapId <= 12 ) {
                    this.game.loadImages(this.objImages[0], "map/map_tile_t", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
                }
            }
            else if ( GameData.eventTable[GameData.townId][0] == 1 ) {
                this.tileCols = 33;
                this.tileRows = 33;
                // Larger-town table, row mapId - 4 for map ids 4 to 9.
                final byte[][] starts = { { 24, 28, 10, 5 }, { 15, 28, 15, 3 }, { 8, 28, 23, 4 }, { 12, 28, 23, 5 }, { 14, 30, 16, 11 }, { 25, 28, 7, 5 } };
                startX = starts[mapId - 4][this.variant * 2];
                startY = starts[mapId - 4][this.variant * 2 + 1];
                mapName = new StringBuffer().append("m_m-").append(mapId).toString();
                if ( mapId >= 4 && mapId <= 6 ) {
                    this.game.loadImages(this.objImages[0], "map/map_tile_v", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
                }
                else if ( mapId >= 7 && mapId <= 9 ) {
                    this.game.loadImages(this.objImages[0], "map/map_tile_t", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
                }
            }
        }
        else if ( GameData.area == 5 ) {
            this.tileCols = 30;
            this.tileRows = 30;
            mapName = "m_f-51";
            this.game.loadImages(this.objImages[0], "map/map_tile_f", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
            this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            this.game.loadImages(this.objImages[1], "map/obj", 28, 120, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            startX = 14;
            startY = 12;
        }
        else if ( GameData.area == 6 ) {
            this.tileCols = 20;
            this.tileRows = 22;
            mapName = "m_h-1";
            startX = 10;
            startY = 20;
            this.game.loadImages(this.objImages[0], "map/map_tile_h", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
            this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            this.game.loadImages(this.objImages[1], "map/obj_h", 28, 51, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
        }
        else if ( GameData.area == 7 ) {
            this.tileCols = 30;
            this.tileRows = 30;
            mapName = "m_f-53";
            this.game.loadImages(this.objImages[0], "map/map_tile_f", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
            this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            this.game.loadImages(this.objImages[1], "map/obj", 28, 120, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            startX = 15;
            startY = 11;
        }
        else {
            // Fields are 40 by 50 tiles. The start pair is chosen by the gate entered: entryGate 4
            // uses columns 0 and 1, and 5 uses columns 2 and 3.
            this.tileCols = 40;
            this.tileRows = 50;
            final byte fieldId = GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1];
            mapName = new StringBuffer().append("m_f-").append(fieldId).toString();
            this.game.loadImages(this.objImages[0], "map/map_tile_f", 0, 126, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_1.layer").toString()));
            this.game.loadImages(this.objImages[1], "ui/npc", 0, 27, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            this.game.loadImages(this.objImages[1], "map/obj", 28, 120, this.game.loadBytes(new StringBuffer().append("/data/use_data/").append(mapName).append("_7.layer").toString()));
            // Fields 1 to 3 use the first table; field ids from 11 use the second at row fieldId -
            // 11, so field 12 entered through gate 5 starts at 10,2.
            if ( fieldId == 1 || fieldId == 2 || fieldId == 3 ) {
                final byte[][] starts = { { 35, 47, 35, 2 }, { 30, 2, 4, 2 }, { 38, 11, 11, 47 } };
                startX = starts[fieldId - 1][( GameData.entryGate - 4 ) * 2];
                startY = starts[fieldId - 1][( GameData.entryGate - 4 ) * 2 + 1];
            }
            else {
                final byte[][] starts = { { 6, 2, 36, 47 }, { 38, 10, 10, 2 }, { 1, 43, 20, 2 }, { 34, 2, 3, 47 }, { 11, 2, 1, 17 }, { 1, 16, 2, 2 }, { 22, 2, 1, 47 }, { 38, 46, 4, 2 }, { 1, 22, 38, 30 }, { 38, 11, 1, 43 }, { 1, 45, 38, 46 }, { 1, 45, 8, 2 } };
                startX = starts[fieldId - 11][( GameData.entryGate - 4 ) * 2];
                startY = starts[fieldId - 11][( GameData.entryGate - 4 ) * 2 + 1];
            }
        }
        if ( this.game.pendingAction != 1 ) {
            this.placeHero(startX, startY);
        }
    }

    /**
     * Moves the hero a half step. On even frames it moves a whole tile, scrolling the camera when
     * the hero is centered on that axis and the map has room, or else moving the hero's offset
     * from center. On odd frames it sets the matching half-tile draw offset.
     */
    void setTileCell( final int direction, final int frame ) {
        switch ( direction ) {
        case 0: {
            if ( frame % 2 == 0 ) {
                // Down scrolls while camOffY is 0 and camTileY is below tileRows - viewRows.
                // Otherwise the hero moves off center, at most halfRows - 1 tiles, which keeps one
                // row of margin.
                if ( this.camOffY == 0 && this.camTileY < this.tileRows - this.viewRows ) {
                    ++this.camTileY;
                    ++GameData.tileY;
                    break;
                }
                if ( this.camOffY < this.halfRows - 1 ) {
                    ++this.camOffY;
                    ++GameData.tileY;
                }
                break;
            }
            if ( this.camOffY == 0 && this.camTileY < this.tileRows - this.viewRows ) {
                // offY -1 shifts the map up half a tile; nudgeY 1 shifts the hero down half a
                // tile.
                this.offY = -1;
                break;
            }
            if ( this.camOffY < this.halfRows - 1 ) {
                this.nudgeY = 1;
            }
            break;
        }
        case 1: {
            if ( frame % 2 == 0 ) {
                // Up, left and right mirror the down case with their own limits.
                if ( this.camOffY == 0 && this.camTileY > 0 ) {
                    --this.camTileY;
                    --GameData.tileY;
                    break;
                }
                if ( this.camOffY > -(this.halfRows - 1) ) {
                    --this.camOffY;
                    --GameData.tileY;
                }
                break;
            }
            if ( this.camOffY == 0 && this.camTileY > 0 ) {
                this.offY = 1;
                break;
            }
            if ( this.camOffY > -(this.halfRows - 1) ) {
                this.nudgeY = -1;
            }
            break;
        }
        case 2: {
            if ( frame % 2 == 0 ) {
                if ( this.camOffX == 0 && this.camTileX > 0 ) {
                    --this.camTileX;
                    --GameData.tileX;
                    break;
                }
                if ( this.camOffX > -(this.halfCols - 1) ) {
                    --this.camOffX;
                    --GameData.tileX;
                }
                break;
            }
            if ( this.camOffX == 0 && this.camTileX > 0 ) {
                this.offX = 1;
                break;
            }
            if ( this.camOffX > -(this.halfCols - 1) ) {
                this.nudgeX = -1;
            }
            break;
        }
        case 3: {
            if ( frame % 2 == 0 ) {
                if ( this.camOffX == 0 && this.camTileX < this.tileCols - this.viewCols ) {
                    ++this.camTileX;
                    ++GameData.tileX;
                    break;
                }
                if ( this.camOffX < this.halfCols - 1 ) {
                    ++this.camOffX;
                    ++GameData.tileX;
                }
                break;
            }
            if ( this.camOffX == 0 && this.camTileX < this.tileCols - this.viewCols ) {
                this.offX = -1;
                break;
            }
            if ( this.camOffX < this.halfCols - 1 ) {
                this.nudgeX = 1;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Spreads a hero attack. It plays a random attack sound (except for hero type 0 with a5 of 3),
     * passes the values to the enemy manager and to an idle officer with skillType 0 in their own
     * argument order, and breaks a tile-1 object ahead into 2.
     */
    void applyAttack( final int a1, final int a2, final int a3, final int a4, final int a5 ) {
        if ( GameData.heroType != 0 || a5 != 3 ) {
            this.game.music.playTrack(new StringBuffer().append("a").append(GameData.heroType).append("_").append(DrawUtil.random(2)).toString(), false);
        }
        if ( this.npcLayer != null ) {
            this.npcLayer.triggerAttack(a4, a5, a1, a2, a3);
        }
        if ( this.heroAi != null && this.heroAi.idle && this.heroAi.skillType == 0 ) {
            this.heroAi.strike(a4, a5, a1, a2, a3);
        }
        if ( this.checkTile(this.facing, GameData.tileX, GameData.tileY) == 1 ) {
            int dx = 0;
            int dy = 0;
            if ( this.facing == 0 ) {
                dy = 1;
            }
            else if ( this.facing == 1 ) {
                dy = -1;
            }
            else if ( this.facing == 2 ) {
                dx = -1;
            }
            else if ( this.facing == 3 ) {
                dx = 1;
            }
            // drawWorld turns tile 2 into 0 and rolls a drop when it next scans it.
            this.tiles[GameData.tileY + dy][GameData.tileX + dx] = 2;
        }
    }

    /**
     * Damage is 80 % of attack, plus DrawUtil.random(attack minus that 80 %), minus defense from
     * calcSpeed. It is then scaled by 0.8 for kind 1 or 1.5 for kind 2, and never falls below 1.
     * Attack 50, a random result of 5 and defense 10 give 40 + 5 - 10 = 35, or 52 for kind 2.
     */
    short calcDamage( final int attack, final int kind ) {
        final int defense = this.game.calcSpeed();
        final int minimum = attack * 80 / 100;
        short damage = (short)(minimum + DrawUtil.random(attack - minimum) - defense);
        if ( kind == 1 ) {
            damage = (short)(damage * 80 / 100);
        }
        else if ( kind == 2 ) {
            damage = (short)(damage * 150 / 100);
        }
        if ( damage < 1 ) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Rolls a drop at x, y when a slot is free. Source 5 drops below a roll of 30, source 3 below
     * 20 and others below 10, each doubled while tailData[3] is positive.
     */
    void spawnPickup( final int level, final int source, final int x, final int y ) {
        boolean full = true;
        for ( int i = 0; i < this.pickups.length; ++i ) {
            if ( this.pickups[i][0] == 0 ) {
                full = false;
                break;
            }
        }
        if ( full ) {
            return;
        }
        final int dropRoll = DrawUtil.random(100);
        final int kindRoll = DrawUtil.random(100);
        int kind = 0;
        int value = 0;
        boolean dropped = false;
        // A kind roll under 10 gives item kind 8 from randomItemId; under 50 (source 5) or 30
        // (others) kind 6; otherwise kind 7. Kinds 6 and 7 are worth 30 * level, so level 12 gives
        // 360.
        if ( source == 5 ) {
            if ( dropRoll < 30 * ( ( GameData.tailData[3] > 0 ) ? 2 : 1 ) ) {
                if ( kindRoll < 10 ) {
                    kind = 8;
                    value = this.randomItemId(level);
                }
                else if ( kindRoll < 50 ) {
                    kind = 6;
                    value = 30 * level;
                }
                else {
                    kind = 7;
                    value = 30 * level;
                }
                dropped = true;
            }
        }
        else if ( source == 3 ) {
            if ( dropRoll < 20 * ( ( GameData.tailData[3] > 0 ) ? 2 : 1 ) ) {
                if ( kindRoll < 10 ) {
                    kind = 8;
                    value = this.randomItemId(level);
                }
                else if ( kindRoll < 30 ) {
                    kind = 6;
                    value = 30 * level;
                }
                else {
                    kind = 7;
                    value = 30 * level;
                }
                dropped = true;
            }
        }
        else if ( dropRoll < 10 * ( ( GameData.tailData[3] > 0 ) ? 2 : 1 ) ) {
            if ( kindRoll < 10 ) {
                kind = 8;
                value = this.randomItemId(level);
            }
            else if ( kindRoll < 30 ) {
                kind = 6;
                value = 30 * level;
            }
            else {
                kind = 7;
                value = 30 * level;
            }
            dropped = true;
        }
        if ( dropped ) {
            for ( int j = 0; j < this.pickups.length; ++j ) {
                if ( this.pickups[j][0] == 0 ) {
                    this.pickups[j][0] = (short)kind;
                    this.pickups[j][1] = (short)x;
                    this.pickups[j][2] = (short)y;
                    this.pickups[j][3] = (short)value;
                    // Writing the kind into tiles draws the drop and lets mode 0 notice when the
                    // hero stands on it.
                    this.tiles[y][x] = (byte)kind;
                    return;
                }
            }
        }
    }

    /**
     * Picks one of ten item families with DrawUtil.random(10). A level band (below 10, 20, 30, and
     * for families 5 to 9 also 40) then selects a small id range, so level 15 in family 2 gives 37
     * plus random(4). Returns 0 if the first roll matches no case.
     */
    int randomItemId( final int level ) {
        int itemId = 0;
        switch ( DrawUtil.random(10) ) {
        case 0: {
            if ( level < 10 ) {
                itemId = 13 + DrawUtil.random(3);
                break;
            }
            if ( level < 20 ) {
                itemId = 15 + DrawUtil.random(4);
                break;
            }
            if ( level < 30 ) {
                itemId = 18 + DrawUtil.random(4);
                break;
            }
            itemId = 21 + DrawUtil.random(4);
            break;
        }
        case 1: {
            if ( level < 10 ) {
                itemId = 25;
                break;
            }
            if ( level < 20 ) {
                itemId = 26 + DrawUtil.random(4);
                break;
            }
            if ( level < 30 ) {
                itemId = 29 + DrawUtil.random(3);
                break;
            }
            itemId = 31 + DrawUtil.random(4);
            break;
        }
        case 2: {
            if ( level < 10 ) {
                itemId = 35 + DrawUtil.random(2);
                break;
            }
            if ( level < 20 ) {
                itemId = 37 + DrawUtil.random(4);
                break;
            }
            if ( level < 30 ) {
                itemId = 40 + DrawUtil.random(4);
                break;
            }
            itemId = 42 + DrawUtil.random(3);
            break;
        }
        case 3: {
            if ( level < 10 ) {
                itemId = 45 + DrawUtil.random(2);
                break;
            }
            if ( level < 20 ) {
                itemId = 47 + DrawUtil.random(4);
                break;
            }
            if ( level < 30 ) {
                itemId = 50 + DrawUtil.random(4);
                break;
            }
            itemId = 52 + DrawUtil.random(3);
            break;
        }
        case 4: {
            if ( level < 10 ) {
                itemId = 55 + DrawUtil.random(2);
                break;
            }
            if ( level < 20 ) {
                itemId = 57 + DrawUtil.random(4);
                break;
            }
            if ( level < 30 ) {
                itemId = 60 + DrawUtil.random(4);
                break;
            }
            itemId = 62 + DrawUtil.random(3);
            break;
        }
        case 5: {
            if ( level < 10 ) {
                itemId = 65 + DrawUtil.random(3);
                break;
            }
            if ( level < 20 ) {
                itemId = 67 + DrawUtil.random(3);
                break;
            }
            if ( level < 30 ) {
                itemId = 69 + DrawUtil.random(3);
                break;
            }
            if ( level < 40 ) {
                itemId = 71 + DrawUtil.random(3);
                break;
            }
            itemId = 73 + DrawUtil.random(2);
            break;
        }
        case 6: {
            if ( level < 10 ) {
                itemId = 75 + DrawUtil.random(3);
                break;
            }
            if ( level < 20 ) {
                itemId = 77 + DrawUtil.random(3);
                break;
            }
            if ( level < 30 ) {
                itemId = 79 + DrawUtil.random(3);
                break;
            }
            if ( level < 40 ) {
                itemId = 81 + DrawUtil.random(3);
                break;
            }
            itemId = 83 + DrawUtil.random(2);
            break;
        }
        case 7: {
            if ( level < 10 ) {
                itemId = 85 + DrawUtil.random(3);
                break;
            }
            if ( level < 20 ) {
                itemId = 87 + DrawUtil.random(3);
                break;
            }
            if ( level < 30 ) {
                itemId = 89 + DrawUtil.random(3);
                break;
            }
            if ( level < 40 ) {
                itemId = 91 + DrawUtil.random(3);
                break;
            }
            itemId = 93 + DrawUtil.random(2);
            break;
        }
        case 8: {
            if ( level < 10 ) {
                itemId = 95 + DrawUtil.random(3);
                break;
            }
            if ( level < 20 ) {
                itemId = 97 + DrawUtil.random(3);
                break;
            }
            if ( level < 30 ) {
                itemId = 99 + DrawUtil.random(3);
                break;
            }
            if ( level < 40 ) {
                itemId = 101 + DrawUtil.random(3);
                break;
            }
            itemId = 103 + DrawUtil.random(2);
            break;
        }
        case 9: {
            if ( level < 10 ) {
                itemId = 105 + DrawUtil.random(3);
                break;
            }
            if ( level < 20 ) {
                itemId = 107 + DrawUtil.random(3);
                break;
            }
            if ( level < 30 ) {
                itemId = 109 + DrawUtil.random(3);
                break;
            }
            if ( level < 40 ) {
                itemId = 111 + DrawUtil.random(3);
                break;
            }
            itemId = 113 + DrawUtil.random(2);
            break;
        }
        default:
            break;
        }
        return itemId;
    }

    /**
     * Applies every drop on the hero's tile: kind 6 adds to bestScore up to bonusA, kind 7 adds
     * coins, kind 8 adds the item through recruitUnits. The banner kind is kind - 5, so coins show
     * as kind 2.
     */
    void collectPickups() {
        for ( int i = 0; i < this.pickups.length; ++i ) {
            if ( this.pickups[i][0] != 0 && this.pickups[i][1] == GameData.tileX && this.pickups[i][2] == GameData.tileY ) {
                if ( this.pickups[i][0] == 6 ) {
                    GameData.bestScore += this.pickups[i][3];
                    if ( GameData.bestScore > GameData.bonusA ) {
                        GameData.bestScore = GameData.bonusA;
                    }
                }
                else if ( this.pickups[i][0] == 7 ) {
                    GameData.coins += this.pickups[i][3];
                }
                else if ( this.pickups[i][0] == 8 && this.recruitUnits(this.pickups[i][3], 1, false, false, null) == 2 ) {
                    this.rewardInfo[0] = 3;
                    this.rewardInfo[1] = 0;
                    return;
                }
                this.rewardInfo[0] = (short)(this.pickups[i][0] - 5);
                this.rewardInfo[1] = this.pickups[i][3];
                this.pickups[i][0] = 0;
                this.pickups[i][1] = 0;
                this.pickups[i][2] = 0;
                this.pickups[i][3] = 0;
            }
        }
        // Clearing the tile stops mode 0 from collecting again on the next tick.
        this.tiles[GameData.tileY][GameData.tileX] = 0;
    }

    /**
     * Adds amount of item id to the grid. Returns 3 when checkCost is set and coins fall short; 1
     * when an existing stack of ids 0 to 12 would pass 99; 0 on success, or with dryRun when it
     * would succeed; 2 when neither a stack nor an empty slot exists.
     */
    int recruitUnits(final int id, final int amount, final boolean checkCost, final boolean dryRun, final int[] stats) {
        int res = 2;
        if (checkCost && GameData.coins < GameData.priceTable[id][7] * amount) {
            return 3;
        }
        // Ids 0 to 12 stack on a slot with the same id. A slot holding 98 plus 2 more is 100,
        // above 99, so 1 is returned and nothing changes.
        if (id >= 0 && id <= 12) {
            for (int i = 0; i < GameData.gridData.length; ++i) {
                if (GameData.gridData[i][1] == id) {
                    if (GameData.gridData[i][0] + amount > 99) {
                        res = 1;
                        break;
                    }
                    if (dryRun) {
                        return 0;
                    }
                    GameData.gridData[i][0] += amount;
                    if (checkCost) {
                        GameData.coins -= GameData.priceTable[id][7] * amount;
                    }
                    if (stats != null) {
                        GameData.coins -= stats[9];
                    }
                    res = 0;
                    break;
                }
            }
            // With no matching stack res is still 2, and the search falls through to an empty
            // slot.
            if (res != 2) {
                return res;
            }
        }
        // Any id takes the first slot with count 0. When stats is given, stats[0] to stats[6] go
        // into columns 3 to 9 and stats[9] is charged in coins.
        for (int i = 0; i < GameData.gridData.length; ++i) {
            if (GameData.gridData[i][0] == 0) {
                if (dryRun) {
                    return 0;
                }
                GameData.gridData[i][0] += amount;
                GameData.gridData[i][1] = (byte)id;
                if (checkCost) {
                    GameData.coins -= GameData.priceTable[id][7] * amount;
                }
                if (stats != null) {
                    GameData.gridData[i][3] = (byte)stats[0];
                    GameData.gridData[i][4] = (byte)stats[1];
                    GameData.gridData[i][5] = (byte)stats[2];
                    GameData.gridData[i][6] = (byte)stats[3];
                    GameData.gridData[i][7] = (byte)stats[4];
                    GameData.gridData[i][8] = (byte)stats[5];
                    GameData.gridData[i][9] = (byte)stats[6];
                    GameData.coins -= stats[9];
                }
                res = 0;
                break;
            }
        }
        return res;
    }

    /**
     * Applies the outcome of a closed scene, keyed on area and story position. It may advance
     * step, episode or chapter, grant a reward, change area and reload (mode 1), or return to
     * walking.
     */
    void advanceStory( final int npc ) {
        // After an officer meeting in area 4, the listed checkpoints advance one step, and every
        // case moves on to the duel in area 5.
        if ( GameData.area == 4 ) {
            if ( GameData.townId == 9 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 3 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 10 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 5 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 17 && GameData.chapter == 0 && GameData.episode == 5 && GameData.step == 3 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 26 && GameData.chapter == 1 && GameData.episode == 0 && GameData.step == 3 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 29 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 4 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 31 && GameData.chapter == 0 && GameData.episode == 3 && GameData.step == 3 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 31 && GameData.chapter == 2 && GameData.episode == 0 && GameData.step == 2 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 30 && GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 2 ) {
                ++GameData.step;
            }
            GameData.area = 5;
            TownScreen.mode = 1;
            return;
        }
        // After a duel, checkpoints advance. Some stay in the scene with another bar close (phase
        // 2) or return to walking; the rest go back to town, mark it and reset the officer.
        if ( GameData.area == 5 ) {
            if ( GameData.townId == 9 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 4 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 10 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 6 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 14 && GameData.chapter == 0 && GameData.episode == 1 ) {
                if ( GameData.step == 2 ) {
                    ++GameData.step;
                    TownScreen.mode = 0;
                    this.redrawNeeded = true;
                    return;
                }
                if ( GameData.step == 3 ) {
                    ++GameData.step;
                    GameData.area = 0;
                    this.warType = 4;
                    this.officerName = "";
                    this.warPhase = 0;
                    TownScreen.mode = 1;
                    return;
                }
            }
            else if ( GameData.townId == 17 && GameData.chapter == 0 && GameData.episode == 5 && GameData.step == 4 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 24 && GameData.chapter == 0 && GameData.episode == 2 ) {
                if ( GameData.step == 5 ) {
                    ++GameData.step;
                    TownScreen.mode = 0;
                    this.redrawNeeded = true;
                    return;
                }
                if ( GameData.step == 6 ) {
                    ++GameData.step;
                    this.phase = 2;
                    return;
                }
                if ( GameData.step == 7 ) {
                    ++GameData.step;
                }
            }
            else if ( GameData.townId == 26 ) {
                if ( GameData.chapter == 1 && GameData.episode == 0 && GameData.step == 4 ) {
                    ++GameData.step;
                }
                else {
                    if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 2 ) {
                        ++GameData.step;
                        this.phase = 2;
                        return;
                    }
                    if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 3 ) {
                        ++GameData.step;
                        // Removes the scene character at row 10, column 13.
                        this.tiles[10][13] = 0;
                        TownScreen.mode = 0;
                        this.redrawNeeded = true;
                        return;
                    }
                    if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 4 ) {
                        ++GameData.step;
                        this.phase = 2;
                        return;
                    }
                    if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 5 ) {
                        ++GameData.step;
                    }
                }
            }
            else if ( GameData.townId == 29 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 5 ) {
                ++GameData.step;
            }
            else if ( GameData.townId == 30 ) {
                if ( GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 3 ) {
                    ++GameData.step;
                    this.phase = 2;
                    return;
                }
                if ( GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 4 ) {
                    ++GameData.step;
                    this.tiles[10][13] = 0;
                    TownScreen.mode = 0;
                    this.redrawNeeded = true;
                    return;
                }
                if ( GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 5 ) {
                    ++GameData.step;
                }
            }
            else if ( GameData.townId == 31 ) {
                if ( GameData.chapter == 0 && GameData.episode == 3 && GameData.step == 4 ) {
                    ++GameData.step;
                }
                else if ( GameData.chapter == 2 && GameData.episode == 0 && GameData.step == 3 ) {
                    ++GameData.step;
                }
            }
            GameData.area = 0;
            if ( GameData.missionState == 1 ) {
                this.returnState = 10;
            }
            // step has already advanced here, so town 26 in chapter 1 episode 0 arriving at step 4
            // ends at 5 and marks the town 1. One other checkpoint marks 3, and all others mark 2
            // with 10 troops.
            if ( GameData.townId == 26 && GameData.chapter == 1 && GameData.episode == 0 && GameData.step == 5 ) {
                GameData.slotData[GameData.townId] = 1;
            }
            else if ( GameData.townId == 30 && GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 6 ) {
                GameData.slotData[GameData.townId] = 3;
            }
            else {
                GameData.slotData[GameData.townId] = 2;
                GameData.slotTable[GameData.townId][0] = 10;
                GameData.slotTable[GameData.townId][1] = 0;
                GameData.slotTable[GameData.townId][2] = 0;
                GameData.slotTable[GameData.townId][3] = 0;
            }
            this.warType = 4;
            this.officerName = "";
            this.warPhase = 0;
            TownScreen.mode = 1;
            return;
        }
        // Home conversations: a first talk advances the step, and the last talk grants the reward
        // and moves to the next episode or chapter. Any advance reloads the town at its second
        // start point.
        if ( GameData.area == 6 ) {
            boolean advanced = false;
            switch ( GameData.chapter ) {
            case 0: {
                switch ( GameData.episode ) {
                case 2: {
                    // Town 15: steps 2 and 9 are this talk's start and end; the end pays the
                    // reward before stepping.
                    if ( GameData.townId == 15 && npc == 16 && ( GameData.step == 2 || GameData.step == 9 ) ) {
                        if ( GameData.step == 9 ) {
                            this.grantChapterReward();
                        }
                        ++GameData.step;
                        advanced = true;
                    }
                    break;
                }
                case 3: {
                    if ( GameData.townId == 24 && npc == 24 && ( GameData.step == 1 || GameData.step == 6 ) ) {
                        if ( GameData.step == 6 ) {
                            this.grantChapterReward();
                        }
                        ++GameData.step;
                        advanced = true;
                    }
                    break;
                }
                case 4: {
                    // A talk that ends an episode pays the reward and starts the next episode at
                    // step 0.
                    if ( GameData.townId == 23 && npc == 15 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 8 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 5: {
                    if ( GameData.townId == 10 && npc == 26 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 6 ) {
                            this.grantChapterReward();
                            ++GameData.chapter;
                            GameData.episode = 0;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 1: {
                switch ( GameData.episode ) {
                case 0: {
                    if ( GameData.townId == 17 && npc == 16 ) {
                        if ( GameData.step == 2 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 6 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 1: {
                    if ( GameData.townId == 16 && npc == 17 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 5 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 2: {
                    if ( GameData.townId == 14 && npc == 16 ) {
                        if ( GameData.step == 2 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 5 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 3: {
                    if ( GameData.townId == 24 && npc == 24 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 7 ) {
                            this.grantChapterReward();
                            ++GameData.chapter;
                            GameData.episode = 0;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 2: {
                switch ( GameData.episode ) {
                case 0: {
                    if ( GameData.townId == 23 && npc == 15 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 5 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 1: {
                    if ( GameData.townId == 23 && npc == 16 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 3 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 5 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 7 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 2: {
                    if ( GameData.townId == 25 && npc == 16 && ( GameData.step == 1 || GameData.step == 7 ) ) {
                        if ( GameData.step == 7 ) {
                            this.grantChapterReward();
                        }
                        ++GameData.step;
                        advanced = true;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 3: {
                switch ( GameData.episode ) {
                case 0: {
                    if ( GameData.townId == 33 && npc == 16 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 6 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 1: {
                    if ( GameData.townId == 9 && npc == 16 ) {
                        if ( GameData.step == 1 ) {
                            ++GameData.step;
                            advanced = true;
                        }
                        else if ( GameData.step == 5 ) {
                            this.grantChapterReward();
                            ++GameData.episode;
                            GameData.step = 0;
                            advanced = true;
                        }
                    }
                    break;
                }
                case 2: {
                    if ( GameData.townId == 23 && npc == 15 && GameData.step == 1 ) {
                        this.grantChapterReward();
                        ++GameData.step;
                        advanced = true;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 5: {
                // Chapter 5's only talk moves to chapter 6, after which the town exit in stepHero
                // switches to state 5.
                if ( GameData.episode == 0 && GameData.step == 0 && GameData.townId == 23 && npc == 15 ) {
                    ++GameData.chapter;
                    advanced = true;
                }
                break;
            }
            default:
                break;
            }
            if ( advanced ) {
                this.variant = 1;
                GameData.area = 0;
                TownScreen.mode = 1;
                return;
            }
            // With no match the player keeps walking at home.
            TownScreen.mode = 0;
        }
        else {
            // Other areas run town-specific scripts, some jumping straight into a duel or another
            // area.
            if ( GameData.townId == 14 ) {
                // Town 14's character 18 at step 1 sends the player straight into a duel with a
                // preset officer.
                if ( GameData.area == 0 && npc == 18 && GameData.chapter == 0 && GameData.episode == 1 ) {
                    if ( GameData.step == 1 ) {
                        ++GameData.step;
                        this.warType = 4;
                        this.officerName = "\u5f20\u98de";
                        GameData.area = 5;
                        TownScreen.mode = 1;
                        return;
                    }
                    if ( GameData.step == 4 ) {
                        this.grantChapterReward();
                        ++GameData.episode;
                        GameData.step = 0;
                    }
                }
            }
            else if ( GameData.townId == 23 ) {
                if ( GameData.area == 0 && npc == 23 && GameData.chapter == 0 && GameData.episode == 0 ) {
                    if ( GameData.step == 1 ) {
                        ++GameData.step;
                    }
                    else if ( GameData.step == 7 ) {
                        this.grantChapterReward();
                        ++GameData.episode;
                        GameData.step = 0;
                    }
                }
                else if ( GameData.area == 7 && GameData.chapter == 0 && GameData.episode == 2 ) {
                    // Step 11 becomes 12 and the scene continues as a walk: column 15's character
                    // moves from row 13 to row 14, and the hero walks up from 15,22 to row 16.
                    if ( GameData.step == 11 ) {
                        ++GameData.step;
                        this.tiles[13][15] = 0;
                        this.tiles[14][15] = 15;
                        this.placeHero(15, 22);
                        this.phase = 0;
                        this.autoWalking = true;
                        this.moving = true;
                        return;
                    }
                    if ( GameData.step == 12 ) {
                        ++GameData.episode;
                        GameData.step = 0;
                        this.game.setState((short)3);
                    }
                }
            }
            else if ( GameData.townId == 24 ) {
                if ( GameData.area == 1 && GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 4 ) {
                    ++GameData.step;
                    this.warType = 4;
                    this.officerName = "\u9ec4\u5dfe\u8d3c";
                    GameData.area = 5;
                    TownScreen.mode = 1;
                    return;
                }
            }
            else if ( GameData.townId == 25 ) {
                if ( GameData.area == 0 && npc == 20 && GameData.chapter == 1 && GameData.episode == 1 && GameData.step == 3 ) {
                    ++GameData.step;
                }
                else if ( GameData.area == 2 && GameData.chapter == 2 && GameData.episode == 1 ) {
                    if ( GameData.step == 2 ) {
                        ++GameData.step;
                    }
                    else if ( GameData.step == 4 ) {
                        ++GameData.step;
                    }
                    else if ( GameData.step == 6 ) {
                        ++GameData.step;
                    }
                    // These steps end by sending the player to the home area of town 23.
                    GameData.townId = 23;
                    GameData.area = 6;
                    TownScreen.mode = 1;
                    return;
                }
            }
            else if ( GameData.townId == 29 && GameData.area == 2 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 3 ) {
                // Clears the character that loadStoryNpcs placed at row 12, column 2.
                this.tiles[12][2] = 0;
                ++GameData.step;
            }
            TownScreen.mode = 0;
        }
        // Keys are accepted again on every path that reaches this point.
        this.redrawNeeded = true;
    }

    /**
     * Tested on every walking tick; returns true when the position and story step start a scripted
     * walk, with battle music for field triggers. In the home area it also stores the character
     * code to meet in pendingPrice.
     */
    boolean checkTrigger() {
        boolean triggered = false;
        if ( GameData.townId == 29 && GameData.area == 2 ) {
            // Town 29 triggers in columns 0 to 6 above row 16, before the walk to 2,14.
            if ( GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 3 && GameData.tileX >= 0 && GameData.tileX <= 6 && GameData.tileY < 16 ) {
                triggered = true;
                this.game.music.playTrack("war_back0", true);
            }
        }
        else if ( GameData.townId == 24 && GameData.area == 1 ) {
            if ( GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 4 ) {
                triggered = true;
                this.game.music.playTrack("war_back0", true);
            }
        }
        else if ( GameData.townId == 25 && GameData.area == 2 ) {
            // Town 25 triggers on row 29 in columns 18 to 20.
            if ( GameData.chapter == 2 && GameData.episode == 1 && ( GameData.step == 2 || GameData.step == 4 || GameData.step == 6 ) && GameData.tileX >= 18 && GameData.tileX <= 20 && GameData.tileY == 29 ) {
                triggered = true;
                this.game.music.playTrack("war_back0", true);
            }
        }
        else if ( this.warType != 0 && GameData.area == 4 ) {
            switch ( this.warPhase ) {
            case 1: {
                if ( ( GameData.tileX == 15 && GameData.tileY > 20 && GameData.tileY < 27 ) || ( GameData.tileX == 24 && GameData.tileY > 17 && GameData.tileY < 25 ) ) {
                    triggered = true;
                }
                break;
            }
            case 2: {
                if ( GameData.tileX > 16 && GameData.tileX < 32 && GameData.tileY == 26 ) {
                    triggered = true;
                }
                break;
            }
            case 3: {
                if ( ( GameData.tileX == 16 && GameData.tileY > 24 && GameData.tileY < 29 ) || ( GameData.tileX == 31 && GameData.tileY > 23 && GameData.tileY < 28 ) ) {
                    triggered = true;
                }
                break;
            }
            default:
                break;
            }
            if ( triggered ) {
                this.game.music.playTrack("war_back0", true);
            }
        }
        else if ( GameData.area == 6 ) {
            switch ( GameData.chapter ) {
            case 0: {
                switch ( GameData.episode ) {
                case 2: {
                    if ( GameData.townId == 15 && ( GameData.step == 2 || GameData.step == 9 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                case 3: {
                    if ( GameData.townId == 24 && ( GameData.step == 1 || GameData.step == 6 ) ) {
                        this.pendingPrice = 24;
                        triggered = true;
                    }
                    break;
                }
                case 4: {
                    if ( GameData.townId == 23 && ( GameData.step == 1 || GameData.step == 8 ) ) {
                        this.pendingPrice = 15;
                        triggered = true;
                    }
                    break;
                }
                case 5: {
                    if ( GameData.townId == 10 && ( GameData.step == 1 || GameData.step == 6 ) ) {
                        this.pendingPrice = 26;
                        triggered = true;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 1: {
                switch ( GameData.episode ) {
                case 0: {
                    if ( GameData.townId == 17 && ( GameData.step == 2 || GameData.step == 6 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                case 1: {
                    if ( GameData.townId == 16 && ( GameData.step == 1 || GameData.step == 5 ) ) {
                        this.pendingPrice = 17;
                        triggered = true;
                    }
                    break;
                }
                case 2: {
                    if ( GameData.townId == 14 && ( GameData.step == 2 || GameData.step == 5 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                case 3: {
                    if ( GameData.townId == 24 && ( GameData.step == 1 || GameData.step == 7 ) ) {
                        this.pendingPrice = 24;
                        triggered = true;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 2: {
                switch ( GameData.episode ) {
                case 0: {
                    if ( GameData.townId == 23 && ( GameData.step == 1 || GameData.step == 5 ) ) {
                        this.pendingPrice = 15;
                        triggered = true;
                    }
                    break;
                }
                case 1: {
                    if ( GameData.townId == 23 && ( GameData.step == 1 || GameData.step == 3 || GameData.step == 5 || GameData.step == 7 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                case 2: {
                    if ( GameData.townId == 25 && ( GameData.step == 1 || GameData.step == 7 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 3: {
                switch ( GameData.episode ) {
                case 0: {
                    if ( GameData.townId == 33 && ( GameData.step == 1 || GameData.step == 6 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                case 1: {
                    if ( GameData.townId == 9 && ( GameData.step == 1 || GameData.step == 5 ) ) {
                        this.pendingPrice = 16;
                        triggered = true;
                    }
                    break;
                }
                case 2: {
                    if ( GameData.townId == 23 && GameData.step == 1 ) {
                        this.pendingPrice = 15;
                        triggered = true;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 5: {
                this.pendingPrice = 15;
                triggered = true;
                break;
            }
            default:
                break;
            }
        }
        return triggered;
    }

    /**
     * Steers the scripted walk on each half step and opens the scene when it arrives: triggerEvent
     * first, else a chapter-4 hint, else the default text. Walking then stops and the dialogue
     * accepts keys.
     */
    void checkScripted() {
        if ( GameData.stage == 0 ) {
            // The tutorial walk ends at 15,14 with the first lesson's text.
            if ( this.stage == 1 && GameData.tileX == 15 && GameData.tileY == 14 ) {
                this.autoWalking = false;
                try {
                    this.game.menu.setText(new String(this.game.loadBytes("/text/tuto_1.txt"), "GB2312"), false, 158, 18);
                }
                catch ( UnsupportedEncodingException ex ) {
                    ex.printStackTrace();
                }
                this.phase = 1;
                this.redrawNeeded = true;
            }
        }
        else {
            int npc = 0;
            if ( GameData.townId == 23 && GameData.area == 7 ) {
                if ( GameData.tileY > 16 ) {
                    this.facing = 1;
                }
                else if ( GameData.tileY == 16 ) {
                    this.autoWalking = false;
                }
            }
            else if ( GameData.townId == 29 && GameData.area == 2 ) {
                // Routes go along one axis to the goal column, then up to the goal row.
                if ( GameData.tileX < 2 ) {
                    this.facing = 3;
                }
                else if ( GameData.tileX > 2 ) {
                    this.facing = 2;
                }
                else if ( GameData.tileX == 2 && GameData.tileY > 14 ) {
                    this.facing = 1;
                }
                else if ( GameData.tileX == 2 && GameData.tileY == 14 ) {
                    this.autoWalking = false;
                }
            }
            else if ( GameData.townId == 24 && GameData.area == 1 ) {
                if ( GameData.tileX < 3 ) {
                    this.facing = 3;
                }
                else if ( GameData.tileX == 3 && GameData.tileY > 43 ) {
                    this.facing = 1;
                }
                else if ( GameData.tileX == 3 && GameData.tileY == 43 ) {
                    this.autoWalking = false;
                }
            }
            else if ( GameData.townId == 25 && GameData.area == 2 ) {
                if ( GameData.tileY > 23 ) {
                    this.facing = 1;
                }
                else if ( GameData.tileY == 23 ) {
                    if ( GameData.tileX < 21 ) {
                        this.facing = 3;
                    }
                    else if ( GameData.tileX == 21 ) {
                        this.autoWalking = false;
                    }
                }
            }
            else if ( GameData.area == 6 ) {
                // At home the walk goes up to row 11, and the character code saved by checkTrigger
                // is passed to triggerEvent.
                if ( GameData.tileY > 11 ) {
                    this.facing = 1;
                }
                else if ( GameData.tileY == 11 ) {
                    npc = this.pendingPrice;
                    this.autoWalking = false;
                }
            }
            else if ( GameData.area == 4 ) {
                // Officer fields stop three tiles below the officer placed by loadStoryNpcs:
                // officer at column 20 row 15 with goal 20,18 for layout 1; column 24 rows 18 and
                // 21 with goals 24,21 and 24,24 for layouts 2 and 3.
                switch ( this.warPhase ) {
                case 1: {
                    if ( GameData.tileX < 20 ) {
                        this.facing = 3;
                        break;
                    }
                    if ( GameData.tileX > 20 ) {
                        this.facing = 2;
                        break;
                    }
                    if ( GameData.tileX == 20 && GameData.tileY > 18 ) {
                        this.facing = 1;
                        break;
                    }
                    if ( GameData.tileX == 20 && GameData.tileY == 18 ) {
                        this.facing = 1;
                        this.autoWalking = false;
                    }
                    break;
                }
                case 2: {
                    if ( GameData.tileX < 24 ) {
                        this.facing = 3;
                        break;
                    }
                    if ( GameData.tileX > 24 ) {
                        this.facing = 2;
                        break;
                    }
                    if ( GameData.tileX == 24 && GameData.tileY > 21 ) {
                        this.facing = 1;
                        break;
                    }
                    if ( GameData.tileX == 24 && GameData.tileY == 21 ) {
                        this.facing = 1;
                        this.autoWalking = false;
                    }
                    break;
                }
                case 3: {
                    if ( GameData.tileX < 24 ) {
                        this.facing = 3;
                        break;
                    }
                    if ( GameData.tileX > 24 ) {
                        this.facing = 2;
                        break;
                    }
                    if ( GameData.tileX == 24 && GameData.tileY > 24 ) {
                        this.facing = 1;
                        break;
                    }
                    if ( GameData.tileX == 24 && GameData.tileY == 24 ) {
                        this.facing = 1;
                        this.autoWalking = false;
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // npc is 0 except at home, so field scenes match on town, area and step alone.
            if ( !this.autoWalking ) {
                if ( !this.triggerEvent( npc ) && !this.showNpcHint( 0 ) ) {
                    try {
                        this.game.menu.setText(new String(this.game.loadBytes("/text/atk_0_0.txt"), "GB2312"), false, 158, 18);
                    }
                    catch ( UnsupportedEncodingException ex ) {
                        ex.printStackTrace();
                    }
                }
                this.moving = false;
                this.phase = 1;
                this.redrawNeeded = true;
            }
        }
    }

    /**
     * In chapter 4 the listed towns have their own hint files, atk_npc_<town>_<index>. Index 0 is
     * requested on arrival and 1 when the duel is staged. Returns whether one was shown.
     */
    boolean showNpcHint( final int index ) {
        boolean shown = false;
        if ( GameData.chapter == 4 ) {
            if ( GameData.townId == 11 ) {
                shown = true;
            }
            else if ( GameData.townId == 22 ) {
                shown = true;
            }
            else if ( GameData.townId == 2 || GameData.townId == 5 || GameData.townId == 9 || GameData.townId == 10 || GameData.townId == 12 || GameData.townId == 13 || GameData.townId == 17 || GameData.townId == 20 || GameData.townId == 26 || GameData.townId == 21 || GameData.townId == 27 || GameData.townId == 30 || GameData.townId == 31 || GameData.townId == 32 || GameData.townId == 34 || GameData.townId == 35 || GameData.townId == 36 ) {
                shown = true;
            }
        }
        if ( shown ) {
            try {
                this.game.menu.setText(new String(this.game.loadBytes(new StringBuffer().append("/text/atk_npc_").append(GameData.townId).append("_").append(index).append(".txt").toString()), "GB2312"), false, 158, 18);
            }
            catch ( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
        }
        return shown;
    }

    /**
     * Handles fire at a shop or character. Shops 9 to 12 show a greeting and then open the shop
     * (returnState 5); tile 19 shows its greeting; a story match opens the scene; anything else
     * shows a generic line.
     */
    void onTileEvent( final int tile ) {
        if ( tile >= 9 && tile <= 12 ) {
            this.returnState = 5;
            try {
                this.game.menu.setText(new String(this.game.loadBytes(new StringBuffer().append("/text/store_").append(tile).append("_0.txt").toString()), "GB2312"), false, 158, 18);
            }
            catch ( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
            this.shop = new CraftScreen(this, this.game, tile);
            TownScreen.mode = 4;
        }
        else if ( tile == 19 ) {
            this.returnState = 12;
            try {
                this.game.menu.setText(new String(this.game.loadBytes("/text/store_19_0.txt"), "GB2312"), false, 158, 18);
            }
            catch ( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
            TownScreen.mode = 4;
        }
        else if ( this.triggerEvent( tile ) ) {
            this.phase = 1;
            TownScreen.mode = 3;
        }
        else {
            this.returnState = 0;
            this.showNpcText(tile);
            TownScreen.mode = 4;
        }
    }

    /**
     * Looks up a scene for the town, area, story step and character code npc. When one is found it
     * may stage the duel map, and it loads /text/s_<sceneType>-<chapter>_<episode>_<scene>.txt,
     * for example s_1-0_4_3.txt. Returns whether a scene matched.
     */
    boolean triggerEvent( final int npc ) {
        boolean triggered = false;
        byte scene = 0;
        // npc is stored even without a match, so advanceStory gets it after the scene.
        this.pendingPrice = npc;
        if ( GameData.townId == 9 ) {
            if ( GameData.area == 4 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 3 ) {
                // The scene number is usually the step; steps between a talk's start and end all
                // map to one fixed scene number.
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 5 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 4 ) {
                scene = GameData.step;
                // Duel staging: hero at 14,12 facing up, officer tile three tiles above on row 9
                // column 14, and its sprite loaded.
                this.placeHero(14, 12);
                this.tiles[9][14] = 26;
                this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                this.facing = 1;
                triggered = true;
            }
            else if ( GameData.area == 6 && npc == 16 && GameData.chapter == 3 && GameData.episode == 1 ) {
                if ( GameData.step == 1 || GameData.step == 5 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 1 && GameData.step < 5 ) {
                    scene = 2;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 10 ) {
            if ( GameData.area == 4 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 5 ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 5 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 6 ) {
                scene = GameData.step;
                this.placeHero(14, 12);
                this.tiles[9][14] = 25;
                this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                this.facing = 1;
                triggered = true;
            }
            else if ( GameData.area == 6 && npc == 26 && GameData.chapter == 0 && GameData.episode == 5 ) {
                if ( GameData.step == 1 || GameData.step == 6 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 1 && GameData.step < 6 ) {
                    scene = 2;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 14 ) {
            // Town 14's character 18 opens the first and last talks of chapter 0 episode 1.
            if ( GameData.area == 0 && npc == 18 && GameData.chapter == 0 && GameData.episode == 1 ) {
                if ( GameData.step == 1 || GameData.step == 4 ) {
                    scene = GameData.step;
                    triggered = true;
                }
            }
            else if ( GameData.area == 5 ) {
                if ( GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 2 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 3 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 26;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
            }
            else if ( GameData.area == 6 && npc == 16 && GameData.chapter == 1 && GameData.episode == 2 ) {
                if ( GameData.step == 2 || GameData.step == 5 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 2 && GameData.step < 5 ) {
                    scene = 3;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 15 ) {
            if ( GameData.area == 6 && npc == 16 && GameData.chapter == 0 && GameData.episode == 2 ) {
                if ( GameData.step == 2 || GameData.step == 9 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 2 && GameData.step < 9 ) {
                    scene = 3;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 16 ) {
            if ( GameData.area == 6 && npc == 17 && GameData.chapter == 1 && GameData.episode == 1 ) {
                if ( GameData.step == 1 || GameData.step == 5 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 1 && GameData.step < 5 ) {
                    scene = 2;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 17 ) {
            if ( GameData.area == 6 && npc == 16 && GameData.chapter == 1 && GameData.episode == 0 ) {
                if ( GameData.step == 2 || GameData.step == 6 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 2 && GameData.step < 6 ) {
                    scene = 5;
                    triggered = true;
                }
            }
            else if ( GameData.area == 4 && GameData.chapter == 0 && GameData.episode == 5 && GameData.step == 3 ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 5 && GameData.chapter == 0 && GameData.episode == 5 && GameData.step == 4 ) {
                scene = GameData.step;
                this.placeHero(14, 12);
                this.tiles[9][14] = 27;
                this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                this.facing = 1;
                triggered = true;
            }
        }
        else if ( GameData.townId == 23 ) {
            if ( GameData.area == 0 && npc == 23 && GameData.chapter == 0 && GameData.episode == 0 ) {
                if ( GameData.step == 1 || GameData.step == 7 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 1 && GameData.step < 7 ) {
                    scene = 2;
                    triggered = true;
                }
            }
            else if ( GameData.area == 7 ) {
                if ( GameData.chapter == 0 && GameData.episode == 2 && ( GameData.step == 11 || GameData.step == 12 ) ) {
                    scene = GameData.step;
                    triggered = true;
                }
            }
            else if ( GameData.area == 6 ) {
                if ( npc == 15 ) {
                    if ( GameData.chapter == 0 && GameData.episode == 4 ) {
                        if ( GameData.step == 1 || GameData.step == 8 ) {
                            scene = GameData.step;
                            triggered = true;
                        }
                        else if ( GameData.step > 1 && GameData.step < 8 ) {
                            scene = 2;
                            triggered = true;
                        }
                    }
                    else if ( GameData.chapter == 2 && GameData.episode == 0 ) {
                        if ( GameData.step == 1 || GameData.step == 5 ) {
                            scene = GameData.step;
                            triggered = true;
                        }
                        else if ( GameData.step > 1 && GameData.step < 5 ) {
                            scene = 4;
                            triggered = true;
                        }
                    }
                    else if ( GameData.chapter == 3 && GameData.episode == 2 ) {
                        if ( GameData.step == 1 ) {
                            scene = GameData.step;
                            triggered = true;
                        }
                    }
                    else if ( GameData.chapter == 5 ) {
                        GameData.episode = 0;
                        scene = 0;
                        triggered = true;
                    }
                }
                else if ( npc == 16 && GameData.chapter == 2 && GameData.episode == 1 ) {
                    // Odd steps show their own scene; even steps 2, 4 and 6 show scene 8.
                    if ( GameData.step == 1 || GameData.step == 3 || GameData.step == 5 || GameData.step == 7 ) {
                        scene = GameData.step;
                        triggered = true;
                    }
                    else if ( GameData.step == 2 || GameData.step == 4 || GameData.step == 6 ) {
                        scene = 8;
                        triggered = true;
                    }
                }
            }
        }
        else if ( GameData.townId == 24 ) {
            if ( GameData.area == 1 && GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 4 ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 5 ) {
                if ( GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 5 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 6 ) {
                    // This duel also places code 15 above the hero and code 24 at row 10 column
                    // 13, the character that step 7 removes.
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 15;
                    this.tiles[10][13] = 24;
                    this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
                else if ( GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 7 ) {
                    scene = GameData.step;
                    this.tiles[10][13] = 0;
                    triggered = true;
                }
            }
            else if ( GameData.area == 6 && npc == 24 ) {
                if ( GameData.chapter == 0 && GameData.episode == 3 ) {
                    if ( GameData.step == 1 || GameData.step == 6 ) {
                        scene = GameData.step;
                        triggered = true;
                    }
                    else if ( GameData.step > 1 && GameData.step < 6 ) {
                        scene = 2;
                        triggered = true;
                    }
                }
                else if ( GameData.chapter == 1 && GameData.episode == 3 ) {
                    if ( GameData.step == 1 || GameData.step == 7 ) {
                        scene = GameData.step;
                        triggered = true;
                    }
                    else if ( GameData.step > 1 && GameData.step < 7 ) {
                        scene = 6;
                        triggered = true;
                    }
                }
            }
        }
        else if ( GameData.townId == 25 ) {
            if ( GameData.area == 0 && npc == 20 && GameData.chapter == 1 && GameData.episode == 1 && GameData.step == 3 ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 2 && GameData.chapter == 2 && GameData.episode == 1 ) {
                // Also places character 15 at row 21 column 21, two tiles above the walk goal
                // 21,23.
                if ( GameData.step == 2 || GameData.step == 4 || GameData.step == 6 ) {
                    scene = GameData.step;
                    this.tiles[21][21] = 15;
                    this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                    triggered = true;
                }
            }
            else if ( GameData.area == 6 && npc == 16 && GameData.chapter == 2 && GameData.episode == 2 ) {
                if ( GameData.step == 1 || GameData.step == 7 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step > 1 && GameData.step < 7 ) {
                    scene = 6;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 26 ) {
            if ( GameData.area == 4 && GameData.chapter == 1 && GameData.episode == 0 && GameData.step == 3 ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 5 ) {
                if ( GameData.chapter == 1 && GameData.episode == 0 && GameData.step == 4 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 26;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
                else if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 2 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 3 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 4 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 17;
                    this.tiles[10][13] = 25;
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
                else if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 5 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 17;
                    this.tiles[10][13] = 0;
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                    this.facing = 1;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 29 ) {
            if ( ( GameData.area == 2 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 3 ) || ( GameData.area == 4 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 4 ) ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.area == 5 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 5 ) {
                scene = GameData.step;
                this.placeHero(14, 12);
                this.tiles[9][14] = 17;
                this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                this.facing = 1;
                triggered = true;
            }
        }
        else if ( GameData.townId == 30 ) {
            if ( GameData.area == 4 ) {
                if ( GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 2 ) {
                    scene = GameData.step;
                    triggered = true;
                }
            }
            else if ( GameData.area == 5 && GameData.chapter == 2 && GameData.episode == 2 ) {
                if ( GameData.step == 3 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step == 4 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.step == 5 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 25;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 31 ) {
            if ( GameData.area == 4 ) {
                if ( GameData.chapter == 0 && GameData.episode == 3 && GameData.step == 3 ) {
                    scene = GameData.step;
                    triggered = true;
                }
                else if ( GameData.chapter == 2 && GameData.episode == 0 && GameData.step == 2 ) {
                    scene = GameData.step;
                    triggered = true;
                }
            }
            else if ( GameData.area == 5 ) {
                if ( GameData.chapter == 0 && GameData.episode == 3 && GameData.step == 4 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 27;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
                else if ( GameData.chapter == 2 && GameData.episode == 0 && GameData.step == 3 ) {
                    scene = GameData.step;
                    this.placeHero(14, 12);
                    this.tiles[9][14] = 25;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                    this.facing = 1;
                    triggered = true;
                }
            }
        }
        else if ( GameData.townId == 33 && GameData.area == 6 && npc == 16 && GameData.chapter == 3 && GameData.episode == 0 ) {
            if ( GameData.step == 1 || GameData.step == 6 ) {
                scene = GameData.step;
                triggered = true;
            }
            else if ( GameData.step > 1 && GameData.step < 6 ) {
                scene = 3;
                triggered = true;
            }
        }
        if ( triggered ) {
            try {
                this.game.menu.setText(new String(this.game.loadBytes(new StringBuffer().append("/text/s_").append(GameData.sceneType).append("-").append(GameData.chapter).append("_").append(GameData.episode).append("_").append(scene).append(".txt").toString()), "GB2312"), false, 158, 18);
            }
            catch ( UnsupportedEncodingException ex ) {
                ex.printStackTrace();
            }
        }
        return triggered;
    }

    /**
     * Chooses a line number for a character code and location and shows
     * /text/npc_<npc>_<line>.txt. Codes 21 and 22 share npc_0_0, and code 14 picks random(3) in
     * town or 6 + random(4) at home.
     */
    void showNpcText( int npc ) {
        int line = 0;
        switch ( npc ) {
        case 14: {
            if ( GameData.area == 0 ) {
                line = DrawUtil.random(3);
                break;
            }
            if ( GameData.area == 6 ) {
                line = 6 + DrawUtil.random(4);
            }
            break;
        }
        case 15: {
            line = 0;
            break;
        }
        case 16: {
            if ( GameData.townId == 15 && GameData.area == 6 ) {
                line = 0;
                break;
            }
            if ( GameData.townId == 9 && GameData.area == 6 ) {
                if ( GameData.chapter == 2 && GameData.episode > 1 ) {
                    line = 1;
                    break;
                }
                if ( GameData.chapter == 3 ) {
                    line = 2;
                }
                break;
            }
            if ( GameData.townId == 25 && GameData.area == 6 ) {
                line = 2;
                break;
            }
            if ( ( GameData.townId != 14 && GameData.townId != 16 ) || GameData.area != 6 ) {
                if ( GameData.townId == 33 && GameData.area == 6 ) {
                    line = 1;
                }
                break;
            }
            line = 3;
            break;
        }
        case 17: {
            if ( ( GameData.townId != 33 && GameData.townId != 25 ) || GameData.area != 6 ) {
                if ( GameData.townId == 16 && GameData.area == 6 ) {
                    line = 1;
                }
                break;
            }
            line = 0;
            break;
        }
        case 18: {
            if ( GameData.townId == 14 && GameData.area == 0 ) {
                line = 0;
            }
            break;
        }
        case 20: {
            if ( GameData.townId == 25 && GameData.area == 0 ) {
                line = 0;
            }
            break;
        }
        case 21: {
            npc = 0;
            line = 0;
            break;
        }
        case 22: {
            npc = 0;
            line = 0;
            break;
        }
        case 23: {
            if ( GameData.townId == 23 && GameData.area == 0 ) {
                line = 0;
            }
            break;
        }
        case 24: {
            if ( GameData.townId == 24 && GameData.area == 6 ) {
                line = 0;
                break;
            }
            if ( GameData.townId == 29 && GameData.area == 6 ) {
                line = 1;
            }
            break;
        }
        case 26: {
            if ( ( GameData.townId != 14 && GameData.townId != 29 ) || GameData.area != 6 ) {
                break;
            }
            line = 0;
            break;
        }
        default:
            break;
        }
        try {
            this.game.menu.setText(new String(this.game.loadBytes(new StringBuffer().append("/text/npc_").append(npc).append("_").append(line).append(".txt").toString()), "GB2312"), false, 158, 18);
        }
        catch ( UnsupportedEncodingException ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a mission. It counts the town's leading nonzero itemTable fields (at most 3), then
     * sets kill goals of 70 per field overall and 13 per field for two random unit types from 1
     * up, so two fields give 140, 26 and 26.
     */
    void setupArmy() {
        GameData.missionState = 1;
        int fields = 0;
        for ( int i = 0; i < 3 && GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][i] != 0; ++i ) {
            ++fields;
        }
        GameData.pairTable[0][0] = (short)( 70 * fields );
        GameData.pairTable[1][0] = (short)( 13 * fields );
        GameData.pairTable[2][0] = (short)( 13 * fields );
        GameData.firstTargetUnit = (byte)(DrawUtil.random(4) + 1);
        // Rolls again until the second unit type differs from the first.
        do {
            GameData.secondTargetUnit = (byte)(DrawUtil.random(4) + 1);
        } while ( GameData.firstTargetUnit == GameData.secondTargetUnit );
    }

    /**
     * Places story characters for the current position into tiles and loads their images. It runs
     * after the map data, which would otherwise overwrite them.
     */
    void loadStoryNpcs() {
        if ( GameData.stage == 0 ) {
            this.tiles[9][15] = 16;
            // In the tutorial, code 16 is placed but given image 15.
            this.objImages[1][16] = this.game.loadImage("ui/npc", 15);
        }
        else if ( GameData.area == 0 ) {
            // Town quest givers: code 23 in town 23, 18 in town 14 and 20 in town 25.
            if ( GameData.townId == 23 ) {
                this.tiles[6][20] = 23;
                this.objImages[1][23] = this.game.loadImage("ui/npc", 23);
            }
            else if ( GameData.townId == 14 ) {
                this.tiles[11][19] = 18;
                this.objImages[1][18] = this.game.loadImage("ui/npc", 18);
            }
            else if ( GameData.townId == 25 ) {
                this.tiles[19][5] = 20;
                this.objImages[1][20] = this.game.loadImage("ui/npc", 20);
            }
        }
        else if ( GameData.area == 7 ) {
            // The area 7 cutscene places three characters in row 13, one of them drawn from
            // heroImages.
            this.tiles[13][15] = 15;
            this.tiles[13][16] = 17;
            this.tiles[13][14] = 26;
            this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
            this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
            this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
            this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
        }
        else if ( GameData.area == 6 ) {
            // At home, the character at row 8 column 11 depends on how far the story has gone.
            if ( GameData.townId == 9 ) {
                if ( ( GameData.chapter == 2 && GameData.episode > 1 ) || GameData.chapter > 2 ) {
                    this.tiles[8][11] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                }
            }
            else if ( GameData.townId == 10 ) {
                if ( ( GameData.chapter == 0 && GameData.episode == 5 ) || ( GameData.chapter == 1 && GameData.episode == 0 ) ) {
                    this.tiles[8][11] = 26;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                }
            }
            else if ( GameData.townId == 14 ) {
                if ( GameData.chapter == 0 && GameData.episode <= 4 ) {
                    this.tiles[8][11] = 26;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                }
                else {
                    this.tiles[8][11] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                }
            }
            else if ( GameData.townId == 15 ) {
                this.tiles[8][11] = 16;
                this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
            }
            else if ( GameData.townId == 16 ) {
                if ( ( GameData.chapter == 0 && GameData.episode > 4 ) || GameData.chapter > 0 ) {
                    this.tiles[8][11] = 17;
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                }
            }
            else if ( GameData.townId == 17 ) {
                if ( GameData.chapter == 1 && ( GameData.episode == 0 || GameData.episode == 1 ) ) {
                    this.tiles[8][11] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                    if ( GameData.episode == 0 && ( GameData.step == 2 || GameData.step == 6 ) ) {
                        this.tiles[9][9] = 15;
                        this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                        if ( GameData.step == 6 ) {
                            this.tiles[8][8] = 27;
                            this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                            this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                        }
                    }
                }
            }
            else if ( GameData.townId == 23 ) {
                if ( ( GameData.chapter == 2 && GameData.episode == 0 && GameData.step == 1 ) || ( GameData.chapter == 2 && GameData.episode == 1 && GameData.step == 1 ) ) {
                    this.tiles[8][11] = 15;
                    this.tiles[9][9] = 16;
                    this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                }
                else if ( GameData.chapter == 2 && GameData.episode == 1 ) {
                    if ( GameData.step == 2 || GameData.step == 4 || GameData.step == 6 ) {
                        this.tiles[8][11] = 16;
                        this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                    }
                    else if ( GameData.step == 1 || GameData.step == 3 || GameData.step == 5 ) {
                        this.tiles[8][11] = 15;
                        this.tiles[9][9] = 16;
                        this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                        this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                    }
                    else if ( GameData.step == 7 ) {
                        this.tiles[8][11] = 15;
                        this.tiles[9][9] = 16;
                        this.tiles[8][13] = 16;
                        this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                        this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                    }
                    else {
                        this.tiles[8][11] = 15;
                        this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                    }
                }
                else if ( ( GameData.chapter == 3 && GameData.episode == 2 && GameData.step == 1 ) || GameData.chapter == 5 ) {
                    this.tiles[8][11] = 15;
                    this.tiles[8][13] = 16;
                    this.tiles[9][9] = 17;
                    this.tiles[9][8] = 26;
                    this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                }
                else {
                    this.tiles[8][11] = 15;
                    this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                }
            }
            else if ( GameData.townId == 24 ) {
                if ( ( GameData.chapter == 0 && GameData.episode > 2 ) || GameData.chapter > 0 ) {
                    this.tiles[8][11] = 24;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                }
            }
            else if ( GameData.townId == 25 ) {
                if ( GameData.chapter == 2 && GameData.episode > 1 ) {
                    this.tiles[8][11] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                    if ( GameData.chapter == 2 && GameData.episode == 2 && ( GameData.step == 1 || GameData.step == 7 ) ) {
                        this.tiles[9][9] = 15;
                        this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
                    }
                }
                else if ( GameData.chapter >= 3 ) {
                    this.tiles[8][11] = 17;
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                }
            }
            else if ( GameData.townId == 29 ) {
                if ( GameData.chapter == 0 && GameData.episode > 0 && GameData.episode < 5 ) {
                    this.tiles[8][11] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                }
                else if ( ( GameData.chapter == 0 && GameData.episode == 5 ) || ( GameData.chapter == 1 && GameData.episode == 3 ) ) {
                    this.tiles[8][11] = 24;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                }
                else if ( GameData.chapter != 0 ) {
                    this.tiles[8][11] = 26;
                    this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                    this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
                }
            }
            else if ( GameData.townId == 33 ) {
                if ( GameData.chapter >= 3 ) {
                    this.tiles[8][11] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                }
                else {
                    this.tiles[8][11] = 17;
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                }
            }
        }
        else if ( GameData.area == 1 ) {
            // Field triggers place the character that the scripted walk leads to.
            if ( GameData.townId == 24 && GameData.chapter == 0 && GameData.episode == 2 && GameData.step == 4 ) {
                this.tiles[41][3] = 15;
                this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
            }
        }
        else if ( GameData.area == 2 ) {
            if ( GameData.townId == 29 ) {
                if ( GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 3 ) {
                    // Character at row 12 column 2, two tiles above the walk goal 2,14;
                    // advanceStory clears it afterwards.
                    this.tiles[12][2] = 17;
                    this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
                }
            }
            else if ( GameData.townId == 25 && GameData.area == 2 && GameData.chapter == 2 && GameData.episode == 1 ) {
                if ( GameData.step == 2 || GameData.step == 4 ) {
                    this.tiles[22][23] = 21;
                    this.objImages[1][21] = this.game.loadImage("ui/npc", 21);
                }
                else if ( GameData.step == 6 ) {
                    this.tiles[22][23] = 16;
                    this.objImages[1][16] = this.game.loadImage("ui/npc", 16);
                }
            }
        }
        else if ( GameData.area == 5 ) {
            // Duel scenes for towns 26 and 30 add a character at row 10 column 13 and face the
            // hero up.
            if ( GameData.townId == 26 && GameData.chapter == 1 && GameData.episode == 3 && GameData.step == 2 ) {
                this.facing = 1;
                this.tiles[10][13] = 17;
                this.objImages[1][17] = this.game.loadImage("ui/npc", 17);
            }
            else if ( GameData.townId == 30 && GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 3 ) {
                this.facing = 1;
                this.tiles[10][13] = 15;
                this.objImages[1][15] = this.game.loadImage("ui/npc", 15);
            }
        }
        else if ( GameData.area == 4 ) {
            // Officer fields place a named officer at the listed checkpoints and nothing at the
            // story checkpoints listed below. Elsewhere, in towns not yet marked 2, a generic
            // officer appears when random(3) is 0.
            byte officerTile = 0;
            if ( GameData.townId == 29 && GameData.chapter == 0 && GameData.episode == 0 && GameData.step == 4 ) {
                this.officerName = "\u76d7\u8d3c\u5934\u76ee";
                officerTile = 25;
            }
            else if ( GameData.townId == 31 && GameData.chapter == 0 && GameData.episode == 3 && GameData.step == 3 ) {
                this.officerName = "\u5f20\u89d2";
                officerTile = 27;
            }
            else if ( GameData.townId == 9 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 3 ) {
                this.officerName = "\u5415\u5e03";
                officerTile = 26;
            }
            else if ( GameData.townId == 10 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 5 ) {
                this.officerName = "\u8463\u5353";
                officerTile = 25;
            }
            else if ( GameData.townId == 17 && GameData.chapter == 0 && GameData.episode == 5 && GameData.step == 3 ) {
                this.officerName = "\u9676\u8c26";
                officerTile = 27;
            }
            else if ( GameData.townId == 26 && GameData.chapter == 1 && GameData.episode == 0 && GameData.step == 3 ) {
                this.officerName = "\u5415\u5e03";
                officerTile = 26;
            }
            else if ( GameData.townId == 31 && GameData.chapter == 2 && GameData.episode == 0 && GameData.step == 2 ) {
                this.officerName = "\u7518\u5b81";
                officerTile = 25;
            }
            else if ( GameData.townId == 30 && GameData.chapter == 2 && GameData.episode == 2 && GameData.step == 2 ) {
                this.officerName = "\u590f\u4faf\u6e0a";
                officerTile = 25;
            }
            else {
                if ( ( ( GameData.townId == 25 || GameData.townId == 30 ) && GameData.chapter == 0 && GameData.episode == 3 && GameData.step == 3 ) || ( GameData.townId == 16 && GameData.chapter == 0 && GameData.episode == 4 && GameData.step == 3 ) || ( GameData.townId == 9 && GameData.chapter == 1 && GameData.episode == 2 && GameData.step == 3 ) || ( ( GameData.townId == 0 || GameData.townId == 37 ) && GameData.chapter == 3 && GameData.episode == 0 && ( GameData.step == 3 || GameData.step == 4 ) ) || ( ( GameData.townId == 1 || GameData.townId == 8 ) && GameData.chapter == 3 && GameData.episode == 1 && ( GameData.step == 2 || GameData.step == 3 ) ) ) {
                    return;
                }
                if ( GameData.slotData[GameData.townId] != 2 && DrawUtil.random(3) == 0 ) {
                    this.officerName = "\u654c\u5c06";
                    officerTile = (byte)(24 + DrawUtil.random(4));
                }
            }
            // An officer sets warType 4 and takes warPhase from the field layout, which decides
            // where it stands.
            if ( officerTile != 0 ) {
                this.warType = 4;
                this.warPhase = GameData.itemTable[GameData.eventTable[GameData.townId][1] - 1][GameData.area - 1];
                switch ( this.warPhase ) {
                case 1: {
                    this.tiles[15][20] = officerTile;
                    break;
                }
                case 2: {
                    this.tiles[18][24] = officerTile;
                    break;
                }
                case 3: {
                    this.tiles[21][24] = officerTile;
                    break;
                }
                default:
                    break;
                }
                this.heroImages[0] = this.game.loadImage("hero/hero_4", 0);
                this.heroImages[1] = this.game.loadImage("hero/hero_4", 1);
            }
        }
    }

    /**
     * Marker shown above a character: 1 at a quest's first step, 3 at its last, 2 for the steps
     * between, 0 for none. drawWorld draws it as uiImages[marker - 1], which holds three images.
     */
    int eventPriority( final byte tile ) {
        int marker = 0;
        switch ( GameData.townId ) {
        case 9: {
            if ( GameData.area == 6 && tile == 16 && GameData.chapter == 3 && GameData.episode == 1 && GameData.step > 1 && GameData.step < 5 ) {
                marker = 2;
            }
            break;
        }
        case 10: {
            if ( GameData.area == 6 && tile == 26 && GameData.chapter == 0 && GameData.episode == 5 && GameData.step > 1 && GameData.step < 6 ) {
                marker = 2;
            }
            break;
        }
        case 14: {
            // Town quest givers show 1 at step 1, 3 at the closing step and 2 between.
            if ( GameData.area == 0 ) {
                if ( tile == 18 && GameData.chapter == 0 && GameData.episode == 1 ) {
                    if ( GameData.step == 1 ) {
                        marker = 1;
                        break;
                    }
                    if ( GameData.step == 4 ) {
                        marker = 3;
                        break;
                    }
                    if ( GameData.step > 1 && GameData.step < 4 ) {
                        marker = 2;
                    }
                }
                break;
            }
            if ( GameData.area == 6 && tile == 16 && GameData.chapter == 1 && GameData.episode == 2 && GameData.step > 2 && GameData.step < 5 ) {
                marker = 2;
            }
            break;
        }
        case 15: {
            if ( GameData.area == 6 && tile == 16 && GameData.chapter == 0 && GameData.episode == 2 && GameData.step > 2 && GameData.step < 9 ) {
                marker = 2;
            }
            break;
        }
        case 16: {
            if ( GameData.area == 6 && tile == 17 && GameData.chapter == 1 && GameData.episode == 1 && GameData.step > 1 && GameData.step < 5 ) {
                marker = 2;
            }
            break;
        }
        case 17: {
            if ( GameData.area == 6 && tile == 16 && GameData.chapter == 1 && GameData.episode == 0 && GameData.step > 2 && GameData.step < 6 ) {
                marker = 2;
            }
            break;
        }
        case 23: {
            if ( GameData.area == 0 ) {
                if ( tile == 23 && GameData.chapter == 0 && GameData.episode == 0 ) {
                    if ( GameData.step == 1 ) {
                        marker = 1;
                        break;
                    }
                    if ( GameData.step == 7 ) {
                        marker = 3;
                        break;
                    }
                    if ( GameData.step > 1 && GameData.step < 7 ) {
                        marker = 2;
                    }
                }
                break;
            }
            if ( GameData.area == 6 ) {
                if ( tile == 15 ) {
                    if ( GameData.chapter == 0 && GameData.episode == 4 && GameData.step > 1 && GameData.step < 8 ) {
                        marker = 2;
                        break;
                    }
                    if ( GameData.chapter == 2 && GameData.episode == 0 && GameData.step > 1 && GameData.step < 5 ) {
                        marker = 2;
                    }
                    break;
                }
                if ( tile == 16 && GameData.chapter == 2 && GameData.episode == 1 && ( GameData.step == 2 || GameData.step == 4 || GameData.step == 6 ) ) {
                    marker = 2;
                }
            }
            break;
        }
        case 24: {
            if ( GameData.area == 6 && tile == 24 ) {
                if ( GameData.chapter == 0 && GameData.episode == 3 && GameData.step > 1 && GameData.step < 6 ) {
                    marker = 2;
                    break;
                }
                if ( GameData.chapter == 1 && GameData.episode == 3 && GameData.step > 1 && GameData.step < 7 ) {
                    marker = 2;
                }
            }
            break;
        }
        case 25: {
            if ( GameData.area == 0 ) {
                if ( tile == 20 && GameData.chapter == 1 && GameData.episode == 1 && GameData.step == 3 ) {
                    marker = 2;
                }
                break;
            }
            if ( GameData.area == 6 && tile == 16 && GameData.chapter == 2 && GameData.episode == 2 && GameData.step > 1 && GameData.step < 7 ) {
                marker = 2;
            }
            break;
        }
        case 33: {
            if ( GameData.area == 6 && tile == 16 && GameData.chapter == 3 && GameData.episode == 0 && GameData.step > 1 && GameData.step < 6 ) {
                marker = 2;
            }
            break;
        }
        default:
            break;
        }
        return marker;
    }

    /**
     * Pays the fixed gold and experience for the current chapter and episode; chapter 4 and later
     * get nothing. It shows the gold banner and flags a level up when unlockCount reaches bonusB,
     * keeping the excess.
     */
    void grantChapterReward() {
        int gold = 0;
        int exp = 0;
        switch ( GameData.chapter ) {
        case 0: {
            switch ( GameData.episode ) {
            case 0: {
                gold = 1000;
                exp = 1000;
                break;
            }
            case 1: {
                gold = 1000;
                exp = 2000;
                break;
            }
            case 2: {
                gold = 1500;
                exp = 5000;
                break;
            }
            case 3: {
                gold = 1500;
                exp = 10000;
                break;
            }
            case 4: {
                gold = 2000;
                exp = 20000;
                break;
            }
            case 5: {
                gold = 2000;
                exp = 30000;
                break;
            }
            default:
                break;
            }
            break;
        }
        case 1: {
            switch ( GameData.episode ) {
            case 0: {
                gold = 3000;
                exp = 50000;
                break;
            }
            case 1: {
                gold = 4000;
                exp = 60000;
                break;
            }
            case 2: {
                gold = 5000;
                exp = 80000;
                break;
            }
            case 3: {
                gold = 8000;
                exp = 100000;
                break;
            }
            default:
                break;
            }
            break;
        }
        case 2: {
            switch ( GameData.episode ) {
            case 0: {
                gold = 10000;
                exp = 130000;
                break;
            }
            case 1: {
                gold = 15000;
                exp = 150000;
                break;
            }
            case 2: {
                gold = 15000;
                exp = 150000;
                break;
            }
            default:
                break;
            }
            break;
        }
        case 3: {
            switch ( GameData.episode ) {
            case 0: {
                gold = 20000;
                exp = 200000;
                break;
            }
            case 1: {
                gold = 20000;
                exp = 200000;
                break;
            }
            case 2: {
                gold = 20000;
                exp = 200000;
                break;
            }
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        if ( gold != 0 ) {
            GameData.coins += gold;
            GameData.unlockCount += exp;
            this.rewardInfo[0] = 2;
            // rewardInfo[1] is a short; the largest gold here, 20000, fits in it.
            this.rewardInfo[1] = (short)gold;
            this.tick = 0;
            this.fadeIn = true;
            // Only one level is flagged per reward: with bonusB at 40000, unlockCount 35000 plus
            // 10000 becomes 5000.
            if ( GameData.unlockCount >= GameData.bonusB ) {
                GameData.unlockCount -= GameData.bonusB;
                this.levelUpPending = true;
            }
        }
    }
}
