import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One whole battle, played by run() in its own loop: GameController builds it, calls init,
 * setBackground and run, then reads result and drops it. The rules (damage, act, enemiesStrike,
 * settle) are methods of their own so that tests can play them without the screen.
 */
public class Battle {
   // Menu rows, in the order of act()'s action codes.
   private static final String[] COMMANDS = new String[]{"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u9003\u8dd1"};
   private static final String NO_ENERGY = "\u7cbe\u529b\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528";
   // The UI phases: a command, a skill, an item, an enemy target, an ally target, the end page.
   private static final int COMMAND = 0;
   private static final int SKILLS = 1;
   private static final int ITEMS = 2;
   private static final int FOES = 3;
   private static final int ALLIES = 4;
   private static final int END = 5;
   public boolean lowMemory;
   // 0 win, 1 defeat, 2 fled.
   public int result;
   private GameScreen screen;
   private Party party;
   private Skill[] skills;
   private Item[] items;
   private Hero[] fighters;
   private Enemy[] enemies;
   private Image background;
   private Picture[] heroImages;
   // The last lines of the fight, or the whole end page.
   private Vector log = new Vector();
   private int phase;
   private int turn;
   private int cursor;
   private int action;
   private int choice;
   // Skill ids (SKILLS) or indices into party.itemIds (ITEMS) of the open list.
   private int[] list;

   /**
    * enemies, skills and items are Enemy.list, Skill.list and Item.list; a, b, c and flag are
    * always 0, 0, 0, false and mean nothing.
    */
   public Battle(GameScreen screen, Party party, Formation formation, int a, int b, int c, boolean flag, Enemy[] enemies, Skill[] skills, Item[] items) {
      this.screen = screen;
      this.party = party;
      this.skills = skills;
      this.items = items;
      // Copies of Enemy.list entries, alive at full hp: the battle may harm them.
      this.enemies = formation.enemies;
      this.fighters = new Hero[party.fighterCount];
      for (int i = 0; i < this.fighters.length; i++) {
         this.fighters[i] = (Hero) party.members[i];
      }
      // The emulator has memory enough to reload the menu images, so GameController frees them.
      this.lowMemory = false;
   }

   public void init() {
      this.heroImages = new Picture[this.fighters.length];
      for (int i = 0; i < this.fighters.length; i++) {
         try {
            this.heroImages[i] = new Picture(this.fighters[i].imagePath, this.fighters[i].imageId, false);
         } catch (Exception e) {
            // A missing picture leaves the status row without one.
         }
      }
   }

   /**
    * The battle has one background, so layer is not used.
    */
   public void setBackground(int layer, String path) {
      try {
         this.background = Image.createImage(path);
      } catch (Exception e) {
         // draw() fills the screen with a plain colour instead.
         this.background = null;
      }
   }

   public void run() {
      this.turn = -1;
      this.next();
      while (true) {
         long start = System.currentTimeMillis();
         GameScreen.beginFrame();
         boolean done = this.input();
         this.draw(this.screen.graphics);
         this.screen.finishFrame(start);
         if (done) {
            return;
         }
      }
   }

   public static int damage(Combatant attacker, Combatant target) {
      return Math.max(1, attacker.stats[0] - target.stats[1] / 2) + Tools.random(0, attacker.stats[0] / 10);
   }

   private static int living(Combatant[] side) {
      int n = 0;
      for (int i = 0; i < side.length; i++) {
         if (side[i].alive) {
            n++;
         }
      }
      return n;
   }

   /**
    * The index of the k-th living combatant: target cursors count only the living.
    */
   private static int nth(Combatant[] side, int k) {
      for (int i = 0; i < side.length; i++) {
         if (side[i].alive && k-- == 0) {
            return i;
         }
      }
      return -1;
   }

   private void say(String text) {
      this.log.addElement(text);
      // The message box holds three lines; the end page keeps them all.
      if (this.phase != END && this.log.size() > 3) {
         this.log.removeElementAt(0);
      }
   }

