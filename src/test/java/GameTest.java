import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, drives it with key codes and reaches
 * into its game canvas.
 */
public abstract class GameTest
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  /** Makes every spawn, sway and remark of the game loop predictable. */
  static final Random ZERO = new Random() {
    public int nextInt()
    {
      return 0;
    }
  };

  /**
   * Kept so that stopMidlet can undo the zone that setClock puts in place.
   */
  static final TimeZone ZONE = TimeZone.getDefault();

  Main main;

  @Before
  public void startMidlet() throws Exception
  {
    // Morning, outside its secret window, unless a test sets the clock itself
    setClock(7, 0);
    // Record stores are kept in memory, not on disk.
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Tanuki"});
    this.main = ((Tanuki)org.microemu.MIDletBridge.getCurrentMIDlet()).main;
  }

  @After
  public void stopMidlet()
  {
    // Lets the game loop end, so the next test starts a MIDlet of its own.
    this.main.isRun = false;
    TimeZone.setDefault(ZONE);
  }

  /** Puts the game's clock at the given local time through the default time zone. */
  static void setClock(int hour, int minute)
  {
    long day = 24 * 3600000L;
    // Adding a day keeps the remainder positive: at 10:00 UTC, 7:00 gives (7h - 10h + 24h) % 24h =
    // 21h.
    long offset = ((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day + day) % day;
    // An offset past half a day is taken the other way round, so 21h becomes -3h.
    TimeZone.setDefault(new SimpleTimeZone((int)(offset > day / 2 ? offset - day : offset), "Test"));
  }

  static Field field(String name) throws Exception
  {
    // getDeclaredField finds only fields declared on Main itself, not inherited ones.
    Field field = Main.class.getDeclaredField(name);
    // The fields are read and written regardless of their access modifiers.
    field.setAccessible(true);
    return field;
  }

  Object get(String name) throws Exception
  {
    return field(name).get(this.main);
  }

  int num(String name) throws Exception
  {
    return ((Number)get(name)).intValue();
  }

  void set(String name, Object value) throws Exception
  {
    field(name).set(this.main, value);
  }

  int[][] table(String name) throws Exception
  {
    return (int[][])get(name);
  }

  void press(int keyCode)
  {
    this.main.keyPressed(keyCode);
  }

  /** Polls until the condition holds, failing after ten seconds. */
  void await(String what, Callable<Boolean> condition) throws Exception
  {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      // The condition is checked before the deadline, so one that already holds never fails.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  void awaitState(int state) throws Exception
  {
    await("state " + state, () -> num("state") == state);
  }

  void awaitScreen(String text) throws Exception
  {
    await("\"" + text + "\" on the screen", () -> screen().contains(text));
  }

  /** Paints the current screen and returns the texts that it draws, one a line. */
  String screen()
  {
    StringBuffer text = new StringBuffer("\n");
    J2SEMutableImage image = new J2SEMutableImage(176, 220);
    Graphics2D awt = (Graphics2D)image.getImage().getGraphics();
    awt.setClip(0, 0, 176, 220);
    J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(awt, image) {
      public void drawString(String string, int x, int y, int anchor)
      {
        // A text drawn again at once is its shadow or outline
        if (!text.toString().endsWith("\n" + string + "\n"))
          text.append(string).append('\n');
      }
    };
    try {
      this.main.paint(graphics);
    } catch (RuntimeException e) {
      // The game thread changed the state in the middle of this paint: try again
      return "";
    }
    return text.toString();
  }

  /** From the title through the menu's Game Start and the stage intro into play. */
  void toPlay() throws Exception
  {
    awaitState(3);
    press(FIRE);
    awaitState(4);
    playFromMenu();
  }

  /** From Game Start on the menu through the stage intro into play. */
  void playFromMenu() throws Exception
  {
    press(FIRE);
    awaitState(7);
    // Fire is ignored until the intro's timer passes 10.
    await("the intro's 10 ticks", () -> num("timer") > 10);
    press(FIRE);
    awaitState(8);
  }
}
