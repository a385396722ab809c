import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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
      assertSame(panels[7].cursor, panels[11].cursor);
      assertNotSame(panels[7].cursor, panels[8].cursor);
   }

   @Test
   public void upAndDownMoveAnEnabledListWrapping() {
      Panel menu = load("/cover.bin")[1];
      menu.paint(g, 0, 1);
      assertEquals(4, menu.cursor[0]);
      menu.paint(g, 0, 16);
      assertEquals(0, menu.cursor[0]);
      menu.paint(g, 0, 4);
      assertEquals(0, menu.cursor[0]);
   }

   @Test
   public void aDisabledListKeepsItsCursor() {
      Panel slots = load("/sysui.bin")[12];
      slots.paint(g, 0, 16);
      assertEquals(0, slots.cursor[0]);
      slots.setEnabled(true);
      slots.paint(g, 0, 16);
      assertEquals(1, slots.cursor[0]);
   }

   @Test
   public void selectMovesTheCursorToTheFirstTarget() {
      Panel targets = load("/sysui.bin")[20];
      targets.select(new int[]{2});
      assertEquals(2, targets.cursor[0]);
      assertArrayEquals(new boolean[]{false, false, true}, targets.selection(3));
   }

   @Test
   public void theSkillGridHasOneCellPerSkill() {
      Skill.list = new Skill[]{new Skill(), new Skill()};
      Panel grid = load("/sysui.bin")[22];
      grid.setSkills(new int[]{1, 0, 1});
      assertEquals(3, grid.widgets[0].labels.length);
   }

   @Test
   public void candidatesFitTheWrappedSlot() {
      Equipment.list = new Equipment[3];
      for (int i = 0; i < 3; i++) {
         Equipment.list[i] = new Equipment();
         Equipment.list[i].name = "e" + i;
         Equipment.list[i].slot = (byte) (i == 1 ? 3 : 0);
         Equipment.list[i].gender = 2;
         Equipment.list[i].owner = 4;
      }
      Hero hero = new Hero();
      hero.equipped = new int[]{-1, -1, -1, -1};
      Panel panel = load("/sysui.bin")[8];
      // Slot -1 of four is slot 3.
      panel.showCandidates(-1, new short[]{0, 1, 2}, hero);
      assertArrayEquals(new short[]{1}, panel.entries);
   }

   @Test
   public void unloadFreesAndReloadRestoresThePictures() {
      UiScene scene = new UiScene(null);
      scene.load("/cg0.bin");
      Widget picture = scene.panels[0].widgets[1];
      assertNotNull(picture.image);
      scene.unloadImages();
      assertNull(picture.image);
      scene.reloadImages();
      assertNotNull(picture.image);
   }
}
