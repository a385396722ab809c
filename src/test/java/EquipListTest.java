import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The equipment tab: owner, gender and level refused in that order, the charm compared
 * and worn, two swords sold at their price.
 */
public class EquipListTest {
   @Test
   public void equipAndSell() throws Throwable {
      Play.play(EquipListTest.class);
   }

   // picks row for fighter `member`, expects the notice, and goes back to the list
   private static void refused(int row, int member, int message) throws Exception {
      Play.useOn(row, member);
      Play.untilMenu(11);
      assertEquals(GameController.levelMessages[message], Play.panel(16).widgets[1].text);
      Play.press(Play.CONFIRM);
      Play.press(Play.BACK, 2);
      Play.untilMenu(17);
   }

   public static void play() throws Exception {
      Play.newGame();
      Party party = Party.current;
      Play.press(Play.BACK);
      Play.press(Play.RIGHT);
      Play.untilMenu(17);
      // Qin: Li's own sword, then the men's armour of level 2 (gender first); Li: the level-5 sword
      refused(1, 1, 2);
      refused(4, 1, 1);
      refused(2, 0, 0);
      Play.useOn(5, 0);
      Play.untilMenu(43);
      assertTrue(Play.panel(40).widgets[1].labels[7].endsWith("0 -> 30"));
      Play.press(Play.CONFIRM);
      Play.untilMenu(17);
      assertEquals(9, Hero.list[0].equipped[3]);
      assertEquals(0, party.count(9, 0));
      Play.sell(0, 3);
      assertEquals(1050, party.money);
      assertEquals(0, party.count(0, 0));
   }
}
