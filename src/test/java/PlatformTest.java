/*
 * Checks key and text rules without a running game, on a GameScreen made without its constructor.
 * Key events go straight to the screen, and beginFrame and endFrame bracket each simulated frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the keys and text layout that every screen rests on.
 */
public class PlatformTest {
   private static GameScreen screen;

   @BeforeClass
   public static void device() throws Exception {
      UiSceneTest.device();
      // Allocated rather than constructed, so these tests need no display.
      screen = (GameScreen) Play.allocate(GameScreen.class);
   }

   @Test
   public void aPressIsSeenInOneFrameOnly() {
      screen.keyPressed(Canvas.KEY_NUM5);
      screen.keyReleased(Canvas.KEY_NUM5);
      // A press that has already been released still counts, but only once the next frame has
      // begun.
      assertFalse(GameScreen.isConfirmPressed());
      GameScreen.beginFrame();
      assertTrue(GameScreen.isConfirmPressed());
      assertTrue(GameScreen.isConfirmPressed());
      assertFalse(GameScreen.isBackPressed());
      GameScreen.endFrame();
      // After endFrame the press is consumed, so nothing shows in the following frame.
      GameScreen.beginFrame();
      assertFalse(GameScreen.isAnyKeyPressed());
   }

   @Test
   public void aHeldKeyRepeatsAfterADelay() {
      screen.keyPressed(Canvas.KEY_NUM8);
      int repeats = 0;
      for (int frame = 0; frame < 8; frame++) {
         GameScreen.beginFrame();
         // isKeyPressed holds only on frame 0; holding the key afterwards shows up through
         // isKeyRepeated instead.
         assertEquals(frame == 0, GameScreen.isKeyPressed(16));
         if (GameScreen.isKeyRepeated(16)) {
            repeats++;
         }
         GameScreen.endFrame();
      }
      screen.keyReleased(Canvas.KEY_NUM8);
      // The press, then frames 4 and 6 of holding.
      assertEquals(3, repeats);
   }

   @Test
   public void wrapTextBreaksAtThePixelWidthAndNewlines() {
      // Three ideographs set the limit, so four on one line break after the third, and the newline
      // forces its own break, giving three lines.
      int width = GameScreen.font.stringWidth("\u4e00\u4e00\u4e00");
      String[] lines = Tools.wrapText("\u4e00\u4e00\u4e00\u4e00\n\u4e8c", width);
      assertEquals(3, lines.length);
      assertEquals("\u4e00\u4e00\u4e00", lines[0]);
      assertEquals("\u4e00", lines[1]);
      assertEquals("\u4e8c", lines[2]);
   }
}
