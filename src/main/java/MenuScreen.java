/*
 * Draws the town HUD overlay and a tabbed game menu (equipment, item grid, skills, quest, system,
 * plus a detail page), and turns key presses into changes of the menu's cursor fields and of the
 * shared static GameData tables. Each frame the owner calls update, then paintHud and/or
 * paintPanel, which only read tab, mode and the cursor fields; handleKey is the only place those
 * fields change, switching first on tab and then on mode. The inventory helpers below
 * (countItemsInRange, listItemIndices, equipItem, useItem, removeItem) work on GameData.gridData
 * rows and the GameData.itemSlots slot array, where 126 marks an empty slot. Which constructor
 * built the instance sets openedFrom, which decides whose static mode is reset when the menu
 * closes; paintHud and the exit path of useItem use map, so they need the TownScreen constructor.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
    /**
     * Tab ids double as sprite column indexes: paintPanel cuts the tab strip icons at 15*cursorTab
     * and the title at 11*cursorTab, so the first five values must stay 0..4 in strip order;
     * TAB_DETAIL is not in the strip and is reached only through pendingTab.
     */
    final short TAB_EQUIP   = 0;
    final short TAB_ITEMS   = 1;
    final short TAB_SKILLS  = 2;
    final short TAB_QUEST   = 3;
    final short TAB_SYSTEM  = 4;
    final short TAB_DETAIL  = 5;

    /**
     * Only one of worldMap and map is set, depending on the constructor; the other stays null for
     * the life of the instance.
     */
    GameCanvas host;
    VillageScreen worldMap;
    TownScreen map;

    /**
     * Selects the page paintPanel draws and the branch handleKey runs; it differs from cursorTab
     * only while the detail page is open.
     */
    int tab;
    int openedFrom;  // 0 = opened from world map, 1 = opened from town
    /**
     * Compared against TAB_EQUIP, TAB_ITEMS and TAB_SKILLS to choose what the detail page shows
     * and where it returns; on return it is set to 0, which equals TAB_EQUIP.
     */
    int pendingTab;  // tab the detail page was opened from and returns to
    /**
     * Cycled 0..9 by update; paint code only looks at its parity, so blinking elements alternate
     * colour every frame.
     */
    int blinkCounter;
    /**
     * Index of the highlighted tab icon; handleKey keeps it equal to tab when switching tabs but
     * leaves it alone when opening TAB_DETAIL, so the strip still marks the page the detail came
     * from.
     */
    int cursorTab;
    /**
     * Per-tab sub-state: 0 always means the tab strip has focus, the higher values differ per tab
     * (list focus, popup menu, message box, system sub-pages) and are decoded separately in each
     * paintPanel and handleKey case.
     */
    int mode;
    /**
     * Meaning depends on the tab: equipment slot category 0..5, item grid column 0..6, skill
     * column, quest row 0..3, or system list row 0..3.
     */
    int cursorX;
    /**
     * Equipment list position 0..6 within the visible row, item grid row 0..3, skill row 0..2, or
     * a system sub-page selector.
     */
    int cursorY;
    /**
     * Scroll offset into the equipment list, selected option in an item popup, or selected entry
     * in system dialogs; the equipment view reads entry cursorY + subCursor.
     */
    int subCursor;
    /**
     * Holds either a popup selection (0/1) or an error code copied from equipItem (1 or 2) or set
     * by the detail page (3); message boxes pick their text from it.
     */
    int choice;

    boolean keyHandled;
    /**
     * Set by key 48 on the equipment tab and consumed by the next update call, which performs the
     * character switch.
     */
    boolean useSkillPending;
    /**
     * While true the item tab's discard confirmation is shown: left/right toggle choice between 0
     * and 1, up/down are ignored, and confirm with choice 1 removes the item.
     */
    boolean confirmDialog;

    /**
     * Each array's length matches the inclusive index range passed to loadImages (for example
     * 0..18 for the 19 uiImages); uiImages[14] and gameUiImages[5] are sprite sheets cut with
     * drawRegion source offsets.
     */
    Image[] iconImages        = new Image[5];
    Image[] skillImages       = new Image[2];
    Image[] uiImages          = new Image[19];
    Image[] gameUiImages      = new Image[8];
    Image[] numImages         = new Image[8];

    // highest level each skill can be raised to
    byte[] skillMaxLevel = {9, 9, 1, 1, 1, 9, 9, 9, 5, 5, 5, 5, 5, 5, 5, 5};

/**
 * World-map instance: openedFrom 0 makes closing the menu reset VillageScreen.mode, and map stays
 * null, so paintHud must not be called on it.
 */
public MenuScreen(VillageScreen worldScreen,GameCanvas host)
    {
        this.host=host;
        this.worldMap=worldScreen;
        openedFrom=0;
        loadImages();
    }
    
    /**
     * Town instance: openedFrom 1 makes closing the menu reset TownScreen.mode and enables the
     * map-dependent HUD and item-exit paths.
     */
    public MenuScreen(TownScreen townScreen,GameCanvas host)
    {
        this.host=host;
        this.map=townScreen;
        openedFrom=1;
        loadImages();
    }

    /**
     * Called from both constructors, so every image array is filled before the first paint; each
     * call passes a resource prefix and an inclusive index range that must fit the array.
     */
    void loadImages() {
        host.loadImages(uiImages,       "ui/ui", 0,18, null);
        host.loadImages(gameUiImages,   "ui/game_ui", 0,7, null);
        host.loadImages(iconImages,     "ui/item", 0,4, null);
        host.loadImages(skillImages,    "ui/skill", 0,1 , null);
        host.loadImages(numImages,      "ui/num", 0,7, null);
    }

    /**
     * After this the image arrays are null, so any later paintHud or paintPanel call on the
     * instance would fail; call it only when the menu is being discarded.
     */
    void releaseImages() {
        host.releaseImages(numImages);
        host.releaseImages(skillImages);
        host.releaseImages(iconImages);
        host.releaseImages(gameUiImages);
        host.releaseImages(uiImages);

        gameUiImages   = null;
        uiImages       = null;
        iconImages     = null;
        skillImages    = null;
        numImages      = null;
    }

    void update() {
        // Wraps after 9, giving ten values; the parity still flips on every call because 9 to 0 is
        // odd to even.
        blinkCounter++;
        if (blinkCounter > 9) blinkCounter = 0;

        // The switch flips heroType between 0 and 1, plays a sound and, in a town, calls
        // map.hero.assets(); doing it here runs it once per update even if handleKey set the flag
        // several times before.
        if (useSkillPending) {
            GameData.heroType = (byte)(GameData.heroType == 0 ? 1 : 0);
            host.music.playTrack("skill6", false);
            if (openedFrom==1) {
                map.hero.assets();
            }

            useSkillPending = false;
        }
    }
