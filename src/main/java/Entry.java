import java.io.DataInputStream;
import java.io.IOException;

/**
 * What goods and skills share: the id (the index in its list), a name and the help text.
 */
public class Entry {
   public short id;
   public String name;
   public String description;

   // Throws, so that each subclass's read (called without a try) catches once for all its fields.
   public void read(DataInputStream in) throws IOException {
      this.id = in.readShort();
      this.name = in.readUTF();
      this.description = in.readUTF();
   }

   /**
    * A short count, then that many shorts: the form of every int array in data.bin and the save.
    */
   public static int[] readShorts(DataInputStream in) throws IOException {
      int[] values = new int[in.readShort()];
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readShort();
      }
      return values;
   }
}
