import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A hero's skill grid with the description of the skill under the cursor, keys 1 and 3
 * to change hero, and the two upgrade texts of the chosen skill.
 */
public class SkillsTest {
   @Test
   public void gridHeroesAndUpgradeTexts() throws Throwable {
      Play.play(SkillsTest.class);
   }

   private static void grid(int heroId) throws Exception {
      int[] skills = Hero.list[heroId].skillIds;
      Widget[] w = Play.panel(22).widgets;
      assertSame(Hero.list[heroId], GameController.instance.activeHeroes[0]);
      assertEquals(skills.length, w[0].labels.length);
      assertEquals(Skill.list[skills[0]].name, w[0].labels[0]);
      // the line under the grid: cost and power of the marked skill
      Skill at = Skill.list[skills[Play.panel(22).cursor[0] % skills.length]];
      assertEquals("\u6d88\u8017 " + at.cost + "  \u5a01\u529b " + at.power, w[1].labels[0]);
   }

   public static void play() throws Exception {
      Play.newGame();
      GameController game = GameController.instance;
      Play.press(Play.BACK);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      Play.press(Play.UP);
      Play.press(Play.CONFIRM);
      assertEquals(8, game.menuState);
      grid(3);
      Play.press(Play.RIGHT);
      Skill skill = Skill.list[24];
      assertSame(skill, game.selectedSkill);
      assertEquals(skill.description, Play.panel(9).widgets[1].text);
      grid(3);
      Play.press(Play.CONFIRM);
      assertEquals(24, game.menuState);
      // the option cursor comes from the hero menu's fourth row: the power text
      Play.press(Play.CONFIRM);
      assertEquals(26, game.menuState);
      assertEquals(skill.powerText, Play.panel(17).widgets[2].text);
      Play.press(Play.BACK);
      Play.press(Play.DOWN);
      Play.press(Play.CONFIRM);
      assertEquals(25, game.menuState);
      assertEquals(skill.conditionText, Play.panel(17).widgets[2].text);
      Play.press(Play.BACK, 2);
      assertEquals(8, game.menuState);
      Play.press(Canvas.KEY_NUM3);
      grid(2);
      // the kept cursor (1) wraps into hero 2's one skill: its description and upgrade text
      skill = Skill.list[Hero.list[2].skillIds[0]];
      assertSame(skill, game.selectedSkill);
      assertEquals(skill.description, Play.panel(9).widgets[1].text);
      Play.press(Play.CONFIRM, 2);
      // the option cursor stayed on the second row: the condition text
      assertEquals(skill.conditionText, Play.panel(17).widgets[2].text);
      Play.press(Play.BACK, 2);
      Play.press(Canvas.KEY_NUM1);
      grid(3);
      Play.press(Play.BACK);
      assertEquals(4, game.menuState);
   }
}
