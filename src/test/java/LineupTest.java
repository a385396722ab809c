import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A hero joins the fighters; a hero already fighting is told so; a locked hero meets the
 * unlock offer (purchase 13), refused by the billing stand-in, and once paid replaces the fighter
 * picked when three fight.
 */
public class LineupTest {
   @Test
   public void addReplaceAndUnlock() throws Throwable {
      Play.play(LineupTest.class);
   }

   // From the hero cards: the hero `ups` up from the first one, its lineup option confirmed.
   private static void lineup(int ups) {
      Play.press(Play.UP, ups);
      Play.press(Play.CONFIRM);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM);
   }

   public static void play() throws Exception {
      Play.newGame();
      Play.joinLin();
      Party party = Party.current;
      GameController game = GameController.instance;
      Play.press(Play.BACK);
      lineup(0);
      assertTrue(Play.notice(10));
      Play.press(Play.BACK, 2);
      lineup(1);
      assertTrue(Play.notice(11));
      Play.press(Play.BACK, 2);
      assertEquals(3, party.fighterCount);
      assertEquals(1, party.fighters[2]);
      lineup(1);
      assertEquals(23, game.menuState);
      assertTrue(Play.panel(16).widgets[1].text.startsWith(Hero.list[2].name));
      Play.press(Play.CONFIRM);
      assertEquals(17, GameController.currentState);
      Play.untilState(8);
      assertFalse(Hero.list[2].unlocked);
      try {
         // the fighters' list of state 22 took the option cursor to its first row
         Play.press(Play.DOWN, 2);
         Play.press(Play.CONFIRM);
         Billing.setPaid(true);
         Play.press(Play.CONFIRM);
         assertTrue(Hero.list[2].unlocked);
         assertEquals(22, game.menuState);
         Play.press(Play.DOWN);
         Play.press(Play.CONFIRM);
         assertTrue(Play.notice(11));
      } finally {
         Billing.setPaid(false);
      }
      assertEquals(3, party.fighterCount);
      assertEquals(2, party.fighters[1]);
      assertEquals(3, party.fighters[3]);
   }
}
