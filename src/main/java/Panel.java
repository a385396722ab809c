import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A page or box of a scene: widgets drawn in order over each other, and one cursor. The show and
 * set methods fill the widgets of the one panel each is called on (see gen_ui.py for which
 * widget holds what); paint then draws them.
 */
public class Panel {
   // The stats layout's names.
   private static final String[] STATS = {"\u653b\u51fb", "\u9632\u5fa1", "\u7075\u529b", "\u654f\u6377",
      "\u7cbe\u529b", "\u751f\u547d"};
   private static final String[] SLOTS = {"\u6b66\u5668", "\u62a4\u7532", "\u5934\u76d4", "\u9970\u54c1"};
   private static final String NONE = "\u65e0";
   // Panels that share a cursor hold the same array (sysui.bin's hints follow the options).
   public int[] cursor = new int[1];
   public int duration;
   public short[] entries;
   public boolean looping;
   public Widget[] widgets;
   // An enabled panel marks its list row and moves it in paint; an unfocused list only frames it.
   public boolean enabled;
   public boolean focused = true;
   // The first list widget: the one the cursor, the keys and the list methods act on.
   public Widget list;

   /**
    * Reads the panel record of gen_ui.py and returns the index of the panel whose cursor it
    * shares, or -1.
    */
   public int read(DataInputStream in) throws IOException {
      this.duration = in.readShort();
      this.looping = in.readBoolean();
      this.enabled = in.readBoolean();
      int shared = in.readByte();
      this.widgets = new Widget[in.readByte()];
      for (int i = 0; i < this.widgets.length; i++) {
         this.widgets[i] = new Widget();
         this.widgets[i].read(in);
         if (this.list == null && this.widgets[i].kind == Widget.LIST) {
            this.list = this.widgets[i];
         }
      }
      return shared;
   }

   public void paint(Graphics g, long frame, int keyCode) {
      if (this.enabled && this.list != null && this.list.count() > 0 && (keyCode == GameScreen.MASK_UP || keyCode == GameScreen.MASK_DOWN)) {
         this.cursor[0] = Tools.wrap(this.cursor[0] + (keyCode == GameScreen.MASK_UP ? -1 : 1), 0, this.list.count() - 1);
      }
      int shown = (int) (this.looping && this.duration > 0 ? frame % this.duration : frame);
      g.setFont(GameScreen.font);
      for (int i = 0; i < this.widgets.length; i++) {
         this.widgets[i].paint(g, shown, this);
      }
      g.setClip(0, 0, 240, 320);
   }

   public void reset() {
      this.cursor[0] = 0;
   }

