/*
 * Runs one turn-based battle screen between the player's three soldier groups and an enemy's three
 * groups. The constructor builds the BattleData and loads the UI images. The load methods then
 * fill fixed slots of images and tileImages, and the last of them picks the opening phase: 4 for
 * the tutorial dialog, otherwise 0 for the command menu. update() drives a tick-counted state
 * machine through phases 1 (attack animation and damage), 2 (pause before the enemy's round) and 3
 * (result pause, then finishBattle), and paint() draws whatever the current phase needs. The dirty
 * flag is shared: paint sets it, and handleKey acts only while it is set and clears it on each key
 * it handles, so at most one key takes effect per repaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the battle state machine, its sprite tables and the per-group drawing offsets; every
 * public field is read or written directly by the methods below.
 */
public class BattlePanel {
    public GameCanvas assets;
    public GameController game;
    public BattleData battle;

    public final short sideA = 0;
    public final short sideB = 1;
    public final short sideE = 2;
    public final short sideD = 3;
    public final short sideC = 4;

    /**
     * Current screen state: 0 is the command menu, 1 the attack animation, 2 the pause before the
     * enemy's round, 3 the result display and 4 the tutorial dialog. update() advances only phases
     * 1 to 3, while phases 0 and 4 wait on handleKey.
     */
    public int phase;
    /**
     * In phase 0, 0 means picking a command from five entries and 1 means picking one of three
     * enemy target groups.
     */
    public int menuMode;
    /**
     * Index into the active menu: 0..4 when menuMode is 0 and 0..2 when it is 1. drawSoldierRows
     * also compares it with the group index to decide which soldier rows get a highlight.
     */
    public int cursor;
    /**
     * Frame counter for phases 1, 2 and 3. It is reset to 0 on each entry to phase 1, and
     * drawUnits reads it to time movement and effects.
     */
    public int tick;
    /**
     * Set to 1 only when the tutorial text is opened. paint and handleKey check it before drawing
     * or advancing the dialog.
     */
    public int tutorialShown;
    /**
     * Set by paint in phases 0 and 4 and cleared by handleKey on each key it acts on. Any key that
     * arrives before the next repaint is dropped.
     */
    public boolean dirty;
    /**
     * Set in update when a player round resolves with command entry 3 or 4. Nothing in this class
     * clears it, so afterwards handleKey answers both entries with the error sound for as long as
     * this panel lives.
     */
    public boolean cannotRetreat;

    /**
     * Sprite slots, indexed as follows. Slot 0 is the command icon strip and 1 the header emblem.
     * Slots 2-4 are the highlight sprites for the player groups and 5-7 those for the enemy
     * groups. Player group g uses 8+3g and 9+3g for standing, 10+3g for attacking and 11+3g as an
     * extra sprite for group 2. The enemy uses 18+3g to 21+3g in the same way. Slots 28-30 and
     * 39-42 are effect frames, 31 and 32 are the fallen sprites for each side, 33-35 belong to
     * command entry 3 and 36-38 to entry 4.
     */
    public Image[] images = new Image[43];
    /**
     * Background tiles: slot 3 for the top and bottom rows, 1 for the second row, 2 for the
     * twelfth row and 0 for every other row.
     */
    public Image[] tileImages = new Image[4];

    /**
     * Each six-byte offset table holds three (x, y) pairs subtracted from a row's anchor point:
     * bytes 0-1 place the first standing sprite, 2-3 the second standing sprite and 4-5 the attack
     * sprite. The unitOffsets tables serve the player's groups 0, 1 and 2.
     */
    public byte[] unitOffsetsA = new byte[]{16, 35, 6, 8, 13, 34};
    public byte[] unitOffsetsB = new byte[]{14, 35, 6, 9, 10, 34};
    public byte[] unitOffsetsC = new byte[]{12, 35, 6, 8, 8, 35};
    /**
     * The selectOffsets tables are the enemy-side counterpart of unitOffsets, one table per enemy
     * group, and paint also uses them for the target preview.
     */
    public byte[] selectOffsetsA = new byte[]{16, 34, 7, 7, 28, 34};
    public byte[] selectOffsetsB = new byte[]{9, 34, 8, 7, 22, 34};
    public byte[] selectOffsetsC = new byte[]{9, 34, 6, 7, 11, 35};
    /**
     * Three (x, y) pairs for effect frames 28, 29 and 30, chosen by (tick + row) % 3 so that each
     * frame is drawn with its own pair.
     */
    public byte[] iconOffsets = new byte[]{9, 30, 15, 32, 29, 48};

    /**
     * Creates the battle data and loads only the UI slots. The other load methods must run before
     * the first paint, and nothing in this class calls them. Until loadMonster16AndStartTutorial
     * runs, phase stays 0 and dirty stays false.
     */
    public BattlePanel(GameController controller, GameCanvas canvas, byte enemyPlayer, byte enemyCity) {
        assets = canvas;
        game = controller;
        battle = new BattleData(enemyPlayer, enemyCity);
        loadUiImages(enemyPlayer, enemyCity);
    }

    /**
     * Like every loader below, this one ignores both of its parameters and writes fixed slots.
     * Slot 8 is player group 0's first standing sprite, and slot 27 is the extra sprite drawn
     * beside enemy group 2's attack frame.
     */
    public void loadMonsterSet08(byte enemyPlayer, byte enemyCity) {
        images[8] = assets.loadImageFrame("mon/mon0_2", 15);
        images[27] = assets.loadImageFrame("mon/effect_1", 13);
    }

    /**
     * Fills enemy group 0's two standing sprites, which are also the target-menu preview when the
     * cursor is 0.
     */
    public void loadMonsterSet18(byte enemyPlayer, byte enemyCity) {
        images[18] = assets.loadImageFrame("mon/mon0_2", 10);
        images[19] = assets.loadImageFrame("mon/mon0_2", 11);
    }

    /**
     * Slot 22 is enemy group 1's second standing sprite and slot 23 its attack frame (20 + 1*3).
     */
    public void loadMonsterSet22(byte enemyPlayer, byte enemyCity) {
        images[22] = assets.loadImageFrame("mon/mon0_3", 11);
        images[23] = assets.loadImageFrame("mon/mon0_3", 14);
    }

    /**
     * Fills enemy group 2's two standing sprites (18 + 2*3 and 19 + 2*3).
     */
    public void loadMonsterSet24(byte enemyPlayer, byte enemyCity) {
        images[24] = assets.loadImageFrame("mon/mon0_5", 9);
        images[25] = assets.loadImageFrame("mon/mon0_5", 10);
    }

    /**
     * Slot 37 is the body shown on ticks 6 to 11 of command entry 4, and slot 38 appears only on
     * tick 6.
     */
    public void loadCharSet37(byte enemyPlayer, byte enemyCity) {
        images[37] = assets.loadImageFrame("char/Achar_2", 21);
        images[38] = assets.loadImageFrame("char/Achar_2", 73);
    }

