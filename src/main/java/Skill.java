import java.io.DataInputStream;
import java.io.IOException;

/**
 * Skills come in lines of six levels: id k is level k % 6 + 1 of line k / 6.
 */
public class Skill extends Entry {
   public static Skill[] list;
   public String powerText;
   public String conditionText;
   // energy paid per use
   public int cost;
   public int power;
   // 0 damage one enemy, 1 damage all enemies, 2 heal one ally, 3 heal all allies
   public byte effect;
   // the hero id that may learn it, 4 = any
   public byte owner;

   public void read(DataInputStream in) {
      try {
         super.read(in);
         this.powerText = in.readUTF();
         this.conditionText = in.readUTF();
         this.cost = in.readShort();
         this.power = in.readShort();
         this.effect = in.readByte();
         this.owner = in.readByte();
      } catch (IOException e) {
      }
   }
}
