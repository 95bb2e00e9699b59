import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class PauseTest extends GameTest
{
  /** Job 11: 0 pauses and resumes, leaving the screen pauses, and # quits. */
  @Test
  public void pauseResumesAndQuits() throws Exception
  {
    toPlay();
    press('0');
    awaitState(16);
    awaitScreen("Taking a break");
    press('0');
    awaitState(8);
    // Hiding the canvas in play pauses the game, and showing it again leaves it paused.
    this.main.hideNotify();
    this.main.showNotify();
    awaitState(16);
    Thread loop = this.main.thread;
    press('#');
    await("the game loop to end", () -> !loop.isAlive());
    assertFalse(this.main.isRun);
  }

  /** The soft keys pause, and the right one goes back to the title. */
  @Test
  public void softKeysPauseAndGoToTheTitle() throws Exception
  {
    toPlay();
    // -6 is the left soft key, -7 the right.
    press(-6);
    awaitState(16);
    press(-7);
    awaitState(3);
  }
}
