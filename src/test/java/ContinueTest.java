import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Continue with no save starts a new game; with a save it resumes where it was saved; a
 * damaged save shows the dialog and stays on the title.
 */
public class ContinueTest {
   @Test
   public void continueResumesTheSave() throws Throwable {
      Play.play(ContinueTest.class);
   }

   /**
    * The system menu's last row goes back to the title through loading.
    */
   private static void backToTitle() {
      Play.press(Play.KEY_0);
      Play.press(Play.UP);
      Play.press(Play.CONFIRM);
      Play.press(Play.CONFIRM);
      Play.untilState(13);
   }

   public static void play() throws Exception {
      Play.toTitle();
      Play.fromTitle(1);
      assertEquals(20 * 16 + 8, MapSprite.player.posY);
      SaveTest.toSavePoint();
      Play.press(Play.CONFIRM);
      Play.untilState(3);
      Play.walk(Play.DOWN, 2);
      // Coming back through loading, the title opens on its menu.
      backToTitle();
      Play.fromMenu(1);
      assertEquals(5, MapWorld.current.mapId);
      assertEquals(8 * 16 + 8, MapSprite.player.posY);
      backToTitle();
      RecordStore store = RecordStore.openRecordStore("temp", false);
      byte[] record = store.getRecord(1);
      record[2]++;
      store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.untilState(17);
      Play.untilState(13);
   }
}