   private void hurt(Combatant target, int amount) {
      target.stats[5] -= amount;
      this.say(target.name + " -" + amount);
      if (target.stats[5] <= 0) {
         target.stats[5] = 0;
         target.alive = false;
         this.say(target.name + "\u5012\u4e0b\u4e86");
      }
   }

   /**
    * Applies a fighter's choice. action 0 attacks enemy target; 1 uses skill choice on enemy or
    * fighter target (by its effect: 0 one enemy, 1 all enemies, 2 one ally, 3 all allies); 2 uses
    * item choice on fighter target (targetMode 0) or on every living fighter (2; 1 on the first
    * targetCount); 3 flees. Returns false when the skill's cost can't be paid: nothing happens
    * and the fighter picks again.
    */
   public boolean act(Hero hero, int action, int choice, int target) {
      switch (action) {
         case 0:
            this.hurt(this.enemies[target], damage(hero, this.enemies[target]));
            break;
         case 1: {
            Skill skill = this.skills[choice];
            if (!hero.canPay(skill)) {
               this.say(NO_ENERGY);
               return false;
            }
            int value = hero.skillValues(skill)[4];
            hero.payForSkill(skill);
            this.say(hero.name + ": " + skill.name);
            Combatant[] side = skill.effect < 2 ? this.enemies : this.fighters;
            for (int i = 0; i < side.length; i++) {
               if (side[i].alive && (i == target || skill.effect % 2 == 1)) {
                  if (skill.effect < 2) {
                     this.hurt(side[i], Math.max(1, value));
                  } else {
                     ((Hero) side[i]).useSkill(skill, value);
                     this.say(side[i].name + " +" + value);
                  }
               }
            }
            break;
         }
         case 2: {
            Item item = this.items[choice];
            boolean used = false;
            this.say(hero.name + ": " + item.name);
            int n = 0;
            for (int i = 0; i < this.fighters.length; i++) {
               Hero ally = this.fighters[i];
               if (ally.alive && (item.targetMode == 0 ? i == target : item.targetMode == 2 || n < item.targetCount)) {
                  n++;
                  used |= ally.useItem(item) == 0;
               }
            }
            // One use takes one from the stack, however many it reached.
            if (used) {
               this.party.removeItem(item.id);
            }
            break;
         }
         default:
            this.result = 2;
            // The end page shows the flight alone.
            this.log.removeAllElements();
            this.say("\u9003\u8dd1\u6210\u529f");
      }
      return true;
   }

   /**
    * Every living enemy strikes a random living fighter.
    */
   public void enemiesStrike() {
      for (int i = 0; i < this.enemies.length && living(this.fighters) > 0; i++) {
         if (this.enemies[i].alive) {
            Hero hero = this.fighters[nth(this.fighters, Tools.random(0, living(this.fighters) - 1))];
            this.hurt(hero, damage(this.enemies[i], hero));
         }
      }
   }

   /**
    * A win: each living fighter gains the enemies' exp times Tools.expBonus (addExp levels up
    * and sets MapSprite.lastLevel), the party their money times Tools.moneyBonus.
    */
   public void settle() {
      int exp = 0;
      int money = 0;
      for (int i = 0; i < this.enemies.length; i++) {
         exp += this.enemies[i].expGiven;
         money += this.enemies[i].moneyGiven;
      }
      exp *= Tools.expBonus;
      money *= Tools.moneyBonus;
      this.log.removeAllElements();
      this.say("\u80dc\u5229");
      this.say("\u7ecf\u9a8c +" + exp);
      this.say("\u91d1\u94b1 +" + money);
      for (int i = 0; i < this.fighters.length; i++) {
         Hero hero = this.fighters[i];
         if (hero.alive && hero.addExp(exp)) {
            this.say(hero.name + "\u5347\u5230" + hero.level + "\u7ea7");
         }
      }
      this.party.money += money;
      MapSprite.lastAmount = money;
      this.result = 0;
   }

