import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The items tab: energy for one fighter, the girl's remedy for two, a pill for all, each
 * shown on the recovery screen; the jade refused here; potions sold.
 */
public class ItemsTest {
   @Test
   public void useRefuseSell() throws Throwable {
      Play.play(ItemsTest.class);
   }

   // uses row on fighter `member`, sees the recovery screen and closes it
   private static void use(int row, int member, String shown) throws Exception {
      Play.useOn(row, member);
      Play.untilState(18);
      assertTrue(Play.panel(41).widgets[1].labels[member].endsWith(shown));
      Play.pressUntil(Play.CONFIRM, 8);
   }

   public static void play() throws Exception {
      Play.newGame();
      Play.joinLin();
      Party party = Party.current;
      Hero li = Hero.list[0];
      Hero qin = Hero.list[3];
      Play.press(Play.BACK);
      Play.press(Play.RIGHT, 2);
      Play.untilMenu(18);
      // rows: potion, pill, energy, jade, remedy
      qin.energy = 0;
      use(2, 1, "\u7cbe\u529b 0->30");
      assertEquals(2, party.count(3, 1));
      li.stats[5] = qin.stats[5] = 10;
      use(4, 0, "10->90 \u7cbe\u529b 40->40");
      assertEquals(90, qin.stats[5]);
      assertEquals(0, party.count(1, 1));
      use(1, 0, "90->130 \u7cbe\u529b 40->40");
      assertEquals(150, qin.stats[5]);
      assertEquals(Hero.list[1].lastHp, Hero.list[1].stats[5]);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM);
      Play.untilMenu(11);
      assertEquals("\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528", Play.panel(16).widgets[1].text);
      assertEquals(1, party.count(4, 1));
      Play.press(Play.CONFIRM);
      Play.sell(0, 2);
      assertEquals(1020, party.money);
      assertEquals(3, party.count(0, 1));
   }
}