    /**
     * Slot 13 is player group 1's attack frame (10 + 1*3), and slot 14 is player group 2's first
     * standing sprite (8 + 2*3).
     */
    public void loadMonsterSet13(byte enemyPlayer, byte enemyCity) {
        images[13] = assets.loadImageFrame("mon/mon0_3", 19);
        images[14] = assets.loadImageFrame("mon/mon0_5", 14);
    }

    /**
     * Fills the background tiles for the second row and for the top and bottom rows, plus effect
     * slot 41, which drawUnits cycles through during command entry 4.
     */
    public void loadMapTilesAndEffect(byte enemyPlayer, byte enemyCity) {
        tileImages[1] = assets.loadImageFrame("map/map_tile_f", 2);
        images[41] = assets.loadImageFrame("char/effect", 10);
        tileImages[3] = assets.loadImageFrame("map/map_tile_f", 31);
    }

    /**
     * Slot 33 is the pose before and after command entry 3, and slot 34 the pose while it acts.
     */
    public void loadCharSet33(byte enemyPlayer, byte enemyCity) {
        images[33] = assets.loadImageFrame("char/Achar_1", 28);
        images[34] = assets.loadImageFrame("char/Achar_1", 29);
    }

    /**
     * Slot 15 is player group 2's second standing sprite, and slot 17 the extra sprite drawn next
     * to that group's attack frame.
     */
    public void loadMonsterSet15(byte enemyPlayer, byte enemyCity) {
        images[15] = assets.loadImageFrame("mon/mon0_5", 15);
        images[17] = assets.loadImageFrame("mon/effect_1", 14);
    }

    /**
     * Slot 9 is player group 0's second standing sprite, and slot 10 its attack frame.
     */
    public void loadMonsterSet09(byte enemyPlayer, byte enemyCity) {
        images[9] = assets.loadImageFrame("mon/mon0_2", 16);
        images[10] = assets.loadImageFrame("mon/mon0_2", 19);
    }

    /**
     * Slot 20 is enemy group 0's attack frame, and slot 21 enemy group 1's first standing sprite.
     */
    public void loadMonsterSet20(byte enemyPlayer, byte enemyCity) {
        images[20] = assets.loadImageFrame("mon/mon0_2", 14);
        images[21] = assets.loadImageFrame("mon/mon0_3", 10);
    }

    /**
     * Fills the three effect frames that drawUnits picks by (tick + row) % 3.
     */
    public void loadEffectSet28(byte enemyPlayer, byte enemyCity) {
        images[28] = assets.loadImageFrame("char/effect", 0);
        images[29] = assets.loadImageFrame("char/effect", 1);
        images[30] = assets.loadImageFrame("char/effect", 2);
    }

    /**
     * Slot 36 is the idle pose for command entry 4. Slots 39 and 40 are two of the four effect
     * frames cycled by (tick + i) % 4.
     */
    public void loadCharSet36(byte enemyPlayer, byte enemyCity) {
        images[36] = assets.loadImageFrame("char/Achar_2", 22);
        images[39] = assets.loadImageFrame("char/effect", 5);
        images[40] = assets.loadImageFrame("char/effect", 6);
    }

    /**
     * Fills player group 1's two standing sprites (8 + 1*3 and 9 + 1*3).
     */
    public void loadMonsterSet11(byte enemyPlayer, byte enemyCity) {
        images[11] = assets.loadImageFrame("mon/mon0_3", 15);
        images[12] = assets.loadImageFrame("mon/mon0_3", 16);
    }

    /**
     * Passes the images array to the canvas with the range 0 to 7. None of the other loaders
     * writes those slots, so the command icons, the header emblem and the six highlight sprites
     * depend on this call alone.
     */
    public void loadUiImages(byte enemyPlayer, byte enemyCity) {
        assets.loadImages(images, "ui/def_game", 0, 7, null);
    }

    /**
     * Slot 26 is enemy group 2's attack frame. Slot 32 is the fallen sprite drawn on the enemy
     * side once contact ends.
     */
    public void loadMonsterSet26(byte enemyPlayer, byte enemyCity) {
        images[26] = assets.loadImageFrame("mon/mon0_5", 12);
        images[32] = assets.loadImage("mon/sol0_die");
    }

    /**
     * Slot 31 is the fallen sprite for the player side. Slot 35 is the sprite that slides 20
     * pixels per tick during command entry 3.
     */
    public void loadMonsterSet31(byte enemyPlayer, byte enemyCity) {
        images[31] = assets.loadImage("mon/sol2_die");
        images[35] = assets.loadImageFrame("char/Achar_1", 55);
    }

    /**
     * Fills effect slot 42, the last of the four (tick + i) % 4 frames, together with the tiles
     * for the middle rows and the twelfth row.
     */
    public void loadEffectAndTiles(byte enemyPlayer, byte enemyCity) {
        images[42] = assets.loadImageFrame("char/effect", 11);
        tileImages[0] = assets.loadImageFrame("map/map_tile_f", 12);
        tileImages[2] = assets.loadImageFrame("map/map_tile_f", 22);
    }

    /**
     * Must run last among the loaders because it starts the battle. Both branches leave dirty true
     * so that the first key press is accepted. The tutorial branch parks the panel in phase 4
     * until handleKey closes the dialog, and closing it sets turnSide 0 and phase 0, the same
     * state the else branch sets directly.
     */
    public void loadMonster16AndStartTutorial(byte enemyPlayer, byte enemyCity) {
        images[16] = assets.loadImageFrame("mon/mon0_5", 17);
        if (GameData.storyPart == 0 && GameData.firstBattle == 1 && GameData.tutorialFlag == 0) {
            assets.hud.showText(assets.readText("/text/def_tuto_1.txt"), false, 158, 18);
            tutorialShown = 1;
            menuMode = 0;
            phase = 4;
            dirty = true;
        } else {
            battle.turnSide = 0;
            phase = 0;
        }
        dirty = true;
    }

    /**
     * After this call images is null, so paint must not run again, because drawHeaderAndPanels
     * indexes images. tileImages is not handed to releaseImages here.
     */
    public void release() {
        if (battle != null) {
            battle = null;
        }
        assets.releaseImages(images);
        images = null;
    }

