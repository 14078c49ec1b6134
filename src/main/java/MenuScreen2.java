/*
 * Runs the title menu and its sub-screens: main list, save slots, options, help pages, about
 * pages, score upload, exit prompt and two pre-game panels. The int field screen picks which
 * branch render and onKeyPress take, and subState, cursor and selected hold the per-screen state.
 * onKeyPress clears inputReady after handling a key and render sets it again, so each drawn frame
 * accepts at most one key action. Save-slot and upload actions start a PacketConnection request.
 * onTick then polls session.statusCode and moves subState or selected to a result page.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class MenuScreen2 extends Screen
{
  final short modeStart    = 0;
  final short modeLoad     = 1;
  final short modeOptions  = 2;
  final short modeHelp     = 3;
  final short modeAbout    = 4;
  final short modeExit     = 5;
  final short modeQuit     = 6;
  final short modeName     = 9;
  final short modeFace     = 10;
  GameCanvas  game;
  /**
   * Created once in init and reused for every request. Each request first zeroes statusCode, so
   * onTick can tell a fresh reply from an old one.
   */
  PacketConnection session;
  /**
   * Turns on the second exit page. The first exit-screen press of a right soft key sets it, and
   * after that render draws the circle page and onKeyPress closes the app.
   */
  boolean     imageLoaded  = false;
  /**
   * Screen code that render and onKeyPress switch on. 0 is the main list, 1 save slots, 2 options,
   * 3 help, 4 about, 5 score upload, 6 exit, 9 name entry and 10 start confirmation.
   */
  int         screen;
  /**
   * Key gate. onKeyPress ignores keys while it is false and clears it after each handled key.
   * render sets it back to true at its end, so a held or repeated key acts once per frame.
   */
  boolean     inputReady;
  /**
   * Row 0..6 on the main list. On the yes/no pages of the save screen it is 0 for the left choice
   * and 1 for the right.
   */
  int         cursor;
  /**
   * Per-screen choice: save slot 0 or 1, help topic 0..4, or about page 0 or 1. On screen 5 it is
   * the upload progress, where 1 means waiting, 2 is set on reply 15 and 3 on reply 99.
   */
  int         selected;
  /**
   * On the save screen, 0 is the slot view, 1..4 are confirm pages, 5 means waiting on the server
   * and 6..9 are result pages. On the help screen, 0 is the topic list and N shows topic N-1.
   */
  int         subState;
  /**
   * Cycles 0..9 and only its parity is used, to make the main-menu arrows bob.
   */
  int         frameCounter;
  Image       shouImage;
  Image[]     backImages   = new Image[4];
  Image[]     menuImages   = new Image[9];
  /**
   * Set when a new game is started from an empty slot. Screen 10's back key reads it to choose
   * between the slot screen and the main list.
   */
  boolean     noSaveData   = false;

  /**
   * Counts one loading step here and four more in init, so building the menu raises
   * game.loadProgress by five.
   */
  public MenuScreen2(GameCanvas game)
  {
    this.game = game;
    game.loadProgress += 1;
    init();
  }

  /**
   * Resets to the main list, loads the four background images and the menu sprite set, creates the
   * network session and starts the intro track. Progress is counted after each stage.
   */
  void init()
  {
    screen = 0;
    game.loadProgress += 1;
    try
    {
      // If any of these loads throws, the exception is swallowed and the images not yet loaded
      // stay null.
      backImages[0] = Image.createImage("/image/intro/menu_back_0.png");
      backImages[1] = Image.createImage("/image/intro/menu_back_1.png");
      backImages[2] = Image.createImage("/image/intro/menu_back_2.png");
      backImages[3] = Image.createImage("/image/intro/menu_back_3.png");
    }
    catch (Exception ignored) {
    }
    game.loadProgress += 1;
    // Fills menuImages from the intro/menu images. Index 0 holds the row labels, 1 the highlighted
    // labels, 2 the arrow strips, and 7 and 8 the left and right pointers, as render uses them.
    game.loadImages(menuImages, "intro/menu", 0, 8, null);
    game.loadProgress += 1;
    session = new PacketConnection();
    game.loadProgress += 1;
    // Lets the first key through before any frame has been drawn.
    inputReady = true;
    game.music.playTrack("intro", false);
  }

  /**
   * Releases both image sets and drops the session. All three fields are left null, so render or
   * onTick must not run after this.
   */
  void onRelease()
  {
    session = null;
    game.releaseImages(menuImages);
    menuImages = null;
    game.releaseImages(backImages);
    backImages = null;
  }

  /**
   * Advances the arrow animation, then polls the session for replies. Only two cases are watched:
   * a save-slot transfer (screen 1, subState 5) and a score upload (screen 5, selected 1). Until
   * statusCode changes from the 0 it was reset to, nothing moves.
   */
  void onTick()
  {
    frameCounter += 1;
    // Wraps the counter after 9, so the values run 0..9 and the arrow offset alternates every
    // tick.
    if (frameCounter > 9)
      frameCounter = 0;
    // React to the server's reply while a save transfer is pending
    if ((screen == 1) && (subState == 5))
    {
      // Reply 16 removes the local first data file of the chosen slot and shows result page 6.
      if (session.statusCode == 16)
      {
        DrawUtil.deleteFile(new StringBuffer().append("game_data1_").append(selected).toString());
        subState = 6;
      }
      else if (session.statusCode == 17)
      {
        // Reply 17 carries three records. The body starts with a 12-byte header of three ints
        // giving their lengths, followed by the records back to back.
        byte[] body = session.bodyBuffer;
        int len1 = -1;
        int len2 = -1;
        int len3 = -1;
        int avail = 0;
        if ((body != null) && (body.length >= 12))
        {
          // A body shorter than 12 bytes skips these reads, leaves the lengths at -1 and fails the
          // check below.
          len1 = DrawUtil.readInt(body, 0);
          len2 = DrawUtil.readInt(body, 4);
          len3 = DrawUtil.readInt(body, 8);
          avail = body.length - 12;
        }
        // Each length must fit in what is left after the ones before it. Comparing against the
        // remaining room, rather than adding lengths, keeps large header values from wrapping.
        // Example: body of 30 bytes gives avail 18; lengths 5, 6, 7 pass (5 ≤ 18, 6 ≤ 13, 7 ≤ 7),
        // but a third length of 8 sends the screen to error page 9.
        if ((len1 < 0) || (len2 < 0) || (len3 < 0) || (len1 > avail) || (len2 > avail - len1) || (len3 > avail - len1 - len2))
        {
          subState = 9;
        }
        else
        {
          // With lengths 5, 6, 7 the copies take body bytes 12..16, 17..22 and 23..29.
          byte[] data1 = new byte[len1];
          byte[] data2 = new byte[len2];
          byte[] data3 = new byte[len3];
          System.arraycopy(body, 12, data1, 0, data1.length);
          System.arraycopy(body, 12 + data1.length, data2, 0, data2.length);
          System.arraycopy(body, 12 + data1.length + data2.length, data3, 0, data3.length);
          // Overwrites the slot's three local records, named with the slot number, so slot 1 gets
          // game_data1_1, game_data2_1 and game_data3_1.
          DrawUtil.saveRecord(data1, new StringBuffer().append("game_data1_").append(selected).toString());
          DrawUtil.saveRecord(data2, new StringBuffer().append("game_data2_").append(selected).toString());
          DrawUtil.saveRecord(data3, new StringBuffer().append("game_data3_").append(selected).toString());
          subState = 7;
        }
      }
      else if (session.statusCode == 18)
      {
        subState = 8;
      }
      else if (session.statusCode == 99)
      {
        subState = 9;
      }
    }
    else if ((screen == 5) && (selected == 1))
      if (session.statusCode == 15)
      {
        // Upload reply: 15 moves selected to 2 and 99 to 3. Either value also lets onKeyPress's
        // back key leave the screen.
        selected = 2;
      }
      else if (session.statusCode == 99) {
        selected = 3;
      }
  }

  /**
   * Draws the four background pieces and then the page for the current screen and subState.
   * GameData.heroHealth and GameData.enemyCount serve here as the horizontal and vertical anchor
   * of every element, and GameData.sceneIndex and cursorIndex as the full width and height. Ending
   * with inputReady = true re-arms key handling.
   */
  void render(Graphics graphic)
  {
    DrawUtil.drawImage(graphic, backImages[0], GameData.heroHealth, 0, 1);
    DrawUtil.drawImage(graphic, backImages[1], GameData.heroHealth, 0, 0);
    DrawUtil.drawImage(graphic, backImages[2], GameData.heroHealth, 163, 1);
    DrawUtil.drawImage(graphic, backImages[3], GameData.heroHealth, 163, 0);
    switch (screen)
    {
    case 0:
      for (int i = 0; i < 7; i++)
      {
        // Row i sits at y = 98 + 27*i and takes a 24-pixel strip from y = 24*i of the label sheet.
        // Row 2, for example, is drawn at y 152 from source y 48.
        DrawUtil.drawRegion(graphic, menuImages[0], GameData.heroHealth - 38, 98 + i * 27, 76, 24, 0, i * 24);
        if (cursor != i)
          continue;
        // The highlighted label for the cursor row is overlaid with small per-row offsets so it
        // lines up with the plain label beneath it.
        switch (i)
        {
        case 0:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 36 - 2, 100 + i * 25 - 2, 75, 23, 0, i * 23);
          break;
        case 1:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 34 - 4, 100 + i * 26 - 2, 75, 23, 0, i * 23);
          break;
        case 2:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 35 - 3, 100 + i * 27 - 4, 75, 23, 0, i * 23);
          break;
        case 3:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 35 - 3, 99 + i * 27 - 4, 75, 23, 0, i * 23);
          break;
        case 4:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 35 - 3, 102 + i * 26 - 4, 75, 23, 0, i * 23);
          break;
        case 5:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 35 - 3, 99 + i * 27 - 5, 75, 23, 0, i * 23 + 1);
          break;
        case 6:
          DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 35 - 3, 99 + i * 27 - 5, 75, 23, 0, i * 23 + 2);
        }
      }

      // Pointers sit beside the cursor row and move outward by 5 pixels on odd frames.
      // frameCounter 3 gives 3 % 2 * 5 = 5, so the left pointer is drawn 39 px left of centre
      // instead of 34.
      DrawUtil.drawImage(graphic, menuImages[7], GameData.heroHealth - 34 - frameCounter % 2 * 5, 98 + cursor * 27, 1);
      DrawUtil.drawImage(graphic, menuImages[8], GameData.heroHealth + 34 + frameCounter % 2 * 5, 98 + cursor * 27, 0);
      break;
    case 1:
      // Save-slot screen. Page 0 shows two slot tabs and a summary of the selected slot read from
      // its first data file; the other pages are prompts or results.
      game.drawFrame(graphic, 176, 178, GameData.enemyCount);
      if (subState == 0)
      {
        DrawUtil.drawText(graphic, "请选择你的存档", GameData.heroHealth, GameData.enemyCount - 73, 2, 0, 16777215);
        graphic.setColor(7427652);
        graphic.drawLine(GameData.heroHealth - 88 + 12, GameData.enemyCount - 76 + 27, GameData.heroHealth + 88 - 13, GameData.enemyCount - 76 + 27);
        graphic.fillRect(GameData.heroHealth - 88 + 8, GameData.enemyCount - 76 + 27, 3, 3);
        graphic.fillRect(GameData.heroHealth + 88 - 8 - 3, GameData.enemyCount - 76 + 27, 3, 3);
        graphic.setColor(7427652);
        graphic.fillRect(GameData.heroHealth - 88 + 8, GameData.enemyCount - 76 + 49, 160, 64);
        // The selected tab's highlight box is shifted 64 px per slot, so slot 1 starts 64 px right
        // of slot 0.
        graphic.fillRect(GameData.heroHealth - 88 + 8 + selected * 64, GameData.enemyCount - 76 + 32, 64, 17);
        graphic.fillRect(GameData.heroHealth - 88 + 8, GameData.enemyCount - 76 + 105 + 8, 160, 23);
        graphic.setColor(14536121);
        graphic.fillRect(GameData.heroHealth - 88 + 8 + 2, GameData.enemyCount - 76 + 49 + 2, 156, 60);
        graphic.fillRect(GameData.heroHealth - 88 + 8 + 2 + selected * 64, GameData.enemyCount - 76 + 32 + 2, 60, 17);
        graphic.fillRect(GameData.heroHealth - 88 + 8 + 2, GameData.enemyCount - 76 + 105 + 2 + 8, 156, 19);
        // The two tab labels swap which one is raised by 3 px, and the extra marker is taken from
        // a different source strip, depending on the selected slot.
        if (selected == 0)
        {
          DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 13, GameData.enemyCount - 76 + 38, 40, 13, 0, 0);
          DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 77, GameData.enemyCount - 76 + 35, 40, 13, 0, 13);
          DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 13 + 42, GameData.enemyCount - 76 + 38, 12, 13, 53, 16);
        }
        else if (selected == 1)
        {
          DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 13, GameData.enemyCount - 76 + 35, 40, 13, 0, 0);
          DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 77, GameData.enemyCount - 76 + 38, 40, 13, 0, 13);
          DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 77 + 42, GameData.enemyCount - 76 + 38, 12, 13, 41, 16);
        }
        // Reads the slot file on every frame. A missing file or a zero byte at offset 19 is shown
        // as an empty slot.
        byte[] saveData = DrawUtil.readFile(new StringBuffer().append("game_data1_").append(selected).toString());
        if ((saveData != null) && (saveData[19] != 0))
        {
          graphic.setFont(DrawUtil.font);
          DrawUtil.drawText(graphic, new StringBuffer().append("等级 ").append(saveData[19]).toString(), GameData.heroHealth, GameData.enemyCount - 76 + 57 + 14 - 15, 2, 0);
          // The long at offset 0 is split into hours and minutes by dividing by 60. A stored 135
          // prints as 2 hours and 15 minutes.
          DrawUtil.drawText(graphic, new StringBuffer().append("用时").append(DrawUtil.readLong(saveData, 0) / 60L).append("小时 ").append(DrawUtil.readLong(saveData, 0) % 60L).append("分").toString(), GameData.heroHealth, GameData.enemyCount - 76 + 57 + 28 - 10, 2, 0);
          // The int at offset 21 is the kill count; the delete key and OK hint follow below.
          DrawUtil.drawText(graphic, new StringBuffer().append("战绩").append(DrawUtil.readInt(saveData, 21)).append(" 杀敌").toString(), GameData.heroHealth, GameData.enemyCount - 76 + 57 + 42 - 6, 2, 0);
        }
        else
        {
          graphic.setFont(DrawUtil.font);
          DrawUtil.drawText(graphic, "无记录", GameData.heroHealth, GameData.enemyCount - 76 + 57 + 14 - 13, 2, 0);
        }
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 88 + 110, GameData.enemyCount - 76 + 105 + 2 + 10, 14, 13, 14, 27);
        DrawUtil.drawText(graphic, "删除", GameData.heroHealth - 88 + 110 + 15, GameData.enemyCount - 76 + 105 + 2 + 9, 0, 0);
        DrawUtil.fillBox(graphic, GameData.heroHealth - 26, GameData.enemyCount - 76 + 129 - 1 + 10, 59, 18, 14536121);
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 26, GameData.enemyCount - 76 + 129 + 10, 59, 16, 40, 0);
      }
      else if (subState == 1)
      {
        DrawUtil.drawText(graphic, "确定要删除", GameData.heroHealth, GameData.enemyCount - 30, 2, 16777215);
        DrawUtil.drawText(graphic, "选择的存档吗?", GameData.heroHealth, GameData.enemyCount - 10, 2, 16777215);
        // The highlight box moves 80 px per cursor step, so cursor 0 covers the left choice at
        // centre - 40 and cursor 1 the right choice at centre + 40.
        DrawUtil.fillBox(graphic, GameData.heroHealth - 41 - 25 + 80 * cursor, GameData.enemyCount + 13, 52, 20, 10951454);
        DrawUtil.drawText(graphic, "是", GameData.heroHealth - 40, GameData.enemyCount + 15, 2, 16777215);
        DrawUtil.drawText(graphic, "否", GameData.heroHealth + 40, GameData.enemyCount + 15, 2, 16777215);
      }
      else if (subState == 2)
      {
        DrawUtil.drawText(graphic, "无记录", GameData.heroHealth, GameData.enemyCount - 20, 2, 16777215);
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 75 + 120 - 2, 27, 14, 65, 16);
      }
      else if (subState == 3)
      {
        // The prompt shows the slot as selected + 1, so slot 0 appears as 1.
        DrawUtil.drawText(graphic, new StringBuffer().append(selected + 1).append("你要把赚去槽的数据").toString(), GameData.heroHealth, GameData.enemyCount - 55, 2, 16777215);
        DrawUtil.drawWrapText(graphic, "   格式化吗？如果格式化结束，手机里没有数据.", GameData.heroHealth, GameData.enemyCount - 55 + 16, 2, 16777215, 15, 16);
        DrawUtil.drawText(graphic, "(延吉市通话费怎加)", GameData.heroHealth, GameData.enemyCount - 30 + 48, 2, 10951454);
        DrawUtil.fillBox(graphic, GameData.heroHealth - 41 - 25 + 80 * cursor, GameData.enemyCount - 75 + 118, 52, 20, 10951454);
        DrawUtil.drawText(graphic, "是", GameData.heroHealth - 40, GameData.enemyCount - 75 + 120, 2, 16777215);
        DrawUtil.drawText(graphic, "否", GameData.heroHealth + 40, GameData.enemyCount - 75 + 120, 2, 16777215);
      }
      else if (subState == 4)
      {
        DrawUtil.drawText(graphic, new StringBuffer().append(selected + 1).append("要恢复").toString(), GameData.heroHealth, GameData.enemyCount - 55, 2, 16777215);
        DrawUtil.drawWrapText(graphic, "   赚来的槽数据?   恢复完成后格式化是留下的数据将会小时.", GameData.heroHealth, GameData.enemyCount - 55 + 16, 2, 16777215, 15, 16);
        DrawUtil.drawText(graphic, "(延吉市通话费增大)", GameData.heroHealth, GameData.enemyCount - 30 + 48, 2, 10951454);
        DrawUtil.fillBox(graphic, GameData.heroHealth - 41 - 25 + 80 * cursor, GameData.enemyCount - 75 + 118, 52, 20, 10951454);
        DrawUtil.drawText(graphic, "是", GameData.heroHealth - 40, GameData.enemyCount - 75 + 120, 2, 16777215);
        DrawUtil.drawText(graphic, "否", GameData.heroHealth + 40, GameData.enemyCount - 75 + 120, 2, 16777215);
      }
      else if (subState == 5)
      {
        // Shown while onTick waits for a reply. It has no key action of its own, because
        // onKeyPress does nothing for subState 5.
        DrawUtil.drawText(graphic, "连接中", GameData.heroHealth, GameData.enemyCount - 35 + 32, 2, 16777215);
      }
      else if (subState == 6)
      {
        DrawUtil.drawWrapText(graphic, "数据以格式化.其他数据一倍删除.", GameData.heroHealth, GameData.enemyCount - 55 + 16, 2, 16777215, 11, 16);
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 75 + 120 - 2, 27, 14, 65, 16);
      }
      else if (subState == 7)
      {
        DrawUtil.drawWrapText(graphic, "存在服务器上的数据已拷贝到槽中。.", GameData.heroHealth, GameData.enemyCount - 55 + 16, 2, 16777215, 13, 16);
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 75 + 120 - 2, 27, 14, 65, 16);
      }
      else if (subState == 8)
      {
        DrawUtil.drawText(graphic, "服务器上", GameData.heroHealth, GameData.enemyCount - 25, 2, 16777215);
        DrawUtil.drawText(graphic, "没有存储数据.", GameData.heroHealth, GameData.enemyCount - 10, 2, 16777215);
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 75 + 120 - 2, 27, 14, 65, 16);
      }
      else if (subState == 9)
      {
        DrawUtil.drawText(graphic, "网络连接", GameData.heroHealth, GameData.enemyCount - 25, 2, 16777215);
        DrawUtil.drawText(graphic, "不好，请稍候", GameData.heroHealth, GameData.enemyCount - 10, 2, 16777215);
        DrawUtil.drawText(graphic, "再试.", GameData.heroHealth, GameData.enemyCount + 5, 2, 16777215);
        DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 75 + 120 - 2, 27, 14, 65, 16);
      }
      break;
    case 2:
      // Options screen. Only the first setting's row is drawn, with a bar or image showing
      // GameData.optionA.
      DrawUtil.drawRegion(graphic, menuImages[0], GameData.heroHealth - 31 - 7, GameData.enemyCount - 71 - 5, 76, 24, 0, 72);
      DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 28 - 7 - 3, GameData.enemyCount - 67 - 9 + 1, 76, 18, 0, 72);
      game.drawFrame(graphic, 176, 110, GameData.enemyCount + 8);
      DrawUtil.drawText(graphic, "声音", GameData.heroHealth - 60, GameData.enemyCount, 0, selected == 0 ? 16354560 : 16777215);
      graphic.setColor(0);
      graphic.fillRect(GameData.heroHealth - 15, GameData.enemyCount - 1, 79, 16);
      DrawUtil.drawRegion(graphic, menuImages[2], GameData.heroHealth - 15, GameData.enemyCount, 9, 14, 18, 0);
      DrawUtil.drawRegion(graphic, menuImages[2], GameData.heroHealth + 55, GameData.enemyCount, 9, 14, 27, 0);
      // A value of 0 shows the image from menuImages[5]. Values 1..3 fill the bar in thirds:
      // 48*1/3 = 16, 48*2/3 = 32, 48*3/3 = 48 px.
      if (GameData.optionA == 0)
      {
        DrawUtil.drawImage(graphic, menuImages[5], GameData.heroHealth + 25, GameData.enemyCount + 2, 2);
      }
      else
      {
        graphic.setColor(12628382);
        graphic.drawRect(GameData.heroHealth, GameData.enemyCount + 2, 49, 10);
        graphic.setColor(10951454);
        graphic.fillRect(GameData.heroHealth + 1, GameData.enemyCount + 3, 48 * GameData.optionA / 3, 9);
      }
      break;
    case 3:
      // The topic list order must match the explain_N.txt files that onKeyPress loads for topic N,
      // with N = index + 1.
      String[] helpTopics = { "游戏介绍", "按键方法", "技能说明", "制作说明", "守城战争" };
      if (subState == 0)
      {
        DrawUtil.drawRegion(graphic, menuImages[0], GameData.heroHealth - 31 - 7, GameData.enemyCount - 71 - 3, 76, 24, 0, 96);
        DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 28 - 7 - 3, GameData.enemyCount - 70 - 4 + 1, 76, 24, 0, 96);
        game.drawFrame(graphic, 160, 130, GameData.enemyCount + 20);
        for (int j = 0; j < helpTopics.length; j++)
          DrawUtil.drawText(graphic, new StringBuffer().append(j + 1).append(". ").append(helpTopics[j]).toString(), GameData.heroHealth, GameData.enemyCount - 25 + 20 * j, 2, selected == j ? 11016479 : 16777215);
      }
      else
      {
        DrawUtil.drawRegion(graphic, menuImages[0], GameData.heroHealth - 31 - 7, GameData.enemyCount - 71 - 7, 76, 24, 0, 96);
        DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 28 - 7 - 3, GameData.enemyCount - 70 - 4 - 4 + 1, 76, 24, 0, 96);
        game.drawFrame(graphic, 176, 187, GameData.enemyCount + 40);
        // subState is topic index + 1, so subState 3 shows helpTopics[2].
        DrawUtil.drawText(graphic, helpTopics[(subState - 1)], GameData.heroHealth, GameData.enemyCount - 42, 2, 11016479);
        // Text was paged by game.menu.setText in onKeyPress; the page counter is printed below as
        // pageIndex + 1 over pageCount.
        game.menu.drawText(graphic, GameData.heroHealth - 78, GameData.enemyCount - 15 + 10, 16777215);
        DrawUtil.drawRegion(graphic, menuImages[2], GameData.heroHealth - 32, GameData.enemyCount + 107, 9, 14, 0, 0);
        DrawUtil.drawRegion(graphic, menuImages[2], GameData.heroHealth + 22, GameData.enemyCount + 107, 9, 14, 9, 0);
        DrawUtil.drawText(graphic, new StringBuffer().append(game.menu.pageIndex + 1).append("/").append(game.menu.pageCount).toString(), GameData.heroHealth, GameData.enemyCount + 106, 2, 16777215);
      }
      break;
    case 4:
      DrawUtil.drawRegion(graphic, menuImages[0], GameData.heroHealth - 31 - 7, GameData.enemyCount - 71 - 7, 76, 24, 0, 120);
      DrawUtil.drawRegion(graphic, menuImages[1], GameData.heroHealth - 29 - 7 - 3, GameData.enemyCount - 67 - 7 - 4 + 1, 76, 24, 0, 120);
      game.drawFrame(graphic, 176, 180, GameData.enemyCount + 40);
      // About screen with two pages toggled by selected; the footer prints the page as selected +
      // 1 of 2.
      if (selected == 0)
      {
        DrawUtil.drawText(graphic, "发行商：示例游戏", GameData.heroHealth, GameData.enemyCount - 5, 2, 16777215);
        DrawUtil.drawText(graphic, "开发制作工作室", GameData.heroHealth, GameData.enemyCount + 20, 2, 16777215);
        DrawUtil.drawText(graphic, "出品", GameData.heroHealth, GameData.enemyCount + 45, 2, 16777215);
      }
      else
      {
        DrawUtil.drawText(graphic, "电话：000-00000000", GameData.heroHealth, GameData.enemyCount - 10, 2, 16777215);
        DrawUtil.drawText(graphic, "手机：00000000000", GameData.heroHealth, GameData.enemyCount + 15, 2, 16777215);
        DrawUtil.drawText(graphic, "邮箱：support@publisher.example", GameData.heroHealth, GameData.enemyCount + 40, 2, 16777215);
        DrawUtil.drawText(graphic, "网址：www.publisher.example", GameData.heroHealth, GameData.enemyCount + 65, 2, 16777215);
      }
      DrawUtil.drawText(graphic, new StringBuffer().append(selected + 1).append("/2").toString(), GameData.heroHealth, GameData.enemyCount + 103, 2, 16777215);
      break;
    // Exit screen. Before imageLoaded it shows a plain confirm page. Afterwards it overdraws that
    // page with a ringed circle holding shouImage and the channel text.
    case 6:
      graphic.setColor(0);
      graphic.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
      DrawUtil.drawText(graphic, "确认退出", GameData.heroHealth, GameData.enemyCount - 30, 2, 14650130);
      DrawUtil.drawText(graphic, "否", 5, GameData.cursorIndex - 20, 0, 14650130);
      DrawUtil.drawText(graphic, "是", GameData.sceneIndex - 5, GameData.cursorIndex - 20, 1, 14650130);
      if (imageLoaded)
      {
        graphic.setColor(0);
        graphic.fillRect(0, 0, GameData.sceneIndex, GameData.cursorIndex);
        graphic.setColor(4013373);
        // Two filled circles, 150 and 140 px wide, leave a 5-pixel ring around the image.
        graphic.fillArc(GameData.heroHealth - 75, GameData.enemyCount - 75, 150, 150, 0, 360);
        graphic.setColor(0);
        graphic.fillArc(GameData.heroHealth - 70, GameData.enemyCount - 70, 140, 140, 0, 360);
        DrawUtil.drawImage(graphic, shouImage, GameData.heroHealth, GameData.enemyCount, 3);
        DrawUtil.drawText(graphic, "更多精彩游戏", GameData.heroHealth, GameData.enemyCount - 30, 2, 14650130);
        DrawUtil.drawText(graphic, "尽在游戏频道", GameData.heroHealth, GameData.enemyCount - 5, 2, 14650130);
        DrawUtil.drawText(graphic, "wap.games.example", GameData.heroHealth, GameData.enemyCount + 20, 2, 14650130);
        DrawUtil.drawText(graphic, "确认", 5, GameData.cursorIndex - 20, 0, 14650130);
        DrawUtil.drawText(graphic, "退出", GameData.sceneIndex - 5, GameData.cursorIndex - 20, 1, 14650130);
      }
      break;
    case 9:
      // Name-entry panel: bordered box, input-mode label and OK hint. The label comes from the
      // local inputMode, which is set to 3 here.
      game.drawFrame(graphic, 176, 174, GameData.enemyCount);
      DrawUtil.drawText(graphic, "输入名字", GameData.heroHealth, GameData.enemyCount - 87 + 11, 2, 16777215, 0);
      graphic.setColor(0);
      graphic.drawLine(GameData.heroHealth - 88 + 12, GameData.enemyCount - 87 + 27, GameData.heroHealth + 88 - 13, GameData.enemyCount - 87 + 27);
      graphic.fillRect(GameData.heroHealth - 88 + 8, GameData.enemyCount - 87 + 27, 3, 3);
      graphic.fillRect(GameData.heroHealth + 88 - 8 - 3, GameData.enemyCount - 87 + 27, 3, 3);
      graphic.fillRect(GameData.heroHealth - 88 + 9, GameData.enemyCount - 87 + 32, 158, 105);
      graphic.drawLine(GameData.heroHealth - 88 - 1 + 9, GameData.enemyCount - 87 + 1 + 32, GameData.heroHealth - 88 - 1 + 9, GameData.enemyCount - 87 - 2 + 32 + 105);
      graphic.drawLine(GameData.heroHealth - 88 + 9 + 158, GameData.enemyCount - 87 + 1 + 32, GameData.heroHealth - 88 + 9 + 158, GameData.enemyCount - 87 - 2 + 32 + 105);
      graphic.setColor(16777215);
      graphic.fillRect(GameData.heroHealth - 88 + 11, GameData.enemyCount - 87 + 34, 154, 101);
      graphic.drawLine(GameData.heroHealth - 88 - 1 + 11, GameData.enemyCount - 87 + 1 + 34, GameData.heroHealth - 88 - 1 + 11, GameData.enemyCount - 87 - 2 + 34 + 101);
      graphic.drawLine(GameData.heroHealth - 88 + 11 + 154, GameData.enemyCount - 87 + 1 + 34, GameData.heroHealth - 88 + 11 + 154, GameData.enemyCount - 87 - 2 + 34 + 101);
      String modeLabel = "";
      int inputMode = 3;
      if (inputMode == 0)
        modeLabel = "英小";
      else if (inputMode == 1)
        modeLabel = "英大";
      else if (inputMode == 2)
        modeLabel = "数字";
      else if (inputMode == 3)
        modeLabel = "拼音";
      graphic.setColor(0);
      graphic.drawRect(GameData.heroHealth - 70, GameData.enemyCount - 87 + 56, 33, 19);
      DrawUtil.drawText(graphic, modeLabel, GameData.heroHealth - 70 + 17, GameData.enemyCount - 87 + 56 + 3, 2, 0);
      DrawUtil.drawText(graphic, "只使用", GameData.heroHealth, GameData.enemyCount - 87 + 90 + 5, 2, 0);
      DrawUtil.drawText(graphic, "前5个", GameData.heroHealth, GameData.enemyCount - 87 + 90 + 20, 2, 0);
      DrawUtil.fillBox(graphic, GameData.heroHealth - 12 - 3, GameData.enemyCount - 87 + 148 - 2, 30, 15, 14536121);
      DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 87 + 148 - 2, 27, 14, 65, 16);
      break;
    case 10:
      // Start-confirmation panel showing the face image and GameData.playerName.
      game.drawPanel(graphic, 176, 130, GameData.heroHealth, GameData.enemyCount - 65, false);
      graphic.setColor(0);
      graphic.drawRect(GameData.heroHealth - 88 + 17 - 2, GameData.enemyCount - 87 + 39 - 2, 45, 48);
      graphic.setColor(12562847);
      graphic.drawRect(GameData.heroHealth - 88 + 17 - 1, GameData.enemyCount - 87 + 39 - 1, 43, 46);
      // Calls game.loadPng on every frame this screen is drawn.
      DrawUtil.drawImage(graphic, game.loadPng("face/c_face"), GameData.heroHealth - 88 + 17, GameData.enemyCount - 87 + 39, 0);
      DrawUtil.drawText(graphic, "名字", GameData.heroHealth - 88 + 72, GameData.enemyCount - 87 + 39 + 5, 0, 16711680);
      DrawUtil.drawText(graphic, GameData.playerName, GameData.heroHealth - 88 + 72, GameData.enemyCount - 87 + 39 + 5 + 20, 0, 16777215);
      DrawUtil.drawText(graphic, "确认 开始游戏?", GameData.heroHealth, GameData.enemyCount + 10, 2, 16777215);
      DrawUtil.fillBox(graphic, GameData.heroHealth - 12 - 3, GameData.enemyCount - 87 + 130 - 2, 30, 15, 14536121);
      DrawUtil.drawRegion(graphic, game.images[0], GameData.heroHealth - 12, GameData.enemyCount - 87 + 130 - 2, 27, 14, 65, 16);
      break;
    default:
      break;
    }
    // Re-arms input only after a full frame, which pairs with each handled key clearing
    // inputReady.
    inputReady = true;
  }

  /**
   * Normalises the key code and then dispatches on screen. After mapping, -5 acts as confirm,
   * -1/-2 as up/down, -3/-4 as left/right and -7 as back on most screens.
   */
  void onKeyPress(int keyCode)
  {
    // Drops keys that arrive before the previous action has been drawn.
    if (!inputReady)
      return;
    // Map keypad digits and the soft keys onto the navigation codes
    if (keyCode == 53)
      keyCode = -5;
    else if (keyCode == 50)
      keyCode = -1;
    else if (keyCode == 56)
      keyCode = -2;
    else if (keyCode == 52)
      keyCode = -3;
    else if (keyCode == 54)
      keyCode = -4;
    else if (keyCode == -8)
      keyCode = -7;
    else if (keyCode == -6)
      keyCode = -5;
    // Each branch that acts on a key clears inputReady. Keys a screen does not handle leave it
    // set.
    switch (screen)
    {
    case 0:
      // Confirm on the main list acts on the cursor row. Row 0 starts a new game, 1 opens the
      // slots, 2 opens the website and closes the app, 3 to 5 open options, help and about, and 6
      // the exit prompt.
      if (keyCode == -5)
      {
        inputReady = false;
        game.music.playTrack("menu_select", false);
        if (cursor == 0)
        {
          game.music.playTrack("menu_select", false);
          noSaveData = false;
          // soundEnabled is held false while setState(2) runs and is restored afterwards. A fixed
          // default player name is set first and noSaveData is cleared.
          GameData.soundEnabled = false;
          GameData.playerName = "荣轩";
          game.setState((short)2);
          GameData.soundEnabled = true;
        }
        else if (cursor == 1)
        {
          screen = 1;
        }
        else if (cursor == 2)
        {
          // The app is destroyed right after the website call; a MIDletStateChangeException is
          // only printed.
          game.startMidlet.openWebsite();
          try
          {
            Start.instance.destroyApp(true);
          }
          catch (MIDletStateChangeException e)
          {
            e.printStackTrace();
          }
        }
        else if (cursor == 3)
        {
          screen = 2;
        }
        else if (cursor == 4)
        {
          screen = 3;
        }
        else if (cursor == 5)
        {
          screen = 4;
        }
        else if (cursor == 6) {
          screen = 6;
        }
      }
      else if (keyCode == -1)
      {
        inputReady = false;
        game.music.playTrack("menu_move", false);
        // Up and down wrap over the seven rows, so up from row 0 lands on row 6.
        cursor -= 1;
        if (cursor < 0)
          cursor = 6;
      }
      else if (keyCode == -2)
      {
        inputReady = false;
        game.music.playTrack("menu_move", false);
        cursor += 1;
        if (cursor > 6)
          cursor = 0;
      }
      break;
    case 1:
      // Confirm on the slot screen depends on the page. Page 0 loads or starts a game, pages 1, 3
      // and 4 act on the yes/no cursor, and pages 2 and 6..9 return to page 0.
      if (keyCode == -5)
      {
        inputReady = false;
        game.music.playTrack("menu_select", false);
        if (subState == 0)
        {
          // The chosen slot is stored as a byte in game.resourceId and is used to name the files
          // read next.
          game.resourceId = ((byte)selected);
          byte[] saveData = DrawUtil.readFile(new StringBuffer().append("game_data1_").append(game.resourceId).toString());
          // An empty slot (no file, or byte 19 is zero) starts a new game the same way as
          // main-menu row 0, but marks noSaveData.
          if ((saveData == null) || (saveData[19] == 0))
          {
            game.music.playTrack("menu_select", false);
            noSaveData = true;
            GameData.soundEnabled = false;
            GameData.playerName = "荣轩";
            game.setState((short)2);
            GameData.soundEnabled = true;
          }
          else
          {
            // Loads all three records of the slot and resets the timer before the state change.
            // Byte 20 of the first record then picks state 3 after recalcStats, or state 4 with
            // pendingAction 1.
            game.dataManager.loadGameData1(game.resourceId);
            game.dataManager.loadGameData2(game.resourceId);
            game.dataManager.loadGameData3(game.resourceId);
            game.dataManager.resetTimer();
            GameData.soundEnabled = false;
            if (saveData[20] == 0)
            {
              game.recalcStats();
              game.setState((short)3);
            }
            else
            {
              game.pendingAction = 1;
              game.setState((short)4);
            }
          }
        }
        else if (subState == 1)
        {
          // Cursor 0 is yes: only the slot's first data file is deleted, and the view returns to
          // page 0.
          if (cursor == 0)
          {
            DrawUtil.deleteFile(new StringBuffer().append("game_data1_").append(selected).toString());
            cursor = 0;
            subState = 0;
          }
          else if (cursor == 1)
          {
            cursor = 0;
            subState = 0;
          }

        }
        else if (subState == 2)
        {
          cursor = 0;
          subState = 0;
        }
        else if (subState == 3)
        {
          // Yes starts an upload of the slot. statusCode is zeroed and subState set to 5 before
          // the send, so onTick waits for a new reply rather than reading the previous one.
          if (cursor == 0)
          {
            session.statusCode = 0;
            subState = 5;
            // onStart runs before each request, for both the upload and the slot request below.
            session.onStart();
            session.sendGameData(selected);
          }
          else if (cursor == 1)
          {
            cursor = 0;
            subState = 0;
          }

        }
        else if (subState == 4)
        {
          // Yes here asks the server for the slot's data. Reply 17 in onTick then writes all three
          // records.
          if (cursor == 0)
          {
            session.statusCode = 0;
            subState = 5;
            session.onStart();
            session.sendSlotRequest(selected);
          }
          else if (cursor == 1)
          {
            cursor = 0;
            subState = 0;
          }

        }
        else if ((subState == 6) || (subState == 7) || (subState == 8) || (subState == 9))
        {
          // Any key that reaches here from a result page returns to the slot view with the cursor
          // reset.
          cursor = 0;
          subState = 0;
        }

      }
      else if ((keyCode == -3) || (keyCode == -4))
      {
        // Left and right switch slots on page 0 and toggle yes/no on the confirm pages. Other
        // pages ignore them, though the sound still plays.
        inputReady = false;
        game.music.playTrack("menu_move", false);
        // With two slots, either direction flips 0 and 1.
        if (subState == 0)
          selected = (selected == 0 ? 1 : 0);
        else if ((subState == 1) || (subState == 3) || (subState == 4))
          cursor = (cursor == 0 ? 1 : 0);
      }
      else if (keyCode == -7)
      {
        // Back leaves to the main list from page 0, or returns to page 0 from any other page
        // except waiting page 5.
        inputReady = false;
        game.music.playTrack("menu_select", false);
        if (subState == 0)
        {
          selected = 0;
          screen = 0;
        }
        else if ((subState == 1) || (subState == 2) || (subState == 3) || (subState == 4) || (subState == 6) || (subState == 7) || (subState == 8) || (subState == 9))
        {
          cursor = 0;
          subState = 0;
        }

      }
      else if ((keyCode != 42) && (keyCode == 35) && (subState == 0))
      {
        // Key code 35 on page 0 asks about deleting. It opens the confirm page with the cursor on
        // the right choice when the slot file exists, or the empty notice otherwise.
        inputReady = false;
        if (DrawUtil.hasFile(new StringBuffer().append("game_data1_").append(selected).toString()))
        {
          subState = 1;
          cursor = 1;
        }
        else
        {
          subState = 2;
        }

        game.music.playTrack("menu_select", false);
      }

      break;
    case 2:
      // Options: confirm behaves like right. Up and down are ignored, so only the row selected
      // points to changes.
      if (keyCode == -5)
        keyCode = -4;
      if ((keyCode != -1) && (keyCode != -2))
      {
        if (keyCode == -3)
        {
          inputReady = false;
          // The row 0 value wraps within 0..3, so left from 0 gives 3. Row 2 wraps within 0..4,
          // and row 1 flips between 0 and 1, calling music.update when switched to 1.
          if (selected == 0)
          {
            GameData.optionA -= 1;
            if (GameData.optionA < 0)
              GameData.optionA = 3;
            game.music.playTrack("menu_select", false);
          }
          else if (selected == 1)
          {
            if (GameData.optionB == 0)
            {
              GameData.optionB = 1;
              game.music.update();
            }
            else
            {
              GameData.optionB = 0;
            }
          }
          else if (selected == 2)
          {
            GameData.optionC -= 1;
            if (GameData.optionC < 0)
              GameData.optionC = 4;
            game.music.playTrack("menu_select", false);
          }
          // Every left or right press ends by starting the looping worldmap track.
          game.music.playTrack("worldmap", true);
        }
        else if (keyCode == -4)
        {
          inputReady = false;
          if (selected == 0)
          {
            GameData.optionA += 1;
            if (GameData.optionA > 3)
              GameData.optionA = 0;
            game.music.playTrack("menu_select", false);
          }
          else if (selected == 1)
          {
            if (GameData.optionB == 0)
            {
              GameData.optionB = 1;
              game.music.update();
            }
            else
            {
              GameData.optionB = 0;
            }
          }
          else if (selected == 2)
          {
            GameData.optionC += 1;
            if (GameData.optionC > 4)
              GameData.optionC = 0;
            game.music.playTrack("menu_select", false);
          }
          game.music.playTrack("worldmap", true);
        }
        else if (keyCode == -7)
        {
          // Back stores the options through game.saveOptions(0) before returning to the main list.
          game.music.playTrack("worldmap", true);
          inputReady = false;
          game.saveOptions(0);
          selected = 0;
          screen = 0;
        }
      } break;
    case 3:
      // Help: confirm on the list opens a topic. Inside a topic, confirm and right turn the page
      // forward and left turns it back.
      if (keyCode == -5)
      {
        inputReady = false;
        if (subState == 0)
        {
          // The topic number N = selected + 1 names the text file; selected 2 loads
          // /text/explain_3.txt.
          subState = (selected + 1);
          try
          {
            // The file bytes are decoded as GB2312 and paged at the given width and line sizes. An
            // unsupported encoding only prints the exception, leaving the previous text in
            // game.menu.
            String str = new String(game.loadBytes(new StringBuffer().append("/text/explain_").append(subState).append(".txt").toString()), "GB2312");
            game.menu.setText(str, false, 147, 18);
          }
          catch (UnsupportedEncodingException e)
          {
            e.printStackTrace();
          }
          game.music.playTrack("menu_select", false);
        }
        else
        {
          game.music.playTrack("menu_move", false);
          game.menu.nextPage();
        }
      }
      else if (keyCode == -1)
      {
        // Up and down move through the five topics with wrap-around, only while the list is shown.
        inputReady = false;
        if (subState == 0)
        {
          game.music.playTrack("menu_move", false);
          selected -= 1;
          if (selected < 0)
            selected = 4;
        }
      }
      else if (keyCode == -2)
      {
        inputReady = false;
        if (subState == 0)
        {
          game.music.playTrack("menu_move", false);
          selected += 1;
          if (selected > 4)
            selected = 0;
        }
      }
      else if (keyCode == -3)
      {
        inputReady = false;
        if (subState != 0)
        {
          game.music.playTrack("menu_move", false);
          game.menu.prevPage();
        }
      }
      else if (keyCode == -4)
      {
        inputReady = false;
        if (subState != 0)
        {
          game.music.playTrack("menu_move", false);
          game.menu.nextPage();
        }
      }
      else if (keyCode == -7)
      {
        inputReady = false;
        game.music.playTrack("menu_select", false);
        // Back from a topic resets the pager and returns to the list; back from the list returns
        // to the main menu.
        if (subState == 0)
        {
          selected = 0;
          screen = 0;
        }
        else
        {
          game.menu.reset();
          subState = 0;
        }
      }
      break;
    case 4:
      // About: back returns to the main list, and confirm, left or right flip between the two
      // pages.
      if (keyCode == -7)
      {
        inputReady = false;
        selected = 0;
        game.music.playTrack("menu_select", false);
        screen = 0;
      }
      else if ((keyCode == -5) || (keyCode == -3) || (keyCode == -4))
      {
        inputReady = false;
        game.music.playTrack("menu_move", false);
        selected = (selected == 0 ? 1 : 0);
      }
      break;
    case 5:
      // Score upload. With selected 0, confirm sends the scores on choice 0 or returns to the menu
      // on choice 1. Once an error reply has set selected to 3, confirm returns to the menu.
      if (keyCode == -5)
      {
        inputReady = false;
        if (selected == 0)
        {
          if (subState == 0)
          {
            byte[] slot0Data = DrawUtil.readFile("game_data1_0");
            byte[] slot1Data = DrawUtil.readFile("game_data1_1");
            // The kill count sent is the larger of the int at offset 21 of the two slots' first
            // files, and the clear time is the smaller of the longs in ending_time_0 and
            // ending_time_1. Kills of 40 and 55 with times of 300 and 250 send 55 and 250; a
            // missing file leaves the other value, or 0 if both are missing.
            int killCount = 0;
            long clearTime = 0L;
            if (slot0Data != null)
            {
              if (slot1Data == null)
                killCount = DrawUtil.readInt(slot0Data, 21);
              else
                killCount = DrawUtil.readInt(slot0Data, 21) > DrawUtil.readInt(slot1Data, 21) ? DrawUtil.readInt(slot0Data, 21) : DrawUtil.readInt(slot1Data, 21);
            }
            else if (slot1Data != null)
            {
              if (slot0Data == null)
                killCount = DrawUtil.readInt(slot1Data, 21);
              else
                killCount = DrawUtil.readInt(slot0Data, 21) > DrawUtil.readInt(slot1Data, 21) ? DrawUtil.readInt(slot0Data, 21) : DrawUtil.readInt(slot1Data, 21);
            }
            if (DrawUtil.readFile("ending_time_0") != null)
            {
              if (DrawUtil.readFile("ending_time_1") == null)
                clearTime = DrawUtil.readLong(DrawUtil.readFile("ending_time_0"), 0);
              else
                clearTime = DrawUtil.readLong(DrawUtil.readFile("ending_time_0"), 0) < DrawUtil.readLong(DrawUtil.readFile("ending_time_1"), 0) ? DrawUtil.readLong(DrawUtil.readFile("ending_time_0"), 0) : DrawUtil.readLong(DrawUtil.readFile("ending_time_1"), 0);
            }
            else if (DrawUtil.readFile("ending_time_1") != null)
            {
              if (DrawUtil.readFile("ending_time_0") == null)
                clearTime = DrawUtil.readLong(DrawUtil.readFile("ending_time_1"), 0);
              else
                clearTime = DrawUtil.readLong(DrawUtil.readFile("ending_time_0"), 0) < DrawUtil.readLong(DrawUtil.readFile("ending_time_1"), 0) ? DrawUtil.readLong(DrawUtil.readFile("ending_time_0"), 0) : DrawUtil.readLong(DrawUtil.readFile("ending_time_1"), 0);
            }
            System.out.println(new StringBuffer().append("kill_num:").append(killCount).append(", clear_time:").append(clearTime).toString());
            // selected becomes 1 so that onTick starts watching for the reply, and back is refused
            // until onTick sets 2 or 3.
            session.statusCode = 0;
            selected = 1;
            session.onStart();
            session.sendPlayTime(killCount, clearTime);
          }
          else if (subState == 1)
          {
            subState = 0;
            game.music.playTrack("menu_select", false);
            screen = 0;
          }
        }
        else if (selected == 3)
        {
          selected = 0;
          subState = 0;
          game.music.playTrack("menu_select", false);
          screen = 0;
        }
      }
      else if ((keyCode == -3) || (keyCode == -4))
      {
        inputReady = false;
        // Left or right toggles between choice 0 (send) and choice 1 (return).
        subState = (subState == 0 ? 1 : 0);
      }
      else if ((keyCode == -7) && ((selected == 0) || (selected == 2) || (selected == 3)))
      {
        // Back is accepted only when no reply is pending.
        inputReady = false;
        selected = 0;
        subState = 0;
        game.music.playTrack("menu_select", false);
        screen = 0;
      }

      break;
    case 6:
      // Confirm is treated like -6.
      if (keyCode == -5)
        keyCode = -6;

      // On the second page, -6 opens the website and closes the app, while -7 or -8 only closes
      // it.
      if (imageLoaded)
      {
        if (keyCode == -6)
        {
          game.startMidlet.openWebsite();
          try
          {
            Start.instance.destroyApp(true);
          }
          catch (MIDletStateChangeException e)
          {
            e.printStackTrace();
          }
        }
        else if ((keyCode == -8) || (keyCode == -7))
        {
          try
          {
            Start.instance.destroyApp(true);
          }
          catch (MIDletStateChangeException e)
          {
            e.printStackTrace();
          }
        }
      }
      // This block runs whether or not imageLoaded is set. -6 returns to the main list, and -7 or
      // -8 switches to the second page.
      if (keyCode == -6)
      {
        inputReady = false;
        game.menu.reset();
        screen = 0;
      }
      else if ((keyCode == -8) || (keyCode == -7))
      {
        // The flag is set before the load, so the second page is drawn even when createImage
        // throws and shouImage stays null.
        imageLoaded = true;
        try {
          shouImage = Image.createImage("/shou.png");
        }
        catch (IOException e)
        {
          System.out.println("手图片读取失败");
          e.printStackTrace();
        }
      }

      break;
    case 10:
      // Start confirmation: confirm enters state 2 with sound held off. Back returns to the slot
      // screen when the game came from an empty slot, or to the main list otherwise.
      if (keyCode == -5)
      {
        GameData.soundEnabled = false;
        game.setState((short)2);
      }
      else if (keyCode == -7)
      {
        game.music.playTrack("menu_select", false);
        if (noSaveData)
          screen = 1;
        else
          screen = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Key releases are ignored. inputReady is re-armed by render rather than by release.
   */
  void onKeyRelease(int keyCode)
  {
  }
}
