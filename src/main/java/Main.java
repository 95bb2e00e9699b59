/*
 * Runs a full-screen tightrope game as one canvas whose worker thread drives a byte-coded state
 * machine. The states cover loading, the title and help pages, the menu, stage setup, the intro,
 * play, the Leaf Twister, the fall, the goal, the score screens, the pause screen and the ending.
 * Each pass of run() advances the current state by one step, updates shared fields and calls
 * repaint(). paint() then draws from those same fields by state and subState, so both methods must
 * agree on every state number. Key events only set flags, which run() reads and clears through
 * keyInit(). The clock hour picks the season, and each season's best score and Wonder Ball flag
 * persist in one 40-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class Main extends FullCanvas
  implements Runnable
{
  /**
   * Master sound switch, checked by playBGM before anything is played; toggled by key 1 and by the
   * menu's Sound item.
   */
  private boolean soundOnOff;

  /**
   * Set true during loading; vibrate() does nothing while it is false.
   */
  private boolean vibOnOff;

  /**
   * Offsets that centre the 168x200 play area; paint translates by them and frameDraw blacks out
   * the strips around it.
   */
  private int marginY;

  private int marginX;

  private int canvasHeight;

  private int canvasWidth;

  Thread thread;

  boolean isRun = true;

  /**
   * Current state of the machine that run() and paint() both switch on: 1 loading, 2 title setup,
   * 3 title/help, 4 menu, 5 season choice, 6 stage load, 7 intro, 8 play, 9 Leaf Twister, 10 fall,
   * 11 goal, 12 cleared, 13 stage score, 14 result, 15 game over, 16 pause, 17 ending.
   */
  private byte state;

  /**
   * State to return to when the pause screen (16) is left.
   */
  private byte prevState;

  /**
   * Meaning depends on state: loading step in 1, page in 3 (0 title, 1-11 pages), menu item in
   * 4/5, ending page in 17.
   */
  private byte subState;

  /**
   * Eleven pages, each a heading and five lines; built in state 2 and dropped in state 6 to free
   * memory.
   */
  private String[][] helpPages;

  private String[][] endingTexts;

  private String[][] commentTexts;

  /**
   * Indexed [season][stage-1][line]; three lines of hint text shown on the stage intro.
   */
  private String[][][] stageHints;

  private String[] seasonNames;

  private String[] stageLabels;

  private byte[] enemyImageBase;

  /**
   * Per enemy type, a cycle of {x step, y step} pairs; the sign of the x step says which way the
   * type's speed is added.
   */
  private byte[][][] enemyPaths;

  /**
   * Random {dx, dy} vectors for type-4 enemies, picked one at a time with a pause in between.
   */
  private byte[][] flutterPaths;

  /**
   * Two 16-entry jitter tables for the background, indexed by frame & 0xF; table 0 when the rope
   * is centred, table 1 when leaning.
   */
  private byte[][][] bgOffsets;

  /**
   * Sixteen offsets around the racoon, walked through by twisterTimer to draw the circling leaves.
   */
  private byte[][] leafMoveData;

  /**
   * Four screen points of the rope; only points 1 and 2 move, taking their x from ropeX >> 2.
   */
  private short[][] ropePoints;

  /**
   * Per season, an inclusive {hour, minute} start and end of the window in which the secret Wonder
   * Ball can be won.
   */
  private byte[][][] secretTimeRanges;

  /**
   * Enemy slots of seven ints: [0] type (0 empty), [1] x, [2] world y, [3] path index or countdown
   * (100 means knocked away), [5]/[6] current dx/dy.
   */
  private int[][] enemies;

  /**
   * The single floating speech text: type (0 none), text index, x offset, y offset, y speed per
   * pass, passes left.
   */
  private int[] comment;

  /**
   * Score per stage indexed 1 to 3; slot 0 is not used by the scoring code.
   */
  private int[] stageScores;

  /**
   * World y shown at the top of the play area, kept between 0 and 380 so the 580-pixel course fits
   * a 200-pixel view.
   */
  private int scrollY;

  /**
   * Signed lean of the racoon; keys, sway and hits change it, and its magnitude decides balance
   * and falling.
   */
  private int ropeX;

  /**
   * ropeX / 32, truncated toward zero and kept within -3..3; going past either end starts a fall.
   */
  private int ropeLevel;

  private int ropeLevelAbs;

  /**
   * Level from the previous pass, compared so a speech comment is added only when the level
   * changes.
   */
  private int ropeLevelPast;

  private Image titleImage;

  /**
   * Off-screen 172x250 image holding the composed stage background, drawn with jitter and parallax
   * by bgDraw.
   */
  private Image bufferImage;

  /**
   * Pass counter used by the intro's minimum wait and by the pause screen's blinking.
   */
  private int timer;

  /**
   * General animation counter; its low bits drive blinking, tile scrolling, enemy frames and the
   * countdown.
   */
  private int frame;

  /**
   * Screen x of the balance marker at the bottom, derived from ropeX and clamped each paint.
   */
  private short heartX;

  private int gameWidth;

  private int gameHeight;

  private Font font;

  private int fontHeight;

  private int charWidth;

  private Image[] backgrounds;

  private Image[] tiles;

  private Image[] sprites;

  /**
   * Remaining time as a byte: 60 at the start, plus 20 per cleared stage, down one unit every 8
   * play passes.
   */
  private byte time;

  /**
   * Per season: [0] best total score, [1] flag 0 never played, 1 played, 2 Wonder Ball obtained.
   */
  private int[][] ranking;

  /**
   * Stage, time left and miss count of the stage just cleared, captured for the score screen.
   */
  private int[] stScore;

  /**
   * 0 Morning, 1 Afternoon, 2 Evening, 3 Night, 4 Darkness; chosen from the clock in state 5.
   */
  private byte season;

  /**
   * True when stage 1 started inside the season's secret window and that season's ball was not yet
   * obtained; holds for all three stages.
   */
  private boolean secretSeason;

  /**
   * Spawn pool per [season][stage-1]; a random entry gives the type of a new enemy.
   */
  private byte[][][] enemyTypes;

  /**
   * Extra speed per [season][stage-1], added to each enemy step in the direction of that step.
   */
  private byte[][] enemySpeeds;

  /**
   * Per enemy type, the x and y extents subtracted from the racoon's box in the collision test.
   */
  private byte[][] hitOffsets;

  private byte stage;

  private int tanukiX;

  /**
   * World y of the racoon: 539 at the start, and reaching below 8 ends the stage.
   */
  private int tanukiY;

  private int tanukiFrame;

  /**
   * Sprite indices, 8 per row; rows 0-3 by ropeLevelAbs while walking, rows 4 and 5 during the
   * Leaf Twister.
   */
  private byte[][] tanukiFrames;

  /**
   * Passes left in the Leaf Twister; also steps the circling leaves.
   */
  private int twisterTimer;

  private boolean rightF;

  private boolean leftF;

  private boolean upF;

  private boolean downF;

  private boolean fireF;

  /**
   * Queued extra steps (up to 3), so a short tap still moves even after a second press turned the
   * walk off.
   */
  private byte upSteps;

  private byte downSteps;

  /**
   * Last sprite that caused a vibration, so the same pose does not vibrate again on the next pass.
   */
  private byte lastVibeFrame;

  /**
   * Starts at -7: the vertical speed of the falling arc in state 10, and a countdown to the clear
   * in state 11 on stage 3.
   */
  private int tanukiDeath;

  /**
   * Hits taken this stage; each costs 100 points and any hit turns "Perfect" into "Cleared".
   */
  private byte miss;

  /**
   * Records whether the last playBGM used the MIDI player, so stopBGM knows which kind of sound to
   * stop.
   */
  private boolean isMmapi;

  private Player player_obj;

  Graphics bufferGraphics;

  private Tanuki app;

  /**
   * While true, run() skips all work; set by hideNotify and cleared by showNotify.
   */
  private boolean isHideNotify;

  /**
   * True while the pause screen waits for a resume, title or quit key.
   */
  private boolean rest;

  /**
   * Requests handed to run(), which performs the state switch on its own thread.
   */
  private boolean pauseRequest;

  private boolean resumeRequest;

  private Calendar calendar;

  /**
   * Scratch value reused for spawn y, random indices, minute-of-day and score totals.
   */
  private int temp;

  /**
   * Last raw key code, read by run() for the pause and resume keys, which are not game actions.
   */
  private static int key_press_no;

  private Random random;

  /**
   * Sound ids for playBGM: 0 is the MIDI music, the rest select the tone sequences below.
   */
  static final byte BGM_02_a = 0;

  static final byte BGM_02_e = 1;

  static final byte SE02_01 = 2;

  static final byte SE02_02 = 3;

  static final byte SE02_03 = 4;

  static final byte SE02_04 = 5;

  /**
   * Tone sequence passed unchanged to Sound with format 1 in playBGM.
   */
  byte[] BGM_02_e_data = {
    2, 74, 58, 64, 4, 0, 17, 24, -110, -120,38, -126, 72, 34, -124, 28,0, 0};



  byte[] SE02_01_data = {
    2, 74, 58, 64 ,4, 0,5,28,85,-128,0};



  byte[] SE02_02_data = {
    2, 74, 58, 64, 4, 0, 11, 28, -125,84,53, 67, 80, 0};



  byte[] SE02_03_data = {
    2, 74, 58, 64, 4, 0,13, 28, -126, -76,45, 67, 20, 53, 0, 0};



  byte[] SE02_04_data = {
    2, 74, 58, 64, 4, 0, 15, 38, -125,16,43, 3, 16, 43, 3,12,0};

  /**
   * Holds the tone currently playing, so stopBGM can stop and release it.
   */
  static private Sound tone_obj = null;

  public Main(Tanuki app)
  {
    // The app reference is used to set the display and to end the program.
    this.app = app;
    this.canvasWidth = getWidth();
    this.canvasHeight = getHeight();
    // The game area is 168x200, centred on the screen
    this.marginX = (this.canvasWidth - 168) / 2;
    this.marginY = (this.canvasHeight - 200) / 2;
    this.gameWidth = 168;
    this.gameHeight = 200;
    resetGame();
    // resetGame left state at 2; setting 1 makes run() begin with the step-by-step loading
    // sequence.
    this.state = 1;
    this.font = Font.getDefaultFont();
    // Width of one character, used to lay out the 14-character columns of the score table.
    this.charWidth = this.font.stringWidth("A");
    this.fontHeight = this.font.getHeight();
  }

  private static final void drawShadowText(Graphics graphics, String text, int x, int y, int anchor)
  {
    // A black copy one pixel down and right, then white on top, gives a drop shadow.
    graphics.setColor(0);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, anchor);
  }

  public void bgDraw(Graphics graphics)
  {
    int i;
    int j;
    // A centred rope uses the first jitter table, any lean the second one, which has larger
    // side-to-side moves.
    if (this.ropeLevel == 0)
    {
      i = this.bgOffsets[0][(this.frame & 0xF)][0] - 2;
      // scrollY * 46 / 380 maps the full scroll range to 46 pixels of background movement, e.g.
      // scrollY 380 gives -46, for parallax.
      j = -this.scrollY * 46 / 380 + this.bgOffsets[0][(this.frame & 0xF)][1] - 2;
    }
    else
    {
      i = this.bgOffsets[1][(this.frame & 0xF)][0] - 2;
      j = -this.scrollY * 46 / 380 + this.bgOffsets[1][(this.frame & 0xF)][1] - 2;
    }
    // For Darkness the y is ((j + frame + 80) * 4) % 50 - 49, so the space tiles stacked every 50
    // pixels appear to scroll endlessly; the sum stays positive and the result lies in -49..0.
    if (season == 4)
      graphics.drawImage(this.bufferImage, i, ((j + this.frame + 80 << 2) % 50 - 49), 0);
    else
      graphics.drawImage(this.bufferImage, i, j, 0);
  }

  public void commentAdd(int type, int textIndex, int offsetX, int offsetY, int speedY, int duration)
  {
    // A new comment replaces any comment still showing; paint and the play loop read these six
    // slots.
    this.comment[0] = type;
    this.comment[1] = textIndex;
    this.comment[2] = offsetX;
    this.comment[3] = offsetY;
    this.comment[4] = speedY;
    this.comment[5] = duration;
  }

  private Image createImage(String path)
  {
    // Retries until the image loads, yielding between attempts; it never returns null, and the
    // caller waits for as long as the resource fails to load.
    while (true)
      try
      {
        Image image = Image.createImage(path);
        if (null != image)
          return image;
        Thread.yield();
      }
      catch (Exception e)
      {
        Thread.yield();
      }
  }

  public void resetGame()
  {
    // State 2 rebuilds the title screen; stageInit(1) does not set the state, so state 2 stays.
    this.state = 2;
    stageInit(1);
    // Each new game starts with 60 units of time and no stage scores.
    this.time = 60;
    this.stageScores = new int[4];
    this.secretSeason = false;
  }

  public void saveRanking()
  {
    RecordStore store = null;
    // Ten ints, five seasons by two values, packed big-endian at offset i*8 + j*4; e.g. season 2's
    // best score takes bytes 16-19 and its flag bytes 20-23.
    byte[] data = new byte[40];
    for (int i = 0; i < 5; i++)
      for (int j = 0; j < 2; j++)
      {
        data[(i * 8 + j * 4)] = (byte)(this.ranking[i][j] >> 24 & 0xFF);
        data[(i * 8 + j * 4 + 1)] = (byte)(this.ranking[i][j] >> 16 & 0xFF);
        data[(i * 8 + j * 4 + 2)] = (byte)(this.ranking[i][j] >> 8 & 0xFF);
        data[(i * 8 + j * 4 + 3)] = (byte)(this.ranking[i][j] & 0xFF);
      }
    try
    {
      // The store is opened without create and record 1 is overwritten, so it relies on
      // loadRanking having created it; any failure leaves the ranking unsaved without notice.
      store = RecordStore.openRecordStore("Ranking", false);
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
      Thread.yield();
    }
    catch (Exception e)
    {
    }
  }

  public void drawColoredText(Graphics graphics, int color, int shadowColor, String text, int x, int y, int anchor)
  {
    // Same as drawShadowText but with caller-chosen text and shadow colours.
    graphics.setColor(shadowColor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  public void frameDraw(Graphics graphics)
  {
    // Runs after translate, so negative coordinates reach the screen margins; the four black bars
    // hide anything drawn outside the 168x200 area.
    graphics.setColor(0);
    graphics.fillRect(-this.marginX, -this.marginY, this.canvasWidth, this.marginY);
    graphics.fillRect(-this.marginX, 200, this.canvasWidth, this.marginY);
    graphics.fillRect(-this.marginX, 0, this.marginX, 200);
    graphics.fillRect(168, 0, this.marginX, 200);
  }

  /**
   * Digits and the negative navigation codes both map to Canvas game actions: 2 up, 4 left, 6
   * right, 8 down, 5 fire. Anything else returns 12, which no case in keyPressed handles.
   */
  public int getGameAction(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM2:
    case -1:
      return UP;
    case KEY_NUM5:
    case -5:
      return FIRE;
    case KEY_NUM8:
    case -2:
      return DOWN;
    case KEY_NUM4:
    case -3:
      return LEFT;
    case KEY_NUM6:
    case -4:
      return RIGHT;
    }
    return 12;
  }

  public void hideNotify()
  {
    // Silences music and vibration; the flag then idles run() until showNotify.
    stop();
    this.isHideNotify = true;
  }

  public void keyInit() {
    // Clears every input flag; run() calls it after each pass so one press acts once.
    this.upF = false; this.upSteps = 0; this.downF = false; this.downSteps = 0; this.leftF = false; this.rightF = false; this.fireF = false;
  }
  public void keyPressed(int keyCode) {
    // Kept for run(), which checks it for the pause, resume, title and quit keys.
    key_press_no = keyCode;
    switch (keyCode)
    {
    case KEY_NUM1:
      // Key 1 toggles sound only on the title/help, menu and play screens.
      if ((this.state == 8) || (this.state == 9) || (this.state == 3) || (this.state == 4))
        if (this.soundOnOff)
        {
          this.soundOnOff = false;
          stopBGM();
          // During play the change is shown as a floating "Sound Off" or "Sound On" text.
          if ((this.state == 8) || (this.state == 9))
            commentAdd(6, 0, 0, 0, -1, 6);
        }
        else
        {
          this.soundOnOff = true;
          // Music is restarted only on the title page itself; the help pages use effects.
          if ((this.state == 3) && (this.subState == 0))
            playBGM(BGM_02_a, -1);
          if ((this.state == 8) || (this.state == 9))
            commentAdd(6, 1, 0, 0, -1, 6);
        }
      break;
    }
    switch (getGameAction(keyCode))
    {
    // A second up press stops the walk. upSteps queues up to 3 extra steps, so a tap moves the
    // racoon even if the press toggled upF off again.
    case UP:
      if (this.downF) {
        this.downF = false;
      }
      if (this.upF) {
        this.upF = false;
      }
      else {
        this.upF = true;
      }
      if (this.upSteps < 3) {
        this.upSteps = (byte)(this.upSteps + 1);
      }
      keyCode = -1;
      break;
    // Mirrors UP: a press cancels walking forward, toggles walking back and queues a step.
    case DOWN:
      if (this.upF) {
        this.upF = false;
      }
      if (this.downF) {
        this.downF = false;
      }
      else {
        this.downF = true;
      }
      if (this.downSteps < 3) {
        this.downSteps = (byte)(this.downSteps + 1);
      }
      keyCode = -1;
      break;
    // Left, right and fire are one-shot flags; keyReleased does nothing, so holding a key has no
    // extra effect.
    case LEFT:
      this.leftF = true;
      keyCode = -1;
      break;
    case RIGHT:
      this.rightF = true;
      keyCode = -1;
      break;
    case FIRE:
      this.fireF = true;
      keyCode = -1;
    }
  }

  public void keyReleased(int keyCode) {
  }

  public void loadRanking() {
    RecordStore store = null;
    // On failure the store is created holding one 40-byte record of zeros, so every season reads
    // as score 0 and flag 0.
    byte[] emptyData = new byte[40];
    try {
      store = RecordStore.openRecordStore("Ranking", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      for (int i = 0; i < 5; i++) {
        for (int j = 0; j < 2; j++) {
          // Rebuilds each int from four big-endian bytes, masking each with 0xFF so sign extension
          // of the bytes does not spill into higher bits.
          this.ranking[i][j] = ((record[(i * 8 + j * 4)] & 0xFF) << 24 | (record[(i * 8 + j * 4 + 1)] & 0xFF) << 16 | (record[(i * 8 + j * 4 + 2)] & 0xFF) << 8 | (record[(i * 8 + j * 4 + 3)] & 0xFF) << 0);
        }
      }
    }
    catch (Exception e)
    {
      // No stored ranking yet: create an empty record
      emptyData = new byte[40];
      try {
        store = RecordStore.openRecordStore("Ranking", true);
        store.addRecord(emptyData, 0, emptyData.length);
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
    }
  }

  public void paint(Graphics graphics)
  {
    // Anchors used below: 17 is top-centre, 20 top-left, 24 top-right, 33 bottom-centre; 0 on
    // images means top-left.
    Font paintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(paintFont);
    // From here (0,0) is the top-left of the centred 168x200 play area.
    graphics.translate(this.marginX, this.marginY);
    switch (this.state)
    {
    case 1:
    {
      // Gradient from the bottom up: each line takes 0x010100 off red and green, from white at the
      // bottom line to 0x3838FF at the top.
      int i = 16777215;
      for (int j = 0; j < 200; j++)
      {
        graphics.setColor(i & 0xFFFFFF);
        graphics.drawLine(0, 199 - j, 167, 199 - j);
        i -= 65792;
      }
      if (this.titleImage != null)
        graphics.drawImage(this.titleImage, 0, 20, 0);
      graphics.setColor(49151);
      // Loading bar grows 8 pixels per finished step, up to 112 pixels at step 14.
      graphics.fillRect(28, 115, 8 * this.subState, 11);
      break;
    }
    case 3:
      switch (this.subState)
      {
      case 0:
        graphics.drawImage(this.titleImage, 0, 0, 0);

        // "Press 5 Key" shows for 4 of every 8 frames; it is drawn in white at the eight
        // neighbouring offsets, then in blue, which gives an outline.
        if ((this.frame & 0x4) == 0)
        {
          graphics.setColor(16777215);
          for (int k = 0; k < 9; k++) {
            if (k != 4) {
              graphics.drawString("Press 5 Key", 83 + k % 3, 99 + k / 3, 17);
            }
          }
          graphics.setColor(255);
          graphics.drawString("Press 5 Key", 84, 100, 17);
        }
        graphics.setColor(16777215);
        for (int k = 0; k < 9; k++) {
          graphics.drawString("(C)SEGA 2003,2005", 83 + k % 3, 184 + k / 3, 17);
        }
        graphics.setColor(255);
        graphics.drawString("(C)SEGA 2003,2005", 84, 185, 17);

        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        // Help pages 1-10: two tile strips scroll 2 pixels per frame in opposite directions and
        // repeat every 12 frames, one 24-pixel tile.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
        for (int j = 0; j < 8; j++) {
          graphics.drawImage(this.tiles[0], this.frame % 12 * 2 - 24 + j * 24, 30, 0);
          graphics.drawImage(this.tiles[0], -this.frame % 12 * 2 + j * 24, 150, 0);
        }

        drawColoredText(graphics, 16777215, 0, this.helpPages[(this.subState - 1)][0], 83, (20 - this.fontHeight) / 2 + 30, 17);
        for (int j = 0; j < 5; j++) {
          // Body lines are centred as a block in the band between y 50 and 150, in red-shadowed
          // white.
          drawColoredText(graphics, 16777215, 16711680, this.helpPages[(this.subState - 1)][(j + 1)], 83, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * j, 17);
        }

        drawColoredText(graphics, 16777215, 0, new StringBuffer().append("Page ").append(this.subState).append("/").append(this.helpPages.length).toString(), 83, (20 - this.fontHeight) / 2 + 150, 17);
        break;
      case 11:
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
        for (int j = 0; j < 8; j++) {
          graphics.drawImage(this.tiles[0], this.frame % 12 * 2 - 24 + j * 24, 30, 0);
          graphics.drawImage(this.tiles[0], -this.frame % 12 * 2 + j * 24, 150, 0);
        }

        drawColoredText(graphics, 16777215, 0, "Score Results", 83, (20 - this.fontHeight) / 2 + 30, 17);
        for (int j = 0; j < 5; j++) {
          // A season's name is shown only after it has been played (flag not 0), otherwise "?".
          if (this.ranking[j][1] != 0)
            drawColoredText(graphics, 16777215, 16711680, this.seasonNames[j], (this.gameWidth - this.charWidth * 14) / 2, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * j, 20);
          else {
            drawColoredText(graphics, 16777215, 16711680, "?", (this.gameWidth - this.charWidth * 14) / 2, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * j, 20);
          }

          // Scores are right-aligned at the end of a 14-character column centred in the play area.
          drawColoredText(graphics, 16777215, 16711680, String.valueOf(this.ranking[j][0]), (this.gameWidth - this.charWidth * 14) / 2 + this.charWidth * 14, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * j, 24);
        }

        graphics.setColor(16711680);
        for (int j = 0; j < 5; j++) {
          // A red "*" over the score marks a season whose Wonder Ball was obtained.
          if (this.ranking[j][1] == 2) {
            graphics.drawString("*", (this.gameWidth - this.charWidth * 14) / 2 + this.charWidth * 14, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * j, 24);
          }
        }

        drawColoredText(graphics, 16777215, 0, new StringBuffer().append("Page 11/").append(this.helpPages.length).toString(), 83, (20 - this.fontHeight) / 2 + 150, 17);
        break;
      default:
        break;
      }
      // Page arrows
      if ((this.frame & 0x7) > 3) {
        if (this.subState == 0) {
          graphics.drawImage(this.sprites[0], 2, 152, 0);
          graphics.drawImage(this.sprites[1], this.gameWidth - 2 - 16, 152, 0);
        }
        else {
          graphics.drawImage(this.sprites[0], 2, 152, 0);
          graphics.drawImage(this.sprites[1], this.gameWidth - 2 - 16, 152, 0);
        }
      } else if (this.subState == 0) {
        // For frame & 7 in 0..3 the arrows move inward by that amount, then they return to the
        // edges, so they pulse.
        graphics.drawImage(this.sprites[0], 2 + (this.frame & 0x7), 152, 0);
        graphics.drawImage(this.sprites[1], this.gameWidth - 2 - 16 - (this.frame & 0x7), 152, 0);
      }
      else {
        graphics.drawImage(this.sprites[0], 2 + (this.frame & 0x7), 152, 0);
        graphics.drawImage(this.sprites[1], this.gameWidth - 2 - 16 - (this.frame & 0x7), 152, 0);
      }
      break;
    case 4:
    case 5:
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
      for (int j = 0; j < 7; j++) {
        graphics.drawImage(this.tiles[0], j * 24, 30, 0);
        graphics.drawImage(this.tiles[0], j * 24, 150, 0);
      }

      graphics.setColor(0);
      // Four menu rows centred vertically; the selected row is white, the others dark blue.
      int k = (200 - this.fontHeight * 4) / 2;
      if (this.subState == 0)
        graphics.setColor(16777215);
      else
        graphics.setColor(9386);
      graphics.drawString("Game Start", 84, k, 17);
      if (this.subState == 1)
        graphics.setColor(16777215);
      else
        graphics.setColor(9386);
      // "Sound" is right-aligned just left of centre and its value left-aligned just right of it.
      graphics.drawString("Sound", 82, k + this.fontHeight, 24);
      if (this.soundOnOff)
        graphics.drawString("On", 86, k + this.fontHeight, 20);
      else {
        graphics.drawString("Off", 86, k + this.fontHeight, 20);
      }
      if (this.subState == 2)
        graphics.setColor(16777215);
      else
        graphics.setColor(9386);
      graphics.drawString("Title", 84, k + this.fontHeight * 2, 17);
      if (this.subState == 3)
        graphics.setColor(16777215);
      else {
        graphics.setColor(9386);
      }
      graphics.drawString("Exit", 84, k + this.fontHeight * 3, 17);
      // State 5 is loading a stage: a white band with "Just a moment..." that blinks as frame
      // changes during the load, steady in Darkness.
      if (this.state == 5) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 90, this.gameWidth, 20);
        if ((this.frame & 0x1) != 0 && this.season != 4) break;
        graphics.setColor(0);
        graphics.drawString("Just a moment...", 84, (200 - this.fontHeight) / 2, 17);
      }
      break;
    }
    case 6:
    case 13:
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
      for (int j = 0; j < 8; j++) {
        graphics.drawImage(this.tiles[5], this.frame % 12 * 2 - 24 + j * 24, 30, 0);
        graphics.drawImage(this.tiles[5], -this.frame % 12 * 2 + j * 24, 150, 0);
      }

      graphics.setColor(16777215);
      // The heading is drawn in white at four one-pixel offsets and in black on top, which
      // outlines it.
      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> Chapter").append(this.stageLabels[this.stScore[0]]).toString(), 83, (20 - this.fontHeight) / 2 + 30, 17);

      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> Chapter").append(this.stageLabels[this.stScore[0]]).toString(), 84, (20 - this.fontHeight) / 2 + 29, 17);

      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> Chapter").append(this.stageLabels[this.stScore[0]]).toString(), 84, (20 - this.fontHeight) / 2 + 31, 17);

      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> Chapter").append(this.stageLabels[this.stScore[0]]).toString(), 85, (20 - this.fontHeight) / 2 + 30, 17);

      graphics.setColor(0);
      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> Chapter").append(this.stageLabels[this.stScore[0]]).toString(), 84, (20 - this.fontHeight) / 2 + 30, 17);

      graphics.setColor(16777215);
      graphics.drawString("Time", 29, 50 + (100 - this.fontHeight * 5) / 2 + 2, 20);
      // Score breakdown: 2000 base, 10 per unit of time left, minus 100 per hit; e.g. time 35 and
      // 2 hits gives 2000 + 350 - 200 = 2150.
      graphics.drawString("2000", 139, 50 + (100 - this.fontHeight * 5) / 2 + 2, 24);
      graphics.drawString(new StringBuffer().append("Time ").append(this.stScore[1]).append("sec(s)").toString(), 29, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight + 2, 20);

      graphics.drawString(String.valueOf(this.stScore[1] * 10), 139, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight + 2, 24);
      graphics.drawString("Damage Count", 29, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 2 + 2, 20);
      graphics.drawString(new StringBuffer().append(String.valueOf(this.stScore[2])).append(" time(s)").toString(), 34, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 3 + 2, 20);

      if (this.stScore[2] == 0) {
        graphics.drawString("0", 139, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 3 + 2, 24);
      } else {
        graphics.drawString(new StringBuffer().append("-").append(String.valueOf(this.stScore[2] * 100)).toString(), 139, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 3 + 2, 24);
      }

      graphics.drawLine(26, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 4 + 2, 142, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 4 + 2);

      // The same formula run() uses for stageScores in state 13.
      graphics.drawString(new StringBuffer().append("Total ").append(String.valueOf(2000 + this.stScore[1] * 10 - this.stScore[2] * 100)).toString(), 139, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 4 + 4, 24);
      if (this.state == 6) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 90, this.gameWidth, 20);
        if ((this.frame & 0x1) != 0 && this.season != 4) break;
        graphics.setColor(0);
        graphics.drawString("Just a moment...", 84, (200 - this.fontHeight) / 2, 17);
      }
      break;
    case 7:
    {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
      bgDraw(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, 50, this.gameWidth, this.fontHeight + 3);
      graphics.fillRect(0, 72, this.gameWidth, 34 + this.fontHeight * 3);

      graphics.setColor(16776960);
      // Stage intro: chapter title, the racoon icon or the boss image loaded in state 6, then the
      // three hint lines.
      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> Chapter").append(this.stageLabels[this.stage]).toString(), 84, 53, 17);

      int k;
      // Stage 2 shows the bad racoon with a red name; tiles[1] was loaded as the boss image for
      // that stage.
      if (this.stage != 2) {
        k = (this.gameWidth - 33 - paintFont.stringWidth("Mr. Racoon")) / 2;
        graphics.drawImage(this.tiles[1], k - 9, 75, 0);
        graphics.setColor(65407);
        graphics.drawString("Mr. Racoon", k + 33, 75 + (24 - this.fontHeight) / 2, 20);
      }
      else
      {
        k = (this.gameWidth - 33 - paintFont.stringWidth("The bad racoon")) / 2;
        graphics.drawImage(this.tiles[1], k, 75, 0);
        graphics.setColor(16711680);
        graphics.drawString("The bad racoon", k + 33, 75 + (24 - this.fontHeight) / 2, 20);
      }
      graphics.setColor(16777215);
      graphics.drawString(this.stageHints[this.season][(this.stage - 1)][0], 84, 104, 17);

      graphics.drawString(this.stageHints[this.season][(this.stage - 1)][1], 84, 104 + this.fontHeight, 17);

      graphics.drawString(this.stageHints[this.season][(this.stage - 1)][2], 84, 104 + this.fontHeight + this.fontHeight, 17);

      break;
    }
    case 8:
    case 9:
    case 10:
    case 11:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
      bgDraw(graphics);
      // The goal platform sits at world y 540 at the bottom and at y 0 at the top; on stage 3 the
      // top shows the cushion instead, except in Darkness.
      if (this.scrollY > 340) {
        graphics.drawImage(this.tiles[3], this.gameWidth - 40 >> 1, 540 - this.scrollY, 0);
      }
      if (this.scrollY < 40) {
        if (this.stage != 3) {
          graphics.drawImage(this.tiles[3], this.gameWidth - 40 >> 1, -this.scrollY, 0);
        }
        else if (this.season != 4) {
          graphics.drawImage(this.tiles[4], (this.gameWidth - 40 >> 1) - 34, 10 - this.scrollY, 0);
        }

      }

      // Rope, drawn three pixels wide
      graphics.setColor(9838080);
      // The rope runs through the four points, centred at x 83 and drawn as three lines side by
      // side.
      for (int j = 0; j < this.ropePoints.length - 1; j++) {
        for (int k = 0; k < 3; k++) {
          graphics.drawLine(k + 83 + this.ropePoints[j][0], this.ropePoints[j][1], k + 83 + this.ropePoints[(j + 1)][0], this.ropePoints[(j + 1)][1]);
        }
      }

      graphics.setColor(16777215);
      for (int j = 0; j < 2; j++) {
        // Two white triangle markers 100 pixels apart, offset by (380 - scrollY) % 100 so they
        // move with the scroll.
        int k = (380 - this.scrollY) % 100 + j * 100;
        graphics.drawLine(0, k - 6, 0, k);
        graphics.drawLine(0, k - 6, 5, k - 3);
        graphics.drawLine(0, k, 5, k - 3);
      }
      graphics.setColor(16777215);
      // A fixed gauge at the bottom: red boxes at both sides and a yellow centre mark, along which
      // the marker shows the lean.
      graphics.drawRect(50, 195, 4, 4);
      graphics.drawRect(83, 196, 2, 2);
      graphics.drawRect(113, 195, 4, 4);
      graphics.setColor(16711680);
      graphics.fillRect(51, 196, 3, 3);
      graphics.fillRect(114, 196, 3, 3);
      graphics.setColor(16776960);
      graphics.drawLine(84, 197, 85, 197);

      drawColoredText(graphics, 16777215, 0, new StringBuffer().append("Time ").append(this.time).toString(), 165, 2, 24);
      if (this.comment[0] != 0) {
        drawColoredText(graphics, 16777215, 0, this.commentTexts[this.comment[0]][this.comment[1]], this.tanukiX + 16, this.tanukiY - this.scrollY - 13 + this.comment[3], 17);
      }

      // Marker x follows ropeX and is clamped to 25..128, e.g. ropeX -60 gives 17 and is shown at
      // 25.
      this.heartX = (short)(this.ropeX + 77);
      if (this.heartX < 25)
        this.heartX = 25;
      if (this.heartX > 128) {
        this.heartX = 128;
      }
      // The large marker image shows while the racoon is leaning and in pose 8; otherwise the
      // small one, shifted 4 pixels.
      if ((this.tanukiFrames[this.ropeLevelAbs][this.tanukiFrame] == 8) && (this.ropeLevelAbs > 0)) {
        graphics.drawImage(this.sprites[2], this.heartX, 180, 0);
      }
      else
      {
        graphics.drawImage(this.sprites[3], this.heartX + 4, 188, 0);
      }
      // On stage 3 of a secret run the treasure is drawn near the goal at the top.
      if ((this.scrollY < 40) && (this.secretSeason) && (this.stage == 3))
        graphics.drawImage(this.sprites[26], (this.gameWidth - 40 >> 1) - 27, 2 - this.scrollY, 0);
      switch (this.state)
      {
      // On the stage-3 goal the racoon is drawn in one fixed pose; other state-11 cases fall
      // through to the normal drawing.
      case 11:
        if (this.stage == 3) {
          graphics.drawImage(this.sprites[6], this.tanukiX + 2, this.tanukiY - this.scrollY, 0);
          break;
        }
      default:
        if (this.state == 9)
        {
          int k;
          // Leaf Twister poses come from row 4 when leaning and row 5 when upright.
          if (this.ropeLevelAbs >= 1)
            k = 4;
          else {
            k = 5;
          }
          graphics.drawImage(this.sprites[this.tanukiFrames[k][this.tanukiFrame]], this.tanukiX, this.tanukiY - this.scrollY, 0);
          // Leaves circling the racoon during the Leaf Twister
          for (int j = 0; j < 4; j++) {
            graphics.drawImage(this.sprites[27], this.tanukiX + this.leafMoveData[((this.twisterTimer + (j << 2)) % this.leafMoveData.length)][0], this.tanukiY - this.scrollY + this.leafMoveData[((this.twisterTimer + (j << 2)) % this.leafMoveData.length)][1], 0);
          }

        }
        else if (this.ropeLevel == 0) {
          if (this.state != 9)
          {
            // Walking upright switches between two sprites on bit 1 of tanukiY + 50; each 3-pixel
            // step flips it, e.g. 539 gives sprite 4 and 536 sprite 5.
            graphics.drawImage(this.sprites[(4 + (this.tanukiY + 50 >> 1 & 0x1))], this.tanukiX, this.tanukiY - this.scrollY, 0);
          }

        }
        else
          graphics.drawImage(this.sprites[this.tanukiFrames[this.ropeLevelAbs][this.tanukiFrame]], this.tanukiX, this.tanukiY - this.scrollY, 0);
      }

      for (int j = 0; j < this.enemies.length; j++) {
        if (this.enemies[j][0] != 0) {
          int k;
          if (this.enemies[j][3] != 100) k = 0; else {
            k = 2;
          }
          // Sprite index = type base + 2 when knocked + a bit from (frame >> 1) + j, so neighbours
          // flap out of step; e.g. type 2 shows 14/15, knocked 16/17.
          graphics.drawImage(this.sprites[(k + this.enemyImageBase[this.enemies[j][0]] + ((this.frame >> 1) + j & 0x1))], this.enemies[j][1], this.enemies[j][2] - this.scrollY, 0);
        }
      }

      break;
    case 12:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
      bgDraw(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, 58, this.gameWidth, this.fontHeight + 3);
      graphics.fillRect(0, 80, this.gameWidth, this.fontHeight * 3 + 8);
      graphics.setColor(16776960);
      // "Perfect" only when no hit was taken on this stage.
      if (this.miss == 0)
        graphics.drawString("~Perfect!~", 84, 60, 17);
      else {
        graphics.drawString("~Cleared!~", 84, 60, 17);
      }
      graphics.setColor(16777215);
      switch (this.stage)
      {
      case 1:
      case 2:
        graphics.drawString("Congratulations!", 84, 85, 17);

        graphics.drawString("20sec. has been", 84, 85 + this.fontHeight, 17);

        graphics.drawString("added to your time.", 84, 85 + this.fontHeight + this.fontHeight, 17);

        break;
      case 3:
        // A secret stage 3 checks the flags again; when the first four balls are held but not
        // Darkness's, the next step is hinted in red.
        if (this.secretSeason) {
          if ((this.ranking[0][1] == 2) && (this.ranking[1][1] == 2) && (this.ranking[2][1] == 2) && (this.ranking[3][1] == 2) && (this.ranking[4][1] != 2))
          {
            graphics.setColor(0);
            graphics.fillRect(0, 80 + this.fontHeight * 3, this.gameWidth, this.fontHeight * 2 + 5);
            graphics.setColor(16777215);
            graphics.drawString("You got the", 84, 85, 17);
            graphics.drawString("\"Wonder Ball\".", 84, 85 + this.fontHeight, 17);

            graphics.drawString("However...", 84, 85 + this.fontHeight + this.fontHeight, 17);

            graphics.setColor(16711680);
            graphics.drawString("The darkness has come", 84, 85 + this.fontHeight * 3, 17);

            graphics.drawString("Time 0:00-6:00", 84, 85 + this.fontHeight * 4, 17);
          }
          else
          {
            graphics.drawString("Good! You got the", 84, 85, 17);
            graphics.drawString("\"Wonder Ball\".", 84, 85 + this.fontHeight + 1, 17);
          }
        }
        else if (this.ranking[this.season][1] == 2) {
          graphics.drawString("Congratulations!", 84, 85, 17);
          graphics.drawString("You've already", 84, 85 + this.fontHeight + 1, 17);
          graphics.drawString("got a \"Wonder Ball\".", 84, 85 + this.fontHeight + this.fontHeight + 1, 17);
        }
        else
        {
          graphics.drawString("Congratulations!", 84, 85, 17);
          graphics.drawString("But you didn't", 84, 85 + this.fontHeight + 1, 17);
          graphics.drawString("get a \"Wonder Ball\".", 84, 85 + this.fontHeight + this.fontHeight + 1, 17);
        }

      }

      break;
    case 14:
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
      for (int j = 0; j < 8; j++) {
        graphics.drawImage(this.tiles[5], this.frame % 12 * 2 - 24 + j * 24, 30, 0);
        graphics.drawImage(this.tiles[5], -this.frame % 12 * 2 + j * 24, 150, 0);
      }
      graphics.setColor(16777215);
      graphics.drawString("Result", 83, (20 - this.fontHeight) / 2 + 30, 17);

      graphics.drawString("Result", 84, (20 - this.fontHeight) / 2 + 29, 17);

      graphics.drawString("Result", 84, (20 - this.fontHeight) / 2 + 31, 17);

      graphics.drawString("Result", 85, (20 - this.fontHeight) / 2 + 30, 17);

      graphics.setColor(0);
      graphics.drawString("Result", 84, (20 - this.fontHeight) / 2 + 30, 17);

      // "New Record" compares the three-stage total with the stored best, which is updated only
      // when fire is pressed in state 14.
      if (this.stageScores[1] + this.stageScores[2] + this.stageScores[3] > this.ranking[this.season][0]) {
        graphics.setColor(16711680);
        graphics.drawString("New Record", 84, 50 + (100 - this.fontHeight * 5) / 2, 17);
      }

      graphics.setColor(16777215);
      graphics.drawString(new StringBuffer().append("<").append(this.seasonNames[this.season]).append("> 1 ").toString(), 104, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight, 24);

      graphics.drawString("2 ", 104, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 2, 24);

      graphics.drawString("3 ", 104, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 3, 24);

      graphics.drawString(String.valueOf(this.stageScores[1]), 134, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight, 24);

      graphics.drawString(String.valueOf(this.stageScores[2]), 134, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 2, 24);

      graphics.drawString(String.valueOf(this.stageScores[3]), 134, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 3, 24);

      graphics.drawLine(26, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 4 + 1, 142, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 4 + 1);

      graphics.drawString(new StringBuffer().append("Total Score ").append(String.valueOf(this.stageScores[1] + this.stageScores[2] + this.stageScores[3])).toString(), 134, 50 + (100 - this.fontHeight * 5) / 2 + this.fontHeight * 4 + 3, 24);
      break;
    case 15:
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);

      drawColoredText(graphics, 16777215, 16711680, "~The End~", 84, this.gameHeight - this.fontHeight >> 1, 17);

      break;
    case 16:
      // Pause screen, background blinks
      if ((this.timer >> 2 & 0x1) == 0) {
        bgDraw(graphics);
      }
      graphics.setColor(0);
      graphics.fillRect(0, 50, this.gameWidth, this.fontHeight + 5);
      graphics.setColor(16777215);
      graphics.drawString("Taking a break", 84, 66, 33);
      // The key labels match the raw codes checked in run(): left soft key or 0 resumes, right
      // soft key or 9 goes to the title, # quits.
      drawShadowText(graphics, "0/Left   Soft Key", 84, 80, 17);
      drawShadowText(graphics, "_______Resume", 84, 95, 17);
      drawShadowText(graphics, "9/Right Soft Key", 84, 110, 17);
      drawShadowText(graphics, "__________Title", 84, 125, 17);
      drawShadowText(graphics, "#_________Quit", 84, 140, 17);
      break;
    case 17:
      switch (this.subState) {
      case 0:
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.gameWidth, this.gameHeight);
        graphics.drawImage(this.backgrounds[0], 40, 51, 0);
        drawColoredText(graphics, 16777215, 16711680, "The bad racoon has", 84, 109 + (50 - this.fontHeight * 2) / 2, 17);

        drawColoredText(graphics, 16777215, 16711680, "been sealed up again.", 84, 109 + (50 - this.fontHeight * 2) / 2 + this.fontHeight, 17);

        drawColoredText(graphics, 16777215, 16711680, "Woww!!!", 84, 109 + (50 - this.fontHeight * 2) / 2 + this.fontHeight + this.fontHeight, 17);

        drawColoredText(graphics, 16777215, 16711680, "How frustrating!", 84, 109 + (50 - this.fontHeight * 2) / 2 + this.fontHeight + this.fontHeight + this.fontHeight, 17);

        break;
      case 1:
      {
        int i = 0;
        // Ending gradient: green rises by one step per line, from black at the top.
        for (int j = 0; j < 200; j++) {
          graphics.setColor(i & 0xFFFFFF);
          graphics.drawLine(0, j, 168, j);
          i += 256;
        }
        drawColoredText(graphics, 16776960, 0, "~Ending~", 84, (200 - this.fontHeight * 7) / 2, 17);

        for (int j = 0; j < 6; j++) {
          drawColoredText(graphics, 16777215, 0, this.endingTexts[0][j], 84, (200 - this.fontHeight * 7) / 2 + this.fontHeight * (j + 1), 17);
        }

        break;
      }
      case 2:
      {
        int i = 0;
        for (int j = 0; j < 200; j++) {
          graphics.setColor(i & 0xFFFFFF);
          graphics.drawLine(0, j, 168, j);
          i += 256;
        }
        for (int j = 0; j < 6; j++) {
          drawColoredText(graphics, 16777215, 0, this.endingTexts[1][j], 84, (200 - this.fontHeight * 7 - 5) / 2 + this.fontHeight * j + 4, 17);
        }

        drawColoredText(graphics, 16777215, 0, "~The End~", 139, (200 - this.fontHeight * 7 - 5) / 2 + this.fontHeight * 6 + 5, 24);

      }
      }

    }

    // Margins last, so nothing drawn above shows outside the play area.
    frameDraw(graphics);
  }

  void playBGM(int sound, int loopCount) {
    // With sound off every request is ignored, music and effects alike.
    if (this.soundOnOff) {
      try
      {
        // Stopped before isMmapi changes, so stopBGM acts on the sound that is still playing.
        stopBGM();
        // Sound 0 is the MIDI music, the others are Nokia tone sequences
        this.isMmapi = (sound == BGM_02_a);
        if (this.isMmapi) {
          // The music is a MIDI resource played through the MMAPI player; loopCount -1 repeats it
          // without end.
          this.player_obj = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");


          this.player_obj.realize();
          ((VolumeControl)this.player_obj.getControl("VolumeControl")).setLevel(45);


          this.player_obj.setLoopCount(loopCount);
          this.player_obj.start();
        }
        else {
          // An id outside 1..5 leaves tone_obj null; the exception that follows is caught, and
          // nothing plays.
          switch (sound) {
          case BGM_02_e:
            this.tone_obj = new Sound(this.BGM_02_e_data, 1);
            break;
          case SE02_01:
            this.tone_obj = new Sound(this.SE02_01_data, 1);
            break;
          case SE02_02:
            this.tone_obj = new Sound(this.SE02_02_data, 1);
            break;
          case SE02_03:
            this.tone_obj = new Sound(this.SE02_03_data, 1);
            break;
          case SE02_04:
            this.tone_obj = new Sound(this.SE02_04_data, 1);
          }

          // The music-like sequence BGM_02_e plays at gain 200; the effects play at full gain.
          this.tone_obj.setGain(sound > BGM_02_e ? 255 : 200);
          this.tone_obj.play(loopCount);
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  public void run()
  {
    while (this.isRun)
    {
      // While hidden, each pass only re-checks this flag.
      if (this.isHideNotify) {
        continue;
      }
      if (this.pauseRequest) {
        // Pausing silences sound first; the current state is kept so resume can restore it.
        stop();
        this.prevState = this.state;
        this.state = 16;
        this.pauseRequest = false;

        continue;
      }
      if (this.resumeRequest) {
        // Resuming restores the state; the screen's sound is not restarted here.
        this.state = this.prevState;
        this.resumeRequest = false;

        continue;
      }
      if (this.rest) {
        // On the pause screen -6 or 0 resumes; key_press_no is then cleared so the same press does
        // not pause again in state 8.
        if ((key_press_no == -6) | (key_press_no == KEY_NUM0)) {
          this.resumeRequest = true;
          this.rest = false;
          key_press_no = -1;

        }
        else if ((key_press_no == -7) | (key_press_no == KEY_NUM9))
        {
          // Right soft key or 9 abandons the game and returns to the title.
          resetGame();
          this.rest = false;
        }
        else if (key_press_no == KEY_POUND)
        {
          try
          {
            // # ends the program and the thread returns.
            this.app.destroyApp(true);
          } catch (Exception e) {
          }
          return;
        }
      }
      switch (this.state)
      {
      case 1:
        // Loading, one step per pass
        switch (this.subState)
        {
        // Each pass runs one loading step, advances subState and repaints, so the bar moves as
        // resources arrive; step 6 has no work.
        case 0:
          this.titleImage = createImage("/sega.png");
          break;
        case 1:
          // Retries until the 172x250 buffer is allocated.
          do {
            try {
              this.bufferImage = Image.createImage(172, 250);
            } catch (Exception e) {
            }
          } while (this.bufferImage == null);
          this.random = new Random();
          this.soundOnOff = true;
          this.vibOnOff = true;
          break;
        case 2:
          this.tiles = new Image[6];
          break;
        case 3:
          this.tiles[1] = createImage("/icon.png");
          break;
        case 4:
          this.tiles[0] = createImage("/chip1.png");
          break;
        case 5:
          this.tiles[5] = createImage("/chip2.png");
          break;
        case 7:
          this.tiles[3] = createImage("/goalDai.png");
          break;
        case 8:
          this.tiles[4] = createImage("/zabuton.png");
          break;
        case 9:
          this.sprites = new Image[28];
          this.sprites[0] = createImage("/left.png");
          this.sprites[1] = createImage("/right.png");
          this.sprites[2] = createImage("/hal.png");
          this.sprites[3] = createImage("/has.png");
          this.sprites[4] = createImage("/ta_bak_1.png");
          this.sprites[5] = createImage("/ta_bak_2.png");
          this.sprites[6] = createImage("/ta_left.png");
          this.sprites[7] = createImage("/ta_right.png");
          this.sprites[8] = createImage("/ta_odo1.png");
          this.sprites[9] = createImage("/ta_odo2.png");
          this.sprites[10] = createImage("/hati_r_1.png");
          this.sprites[11] = createImage("/hati_r_2.png");
          this.sprites[12] = createImage("/hati_l_1.png");
          this.sprites[13] = createImage("/hati_l_2.png");
          this.sprites[14] = createImage("/kara_r_1.png");
          this.sprites[15] = createImage("/kara_r_2.png");
          this.sprites[16] = createImage("/kara_l_1.png");
          this.sprites[17] = createImage("/kara_l_2.png");
          this.sprites[18] = createImage("/oba_r_1.png");
          this.sprites[19] = createImage("/oba_r_2.png");
          this.sprites[20] = createImage("/oba_l_1.png");
          this.sprites[21] = createImage("/oba_l_2.png");
          this.sprites[22] = createImage("/cha_r_1.png");
          this.sprites[23] = createImage("/cha_r_2.png");
          this.sprites[24] = createImage("/cha_r_1.png");
          this.sprites[25] = createImage("/cha_r_2.png");
          this.sprites[26] = createImage("/takara.png");
          this.sprites[27] = createImage("/leaf.png");
          break;
        case 10:
          this.endingTexts = new String[][] { { "As the legend stated,", "the 5 Wonder Balls", "that Mr. Racoon", "collected were able", "to seal up the", "bad racoon..." }, { "This is how peace", "was returned to", " Animal Land", " and they all", "lived happily", "ever after." } };
          this.commentTexts = new String[][] { new String[0], { "Oops", "Whaa!", "PonPoko", "Woo!" }, { "Ouch!", "Hang on!", "Woww..", "Hey!" }, { "Oh my god!", "Help!", "No way!", "No way.." }, { "", "", "", "" }, { "", "", "", "" }, { "Sound Off", "Sound On " }, { "Time is up!" } };
          this.stageHints = new String[][][] { { { "I wonder what time", "the morning Wonder", "Ball appears?" }, { "Try to solve this!!", "15-6 : 32-2", "" }, { "I wonder if this", "could be time?", "" } }, { { "I wonder what time the", "afternoon Wonder", "Ball appears?" }, { "Try to solve this!!", "26-15 : 33-19", "" }, { "I wonder if this", "could be time?", "" } }, { { "I wonder what time the", "evening Wonder", "Ball appears?" }, { "Try to solve this!!", "35-17 : 42-13", "" }, { "I wonder if this", "could be time?", "" } }, { { "I wonder what time the", "night Wonder", "Ball appears?" }, { "Try to solve this!!", "31-8 : 53-6", "" }, { "I wonder if this", "could be time?", "" } }, { { "I wonder what time the ", "Darkness Wonder", "Ball appears?" }, { "Try to solve this!!", "51-49 : 42-39", "" }, { "I wonder if this", "could be time?", "" } } };
          this.seasonNames = new String[] { "Morning", "Afternoon", "Evening", "Night", "Darkness" };
          this.stageLabels = new String[] { "", "1", "2", "3" };
          break;
        case 11:
          this.ropePoints = new short[][] { { 0, 0 }, { 0, 86 }, { 0, 113 }, { 0, 199 } };
          this.secretTimeRanges = new byte[][][] { { { 9, 20 }, { 9, 40 } }, { { 11, 4 }, { 11, 24 } }, { { 18, 19 }, { 18, 39 } }, { { 23, 37 }, { 23, 57 } }, { { 1, 53 }, { 2, 13 } } };
          this.enemyTypes = new byte[][][] { { { 2 }, { 2, 2, 2, 2, 2, 2, 2, 1, 1, 1 }, { 2, 2, 2, 2, 2, 2, 1, 1, 4, 4 } }, { { 1 }, { 1, 1, 1, 1, 1, 1, 1, 2, 2, 2 }, { 1, 1, 1, 1, 1, 1, 2, 2, 2, 4 } }, { { 2 }, { 2, 2, 2, 2, 2, 2, 2, 3, 3, 3 }, { 2, 2, 2, 2, 2, 2, 3, 3, 3, 4 } }, { { 3 }, { 3, 3, 3, 3, 3, 3, 3, 2, 2, 2 }, { 3, 3, 3, 3, 3, 3, 2, 2, 4, 4 } }, { { 4, 4, 4, 4, 4, 4, 4, 1, 1, 2 }, { 4, 4, 4, 4, 4, 4, 4, 2, 2, 3 }, { 4, 4, 4, 4, 4, 4, 4, 3, 1, 2 } } };
          this.enemySpeeds = new byte[][] { { 4, 6, 7 }, { 4, 5, 6 }, { 4, 5, 8 }, { 4, 5, 7 }, { 6, 7, 8 } };
          this.hitOffsets = new byte[][] { { 0, 0 }, { 20, 20 }, { 30, 20 }, { 20, 28 }, { 20, 20 } };
          this.enemyImageBase = new byte[] { 0, 10, 14, 18, 22 };
          this.enemyPaths = new byte[][][] { new byte[0][], { { 1, -1 } }, { { 1, 0 } }, { { 1, -4 }, { 1, -3 }, { 1, -2 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 3 }, { 1, 2 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 1, -2 }, { 1, -3 } }, { { 0, 0 } } };
          this.flutterPaths = new byte[][] { { 0, 0 }, { -3, 3 }, { 3, 3 }, { 3, 3 }, { 1, 1 }, { 1, -1 }, { 3, -3 }, { 3, -3 }, { -3, -3 }, { -3, -3 } };
          this.bgOffsets = new byte[][][] { { { 0, 1 }, { 0, 1 }, { -1, 1 }, { -1, 1 }, { -1, 0 }, { -1, 0 }, { -1, -1 }, { -1, -1 }, { 0, -1 }, { 0, -1 }, { 1, -1 }, { 1, -1 }, { 1, 0 }, { 1, 0 }, { 1, 1 }, { 1, 1 } }, { { 0, 1 }, { -1, 1 }, { -2, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 2, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -2, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 2, 0 }, { 1, 1 } } };
          this.tanukiFrames = new byte[][] { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 8, 8, 8, 8, 9, 9, 9, 9 }, { 8, 8, 9, 9, 8, 8, 9, 9 }, { 8, 9, 8, 9, 8, 9, 8, 9 }, { 6, 4, 7, 8, 6, 4, 7, 8 }, { 6, 8, 7, 4, 6, 8, 7, 4 } };
          this.leafMoveData = new byte[][] { { 12, -15 }, { 25, -12 }, { 32, -8 }, { 37, 2 }, { 40, 12 }, { 37, 25 }, { 32, 32 }, { 25, 37 }, { 12, 40 }, { 0, 37 }, { -8, 32 }, { -12, 25 }, { -15, 12 }, { -12, 2 }, { -8, -8 }, { 0, -12 } };
          break;
        case 12:
          // Table allocations must come before step 13, which writes into ranking.
          this.enemies = new int[10][7];
          this.comment = new int[6];
          this.stageScores = new int[4];
          this.ranking = new int[5][2];
          this.stScore = new int[3];
          break;
        case 13:
          loadRanking();
          break;
        case 14:
          // Sets state 2 and, through stageInit, subState 0.
          resetGame();
          break;
        }
        // Once resetGame has switched to state 2, the counter stays at 0 for the title page.
        if (this.state != 2) {
          this.subState = (byte)(this.subState + 1);
        }
        repaint();
        Thread.yield();
        break;
      case 2:
        // The eleventh page is only a heading; paint draws the score table for it.
        this.helpPages = new String[][] { { "Game Explanation 1/5", "Walk across the", "tightrope! The", "faster you reach", "the goal the better", "your score." }, { "Game Explanation 2/5", "Mr.Racoon can't", "move when he gets", "panicked. Press", "right and left to", "regain your balance." }, { "Game Explanation 3/5", "If there's an enemy", "that you can't", "avoid, try to blow", "them away with a", "Leaf Twister move." }, { "Game Explanation 4/5", "Take care when using", "the Leaf Twister.", "It is very convenient", "but will cause you", "to lose time." }, { "Game Explanation 5/5", "Watch for the hints", "to find out what", "time the", "\"Wonder Ball\"", "will appear!" }, { "Legend 1/3", "Once, there was a", "good racoon who", "used the \"Wonder", "Balls\", to seal up", "the bad racoon." }, { "Legend 2/3", "Wonder Balls are", "the shine of", "people's hope. They", "are everywhere but", "invisible." }, { "Legend 3/3", "When the bad racoon", "returns, they say", "that a good racoon", "will come to defeat", "him with Wonder Balls." }, { "How To Play 1/2", "Enter, 5 = \"Leaf Twister\"", "Up, 2", "= Move forward (Stop)", "Down, 8", "= Move backward (Stop)" }, { "How To Play 2/2", "Left, 4 = Shift weight left", "Right, 6 = Shift weight right", "", "1 = Sound On/Off", "Left Soft Key, 0 = Pause" }, {
          "Score Results", "", "", "", "", "" } };
        try
        {
          if (this.backgrounds != null) {
            // Stage backgrounds are dropped when returning to the title.
            this.backgrounds = null;
          }
          this.titleImage = createImage("/title.png");
        } catch (Exception e) {
        }
        // Title music loops while page 0 is shown.
        playBGM(BGM_02_a, -1);
        repaint();
        this.state = 3;
        break;
      case 3:
        this.frame += 1;
        if (this.rightF) {
          // Right and left step through 12 values, 0 to 11, with wrap; e.g. left from 0 gives (0 +
          // 11) % 12 = 11.
          this.subState = (byte)((this.subState + 1) % (this.helpPages.length + 1));
          if (this.subState == 0)
            playBGM(BGM_02_a, -1);
          else
            playBGM(SE02_02, 1);
        }
        else if (this.leftF) {
          this.subState = (byte)((this.subState + this.helpPages.length) % (this.helpPages.length + 1));
          if (this.subState == 0)
            playBGM(BGM_02_a, -1);
          else
            playBGM(SE02_02, 1);
        }
        else if (this.fireF) {
          playBGM(SE02_03, 1);
          this.subState = 0;
          this.state = 4;
        }
        // Flags are cleared every pass, so a press turns only one page; each pass lasts about 125
        // ms.
        keyInit();
        repaint();
        try
        {
          Thread.sleep(125L);
        } catch (Exception e) {
        }
        break;
      case 4:
        this.frame += 1;
        if (this.upF) {
          playBGM(SE02_02, 1);
          // (s + 3) % 4 steps up with wrap, e.g. from 0 to 3.
          this.subState = (byte)((this.subState + 3) % 4);
          this.upF = false;
        }
        else if (this.downF) {
          playBGM(SE02_02, 1);
          this.subState = (byte)((this.subState + 1) % 4);
          this.downF = false;
        }
        else if (this.fireF) {
          this.fireF = false;
          switch (this.subState) {
          case 0:
            playBGM(SE02_03, 1);
            this.state = 5;
            break;
          case 1:
            if (this.soundOnOff) {
              this.soundOnOff = false;
            }
            else {
              this.soundOnOff = true;

              // Only turning sound on plays a confirmation effect, since with sound off nothing
              // would play.
              playBGM(SE02_03, 1);
            }
            break;
          case 2:
            this.subState = 0;
            playBGM(BGM_02_a, -1);
            this.state = 3;
            break;
          case 3:
            try
            {
              // Exit ends the program and the thread returns.
              this.app.destroyApp(true);
            } catch (Exception e) {
            }
            return;
          }
        }
        keyInit();
        repaint();
        try
        {
          Thread.sleep(125L);
        } catch (Exception e) {
        }
        break;
      case 5:
        // Choose the time-of-day chapter from the clock
        this.calendar = Calendar.getInstance();
        // Hours 0-5 are Night, or Darkness once the first four seasons all have their Wonder Ball.
        switch (this.calendar.get(Calendar.HOUR_OF_DAY)) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 24:
          if ((this.ranking[0][1] == 2) && (this.ranking[1][1] == 2) && (this.ranking[2][1] == 2) && (this.ranking[3][1] == 2)) {
            this.season = 4;
          }
          else
            this.season = 3;
          break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
          this.season = 0;
          break;
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          this.season = 1;
          break;
        case 16:
        case 17:
        case 18:
          this.season = 2;
          break;
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
          this.season = 3;
        }

        // Minute of the day compared with the season's inclusive window; e.g. a window of
        // 9:20-9:40 covers 560..580, so 9:30 (570) qualifies.
        this.temp = (this.calendar.get(Calendar.HOUR_OF_DAY) * 60 + this.calendar.get(Calendar.MINUTE));
        if ((this.temp >= this.secretTimeRanges[this.season][0][0] * 60 + this.secretTimeRanges[this.season][0][1]) && (this.temp <= this.secretTimeRanges[this.season][1][0] * 60 + this.secretTimeRanges[this.season][1][1]) && (this.ranking[this.season][1] != 2))
        {
          this.secretSeason = true;
        }
      // State 5 falls through here; later stages enter directly through stageInit, keeping season
      // and secretSeason from stage 1.
      case 6:
        // frame drives the "Just a moment..." blinking; it is advanced by hand during the load.
        this.frame = 0;
        repaint();
        try
        {
          if (this.helpPages != null) {
            this.helpPages = null;
          }
          if (this.titleImage != null) {
            this.titleImage = null;
          }
          // tiles[1] is the racoon icon, or the boss on stage 2, for the intro screen.
          if (this.stage != 2)
            this.tiles[1] = createImage("/icon.png");
          else {
            this.tiles[1] = createImage("/boss.png");
          }
          // Compose the stage background into the off-screen buffer
          this.bufferGraphics = this.bufferImage.getGraphics();
          int i;
          String prefix;
          if (this.season == 4) {
            this.backgrounds = new Image[1];

            this.backgrounds[0] = createImage("/bgSpace.png");

            // Darkness tiles one 50-pixel image down the buffer at y 0, 50, 100, 150 and 200.
            for (i = 0; i <= 200; i += 50)
              this.bufferGraphics.drawImage(this.backgrounds[0], 0, i, 0);
          }
          else {
            this.backgrounds = new Image[3];

            // Night uses the night set; the other seasons share the day set.
            if (this.season != 3)
              prefix = "/bgHiru";
            else {
              prefix = "/bgYoru";
            }
            for (i = 0; i < 3; i++) {
              this.backgrounds[i] = createImage(new StringBuffer().append(prefix).append(i + 1).append(".png").toString());

              // Repainting between loads makes the loading text blink.
              this.frame = i;
              repaint();
              try {
                Thread.sleep(100L);
              }
              catch (Exception e)
              {
              }
            }
            switch (this.stage) {
            case 1:
              this.bufferGraphics.drawImage(this.backgrounds[1], 0, -25, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 50, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 125, 0);

              this.bufferGraphics.drawImage(this.backgrounds[2], 0, 200, 0);

              break;
            case 2:
              this.bufferGraphics.drawImage(this.backgrounds[0], 0, -35, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 50, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 125, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 200, 0);

              break;
            case 3:
              // Stage 3 fills a 15-pixel top strip, blue-grey at night and white otherwise, above
              // the first image.
              this.bufferGraphics.setColor(this.season == 3 ? 6856187 : 16777215);

              this.bufferGraphics.fillRect(0, 0, 172, 15);

              this.bufferGraphics.drawImage(this.backgrounds[0], 0, 15, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 100, 0);

              this.bufferGraphics.drawImage(this.backgrounds[1], 0, 175, 0);
            }
          }
        }
        catch (Exception e) {
          // Marks the load as failed so state 7 goes back and loads again.
          this.backgrounds[0] = null;
        }
        this.state = 7;
        keyInit();
        break;
      case 7:
        this.timer += 1;
        // Reload the stage if a background failed to load
        for (int i = 0; i < this.backgrounds.length; i++) {
          if (this.backgrounds[i] == null) {
            if (this.stage == 1)
              this.state = 5;
            else {
              this.state = 6;
            }
          }
        }
        if (this.state != 7) {
          break;
        }
        // Fire starts play only after more than 10 passes of about 100 ms, so the intro cannot be
        // skipped at once.
        if ((this.fireF) && (this.timer > 10)) {
          this.state = 8;
        }
        keyInit();
        repaint();
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        break;
      case 8:
        // Only plain play checks the pause key; the Leaf Twister (state 9) enters below and cannot
        // be paused this way.
        if ((!this.rest) && ((key_press_no == -6) | (key_press_no == KEY_NUM0))) {
          this.pauseRequest = true;
          this.rest = true;
          key_press_no = -1;
        }
      // Shared update for walking (8) and the Leaf Twister (9): goal, countdown, input, enemies,
      // sway, balance, camera and animation.
      case 9:
        this.frame += 1;
        // Passing world y 8 reaches the goal; input is cleared so nothing carries into the clear
        // sequence.
        if (this.tanukiY < 8) {
          this.temp = this.frame;
          keyInit();
          this.state = 11;
          break;
        }
        // Time drops one unit every 8 passes of 200 ms.
        if ((this.frame & 0x7) == 0) {
          if (this.tanukiY >= 5) {
            this.time = (byte)(this.time - 1);
            if (this.time <= 0) {
              keyInit();
              // Running out of time starts the fall, in the direction of the current lean, with a
              // "Time is up!" text.
              this.state = 10;
              commentAdd(7, 0, 0, 0, 0, 9);

              break;
            }
          }
        }
        if (this.state == 9) {
          // The Leaf Twister lasts 8 passes; ending it clears fireF so it does not start again at
          // once.
          this.twisterTimer -= 1;
          if (this.twisterTimer <= 0) {
            this.state = 8;
            this.fireF = false;

            break;
          }
        }
        if ((this.fireF) && (this.state == 8)) {
          this.state = 9;
          this.twisterTimer = 8;
          // 10 is past the 8-pose rows, so the increment later in this pass wraps it, and the
          // twister animation starts at pose 0.
          this.tanukiFrame = 10;
          playBGM(SE02_04, 1);
        }
        // The racoon walks only while fully upright (level 0) and not spinning; each pass moves 3
        // pixels and uses up one queued step.
        if (((this.upF) || (this.upSteps > 0)) && (this.ropeLevelAbs == 0) && (this.state != 9)) {
          if (this.upSteps > 0) {
            this.upSteps = (byte)(this.upSteps - 1);
          }
          this.tanukiY -= 3;
        }
        else if (((this.downF) || (this.downSteps > 0)) && (this.ropeLevelAbs == 0) && (this.tanukiY <= 539) && (this.state != 9)) {
          if (this.downSteps > 0) {
            this.downSteps = (byte)(this.downSteps - 1);
          }
          this.tanukiY += 3;
        }
        // A lean key shifts ropeX by 6 only while it is within ±20, so keys can correct small
        // leans but not large ones.
        if ((this.leftF) && (this.ropeX > -20) && (this.state != 9)) {
          this.ropeX -= 6;
          this.leftF = false;
        }
        else if ((this.rightF) && (this.ropeX < 20) && (this.state != 9)) {
          this.ropeX += 6;
          this.rightF = false;
        }
        for (int j = 0; j < this.enemies.length; j++) {
          if (this.enemies[j][0] == 0) {
            // Spawn y is scrollY + 90 with up to ±49 added, and must lie in 121..459.
            this.temp = (this.scrollY + this.random.nextInt() % 50 + 90);
            // A free slot spawns only when nextInt() % 25 is 0, about one pass in 25.
            if ((this.random.nextInt() % 25 != 0) || (this.temp <= 120) || (this.temp >= 460))
              continue;
            this.enemies[j][0] = this.enemyTypes[this.season][(this.stage - 1)][((this.random.nextInt() & 0x7FFFFFFF) % this.enemyTypes[this.season][(this.stage - 1)].length)];

            // New enemies start just off the left edge at x -30, with path index 0.
            this.enemies[j][1] = -30;
            this.enemies[j][2] = this.temp;
            this.enemies[j][3] = 0;
          } else {
            switch (this.enemies[j][0]) {
            case 1:
            case 2:
            case 3:
              if (this.enemies[j][3] == 100) {
                // Knocked enemies fly left at four times their speed, e.g. dx 1 and speed 6 give
                // (1 + 6) << 2 = 28 pixels per pass.
                this.enemies[j][1] -= (this.enemies[j][5] + this.enemySpeeds[this.season][(this.stage - 1)] << 2);
              }
              else {
                // Takes the next step of the type's path and adds the stage speed in the step's
                // direction: e.g. step {1, -4} at speed 6 gives x +7 and y -4 - 3 = -7.
                this.enemies[j][5] = this.enemyPaths[this.enemies[j][0]][this.enemies[j][3]][0];
                this.enemies[j][6] = this.enemyPaths[this.enemies[j][0]][this.enemies[j][3]][1];
                if (this.enemies[j][5] > 0) {
                  this.enemies[j][1] += this.enemies[j][5] + this.enemySpeeds[this.season][(this.stage - 1)];
                }
                else if (this.enemies[j][5] < 0) {
                  this.enemies[j][1] += this.enemies[j][5] - this.enemySpeeds[this.season][(this.stage - 1)];
                }
                // Vertical moves stop at world y 80 and 432, so enemies stay away from the goal
                // areas.
                if ((this.enemies[j][6] > 0) && (this.enemies[j][2] < 432)) {
                  this.enemies[j][2] += this.enemies[j][6] + (this.enemySpeeds[this.season][(this.stage - 1)] >> 1);
                }
                else if ((this.enemies[j][6] < 0) && (this.enemies[j][2] > 80)) {
                  this.enemies[j][2] += this.enemies[j][6] - (this.enemySpeeds[this.season][(this.stage - 1)] >> 1);
                }
                this.enemies[j][3] += 1;
                // The path repeats from the start when it runs out.
                if (this.enemies[j][3] >= this.enemyPaths[this.enemies[j][0]].length)
                  this.enemies[j][3] = 0;
              }
              break;
            case 4:
              if (this.enemies[j][3] == 100) {
                if (this.enemies[j][5] != 0)
                  this.enemies[j][1] -= (this.enemies[j][5] << 2);
                else
                  this.enemies[j][1] -= 10;
              }
              else {
                // Type 4 uses [3] as a 5-to-0 countdown; at the end it switches between resting
                // (dx, dy 0) and a random flutter vector, so each lasts 6 passes.
                this.enemies[j][3] -= 1;
                if (this.enemies[j][3] < 0) {
                  if (this.enemies[j][5] != 0) {
                    this.enemies[j][5] = 0;
                    this.enemies[j][6] = 0;
                  } else {
                    this.temp = ((this.random.nextInt() & 0x7FFFFFFF) % 10);
                    this.enemies[j][5] = this.flutterPaths[this.temp][0];
                    this.enemies[j][6] = this.flutterPaths[this.temp][1];
                  }
                  this.enemies[j][3] = 5;
                }
                if (this.enemies[j][5] > 0) {
                  this.enemies[j][1] += this.enemies[j][5] + this.enemySpeeds[this.season][(this.stage - 1)];
                }
                else if (this.enemies[j][5] < 0) {
                  this.enemies[j][1] += this.enemies[j][5] - this.enemySpeeds[this.season][(this.stage - 1)];
                }
                if ((this.enemies[j][6] > 0) && (this.enemies[j][2] < 432)) {
                  this.enemies[j][2] += this.enemies[j][6] + (this.enemySpeeds[this.season][(this.stage - 1)] >> 1);
                }
                else if ((this.enemies[j][6] < 0) && (this.enemies[j][2] > 80)) {
                  this.enemies[j][2] += this.enemies[j][6] - (this.enemySpeeds[this.season][(this.stage - 1)] >> 1);
                }
              }
            }
            // Collision with the racoon; during the Leaf Twister the enemy is only knocked away
            if ((this.enemies[j][1] > this.tanukiX - this.hitOffsets[this.enemies[j][0]][0] + 5) && (this.enemies[j][1] < this.tanukiX + 40 - 5) && (this.enemies[j][2] > this.tanukiY - this.hitOffsets[this.enemies[j][0]][1] + 5) && (this.enemies[j][2] < this.tanukiY + 41 - 5) && (this.enemies[j][3] != 100))
            {
              // 100 marks the enemy as knocked, so it hits only once and flies off.
              this.enemies[j][3] = 100;
              // Only a hit outside the Leaf Twister costs: it pushes ropeX right by 80 if the
              // enemy is in the upper 21 pixels of the racoon, else 48; e.g. ropeX 60 + 80 = 140
              // makes level 4 and a fall.
              if (this.state != 9) {
                playBGM(SE02_01, 1);
                if ((this.enemies[j][2] > this.tanukiY) && (this.enemies[j][2] < this.tanukiY + 21))
                  this.ropeX += 80;
                else {
                  this.ropeX += 48;
                }
                this.miss = (byte)(this.miss + 1);
                // After a costly hit the rest of the enemies wait until the next pass.
                break;
              }
            }
            if ((this.enemies[j][2] > this.scrollY + this.gameHeight) || (this.enemies[j][2] < this.scrollY - 28) || (this.enemies[j][1] > this.gameWidth) || (this.enemies[j][1] < -30))
            {
              // The inner loop always reaches its last index, so it ends by setting this slot's
              // type to 0; j-- then revisits the slot, which may spawn again in the same pass.
              for (int k = j; k < this.enemies.length; k++) {
                if (k == this.enemies.length - 1) {
                  this.enemies[j][0] = 0;
                  break;
                }
                this.enemies[j][0] = this.enemies[(j + 1)][0];
              }

              j--;
            }
          }
        }

        // Rope sway
        if (((this.frame & 0x3) == 0) && (this.state != 9)) {
          // Every 4 passes the middle of the course adds -4..10 to the lean, away from centre, so
          // it keeps growing; near either end it eases back by 4.
          if ((this.tanukiY <= 400) && (this.tanukiY >= 80)) {
            if (this.ropeX > 0)
              this.ropeX += (this.random.nextInt() & 0x7) - 2 << 1;
            else
              this.ropeX -= (this.random.nextInt() & 0x7) - 2 << 1;
          }
          else if (this.ropeX > 0)
            this.ropeX -= 4;
          else {
            this.ropeX += 4;
          }
        }

        // The two middle points bend by a quarter of ropeX, e.g. ropeX 40 bends the rope 10
        // pixels.
        this.ropePoints[1][0] = (short)(this.ropeX >> 2);
        this.ropePoints[2][0] = this.ropePoints[1][0];

        // Leaning past level 3 either way makes the racoon fall
        this.ropeLevel = (this.ropeX / 32);
        if (this.ropeX >= 0) {
          if (this.ropeLevel > 3) {
            this.ropeLevel = 3;
            this.state = 10;
            break;
          }
          this.ropeLevelAbs = this.ropeLevel;
        }
        else {
          if (this.ropeLevel < -3) {
            this.ropeLevel = -3;
            this.state = 10;
            break;
          }
          this.ropeLevelAbs = (this.ropeLevel * -1);
        }
        if ((this.ropeLevel != this.ropeLevelPast) && (this.ropeLevel != 0)) {
          // A new non-zero level shows a random remark from the text row for that level.
          commentAdd(this.ropeLevelAbs, (this.random.nextInt() & 0x7FFFFFFF) % this.commentTexts[this.ropeLevelAbs].length, 0, 0, -1, 6);
        }

        this.ropeLevelPast = this.ropeLevel;

        // The racoon follows the bent part of the rope.
        this.tanukiX = (64 + this.ropePoints[2][0]);
        // The camera keeps the racoon 80 pixels below the top, within 0..380; e.g. tanukiY 300
        // gives scrollY 220.
        if (this.tanukiY >= 460) {
          this.scrollY = 380;
        }
        else if (this.tanukiY <= 80) {
          this.scrollY = 0;
        } else {
          this.scrollY = (this.tanukiY - 80);
        }

        this.tanukiFrame += 1;
        if (this.tanukiFrame >= this.tanukiFrames[this.ropeLevelAbs].length) {
          this.tanukiFrame = 0;
        }
        // The comment floats by its speed each pass and disappears when its count drops below 0;
        // e.g. 6 gives 7 passes.
        if (this.comment[0] != 0) {
          this.comment[3] += this.comment[4];
          this.comment[5] -= 1;
          if (this.comment[5] < 0) {
            this.comment[0] = 0;
          }
        }
        // The phone vibrates when a pose 8 or 9 differs from the last one that vibrated; row 0
        // holds neither, so upright walking never vibrates.
        if (((this.tanukiFrames[this.ropeLevelAbs][this.tanukiFrame] == 8) || (this.tanukiFrames[this.ropeLevelAbs][this.tanukiFrame] == 9)) && (this.tanukiFrames[this.ropeLevelAbs][this.tanukiFrame] != this.lastVibeFrame))
        {
          this.lastVibeFrame = this.tanukiFrames[this.ropeLevelAbs][this.tanukiFrame];

          vibrate(200);
        }

        repaint();
        try {
          Thread.sleep(200L);
        }
        catch (Exception e)
        {
        }
        break;
      case 10:
        // The fall moves 5 pixels per pass toward the lean side until the racoon leaves the
        // screen, then the game-over screen follows.
        if (this.ropeLevel > 0)
        {
          this.tanukiX += 5;
          if (this.tanukiX > 178) {
            playBGM(BGM_02_e, 1);
            stopVibra();
            this.state = 15;
          }
        }
        else {
          this.tanukiX -= 5;
          if (this.tanukiX < -50) {
            playBGM(BGM_02_e, 1);
            stopVibra();
            this.state = 15;
          }
        }
        // Vertical speed starts at -7 and grows by 1 per pass, so the racoon rises 7, 6, ... and
        // then drops faster and faster.
        this.tanukiY += this.tanukiDeath;
        this.tanukiDeath += 1;
        keyInit();
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      case 11:
        // Stages 1 and 2 climb off the top at 2 pixels per pass, then show the clear message.
        if (this.stage != 3) {
          this.tanukiY -= 2;
          if (this.tanukiY < -41) {
            this.state = 12;
          }
        }
        else {
          // On stage 3 tanukiDeath counts up from -7, so after 8 passes the secret ball is granted
          // if this run qualifies.
          this.tanukiDeath += 1;
          if (this.tanukiDeath > 0) {
            if (this.secretSeason) {
              this.ranking[this.season][1] = 2;
            }
            this.state = 12;
          }
        }
        keyInit();
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      case 12:
        if (this.fireF) {
          // The cleared stage's values are kept for the score screen before time changes.
          this.stScore[0] = this.stage;
          this.stScore[1] = this.time;
          this.stScore[2] = this.miss;
          this.state = 13;
        }
        keyInit();
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      case 13:
        this.frame += 1;
        if (this.fireF) {
          // Same formula as the score screen; stages 1 and 2 then add 20 units of time and load
          // the next stage (stageInit sets state 6).
          this.stageScores[this.stage] = (2000 + this.time * 10 - this.miss * 100);
          if (this.stage < 3) {
            this.time += 20;
            stageInit(this.stage + 1);
          } else {
            this.state = 14;
          }
        }
        keyInit();
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      case 14:
        this.frame += 1;
        if (this.fireF) {
          this.temp = (this.stageScores[1] + this.stageScores[2] + this.stageScores[3]);
          // The best total per season only grows; the flag moves from 0 to 1 but never lowers a 2.
          if (this.temp > this.ranking[this.season][0])
            this.ranking[this.season][0] = this.temp;
          if (this.ranking[this.season][1] == 0) {
            this.ranking[this.season][1] = 1;
          }
          saveRanking();
          // A secret run that ends with the Darkness flag set goes to the ending; a single empty
          // background slot makes state 17 load its picture.
          if ((this.secretSeason) && (this.ranking[4][1] == 2)) {
            if (this.backgrounds != null) {
              this.backgrounds = null;
              this.backgrounds = new Image[1];
            }
            this.state = 17;
            keyInit();
            break;
          }
          resetGame();
          break;
        }
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      case 15:
        if (this.fireF) {
          // A game over records the same total, counting only the stages that were cleared.
          this.temp = (this.stageScores[1] + this.stageScores[2] + this.stageScores[3]);
          if (this.temp > this.ranking[this.season][0])
            this.ranking[this.season][0] = this.temp;
          if (this.ranking[this.season][1] == 0) {
            this.ranking[this.season][1] = 1;
          }
          saveRanking();

          resetGame();
          break;
        }
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      case 16:
        // Keeps the pause screen blinking while run() waits for a key.
        this.timer += 1;
        repaint();
        break;
      case 17:
        // Loads the ending picture before the first page is shown.
        while (this.backgrounds[0] == null) {
          this.backgrounds[0] = createImage("/end.png");
        }

        if (this.fireF) {
          // Fire moves through three pages; fire on the last one returns to the title.
          switch (this.subState) {
          case 0:
          case 1:
            this.subState = (byte)(this.subState + 1);
            keyInit();
            break;
          case 2:
            resetGame();
          }
        }
        repaint();
        try {
          Thread.sleep(125L);
        }
        catch (Exception e)
        {
        }
        break;
      }serviceRepaints();
    }
  }

  public void showNotify()
  {
    // Returning to the screen during play opens the pause screen, since hideNotify stopped the
    // sound.
    if (((this.state == 8) || (this.state == 9)) && (!this.rest)) {
      this.pauseRequest = true;
      this.rest = true;
    }
    else if ((this.state == 3) && (this.subState == 0)) {
      // On the title page the music, stopped by hideNotify, starts again.
      playBGM(BGM_02_a, -1);
    }
    this.isHideNotify = false;
  }

  public void stageInit(int newStage)
  {
    keyInit();
    this.frame = 0;
    this.timer = 0;
    // Later stages set state 6 so run() loads the backgrounds; for stage 1 the caller chooses the
    // state.
    if (newStage != 1) {
      this.state = 6;
    }
    this.subState = 0;
    // The view starts at the bottom of the course, where the racoon starts at world y 539.
    this.scrollY = 380;
    this.stage = (byte)newStage;
    this.tanukiX = 64;
    this.tanukiY = 539;
    this.tanukiFrame = 0;
    this.twisterTimer = 0;
    this.ropeX = 0;
    this.ropeLevel = 0;
    this.ropeLevelAbs = 0;
    this.ropeLevelPast = 0;
    this.lastVibeFrame = 0;
    // -7 serves both the fall's first upward speed and the stage-3 clear countdown.
    this.tanukiDeath = -7;
    this.miss = 0;
    // A fresh point set clears any bend in the rope.
    this.ropePoints = new short[][] { { 0, 0 }, { 0, 86 }, { 0, 113 }, { 0, 199 } };

    // Three slots limit play to three enemies at once; the larger array made while loading is
    // replaced here.
    this.enemies = new int[3][7];
    this.comment = new int[6];
  }

  public void start()
  {
    // Only the first call shows the canvas and starts the worker thread.
    if (this.thread == null) {
      Display.getDisplay(this.app).setCurrent(this);
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  public void stop()
  {
    stopBGM();
    stopVibra();
  }

  void stopBGM()
  {
    // Decides by the kind of the last sound played: the MIDI player is closed, a tone is stopped
    // and released, and both references are cleared.
    if (this.isMmapi) {
      if (this.player_obj != null) {
        try {
          this.player_obj.close();
        } catch (Exception e) {
        }
        this.player_obj = null;
      }
    } else if (this.tone_obj != null) {
      try {
        this.tone_obj.stop();
        this.tone_obj.release();
      } catch (Exception e) {
      }
      this.tone_obj = null;
    }
  }

  private void stopVibra()
  {
    try
    {
      DeviceControl.stopVibra();
    } catch (Exception e) {
    }
  }

  private void vibrate(int duration) {
    if (!this.vibOnOff) {
      return;
    }
    try {
      // Vibrates at level 100 for the given number of milliseconds; failures are ignored.
      DeviceControl.startVibra(100, duration);
    }
    catch (Exception e)
    {
    }
  }
}
