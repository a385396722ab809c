import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The map's collision rule without the emulator, for the sprites that no walk in play meets:
 * Map 5's sprites come from the real /s5; the tiles are a small open room walled around.
 */
public class MapRulesTest {
   private MapWorld world;
   private MapSprite leader;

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
      MapSprite.heroSprites[1].follow(this.leader);
   }

   private void moveTo(MapSprite sprite, int column, int row) {
      sprite.posX = column * 16 + 8;
      sprite.posY = row * 16 + 8;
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
}
