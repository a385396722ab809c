/*
 * From the title, confirms the menu, moves up to its last row and confirms, then waits until
 * MainMidlet.instance has been cleared.
 */
import org.junit.Test;

/**
 * Exit from the title ends the program.
 */
public class ExitTest {
   @Test
   public void exitEndsTheGame() throws Throwable {
      Play.play(ExitTest.class);
   }

   public static void play() throws Exception {
      Play.toTitle();
      Play.press(Play.CONFIRM);
      Play.press(Play.UP);
      Play.press(Play.CONFIRM);
      Play.until("the MIDlet is destroyed", new Play.Condition() {
         public boolean holds() {
            return MainMidlet.instance == null;
         }
      });
   }
}
