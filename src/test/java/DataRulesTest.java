import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero and party rules, on the content of data.bin read as GameController reads it.
 */
public class DataRulesTest {
   private Party party;
   private Hero li;
   private Hero lin;
   private DataInputStream in;

   @Before
   public void setUp() throws Exception {
      this.in = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
      Item.list = new Item[this.in.readShort()];
      for (int i = 0; i < Item.list.length; i++) {
         (Item.list[i] = new Item()).read(this.in);
      }
      Equipment.list = new Equipment[this.in.readShort()];
      for (int i = 0; i < Equipment.list.length; i++) {
         (Equipment.list[i] = new Equipment()).read(this.in);
      }
      Skill.list = new Skill[this.in.readShort()];
      for (int i = 0; i < Skill.list.length; i++) {
         (Skill.list[i] = new Skill()).read(this.in);
      }
      Hero.list = new Hero[this.in.readShort()];
      for (int i = 0; i < Hero.list.length; i++) {
         (Hero.list[i] = new Hero()).read(this.in);
      }
      Enemy.list = new Enemy[this.in.readShort()];
      for (int i = 0; i < Enemy.list.length; i++) {
         (Enemy.list[i] = new Enemy()).read(this.in);
      }
      Formation.table = new short[this.in.readShort()][7];
      for (int i = 0; i < Formation.table.length; i++) {
         Formation.table[i][0] = this.in.readShort();
         int count = Formation.table[i][1] = this.in.readShort();
         for (int k = 0; k < 5; k++) {
            Formation.table[i][k + 2] = k < count ? this.in.readShort() : -1;
         }
      }
      (this.party = new Party()).read(this.in);
      this.li = Hero.list[0];
      this.lin = Hero.list[1];
      MapSprite.expTable = new int[]{0, 30, 60, 100, 0};
   }

   @Test
   public void dataBinReadsInOrderToItsEnd() throws Exception {
      assertEquals(-1, this.in.read());
      assertEquals(168, Equipment.list.length);
      assertEquals(Skill.list.length + 42, Item.list.length);
      assertEquals("\u6797\u6893\u73a5", this.lin.name);
      assertEquals(3, this.party.memberCount);
      assertEquals(2, this.party.fighterCount);
      Formation formation = new Formation(1);
      assertArrayEquals(new short[]{0, 1}, formation.enemyIds);
      assertEquals(2, formation.enemies.length);
      Enemy copy = (Enemy) Enemy.list[1].copy();
      copy.stats[5] = 0;
      assertEquals(60, Enemy.list[1].stats[5]);
   }

   @Test
   public void booksGiveEachResult() {
      assertEquals(1, this.li.useItem(Item.list[45]));
      assertEquals(0, this.li.useItem(Item.list[43]));
      assertArrayEquals(new int[]{1}, this.li.skillIds);
      assertEquals(2, this.li.useItem(Item.list[43]));
      assertEquals(2, this.li.useItem(Item.list[42]));
      assertEquals(3, this.lin.useItem(Item.list[43]));
      assertEquals(5, this.lin.useItem(Item.list[66]));
      assertArrayEquals(new int[]{6, 24}, this.lin.skillIds);
      this.lin.alive = false;
      assertEquals(4, this.lin.useItem(Item.list[66]));
   }

   @Test
   public void goodsRestoreWithinTheMaximumAndNotForTheDead() {
      this.li.stats[5] = 100;
      this.li.energy = 0;
      assertEquals(0, this.li.useItem(Item.list[0]));
      assertEquals(this.li.maxStats[5], this.li.stats[5]);
      assertEquals(0, this.li.useItem(Item.list[3]));
      assertEquals(30, this.li.energy);
      this.li.alive = false;
      assertTrue(this.li.useItem(Item.list[0]) != 0);
   }

   @Test
   public void anEmptiedStackDisappearsAndTheOthersStayInStep() {
      this.party.removeItem(0);
      assertEquals(4, this.party.count(0, 1));
      int stacks = this.party.itemIds.length;
      this.party.removeItem(43);
      assertEquals(stacks - 1, this.party.itemIds.length);
      assertEquals(stacks - 1, this.party.itemCounts.length);
      assertFalse(this.party.hasItem(43));
      assertEquals(1, this.party.count(45, 1));
      assertEquals(2, this.party.count(66, 1));
      this.party.addEquipment(50, (short) 3);
      this.party.removeEquipment(3);
      assertEquals(0, this.party.count(3, 0));
      assertEquals(3, this.party.count(50, 0));
   }

   @Test
   public void setFighterAppendsAtTheEndOrSwaps() {
      this.party.setFighter(2, 2);
      assertEquals(3, this.party.fighterCount);
      this.party.addMember(1);
      this.party.setFighter(0, 1);
      assertArrayEquals(new short[]{1, 3, 2, 0}, this.party.fighters);
      assertSame(this.lin, this.party.members[0]);
      assertSame(this.li, this.party.members[3]);
      this.party.removeMember(3);
      assertEquals(2, this.party.fighterCount);
      assertSame(this.li, this.party.members[2]);
   }

   @Test
   public void equippingMovesPiecesAndAddsTheirBonuses() {
      assertEquals(25, this.li.maxStats[0]);
      this.li.equip(0, 1);
      assertEquals(32, this.li.stats[0]);
      assertEquals(0, this.party.count(1, 0));
      assertEquals(3, this.party.count(0, 0));
      this.li.equipFromList(1, 0, null);
      assertEquals(120, this.li.maxStats[5]);
      assertEquals(120, this.li.stats[5]);
      assertEquals(1, this.party.count(4, 0));
   }

   @Test
   public void expLevelsUpUntilTheTopLevel() {
      assertTrue(this.li.addExp(100));
      assertEquals(3, this.li.level);
      assertEquals(3, MapSprite.lastLevel);
      assertEquals(10, this.li.exp);
      assertEquals(33, this.li.maxStats[0]);
      assertFalse(this.li.addExp(5));
      this.li.addExp(1000);
      assertEquals(4, this.li.level);
   }

   @Test
   public void saveAndLoadRestoreThePartyAndHeroes() throws Exception {
      this.party.setFighter(2, 2);
      this.party.money = 77;
      this.party.removeItem(43);
      this.li.equip(0, 1);
      this.li.addExp(40);
      this.li.stats[5] = 9;
      this.lin.useItem(Item.list[66]);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      this.party.save(new DataOutputStream(bytes));
      this.party.reset();
      this.li.equip(0, -1);
      this.li.gainLevels(-1);
      this.lin.skillIds = new int[0];
      this.party.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(77, this.party.money);
      assertEquals(3, this.party.fighterCount);
      assertFalse(this.party.hasItem(43));
      assertEquals(1, this.li.equipped[0]);
      assertEquals(2, this.li.level);
      assertEquals(10, this.li.exp);
      assertEquals(9, this.li.stats[5]);
      assertArrayEquals(new int[]{6, 24}, this.lin.skillIds);
   }
}
