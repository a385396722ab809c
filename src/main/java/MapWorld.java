import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The sprites of the current map: loading, the player's walk and what it starts, drawing, and
 * the map state a save keeps. The heroes walk tile by tile, 4 px a frame; each follower steps
 * onto the tile its leader leaves.
 */
public class MapWorld {
   private static final int SPEED = 4;
   // Every map id stays below this: the flags and beaten sprites are kept per map id.
   private static final int MAPS = 8;
   public static MapWorld current;
   // Sprite pictures, names[1] + index; loaded once per run.
   public static Picture[] pictures;
   // Per map id: the flags of events 43/44, and bit i set when sprite i is no longer active.
   private static int[] mapFlags = new int[MAPS];
   private static int[] beaten = new int[MAPS];
   // A loaded save puts the player back where it stood instead of at the entry point.
   private static boolean restore;
   private static int restoreX;
   private static int restoreY;
   private static int restoreDirection;
   // Steps on wild ground until the next random battle.
   private static int nextBattle;

   public Camera camera = new Camera();
   public int direction;
   public int entryPoint;
   public int flags;
   public int mapId;
   public MapSprite[] sprites;
   public MapLayer layer;
   // Entry points as tile column, row and facing; formations of the random battles.
   private short[] entries;
   private short[] formations;
   private String[] names;
   // Draw order, reused every frame.
   private MapSprite[] order;

   public MapWorld(MapLayer layer, String[] names) {
      this.layer = layer;
      this.names = names;
      layer.world = this;
      current = this;
   }

   /**
    * Record 1's map part: the player's place and facing, every map's flags and beaten sprites,
    * and the quests.
    */
   public static void save(DataOutputStream out) throws Exception {
      current.keep();
      out.writeShort(MapSprite.player.posX);
      out.writeShort(MapSprite.player.posY);
      out.writeByte(MapSprite.player.direction);
      for (int i = 0; i < MAPS; i++) {
         out.writeInt(mapFlags[i]);
         out.writeInt(beaten[i]);
      }
      out.writeByte(MapSprite.questCount);
      for (int i = 0; i < MapSprite.questCount; i++) {
         out.writeShort(MapSprite.quests[i][0]);
      }
      out.write(MapSprite.questStates);
   }

   public static void load(DataInputStream in) throws Exception {
      restoreX = in.readShort();
      restoreY = in.readShort();
      restoreDirection = in.readByte();
      restore = true;
      for (int i = 0; i < MAPS; i++) {
         mapFlags[i] = in.readInt();
         beaten[i] = in.readInt();
      }
      clearQuests();
      MapSprite.questCount = in.readByte();
      for (int i = 0; i < MapSprite.questCount; i++) {
         MapSprite.quests[i] = new short[]{in.readShort()};
      }
      in.readFully(MapSprite.questStates);
      // The map on screen is dropped so that the next clear() does not write it over this.
      current.sprites = null;
   }

   public static void reset() {
      mapFlags = new int[MAPS];
      beaten = new int[MAPS];
      restore = false;
      clearQuests();
      current.entryPoint = 0;
      current.sprites = null;
   }

   private static void clearQuests() {
      MapSprite.questCount = 0;
      MapSprite.quests = new short[MapSprite.questTitles.length][];
      MapSprite.questStates = new byte[MapSprite.questTitles.length];
   }

   /**
    * Writes the live map's flags and beaten sprites into the kept state.
    */
   private void keep() {
      if (this.sprites != null) {
         mapFlags[this.mapId] = this.flags;
         int mask = 0;
         for (int i = 0; i < this.sprites.length; i++) {
            if (!this.sprites[i].active) {
               mask |= 1 << i;
            }
         }
         beaten[this.mapId] = mask;
      }
   }

   public void clear() {
      this.keep();
   }

   public void release() {
      this.sprites = null;
      this.entries = null;
      this.formations = null;
   }

