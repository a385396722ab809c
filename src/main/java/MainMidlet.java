import javax.microedition.midlet.MIDlet;

/**
 * The class the emulator loads. It builds the one GameController and runs it on its own thread;
 * GameController calls destroyApp when its loop ends.
 */
public class MainMidlet extends MIDlet {
   public static MainMidlet instance;
   private GameController controller;

   public MainMidlet() {
      instance = this;
   }

   public void startApp() {
      // startApp runs again after a pause; the game is built only once.
      if (this.controller == null) {
         this.controller = new GameController(this);
         new Thread(this.controller).start();
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