   /**
    * After fighter turn acted: the next living fighter's turn; past the last one the enemies
    * strike and a new round begins. When a side is gone or the party fled, the end page.
    */
   private void next() {
      this.turn++;
      while (this.result != 2 && living(this.enemies) > 0 && living(this.fighters) > 0) {
         if (this.turn >= this.fighters.length) {
            this.enemiesStrike();
            this.turn = 0;
         }
         if (this.fighters[this.turn].alive) {
            this.phase = COMMAND;
            this.cursor = 0;
            return;
         }
         this.turn++;
      }
      this.phase = END;
      if (this.result != 2) {
         if (living(this.enemies) == 0) {
            this.settle();
         } else {
            this.result = 1;
            this.log.removeAllElements();
            this.say("\u6218\u6597\u5931\u8d25");
         }
      }
   }

   private void choose(int phase) {
      this.phase = phase;
      this.cursor = 0;
   }

   /**
    * Reads this frame's keys; true once the end page is confirmed.
    */
   private boolean input() {
      int rows = this.phase == COMMAND ? COMMANDS.length : this.phase < FOES ? this.list.length : this.phase == FOES ? living(this.enemies) : this.phase == ALLIES ? living(this.fighters) : 1;
      if (GameScreen.isKeyPressed(GameScreen.MASK_UP) || GameScreen.isKeyPressed(GameScreen.MASK_LEFT)) {
         this.cursor = Tools.wrap(this.cursor - 1, 0, rows - 1);
      }
      if (GameScreen.isKeyPressed(GameScreen.MASK_DOWN) || GameScreen.isKeyPressed(GameScreen.MASK_RIGHT)) {
         this.cursor = Tools.wrap(this.cursor + 1, 0, rows - 1);
      }
      if (GameScreen.isBackPressed() && this.phase != COMMAND && this.phase != END) {
         this.choose(COMMAND);
      } else if (GameScreen.isConfirmPressed()) {
         Hero hero = this.phase == END ? null : this.fighters[this.turn];
         switch (this.phase) {
            case COMMAND:
               this.action = this.cursor;
               if (this.action == 0) {
                  this.choose(FOES);
               } else if (this.action == 3) {
                  this.act(hero, 3, 0, 0);
                  this.next();
               } else {
                  this.list = this.action == 1 ? hero.skillIds : this.usableItems();
                  if (this.list.length == 0) {
                     this.say(this.action == 1 ? "\u6ca1\u6709\u6280\u80fd" : "\u6ca1\u6709\u7269\u54c1");
                  } else {
                     this.choose(this.action);
                  }
               }
               break;
            case SKILLS:
            case ITEMS:
               this.choice = this.phase == SKILLS ? this.list[this.cursor] : this.party.itemIds[this.list[this.cursor]];
               if (this.phase == SKILLS && !hero.canPay(this.skills[this.choice])) {
                  this.say(NO_ENERGY);
                  break;
               }
               // Items are aimed like heal skills: one ally, or all of them.
               int effect = this.phase == SKILLS ? this.skills[this.choice].effect : this.items[this.choice].targetMode == 0 ? 2 : 3;
               if (effect % 2 == 1) {
                  if (this.act(hero, this.action, this.choice, 0)) {
                     this.next();
                  }
               } else {
                  this.choose(effect == 0 ? FOES : ALLIES);
               }
               break;
            case FOES:
            case ALLIES:
               if (this.act(hero, this.action, this.choice, nth(this.phase == FOES ? this.enemies : this.fighters, this.cursor))) {
                  this.next();
               }
               break;
            default:
               return true;
         }
      }
      return false;
   }

   /**
    * Indices into party.itemIds of the stacks a fighter may use: no skill books, nothing the
    * menu can't use either.
    */
   private int[] usableItems() {
      int[] found = new int[this.party.itemIds.length];
      int n = 0;
      for (int i = 0; i < found.length; i++) {
         Item item = this.items[this.party.itemIds[i]];
         if (this.party.itemCounts[i] > 0 && item.targetMode < 3 && item.kind != 1) {
            found[n++] = i;
         }
      }
      int[] rows = new int[n];
      System.arraycopy(found, 0, rows, 0, n);
      return rows;
   }

