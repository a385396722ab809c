import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The books tab: Li raises his sword skill and learns the healing wind, each result shown
 * in the dialog, and a book sold. (Every result is a rule test in DataRulesTest.)
 */
public class BooksTest {
   @Test
   public void learnAndSell() throws Throwable {
      Play.play(BooksTest.class);
   }

   // learns row on Li and waits for the result dialog to close
   private static void learn(int row, String shown) throws Exception {
      Play.useOn(row, 0);
      Play.untilState(17);
      assertEquals(shown, Play.panel(27).widgets[1].labels[0]);
      Play.untilState(8);
   }

   public static void play() throws Exception {
      Play.newGame();
      Party party = Party.current;
      Play.press(Play.BACK);
      Play.press(Play.RIGHT, 3);
      Play.untilMenu(42);
      // rows: sword book 2, sword book 4, wind book 1 x2
      learn(0, "\u7834\u7a7a\u5251\u5347\u52302\u7ea7");
      assertEquals(1, Hero.list[0].skillIds[0]);
      assertEquals(0, party.count(43, 1));
      learn(1, "\u7fbd\u8bda\u9886\u609f\u6e05\u98ce\u8bc0");
      assertEquals(24, Hero.list[0].skillIds[1]);
      assertEquals(1, party.count(66, 1));
      Play.sell(0, 1);
      assertEquals(1200, party.money);
      assertEquals(0, party.count(45, 1));
   }
}
