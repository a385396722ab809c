import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The elder's quest opens the first chapter, the guard's won sparring the next two; the
 * story tab hides the chapters not reached, replays chapter 1's picture, shows its text, gives its
 * reward once; chapter 3's reward meets the special offer (purchase 16): refused, then paid.
 */
public class StoryTest {
   @Test
   public void chapters() throws Throwable {
      Play.play(StoryTest.class);
   }

   // talks to the NPC the player faces after the walk and plays the script to its end
   private static void talk(int code, int tiles, int side) {
      Play.walk(code, tiles);
      Play.press(side);
      Play.press(Play.CONFIRM);
      Play.pressUntil(Play.CONFIRM, 3);
   }

   private static String notice() throws Exception {
      return Play.panel(16).widgets[1].text;
   }

   public static void play() throws Exception {
      Play.newGame();
      GameController game = GameController.instance;
      Party party = Party.current;
      int[] rewards = (int[]) Play.field("storyRewardIds");
      String[] messages = (String[]) Play.field("messages");
      talk(Play.UP, 2, Play.LEFT);
      talk(Play.UP, 2, Play.RIGHT);
      talk(Play.DOWN, 2, Play.LEFT);
      assertEquals(1, game.storyProgress);
      // the guard's sparring, won by attacking, opens chapters 0-2
      talk(Play.UP, 6, Play.RIGHT);
      assertEquals(3, game.storyProgress);
      Play.press(Play.BACK);
      Play.press(Play.LEFT);
      Play.untilMenu(10);
      String[] titles = Play.panel(15).widgets[2].labels;
      assertEquals(((String[][]) Play.field("storyTexts"))[0][1], titles[1]);
      assertEquals(((String[]) Play.field("storyLocked"))[0], titles[4]);
      Play.press(Play.CONFIRM, 2);
      Play.untilState(6);
      Play.untilState(8);
      Play.untilMenu(12);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.untilMenu(13);
      assertEquals(((String[][]) Play.field("storyTexts"))[2][0], Play.panel(17).widgets[2].text);
      Play.press(Play.CONFIRM);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.untilMenu(11);
      assertEquals(-1, rewards[0]);
      assertEquals(2, party.count(162, 0));
      Play.press(Play.CONFIRM);
      Play.untilMenu(12);
      Play.press(Play.CONFIRM);
      Play.untilMenu(11);
      assertEquals(messages[3], notice());
      assertEquals(2, party.count(162, 0));
      Play.press(Play.CONFIRM);
      Play.press(Play.BACK);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM);
      Play.press(Play.DOWN, 2);
      Play.press(Play.CONFIRM);
      Play.untilMenu(15);
      assertEquals(messages[2], notice());
      Play.press(Play.CONFIRM);
      Play.untilMenu(12);
      assertEquals(0, party.count(164, 0));
      Play.press(Play.CONFIRM);
      Play.untilMenu(15);
      Billing.setPaid(true);
      try {
         Play.press(Play.CONFIRM);
         Play.untilMenu(11);
      } finally {
         Billing.setPaid(false);
      }
      assertEquals(1, party.count(164, 0));
      assertEquals(-1, rewards[2]);
   }
}