    /**
     * Only phases 1, 2 and 3 advance on their own. Phases 0 and 4 change only through handleKey.
     */
    public void update() {
        switch (phase) {
            case 1:
                // attack animation: hit sounds first, damage is applied on tick 12
                ++tick;
                // The hit sounds play on the odd ticks 7, 9 and 11, which are the ticks when
                // drawUnits shows the two sides in contact. Each sound name takes a suffix from
                // GraphicsUtil.randomInt(4).
                if (tick >= 7 && tick < 12) {
                    if (tick % 2 == 1) {
                        GameCanvas.soundPlayer.play(new StringBuffer().append("hit").append(GraphicsUtil.randomInt(4)).toString(), false);
                    }
                } else if (tick == 12) {
                    // Damage is the larger of two table entries, both read at index selection + 1.
                    // For example, with selectedA 0, selectedB 2, maxHpA[1] = 30 and maxHpB[3] =
                    // 50, the damage is 50. Command entries 3 and 4 leave damage at 0, set
                    // cannotRetreat, and still go through applyDamage.
                    int damage = 0;
                    if (battle.turnSide == 0) {
                        if (battle.selectedA != 3 && battle.selectedA != 4) {
                            damage = battle.maxHpA[battle.selectedA + 1] >= battle.maxHpB[battle.selectedB + 1] ? battle.maxHpA[battle.selectedA + 1] : battle.maxHpB[battle.selectedB + 1];
                        } else {
                            cannotRetreat = true;
                        }
                        battle.applyDamage(damage, battle.hpA, battle.hpB);
                    } else {
                        // On the enemy round the indices cross over: selectedB reads maxHpA and
                        // selectedA reads maxHpB. The hp arrays are also passed in swapped order
                        // compared with the player round.
                        damage = battle.maxHpA[battle.selectedB + 1] >= battle.maxHpB[battle.selectedA + 1] ? battle.maxHpA[battle.selectedB + 1] : battle.maxHpB[battle.selectedA + 1];
                        battle.applyDamage(damage, battle.hpB, battle.hpA);
                    }
                    GameCanvas.soundPlayer.play("war_back0", true);
                } else if (tick > 20) {
                    tick = 0;
                    if (battle.hpA[0] != 0 && battle.hpB[0] != 0) {
                        if (battle.turnSide == 0) {
                            phase = 2;
                        } else {
                            battle.turnSide = 0;
                            phase = 0;
                        }
                    } else {
                        phase = 3;
                    }
                }
                break;
            case 2:
                ++tick;
                // The pause lasts 8 updates, because tick reaches 8 before the test passes.
                // startRound is given hpB first to prepare the enemy's round, and only then does
                // phase 1 replay the animation with turnSide 1.
                if (tick > 7) {
                    tick = 0;
                    battle.turnSide = 1;
                    battle.startRound(battle.hpB, battle.hpA);
                    phase = 1;
                }
                break;
            case 3:
                ++tick;
                // Shows the result for 8 updates, then hands over to finishBattle. tick is reset,
                // but phase stays 3.
                if (tick > 7) {
                    tick = 0;
                    finishBattle();
                }
        }
    }

    /**
     * Every phase redraws the background and header first. Phase 1 then draws only the two
     * clashing groups via drawUnits, and the other phases draw all six groups with an overlay
     * chosen by phase.
     */
    public void paint(Graphics g) {
        switch (phase) {
            case 1:
                drawHeaderAndPanels(g);
                drawUnits(g);
                break;
            case 2:
                drawHeaderAndPanels(g);
                drawSoldierRows(g);
                assets.drawPanel(g, 120, 50, GameData.centerX, GameData.centerY - 100, false);
                GraphicsUtil.drawText(g, "\u653B\u51FB\u654C\u519B", GameData.centerX, GameData.centerY - 105 + 12, 2, 16777215);
                GraphicsUtil.drawText(g, "\u51C6\u5907\u4E2D", GameData.centerX, GameData.centerY - 100 + 27, 2, 16777215);
                break;
            case 3:
                drawHeaderAndPanels(g);
                drawSoldierRows(g);
                assets.drawPanel(g, 120, 50, GameData.centerX, GameData.centerY - 100, false);
                // The heading joins text read from a file named by battle.villageId with a fixed
                // suffix. The second line is chosen by whether the enemy's total hp is zero.
                GraphicsUtil.drawText(g, new StringBuffer().append(assets.readText(new StringBuffer().append("/text/vill_").append(battle.villageId).append(".txt").toString())).append("\u5B88\u57CE").toString(), GameData.centerX, GameData.centerY - 100 + 12 - 2, 2, 16777215);
                GraphicsUtil.drawText(g, battle.hpB[0] == 0 ? "\u6210\u529F." : "\u5931\u8D25.", GameData.centerX, GameData.centerY - 100 + 27 + 2, 2, 16777215);
                break;
            case 4:
                drawHeaderAndPanels(g);
                drawSoldierRows(g);
                // tutorialShown guards the dialog. Setting dirty here is what lets handleKey
                // accept the key that pages or closes it.
                if (tutorialShown == 1) {
                    assets.drawPanel(g, GameData.width, 65, GameData.centerX, GameData.height - 65, true);
                    assets.hud.drawMessage(g, 12, GameData.height - 57 - 19, 16777215);
                    dirty = true;
                }
                break;
            case 0:
                drawHeaderAndPanels(g);
                drawSoldierRows(g);

                if (this.menuMode == 0) {
                    // options and descs are parallel arrays with five entries each, indexed by
                    // cursor, which handleKey keeps within 0..4 in this mode.
                    String[] options = new String[]{"\u77DB\u5175", "\u76FE\u5175", "\u5F13\u5175", "\u6280\u80FD1", "\u6280\u80FD2"};
                    String[] descs = new String[]{"\u64C5\u957F\u653B\u76FE\u5175", "\u64C5\u957F\u653B\u5F13\u5175", "\u64C5\u957F\u653B\u77DB\u5175", "\u5F3A\u653B\u51FB", "\u653B\u51FB\u5168\u90E8"};
                    g.setColor(0);
                    g.fillRect(GameData.centerX - 54, GameData.centerY - 67 - 5, 107, 99);
                    g.setColor(12562847);
                    g.drawRect(GameData.centerX - 54 + 1, GameData.centerY - 67 + 1 - 5, 104, 21);
                    g.drawRect(GameData.centerX - 54 + 1, GameData.centerY - 67 + 20 - 5, 104, 77);
                    GraphicsUtil.drawText(g, "\u9009\u62E9\u547D\u4EE4", GameData.centerX, GameData.centerY - 67 - 2, 2, 16777215);

                    int i;
                    // The first three icons are 15 pixels wide, cut from the strip at x 0, 15 and
                    // 30 and placed 19 pixels apart. The two after them are 16 wide, cut at x 45
                    // and 61 and placed at offsets 57 and 77. The box under the entry equal to
                    // cursor gets the highlight colour.
                    for (i = 0; i < 3; ++i) {
                        GraphicsUtil.fillBox(g, GameData.centerX - 54 + 7 + i * 19, GameData.centerY - 67 + 20 + 7, 15, 17, this.cursor == i ? 3407615 : 6839888);
                        GraphicsUtil.drawImageRegion(g, this.images[0], GameData.centerX - 54 + 7 + i * 19, GameData.centerY - 67 + 20 + 8, 15, 15, i * 15, 0);
                    }

                    GraphicsUtil.fillBox(g, GameData.centerX - 54 + 7 + 57, GameData.centerY - 67 + 20 + 7, 16, 17, this.cursor == 3 ? 3407615 : 6839888);
                    GraphicsUtil.drawImageRegion(g, this.images[0], GameData.centerX - 54 + 7 + 57, GameData.centerY - 67 + 20 + 8, 16, 15, 45, 0);
                    GraphicsUtil.fillBox(g, GameData.centerX - 54 + 7 + 57 + 20, GameData.centerY - 67 + 20 + 7, 16, 17, this.cursor == 4 ? 3407615 : 6839888);
                    GraphicsUtil.drawImageRegion(g, this.images[0], GameData.centerX - 54 + 7 + 57 + 20, GameData.centerY - 67 + 20 + 8, 16, 15, 61, 0);
                    GraphicsUtil.fillBox(g, GameData.centerX - 54 + 7, GameData.centerY - 69 + 50, 93, 20, 6839888);
                    GraphicsUtil.drawText(g, options[this.cursor], GameData.centerX, GameData.centerY - 69 + 50 + 2, 2, 16777215);
                    GraphicsUtil.drawText(g, descs[this.cursor], GameData.centerX, GameData.centerY - 67 + 50 + 2 + 20, 2, 3407615);
                    // Draws the left and right 9-pixel halves of button icon 3 at the two ends of
                    // the description box.
                    GraphicsUtil.drawImageRegion(g, this.game.battleImages.buttonIcons[3], GameData.centerX - 54 + 7, GameData.centerY - 67 + 51, 9, 14, 0, 0);
                    GraphicsUtil.drawImageRegion(g, this.game.battleImages.buttonIcons[3], GameData.centerX + 46 - 9, GameData.centerY - 67 + 51, 9, 14, 9, 0);
                } else if (this.menuMode == 1) {
                    String[] options = new String[]{"\u77DB\u5175", "\u76FE\u5175", "\u5F13\u5175"};
                    String[] descs = new String[]{"\u88AB\u5F13\u5175\u514B", "\u88AB\u77DB\u5175\u514B", "\u88AB\u76FE\u5175\u514B"};
                    // handleKey sets cursor to 0 when this mode opens and wraps it within 0..2,
                    // which keeps offsets from being left null.
                    byte[] offsets = null;
                    if (this.cursor == 0) {
                        offsets = this.selectOffsetsA;
                    } else if (this.cursor == 1) {
                        offsets = this.selectOffsetsB;
                    } else if (this.cursor == 2) {
                        offsets = this.selectOffsetsC;
                    }

                    g.setColor(0);
                    g.fillRect(GameData.centerX - 54, GameData.centerY - 67 - 5, 107, 124);
                    g.setColor(12562847);
                    g.drawRect(GameData.centerX - 54 + 1, GameData.centerY - 67 + 1 - 5, 104, 21);
                    g.drawRect(GameData.centerX - 54 + 1, GameData.centerY - 67 + 20 - 5, 104, 102);
                    GraphicsUtil.drawText(g, "\u9009\u62E9\u5BF9\u8C61", GameData.centerX, GameData.centerY - 67 - 2, 2, 16777215);
                    // Previews the targeted enemy group with the same sprite slots that
                    // drawSoldierRows uses for it. For example, cursor 1 draws slots 21 and 22
                    // with the selectOffsetsB pairs.
                    GraphicsUtil.drawImage(g, this.images[18 + this.cursor * 3], GameData.centerX - offsets[0], GameData.centerY - offsets[1], 0);
                    GraphicsUtil.drawImage(g, this.images[19 + this.cursor * 3], GameData.centerX - offsets[2], GameData.centerY - offsets[3], 0);
                    GraphicsUtil.drawImageRegion(g, this.game.battleImages.buttonIcons[5], GameData.centerX - 30, GameData.centerY - 67 + 45, 5, 9, 37, 43);
                    GraphicsUtil.drawImageRegion(g, this.game.battleImages.buttonIcons[5], GameData.centerX + 22, GameData.centerY - 67 + 45, 5, 9, 42, 43);
                    GraphicsUtil.fillBox(g, GameData.centerX - 54 + 7, GameData.centerY - 69 + 50 + 25, 93, 20, 6839888);
                    GraphicsUtil.drawText(g, options[this.cursor], GameData.centerX, GameData.centerY - 69 + 50 + 25 + 2, 2, 16777215);
                    GraphicsUtil.drawText(g, descs[this.cursor], GameData.centerX, GameData.centerY - 67 + 50 + 25 + 2 + 20, 2, 3407615);
                    GraphicsUtil.drawImageRegion(g, this.game.battleImages.buttonIcons[3], GameData.centerX - 54 + 7, GameData.centerY - 67 + 25 + 51, 9, 14, 0, 0);
                    GraphicsUtil.drawImageRegion(g, this.game.battleImages.buttonIcons[3], GameData.centerX + 46 - 9, GameData.centerY - 67 + 25 + 51, 9, 14, 9, 0);
                }

                dirty = true;
        }

    }

