import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the headless emulator, in the test's JVM, and plays it through the
 * screen's key events as a player does. The emulator loads the game through its own class loader,
 * which lets the game find its resources as on a phone; play runs a test's steps inside that
 * loader, so they see the running game's classes.
 */
public class Play {
   public static final int CONFIRM = Canvas.KEY_NUM5;
   public static final int BACK = GameScreen.SOFT_RIGHT;
   public static final int UP = Canvas.KEY_NUM2;
   public static final int DOWN = Canvas.KEY_NUM8;
   public static final int LEFT = Canvas.KEY_NUM4;
   public static final int RIGHT = Canvas.KEY_NUM6;
   public static final int KEY_0 = Canvas.KEY_NUM0;

   /**
    * Starts the game and runs the test class's static method play() beside it.
    */
   public static void play(Class test) throws Throwable {
      Headless.main(new String[]{"--resizableDevice", "240", "320", "MainMidlet"});
      until("the MIDlet starts", new Condition() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() instanceof MIDlet
               && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet");
         }
      });
      Class steps = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(test.getName());
      try {
         steps.getMethod("play", new Class[0]).invoke(null, new Object[0]);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }

   public static void start() {
      until("the game starts", new Condition() {
         public boolean holds() {
            return GameController.instance != null;
         }
      });
   }

   /**
    * Presses and releases a key; the game sees it in its next frame.
    */
   public static void press(int code) {
      GameController.instance.screen.keyPressed(code);
      sleep(100);
      GameController.instance.screen.keyReleased(code);
      sleep(100);
   }

   public static void press(int code, int times) {
      for (int i = 0; i < times; i++) {
         press(code);
      }
   }

   /**
    * Holds a key down for the given time, as walking needs.
    */
   public static void hold(int code, int millis) {
      GameController.instance.screen.keyPressed(code);
      sleep(millis);
      GameController.instance.screen.keyReleased(code);
      sleep(100);
   }

   /**
    * Waits until GameController.currentState is the given state.
    */
   public static void untilState(final int state) {
      until("state " + state, new Condition() {
         public boolean holds() {
            return GameController.currentState == state;
         }
      });
   }

   /**
    * Starts the game, answers the music prompt with music off and waits for the title's
    * press-any-key page.
    */
   public static void toTitle() {
      start();
      untilState(14);
      press(BACK);
      untilState(13);
   }

   /**
    * Starts the game and a new game, and waits for the map.
    */
   public static void newGame() {
      toTitle();
      fromTitle(0);
   }

   /**
    * From the title's press-any-key page: opens the menu and picks the row, then waits for the
    * map.
    */
   public static void fromTitle(int row) {
      press(CONFIRM);
      fromMenu(row);
   }

   /**
    * Picks a row of the title menu, whose cursor starts on the first row, and waits for the map.
    */
   public static void fromMenu(int row) {
      press(DOWN, row);
      press(CONFIRM);
      untilState(3);
   }

   /**
    * Walks the given number of tiles; a step takes four frames.
    */
   public static void walk(int code, int tiles) {
      for (int i = 0; i < tiles; i++) {
         press(code);
         sleep(250);
      }
   }

   /**
    * Presses the key again and again until the game is in the given state, as a player who
    * only confirms through a battle does.
    */
   public static void pressUntil(int code, int state) {
      for (int i = 0; i < 200 && GameController.currentState != state; i++) {
         press(code);
      }
      untilState(state);
   }

   public static void until(String what, Condition condition) {
      long end = System.currentTimeMillis() + 20000L;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         sleep(20);
      }
   }

   /**
    * The colour of one pixel of the screen's off-screen buffer.
    */
   public static int pixel(int x, int y) throws Exception {
      Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
      field.setAccessible(true);
      int[] rgb = new int[1];
      ((Image) field.get(GameController.instance.screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * A static field of GameController that it keeps private, such as the title page.
    */
   public static Object field(String name) throws Exception {
      Field field = GameController.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   /**
    * A panel of the menus' scene, which GameController keeps private.
    */
   public static Panel panel(int index) throws Exception {
      Field field = GameController.class.getDeclaredField("sceneView");
      field.setAccessible(true);
      return ((UiScene) field.get(GameController.instance)).panels[index];
   }

   /**
    * Whether the menu shows the notice (menu state 11) with GameController's messages[index].
    */
   public static boolean notice(int index) throws Exception {
      return GameController.instance.menuState == 11
         && ((String[]) field("messages"))[index].equals(panel(16).widgets[1].text);
   }

   /**
    * From the start, talks to the girl, whose script makes Lin Ziyue (hero 1) a member.
    */
   public static void joinLin() {
      walk(UP, 4);
      press(RIGHT);
      press(CONFIRM);
      pressUntil(CONFIRM, 3);
   }

   /**
    * Waits until the party menu is in the given menu state: a loaded machine may take longer
    * than a press for a frame.
    */
   public static void untilMenu(final int state) {
      until("menu " + state, new Condition() {
         public boolean holds() {
            return GameController.instance.menuState == state;
         }
      });
   }

   /**
    * In a goods list of the party menu (cursor on the first row): picks row, its first option
    * (equip, use or learn), moves the target frame down `member` fighters and confirms.
    */
   public static void useOn(int row, int member) {
      press(DOWN, row);
      press(CONFIRM, 2);
      press(DOWN, member);
      press(CONFIRM);
   }

   /**
    * In a goods list of the party menu (cursor on the first row): sells `count` of row and waits
    * for the sale's dialog.
    */
   public static void sell(int row, int count) {
      press(DOWN, row);
      press(CONFIRM);
      press(DOWN);
      press(CONFIRM);
      press(DOWN, count);
      press(CONFIRM);
      untilState(17);
   }

   /**
    * An object made without its constructor, for rule tests of classes whose constructors need
    * the emulator's display.
    */
   public static Object allocate(Class type) throws Exception {
      Class unsafeClass = Class.forName("sun.misc.Unsafe");
      Field field = unsafeClass.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      return unsafeClass.getMethod("allocateInstance", new Class[]{Class.class}).invoke(field.get(null), new Object[]{type});
   }

   public static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   public interface Condition {
      boolean holds();
   }
}
