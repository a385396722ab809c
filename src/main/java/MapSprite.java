/**
 * A figure on the map: a hero, an NPC, a shop keeper, the save point, an enemy, an exit or a
 * hidden script actor. posX/posY are the pixel position of its foot, the centre of its tile.
 * The statics hold the game state that the map, the menus and the scripts share.
 */
public class MapSprite {
   // Kinds of map sprite, as the /s files give them.
   public static final int NPC = 0;
   public static final int SHOP = 1;
   public static final int SAVE = 2;
   public static final int ENEMY = 3;
   public static final int EXIT = 4;
   // Per direction (0 up, 1 down, 2 left, 3 right, in the order of the walking actions 4-7):
   // the tile step.
   public static final int[] DX = {0, 0, -1, 1};
   public static final int[] DY = {-1, 1, 0, 0};

   public static MapSprite actingSprite;
   public static boolean battlePending;
   public static int enemyIndex;
   // Exp needed to leave each level; the last index is the top level.
   public static int[] expTable = {30, 60, 100, 150, 210, 280, 360, 450, 550, 0};
   public static MapSprite[] heroSprites;
   public static int lastAmount;
   public static int lastLevel;
   public static int scriptSpriteIndex;
   public static short[] noPartyMaps = {};
   public static String[] offerTitles = {"\u795e\u5175\u793c\u5305", "\u7075\u7389\u793c\u5305"};
   public static String[] offerTexts = {
      "\u8d2d\u4e70\u5373\u5f97\u9f99\u6cc9\u5251\u4e00\u67c4\uff0c\u52a9\u4f60\u65a9\u5996\u9664\u9b54\u3002",
      "\u8d2d\u4e70\u5373\u5f97\u7075\u7389\u4f69\u4e00\u679a\uff0c\u771f\u6c14\u5145\u76c8\u3002"};
   public static MapSprite player;
   // Indexed by the text index of a dialog (event 2); null where nobody speaks.
   public static Portrait[] portraits;
   public static String[] questTitles = {"\u62dc\u89c1\u6751\u957f", "\u5bfb\u627e\u8349\u836f", "\u51fb\u9000\u5996\u517d",
      "\u95ee\u9053\u9ad8\u50e7"};
   public static int questCount;
   // 0 not given, 1 open, 2 done.
   public static byte[] questStates = new byte[questTitles.length];
   // Rows {questId} in the order the quests were opened; the page lists them in that order.
   public static short[][] quests = new short[questTitles.length][];
   // Pairs of rows per shop: goods for sale, then {offer equipment id}. Shop 0 sells equipment,
   // shop 1 items.
   public static short[][] shops = {{0, 4, 7, 9, 3, 10}, {142}, {0, 1, 2, 3, 42, 48}, {145}};
   public static int stepCounter;

   public boolean active;
   public int direction;
   public int dx;
   public int dy;
   public boolean flipped;
   public int frameIndex;
   public short homeX;
   public short homeY;
   public MapSprite leader;
   public boolean moving;
   public short npcId;
   public int posX;
   public int posY;
   public boolean scripted;
   public short speed;
   public boolean visible;
   // From the /s file: the kind, its value (script, shop, formation or target map) and the
   // shop's menu or the exit's entry point; the picture in MapWorld.pictures (-1 none) and the
   // letter drawn on it.
   public int kind;
   public int value;
   public int entry;
   public int pictureId;
   public String mark;
   // Frames of playEffect's ring still to draw; effectId picks its colour.
   public int effect;
   public int effectId;

   public static void openQuest(int id) {
      if (questStates[id] == 0) {
         quests[questCount++] = new short[]{(short) id};
         questStates[id] = 1;
      }
   }

   public static void closeQuest(int id) {
      questStates[id] = 2;
   }

   public static byte holdsItem(int id) {
      return (byte) (Party.current.hasItem(id) ? 1 : 0);
   }

   /**
    * Stands on the target's tile, so that the chain unrolls behind it as it walks.
    */
   public void follow(MapSprite target) {
      this.leader = target;
      this.posX = target.posX;
      this.posY = target.posY;
      this.dx = 0;
      this.dy = 0;
      this.setAction(target.direction, false);
   }

   public void playEffect(int effectId) {
      this.effectId = effectId;
      this.effect = 40;
      actingSprite = this;
   }

   public void reset() {
      this.posX = this.homeX;
      this.posY = this.homeY;
      this.dx = 0;
      this.dy = 0;
      this.moving = false;
      this.scripted = false;
      this.setAction(this.direction, false);
   }

   /**
    * 0-3 stand facing up, down, left, right; 4-7 walk that way. loop has no use: every action
    * repeats.
    */
   public void setAction(int action, boolean loop) {
      this.direction = action & 3;
      this.flipped = this.direction == 2;
      this.effect = 0;
   }

   /**
    * One frame of scripted motion (events 4, 30, 46): an axis stops when it reaches or passes
    * the target; when both have stopped the script goes on.
    */
   public void moveScripted() {
      this.posX += this.dx;
      this.posY += this.dy;
      if (this.dx > 0 ? this.posX >= GameController.targetX : this.dx < 0 && this.posX <= GameController.targetX) {
         this.posX = GameController.targetX;
         this.dx = 0;
      }
      if (this.dy > 0 ? this.posY >= GameController.targetY : this.dy < 0 && this.posY <= GameController.targetY) {
         this.posY = GameController.targetY;
         this.dy = 0;
      }
      if (this.dx == 0 && this.dy == 0) {
         this.moving = false;
         this.scripted = false;
         this.setAction(this.direction, false);
         if (GameController.sceneState == 1) {
            GameController.sceneState = 0;
         }
      }
   }
}
