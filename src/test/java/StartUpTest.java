import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartUpTest extends GameTest
{
  /** Job 1: loading fills in art, texts and tables, reads the ranking and ends on the title. */
  @Test
  public void loadsEverythingAndReachesTheTitle() throws Exception
  {
    awaitState(3);
    // Page 0 is the title itself; the help pages are 1 to 11.
    assertEquals(0, num("subState"));
    assertNotNull(get("titleImage"));
    assertNotNull(((Object[])get("sprites"))[27]);
    assertNotNull(get("helpPages"));
    // The title music was asked for; the host has no audio device to play it.
    assertEquals(true, get("isMmapi"));
    // A first run creates record 1, which saveRanking later overwrites
    RecordStore store = RecordStore.openRecordStore("Ranking", false);
    // 40 bytes are five chapter rows of two 4-byte ints.
    assertEquals(40, store.getRecord(1).length);
    store.closeRecordStore();
  }
}
