import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touching the enemy on the map flashes the screen and starts a battle, won by
 * attacking; it gives exp and money and leaves the enemy beaten. On map 6's grass a random battle
 * starts; a skill and an item are chosen through the battle menu, then the party flees.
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

      // on to map 6, up its grass until a random battle starts
      Play.walk(Play.UP, 5);
      Play.untilState(3);
      for (int i = 0; i < 18 && GameController.currentState == 3; i++) {
         Play.walk(Play.UP, 1);
      }
      Play.untilState(5);
      // the battle takes keys once its own screen is drawn: the status panel's blue
      Play.until("the battle screen", new Play.Condition() {
         public boolean holds() {
            try {
               return Play.pixel(100, 316) == 0x101840;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      });
      Hero li = Hero.list[0];
      int energy = li.energy;
      int potions = Party.current.count(0, 1);
      money = Party.current.money;
      // Li's skill on the first enemy, Qin's first item on the first ally, then Li flees
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM, 3);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM, 3);
      assertEquals(energy - Skill.list[0].cost, li.energy);
      assertEquals(potions - 1, Party.current.count(0, 1));
      Play.press(Play.UP);
      Play.press(Play.CONFIRM, 2);
      Play.untilState(3);
      assertEquals(6, MapWorld.current.mapId);
      assertEquals(money, Party.current.money);
   }
}