   /**
    * Reads path (only the first time, first = true: the pictures and hero sprites live for the
    * whole run): short picture count; short count + per hero id its picture; short count + per
    * dialog text index its portrait picture (names[2] + id), -1 for none.
    */
   public void loadPictures(String path, boolean first) throws Exception {
      if (!first) {
         return;
      }
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
      pictures = new Picture[in.readShort()];
      for (int i = 0; i < pictures.length; i++) {
         pictures[i] = new Picture(this.names[1], i, false);
      }
      short[] heroPictures = Tools.readShorts(in);
      MapSprite.heroSprites = new MapSprite[Hero.list.length];
      for (int i = 0; i < Hero.list.length; i++) {
         MapSprite hero = new MapSprite();
         hero.pictureId = i < heroPictures.length ? heroPictures[i] : -1;
         hero.mark = Hero.list[i].name.substring(0, 1);
         hero.active = true;
         hero.visible = true;
         MapSprite.heroSprites[i] = hero;
      }
      short[] faces = Tools.readShorts(in);
      MapSprite.portraits = new Portrait[faces.length];
      for (int i = 0; i < faces.length; i++) {
         if (faces[i] >= 0) {
            MapSprite.portraits[i] = new Portrait();
            MapSprite.portraits[i].image = new Picture(this.names[2], faces[i], false);
         }
      }
      in.close();
   }

