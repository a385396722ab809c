import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The scene scripts of r.bin: texts, then scripts of commands (an opcode and short args).
 * Opcodes that GameController.runEvent handles go there; 16, 17, 20 and 22 are the engine's own.
 */
public class Script {
   public static Vector texts;
   public static byte[] vars = new byte[64];
   // ops[s][c] is command c of script s, args[s][c] its arguments; pc the next command to run.
   private static byte[][] ops;
   private static short[][][] args;
   private static int script;
   private static int pc;

   public static void load(String path) {
      try {
         load(new DataInputStream(Script.class.getResourceAsStream(path)));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Split from load(path) so that the rule tests can feed scripts built in memory.
    */
   public static void load(DataInputStream in) throws Exception {
      texts = new Vector();
      for (int i = in.readShort(); i > 0; i--) {
         texts.addElement(in.readUTF());
      }
      int count = in.readShort();
      ops = new byte[count][];
      args = new short[count][][];
      for (int s = 0; s < count; s++) {
         int length = in.readShort();
         ops[s] = new byte[length];
         args[s] = new short[length][];
         for (int c = 0; c < length; c++) {
            ops[s][c] = in.readByte();
            args[s][c] = Tools.readShorts(in);
         }
      }
      in.close();
   }

   /**
    * Called by the map when the player talks to an NPC; the map then enters state 9, where
    * drawScene calls update.
    */
   public static void start(int scriptId) {
      script = scriptId;
      pc = 0;
   }

   /**
    * Runs commands until one starts a scene state (a dialog, a wait, a move...), leaves state 9
    * (a map change, the scrolling text's return to the title) or the script ends.
    */
   public static void update() {
      while (GameController.sceneState == 0 && GameController.currentState == 9) {
         if (pc >= ops[script].length) {
            // Past the last command (or after 16) the player walks again.
            GameController.instance.changeState(3);
            return;
         }
         short[] a = args[script][pc];
         int op = ops[script][pc++];
         switch (op) {
            case 16:
               pc = ops[script].length;
               break;
            case 17:
               pc = a[0];
               break;
            // Jump to a[2] when vars[a[0]] == a[1].
            case 20:
               if (vars[a[0]] == a[1]) {
                  pc = a[2];
               }
               break;
            case 22:
               vars[a[0]] = (byte) a[1];
               break;
            default:
               GameController.instance.runEvent(op, a);
         }
      }
   }

   public static void save(DataOutputStream out) throws Exception {
      out.write(vars);
   }

   public static void read(DataInputStream in) throws Exception {
      in.readFully(vars);
   }

   public static void reset() {
      vars = new byte[64];
   }
}
