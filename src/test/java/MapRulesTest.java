import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/**
 * The map's rules without the emulator: walking and collision, the party trail, what stepping
 * on an exit or into an enemy starts, and the map state a save keeps. Map 5's sprites come from
 * the real /s5; the tiles are a small open room walled around.
 */
public class MapRulesTest {
   private MapWorld world;
   private MapSprite leader;
   private MapSprite follower;

   @Before
   public void setUp() throws Exception {
      Hero.list = new Hero[2];
      Party party = new Party();
      party.fighters = new short[]{0, 1};
      party.memberCount = 2;
      MapLayer layer = new MapLayer(null, new String[]{"/tile", "/sprite", "/face"});
      layer.columns = 20;
      layer.rows = 25;
      layer.grounds = new byte[]{0, MapLayer.WALL, MapLayer.WILD};
      layer.tiles = new byte[20 * 25];
      for (int i = 0; i < layer.tiles.length; i++) {
         int column = i % 20;
         int row = i / 20;
         layer.tiles[i] = (byte) (column == 0 || row == 0 || column == 19 || row == 24 ? 1 : 0);
      }
      MapSprite.heroSprites = new MapSprite[]{new MapSprite(), new MapSprite()};
      this.world = new MapWorld(layer, null);
      MapWorld.reset();
      this.world.loadSprites("/s", 5);
      this.world.init();
      this.world.placeSprites();
      this.leader = MapSprite.heroSprites[0];
      this.follower = MapSprite.heroSprites[1];
      this.follower.follow(this.leader);
   }

   private void moveTo(MapSprite sprite, int column, int row) {
      sprite.posX = column * 16 + 8;
      sprite.posY = row * 16 + 8;
   }

   private void walkOneTile(int facing) {
      assertTrue(this.world.step(facing));
      for (int i = 0; i < 4; i++) {
         this.world.walk();
      }
   }

   private static GameController fakeGame() throws Exception {
      // GameController's constructor needs the emulator's display: the instance is made without it.
      GameController game = (GameController) Play.allocate(GameController.class);
      // changeState(2) restarts the loading panel.
      UiScene loading = new UiScene(null);
      loading.panels = new Panel[]{new Panel()};
      Field scene = GameController.class.getDeclaredField("loadScene");
      scene.setAccessible(true);
      scene.set(null, loading);
      GameController.instance = game;
      return game;
   }

   @Test
   public void aStepEndsOnTheNextTile() {
      this.walkOneTile(0);
      assertEquals(10 * 16 + 8, this.leader.posX);
      assertEquals(19 * 16 + 8, this.leader.posY);
      assertEquals(0, this.leader.dy);
   }

   @Test
   public void wallsBlock() {
      this.moveTo(this.leader, 1, 1);
      assertFalse(this.world.step(2));
      assertFalse(this.world.step(0));
      assertEquals(0, this.leader.dx + this.leader.dy);
      assertEquals(0, this.leader.direction);
   }

   @Test
   public void visibleSpritesBlockAndHiddenOnesDoNot() {
      // Sprite 0, the elder, stands at (9, 18); sprite 8, the hidden actor, at (4, 12).
      this.moveTo(this.leader, 10, 18);
      assertFalse(this.world.step(2));
      this.world.sprites[0].visible = false;
      assertTrue(this.world.step(2));
      this.moveTo(this.leader, 5, 12);
      assertTrue(this.world.step(2));
   }

   @Test
   public void followersStepOntoTheTileTheLeaderLeft() {
      this.walkOneTile(0);
      // Both started on the entry tile: the follower waits until the leader has left it.
      assertEquals(20 * 16 + 8, this.follower.posY);
      this.walkOneTile(3);
      assertEquals(10 * 16 + 8, this.follower.posX);
      assertEquals(19 * 16 + 8, this.follower.posY);
      this.walkOneTile(3);
      assertEquals(11 * 16 + 8, this.follower.posX);
      assertEquals(19 * 16 + 8, this.follower.posY);
      assertEquals(12 * 16 + 8, this.leader.posX);
   }

   @Test
   public void anExitLoadsItsMap() throws Exception {
      GameController game = fakeGame();
      // Sprite 7 leads to map 6, entry 0.
      this.moveTo(this.leader, 10, 2);
      this.world.entryPoint = 1;
      this.walkOneTile(0);
      assertEquals(6, game.playerLevel);
      assertEquals(0, this.world.entryPoint);
      assertEquals(2, GameController.currentState);
   }

   @Test
   public void walkingIntoAnEnemyStartsItsBattle() throws Exception {
      GameController game = fakeGame();
      MapSprite.battlePending = false;
      // Sprite 6 stands at (11, 6) with formation 0.
      game.chapterId = 9;
      this.moveTo(this.leader, 10, 6);
      assertFalse(this.world.step(3));
      assertTrue(MapSprite.battlePending);
      assertEquals(6, MapSprite.enemyIndex);
      assertEquals(0, game.chapterId);
   }

   @Test
   public void aSaveKeepsPlaceFlagsBeatenSpritesAndQuests() throws Exception {
      this.moveTo(this.leader, 3, 4);
      this.leader.setAction(2, false);
      this.world.flags = 5;
      this.world.sprites[6].active = false;
      MapSprite.openQuest(1);
      MapSprite.openQuest(3);
      MapSprite.closeQuest(1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      MapWorld.save(new DataOutputStream(bytes));
      MapWorld.reset();
      assertEquals(0, MapSprite.questCount);

      MapWorld.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      this.world.loadSprites("/s", 5);
      this.world.placeSprites();
      assertEquals(3 * 16 + 8, this.leader.posX);
      assertEquals(4 * 16 + 8, this.leader.posY);
      assertEquals(2, this.leader.direction);
      assertEquals(5, this.world.flags);
      assertFalse(this.world.sprites[6].active);
      assertTrue(this.world.sprites[5].active);
      assertEquals(2, MapSprite.questCount);
      assertEquals(3, MapSprite.quests[1][0]);
      assertEquals(2, MapSprite.questStates[1]);
      assertEquals(1, MapSprite.questStates[3]);
   }
}
