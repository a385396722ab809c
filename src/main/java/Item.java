import java.io.DataInputStream;
import java.io.IOException;

/**
 * Potions and skill books. Book b teaches Skill.list[b - 42].
 */
public class Item extends Goods {
   public static Item[] list;
   // 0 restores hp by effect, 1 skill book, 2 restores energy by effect
   public byte kind;
   public int targetCount;
   public int effect;

   public void read(DataInputStream in) {
      try {
         super.read(in);
         this.kind = in.readByte();
         this.targetCount = in.readByte();
         this.effect = in.readShort();
      } catch (IOException e) {
      }
   }
}
