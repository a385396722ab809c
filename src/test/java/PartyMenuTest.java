import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Back on the map opens the hero cards; up and down change the hero, left and right go
 * through the tabs heroes, equipment, items, books and story; back returns to the map.
 */
public class PartyMenuTest {
   @Test
   public void cardsAndTabs() throws Throwable {
      Play.play(PartyMenuTest.class);
   }

   private static void card(int heroId) throws Exception {
      GameController game = GameController.instance;
      assertEquals(heroId, game.activeHeroes[0].id);
      assertTrue(Play.panel(2).widgets[0].labels[0].startsWith(Hero.list[heroId].name));
   }

   public static void play() throws Exception {
      Play.newGame();
      GameController game = GameController.instance;
      Play.press(Play.BACK);
      assertEquals(8, GameController.currentState);
      assertEquals(0, game.menuState);
      card(0);
      assertTrue(Play.panel(4).widgets[0].labels[0].startsWith(Hero.list[3].name));
      Play.press(Play.DOWN);
      card(3);
      Play.press(Play.UP, 2);
      card(2);
      int[] tabs = {17, 18, 42, 10, 0};
      for (int i = 0; i < tabs.length; i++) {
         Play.press(Play.RIGHT);
         assertEquals(tabs[i], game.menuState);
         if (i == 0) {
            // the equipment tab lists the party's stacks
            assertEquals(Party.current.equipmentIds.length, Play.panel(19).list.count());
         }
      }
      Play.press(Play.LEFT, 2);
      assertEquals(42, game.menuState);
      Play.press(Play.BACK);
      Play.untilState(3);
   }
}
