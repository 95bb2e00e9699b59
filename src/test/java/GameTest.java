import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode and reaches into its game canvas.
 */
public abstract class GameTest
{
  Tanuki app;

  Main main;

  @Before
  public void startMidlet() throws Exception
  {
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Tanuki"});
    this.app = (Tanuki)org.microemu.MIDletBridge.getCurrentMIDlet();
    this.main = this.app.main;
  }

  @After
  public void stopMidlet()
  {
    this.main.isRun = false;
  }

  static Field field(String name) throws Exception
  {
    Field field = Main.class.getDeclaredField(name);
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

  /** Polls until the condition holds, failing after ten seconds. */
  void await(String what, Callable<Boolean> condition) throws Exception
  {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  void awaitState(int state) throws Exception
  {
    await("state " + state, () -> num("state") == state);
  }
}
