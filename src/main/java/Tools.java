import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared helpers: numbers, text layout, record checksums, music and the paid-extra check.
 */
public class Tools {
   public static int currentMusic = -1;
   // 1 = not bought, 2 = bought; battles multiply their exp and money by these.
   public static byte expBonus = 1;
   public static byte moneyBonus = 1;
   public static boolean musicEnabled = true;
   private static Random random = new Random();
   private static Player player;
   private static int playingMusic = -1;

   public static void setup() {
      random = new Random(System.currentTimeMillis());
   }

   public static void init() {
      currentMusic = -1;
      playingMusic = -1;
   }

   public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
      System.arraycopy(src, srcPos, dst, dstPos, length);
   }

   /**
    * A 32-bit rolling sum of the bytes, kept in 0..0xffffffff so it matches the stored int read
    * back unsigned.
    */
   public static long checksum(byte[] data, int offset, int length) {
      long sum = 0L;
      for (int i = offset; i < offset + length; i++) {
         sum = (sum * 31L + (data[i] & 255)) & 0xffffffffL;
      }
      return sum;
   }

   public static int clamp(int value, int min, int max) {
      if (value < min) {
         return min;
      }
      return value > max ? max : value;
   }

   /**
    * Inclusive bounds: going past either end continues at the other.
    */
   public static int wrap(int value, int min, int max) {
      int count = max - min + 1;
      return min + ((value - min) % count + count) % count;
   }

   /**
    * A short count, then that many shorts: the arrays of the map and script files.
    */
   public static short[] readShorts(DataInputStream in) throws IOException {
      short[] values = new short[in.readShort()];
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readShort();
      }
      return values;
   }

   public static boolean contains(int value, short[] values) {
      for (int i = 0; values != null && i < values.length; i++) {
         if (values[i] == value) {
            return true;
         }
      }
      return false;
   }

   public static void freeMemory() {
      System.gc();
   }

   /**
    * Plays the looping track "/music" + id + ".mid" when music is on. The track asked for is
    * always recorded, so switching music on later resumes it; asking again for the track that
    * plays does not restart it.
    */
   public static void playMusic(int id) {
      currentMusic = id;
      if (!musicEnabled || (playingMusic == id && player != null)) {
         return;
      }
      stopMusic();
      try {
         InputStream in = "".getClass().getResourceAsStream("/music" + id + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         player.setLoopCount(-1);
         player.start();
         playingMusic = id;
      } catch (Exception e) {
         // A phone without a MIDI player stays silent.
         player = null;
         playingMusic = -1;
      }
   }

   public static void stopMusic() {
      if (player != null) {
         try {
            player.close();
         } catch (Exception e) {
         }
         player = null;
      }
      playingMusic = -1;
   }

   /**
    * The paid-extra check: asks the billing service and answers whether the purchase was paid.
    */
   public static boolean purchase(int id) {
      return Billing.charge(id);
   }

   /**
    * min and max are both inclusive.
    */
   public static int random(int min, int max) {
      return min + Math.abs(random.nextInt() % (max - min + 1));
   }

   public static int toInt(byte b0, byte b1, byte b2, byte b3) {
      return b0 << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | (b3 & 255);
   }

   /**
    * Breaks the text into lines no wider than width pixels in the game's font, and at each '\n'.
    * Chinese text has no spaces, so lines break between any two characters.
    */
   public static String[] wrapText(String text, int width) {
      Font font = GameScreen.font;
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\n') {
            lines.addElement(line.toString());
            line.setLength(0);
            continue;
         }
         if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
            lines.addElement(line.toString());
            line.setLength(0);
         }
         line.append(c);
      }
      if (line.length() > 0 || lines.size() == 0) {
         lines.addElement(line.toString());
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