    /**
     * Draws the tiled field, the header with both hp bars and faction names and, except during the
     * tutorial, the bottom panel with per-group counts. It reads hpA, hpB, maxHpA and maxHpB at
     * index 0 as side totals and at indices 1 to 3 as the three groups.
     */
    public void drawHeaderAndPanels(Graphics g) {
        int i;
        int j;
        // Draws 14 rows of 16-pixel tiles starting 132 pixels above centerY. Each row gets
        // width/16 + 1 columns so that a partial last column is still covered.
        for (i = 0; i < 14; ++i) {
            for (j = 0; j < GameData.width / 16 + 1; ++j) {
                if (i != 0 && i != 13) {
                    if (i == 1) {
                        GraphicsUtil.drawImage(g, this.tileImages[1], j * 16, GameData.centerY - 20 - 112 + i * 16, 3);
                    } else if (i == 12) {
                        GraphicsUtil.drawImage(g, this.tileImages[2], j * 16, GameData.centerY - 20 - 112 + i * 16, 3);
                    } else {
                        GraphicsUtil.drawImage(g, this.tileImages[0], j * 16, GameData.centerY - 20 - 112 + i * 16, 3);
                    }
                } else {
                    GraphicsUtil.drawImage(g, this.tileImages[3], j * 16, GameData.centerY - 20 - 112 + i * 16, 3);
                }
            }
        }

        g.setColor(0);
        g.fillRect(0, 0, GameData.width, 35);
        g.setColor(12562847);
        g.drawRect(1, 1, GameData.width - 1 - 2, 32);
        GraphicsUtil.drawImage(g, this.images[1], GameData.centerX, 6, 2);
        g.setColor(10128745);
        g.drawRect(GameData.centerX - 111, 23, 91, 7);
        g.drawRect(GameData.centerX + 20, 23, 91, 7);
        g.setColor(10951198);
        // Each bar is 90 pixels at full hp and width = 90 * hp / max, multiplied before dividing
        // so that small ratios do not truncate to 0. The player bar is right-aligned so it shrinks
        // toward the centre: hp 50 of 200 gives 4500 / 200 = 22 pixels starting at centerX - 110 +
        // 68. Both max values at index 0 must be nonzero.
        g.fillRect(GameData.centerX - 110 + 90 - 90 * this.battle.hpA[0] / this.battle.maxHpA[0], 24, 90 * this.battle.hpA[0] / this.battle.maxHpA[0], 6);
        g.setColor(2373340);
        g.fillRect(GameData.centerX + 21, 24, 90 * this.battle.hpB[0] / this.battle.maxHpB[0], 6);
        GraphicsUtil.drawText(g, "\u8700\u56FD", GameData.centerX - 110, 3, 0, 16777215);
        String faction = "";
        // Kingdom 99 has its own label. Any other id is looked up in GameData.kingdomOf, and
        // results other than 1, 3 or 4 leave the label empty.
        if (this.battle.enemyKingdom == 99) {
            faction = "\u53DB\u4E71\u519B";
        } else if (GameData.kingdomOf[this.battle.enemyKingdom] == 1) {
            faction = "\u9B4F\u56FD";
        } else if (GameData.kingdomOf[this.battle.enemyKingdom] == 3) {
            faction = "\u5434\u56FD";
        } else if (GameData.kingdomOf[this.battle.enemyKingdom] == 4) {
            faction = "\u5176\u4ED6\u52BF\u529B";
        }

        GraphicsUtil.drawText(g, faction, GameData.centerX + 110, 3, 1, 16777215);
        // The tutorial dialog takes the bottom of the screen in phase 4, so the unit panel is
        // skipped there.
        if (this.phase != 4) {
            assets.drawPanel(g, GameData.width, 85, GameData.centerX, GameData.height - 85, false);
            GraphicsUtil.drawText(g, "\u77DB\u5175", GameData.centerX, GameData.height - 62 + 8, 2, 16747008);
            GraphicsUtil.drawText(g, "\u76FE\u5175", GameData.centerX, GameData.height - 62 + 8 + 15, 2, 16747008);
            GraphicsUtil.drawText(g, "\u5F13\u5175", GameData.centerX, GameData.height - 62 + 8 + 30, 2, 16747008);
            GraphicsUtil.drawText(g, "\u8363\u8F69", 37, GameData.height - 57 - 22, 2, 16777215);
            g.setColor(12562847);
            g.drawRect(15, GameData.height - 57 + 1, 44, 47);
            GraphicsUtil.drawImage(g, assets.loadImage("face/c_face"), 17, GameData.height - 57 + 3, 0);
            // Counts are shown divided by 10, so hp 125 reads as 12. The total uses the digit font
            // and the three group counts are drawn as text beside the labels.
            GraphicsUtil.drawDigit(g, this.game.battleImages.numberFont[6], this.battle.hpA[0] / 10, GameData.centerX - 30 + 10, GameData.height - 62 + 8 - 20, 14, 16, 0, -1);
            GraphicsUtil.drawText(g, new StringBuffer().append("").append(this.battle.hpA[1] / 10).toString(), GameData.centerX - 30, GameData.height - 62 + 8, 1, 16777215);
            GraphicsUtil.drawText(g, new StringBuffer().append("").append(this.battle.hpA[2] / 10).toString(), GameData.centerX - 30, GameData.height - 62 + 8 + 15, 1, 16777215);
            GraphicsUtil.drawText(g, new StringBuffer().append("").append(this.battle.hpA[3] / 10).toString(), GameData.centerX - 30, GameData.height - 62 + 8 + 30, 1, 16777215);
            GraphicsUtil.drawText(g, "\u654C\u961F\u957F", GameData.width - 44 - 15 + 22, GameData.height - 57 - 22, 2, 16777215);
            g.setColor(12562847);
            g.drawRect(GameData.width - 44 - 15, GameData.height - 57 + 1, 44, 47);
            GraphicsUtil.drawImage(g, assets.loadImage("face/mon_face"), GameData.width - 44 - 15 + 2, GameData.height - 57 + 3, 0);
            GraphicsUtil.drawDigit(g, this.game.battleImages.numberFont[6], this.battle.hpB[0] / 10, GameData.centerX + 30 + 15, GameData.height - 62 + 8 - 20, 14, 16, 0, -1);
            GraphicsUtil.drawText(g, new StringBuffer().append("").append(this.battle.hpB[1] / 10).toString(), GameData.centerX + 30, GameData.height - 62 + 8, 0, 16777215);
            GraphicsUtil.drawText(g, new StringBuffer().append("").append(this.battle.hpB[2] / 10).toString(), GameData.centerX + 30, GameData.height - 62 + 8 + 15, 0, 16777215);
            GraphicsUtil.drawText(g, new StringBuffer().append("").append(this.battle.hpB[3] / 10).toString(), GameData.centerX + 30, GameData.height - 62 + 8 + 30, 0, 16777215);
        }

    }

