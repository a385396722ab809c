import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: talking to an NPC runs its script: a dialog paged with confirm, a choice answered with
 * back, the guard's scripted steps; at its end the player walks again.
 */
public class TalkTest {
   @Test
   public void talkToTheGuard() throws Throwable {
      Play.play(TalkTest.class);
   }

   public static void play() throws Exception {
      Play.newGame();
      Play.walk(Play.UP, 6);
      Play.press(Play.RIGHT);
      Play.press(Play.CONFIRM);
      assertEquals(9, GameController.currentState);
      assertEquals(4, GameController.sceneState);
      Play.press(Play.CONFIRM);
      assertEquals(7, GameController.sceneState);
      Play.press(Play.BACK);
      assertEquals(1, Script.vars[0]);
      Play.untilState(3);
      MapSprite guard = MapWorld.current.sprites[2];
      assertEquals(11 * 16 + 8, guard.posX);
      Play.walk(Play.DOWN, 1);
      assertEquals(15 * 16 + 8, MapSprite.player.posY);
   }
}
