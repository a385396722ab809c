import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The title menu, help and about, in one run of the game.
 */
public class TitleTest {
   private static int page() throws Exception {
      return ((Integer) Play.field("previousStateId")).intValue();
   }

   private static int[] cursor(int panel) throws Exception {
      return ((UiScene) Play.field("logoScene")).panels[panel].cursor;
   }

   @Test
   public void menuHelpAndAbout() throws Throwable {
      Play.play(TitleTest.class);
   }

   public static void play() throws Exception {
      Play.toTitle();
      assertFalse(Tools.musicEnabled);
      // Any key opens the menu; up and down move over its five rows, wrapping.
      Play.press(Play.RIGHT);
      assertEquals(0, page());
      Play.press(Play.DOWN, 2);
      assertEquals(2, cursor(1)[0]);
      Play.press(Play.DOWN, 3);
      assertEquals(0, cursor(1)[0]);
      Play.press(Play.UP);
      assertEquals(4, cursor(1)[0]);
      // Help scrolls within its lines and returns on back.
      Play.press(Play.UP, 2);
      Play.press(Play.CONFIRM);
      assertEquals(2, page());
      Play.press(Play.DOWN, 40);
      int last = cursor(2)[0];
      assertEquals(true, last > 0);
      Play.press(Play.DOWN);
      assertEquals(last, cursor(2)[0]);
      Play.press(Play.UP);
      assertEquals(last - 1, cursor(2)[0]);
      Play.press(Play.BACK);
      assertEquals(0, page());
      // About, and confirm returns.
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      assertEquals(3, page());
      Play.press(Play.CONFIRM);
      assertEquals(0, page());
   }
}
