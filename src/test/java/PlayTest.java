import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameTest
{
  /** Job 6: an enemy spawns, moves and hits; the rope leans, with a remark; time runs; he walks. */
  @Test
  public void playRunsEnemiesLeanTimeAndWalking() throws Exception
  {
    toPlay();
    set("random", ZERO);
    set("enemies", new int[1][7]);
    set("tanukiY", 300);
    await("an enemy to spawn and fly in", () -> table("enemies")[0][0] == 2 && table("enemies")[0][1] > -30);
    await("the hit", () -> num("miss") == 1);
    // A hit on the upper half shoves the rope by 80, two lean levels
    assertTrue(num("ropeX") >= 76);
    assertEquals(2, num("ropeLevel"));
    awaitScreen("Ouch!");
    assertTrue("vibrates", num("lastVibeFrame") != 0);
    await("time to run", () -> num("time") < 60);
    set("ropeX", 0);
    press(UP);
    await("a step forward", () -> num("tanukiY") < 300);
    // One step is 3: 300 becomes 297.
    assertEquals(297, num("tanukiY"));
    press(DOWN);
    int top = num("tanukiY");
    // More than one step back from the highest point reached.
    await("a walk back", () -> num("tanukiY") > top + 3);
  }

  /** Walking needs a level rope; a shift is 6, ignored past 20. */
  @Test
  public void walkingAndWeightShiftsFollowTheRope() throws Exception
  {
    toPlay();
    set("ropeX", 40);
    await("a lean", () -> num("ropeLevelAbs") == 1);
    press(UP);
    int frame = num("frame");
    // Two frames give the loop time to take a step, so an unchanged 539 means none was taken.
    await("two frames", () -> num("frame") >= frame + 2);
    assertEquals("no step on a leaning rope", 539, num("tanukiY"));
    set("ropeX", 0);
    await("a step on a level rope", () -> num("tanukiY") < 539);
    // The rope sways only on frames that are multiples of 4
    await("a frame after a sway", () -> (num("frame") & 3) == 1);
    set("ropeX", 0);
    press(LEFT);
    await("two frames without a sway", () -> (num("frame") & 3) == 3);
    assertEquals(-6, num("ropeX"));
    await("a frame after a sway", () -> (num("frame") & 3) == 1);
    set("ropeX", -20);
    press(LEFT);
    await("two frames without a sway", () -> (num("frame") & 3) == 3);
    assertEquals(-20, num("ropeX"));
  }

  /** Job 7: the Leaf Twister knocks an enemy away without a miss and stops walking. */
  @Test
  public void leafTwisterKnocksEnemiesAway() throws Exception
  {
    toPlay();
    set("random", ZERO);
    set("enemies", new int[1][7]);
    press(FIRE);
    awaitState(9);
    press(UP);
    // 25 below the racoon's y; the same placement later hits outside the Twister.
    table("enemies")[0] = new int[] {2, 64, 539 + 25, 0, 0, 0, 0};
    await("the enemy knocked away", () -> table("enemies")[0][3] == 100);
    assertEquals(0, num("miss"));
    assertEquals("no walking", 539, num("tanukiY"));
    awaitState(8);
    await("walking again", () -> num("tanukiY") < 539);
    // Outside the Twister, a hit on the lower half is a miss and shoves the rope by 48
    set("ropeX", 0);
    table("enemies")[0] = new int[] {2, 64, num("tanukiY") + 25, 0, 0, 0, 0};
    await("the hit", () -> num("miss") == 1);
    assertTrue(num("ropeX") >= 44 && num("ropeX") <= 52);
  }

  /** Job 8: a lean past level 3 drops the racoon; fire saves the ranking and goes to the title. */
  @Test
  public void fallEndsTheGameAndSavesTheRanking() throws Exception
  {
    toPlay();
    set("ropeX", 130);
    awaitState(10);
    awaitState(15);
    awaitScreen("~The End~");
    press(FIRE);
    awaitState(3);
    assertEquals(1, table("ranking")[0][1]);
    RecordStore store = RecordStore.openRecordStore("Ranking", false);
    // Byte 7 is the last byte of the second int of row 0.
    assertEquals(1, store.getRecord(1)[7]);
    store.closeRecordStore();
  }

  /** Time at 0 drops the racoon too, with "Time is up!". */
  @Test
  public void timeUpEndsTheGame() throws Exception
  {
    toPlay();
    set("time", (byte)1);
    awaitState(10);
    assertEquals(0, num("time"));
    awaitScreen("Time is up!");
    awaitState(15);
  }
}
