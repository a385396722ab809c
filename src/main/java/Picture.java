import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A picture loaded from the PNG path + id + ".png".
 */
public class Picture {
   public Image image;

   public Picture(String path, int id, boolean flag) throws Exception {
      this.image = Image.createImage(path + id + ".png");
   }

   /**
    * Draws the picture with its top left corner at x, y, mirrored as asked. Each picture holds a
    * single frame, so frame selects nothing.
    */
   public void draw(GameScreen screen, int x, int y, boolean flipX, boolean flipY, int frame) {
      int transform = Sprite.TRANS_NONE;
      if (flipX && flipY) {
         transform = Sprite.TRANS_ROT180;
      } else if (flipX) {
         transform = Sprite.TRANS_MIRROR;
      } else if (flipY) {
         transform = Sprite.TRANS_MIRROR_ROT180;
      }
      screen.graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, x, y,
         Graphics.TOP | Graphics.LEFT);
   }
}
