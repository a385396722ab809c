import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The splash, the music prompt, the loading screen and the title's press-any-key page.
 */
public class StartTest {
   @Test
   public void startsThroughMusicPromptAndLoadingToTitle() throws Throwable {
      Play.play(StartTest.class);
   }

   public static void play() throws Exception {
      Play.start();
      Play.untilState(14);
      // music is on until the prompt is answered
      Play.press(Play.BACK);
      assertFalse(Tools.musicEnabled);
      Play.untilState(13);
      assertEquals(4, Hero.list.length);
      assertTrue(Formation.table.length > 0);
      assertEquals(-1, ((Integer) Play.field("previousStateId")).intValue());
   }
}
