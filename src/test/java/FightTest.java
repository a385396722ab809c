import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 10 and 11: touching the enemy on the map flashes the screen and starts a battle, won by
 * attacking; it gives exp and money and leaves the enemy beaten.
 */
public class FightTest {
   @Test
   public void touchTheEnemyAndWin() throws Throwable {
      Play.play(FightTest.class);
   }

   public static void play() throws Exception {
      Play.newGame();
      int money = Party.current.money;
      Play.walk(Play.UP, 14);
      Play.press(Play.RIGHT);
      Play.untilState(5);
      Play.pressUntil(Play.CONFIRM, 3);
      assertTrue(Party.current.money > money);
      assertEquals(Party.current.money - money, MapSprite.lastAmount);
      assertTrue(Party.current.members[0].exp > 0);
      assertFalse(MapWorld.current.sprites[6].active);
   }
}