   /**
    * Reads path + mapId: short count + entry points (column, row, facing triples); short sprite
    * count and per sprite: byte kind, short picture, UTF mark, byte column, byte row, byte
    * facing, boolean visible, short npcId, short value, short entry; then short count + the
    * formations of random battles (none: no random battles).
    */
   public void loadSprites(String path, int mapId) throws Exception {
      this.mapId = mapId;
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path + mapId));
      this.entries = Tools.readShorts(in);
      this.sprites = new MapSprite[in.readShort()];
      for (int i = 0; i < this.sprites.length; i++) {
         MapSprite sprite = new MapSprite();
         sprite.kind = in.readByte();
         sprite.pictureId = in.readShort();
         sprite.mark = in.readUTF();
         sprite.homeX = (short) (in.readByte() * 16 + 8);
         sprite.homeY = (short) (in.readByte() * 16 + 8);
         sprite.direction = in.readByte();
         sprite.visible = in.readBoolean();
         sprite.npcId = in.readShort();
         sprite.value = in.readShort();
         sprite.entry = in.readShort();
         sprite.active = (beaten[mapId] >> i & 1) == 0;
         sprite.reset();
         this.sprites[i] = sprite;
      }
      this.formations = Tools.readShorts(in);
      this.flags = mapFlags[mapId];
      in.close();
   }

   public void init() {
      this.camera.locked = false;
      nextBattle = Tools.random(6, 14);
      this.order = new MapSprite[this.sprites.length + MapSprite.heroSprites.length];
   }

   /**
    * Every hero stands on the entry point (or where the loaded save left the player); the
    * followers unroll behind the leader as it walks. sortParty picks the leader next, but the
    * map load uses player before that, so a member stands in for it.
    */
   public void placeSprites() {
      int[] position = this.entryPosition(this.entryPoint);
      int facing = this.direction;
      if (restore) {
         position[0] = restoreX;
         position[1] = restoreY;
         facing = restoreDirection;
         restore = false;
      }
      for (int i = 0; i < MapSprite.heroSprites.length; i++) {
         MapSprite hero = MapSprite.heroSprites[i];
         hero.posX = position[0];
         hero.posY = position[1];
         hero.dx = 0;
         hero.dy = 0;
         hero.leader = null;
         hero.setAction(facing, false);
      }
      MapSprite.player = MapSprite.heroSprites[Party.current.fighters[0]];
   }

   /**
    * Pixel position of an entry point; its facing goes to direction.
    */
   public int[] entryPosition(int entryPoint) {
      this.direction = this.entries[entryPoint * 3 + 2];
      return new int[]{this.entries[entryPoint * 3] * 16 + 8, this.entries[entryPoint * 3 + 1] * 16 + 8};
   }

   /**
    * Scripted motion always runs; the player walks and starts things only in state 3, where a
    * camera a script locked lets go.
    */
   public void update() {
      for (int i = 0; i < this.sprites.length; i++) {
         if (this.sprites[i].scripted && this.sprites[i].moving) {
            this.sprites[i].moveScripted();
         }
      }
      if (GameController.currentState != 3) {
         return;
      }
      this.camera.locked = false;
      MapSprite player = MapSprite.player;
      if (player.dx == 0 && player.dy == 0) {
         int facing = GameScreen.isKeyHeld(GameScreen.MASK_UP) ? 0 : GameScreen.isKeyHeld(GameScreen.MASK_DOWN) ? 1
            : GameScreen.isKeyHeld(GameScreen.MASK_LEFT) ? 2 : GameScreen.isKeyHeld(GameScreen.MASK_RIGHT) ? 3 : -1;
         if (facing >= 0) {
            this.step(facing);
         } else {
            player.setAction(player.direction, false);
            if (GameScreen.isConfirmPressed()) {
               this.talk();
            }
         }
      }
      if (player.dx != 0 || player.dy != 0) {
         this.walk();
      }
   }

   /**
    * Index of the visible, active map sprite standing on a tile, or -1.
    */
   private int spriteAt(int column, int row) {
      for (int i = 0; i < this.sprites.length; i++) {
         MapSprite sprite = this.sprites[i];
         if (sprite.visible && sprite.active && sprite.posX >> 4 == column && sprite.posY >> 4 == row) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The player turns to facing and starts a step unless a wall or a sprite (other than an
    * exit) is in the way; walking into an enemy starts its battle. Each follower starts toward
    * its leader's tile. Returns whether the step started.
    */
   public boolean step(int facing) {
      MapSprite player = MapSprite.player;
      int column = (player.posX >> 4) + MapSprite.DX[facing];
      int row = (player.posY >> 4) + MapSprite.DY[facing];
      int index = this.spriteAt(column, row);
      player.setAction(facing, false);
      if (index >= 0 && this.sprites[index].kind == MapSprite.ENEMY) {
         MapSprite.enemyIndex = index;
         GameController.instance.formationId = this.sprites[index].value;
         MapSprite.battlePending = true;
      }
      if (this.layer.groundAt(column, row) == MapLayer.WALL || index >= 0 && this.sprites[index].kind != MapSprite.EXIT) {
         return false;
      }
      for (int i = 0; i < Party.current.memberCount; i++) {
         MapSprite hero = MapSprite.heroSprites[Party.current.fighters[i]];
         if (hero.leader != null) {
            hero.dx = Tools.clamp(hero.leader.posX - hero.posX, -SPEED, SPEED);
            hero.dy = Tools.clamp(hero.leader.posY - hero.posY, -SPEED, SPEED);
            if (hero.dx != 0 || hero.dy != 0) {
               hero.setAction(hero.dx > 0 ? 7 : hero.dx < 0 ? 6 : hero.dy > 0 ? 5 : 4, false);
            }
         }
      }
      player.dx = MapSprite.DX[facing] * SPEED;
      player.dy = MapSprite.DY[facing] * SPEED;
      player.setAction(facing + 4, false);
      return true;
   }

   /**
    * Moves the party one frame; on the next tile the step ends: an exit loads its map, and on
    * wild ground the steps count toward a random battle.
    */
   public void walk() {
      MapSprite player = MapSprite.player;
      for (int i = 0; i < Party.current.memberCount; i++) {
         MapSprite hero = MapSprite.heroSprites[Party.current.fighters[i]];
         hero.posX += hero.dx;
         hero.posY += hero.dy;
      }
      if ((player.posX & 15) != 8 || (player.posY & 15) != 8) {
         return;
      }
      for (int i = 0; i < Party.current.memberCount; i++) {
         MapSprite hero = MapSprite.heroSprites[Party.current.fighters[i]];
         hero.dx = 0;
         hero.dy = 0;
      }
      int column = player.posX >> 4;
      int row = player.posY >> 4;
      int index = this.spriteAt(column, row);
      if (index >= 0 && this.sprites[index].kind == MapSprite.EXIT) {
         GameController.instance.mapId = this.sprites[index].value;
         this.entryPoint = this.sprites[index].entry;
         GameController.instance.changeState(2);
      } else if (this.formations.length > 0 && this.layer.groundAt(column, row) == MapLayer.WILD
            && ++MapSprite.stepCounter >= nextBattle) {
         MapSprite.stepCounter = 0;
         nextBattle = Tools.random(6, 14);
         MapSprite.enemyIndex = -1;
         GameController.instance.formationId = this.formations[Tools.random(0, this.formations.length - 1)];
         MapSprite.battlePending = true;
      }
   }

   /**
    * Confirm: the sprite the player faces starts its script, opens its shop or saves.
    */
   private void talk() {
      MapSprite player = MapSprite.player;
      int index = this.spriteAt((player.posX >> 4) + MapSprite.DX[player.direction],
         (player.posY >> 4) + MapSprite.DY[player.direction]);
      if (index < 0) {
         return;
      }
      MapSprite sprite = this.sprites[index];
      GameController game = GameController.instance;
      if (sprite.kind == MapSprite.NPC && sprite.value >= 0) {
         sprite.setAction(player.direction ^ 1, false);
         MapSprite.scriptSpriteIndex = index;
         Script.start(sprite.value);
         game.changeState(9);
      } else if (sprite.kind == MapSprite.SHOP) {
         GameController.shopIndex = sprite.value;
         GameController.shopKind = sprite.entry;
         game.changeState(8);
         game.setMenuState(31);
      } else if (sprite.kind == MapSprite.SAVE) {
         game.saveRecord(1);
      }
   }

   /**
    * Draws the visible map sprites and the party, lower ones over higher ones. updateSprites
    * advances the walking and effect animations.
    */
   public void draw(boolean updateSprites) {
      int count = 0;
      for (int i = 0; i < this.sprites.length; i++) {
         if (this.sprites[i].visible && this.sprites[i].active) {
            this.order[count++] = this.sprites[i];
         }
      }
      // The player goes last, so that it is drawn over followers standing on its tile.
      for (int i = 0; i < Party.current.memberCount; i++) {
         MapSprite hero = MapSprite.heroSprites[Party.current.fighters[i]];
         if (hero.visible && hero != MapSprite.player) {
            this.order[count++] = hero;
         }
      }
      this.order[count++] = MapSprite.player;
      for (int i = 1; i < count; i++) {
         MapSprite sprite = this.order[i];
         int k = i;
         for (; k > 0 && this.order[k - 1].posY > sprite.posY; k--) {
            this.order[k] = this.order[k - 1];
         }
         this.order[k] = sprite;
      }
      Graphics g = this.layer.screen.graphics;
      for (int i = 0; i < count; i++) {
         this.drawSprite(g, this.order[i], updateSprites);
      }
   }

   private void drawSprite(Graphics g, MapSprite sprite, boolean updateSprites) {
      int x = sprite.posX - this.layer.viewX;
      int y = sprite.posY - this.layer.viewY;
      boolean walking = sprite.dx != 0 || sprite.dy != 0;
      if (updateSprites && walking) {
         sprite.frameIndex++;
      }
      // A walker bobs a pixel every other frame: the pictures have a single frame.
      if (walking) {
         y -= sprite.frameIndex & 1;
      }
      if (sprite.pictureId >= 0) {
         Picture picture = pictures[sprite.pictureId];
         picture.draw(this.layer.screen, x - picture.image.getWidth() / 2, y + 8 - picture.image.getHeight(), sprite.flipped,
            false, sprite.frameIndex);
      } else {
         g.setColor(0x808080);
         g.fillRect(x - 7, y - 12, 14, 20);
      }
      g.setColor(0);
      g.drawString(sprite.mark, x, y - 12, Graphics.TOP | Graphics.HCENTER);
      // A dot on the side the sprite faces.
      g.fillRect(x + MapSprite.DX[sprite.direction] * 6 - 1, y + MapSprite.DY[sprite.direction] * 8 - 1, 3, 3);
      if (sprite.effect > 0) {
         int radius = 12 + (sprite.effect & 7);
         g.setColor(sprite.effectId % 2 == 0 ? 0xffff00 : 0x00ffff);
         g.drawArc(x - radius, y - 4 - radius, radius * 2, radius * 2, 0, 360);
         if (updateSprites) {
            sprite.effect--;
         }
      }
   }
}
