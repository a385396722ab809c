import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walking, blocked by walls, with the view and the other members following, and an exit
 * to the next map.
 */
public class WalkTest {
   @Test
   public void walkFollowAndLeaveByTheExit() throws Throwable {
      Play.play(WalkTest.class);
   }

   public static void play() throws Exception {
      Play.newGame();
      MapSprite player = MapSprite.player;
      Play.walk(Play.UP, 3);
      assertEquals(17 * 16 + 8, player.posY);
      // The second member stands on the tile the leader left.
      MapSprite follower = null;
      for (int i = 0; i < MapSprite.heroSprites.length; i++) {
         if (MapSprite.heroSprites[i].leader == player) {
            follower = MapSprite.heroSprites[i];
         }
      }
      assertEquals(player.posX, follower.posX);
      assertEquals(18 * 16 + 8, follower.posY);
      // A house stands two tiles east of the road.
      Play.walk(Play.RIGHT, 3);
      assertEquals(12 * 16 + 8, player.posX);
      Play.walk(Play.LEFT, 2);
      int viewY = MapWorld.current.layer.viewY;
      Play.walk(Play.UP, 16);
      assertTrue(MapWorld.current.layer.viewY < viewY);
      Play.untilState(3);
      assertEquals(6, MapWorld.current.mapId);
   }
}