   private String label(int row) {
      if (this.phase == SKILLS) {
         Skill skill = this.skills[this.list[row]];
         return skill.name + " " + skill.cost;
      }
      if (this.phase == ITEMS) {
         return this.items[this.party.itemIds[this.list[row]]].name + " x" + this.party.itemCounts[this.list[row]];
      }
      return COMMANDS[row];
   }

   /**
    * The field (background, enemies) above, the messages in the middle, the menu and the
    * fighters' status below; the end page over it all.
    */
   private void draw(Graphics g) {
      int tl = Graphics.TOP | Graphics.LEFT;
      g.setFont(GameScreen.font);
      g.setColor(0x304830);
      g.fillRect(0, 0, 240, 320);
      if (this.background != null) {
         g.drawImage(this.background, 0, 0, tl);
      }
      for (int i = 0; i < this.enemies.length; i++) {
         Enemy enemy = this.enemies[i];
         int x = 240 * (2 * i + 1) / (2 * this.enemies.length);
         if (!enemy.alive) {
            continue;
         }
         // A picture that failed to load during loading is left null there; a box stands in.
         Picture picture = GameController.actorImages[enemy.id];
         if (picture != null) {
            g.drawImage(picture.image, x, 124, Graphics.BOTTOM | Graphics.HCENTER);
         } else {
            g.setColor(0x903030);
            g.fillRect(x - 20, 84, 40, 40);
         }
         g.setColor(0xffffff);
         g.drawString(enemy.name, x, 126, Graphics.TOP | Graphics.HCENTER);
         if (this.phase == FOES && nth(this.enemies, this.cursor) == i) {
            g.setColor(0xffff00);
            g.fillTriangle(x - 6, 8, x + 6, 8, x, 16);
         }
      }
      g.setColor(0);
      g.fillRect(0, 150, 240, 66);
      g.setColor(0x101840);
      g.fillRect(0, 218, 108, 102);
      g.fillRect(110, 218, 130, 102);
      g.setColor(0xffffff);
      for (int i = 0; this.phase != END && i < this.log.size(); i++) {
         g.drawString((String) this.log.elementAt(i), 4, 152 + i * 21, tl);
      }
      int rows = this.phase == SKILLS || this.phase == ITEMS ? this.list.length : COMMANDS.length;
      int mark = this.phase < FOES ? this.cursor : this.action;
      int top = Math.max(0, mark - 3);
      for (int i = top; i < rows && i < top + 4; i++) {
         g.setColor(i == mark && this.phase != END ? 0xffff00 : 0xffffff);
         g.drawString(this.label(i), 6, 222 + (i - top) * 24, tl);
      }
      for (int i = 0; i < this.fighters.length; i++) {
         Hero hero = this.fighters[i];
         int y = 220 + i * 33;
         if (this.heroImages != null && this.heroImages[i] != null) {
            g.setClip(112, y, 32, 32);
            g.drawImage(this.heroImages[i].image, 112, y, tl);
            g.setClip(0, 0, 240, 320);
         }
         g.setColor(!hero.alive ? 0x808080 : i == this.turn && this.phase != END ? 0xffff00 : 0xffffff);
         g.drawString(hero.name, 146, y, tl);
         g.drawString(hero.stats[5] + "/" + hero.maxStats[5] + " \u7cbe" + hero.energy, 146, y + 16, tl);
         if (this.phase == ALLIES && nth(this.fighters, this.cursor) == i) {
            g.setColor(0xffff00);
            g.drawRect(111, y, 128, 32);
         }
      }
      if (this.phase == END) {
         g.setColor(0);
         g.fillRect(20, 40, 200, this.log.size() * 22 + 16);
         g.setColor(0xffffff);
         for (int i = 0; i < this.log.size(); i++) {
            g.drawString((String) this.log.elementAt(i), 120, 48 + i * 22, Graphics.TOP | Graphics.HCENTER);
         }
      }
   }
}
