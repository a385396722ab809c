import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hero, attributes and equipment, a slot picked with up and down, the pieces the hero may
 * wear with their stats compared, one worn and then taken off.
 */
public class EquipTest {
   @Test
   public void wearAndTakeOff() throws Throwable {
      Play.play(EquipTest.class);
   }

   public static void play() throws Exception {
      Play.newGame();
      GameController game = GameController.instance;
      Hero hero = Hero.list[0];
      Party party = Party.current;
      Play.press(Play.BACK);
      Play.press(Play.CONFIRM, 3);
      assertEquals(9, game.menuState);
      Play.press(Play.DOWN);
      assertEquals(1, Play.panel(12).cursor[0]);
      Play.press(Play.UP);
      Play.press(Play.CONFIRM);
      assertEquals(5, game.menuState);
      // the sword of level 5 is left out; the hero's own sword is in
      assertArrayEquals(new short[]{0, 1}, Play.panel(8).entries);
      Play.press(Play.DOWN, 2);
      assertTrue(Play.panel(14).widgets[1].labels[0].endsWith("25 -> 32"));
      Play.press(Play.CONFIRM);
      assertEquals(1, hero.equipped[0]);
      assertEquals(32, hero.stats[0]);
      // the worn sword went back to its stack, the new one left the party's
      assertArrayEquals(new short[]{0, 3, 5, 6, 9, 10}, party.equipmentIds);
      assertEquals(3, party.equipmentCounts[0]);
      Play.press(Play.CONFIRM);
      assertEquals(-1, hero.equipped[0]);
      assertEquals(20, hero.stats[0]);
      assertArrayEquals(new short[]{0, 3, 5, 6, 9, 10, 1}, party.equipmentIds);
   }
}
