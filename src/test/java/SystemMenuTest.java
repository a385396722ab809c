import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Key 0's system menu. Double exp and double money are refused by the billing stand-in;
 * paid, each bonus is set and saved to record 2. Music on and off with its label, reload the save,
 * back to the game, back to the title.
 */
public class SystemMenuTest {
   @Test
   public void systemMenu() throws Throwable {
      Play.play(SystemMenuTest.class);
   }

   // Record 2 holds four flags and a short, then the exp and money bonus bytes.
   private static void saved(int exp, int money) throws Exception {
      RecordStore store = RecordStore.openRecordStore("temp", false);
      byte[] record = store.getRecord(2);
      store.closeRecordStore();
      assertEquals(exp, record[6]);
      assertEquals(money, record[7]);
   }

   // Switching music on can take a while (the player starts), so its frame is awaited.
   private static void music(final boolean on, String label, final String[] labels) {
      Play.press(Play.CONFIRM);
      Play.until("music " + on, new Play.Condition() {
         public boolean holds() {
            return Tools.musicEnabled == on;
         }
      });
      assertEquals(label, labels[3]);
   }

   public static void play() throws Exception {
      Play.newGame();
      SaveTest.toSavePoint();
      Play.press(Play.CONFIRM);
      Play.untilState(17);
      Play.untilState(3);
      Play.walk(Play.DOWN, 2);
      Play.press(Play.KEY_0);
      Play.press(Play.CONFIRM);
      Play.untilMenu(38);
      Play.press(Play.CONFIRM);
      Play.untilMenu(38);
      assertEquals(1, Tools.expBonus);
      Play.press(Play.BACK);
      Play.untilState(3);
      Play.press(Play.KEY_0);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.press(Play.CONFIRM);
      Play.untilMenu(40);
      assertEquals(1, Tools.moneyBonus);
      Billing.setPaid(true);
      try {
         Play.press(Play.CONFIRM);
         Play.untilMenu(37);
         saved(1, 2);
         Play.press(Play.UP);
         Play.press(Play.CONFIRM, 2);
      } finally {
         Billing.setPaid(false);
      }
      Play.untilMenu(37);
      assertEquals(2, Tools.expBonus);
      saved(2, 2);
      String[] labels = Play.panel(38).widgets[4].labels;
      Play.press(Play.DOWN, 3);
      music(true, "\u5173\u95ed\u97f3\u4e50", labels);
      music(false, "\u97f3\u4e50\u5f00\u542f", labels);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.untilState(3);
      assertEquals(8 * 16 + 8, MapSprite.player.posY);
      Play.press(Play.KEY_0);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM);
      Play.untilState(3);
      Play.press(Play.KEY_0);
      Play.press(Play.UP);
      Play.press(Play.CONFIRM, 2);
      Play.untilState(13);
   }
}
