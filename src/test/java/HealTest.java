import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lin Ziyue heals the chosen hero by 30% of its hp for 20 of her energy; each refusal
 * (not in the party, she is dead, she lacks energy, the hero is dead) shows its notice.
 */
public class HealTest {
   @Test
   public void healAndRefusals() throws Throwable {
      Play.play(HealTest.class);
   }

   // Confirms the heal option and expects the notice messages[index].
   private static void refused(int index) throws Exception {
      Play.press(Play.CONFIRM);
      assertTrue(Play.notice(index));
      Play.press(Play.BACK);
   }

   public static void play() throws Exception {
      Play.newGame();
      Play.press(Play.BACK);
      Play.press(Play.CONFIRM);
      Play.press(Play.DOWN);
      refused(8);
      Play.press(Play.BACK, 2);
      Play.untilState(3);
      Play.joinLin();
      Play.press(Play.BACK);
      Play.press(Play.CONFIRM);
      Play.press(Play.DOWN);
      Hero hero = Hero.list[0];
      Hero lin = Hero.list[1];
      int energy = lin.energy;
      hero.stats[5] = 10;
      Play.press(Play.CONFIRM);
      assertEquals(18, GameController.currentState);
      assertEquals(10 + hero.maxStats[5] * 30 / 100, hero.stats[5]);
      assertEquals(energy - 20, lin.energy);
      Play.sleep(1000);
      Play.press(Play.CONFIRM);
      assertEquals(8, GameController.currentState);
      hero.alive = false;
      refused(20);
      hero.alive = true;
      lin.alive = false;
      refused(19);
      lin.alive = true;
      lin.energy = 19;
      refused(7);
      assertEquals(19, lin.energy);
   }
}
