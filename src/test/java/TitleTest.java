import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class TitleTest extends GameTest
{
  /** Job 2: the help pages turn both ways and wrap through page 11, the score results. */
  @Test
  public void helpPagesTurnAndWrapThroughTheScoreResults() throws Exception
  {
    awaitState(3);
    // Set before paging, since page 11 draws the table as it stands.
    table("ranking")[0] = new int[] {6500, 2};
    table("ranking")[1] = new int[] {3000, 1};
    // Left from the title wraps round to the last page.
    press(LEFT);
    await("page 11, wrapped", () -> num("subState") == 11);
    // Best totals; "?" for a chapter never finished; "*" for a Wonder Ball
    awaitScreen("Score Results\nMorning\n6500\nAfternoon\n3000\n?\n0\n?\n0\n?\n0\n*\n");
    press(LEFT);
    await("page 10", () -> num("subState") == 10);
    awaitScreen("How To Play 2/2");
    press(RIGHT);
    await("page 11", () -> num("subState") == 11);
    press(RIGHT);
    await("the title, wrapped", () -> num("subState") == 0);
  }

  /** Job 3: the menu moves and wraps both ways; Sound toggles, Title goes back. */
  @Test
  public void menuMovesWrapsAndChooses() throws Exception
  {
    awaitState(3);
    press(FIRE);
    awaitState(4);
    // Up from Game Start wraps round to Exit, item 3.
    press(UP);
    await("Exit, wrapped", () -> num("subState") == 3);
    press(DOWN);
    await("Game Start, wrapped", () -> num("subState") == 0);
    press(DOWN);
    await("Sound", () -> num("subState") == 1);
    press(FIRE);
    await("sound off", () -> get("soundOnOff").equals(false));
    awaitScreen("Off");
    press(DOWN);
    await("Title", () -> num("subState") == 2);
    press(FIRE);
    awaitState(3);
  }

  /** Job 4: key 1 on the title, a help page, the menu and in play; nothing plays while off. */
  @Test
  public void soundKeyWorksEverywhereAndSilences() throws Exception
  {
    awaitState(3);
    // tone_obj is static, hence the null object; clearing it shows whether a page effect is made
    // afterwards.
    field("tone_obj").set(null, null);
    press('1');
    await("sound off on the title", () -> get("soundOnOff").equals(false));
    press(RIGHT);
    await("page 1", () -> num("subState") == 1);
    assertNull("no page effect while off", field("tone_obj").get(null));
    press('1');
    await("sound on on a help page", () -> get("soundOnOff").equals(true));
    press(RIGHT);
    await("page 2", () -> num("subState") == 2);
    // With sound on, turning the page makes the effect.
    await("the page effect", () -> field("tone_obj").get(null) != null);
    press(FIRE);
    awaitState(4);
    press('1');
    await("sound off in the menu", () -> get("soundOnOff").equals(false));
    // Key 1 leaves the cursor on Game Start, where playFromMenu expects it.
    playFromMenu();
    press('1');
    await("sound on in play", () -> get("soundOnOff").equals(true));
    awaitScreen("Sound On");
  }

  /** Job 13: the menu's Exit calls destroyApp, which stops the loop and ends the MIDlet. */
  @Test
  public void exitStopsTheLoop() throws Exception
  {
    awaitState(3);
    Thread loop = this.main.thread;
    assertNotNull(loop);
    press(FIRE);
    awaitState(4);
    press(UP);
    await("Exit", () -> num("subState") == 3);
    press(FIRE);
    await("the game loop to end", () -> !loop.isAlive());
    assertFalse(this.main.isRun);
    // destroyApp also clears the thread field.
    assertNull(this.main.thread);
  }
}
