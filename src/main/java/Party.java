import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The members, the fighters among them, the money and the goods carried in stacks.
 */
public class Party {
   // the party built from data.bin, the one GameController plays with
   public static Party current;
   // a Hero[]: members[i] is Hero.list[fighters[i]] for the first memberCount entries
   public Combatant[] members;
   public int memberCount;
   // hero ids of the members; the first fighterCount fight
   public short[] fighters;
   public int fighterCount;
   public int money;
   // stacks: parallel arrays sized to the number of stacks; a stack never holds 0
   public short[] itemIds;
   public short[] itemCounts;
   public short[] equipmentIds;
   public short[] equipmentCounts;
   // data.bin's party section: the state a new game goes back to
   private byte[] start;

   public Party() {
      current = this;
      this.members = new Hero[Hero.list.length];
      this.fighters = new short[Hero.list.length];
   }

   public void read(DataInputStream in) {
      try {
         this.start = new byte[in.readShort()];
         in.readFully(this.start);
      } catch (IOException e) {
      }
      this.reset();
   }

   public void reset() {
      try {
         this.loadState(new DataInputStream(new ByteArrayInputStream(this.start)));
      } catch (IOException e) {
      }
   }

   /**
    * The layout of data.bin's party section, and the start of the save: money, fighterCount,
    * memberCount and the members' ids, then the item stacks and the equipment stacks.
    */
   private void loadState(DataInputStream in) throws IOException {
      this.money = in.readInt();
      this.fighterCount = in.readByte();
      this.memberCount = in.readShort();
      for (int i = 0; i < this.memberCount; i++) {
         this.fighters[i] = in.readShort();
      }
      this.sync();
      for (int mode = 1; mode >= 0; mode--) {
         short[] ids = new short[in.readShort()];
         short[] counts = new short[ids.length];
         for (int i = 0; i < ids.length; i++) {
            ids[i] = in.readShort();
            counts[i] = in.readShort();
         }
         this.setStacks(mode, ids, counts);
      }
   }

   /**
    * The party section's layout, then per hero of Hero.list: level, exp, alive, equipment,
    * skills, hp and energy.
    */
   public void save(DataOutputStream out) throws IOException {
      out.writeInt(this.money);
      out.writeByte(this.fighterCount);
      out.writeShort(this.memberCount);
      for (int i = 0; i < this.memberCount; i++) {
         out.writeShort(this.fighters[i]);
      }
      for (int mode = 1; mode >= 0; mode--) {
         short[][] stacks = this.stacks(mode);
         out.writeShort(stacks[0].length);
         for (int i = 0; i < stacks[0].length; i++) {
            out.writeShort(stacks[0][i]);
            out.writeShort(stacks[1][i]);
         }
      }
      for (int h = 0; h < Hero.list.length; h++) {
         Hero hero = Hero.list[h];
         out.writeShort(hero.level);
         out.writeInt(hero.exp);
         out.writeBoolean(hero.alive);
         write(out, hero.equipped);
         write(out, hero.skillIds);
         out.writeShort(hero.stats[5]);
         out.writeShort(hero.energy);
      }
   }

   public void load(DataInputStream in) throws IOException {
      this.loadState(in);
      for (int h = 0; h < Hero.list.length; h++) {
         Hero hero = Hero.list[h];
         hero.level = in.readShort();
         hero.exp = in.readInt();
         hero.alive = in.readBoolean();
         hero.equipped = Entry.readShorts(in);
         hero.skillIds = Entry.readShorts(in);
         hero.refreshStats();
         // hp and energy come after refreshStats, which clamps them to the maximum it works out
         hero.stats[5] = in.readShort();
         hero.energy = in.readShort();
      }
   }

   private static void write(DataOutputStream out, int[] values) throws IOException {
      out.writeShort(values.length);
      for (int i = 0; i < values.length; i++) {
         out.writeShort(values[i]);
      }
   }

