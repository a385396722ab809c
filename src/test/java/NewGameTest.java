/*
 * Takes the running game to the title and spoils every hero's level, exp, alive flag and stats[5].
 * It then starts a new game from the title menu's first row and checks the map, the player's
 * position and that every hero is reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game puts every hero back at their defaults and the player on map 5.
 */
public class NewGameTest {
   @Test
   public void newGameStartsOnMapFive() throws Throwable {
      Play.play(NewGameTest.class);
   }

   public static void play() throws Exception {
      Play.toTitle();
      for (int i = 0; i < Hero.list.length; i++) {
         Hero.list[i].exp = 77;
         Hero.list[i].stats[5] = 1;
         Hero.list[i].alive = false;
         Hero.list[i].level = 9;
      }
      Play.fromTitle(0);
      assertEquals(5, MapWorld.current.mapId);
      // Expected pixels are tile times 16 plus 8: column 10 gives 168 and row 20 gives 328.
      assertEquals(10 * 16 + 8, MapSprite.player.posX);
      assertEquals(20 * 16 + 8, MapSprite.player.posY);
      for (int i = 0; i < Hero.list.length; i++) {
         Hero hero = Hero.list[i];
         assertEquals(hero.startLevel, hero.level);
         assertEquals(0, hero.exp);
         assertTrue(hero.alive);
         assertEquals(hero.maxStats[5], hero.stats[5]);
      }
   }
}
