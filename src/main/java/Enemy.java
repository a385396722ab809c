import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enemy.list holds the models; each battle fights copies of them.
 */
public class Enemy extends Combatant {
   public static Enemy[] list;
   // what a win over it gives
   public int expGiven;
   public int moneyGiven;

   public void read(DataInputStream in) {
      try {
         super.read(in);
         this.expGiven = in.readShort();
         this.moneyGiven = in.readShort();
      } catch (IOException e) {
      }
      System.arraycopy(this.maxStats, 0, this.stats, 0, 6);
   }

   /**
    * A fresh enemy at full hp, with stats arrays of its own so a battle never harms the model.
    */
   public Combatant copy() {
      Enemy enemy = new Enemy();
      enemy.id = this.id;
      enemy.name = this.name;
      enemy.imagePath = this.imagePath;
      enemy.imageId = this.imageId;
      enemy.level = this.level;
      enemy.alive = true;
      enemy.skillIds = this.skillIds;
      enemy.expGiven = this.expGiven;
      enemy.moneyGiven = this.moneyGiven;
      enemy.maxStats = new int[6];
      enemy.stats = new int[6];
      System.arraycopy(this.maxStats, 0, enemy.maxStats, 0, 6);
      System.arraycopy(this.maxStats, 0, enemy.stats, 0, 6);
      return enemy;
   }
}
