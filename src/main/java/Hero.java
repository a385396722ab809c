import java.io.DataInputStream;
import java.io.IOException;

/**
 * A playable hero. Its stats are base + growth per level above 1 + the bonuses of what it wears.
 */
public class Hero extends Combatant {
   public static Hero[] list;
   // equipment id per slot, -1 = empty
   public int[] equipped;
   public int[] defaultEquipped;
   public int[] defaultSkills;
   public int startLevel;
   // 0 male, 1 female
   public byte gender;
   // the current energy; its maximum is maxStats[4]
   public int energy;
   // whether it may join the fighters
   public boolean unlocked;
   public int hpCap;
   public int baseHpCap;
   // hp and energy before a heal, for the recovery screen
   public int lastHp;
   public int lastEnergy;
   private int[] base;
   private int[] growth;

   public void read(DataInputStream in) {
      try {
         super.read(in);
         this.growth = Entry.readShorts(in);
         this.gender = in.readByte();
         this.unlocked = in.readBoolean();
         this.defaultEquipped = Entry.readShorts(in);
      } catch (IOException e) {
      }
      this.base = this.maxStats;
      this.maxStats = new int[6];
      this.startLevel = this.level;
      // Copies, because equipping and learning change these arrays in place.
      this.defaultSkills = this.skillIds;
      this.skillIds = new int[this.defaultSkills.length];
      System.arraycopy(this.defaultSkills, 0, this.skillIds, 0, this.skillIds.length);
      this.equipped = new int[this.defaultEquipped.length];
      System.arraycopy(this.defaultEquipped, 0, this.equipped, 0, this.equipped.length);
      this.refreshStats();
      this.revive();
   }

   /**
    * Wears equipmentId (-1 = nothing) in slot: the piece comes out of the party's stacks and the
    * one worn before goes back into them.
    */
   public void equip(int slot, int equipmentId) {
      if (this.equipped[slot] >= 0) {
         Party.current.addEquipment(this.equipped[slot]);
      }
      if (equipmentId >= 0) {
         Party.current.removeEquipment(equipmentId);
      }
      this.equipped[slot] = equipmentId;
      this.refreshStats();
   }

   /**
    * Row 0 of the equipment list takes the worn piece off; row k wears entries[k - 1].
    */
   public void equipFromList(int slot, int row, short[] entries) {
      this.equip(slot, row == 0 ? -1 : entries[row - 1]);
   }

   public void gainLevels(int levels) {
      this.level += levels;
   }

   /**
    * Adds exp and takes every level it pays for (MapSprite.expTable[level] leaves level; its last
    * index is the top level). True when a level was gained; MapSprite.lastLevel is then the new one.
    */
   public boolean addExp(int amount) {
      int before = this.level;
      this.exp += amount;
      while (this.level < MapSprite.expTable.length - 1 && this.exp >= MapSprite.expTable[this.level]) {
         this.exp -= MapSprite.expTable[this.level];
         this.gainLevels(1);
      }
      this.refreshStats();
      if (this.level == before) {
         return false;
      }
      MapSprite.lastLevel = this.level;
      return true;
   }

   public void refreshStats() {
      for (int s = 0; s < 6; s++) {
         int value = this.base[s] + this.growth[s] * (this.level - 1);
         for (int slot = 0; slot < this.equipped.length; slot++) {
            if (this.equipped[slot] >= 0) {
               value += Equipment.list[this.equipped[slot]].bonus[s];
            }
         }
         this.maxStats[s] = value;
         // Only hp is spent between refreshes, so it alone keeps its current value (within the maximum).
         this.stats[s] = s < 5 ? value : Math.min(this.stats[5], value);
      }
      this.energy = Math.min(this.energy, this.maxStats[4]);
   }

   public void revive() {
      this.alive = true;
      this.stats[5] = this.maxStats[5];
      this.energy = this.maxStats[4];
   }

   /**
    * [0] cost, [1] effect, [2] power, [3] spirit, [4] the value: power raised by half the spirit.
    */
   public int[] skillValues(Skill skill) {
      return new int[]{skill.cost, skill.effect, skill.power, this.stats[2], skill.power + this.stats[2] / 2};
   }

   // A heal: the dead are not raised by it.
   public void useSkill(Skill skill, int value) {
      if (this.alive) {
         this.stats[5] = Math.min(this.stats[5] + value, this.maxStats[5]);
      }
   }

   public void payForSkill(Skill skill) {
      this.energy -= skill.cost;
   }

   public boolean canPay(Skill skill) {
      return this.energy >= skill.cost;
   }

   /**
    * Goods: 0 = used. Books: 0 raised a level, 1 the level below is missing, 2 already known,
    * 3 not this hero's skill, 4 dead, 5 learned (a raise replaces the line's lower level).
    */
   public int useItem(Item item) {
      if (!this.alive) {
         return 4;
      }
      if (item.kind != 1) {
         if (item.kind == 0) {
            this.stats[5] = Math.min(this.stats[5] + item.effect, this.maxStats[5]);
         } else {
            this.energy = Math.min(this.energy + item.effect, this.maxStats[4]);
         }
         return 0;
      }
      int skill = item.id - 42;
      if (Skill.list[skill].owner != this.id && Skill.list[skill].owner != 4) {
         return 3;
      }
      // the known skill of the same line, if any
      int known = this.skillIds.length;
      while (--known >= 0 && this.skillIds[known] / 6 != skill / 6) {
      }
      if (known >= 0 && this.skillIds[known] >= skill) {
         return 2;
      }
      if (skill % 6 == 0) {
         int[] skills = new int[this.skillIds.length + 1];
         System.arraycopy(this.skillIds, 0, skills, 0, this.skillIds.length);
         skills[this.skillIds.length] = skill;
         this.skillIds = skills;
         return 5;
      }
      if (known < 0 || this.skillIds[known] != skill - 1) {
         return 1;
      }
      this.skillIds[known] = skill;
      return 0;
   }
}
