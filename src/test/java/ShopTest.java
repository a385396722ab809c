import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The equipment shop's special offer is bought, then too little money leads to the coin
 * offer, which the billing stand-in refuses; in the item shop a quantity of 0 buys nothing, money
 * is checked against price times quantity, then the shop is left.
 */
public class ShopTest {
   @Test
   public void buyInBothShops() throws Throwable {
      Play.play(ShopTest.class);
   }

   // A purchase's "bought" or "failed" dialog (state 17) goes back to the menu by itself.
   private static void dialog() {
      Play.untilState(17);
      Play.untilState(8);
   }

   public static void play() throws Exception {
      Play.newGame();
      Party party = Party.current;
      Play.walk(Play.UP, 10);
      Play.press(Play.LEFT);
      Play.press(Play.CONFIRM);
      Play.untilMenu(31);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.untilMenu(34);
      // Offer 142 costs 800 of the 1000.
      Play.press(Play.CONFIRM);
      dialog();
      assertEquals(200, party.money);
      assertEquals(1, party.count(142, 0));
      Play.press(Play.CONFIRM, 3);
      Play.untilMenu(36);
      Play.press(Play.CONFIRM);
      dialog();
      assertEquals(200, party.money);
      Play.press(Play.BACK, 3);
      Play.untilState(3);
      Play.press(Play.RIGHT);
      Play.press(Play.CONFIRM);
      Play.press(Play.CONFIRM);
      Play.untilMenu(33);
      // Item 1 at 60: 0 buys nothing, 4 cost 240 > 200, 3 cost 180.
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM, 2);
      Play.untilMenu(35);
      Play.press(Play.DOWN, 4);
      Play.press(Play.CONFIRM);
      assertTrue(Play.notice(16));
      Play.press(Play.CONFIRM);
      Play.press(Play.BACK);
      Play.untilMenu(35);
      assertEquals(0, party.count(1, 1));
      Play.press(Play.DOWN, 3);
      Play.press(Play.CONFIRM);
      dialog();
      assertEquals(20, party.money);
      assertEquals(3, party.count(1, 1));
      Play.press(Play.CONFIRM);
      Play.press(Play.BACK, 2);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM);
      Play.untilState(3);
   }
}