    /**
     * Draws all three player groups on the left and all three enemy groups on the right. Each
     * group has one column whose row count comes from its hp / 10.
     */
    public void drawSoldierRows(Graphics g) {
        int group;
        int row;
        int units;
        int rows;
        int baseY;
        int stepY;
        // The player groups fan out to the left, 25 pixels per group from centerX - 55.
        for (group = 0; group < 3; ++group) {
            byte[] offsets = null;
            units = 0;
            rows = 0;
            baseY = 0;
            stepY = 0;
            if (group == 0) {
                offsets = this.unitOffsetsA;
                units = this.battle.hpA[1] / 10;
            } else if (group == 1) {
                offsets = this.unitOffsetsB;
                units = this.battle.hpA[2] / 10;
            } else if (group == 2) {
                offsets = this.unitOffsetsC;
                units = this.battle.hpA[3] / 10;
            }

            // more soldiers are drawn in a denser column
            if (units > 10) {
                rows = 10;
                baseY = 78;
                stepY = 15;
            } else if (units > 6) {
                rows = 8;
                baseY = 74;
                stepY = 18;
            } else if (units > 3) {
                rows = 5;
                baseY = 66;
                stepY = 25;
            } else if (units > 0) {
                rows = 3;
                baseY = 55;
                stepY = 35;
            }

            for (row = 0; row < rows; ++row) {
                // The highlight is drawn first and 1 pixel up and left, so it sits behind the
                // sprites. Cursor values 3 and 4 match no group, so those command entries
                // highlight nothing.
                if (this.phase == 0 && this.menuMode == 0 && group == this.cursor) {
                    GraphicsUtil.drawImage(g, this.images[2 + this.cursor], GameData.centerX - 55 - 25 * group - offsets[0] - row % 2 * 10 - 1, GameData.centerY - baseY - offsets[1] + row * stepY - 1, 0);
                }

                // Odd rows shift a further 10 pixels outward to stagger the column.
                GraphicsUtil.drawImage(g, this.images[8 + group * 3], GameData.centerX - 55 - 25 * group - offsets[0] - row % 2 * 10, GameData.centerY - baseY - offsets[1] + row * stepY, 0);
                GraphicsUtil.drawImage(g, this.images[9 + group * 3], GameData.centerX - 55 - 25 * group - offsets[2] - row % 2 * 10, GameData.centerY - baseY - offsets[3] + row * stepY, 0);
            }
        }

        // Mirrors the player loop on the right side. X grows with the group index and the odd-row
        // shift, it uses the selectOffsets tables and slots 18 and up, and the highlight is shown
        // during target selection.
        for (group = 0; group < 3; ++group) {
            byte[] offsets = null;
            units = 0;
            rows = 0;
            baseY = 0;
            stepY = 0;
            if (group == 0) {
                offsets = this.selectOffsetsA;
                units = this.battle.hpB[1] / 10;
            } else if (group == 1) {
                offsets = this.selectOffsetsB;
                units = this.battle.hpB[2] / 10;
            } else if (group == 2) {
                offsets = this.selectOffsetsC;
                units = this.battle.hpB[3] / 10;
            }

            if (units > 10) {
                rows = 10;
                baseY = 78;
                stepY = 15;
            } else if (units > 6) {
                rows = 8;
                baseY = 74;
                stepY = 18;
            } else if (units > 3) {
                rows = 5;
                baseY = 66;
                stepY = 25;
            } else if (units > 0) {
                rows = 3;
                baseY = 55;
                stepY = 35;
            }

            for (row = 0; row < rows; ++row) {
                if (this.phase == 0 && this.menuMode == 1 && group == this.cursor) {
                    GraphicsUtil.drawImage(g, this.images[5 + this.cursor], GameData.centerX + 55 + 25 * group - offsets[0] + row % 2 * 10 - 1, GameData.centerY - baseY - offsets[1] + row * stepY - 1, 0);
                }

                GraphicsUtil.drawImage(g, this.images[18 + group * 3], GameData.centerX + 55 + 25 * group - offsets[0] + row % 2 * 10, GameData.centerY - baseY - offsets[1] + row * stepY, 0);
                GraphicsUtil.drawImage(g, this.images[19 + group * 3], GameData.centerX + 55 + 25 * group - offsets[2] + row % 2 * 10, GameData.centerY - baseY - offsets[3] + row * stepY, 0);
            }
        }

    }

