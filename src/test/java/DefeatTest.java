/*
 * Starts a new game, walks into the next map and onto its enemy, confirms through the lost battle,
 * then checks that the title is reached with map 6 current.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A lost battle returns to the title through loading.
 */
public class DefeatTest {
   @Test
   public void loseToTheDemonAndLandOnTheTitle() throws Throwable {
      Play.play(DefeatTest.class);
   }

   public static void play() throws Exception {
      Play.newGame();
      Play.walk(Play.UP, 19);
      Play.untilState(3);
      Play.walk(Play.UP, 1);
      Play.press(Play.RIGHT);
      Play.untilState(5);
      Play.pressUntil(Play.CONFIRM, 1);
      Play.untilState(13);
      assertEquals(6, MapWorld.current.mapId);
   }
}
