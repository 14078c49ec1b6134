/*
 * Runs a battle screen between the player's troops and an enemy force kept in a Troop, as a phase
 * machine shared by update, paint and onKey. Phase 0 waits for a command and target chosen through
 * onKey. Phase 1 plays the attack animation and applies damage at frame 12. Phase 2 pauses before
 * the enemy's counterattack, phase 3 hands the outcome to finishBattle, and phase 4 shows tutorial
 * text. paint draws each phase from the images array, whose slots the load methods and enter must
 * fill first, and it re-arms the redraw flag that onKey needs before it accepts a key.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WarPanel {

    /**
     * Supplies image loading, text loading, framed panels and the tutorial text pager
     * (menuScreen).
     */
    public GameCanvas loader;
    /**
     * Owning map screen; its panel supplies UI strips and digit images, and finishBattle writes
     * its locked flag and menuState.
     */
    public WorldMapScreen canvas;
    /**
     * Battle data: baseCounts holds the own side and liveAmounts the enemy side, with index 0 the
     * total and 1 to 3 the spear, shield and archer groups. primary is the chosen own action (0 to
     * 4), secondary the chosen enemy group, and tag is 0 on the player's turn and 1 on the
     * enemy's.
     */
    public Troop battle;
    /**
     * 0 choose command, 1 attack animation, 2 pause before the enemy turn, 3 result, 4 tutorial;
     * update and paint switch on it.
     */
    public int phase;
    /**
     * In phase 0: 0 is the five-item command row and 1 is the three-item enemy target row.
     */
    public int subMenu;
    /**
     * Stays in 0 to 4 while subMenu is 0 and in 0 to 2 while subMenu is 1; onKey wraps it at both
     * ends.
     */
    public int cursor;
    /**
     * Tick counter for phases 1 to 3, reset to 0 whenever a phase starts or ends; drawFight keys
     * every pose and movement off it.
     */
    public int frame;
    /**
     * 1 only while the tutorial opened by enter is on screen; paint and onKey check it in phase 4.
     */
    public int tutorialActive;
    /**
     * Input gate: each key that onKey acts on clears it, and paint sets it again in phase 0 (and
     * in phase 4 during the tutorial), so at most one key is handled per drawn frame.
     */
    public boolean redraw;
    /**
     * Set at frame 12 of a player turn whose action is a skill (3 or 4); after that onKey refuses
     * both skill commands for the rest of the battle.
     */
    public boolean noRetreat;
    /**
     * 43 slots indexed by fixed arithmetic: UI strips at the start, own units from 8 as base,
     * overlay and attack pose per type (8 + type * 3), enemy units from 18 the same way, arrows at
     * 17 and 27, hit effects 28 to 30, death markers 31 and 32, skill poses and effects 33 to 42.
     */
    public Image[] images;

    /**
     * Background tiles: 0 for middle rows, 1 for row 1, 2 for row 12 and 3 for the outer rows 0
     * and 13 in drawTopBar.
     */
    public Image[] tileImages;

    // Draw offsets per unit type: base image x/y, overlay image x/y, attack image x/y
    public byte[] ownSpearOffsets = new byte[] {16, 35, 6, 8, 13, 34};
    /**
     * Each offset is subtracted from the column position, so larger values move the sprite left or
     * up; the enemy tables are read the same way against mirrored columns.
     */
    public byte[] ownShieldOffsets = new byte[] {14, 35, 6, 9, 10, 34};
    public byte[] ownArcherOffsets = new byte[] {12, 35, 6, 8, 8, 35};
    public byte[] enemySpearOffsets = new byte[] {16, 34, 7, 7, 28, 34};
    public byte[] enemyShieldOffsets = new byte[] {9, 34, 8, 7, 22, 34};
    public byte[] enemyArcherOffsets = new byte[] {9, 34, 6, 7, 11, 35};
    // x/y pairs for the three hit effect frames
    public byte[] effectOffsets = new byte[] {9, 30, 15, 32, 29, 48};

    /**
     * Only the UI strips are loaded here; unit, effect and tile slots stay null until the matching
     * load methods and enter run, and paint reads them without checks.
     */
    public WarPanel(WorldMapScreen canvas, GameCanvas loader, byte primary, byte secondary) {
        images = new Image[43];
        tileImages = new Image[4];
        this.loader = loader;
        this.canvas = canvas;
        // The two bytes start the Troop; later onKey overwrites primary and secondary with the
        // player's picks.
        battle = new Troop(primary, secondary);
        loadUi();
    }

    /**
     * Each load method fills fixed slots that drawUnits and drawFight reach by index; slot 8 is
     * the own spear base (8 + 0 * 3) and slot 27 is the arrow drawn beside attacking enemy archers
     * (21 + 2 * 3).
     */
    public final void loadOwnSpearBaseAndEnemyArrow() {
        images[8] = loader.loadImageAt("mon/mon0_2", 15);
        images[27] = loader.loadImageAt("mon/effect_1", 13);
    }

    /**
     * Enemy spear base and overlay, slots 18 and 19 (18 + 0 * 3 and 19 + 0 * 3).
     */
    public final void loadEnemySpearImages() {
        images[18] = loader.loadImageAt("mon/mon0_2", 10);
        images[19] = loader.loadImageAt("mon/mon0_2", 11);
    }

    /**
     * Enemy shield overlay and attack pose, slots 22 and 23 (19 + 1 * 3 and 20 + 1 * 3).
     */
    public final void loadEnemyShieldOverlayAndAttack() {
        images[22] = loader.loadImageAt("mon/mon0_3", 11);
        images[23] = loader.loadImageAt("mon/mon0_3", 14);
    }

    /**
     * Enemy archer base and overlay, slots 24 and 25 (18 + 2 * 3 and 19 + 2 * 3).
     */
    public final void loadEnemyArcherImages() {
        images[24] = loader.loadImageAt("mon/mon0_5", 9);
        images[25] = loader.loadImageAt("mon/mon0_5", 10);
    }

    /**
     * Sweep skill (action 4) strike pose in slot 37 and its first-frame flash in slot 38.
     */
    public final void loadSweepStrikeImages() {
        images[37] = loader.loadImageAt("char/Achar_2", 21);
        images[38] = loader.loadImageAt("char/Achar_2", 73);
    }

    /**
     * Slot 13 is the own shield attack pose (10 + 1 * 3) and slot 14 the own archer base (8 + 2 *
     * 3).
     */
    public final void loadOwnShieldAttackAndArcherBase() {
        images[13] = loader.loadImageAt("mon/mon0_3", 19);
        images[14] = loader.loadImageAt("mon/mon0_5", 14);
    }

    /**
     * Tiles 1 and 3 are the edge rows of drawTopBar's background; slot 41 is one of the four sweep
     * effects chosen by (frame + row) % 4.
     */
    public final void loadEdgeTilesAndSweepEffect() {
        tileImages[1] = loader.loadImageAt("map/map_tile_f", 2);
        images[41] = loader.loadImageAt("char/effect", 10);
        tileImages[3] = loader.loadImageAt("map/map_tile_f", 31);
    }

    /**
     * Skill 1 (action 3) stance in slot 33 and swing pose in slot 34.
     */
    public final void loadPowerStrikePoses() {
        images[33] = loader.loadImageAt("char/Achar_1", 28);
        images[34] = loader.loadImageAt("char/Achar_1", 29);
    }

    /**
     * Own archer overlay in slot 15 and the arrow in slot 17, drawn at 11 + 2 * 3 during archer
     * attacks.
     */
    public final void loadOwnArcherOverlayAndArrow() {
        images[15] = loader.loadImageAt("mon/mon0_5", 15);
        images[17] = loader.loadImageAt("mon/effect_1", 14);
    }

    /**
     * Own spear overlay and attack pose, slots 9 and 10.
     */
    public final void loadOwnSpearOverlayAndAttack() {
        images[9] = loader.loadImageAt("mon/mon0_2", 16);
        images[10] = loader.loadImageAt("mon/mon0_2", 19);
    }

    /**
     * Enemy spear attack pose in slot 20 and enemy shield base in slot 21 (18 + 1 * 3).
     */
    public final void loadEnemySpearAttackAndShieldBase() {
        images[20] = loader.loadImageAt("mon/mon0_2", 14);
        images[21] = loader.loadImageAt("mon/mon0_3", 10);
    }

    /**
     * Three hit effect frames cycled by (frame + row) % 3 and placed by effectOffsets.
     */
    public final void loadHitEffects() {
        images[28] = loader.loadImageAt("char/effect", 0);
        images[29] = loader.loadImageAt("char/effect", 1);
        images[30] = loader.loadImageAt("char/effect", 2);
    }

    /**
     * Sweep stance in slot 36 and sweep effects in slots 39 and 40.
     */
    public final void loadSweepPoseAndEffects() {
        images[36] = loader.loadImageAt("char/Achar_2", 22);
        images[39] = loader.loadImageAt("char/effect", 5);
        images[40] = loader.loadImageAt("char/effect", 6);
    }

    /**
     * Own shield base and overlay, slots 11 and 12.
     */
    public final void loadOwnShieldImages() {
        images[11] = loader.loadImageAt("mon/mon0_3", 15);
        images[12] = loader.loadImageAt("mon/mon0_3", 16);
    }

    /**
     * Fills the leading UI slots from one strip; slots 0 to 7 are read as command icons, top bar
     * art and the own and enemy highlight frames.
     */
    private void loadUi() {
        loader.loadImageRange(images, "ui/def_game", 0, 7, null);
    }

    /**
     * Slot 26 is the enemy archer attack pose (20 + 2 * 3); slot 32 is the enemy death marker
     * drawn from frame 12.
     */
    public final void loadEnemyArcherAttackAndDeath() {
        images[26] = loader.loadImageAt("mon/mon0_5", 12);
        images[32] = GameCanvas.loadImage("mon/sol0_die");
    }

    /**
     * Slot 31 is the own death marker; slot 35 is the projectile that skill 1 throws during frames
     * 4 to 6.
     */
    public final void loadOwnDeathAndStrikeProjectile() {
        images[31] = GameCanvas.loadImage("mon/sol2_die");
        images[35] = loader.loadImageAt("char/Achar_1", 55);
    }

    /**
     * Slot 42 completes the four sweep effects; tiles 0 and 2 fill the middle rows and row 12.
     */
    public final void loadGroundTilesAndSweepEffect() {
        images[42] = loader.loadImageAt("char/effect", 11);
        tileImages[0] = loader.loadImageAt("map/map_tile_f", 12);
        tileImages[2] = loader.loadImageAt("map/map_tile_f", 22);
    }

    /**
     * Loads the last unit slot (16, own archer attack pose) and picks the starting phase: phase 4
     * with the tutorial text when the three CodeTables flags match, otherwise phase 0 on the
     * player's turn.
     */
    public final void enter() {
        images[16] = loader.loadImageAt("mon/mon0_5", 17);
        if (CodeTables.flagByteP2 == 0 && CodeTables.flagByteQ == 1 && CodeTables.flagByteR == 0) {
            loader.menuScreen.setText(loader.loadText("/text/def_tuto_1.txt"), false, 158, 18);
            tutorialActive = 1;
            subMenu = 0;
            phase = 4;
            redraw = true;
        } else {
            battle.tag = 0;
            phase = 0;
        }
        // Lets onKey accept the first key before any paint has run.
        redraw = true;
    }

    /**
     * Drops the Troop and frees the image slots; tileImages and the other fields are left as they
     * are.
     */
    public final void release() {
        if (battle != null) {
            battle = null;
        }
        GameCanvas.releaseImages(images);
        images = null;
    }

    /**
     * Called once per tick; phases 0 and 4 advance only through onKey.
     */
    public final void update() {
        switch (phase) {
            case 0:
                break;

            case 1:
                // The first tick after a phase change sees frame 1, because onKey and the phase 2
                // hand-off reset it to 0.
                frame++;
                if (frame >= 7 && frame < 12) {
                    // Frames 7, 9 and 11 are the odd frames of the clash, so a hit sound plays
                    // three times.
                    if (frame % 2 == 1) {
                        GameCanvas.resources.playSound(new StringBuffer("hit").append(GameUtil.randomBelow(4)).toString());
                    }
                } else if (frame == 12) {
                    // Damage lands once, at frame 12, right after the clash frames end.
                    int attackPower = 0;
                    if (battle.tag == 0) {
                        if (battle.primary != 3 && battle.primary != 4) {
                            // The larger of the attacker's baseAmounts entry and the defender's
                            // amounts entry; e.g. primary 0 and secondary 1 with baseAmounts[1] =
                            // 30 and amounts[2] = 45 give 45.
                            attackPower = battle.baseAmounts[battle.primary + 1] < battle.amounts[battle.secondary + 1] ?
                                    battle.amounts[battle.secondary + 1] : battle.baseAmounts[battle.primary + 1];
                        } else {
                            // Skill actions leave attackPower at 0 for applyTrade and lock skills
                            // out through noRetreat.
                            noRetreat = true;
                        }
                        // Own counts come first on the player's turn; the enemy branch below swaps
                        // the two arrays.
                        battle.applyTrade(attackPower, battle.baseCounts, battle.liveAmounts);
                    } else {
                        // Enemy turn: the same larger-of-two rule with the roles reversed,
                        // secondary for baseAmounts and primary for amounts.
                        attackPower = battle.baseAmounts[battle.secondary + 1] < battle.amounts[battle.primary + 1] ?
                                battle.amounts[battle.primary + 1] : battle.baseAmounts[battle.secondary + 1];
                        battle.applyTrade(attackPower, battle.liveAmounts, battle.baseCounts);
                    }
                    GameCanvas.resources.playSound("war_back0");
                } else if (frame > 20) {
                    frame = 0;
                    // Index 0 is each side's total, so either side reaching 0 ends the battle
                    // whichever turn it is.
                    if (battle.baseCounts[0] == 0 || battle.liveAmounts[0] == 0) {
                        phase = 3;
                    } else {
                        // After the player's attack the enemy always answers through phase 2;
                        // after the enemy's attack play returns to the command menu.
                        if (battle.tag == 0) {
                            phase = 2;
                            return;
                        }
                        battle.tag = 0;
                        phase = 0;
                    }
                }
                break;

            case 2:
                frame++;
                // Eight ticks of the waiting banner before the enemy attacks.
                if (frame > 7) {
                    frame = 0;
                    battle.tag = 1;
                    // Runs with the enemy counts first while tag is already 1; phase 1 then
                    // animates and applies that attack.
                    battle.resolve(battle.liveAmounts, battle.baseCounts);
                    phase = 1;
                }
                break;

            case 3:
                frame++;
                // Eight ticks of the result banner before finishBattle.
                if (frame > 7) {
                    frame = 0;
                    finishBattle();
                }
                break;
        }
    }

    /**
     * Keeps no state of its own beyond setting redraw; every layout value comes from CodeTables,
     * phase, subMenu, cursor and frame.
     */
    public final void paint(Graphics graphics) {
        String[] labels;
        String[] subLabels;
        switch (phase) {
            case 0:
                drawTopBar(graphics);
                drawUnits(graphics);
                // Command box: three unit icons and two skill icons on one row, with the label and
                // hint for the cursor item underneath.
                if (subMenu == 0) {
                    labels = new String[] {"\u77db\u5175", "\u76fe\u5175", "\u5f13\u5175", "\u6280\u80fd1", "\u6280\u80fd2"};
                    subLabels = new String[] {"\u64c5\u957f\u653b\u76fe\u5175", "\u64c5\u957f\u653b\u5f13\u5175", "\u64c5\u957f\u653b\u77db\u5175", "\u5f3a\u653b\u51fb", "\u653b\u51fb\u5168\u90e8"};
                    graphics.setColor(0);
                    // The box is 107 wide, centred on blockIndexC (from 54 left to 53 right), with
                    // its top 72 above blockIndexD.
                    graphics.fillRect(CodeTables.blockIndexC - 54, CodeTables.blockIndexD - 67 - 5, 107, 99);
                    graphics.setColor(12562847);
                    graphics.drawRect(CodeTables.blockIndexC - 54 + 1, CodeTables.blockIndexD - 67 + 1 - 5, 104, 21);
                    graphics.drawRect(CodeTables.blockIndexC - 54 + 1, CodeTables.blockIndexD - 67 + 20 - 5, 104, 77);
                    GameUtil.drawText(graphics, "\u9009\u62e9\u547d\u4ee4", CodeTables.blockIndexC, CodeTables.blockIndexD - 67 - 2, 2, 16777215);
                    for (int i = 0; i < 3; i++) {
                        // Unit icons are 15 px cells taken side by side from the images[0] strip
                        // (source x 0, 15, 30) and placed 19 px apart; the selected one gets the
                        // highlight colour.
                        GameUtil.drawPanel(graphics, CodeTables.blockIndexC - 54 + 7 + i * 19, CodeTables.blockIndexD - 67 + 20 + 7, 15, 17, cursor == i ? 3407615 : 6839888);
                        GameUtil.drawImageClipped(graphics, images[0], CodeTables.blockIndexC - 54 + 7 + i * 19, CodeTables.blockIndexD - 67 + 20 + 8, 15, 15, i * 15, 0);
                    }
                    GameUtil.drawPanel(graphics, CodeTables.blockIndexC - 54 + 7 + 57, CodeTables.blockIndexD - 67 + 20 + 7, 16, 17, cursor == 3 ? 3407615 : 6839888);
                    // The two skill icons are 16 px cells at source x 45 and 61, placed 57 and 77
                    // px past the first icon.
                    GameUtil.drawImageClipped(graphics, images[0], CodeTables.blockIndexC - 54 + 7 + 57, CodeTables.blockIndexD - 67 + 20 + 8, 16, 15, 45, 0);
                    GameUtil.drawPanel(graphics, CodeTables.blockIndexC - 54 + 7 + 57 + 20, CodeTables.blockIndexD - 67 + 20 + 7, 16, 17, cursor == 4 ? 3407615 : 6839888);
                    GameUtil.drawImageClipped(graphics, images[0], CodeTables.blockIndexC - 54 + 7 + 57 + 20, CodeTables.blockIndexD - 67 + 20 + 8, 16, 15, 61, 0);
                    GameUtil.drawPanel(graphics, CodeTables.blockIndexC - 54 + 7, CodeTables.blockIndexD - 69 + 50, 93, 20, 6839888);
                    // labels and subLabels hold five entries, matching cursor's 0 to 4 range in
                    // this submenu.
                    GameUtil.drawText(graphics, labels[cursor], CodeTables.blockIndexC, CodeTables.blockIndexD - 69 + 50 + 2, 2, 16777215);
                    GameUtil.drawText(graphics, subLabels[cursor], CodeTables.blockIndexC, CodeTables.blockIndexD - 67 + 50 + 2 + 20, 2, 3407615);
                    GameUtil.drawImageClipped(graphics, canvas.panel.uiImages[3], CodeTables.blockIndexC - 54 + 7, CodeTables.blockIndexD - 67 + 51, 9, 14, 0, 0);
                    GameUtil.drawImageClipped(graphics, canvas.panel.uiImages[3], CodeTables.blockIndexC + 46 - 9, CodeTables.blockIndexD - 67 + 51, 9, 14, 9, 0);
                } else if (subMenu == 1) {
                    labels = new String[] {"\u77db\u5175", "\u76fe\u5175", "\u5f13\u5175"};
                    subLabels = new String[] {"\u88ab\u5f13\u5175\u514b", "\u88ab\u77db\u5175\u514b", "\u88ab\u76fe\u5175\u514b"};
                    // Stays null only for a cursor outside 0 to 2, which onKey does not allow in
                    // this submenu.
                    byte[] offsets = (byte[]) null;
                    if(cursor == 0) {
                        offsets = enemySpearOffsets;
                    }else if(cursor == 1) {
                        offsets = enemyShieldOffsets;
                    }else if(cursor == 2) {
                        offsets = enemyArcherOffsets;
                    }
                    graphics.setColor(0);
                    // The target box is 25 px taller than the command box to fit the enemy unit
                    // preview.
                    graphics.fillRect(CodeTables.blockIndexC - 54, CodeTables.blockIndexD - 67 - 5, 107, 124);
                    graphics.setColor(12562847);
                    graphics.drawRect(CodeTables.blockIndexC - 54 + 1, CodeTables.blockIndexD - 67 + 1 - 5, 104, 21);
                    graphics.drawRect(CodeTables.blockIndexC - 54 + 1, CodeTables.blockIndexD - 67 + 20 - 5, 104, 102);
                    GameUtil.drawText(graphics, "\u9009\u62e9\u5bf9\u8c61", CodeTables.blockIndexC, CodeTables.blockIndexD - 67 - 2, 2, 16777215);
                    // Previews the enemy group under the cursor from its base and overlay slots,
                    // 18 + cursor * 3 and 19 + cursor * 3.
                    GameUtil.drawImageAligned(graphics, images[18 + cursor * 3], CodeTables.blockIndexC - offsets[0], CodeTables.blockIndexD - offsets[1], 0);
                    GameUtil.drawImageAligned(graphics, images[19 + cursor * 3], CodeTables.blockIndexC - offsets[2], CodeTables.blockIndexD - offsets[3], 0);
                    GameUtil.drawImageClipped(graphics, canvas.panel.uiImages[5], CodeTables.blockIndexC - 30, CodeTables.blockIndexD - 67 + 45, 5, 9, 37, 43);
                    GameUtil.drawImageClipped(graphics, canvas.panel.uiImages[5], CodeTables.blockIndexC + 22, CodeTables.blockIndexD - 67 + 45, 5, 9, 42, 43);
                    GameUtil.drawPanel(graphics, CodeTables.blockIndexC - 54 + 7, CodeTables.blockIndexD - 69 + 50 + 25, 93, 20, 6839888);
                    GameUtil.drawText(graphics, labels[cursor], CodeTables.blockIndexC, CodeTables.blockIndexD - 69 + 50 + 25 + 2, 2, 16777215);
                    GameUtil.drawText(graphics, subLabels[cursor], CodeTables.blockIndexC, CodeTables.blockIndexD - 67 + 50 + 25 + 2 + 20, 2, 3407615);
                    GameUtil.drawImageClipped(graphics, canvas.panel.uiImages[3], CodeTables.blockIndexC - 54 + 7, CodeTables.blockIndexD - 67 + 25 + 51, 9, 14, 0, 0);
                    GameUtil.drawImageClipped(graphics, canvas.panel.uiImages[3], CodeTables.blockIndexC + 46 - 9, CodeTables.blockIndexD - 67 + 25 + 51, 9, 14, 9, 0);
                }
                // Re-arms input once a frame of the menu has been drawn.
                redraw = true;
                return;

            case 1:
                drawTopBar(graphics);
                drawFight(graphics);
                return;

            case 2:
                drawTopBar(graphics);
                drawUnits(graphics);
                // Banner shown for the eight ticks of phase 2, over the idle formations.
                loader.drawPanel(graphics, 120, 50, CodeTables.blockIndexC, CodeTables.blockIndexD - 100, false);
                GameUtil.drawText(graphics, "\u653b\u51fb\u654c\u519b", CodeTables.blockIndexC, CodeTables.blockIndexD - 105 + 12, 2, 16777215);
                GameUtil.drawText(graphics, "\u51c6\u5907\u4e2d", CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 27, 2, 16777215);
                return;

            case 3:
                drawTopBar(graphics);
                drawUnits(graphics);
                loader.drawPanel(graphics, 120, 50, CodeTables.blockIndexC, CodeTables.blockIndexD - 100, false);
                // The first line joins the text loaded from the file named after battle.index with
                // a fixed suffix.
                GameUtil.drawText(graphics, new StringBuffer(String.valueOf(loader.loadText(new StringBuffer("/text/vill_").append(battle.index).append(".txt").toString()))).append("\u5b88\u57ce").toString(), CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 12 - 2, 2, 16777215);
                // The outcome line depends only on whether the enemy total has reached 0.
                GameUtil.drawText(graphics, ((battle.liveAmounts[0] == 0) ? "\u6210\u529f." : "\u5931\u8d25."), CodeTables.blockIndexC, CodeTables.blockIndexD - 100 + 27 + 2, 2, 16777215);
                return;

            case 4:
                drawTopBar(graphics);
                drawUnits(graphics);
                if (tutorialActive == 1) {
                    // Uses the bottom strip that drawTopBar leaves empty in phase 4; redraw is
                    // re-armed only while the tutorial is up.
                    loader.drawPanel(graphics, CodeTables.roundCountA, 65, CodeTables.blockIndexC, CodeTables.roundCountB - 65, true);
                    loader.menuScreen.draw(graphics, 12, CodeTables.roundCountB - 57 - 19, 16777215);
                    redraw = true;
                }
                break;
        }
    }

    /**
     * Draws the background, the header with both strength bars and faction names, and, outside
     * phase 4, the bottom panel with leaders and counts.
     */
    private void drawTopBar(Graphics graphics) {
        // 14 rows of 16 px tiles starting 132 px above blockIndexD, with enough columns
        // (roundCountA / 16 + 1) to cover the width.
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < CodeTables.roundCountA / 16 + 1; j++) {
                if (i != 0 && i != 13) {
                    if (i == 1) {
                        GameUtil.drawImageAligned(graphics, tileImages[1], j * 16, CodeTables.blockIndexD - 20 - 112 + i * 16, 3);
                    } else if (i == 12) {
                        GameUtil.drawImageAligned(graphics, tileImages[2], j * 16, CodeTables.blockIndexD - 20 - 112 + i * 16, 3);
                    } else {
                        GameUtil.drawImageAligned(graphics, tileImages[0], j * 16, CodeTables.blockIndexD - 20 - 112 + i * 16, 3);
                    }
                } else {
                    GameUtil.drawImageAligned(graphics, tileImages[3], j * 16, CodeTables.blockIndexD - 20 - 112 + i * 16, 3);
                }
            }
        }
        graphics.setColor(0);
        // The black header, 35 px high, is painted over the top tiles.
        graphics.fillRect(0, 0, CodeTables.roundCountA, 35);
        graphics.setColor(12562847);
        graphics.drawRect(1, 1, CodeTables.roundCountA - 3, 32);

        GameUtil.drawImageAligned(graphics, images[1], CodeTables.blockIndexC, 6, 2);
        graphics.setColor(10128745);
        graphics.drawRect(CodeTables.blockIndexC - 111, 23, 91, 7);
        graphics.drawRect(CodeTables.blockIndexC + 20, 23, 91, 7);
        graphics.setColor(10951198);
        // Own bar grows leftward from C - 20: width 90 * baseCounts[0] / baseAmounts[0]; e.g. 300
        // of 600 gives 45 px starting at C - 65. Multiplying before dividing keeps the integer
        // result from truncating to 0 early.
        graphics.fillRect(CodeTables.blockIndexC - 110 + 90 - 90 * battle.baseCounts[0] / battle.baseAmounts[0], 24, 90 * battle.baseCounts[0] / battle.baseAmounts[0], 6);
        graphics.setColor(2373340);
        // Enemy bar grows rightward from C + 21 by the same rule against amounts[0].
        graphics.fillRect(CodeTables.blockIndexC + 21, 24, 90 * battle.liveAmounts[0] / battle.amounts[0], 6);

        GameUtil.drawText(graphics, "\u8700\u56fd", CodeTables.blockIndexC - 110, 3, 0, 16777215);
        String factionName = "";
        // Index 99 gets its own label; otherwise stateTable values 1, 3 and 4 choose a label and
        // any other value leaves the name empty.
        if (battle.partnerIndex == 99) {
            factionName = "\u53db\u4e71\u519b";
        } else if (CodeTables.stateTable[battle.partnerIndex] == 1) {
            factionName = "\u9b4f\u56fd";
        } else if (CodeTables.stateTable[battle.partnerIndex] == 3) {
            factionName = "\u5434\u56fd";
        } else if (CodeTables.stateTable[battle.partnerIndex] == 4) {
            factionName = "\u5176\u4ed6\u52bf\u529b";
        }
        GameUtil.drawText(graphics, factionName, CodeTables.blockIndexC + 110, 3, 1, 16777215);
        if (phase != 4) {
            loader.drawPanel(graphics, CodeTables.roundCountA, 85, CodeTables.blockIndexC, CodeTables.roundCountB - 85, false);
            GameUtil.drawText(graphics, "\u77db\u5175", CodeTables.blockIndexC, CodeTables.roundCountB - 62 + 8, 2, 16747008);
            GameUtil.drawText(graphics, "\u76fe\u5175", CodeTables.blockIndexC, CodeTables.roundCountB - 62 + 8 + 15, 2, 16747008);
            GameUtil.drawText(graphics, "\u5f13\u5175", CodeTables.blockIndexC, CodeTables.roundCountB - 62 + 8 + 30, 2, 16747008);
            GameUtil.drawText(graphics, "\u8363\u8f69", 37, CodeTables.roundCountB - 57 - 22, 2, 16777215);
            graphics.setColor(12562847);
            graphics.drawRect(15, CodeTables.roundCountB - 57 + 1, 44, 47);
            GameUtil.drawImageAligned(graphics, GameCanvas.loadImage("face/c_face"), 17, CodeTables.roundCountB - 57 + 3, 0);
            // Totals appear as digit images and the per-type counts as text, all divided by 10
            // with integer division.
            GameUtil.drawDigits(graphics, canvas.panel.numberImages[6], (battle.baseCounts[0] / 10), CodeTables.blockIndexC - 30 + 10, CodeTables.roundCountB - 62 + 8 - 20, 14, 16, 0, -1);
            GameUtil.drawText(graphics, new StringBuffer().append(battle.baseCounts[1] / 10).toString(), CodeTables.blockIndexC - 30, CodeTables.roundCountB - 62 + 8, 1, 16777215);
            GameUtil.drawText(graphics, new StringBuffer().append(battle.baseCounts[2] / 10).toString(), CodeTables.blockIndexC - 30, CodeTables.roundCountB - 62 + 8 + 15, 1, 16777215);
            GameUtil.drawText(graphics, new StringBuffer().append(battle.baseCounts[3] / 10).toString(), CodeTables.blockIndexC - 30, CodeTables.roundCountB - 62 + 8 + 30, 1, 16777215);
            GameUtil.drawText(graphics, "\u654c\u961f\u957f", CodeTables.roundCountA - 44 - 15 + 22, CodeTables.roundCountB - 57 - 22, 2, 16777215);
            graphics.setColor(12562847);
            graphics.drawRect(CodeTables.roundCountA - 44 - 15, CodeTables.roundCountB - 57 + 1, 44, 47);
            GameUtil.drawImageAligned(graphics, GameCanvas.loadImage("face/mon_face"), CodeTables.roundCountA - 44 - 15 + 2, CodeTables.roundCountB - 57 + 3, 0);
            GameUtil.drawDigits(graphics, canvas.panel.numberImages[6], (battle.liveAmounts[0] / 10), CodeTables.blockIndexC + 30 + 15, CodeTables.roundCountB - 62 + 8 - 20, 14, 16, 0, -1);
            GameUtil.drawText(graphics, new StringBuffer().append(battle.liveAmounts[1] / 10).toString(), CodeTables.blockIndexC + 30, CodeTables.roundCountB - 62 + 8, 0, 16777215);
            GameUtil.drawText(graphics, new StringBuffer().append(battle.liveAmounts[2] / 10).toString(), CodeTables.blockIndexC + 30, CodeTables.roundCountB - 62 + 8 + 15, 0, 16777215);
            GameUtil.drawText(graphics, new StringBuffer().append(battle.liveAmounts[3] / 10).toString(), CodeTables.blockIndexC + 30, CodeTables.roundCountB - 62 + 8 + 30, 0, 16777215);
        }
    }

    /**
     * Idle formations: own groups in columns stepping left from C - 55 by 25 px per type, enemy
     * groups mirrored to the right.
     */
    private void drawUnits(Graphics graphics) {
        for (int type = 0; type < 3; type++) {
            byte[] offsets = (byte[]) null;
            int strength = 0, rows = 0, top = 0, spacing = 0;
            if (type == 0) {
                offsets = ownSpearOffsets;
                strength = battle.baseCounts[1] / 10;
            } else if (type == 1) {
                offsets = ownShieldOffsets;
                strength = battle.baseCounts[2] / 10;
            } else if (type == 2) {
                offsets = ownArcherOffsets;
                strength = battle.baseCounts[3] / 10;
            }
            // strength is count / 10 and picks the formation: more than 10 gives 10 rows at 15 px,
            // more than 6 gives 8 at 18, more than 3 gives 5 at 25, more than 0 gives 3 at 35, and
            // 0 draws nothing. E.g. baseCounts[2] = 75 gives 7, so 8 rows starting 74 px above
            // blockIndexD.
            if (strength > 10) {
                rows = 10;
                top = 78;
                spacing = 15;
            } else if (strength > 6) {
                rows = 8;
                top = 74;
                spacing = 18;
            } else if (strength > 3) {
                rows = 5;
                top = 66;
                spacing = 25;
            } else if (strength > 0) {
                rows = 3;
                top = 55;
                spacing = 35;
            }
            // Odd rows are shifted 10 px outward to stagger the column.
            for (int row = 0; row < rows; row++) {
                // The highlight frame is drawn first, 1 px up and left, so the unit covers it and
                // only its rim shows around the group under the cursor.
                if (phase == 0 && subMenu == 0 && type == cursor) {
                    GameUtil.drawImageAligned(graphics, images[2 + cursor], CodeTables.blockIndexC - 55 - 25 * type - offsets[0] - row % 2 * 10 - 1, CodeTables.blockIndexD - top - offsets[1] + row * spacing - 1, 0);
                }
                // Base image then overlay image, each placed by its own pair of offsets.
                GameUtil.drawImageAligned(graphics, images[8 + type * 3], CodeTables.blockIndexC - 55 - 25 * type - offsets[0] - row % 2 * 10, CodeTables.blockIndexD - top - offsets[1] + row * spacing, 0);
                GameUtil.drawImageAligned(graphics, images[9 + type * 3], CodeTables.blockIndexC - 55 - 25 * type - offsets[2] - row % 2 * 10, CodeTables.blockIndexD - top - offsets[3] + row * spacing, 0);
            }

        }

        for (int type = 0; type < 3; type++) {
            byte[] offsets = (byte[]) null;
            int strength = 0, rows = 0, top = 0, spacing = 0;
            if (type == 0) {
                offsets = enemySpearOffsets;
                strength = battle.liveAmounts[1] / 10;
            } else if (type == 1) {
                offsets = enemyShieldOffsets;
                strength = battle.liveAmounts[2] / 10;
            } else if (type == 2) {
                offsets = enemyArcherOffsets;
                strength = battle.liveAmounts[3] / 10;
            }
            if (strength > 10) {
                rows = 10;
                top = 78;
                spacing = 15;
            } else if (strength > 6) {
                rows = 8;
                top = 74;
                spacing = 18;
            } else if (strength > 3) {
                rows = 5;
                top = 66;
                spacing = 25;
            } else if (strength > 0) {
                rows = 3;
                top = 55;
                spacing = 35;
            }
            for (int row = 0; row < rows; row++) {
                // Enemy groups are highlighted only while the target submenu is open.
                if (phase == 0 && subMenu == 1 && type == cursor) {
                    GameUtil.drawImageAligned(graphics, images[5 + cursor], CodeTables.blockIndexC + 55 + 25 * type - offsets[0] + row % 2 * 10 - 1, CodeTables.blockIndexD - top - offsets[1] + row * spacing - 1, 0);
                }
                // Mirrored placement: the column and stagger are added to blockIndexC instead of
                // subtracted.
                GameUtil.drawImageAligned(graphics, images[18 + type * 3], CodeTables.blockIndexC + 55 + 25 * type - offsets[0] + row % 2 * 10, CodeTables.blockIndexD - top - offsets[1] + row * spacing, 0);
                GameUtil.drawImageAligned(graphics, images[19 + type * 3], CodeTables.blockIndexC + 55 + 25 * type - offsets[2] + row % 2 * 10, CodeTables.blockIndexD - top - offsets[3] + row * spacing, 0);
            }

        }

    }

    /**
     * Draws the phase 1 clash for the current frame; the left side is drawn from the own-side
     * tables and the right side from the enemy tables.
     */
    private void drawFight(Graphics graphics) {
        int leftType;
        int rightType;
        // The attacking side is drawn on the left
        if (battle.tag == 0) {
            leftType = battle.primary;
            rightType = battle.secondary;
        } else {
            rightType = battle.primary;
            leftType = battle.secondary;
        }
        byte[] leftOffsets = (byte[]) null;
        int strength = 0;
        int rows = 0;
        int top = 0;
        int spacing = 0;
        int offsetX = 0;
        if (leftType == 0) {
            leftOffsets = ownSpearOffsets;
            strength = battle.baseCounts[1] / 10;
        } else if (leftType == 1) {
            leftOffsets = ownShieldOffsets;
            strength = battle.baseCounts[2] / 10;
        } else if (leftType == 2) {
            leftOffsets = ownArcherOffsets;
            strength = battle.baseCounts[3] / 10;
        }
        // Skill 1: stance until frame 3, swing with a projectile moving 20 px right per frame on
        // frames 4 to 6, a held pose on 7 to 11, then the stance 6 px further left.
        if (leftType == 3) {
            if (frame < 4) {
                GameUtil.drawImageAligned(graphics, images[33], CodeTables.blockIndexC - 80 - 6, CodeTables.blockIndexD - 20 - 33, 0);
            } else if (frame >= 4 && frame < 7) {
                GameUtil.drawImageAligned(graphics, images[34], CodeTables.blockIndexC - 80 - 19 - (frame - 4) * 2, CodeTables.blockIndexD - 20 - 32, 0);
                GameUtil.drawImageAligned(graphics, images[35], CodeTables.blockIndexC - 80 - 9 + (frame - 4) * 20, CodeTables.blockIndexD - 20 - 45, 0);
            } else if (frame >= 7 && frame <= 11) {
                GameUtil.drawImageAligned(graphics, images[34], CodeTables.blockIndexC - 80 - 19 - 6, CodeTables.blockIndexD - 20 - 32, 0);
            } else if (frame > 11) {
                GameUtil.drawImageAligned(graphics, images[33], CodeTables.blockIndexC - 80 - 6 - 6, CodeTables.blockIndexD - 20 - 33, 0);
            }
        } else if (leftType == 4) {
            // Sweep: stance until frame 5, strike pose on frames 6 to 11 with its flash only on
            // frame 6, then the stance again.
            if (frame < 6) {
                GameUtil.drawImageAligned(graphics, images[36], CodeTables.blockIndexC - 80 - 28, CodeTables.blockIndexD - 20 - 40, 0);
            } else if (frame >= 6 && frame <= 11) {
                GameUtil.drawImageAligned(graphics, images[37], CodeTables.blockIndexC - 80 - 26, CodeTables.blockIndexD - 20 - 30, 0);
                if (frame == 6) {
                    GameUtil.drawImageAligned(graphics, images[38], CodeTables.blockIndexC - 80 - 3, CodeTables.blockIndexD - 20 - 37, 0);
                }
            } else if (frame > 11) {
                GameUtil.drawImageAligned(graphics, images[36], CodeTables.blockIndexC - 80 - 28, CodeTables.blockIndexD - 20 - 40, 0);
            }
        } else {
            // Three columns: column 0 keeps the chosen group's strength, and columns 1 and 2 use
            // fixed strengths 7 and 11, so they always draw 8 and 10 rows.
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    offsetX = 55;
                } else if (i == 1) {
                    strength = 7;
                    offsetX = 80;
                } else if (i == 2) {
                    strength = 11;
                    offsetX = 105;
                }
                // Columns charge 11 px per frame toward the centre, hold 66 px in from their start
                // on frames 7 to 11, walk back on frames 12 to 17 and sit at rest from frame 18.
                // E.g. column 0 at frame 3 or 15 is at 55 - 33 = 22, and at frame 7 is at -11,
                // just past the centre line.
                if (frame < 7) {
                    offsetX -= 11 * frame;
                } else if (frame < 12) {
                    offsetX -= 66;
                } else if (frame < 18) {
                    offsetX -= 11 * (18 - frame);
                }
                if (strength > 10) {
                    rows = 10;
                    top = 78;
                    spacing = 15;
                } else if (strength > 6) {
                    rows = 8;
                    top = 74;
                    spacing = 18;
                } else if (strength > 3) {
                    rows = 5;
                    top = 66;
                    spacing = 25;
                } else if (strength > 0) {
                    rows = 3;
                    top = 55;
                    spacing = 35;
                }
                // Death markers show from frame 12 but skip frames 18 and 20, so they flicker
                // before the phase ends.
                if (frame >= 12 && frame != 18 && frame != 20) {
                    for (int dead = 0; dead < 5; dead++) {
                        GameUtil.drawImageAligned(graphics, images[31], CodeTables.blockIndexC - 20 - 14 - dead % 2 * 20, CodeTables.blockIndexD - 66 - 25 + dead * 25, 0);
                    }

                }
                for (int row = 0; row < rows; row++) {
                    // During the clash each row has a 1 in 2 chance per frame of showing the
                    // attack pose instead of base and overlay.
                    if (frame >= 7 && frame < 12 && GameUtil.randomBelow(2) == 0) {
                        GameUtil.drawImageAligned(graphics, images[10 + leftType * 3], CodeTables.blockIndexC - offsetX - leftOffsets[4] - row % 2 * 10, CodeTables.blockIndexD - top - leftOffsets[5] + row * spacing, 0);
                        // Archers also show the arrow image at a fixed offset rather than one
                        // taken from the table.
                        if (leftType == 2) {
                            GameUtil.drawImageAligned(graphics, images[11 + leftType * 3], CodeTables.blockIndexC - offsetX + 13 - row % 2 * 10, CodeTables.blockIndexD - top - 18 + row * spacing, 0);
                        }
                    } else {
                        GameUtil.drawImageAligned(graphics, images[8 + leftType * 3], CodeTables.blockIndexC - offsetX - leftOffsets[0] - row % 2 * 10, CodeTables.blockIndexD - top - leftOffsets[1] + row * spacing, 0);
                        GameUtil.drawImageAligned(graphics, images[9 + leftType * 3], CodeTables.blockIndexC - offsetX - leftOffsets[2] - row % 2 * 10, CodeTables.blockIndexD - top - leftOffsets[3] + row * spacing, 0);
                    }
                }

                // Column 0 shows a hit effect on every row; columns 1 and 2 show one on a row with
                // a 1 in 3 chance, giving a thinner spray.
                if (frame >= 7 && frame < 12) {
                    for (int row = 0; row < rows; row++) {
                        if (i == 0) {
                            // The effect frame and its offset pair are picked by (frame + row) %
                            // 3, so neighbouring rows show different frames.
                            GameUtil.drawImageAligned(graphics, images[28 + (frame + row) % 3], CodeTables.blockIndexC - offsetX - effectOffsets[(frame + row) % 3 * 2] - row % 2 * 10, CodeTables.blockIndexD - top - effectOffsets[1 + (frame + row) % 3 * 2] + row * spacing, 0);
                        } else if (GameUtil.randomBelow(3) == 0) {
                            GameUtil.drawImageAligned(graphics, images[28 + (frame + row) % 3], CodeTables.blockIndexC - offsetX - effectOffsets[(frame + row) % 3 * 2] - row % 2 * 10, CodeTables.blockIndexD - top - effectOffsets[1 + (frame + row) % 3 * 2] + row * spacing, 0);
                        }
                    }

                }
            }

        }
        byte[] rightOffsets = (byte[]) null;
        int enemyStrength = 0;
        int enemyRows = 0;
        int enemyTop = 0;
        int enemySpacing = 0;
        int enemyOffsetX = 0;
        // The second skill hits every enemy group
        if (leftType == 4) {
            for (int group = 0; group < 3; group++) {
                if (group == 0) {
                    rightOffsets = enemySpearOffsets;
                    enemyStrength = battle.liveAmounts[1] / 10;
                    enemyOffsetX = 55;
                } else if (group == 1) {
                    rightOffsets = enemyShieldOffsets;
                    enemyStrength = battle.liveAmounts[2] / 10;
                    enemyOffsetX = 80;
                } else if (group == 2) {
                    rightOffsets = enemyArcherOffsets;
                    enemyStrength = battle.liveAmounts[3] / 10;
                    enemyOffsetX = 105;
                }
                // Same charge, hold and return path as the left side, applied to the right side.
                if (frame < 7) {
                    enemyOffsetX -= 11 * frame;
                } else if (frame < 12) {
                    enemyOffsetX -= 66;
                } else if (frame < 18) {
                    enemyOffsetX -= 11 * (18 - frame);
                }
                if (enemyStrength > 10) {
                    enemyRows = 10;
                    enemyTop = 78;
                    enemySpacing = 15;
                } else if (enemyStrength > 6) {
                    enemyRows = 8;
                    enemyTop = 74;
                    enemySpacing = 18;
                } else if (enemyStrength > 3) {
                    enemyRows = 5;
                    enemyTop = 66;
                    enemySpacing = 25;
                } else if (enemyStrength > 0) {
                    enemyRows = 3;
                    enemyTop = 55;
                    enemySpacing = 35;
                }
                if (frame >= 12 && frame != 18 && frame != 20) {
                    for (int dead = 0; dead < 5; dead++) {
                        GameUtil.drawImageAligned(graphics, images[32], CodeTables.blockIndexC + 20 - 14 + dead % 2 * 20, CodeTables.blockIndexD - 66 - 25 + dead * 25, 0);
                    }

                }
                for (int row = 0; row < enemyRows; row++) {
                    if (frame >= 7 && frame < 12 && GameUtil.randomBelow(2) == 0) {
                        GameUtil.drawImageAligned(graphics, images[20 + group * 3], CodeTables.blockIndexC + enemyOffsetX - rightOffsets[4] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - rightOffsets[5] + row * enemySpacing, 0);
                        if (group == 2) {
                            GameUtil.drawImageAligned(graphics, images[21 + group * 3], CodeTables.blockIndexC + enemyOffsetX - 33 + row % 2 * 10, CodeTables.blockIndexD - enemyTop - 18 + row * enemySpacing, 0);
                        }
                    } else {
                        GameUtil.drawImageAligned(graphics, images[18 + group * 3], CodeTables.blockIndexC + enemyOffsetX - rightOffsets[0] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - rightOffsets[1] + row * enemySpacing, 0);
                        GameUtil.drawImageAligned(graphics, images[19 + group * 3], CodeTables.blockIndexC + enemyOffsetX - rightOffsets[2] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - rightOffsets[3] + row * enemySpacing, 0);
                    }
                }

                if (frame >= 7 && frame < 12) {
                    for (int row = 0; row < enemyRows; row++) {
                        // The sweep effect cycles through four images with % 4, while its position
                        // still comes from the % 3 pair in effectOffsets.
                        GameUtil.drawImageAligned(graphics, images[39 + (frame + row) % 4], CodeTables.blockIndexC + enemyOffsetX - effectOffsets[(frame + row) % 3 * 2] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - effectOffsets[1 + (frame + row) % 3 * 2] + row * enemySpacing, 0);
                        GameUtil.drawImageAligned(graphics, images[28 + (frame + row) % 3], CodeTables.blockIndexC + enemyOffsetX - effectOffsets[(frame + row) % 3 * 2] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - effectOffsets[1 + (frame + row) % 3 * 2] + row * enemySpacing, 0);
                    }

                }
            }

            return;
        }

        // Single target: wave 0 uses the target group's real strength, waves 1 and 2 the fixed 7
        // and 11 like the left side.
        if (rightType == 0) {
            rightOffsets = enemySpearOffsets;
            enemyStrength = battle.liveAmounts[1] / 10;
        } else if (rightType == 1) {
            rightOffsets = enemyShieldOffsets;
            enemyStrength = battle.liveAmounts[2] / 10;
        } else if (rightType == 2) {
            rightOffsets = enemyArcherOffsets;
            enemyStrength = battle.liveAmounts[3] / 10;
        }
        // Mirror of the left-side columns: offsets are added to blockIndexC and odd rows shift 10
        // px right.
        for (int wave = 0; wave < 3; wave++) {
            if (wave == 0) {
                enemyOffsetX = 55;
            } else if (wave == 1) {
                enemyStrength = 7;
                enemyOffsetX = 80;
            } else if (wave == 2) {
                enemyStrength = 11;
                enemyOffsetX = 105;
            }
            if (frame < 7) {
                enemyOffsetX -= 11 * frame;
            } else if (frame < 12) {
                enemyOffsetX -= 66;
            } else if (frame < 18) {
                enemyOffsetX -= 11 * (18 - frame);
            }
            if (enemyStrength > 10) {
                enemyRows = 10;
                enemyTop = 78;
                enemySpacing = 15;
            } else if (enemyStrength > 6) {
                enemyRows = 8;
                enemyTop = 74;
                enemySpacing = 18;
            } else if (enemyStrength > 3) {
                enemyRows = 5;
                enemyTop = 66;
                enemySpacing = 25;
            } else if (enemyStrength > 0) {
                enemyRows = 3;
                enemyTop = 55;
                enemySpacing = 35;
            }
            if (frame >= 12 && frame != 18 && frame != 20) {
                for (int dead = 0; dead < 5; dead++) {
                    GameUtil.drawImageAligned(graphics, images[32], CodeTables.blockIndexC + 20 - 14 + dead % 2 * 20, CodeTables.blockIndexD - 66 - 25 + dead * 25, 0);
                }

            }
            for (int row = 0; row < enemyRows; row++) {
                if (frame >= 7 && frame < 12 && GameUtil.randomBelow(2) == 0) {
                    GameUtil.drawImageAligned(graphics, images[20 + rightType * 3], CodeTables.blockIndexC + enemyOffsetX - rightOffsets[4] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - rightOffsets[5] + row * enemySpacing, 0);
                    if (rightType == 2) {
                        // Enemy archers draw their arrow 33 px left of the column, toward the own
                        // side.
                        GameUtil.drawImageAligned(graphics, images[21 + rightType * 3], CodeTables.blockIndexC + enemyOffsetX - 33 + row % 2 * 10, CodeTables.blockIndexD - enemyTop - 18 + row * enemySpacing, 0);
                    }
                } else {
                    GameUtil.drawImageAligned(graphics, images[18 + rightType * 3], CodeTables.blockIndexC + enemyOffsetX - rightOffsets[0] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - rightOffsets[1] + row * enemySpacing, 0);
                    GameUtil.drawImageAligned(graphics, images[19 + rightType * 3], CodeTables.blockIndexC + enemyOffsetX - rightOffsets[2] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - rightOffsets[3] + row * enemySpacing, 0);
                }
            }

            if (frame >= 7 && frame < 12) {
                for (int row = 0; row < enemyRows; row++) {
                    if (wave == 0) {
                        GameUtil.drawImageAligned(graphics, images[28 + (frame + row) % 3], CodeTables.blockIndexC + enemyOffsetX - effectOffsets[(frame + row) % 3 * 2] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - effectOffsets[1 + (frame + row) % 3 * 2] + row * enemySpacing, 0);
                    } else if (GameUtil.randomBelow(3) == 0) {
                        GameUtil.drawImageAligned(graphics, images[28 + (frame + row) % 3], CodeTables.blockIndexC + enemyOffsetX - effectOffsets[(frame + row) % 3 * 2] + row % 2 * 10, CodeTables.blockIndexD - enemyTop - effectOffsets[1 + (frame + row) % 3 * 2] + row * enemySpacing, 0);
                    }
                }

            }
        }

    }

    /**
     * Keys are ignored until paint has re-armed redraw, and outside phases 0 and 4.
     */
    public final void onKey(int keyCode) {
        if (!redraw) {
            return;
        }
        switch (phase) {
            case 0:
                if (subMenu == 0) {
                    switch (keyCode) {
                        // Key -5 confirms: a unit type moves to target selection only if that own
                        // group is above 0; otherwise the key is spent with no change.
                        case -5:
                            redraw = false;
                            if (cursor != 3 && cursor != 4) {
                                if (battle.baseCounts[cursor + 1] > 0) {
                                    battle.primary = (byte) cursor;
                                    cursor = 0;
                                    subMenu = 1;
                                }
                                break;
                            }
                            // Once noRetreat is set both skills are refused.
                            if (noRetreat) {
                                break;
                            }
                            battle.primary = (byte) cursor;
                            // Skill 1 still needs a target group; skill 2 starts the attack at
                            // once, because drawFight then hits every enemy group.
                            if (cursor == 3) {
                                cursor = 0;
                                subMenu = 1;
                                break;
                            }
                            if (cursor == 4) {
                                cursor = 0;
                                subMenu = 0;
                                frame = 0;
                                phase = 1;
                                break;
                            }
                            break;

                        // Keys -3 and -4 step the cursor through 0 to 4 with wrap-around; e.g. -3
                        // at 0 gives 4.
                        case -3:
                            redraw = false;
                            cursor--;
                            if (cursor < 0) {
                                cursor = 4;
                                break;
                            }
                            break;

                        case -4:
                            redraw = false;
                            cursor++;
                            if (cursor > 4) {
                                cursor = 0;
                                break;
                            }
                            break;
                    }
                } else if (subMenu == 1) {
                    switch (keyCode) {
                        case -5:
                            redraw = false;
                            // A target is accepted only if that enemy group is above 0; then the
                            // attack starts at frame 0.
                            if (battle.liveAmounts[cursor + 1] > 0) {
                                battle.secondary = (byte) cursor;
                                cursor = 0;
                                subMenu = 0;
                                frame = 0;
                                phase = 1;
                            }
                            break;

                        case -3:
                            redraw = false;
                            cursor--;
                            if (cursor < 0) {
                                cursor = 2;
                            }
                            break;

                        case -4:
                            redraw = false;
                            cursor++;
                            if (cursor > 2) {
                                cursor = 0;
                            }
                            break;

                        // Key -7 returns to the command row with the cursor back on the chosen
                        // command, including skill 1 (3).
                        case -7:
                            redraw = false;
                            cursor = battle.primary;
                            subMenu = 0;
                            break;
                    }
                }
                return;

            case 4:
                // In the tutorial, -7 closes it at once and -5 turns pages, closing it after the
                // last page; either way the player's turn starts.
                if ((keyCode == -5 || keyCode == -7) && tutorialActive == 1) {
                    redraw = false;
                    if (keyCode == -7 || loader.menuScreen.pageIndex + 1 >= loader.menuScreen.pageCount) {
                        loader.menuScreen.reset();
                        battle.tag = 0;
                        phase = 0;
                    } else {
                        if (loader.menuScreen.pageIndex + 1 < loader.menuScreen.pageCount) {
                            loader.menuScreen.nextPage();
                        }
                    }
                }
                return;
        }
    }

    /**
     * Called from update when phase 3 times out; locks the map screen and sets its menuState from
     * commit's result, 0 giving 4 and 1 giving 5, while any other result leaves menuState
     * unchanged.
     */
    public final void finishBattle() {
        canvas.locked = true;
        int result;
        if ((result = battle.commit()) == 0) {
            canvas.menuState = 4;
        } else if (result == 1) {
            canvas.menuState = 5;
        }
    }

}
