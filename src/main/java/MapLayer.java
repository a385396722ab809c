import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current map and the view onto it. A tile is 16 px; tile kind k is drawn
 * with the picture names[0] + k + ".png".
 */
public class MapLayer {
   // What a tile kind is, from the /m file.
   public static final int WALL = 1;
   public static final int WILD = 2;

   public boolean refresh;
   public GameScreen screen;
   public MapWorld world;
   public int columns;
   public int rows;
   // Tile kinds, row by row.
   public byte[] tiles;
   // Per tile kind: 0 ground, WALL blocks, WILD ground where random battles happen.
   public byte[] grounds;
   // The view's top left corner in map pixels.
   public int viewX;
   public int viewY;
   private String[] names;
   private Image[] images;

   public MapLayer(GameScreen screen, String[] names) {
      this.screen = screen;
      this.names = names;
   }

   /**
    * Reads path + mapId: short columns, short rows, short kind count and a byte per kind (its
    * ground), then a byte per tile. The tile pictures are kept while the kinds stay the same.
    */
   public void load(String path, int mapId) throws Exception {
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path + mapId));
      this.columns = in.readShort();
      this.rows = in.readShort();
      this.grounds = new byte[in.readShort()];
      in.readFully(this.grounds);
      this.tiles = new byte[this.columns * this.rows];
      in.readFully(this.tiles);
      in.close();
      if (this.images == null || this.images.length != this.grounds.length) {
         this.images = new Image[this.grounds.length];
         for (int i = 0; i < this.images.length; i++) {
            this.images[i] = Image.createImage(this.names[0] + i + ".png");
         }
      }
   }

   /**
    * A new or reloaded map starts with the view at its corner until scroll moves it.
    */
   public void init(boolean first) {
      this.viewX = 0;
      this.viewY = 0;
   }

   /**
    * full also drops the tile pictures; a reload of the same map (event 37) keeps them.
    */
   public void release(boolean full) {
      this.tiles = null;
      if (full) {
         this.images = null;
      }
   }

   /**
    * The ground of a tile. Every map is walled round, so nothing asks outside it.
    */
   public int groundAt(int column, int row) {
      return this.grounds[this.tiles[row * this.columns + column]];
   }

   public void draw() {
      Graphics g = this.screen.graphics;
      g.setClip(0, 0, 240, 320);
      for (int row = this.viewY >> 4; row <= (this.viewY + 319) >> 4 && row < this.rows; row++) {
         for (int column = this.viewX >> 4; column <= (this.viewX + 239) >> 4 && column < this.columns; column++) {
            g.drawImage(this.images[this.tiles[row * this.columns + column]], column * 16 - this.viewX, row * 16 - this.viewY,
               Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * While a pan runs (event 5) the view moves 8 px a frame toward the camera's destination and
    * ends the scene state on arrival; a locked camera then holds it. Otherwise, when follow is
    * true, the view centres on the player. The view never leaves the map.
    */
   public void scroll(boolean follow) {
      Camera camera = this.world.camera;
      int maxX = this.columns * 16 - 240;
      int maxY = this.rows * 16 - 320;
      if (GameController.cameraPanning) {
         int x = Tools.clamp(camera.destX, 0, maxX);
         int y = Tools.clamp(camera.destY, 0, maxY);
         this.viewX += Tools.clamp(x - this.viewX, -8, 8);
         this.viewY += Tools.clamp(y - this.viewY, -8, 8);
         if (this.viewX == x && this.viewY == y) {
            GameController.cameraPanning = false;
            GameController.sceneState = 0;
         }
      } else if (!camera.locked && follow) {
         this.viewX = Tools.clamp(MapSprite.player.posX - 120, 0, maxX);
         this.viewY = Tools.clamp(MapSprite.player.posY - 160, 0, maxY);
      }
   }
}
