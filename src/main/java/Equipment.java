import java.io.DataInputStream;
import java.io.IOException;

/**
 * A piece worn in one of a hero's four slots.
 */
public class Equipment extends Goods {
   public static Equipment[] list;
   public byte slot;
   // the hero level needed
   public int level;
   // 0 male, 1 female, 2 any
   public byte gender;
   // a hero id, 4 = any
   public byte owner;
   // added to the wearer's stats, in the stats layout
   public int[] bonus;

   public void read(DataInputStream in) {
      try {
         super.read(in);
         this.slot = in.readByte();
         this.level = in.readByte();
         this.gender = in.readByte();
         this.owner = in.readByte();
         this.bonus = readShorts(in);
      } catch (IOException e) {
      }
   }
}
