/**
 * The enemies of one battle, from its row of Formation.table ([id, count, e1..e5]).
 */
public class Formation {
   public static short[][] table;
   public short[] enemyIds;
   // filled with copies of Enemy.list entries by whoever starts the battle
   public Enemy[] enemies;

   public Formation(int id) {
      int row = 0;
      while (table[row][0] != id) {
         row++;
      }
      this.enemyIds = new short[table[row][1]];
      System.arraycopy(table[row], 2, this.enemyIds, 0, this.enemyIds.length);
      this.enemies = new Enemy[this.enemyIds.length];
   }
}
