import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One drawn element of a panel. All kinds share the same fields; the kind decides which of them
 * paint uses. The kinds are numbered as tools/gen_ui.py writes them.
 */
public class Widget {
   // A rectangle filled with color and framed with shadowColor (-1 skips either).
   private static final int BOX = 0;
   // labels one under the other; a label wider than the box is wrapped.
   private static final int LABELS = 1;
   // labels as rows (or a grid of columns) with the panel cursor marked; no labels = a bare cursor.
   public static final int LIST = 2;
   // text wrapped into lines, the panel cursor being the first line shown.
   private static final int TEXT = 3;
   // the one label chosen by values[0], or by the panel cursor when there are no values.
   private static final int PICK = 4;
   // a bar filled to frame / duration.
   private static final int BAR = 5;
   // black stripes growing with frame, a fade that needs no per-pixel alpha.
   private static final int FADE = 6;
   // lines moving up one pixel per frame (credits).
   private static final int SCROLL = 7;
   // the PNG named by text, loaded with the scene and freed by unloadImages.
   public static final int PICTURE = 8;
   private static final int HIGHLIGHT = 0xf0d000;

   public boolean active;
   public int clipHeight;
   public int clipWidth;
   public int clipX;
   public int clipY;
   public int color;
   public int columns;
   public int height;
   public String[] labels;
   public int lineGap;
   public String[] lines;
   public int margin;
   public int posX;
   public int posY;
   public int rows;
   public int shadowColor;
   public String text;
   public int[] values;
   public int width;
   public int kind;
   public Image image;
   // Shown only in frames firstFrame..lastFrame; a negative lastFrame shows it always.
   private int firstFrame;
   private int lastFrame = -1;

   /**
    * Reads the record gen_ui.py writes; a negative kind is an unused slot, which keeps the
    * widget indexes GameController relies on without storing a whole record.
    */
   public void read(DataInputStream in) throws IOException {
      this.kind = in.readByte();
      if (this.kind < 0) {
         return;
      }
      this.posX = in.readShort();
      this.posY = in.readShort();
      this.width = in.readShort();
      this.height = in.readShort();
      this.clipX = in.readShort();
      this.clipY = in.readShort();
      this.clipWidth = in.readShort();
      this.clipHeight = in.readShort();
      this.color = in.readInt();
      this.shadowColor = in.readInt();
      this.rows = in.readByte();
      this.columns = in.readByte();
      this.margin = in.readByte();
      this.lineGap = in.readByte();
      int count = in.readShort();
      if (count >= 0) {
         this.labels = new String[count];
         for (int i = 0; i < count; i++) {
            this.labels[i] = in.readUTF();
         }
      }
      count = in.readShort();
      if (count >= 0) {
         this.values = new int[count];
         for (int i = 0; i < count; i++) {
            this.values[i] = in.readInt();
         }
      }
      this.text = in.readUTF();
      this.active = in.readBoolean();
      this.firstFrame = in.readShort();
      this.lastFrame = in.readShort();
   }

   /**
    * Rows of a list: its labels, or for a bare cursor the rows it spans.
    */
   public int count() {
      return this.labels != null ? this.labels.length : this.rows;
   }

   public void paint(Graphics g, int frame, Panel panel) {
      if (!this.active || this.lastFrame >= 0 && (frame < this.firstFrame || frame > this.lastFrame)) {
         return;
      }
      if (this.clipWidth > 0) {
         g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      } else {
         g.setClip(0, 0, 240, 320);
      }
      Font font = GameScreen.font;
      int pitch = font.getHeight() + this.lineGap;
      int x = this.posX + this.margin;
      int y = this.posY + this.margin;
      int inner = this.width - 2 * this.margin;
      int at = panel.cursor[0];
      switch (this.kind) {
         case BOX:
            if (this.color >= 0) {
               g.setColor(this.color);
               g.fillRect(this.posX, this.posY, this.width, this.height);
            }
            this.frame(g, this.shadowColor);
            break;
         case LABELS:
            for (int i = 0; i < this.labels.length; i++) {
               String[] parts = font.stringWidth(this.labels[i]) > inner ? Tools.wrapText(this.labels[i], inner)
                  : new String[]{this.labels[i]};
               for (int k = 0; k < parts.length; k++, y += pitch) {
                  this.write(g, parts[k], x, y, this.color);
               }
            }
            break;
         case PICK:
            if (this.labels.length > 0) {
               this.write(g, this.labels[Tools.wrap(this.values != null ? this.values[0] : at, 0, this.labels.length - 1)], x, y, this.color);
            }
            break;
         case TEXT:
            if (this.lines == null && this.text != null) {
               this.lines = Tools.wrapText(this.text, inner);
            }
            for (int i = Math.max(at, 0); this.lines != null && i < this.lines.length
               && y + pitch <= this.posY + this.height - this.margin + this.lineGap; i++, y += pitch) {
               this.write(g, this.lines[i], x, y, this.color);
            }
            break;
         case SCROLL:
            g.setClip(this.posX, this.posY, this.width, this.height);
            y = this.posY + this.height - frame;
            for (int i = 0; this.lines != null && i < this.lines.length; i++, y += pitch) {
               this.write(g, this.lines[i], x, y, this.color);
            }
            break;
         case PICTURE:
            if (this.image != null) {
               g.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case BAR:
            g.setColor(this.color);
            g.fillRect(this.posX, this.posY, this.width * Math.min(frame, panel.duration) / panel.duration, this.height);
            this.frame(g, this.shadowColor);
            break;
         case FADE:
            g.setColor(this.color);
            int stripe = Tools.clamp(8 * frame / panel.duration, 0, 8);
            for (int top = this.posY; top < this.posY + this.height; top += 8) {
               g.fillRect(this.posX, top, this.width, stripe);
            }
            break;
         case LIST:
            this.frame(g, this.shadowColor);
            // GameController reads some list cursors modulo the row count, so they are shown so.
            at = this.count() > 0 ? Tools.wrap(at, 0, this.count() - 1) : at;
            int columns = Math.max(this.columns, 1);
            int cell = inner / columns;
            int shown = this.rows > 0 ? this.rows : 99;
            int first = Math.max(0, at / columns - shown + 1) * columns;
            for (int i = first; i < this.count() && i < first + shown * columns; i++) {
               int cx = x + i % columns * cell;
               int cy = y + (i - first) / columns * pitch;
               boolean marked = this.labels == null ? (this.values != null ? contains(this.values, i) : i == at)
                  : panel.enabled && i == at;
               int ink = this.color;
               g.setColor(HIGHLIGHT);
               if (marked && this.labels != null && panel.focused) {
                  g.fillRect(cx, cy, cell, pitch);
                  ink = 0;
               } else if (marked) {
                  g.drawRect(cx, cy, cell - 1, pitch - 1);
               }
               if (this.labels != null) {
                  this.write(g, this.labels[i], cx + 2, cy, ink);
               }
            }
            break;
      }
   }

   private void frame(Graphics g, int rgb) {
      if (rgb >= 0) {
         g.setColor(rgb);
         g.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
      }
   }

   /**
    * Text at its row's top, half the line gap down, over a one-pixel shadow when there is one.
    */
   private void write(Graphics g, String s, int x, int y, int rgb) {
      y += this.lineGap / 2;
      if (this.shadowColor >= 0 && this.kind != LIST) {
         g.setColor(this.shadowColor);
         g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(rgb);
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
   }

   private static boolean contains(int[] values, int value) {
      for (int i = 0; i < values.length; i++) {
         if (values[i] == value) {
            return true;
         }
      }
      return false;
   }
}
