/*
 * Runs one turn-based battle between the player's three troop types and an opposing force, driven
 * by outside calls to update, paint and handleKey. handleKey walks a command menu (menuMode 0) and
 * a target menu (menuMode 1), stores the choices as leftPick and rightPick on the
 * AllocationPlanner in battle, and switches phase to 1. update then counts tick frames, settles
 * the exchange through battle.settle at tick 12 and, after tick 20, either hands the turn to the
 * opponent through phase 2 and choosePair, returns to the menu, or ends in phase 3 and
 * finishBattle. paint draws whatever the current phase needs from the images array, whose slots
 * the load methods fill. The dirty flag is shared: paint sets it and each handled key clears it,
 * so at most one key acts per painted frame.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only the screen and animation state; the troop numbers live in battle, where index 0 of
 * baseAmounts and amounts is a side's total and 1 to 3 its three troop types, with ownBase and
 * otherBase holding the reference values used for the bars and for strength.
 */
public class BattleScreen {
   /**
    * These constants run 0 to 4, the same range phase takes, but the switches in update, paint and
    * handleKey compare phase with literal numbers instead.
    */
   final short idleState = 0;
   final short attackState = 1;
   final short readyState = 2;
   final short resultState = 3;
   final short endState = 4;
   /**
    * Shared services: image and text loading, music, the tutorial menu text and panel drawing all
    * go through this object.
    */
   GameCanvas resources;
   /**
    * Owning screen; its panel images are read while drawing, and finishBattle writes busy and
    * subState on it.
    */
   VillageScreen game;
   AllocationPlanner battle;
   /**
    * 0 command menus, 1 attack animation, 2 pause before the opponent's turn, 3 result, 4 tutorial
    * text. update advances 1 to 3 by itself, while 0 and 4 wait for keys.
    */
   int phase;
   /**
    * 0 shows the five-entry command menu, 1 the three-entry target menu; it is only read while
    * phase is 0.
    */
   int menuMode;
   /**
    * Cursor in the current menu: 0 to 4 in menuMode 0 (0 to 2 troop types, 3 and 4 the two
    * skills), 0 to 2 in menuMode 1.
    */
   int selected;
   /**
    * Frame counter for phases 1 to 3, reset to 0 whenever update or handleKey moves into phase 1,
    * 2 or 3; paintBattleSprites keys every animation step to its value.
    */
   int tick;
   /**
    * Set to 1 only for the first tutorial battle; phase 4 drawing and its keys act only while it
    * is 1.
    */
   int tutorialStep;
   /**
    * Key gate: handleKey does nothing while it is false, each handled key sets it false, and paint
    * sets it true again in phase 0 and in the active tutorial, so a key takes effect at most once
    * per repaint.
    */
   boolean dirty;
   /**
    * Set in update when a skill (leftPick 3 or 4) resolves; from then on handleKey refuses both
    * skill entries for the rest of this screen.
    */
   boolean retreated;
   /**
    * Slot map as paint reads it: 0 command icon strip, 1 header image, 2 to 4 and 5 to 7 highlight
    * frames for own and opposing columns, 8 to 16 own troop frames and 18 to 26 opposing ones at
    * three per type (two standing layers, then the attack frame), 17 and 27 extra attack layers
    * for type 2, 28 to 30 clash effects, 31 and 32 fallen images, 33 to 35 skill 1, 36 to 42 skill
    * 2.
    */
   Image[] images = new Image[43];
   /**
    * Background tiles for paintHeader: 0 inner rows, 1 row 1, 2 row 12, 3 the edge rows 0 and 13.
    */
   Image[] mapTiles = new Image[4];
   /**
    * Per own troop type, three x,y pairs subtracted from the sprite anchor: [0],[1] place the
    * first standing frame, [2],[3] the second, [4],[5] the attack frame. A, B and C belong to
    * types 0, 1 and 2.
    */
   byte[] ownOffsetsA = new byte[]{16, 35, 6, 8, 13, 34};
   byte[] ownOffsetsB = new byte[]{14, 35, 6, 9, 10, 34};
   byte[] ownOffsetsC = new byte[]{12, 35, 6, 8, 8, 35};
   /**
    * Same layout for the opposing types 0 to 2; the target menu also uses [0] to [3] to place its
    * preview.
    */
   byte[] enemyOffsetsA = new byte[]{16, 34, 7, 7, 28, 34};
   byte[] enemyOffsetsB = new byte[]{9, 34, 8, 7, 22, 34};
   byte[] enemyOffsetsC = new byte[]{9, 34, 6, 7, 11, 35};
   /**
    * Three x,y pairs for the clash effect frames 28 to 30, picked by (tick + soldier) % 3; for
    * tick 7 and soldier 1 that is (7+1)%3 = 2, the pair at indices 4 and 5.
    */
   byte[] spreadOffsets = new byte[]{9, 30, 15, 32, 29, 48};

   /**
    * Creates the planner for the given kind and target, then loads the shared UI images; the other
    * loaders still have to run before paint reads their slots, and loadTutorialAndFrames sets the
    * starting phase.
    */
   public BattleScreen(VillageScreen game, GameCanvas resources, byte kind, byte target) {
      this.resources = resources;
      this.game = game;
      this.battle = new AllocationPlanner(kind, target);
      this.loadDefaultGameImages(kind, target);
   }

   /**
    * This and the following loaders each fill fixed images or mapTiles slots from a named sheet
    * and frame number; together they cover slots 8 to 42 and all four map tiles. Slot 8 here is
    * own type 0's first standing frame, slot 27 the extra attack layer of opposing type 2.
    */
   void loadMonFramesSet1(byte kind, byte target) {
      this.images[8] = this.resources.loadImage("mon/mon0_2", 15);
      this.images[27] = this.resources.loadImage("mon/effect_1", 13);
   }

   void loadMonFramesSet2(byte kind, byte target) {
      // Opposing type 0's two standing frames, which the target menu also uses as its preview.
      this.images[18] = this.resources.loadImage("mon/mon0_2", 10);
      this.images[19] = this.resources.loadImage("mon/mon0_2", 11);
   }

   void loadMonFramesSet3(byte kind, byte target) {
      // Opposing type 1's two standing frames (18+3 and 19+3).
      this.images[22] = this.resources.loadImage("mon/mon0_3", 11);
      this.images[23] = this.resources.loadImage("mon/mon0_3", 14);
   }

   void loadMonFramesSet4(byte kind, byte target) {
      // Opposing type 2's two standing frames (18+6 and 19+6).
      this.images[24] = this.resources.loadImage("mon/mon0_5", 9);
      this.images[25] = this.resources.loadImage("mon/mon0_5", 10);
   }

   void loadCharFramesA(byte kind, byte target) {
      // Skill 2 frames: 37 is the pose held during ticks 6 to 11, 38 the flash drawn only at tick
      // 6.
      this.images[37] = this.resources.loadImage("char/Achar_2", 21);
      this.images[38] = this.resources.loadImage("char/Achar_2", 73);
   }

   void loadMonFramesSet5(byte kind, byte target) {
      // Own type 1's attack frame (10+1*3) and own type 2's first standing frame (8+2*3).
      this.images[13] = this.resources.loadImage("mon/mon0_3", 19);
      this.images[14] = this.resources.loadImage("mon/mon0_5", 14);
   }

