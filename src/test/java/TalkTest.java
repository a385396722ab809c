import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Talking to an NPC runs its script. The girl gives her gift once, joins, leaves and joins
 * again; the guard's choice answered with back moves him aside and back; the monk's helper enters,
 * walks and vanishes, the passer-by is hidden, the journey leads to map 6 and the legend scrolls
 * back to the title. At each script's end the player walks again.
 */
public class TalkTest {
   @Test
   public void talkToTheVillagers() throws Throwable {
      Play.play(TalkTest.class);
   }

   private static void untilScene(final int state) {
      Play.until("scene state " + state, new Play.Condition() {
         public boolean holds() {
            return GameController.sceneState == state;
         }
      });
   }

   private static void untilMap(final int mapId) {
      Play.until("map " + mapId, new Play.Condition() {
         public boolean holds() {
            return GameController.currentState == 3 && MapWorld.current.mapId == mapId;
         }
      });
   }

   // the monk's dialog, then his helper's scene up to the first choice
   private static void monk() {
      Play.press(Play.CONFIRM);
      Play.press(Play.CONFIRM);
      final MapSprite helper = MapWorld.current.sprites[8];
      Play.until("the helper enters", new Play.Condition() {
         public boolean holds() {
            return helper.visible;
         }
      });
      untilScene(7);
   }

   public static void play() throws Exception {
      Play.newGame();
      Party party = Party.current;
      int members = party.memberCount;
      Play.joinLin();
      int remedies = party.count(1, 1);
      int charms = party.count(162, 0);
      assertEquals(members + 1, party.memberCount);
      // both paid skills skipped, then "go home?" confirmed
      Play.press(Play.CONFIRM);
      Play.press(Play.BACK, 2);
      Play.press(Play.CONFIRM);
      Play.untilState(3);
      assertEquals(members, party.memberCount);
      // she joins again, without a second gift
      Play.press(Play.CONFIRM);
      Play.untilState(3);
      assertEquals(members + 1, party.memberCount);
      assertEquals(remedies, party.count(1, 1));
      assertEquals(charms, party.count(162, 0));

      Play.walk(Play.UP, 2);
      Play.press(Play.RIGHT);
      Play.press(Play.CONFIRM);
      assertEquals(9, GameController.currentState);
      assertEquals(4, GameController.sceneState);
      Play.press(Play.CONFIRM);
      assertEquals(7, GameController.sceneState);
      Play.press(Play.BACK);
      assertEquals(1, Script.vars[0]);
      final MapSprite guard = MapWorld.current.sprites[2];
      Play.until("the guard stands aside", new Play.Condition() {
         public boolean holds() {
            return guard.posX == 12 * 16 + 8;
         }
      });
      Play.untilState(3);
      assertEquals(11 * 16 + 8, guard.posX);

      Play.walk(Play.UP, 2);
      Play.press(Play.LEFT);
      monk();
      assertFalse(MapWorld.current.sprites[8].visible);
      assertFalse(MapWorld.current.sprites[10].visible);
      // no legend; the journey
      Play.press(Play.BACK);
      Play.press(Play.CONFIRM);
      untilMap(6);
      Play.walk(Play.DOWN, 1);
      untilMap(5);
      Play.walk(Play.DOWN, 10);
      Play.press(Play.LEFT);
      monk();
      // the legend scrolls for 24 s, then the title
      Play.press(Play.CONFIRM);
      Play.sleep(15000);
      Play.untilState(13);
   }
}
