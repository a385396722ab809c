/*
 * Starts a headless emulator once for the class, then loads scene resources into a UiScene and
 * checks its Panel array: which panels share one cursor array, and how painting treats a disabled
 * panel's cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the scene files and of Panel's cursor. Painting needs the emulator's device (fonts,
 * images), so an empty MIDlet is started to set it up.
 */
public class UiSceneTest {
   public static class Host extends MIDlet {
      public void startApp() {
      }

      public void pauseApp() {
      }

      public void destroyApp(boolean unconditional) {
      }
   }

   private static Graphics g;

   @BeforeClass
   public static void device() {
      // The argument names the nested Host by its binary name, UiSceneTest$Host, for the emulator
      // to start.
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "UiSceneTest$Host"});
      g = Image.createImage(240, 320).getGraphics();
   }

   private static Panel[] load(String path) {
      UiScene scene = new UiScene(null);
      scene.load(path);
      return scene.panels;
   }

   @Test
   public void hintsShareTheOptionsCursor() {
      Panel[] panels = load("/sysui.bin");
      // Identity, not equality: panels 7 and 11 hold one array object, so a move in one shows in
      // the other.
      assertSame(panels[7].cursor, panels[11].cursor);
      assertNotSame(panels[7].cursor, panels[8].cursor);
   }

   @Test
   public void aDisabledListKeepsItsCursor() {
      // Painting while disabled leaves the cursor at 0; only after setEnabled(true) does painting
      // move it to 1.
      Panel slots = load("/sysui.bin")[12];
      slots.paint(g, 0, 16);
      assertEquals(0, slots.cursor[0]);
      slots.setEnabled(true);
      slots.paint(g, 0, 16);
      assertEquals(1, slots.cursor[0]);
   }
}
