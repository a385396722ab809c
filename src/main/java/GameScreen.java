import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas. Key events arrive on the UI thread and are handed to the game thread
 * once a frame, so every test during one frame sees the same keys.
 */
public class GameScreen extends GameCanvas {
   // Key masks: the direction keys and keys 1 and 3 in clockwise keypad order, then confirm,
   // back, key 0, and one for any other key, which only isAnyKeyPressed sees.
   public static final int MASK_UP = 1;
   public static final int MASK_KEY_3 = 2;
   public static final int MASK_RIGHT = 4;
   public static final int MASK_DOWN = 16;
   public static final int MASK_LEFT = 64;
   public static final int MASK_KEY_1 = 128;
   public static final int MASK_CONFIRM = 256;
   public static final int MASK_BACK = 512;
   public static final int MASK_KEY_0 = 4096;
   public static final int MASK_OTHER = 8192;
   /**
    * Soft keys differ between phones; these are the codes of the emulator's default device.
    */
   public static final int SOFT_LEFT = -6;
   public static final int SOFT_RIGHT = -7;
   /**
    * A held key repeats every few frames, after a longer first wait.
    */
   private static final int REPEAT_DELAY = 4;
   private static final int REPEAT_RATE = 2;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static int keyCode;
   // Written on the UI thread, read by beginFrame on the game thread.
   private static int caughtKeys;
   private static int caughtCode;
   private static int heldKeys;
   private static int pressedKeys;
   private static int repeatedKeys;
   private static int heldFrames;
   public Graphics graphics;

   public GameScreen(MIDlet midlet) {
      super(false);
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      Display.getDisplay(midlet).setCurrent(this);
   }

   /**
    * Latches the presses caught since the last frame.
    */
   public static void beginFrame() {
      synchronized (GameScreen.class) {
         pressedKeys = caughtKeys;
         keyCode = caughtCode;
         caughtKeys = 0;
         caughtCode = 0;
      }
      if (pressedKeys != 0 || heldKeys == 0) {
         heldFrames = 0;
      } else {
         heldFrames++;
      }
      repeatedKeys = pressedKeys;
      if (heldFrames >= REPEAT_DELAY && (heldFrames - REPEAT_DELAY) % REPEAT_RATE == 0) {
         repeatedKeys |= heldKeys;
      }
   }

   public static void endFrame() {
      pressedKeys = 0;
      repeatedKeys = 0;
      keyCode = 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   public static boolean isKeyRepeated(int mask) {
      return (repeatedKeys & mask) != 0;
   }

   /**
    * True while a key of the mask is held down; walking on the map follows it.
    */
   public static boolean isKeyHeld(int mask) {
      return ((heldKeys | pressedKeys) & mask) != 0;
   }

   public static boolean isConfirmPressed() {
      return isKeyPressed(MASK_CONFIRM);
   }

   public static boolean isBackPressed() {
      return isKeyPressed(MASK_BACK);
   }

   public static boolean isAnyKeyPressed() {
      return pressedKeys != 0;
   }

   public void flush() {
      this.flushGraphics();
   }

   /**
    * Ends a frame of a loop that runs inside one of GameController's frames (a battle, a scene's
    * init): shows it and waits out the rest of the 80 ms that began at start.
    */
   public void finishFrame(long start) {
      endFrame();
      this.flush();
      try {
         Thread.sleep(Math.max(1L, 80L - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
   }

   /**
    * Turns a key code into its mask: the keypad digits and the game actions of the arrows.
    */
   private int maskOf(int code) {
      switch (code) {
         case KEY_NUM0:
            return MASK_KEY_0;
         case KEY_NUM1:
            return MASK_KEY_1;
         case KEY_NUM2:
            return MASK_UP;
         case KEY_NUM3:
            return MASK_KEY_3;
         case KEY_NUM4:
            return MASK_LEFT;
         case KEY_NUM5:
         case SOFT_LEFT:
            return MASK_CONFIRM;
         case KEY_NUM6:
            return MASK_RIGHT;
         case KEY_NUM8:
            return MASK_DOWN;
         case SOFT_RIGHT:
            return MASK_BACK;
      }
      int action = 0;
      try {
         action = this.getGameAction(code);
      } catch (IllegalArgumentException e) {
         return MASK_OTHER;
      }
      switch (action) {
         case UP:
            return MASK_UP;
         case DOWN:
            return MASK_DOWN;
         case LEFT:
            return MASK_LEFT;
         case RIGHT:
            return MASK_RIGHT;
         case FIRE:
            return MASK_CONFIRM;
      }
      return MASK_OTHER;
   }

   public void keyPressed(int code) {
      int mask = this.maskOf(code);
      synchronized (GameScreen.class) {
         caughtKeys |= mask;
         heldKeys |= mask;
         // Panels read the code as up or down, so the arrows and 2/8 are passed as their masks.
         caughtCode = mask;
      }
   }

   public void keyReleased(int code) {
      synchronized (GameScreen.class) {
         heldKeys &= ~this.maskOf(code);
      }
   }
}
