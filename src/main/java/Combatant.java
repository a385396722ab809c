import java.io.DataInputStream;
import java.io.IOException;

/**
 * What heroes and enemies share in a battle.
 */
public class Combatant {
   public short id;
   public String name;
   public String imagePath;
   public int imageId;
   public int level;
   public int exp;
   public boolean alive;
   // [0] attack, [1] defense, [2] spirit, [3] agility, [4] energy, [5] hp; stats[5] is the current hp
   public int[] stats;
   public int[] maxStats;
   public int[] skillIds;

   /**
    * 0 = used. Only heroes use items (Hero overrides), so anything else reports not used.
    */
   public int useItem(Item item) {
      return 1;
   }

   // Reads the stats from data.bin into maxStats; each subclass decides what stats starts as.
   public void read(DataInputStream in) throws IOException {
      this.id = in.readShort();
      this.name = in.readUTF();
      this.imagePath = in.readUTF();
      this.imageId = in.readShort();
      this.level = in.readByte();
      this.maxStats = Entry.readShorts(in);
      this.skillIds = Entry.readShorts(in);
      this.stats = new int[6];
      this.alive = true;
   }
}