    /**
     * Animates the current exchange. On turnSide 0 the left-hand group is selectedA and the
     * right-hand group selectedB. On turnSide 1 the two selections swap sides. Command entries 3
     * and 4 replace the left-hand soldiers with single-sprite sequences, and entry 4 also brings
     * in all three enemy groups on the right.
     */
    public void drawUnits(Graphics g) {
        int left = 99;
        int right = 99;
        byte playerGroup;
        byte enemyGroup;
        if (this.battle.turnSide == 0) {
            playerGroup = this.battle.selectedA;
            enemyGroup = this.battle.selectedB;
        } else {
            enemyGroup = this.battle.selectedA;
            playerGroup = this.battle.selectedB;
        }

        byte[] offsets = null;
        int units = 0;
        int rows = 0;
        int baseY = 0;
        int stepY = 0;
        int baseX = 0;
        if (playerGroup == 0) {
            offsets = this.unitOffsetsA;
            units = this.battle.hpA[1] / 10;
        } else if (playerGroup == 1) {
            offsets = this.unitOffsetsB;
            units = this.battle.hpA[2] / 10;
        } else if (playerGroup == 2) {
            offsets = this.unitOffsetsC;
            units = this.battle.hpA[3] / 10;
        }

        int row;
        // The command 3 sequence: idle before tick 4. On ticks 4 to 6 slot 34 steps back 2 pixels
        // per tick while slot 35 moves 20 pixels per tick toward the right. It holds on ticks 7 to
        // 11 and is idle again, 6 pixels further left, after that.
        if (playerGroup == 3) {
            if (this.tick < 4) {
                GraphicsUtil.drawImage(g, this.images[33], GameData.centerX - 80 - 6, GameData.centerY - 20 - 33, 0);
            } else if (this.tick >= 4 && this.tick < 7) {
                GraphicsUtil.drawImage(g, this.images[34], GameData.centerX - 80 - 19 - (this.tick - 4) * 2, GameData.centerY - 20 - 32, 0);
                GraphicsUtil.drawImage(g, this.images[35], GameData.centerX - 80 - 9 + (this.tick - 4) * 20, GameData.centerY - 20 - 45, 0);
            } else if (this.tick >= 7 && this.tick <= 11) {
                GraphicsUtil.drawImage(g, this.images[34], GameData.centerX - 80 - 19 - 6, GameData.centerY - 20 - 32, 0);
            } else if (this.tick > 11) {
                GraphicsUtil.drawImage(g, this.images[33], GameData.centerX - 80 - 6 - 6, GameData.centerY - 20 - 33, 0);
            }
        } else if (playerGroup == 4) {
            if (this.tick < 6) {
                GraphicsUtil.drawImage(g, this.images[36], GameData.centerX - 80 - 28, GameData.centerY - 20 - 40, 0);
            } else if (this.tick >= 6 && this.tick <= 11) {
                GraphicsUtil.drawImage(g, this.images[37], GameData.centerX - 80 - 26, GameData.centerY - 20 - 30, 0);
                if (this.tick == 6) {
                    GraphicsUtil.drawImage(g, this.images[38], GameData.centerX - 80 - 3, GameData.centerY - 20 - 37, 0);
                }
            } else if (this.tick > 11) {
                GraphicsUtil.drawImage(g, this.images[36], GameData.centerX - 80 - 28, GameData.centerY - 20 - 40, 0);
            }
        } else {
            // The selected group is drawn in three columns, 55, 80 and 105 pixels left of centre.
            // Only the first column is sized from the group's real count, while the second and
            // third are forced to 7 and 11, which gives the 8-row and 10-row tiers.
            for (int y = 0; y < 3; ++y) {
                if (y == 0) {
                    baseX = 55;
                } else if (y == 1) {
                    units = 7;
                    baseX = 80;
                } else if (y == 2) {
                    units = 11;
                    baseX = 105;
                }

                // advance toward the enemy, hold, then fall back
                if (this.tick < 7) {
                    baseX -= 11 * this.tick;
                } else if (this.tick < 12) {
                    baseX -= 66;
                } else if (this.tick < 18) {
                    baseX -= 11 * (18 - this.tick);
                }

                if (units > 10) {
                    rows = 10;
                    baseY = 78;
                    stepY = 15;
                } else if (units > 6) {
                    rows = 8;
                    baseY = 74;
                    stepY = 18;
                } else if (units > 3) {
                    rows = 5;
                    baseY = 66;
                    stepY = 25;
                } else if (units > 0) {
                    rows = 3;
                    baseY = 55;
                    stepY = 35;
                }

                // Once contact ends, five fallen sprites are drawn in a staggered column left of
                // centre. Ticks 18 and 20 skip them, which makes them flicker.
                if (this.tick >= 12 && this.tick != 18 && this.tick != 20) {
                    for (int i = 0; i < 5; ++i) {
                        GraphicsUtil.drawImage(g, this.images[31], GameData.centerX - 20 - 14 - i % 2 * 20, GameData.centerY - 66 - 25 + i * 25, 0);
                    }
                }

                for (row = 0; row < rows; ++row) {
                    // During contact, each row independently picks between its attack frame
                    // (offset pair 4-5) and its standing pair, using GraphicsUtil.randomInt(2).
                    // Group 2 adds an extra sprite at a fixed offset.
                    if (this.tick >= 7 && this.tick < 12 && GraphicsUtil.randomInt(2) == 0) {
                        GraphicsUtil.drawImage(g, this.images[10 + playerGroup * 3], GameData.centerX - baseX - offsets[4] - row % 2 * 10, GameData.centerY - baseY - offsets[5] + row * stepY, 0);
                        if (playerGroup == 2) {
                            GraphicsUtil.drawImage(g, this.images[11 + playerGroup * 3], GameData.centerX - baseX + 13 - row % 2 * 10, GameData.centerY - baseY - 18 + row * stepY, 0);
                        }
                    } else {
                        GraphicsUtil.drawImage(g, this.images[8 + playerGroup * 3], GameData.centerX - baseX - offsets[0] - row % 2 * 10, GameData.centerY - baseY - offsets[1] + row * stepY, 0);
                        GraphicsUtil.drawImage(g, this.images[9 + playerGroup * 3], GameData.centerX - baseX - offsets[2] - row % 2 * 10, GameData.centerY - baseY - offsets[3] + row * stepY, 0);
                    }
                }

                // The first column gets an effect on every row, and the other two only on rows
                // where randomInt(3) returns 0. The frame and its offsets rotate with (tick + row)
                // % 3. For example, tick 8 and row 1 give 0, which is slot 28 at iconOffsets 9 and
                // 30.
                if (this.tick >= 7 && this.tick < 12) {
                    for (row = 0; row < rows; ++row) {
                        if (y == 0) {
                            GraphicsUtil.drawImage(g, this.images[28 + (this.tick + row) % 3], GameData.centerX - baseX - this.iconOffsets[(this.tick + row) % 3 * 2] - row % 2 * 10, GameData.centerY - baseY - this.iconOffsets[1 + (this.tick + row) % 3 * 2] + row * stepY, 0);
                        } else if (GraphicsUtil.randomInt(3) == 0) {
                            GraphicsUtil.drawImage(g, this.images[28 + (this.tick + row) % 3], GameData.centerX - baseX - this.iconOffsets[(this.tick + row) % 3 * 2] - row % 2 * 10, GameData.centerY - baseY - this.iconOffsets[1 + (this.tick + row) % 3 * 2] + row * stepY, 0);
                        }
                    }
                }
            }
        }

        byte[] otherOffsets = null;
        units = 0;
        rows = 0;
        baseY = 0;
        stepY = 0;
        baseX = 0;
        // Against command entry 4, every enemy group advances at once. Each group uses its own
        // offsets and its hp-based count instead of the forced 7 and 11.
        if (playerGroup == 4) {
            for (row = 0; row < 3; ++row) {
                if (row == 0) {
                    otherOffsets = this.selectOffsetsA;
                    units = this.battle.hpB[1] / 10;
                    baseX = 55;
                } else if (row == 1) {
                    otherOffsets = this.selectOffsetsB;
                    units = this.battle.hpB[2] / 10;
                    baseX = 80;
                } else if (row == 2) {
                    otherOffsets = this.selectOffsetsC;
                    units = this.battle.hpB[3] / 10;
                    baseX = 105;
                }

                if (this.tick < 7) {
                    baseX -= 11 * this.tick;
                } else if (this.tick < 12) {
                    baseX -= 66;
                } else if (this.tick < 18) {
                    baseX -= 11 * (18 - this.tick);
                }

                if (units > 10) {
                    rows = 10;
                    baseY = 78;
                    stepY = 15;
                } else if (units > 6) {
                    rows = 8;
                    baseY = 74;
                    stepY = 18;
                } else if (units > 3) {
                    rows = 5;
                    baseY = 66;
                    stepY = 25;
                } else if (units > 0) {
                    rows = 3;
                    baseY = 55;
                    stepY = 35;
                }

                if (this.tick >= 12 && this.tick != 18 && this.tick != 20) {
                    for (int i = 0; i < 5; ++i) {
                        GraphicsUtil.drawImage(g, this.images[32], GameData.centerX + 20 - 14 + i % 2 * 20, GameData.centerY - 66 - 25 + i * 25, 0);
                    }
                }

                for (int i = 0; i < rows; ++i) {
                    if (this.tick >= 7 && this.tick < 12 && GraphicsUtil.randomInt(2) == 0) {
                        GraphicsUtil.drawImage(g, this.images[20 + row * 3], GameData.centerX + baseX - otherOffsets[4] + i % 2 * 10, GameData.centerY - baseY - otherOffsets[5] + i * stepY, 0);
                        if (row == 2) {
                            GraphicsUtil.drawImage(g, this.images[21 + row * 3], GameData.centerX + baseX - 33 + i % 2 * 10, GameData.centerY - baseY - 18 + i * stepY, 0);
                        }
                    } else {
                        GraphicsUtil.drawImage(g, this.images[18 + row * 3], GameData.centerX + baseX - otherOffsets[0] + i % 2 * 10, GameData.centerY - baseY - otherOffsets[1] + i * stepY, 0);
                        GraphicsUtil.drawImage(g, this.images[19 + row * 3], GameData.centerX + baseX - otherOffsets[2] + i % 2 * 10, GameData.centerY - baseY - otherOffsets[3] + i * stepY, 0);
                    }
                }

                if (this.tick >= 7 && this.tick < 12) {
                    for (int i = 0; i < rows; ++i) {
                        // Two effects are stacked per row. The first cycles slots 39 to 42 with
                        // (tick + i) % 4 but still takes its position from the % 3 offset pair.
                        // For example, tick 9 and i 0 give slot 40 drawn at the pair for frame 0.
                        GraphicsUtil.drawImage(g, this.images[39 + (this.tick + i) % 4], GameData.centerX + baseX - this.iconOffsets[(this.tick + i) % 3 * 2] + i % 2 * 10, GameData.centerY - baseY - this.iconOffsets[1 + (this.tick + i) % 3 * 2] + i * stepY, 0);
                        GraphicsUtil.drawImage(g, this.images[28 + (this.tick + i) % 3], GameData.centerX + baseX - this.iconOffsets[(this.tick + i) % 3 * 2] + i % 2 * 10, GameData.centerY - baseY - this.iconOffsets[1 + (this.tick + i) % 3 * 2] + i * stepY, 0);
                    }
                }
            }
        } else {
            // Outside entry 4, only the targeted enemy group is drawn, in three columns mirrored
            // from the player side. The first column is sized by the group's hp / 10 and the other
            // two are forced to 7 and 11.
            if (enemyGroup == 0) {
                otherOffsets = this.selectOffsetsA;
                units = this.battle.hpB[1] / 10;
            } else if (enemyGroup == 1) {
                otherOffsets = this.selectOffsetsB;
                units = this.battle.hpB[2] / 10;
            } else if (enemyGroup == 2) {
                otherOffsets = this.selectOffsetsC;
                units = this.battle.hpB[3] / 10;
            }

            for (row = 0; row < 3; ++row) {
                if (row == 0) {
                    baseX = 55;
                } else if (row == 1) {
                    units = 7;
                    baseX = 80;
                } else if (row == 2) {
                    units = 11;
                    baseX = 105;
                }

                if (this.tick < 7) {
                    baseX -= 11 * this.tick;
                } else if (this.tick < 12) {
                    baseX -= 66;
                } else if (this.tick < 18) {
                    baseX -= 11 * (18 - this.tick);
                }

                if (units > 10) {
                    rows = 10;
                    baseY = 78;
                    stepY = 15;
                } else if (units > 6) {
                    rows = 8;
                    baseY = 74;
                    stepY = 18;
                } else if (units > 3) {
                    rows = 5;
                    baseY = 66;
                    stepY = 25;
                } else if (units > 0) {
                    rows = 3;
                    baseY = 55;
                    stepY = 35;
                }

                // The enemy-side fallen sprites sit in a staggered column just right of centre,
                // and skip ticks 18 and 20 in the same way.
                if (this.tick >= 12 && this.tick != 18 && this.tick != 20) {
                    for (int i = 0; i < 5; ++i) {
                        GraphicsUtil.drawImage(g, this.images[32], GameData.centerX + 20 - 14 + i % 2 * 20, GameData.centerY - 66 - 25 + i * 25, 0);
                    }
                }

                for (int i = 0; i < rows; ++i) {
                    if (this.tick >= 7 && this.tick < 12 && GraphicsUtil.randomInt(2) == 0) {
                        GraphicsUtil.drawImage(g, this.images[20 + enemyGroup * 3], GameData.centerX + baseX - otherOffsets[4] + i % 2 * 10, GameData.centerY - baseY - otherOffsets[5] + i * stepY, 0);
                        if (enemyGroup == 2) {
                            GraphicsUtil.drawImage(g, this.images[21 + enemyGroup * 3], GameData.centerX + baseX - 33 + i % 2 * 10, GameData.centerY - baseY - 18 + i * stepY, 0);
                        }
                    } else {
                        GraphicsUtil.drawImage(g, this.images[18 + enemyGroup * 3], GameData.centerX + baseX - otherOffsets[0] + i % 2 * 10, GameData.centerY - baseY - otherOffsets[1] + i * stepY, 0);
                        GraphicsUtil.drawImage(g, this.images[19 + enemyGroup * 3], GameData.centerX + baseX - otherOffsets[2] + i % 2 * 10, GameData.centerY - baseY - otherOffsets[3] + i * stepY, 0);
                    }
                }

                if (this.tick >= 7 && this.tick < 12) {
                    for (int i = 0; i < rows; ++i) {
                        if (row == 0) {
                            GraphicsUtil.drawImage(g, this.images[28 + (this.tick + i) % 3], GameData.centerX + baseX - this.iconOffsets[(this.tick + i) % 3 * 2] + i % 2 * 10, GameData.centerY - baseY - this.iconOffsets[1 + (this.tick + i) % 3 * 2] + i * stepY, 0);
                        } else if (GraphicsUtil.randomInt(3) == 0) {
                            GraphicsUtil.drawImage(g, this.images[28 + (this.tick + i) % 3], GameData.centerX + baseX - this.iconOffsets[(this.tick + i) % 3 * 2] + i % 2 * 10, GameData.centerY - baseY - this.iconOffsets[1 + (this.tick + i) % 3 * 2] + i * stepY, 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only while dirty is set and clears it on each key it handles. Key -5 confirms, -3 and
     * -4 move the cursor with wraparound, and -7 backs out of target selection or closes the
     * tutorial. Keys pressed in phases 1, 2 and 3 are ignored.
     */
    public void handleKey(int keyCode) {
        if (this.dirty) {
            switch (this.phase) {
                case 0:
                    if (this.menuMode == 0) {
                        if (keyCode == -5) {
                            this.dirty = false;
                            // Entries 0 to 2 pick one of the player's groups and need that group's
                            // hp above 0; cursor 1, for example, checks hpA[2]. Entries 3 and 4
                            // are refused once cannotRetreat is set. Entry 3 goes on to target
                            // selection, while entry 4 starts the round straight away and keeps
                            // whatever selectedB already holds.
                            if (this.cursor != 3 && this.cursor != 4) {
                                if (this.battle.hpA[this.cursor + 1] > 0) {
                                    this.battle.selectedA = (byte) this.cursor;
                                    this.cursor = 0;
                                    this.menuMode = 1;
                                } else {
                                    GameCanvas.soundPlayer.playError();
                                }
                            } else if (!this.cannotRetreat) {
                                this.battle.selectedA = (byte) this.cursor;
                                if (this.cursor == 3) {
                                    this.cursor = 0;
                                    this.menuMode = 1;
                                } else if (this.cursor == 4) {
                                    this.cursor = 0;
                                    this.menuMode = 0;
                                    this.tick = 0;
                                    this.phase = 1;
                                }
                            } else {
                                GameCanvas.soundPlayer.playError();
                            }
                        } else if (keyCode == -3) {
                            this.dirty = false;
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 4;
                            }
                        } else if (keyCode == -4) {
                            this.dirty = false;
                            ++this.cursor;
                            if (this.cursor > 4) {
                                this.cursor = 0;
                            }
                        }
                    } else if (this.menuMode == 1) {
                        if (keyCode == -5) {
                            this.dirty = false;
                            // The target must still have hp above 0. Confirming starts phase 1
                            // without touching turnSide, which every return to phase 0 in this
                            // class has already set to 0.
                            if (this.battle.hpB[this.cursor + 1] > 0) {
                                this.battle.selectedB = (byte) this.cursor;
                                this.cursor = 0;
                                this.menuMode = 0;
                                this.tick = 0;
                                this.phase = 1;
                            } else {
                                GameCanvas.soundPlayer.playError();
                            }
                        } else if (keyCode == -3) {
                            this.dirty = false;
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 2;
                            }
                        } else if (keyCode == -4) {
                            this.dirty = false;
                            ++this.cursor;
                            if (this.cursor > 2) {
                                this.cursor = 0;
                            }
                        } else if (keyCode == -7) {
                            this.dirty = false;
                            // Restoring cursor from selectedA reopens the command menu on the
                            // entry chosen before.
                            this.cursor = this.battle.selectedA;
                            this.menuMode = 0;
                        }
                    }
                    break;
                case 4:
                    // Key -5 turns the page, or closes the dialog on the last page. Key -7 closes
                    // it at once. Closing leads into the command menu with the player to act.
                    if ((keyCode == -5 || keyCode == -7) && this.tutorialShown == 1) {
                        this.dirty = false;
                        if (keyCode == -7 || this.assets.hud.page + 1 >= this.assets.hud.pageCount) {
                            this.assets.hud.closeDialog();
                            this.battle.turnSide = 0;
                            this.phase = 0;
                        } else if (this.assets.hud.page + 1 < this.assets.hud.pageCount) {
                            this.assets.hud.nextPage();
                        }
                    }
            }
        }

    }

    /**
     * Marks the battle as over and maps the result of resolveRound to the next screen: 0 selects
     * screen 4 and 1 selects screen 5. Any other result leaves nextScreen unchanged.
     */
    public void finishBattle() {
        this.game.battleOver = true;
        int result = this.battle.resolveRound();
        if (result == 0) {
            this.game.nextScreen = 4;
        } else if (result == 1) {
            this.game.nextScreen = 5;
        }

    }
}
