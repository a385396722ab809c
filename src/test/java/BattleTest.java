/*
 * Exercises Battle's rule methods directly, with no screen. setUp builds one hero, one enemy, one
 * skill and a one-fighter party, then a Battle over a single-enemy formation. Much of the state
 * involved is static (Hero.list, Formation.table, the Tools bonuses, MapSprite.expTable), so setUp
 * resets it before every test. Each test then calls damage, act or settle and checks hp, energy,
 * exp, money or the result code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle's rules, played through its rule methods without the screen.
 */
public class BattleTest {
   /**
    * Rebuilt by setUp before each test, so one test's hits, exp or money never reach another.
    */
   private Hero hero;
   private Enemy foe;
   private Skill skill;
   private Party party;
   private Battle battle;

   /**
    * Attack sits at index 0, defence at 1 and hp at 5, with the middle values fixed; for example,
    * stats(20, 10, 50) gives {20, 10, 5, 5, 20, 50}.
    */
   private static int[] stats(int attack, int defense, int hp) {
      return new int[]{attack, defense, 5, 5, 20, hp};
   }

   /**
    * Writes the count as a short and then each value as a short, so the reader can size the array
    * first.
    */
   private static void shorts(DataOutputStream out, int[] values) throws IOException {
      out.writeShort(values.length);
      for (int i = 0; i < values.length; i++) {
         out.writeShort(values[i]);
      }
   }

   /**
    * A level 1 hero read as data.bin holds one (addExp needs what read sets up): no growth,
    * nothing worn, skill 0 known.
    */
   private static Hero hero(int attack, int defense, int hp) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The fields must be written in exactly the order Hero.read consumes them; one shift would
      // put every later value in the wrong field.
      out.writeShort(0);
      out.writeUTF("A");
      out.writeUTF("/h");
      out.writeShort(0);
      out.writeByte(1);
      shorts(out, stats(attack, defense, hp));
      shorts(out, new int[]{0});
      shorts(out, new int[6]);
      out.writeByte(0);
      out.writeBoolean(true);
      shorts(out, new int[]{-1, -1, -1, -1});
      Hero hero = new Hero();
      hero.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      return hero;
   }

   @Before
   public void setUp() throws IOException {
      // These statics are shared with Battle, and the bonus test sets them to 2, so they go back
      // to 1 here.
      Tools.expBonus = 1;
      Tools.moneyBonus = 1;
      // With 30 exp needed at the first level, the 40 exp given in the level test leaves the hero
      // at level 2 with 10 over.
      MapSprite.expTable = new int[]{30, 30, 60, 0};
      this.hero = hero(20, 10, 50);
      this.foe = new Enemy();
      this.foe.name = "B";
      this.foe.alive = true;
      this.foe.stats = stats(12, 10, 40);
      this.foe.maxStats = stats(12, 10, 40);
      this.foe.expGiven = 10;
      this.foe.moneyGiven = 7;
      this.skill = new Skill();
      this.skill.name = "S";
      this.skill.cost = 10;
      this.skill.power = 30;
      Hero.list = new Hero[]{this.hero};
      this.party = new Party();
      this.party.members = new Hero[]{this.hero};
      this.party.fighters = new short[]{0};
      this.party.memberCount = 1;
      this.party.fighterCount = 1;
      this.party.money = 100;
      this.party.itemIds = new short[0];
      this.party.itemCounts = new short[0];
      // The row follows the data.bin formation layout: a first value, the enemy count 1, enemy id
      // 0, and -1 for the four empty slots.
      Formation.table = new short[][]{{0, 1, 0, -1, -1, -1, -1}};
      Formation formation = new Formation(0);
      // Replaces the enemy that the formation built with the hand-made foe, whose stats the tests
      // change.
      formation.enemies[0] = this.foe;
      this.battle = new Battle(null, this.party, formation, 0, 0, 0, false, null, new Skill[]{this.skill}, new Item[0]);
   }

   @Test
   public void damageIsAttackLessHalfDefencePlusATenthAtMost() {
      // Damage has a random part, so it is drawn 50 times: attack 20 less 10/2 is 15, plus at most
      // 20/10 = 2, gives 15 to 17.
      for (int i = 0; i < 50; i++) {
         int damage = Battle.damage(this.hero, this.foe);
         assertTrue(damage >= 15 && damage <= 17);
      }
      // However weak the blow, it takes one point.
      this.foe.stats[0] = 3;
      this.hero.stats[1] = 40;
      // Attack 3 less 40/2 would be -17, and the floor raises it to 1.
      assertEquals(1, Battle.damage(this.foe, this.hero));
   }

   @Test
   public void anAttackFellsTheEnemyAtZeroHp() {
      // A hit of 15 to 17 on 16 hp leaves 1 or 0, so the second hit shows that hp stops at 0 and
      // does not go negative.
      this.foe.stats[5] = 16;
      this.battle.act(this.hero, 0, 0, 0);
      assertTrue(this.foe.stats[5] <= 1);
      this.battle.act(this.hero, 0, 0, 0);
      assertEquals(0, this.foe.stats[5]);
      assertFalse(this.foe.alive);
   }

   @Test
   public void aSkillIsRefusedWhenItsCostCannotBePaid() {
      this.hero.energy = 5;
      assertFalse(this.battle.act(this.hero, 1, 0, 0));
      assertEquals(5, this.hero.energy);
      // A refused skill changes nothing: the energy and the foe's 40 hp both stay.
      assertEquals(40, this.foe.stats[5]);
      this.hero.energy = 10;
      assertTrue(this.battle.act(this.hero, 1, 0, 0));
      assertEquals(0, this.hero.energy);
      // power 30 and half the hero's 5 magic
      assertEquals(40 - 32, this.foe.stats[5]);
   }

   @Test
   public void theBonusesDoubleTheExpAndMoneyOfAWin() {
      // A table too high to reach keeps any level-up out of this test.
      MapSprite.expTable = new int[]{1000, 1000, 0};
      Tools.expBonus = 2;
      Tools.moneyBonus = 2;
      this.battle.settle();
      // 10 exp times 2 is 20, and 7 money times 2 is 14, so 100 becomes 114 and 14 is recorded as
      // the last amount.
      assertEquals(20, this.hero.exp);
      assertEquals(114, this.party.money);
      assertEquals(14, MapSprite.lastAmount);
   }

   @Test
   public void enoughExpRaisesTheLevelAndAFallenFighterGetsNone() {
      this.foe.expGiven = 40;
      this.battle.settle();
      assertEquals(2, this.hero.level);
      assertEquals(10, this.hero.exp);
      assertEquals(2, MapSprite.lastLevel);
      // On a second settle, a fallen fighter's exp must stay at 10.
      this.hero.alive = false;
      this.battle.settle();
      assertEquals(10, this.hero.exp);
   }

   @Test
   public void aFlightEndsTheBattleAsFled() {
      // Action 3 is flight: act reports success and sets the result to 2.
      assertTrue(this.battle.act(this.hero, 3, 0, 0));
      assertEquals(2, this.battle.result);
   }
}
