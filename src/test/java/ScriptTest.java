/*
 * Tests the script engine on a GameController made without its constructor, with only the dialog
 * panel that scripts write to built by hand. run serialises the given rows in the layout
 * Script.load reads, starts script 0 and updates once. Each test then checks Script.vars, the
 * scene state and the game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the script engine. GameController is made without its constructor (which needs the
 * emulator's display): the events used here touch only statics and the dialog widget.
 */
public class ScriptTest {
   /**
    * Shared with the dialog widget, so a test can read the text a script put there.
    */
   private String[] labels = new String[1];

   @Before
   public void setUp() throws Exception {
      GameController.instance = (GameController) Play.allocate(GameController.class);
      // Event 39/40's dialog goes to sceneView.panels[27].widgets[1].
      UiScene scene = (UiScene) Play.allocate(UiScene.class);
      // 28 slots, so index 27 exists; the rest stay null.
      scene.panels = new Panel[28];
      scene.panels[27] = (Panel) Play.allocate(Panel.class);
      scene.panels[27].widgets = new Widget[2];
      scene.panels[27].widgets[1] = (Widget) Play.allocate(Widget.class);
      scene.panels[27].widgets[1].labels = this.labels;
      Field view = GameController.class.getDeclaredField("sceneView");
      view.setAccessible(true);
      view.set(GameController.instance, scene);
      // These statics outlive a test, so each test starts with music off, scene state 0, game
      // state 9 and a reset engine.
      Tools.musicEnabled = false;
      GameController.sceneState = 0;
      GameController.currentState = 9;
      Script.reset();
   }

   /** Loads one script of {opcode, args...} rows through the r.bin reader and starts it. */
   private void run(int[][] commands) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(commands.length);
      // Each row becomes a byte opcode, a short argument count and the arguments, so {22, 2, 1} is
      // written as 22, 2, 2, 1.
      for (int c = 0; c < commands.length; c++) {
         out.writeByte(commands[c][0]);
         out.writeShort(commands[c].length - 1);
         for (int k = 1; k < commands[c].length; k++) {
            out.writeShort(commands[c][k]);
         }
      }
      Script.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      Script.start(0);
      Script.update();
   }

   @Test
   public void jumpSkipsToItsTargetAndTheEndReturnsToTheMap() throws Exception {
      // Row 0 jumps to row 3, skipping rows 1 and 2, so vars[1] stays 0, vars[2] becomes 1, and
      // running off the end sets state 3.
      this.run(new int[][]{{17, 3}, {22, 1, 1}, {16}, {22, 2, 1}});
      assertEquals(0, Script.vars[1]);
      assertEquals(1, Script.vars[2]);
      assertEquals(3, GameController.currentState);
   }

   @Test
   public void aWaitHoldsTheScriptUntilTheSceneStateIsBackToZero() throws Exception {
      // Row 0 leaves scene state at 6 and holds the script, so the set of vars[0] runs only after
      // the test clears the scene state and updates again.
      this.run(new int[][]{{1, 5}, {22, 0, 1}});
      assertEquals(6, GameController.sceneState);
      assertEquals(0, Script.vars[0]);
      assertEquals(9, GameController.currentState);
      GameController.sceneState = 0;
      Script.update();
      assertEquals(1, Script.vars[0]);
      assertEquals(3, GameController.currentState);
   }

   @Test
   public void paidSkillsAreTriedOnlyOnConfirmAndRefused() throws Exception {
      // Back (vars[1] == 1) skips event 40, so the script stops at 39's refusal.
      Script.vars[1] = 1;
      this.run(new int[][]{{40, 1}, {39, 0}});
      assertEquals(3, GameController.sceneState);
      assertEquals("\u6709\u4e9b\u4e1c\u897f\u4e00\u65e6\u9519\u8fc7\u5c31\u4e0d\u518d", this.labels[0]);
      GameController.sceneState = 0;
      this.run(new int[][]{{40, 0}});
      assertEquals(3, GameController.sceneState);
      assertEquals("\u811a\u8e0f\u5b9e\u5730\u5176\u5b9e\u4e5f\u5f88\u597d", this.labels[0]);
      assertFalse(GameController.hasEnlightenedSkill || GameController.hasSwordSkill);
   }
}