   public void addEquipment(int id) {
      this.change(0, id, 1);
   }

   public void addEquipment(int id, short count) {
      this.change(0, id, count);
   }

   public void addItems(int id, short count) {
      this.change(1, id, count);
   }

   public void removeEquipment(int id) {
      this.change(0, id, -1);
   }

   public void removeItem(int id) {
      this.change(1, id, -1);
   }

   /**
    * How many of id the shop may still sell: GameController's one call makes it the top of the
    * buying quantity (menu 35), so buying keeps a stack within 99, the most a sale can take.
    */
   public int buyLimit(int id, int mode) {
      return 99 - this.count(id, mode);
   }

   /**
    * mode 0 = equipment, 1 = items: how many of id the party holds.
    */
   public int count(int id, int mode) {
      short[][] stacks = this.stacks(mode);
      for (int i = 0; i < stacks[0].length; i++) {
         if (stacks[0][i] == id) {
            return stacks[1][i];
         }
      }
      return 0;
   }

   public boolean hasItem(int id) {
      return this.count(id, 1) > 0;
   }

   // Adds delta to id's stack of the mode: a new stack goes at the end, an emptied one disappears.
   private void change(int mode, int id, int delta) {
      short[][] stacks = this.stacks(mode);
      short[] ids = stacks[0];
      short[] counts = stacks[1];
      int at = ids.length;
      while (--at >= 0 && ids[at] != id) {
      }
      if (at < 0) {
         at = ids.length;
         ids = resize(ids, -1);
         counts = resize(counts, -1);
         ids[at] = (short) id;
      }
      counts[at] += delta;
      if (counts[at] <= 0) {
         ids = resize(ids, at);
         counts = resize(counts, at);
      }
      this.setStacks(mode, ids, counts);
   }

   // A copy one longer (cut < 0) or without the element at cut.
   private static short[] resize(short[] values, int cut) {
      short[] copy = new short[cut < 0 ? values.length + 1 : values.length - 1];
      System.arraycopy(values, 0, copy, 0, cut < 0 ? values.length : cut);
      if (cut >= 0) {
         System.arraycopy(values, cut + 1, copy, cut, copy.length - cut);
      }
      return copy;
   }

   private short[][] stacks(int mode) {
      return mode == 0 ? new short[][]{this.equipmentIds, this.equipmentCounts}
            : new short[][]{this.itemIds, this.itemCounts};
   }

   private void setStacks(int mode, short[] ids, short[] counts) {
      if (mode == 0) {
         this.equipmentIds = ids;
         this.equipmentCounts = counts;
      } else {
         this.itemIds = ids;
         this.itemCounts = counts;
      }
   }

   /**
    * Puts member heroId at place index, swapping with the one there; index == fighterCount makes
    * one fighter more.
    */
   public void setFighter(int index, int heroId) {
      int at = this.indexOf(heroId);
      this.fighters[at] = this.fighters[index];
      this.fighters[index] = (short) heroId;
      if (index == this.fighterCount) {
         this.fighterCount++;
      }
      this.sync();
   }

   public void addMember(int heroId) {
      this.fighters[this.memberCount++] = (short) heroId;
      this.sync();
   }

   public void removeMember(int heroId) {
      int at = this.indexOf(heroId);
      this.memberCount--;
      System.arraycopy(this.fighters, at + 1, this.fighters, at, this.memberCount - at);
      if (at < this.fighterCount) {
         this.fighterCount--;
      }
      this.sync();
   }

   private int indexOf(int heroId) {
      int at = this.memberCount;
      while (--at >= 0 && this.fighters[at] != heroId) {
      }
      return at;
   }

   // members follow fighters, so both keep the same order
   private void sync() {
      for (int i = 0; i < this.members.length; i++) {
         this.members[i] = i < this.memberCount ? Hero.list[this.fighters[i]] : null;
      }
   }
}
