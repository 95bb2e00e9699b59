import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StageStartTest extends GameTest
{
  /** Job 5: Game Start composes the stage and shows the intro; fire counts after 10 ticks. */
  @Test
  public void introShowsTheChapterAndWaitsTenTicks() throws Exception
  {
    awaitState(3);
    press(FIRE);
    awaitState(4);
    press(FIRE);
    awaitState(7);
    assertEquals(0, num("season"));
    for (Object background : (Object[])get("backgrounds"))
      assertNotNull(background);
    awaitScreen("<Morning> Chapter1\nMr. Racoon\nI wonder what time\nthe morning Wonder\nBall appears?\n");
    int pressedAt = num("timer");
    // Pressed early enough that the two ticks still fall inside the intro's 10.
    assertTrue(pressedAt < 9);
    press(FIRE);
    await("two more ticks", () -> num("timer") >= pressedAt + 2);
    // Fire before tick 10 leaves the intro in place.
    assertEquals(7, num("state"));
    await("the intro's 10 ticks", () -> num("timer") > 10);
    press(FIRE);
    awaitState(8);
  }

  /** The hour picks the chapter; the night hours give Darkness only with all four balls. */
  @Test
  public void chapterFollowsTheHour() throws Exception
  {
    // Morning runs 6 to 10, Afternoon 11 to 15, Evening 16 to 18 and Night 19 to 5.
    int[][] hourSeason = {{6, 0}, {10, 0}, {11, 1}, {15, 1}, {16, 2}, {18, 2}, {19, 3}, {23, 3}, {0, 3}, {5, 3}};
    awaitState(3);
    for (int[] expected : hourSeason)
      assertEquals("hour " + expected[0], expected[1], chapterAt(expected[0], 0));
    for (int season = 0; season < 3; season++)
      table("ranking")[season][1] = 2;
    // With three balls, 3 o'clock is still Night.
    assertEquals("three balls", 3, chapterAt(3, 0));
    table("ranking")[3][1] = 2;
    assertEquals("four balls", 4, chapterAt(3, 0));
    // Darkness comes only in the night hours, even with all four balls.
    assertEquals("four balls by day", 0, chapterAt(8, 0));
  }

  /** A chapter's secret window arms the run, unless its Wonder Ball is held already. */
  @Test
  public void secretWindowArmsTheRun() throws Exception
  {
    awaitState(3);
    // 9:45 is just after the Morning window; 9:30 is inside it.
    chapterAt(9, 45);
    assertEquals("after the window", false, get("secretSeason"));
    table("ranking")[0][1] = 2;
    chapterAt(9, 30);
    assertEquals("ball held", false, get("secretSeason"));
    table("ranking")[0][1] = 1;
    chapterAt(9, 30);
    assertEquals("inside the window", true, get("secretSeason"));
  }

  /** Starts the first stage again at the given time and returns the chapter it chose. */
  int chapterAt(int hour, int minute) throws Exception
  {
    setClock(hour, minute);
    set("state", (byte)5);
    awaitState(7);
    return num("season");
  }
}
