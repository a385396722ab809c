import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scene file of panels, written by tools/gen_ui.py: a short panel count, then per panel its
 * duration, looping, enabled, the index of the panel whose cursor it shares (-1 none) and its
 * widgets (see Widget.read).
 */
public class UiScene {
   public Panel[] panels;

   public UiScene(GameScreen screen) {
   }

   /**
    * Replaces the panels with those of the file; a released scene loads again.
    */
   public void load(String path) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         Panel[] read = new Panel[in.readShort()];
         for (int i = 0; i < read.length; i++) {
            read[i] = new Panel();
            int shared = read[i].read(in);
            if (shared >= 0) {
               read[i].cursor = read[shared].cursor;
            }
         }
         in.close();
         this.panels = read;
         this.reloadImages();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Plays panel 0 through the screen until its duration has passed or a key is pressed, at one
    * frame per 80 ms: GameController only loads, inits and releases the splash and the story
    * pictures, so they must show here.
    */
   public void init(GameScreen screen) {
      Graphics g = screen.graphics;
      for (int frame = 0; frame < this.panels[0].duration; frame++) {
         long start = System.currentTimeMillis();
         GameScreen.beginFrame();
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         this.panels[0].paint(g, frame, 0);
         boolean pressed = GameScreen.isAnyKeyPressed();
         screen.finishFrame(start);
         if (pressed) {
            return;
         }
      }
   }

   /**
    * Frees the pictures but keeps the panels: the title page stays paintable when a failed save
    * load returns to it after release.
    */
   public void release() {
      this.unloadImages();
   }

   /**
    * Loads the pictures that unloadImages freed; a missing one stays undrawn.
    */
   public void reloadImages() {
      for (int i = 0; i < this.panels.length; i++) {
         Widget[] widgets = this.panels[i].widgets;
         for (int k = 0; k < widgets.length; k++) {
            if (widgets[k].kind == Widget.PICTURE && widgets[k].image == null) {
               try {
                  widgets[k].image = Image.createImage(widgets[k].text);
               } catch (IOException e) {
               }
            }
         }
      }
   }

   public void unloadImages() {
      for (int i = 0; i < this.panels.length; i++) {
         Widget[] widgets = this.panels[i].widgets;
         for (int k = 0; k < widgets.length; k++) {
            widgets[k].image = null;
         }
      }
   }
}