   void loadMapTilesAndEffect(byte kind, byte target) {
      // Row-1 tile, one of the four skill-2 hit effects (slot 41), and the edge tile used for rows
      // 0 and 13.
      this.mapTiles[1] = this.resources.loadImage("map/map_tile_f", 2);
      this.images[41] = this.resources.loadImage("char/effect", 10);
      this.mapTiles[3] = this.resources.loadImage("map/map_tile_f", 31);
   }

   void loadCharFramesB(byte kind, byte target) {
      // Skill 1 idle pose (33) and the pose held while its projectile flies (34).
      this.images[33] = this.resources.loadImage("char/Achar_1", 28);
      this.images[34] = this.resources.loadImage("char/Achar_1", 29);
   }

   void loadMonFramesSet6(byte kind, byte target) {
      // Own type 2's second standing frame (15) and its extra attack layer (17).
      this.images[15] = this.resources.loadImage("mon/mon0_5", 15);
      this.images[17] = this.resources.loadImage("mon/effect_1", 14);
   }

   void loadMonFramesSet7(byte kind, byte target) {
      // Own type 0's second standing frame (9) and attack frame (10).
      this.images[9] = this.resources.loadImage("mon/mon0_2", 16);
      this.images[10] = this.resources.loadImage("mon/mon0_2", 19);
   }

   void loadMonFramesSet8(byte kind, byte target) {
      // Opposing type 0's attack frame (20+0*3) and opposing type 1's first standing frame
      // (18+1*3).
      this.images[20] = this.resources.loadImage("mon/mon0_2", 14);
      this.images[21] = this.resources.loadImage("mon/mon0_3", 10);
   }

   void loadEffectFrames(byte kind, byte target) {
      // The three effect frames cycled during clash ticks 7 to 11.
      this.images[28] = this.resources.loadImage("char/effect", 0);
      this.images[29] = this.resources.loadImage("char/effect", 1);
      this.images[30] = this.resources.loadImage("char/effect", 2);
   }

   void loadCharFramesC(byte kind, byte target) {
      // Skill 2 idle pose, plus two of its four hit effects (39 and 40).
      this.images[36] = this.resources.loadImage("char/Achar_2", 22);
      this.images[39] = this.resources.loadImage("char/effect", 5);
      this.images[40] = this.resources.loadImage("char/effect", 6);
   }

   void loadMonFramesSet9(byte kind, byte target) {
      // Own type 1's two standing frames (8+3 and 9+3).
      this.images[11] = this.resources.loadImage("mon/mon0_3", 15);
      this.images[12] = this.resources.loadImage("mon/mon0_3", 16);
   }

   void loadDefaultGameImages(byte kind, byte target) {
      // Every other loader assigns slots 8 to 42 only, so slots 0 to 7, which the menus, header
      // and highlights read, come from this call.
      this.resources.loadImages(this.images, "ui/def_game", 0, 7, null);
   }

   void loadDieImages(byte kind, byte target) {
      // 26 is opposing type 2's attack frame; 32 is the fallen image drawn on the opposing side.
      this.images[26] = this.resources.loadImage("mon/mon0_5", 12);
      this.images[32] = this.resources.loadPng("mon/sol0_die");
   }

   void loadDieImagesAndArcher(byte kind, byte target) {
      // 31 is the fallen image drawn on the player's side, 35 the skill 1 projectile.
      this.images[31] = this.resources.loadPng("mon/sol2_die");
      this.images[35] = this.resources.loadImage("char/Achar_1", 55);
   }

   void loadMapTileBorders(byte kind, byte target) {
      // Last skill-2 hit effect (42) and the inner and row-12 background tiles.
      this.images[42] = this.resources.loadImage("char/effect", 11);
      this.mapTiles[0] = this.resources.loadImage("map/map_tile_f", 12);
      this.mapTiles[2] = this.resources.loadImage("map/map_tile_f", 22);
   }

   void loadTutorialAndFrames(byte kind, byte target) {
      // Own type 2's attack frame, then the choice of starting phase.
      this.images[16] = this.resources.loadImage("mon/mon0_5", 17);
      // Only the first tutorial battle (chapter 0, episode 1, step 0) opens on the tutorial text
      // in phase 4 instead of the command menu.
      if(GameData.chapter == 0 && GameData.episode == 1 && GameData.step == 0) {
         try {
            // Text is decoded as GB2312 and handed to resources.menu; if the charset is
            // unsupported the trace is printed and phase 4 still starts with whatever text the
            // menu already held.
            this.resources.menu.setText(new String(this.resources.loadBytes("/text/def_tuto_1.txt"), "GB2312"), false, 158, 18);
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }

         this.tutorialStep = 1;
         this.menuMode = 0;
         this.phase = 4;
         this.dirty = true;
      } else {
         // Every other battle opens on the player's turn in the command menu.
         this.battle.phaseIndex = 0;
         this.phase = 0;
      }

      // Lets the first key through before any paint has run.
      this.dirty = true;
   }

   /**
    * Drops the planner and hands the images array back to resources. Afterwards battle and images
    * are null, so update, paint and handleKey would throw a NullPointerException; this must be the
    * last call made on the screen.
    */
   void releaseImages() {
      if(this.battle != null) {
         this.battle = null;
      }

      this.resources.releaseImages(this.images);
      this.images = null;
   }

