import java.io.DataInputStream;
import java.io.IOException;

/**
 * What the shop sells and the party carries in stacks: items and equipment.
 */
public class Goods extends Entry {
   public int price;
   // 0 = cannot be sold
   public int sellPrice;
   // 0 one fighter, 1 targetCount fighters, 2 all, 3 and up not usable in the menu
   public byte targetMode;

   public void read(DataInputStream in) throws IOException {
      super.read(in);
      this.price = in.readShort();
      this.sellPrice = in.readShort();
      this.targetMode = in.readByte();
   }
}