void paintHud(Graphics g)
    {
        // The lives counter is drawn every frame unless hero.needsRestore is set, in which case it
        // only shows on odd ticks and so blinks.
        if (!map.hero.needsRestore || map.tick % 2 != 0)
        {
            // GameData.sceneIndex serves as the right screen edge and GameData.cursorIndex as the
            // bottom edge throughout paintHud; every element is placed relative to them.
            DrawUtil.drawRegion(g, uiImages[14],  3,  2, 17, 21, 0, 0);
            DrawUtil.drawRegion(g, uiImages[14], 23, 12,  8,  8, 26, 17);
            DrawUtil.drawDigit(g, numImages[0], GameData.lives, 31, 10, 9, 10, 1, -1);
        }
       
        // Target info box
        if (map.npcLayer != null || map.heroAi != null) {
            // The target box first tests the hero's own tile and, only if nothing is found, the
            // neighbouring tile in the facing direction.
            Building building = null;
            boolean occupied = false;

            if(map.npcLayer!=null)
            {
                building = map.npcLayer.buildingAt(map.facing, GameData.tileX, GameData.tileY);
                if(building==null)
                {
                     // Facing 0 looks one tile down in y (+1), 1 one tile up (-1), 2 one tile left
                     // in x (-1) and 3 one tile right (+1); any other facing value leaves building
                     // null.
                     switch (map.facing) {
                                        case 0:
                                          building=map.npcLayer.buildingAt(map.facing, GameData.tileX,GameData.tileY+1);
                                            break;
                                        case 1:
                                            building=map.npcLayer.buildingAt(map.facing, GameData.tileX,GameData.tileY-1);
                                            break;

                                        case 2:
                                           building=map.npcLayer.buildingAt(map.facing, GameData.tileX-1,GameData.tileY);
                                            break;

                                        case 3:
                                            building=map.npcLayer.buildingAt(map.facing, GameData.tileX+1,GameData.tileY);
                                            break;
                                    }
                }
            }
            
            if(map.heroAi!=null)
            {
                // The same own-tile then facing-tile lookup is repeated against map.heroAi,
                // yielding only a yes/no occupancy result.
                occupied = map.heroAi.isOccupied(map.facing, GameData.tileX, GameData.tileY);
                if(!occupied)
                {
                     switch (map.facing) {
                        case 0:
                            occupied=map.heroAi.isOccupied(map.facing, GameData.tileX,GameData.tileY+1);
                            break;
                        case 1:
                            occupied=map.heroAi.isOccupied(map.facing, GameData.tileX,GameData.tileY-1);
                            break;

                        case 2:
                            occupied=map.heroAi.isOccupied(map.facing, GameData.tileX-1,GameData.tileY);
                            break;

                        case 3:
                            occupied=map.heroAi.isOccupied(map.facing, GameData.tileX+1,GameData.tileY);
                            break;
                    }
                }
            }
            
            // When both an occupant and a building are found, the occupant wins: its name, level
            // and HP from map.heroAi are shown and the name is tinted light blue instead of white.
            if (occupied || building != null) {
                g.setColor(0);
                g.fillRect(GameData.sceneIndex -91, 1, 90, 40);
                g.setColor(12562847);
                g.drawRect(GameData.sceneIndex -91, 1, 89, 39);
                g.setColor(0xffffff);
                int hp = 0;
                int maxHp = 0;
                String heroname="";
                String levelText = "";
                int fillColor = 0xffffff;
                if(occupied){
                    heroname = map.heroAi.heroName;
                    levelText = map.heroAi.level + "\u7ea7";
                    hp = map.heroAi.hp;
                    maxHp = map.heroAi.maxHp;
                    fillColor = 0xcfeaff;
                }else{
                    heroname = building.unitName;
                    levelText = building.level + "\u7ea7";
                    hp = building.hp;
                    maxHp = building.maxHp;
                    fillColor = 0xffffff;
                }

                DrawUtil.drawText(g, heroname, GameData.sceneIndex -81+40, 2, 2, fillColor);
                DrawUtil.drawText(g, levelText, GameData.sceneIndex -81-5, 20, 0, 0xffffff);

                g.setColor(10128745);
                g.drawRect(GameData.sceneIndex -81+35, 24, 41, 4);
                g.setColor(0xca2025);
                // Bar width is 40 * hp / maxHp with integer division, so hp 30 of maxHp 120 gives
                // 10 pixels; maxHp must be non-zero for this to draw.
                g.fillRect(GameData.sceneIndex -81+36, 25, 40 * hp / maxHp, 3);
            }
        }

        // Bottom HUD panel
        g.setColor(0);
        // The bottom panel is a 33-pixel black strip across the full width with a 3-pixel band
        // above it, then frame images and bar sprites on top.
        g.fillRect(0, GameData.cursorIndex -33, GameData.sceneIndex, 33);
        g.setColor(0x453333);
        g.fillRect(0, GameData.cursorIndex -33 - 3, GameData.sceneIndex, 3);
        DrawUtil.drawImage(g, uiImages[0], 0, GameData.cursorIndex -33, 5);
        DrawUtil.drawImage(g, uiImages[1],  52, GameData.cursorIndex -33, 5);
        DrawUtil.drawImage(g, uiImages[2], GameData.sceneIndex , GameData.cursorIndex -33, 6);
        DrawUtil.drawImage(g, uiImages[5],    43, GameData.cursorIndex -27, 0);
        DrawUtil.drawImage(g, uiImages[6],    43, GameData.cursorIndex -18, 0);
        DrawUtil.drawImage(g, uiImages[7],    43, GameData.cursorIndex -13, 0);
        g.setColor(0x843e);
        g.drawLine(1, GameData.cursorIndex -2, GameData.sceneIndex -2, GameData.cursorIndex -2);
        g.setColor(0xf3eeee);
        // Each bar sprite is drawn full width and the unfilled remainder is painted over: for
        // bestScore 50 of bonusA 200 the offset is 124*50/200 = 31, so the light box starts at x
        // 87 and is 93 wide; the other two bars use 95 and 87 pixel widths.
        g.fillRect(56 + (124 * GameData.bestScore / GameData.bonusA), GameData.cursorIndex -27, 124 - (124 * GameData.bestScore / GameData.bonusA), 7);
        g.fillRect(49 + (95  * GameData.clearCount / GameData.timerA), GameData.cursorIndex -18,  95 - (95  * GameData.clearCount / GameData.timerA), 3);
        g.fillRect(49 + (87  * GameData.experience / GameData.timerB), GameData.cursorIndex -13,  87 - (87  * GameData.experience / GameData.timerB), 3);
        // End-cap images sit at the same computed offset so they mark where each bar's filled part
        // ends.
        DrawUtil.drawImage(g, uiImages[11],  43 + (124 * GameData.bestScore / GameData.bonusA), GameData.cursorIndex -27, 0);
        DrawUtil.drawImage(g, uiImages[12],  43 + (95  * GameData.clearCount / GameData.timerA), GameData.cursorIndex -18, 0);
        DrawUtil.drawImage(g, uiImages[13],  43 + (87  * GameData.experience / GameData.timerB), GameData.cursorIndex -13, 0);

        // While a hint is active, the third bar is blanked on even ticks so it flashes, but only
        // in TownScreen mode 7 or outside areas 0 and 6.
        if (map.showHint == 1 && map.tick % 2 == 0 && (TownScreen.mode == 7 || (GameData.area != 0 && GameData.area != 6))) {
            g.setColor(0xf3eeee);
            g.fillRect(43, GameData.cursorIndex -13, 87, 3);
        }
        
        g.setColor(0xf272);
        // A 1-pixel line along the bottom grows with unlockCount / bonusB, reaching 238 pixels
        // when they are equal.
        g.drawLine(1, GameData.cursorIndex  - 2, 1 + (238 * GameData.unlockCount / GameData.bonusB), GameData.cursorIndex -2);
        DrawUtil.drawImage(g, uiImages[8], 167, GameData.cursorIndex -27, 1);
        DrawUtil.drawImage(g, uiImages[9], 138, GameData.cursorIndex -18, 1);
        DrawUtil.drawImage(g, uiImages[10], 130, GameData.cursorIndex -13, 1);
        g.setColor(0);
        // These black boxes cover part of the three label images drawn just above, leaving fixed
        // spaces at the left of each bar label.
        g.fillRect(167, GameData.cursorIndex -27, 13, 7);
        g.fillRect(138, GameData.cursorIndex -18,  6, 3);
        g.fillRect(130, GameData.cursorIndex -13,  6, 3);
        DrawUtil.drawImage(g, uiImages[3], 1, GameData.cursorIndex -3, 5);

        // An extra badge image appears only for heroType 1.
        if (GameData.heroType == 1) DrawUtil.drawImage(g, uiImages[4], 9, GameData.cursorIndex -32, 0);

        DrawUtil.drawRegion(g, uiImages[14], 16, GameData.cursorIndex -41, 9,  8, 17, 17);
        DrawUtil.drawDigit(g, numImages[1], GameData.level,  8, GameData.cursorIndex -41-1, 6, 9, 1, -1);

        for (int i = 0; i < 3; i++) {
            // The three skill icons come from one sheet: column i*20 picks the skill and row
            // heroType*20 picks the set for the current character, matching the row layout used on
            // the skills tab.
            DrawUtil.drawRegion(g,     skillImages[1], 176+i*21,   GameData.cursorIndex -25, 20, 20, i*20, GameData.heroType*20);
            g.setColor(0);
            g.fillRect(177 + i*21,  GameData.cursorIndex -24, 5, 7);
        }
        // The digits 1, 3 and 7 are fixed labels drawn over the black corners, not values read
        // from game state.
        DrawUtil.drawDigit(g,      numImages[3],    1, 178,  GameData.cursorIndex -24+1, 3, 5, 1, 1);
        DrawUtil.drawDigit(g,      numImages[3],    3, 199,  GameData.cursorIndex -24+1, 3, 5, 1, 1);
        DrawUtil.drawDigit(g,      numImages[3],    7, 220,  GameData.cursorIndex -24+1, 3, 5, 1, 1);

        // itemSlots[8] holds the grid index of the quick item (equipItem maps types 0..3 to slot
        // 8); the icon and count only show when that slot is filled and its stack is not empty.
        if (GameData.itemSlots[8] != 126 && GameData.gridData[GameData.itemSlots[8]][0] > 0) {
            DrawUtil.drawRegion(g, uiImages[14], 138,  GameData.cursorIndex -13,  8,  7, 34, 17);
            // Icon lookup used throughout: priceTable[type][8] / 10 picks the iconImages sheet and
            // its units digit times 18 picks the column, so a value of 23 draws from iconImages[2]
            // at x 54.
            DrawUtil.drawRegion(g, iconImages[GameData.priceTable[GameData.gridData[GameData.itemSlots[8]][1]][8]/10],  144,  GameData.cursorIndex -20, 18, 18, GameData.priceTable[GameData.gridData[GameData.itemSlots[8]][1]][8] % 10 * 18, 0);
            DrawUtil.drawRegion(g, uiImages[14], 160,  GameData.cursorIndex -12,  4,  5,  0, 21);
            DrawUtil.drawDigit(g,  numImages[3], GameData.gridData[GameData.itemSlots[8]][0], 166,  GameData.cursorIndex -12, 3, 5, 1, 1);
        }

        // The frame for the kill counter is drawn every frame; the counter itself depends on
        // map.rewardTimer below.
        DrawUtil.drawRegion(g, uiImages[14], GameData.sceneIndex -32,   GameData.cursorIndex -34, 31,  7, 12, 25);

        // rewardTimer 0 draws the counter at rest, 2 shifts it 5 pixels left, 3 shifts it 3 pixels
        // right with speed lines, 4 draws only the frame; any other value, including 1, draws
        // nothing here.
        if(map.rewardTimer == 0)
        {
            DrawUtil.drawRegion(g, uiImages[14], GameData.sceneIndex -5-26,  GameData.cursorIndex -45-17, 26, 17, 17, 0);
            DrawUtil.drawDigit(g,  numImages[2], map.killCount, GameData.sceneIndex -5-26-2, GameData.cursorIndex -45-18, 15, 18, 0, -1);
        }
        else if(map.rewardTimer == 2)
        {
            DrawUtil.drawRegion(g, uiImages[14], GameData.sceneIndex -5-26-5,  GameData.cursorIndex -45-17, 26, 17, 17, 0);
            DrawUtil.drawDigit(g,  numImages[2], map.killCount, GameData.sceneIndex -5-26-2-5, GameData.cursorIndex -45-18, 15, 18, 0, -1);
        }
        else if(map.rewardTimer==3)
        {
            DrawUtil.drawRegion(g, uiImages[14], GameData.sceneIndex -5-26+3,  GameData.cursorIndex -45-17, 26, 17, 17, 0);
            DrawUtil.drawDigit(g,  numImages[2], map.killCount, GameData.sceneIndex -5-26-2+3, GameData.cursorIndex -45-18, 15, 18, 0, -1);
            // speed lines behind the counter
            g.setColor(0xffffff);
            // The speed lines are fixed offsets from the same counter anchor, so they move with
            // the screen edges.
            g.drawLine(GameData.sceneIndex -5-65     , GameData.cursorIndex -45-17,  GameData.sceneIndex -5-65     + 25, GameData.cursorIndex -45-17);
            g.drawLine(GameData.sceneIndex -5-68     , GameData.cursorIndex -45-12,  GameData.sceneIndex -5-68     + 35, GameData.cursorIndex -45-12);
            g.drawLine(GameData.sceneIndex -5-70     , GameData.cursorIndex -45-3 ,  GameData.sceneIndex -5-70     + 30, GameData.cursorIndex -45-3);
            g.drawLine(GameData.sceneIndex -5-65     , GameData.cursorIndex -45-1 ,  GameData.sceneIndex -5-65     + 28, GameData.cursorIndex -45-1);
            g.drawLine(GameData.sceneIndex -5-65+25  , GameData.cursorIndex -45-16,  GameData.sceneIndex -5-65+25  + 17, GameData.cursorIndex -45-16);
            g.drawLine(GameData.sceneIndex -5-65+8   , GameData.cursorIndex -45-15,  GameData.sceneIndex -5-65+8   + 14, GameData.cursorIndex -45-15);
            g.drawLine(GameData.sceneIndex -5-68+30  , GameData.cursorIndex -45-13,  GameData.sceneIndex -5-68+30  + 20, GameData.cursorIndex -45-13);
            g.drawLine(GameData.sceneIndex -5-60+10  , GameData.cursorIndex -45-10,  GameData.sceneIndex -5-60+10  + 7,  GameData.cursorIndex -45-10);
            g.drawLine(GameData.sceneIndex -5-60     , GameData.cursorIndex -45-7 ,  GameData.sceneIndex -5-60     + 14, GameData.cursorIndex -45-7);
            g.drawLine(GameData.sceneIndex -5-68+20  , GameData.cursorIndex -45-6 ,  GameData.sceneIndex -5-68+20  + 22, GameData.cursorIndex -45-6);
            g.drawLine(GameData.sceneIndex -5-70+25  , GameData.cursorIndex -45-4 ,  GameData.sceneIndex -5-70+25  + 23, GameData.cursorIndex -45-4);
            g.drawLine(GameData.sceneIndex -5-70+32  , GameData.cursorIndex -45-2 ,  GameData.sceneIndex -5-70+32  + 35, GameData.cursorIndex -45-2);
        }
        else if(map.rewardTimer == 4)
        {
            // Value 4 draws the frame region without killCount.
            DrawUtil.drawRegion(g, uiImages[14], GameData.sceneIndex -5-26,  GameData.cursorIndex -45-17, 26, 17, 17, 0);
        }
    }

    // ── Main menu panel ────────────────────────────────────────────────────────
 void paintPanel(Graphics g) {
        // The whole panel is laid out from GameData.heroHealth and GameData.enemyCount as its
        // centre: the outer box starts 88 left and 97 up and is 176 by 215, and every element in
        // every tab uses those two anchors.
        g.setColor(0x19140d);
        g.fillRoundRect(GameData.heroHealth -88,   GameData.enemyCount -97, 176, 215, 8, 8);

        g.setColor(0xddcdb9);
        g.fillRoundRect(GameData.heroHealth -88+2,   GameData.enemyCount -97+2, 107, 26, 8, 8);
        DrawUtil.fillBox(g, GameData.heroHealth -88+3,   GameData.enemyCount -97+19, 170, 9, 0xddcdb9);
        g.setColor(0xa4845c);
        g.fillRoundRect(GameData.heroHealth -88+2+2,   GameData.enemyCount -97+2+2, 103, 22, 8, 8);
        DrawUtil.fillBox(g, GameData.heroHealth -88+2+3,   GameData.enemyCount -97+21, 166, 5, 0xa4845c);
        g.setColor(0x947a59);
        g.fillRoundRect(GameData.heroHealth -88+2,   GameData.enemyCount -97+169, 172, 23, 8, 8);
        DrawUtil.fillBox(g, GameData.heroHealth -88+3,   GameData.enemyCount -97+31, 170, 182, 0x947a59);

        // Five tab icons 19 pixels apart are drawn normally, then the icon at cursorTab is redrawn
        // from the highlighted sheet.
        for (int i = 0; i < 5; i++) {
            DrawUtil.fillBox(g, GameData.heroHealth -88+10+19*i,   GameData.enemyCount -97+6, 15, 18, 0xddcdb9);
            DrawUtil.drawRegion(g,  gameUiImages[1],  GameData.heroHealth -88+10+19*i,   GameData.enemyCount -97+7, 15, 16, i*15, 0);
        }
        DrawUtil.drawRegion(g,  gameUiImages[2],    GameData.heroHealth -88+10+19*cursorTab, GameData.enemyCount -97+7,  15, 16, 15*cursorTab, 0);
        // The tab frame blinks between white and green only in mode 0, when the strip has focus;
        // in any other mode it stays green.
        g.setColor(mode == 0 ? (blinkCounter % 2 == 0 ? 0xffffff : 0x38e021) : (0x38e021));
        g.drawRect(GameData.heroHealth -88+10+19*cursorTab,   GameData.enemyCount -97+6, 14, 17);
        g.drawRect(GameData.heroHealth -88+10-1+19*cursorTab,   GameData.enemyCount -97+7, 16, 15);

        DrawUtil.drawRegion(g, gameUiImages[3],   GameData.heroHealth -88+112,  GameData.enemyCount -97+3,  9, 14, 0, 0);
        DrawUtil.drawRegion(g, gameUiImages[3],   GameData.heroHealth -88+162,  GameData.enemyCount -97+3,  9, 14, 9, 0);
        DrawUtil.drawRegion(g, gameUiImages[0],   GameData.heroHealth -88+127,  GameData.enemyCount -97+5, 31, 11, 0, cursorTab*11);

        // Each tab draws its own body below the shared header; TAB_DETAIL is reached only via
        // pendingTab and its branch keys off pendingTab.
        switch (tab) {
        case TAB_EQUIP: {
            // Equipment tab: character portrait and bars on top, an eight-slot equipped row, then
            // a seven-cell list of owned items in the selected category and a text area at the
            // bottom.
            DrawUtil.fillBox(g, GameData.heroHealth -88+5,   GameData.enemyCount -97+37, 166, 87, 0xddcdb9);
                g.fillRoundRect(GameData.heroHealth -88+4,   GameData.enemyCount -97+167, 168, 44, 8, 8);
                DrawUtil.fillBox(g, GameData.heroHealth -88+5,  GameData.enemyCount -97+131, 166, 55, 0xddcdb9);
                g.setColor(0x19140d);
                g.fillRect(GameData.heroHealth -88+2,  GameData.enemyCount -97+126, 172, 3);
                DrawUtil.fillBox(g, GameData.heroHealth -88+41,  GameData.enemyCount -97+41-3, 71, 20, 0x271d1e);
                DrawUtil.drawText(g, "\u8363\u8f69",  GameData.heroHealth -88+41+35, GameData.enemyCount -97+42-4+1, 2, 0xffffff);
                DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+39,   GameData.enemyCount -97+60,   23, 11, 0, 0);
                DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+39,   GameData.enemyCount -97+60+14, 23, 11, 0, 11);

                // Two bar tracks are drawn first, then red and blue fills scaled to 48 pixels:
                // bestScore/bonusA and clearCount/timerA.
                for (int i = 0; i < 2; i++)
                {
                    DrawUtil.fillBox(g, GameData.heroHealth -88+65,   GameData.enemyCount -97+67+13*i, 48, 4, 0x55442c);
                    g.setColor(0x19140d);
                    g.fillRect(GameData.heroHealth -88+65,   GameData.enemyCount -97+67+1+13*i, 48, 2);
                }
                g.setColor(0xff0000);
                g.fillRect(GameData.heroHealth -88+65,   GameData.enemyCount -97+67+1, 48 * GameData.bestScore / GameData.bonusA, 2);
                g.setColor(0x21c7ff);
                g.fillRect(GameData.heroHealth -88+65,   GameData.enemyCount -97+67+13+1, 48 * GameData.clearCount / GameData.timerA, 2);

                // Each bar gets a "current / max" readout built from two digit strings with a
                // separator glyph between them.
                DrawUtil.drawDigit(g, numImages[4], GameData.bestScore,  GameData.heroHealth -88+85,   GameData.enemyCount -97+61,   3, 5, 0, 1);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+85+3,  GameData.enemyCount -97+61,  2,  5, 36, 21);
                DrawUtil.drawDigit(g, numImages[4], GameData.bonusA,     GameData.heroHealth -88+85+3+5, GameData.enemyCount -97+61,   3, 5, 1, 1);
                DrawUtil.drawDigit(g, numImages[4], GameData.clearCount,  GameData.heroHealth -88+85,   GameData.enemyCount -97+61+13,   3, 5, 0, 1);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+85+3, GameData.enemyCount -97+61+13, 2,  5, 36,21);
                DrawUtil.drawDigit(g, numImages[4], GameData.timerA,     GameData.heroHealth -88+85+3+5, GameData.enemyCount -97+61+13,   3, 5, 1, 1);

                DrawUtil.fillBox(g, GameData.heroHealth -88+13, GameData.enemyCount -97+91,  100, 4,     0x55442c);
                g.setColor(0x19140d);
                g.fillRect(GameData.heroHealth -88+13+24, GameData.enemyCount -97+91+1, 76, 2);
                g.setColor(0x5bf200);
                // The third bar's fill is 76 * unlockCount / bonusB capped at 75 pixels before
                // drawing.
                byte tmp = (byte) (76*GameData.unlockCount/(GameData.bonusB));
                g.fillRect(GameData.heroHealth -88+13+24, GameData.enemyCount -97+91+1, tmp > 75 ? 75 : tmp, 2);

                // The portrait is fetched through host.loadImage on every repaint, using the name
                // char/Achar_1 or char/Achar_2 from heroType 0 or 1.
                DrawUtil.drawImage(g, host.loadImage("char/Achar_"+(GameData.heroType+1), 0), GameData.heroHealth -88+ 9 + 13, GameData.enemyCount -97+46, 2);
                DrawUtil.drawRegion(g, uiImages[14],  GameData.heroHealth -88+15+10,  GameData.enemyCount -97+86,  9, 8, 17, 17);
                DrawUtil.drawDigit(g,  numImages[1],  GameData.level,  GameData.heroHealth -88+13,   GameData.enemyCount -97+86-1,  6, 9, 1, -1);
                DrawUtil.fillBox(g, GameData.heroHealth -88+121, GameData.enemyCount -97+41,   46, 55, 0xa4845c);
                for (int i = 0; i < 4; i++) {
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+125, GameData.enemyCount -97+45+13*i, 19, 9,  0, 22+9*i);
                    DrawUtil.fillBox(g, GameData.heroHealth -88+148, GameData.enemyCount -97+45+13*i, 15, 9, 0x19140d);
                }
                    // Four stat values come from host calculations at draw time, so they reflect
                    // the current equipment without any cached copy here; the last two get a
                    // suffix glyph.
                    DrawUtil.drawDigit(g, numImages[3], host.calcAttack(0),  GameData.heroHealth -88+161,   GameData.enemyCount -97+47,   3, 5, 0, 1);
                    DrawUtil.drawDigit(g, numImages[3], host.calcSpeed(),    GameData.heroHealth -88+161,   GameData.enemyCount -97+47+13, 3, 5, 0, 1);
                    DrawUtil.drawDigit(g, numImages[3], host.calcCrit(),    GameData.heroHealth -88+158-1, GameData.enemyCount -97+47+26, 3, 5, 0, 1);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+158,   GameData.enemyCount -97+47+1+26, 5, 4, 31, 45);
                    DrawUtil.drawDigit(g, numImages[3], host.calcHit(),    GameData.heroHealth -88+158-1, GameData.enemyCount -97+47+39, 3, 5, 0, 1);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+158,   GameData.enemyCount -97+47+1+39, 5, 4, 31, 45);

                g.setColor(0x947a59);
                g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+99, GameData.heroHealth -88+9+157, GameData.enemyCount -97+99);
                g.fillRect(GameData.heroHealth -88+5, GameData.enemyCount -97+98, 3, 3);
                g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+98, 3, 3);

                // Slots 0..4 get their own frame from gameUiImages[4]; slots 5..7 share the frame
                // at x 90 and together form the accessory group that cursorX 5 selects.
                for (int i = 0; i < 8; i++) {
                    DrawUtil.fillBox(g, GameData.heroHealth -88+10+20*i, GameData.enemyCount -97+103, 16, 18, 0x947a59);
                    if (i < 5) DrawUtil.drawRegion(g, gameUiImages[4],  GameData.heroHealth -88+9+20*i, GameData.enemyCount -97+103, 18, 18, 18*i, 0);
                    else DrawUtil.drawRegion(g, gameUiImages[4],  GameData.heroHealth -88+9+20*i, GameData.enemyCount -97+103, 18, 18, 90, 0);
                    // A slot shows an icon only when itemSlots holds a grid index instead of 126.
                    if (GameData.itemSlots[i] != 126)
                        DrawUtil.drawRegion(g, iconImages[GameData.priceTable[GameData.gridData[GameData.itemSlots[i]][1]][8]/10],  GameData.heroHealth -88+9+20*i,  GameData.enemyCount -97+103, 18, 18, GameData.priceTable[GameData.gridData[GameData.itemSlots[i]][1]][8] % 10 * 18, 0);
                }

                DrawUtil.fillBox(g, GameData.heroHealth -88+14- 2, GameData.enemyCount -97+133-1, 50, 16, 0x19140d);
                // itemName is indexed by cursorX, so it must keep one entry per category 0..5 used
                // by countItemsInRange.
                String[] itemName={"\u53cc\u5251", "\u5043\u6708\u5200", "\u5934\u76d4", "\u76d4\u7532", "\u978b", "\u9970\u54c1"};
                DrawUtil.drawText(g,itemName[cursorX], GameData.heroHealth -88+37, GameData.enemyCount -97+134-3, 2, 0xffffff);

                DrawUtil.fillBox(g, GameData.heroHealth -88+108,  GameData.enemyCount -97+133,  56, 11,     0x19140d);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109,  GameData.enemyCount -97+127+10,  6,  6, 44, 21);
                // Coins are shown as two parts: above 9999999 the fixed values 99999 and 99 are
                // drawn; otherwise coins / 100 (only when over 99) and coins % 100, so 12345 shows
                // 123 and 45.
                if (GameData.coins > 9999999) {
                    DrawUtil.drawDigit(g, numImages[3], 99999, GameData.heroHealth -88+109+27,  GameData.enemyCount -97+127+9,  3, 5, 0, 1);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109+29, GameData.enemyCount -97+127+8,  6,  7, 19, 43);
                    DrawUtil.drawDigit(g, numImages[3], 99, GameData.heroHealth -88+109+29+16,  GameData.enemyCount -97+127+9,  3, 5, 0, 1);
                } else {
                    if(GameData.coins > 99){
                        DrawUtil.drawDigit(g, numImages[3], GameData.coins / 100, GameData.heroHealth -88+109+27,  GameData.enemyCount -97+127+9,  3, 5, 0, 1);
                        DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109+29, GameData.enemyCount -97+127+8,  6,  7, 19, 43);
                    }

                    DrawUtil.drawDigit(g, numImages[3], GameData.coins % 100, GameData.heroHealth -88+109+29+16,  GameData.enemyCount -97+127+9,  3, 5, 0, 1);
                }
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109+29+18, GameData.enemyCount -97+127+8,  6,  7, 25, 43);

                // The list is rebuilt on every repaint from the current grid; seven cells are
                // shown starting at offset subCursor, and the cell at cursorY is highlighted only
                // in modes 2 to 4.
                byte[] itemSort = listItemIndices(cursorX, countItemsInRange(cursorX));
                for (int i = 0; i < 7; i++) {
                    DrawUtil.fillBox(g, GameData.heroHealth -88+20+20*i, GameData.enemyCount -97+149, 16, 18,
                            i != cursorY || (mode != 2 && mode != 3 && mode != 4) ? 0x271d1e : 0x5f77d3);
                    // For i below the count, i + subCursor stays inside itemSort because handleKey
                    // limits subCursor to count - 1 - cursorY with cursorY at most 6; with 10
                    // items the window can reach entries 3..9.
                    if (i < countItemsInRange(cursorX)) {
                        DrawUtil.drawRegion(g, iconImages[GameData.priceTable[GameData.gridData[itemSort[i+subCursor]][1]][8]/10],  GameData.heroHealth -88+19+20*i,  GameData.enemyCount -97+149, 18, 18, GameData.priceTable[GameData.gridData[itemSort[i+subCursor]][1]][8] % 10 * 18, 0);
                        
                        // gridData[idx][2] == 1 is the equipped flag; equipped entries get a small
                        // marker and, from listItemIndices, sit at the front of the list.
                        if (GameData.gridData[itemSort[i+subCursor]][2] == 1) {
                            DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+19+12+20*i, GameData.enemyCount -97+149+12,  6,  7, 41, 14);
                        }
                    }
                }
                // Two arrow glyphs flank the seven-cell row.
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+9,   GameData.enemyCount -97+153, 5,  9, 37, 43);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+162, GameData.enemyCount -97+153, 5,  9, 42, 43);

                // Bottom text area; its content depends on mode.
                DrawUtil.fillBox(g, GameData.heroHealth -88+10-3, GameData.enemyCount -97+169, 162, 40, 0x19140d);

                // Mode 0 shows a prompt, mode 1 a blinking frame over the equipped-slot row with
                // slot info, modes 2 to 4 a steady frame plus info on the highlighted list entry.
                if (mode == 0) {
                    DrawUtil.drawText(g, "\u8bf7\u9009\u62e9\u88c5\u5907",  GameData.heroHealth , GameData.enemyCount -97+172+6, 2, 0xffffff);
                } else if (mode == 1) {
                    g.setColor(blinkCounter % 2 == 0 ? 0xffffff : 0x38e021);
                    // cursorX 5 uses a 57-pixel frame spanning the three accessory slots 5..7 and
                    // reports how many of them are filled.
                    if (cursorX == 5) {
                        g.drawRect(GameData.heroHealth -88+9+cursorX*20,   GameData.enemyCount -97+102, 57, 19);
                        g.drawRect(GameData.heroHealth -88+9-1+cursorX*20, GameData.enemyCount -97+102+1, 59, 17);
                        if (GameData.itemSlots[5] == 126 && GameData.itemSlots[6] == 126 && GameData.itemSlots[7] == 126) {
                            DrawUtil.drawText(g, "\u6ca1\u6709\u4f7f\u7528\u4e2d\u7684\u88c5\u5907",  GameData.heroHealth , GameData.enemyCount -97+172+3, 2, 0xffffff);
                        } else {
                            int cnt = 0;
                            for (int i = 0; i < 3; i++) if (GameData.itemSlots[5+i] != 126) cnt++;
                            DrawUtil.drawText(g,  "\u4f7f\u7528 " + cnt + "\u4e2a\u9970\u54c1",  GameData.heroHealth , GameData.enemyCount -97+172,   2, 0xffffff);
                        }
                    } else {
                        g.drawRect(GameData.heroHealth -88+9+cursorX*20,   GameData.enemyCount -97+102, 17, 19);
                        g.drawRect(GameData.heroHealth -88+9-1+cursorX*20, GameData.enemyCount -97+102+1, 19, 17);
                        // For a single slot, an empty slot shows a message, otherwise the required
                        // level priceTable[type][0] and the host's description of the equipped
                        // item.
                        if (GameData.itemSlots[cursorX] == 126) {
                            DrawUtil.drawText(g, "\u6ca1\u6709\u4f7f\u7528\u4e2d\u7684\u88c5\u5907",  GameData.heroHealth , GameData.enemyCount -97+172+3, 2, 0xffffff);
                        } else {
                            DrawUtil.drawText(g,  "\u7b49\u7ea7" + GameData.priceTable[GameData.gridData[GameData.itemSlots[cursorX]][1]][0] + " " , GameData.heroHealth -88+17,  GameData.enemyCount -97+172,   0, 0xffffff);
                            String desc = host.describeItem( GameData.itemSlots[cursorX], 2);
                            DrawUtil.drawText(g, desc, GameData.heroHealth -88+17,  GameData.enemyCount -97+172+17, 0, 0xffffff);
                        }
                    }
                } else if (mode == 2 || mode == 3 || mode == 4) {
                    // The frame stays green here because focus is in the list below rather than on
                    // the slot row.
                    g.setColor(0x38e021);
                    if (cursorX == 5) {
                        g.drawRect(GameData.heroHealth -88+9+cursorX*20,   GameData.enemyCount -97+102, 57, 19);
                        g.drawRect(GameData.heroHealth -88+9-1+cursorX*20, GameData.enemyCount -97+102+1, 59, 17);
                    } else {
                        g.drawRect(GameData.heroHealth -88+9+cursorX*20,   GameData.enemyCount -97+102, 17, 19);
                        g.drawRect(GameData.heroHealth -88+9-1+cursorX*20, GameData.enemyCount -97+102+1, 19, 17);
                    }

                    // Text for the highlighted list entry reads itemSort[cursorY + subCursor], the
                    // same index handleKey passes to equipItem.
                    DrawUtil.drawText(g, "\u7b49\u7ea7" + GameData.priceTable[GameData.gridData[itemSort[cursorY+subCursor]][1]][0], GameData.heroHealth -88+17,  GameData.enemyCount -97+172,   0, 0xffffff);
                    DrawUtil.drawText(g, host.describeItem( itemSort[cursorY+subCursor], 2), GameData.heroHealth -88+17,  GameData.enemyCount -97+172+17, 0, 0xffffff);

                    if (mode == 3 || mode == 4) {
                        // Modes 3 and 4 add a centred popup box over the panel.
                        DrawUtil.fillBox(g, GameData.heroHealth -60,  GameData.enemyCount -32, 120, 64, 0x19140d);
                        DrawUtil.fillBox(g, GameData.heroHealth -58,  GameData.enemyCount -30, 116, 60, 0x947a59);
                        DrawUtil.fillBox(g, GameData.heroHealth -56,  GameData.enemyCount -23, 112, 51, 0xddcdb9);

                        if (mode == 3) {
                            // Mode 3 offers two rows selected by choice: the first label depends
                            // on the entry's equipped flag, the second opens the detail page in
                            // handleKey.
                            DrawUtil.fillBox(g, GameData.heroHealth -45,  GameData.enemyCount +3-16+choice*18, 90, 19, 0x5f77d3);

                            DrawUtil.drawText(g, GameData.gridData[itemSort[cursorY+subCursor]][2] == 0 ? "\u88c5\u5907" : "\u5378\u4e0b", GameData.heroHealth ,  GameData.enemyCount -13,   2, choice == 0 ? 0xffffff : 0);
                            DrawUtil.drawText(g, "\u8be6\u7ec6",  GameData.heroHealth ,  GameData.enemyCount +7,   2, choice == 1 ? 0xffffff: 0);
                        } else if (mode == 4) {
                            // Mode 4 shows the equipItem error code held in choice: 1 and 2 each
                            // have their own message, followed by a confirm glyph.
                            if (choice == 1) DrawUtil.drawText(g, "\u7b49\u7ea7\u4e0d\u8db3",  GameData.heroHealth , GameData.enemyCount -15, 2, 0);
                            else if (choice == 2) {
                                DrawUtil.drawText(g, "\u4f7f\u7528\u7a7a\u95f4",  GameData.heroHealth , GameData.enemyCount -24, 2, 0);
                                DrawUtil.drawText(g, "\u4e0d\u8db3.",     GameData.heroHealth , GameData.enemyCount -4,  2, 0);
                            }
                            DrawUtil.fillBox(g, GameData.heroHealth -10, GameData.enemyCount +14,  21, 13, 0x19140d);
                            DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -8,   GameData.enemyCount +15, 17, 11, 19, 22);
                        }
                    }
                }
            break;
        }

        case TAB_ITEMS: {
            // Item tab: a 7 by 4 grid whose cell (i, j) shows gridData row i + 7*j, a coin
            // readout, and a text area for the selected cell.
            DrawUtil.fillBox(g, GameData.heroHealth -88+5,  GameData.enemyCount -97+37,  166, 173, 0xddcdb9);
            DrawUtil.fillBox(g, GameData.heroHealth -88+8,  GameData.enemyCount -97+44,  160, 89,  0x947a59);

            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 7; i++) {
                    // A cell is highlighted only when focus is in the grid (mode 1) or its popup
                    // (mode 2) and it is the cursor cell.
                    DrawUtil.fillBox(g, GameData.heroHealth -88+17+21*i, GameData.enemyCount -97+48+21*j, 16, 18, mode != 1 && mode != 2 || i != cursorX || j != cursorY ? 0x271d1e : 0x5f77d3);
                    // Rows with quantity 0 draw only the empty cell; an equipped flag adds the
                    // corner marker.
                    if (GameData.gridData[i+7*j][0] > 0) {
                        DrawUtil.drawRegion(g, iconImages[GameData.priceTable[GameData.gridData[i + 7 * j][1]][8] / 10], GameData.heroHealth -88 + 16 + 21 * i, GameData.enemyCount -97 + 48 + 21 * j, 18, 18, GameData.priceTable[GameData.gridData[i + 7 * j][1]][8] % 10 * 18, 0);

                        if (GameData.gridData[i+7*j][2] == 1) {
                            DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+17-1+21*i, GameData.enemyCount -97+48+21*j, 6,  7, 41, 14);
                        }

                        // Stack counts are drawn only for types 0..12; other types are shown
                        // without a number.
                        if(GameData.gridData[i + 7 * j][1] >=0 && GameData.gridData[i + 7 * j][1] <=12 ){
                            DrawUtil.drawDigit(g, numImages[3], GameData.gridData[i+7*j][0], GameData.heroHealth -88+17+17-1+21*i, GameData.enemyCount -97+48+12+21*j, 3, 5, 0, 1);
                        }
                    }
                }
            }

            // The coin readout uses the same two-part split as the equipment tab, shifted 5 pixels
            // down.
            DrawUtil.fillBox(g, GameData.heroHealth -88+108,  GameData.enemyCount -97+138, 56, 11, 0x19140d);
            DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109,  GameData.enemyCount -97+132+10,  6,  6, 44, 21);

            if (GameData.coins > 9999999) {
                DrawUtil.drawDigit(g, numImages[3], 99999, GameData.heroHealth -88+109+27, GameData.enemyCount -97+132+9, 3, 5, 0, 1);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109+29, GameData.enemyCount -97+132+8,  6,  7, 19, 43);
                DrawUtil.drawDigit(g, numImages[3], 99, GameData.heroHealth -88+109+29+16, GameData.enemyCount -97+132+9, 3, 5, 0, 1);
            } else {
                if (GameData.coins > 99) {
                    DrawUtil.drawDigit(g, numImages[3], GameData.coins / 100,  GameData.heroHealth -88+109+27, GameData.enemyCount -97+132+9,  3, 5, 0, 1);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109+29, GameData.enemyCount -97+132+8,  6,  7, 19, 43);
                }

                DrawUtil.drawDigit(g, numImages[3], GameData.coins % 100, GameData.heroHealth -88+109+29+16, GameData.enemyCount -97+132+9,  3, 5, 0, 1);
            }
            DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+109+29+18, GameData.enemyCount -97+132+8,  6,  7, 25, 43);
            DrawUtil.fillBox(g, GameData.heroHealth -88+8,  GameData.enemyCount -97+152,  160, 55, 0x19140d);
            // Mode 0 shows a prompt; any other mode shows the selected cell's name, level line and
            // description.
            if (mode == 0) {
                DrawUtil.drawText(g, "\u8bf7\u9009\u62e9\u9879\u76ee!", GameData.heroHealth ,  GameData.enemyCount -97+166+3, 2, 0xffffff);
            } else {
                DrawUtil.fillBox(g, GameData.heroHealth -88+13,  GameData.enemyCount -97+136,  32, 14, 0x19140d);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+15, GameData.enemyCount -97+138,  10, 9, 46, 27);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -88+11+17,  GameData.enemyCount -97+138,  16, 9,  0, 58);

                // Empty cells show nothing beyond the header glyphs.
                if (GameData.gridData[cursorY*7+cursorX][0] > 0) {
                    String str2 = "";
                    String str4 = "";
                    // A level line appears only when the type has a level requirement above 0;
                    // gridData[idx][3], when positive, is added in parentheses before it.
                    if ( GameData.priceTable[GameData.gridData[cursorY*7+cursorX][1]][0] > 0) {
                        str2 = " \u7b49\u7ea7" + GameData.priceTable[GameData.gridData[cursorY*7+cursorX][1]][0];
                        if ( GameData.gridData[cursorY*7+cursorX][3] > 0 ) str4 = "(" +  GameData.gridData[cursorY*7+cursorX][3] + ")";
                    }

                    // The name comes from the resource it_name_<type>.txt decoded as GB2312; if
                    // the charset is unavailable both this line and the level line are skipped and
                    // only a stack trace is printed.
                    try {
                        DrawUtil.drawText(g, new String(host.loadBytes("/text/it_name_" + GameData.gridData[cursorY*7+cursorX][1] + ".txt"), "GB2312"),  GameData.heroHealth -88+15+2,  GameData.enemyCount -97+155,   0, 0xffffff);
                        DrawUtil.drawText(g, str4+str2,                GameData.heroHealth -88+15+2,  GameData.enemyCount -97+155+17, 0, 0xffffff);
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }

                    // Types 5..8 also show map.netImages[type - 5]; the map != null check keeps
                    // world-map instances from failing here.
                    if (map != null && GameData.gridData[cursorY*7+cursorX][1] > 4 &&  GameData.gridData[cursorY*7+cursorX][1] < 9)
                    {
                        DrawUtil.drawImage(g,map.netImages[ GameData.gridData[cursorY*7+cursorX][1] - 5],  GameData.heroHealth +60, GameData.enemyCount -97+155, 0);
                    }
                    DrawUtil.drawText(g, host.describeItem( cursorY*7+cursorX, 3),  GameData.heroHealth ,  GameData.enemyCount -97+172+17, 2, 0xffffff);
                }

                // Any mode other than 1 adds a popup over the grid: mode 2 the action menu, modes
                // 3 to 5 a message box.
                if (mode != 1) {

                    DrawUtil.fillBox(g, GameData.heroHealth -88+13,  GameData.enemyCount -97+136,  32, 14, 0x19140d);
                    DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+15, GameData.enemyCount -97+138, 10, 9, 46, 27);
                    DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+11+17, GameData.enemyCount -97+138, 16, 9, 0, 58);

                    DrawUtil.fillBox(g, GameData.heroHealth -60,  GameData.enemyCount -42,  120, 74, 0x19140d);
                    DrawUtil.fillBox(g, GameData.heroHealth -58,  GameData.enemyCount -40,  116, 70, 0x947a59);
                    DrawUtil.fillBox(g, GameData.heroHealth -56,  GameData.enemyCount -33,  112, 61, 0xddcdb9);

                    if (mode == 2) {
                        // Types 0..3 get three rows; handleKey runs useItem for row 0, equipItem
                        // for row 1 and discard for row 2.
                        if ( GameData.gridData[cursorY*7+cursorX][1] >= 0 &&  GameData.gridData[cursorY*7+cursorX][1] <= 3) {
                            DrawUtil.fillBox(g, GameData.heroHealth -45,  GameData.enemyCount -28+subCursor*18, 90, 19, 0x5f77d3);
                            DrawUtil.drawText(g, "\u4f7f\u7528",   GameData.heroHealth ,  GameData.enemyCount -26,   2, subCursor == 0 ? 0xffffff: 0);
                            DrawUtil.drawText(g,  GameData.gridData[cursorY*7+cursorX][2] == 0 ? "\u88c5\u5907" : "\u5378\u4e0b",  GameData.heroHealth ,  GameData.enemyCount -8,   2, subCursor == 1 ? 0xffffff:0);
                            DrawUtil.drawText(g, "\u4e22\u5f03", GameData.heroHealth ,  GameData.enemyCount +10, 2, subCursor == 2 ? 0xffffff:0);
                        } else if ( GameData.gridData[cursorY*7+cursorX][1] >= 4 &&  GameData.gridData[cursorY*7+cursorX][1] <= 8) {
                            DrawUtil.fillBox(g, GameData.heroHealth -45,  GameData.enemyCount -28+subCursor*18, 90, 19, 0x5f77d3);
                            DrawUtil.drawText(g,  "\u4f7f\u7528",  GameData.heroHealth ,  GameData.enemyCount -26, 2, subCursor == 0 ? 0xffffff: 0);
                            DrawUtil.drawText(g,  "\u8be6\u7ec6\u5185\u5bb9",   GameData.heroHealth ,  GameData.enemyCount -8,   2, subCursor == 1 ? 0xffffff:0);
                            DrawUtil.drawText(g, "\u4e22\u5f03",  GameData.heroHealth ,  GameData.enemyCount +10,  2, subCursor == 2 ? 0xffffff:0);
                        } else if ( GameData.gridData[cursorY*7+cursorX][1] >= 9 &&  GameData.gridData[cursorY*7+cursorX][1] <= 12){
                            // Types 9..12 get only two rows, shifted 9 pixels down: row 0 opens
                            // the detail page and row 1 discards, matching the wrap at 1 in
                            // handleKey.
                            DrawUtil.fillBox(g, GameData.heroHealth -45,  GameData.enemyCount -28+9+subCursor*18, 90, 19, 0x5f77d3);
                            DrawUtil.drawText(g, "\u8be6\u7ec6",  GameData.heroHealth ,  GameData.enemyCount -26+9,   2, subCursor == 0 ? 0xffffff:0);
                            DrawUtil.drawText(g, "\u4e22\u5f03",  GameData.heroHealth ,  GameData.enemyCount -8+9,  2, subCursor == 1 ? 0xffffff:0);
                        }
                        else {
                            // All other types: row 0 opens the detail page, row 1 equips or
                            // unequips through equipItem(99, ...), row 2 discards.
                            DrawUtil.fillBox(g, GameData.heroHealth -45,  GameData.enemyCount -28+subCursor*18, 90, 19, 0x5f77d3);
                            DrawUtil.drawText(g, "\u8be6\u7ec6",  GameData.heroHealth ,  GameData.enemyCount -26,   2, subCursor == 0 ? 0xffffff:0);
                            DrawUtil.drawText(g,  GameData.gridData[cursorY*7+cursorX][2] == 0 ? "\u88c5\u5907" : "\u5378\u4e0b",  GameData.heroHealth ,  GameData.enemyCount -8,   2, subCursor == 1 ? 0xffffff:0);
                            DrawUtil.drawText(g,  "\u4e22\u5f03",  GameData.heroHealth ,  GameData.enemyCount +10, 2, subCursor == 2 ? 0xffffff:0);
                        }

                        // The discard confirmation is drawn on top of the action menu; choice 0
                        // and 1 move the highlight 60 pixels apart, and only choice 1 removes the
                        // item.
                        if (confirmDialog) {
                            DrawUtil.fillBox(g, GameData.heroHealth -70,  GameData.enemyCount -42, 140, 109, 0x19140d);
                            DrawUtil.fillBox(g, GameData.heroHealth -68,  GameData.enemyCount -40, 136, 105, 0x947a59);
                            DrawUtil.fillBox(g, GameData.heroHealth -66,  GameData.enemyCount -33, 132, 96, 0xddcdb9);
                            DrawUtil.drawText(g, "\u786e\u5b9a\u4e22\u5f03\uff1f\u4e22\u5f03",  GameData.heroHealth , GameData.enemyCount -32, 2, 0);
                            DrawUtil.drawText(g,  "\u540e\u5c06\u65e0\u6cd5\u627e\u56de",   GameData.heroHealth , GameData.enemyCount -13, 2, 0);
                            DrawUtil.fillBox(g, GameData.heroHealth -50 + 60*choice,  GameData.enemyCount +33,  40, 18, 0x5f77d3);
                            DrawUtil.drawText(g,  "\u5426",  GameData.heroHealth -30 , GameData.enemyCount +35, 2, choice == 0 ? 0xffffff:0);
                            DrawUtil.drawText(g, "\u662f", GameData.heroHealth +30, GameData.enemyCount +35, 2, choice == 1 ? 0xffffff:0);
                        }
                    } else {
                        // Mode 3 shows the equipItem error held in choice, mode 4 appears when a
                        // discard was confirmed on an equipped item, and mode 5 when useItem
                        // returned false.
                        if (mode == 3) {
                            if (choice == 1) DrawUtil.drawText(g, "\u7b49\u7ea7\u4e0d\u8db3",  GameData.heroHealth , GameData.enemyCount -20, 2, 0);
                            else if (choice == 2) {
                                DrawUtil.drawText(g, "\u4f7f\u7528\u7a7a\u95f4",  GameData.heroHealth , GameData.enemyCount -24, 2, 0);
                                DrawUtil.drawText(g, "\u4e0d\u8db3.",     GameData.heroHealth , GameData.enemyCount -4,  2, 0);
                            }
                        } else if (mode == 4) {
                            DrawUtil.drawText(g,  "\u8bf7\u5148\u5378\u4e0b",  GameData.heroHealth , GameData.enemyCount -25, 2, 0);
                            DrawUtil.drawText(g, "\u88c5\u5907",      GameData.heroHealth , GameData.enemyCount -5,  2, 0);
                        } else if (mode == 5) {
                            DrawUtil.drawText(g,  "\u8fd9\u4e0d\u80fd\u4f7f\u7528",  GameData.heroHealth , GameData.enemyCount -25, 2, 0);
                            DrawUtil.drawText(g,  "\u8fd9\u4e2a\u9879\u76ee.",  GameData.heroHealth , GameData.enemyCount -5,  2, 0);
                        }

                        // Each message box ends with the same confirm glyph; handleKey returns to
                        // mode 1 on confirm.
                        DrawUtil.fillBox(g, GameData.heroHealth -10,  GameData.enemyCount +14, 21, 13, 0x19140d);
                        DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -8,   GameData.enemyCount +15, 17, 11, 19, 22);
                    }
                }
            }
            break;
        }

        case TAB_SKILLS: {
            // Skills tab: two rows of five skills from skillImages[0] and one row of six from
            // skillImages[1]; a skill's index is cursorY*5 + cursorX and its level is
            // GameData.inventory at that index.
            DrawUtil.fillBox(g, GameData.heroHealth -88+5,   GameData.enemyCount -97+37,  166, 173, 0xddcdb9);
            DrawUtil.fillBox(g, GameData.heroHealth -88+131, GameData.enemyCount -97+40, 34,  9, 0x271d1e);
            DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+134, GameData.enemyCount -97+41, 18, 7, 23, 14);
            DrawUtil.drawDigit(g,      numImages[3], GameData.skillPoints, GameData.heroHealth -88+162, GameData.enemyCount -97+41+1, 3, 5, 0, 1);
            DrawUtil.fillBox(g, GameData.heroHealth -88+9,   GameData.enemyCount -97+51,  158, 61,  0x947a59);
            DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+12, GameData.enemyCount -97+44,  27, 6, 23, 0);
            // Row 0 reads inventory[0..4] and row 1 inventory[5..9], each 29 pixels apart.
            for (int i = 0; i < 5; i++) {
                DrawUtil.fillBox(g, GameData.heroHealth -88+22+29*i, GameData.enemyCount -97+74,   18, 7, 0x19140d);
                DrawUtil.drawRegion(g,     skillImages[0],   GameData.heroHealth -88+21+29*i, GameData.enemyCount -97+53,   20, 20, 20*i, 0);
                DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+25+29*i,                GameData.enemyCount -97+75,  7, 5, 42, 37);
                DrawUtil.drawDigit(g,      numImages[3], GameData.inventory[i], GameData.heroHealth -88+35+29*i,                GameData.enemyCount -97+75,  3, 5, 1, 1);
                DrawUtil.fillBox(g, GameData.heroHealth -88+22+29*i, GameData.enemyCount -97+103,  18, 7, 0x19140d);
                DrawUtil.drawRegion(g,     skillImages[0],   GameData.heroHealth -88+21+29*i, GameData.enemyCount -97+82,   20, 20, 20*i, 20);
                DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+25+29*i,                GameData.enemyCount -97+104, 7, 5, 42, 37);
                DrawUtil.drawDigit(g,      numImages[3], GameData.inventory[5+i], GameData.heroHealth -88+35+29*i,                GameData.enemyCount -97+104, 3, 5, 1, 1);
            }
            DrawUtil.fillBox(g, GameData.heroHealth -88+9,   GameData.enemyCount -97+120,  158, 32,  0x947a59);
            DrawUtil.drawRegion(g,     gameUiImages[5],  GameData.heroHealth -88+12, GameData.enemyCount -97+113,  27, 6, 23, 8);
            // Row 2 reads inventory[10..15], 25 pixels apart; icons 0..2 come from the sheet's
            // first row and 3..5 from its second.
            for (int i = 0; i < 6; i++) {
                DrawUtil.fillBox(g, GameData.heroHealth -88+17+25*i, GameData.enemyCount -97+143,   18, 7, 0x19140d);
                DrawUtil.drawRegion(g, skillImages[1], GameData.heroHealth -88+16+25*i, GameData.enemyCount -97+122,   20, 20, i < 3 ? i*20 : (i-3)*20, i < 3 ? 0 : 20);
                DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+20+25*i,                GameData.enemyCount -97+144,  7, 5, 42, 37);
                DrawUtil.drawDigit(g, numImages[3], GameData.inventory[10+i], GameData.heroHealth -88+30+25*i,                GameData.enemyCount -97+144,  3, 5, 1, 1);
            }

            DrawUtil.fillBox(g, GameData.heroHealth -88+8,   GameData.enemyCount -97+157,   160, 30,  0x19140d);
            if (mode == 0) {
                DrawUtil.drawText(g, "\u9009\u62e9\u6280\u80fd!", GameData.heroHealth ,  GameData.enemyCount -97+166,  2,  0xffffff);
            } else if (mode == 1 || mode == 2) {
                g.setColor(blinkCounter % 2 == 0 ? 0xffffff : 0x38e021);
                // The frame position follows the row's spacing: row 2 uses 25-pixel steps at a
                // fixed y, rows 0 and 1 use 29-pixel steps in both directions.
                if (cursorY == 2) {
                    g.drawRect(GameData.heroHealth -88+17+25*cursorX,   GameData.enemyCount -97+122,   17, 19);
                    g.drawRect(GameData.heroHealth -88+17-1+25*cursorX, GameData.enemyCount -97+122+1, 19, 17);
                } else {
                    g.drawRect(GameData.heroHealth -88+22+29*cursorX,   GameData.enemyCount -97+53+29*cursorY,   17, 19);
                    g.drawRect(GameData.heroHealth -88+22-1+29*cursorX, GameData.enemyCount -97+53+1+29*cursorY, 19, 17);
                }

                // The name text comes from skill_<index>.txt, index being cursorY*5 + cursorX, so
                // index 12 loads skill_12.txt.
                try {
                    DrawUtil.drawText(g, new String(host.loadBytes("/text/skill_" + (cursorY * 5 + cursorX) + ".txt"), "GB2312"),  GameData.heroHealth ,  GameData.enemyCount -97+166,  2,  0xffffff);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
            break;
        }

        case TAB_QUEST: {
            // Quest tab: a title row and three objective rows; in mode 1 cursorX picks the
            // highlighted row (0 title, 1..3 objectives).
            DrawUtil.fillBox(g, GameData.heroHealth -88+5,  GameData.enemyCount -97+37,  166, 173, 0xddcdb9);
            g.setColor(0x947a59);
            g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+60, GameData.heroHealth -88+9+157, GameData.enemyCount -97+60);
            g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+59,  3, 3);
            g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+59,  3, 3);
            if (mode == 1 && cursorX == 0) {
                DrawUtil.fillBox(g, GameData.heroHealth -88+15, GameData.enemyCount -97+40, 146, 18, 0x5f76d3);
            } else if (mode == 1 && cursorX != 0) {
                DrawUtil.fillBox(g, GameData.heroHealth -88+15, GameData.enemyCount -97+63 + 17*(cursorX-1), 146, 18, 0x5f76d3);
            }

            // getMissionText always returns four non-null strings, so the calls below can use them
            // even when a step has no text.
            String[] missionStr = getMissionText();
            DrawUtil.drawRegion(g, gameUiImages[7],  GameData.heroHealth -88+18, GameData.enemyCount -97+42+3,  23, 10,  0, 0);
            DrawUtil.drawText(g, missionStr[0], GameData.heroHealth -88+44, GameData.enemyCount -97+42,  0, (mode == 1 && cursorX == 0) ? 0xffffff : 0);
            String[] unitNames={"\u4e00\u822c\u5175", "\u5f13\u5175", "\u76fe\u5175", "\u65a7\u5934\u5175", "\u77db\u5175"};
            
            // Objectives are listed only while missionState is 1: total kills from pairTable[0][0]
            // and two unit kills whose names are picked by firstTargetUnit and secondTargetUnit,
            // which must be 0..4.
            if(GameData.missionState==1)
            {
                DrawUtil.drawText(g, "\u5168\u90e8\u6740" + GameData.pairTable[0][0] + "\u540d", GameData.heroHealth -45, GameData.enemyCount -97+65,  0, cursorX == 1 ? 0xffffff: 0);
                DrawUtil.drawText(g, unitNames[GameData.firstTargetUnit] + "\u6740" + GameData.pairTable[1][0] + "\u540d", GameData.heroHealth -45, GameData.enemyCount -97+65+17,  0, cursorX == 2 ? 0xffffff: 0);
                DrawUtil.drawText(g, unitNames[GameData.secondTargetUnit] + "\u6740" + GameData.pairTable[2][0] + "\u540d", GameData.heroHealth -45, GameData.enemyCount -97+65+34,  0, cursorX == 3 ? 0xffffff: 0);
            }
            else
            {
                DrawUtil.drawText(g, "\u65e0", GameData.heroHealth -45, GameData.enemyCount -97+65,  0, 0);
                DrawUtil.drawText(g, "\u65e0", GameData.heroHealth -45, GameData.enemyCount -97+65+17,  0, 0);
                DrawUtil.drawText(g, "\u65e0", GameData.heroHealth -45, GameData.enemyCount -97+65+34,  0, 0);
            }

            // The row icons are drawn after the text for all three rows regardless of
            // missionState.
            for (int i = 0; i < 3; i++) {
                DrawUtil.drawRegion(g, gameUiImages[7],  GameData.heroHealth -88+18, GameData.enemyCount -97+65+3 + 17*i, 21, 10,  0, 10);
            }

            // The lower box shows the objective text for the title row, or progress for an
            // objective row.
            DrawUtil.fillBox(g, GameData.heroHealth -88+11, GameData.enemyCount -97+118,  154, 35, 0x19140e);
                    if (cursorX == 0) {
                        // wrap the objective text at 13 characters per line
                        if(missionStr[1].length()>13)
                        {
                            int k=missionStr[1].length()/13;
                            for(int i=0;i<k+1;i++)
                            {
                                if(i==k)
                                {
                                    DrawUtil.drawText(g, missionStr[1].substring(i*13,missionStr[1].length()), GameData.heroHealth,GameData.enemyCount -97+120+3+16* i, 2, 0xffffff);
                                }
                                else{
                                    DrawUtil.drawText(g, missionStr[1].substring(i*13,(i+1)*13), GameData.heroHealth, GameData.enemyCount -97+120+3+16* i, 2, 0xffffff);
                                }
                            }
                        }
                        else{
                             DrawUtil.drawText(g, missionStr[1], GameData.heroHealth , GameData.enemyCount -97+120+6, 2, 0xffffff);
                        }
                    } else {
                        // For objective rows the town name comes from vill_<townId>.txt, and the
                        // selected row shows its pairTable count as done / required.
                        DrawUtil.drawText(g, "\u6ee1\u8db3\u6240\u9009\u6761\u4ef6" , GameData.heroHealth,   GameData.enemyCount -97+120-1,  2,  0xffffff);
                        try{
                            DrawUtil.drawText(g,new String(host.loadBytes("/text/vill_"+GameData.townId+".txt"), "GB2312")+ "\u57ce\u653b\u51fb!" ,  GameData.heroHealth,   GameData.enemyCount -97+120+16,  2,  0xffffff);
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                        
                        if(cursorX==1)
                        {
                            DrawUtil.drawText(g, GameData.pairTable[0][1] + "/" + GameData.pairTable[0][0] + "\u88ab\u6740" , GameData.heroHealth,   GameData.enemyCount -97+120+32,  2,  0xff8a00);
                        }
                        else if(cursorX==2)
                        {
                            DrawUtil.drawText(g, GameData.pairTable[1][1] + "/" + GameData.pairTable[1][0] + "\u88ab\u6740" , GameData.heroHealth,   GameData.enemyCount -97+120+32,  2,  0xff8a00);
                        }
                        else if(cursorX==3)
                        {
                            DrawUtil.drawText(g, GameData.pairTable[2][1] + "/" + GameData.pairTable[2][0] + "\u88ab\u6740" , GameData.heroHealth,   GameData.enemyCount -97+120+32,  2,  0xff8a00);
                        }
                    }

                    // The reward box shows missionStr[2] and [3] for the title row; for an
                    // objective row it shows slotInfo[townId] coins, doubled for row 1.
                    DrawUtil.fillBox(g, GameData.heroHealth -88+11, GameData.enemyCount -97+118+50-13,  154, 52, 0x19140e);
                    if (cursorX == 0) {
                        DrawUtil.drawText(g, missionStr[2] , GameData.heroHealth,   GameData.enemyCount -97+118+50+4-10,  2,  0xffffff);
                        DrawUtil.drawText(g, missionStr[3] , GameData.heroHealth,   GameData.enemyCount -97+118+50+4+10,  2,  0xffffff);
                    } else {
                        DrawUtil.drawText(g, cursorX== 1 ? "\u91d1\u94b1 " + (GameData.slotInfo[GameData.townId] * 2) +"\u4e24" : "\u91d1\u94b1 " + GameData.slotInfo[GameData.townId] +"\u4e24" , GameData.heroHealth,   GameData.enemyCount -97+118+50+4,  2,  0xffffff);
                    }
            break;
        }

        case TAB_SYSTEM: {
            // System tab: mode 0 is a four-row list, and modes 1..4 are the pages the list opens,
            // in the same order as cursorX 0..3.
            DrawUtil.fillBox(g, GameData.heroHealth -88+5,  GameData.enemyCount -97+37,  166, 173, 0xddcdb9);

            switch (mode) {
            case 0:
                DrawUtil.fillBox(g, GameData.heroHealth -88+23, GameData.enemyCount -97+59+23*cursorX,   129, 22, 0x5f77d3);
                DrawUtil.drawText(g, "\u5b58\u50a8\u6e38\u620f" , GameData.heroHealth,  GameData.enemyCount -97+64,  2, cursorX == 0 ? 0xffffff: 0);
                DrawUtil.drawText(g, "\u73af\u5883\u8bbe\u7f6e" , GameData.heroHealth,  GameData.enemyCount -97+64+23*1,  2, cursorX == 1 ? 0xffffff: 0);
                DrawUtil.drawText(g, "\u6e38\u620f\u8bf4\u660e" , GameData.heroHealth,  GameData.enemyCount -97+64+23*2,  2, cursorX == 2 ? 0xffffff: 0);
                DrawUtil.drawText(g, "\u56de\u4e3b\u83dc\u5355" , GameData.heroHealth,  GameData.enemyCount -97+64+23*3,  2, cursorX == 3 ? 0xffffff: 0);
                break;
            // Mode 1 uses cursorY as its page state: 0 asks for confirmation, 1 is the blocked
            // message set when area is 5, 2 picks one of two slots with subCursor.
            case 1:
                DrawUtil.drawText(g, "\u5b58\u50a8\u6e38\u620f" , GameData.heroHealth,  GameData.enemyCount -97+42,  2, 0);
                g.setColor(0x947a59);
                g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+59, GameData.heroHealth -88+9+157, GameData.enemyCount -97+59);
                g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+58,  3, 3);
                g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+58,  3, 3);
                if (cursorY == 0) {
                    DrawUtil.drawText(g, "\u786e\u8ba4", GameData.heroHealth, GameData.enemyCount -97+64 -10+23, 2, 0);
                    DrawUtil.drawText(g, "\u5b58\u50a8\u6e38\u620f?", GameData.heroHealth, GameData.enemyCount -97+64 -10 + 46, 2, 0);
                    DrawUtil.fillBox(g, GameData.heroHealth -41-25+80*subCursor,   GameData.enemyCount -97+138 - 10, 52, 20, 0xa71b1e);
                    DrawUtil.drawText(g, "\u662f", GameData.heroHealth -40 , GameData.enemyCount -97+140 -10, 2, subCursor == 0 ? 0xffffff: 0);
                    DrawUtil.drawText(g, "\u5426", GameData.heroHealth +40 , GameData.enemyCount -97+140 -10, 2, subCursor == 1 ? 0xffffff: 0);
                }
                else if (cursorY == 1) {
                    DrawUtil.drawText(g, "\u6b64\u5730\u4e0d\u80fd", GameData.heroHealth, GameData.enemyCount -97+64 -10+23, 2, 0);
                    DrawUtil.drawText(g, "\u5b58\u50a8\u6e38\u620f.", GameData.heroHealth, GameData.enemyCount -97+64 -10 + 46, 2, 0);
                } else if(cursorY == 2){
                    DrawUtil.drawText(g, "\u9009\u62e9\u5b58\u50a8\u4f4d\u7f6e" , GameData.heroHealth, GameData.enemyCount -97+64 -10 + 46, 2, 0);
                    DrawUtil.fillBox(g, GameData.heroHealth -41-25+80*subCursor - 10,   GameData.enemyCount -97+138 - 10, 70, 20, 0xa71b1e);
                    DrawUtil.drawText(g, "\u5b58\u6863\u4e00" , GameData.heroHealth -40 , GameData.enemyCount -97+140 -10, 2, subCursor == 0 ? 0xffffff: 0);
                    DrawUtil.drawText(g, "\u5b58\u6863\u4e8c" , GameData.heroHealth +40 , GameData.enemyCount -97+140 -10, 2, subCursor == 1 ? 0xffffff: 0);
                }

                // The same footer glyph from host.images[0] closes each system page.
                DrawUtil.drawRegion(g,host.images[0],  GameData.heroHealth -26,   GameData.enemyCount -97+170, 59, 16, 40, 0);
            break;

            // Mode 2 shows three option rows: optionA as 0..3 bars or a text when 0, optionB as a
            // two-state text, optionC as a number 0..4; subCursor marks the active row.
            case 2:
                DrawUtil.drawText(g, "\u73af\u5883\u8bbe\u7f6e" , GameData.heroHealth,  GameData.enemyCount -97+42,  2, 0);
                g.setColor(0x947a59);
                g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+59, GameData.heroHealth -88+9+157, GameData.enemyCount -97+59);
                g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+58,  3, 3);
                g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+58,  3, 3);
                DrawUtil.drawText(g, "\u58f0\u97f3" , GameData.heroHealth-60,  GameData.enemyCount,  0, subCursor == 0 ? 0xa71b1e: 0);
                if (GameData.optionA == 0) DrawUtil.drawText(g, "OFF" , GameData.heroHealth+30,  GameData.enemyCount,  2, 0);
                else {
                    for (int i = 0; i < GameData.optionA; i++) {
                        g.setColor(0);
                        g.fillRect(GameData.heroHealth +10+12+6*i,  GameData.enemyCount +3, 4, 10);
                    }
                }
                DrawUtil.drawText(g, "\u9707\u52a8" , GameData.heroHealth-60,  GameData.enemyCount+25,  0, subCursor == 1 ? 0xa71b1e: 0);
                DrawUtil.drawText(g, GameData.optionB == 0 ? "OFF" : "ON" , GameData.heroHealth+30,  GameData.enemyCount+25,  2, 0);
                DrawUtil.drawText(g, "\u901f\u5ea6" , GameData.heroHealth-60,  GameData.enemyCount+50,  0, subCursor == 2 ? 0xa71b1e: 0);
                DrawUtil.drawText(g, "" + GameData.optionC , GameData.heroHealth+30,  GameData.enemyCount+50,  2, 0);

                // The two arrows beside the active row move 2 pixels outward on odd blink frames.
                DrawUtil.drawRegion(g,gameUiImages[5],  GameData.heroHealth -blinkCounter%2*2,   GameData.enemyCount +4+25*subCursor, 5, 9, 37, 43);
                DrawUtil.drawRegion(g,gameUiImages[5],  GameData.heroHealth +58+blinkCounter%2*2,   GameData.enemyCount +4+25*subCursor, 5, 9, 42, 43);
                DrawUtil.drawRegion(g, host.images[0],  GameData.heroHealth -26,   GameData.enemyCount -97+170, 59, 16, 40, 0);
            break;

            // Mode 3: cursorY 0 lists four help topics selected by subCursor; cursorY 1 shows the
            // loaded text through host.menu with a page counter.
            case 3:
                String[] explainList={"\u6e38\u620f\u8bf4\u660e", "\u952e\u76d8\u64cd\u4f5c", "\u6280\u80fd\u8bf4\u660e", "\u5236\u4f5c\u8bf4\u660e"};
                if (cursorY == 0) {
                    DrawUtil.drawText(g, "\u6e38\u620f\u8bf4\u660e" , GameData.heroHealth,  GameData.enemyCount -97+42,  2, 0);
                    g.setColor(0x947a59);
                    g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+59, GameData.heroHealth -88+9+157, GameData.enemyCount -97+59);
                    g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+58,  3, 3);
                    g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+58,  3, 3);

                    for (int i = 0; i < explainList.length; i++) {
                        DrawUtil.drawText(g, (i + 1) + ". " + explainList[i], GameData.heroHealth,  GameData.enemyCount -20+20*i, 2, subCursor == i ? 0xa8191f : 0);
                    }
                    DrawUtil.drawRegion(g,host.images[0],  GameData.heroHealth -26,   GameData.enemyCount -97+170, 59, 16, 40, 0);
                } else {
                    DrawUtil.drawText(g, explainList[subCursor] , GameData.heroHealth,  GameData.enemyCount -38-17-3,  2, 0xa8191f);
                    host.menu.drawText(g,  GameData.heroHealth -78,   GameData.enemyCount -38-17+30+2,  0);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -23,   GameData.enemyCount +102-23+15, 5, 9, 37, 43);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth +18,   GameData.enemyCount +102-23+15, 5, 9, 42, 43);
                    DrawUtil.drawText(g, (host.menu.pageIndex + 1) + "/" + host.menu.pageCount,  GameData.heroHealth ,  GameData.enemyCount +103-17-10+15, 2, 0);
                }
            break;

            // Mode 4 asks for confirmation before leaving to the main menu; subCursor 0 is the
            // confirming choice in handleKey.
            case 4:
                DrawUtil.drawText(g, "\u4e3b\u83dc\u5355" , GameData.heroHealth,  GameData.enemyCount -97+42,  2, 0);
                g.setColor(0x947a59);
                g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+59, GameData.heroHealth -88+9+157, GameData.enemyCount -97+59);
                g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+58,  3, 3);
                g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+58,  3, 3);
                DrawUtil.drawText(g, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355?" , GameData.heroHealth,  GameData.enemyCount -97+64 -10 + 18, 2, 0);
                DrawUtil.drawText(g, "\u6ca1\u6709\u50a8\u5b58\u7684\u6570\u636e" , GameData.heroHealth,  GameData.enemyCount -97+64 -10 + 36, 2, 0);
                DrawUtil.drawText(g, "\u5c06\u4f1a\u5220\u9664" , GameData.heroHealth,  GameData.enemyCount -97+64 -10 + 54, 2, 0);
                DrawUtil.fillBox(g, GameData.heroHealth -41-25+80*subCursor,   GameData.enemyCount -97-10+138, 52, 20, 0xa71b1e);
                DrawUtil.drawText(g, "\u662f", GameData.heroHealth -40 , GameData.enemyCount -97-10+140, 2, subCursor == 0 ? 0xffffff: 0);
                DrawUtil.drawText(g, "\u5426", GameData.heroHealth +40 , GameData.enemyCount -97-10+140, 2, subCursor == 1 ? 0xffffff: 0);
                DrawUtil.drawRegion(g, host.images[0],  GameData.heroHealth -26,   GameData.enemyCount -97+170, 59, 16, 40, 0);
            break;

            default:
            break;
            }
        break;
        }

        case TAB_DETAIL: {
            // The detail page draws the shared frame first; pendingTab then picks item or skill
            // content.
            DrawUtil.fillBox(g, GameData.heroHealth -88+5,  GameData.enemyCount -100+37,  166, 173, 0xddcdb9);
            g.setColor(0x947a59);
            g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+65, GameData.heroHealth -88+9+157, GameData.enemyCount -97+65);
            g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+64,  3, 3);
            g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+64,  3, 3);
            g.drawLine(GameData.heroHealth -88+9, GameData.enemyCount -97+172, GameData.heroHealth -88+9+157, GameData.enemyCount -97+172);
            g.fillRect(GameData.heroHealth -88+5,   GameData.enemyCount -97+171,  3, 3);
            g.fillRect(GameData.heroHealth -88+168, GameData.enemyCount -97+171,  3, 3);
            DrawUtil.fillBox(g, GameData.heroHealth -88+14-7, GameData.enemyCount -97+43, 16, 18, 0x947a59);

            // For items the row is found the same way the originating tab found it: from the
            // equipment list entry at cursorY + subCursor, or from grid cell cursorY*7 + cursorX.
            if(pendingTab==TAB_EQUIP || pendingTab==TAB_ITEMS)
            {
                int itemId=0;
                String countStr="";
                
                if(pendingTab==TAB_EQUIP){
                    byte[] itemSort = listItemIndices(cursorX, countItemsInRange(cursorX));
                    itemId=itemSort[cursorY+subCursor];
                }
                else if(pendingTab==TAB_ITEMS){
                    itemId=cursorY*7+cursorX;
                }
                DrawUtil.drawRegion(g, iconImages[GameData.priceTable[GameData.gridData[itemId][1]][8]/10],  GameData.heroHealth -88+6, GameData.enemyCount -97+43, 18, 18, GameData.priceTable[GameData.gridData[itemId][1]][8] % 10 * 18, 0);
                // Types 0..12 show a stack count and description text; types 5..9 use
                // item_d_<type>.txt wrapped, others item_<type>.txt.
                if(GameData.gridData[itemId][1] >=0 && GameData.gridData[itemId][1] <=12 ){
                    DrawUtil.drawText(g, "x " + GameData.gridData[itemId][0], GameData.heroHealth -88+13+18+3, GameData.enemyCount -97+47, 0, 0);
                    if(GameData.gridData[itemId][1] >=5 && GameData.gridData[itemId][1] <=9 ){
                        DrawUtil.drawText(g,  "(\u6536\u8d39\u9879\u76ee)",  GameData.heroHealth -88+20 , GameData.enemyCount -97+72, 0, 0xa71b1e);

                        try {
                            DrawUtil.drawWrapText(g, new String(host.loadBytes("/text/item_d_" + GameData.gridData[itemId][1] + ".txt"), "GB2312"),  GameData.heroHealth ,  GameData.enemyCount -97+75+17,  2,  0,14,18);
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                    }else{
                        try {
                            DrawUtil.drawText(g, new String(host.loadBytes("/text/item_" + GameData.gridData[itemId][1] + ".txt"), "GB2312"),  GameData.heroHealth ,  GameData.enemyCount -97+75+20,  2,  0);
                        } catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                    }
                }else{

                    // Other types are equipment: gridData[idx][3], when positive, is appended in
                    // parentheses to the name further down.
                    if (GameData.gridData[itemId][3] > 0) {
                        countStr = "(" + GameData.gridData[itemId][3] + ")";
                    }

                    String attrStr = "";
                    int total = 0;
                    int col = 0;
                    int row = 0;

                    // base stats plus the item's own bonuses, two per row
                    for (int i = 1; i < 7; i++) {
                        // Stat i (1..6) is shown when the base priceTable[type][i] or the item's
                        // own gridData[idx][3+i] is positive, and its value is their sum; base 5
                        // with bonus 2 shows 7.
                        if (GameData.priceTable[GameData.gridData[itemId][1]][i] > 0 ||
                                GameData.gridData[itemId][3+i] > 0) {
                            total = GameData.priceTable[GameData.gridData[itemId][1]][i] + GameData.gridData[itemId][3+i];
                            switch (i) {
                                case 1:
                                    attrStr = "\u653b\u51fb+";
                                    break;

                                case 2:
                                    attrStr = "\u547d\u4e2d+";
                                    break;

                                case 3:
                                    attrStr = "\u81f4\u547d+";
                                    break;

                                case 4:
                                    attrStr = "\u9632\u5fa1+";
                                    break;

                                case 5:
                                    attrStr = "\u4f53\u529b+";
                                    break;

                                case 6:
                                    attrStr = "\u884c\u52a8+";
                                    break;
                            }
                            DrawUtil.drawText(g,  attrStr + total, GameData.heroHealth -88+17+8+col*70, GameData.enemyCount -97+71+row*20,   0, 0);
                            // Stats fill two columns, 70 pixels apart, before moving 20 pixels
                            // down; with only stats 1, 3 and 4 present they land at column/row
                            // (0,0), (1,0), (0,1).
                            col++;
                            if (col > 1) {
                                col = 0;
                                row++;
                            }
                        }
                    }
                }

                // A level badge is drawn only when the type's level requirement is not 0.
                if (GameData.priceTable[GameData.gridData[itemId][1]][0] != 0) {
                    DrawUtil.fillBox(g, GameData.heroHealth -88+36, GameData.enemyCount -97+47, 23, 7, 0x19140d);
                    DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+36+3, GameData.enemyCount -97+48, 7, 5, 42, 37);
                    DrawUtil.drawDigit(g, numImages[3], GameData.priceTable[GameData.gridData[itemId][1]][0], GameData.heroHealth -88+36+19, GameData.enemyCount -97+48, 3, 5, 0, 1);
                }
                try {
                    DrawUtil.drawText(g, new String(host.loadBytes("/text/it_name_" + GameData.gridData[itemId][1] + ".txt"), "GB2312") + countStr, GameData.heroHealth -88+36+30, GameData.enemyCount -97+47-3, 0, 0);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

                // Footer hints follow the actions key 42 takes in handleKey: types 4..8 get one
                // glyph, 9..12 none, other types a glyph chosen by the equipped flag.
                if (GameData.gridData[itemId][1] >= 4 && GameData.gridData[itemId][1] <= 8) {
                    DrawUtil.fillBox(g, GameData.heroHealth -88+10, GameData.enemyCount -97+175, 32, 14, 0x19140d);
                    DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+12, GameData.enemyCount -97+177, 10, 9, 46, 27);
                    DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+12+12, GameData.enemyCount -97+177, 15, 9, 49, 54);
                } else if (GameData.gridData[itemId][1] < 9 || GameData.gridData[itemId][1] > 12) {
                    DrawUtil.fillBox(g, GameData.heroHealth -88+10, GameData.enemyCount -97+175, 32, 14, 0x19140d);
                    DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+12, GameData.enemyCount -97+177, 10, 9, 46, 27);
                    if (GameData.gridData[itemId][2] == 0) {
                        DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+12+12, GameData.enemyCount -97+177, 16, 9, 49, 36);
                    } else {
                        DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -88+12+12, GameData.enemyCount -97+177+1, 16, 7, 50, 0);
                    }
                }
                DrawUtil.fillBox(g, GameData.heroHealth -10, GameData.enemyCount -97+175, 21, 13, 0x19140d);
                DrawUtil.drawRegion(g, gameUiImages[5], GameData.heroHealth -8, GameData.enemyCount -97+176, 17, 11, 19, 22);

                // Mode 4 is the detail page's error box: choice 1 and 2 are equipItem codes and 3
                // is set when useItem failed from this page.
                if (mode == 4) {
                    DrawUtil.fillBox(g, GameData.heroHealth -60,  GameData.enemyCount -32, 120, 64, 0x19140d);
                    DrawUtil.fillBox(g, GameData.heroHealth -58,  GameData.enemyCount -30, 116, 60, 0x947a59);
                    DrawUtil.fillBox(g, GameData.heroHealth -56,  GameData.enemyCount -23, 112, 51, 0xddcdb9);
                    if (choice == 1) {
                        DrawUtil.drawText(g, "\u7b49\u7ea7\u4e0d\u8db3", GameData.heroHealth, GameData.enemyCount -15, 2, 0);
                    } else if (choice == 2) {
                        DrawUtil.drawText(g, "\u7a7a\u95f4\u4e0d\u8db3", GameData.heroHealth, GameData.enemyCount -15, 2, 0);
                    } else if (choice == 3) {
                        DrawUtil.drawText(g, "\u6b64\u5730\u4e0d\u80fd\u4f7f\u7528", GameData.heroHealth, GameData.enemyCount -24, 2, 0);
                        DrawUtil.drawText(g, "\u8be5\u9879\u76ee.", GameData.heroHealth, GameData.enemyCount -4, 2, 0);
                    }
                    DrawUtil.fillBox(g, GameData.heroHealth -10, GameData.enemyCount +14,  21, 13, 0x19140d);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -8,   GameData.enemyCount +15, 17, 11, 19, 22);
                }
            } else if (pendingTab == TAB_SKILLS) {
                // The skill icon is cut the same way as on the skills tab, so row 2 maps cursorX
                // 0..2 and 3..5 onto the sheet's two rows.
                if (cursorY == 2) {
                    DrawUtil.drawRegion(g, skillImages[1], GameData.heroHealth -88+13-7,   GameData.enemyCount -97+43,  20, 20, cursorX < 3 ? cursorX*20 : (cursorX-3)*20, cursorX < 3 ? 0 : 20);
                } else {
                    DrawUtil.drawRegion(g, skillImages[0], GameData.heroHealth -88+13-7,   GameData.enemyCount -97+43,  20, 20, 20*cursorX, 20*cursorY);
                }
                try {
                    DrawUtil.drawText(g, new String(host.loadBytes("/text/skill_" + (cursorY*5+cursorX) + ".txt"), "GB2312"),  GameData.heroHealth -88+39-10,   GameData.enemyCount -97+43+4,  0,  0);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

                try {
                    // Two description lines come from sk_<index>_0.txt and sk_<index>_1.txt.
                    DrawUtil.drawText(g, new String(host.loadBytes("/text/sk_" + (cursorY*5+cursorX) + "_0.txt"), "GB2312"),  GameData.heroHealth ,  GameData.enemyCount -97+70,   2,  0);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

                try {
                    DrawUtil.drawText(g, new String(host.loadBytes("/text/sk_" + (cursorY*5+cursorX) + "_1.txt"), "GB2312"),  GameData.heroHealth ,  GameData.enemyCount -97+70+20,   2,  0);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                DrawUtil.fillBox(g, GameData.heroHealth -88+135, GameData.enemyCount -97+40-4,   34, 9, 0x271d1e);

                DrawUtil.drawRegion(g,gameUiImages[5],  GameData.heroHealth -88+138, GameData.enemyCount -97+41-4, 18, 7, 23, 14);
                DrawUtil.drawDigit(g,numImages[3],  GameData.skillPoints, GameData.heroHealth -88+166,   GameData.enemyCount -97+41+1-4, 3, 5, 0, 1);

                // statLabels, statScale and statSuffix are parallel arrays indexed by skill index
                // 0..15, the same index used for inventory and skillMaxLevel.
                String[] statLabels={"\u653b\u51fb", "\u653b\u51fb\u529b", "\u57fa\u672c\u653b\u51fb+1", "\u57fa\u672c\u653b\u51fb+1", "\u5954\u8dd1\u65f6\u653b\u51fb",
                        "\u547d\u4e2d\u7387", "\u81f4\u547d\u7387", "\u9632\u5fa1\u7387+", "\u56de\u590d\u91cf+", "\u56de\u590d\u91cf+", "\u653b\u51fb\u529b",
                        "\u4f11\u514b\u65f6\u95f4+", "\u653b\u51fb\u529b", "\u653b\u51fb\u529b", "\u653b\u51fb\u529b", "\u653b\u51fb\u529b"};
                byte[] statScale={2,  2,  0, 0, 0, 3, 2, 3, 2,  1,    3,  15,  3,   3,   3,  3};
                String[] statSuffix={"%","%", "", "", "", "% ", "% ", " ", " ", " ", "% ", "", "% ", "% ", "% ", "% "};
                DrawUtil.fillBox(g, GameData.heroHealth -88+17,   GameData.enemyCount -97+115,   18, 7, 0x19140d);
                DrawUtil.drawRegion(g,gameUiImages[5],  GameData.heroHealth -88+20, GameData.enemyCount -97+116,  7, 5, 42, 37);
                // The current level is drawn from inventory, then the effect line as level *
                // statScale followed by the suffix; skill 11 at level 2 reads 2 * 15 = 30.
                DrawUtil.drawDigit(g,numImages[3],  GameData.inventory[cursorY*5+cursorX], GameData.heroHealth -88+30,   GameData.enemyCount -97+116,  3, 5, 1, 1);
                // Skills 2, 3 and 4 show only their label, or a separate text when their level is
                // 0, with no number.
                if(cursorY*5+cursorX == 2||cursorY*5+cursorX == 3||cursorY*5+cursorX == 4){
                    if( GameData.inventory[cursorY*5+cursorX]==0){
                        DrawUtil.drawText(g,  "\u65e0\u9644\u52a0\u653b\u51fb",  GameData.heroHealth -88+44 , GameData.enemyCount -97+112,   0, 0);
                    }else{
                        DrawUtil.drawText(g,  statLabels[cursorY*5+cursorX], GameData.heroHealth -88+44,   GameData.enemyCount -97+112,   0, 0);
                    }
                }
                else{
                    DrawUtil.drawText(g, statLabels[cursorY*5+cursorX] + GameData.inventory[cursorY*5+cursorX] * statScale[cursorY*5+cursorX] + statSuffix[cursorY*5+cursorX], GameData.heroHealth -88+44, GameData.enemyCount -97+112,   0, 0);
                }

                // preview of the next level
                if ( GameData.inventory[cursorY*5+cursorX] < skillMaxLevel[cursorY*5+cursorX]) {
                    // The next-level preview appears only while the level is below skillMaxLevel,
                    // showing level + 1 and its scaled value in a muted colour.
                    DrawUtil.drawRegion(g,gameUiImages[5],  GameData.heroHealth -88+83, GameData.enemyCount -97+136,  11, 6, 31, 37);
                    DrawUtil.fillBox(g, GameData.heroHealth -88+17,   GameData.enemyCount -97+81+57+18,  18, 7, 0xa68f73);
                    DrawUtil.drawRegion(g,gameUiImages[5],  GameData.heroHealth -88+20, GameData.enemyCount -97+82+57+18,  7, 5, 42, 37);
                    DrawUtil.drawDigit(g,numImages[3],  GameData.inventory[cursorY*5+cursorX] +1, GameData.heroHealth -88+30,   GameData.enemyCount -97+82+57+18, 3, 5, 1, 1);
                    if(cursorY*5+cursorX == 2||cursorY*5+cursorX == 3||cursorY*5+cursorX == 4){
                        DrawUtil.drawText(g,  statLabels[cursorY*5+cursorX], GameData.heroHealth -88+44,   GameData.enemyCount -97+71+57+18+7,   0, 0);
                    } else{
                    DrawUtil.drawText(g, statLabels[cursorY*5+cursorX] + (GameData.inventory[cursorY*5+cursorX]+1) * statScale[cursorY*5+cursorX] + statSuffix[cursorY*5+cursorX], GameData.heroHealth -88+44, GameData.enemyCount -97+71+57+18+7,   0, 0xa68f73);
                    }
                }
                DrawUtil.fillBox(g, GameData.heroHealth -36, GameData.enemyCount -97+177,  21, 13, 0x19140d);
                DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -34,   GameData.enemyCount -97+178, 17, 11, 19, 22);
                DrawUtil.drawText(g, "\u6280\u80fd\u5f3a\u5316" ,  GameData.heroHealth -34+23, GameData.enemyCount -97+175, 0, 0);

                // Modes 1..3 are results of an upgrade attempt from handleKey: 1 success, 2 no
                // skill points, 3 already at the highest level; each line is drawn at its own
                // height and unused lines are empty.
                if (mode != 0) {
                    String str1 = ""; String str2 = ""; String str3 = "";
                    if(mode==1){
                        str1 = "\u5b8c\u6210" ; str2 = "\u6280\u80fd\u5f3a\u5316.";
                    }
                    else if(mode==2){
                        str3 = "\u79ef\u5206\u4e0d\u8db3" ; str2 = ""; str1 = "";
                    }
                    else if(mode==3){
                        str1 = "\u73b0\u5728\u7684\u6280\u80fd\u662f"; str2 = "\u6700\u9ad8\u7b49\u7ea7.";
                    }

                    DrawUtil.fillBox(g, GameData.heroHealth -60,  GameData.enemyCount -42,  120, 74, 0x19140d);
                    DrawUtil.fillBox(g, GameData.heroHealth -58,  GameData.enemyCount -40,  116, 70, 0x947a59);
                    DrawUtil.fillBox(g, GameData.heroHealth -56,  GameData.enemyCount -33,  112, 61, 0xddcdb9);

                    DrawUtil.drawText(g, str1 , GameData.heroHealth,   GameData.enemyCount -30,  2,  0);
                    DrawUtil.drawText(g, str2 , GameData.heroHealth,    GameData.enemyCount -7,  2,  0);
                    DrawUtil.drawText(g, str3 , GameData.heroHealth,    GameData.enemyCount -16,  2,  0);
                    DrawUtil.fillBox(g, GameData.heroHealth -10, GameData.enemyCount +14,  21, 13, 0x19140d);
                    DrawUtil.drawRegion(g, gameUiImages[5],  GameData.heroHealth -8,   GameData.enemyCount +15, 17, 11, 19, 22);
                }
            }
            break;
        }

        default:
        break;
        }
    }
    
    // ── Key handling ──────────────────────────────────────────────────────────

    void handleKey(int keyCode) {
        // -6 is folded into -5 so both keys run the same confirm branch in every tab.
        if (keyCode == -6) keyCode = -5;

        // Every tab branch follows the same pattern: confirm goes one level deeper, -7 one level
        // back (closing the menu from mode 0), and in mode 0 the horizontal keys or keys 49/51
        // move to the neighbouring tab with wrap-around.
        switch (tab) {
        case TAB_EQUIP:
            if (keyCode == -5) {
                keyHandled = false;

                // Confirm walks mode 0 to 1 to 2 to 3; entering the list (mode 2) or its popup
                // (mode 3) needs at least one item in the category, otherwise only
                // host.music.update() is called.
                if (mode == 0) mode = 1;
                else if (mode == 1) {
                    if (countItemsInRange(cursorX) > 0) mode = 2;
                    else host.music.update();
                } else if (mode == 2) {
                    if (countItemsInRange(cursorX) > 0) mode = 3;
                    else host.music.update();
                } else if (mode == 3) {
                    // choice 0 passes the highlighted entry to equipItem with slot cursorX, which
                    // toggles it: equips an unequipped item or removes an equipped one.
                    if (choice == 0) {
                        byte[] itemSort = listItemIndices(cursorX, countItemsInRange(cursorX));
                        byte err = equipItem(cursorX, itemSort[cursorY + subCursor]);

                        // On success the list resets to the top and focus returns to the slot row;
                        // on failure the error code goes into choice for the mode 4 message.
                        if (err == 0) { subCursor = 0; cursorY = 0; mode = 1; }
                        else { host.music.update(); choice = err; mode = 4; }
                    } else if (choice == 1) { choice = 0; pendingTab = TAB_EQUIP; tab = TAB_DETAIL; }
                } else if (mode == 4) { choice = 0; mode = 2; }
            } else if (keyCode == -3) {
                // Moving left from the strip wraps to the system tab; in mode 1 the slot wraps 0
                // to 5; in mode 2 moving above the first visible cell scrolls the list back by one
                // instead.
                keyHandled = false;

                if (mode == 0) { cursorTab = TAB_SYSTEM; tab = TAB_SYSTEM; }
                else if (mode == 1) { cursorX--; if (cursorX < 0) cursorX = 5; }
                else if (mode == 2) {
                    // Scrolling stops at subCursor 0 while cursorY stays pinned at 0.
                    if (--cursorY < 0) { cursorY = 0; if (subCursor > 0) subCursor--; }
                }
            } else if (keyCode == -4) {
                // Moving right from the strip goes to the items tab; in mode 1 the slot wraps 5 to
                // 0.
                keyHandled = false;

                if (mode == 0) { cursorTab = TAB_ITEMS; tab = TAB_ITEMS; }
                else if (mode == 1) { cursorX++; if (cursorX > 5) cursorX = 0; }
                else if (mode == 2 && cursorY + 1 < countItemsInRange(cursorX)) {
                    // Only entries below the count can be reached; past the seventh visible cell
                    // cursorY stays at 6 and subCursor grows, capped at count - 1 - 6 so the last
                    // entry lands in the last cell (10 items cap it at 3).
                    cursorY++;
                    if (cursorY > 6) {
                        cursorY = 6;
                        int count = countItemsInRange(cursorX);
                        if (count > 7) {
                            subCursor++;
                            if (subCursor > count - 1 - cursorY) subCursor = count - 1 - cursorY;
                        }
                    }
                }
            } else if (keyCode == -2) {
                // Down mirrors confirm for modes 0 and 1, and flips the two popup rows in mode 3.
                keyHandled = false;

                if (mode == 0) mode = 1;
                else if (mode == 1) {
                    if (countItemsInRange(cursorX) > 0) mode = 2;
                    else host.music.update();
                } else if (mode == 3) choice = choice == 0 ? 1 : 0;
            } else if (keyCode == -1) {
                // Up backs out of the slot row or the list, clearing the list position, and also
                // flips the popup rows in mode 3.
                keyHandled = false;

                if (mode == 1) { mode = 0; cursorX = 0; }
                else if (mode == 2) { mode = 1; subCursor = 0; cursorY = 0; }
                else if (mode == 3) choice = choice == 0 ? 1 : 0;
            } else if (keyCode == -7) {
                // From mode 0 -7 closes the menu by resetting the owning screen's static mode and
                // restarting its music; in a town the track depends on whether area is 0 or 6.
                if (mode == 0) {
                    cursorX = 0;
                    if(openedFrom==0)
                    {
                        host.music.playTrack("worldmap", true);
                        VillageScreen.mode=0;
                    }
                    else if(openedFrom==1)
                    {
                        if(GameData.area!=0&&GameData.area!=6){
                        host.music.playTrack("worldmap", true);
                        }else{
                        host.music.playTrack("town_back0", true);
                        }
                        TownScreen.mode = 0;
                    }
                    
                    // Deeper modes step back one level at a time, clearing the cursor fields that
                    // belonged to the level left.
                    blinkCounter = 0;
                } else if (mode == 1) {
                    mode = 0;
                    cursorX = 0;
                } else if (mode == 2) {
                    mode = 1;
                    subCursor = 0;
                    cursorY = 0;
                } else if (mode == 3) {
                   mode = 2;
                }
            } else if (keyCode == 48) {
                keyHandled = false;
                // switching characters needs the other character's weapon equipped
                if ((GameData.heroType == 0 && GameData.itemSlots[1] != 126)
                        || (GameData.heroType == 1 && GameData.itemSlots[0] != 126)) {
                    // Only the flag is set here; the switch itself happens in the next update.
                    useSkillPending = true;
                } else host.music.playTrack("fail", false);
            } else if (keyCode == 49) {
                keyHandled = false;

                // Key 49 jumps one tab left and key 51 one tab right, both resetting every cursor
                // field and mode so the new tab starts at its strip.
                host.music.playTrack("win_move", false);
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_SYSTEM;
                tab = TAB_SYSTEM;
            } else if (keyCode == 51) {
                keyHandled = false;

                host.music.playTrack("win_move", false);
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_ITEMS;
                tab = TAB_ITEMS;
            }
        break;

        case TAB_ITEMS:
            // Item tab confirm: mode 0 enters the grid, mode 1 opens the action menu unless the
            // cell's stack is empty.
            if (keyCode == -5) {
                keyHandled = false;

                if (mode == 0) mode = 1;
                else if (mode == 1) {
                    if (GameData.gridData[cursorY*7+cursorX][0] == 0) host.music.update();
                    else mode = 2;
                } else if (mode == 2) {
                    // Row 0 uses types 0..8 through useItem (mode 5 on failure) and opens the
                    // detail page for all other types.
                    if (subCursor == 0) {
                        if ( GameData.gridData[cursorY*7+cursorX][1] >= 0 &&  GameData.gridData[cursorY*7+cursorX][1] <= 8) {
                            // A successful use may shift the grid because removeItem deletes
                            // emptied rows, so the cursor cell can then show the next item.
                            if (useItem(cursorY*7+cursorX)) mode = 1;
                            else { mode = 5; host.music.update(); }
                        } else {
                            subCursor = 0;
                            pendingTab = TAB_ITEMS;
                            tab = TAB_DETAIL;
                        }
                    } else if (subCursor == 1) {
                        // Row 1 depends on type: 4..8 open the detail page, 9..12 start the
                        // discard confirmation, and others go to equipItem(99, ...), which infers
                        // the slot from the type.
                        if ( GameData.gridData[cursorY*7+cursorX][1] >= 4 &&  GameData.gridData[cursorY*7+cursorX][1] <= 8) {
                            subCursor = 0;
                            pendingTab = TAB_ITEMS;
                            tab = TAB_DETAIL;
                        }
                        else if ( GameData.gridData[cursorY*7+cursorX][1] >= 9 &&  GameData.gridData[cursorY*7+cursorX][1] <= 12) {
                            // Discard is two-step: the first confirm opens the dialog with choice
                            // 0; a second confirm with choice 1 removes the whole stack without
                            // refund if it is not equipped, or shows mode 4 if it is; the dialog
                            // closes either way.
                            if (confirmDialog) {
                                if (choice == 1) {
                                    subCursor = 0;
                                    if ( GameData.gridData[cursorY*7+cursorX][2] == 0) { removeItem(cursorY*7+cursorX,  GameData.gridData[cursorY*7+cursorX][0], false); mode = 1; }
                                    else mode = 4;
                                }
                                confirmDialog = false;
                            } else { confirmDialog = true; choice = 0; }
                        } else {
                            // An equip error is shown as mode 3 with the code in choice.
                            byte err = equipItem(99, cursorY*7+cursorX);
                            subCursor = 0;
                            if (err == 0) mode = 1;
                            else { host.music.update(); choice = err; mode = 3; }
                        }
                    } else if (subCursor == 2) {
                            // Row 2 runs the same two-step discard for types that have three rows.
                            if (confirmDialog) {

                                if (choice == 1) {
                                    subCursor = 0;
                                    if ( GameData.gridData[cursorY*7+cursorX][2] == 0){
                                        removeItem(cursorY*7+cursorX,  GameData.gridData[cursorY*7+cursorX][0], false);
                                        mode = 1;
                                    }else{
                                        mode = 4;
                                    }
                                }
                                confirmDialog = false;
                            } else { confirmDialog = true; choice = 0; }
                    }
                } else if (mode == 3) { choice = 0; mode = 1; }
                else if (mode == 4 || mode == 5) mode = 1;
            } else if (keyCode == -3) {
                keyHandled = false;
                // While the dialog is open, left and right only toggle choice; the cursor cannot
                // move because mode is 2 at that point.
                if(confirmDialog)choice = choice == 0 ? 1 : 0;
                if(mode == 0){
                cursorTab = TAB_EQUIP;
                tab = TAB_EQUIP;
                }
                else if (mode == 1) {
                    // Moving left past column 0 goes to column 6 of the previous row, and from the
                    // first cell to the last (6, 3).
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 6; cursorY--;
                        if (cursorY < 0) cursorY = 3;
                    }
                }
            } else if (keyCode == -4) {
                keyHandled = false;
                if(confirmDialog)choice = choice == 0 ? 1 : 0;
                if(mode == 0){
                cursorTab = TAB_SKILLS;
                tab = TAB_SKILLS;
                }
                else if (mode == 1) {
                    cursorX++;
                    if (cursorX > 6) { cursorX = 0; cursorY++;
                        if (cursorY > 3) cursorY = 0; }
                }
            } else if (keyCode == -2) {
                // Vertical keys are ignored while the discard dialog is open.
                if(!confirmDialog){
                keyHandled = false;
                if(mode == 0)mode = 1;
                else if (mode == 1) {
                    cursorY++;
                    if (cursorY >3) cursorY = 3;
                }
                else if (mode == 2) {
                    // The action menu cycles over two rows for types 9..12 and three rows for all
                    // other types.
                    subCursor++;
                        if( GameData.gridData[cursorY*7+cursorX][1] >= 9 &&  GameData.gridData[cursorY*7+cursorX][1] <= 12) {
                        if (subCursor > 1) subCursor = 0;
                        } else {
                            if (subCursor > 2) subCursor = 0;
                        }
                    }
                }
            } else if (keyCode == -1) {
                if(!confirmDialog)
                {
                    keyHandled = false;
                    if(mode == 1)
                    {
                        // Moving up from row 0 returns focus to the tab strip and resets the
                        // cursor to the first cell.
                        if (--cursorY < 0) {
                        mode=0; cursorY = 0; cursorX = 0;
                        }
                    }else if (mode == 2) {
                        subCursor--;
                        if( GameData.gridData[cursorY*7+cursorX][1] >= 9 &&  GameData.gridData[cursorY*7+cursorX][1] <= 12) {
                            if (subCursor < 0) subCursor = 1;
                        } else {
                            if (subCursor < 0) subCursor = 2;
                        }
                    }
                }
            } else if (keyCode == -7) {
                // -7 closes the discard dialog and, in the same press, steps back out of the
                // action menu, since mode is still 2 then.
                if(confirmDialog)confirmDialog=false;
                if(mode == 0)
                {
                    if(openedFrom==0)
                    {
                        host.music.playTrack("worldmap", true);
                        VillageScreen.mode=0;
                    }
                    else if(openedFrom==1)
                    {
                        if(GameData.area!=0&&GameData.area!=6){
                        host.music.playTrack("worldmap", true);
                        }else{
                        host.music.playTrack("town_back0", true);
                        }
                        TownScreen.mode = 0;
                    }
                    blinkCounter = 0;
                }
                else if (mode == 1) {
                    mode = 0;
                    cursorY = 0;
                    cursorX = 0;
                } else if (mode == 2) {
                    subCursor = 0;
                    mode = 1;
                } else if (mode == 3) {
                    choice = 0;
                    mode = 1;
                } else if (mode == 4 || mode == 5) mode = 1;
            } else if (keyCode == 42) {
                keyHandled = false;
                // Key 42, the value of Canvas.KEY_STAR, asks the host to sort the items, but only
                // while focus is in the grid.
                if (mode == 1) host.sortItems();
            } else if (keyCode == 49) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_EQUIP;
                tab = TAB_EQUIP;
            } else if (keyCode == 51) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_SKILLS;
                tab = TAB_SKILLS;
            }
            break;

        case TAB_SKILLS:
            if (keyCode == -5) {
                keyHandled = false;

                // Confirming a skill opens the detail page with mode reset to 0, which the detail
                // page treats as ready to upgrade.
                if (mode == 0) mode = 1;
                else if (mode == 1) {
                    mode = 0;
                    pendingTab = TAB_SKILLS;
                    tab = TAB_DETAIL;
                }
            } else if (keyCode == -3) {
                keyHandled = false;

                if (mode == 0) { cursorTab = TAB_ITEMS; tab = TAB_ITEMS; }
                else if (mode == 1) {
                    // Left wraps to the last column of the row: 5 on row 2, which has six skills,
                    // and 4 on rows 0 and 1.
                    if (--cursorX < 0) {
                        if(cursorY == 2)cursorX = 5;else
                        cursorX = 4;
                    }
                }
            } else if (keyCode == -4) {
                keyHandled = false;

                if (mode == 0) { cursorTab = TAB_QUEST; tab = TAB_QUEST; }
                else if (mode == 1) {
                    cursorX++;
                    if((cursorY == 2&&cursorX > 5)||(cursorY != 2&&cursorX > 4))
                        cursorX = 0;
                }
            } else if (keyCode == -2) {
                keyHandled = false;

                if (mode == 0) mode = 1;
                else if (mode == 1) {
                  // Down stops at row 2; cursorX is kept, which always fits because rows 0 and 1
                  // have fewer columns.
                  cursorY++;
                  if(cursorY>2)cursorY=2;
                }
            } else if (keyCode == -1) {
                keyHandled = false;

                if (mode == 1) {
                  cursorY--;
                  // Moving up from row 2 at column 5 clamps cursorX to 4 because the upper rows
                  // have only five skills; moving above row 0 returns to the strip.
                  if(cursorY==1&&cursorX==5)
                  {
                      cursorX=4;
                  }
                  else if(cursorY<0)
                  {
                      cursorY=0;cursorX=0;mode=0;
                  }

                }
            } else if (keyCode == -7) {
                if (mode == 0) {
                    if(openedFrom==0)
                    {
                        host.music.playTrack("worldmap", true);
                        VillageScreen.mode=0;
                    }
                    else if(openedFrom==1)
                    {
                        if(GameData.area!=0&&GameData.area!=6){
                        host.music.playTrack("worldmap", true);
                        }else{
                        host.music.playTrack("town_back0", true);
                        }
                        TownScreen.mode = 0;
                    }
                    blinkCounter = 0;
                } else if (mode == 1) {
                    cursorY = 0;
                    cursorX = 0;
                    mode = 0;
                }
            } else if (keyCode == 49) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_ITEMS;
                tab = TAB_ITEMS;
            } else if (keyCode == 51) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_QUEST;
                tab = TAB_QUEST;
            }
            break;

        case TAB_QUEST:
            if (keyCode == -5) {
                keyHandled = false;

                // Quest tab: confirm only gives focus to the rows; left and right switch tabs only
                // while the strip has focus.
                if (mode == 0) mode = 1;
            } else if (keyCode == -3) {
                if (mode == 0) {
                    keyHandled = false;

                    cursorTab = TAB_SKILLS;
                    tab = TAB_SKILLS;
                }
            } else if (keyCode == -4) {
                if (mode == 0) {
                    keyHandled = false;

                    cursorTab = TAB_SYSTEM;
                    tab = TAB_SYSTEM;
                }
            } else if (keyCode == -2) {
                keyHandled = false;

                if (mode == 0) mode = 1;
                else if (mode == 1) {
                    // Rows below the title are reachable only while missionState is 1, matching
                    // when objectives are drawn; cursorX stops at 3.
                    if(GameData.missionState==1){
                        cursorX++;
                        if (cursorX > 3) cursorX = 3;
                    }
                }
            } else if (keyCode == -1) {
                keyHandled = false;

                if (mode == 1) {
                    // Up from the title row returns to the strip.
                    if (cursorX == 0) mode = 0;
                    else {
                        cursorX--;
                        if (cursorX < 0) cursorX = 0;
                    }
                }
            } else if (keyCode == -7) {
                if (mode == 0) {
                    if(openedFrom==0)
                    {
                        host.music.playTrack("worldmap", true);
                        VillageScreen.mode=0;
                    }
                    else if(openedFrom==1)
                    {
                        if(GameData.area!=0&&GameData.area!=6){
                        host.music.playTrack("worldmap", true);
                        }else{
                        host.music.playTrack("town_back0", true);
                        }
                        TownScreen.mode = 0;
                    }
                    blinkCounter = 0;
                } else if (mode == 1) {
                    cursorX = 0;
                    mode = 0;
                }
            } else if (keyCode == 49) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_SKILLS;
                tab = TAB_SKILLS;
            } else if (keyCode == 51) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_SYSTEM;
                tab = TAB_SYSTEM;
            }
            break;

        case TAB_SYSTEM:
            if (keyCode == -5) {
                keyHandled = false;

                switch (mode) {
                case 0:
                    // Confirm on the list opens the page for cursorX; in area 5 the save page
                    // opens straight at its blocked message.
                    if(cursorX==0){
                        mode=1;
                        if(GameData.area==5)
                        {
                            cursorY=1;
                        }
                    }
                    else if(cursorX==1){
                        mode=2;
                    }
                    else if(cursorX==2){
                        mode=3;
                    }
                    else if(cursorX==3){
                        mode=4;
                    }
                    break;
                case 1:
                    // On the confirmation page subCursor 0 moves on to slot selection with the
                    // first slot preselected, and subCursor 1 returns to the list.
                    if(cursorY==0)
                    {
                        if(subCursor==0)
                        {
                            cursorY=2;
                        }
                        else{
                            subCursor=0;mode=0;
                        }
                    }
                    else if(cursorY==1)
                    {
                        cursorY=0;
                        mode=0;
                    }
                    else if(cursorY==2)
                    {
                        // Choosing a slot sets host.resourceId to 0 or 1 and calls
                        // host.clearAudio(), then resets every cursor field and closes the menu
                        // the same way -7 does.
                        if(subCursor==0)
                        {
                            host.resourceId = 0;
                            host.clearAudio();
                        }
                        else if(subCursor==1)
                        {
                            host.resourceId = 1;
                            host.clearAudio();
                        }

                        choice=0;
                        subCursor = 0;
                        cursorY = 0;
                        cursorX = 0;
                        mode=0;
                        if(openedFrom==0)
                        {
                            host.music.playTrack("worldmap", true);
                            VillageScreen.mode=0;
                        }
                        else if(openedFrom==1)
                        {
                            if(GameData.area!=0&&GameData.area!=6){
                            host.music.playTrack("worldmap", true);
                            }else{
                            host.music.playTrack("town_back0", true);
                            }
                            TownScreen.mode = 0;
                        }

                    }
                    break;
                case 2:
                    // Confirm on the options page steps the active row forward like the right key:
                    // optionA wraps 3 to 0, optionC 4 to 0, and optionB toggles, calling
                    // host.music.update() when turned on.
                    if(subCursor==0)
                    {
                        GameData.optionA++;
                        if(GameData.optionA>3)GameData.optionA=0;
                    }
                    else if(subCursor==1)
                    {
                        if(GameData.optionB==0)
                        {
                            GameData.optionB=1;
                            host.music.update();
                        }
                        else
                        {
                            GameData.optionB=0;
                        }
                    }
                    else if(subCursor==2)
                    {
                        GameData.optionC++;
                        if(GameData.optionC>4)GameData.optionC=0;
                    }
                    break;
                case 3:
                    if(cursorY==0)
                    {
                        if(subCursor==0)
                        {
                            // Each help topic loads explain_<subCursor+1>.txt into host.menu with
                            // the same parameters, then switches to the page view (cursorY 1),
                            // where confirm turns pages.
                            try {
                                host.menu.setText(new String(host.loadBytes("/text/explain_1.txt"), "GB2312"),false,150,18);
                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                            cursorY=1;
                        }
                        else if(subCursor==1)
                        {
                            try {
                                host.menu.setText(new String(host.loadBytes("/text/explain_2.txt"), "GB2312"),false,150,18);
                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                            cursorY=1;
                        }
                        else if(subCursor==2)
                        {
                            try {
                                host.menu.setText(new String(host.loadBytes("/text/explain_3.txt"), "GB2312"),false,150,18);
                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                            cursorY=1;
                        }
                        else if(subCursor==3)
                        {
                            try {
                                host.menu.setText(new String(host.loadBytes("/text/explain_4.txt"), "GB2312"),false,150,18);
                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                            cursorY=1;
                        }
                    }
                    else if(cursorY==1){
                        host.menu.nextPage();
                    }
                    break;
                case 4:
                    // Confirming the main-menu prompt clears soundEnabled, resets the save through
                    // the host, sets host state 1 and plays a track; the other choice returns to
                    // the list.
                    if(subCursor==0)
                    {
                            GameData.soundEnabled = false;
                            mode=0;
                            host.resetSave();
                            host.setState((short) 1);
                            host.music.playTrack("worldmap", false);
                    }
                    else{
                        subCursor=0;
                        mode=0;
                    }
                    break;
                default:
                    break;
                }
            } else if (keyCode == -2) {
                keyHandled = false;
                switch (mode) {
                case 0:
                    // Vertical keys move through the list (wrapping 0..3), the option rows (0..2)
                    // or the help topics (0..3); on other pages they do nothing.
                    cursorX++;
                    if (cursorX > 3) cursorX = 0;
                    break;
                case 2:
                    if (++subCursor > 2) subCursor = 0;
                    break;
                case 3:
                    if (cursorY == 0) {
                        subCursor++;
                        if (subCursor > 3) subCursor = 0;
                    }
                    break;
                default:
                    break;
                }
            } else if (keyCode == -1) {
                keyHandled = false;
                switch (mode) {
                case 0:
                    cursorX--;
                    if (cursorX < 0) cursorX = 3;
                    break;
                case 2:
                    if (--subCursor < 0) subCursor = 2;
                    break;
                case 3:
                    if (cursorY == 0) {
                        subCursor--;
                        if (subCursor < 0) subCursor = 3;
                    }
                    break;
                default:
                    break;
                }
            } else if (keyCode == -3) {
                keyHandled = false;
                switch (mode) {
                case 0:
                    mode = 0;
                    cursorX = 0;
                    cursorY = 0;
                    subCursor = 0;
                    cursorTab = TAB_QUEST;
                    tab = TAB_QUEST;
                    break;
                case 1:
                    // Left on the save page toggles the two-way choice for both the confirmation
                    // and the slot selection.
                    if (cursorY == 0) subCursor = subCursor == 0 ? 1 : 0;
                    if (cursorY == 2) subCursor = subCursor == 0 ? 1 : 0;
                    break;
                case 2:
                    if (subCursor == 0) {
                        // Left steps options backward: optionA wraps 0 to 3 and optionC 0 to 4,
                        // while optionB toggles the same as with right.
                        GameData.optionA--;
                        if (GameData.optionA < 0) GameData.optionA = 3;
                    } else if (subCursor == 1) {
                        if (GameData.optionB == 0) {
                            GameData.optionB = 1;
                            host.music.update();
                        } else {
                            GameData.optionB = 0;
                        }
                    } else if (subCursor == 2) {
                        GameData.optionC--;
                        if (GameData.optionC < 0) GameData.optionC = 4;
                    }
                    break;
                case 3:
                    if (cursorY == 1) host.menu.prevPage();
                    break;
                case 4:
                    subCursor = subCursor == 0 ? 1 : 0;
                    break;
                default:
                    break;
                }
            } else if (keyCode == -4) {
                keyHandled = false;
                switch (mode) {
                case 0:
                    mode = 0;
                    cursorX = 0;
                    cursorY = 0;
                    subCursor = 0;
                    cursorTab = TAB_EQUIP;
                    tab = TAB_EQUIP;
                    break;
                case 1:
                    if (cursorY == 0) subCursor = subCursor == 0 ? 1 : 0;
                    if (cursorY == 2) subCursor = subCursor == 0 ? 1 : 0;
                    break;
                case 2:
                    if (subCursor == 0) {
                        GameData.optionA++;
                        if (GameData.optionA > 3) GameData.optionA = 0;
                    } else if (subCursor == 1) {
                        if (GameData.optionB == 0) {
                            GameData.optionB = 1;
                            host.music.update();
                        } else {
                            GameData.optionB = 0;
                        }
                    } else if (subCursor == 2) {
                        GameData.optionC++;
                        if (GameData.optionC > 4) GameData.optionC = 0;
                    }
                    break;
                case 3:
                    if (cursorY == 1) host.menu.nextPage();
                    break;
                case 4:
                    subCursor = subCursor == 0 ? 1 : 0;
                    break;
                default:
                    break;
                }
            } else if (keyCode == -7) {
                switch (mode) {
                case 0:
                    cursorX = 0;
                    mode = 0;
                    if(openedFrom==0)
                    {
                        host.music.playTrack("worldmap", true);
                        VillageScreen.mode=0;
                    }
                    else if(openedFrom==1)
                    {
                        if(GameData.area!=0&&GameData.area!=6){
                        host.music.playTrack("worldmap", true);
                        }else{
                        host.music.playTrack("town_back0", true);
                        }
                        TownScreen.mode = 0;
                    }
                    blinkCounter = 0;
                    break;
                case 1:
                    // From slot selection -7 closes the whole menu; from the confirmation or
                    // blocked message it returns to the list.
                    if (cursorY == 2) {
                        choice = 0;
                        subCursor = 0;
                        cursorY = 0;
                        cursorX = 0;
                        mode = 0;
                        if(openedFrom==0)
                        {
                            host.music.playTrack("worldmap", true);
                            VillageScreen.mode=0;
                        }
                        else if(openedFrom==1)
                        {
                            if(GameData.area!=0&&GameData.area!=6){
                            host.music.playTrack("worldmap", true);
                            }else{
                            host.music.playTrack("town_back0", true);
                            }
                            TownScreen.mode = 0;
                        }
                        break;
                    }
                    keyHandled = false;
                    subCursor = 0;
                    cursorY = 0;
                    mode = 0;
                    break;
                case 2:
                    keyHandled = false;
                    // Leaving the options page calls host.saveOptions(0) before returning to the
                    // list.
                    host.saveOptions(0);
                    subCursor = 0;
                    mode = 0;
                    break;
                case 3:
                    keyHandled = false;
                    if (cursorY == 0) {
                        subCursor = 0;
                        mode = 0;
                    } else if (cursorY == 1) {
                        // From the page view -7 resets host.menu and returns to the topic list
                        // rather than leaving the help page.
                        host.menu.reset();
                        cursorY = 0;
                    }
                    break;
                case 4:
                    keyHandled = false;
                    subCursor = 0;
                    mode = 0;
                    break;
                default:
                    break;
                }
            } else if (keyCode == 49) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_QUEST;
                tab = TAB_QUEST;
            } else if (keyCode == 51) {
                keyHandled = false;
                choice = 0;
                subCursor = 0;
                cursorY = 0;
                cursorX = 0;
                mode = 0;
                cursorTab = TAB_EQUIP;
                tab = TAB_EQUIP;
            }
        break;

        case TAB_DETAIL:
            if (keyCode == -5) {
                keyHandled = false;

                // For items, confirm returns to the originating tab with focus where it was: mode
                // 2 (list) for equipment, mode 1 (grid) for items.
                if (pendingTab == TAB_EQUIP || pendingTab == TAB_ITEMS) {
                    host.music.playTrack("win_select", false);
                    choice = 0;
                    mode = pendingTab == TAB_EQUIP ? 2 : 1;
                    tab = pendingTab;
                    pendingTab = 0;
                } else if(pendingTab==TAB_SKILLS){
                    // Upgrade order: no points gives mode 2, a skill already at skillMaxLevel
                    // gives mode 3, otherwise the level rises by one and one point is spent; 2
                    // points on a level-4 skill with maximum 5 leave it at 5 with 1 point.
                    if (mode == 0) {
                        if(GameData.skillPoints==0)
                        {
                            host.music.update();
                            mode = 2;
                        }else if(skillMaxLevel[cursorY*5+cursorX]==GameData.inventory[cursorY*5+cursorX])
                        {
                            host.music.update();
                            mode = 3;
                        }
                        else{
                             // skillMaxLevel lists the highest level for each skill index 0..15; a
                             // value of 1 means one upgrade finishes that skill.
                             GameData.inventory[cursorY*5+cursorX]++;
                             GameData.skillPoints--;
                             mode = 1;
                        }
                    } else if (mode == 1 || mode == 2 || mode == 3) mode = 0;
                }
            } else if (keyCode == -7) {
                keyHandled = false;

                // -7 returns from an item detail without acting; from a skill detail it returns to
                // the skills tab with focus kept on the same skill, or dismisses a result message
                // first.
                if (pendingTab == TAB_EQUIP || pendingTab == TAB_ITEMS) {
                    choice = 0;
                    mode = pendingTab == TAB_EQUIP ? 2 : 1;
                    tab = pendingTab;
                    pendingTab = 0;
                } else if(pendingTab==TAB_SKILLS)
                {
                    if (mode == 0) {
                        mode = 1;
                        tab = pendingTab;
                        pendingTab = 0;
                    } else if (mode == 1 || mode == 2 || mode == 3) mode = 0;
                }
            } else if(mode!=4&&keyCode == 42){
                    keyHandled = false;

                    // Key 42 acts on the shown item unless an error box is open: equipment entries
                    // are toggled through equipItem with slot cursorX, and success returns to the
                    // list at its top.
                    if (pendingTab == TAB_EQUIP) {
                        byte[] itemSort = listItemIndices(cursorX, countItemsInRange(cursorX));
                        byte err = equipItem(cursorX, itemSort[cursorY + subCursor]);
                        if (err == 0) {
                            cursorY = 0;
                            subCursor = 0;
                            mode = 2;
                            tab = pendingTab;
                            pendingTab = 0;
                        }
                        else { 
                            host.music.update(); 
                            choice = err; 
                            mode = 4; 
                        }
                    }
                    else if(pendingTab==TAB_ITEMS)
                    {
                        // From the item grid, types 4..8 are used (failure sets choice 3), types
                        // 9..12 are left untouched, and other types go to equipItem(99, ...).
                        if ( GameData.gridData[cursorY*7+cursorX][1] >= 4 &&  GameData.gridData[cursorY*7+cursorX][1] <= 8) {
                            if (useItem(cursorY*7+cursorX)) {
                                choice = 0;
                                mode=1;
                                tab = pendingTab;
                                pendingTab = 0;
                            }
                            else { 
                                host.music.update();
                                choice = 3;
                                mode = 4; 
                            }
                        }
                        else if ( GameData.gridData[cursorY*7+cursorX][1] >= 9 &&  GameData.gridData[cursorY*7+cursorX][1] <= 12){
                            // no action for these items
                        } 
                        else {
                            // On failure the page stays open with mode 4 showing the error code
                            // held in choice.
                            byte err = equipItem(99, cursorY*7+cursorX);
                            if (err == 0){
                                mode = 1;
                                tab = pendingTab;
                                pendingTab = 0;
                            }
                            else { 
                                host.music.update(); 
                                choice = err; 
                                mode = 4; 
                            }
                        }
                    }
            }
        break;
        default:
        break;
        }
    }

    // ── Item/inventory logic ──────────────────────────────────────────────────

    int countItemsInRange(int category) {
        int count = 0;
        int lo = 0, hi = 0;
        // Category 0..5 maps to a closed type range; the same ranges appear in listItemIndices and
        // equipItem's slot inference, so they must change together. Any other category leaves both
        // bounds 0 and counts type-0 rows.
        switch (category) {
            case 0: lo = 13; hi = 24; break;
            case 1: lo = 25; hi = 34; break;
            case 2: lo = 35; hi = 44; break;
            case 3: lo = 45; hi = 54; break;
            case 4: lo = 55; hi = 64; break;
            case 5: lo = 65; hi = 114; break;
        }

        // Rows with quantity 0 are skipped, so empty stacks never appear in the equipment list.
        for (int i = 0; i < GameData.gridData.length; i++) {
            byte qty  =  GameData.gridData[i][0];
            byte type =  GameData.gridData[i][1];
            if (type >= lo && type <= hi && qty > 0) count++;
        }
        return count;
    }

    // equipped items are moved to the front of the list
    byte[] listItemIndices(int category, int count) {
        // count must equal countItemsInRange(category) for the same grid, since every matching row
        // writes one entry and a smaller array would overflow.
        byte[] result = new byte[count];
        int  out = 0;
        int  lo  = 0, hi = 0;

        switch (category) {
            case 0: lo = 13; hi = 24; break;
            case 1: lo = 25; hi = 34; break;
            case 2: lo = 35; hi = 44; break;
            case 3: lo = 45; hi = 54; break;
            case 4: lo = 55; hi = 64; break;
            case 5: lo = 65; hi = 114; break;
        }

        for (int i = 0; i < GameData.gridData.length; i++) {
            byte qty   =  GameData.gridData[i][0];
            byte type  =  GameData.gridData[i][1];
            byte equip =  GameData.gridData[i][2];

            // Row indexes are stored as bytes, so the grid must stay within byte range for these
            // indexes to stay valid.
            if (type >= lo && type <= hi && qty > 0) {
                if (equip == 1) {
                    // An equipped row shifts every collected entry right by one and goes to
                    // position 0, so equipped rows end up in reverse grid order and unequipped
                    // rows in grid order: rows 3 (unequipped), 5 (equipped), 7 (unequipped) give
                    // [5, 3, 7].
                    for (int k = out; k != 0; k--) result[k] = result[k - 1];
                    result[0] = (byte) i;
                } else {
                    result[out]  = (byte) i;
                }
                out++;
            }
        }
        return result;
    }

    // returns 0 on success, 1 if the level is too low, 2 if no slot is free
    byte equipItem(int slot, int itemIdx) {
        // result starts at 2 so that a full accessory group, where no branch succeeds, reports no
        // free slot.
        int result = 2;

        // Slot 99 asks the method to infer the slot from the item type: types 0..3 go to slot 8
        // and each equipment range to slot 0..5.
        if (slot == 99) {
            byte type =  GameData.gridData[itemIdx][1];
            if      (type >= 0  && type <= 3)   slot = 8;
            else if (type >= 13 && type <= 24)  slot = 0;
            else if (type >= 25 && type <= 34)  slot = 1;
            else if (type >= 35 && type <= 44)  slot = 2;
            else if (type >= 45 && type <= 54)  slot = 3;
            else if (type >= 55 && type <= 64)  slot = 4;
            else if (type >= 65 && type <= 114) slot = 5;
        }

        // The equipped flag decides the direction: unequipped items are equipped, equipped items
        // are removed.
        if ( GameData.gridData[itemIdx][2] == 0) {
            // The level check runs before any change, so a failed equip leaves every slot
            // untouched.
            if ( GameData.priceTable[ GameData.gridData[itemIdx][1]][0] >  GameData.level) return 1;

            // Accessories go into the first empty one of slots 5..7 and never replace an equipped
            // accessory.
            if (slot == 5) {
                for (int i = 0; i < 3; i++) {
                    if ( GameData.itemSlots[5 + i] == 126) {
                         GameData.itemSlots[5 + i] = (byte) itemIdx;
                         GameData.gridData[itemIdx][2] = 1;
                        result = 0;

                        break;
                    }
                }
            } else {
                // Any other slot takes the new item and clears the equipped flag of whatever it
                // held before, so only one item per slot is flagged.
                if ( GameData.itemSlots[slot] != 126) {
                     GameData.gridData[ GameData.itemSlots[slot]][2] = 0;
                }

                 GameData.itemSlots[slot] = (byte) itemIdx;
                 GameData.gridData[itemIdx][2] = 1;
                result = 0;
            }
        } else if (slot == 5) {
            // Removing an accessory frees the one slot among 5..7 that holds this row.
            for (int i = 0; i < 3; i++) {
                if ( GameData.itemSlots[5 + i] == itemIdx) {
                     GameData.itemSlots[5 + i] = 126;
                     GameData.gridData[itemIdx][2] = 0;
                    result = 0;
                    break;
                }
            }
        } else {
             // Removing from any other slot clears it directly without comparing its content to
             // itemIdx.
             GameData.itemSlots[slot] = 126;
             GameData.gridData[itemIdx][2] = 0;
            result = 0;
        }

        // After any change the host recalculates stats, then each current value is clamped to its
        // new maximum; if bonusA drops from 300 to 250 while bestScore is 280, bestScore becomes
        // 250.
        if (result == 0) {
            host.recalcStats();

            if ( GameData.bestScore >  GameData.bonusA) {
                 GameData.bestScore =  GameData.bonusA;
            }

            if ( GameData.clearCount >  GameData.timerA) {
                 GameData.clearCount =  GameData.timerA;
            }

            if ( GameData.experience >  GameData.timerB) {
                 GameData.experience =  GameData.timerB;
            }
        }

        return (byte) result;
    }

    boolean useItem(int itemIdx) {
        // success starts true, so each type not rejected below counts as used and is consumed.
        boolean success = true;
        boolean exit    = false;

        // Types 0..2 add 200, 500 and 1000 to bestScore, clamped to bonusA after the branch; type
        // 3 sets clearCount to timerA.
        if ( GameData.gridData[itemIdx][1] == 0) {
            GameData.bestScore += 200;
        }
        else if(GameData.gridData[itemIdx][1] == 1)
        {
            GameData.bestScore += 500;
        }
        else if(GameData.gridData[itemIdx][1] == 2)
        {
            GameData.bestScore += 1000;
        }
        else if ( GameData.gridData[itemIdx][1] == 3) {
             GameData.clearCount =  GameData.timerA;
        }
        else if ( GameData.gridData[itemIdx][1] == 4) {
            // Type 4 fails on the world map or in area 5; otherwise it triggers the exit path
            // below instead of a stat change.
            if (openedFrom == 0 || GameData.area == 5) success = false;
            else exit = true;
        }else if(openedFrom == 0)
        {
            // Types above 4 can only be used from a town; from the world map they fail and stay in
            // the grid.
            success = false;
        }
        else if (GameData.gridData[itemIdx][1] == 5)
        {
             // Types 5..8 each set one tailData entry, index type - 5, to 80.
             GameData.tailData[0] = 80;
        } 
        else if(GameData.gridData[itemIdx][1] == 6)
        {
             GameData.tailData[1] = 80;
        }
        else if(GameData.gridData[itemIdx][1] == 7)
        {
             GameData.tailData[2] = 80;
        }
        else if(GameData.gridData[itemIdx][1] == 8)
        {
             GameData.tailData[3] = 80;
        }
        if (success) {
            if ( GameData.bestScore >  GameData.bonusA) {
                 GameData.bestScore =  GameData.bonusA;
            }
            // The type is read before removeItem because removing the last unit shifts later rows
            // into itemIdx.
            byte usedType = GameData.gridData[itemIdx][1];
            removeItem(itemIdx, 1, false);
            // The use sound plays for everything except type 4, and only outside areas 0 and 6.
            if(usedType != 4 &&  GameData.area!=0&&GameData.area!=6){
                host.music.playTrack("use_water", false);
            }
        }

        // Exit resets the menu cursors and the hero's animation and combo fields, sets needsCasa
        // and TownScreen.mode 0, closing the menu; it dereferences map, which is set whenever exit
        // is reached because openedFrom is then 1.
        if (exit) {
            choice = 0;
            subCursor = 0;
            cursorY = 0;
            cursorX = 0;
            mode = 0;
            map.hero.frame = 0;
            map.hero.timer = 0;
            map.hero.action = 0;
            map.hero.comboActive = false;
            map.hero.cancelled = false;
            map.hero.needsCasa = true;
            
            TownScreen.mode = 0;
            keyHandled = false;
        }

        return success;
    }

    void removeItem(int itemIdx, int qty, boolean refund) {
        // The refund is half of priceTable[type][7] per unit, halved before multiplying: a price
        // of 15 refunds 7 per unit.
        if (refund) {
             GameData.coins +=  GameData.priceTable[ GameData.gridData[itemIdx][1]][7] / 2 * qty;
        }

        // A larger stack just loses qty units; otherwise the whole row is removed even if qty
        // exceeds the stack.
        if ( GameData.gridData[itemIdx][0] > qty) {
             GameData.gridData[itemIdx][0] -= qty;
        } else {
            // remove the entry and shift the rest of the grid up
            host.clearItem(itemIdx);
            // Every later row is copied one place up into the existing row arrays and the last row
            // is cleared; removing row 5 of 28 moves rows 6..27 to 5..26 and clears 27.
            int j;
            for (j = itemIdx; j < GameData.gridData.length; j++) {
                if (j == GameData.gridData.length - 1) {
                    host.clearItem(j);
                } else {
                    System.arraycopy( GameData.gridData[j + 1], 0,  GameData.gridData[j], 0,  GameData.gridData[j + 1].length);
                }
            }
        }

        // Row indexes stored elsewhere are out of date after a shift, so the host rebuilds the
        // slot data here on every call, even when only the count dropped.
        host.rebuildSlots();
    }

    String[] getMissionText() {
        // Returns title, objective, and two reward lines for the quest tab, chosen by chapter,
        // episode and step.
        String[] miss = new String[4];
        // All four entries start as the same empty literal, so a step with no matching branch
        // still yields non-null strings.
        miss[0] = miss[1] = miss[2] = miss[3] = "";

        // Each episode branch sets the title, then fills the other entries only for the steps it
        // lists; reward lines usually accompany the attack and report steps but not the first
        // step.
        switch (GameData.chapter) {
        case 0:
            switch (GameData.episode) {
            case 0:
                miss[0] = "\u527f\u532a\u884c\u52a8";
                if (GameData.step == 1) miss[1] = "\u627e\u6cbb\u5b89\u961f\u957f!";
                else if (GameData.step >= 2 && GameData.step < 6) { miss[1] = "\u6d88\u706d\u6c5f\u5dde\u571f\u532a!"; miss[2] = "\u91d1\u94b110\u4e24"; miss[3] = "\u7ecf\u9a8c1000"; }
                else if (GameData.step == 6 || GameData.step == 7) { miss[1] = "\u6c47\u62a5\u6cbb\u5b89\u961f\u957f!"; miss[2] = "\u91d1\u94b110\u4e24"; miss[3] = "\u7ecf\u9a8c1000"; }
                break;
            case 1:
                miss[0] = "\u5f20\u98de";
                if (GameData.step == 1) { miss[1] = "\u53bb\u627e\u6893\u6f7c\u5546\u4eba!"; miss[2] = "\u91d1\u94b110\u4e24"; miss[3] = "\u7ecf\u9a8c2000"; }
                break;
            case 2:
                miss[0] = "\u6d88\u706d\u9ec4\u91d1\u8d3c";
                if (GameData.step == 2) miss[1] = "\u627e\u6c49\u4e2d\u5f90\u5eb6!";
                else if (GameData.step >= 3 && GameData.step < 8) { miss[1] = "\u653b\u51fb\u6c38\u5b89!"; miss[2] = "\u91d1\u94b115\u4e24"; miss[3] = "\u7ecf\u9a8c5000"; }
                else if (GameData.step == 8) { miss[1] = "\u627e\u5f90\u5eb6\u6c47\u62a5!"; miss[2] = "\u91d1\u94b115\u4e24"; miss[3] = "\u7ecf\u9a8c5000"; }
                else if (GameData.step == 10 || GameData.step == 11) { miss[0] = "\u6843\u56ed\u7ed3\u4e49"; miss[1] = "\u627e\u6210\u90fd\u5218\u5907!"; }
                break;
            case 3:
                miss[0] = "\u6d88\u706d\u9ec4\u5dfe\u8d3c";
                if (GameData.step == 1) miss[1] = "\u627e\u6c38\u5b89\u8d75\u4e91!";
                else if (GameData.step >= 2 && GameData.step < 5) { miss[1] = "\u653b\u8944\u3001\u9675\u5360\u6c5f\u590f!"; miss[2] = "\u91d1\u94b115\u4e24"; miss[3] = "\u7ecf\u9a8c10000"; }
                else if (GameData.step == 5 || GameData.step == 6) { miss[1] = "\u6c47\u62a5\u6c38\u5b89\u8d75\u4e91!"; miss[2] = "\u91d1\u94b115\u4e24"; miss[3] = "\u7ecf\u9a8c10000"; }
                break;
            case 4:
                miss[0] = "\u523a\u6740\u8463\u5353";
                if (GameData.step == 1) miss[1] = "\u53bb\u627e\u6210\u90fd\u5218\u5907!";
                else if (GameData.step >= 2 && GameData.step < 7) { miss[1] = "\u5360\u9886\u957f\u5b89\u4e0a\u5eb8\u6d1b\u9633"; miss[2] = "\u91d1\u94b120\u4e24"; miss[3] = "\u7ecf\u9a8c20000"; }
                else if (GameData.step == 7 || GameData.step == 8) { miss[1] = "\u62a5\u544a\u6210\u90fd\u5218\u5907!"; miss[2] = "\u91d1\u94b120\u4e24"; miss[3] = "\u7ecf\u9a8c20000"; }
                break;
            case 5:
                miss[0] = "\u66f9\u64cd\u548c\u9676\u8c26";
                if (GameData.step == 1) miss[1] = "\u627e\u6d1b\u9633\u5f20\u98de!";
                else if (GameData.step >= 2 && GameData.step < 5) { miss[1] = "\u53bb\u5b9b\u751f\u6355\u9676\u8c26!"; miss[2] = "\u91d1\u94b120\u4e24"; miss[3] = "\u7ecf\u9a8c30000"; }
                else if (GameData.step == 5 || GameData.step == 6) { miss[1] = "\u627e\u6d1b\u9633\u5f20\u98de!"; miss[2] = "\u91d1\u94b120\u4e24"; miss[3] = "\u7ecf\u9a8c30000"; }
                break;
            }
        break;

        case 1:
            switch (GameData.episode) {
            case 0:
                miss[0] = "\u5415\u5e03\u7684\u6c14\u6982";
                if (GameData.step == 2) miss[1] = "\u627e\u5b9b\u5f90\u5eb6!";
                else if (GameData.step >= 3 && GameData.step < 5) { miss[1] = "\u751f\u6355\u65b0\u91ce\u5415\u5e03!"; miss[2] = "\u91d1\u94b130\u4e24"; miss[3] = "\u7ecf\u9a8c50000"; }
                else if (GameData.step == 5 || GameData.step == 6) { miss[1] = "\u627e\u5b9b\u7684\u5f90\u5eb6!"; miss[2] = "\u91d1\u94b130\u4e24"; miss[3] = "\u7ecf\u9a8c50000"; }
                break;
            case 1:
                miss[0] = "\u95f4\u8c0d\u5931\u8e2a";
                if (GameData.step == 1) miss[1] = "\u53bb\u627e\u4e0a\u5eb8\u9ec4\u5fe0!";
                else if (GameData.step >= 2 && GameData.step < 4) { miss[1] = "\u8944\u9633\u57ce\u5185\u627e\u95f4\u8c0d!"; miss[2] = "\u91d1\u94b140\u4e24"; miss[3] = "\u7ecf\u9a8c60000"; }
                else if (GameData.step == 4 || GameData.step == 5) { miss[1] = "\u627e\u4e0a\u5eb8\u9ec4\u5fe0!"; miss[2] = "\u91d1\u94b140\u4e24"; miss[3] = "\u7ecf\u9a8c60000"; }
                break;
            case 2:
                miss[0] = "\u6218\u7565\u8981\u5730";
                if (GameData.step == 2) miss[1] = "\u53bb\u627e\u6cbb\u4e1c\u9a6c\u826f!";
                else if (GameData.step == 3) { miss[1] = "\u653b\u6253\u957f\u5b89!"; miss[2] = "\u91d1\u94b150\u4e24"; miss[3] = "\u7ecf\u9a8c80000"; }
                else if (GameData.step == 4 || GameData.step == 5) { miss[1] = "\u627e\u6cbb\u4e1c\u9a6c\u826f!"; miss[2] = "\u91d1\u94b150\u4e24"; miss[3] = "\u7ecf\u9a8c80000"; }
                break;
            case 3:
                miss[0] = "\u62ef\u6551\u5173\u7fbd";
                if (GameData.step == 1) miss[1] = "\u53bb\u627e\u6c38\u5b89\u8d75\u4e91!";
                else if (GameData.step >= 2 && GameData.step < 6) { miss[1] = "\u53bb\u65b0\u91ce\u6551\u5173\u7fbd!"; miss[2] = "\u91d1\u94b180\u4e24"; miss[3] = "\u7ecf\u9a8c100000"; }
                else if (GameData.step == 6 || GameData.step == 7) { miss[1] = "\u627e\u6c38\u5b89\u8d75\u4e91!"; miss[2] = "\u91d1\u94b180\u4e24"; miss[3] = "\u7ecf\u9a8c100000"; }
                break;
            }
        break;

        case 2:
            switch (GameData.episode) {
            case 0:
                miss[0] = "\u6c5f\u590f\u62a2\u7cae";
                if (GameData.step == 1) miss[1] = "\u627e\u6210\u90fd\u7684\u5218\u5907!";
                else if (GameData.step >= 2 && GameData.step < 4) { miss[1] = "\u53bb\u6c5f\u590f\u67aa\u7cae\u98df"; miss[2] = "\u91d1\u94b1100\u4e24"; miss[3] = "\u7ecf\u9a8c130000"; }
                else if (GameData.step == 4 || GameData.step == 5) { miss[1] = "\u627e\u6210\u90fd\u7684\u5218\u5907!"; miss[2] = "\u91d1\u94b1100\u4e24"; miss[3] = "\u7ecf\u9a8c130000"; }
                break;
            case 1:
                miss[0] = "\u4e09\u987e\u8305\u5e90";
                if (GameData.step == 1) miss[1] = "\u627e\u6210\u90fd\u7684\u5f90\u5eb6!";
                else if (GameData.step >= 2 && GameData.step < 7) { miss[1] = "\u8944\u9633\u8305\u5e90\u8bf7\u8bf8\u845b"; miss[2] = "\u91d1\u94b1150\u4e24"; miss[3] = "\u7ecf\u9a8c150000"; }
                break;
            case 2:
                miss[0] = "\u8d64\u58c1\u5927\u6218";
                if (GameData.step == 1) miss[1] = "\u627e\u8944\u9633\u8bf8\u845b\u4eae";
                else if (GameData.step >= 2 && GameData.step < 6) { miss[1] = "\u8ffd\u6740\u6c5f\u9675\u4f59\u515a!"; miss[2] = "\u91d1\u94b1150\u4e24"; miss[3] = "\u7ecf\u9a8c150000"; }
                else if (GameData.step == 6 || GameData.step == 7) { miss[1] = "\u627e\u8944\u9633\u8bf8\u845b\u4eae"; miss[2] = "\u91d1\u94b1150\u4e24"; miss[3] = "\u7ecf\u9a8c150000"; }
                break;
            }
        break;

        case 3:
            switch (GameData.episode) {
            case 0:
                miss[0] = "\u5357\u4f10";
                if (GameData.step == 1) miss[1] = "\u53bb\u627e\u6cf8\u6c34\u5e9e\u7edf!";
                else if (GameData.step >= 2 && GameData.step < 5) { miss[1] = "\u8fdb\u653b\u5357\u6d77\u6842\u9633"; miss[2] = "\u91d1\u94b1200\u4e24"; miss[3] = "\u7ecf\u9a8c200000"; }
                else if (GameData.step == 5 || GameData.step == 6) { miss[1] = "\u627e\u6cf8\u6c34\u5e9e\u7edf!"; miss[2] = "\u91d1\u94b1200\u4e24"; miss[3] = "\u7ecf\u9a8c200000"; }
                break;
            case 1:
                miss[0] = "\u5317\u4f10";
                if (GameData.step == 1) miss[1] = "\u627e\u957f\u5b89\u8bf8\u845b\u4eae";
                else if (GameData.step >= 2 && GameData.step < 4) { miss[1] = "\u8fdb\u653b\u5929\u6c34\u897f\u51c9"; miss[2] = "\u91d1\u94b1200\u4e24"; miss[3] = "\u7ecf\u9a8c200000"; }
                else if (GameData.step == 4 || GameData.step == 5) { miss[1] = "\u627e\u957f\u5b89\u8bf8\u845b\u4eae"; miss[2] = "\u91d1\u94b1200\u4e24"; miss[3] = "\u7ecf\u9a8c200000"; }
                break;
            case 2:
                miss[0] = "\u5929\u4e0b\u7edf\u4e00";
                if (GameData.step == 1) { miss[1] = "\u627e\u6210\u90fd\u7684\u5218\u5907"; miss[2] = "\u91d1\u94b1200\u4e24"; miss[3] = "\u7ecf\u9a8c500000"; }
                else if (GameData.step == 2) miss[1] = "\u7edf\u4e00\u4e09\u56fd!";
                break;
            }
        break;

        case 4:
            // Chapter 4 ignores episode and step and always returns the same title and objective
            // with no reward lines.
            miss[0] = "\u5929\u4e0b\u7edf\u4e00"; miss[1] = "\u7edf\u4e00\u4e09\u56fd!";
        break;
        }
        return miss;
    }
}
