/*
 * Drives the running game from a stage clear through its score, the Result screen and the ending.
 * The tests change private fields of Main through GameTest's reflection helpers and poll for state
 * numbers and drawn texts. Each test reaches play, sets tanukiY to 7 and then waits for state 12,
 * the clear.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ClearTest extends GameTest
{
  /** Job 9: the top of stage 1 shows the clear, the score with its misses, then stage 2. */
  @Test
  public void stageClearScoresAndCarriesTheTime() throws Exception
  {
    toPlay();
    set("miss", (byte)2);
    set("tanukiY", 7);
    awaitState(12);
    int time = num("time");
    awaitScreen("~Cleared!~\nCongratulations!\n20sec. has been\n");
    press(FIRE);
    awaitState(13);
    // Worked example: with 50 seconds left and 2 misses, the score is 2000 + 500 - 200 = 2300.
    int score = 2000 + 10 * time - 100 * 2;
    awaitScreen("Total " + score);
    press(FIRE);
    awaitState(7);
    assertEquals(2, num("stage"));
    // Index 1 of stageScores holds stage 1's total once play has moved on to stage 2.
    assertEquals(score, ((int[])get("stageScores"))[1]);
    assertEquals("20 seconds carried", time + 20, num("time"));
    awaitScreen("The bad racoon");
  }

  /** Job 10: after stage 3 the result keeps the best total, saved and read back. */
  @Test
  public void resultIsSavedAndReadBack() throws Exception
  {
    toPlay();
    int[] scores = (int[])get("stageScores");
    scores[1] = 2500;
    scores[2] = 2400;
    set("stage", (byte)3);
    set("tanukiY", 7);
    awaitState(12);
    // The two stored stage totals plus stage 3's own score with no misses, as in the first test's
    // formula.
    int total = 2500 + 2400 + 2000 + 10 * num("time");
    awaitScreen("~Perfect!~");
    toResult();
    awaitScreen("New Record");
    awaitScreen("Total Score " + total);
    press(FIRE);
    awaitState(3);
    set("ranking", new int[5][2]);
    // The ranking was emptied just before, so this value can only come back from the record store.
    this.main.loadRanking();
    assertEquals(total, table("ranking")[0][0]);
    assertEquals(1, table("ranking")[0][1]);
  }

  /** Job 12: a secret run records its ball; the fourth opens Darkness, whose ball ends the game. */
  @Test
  public void wonderBallsOpenDarknessAndTheEnding() throws Exception
  {
    awaitState(3);
    for (int season = 0; season < 3; season++)
      table("ranking")[season][1] = 2;
    // Row 3 starts with a higher total than this run can make and the flag 1, no ball yet.
    table("ranking")[3] = new int[] {99999, 1};
    // The assertion at 65 shows that 23:45 falls inside Night's secret window.
    setClock(23, 45);
    toPlay();
    assertEquals(true, get("secretSeason"));
    set("stage", (byte)3);
    set("tanukiY", 7);
    awaitState(12);
    assertEquals("Night's ball", 2, table("ranking")[3][1]);
    awaitScreen("The darkness has come");
    toResult();
    assertFalse("a lower total", screen().contains("New Record"));
    press(FIRE);
    awaitState(3);
    assertEquals("best total kept", 99999, table("ranking")[3][0]);

    // With all four balls held, a night hour picks season 4, Darkness.
    setClock(2, 0);
    toPlay();
    assertEquals(4, num("season"));
    assertEquals(true, get("secretSeason"));
    set("stage", (byte)3);
    set("tanukiY", 7);
    awaitState(12);
    awaitScreen("Good! You got the");
    toResult();
    press(FIRE);
    awaitState(17);
    // The ending waits for end.png to load into the first background slot.
    await("end.png", () -> ((Object[])get("backgrounds"))[0] != null);
    awaitScreen("The bad racoon has");
    press(FIRE);
    awaitScreen("~Ending~");
    press(FIRE);
    awaitScreen("lived happily\never after.\n~The End~");
    press(FIRE);
    awaitState(3);
    // Row 4, Darkness, now holds its ball as well.
    assertEquals(2, table("ranking")[4][1]);
  }

  /** From the clear of stage 3 through its score to the Result screen. */
  void toResult() throws Exception
  {
    press(FIRE);
    awaitState(13);
    press(FIRE);
    awaitState(14);
    awaitScreen("Result");
  }
}
