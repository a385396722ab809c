import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The save point writes the game to record 1 and shows that it saved.
 */
public class SaveTest {
   @Test
   public void savePointWritesRecordOne() throws Throwable {
      Play.play(SaveTest.class);
   }

   /**
    * Walks from the start to the save point, facing it.
    */
   public static void toSavePoint() {
      Play.walk(Play.UP, 12);
      Play.press(Play.LEFT);
   }

   public static void play() throws Exception {
      Play.newGame();
      toSavePoint();
      Play.press(Play.CONFIRM);
      Play.untilState(17);
      RecordStore store = RecordStore.openRecordStore("temp", false);
      assertEquals(5, store.getRecord(1)[0]);
      store.closeRecordStore();
      Play.untilState(3);
   }
}