   /**
    * Advances the timed phases by one frame; phases 0 and 4 are left to handleKey. In phase 1,
    * ticks 7 to 11 play hit sounds, tick 12 settles the exchange and tick 21 decides what follows.
    */
   void update() {
      switch(this.phase) {
      case 1:
         ++this.tick;
         // Ticks 7 to 11 are the clash; the hit sound fires on the odd ticks 7, 9 and 11, three
         // times per exchange.
         if(this.tick < 7 || this.tick >= 12) {
            if(this.tick == 12) {
               int strength = 0;
               // Player's turn: leftPick is the player's choice and rightPick the target. Strength
               // is the larger of ownBase for the player's type and otherBase for the target's,
               // e.g. leftPick 0 and rightPick 2 with ownBase[1]=40 and otherBase[3]=55 give 55.
               if(this.battle.phaseIndex == 0) {
                  if(this.battle.leftPick != 3 && this.battle.leftPick != 4) {
                     if(this.battle.ownBase[this.battle.leftPick + 1] >= this.battle.otherBase[this.battle.rightPick + 1]) {
                        strength = this.battle.ownBase[this.battle.leftPick + 1];
                     } else {
                        strength = this.battle.otherBase[this.battle.rightPick + 1];
                     }
                  } else {
                     // A skill (3 or 4) leaves strength at 0 and marks both skills as spent.
                     this.retreated = true;
                  }

                  // The player's baseAmounts go before the opponent's amounts; the opponent's
                  // branch below passes the two arrays the other way round.
                  this.battle.settle(strength, this.battle.baseAmounts, this.battle.amounts);
               } else {
                  // Opponent's turn: the picks are read swapped, rightPick indexing the player's
                  // arrays and leftPick the opponent's, matching the swap in paintBattleSprites.
                  if(this.battle.ownBase[this.battle.rightPick + 1] >= this.battle.otherBase[this.battle.leftPick + 1]) {
                     strength = this.battle.ownBase[this.battle.rightPick + 1];
                  } else {
                     strength = this.battle.otherBase[this.battle.leftPick + 1];
                  }

                  this.battle.settle(strength, this.battle.amounts, this.battle.baseAmounts);
               }

               // Restarts the looping background track once the clash sounds are done.
               this.resources.music.playTrack("war_back0", true);
            } else if(this.tick > 20) {
               this.tick = 0;
               // Both totals still nonzero: the player's turn hands over to the phase-2 pause, and
               // the opponent's returns to the command menu with phaseIndex back at 0. If either
               // total reached zero the battle ends in phase 3.
               if(this.battle.baseAmounts[0] != 0 && this.battle.amounts[0] != 0) {
                  if(this.battle.phaseIndex == 0) {
                     this.phase = 2;
                  } else {
                     this.battle.phaseIndex = 0;
                     this.phase = 0;
                  }
               } else {
                  this.phase = 3;
               }
            }
         } else if(this.tick % 2 == 1) {
            // The sound name is "hit" followed by DrawUtil.random(4), played without looping.
            this.resources.music.playTrack(new StringBuffer().append("hit").append(DrawUtil.random(4)).toString(), false);
         }
         break;
      // Phase 2 shows the pause panel for ticks 1 to 8, then lets the planner pick the opponent's
      // pair from amounts and baseAmounts and starts its attack animation with phaseIndex 1.
      case 2:
         ++this.tick;
         if(this.tick > 7) {
            this.tick = 0;
            this.battle.phaseIndex = 1;
            this.battle.choosePair(this.battle.amounts, this.battle.baseAmounts);
            this.phase = 1;
         }
         break;
      // The result panel stays for ticks 1 to 8 before finishBattle; tick is zeroed first so the
      // next count starts clean.
      case 3:
         ++this.tick;
         if(this.tick > 7) {
            this.tick = 0;
            this.finishBattle();
         }
      }

   }

   /**
    * Draws the current phase. Every phase starts with paintHeader; phases 0, 2, 3 and 4 show the
    * standing armies, while phase 1 replaces them with the animated exchange.
    */
   void paint(Graphics graphics) {
      String[] names;
      switch(this.phase) {
      case 0:
         this.paintHeader(graphics);
         this.paintArmies(graphics);
         // Command menu: a 107-pixel-wide black box centred on heroHealth, with a title strip and
         // a body that holds five icons and a label box for the selected entry.
         if(this.menuMode == 0) {
            names = new String[]{"矛兵", "盾兵", "弓兵", "技能1", "技能2"};
            String[] hints = new String[]{"擅长攻盾兵", "擅长攻弓兵", "擅长攻矛兵", "强攻击", "攻击全部"};
            graphics.setColor(0);
            graphics.fillRect(GameData.heroHealth - 54, GameData.enemyCount - 67 - 5, 107, 99);
            graphics.setColor(12562847);
            graphics.drawRect(GameData.heroHealth - 54 + 1, GameData.enemyCount - 67 + 1 - 5, 104, 21);
            graphics.drawRect(GameData.heroHealth - 54 + 1, GameData.enemyCount - 67 + 20 - 5, 104, 77);
            DrawUtil.drawText(graphics, "选择命令", GameData.heroHealth, GameData.enemyCount - 67 - 2, 2, 16777215);

            // Three troop icons, 15 pixels wide at a 19-pixel pitch, cut from images[0] at x 0, 15
            // and 30; the selected one gets the 3407615 fill and the others 6839888.
            for(int slot = 0; slot < 3; ++slot) {
               DrawUtil.fillBox(graphics, GameData.heroHealth - 54 + 7 + slot * 19, GameData.enemyCount - 67 + 20 + 7, 15, 17, this.selected == slot?3407615:6839888);
               DrawUtil.drawRegion(graphics, this.images[0], GameData.heroHealth - 54 + 7 + slot * 19, GameData.enemyCount - 67 + 20 + 8, 15, 15, slot * 15, 0);
            }

            // The two skill icons are 16 pixels wide, cut at x 45 and 61 and placed 57 and 77
            // pixels into the row.
            DrawUtil.fillBox(graphics, GameData.heroHealth - 54 + 7 + 57, GameData.enemyCount - 67 + 20 + 7, 16, 17, this.selected == 3?3407615:6839888);
            DrawUtil.drawRegion(graphics, this.images[0], GameData.heroHealth - 54 + 7 + 57, GameData.enemyCount - 67 + 20 + 8, 16, 15, 45, 0);
            DrawUtil.fillBox(graphics, GameData.heroHealth - 54 + 7 + 57 + 20, GameData.enemyCount - 67 + 20 + 7, 16, 17, this.selected == 4?3407615:6839888);
            DrawUtil.drawRegion(graphics, this.images[0], GameData.heroHealth - 54 + 7 + 57 + 20, GameData.enemyCount - 67 + 20 + 8, 16, 15, 61, 0);
            DrawUtil.fillBox(graphics, GameData.heroHealth - 54 + 7, GameData.enemyCount - 69 + 50, 93, 20, 6839888);
            // The label and hint arrays share the selected index, so each needs five entries in
            // this mode.
            DrawUtil.drawText(graphics, names[this.selected], GameData.heroHealth, GameData.enemyCount - 69 + 50 + 2, 2, 16777215);
            DrawUtil.drawText(graphics, hints[this.selected], GameData.heroHealth, GameData.enemyCount - 67 + 50 + 2 + 20, 2, 3407615);
            // Left and right arrow halves from gameUiImages[3] frame the label box.
            DrawUtil.drawRegion(graphics, this.game.panel.gameUiImages[3], GameData.heroHealth - 54 + 7, GameData.enemyCount - 67 + 51, 9, 14, 0, 0);
            DrawUtil.drawRegion(graphics, this.game.panel.gameUiImages[3], GameData.heroHealth + 46 - 9, GameData.enemyCount - 67 + 51, 9, 14, 9, 0);
         } else if(this.menuMode == 1) {
            names = new String[]{"矛兵", "盾兵", "弓兵"};
            String[] hints = new String[]{"被弓兵克", "被矛兵克", "被盾兵克"};
            // handleKey keeps selected in 0 to 2 in this mode, so one of the three arrays is
            // always picked here.
            byte[] offsets = null;
            if(this.selected == 0) {
               offsets = this.enemyOffsetsA;
            } else if(this.selected == 1) {
               offsets = this.enemyOffsetsB;
            } else if(this.selected == 2) {
               offsets = this.enemyOffsetsC;
            }

            graphics.setColor(0);
            graphics.fillRect(GameData.heroHealth - 54, GameData.enemyCount - 67 - 5, 107, 124);
            graphics.setColor(12562847);
            graphics.drawRect(GameData.heroHealth - 54 + 1, GameData.enemyCount - 67 + 1 - 5, 104, 21);
            graphics.drawRect(GameData.heroHealth - 54 + 1, GameData.enemyCount - 67 + 20 - 5, 104, 102);
            DrawUtil.drawText(graphics, "选择对象", GameData.heroHealth, GameData.enemyCount - 67 - 2, 2, 16777215);
            // The preview uses opposing standing frames 18+3*selected and 19+3*selected, e.g.
            // selected 1 draws slots 21 and 22.
            DrawUtil.drawImage(graphics, this.images[18 + this.selected * 3], GameData.heroHealth - offsets[0], GameData.enemyCount - offsets[1], 0);
            DrawUtil.drawImage(graphics, this.images[19 + this.selected * 3], GameData.heroHealth - offsets[2], GameData.enemyCount - offsets[3], 0);
            // Small marks from gameUiImages[5] sit on either side of the preview.
            DrawUtil.drawRegion(graphics, this.game.panel.gameUiImages[5], GameData.heroHealth - 30, GameData.enemyCount - 67 + 45, 5, 9, 37, 43);
            DrawUtil.drawRegion(graphics, this.game.panel.gameUiImages[5], GameData.heroHealth + 22, GameData.enemyCount - 67 + 45, 5, 9, 42, 43);
            DrawUtil.fillBox(graphics, GameData.heroHealth - 54 + 7, GameData.enemyCount - 69 + 50 + 25, 93, 20, 6839888);
            DrawUtil.drawText(graphics, names[this.selected], GameData.heroHealth, GameData.enemyCount - 69 + 50 + 25 + 2, 2, 16777215);
            DrawUtil.drawText(graphics, hints[this.selected], GameData.heroHealth, GameData.enemyCount - 67 + 50 + 25 + 2 + 20, 2, 3407615);
            DrawUtil.drawRegion(graphics, this.game.panel.gameUiImages[3], GameData.heroHealth - 54 + 7, GameData.enemyCount - 67 + 25 + 51, 9, 14, 0, 0);
            DrawUtil.drawRegion(graphics, this.game.panel.gameUiImages[3], GameData.heroHealth + 46 - 9, GameData.enemyCount - 67 + 25 + 51, 9, 14, 9, 0);
         }

         // Re-arms key handling after each menu frame.
         this.dirty = true;
         break;
      case 1:
         this.paintHeader(graphics);
         this.paintBattleSprites(graphics);
         break;
      // Pause before the opponent's move, shown while update counts phase 2.
      case 2:
         this.paintHeader(graphics);
         this.paintArmies(graphics);
         this.resources.drawPanel(graphics, 120, 50, GameData.heroHealth, GameData.enemyCount - 100, false);
         DrawUtil.drawText(graphics, "攻击敌军", GameData.heroHealth, GameData.enemyCount - 105 + 12, 2, 16777215);
         DrawUtil.drawText(graphics, "准备中", GameData.heroHealth, GameData.enemyCount - 100 + 27, 2, 16777215);
         break;
      // Result panel: the first line is /text/vill_<slotIndex>.txt decoded as GB2312 with a fixed
      // label appended; if decoding fails that line is skipped.
      case 3:
         this.paintHeader(graphics);
         this.paintArmies(graphics);
         this.resources.drawPanel(graphics, 120, 50, GameData.heroHealth, GameData.enemyCount - 100, false);

         try {
            DrawUtil.drawText(graphics, new StringBuffer().append(new String(this.resources.loadBytes(new StringBuffer().append("/text/vill_").append(this.battle.slotIndex).append(".txt").toString()), "GB2312")).append("守城").toString(), GameData.heroHealth, GameData.enemyCount - 100 + 12 - 2, 2, 16777215);
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }

         // The second line picks between two labels on whether the opponent total amounts[0]
         // reached zero.
         DrawUtil.drawText(graphics, this.battle.amounts[0] == 0?"成功.":"失败.", GameData.heroHealth, GameData.enemyCount - 100 + 27 + 2, 2, 16777215);
         break;
      // Tutorial: the panel is sized from sceneIndex and anchored 65 pixels above cursorIndex,
      // with the menu text drawn inside; dirty is set here only while the tutorial is active.
      case 4:
         this.paintHeader(graphics);
         this.paintArmies(graphics);
         if(this.tutorialStep == 1) {
            this.resources.drawPanel(graphics, GameData.sceneIndex, 65, GameData.heroHealth, GameData.cursorIndex - 65, true);
            this.resources.menu.drawText(graphics, 12, GameData.cursorIndex - 57 - 19, 16777215);
            this.dirty = true;
         }
      }

   }