   public void start() {
      this.reset();
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setFocus(boolean focus) {
      this.focused = focus;
   }

   // Panel 10: the arrows telling that keys 1 and 3 switch heroes.
   public void setArrows(boolean arrows) {
      this.widgets[0].active = arrows;
   }

   // Panels 19 and 32: the mark under a list that goes on.
   public void setMoreBelow(boolean more) {
      this.widgets[2].active = more;
   }

   // Panels 9 (description), 16 (notice) and 33 (prompt) keep their text box at widget 1.
   public void setDescription(String text) {
      this.setText(text);
   }

   public void setMessage(String text) {
      this.setText(text);
   }

   public void setText(String text) {
      this.widgets[1].text = text;
      this.widgets[1].lines = null;
   }

   // Panel 7: the option rows.
   public void setItems(String[] labels) {
      this.list.labels = labels;
   }

   // Panel 11: one hint per option row, the shared cursor picking it.
   public void setHints(String[] hints) {
      this.widgets[1].labels = hints;
   }

   // Panel 20: the target rows, framed over panel 7's rows.
   public void select(int[] rows) {
      this.list.values = rows;
      this.cursor[0] = rows[0];
   }

   public boolean[] selection(int count) {
      boolean[] chosen = new boolean[count];
      for (int i = 0; i < this.list.values.length; i++) {
         chosen[this.list.values[i]] = true;
      }
      return chosen;
   }

   /**
    * Panels 19 (inventory, with counts) and 32 (shop, with prices). Mode 0 lists equipment, other
    * modes items. A new list takes the focus back that confirming an entry took.
    */
   public void setList(boolean scrollable, short[] ids, short[] counts, int mode, boolean showCounts) {
      String[] labels = new String[ids.length];
      for (int i = 0; i < ids.length; i++) {
         Goods goods = mode == 0 ? Equipment.list[ids[i]] : Item.list[ids[i]];
         labels[i] = goods.name + (showCounts ? " x" + counts[i] : "  " + goods.price);
      }
      this.list.labels = labels;
      this.focused = true;
      this.setMoreBelow(scrollable);
   }

   // Panels 2 and 4: a hero card.
   public void showHero(Hero hero) {
      int[] s = hero.stats;
      this.widgets[0].labels = new String[]{hero.name + "  Lv." + hero.level,
         "\u751f\u547d " + s[5] + "/" + hero.maxStats[5] + "  \u7cbe\u529b " + hero.energy + "/" + hero.maxStats[4],
         "\u653b" + s[0] + " \u9632" + s[1] + " \u7075" + s[2] + " \u654f" + s[3]};
   }

   // Panel 6: what the hero wears in each slot.
   public void showEquipment(Hero hero) {
      String[] labels = new String[hero.equipped.length];
      for (int i = 0; i < labels.length; i++) {
         labels[i] = SLOTS[i] + " " + (hero.equipped[i] < 0 ? NONE : Equipment.list[hero.equipped[i]].name);
      }
      this.widgets[0].labels = labels;
   }

   /**
    * Panel 8: row 0 takes the piece off, the rows after it are the party's equipment for the slot
    * that this hero may wear. The slot comes raw from panel 12's cursor, so it is wrapped here.
    */
   public void showCandidates(int slot, short[] equipmentIds, Hero hero) {
      slot = Tools.wrap(slot, 0, hero.equipped.length - 1);
      short[] found = new short[equipmentIds.length];
      int count = 0;
      for (int i = 0; i < equipmentIds.length; i++) {
         Equipment piece = Equipment.list[equipmentIds[i]];
         if (piece.slot == slot && (piece.gender == 2 || piece.gender == hero.gender)
            && (piece.owner == 4 || piece.owner == hero.id) && piece.level <= hero.level) {
            found[count++] = equipmentIds[i];
         }
      }
      this.entries = new short[count];
      String[] labels = new String[count + 1];
      labels[0] = "\u5378\u4e0b";
      for (int i = 0; i < count; i++) {
         this.entries[i] = found[i];
         labels[i + 1] = Equipment.list[found[i]].name;
      }
      this.list.labels = labels;
   }

   // Panel 14: the hero's stats now and with candidate row `row` of panel 8 (0 = taken off).
   public void showComparison(Hero hero, int slot, short[] entries, int row) {
      int worn = hero.equipped[Tools.wrap(slot, 0, hero.equipped.length - 1)];
      int chosen = row > 0 && row <= entries.length ? entries[row - 1] : -1;
      // Four lines fit beside the list: the stats the two pieces change come first, so a charm
      // that brings only hp still shows its change, then the others in order.
      String[] labels = new String[4];
      int line = 0;
      for (int pass = 0; pass < 2; pass++) {
         for (int k = 0; k < STATS.length && line < labels.length; k++) {
            if ((bonus(worn, k) != bonus(chosen, k)) == (pass == 0)) {
               int now = hero.maxStats[k];
               labels[line++] = STATS[k] + " " + now + " -> " + (now - bonus(worn, k) + bonus(chosen, k));
            }
         }
      }
      this.widgets[1].labels = labels;
   }

   // Panel 40: the bonuses of the worn piece (or none) against the new one.
   public void compare(Equipment worn, Equipment candidate) {
      String[] labels = new String[STATS.length + 2];
      labels[0] = "\u5f53\u524d " + (worn == null ? NONE : worn.name);
      labels[1] = "\u66f4\u6362 " + candidate.name;
      for (int k = 0; k < STATS.length; k++) {
         labels[k + 2] = STATS[k] + " " + (worn == null ? 0 : worn.bonus[k]) + " -> " + candidate.bonus[k];
      }
      this.widgets[1].labels = labels;
   }

   private static int bonus(int equipmentId, int stat) {
      return equipmentId < 0 ? 0 : Equipment.list[equipmentId].bonus[stat];
   }

   // Panel 21: the goods, how many, and what they cost or bring.
   public void showQuantity(Goods goods, int quantity, boolean selling) {
      int price = selling ? goods.sellPrice : goods.price;
      this.widgets[1].labels = new String[]{goods.name, "\u6570\u91cf " + quantity,
         (selling ? "\u552e\u4ef7 " : "\u5355\u4ef7 ") + price, "\u603b\u8ba1 " + quantity * price};
   }

   // Panel 22: one grid cell per skill the hero knows.
   public void setSkills(int[] skillIds) {
      String[] labels = new String[skillIds.length];
      for (int i = 0; i < labels.length; i++) {
         labels[i] = Skill.list[skillIds[i]].name;
      }
      this.widgets[0].labels = labels;
      // Keys 1 and 3 (another hero) refill only the grid, so the cost line must follow it here.
      this.showSkill(skillIds, 1);
   }

   // Panel 22: cost and power of the skill under the grid cursor, wrapped as the grid marks it (a
   // cursor kept from a hero with more skills).
   public void showSkill(int[] skillIds, int mode) {
      int at = skillIds.length > 0 ? Tools.wrap(this.cursor[0], 0, skillIds.length - 1) : -1;
      this.widgets[1].labels = new String[]{at < 0 ? ""
         : "\u6d88\u8017 " + Skill.list[skillIds[at]].cost + "  \u5a01\u529b " + Skill.list[skillIds[at]].power};
   }

   // Panel 15: the chapters reached so far by name, the others hidden.
   public void showChapters(int progress, String[] titles, String lockedTitle) {
      String[] labels = new String[titles.length];
      for (int i = 0; i < labels.length; i++) {
         labels[i] = i <= progress ? titles[i] : lockedTitle;
      }
      this.widgets[2].labels = labels;
   }

   // Panel 17: a chapter's story, or the locked text when none is chosen or it is not reached.
   public void showStory(int progress, int chapter, String[] titles, String[] texts, String lockedTitle, String lockedText) {
      boolean open = chapter >= 0 && chapter <= progress && chapter < titles.length;
      this.showText(open ? titles[chapter] : lockedTitle, open ? texts[chapter] : lockedText);
   }

   public void showText(String title, String text) {
      this.widgets[1].labels = new String[]{title};
      this.widgets[2].text = text;
      this.widgets[2].lines = null;
   }

   // Panel 18: one quest per page.
   public void showQuest(int page, String title, byte state) {
      this.widgets[1].labels = new String[]{"\u4efb\u52a1 " + page, title, state == 2 ? "\u5df2\u5b8c\u6210" : "\u8fdb\u884c\u4e2d"};
   }

   // Panel 23.
   public void showMoney(int money) {
      this.widgets[0].labels = new String[]{"\u91d1\u94b1 " + money};
   }

   // Panel 34: a paid offer of a piece of equipment.
   public void showOffer(String title, String text, Goods goods) {
      this.widgets[1].labels = new String[]{title, goods.name};
      this.widgets[2].text = text;
      this.widgets[2].lines = null;
   }

   /**
    * Panel 41: each member's hp and energy before and after; the key hint shows once the
    * countdown lets a key close the screen.
    */
   public void showRecovery(int countdown, int memberCount, Hero[] members) {
      String[] labels = new String[memberCount];
      for (int i = 0; i < memberCount; i++) {
         Hero hero = members[i];
         labels[i] = hero.name + " \u751f\u547d " + hero.lastHp + "->" + hero.stats[5] + " \u7cbe\u529b "
            + hero.lastEnergy + "->" + hero.energy;
      }
      this.widgets[1].labels = labels;
      this.widgets[2].active = countdown <= 0;
   }
}
