/*
 * Reads the packaged data.bin in its fixed order (items, equipment, skills, heroes, enemies,
 * formations, then the party) into the same static lists the game uses. The tests then check hero
 * and party rules on that content. Each test gets a fresh read, so changes to the shared lists and
 * to the party do not carry over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero and party rules, on the content of data.bin read as GameController reads it.
 */
public class DataRulesTest {
   private Party party;
   private Hero li;
   private Hero lin;
   /**
    * Left open after setUp so the first test can check that nothing is left unread.
    */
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
      // Each formation row holds 7 shorts: a first value, the enemy count, and five enemy slots,
      // where the slots past the count hold -1. For example, a count of 2 fills slots 2 and 3 and
      // puts -1 in slots 4 to 6.
      Formation.table = new short[this.in.readShort()][7];
      for (int i = 0; i < Formation.table.length; i++) {
         Formation.table[i][0] = this.in.readShort();
         int count = Formation.table[i][1] = this.in.readShort();
         for (int k = 0; k < 5; k++) {
            Formation.table[i][k + 2] = k < count ? this.in.readShort() : -1;
         }
      }
      (this.party = new Party()).read(this.in);
      // Li and Lin are the first two heroes read.
      this.li = Hero.list[0];
      this.lin = Hero.list[1];
   }

   @Test
   public void dataBinReadsInOrderToItsEnd() throws Exception {
      // read returning -1 means every byte was consumed, so the readers above and the file agree
      // on the layout.
      assertEquals(-1, this.in.read());
      assertEquals(168, Equipment.list.length);
      assertEquals(Skill.list.length + 42, Item.list.length);
      assertEquals("\u6797\u6893\u73a5", this.lin.name);
      assertEquals(3, this.party.memberCount);
      assertEquals(2, this.party.fighterCount);
   }

   @Test
   public void booksGiveEachResult() {
      assertEquals(1, this.li.useItem(Item.list[45]));
      // After item 43 returns 0, Li knows skill 1; reading the same book again returns 2.
      assertEquals(0, this.li.useItem(Item.list[43]));
      assertArrayEquals(new int[]{1}, this.li.skillIds);
      assertEquals(2, this.li.useItem(Item.list[43]));
      assertEquals(2, this.li.useItem(Item.list[42]));
      // The same book gives Lin 3, not 0, so the outcome depends on the hero who reads it.
      assertEquals(3, this.lin.useItem(Item.list[43]));
      assertEquals(5, this.lin.useItem(Item.list[66]));
      // Lin's known skill 6 stays ahead of the new 24, because learning appends.
      assertArrayEquals(new int[]{6, 24}, this.lin.skillIds);
      this.lin.alive = false;
      // Dead, she gets 4 from the same book that just gave her 5.
      assertEquals(4, this.lin.useItem(Item.list[66]));
   }

   @Test
   public void goodsRestoreWithinTheMaximumAndNotForTheDead() {
      // From 100 hp, item 0 returns 0 and leaves hp exactly at its maximum, never above it.
      this.li.stats[5] = 100;
      this.li.energy = 0;
      assertEquals(0, this.li.useItem(Item.list[0]));
      assertEquals(this.li.maxStats[5], this.li.stats[5]);
      assertEquals(0, this.li.useItem(Item.list[3]));
      assertEquals(30, this.li.energy);
      this.li.alive = false;
      // For the dead hero, only a nonzero code is required.
      assertTrue(this.li.useItem(Item.list[0]) != 0);
   }

   @Test
   public void anEmptiedStackDisappearsAndTheOthersStayInStep() {
      // There were five of item 0 before and four after, so a stack with items left keeps its
      // place.
      this.party.removeItem(0);
      assertEquals(4, this.party.count(0, 1));
      int stacks = this.party.itemIds.length;
      // Item 43's stack held one, so the stack is removed, and itemIds and itemCounts must shrink
      // together to stay paired.
      this.party.removeItem(43);
      assertEquals(stacks - 1, this.party.itemIds.length);
      assertEquals(stacks - 1, this.party.itemCounts.length);
      assertFalse(this.party.hasItem(43));
      assertEquals(1, this.party.count(45, 1));
      assertEquals(2, this.party.count(66, 1));
      // count's second argument picks the list: 0 for equipment, 1 for items.
      this.party.addEquipment(50, (short) 3);
      this.party.removeEquipment(3);
      assertEquals(0, this.party.count(3, 0));
      assertEquals(3, this.party.count(50, 0));
   }

   @Test
   public void aLeavingFighterLeavesTheFightersAndTheOthersMoveUp() {
      // The girl's leaving (TalkTest) takes a member who does not fight.
      this.party.removeMember(0);
      // Fighter 0 leaves both lists: fighters drop from 2 to 1, members from 3 to 2, and the next
      // member moves into slot 0.
      assertEquals(1, this.party.fighterCount);
      assertEquals(2, this.party.memberCount);
      assertSame(Hero.list[3], this.party.members[0]);
   }
}