   /**
    * Draws the battlefield background, the top bar with both sides' total bars and names, and,
    * outside phase 4, the bottom panel with leader faces and per-type counts.
    */
   void paintHeader(Graphics graphics) {
      // 14 rows of 16-pixel tiles starting 132 pixels above enemyCount, with sceneIndex/16 + 1
      // columns so the width is covered; sceneIndex 240 gives 16 columns.
      for(int row = 0; row < 14; ++row) {
         for(int column = 0; column < GameData.sceneIndex / 16 + 1; ++column) {
            // Edge rows 0 and 13 use mapTiles[3], rows 1 and 12 their own border tiles, all others
            // mapTiles[0].
            if(row != 0 && row != 13) {
               if(row == 1) {
                  DrawUtil.drawImage(graphics, this.mapTiles[1], column * 16, GameData.enemyCount - 20 - 112 + row * 16, 3);
               } else if(row == 12) {
                  DrawUtil.drawImage(graphics, this.mapTiles[2], column * 16, GameData.enemyCount - 20 - 112 + row * 16, 3);
               } else {
                  DrawUtil.drawImage(graphics, this.mapTiles[0], column * 16, GameData.enemyCount - 20 - 112 + row * 16, 3);
               }
            } else {
               DrawUtil.drawImage(graphics, this.mapTiles[3], column * 16, GameData.enemyCount - 20 - 112 + row * 16, 3);
            }
         }
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, GameData.sceneIndex, 35);
      graphics.setColor(12562847);
      graphics.drawRect(1, 1, GameData.sceneIndex - 3, 32);
      DrawUtil.drawImage(graphics, this.images[1], GameData.heroHealth, 6, 2);
      graphics.setColor(10128745);
      graphics.drawRect(GameData.heroHealth - 111, 23, 91, 7);
      graphics.drawRect(GameData.heroHealth + 20, 23, 91, 7);
      graphics.setColor(10951198);
      // The player bar grows leftward from x heroHealth-20: its width is
      // 90*baseAmounts[0]/ownBase[0], so 300 of 600 gives 45 pixels starting at heroHealth-65.
      // Multiplying first keeps integer precision; ownBase[0] has to be nonzero.
      graphics.fillRect(GameData.heroHealth - 110 + 90 - 90 * this.battle.baseAmounts[0] / this.battle.ownBase[0], 24, 90 * this.battle.baseAmounts[0] / this.battle.ownBase[0], 6);
      graphics.setColor(2373340);
      // The opponent bar grows rightward from heroHealth+21 on the same 90-pixel scale against
      // otherBase[0].
      graphics.fillRect(GameData.heroHealth + 21, 24, 90 * this.battle.amounts[0] / this.battle.otherBase[0], 6);
      DrawUtil.drawText(graphics, "蜀国", GameData.heroHealth - 110, 3, 0, 16777215);
      String enemyName = "";
      // Type 99 gets its own label; otherwise slotData[type] values 1, 3 and 4 choose a label, and
      // any other value leaves the name empty.
      if(this.battle.type == 99) {
         enemyName = "叛乱军";
      } else if(GameData.slotData[this.battle.type] == 1) {
         enemyName = "魏国";
      } else if(GameData.slotData[this.battle.type] == 3) {
         enemyName = "吴国";
      } else if(GameData.slotData[this.battle.type] == 4) {
         enemyName = "其他势力";
      }

      DrawUtil.drawText(graphics, enemyName, GameData.heroHealth + 110, 3, 1, 16777215);
      // Phase 4 leaves this area to the tutorial panel.
      if(this.phase != 4) {
         this.resources.drawPanel(graphics, GameData.sceneIndex, 85, GameData.heroHealth, GameData.cursorIndex - 85, false);
         DrawUtil.drawText(graphics, "矛兵", GameData.heroHealth, GameData.cursorIndex - 62 + 8, 2, 16747008);
         DrawUtil.drawText(graphics, "盾兵", GameData.heroHealth, GameData.cursorIndex - 62 + 8 + 15, 2, 16747008);
         DrawUtil.drawText(graphics, "弓兵", GameData.heroHealth, GameData.cursorIndex - 62 + 8 + 30, 2, 16747008);
         DrawUtil.drawText(graphics, "荣轩", 37, GameData.cursorIndex - 57 - 22, 2, 16777215);
         graphics.setColor(12562847);
         graphics.drawRect(15, GameData.cursorIndex - 57 + 1, 44, 47);
         DrawUtil.drawImage(graphics, this.resources.loadPng("face/c_face"), 17, GameData.cursorIndex - 57 + 3, 0);
         // Totals are shown divided by 10 with the digit images, so 1234 shows as 123; the three
         // per-type lines use the same scale as plain text, left of centre for the player and
         // right of centre for the opponent.
         DrawUtil.drawDigit(graphics, this.game.panel.numImages[6], this.battle.baseAmounts[0] / 10, GameData.heroHealth - 30 + 10, GameData.cursorIndex - 62 + 8 - 20, 14, 16, 0, -1);
         DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.battle.baseAmounts[1] / 10).toString(), GameData.heroHealth - 30, GameData.cursorIndex - 62 + 8, 1, 16777215);
         DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.battle.baseAmounts[2] / 10).toString(), GameData.heroHealth - 30, GameData.cursorIndex - 62 + 8 + 15, 1, 16777215);
         DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.battle.baseAmounts[3] / 10).toString(), GameData.heroHealth - 30, GameData.cursorIndex - 62 + 8 + 30, 1, 16777215);
         DrawUtil.drawText(graphics, "敌队长", GameData.sceneIndex - 44 - 15 + 22, GameData.cursorIndex - 57 - 22, 2, 16777215);
         graphics.setColor(12562847);
         graphics.drawRect(GameData.sceneIndex - 44 - 15, GameData.cursorIndex - 57 + 1, 44, 47);
         DrawUtil.drawImage(graphics, this.resources.loadPng("face/mon_face"), GameData.sceneIndex - 44 - 15 + 2, GameData.cursorIndex - 57 + 3, 0);
         DrawUtil.drawDigit(graphics, this.game.panel.numImages[6], this.battle.amounts[0] / 10, GameData.heroHealth + 30 + 15, GameData.cursorIndex - 62 + 8 - 20, 14, 16, 0, -1);
         DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.battle.amounts[1] / 10).toString(), GameData.heroHealth + 30, GameData.cursorIndex - 62 + 8, 0, 16777215);
         DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.battle.amounts[2] / 10).toString(), GameData.heroHealth + 30, GameData.cursorIndex - 62 + 8 + 15, 0, 16777215);
         DrawUtil.drawText(graphics, new StringBuffer().append("").append(this.battle.amounts[3] / 10).toString(), GameData.heroHealth + 30, GameData.cursorIndex - 62 + 8 + 30, 0, 16777215);
      }

   }

   /**
    * Draws the idle formations: three columns per side, one per troop type, each sized by that
    * type's count divided by 10.
    */
   void paintArmies(Graphics graphics) {
      int column;
      for(column = 0; column < 3; ++column) {
         byte[] offsets = null;
         int troops = 0;
         int rows = 0;
         int top = 0;
         int spacing = 0;
         if(column == 0) {
            offsets = this.ownOffsetsA;
            troops = this.battle.baseAmounts[1] / 10;
         } else if(column == 1) {
            offsets = this.ownOffsetsB;
            troops = this.battle.baseAmounts[2] / 10;
         } else if(column == 2) {
            offsets = this.ownOffsetsC;
            troops = this.battle.baseAmounts[3] / 10;
         }

         // Count tiers set rows, starting offset and spacing: above 10 gives 10 rows 15 pixels
         // apart, above 6 gives 8 at 18, above 3 gives 5 at 25, 1 to 3 gives 3 at 35, and 0 draws
         // nothing. With troops 5, rows start 66 above enemyCount and step 25 down to 100.
         if(troops > 10) {
            rows = 10;
            top = 78;
            spacing = 15;
         } else if(troops > 6) {
            rows = 8;
            top = 74;
            spacing = 18;
         } else if(troops > 3) {
            rows = 5;
            top = 66;
            spacing = 25;
         } else if(troops > 0) {
            rows = 3;
            top = 55;
            spacing = 35;
         }

         // Columns sit 55, 80 and 105 pixels left of centre, and odd rows shift another 10 pixels
         // outward to stagger each column.
         for(int soldier = 0; soldier < rows; ++soldier) {
            // While a command is being chosen, the selected own column gets a highlight (slot
            // 2+selected) one pixel up and left, drawn first so the soldiers stay on top.
            if(this.phase == 0 && this.menuMode == 0 && column == this.selected) {
               DrawUtil.drawImage(graphics, this.images[2 + this.selected], GameData.heroHealth - 55 - 25 * column - offsets[0] - soldier % 2 * 10 - 1, GameData.enemyCount - top - offsets[1] + soldier * spacing - 1, 0);
            }

            DrawUtil.drawImage(graphics, this.images[8 + column * 3], GameData.heroHealth - 55 - 25 * column - offsets[0] - soldier % 2 * 10, GameData.enemyCount - top - offsets[1] + soldier * spacing, 0);
            DrawUtil.drawImage(graphics, this.images[9 + column * 3], GameData.heroHealth - 55 - 25 * column - offsets[2] - soldier % 2 * 10, GameData.enemyCount - top - offsets[3] + soldier * spacing, 0);
         }
      }

      // Mirror of the loop above for the opponent: positions add to heroHealth, frames come from
      // slots 18 to 26, and the highlight (5+selected) shows in the target menu.
      for(column = 0; column < 3; ++column) {
         byte[] offsets = null;
         int troops = 0;
         int rows = 0;
         int top = 0;
         int spacing = 0;
         if(column == 0) {
            offsets = this.enemyOffsetsA;
            troops = this.battle.amounts[1] / 10;
         } else if(column == 1) {
            offsets = this.enemyOffsetsB;
            troops = this.battle.amounts[2] / 10;
         } else if(column == 2) {
            offsets = this.enemyOffsetsC;
            troops = this.battle.amounts[3] / 10;
         }

         if(troops > 10) {
            rows = 10;
            top = 78;
            spacing = 15;
         } else if(troops > 6) {
            rows = 8;
            top = 74;
            spacing = 18;
         } else if(troops > 3) {
            rows = 5;
            top = 66;
            spacing = 25;
         } else if(troops > 0) {
            rows = 3;
            top = 55;
            spacing = 35;
         }

         for(int soldier = 0; soldier < rows; ++soldier) {
            if(this.phase == 0 && this.menuMode == 1 && column == this.selected) {
               DrawUtil.drawImage(graphics, this.images[5 + this.selected], GameData.heroHealth + 55 + 25 * column - offsets[0] + soldier % 2 * 10 - 1, GameData.enemyCount - top - offsets[1] + soldier * spacing - 1, 0);
            }

            DrawUtil.drawImage(graphics, this.images[18 + column * 3], GameData.heroHealth + 55 + 25 * column - offsets[0] + soldier % 2 * 10, GameData.enemyCount - top - offsets[1] + soldier * spacing, 0);
            DrawUtil.drawImage(graphics, this.images[19 + column * 3], GameData.heroHealth + 55 + 25 * column - offsets[2] + soldier % 2 * 10, GameData.enemyCount - top - offsets[3] + soldier * spacing, 0);
         }
      }

   }

   /**
    * Draws the exchange in phase 1, keyed to tick. The attacking side on the left is leftType and
    * the defender on the right rightType, swapped from the picks on the opponent's turn.
    */
   void paintBattleSprites(Graphics graphics) {
      int ownSlot = 99;
      int enemySlot = 99;
      byte leftType;
      byte rightType;
      if(this.battle.phaseIndex == 0) {
         leftType = this.battle.leftPick;
         rightType = this.battle.rightPick;
      } else {
         rightType = this.battle.leftPick;
         leftType = this.battle.rightPick;
      }

      byte[] offsets = null;
      int troops = 0;
      int rows = 0;
      int top = 0;
      int spacing = 0;
      int distance = 0;
      if(leftType == 0) {
         offsets = this.ownOffsetsA;
         troops = this.battle.baseAmounts[1] / 10;
      } else if(leftType == 1) {
         offsets = this.ownOffsetsB;
         troops = this.battle.baseAmounts[2] / 10;
      } else if(leftType == 2) {
         offsets = this.ownOffsetsC;
         troops = this.battle.baseAmounts[3] / 10;
      }

      // Skill 1: idle pose before tick 4; during ticks 4 to 6 the caster steps back 2 pixels per
      // tick while the projectile (35) flies right 20 per tick; the pose holds to tick 11 and then
      // stands 6 pixels further left.
      if(leftType == 3) {
         if(this.tick < 4) {
            DrawUtil.drawImage(graphics, this.images[33], GameData.heroHealth - 80 - 6, GameData.enemyCount - 20 - 33, 0);
         } else if(this.tick >= 4 && this.tick < 7) {
            DrawUtil.drawImage(graphics, this.images[34], GameData.heroHealth - 80 - 19 - (this.tick - 4) * 2, GameData.enemyCount - 20 - 32, 0);
            DrawUtil.drawImage(graphics, this.images[35], GameData.heroHealth - 80 - 9 + (this.tick - 4) * 20, GameData.enemyCount - 20 - 45, 0);
         } else if(this.tick >= 7 && this.tick <= 11) {
            DrawUtil.drawImage(graphics, this.images[34], GameData.heroHealth - 80 - 19 - 6, GameData.enemyCount - 20 - 32, 0);
         } else if(this.tick > 11) {
            DrawUtil.drawImage(graphics, this.images[33], GameData.heroHealth - 80 - 6 - 6, GameData.enemyCount - 20 - 33, 0);
         }
      } else if(leftType == 4) {
         if(this.tick < 6) {
            DrawUtil.drawImage(graphics, this.images[36], GameData.heroHealth - 80 - 28, GameData.enemyCount - 20 - 40, 0);
         } else if(this.tick >= 6 && this.tick <= 11) {
            DrawUtil.drawImage(graphics, this.images[37], GameData.heroHealth - 80 - 26, GameData.enemyCount - 20 - 30, 0);
            if(this.tick == 6) {
               DrawUtil.drawImage(graphics, this.images[38], GameData.heroHealth - 80 - 3, GameData.enemyCount - 20 - 37, 0);
            }
         } else if(this.tick > 11) {
            DrawUtil.drawImage(graphics, this.images[36], GameData.heroHealth - 80 - 28, GameData.enemyCount - 20 - 40, 0);
         }
      } else {
         // Troop attack: three columns of the chosen type advance together. Column 0 uses the real
         // count, while columns 1 and 2 force troops to 7 and 11, that is 8 and 10 rows.
         for(int column = 0; column < 3; ++column) {
            if(column == 0) {
               distance = 55;
            } else if(column == 1) {
               troops = 7;
               distance = 80;
            } else if(column == 2) {
               troops = 11;
               distance = 105;
            }

            // Distance from centre: ticks 0 to 6 close in 11 pixels per tick, 7 to 11 hold 66 in,
            // 12 to 17 back off in the same steps, and 18 onward is the start. Column 0 sits at
            // 55-33=22 at tick 3 and at -11 during the clash.
            if(this.tick < 7) {
               distance -= 11 * this.tick;
            } else if(this.tick < 12) {
               distance -= 66;
            } else if(this.tick < 18) {
               distance -= 11 * (18 - this.tick);
            }

            if(troops > 10) {
               rows = 10;
               top = 78;
               spacing = 15;
            } else if(troops > 6) {
               rows = 8;
               top = 74;
               spacing = 18;
            } else if(troops > 3) {
               rows = 5;
               top = 66;
               spacing = 25;
            } else if(troops > 0) {
               rows = 3;
               top = 55;
               spacing = 35;
            }

            // From tick 12 the fallen image shows near centre, skipped on ticks 18 and 20 so it
            // flickers before the phase ends.
            if(this.tick >= 12 && this.tick != 18 && this.tick != 20) {
               for(int fallen = 0; fallen < 5; ++fallen) {
                  DrawUtil.drawImage(graphics, this.images[31], GameData.heroHealth - 20 - 14 - fallen % 2 * 20, GameData.enemyCount - 66 - 25 + fallen * 25, 0);
               }
            }

            for(int soldier = 0; soldier < rows; ++soldier) {
               // During the clash each soldier shows its attack frame (offsets [4],[5]) when
               // DrawUtil.random(2) returns 0, or else its standing frames; type 2 adds a second
               // layer at a fixed offset.
               if(this.tick >= 7 && this.tick < 12 && DrawUtil.random(2) == 0) {
                  DrawUtil.drawImage(graphics, this.images[10 + leftType * 3], GameData.heroHealth - distance - offsets[4] - soldier % 2 * 10, GameData.enemyCount - top - offsets[5] + soldier * spacing, 0);
                  if(leftType == 2) {
                     DrawUtil.drawImage(graphics, this.images[11 + leftType * 3], GameData.heroHealth - distance + 13 - soldier % 2 * 10, GameData.enemyCount - top - 18 + soldier * spacing, 0);
                  }
               } else {
                  DrawUtil.drawImage(graphics, this.images[8 + leftType * 3], GameData.heroHealth - distance - offsets[0] - soldier % 2 * 10, GameData.enemyCount - top - offsets[1] + soldier * spacing, 0);
                  DrawUtil.drawImage(graphics, this.images[9 + leftType * 3], GameData.heroHealth - distance - offsets[2] - soldier % 2 * 10, GameData.enemyCount - top - offsets[3] + soldier * spacing, 0);
               }
            }

            // Effects cycle through slots 28 to 30 by (tick+soldier)%3 with the matching
            // spreadOffsets pair; column 0 shows one on every soldier, the other columns only when
            // DrawUtil.random(3) returns 0.
            if(this.tick >= 7 && this.tick < 12) {
               for(int soldier = 0; soldier < rows; ++soldier) {
                  if(column == 0) {
                     DrawUtil.drawImage(graphics, this.images[28 + (this.tick + soldier) % 3], GameData.heroHealth - distance - this.spreadOffsets[(this.tick + soldier) % 3 * 2] - soldier % 2 * 10, GameData.enemyCount - top - this.spreadOffsets[1 + (this.tick + soldier) % 3 * 2] + soldier * spacing, 0);
                  } else if(DrawUtil.random(3) == 0) {
                     DrawUtil.drawImage(graphics, this.images[28 + (this.tick + soldier) % 3], GameData.heroHealth - distance - this.spreadOffsets[(this.tick + soldier) % 3 * 2] - soldier % 2 * 10, GameData.enemyCount - top - this.spreadOffsets[1 + (this.tick + soldier) % 3 * 2] + soldier * spacing, 0);
                  }
               }
            }
         }
      }

      byte[] enemyOffsets = null;
      int enemyTroops = 0;
      int enemyRows = 0;
      int enemyTop = 0;
      int enemySpacing = 0;
      int enemyDistance = 0;
      // Skill 2 hits every opposing column at once, each with its own type and real count, adding
      // effects from slots 39 to 42 chosen by (tick+soldier)%4 while positions still use the %3
      // pairs.
      if(leftType == 4) {
         for(int column = 0; column < 3; ++column) {
            if(column == 0) {
               enemyOffsets = this.enemyOffsetsA;
               enemyTroops = this.battle.amounts[1] / 10;
               enemyDistance = 55;
            } else if(column == 1) {
               enemyOffsets = this.enemyOffsetsB;
               enemyTroops = this.battle.amounts[2] / 10;
               enemyDistance = 80;
            } else if(column == 2) {
               enemyOffsets = this.enemyOffsetsC;
               enemyTroops = this.battle.amounts[3] / 10;
               enemyDistance = 105;
            }

            if(this.tick < 7) {
               enemyDistance -= 11 * this.tick;
            } else if(this.tick < 12) {
               enemyDistance -= 66;
            } else if(this.tick < 18) {
               enemyDistance -= 11 * (18 - this.tick);
            }

            if(enemyTroops > 10) {
               enemyRows = 10;
               enemyTop = 78;
               enemySpacing = 15;
            } else if(enemyTroops > 6) {
               enemyRows = 8;
               enemyTop = 74;
               enemySpacing = 18;
            } else if(enemyTroops > 3) {
               enemyRows = 5;
               enemyTop = 66;
               enemySpacing = 25;
            } else if(enemyTroops > 0) {
               enemyRows = 3;
               enemyTop = 55;
               enemySpacing = 35;
            }

            if(this.tick >= 12 && this.tick != 18 && this.tick != 20) {
               for(int fallen = 0; fallen < 5; ++fallen) {
                  DrawUtil.drawImage(graphics, this.images[32], GameData.heroHealth + 20 - 14 + fallen % 2 * 20, GameData.enemyCount - 66 - 25 + fallen * 25, 0);
               }
            }

            for(int soldier = 0; soldier < enemyRows; ++soldier) {
               if(this.tick >= 7 && this.tick < 12 && DrawUtil.random(2) == 0) {
                  DrawUtil.drawImage(graphics, this.images[20 + column * 3], GameData.heroHealth + enemyDistance - enemyOffsets[4] + soldier % 2 * 10, GameData.enemyCount - enemyTop - enemyOffsets[5] + soldier * enemySpacing, 0);
                  if(column == 2) {
                     // Type 2's extra layer sits 33 pixels left of the anchor, mirroring the +13
                     // used on the player's side.
                     DrawUtil.drawImage(graphics, this.images[21 + column * 3], GameData.heroHealth + enemyDistance - 33 + soldier % 2 * 10, GameData.enemyCount - enemyTop - 18 + soldier * enemySpacing, 0);
                  }
               } else {
                  DrawUtil.drawImage(graphics, this.images[18 + column * 3], GameData.heroHealth + enemyDistance - enemyOffsets[0] + soldier % 2 * 10, GameData.enemyCount - enemyTop - enemyOffsets[1] + soldier * enemySpacing, 0);
                  DrawUtil.drawImage(graphics, this.images[19 + column * 3], GameData.heroHealth + enemyDistance - enemyOffsets[2] + soldier % 2 * 10, GameData.enemyCount - enemyTop - enemyOffsets[3] + soldier * enemySpacing, 0);
               }
            }

            if(this.tick >= 7 && this.tick < 12) {
               for(int soldier = 0; soldier < enemyRows; ++soldier) {
                  DrawUtil.drawImage(graphics, this.images[39 + (this.tick + soldier) % 4], GameData.heroHealth + enemyDistance - this.spreadOffsets[(this.tick + soldier) % 3 * 2] + soldier % 2 * 10, GameData.enemyCount - enemyTop - this.spreadOffsets[1 + (this.tick + soldier) % 3 * 2] + soldier * enemySpacing, 0);
                  DrawUtil.drawImage(graphics, this.images[28 + (this.tick + soldier) % 3], GameData.heroHealth + enemyDistance - this.spreadOffsets[(this.tick + soldier) % 3 * 2] + soldier % 2 * 10, GameData.enemyCount - enemyTop - this.spreadOffsets[1 + (this.tick + soldier) % 3 * 2] + soldier * enemySpacing, 0);
               }
            }
         }
      } else {
         if(rightType == 0) {
            enemyOffsets = this.enemyOffsetsA;
            enemyTroops = this.battle.amounts[1] / 10;
         } else if(rightType == 1) {
            enemyOffsets = this.enemyOffsetsB;
            enemyTroops = this.battle.amounts[2] / 10;
         } else if(rightType == 2) {
            enemyOffsets = this.enemyOffsetsC;
            enemyTroops = this.battle.amounts[3] / 10;
         }

         for(int column = 0; column < 3; ++column) {
            if(column == 0) {
               enemyDistance = 55;
            } else if(column == 1) {
               enemyTroops = 7;
               enemyDistance = 80;
            } else if(column == 2) {
               enemyTroops = 11;
               enemyDistance = 105;
            }

            if(this.tick < 7) {
               enemyDistance -= 11 * this.tick;
            } else if(this.tick < 12) {
               enemyDistance -= 66;
            } else if(this.tick < 18) {
               enemyDistance -= 11 * (18 - this.tick);
            }

            if(enemyTroops > 10) {
               enemyRows = 10;
               enemyTop = 78;
               enemySpacing = 15;
            } else if(enemyTroops > 6) {
               enemyRows = 8;
               enemyTop = 74;
               enemySpacing = 18;
            } else if(enemyTroops > 3) {
               enemyRows = 5;
               enemyTop = 66;
               enemySpacing = 25;
            } else if(enemyTroops > 0) {
               enemyRows = 3;
               enemyTop = 55;
               enemySpacing = 35;
            }

            // Fallen image for the opposing side, with the same flicker ticks.
            if(this.tick >= 12 && this.tick != 18 && this.tick != 20) {
               for(int fallen = 0; fallen < 5; ++fallen) {
                  DrawUtil.drawImage(graphics, this.images[32], GameData.heroHealth + 20 - 14 + fallen % 2 * 20, GameData.enemyCount - 66 - 25 + fallen * 25, 0);
               }
            }

            for(int soldier = 0; soldier < enemyRows; ++soldier) {
               if(this.tick >= 7 && this.tick < 12 && DrawUtil.random(2) == 0) {
                  DrawUtil.drawImage(graphics, this.images[20 + rightType * 3], GameData.heroHealth + enemyDistance - enemyOffsets[4] + soldier % 2 * 10, GameData.enemyCount - enemyTop - enemyOffsets[5] + soldier * enemySpacing, 0);
                  if(rightType == 2) {
                     DrawUtil.drawImage(graphics, this.images[21 + rightType * 3], GameData.heroHealth + enemyDistance - 33 + soldier % 2 * 10, GameData.enemyCount - enemyTop - 18 + soldier * enemySpacing, 0);
                  }
               } else {
                  DrawUtil.drawImage(graphics, this.images[18 + rightType * 3], GameData.heroHealth + enemyDistance - enemyOffsets[0] + soldier % 2 * 10, GameData.enemyCount - enemyTop - enemyOffsets[1] + soldier * enemySpacing, 0);
                  DrawUtil.drawImage(graphics, this.images[19 + rightType * 3], GameData.heroHealth + enemyDistance - enemyOffsets[2] + soldier % 2 * 10, GameData.enemyCount - enemyTop - enemyOffsets[3] + soldier * enemySpacing, 0);
               }
            }

            if(this.tick >= 7 && this.tick < 12) {
               for(int soldier = 0; soldier < enemyRows; ++soldier) {
                  if(column == 0) {
                     DrawUtil.drawImage(graphics, this.images[28 + (this.tick + soldier) % 3], GameData.heroHealth + enemyDistance - this.spreadOffsets[(this.tick + soldier) % 3 * 2] + soldier % 2 * 10, GameData.enemyCount - enemyTop - this.spreadOffsets[1 + (this.tick + soldier) % 3 * 2] + soldier * enemySpacing, 0);
                  } else if(DrawUtil.random(3) == 0) {
                     DrawUtil.drawImage(graphics, this.images[28 + (this.tick + soldier) % 3], GameData.heroHealth + enemyDistance - this.spreadOffsets[(this.tick + soldier) % 3 * 2] + soldier % 2 * 10, GameData.enemyCount - enemyTop - this.spreadOffsets[1 + (this.tick + soldier) % 3 * 2] + soldier * enemySpacing, 0);
                  }
               }
            }
         }
      }

   }

   /**
    * Acts only while dirty is set, clearing it for each handled key. The code treats -3 and -4 as
    * moving the cursor with wraparound, -5 as confirm and -7 as back; phases 1 to 3 ignore keys.
    */
   void handleKey(int keyCode) {
      if(this.dirty) {
         switch(this.phase) {
         case 0:
            if(this.menuMode == 0) {
               if(keyCode == -5) {
                  this.dirty = false;
                  // A troop entry is accepted only if the player still has that type
                  // (baseAmounts[selected+1] > 0): it becomes leftPick and the target menu opens
                  // with the cursor at 0. Otherwise resources.music.update() is called and nothing
                  // else changes.
                  if(this.selected != 3 && this.selected != 4) {
                     if(this.battle.baseAmounts[this.selected + 1] > 0) {
                        this.battle.leftPick = (byte)this.selected;
                        this.selected = 0;
                        this.menuMode = 1;
                     } else {
                        this.resources.music.update();
                     }
                  } else if(!this.retreated) {
                     this.battle.leftPick = (byte)this.selected;
                     if(this.selected == 3) {
                        this.selected = 0;
                        this.menuMode = 1;
                     } else if(this.selected == 4) {
                        this.selected = 0;
                        this.menuMode = 0;
                        this.tick = 0;
                        this.phase = 1;
                     }
                  } else {
                     this.resources.music.update();
                  }
               } else if(keyCode == -3) {
                  this.dirty = false;
                  --this.selected;
                  if(this.selected < 0) {
                     this.selected = 4;
                  }
               } else if(keyCode == -4) {
                  this.dirty = false;
                  ++this.selected;
                  if(this.selected > 4) {
                     this.selected = 0;
                  }
               }
            } else if(this.menuMode == 1) {
               // Confirm needs at least one of the targeted opposing type; it sets rightPick,
               // resets the menu to command mode for the next turn and starts phase 1 from tick 0.
               if(keyCode == -5) {
                  this.dirty = false;
                  if(this.battle.amounts[this.selected + 1] > 0) {
                     this.battle.rightPick = (byte)this.selected;
                     this.selected = 0;
                     this.menuMode = 0;
                     this.tick = 0;
                     this.phase = 1;
                  } else {
                     this.resources.music.update();
                  }
               } else if(keyCode == -3) {
                  this.dirty = false;
                  --this.selected;
                  if(this.selected < 0) {
                     this.selected = 2;
                  }
               } else if(keyCode == -4) {
                  this.dirty = false;
                  ++this.selected;
                  if(this.selected > 2) {
                     this.selected = 0;
                  }
               } else if(keyCode == -7) {
                  this.dirty = false;
                  this.selected = this.battle.leftPick;
                  this.menuMode = 0;
               }
            }
            break;
         case 1:
         case 2:
         case 3:
         default:
            break;
         // Tutorial: confirm turns the page while pages remain; back, or confirm on the last page,
         // clears the menu text and opens the command menu on the player's turn.
         case 4:
            if((keyCode == -5 || keyCode == -7) && this.tutorialStep == 1) {
               this.dirty = false;
               if(keyCode != -7 && this.resources.menu.pageIndex + 1 < this.resources.menu.pageCount) {
                  if(this.resources.menu.pageIndex + 1 < this.resources.menu.pageCount) {
                     this.resources.menu.nextPage();
                  }
               } else {
                  this.resources.menu.reset();
                  this.battle.phaseIndex = 0;
                  this.phase = 0;
               }
            }
         }

      }
   }

   /**
    * Marks the owning screen busy, has the planner write its results back, and maps the returned
    * code 0 to game.subState 4 and 1 to 5; any other code leaves subState unchanged.
    */
   void finishBattle() {
      this.game.busy = true;
      int result = this.battle.writeBack();
      if(result == 0) {
         this.game.subState = 4;
      } else if(result == 1) {
         this.game.subState = 5;
      }

   }
}
