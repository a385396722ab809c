/*
 * Runs a MIDlet role-playing game: run() calls updateFrame about once every 80 ms, and updateFrame
 * dispatches on the static currentState to loading, title, map, battle transition, menu, dialog
 * and scripted-scene handlers. changeState saves the old state in previousState and zeroes
 * frameCounter, so loading and battle states run one numbered step per frame. Inside menu states 8
 * and 11 a second machine keyed by menuState is driven by setMenuState, which clears every show
 * flag before a helper turns on the panels that drawWidgets paints. runEvent turns numbered script
 * commands into sceneState values that drawScene (state 9) plays out until they fall back to 0.
 * Game tables are read from /data.bin during loading, and progress and purchases are stored in the
 * record store "temp" with a trailing checksum.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Controller of every game screen: the constructor stores itself in instance and the screen's
 * Graphics in graphics, and run() is the body of the game loop.
 */
public class GameController implements Runnable {
   public GameScreen screen;
   /**
    * Drawing target copied from screen.graphics in the constructor; every paint call in this class
    * goes through it.
    */
   public static Graphics graphics;
   public MIDlet midlet;
   private MapLayer mapLayer;
   private MapWorld mapWorld;
   private UiScene sceneView;
   public static GameController instance;
   /**
    * Tables filled by loadStage steps 7 and 8; each reader also stores the same array in the
    * type's static list field, which most code here reads instead of these fields.
    */
   private Enemy[] enemies;
   private Hero[] heroes;
   private Party party;
   private Battle battle;
   private Equipment[] equipment;
   private Item[] items;
   private Skill[] skills;
   /**
    * Pictures created at loadStage step 11, only while hasResources is set: the currency picture,
    * one for each of heroes 0, 1 and 3 (none for hero 2), and one per enemy in actorImages.
    */
   public static Picture currencyImage = null;
   public static Picture headImage = null;
   public static Picture secondImage = null;
   public static Picture thirdImage = null;
   public static Picture[] actorImages = null;
   /**
    * Formation id used when battle state 5 builds its Formation at frame 1; script event 31 also
    * stores the formation of its battle here.
    */
   public int formationId = 0;
   /**
    * Steps 1, 5, 6 and 11 of loadStage run only while this is set; the step after the last one
    * clears it just before entering title state 13.
    */
   public boolean hasResources = true;
   /**
    * Passed to mapWorld.loadPictures so the first map load can differ from later ones; loadMap
    * clears it right after that call.
    */
   public boolean firstMapLoad = true;
   /**
    * While set, run() only yields, so no frame is updated, flushed or counted.
    */
   private static boolean paused = false;
   /**
    * Cleared by stopGame; the run loop then ends and destroys the midlet.
    */
   public static boolean running = true;
   public static long startTime = 0L;
   /**
    * Frames since the last changeState. Loading and battle handlers use it as their step number,
    * panels use it as animation time, and drawWidgets and event 19 set it back to 0.
    */
   public static int frameCounter = 0;
   private long lastFrameTime = 0L;
   /**
    * Sub-screen of title state 13: -1 is the first page, 0 the menu, 2 to 5 the pages chosen from
    * it. setPreviousState moves the old value into olderStateId.
    */
   private static int previousStateId = -1;
   private static int olderStateId;
   /**
    * currentState selects the updateFrame case; previousState is where dialog state 17 and
    * recovery state 18 return when they close.
    */
   public static int currentState = 0;
   public static int previousState = 1;
   public static boolean resetRequested = false;
   /**
    * Map loaded by state 2: 5 for a new game, read from record 1 on load, or set by event 8. It is
    * saved as a single byte.
    */
   public int mapId = 5;
   /**
    * logoScene holds the logo and title panels and later the cover; loadScene holds the loading
    * panels, 0 for the loading steps and 1 for battle setup.
    */
   private static UiScene logoScene;
   private static UiScene loadScene;
   private UiScene stageScene;
   /**
    * Indexed by selectedChapter in state 6 and by the first argument of event 33.
    */
   private static final String[] stageFiles = new String[]{
      "/cg0.bin",
      "/cg1.bin",
      "/cg2.bin",
      "/cg3.bin",
      "/cg4.bin",
      "/cg5.bin",
      "/cg6.bin",
      "/cg7.bin"
   };
   public static boolean loaded = false;
   public Formation formation = null;
   /**
    * Assigned as the values of cover panel 1, widget 2, by loadCover.
    */
   public static final int[] coverStageIds = new int[]{0, 1, 2, 5, 4};
   /**
    * Maps the title menu cursor to a case of updateTitleScreen: cursors 0 to 3 map to themselves
    * and cursor 4 maps to 5, the case that stops the game.
    */
   public static final byte[] stateMap = new byte[]{0, 1, 2, 3, 5};
   /**
    * Cleared by readRecord when a checksum does not match; callers go on to map load state 2 only
    * while it is still set.
    */
   public boolean loadOk = true;
   /**
    * Index 0 is shown on the title music page while music is enabled, index 1 otherwise.
    */
   private static final String[] onOffLabels = new String[]{"\u5f00", "\u5173"};
   /**
    * One of these is chosen at random as the battle background, both in state 5 and in event 31.
    */
   public static String[] backgroundPaths = new String[]{"/backgroup1.png", "/backgroup3.png", "/backgroup4.png"};
   public String backgroundPath = "/backgroup1.png";
   /**
    * A short message: showMessage sets the text and 15 frames, and updateMessageTimer paints panel
    * 26 and counts down, but only while in map state 3.
    */
   public boolean showMessage = false;
   public int messageTimer = 0;
   public String messageText = "";
   /**
    * Last menu state other than 11 and 36; the coin offer goes back to it after a purchase or on
    * back.
    */
   private static int lastMenuState = -1;
   public Skill selectedSkill = null;
   /**
    * Chosen by the first failing equip rule in updateItemUse: 2 when the owner differs, 1 when the
    * gender differs, 0 when the level is too low.
    */
   public static final String[] levelMessages = new String[]{"\u7ea7\u522b\u4e0d\u591f", "\u6027\u522b\u4e0d\u5bf9",
      "\u4e13\u5c5e\u7269\u54c1\uff0c\u4e0d\u80fd\u4f7f\u7528"};
   /**
    * Set by updateItemUse once a hero may wear the chosen equipment; menu state 43 compares and
    * then equips them.
    */
   public int selectedEquipmentId = -1;
   public Hero selectedHero = null;
   public Equipment selectedSkillData = null;
   /**
    * -1 until the story menu copies the chapter list cursor into it; it then indexes stageFiles
    * and storyRewardIds.
    */
   private int selectedChapter = -1;
   /**
    * Notice texts chosen by index in the menu handlers, for example 16 when money is short, 11
    * after a fighter is set and 13 when a hero has no skills.
    */
   private static final String[] messages = new String[]{
      "\u6ca1\u6709\u9009\u4e2d\u4efb\u4f55\u5267\u60c5",
      "\u5267\u60c5\u5c1a\u672a\u5b8c\u6210\uff0c\u65e0\u6cd5\u67e5\u770b\u5267\u60c5\u52a8\u753b\u3002",
      "\u5f00\u901a\u6240\u6709\u5267\u60c5\u5956\u52b1\uff0c\u7acb\u5373\u83b7\u5f97\u8d85\u7eda\u795e\u5175\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
      "\u8be5\u5267\u60c5\u7684\u7269\u54c1\u60a8\u5df2\u7ecf\u9886\u53d6\u8fc7\u4e86\uff0c\u4e0d\u80fd\u91cd\u590d\u9886\u53d6\u3002",
      "\u606d\u559c\u60a8\u9886\u53d6\u4e86\u7269\u54c1",
      "\u65e0\u6cd5\u5728\u6b64\u4f7f\u7528",
      "\u8be5\u7269\u54c1\u4e0d\u80fd\u51fa\u552e\uff01",
      "\u6893\u6708\u7cbe\u529b\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002",
      "\u6797\u6893\u6708\u4e0d\u5728\u961f\u4f0d\u4e2d\u3002",
      "\u751f\u547d\u6062\u590d\u5b8c\u6210",
      "\u8be5\u89d2\u8272\u5df2\u7ecf\u5728\u6218\u6597\u961f\u5217\u4e2d",
      "\u52a0\u5165\u6218\u6597\u961f\u5217\u6210\u529f",
      "\u5c1a\u4e0d\u5141\u8bb8\u53c2\u52a0\u6218\u6597\uff0c\u9a6c\u4e0a\u6fc0\u6d3b\uff1f\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
      "\u89d2\u8272\u6ca1\u6709\u6280\u80fd\u53ef\u4ee5\u663e\u793a",
      "\u7cbe\u529b\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528",
      "\u6740\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528",
      "\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4ea4\u6613\u3002",
      "\u606d\u559c\u4f60\u83b7\u5f97",
      "\u5145\u503c\u6210\u529f\uff0c\u589e\u52a0",
      "\u6893\u6708\u6b7b\u4ea1\uff0c\u65e0\u6cd5\u7597\u4f24",
      "\u4eba\u7269\u6b7b\u4ea1\uff0c\u65e0\u6cd5\u4f7f\u7528"
   };
   public int tick = 0;
   /**
    * Set whenever menuText changes; drawWidgets hands menuText to description panel 9 once and
    * clears it, rather than on every frame.
    */
   public boolean needsRefresh = true;
   public String menuText = "";
   // Visibility flags of the panels drawn by drawWidgets()
   public boolean showFrame = true;
   public boolean showDescription = true;
   public boolean showHeroCard = true;
   public boolean showSecondHeroCard = true;
   public boolean showOptions = true;
   public boolean showTabs = true;
   public boolean showHints = true;
   public boolean showEquipSlots = true;
   public boolean showSlotCursor = true;
   public boolean showCandidates = true;
   public boolean showScrollMark = true;
   public boolean showComparison = true;
   public boolean showChapterList = true;
   public boolean showNotice = true;
   public boolean showStoryText = true;
   public boolean showQuest = true;
   public boolean showInventory = true;
   public boolean showTargets = true;
   public boolean showQuantity = true;
   public boolean showSkillGrid = true;
   public boolean showMoney = true;
   public boolean showShopMenu = true;
   public boolean showShopFrame = true;
   public boolean showShopList = true;
   public boolean showOffer = true;
   public boolean showPrompt = true;
   public boolean showShopTitle = true;
   public boolean showSystemMenu = true;
   public boolean showConfirm = true;
   public boolean showCompare = true;
   /**
    * Shown as the description in hero equipment menu 3.
    */
   public String[] tipLines = new String[]{"1\uff0c3\u952e\u5207\u6362\u4eba\u7269 5\u952e\u66f4\u6539\u88c5\u5907"};
   /**
    * One hint per row of the hero actions menu, in the same order as heroMenuLabels.
    */
   public String[] menuLabels = new String[]{"\u67e5\u770b\u5c5e\u6027\u66f4\u6362\u88c5\u5907",
      "\u4f7f\u7528\u6893\u6708\u6280\u80fd\u533b\u7597", "\u52a0\u5165\u6218\u6597\u961f\u4f0d",
      "\u67e5\u770b\u89d2\u8272\u6280\u80fd"};
   /**
    * Party members in display order, rebuilt by showPartyPage and turned by rotateParty; index 0
    * is the hero the hero sub-menus show and act on, and index 1 fills the second card.
    */
   public Hero[] activeHeroes;
   /**
    * Back target of notice state 11, set by setMenuState to the menu that was active before.
    */
   public int previousMenuState = 0;
   /**
    * Texts for confirm panel 39: showConfirmPrompt uses 0 for menu state 38, 1 for 40 and 2 for
    * 41.
    */
   private static final String[] battleHints = new String[]{
      "\u83b7\u5f97\u7ecf\u9a8c\u7ffb\u756a\uff0c\u6c38\u4e45\u6709\u6548\uff0c\u9650\u8d2d\u4e00\u6b21\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
      "\u83b7\u5f97\u91d1\u94b1\u7ffb\u756a\uff0c\u6c38\u4e45\u6709\u6548\uff0c\u9650\u8d2d\u4e00\u6b21\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002",
      "\u786e\u5b9a\u8fd4\u56de\u4e3b\u754c\u9762\uff1f",
      "\u66f4\u591a\u6e38\u620f\u5fc3\u5f97\uff0c\u767e\u4e07\u7ecf\u5178\u5927\u4f5c\uff0c\u5c3d\u5728GameWorld"
   };
   public static final String[] tradeHints = new String[]{"\u83b7\u5f973500\u94f6\uff0c\u8d60\u90011500\u94f6\u3002\u4fe1\u606f\u8d392\u5143/\u6b21\u3002"};
   public static int selectedMenuRow = 0;
   /**
    * shopIndex selects a pair of rows in MapSprite.shops: row shopIndex * 2 lists the goods and
    * row shopIndex * 2 + 1 starts with the offer id. shopKind is the list mode of menu state 33, 0
    * for equipment and 1 for items.
    */
   public static int shopIndex = 0;
   public static int shopKind = 0;
   /**
    * Options of upgrade menu 24; cursor % 2 picks the condition page 25 or the power page 26, and
    * upgradeTips holds the hint for each option.
    */
   private static final String[] upgradeLabels = new String[]{"\u8fdb\u9636\u6761\u4ef6", "\u8fdb\u9636\u5a01\u529b"};
   public String[] upgradeTips = new String[]{"\u67e5\u770b\u5982\u4f55\u83b7\u53d6\u4e0b\u7ea7\u6280\u80fd",
      "\u67e5\u770b\u4e0b\u7ea7\u6280\u80fd\u5a01\u529b"};
   private static final String[] heroNames = new String[]{"\u674e\u7fbd\u8bda", "\u6797\u6893\u73a5", "\u97e9\u5fd7\u806a",
      "\u79e6\u5a67\u6db5"};
   /**
    * quantity is the count chosen in buy menu 35 or sell menu 21 and is bounded by maxQuantity;
    * selectedItem is the goods row under the cursor of the current list.
    */
   public int quantity = 0;
   public Goods selectedItem = null;
   public int maxQuantity = 0;
   /**
    * Rows follow menuMode 0 to 2; column 0 is the use option and column 1 the sell option,
    * matching cursor % 2 in updateItemOptions. itemMenuLabels holds the matching hints.
    */
   private static final String[][] equipMenuLabels = new String[][]{{"\u6362\u4e0a\u88c5\u5907", "\u51fa\u552e\u88c5\u5907"},
      {"\u4f7f\u7528\u7269\u54c1", "\u51fa\u552e\u7269\u54c1"},
      {"\u5b66\u4e60\u79d8\u7c4d", "\u51fa\u552e\u79d8\u7c4d"}};
   private static final String[][] itemMenuLabels = new String[][]{{"\u6362\u4e0a\u5f53\u524d\u88c5\u5907",
      "\u51fa\u552e\u5f53\u524d\u88c5\u5907"},
      {"\u4f7f\u7528\u5f53\u524d\u7269\u54c1", "\u51fa\u552e\u5f53\u524d\u7269\u54c1"},
      {"\u5b66\u4e60\u4f7f\u6280\u80fd\u8fdb\u9636", "\u51fa\u552e\u6280\u80fd\u79d8\u7c4d"}};
   /**
    * Rows of the open inventory: in menuMode 0 itemIds is party.equipmentIds itself, in modes 1
    * and 2 both arrays are filtered copies built by openInventory. itemCount is the number of rows
    * of the open list or shop list.
    */
   public short[] itemIds = new short[0];
   public short[] itemCounts = new short[0];
   private int itemCount = 0;
   /**
    * 0 for equipment, 1 for items whose kind is not 1, 2 for items of kind 1; it selects the
    * lists, the add or remove call and the state each handler returns to.
    */
   private int menuMode = 0;
   /**
    * How many consecutive fighters an item or skill marks: 1, the item's targetCount, or all
    * fighters, as chosen in updateInventory.
    */
   private int targetCount = 1;
   public int questPage = 0;
   /**
    * Chapters reached: chapter c counts as done while storyProgress > c. Event 51 sets it to its
    * argument plus 1 and record 1 saves it.
    */
   public int storyProgress = 0;
   private static final String[] storyLocked = new String[]{"\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f\uff1f",
      "\u5267\u60c5\u5c1a\u672a\u8fdb\u884c\u5230",
      "\u5267\u60c5\u5c1a\u672a\u8fdb\u884c\u5230\u6b64\uff0c\u63cf\u8ff0\u6ca1\u6709\u5f00\u5c01\u3002\u5267\u60c5\u884c\u8fdb\u5230\u6b64\u4f1a\u81ea\u52a8\u6253\u5f00\u3002"};
   /**
    * Row 0 holds the chapter titles, row 1 the descriptions shown in the chapter list, and row 2
    * is passed together with row 0 to showStory.
    */
   private static final String[][] storyTexts = new String[][]{
      {"\u4e24\u5c0f\u65e0\u731c\u60c5\u7aa6\u5f00",
         "\u4e34\u5b89\u624d\u5973\u4f3c\u4e91\u9713", "\u53e4\u7075\u7cbe\u602a\u9b3c\u80ce\u7ed3",
         "\u8eab\u4e16\u4e4b\u8c1c\u6d77\u5916\u4ed9", "\u7fa4\u9b54\u4e71\u821e\u805a\u4e49\u5802",
         "\u5317\u671d\u5b9d\u5e93\u5b8b\u9f99\u8109"},
      {
         "\u79bb\u5f00\u83b2\u82b1\u6c60\u524d\u5f80\u4e1c\u5317\u65b9\u7684\u4e34\u5b89\u57ce\uff0c\u963b\u6b62\u523a\u5ba2\u6697\u6740\u79e6\u6867\u3002",
         "\u9189\u4ed9\u697c\u4e8c\u697c\u5de7\u9047\u79e6\u5a67\u6db5\uff0c\u53d7\u9080\u53bb\u79e6\u5e9c\u505a\u5ba2\u3002",
         "\u4e3a\u53c2\u52a0\u79e6\u5a67\u6db5\u6bd4\u6b66\u62db\u4eb2\u53bb\u8bd5\u70bc\u573a\u953b\u70bc\uff0c\u6700\u7ec8\u548c\u5cb3\u4e91\u4e89\u593a\u79e6\u5a67\u6db5\u88ab\u5927\u8d25\u3002",
         "\u534f\u5a67\u6db5\u548c\u6893\u73a5\u4e1c\u6d77\u6d41\u6c42\u5c9b\u5bfb\u627e\u5929\u4e0b\u7b2c\u4e00\u533b\u4ed9\u5929\u4e00\u6563\u4eba\u3002",
         "\u6df1\u5165\u897f\u65b9\u7684\u805a\u4e49\u5c71\u5e84\u5de7\u6551\u97e9\u4e16\u5fe0\u3001\u6881\u7ea2\u7389\u4e24\u592b\u5987\uff0c\u4e3a\u6893\u73a5\u6c42\u5f97\u7075\u836f\u3002",
         "\u5206\u522b\u6218\u80dc\u83b2\u82b1\u6c60\u6df1\u5904\u7684\u5e08\u95e8\u7981\u5730\u4e00\u4e8c\u5c42\u5b88\u62a4\u795e\u517d\u63ed\u5f00\u60ca\u5929\u79d8\u5bc6\u3002"
      },
      {
         "\u79bb\u5f00\u83b2\u82b1\u6c60\u524d\u5f80\u4e1c\u5317\u65b9\u7684\u4e34\u5b89\u57ce\uff0c\u963b\u6b62\u523a\u5ba2\u6697\u6740\u79e6\u6867\u3002",
         "\u9189\u4ed9\u697c\u4e8c\u697c\u5de7\u9047\u79e6\u5a67\u6db5\uff0c\u53d7\u9080\u53bb\u79e6\u5e9c\u505a\u5ba2\u3002",
         "\u4e3a\u53c2\u52a0\u79e6\u5a67\u6db5\u6bd4\u6b66\u62db\u4eb2\u53bb\u8bd5\u70bc\u573a\u953b\u70bc\uff0c\u6700\u7ec8\u548c\u5cb3\u4e91\u4e89\u593a\u79e6\u5a67\u6db5\u88ab\u5927\u8d25\u3002",
         "\u534f\u5a67\u6db5\u548c\u6893\u73a5\u4e1c\u6d77\u6d41\u6c42\u5c9b\u5bfb\u627e\u5929\u4e0b\u7b2c\u4e00\u533b\u4ed9\u5929\u4e00\u6563\u4eba\u3002",
         "\u6df1\u5165\u897f\u65b9\u7684\u805a\u4e49\u5c71\u5e84\u5de7\u6551\u97e9\u4e16\u5fe0\u3001\u6881\u7ea2\u7389\u4e24\u592b\u5987\uff0c\u4e3a\u6893\u73a5\u6c42\u5f97\u7075\u836f\u3002",
         "\u5206\u522b\u6218\u80dc\u83b2\u82b1\u6c60\u6df1\u5904\u7684\u5e08\u95e8\u7981\u5730\u4e00\u4e8c\u5c42\u5b88\u62a4\u795e\u517d\u63ed\u5f00\u60ca\u5929\u79d8\u5bc6\u3002"
      }
   };
   /**
    * Equipment id given as each chapter's reward; a slot becomes -1 once its reward is taken, and
    * that -1 is what blocks a second claim.
    */
   private static int[] storyRewardIds = new int[]{162, 163, 164, 165, 166, 167};
   private static final String[] storyMenuLabels = new String[]{"\u52a8\u753b\u56de\u987e", "\u5267\u60c5\u8109\u7edc",
      "\u9886\u53d6\u5956\u8d4f"};
   private static final String[] storyMenuTips = new String[]{"\u5267\u60c5\u7cbe\u7f8e\u7167\u7247\u56de\u987e", "\u8868\u8ff0\u5267\u60c5",
      "\u9886\u53d6\u5267\u60c5\u5b8c\u6210\u5956\u8d4f"};
   private static final String[] heroMenuLabels = new String[]{"\u5c5e\u6027\u88c5\u5907", "\u6893\u73a5\u7597\u4f24",
      "\u52a0\u5165\u6218\u6597", "\u89d2\u8272\u6280\u80fd"};
   /**
    * -1 until the first setMenuState.
    */
   public int menuState = -1;
   public static String partnerLogo = "sina.png";
   public static String logoImage = "logo.png";
   /**
    * Open from loadStage step 6 until step 9 closes it; steps 7, 8 and 9 read from it in the order
    * of the file.
    */
   private DataInputStream dataStream;
   /**
    * UTF names read from /z by loadResourceNames and passed to both MapLayer and MapWorld.
    */
   public String[] resourceNames;
   public static int pendingCount = 0;
   /**
    * Sub-state of scene state 9: at 0 Script.update runs each frame; runEvent sets other values,
    * and drawScene sets it back to 0 when their wait ends.
    */
   public static int sceneState = 0;
   public static boolean cameraPanning = false;
   /**
    * cameraFollows is passed to mapLayer.scroll in scene state 1; event 4 sets it from args[5] and
    * event 46 clears it.
    */
   public static boolean cameraFollows = true;
   /**
    * Destination of the sprite moved by events 4 and 46.
    */
   public static int targetX = 0;
   public static int targetY = 0;
   /**
    * Frame at which a fade starts (event 6) or ends (event 7); sceneTimer counts down the frames
    * of scene states 6 and 15.
    */
   public static int sceneStartTime = 0;
   public static boolean fadedOut = false;
   public static int sceneTimer = 0;
   public static int pendingEvent;
   /**
    * Paged text of scene state 4: textIndex selects the portrait and the two special texts,
    * textPage is the first line of textLines on screen.
    */
   public int textIndex = -1;
   public int textPage = 0;
   public String[] textLines = null;
   private int idleCounter = 0;
   /**
    * Length in frames of the scroll in scene state 13, set by event 19.
    */
   public int textHeight = 0;
   /**
    * Script variable that receives 0 on confirm or 1 on back in the question states 7 and 14.
    */
   public int choiceIndex = 0;
   /**
    * Colours chosen by index in showDialog and in event 2.
    */
   private static final int[] fontColors = new int[]{0, 16777215, 16711680, 65280, 255};
   /**
    * Frames left for dialog state 17, scene dialog state 3 or recovery state 18; set by showDialog
    * and by changeState(18).
    */
   private int sceneCountdown = 0;
   public static final short[] hpLevels = new short[]{20, 40, 80};
   /**
    * Purchase flags written to record 2 by writeSettings and read back by readSettings; bonusValue
    * is kept at no less than hpLevels[0].
    */
   public static boolean hasEnlightenedSkill = false;
   public static boolean hasSwordSkill = false;
   public static boolean hasSpecialItem = false;
   public static short bonusValue = hpLevels[0];
   public static boolean hasMaxBonus = false;

   public GameController(MIDlet midlet) {
      this.midlet = midlet;
      this.screen = new GameScreen(midlet);
      graphics = this.screen.graphics;
      instance = this;
      Tools.setup();
      Tools.init();
      Script.load("/r.bin");
   }

   /**
    * Game loop. Each pass sets the font, runs one updateFrame and flushes the screen except in
    * state 12, then yields until 80 ms after the pass began, so a frame takes at least 80 ms, at
    * most about 12 frames per second. frameCounter goes up by one after each pass.
    */
   public void run() {
      while (running) {
         if (paused) {
            Thread.yield();
            continue;
         }
         long nextFrameAt = System.currentTimeMillis() + 80L;
         graphics.setFont(GameScreen.font);
         this.updateFrame();
         // State 12 has no case in updateFrame and skips beginFrame and endFrame, so no flush
         // happens for it either.
         if (currentState != 12) {
            this.screen.flush();
         }
         while (nextFrameAt > System.currentTimeMillis()) {
            Thread.yield();
         }
         frameCounter++;
      }
      // Reached once running is cleared; the midlet is destroyed from the game thread itself.
      MainMidlet.instance.destroyApp(true);
      MainMidlet.instance = null;
   }

   /**
    * Advances the title sub-screen: the current value moves to olderStateId and stateId becomes
    * current.
    */
   public static void setPreviousState(int stateId) {
      olderStateId = previousStateId;
      previousStateId = stateId;
   }

   /**
    * Enters newState: previousState gets the old state and frameCounter is zeroed; when called
    * during updateFrame, run() then adds one, so the new state's handler first sees frame 1.
    * Entering 17 while already in 17 first restores the saved state, so a second dialog still
    * returns to the state before the first: two changeState(17) calls from menu state 8 leave
    * previousState at 8.
    */
   public void changeState(int newState) {
      if (newState == 17 && currentState == 17) {
         currentState = previousState;
      }
      previousState = currentState;
      currentState = newState;
      frameCounter = 0;
      switch (newState) {
         case 2:
            // Rewinds the loading animation before the map load paints it.
            loadScene.panels[0].reset();
            break;
         case 3:
            Tools.playMusic(3);
            break;
         case 9:
            // Stops the player's walk and sets its action from direction % 4 before the script
            // scene takes over.
            MapSprite player = MapSprite.player;
            player.dx = 0;
            player.dy = 0;
            player.setAction(player.direction % 4, false);
            break;
         case 18:
            // The recovery screen ignores keys for these 10 frames.
            this.sceneCountdown = 10;
            break;
      }
   }

   /**
    * Runs one frame of the current state. Every state except 12 is bracketed by beginFrame and
    * endFrame. Loading state 1, map load state 2, battle state 5 and battle transition state 15
    * use frameCounter as a step index, one step per frame.
    */
   private void updateFrame() {
      if (currentState != 12) {
         GameScreen.beginFrame();
      }

      switch (currentState) {
         case 0:
            this.loadSplash();
            break;
         case 1:
            this.loadStage(frameCounter);
            break;
         case 2:
            this.loadMap(this.mapId, frameCounter);
            break;
         case 3:
            // Map state: scroll, draw the map layer, move the sprites and draw them.
            this.mapLayer.scroll(true);
            this.mapLayer.draw();
            this.mapWorld.update();
            this.mapWorld.draw(true);
            this.updateMessageTimer();
            // A battle flagged by the map wins: the state becomes 15, and the return skips the key
            // checks and the endFrame call of this frame.
            if (MapSprite.battlePending) {
               this.changeState(15);
               MapSprite.battlePending = false;
               return;
            }
            // Back opens party page 0 and key 4096 opens system menu 37, each with its panel
            // cursor at 0; if both arrive in one frame the later block wins.
            if (GameScreen.isBackPressed()) {
               this.changeState(8);
               this.setMenuState(0);
               this.sceneView.panels[0].cursor[0] = 0;
            }
            if (GameScreen.isKeyPressed(4096)) {
               this.changeState(8);
               this.setMenuState(37);
               this.sceneView.panels[38].cursor[0] = 0;
            }
            break;
         case 5:
            // Battle setup, one step per frame: loading panel 1 is painted below frame 8; frame 1
            // builds the formation, 2 fills its enemies with copy() of each listed Enemy.list
            // entry, 3 creates the Battle, 4 and 9 unload and reload menu images unless the battle
            // reports lowMemory, 6 inits it, 7 picks the background and 8 runs it. Frame 5 does
            // nothing.
            if (frameCounter < 8) {
               if (frameCounter == 1) {
                  loadScene.panels[1].start();
               }

               loadScene.panels[1].paint(graphics, frameCounter, 0);
            }

            switch (frameCounter) {
               case 1:
                  this.formation = new Formation(this.formationId);
                  break;
               case 2:
                  for (int i = 0; i < this.formation.enemyIds.length; i++) {
                     this.formation.enemies[i] = (Enemy) Enemy.list[this.formation.enemyIds[i]].copy();
                  }
                  break;
               case 3:
                  this.battle = new Battle(this.screen, this.party, this.formation, 0, 0, 0, false, this.enemies, this.skills, this.items);
                  break;
               case 4:
                  if (!this.battle.lowMemory) {
                     this.sceneView.unloadImages();
                  }
                  break;
               case 6:
                  this.battle.init();
                  break;
               case 7:
                  this.backgroundPath = backgroundPaths[Tools.random(0, backgroundPaths.length - 1)];
                  this.battle.setBackground(0, this.backgroundPath);
                  break;
               case 8:
                  this.battle.run();
                  break;
               case 9:
                  if (!this.battle.lowMemory) {
                     this.sceneView.reloadImages();
                  }

                  Tools.stopMusic();
                  // Result 1 goes to loading state 1, whose last step enters title state 13; any
                  // other result returns to the map.
                  if (this.battle.result == 1) {
                     this.changeState(1);
                  } else {
                     this.changeState(3);
                  }

                  this.battle = null;
                  this.formation = null;
                  break;
            }
            break;
         case 6:
            // Plays a chapter's stage file: menu images are unloaded while the stage scene is
            // loaded, initialised and released, then reloaded, and setMenuState enters the current
            // menu state again so its panels are rebuilt.
            this.sceneView.unloadImages();
            this.stageScene = new UiScene(this.screen);
            this.stageScene.load(stageFiles[this.selectedChapter]);
            this.stageScene.init(this.screen);
            this.stageScene.release();
            this.sceneView.reloadImages();
            this.changeState(8);
            this.setMenuState(this.menuState);
            break;
         case 8:
            this.updateSubMenu();
            break;
         case 9:
            this.drawScene();
            break;
         case 11:
            this.updateSubMenu();
            break;
         case 13:
            this.updateTitleScreen();
            break;
         case 14:
            this.updateMusicPrompt();
            break;
         case 15:
            // Transition into battle: frames 1 and 3 fill the 240 by 320 screen white and frames 2
            // and 4 draw the map, so the screen flashes twice; frame 4 deactivates the map sprite
            // at enemyIndex unless it is -1 and enters battle state 5.
            switch (frameCounter) {
               case 1:
               case 3:
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, 240, 320);
                  break;
               case 2:
                  this.drawMap(false);
                  break;
               case 4:
                  this.drawMap(false);
                  if (MapSprite.enemyIndex != -1) {
                     this.mapWorld.sprites[MapSprite.enemyIndex].active = false;
                  }

                  this.changeState(5);
                  break;
            }
            break;
         case 16:
            // Exit prompt: confirm stops the loop, back returns to the title.
            if (GameScreen.isConfirmPressed()) {
               stopGame();
            }

            if (GameScreen.isBackPressed()) {
               this.changeState(13);
            }
            break;
         case 17:
            this.updateDialog();
            break;
         case 18:
            this.updateRecoveryScreen();
            break;
      }

      if (currentState != 12) {
         GameScreen.endFrame();
      }
   }

   /**
    * Recovery screen: panel 41 shows the members while sceneCountdown runs down from 10; only
    * after it reaches 0 does any key return to previousState.
    */
   private void updateRecoveryScreen() {
      if (this.sceneCountdown <= 0 && GameScreen.isAnyKeyPressed()) {
         this.changeState(previousState);
      } else {
         this.sceneCountdown--;
         this.sceneView.panels[41].showRecovery(this.sceneCountdown, this.party.memberCount, (Hero[]) this.party.members);
         this.sceneView.panels[41].paint(graphics, frameCounter, 0);
      }
   }

   /**
    * Dialog state 17: panel 27 is painted until sceneCountdown runs out or confirm is pressed,
    * then previousState, recorded by changeState(17) as the caller's state, is entered again.
    */
   private void updateDialog() {
      if (this.sceneCountdown > 0 && !GameScreen.isConfirmPressed()) {
         this.sceneCountdown--;
         this.sceneView.panels[27].paint(graphics, frameCounter, 0);
      } else {
         this.changeState(previousState);
      }
   }

   /**
    * Title state 13 is a small machine on previousStateId: -1 waits for any key, 0 is the menu, 2
    * a scrolling text page, 3 a page closed by confirm or back, 4 the music page and 5 a page
    * whose confirm stops the game. loadOk is set again on every frame, so a failed load can be
    * tried again.
    */
   private void updateTitleScreen() {
      this.loadOk = true;
      switch (previousStateId) {
         case -1:
            logoScene.panels[0].paint(graphics, frameCounter, 0);
            if (GameScreen.isAnyKeyPressed()) {
               setPreviousState(0);
            }
            break;
         case 0:
            logoScene.panels[1].paint(graphics, frameCounter, GameScreen.keyCode);
            if (GameScreen.isConfirmPressed()) {
               byte stateIndex = stateMap[logoScene.panels[1].cursor[0]];
               switch (stateIndex) {
                  case 0:
                  case 1:
                     // New game and load both replace the logo scene with the menu scene from
                     // /sysui.bin before any game data changes.
                     logoScene.release();
                     this.sceneView = null;
                     this.sceneView = new UiScene(this.screen);
                     this.sceneView.load("/sysui.bin");
                     if (stateIndex == 0) {
                        // A new game resets party, script and world, then gives each hero new
                        // arrays holding its default equipment and skills, so later equipping
                        // never writes into the defaults, and levels it back to startLevel by a
                        // difference that is negative when the hero is above it.
                        this.resetGame();

                        for (int i = 0; i < Hero.list.length; i++) {
                           Hero hero = Hero.list[i];
                           hero.equipped = null;
                           hero.equipped = new int[hero.defaultEquipped.length];
                           Tools.arrayCopy(hero.defaultEquipped, 0, hero.equipped, 0, hero.defaultEquipped.length);
                           hero.skillIds = null;
                           hero.skillIds = new int[hero.defaultSkills.length];
                           Tools.arrayCopy(hero.defaultSkills, 0, hero.skillIds, 0, hero.defaultSkills.length);
                           hero.gainLevels(hero.startLevel - hero.level);
                           hero.refreshStats();
                        }
                     } else {
                        this.loadRecord();
                     }

                     // Only a good load moves on to map load state 2; after a bad one readRecord
                     // has entered dialog state 17, which returns to the title.
                     if (this.loadOk) {
                        this.changeState(2);
                     }
                     break;
                  case 2:
                     // Opens the scrolling text page at its first line.
                     setPreviousState(2);
                     logoScene.panels[2].cursor[0] = 0;
                     logoScene.panels[2].paint(graphics, frameCounter, 0);
                     break;
                  case 3:
                     setPreviousState(3);
                     break;
                  case 4:
                     setPreviousState(4);
                     break;
                  case 5:
                     stopGame();
                     break;
               }
            }
            break;
         case 2:
            // Scrolls the text page: the cursor is a first-line offset clamped to 0..(height -
            // margin) / (font height + lineGap). With height 200, margin 20, a 16-pixel font and a
            // gap of 4 it stays within 0..9.
            if (GameScreen.isKeyRepeated(17)) {
               int line = logoScene.panels[2].cursor[0];
               if (GameScreen.isKeyRepeated(1)) {
                  line--;
               }

               if (GameScreen.isKeyRepeated(16)) {
                  line++;
               }

               Widget textBox = logoScene.panels[2].widgets[8];
               int clamped = Tools.clamp(line, 0, (textBox.height - textBox.margin) / (GameScreen.font.getHeight() + textBox.lineGap));
               logoScene.panels[2].cursor[0] = clamped;
               logoScene.panels[2].paint(graphics, frameCounter, 0);
            }

            if (GameScreen.isConfirmPressed() || GameScreen.isBackPressed()) {
               setPreviousState(0);
            }
            break;
         case 3:
            logoScene.panels[3].paint(graphics, frameCounter, GameScreen.keyCode);
            if (GameScreen.isConfirmPressed() || GameScreen.isBackPressed()) {
               setPreviousState(0);
            }
            break;
         case 4:
            // Music page: the label and the music follow Tools.musicEnabled on every frame, so the
            // toggle made on confirm shows on the next frame.
            if (Tools.musicEnabled) {
               logoScene.panels[4].widgets[9].labels[0] = onOffLabels[0];
               Tools.playMusic(Tools.currentMusic);
            } else {
               logoScene.panels[4].widgets[9].labels[0] = onOffLabels[1];
               Tools.stopMusic();
            }

            logoScene.panels[4].paint(graphics, frameCounter, GameScreen.keyCode);
            if (GameScreen.isBackPressed()) {
               setPreviousState(0);
            }

            if (GameScreen.isConfirmPressed()) {
               Tools.musicEnabled = !Tools.musicEnabled;
            }
            break;
         case 5:
            logoScene.panels[5].paint(graphics, frameCounter, GameScreen.keyCode);
            if (GameScreen.isConfirmPressed()) {
               stopGame();
            }
            break;
      }
   }

   /**
    * State 14, entered from the splash: confirm turns music on and back turns it off; either one
    * releases the logo scene, enters loading state 1 and rewinds the loading animation.
    */
   private void updateMusicPrompt() {
      logoScene.panels[1].paint(graphics, 0L, 0);
      if (GameScreen.isConfirmPressed() || GameScreen.isBackPressed()) {
         logoScene.release();
         this.changeState(1);
         if (GameScreen.isBackPressed()) {
            Tools.musicEnabled = false;
         } else {
            Tools.musicEnabled = true;
         }

         loadScene.panels[0].reset();
      }
   }

   /**
    * Paints message panel 26 while messageTimer counts down; only map state 3 calls it, so a
    * message set elsewhere waits until the map is shown.
    */
   private void updateMessageTimer() {
      if (this.showMessage) {
         this.messageTimer--;
         this.sceneView.panels[26].paint(graphics, 0L, 0);
         if (this.messageTimer <= 0) {
            this.showMessage = false;
         }
      }
   }

   /**
    * Shows text in message panel 26 for 15 frames of map state 3.
    */
   public void showMessage(String text) {
      this.sceneView.panels[26].widgets[2].labels[0] = text;
      this.messageTimer = 15;
      this.showMessage = true;
   }

   /**
    * Menu frame for states 8 and 11: the handler of menuState runs first, then drawWidgets paints
    * the enabled panels. A handler that switches menus has already reset the show flags, so the
    * new menu is drawn in the same frame; menu states without a case here are only drawn.
    */
   private void updateSubMenu() {
      switch (this.menuState) {
         case 0:
            this.updateHeroCycle();
            break;
         case 1:
            // Menu 1 only paints panels 0 and 2, with the frame count wrapped at 12.
            this.sceneView.panels[0].paint(graphics, frameCounter % 12, 0);
            this.sceneView.panels[2].paint(graphics, frameCounter % 12, 0);
            break;
         case 3:
            this.updateHeroEquipment();
            break;
         case 4:
            this.updateHeroActions();
            break;
         case 5:
            this.updateEquipChange();
            break;
         case 8:
            this.updateSkillGrid();
            break;
         case 9:
            this.updateSlotChoice();
            break;
         case 10:
            this.updateChapterList();
            break;
         case 11:
            this.updateNotice();
            break;
         case 12:
            this.updateStory();
            break;
         case 13:
            this.updateBackOrConfirm();
            break;
         case 15:
            this.buyStoryReward();
            break;
         case 16:
            this.updateQuestPage();
            break;
         case 17:
         case 18:
         case 42:
            this.updateInventory();
            break;
         case 19:
            this.updateItemOptions();
            break;
         case 20:
            this.updateItemUse();
            break;
         case 21:
            this.updateSellQuantity();
            break;
         case 22:
            this.updateFighterChoice();
            break;
         case 23:
            this.buyHero();
            break;
         case 24:
            this.updateUpgradeMenu();
            break;
         case 25:
         case 26:
            this.updateBackIfPressed();
            break;
         case 27:
            this.updateAssignParty();
            break;
         case 31:
            this.updateShopMenu();
            break;
         case 32:
            this.updateShopList(shopKind);
            break;
         case 33:
            this.updateShopList(shopKind);
            break;
         case 34:
            this.updateOfferBuy();
            break;
         case 35:
            this.updateBuyQuantity();
            break;
         case 36:
            this.updateCoinBuy();
            break;
         case 37:
            this.updateSystemMenu();
            break;
         case 38:
            this.updateDoubleExp();
            break;
         case 40:
            this.updateDoubleMoney();
            break;
         case 41:
            this.updateQuitPrompt();
            break;
         case 43:
            this.updateEquipCompare();
            break;
      }

      this.drawWidgets();
   }

   /**
    * Menu state 43 compares the worn and the new equipment. Confirm equips
    * selectedEquipmentId into its slot on selectedHero, both set in updateItemUse.
    */
   private void updateEquipCompare() {
      if (GameScreen.isConfirmPressed()) {
         // After the equip call the equipment inventory 17 is rebuilt from party.equipmentIds, so
         // it lists the party's equipment as it stands after equipping.
         this.selectedHero.equip(Equipment.list[this.selectedEquipmentId].slot, this.selectedEquipmentId);
         this.setMenuState(17);
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(20);
      }
   }

   /**
    * Quit prompt 41: back returns to the map, confirm enters loading state 1 again, whose last
    * step enters the title.
    */
   private void updateQuitPrompt() {
      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }

      if (GameScreen.isConfirmPressed()) {
         this.changeState(1);
      }
   }

   /**
    * Confirm charges through Tools.purchase(19); only on success does moneyBonus become 2, the
    * system menu come back and record 2 get saved, so the bonus is kept in the store. A failed
    * purchase leaves the prompt open.
    */
   private void updateDoubleMoney() {
      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }

      if (GameScreen.isConfirmPressed() && Tools.purchase(19)) {
         Tools.moneyBonus = 2;
         this.setMenuState(37);
         this.saveRecord(2);
      }
   }

   /**
    * Same flow as updateDoubleMoney, with purchase 10 and expBonus.
    */
   private void updateDoubleExp() {
      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }

      if (GameScreen.isConfirmPressed() && Tools.purchase(10)) {
         Tools.expBonus = 2;
         this.setMenuState(37);
         this.saveRecord(2);
      }
   }

   /**
    * System menu 37, drawn over the map. Options 0 and 1 open a bonus offer only while that bonus
    * is still 1, otherwise a notice; 2 returns to the map, 3 toggles music and relabels itself, 4
    * reloads the save and 5 opens the quit prompt.
    */
   private void updateSystemMenu() {
      this.drawMap(false);
      if (GameScreen.isConfirmPressed()) {
         switch (this.sceneView.panels[38].cursor[0]) {
            case 0:
               if (Tools.expBonus == 1) {
                  this.setMenuState(38);
                  break;
               }
               this.setMenuState(11);
               this.sceneView.panels[16].setMessage("\u53cc\u500d\u7ecf\u9a8c\u5df2\u7ecf\u5f00\u542f");
               break;
            case 1:
               if (Tools.moneyBonus == 1) {
                  this.setMenuState(40);
                  break;
               }
               this.setMenuState(11);
               this.sceneView.panels[16].setMessage("\u53cc\u500d\u91d1\u94b1\u5df2\u7ecf\u5f00\u542f");
               break;
            case 2:
               this.changeState(3);
               break;
            case 3:
               Tools.musicEnabled = !Tools.musicEnabled;
               if (Tools.musicEnabled) {
                  this.sceneView.panels[38].widgets[4].labels[3] = "\u5173\u95ed\u97f3\u4e50";
                  Tools.playMusic(Tools.currentMusic);
                  break;
               }
               this.sceneView.panels[38].widgets[4].labels[3] = "\u97f3\u4e50\u5f00\u542f";
               Tools.stopMusic();
               break;
            case 4:
               // Reloads the save and then rebuilds the map through state 2. On a checksum
               // mismatch readRecord clears loadOk and opens its dialog, which returns here.
               this.loadOk = true;
               this.loadRecord();
               if (this.loadOk) {
                  this.changeState(2);
               }
               break;
            case 5:
               this.setMenuState(41);
               break;
         }
      }

      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }
   }

   /**
    * Buy quantity 35: each press moves quantity by one within 0..maxQuantity, the limit from
    * party.buyLimit. Confirm charges price times quantity, so price 120 and quantity 3 need and
    * take 360. With quantity 0 confirm does nothing, and back returns to goods list 33.
    */
   private void updateBuyQuantity() {
      if (GameScreen.isKeyPressed(17)) {
         if (GameScreen.isKeyPressed(1)) {
            this.quantity--;
         } else {
            this.quantity++;
         }

         this.quantity = Tools.clamp(this.quantity, 0, this.maxQuantity);
         this.sceneView.panels[21].showQuantity(this.selectedItem, this.quantity, false);
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(33);
      }

      if (GameScreen.isConfirmPressed()) {
         if (this.party.money >= this.selectedItem.price * this.quantity) {
            if (this.quantity > 0) {
               this.party.money -= this.selectedItem.price * this.quantity;
               switch (this.menuMode) {
                  case 0:
                     this.party.addEquipment(this.selectedItem.id, (short) this.quantity);
                     break;
                  case 1:
                     this.party.addItems(this.selectedItem.id, (short) this.quantity);
                     break;
               }

               // Notice 11 is set beneath the dialog: changeState(17) shows the dialog first, and
               // when it closes the menu state resumes with the notice carrying the same purchase
               // text.
               this.setMenuState(11);
               StringBuffer buffer = new StringBuffer();
               buffer.append(messages[17]);
               buffer.append(this.selectedItem.name);
               buffer.append(this.quantity);
               buffer.append("\u4e2a");
               this.sceneView.panels[16].setMessage(buffer.toString());
               this.changeState(17);
               this.showDialog("\u8d2d\u4e70\u6210\u529f", 0, 10);
            }
         } else {
            // Passing through 36 before 11 makes the notice's previous menu state 36, so closing
            // the notice opens the coin offer. Neither state updates lastMenuState.
            this.setMenuState(36);
            this.setMenuState(11);
            this.sceneView.panels[16].setMessage(messages[16]);
         }
      }
   }

   /**
    * Coin offer 36: confirm runs Tools.purchase(11) and adds 5000 money on success; a failure
    * shows a dialog over the offer, which stays open. Back returns to lastMenuState.
    */
   private void updateCoinBuy() {
      if (GameScreen.isConfirmPressed()) {
         if (Tools.purchase(11)) {
            this.party.money += 5000;
            // Returns to the menu that opened the coin offer (lastMenuState skips 11 and 36), then
            // shows the notice on top of it.
            this.setMenuState(lastMenuState);
            this.setMenuState(11);
            StringBuffer buffer = new StringBuffer();
            buffer.append(messages[18]);
            buffer.append(5000);
            buffer.append("\u94f6");
            this.sceneView.panels[16].setMessage(buffer.toString());
            this.changeState(17);
            this.showDialog("\u8d2d\u4e70\u6210\u529f", 0, 10);
         } else {
            this.changeState(17);
            this.showDialog("\u8d2d\u4e70\u5931\u8d25", 0, 10);
         }
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(lastMenuState);
      }
   }

   /**
    * Offer 34 buys one piece of the offered equipment at its price; when money is short it goes
    * through the coin offer in the same way as updateBuyQuantity.
    */
   private void updateOfferBuy() {
      if (GameScreen.isConfirmPressed()) {
         if (this.party.money >= this.selectedItem.price) {
            this.party.money -= this.selectedItem.price;
            this.party.addEquipment(this.selectedItem.id);
            this.setMenuState(11);
            StringBuffer buffer = new StringBuffer();
            buffer.append(messages[17]);
            buffer.append(this.selectedItem.name);
            this.sceneView.panels[16].setMessage(buffer.toString());
            this.changeState(17);
            this.showDialog("\u8d2d\u4e70\u6210\u529f", 0, 10);
         } else {
            this.setMenuState(36);
            this.setMenuState(11);
            this.sceneView.panels[16].setMessage(messages[16]);
         }
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(31);
      }
   }

   /**
    * Goods list 32/33: confirm is tested before the move, so it takes the selectedItem set on
    * earlier frames or by openShopList. Moves clamp to 0..ids.length - 1, and the more-below mark
    * is off on the last row, since openShopList set itemCount to ids.length.
    */
   private void updateShopList(int mode) {
      int index = this.sceneView.panels[32].cursor[0];
      short[] ids = MapSprite.shops[shopIndex * 2];
      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(35);
      }

      if (GameScreen.isKeyPressed(17)) {
         if (GameScreen.isKeyPressed(1)) {
            index--;
         } else {
            index++;
         }

         int clamped = Tools.clamp(index, 0, ids.length - 1);
         this.sceneView.panels[32].setMoreBelow(clamped != this.itemCount - 1);
         this.needsRefresh = true;
         this.sceneView.panels[32].cursor[0] = clamped;
         switch (mode) {
            case 0:
               this.menuText = Equipment.list[ids[clamped]].description;
               this.selectedItem = Equipment.list[ids[clamped]];
               break;
            case 1:
               this.menuText = Item.list[ids[clamped]].description;
               this.selectedItem = Item.list[ids[clamped]];
               break;
         }
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(31);
      }
   }

   /**
    * Shop menu 31: three options with wrap-around, -1 becoming 2 and 3 becoming 0; 0 opens the
    * goods list, 1 the offer and 2 returns to the map.
    */
   private void updateShopMenu() {
      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }

      if (GameScreen.isConfirmPressed()) {
         switch (this.sceneView.panels[35].cursor[0]) {
            case 0:
               this.setMenuState(33);
               break;
            case 1:
               this.setMenuState(34);
               break;
            case 2:
               this.changeState(3);
               break;
         }
      }

      if (GameScreen.isKeyPressed(17)) {
         int tab = this.sceneView.panels[35].cursor[0];
         if (GameScreen.isKeyPressed(16)) {
            tab++;
         } else {
            tab--;
         }

         if (tab < 0) {
            tab += 3;
         }

         this.sceneView.panels[35].cursor[0] = tab % 3;
      }
   }

   /**
    * Skill targets 27: confirm calls useSkill on each chosen member with element 4 of
    * activeHeroes[0].skillValues, so the leading hero's values count for every target, then
    * payForSkill on that member. Every member's hp (stats[5]) and energy are first stored in
    * lastHp and lastEnergy, and recovery screen 18 then receives the members.
    */
   private void updateAssignParty() {
      if (GameScreen.isBackPressed()) {
         this.setMenuState(24);
      }

      if (GameScreen.isConfirmPressed()) {
         boolean[] chosen = this.sceneView.panels[20].selection(this.party.memberCount);

         for (int i = 0; i < this.party.memberCount; i++) {
            Hero hero = (Hero) this.party.members[i];
            hero.lastHp = hero.stats[5];
            hero.lastEnergy = hero.energy;
            if (chosen[i]) {
               hero.useSkill(this.selectedSkill, this.activeHeroes[0].skillValues(this.selectedSkill)[4]);
               hero.payForSkill(this.selectedSkill);
            }
         }

         this.setMenuState(24);
         this.changeState(18);
      }

      if (GameScreen.isKeyPressed(17)) {
         int index = this.sceneView.panels[20].cursor[0];
         if (GameScreen.isKeyPressed(16)) {
            index++;
         } else {
            index--;
         }

         // The selection covers up to targetCount consecutive fighters from index, wrapping
         // around. Index 2 of 3 fighters with 2 rows selects 2 and 0.
         int shown = Math.min(this.targetCount, this.party.fighterCount);
         int[] targets = new int[shown];

         for (int i = 0; i < shown; i++) {
            targets[i] = Tools.wrap(index + i, 0, this.party.fighterCount - 1);
         }

         this.showTargets = true;
         this.sceneView.panels[20].select(targets);
      }
   }

   /**
    * Skill condition page 25 and power page 26 close on back or confirm to upgrade menu 24.
    */
   private void updateBackIfPressed() {
      if (GameScreen.isBackPressed() || GameScreen.isConfirmPressed()) {
         this.setMenuState(24);
      }
   }

   /**
    * Upgrade menu 24: confirm opens page 25 or 26 by cursor % 2, moves wrap the option within
    * 0..1, and back returns to skill grid 8.
    */
   private void updateUpgradeMenu() {
      if (GameScreen.isConfirmPressed()) {
         switch (this.sceneView.panels[7].cursor[0] % 2) {
            case 0:
               this.setMenuState(25);
               break;
            case 1:
               this.setMenuState(26);
               break;
         }
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(8);
      }

      if (GameScreen.isKeyPressed(17)) {
         int option = this.sceneView.panels[11].cursor[0];
         if (GameScreen.isKeyPressed(1)) {
            option--;
         } else {
            option++;
         }

         this.sceneView.panels[7].cursor[0] = Tools.wrap(option, 0, 1);
      }
   }

   /**
    * Skill grid 8, laid out row by row with grid.columns per row. Mask 17 (codes 1 and 16
    * together) moves a whole row and clamps into the grid: with 4 columns and 8 skills, a row down
    * from 6 gives 10, clamped to 7. Each move sets selectedSkill from activeHeroes[0].skillIds and
    * its description.
    */
   private void updateSkillGrid() {
      int index = this.sceneView.panels[22].cursor[0];
      Widget grid = this.sceneView.panels[22].widgets[0];
      if (GameScreen.isKeyPressed(17)) {
         if (GameScreen.isKeyPressed(1)) {
            index -= grid.columns;
         }

         if (GameScreen.isKeyPressed(16)) {
            index += grid.columns;
         }

         index = Tools.clamp(index, 0, grid.labels.length - 1);
         this.needsRefresh = true;
         this.selectedSkill = Skill.list[this.activeHeroes[0].skillIds[index]];
         this.menuText = this.selectedSkill.description;
         this.sceneView.panels[22].cursor[0] = index;
         this.sceneView.panels[22].showSkill(this.activeHeroes[0].skillIds, 1);
      }

      // Mask 68 (codes 64 and 4) moves within the row: from cursor 4 with 4 columns the row is
      // 4..7, so a decrement to 3 is clamped back to 4.
      if (GameScreen.isKeyPressed(68)) {
         int current = this.sceneView.panels[22].cursor[0];
         int columns = grid.columns;
         if (GameScreen.isKeyPressed(64)) {
            index--;
         }

         if (GameScreen.isKeyPressed(4)) {
            index++;
         }

         // keep the cursor inside its row, then inside the grid
         int clamped = Tools.clamp(Tools.clamp(index, current / columns * columns, current / columns * columns + columns - 1), 0, grid.labels.length - 1);
         this.needsRefresh = true;
         this.selectedSkill = Skill.list[this.activeHeroes[0].skillIds[clamped]];
         this.menuText = this.selectedSkill.description;
         this.sceneView.panels[22].cursor[0] = clamped;
         this.sceneView.panels[22].showSkill(this.activeHeroes[0].skillIds, 1);
      }

      if (GameScreen.isKeyPressed(128) || GameScreen.isKeyPressed(2)) {
         if (GameScreen.isKeyPressed(128)) {
            this.rotateParty(0);
         }

         if (GameScreen.isKeyPressed(2)) {
            this.rotateParty(1);
         }

         // After rotating, the grid and cards are refilled for the new leading hero; the grid
         // cursor is kept, and the description follows the skill it marks, wrapped as the grid
         // wraps it into the new hero's skills.
         this.sceneView.panels[22].setSkills(this.activeHeroes[0].skillIds);
         this.needsRefresh = true;
         this.selectedSkill = Skill.list[this.activeHeroes[0].skillIds[Tools.wrap(this.sceneView.panels[22].cursor[0], 0, grid.labels.length - 1)]];
         this.menuText = this.selectedSkill.description;
         this.sceneView.panels[2].showHero(this.activeHeroes[0]);
         this.sceneView.panels[6].showEquipment(this.activeHeroes[0]);
      }

      // Back drops selectedSkill and returns to hero actions 4; confirm opens upgrade menu 24 for
      // the selected skill.
      if (GameScreen.isBackPressed()) {
         this.selectedSkill = null;
         this.setMenuState(4);
      }

      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(24);
      }
   }

   /**
    * Paints the enabled panels in a fixed order, later ones over earlier ones, so notice 16,
    * prompt 33 and compare 40 come near the end and cover the menu. Any key press zeroes
    * frameCounter, so panel animations restart on input. The description panel receives menuText
    * only when needsRefresh is set.
    */
   private void drawWidgets() {
      if (GameScreen.isAnyKeyPressed()) {
         frameCounter = 0;
      }
      if (this.showFrame) {
         this.sceneView.panels[0].paint(graphics, frameCounter, 0);
      }
      if (this.showShopFrame) {
         this.sceneView.panels[37].paint(graphics, frameCounter, 0);
      }
      if (this.showOffer) {
         this.sceneView.panels[34].paint(graphics, frameCounter, 0);
      }
      if (this.showSystemMenu) {
         this.sceneView.panels[38].paint(graphics, frameCounter, GameScreen.keyCode);
      }
      if (this.showHeroCard) {
         this.sceneView.panels[1].paint(graphics, frameCounter, 0);
         this.sceneView.panels[2].paint(graphics, frameCounter, 0);
      }
      if (this.showSecondHeroCard) {
         this.sceneView.panels[3].paint(graphics, frameCounter, 0);
         this.sceneView.panels[4].paint(graphics, frameCounter, 0);
      }
      if (this.showEquipSlots) {
         this.sceneView.panels[5].paint(graphics, frameCounter, 0);
         this.sceneView.panels[6].paint(graphics, frameCounter, 0);
      }
      if (this.showComparison) {
         this.sceneView.panels[14].paint(graphics, frameCounter, 0);
      }
      if (this.showChapterList) {
         this.sceneView.panels[15].paint(graphics, frameCounter, 0);
      }
      if (this.showQuest) {
         this.sceneView.panels[18].paint(graphics, frameCounter, 0);
      }
      if (this.showInventory) {
         this.sceneView.panels[19].paint(graphics, frameCounter, 0);
      }
      if (this.showSkillGrid) {
         this.sceneView.panels[22].paint(graphics, frameCounter, 0);
      }
      if (this.showMoney) {
         this.sceneView.panels[23].paint(graphics, frameCounter, 0);
      }
      if (this.showShopList) {
         this.sceneView.panels[32].paint(graphics, frameCounter, 0);
      }
      if (this.showDescription) {
         if (this.needsRefresh) {
            this.sceneView.panels[9].setDescription(this.menuText);
            this.needsRefresh = false;
         }
         this.sceneView.panels[9].paint(graphics, frameCounter, 0);
      }
      if (this.showHints) {
         this.sceneView.panels[11].paint(graphics, frameCounter, 0);
      }
      if (this.showShopTitle) {
         this.sceneView.panels[31].paint(graphics, frameCounter, 0);
      }
      if (this.showTabs) {
         this.sceneView.panels[10].paint(graphics, frameCounter, 0);
      }
      if (this.showSlotCursor) {
         this.sceneView.panels[12].paint(graphics, frameCounter, GameScreen.keyCode);
      }
      if (this.showOptions) {
         this.sceneView.panels[7].paint(graphics, frameCounter, 0);
      }
      if (this.showCandidates) {
         this.sceneView.panels[8].paint(graphics, frameCounter, 0);
      }
      if (this.showStoryText) {
         this.sceneView.panels[17].paint(graphics, frameCounter, 0);
      }
      if (this.showQuantity) {
         this.sceneView.panels[21].paint(graphics, frameCounter, 0);
      }
      if (this.showShopMenu) {
         this.sceneView.panels[35].paint(graphics, frameCounter, 0);
      }
      if (this.showScrollMark) {
         this.sceneView.panels[13].paint(graphics, frameCounter, 0);
      }
      if (this.showTargets) {
         this.sceneView.panels[20].paint(graphics, frameCounter, 0);
      }
      if (this.showConfirm) {
         this.sceneView.panels[39].paint(graphics, frameCounter, 0);
      }
      if (this.showNotice) {
         this.sceneView.panels[16].paint(graphics, frameCounter, 0);
      }
      if (this.showPrompt) {
         this.sceneView.panels[33].paint(graphics, frameCounter, 0);
      }
      if (this.showCompare) {
         this.sceneView.panels[40].paint(graphics, frameCounter, 0);
      }
   }

   /**
    * Replacement choice 22: the index wraps as (index + n) % n over n fighters, so with 3 fighters
    * a decrement from 0 gives 2. Confirm puts the active hero into that fighter slot; menu 4 is
    * entered before notice 11 so the notice closes back to the hero actions.
    */
   private void updateFighterChoice() {
      int index = this.sceneView.panels[7].cursor[0];
      if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(16)) {
         if (GameScreen.isKeyPressed(1)) {
            index--;
         } else {
            index++;
         }

         index = (index + this.party.fighterCount) % this.party.fighterCount;
         this.sceneView.panels[20].select(new int[]{index});
      }

      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(4);
         this.setMenuState(11);
         this.party.setFighter(index, this.activeHeroes[0].id);
         this.sceneView.panels[16].setMessage(messages[11]);
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(4);
      }
   }

   /**
    * Sell quantity 21 is capped at the smaller of maxQuantity and 99. Confirm removes the row's
    * goods one at a time, quantity times, then adds quantity times sellPrice: selling 3 at 50
    * removes three and adds 150. A quantity of 0 removes nothing and still shows the dialog.
    */
   private void updateSellQuantity() {
      if (GameScreen.isKeyPressed(17)) {
         if (GameScreen.isKeyPressed(1)) {
            this.quantity--;
         } else {
            this.quantity++;
         }

         this.quantity = Tools.clamp(this.quantity, 0, Math.min(this.maxQuantity, 99));
         this.sceneView.panels[21].showQuantity(this.selectedItem, this.quantity, true);
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(19);
      }

      if (GameScreen.isConfirmPressed()) {
         int index = this.sceneView.panels[19].cursor[0];
         int total = 0;
         int sellPrice;
         if (this.menuMode == 0) {
            sellPrice = Equipment.list[this.itemIds[index]].sellPrice;
         } else {
            sellPrice = Item.list[this.itemIds[index]].sellPrice;
         }

         for (int i = 0; i < this.quantity; i++) {
            if (this.menuMode == 0) {
               this.party.removeEquipment(this.itemIds[index]);
            } else {
               this.party.removeItem(this.itemIds[index]);
            }
         }

         this.party.money += this.quantity * sellPrice;
         switch (this.menuMode) {
            case 0:
               this.setMenuState(17);
               break;
            case 1:
               this.setMenuState(18);
               break;
            case 2:
               this.setMenuState(42);
               break;
         }

         this.changeState(17);
         this.showDialog("\u51fa\u552e\u6210\u529f", 0, 10);
      }
   }

   /**
    * Target choice 20 acts on each chosen member by menuMode, after saving every member's hp and
    * energy into lastHp and lastEnergy; results starts at -1 for every member, which no result
    * check treats as success.
    */
   private void updateItemUse() {
      if (GameScreen.isBackPressed()) {
         this.setMenuState(19);
      }

      if (GameScreen.isConfirmPressed()) {
         boolean[] chosen = this.sceneView.panels[20].selection(this.party.memberCount);
         int consumed = 0;
         byte[] results = new byte[chosen.length];

         for (int i = 0; i < results.length; i++) {
            results[i] = -1;
         }

         short itemId = -1;

         for (int i = 0; i < this.party.memberCount; i++) {
            Hero hero = (Hero) this.party.members[i];
            hero.lastHp = hero.stats[5];
            hero.lastEnergy = hero.energy;
            if (chosen[i]) {
               switch (this.menuMode) {
                  case 0: {
                     short equipmentId = this.party.equipmentIds[this.sceneView.panels[19].cursor[0]];
                     Equipment equipment = Equipment.list[equipmentId];
                     // Equipment fits when its level is at most the hero's, its gender is 2 or the
                     // hero's, and its owner is 4 or the hero's id. Only the first chosen member
                     // is checked, because this case returns.
                     if (equipment.level <= hero.level && (equipment.gender == 2 || equipment.gender == hero.gender) && (equipment.owner == 4 || equipment.owner == hero.id)) {
                        this.selectedEquipmentId = equipmentId;
                        this.selectedHero = hero;
                        this.setMenuState(43);
                     } else {
                        // The notice names the first failing rule in the order owner, gender,
                        // level.
                        this.setMenuState(11);
                        if (equipment.owner != 4 && equipment.owner != hero.id) {
                           this.sceneView.panels[16].setMessage(levelMessages[2]);
                        } else if (equipment.gender != 2 && equipment.gender != hero.gender) {
                           this.sceneView.panels[16].setMessage(levelMessages[1]);
                        } else if (equipment.level > hero.level) {
                           this.sceneView.panels[16].setMessage(levelMessages[0]);
                        }
                     }
                     return;
                  }
                  case 1:
                     itemId = this.itemIds[this.sceneView.panels[19].cursor[0]];
                     // useItem's result is kept per member; after the loop a 0 anywhere consumes
                     // one piece of the item.
                     results[i] = (byte) hero.useItem(Item.list[itemId]);
                     break;
                  case 2: {
                     itemId = this.itemIds[this.sceneView.panels[19].cursor[0]];
                     Item book = Item.list[itemId];
                     // A book's skill is Skill.list[book.id - 42] and the level shown is (book.id
                     // - 42) % 6 + 1, so book 50 gives skill 8 at level 3. Each result opens a
                     // dialog, and as showDialog overwrites the same label, the last chosen
                     // member's message is the one seen; continue moves on to the next member.
                     switch (this.party.members[i].useItem(book)) {
                        case 0: {
                           this.changeState(17);
                           StringBuffer buffer = new StringBuffer();
                           buffer.append(Skill.list[book.id - 42].name);
                           buffer.append("\u5347\u5230");
                           buffer.append((book.id - 42) % 6 + 1);
                           buffer.append("\u7ea7");
                           this.showDialog(buffer.toString(), 0, 10);
                           // consumed makes sure only one book is removed for the whole selection,
                           // however many members take it.
                           if (consumed == 0) {
                              this.party.removeItem(itemId);
                              consumed = 1;
                           }
                           continue;
                        }
                        case 1:
                           this.changeState(17);
                           this.showDialog("\u6280\u80fd\u7b49\u7ea7\u8fc7\u4f4e", 0, 10);
                           continue;
                        case 2:
                           this.changeState(17);
                           this.showDialog("\u5df2\u9886\u609f\u8be5\u6280\u80fd", 0, 10);
                           continue;
                        case 3:
                           this.changeState(17);
                           this.showDialog("\u751f\u6da9\u65e0\u6cd5\u9886\u609f", 0, 10);
                           continue;
                        case 4:
                           this.changeState(17);
                           this.showDialog("\u89d2\u8272\u6b7b\u4ea1\u65e0\u6cd5\u4f7f\u7528", 0, 10);
                           continue;
                        case 5: {
                           this.changeState(17);
                           StringBuffer buffer = new StringBuffer();
                           buffer.append(hero.name.substring(1));
                           buffer.append("\u9886\u609f");
                           buffer.append(Skill.list[book.id - 42].name);
                           this.showDialog(buffer.toString(), 0, 10);
                           if (consumed == 0) {
                              this.party.removeItem(itemId);
                              consumed = 1;
                           }
                           continue;
                        }
                        default:
                           continue;
                     }
                  }
                  default:
                     break;
               }
            }
         }

         // After the loop equipment returns to its list and books to theirs. Items consume one
         // piece if any member got 0, reopen item list 18 and show recovery screen 18; if none
         // did, a dialog says so. itemId is the same row for every member.
         switch (this.menuMode) {
            case 0:
               this.setMenuState(17);
               break;
            case 1: {
               int used = 0;

               for (int i = 0; i < results.length; i++) {
                  if (results[i] == 0 && used == 0) {
                     this.party.removeItem(itemId);
                     this.setMenuState(18);
                     used = 1;
                  }
               }

               if (used == 0) {
                  this.changeState(17);
                  this.showDialog("\u89d2\u8272\u65e0\u6cd5\u4f7f\u7528", 0, 10);
                  break;
               }
               this.changeState(18);
               break;
            }
            case 2:
               this.setMenuState(42);
               break;
         }
      }

      // Mask 17 moves the targets: they start at the wrapped index and run over targetCount
      // fighters modulo fighterCount, so with 3 fighters and 2 targets an index of 2 marks 2 and
      // 0. Panels 20 and 7 both take the new cursor.
      if (GameScreen.isKeyPressed(17)) {
         int index = this.sceneView.panels[20].cursor[0];
         if (GameScreen.isKeyPressed(16)) {
            index++;
         } else {
            index--;
         }

         int wrapped = Tools.wrap(index, 0, this.party.fighterCount - 1);
         int shown = Math.min(this.targetCount, this.party.fighterCount);
         int[] targets = new int[shown];

         for (int i = 0; i < shown; i++) {
            targets[i] = (wrapped + i) % this.party.fighterCount;
         }

         this.showTargets = true;
         this.sceneView.panels[20].select(targets);
         this.sceneView.panels[20].cursor[0] = wrapped;
         this.sceneView.panels[7].cursor[0] = wrapped;
      }
   }

   /**
    * Options 19 for the chosen row: back returns to the list of menuMode; confirm opens targets 20
    * for option 0, or sell 21 for option 1 when sellPrice is not 0, else notice messages[6].
    */
   private void updateItemOptions() {
      if (GameScreen.isBackPressed()) {
         switch (this.menuMode) {
            case 0:
               this.setMenuState(17);
               break;
            case 1:
               this.setMenuState(18);
               break;
            case 2:
               this.setMenuState(42);
               break;
         }
      }

      if (GameScreen.isConfirmPressed()) {
         switch (this.sceneView.panels[7].cursor[0] % 2) {
            case 0:
               this.setMenuState(20);
               this.sceneView.panels[7].cursor[0] = 0;
               break;
            case 1:
               if (this.selectedItem.sellPrice != 0) {
                  this.setMenuState(21);
                  break;
               }
               this.setMenuState(11);
               this.sceneView.panels[16].setMessage(messages[6]);
               break;
         }
      }

      if (GameScreen.isKeyPressed(17)) {
         int option = this.sceneView.panels[11].cursor[0];
         if (GameScreen.isKeyPressed(1)) {
            option--;
         } else {
            option++;
         }

         this.sceneView.panels[7].cursor[0] = Tools.wrap(option, 0, 1);
      }
   }

   /**
    * Inventory pages 17, 18 and 42 (modes 0, 1, 2). Keys 64 and 4 step through the pages in the
    * ring party 0, equipment 17, items 18, books 42, chapters 10; back returns to the map.
    */
   private void updateInventory() {
      if (GameScreen.isKeyRepeated(17)) {
         // An empty list returns at once, so no other key is handled in that frame.
         if (this.itemCounts.length == 0) {
            return;
         }

         int index = this.sceneView.panels[19].cursor[0];
         if (GameScreen.isKeyRepeated(1)) {
            index--;
         } else {
            index++;
         }

         // Mode 0 reads party.equipmentIds directly while modes 1 and 2 read the filtered itemIds;
         // both clamp to 0..itemCount - 1 and set maxQuantity to the row's count for the sell
         // menu.
         int clamped = Tools.clamp(index, 0, this.itemCount - 1);
         this.sceneView.panels[19].setMoreBelow(clamped != this.itemCount - 1);
         this.needsRefresh = true;
         switch (this.menuMode) {
            case 0:
               this.menuText = Equipment.list[this.party.equipmentIds[clamped]].description;
               this.selectedItem = Equipment.list[this.party.equipmentIds[clamped]];
               this.maxQuantity = this.party.equipmentCounts[clamped];
               break;
            case 1:
            case 2:
               this.menuText = Item.list[this.itemIds[clamped]].description;
               this.selectedItem = Item.list[this.itemIds[clamped]];
               this.maxQuantity = this.itemCounts[clamped];
               break;
         }

         this.sceneView.panels[19].cursor[0] = clamped;
      }

      if (GameScreen.isConfirmPressed()) {
         if (this.itemCounts.length == 0) {
            return;
         }

         this.sceneView.panels[19].setFocus(false);
         // Only usable items look at targetMode: 3 and above cannot be used from this menu, 0
         // marks one fighter, 1 item.targetCount fighters and 2 all fighters. Equipment and books
         // always mark one.
         if (this.menuMode != 1) {
            this.targetCount = 1;
            this.setMenuState(19);
            this.sceneView.panels[7].cursor[0] = 0;
         } else {
            Item item = Item.list[this.itemIds[this.sceneView.panels[19].cursor[0]]];
            if (item.targetMode >= 3) {
               this.setMenuState(11);
               this.sceneView.panels[16].setMessage(messages[5]);
            } else {
               if (item.targetMode == 0) {
                  this.targetCount = 1;
               } else if (item.targetMode == 1) {
                  this.targetCount = item.targetCount;
               } else {
                  this.targetCount = this.party.fighterCount;
               }

               this.setMenuState(19);
               this.sceneView.panels[7].cursor[0] = 0;
            }
         }
      }

      if (GameScreen.isKeyPressed(64)) {
         switch (this.menuMode) {
            case 0:
               this.setMenuState(0);
               break;
            case 1:
               this.setMenuState(17);
               break;
            case 2:
               this.setMenuState(18);
               break;
         }
      }

      if (GameScreen.isKeyPressed(4)) {
         switch (this.menuMode) {
            case 0:
               this.setMenuState(18);
               break;
            case 1:
               this.setMenuState(42);
               break;
            case 2:
               this.setMenuState(10);
               break;
         }
      }

      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }
   }

   /**
    * Quest page 16: mask 130 (codes 128 and 2) turns the page among questCount pages, wrapping by
    * adding questCount and taking the remainder, so with 3 quests a decrement from 0 gives 2. The
    * page shown is the (questPage + 1)-th non-null quest slot, and the return ends the frame's key
    * handling.
    */
   private void updateQuestPage() {
      if (GameScreen.isKeyPressed(130) && MapSprite.questCount != 0) {
         if (GameScreen.isKeyPressed(128)) {
            this.questPage--;
         } else {
            this.questPage++;
         }

         this.questPage += MapSprite.questCount;
         this.questPage %= MapSprite.questCount;
         int found = 0;

         for (int i = 0; i < MapSprite.quests.length; i++) {
            if (MapSprite.quests[i] != null) {
               found++;
               if (found == this.questPage + 1) {
                  short questId = MapSprite.quests[i][0];
                  this.sceneView.panels[18].showQuest(found, MapSprite.questTitles[questId], MapSprite.questStates[questId]);
                  return;
               }
            }
         }
      }

      if (GameScreen.isKeyPressed(64)) {
         this.setMenuState(18);
      }

      if (GameScreen.isKeyPressed(4)) {
         this.setMenuState(10);
         this.sceneView.panels[15].cursor[0] = 0;
      }

      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }
   }

   /**
    * Hero purchase 23: Tools.purchase(13) unlocks the active hero and saves record 2. With fewer
    * than 3 fighters the hero joins at slot fighterCount; otherwise replacement choice 22 opens. A
    * failed purchase returns to the hero actions under a dialog.
    */
   private void buyHero() {
      if (GameScreen.isConfirmPressed()) {
         if (Tools.purchase(13)) {
            this.activeHeroes[0].unlocked = true;
            this.saveRecord(2);
            if (this.party.fighterCount < 3) {
               this.setMenuState(4);
               this.party.setFighter(this.party.fighterCount, this.activeHeroes[0].id);
               this.setMenuState(11);
               this.sceneView.panels[16].setMessage(messages[11]);
            } else {
               this.setMenuState(22);
            }
         } else {
            this.setMenuState(4);
            this.changeState(17);
            this.showDialog("\u8d2d\u4e70\u5931\u8d25", 0, 10);
         }
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(4);
      }
   }

   /**
    * Paid reward 15: on success the chapter's equipment is added, its slot set to -1,
    * hasSpecialItem set, which frees the rewards of chapters 2 onward in updateStory, and record 2
    * saved.
    */
   private void buyStoryReward() {
      if (GameScreen.isConfirmPressed()) {
         if (Tools.purchase(16)) {
            this.setMenuState(12);
            this.setMenuState(11);
            this.party.addEquipment(storyRewardIds[this.selectedChapter]);
            StringBuffer buffer = new StringBuffer();
            buffer.append(messages[4]);
            buffer.append(Equipment.list[storyRewardIds[this.selectedChapter]].name);
            this.sceneView.panels[16].setMessage(buffer.toString());
            storyRewardIds[this.selectedChapter] = -1;
            hasSpecialItem = true;
            this.saveRecord(2);
         } else {
            this.setMenuState(12);
         }
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(12);
      }
   }

   /**
    * Closes the notice to previousMenuState, the menu that was active when notice 11 was entered.
    */
   private void updateNotice() {
      if (GameScreen.isBackPressed() || GameScreen.isConfirmPressed()) {
         this.setMenuState(this.previousMenuState);
      }
   }

   /**
    * Story text 13 closes to story menu 12 on either key.
    */
   private void updateBackOrConfirm() {
      if (GameScreen.isBackPressed() || GameScreen.isConfirmPressed()) {
         this.setMenuState(12);
      }
   }

   /**
    * Story menu 12 for selectedChapter, taken from the chapter list cursor: option 0 plays the
    * chapter's stage file in state 6 once the chapter is reached, option 1 shows its text, option
    * 2 gives its reward. Chapters 0 and 1 give rewards freely; later ones need hasSpecialItem, and
    * without it the paid reward 15 opens.
    */
   private void updateStory() {
      if (GameScreen.isBackPressed()) {
         this.setMenuState(10);
      }

      if (GameScreen.isConfirmPressed()) {
         this.selectedChapter = this.sceneView.panels[15].cursor[0];
         switch (this.sceneView.panels[7].cursor[0] % 3) {
            case 0:
               // Setting menu 12 after changeState(6) leaves menuState at 12, which state 6 enters
               // again once the stage file has played.
               if (this.selectedChapter >= 0 && this.storyProgress > this.selectedChapter) {
                  this.changeState(6);
                  this.setMenuState(12);
                  break;
               }
               this.showStoryText = true;
               this.sceneView.panels[17].showStory(this.storyProgress, this.selectedChapter, storyTexts[0], storyTexts[2], storyLocked[0], storyLocked[1]);
               this.setMenuState(11);
               if (this.selectedChapter < 0) {
                  this.sceneView.panels[16].setMessage(messages[0]);
                  break;
               }
               if (this.storyProgress <= this.selectedChapter) {
                  this.sceneView.panels[16].setMessage(messages[1]);
               }
               break;
            case 1:
               this.setMenuState(13);
               break;
            case 2:
               if (this.selectedChapter >= 0 && this.storyProgress > this.selectedChapter && (this.selectedChapter < 2 || hasSpecialItem)) {
                  this.setMenuState(11);
                  if (storyRewardIds[this.selectedChapter] == -1) {
                     this.sceneView.panels[16].setMessage(messages[3]);
                     break;
                  }
                  this.party.addEquipment(storyRewardIds[this.selectedChapter]);
                  StringBuffer buffer = new StringBuffer();
                  buffer.append(messages[4]);
                  buffer.append(Equipment.list[storyRewardIds[this.selectedChapter]].name);
                  this.sceneView.panels[16].setMessage(buffer.toString());
                  storyRewardIds[this.selectedChapter] = -1;
                  break;
               }
               this.showStoryText = true;
               this.sceneView.panels[17].showStory(this.storyProgress, this.selectedChapter, storyTexts[0], storyTexts[2], storyLocked[0], storyLocked[1]);
               this.setMenuState(11);
               if (this.selectedChapter < 0) {
                  this.sceneView.panels[16].setMessage(messages[0]);
                  break;
               }
               if (this.storyProgress <= this.selectedChapter) {
                  this.sceneView.panels[16].setMessage(messages[1]);
                  break;
               }
               if (this.selectedChapter >= 2 && !hasSpecialItem) {
                  this.setMenuState(15);
                  this.sceneView.panels[16].setMessage(messages[2]);
               }
               break;
         }
      }

      if (GameScreen.isKeyPressed(17)) {
         int option = this.sceneView.panels[11].cursor[0];
         if (GameScreen.isKeyPressed(1)) {
            option--;
         } else {
            option++;
         }

         this.sceneView.panels[7].cursor[0] = Tools.wrap(option, 0, 2);
      }
   }

   /**
    * Chapter list 10: moves clamp to the chapter titles, and a chapter above storyProgress gets
    * the locked text. Confirm opens story menu 12 at option 0.
    */
   private void updateChapterList() {
      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(12);
         this.sceneView.panels[7].cursor[0] = 0;
      }

      if (GameScreen.isKeyPressed(17)) {
         int chapter = this.sceneView.panels[15].cursor[0];
         if (GameScreen.isKeyPressed(16)) {
            chapter++;
         } else {
            chapter--;
         }

         // With six titles the cursor stays within 0..5; the chapter equal to storyProgress still
         // shows its description, the same rule openChapterList uses.
         int clamped = Tools.clamp(chapter, 0, storyTexts[0].length - 1);
         this.sceneView.panels[15].cursor[0] = clamped;
         this.needsRefresh = true;
         if (clamped > this.storyProgress) {
            this.menuText = storyLocked[1];
         } else {
            this.menuText = storyTexts[1][clamped];
         }
      }

      if (GameScreen.isKeyPressed(64)) {
         this.setMenuState(42);
      }

      if (GameScreen.isKeyPressed(4)) {
         this.setMenuState(0);
      }

      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }
   }

   /**
    * Candidate list 5: row 0 is an extra row with its own fixed text and rows 1 to entries.length
    * are the candidates, which is why the clamp's upper bound is entries.length and not one less.
    */
   private void updateEquipChange() {
      if (GameScreen.isBackPressed()) {
         this.setMenuState(9);
      }

      if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(16)) {
         int index = this.sceneView.panels[8].cursor[0];
         if (GameScreen.isKeyPressed(16)) {
            index++;
         } else {
            index--;
         }

         short[] entries = this.sceneView.panels[8].entries;
         int clamped = Tools.clamp(index, 0, entries.length);
         this.sceneView.panels[8].cursor[0] = clamped;
         this.needsRefresh = true;
         if (clamped == 0) {
            this.menuText = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
         } else if (this.party.equipmentIds[clamped - 1] != -1) {
            this.menuText = Equipment.list[entries[clamped - 1]].description;
         }

         // The scroll mark shows only when the candidates plus row 0 overflow the widget's rows
         // and the cursor sits on the last row.
         if (entries.length + 1 > this.sceneView.panels[8].widgets[1].rows) {
            if (clamped != entries.length) {
               this.showScrollMark = false;
            } else {
               this.showScrollMark = true;
            }
         } else {
            this.showScrollMark = false;
         }

         // The slot cursor can be negative; adding equipped.length until it is not and taking the
         // remainder maps -1 with 5 slots to slot 4.
         int slot;
         for (slot = this.sceneView.panels[12].cursor[0]; slot < 0; slot += this.activeHeroes[0].equipped.length) {
         }
         int slotIndex = slot % this.activeHeroes[0].equipped.length;
         this.sceneView.panels[14].showComparison(this.activeHeroes[0], slotIndex, this.sceneView.panels[8].entries, this.sceneView.panels[8].cursor[0]);
      }

      if (GameScreen.isConfirmPressed()) {
         int slot;
         for (slot = this.sceneView.panels[12].cursor[0]; slot < 0; slot += this.activeHeroes[0].equipped.length) {
         }
         int slotIndex = slot % this.activeHeroes[0].equipped.length;
         // Confirm hands the slot, the cursor row and the candidates to equipFromList, then
         // rebuilds the list with the cursor at 0.
         this.activeHeroes[0].equipFromList(slotIndex, this.sceneView.panels[8].cursor[0], this.sceneView.panels[8].entries);
         this.setMenuState(5);
         this.sceneView.panels[8].cursor[0] = 0;
      }
   }

   /**
    * Slot choice 9: a move wraps the slot as (slot ± 1 + n) % n over n slots, so with 5 slots a
    * decrement from 0 gives 4, and the description becomes the equipment in that slot, or stays
    * empty for -1. Confirm opens candidate list 5, back returns to menu 3.
    */
   private void updateSlotChoice() {
      if (GameScreen.isBackPressed()) {
         this.setMenuState(3);
      }

      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(5);
      }

      if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(16)) {
         this.needsRefresh = true;
         this.menuText = "";
         int slot;
         for (slot = this.sceneView.panels[12].cursor[0]; slot < 0; slot += this.activeHeroes[0].equipped.length) {
         }

         if (GameScreen.isKeyPressed(16)) {
            slot++;
         } else {
            slot--;
         }

         int slotIndex = (slot + this.activeHeroes[0].equipped.length) % this.activeHeroes[0].equipped.length;
         if (this.activeHeroes[0].equipped[slotIndex] != -1) {
            this.menuText = Equipment.list[this.activeHeroes[0].equipped[slotIndex]].description;
         }
      }
   }

   /**
    * Hero equipment 3: keys 128 and 2 turn the party and refresh the hero card and slots; confirm
    * opens slot choice 9 at slot 0, keys 64 and 4 switch to chapters 10 or equipment 17, and back
    * returns to hero actions 4.
    */
   private void updateHeroEquipment() {
      if (GameScreen.isKeyPressed(128) || GameScreen.isKeyPressed(2)) {
         if (GameScreen.isKeyPressed(128)) {
            this.rotateParty(0);
         }

         if (GameScreen.isKeyPressed(2)) {
            this.rotateParty(1);
         }

         this.sceneView.panels[2].showHero(this.activeHeroes[0]);
         this.sceneView.panels[6].showEquipment(this.activeHeroes[0]);
      }

      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(9);
         this.sceneView.panels[12].cursor[0] = 0;
      }

      if (GameScreen.isKeyPressed(64)) {
         this.setMenuState(10);
         this.sceneView.panels[15].cursor[0] = 0;
      }

      if (GameScreen.isKeyPressed(4)) {
         this.setMenuState(17);
      }

      if (GameScreen.isBackPressed()) {
         this.setMenuState(4);
      }
   }

   /**
    * Hero actions 4 with four options chosen by cursor % 4: 0 opens menu 3, 1 restores hp of the
    * active hero at the cost of the member with id 1, 2 makes the hero a fighter, 3 opens the
    * skill grid.
    */
   private void updateHeroActions() {
      if (GameScreen.isBackPressed()) {
         this.setMenuState(0);
      }

      if (GameScreen.isConfirmPressed()) {
         switch (this.sceneView.panels[7].cursor[0] % 4) {
            case 0:
               this.setMenuState(3);
               break;
            case 1: {
               // The member with id 1 must be alive with at least 20 energy and the active hero
               // alive. The notices are messages[19] when that member is dead, [7] for too little
               // energy, [20] for a dead target and [8] when no member has id 1, as notice then
               // stays empty. Example: 100 of 200 hp becomes 160.
               String notice = "";
               for (int i = 0; i < this.party.memberCount; i++) {
                  Hero hero = (Hero) this.party.members[i];
                  hero.lastHp = hero.stats[5];
                  hero.lastEnergy = hero.energy;
               }
               int i = 0;
               while (i < this.party.memberCount) {
                  if (this.party.members[i].id != 1) {
                     i++;
                     continue;
                  }
                  if (this.party.members[i].alive) {
                     if (((Hero) this.party.members[i]).energy >= 20) {
                        if (this.activeHeroes[0].alive) {
                           // heal 30% of the maximum hp at the cost of 20 energy
                           int hp = this.activeHeroes[0].stats[5] + this.activeHeroes[0].maxStats[5] * 30 / 100;
                           this.activeHeroes[0].stats[5] = Tools.clamp(hp, 0, this.activeHeroes[0].maxStats[5]);
                           ((Hero) this.party.members[i]).energy -= 20;
                           this.changeState(18);
                           this.setMenuState(4);
                           return;
                        }
                        notice = messages[20];
                     } else {
                        notice = messages[7];
                     }
                  } else {
                     notice = messages[19];
                  }
                  break;
               }
               this.setMenuState(11);
               if (notice.equals("")) {
                  notice = messages[8];
               }
               this.sceneView.panels[16].setMessage(notice);
               break;
            }
            // A hero already in the fighter list gets messages[10]. With fewer than 3 fighters an
            // unlocked hero is appended and a locked one opens hero purchase 23. With 3 fighters
            // replacement choice 22 opens, or purchase 23 when the hero is locked.
            case 2: {
               for (int i = 0; i < this.party.fighterCount; i++) {
                  if (this.activeHeroes[0].id == this.party.fighters[i]) {
                     this.setMenuState(11);
                     this.sceneView.panels[16].setMessage(messages[10]);
                     return;
                  }
               }
               if (this.party.fighterCount < 3) {
                  if (this.activeHeroes[0].unlocked) {
                     this.party.setFighter(this.party.fighterCount, this.activeHeroes[0].id);
                     this.setMenuState(11);
                     this.sceneView.panels[16].setMessage(messages[11]);
                     break;
                  }
                  this.setMenuState(23);
                  StringBuffer buffer = new StringBuffer();
                  buffer.append(this.activeHeroes[0].name);
                  buffer.append(messages[12]);
                  this.sceneView.panels[16].setMessage(buffer.toString());
                  break;
               }
               this.setMenuState(22);
               if (!this.activeHeroes[0].unlocked) {
                  this.setMenuState(23);
                  StringBuffer buffer = new StringBuffer();
                  buffer.append(this.activeHeroes[0].name);
                  buffer.append(messages[12]);
                  this.sceneView.panels[16].setMessage(buffer.toString());
               }
               break;
            }
            case 3:
               // A hero without skills cannot open the skill grid, because openSkillGrid reads
               // skillIds[0].
               if (this.activeHeroes[0].skillIds.length <= 0) {
                  this.setMenuState(11);
                  this.sceneView.panels[16].setMessage(messages[13]);
                  break;
               }
               this.setMenuState(8);
               break;
         }
      }

      if (GameScreen.isKeyPressed(17)) {
         int option = this.sceneView.panels[11].cursor[0];
         if (GameScreen.isKeyPressed(1)) {
            option--;
         } else {
            option++;
         }

         this.sceneView.panels[7].cursor[0] = Tools.wrap(option, 0, 3);
      }
   }

   /**
    * Party page 0: keys 1 and 16 turn the party and refresh both cards; 64 and 4 switch pages,
    * back returns to the map and confirm opens hero actions 4.
    */
   private void updateHeroCycle() {
      if (GameScreen.isKeyPressed(1) || GameScreen.isKeyPressed(16)) {
         if (GameScreen.isKeyPressed(1)) {
            this.rotateParty(0);
         }

         if (GameScreen.isKeyPressed(16)) {
            this.rotateParty(1);
         }

         this.sceneView.panels[2].showHero(this.activeHeroes[0]);
         if (this.party.memberCount > 1) {
            this.showSecondHeroCard = true;
            this.sceneView.panels[4].showHero(this.activeHeroes[1]);
         }
      }

      if (GameScreen.isKeyPressed(64)) {
         this.setMenuState(10);
         this.sceneView.panels[15].cursor[0] = 0;
      }

      if (GameScreen.isKeyPressed(4)) {
         this.setMenuState(17);
      }

      if (GameScreen.isBackPressed()) {
         this.changeState(3);
      }

      if (GameScreen.isConfirmPressed()) {
         this.setMenuState(4);
         this.sceneView.panels[7].cursor[0] = 0;
      }
   }

   /**
    * Turns activeHeroes by one place: direction 0 moves the last hero to the front and 1 moves the
    * first to the end, so [A, B, C] becomes [C, A, B] or [B, C, A].
    */
   private void rotateParty(int direction) {
      switch (direction) {
         case 0: {
            Hero last = this.activeHeroes[this.activeHeroes.length - 1];

            for (int i = this.activeHeroes.length - 1; i > 0; i--) {
               this.activeHeroes[i] = this.activeHeroes[i - 1];
            }

            this.activeHeroes[0] = last;
            break;
         }
         case 1: {
            Hero first = this.activeHeroes[0];

            for (int i = 0; i < this.activeHeroes.length - 1; i++) {
               this.activeHeroes[i] = this.activeHeroes[i + 1];
            }

            this.activeHeroes[this.activeHeroes.length - 1] = first;
            break;
         }
      }
   }

   /**
    * Switches menus: every show flag is reset with only the frame on, clearMenu sets panel 0, and
    * the state's helper turns on and fills its panels. Callers that set a notice text do it after
    * this call, because the helper for 11 only flips flags.
    */
   public void setMenuState(int stateId) {
      // Notice 11 and coin offer 36 are overlays that return to lastMenuState, so they must not
      // overwrite it.
      if (stateId != 11 && stateId != 36) {
         lastMenuState = stateId;
      }

      // previousMenuState is the back target used by updateNotice.
      this.previousMenuState = this.menuState;
      this.menuState = stateId;
      this.showDescription = false;
      this.showHeroCard = false;
      this.showSecondHeroCard = false;
      this.showOptions = false;
      this.showTabs = false;
      this.showHints = false;
      this.showEquipSlots = false;
      this.showSlotCursor = false;
      this.showCandidates = false;
      this.showScrollMark = false;
      this.showComparison = false;
      this.showChapterList = false;
      this.showNotice = false;
      this.showStoryText = false;
      this.showFrame = true;
      this.showQuest = false;
      this.showInventory = false;
      this.showTargets = false;
      this.showQuantity = false;
      this.showSkillGrid = false;
      this.showMoney = false;
      this.showShopMenu = false;
      this.showShopFrame = false;
      this.showShopList = false;
      this.showOffer = false;
      this.showPrompt = false;
      this.showShopTitle = false;
      this.showSystemMenu = false;
      this.showConfirm = false;
      this.showCompare = false;
      this.clearMenu(stateId);
      switch (stateId) {
         case 0:
            this.showPartyPage();
            break;
         case 3:
            this.showHeroEquipment();
            break;
         case 4:
            this.showHeroActions();
            break;
         case 5:
            this.showEquipScreen();
            break;
         case 8:
            this.openSkillGrid(this.activeHeroes[0]);
            break;
         case 9:
            this.showSlotChoice();
            break;
         case 10:
            this.openChapterList();
            break;
         case 11:
         case 15:
         case 23:
            this.showBlankMenuAlt();
            break;
         case 12:
            this.showStoryMenu();
            break;
         case 13:
            this.showStoryOptions();
            break;
         case 14:
            this.showBlankMenu();
            break;
         case 16:
            this.showQuestPage();
            break;
         case 17:
            this.openInventory(0);
            break;
         case 18:
            this.openInventory(1);
            break;
         case 19:
            this.showItemOptions();
            break;
         case 20:
            this.showItemTargets();
            break;
         case 21:
            this.showSellQuantity();
            break;
         case 22:
            this.showFighterChoice();
            break;
         case 24:
            this.showUpgradeMenu();
            break;
         case 25:
            this.showSkillCondition();
            break;
         case 26:
            this.showSkillPower();
            break;
         case 27:
            this.showSkillTargets();
            break;
         case 31:
            this.openShopMenu();
            break;
         case 32:
            this.openShopList(1);
            break;
         case 33:
            this.openShopList(shopKind);
            break;
         case 34:
            this.openOffer(MapSprite.shops[shopIndex * 2 + 1][0]);
            break;
         case 35:
            this.showBuyQuantity();
            break;
         case 36:
            this.showTradeOffer(0);
            break;
         case 37:
            this.openSystemMenu();
            break;
         case 38:
            this.showConfirmPrompt(0);
            break;
         case 40:
            this.showConfirmPrompt(1);
            break;
         case 41:
            this.showConfirmPrompt(2);
            break;
         case 42:
            this.openInventory(2);
            break;
         case 43:
            this.showEquipCompare(this.selectedHero, this.selectedEquipmentId);
            break;
      }
   }

   /**
    * Fills compare panel 40 with the equipment worn in the candidate's slot, or null when that
    * slot holds -1, against the candidate.
    */
   private void showEquipCompare(Hero hero, int equipmentId) {
      Equipment candidate = Equipment.list[equipmentId];
      int wornId = hero.equipped[candidate.slot];
      Equipment worn = null;
      if (wornId != -1) {
         worn = Equipment.list[wornId];
      }

      this.sceneView.panels[40].compare(worn, candidate);
      this.showCompare = true;
   }

   /**
    * Shared by prompts 38, 40 and 41: the chosen text goes into panel 39 with its lines cleared,
    * and the frame is hidden so panel 39 is drawn alone.
    */
   private void showConfirmPrompt(int hintIndex) {
      this.sceneView.panels[39].widgets[6].text = battleHints[hintIndex];
      this.sceneView.panels[39].widgets[6].lines = null;
      this.showConfirm = true;
      this.showFrame = false;
   }

   /**
    * Labels option 3 of panel 38 after the music flag before the menu is shown.
    */
   private void openSystemMenu() {
      if (Tools.musicEnabled) {
         this.sceneView.panels[38].widgets[4].labels[3] = "\u5173\u95ed\u97f3\u4e50";
      } else {
         this.sceneView.panels[38].widgets[4].labels[3] = "\u97f3\u4e50\u5f00\u542f";
      }

      this.showSystemMenu = true;
      this.showFrame = false;
   }

   /**
    * The buy limit comes from party.buyLimit for the item and menuMode, and the count starts at 0.
    */
   private void showBuyQuantity() {
      this.showFrame = false;
      this.showShopFrame = true;
      this.maxQuantity = this.party.buyLimit(this.selectedItem.id, this.menuMode);
      this.showQuantity = true;
      this.sceneView.panels[21].cursor[0] = 0;
      this.sceneView.panels[21].showQuantity(this.selectedItem, 0, false);
      this.quantity = 0;
   }

   private void showTradeOffer(int offerIndex) {
      this.showFrame = false;
      this.showPrompt = true;
      this.sceneView.panels[33].setText(tradeHints[offerIndex]);
   }

   /**
    * Offer titles and texts are grouped by three ids from 142: (id - 142) / 3 sends ids 142 to 144
    * to entry 0 and 148 to entry 2.
    */
   private void openOffer(int id) {
      this.showFrame = false;
      this.showOffer = true;
      this.selectedItem = Equipment.list[id];
      this.sceneView.panels[34].showOffer(MapSprite.offerTitles[(id - 142) / 3], MapSprite.offerTexts[(id - 142) / 3], this.selectedItem);
   }

   /**
    * Fills goods list 32 from row shopIndex * 2 of MapSprite.shops: the first good is selected and
    * described, the title widget shows mode + 1, and setList learns whether there is more than one
    * row.
    */
   private void openShopList(int mode) {
      this.menuMode = mode;
      short[] ids = MapSprite.shops[shopIndex * 2];
      switch (mode) {
         case 0:
            this.menuText = Equipment.list[ids[0]].description;
            this.selectedItem = Equipment.list[ids[0]];
            break;
         case 1:
            this.menuText = Item.list[ids[0]].description;
            this.selectedItem = Item.list[ids[0]];
            break;
      }

      this.sceneView.panels[31].widgets[0].values[0] = mode + 1;
      this.sceneView.panels[32].cursor[0] = 0;
      this.showFrame = false;
      this.showShopFrame = true;
      this.showShopTitle = true;
      this.showShopList = true;
      this.showDescription = true;
      this.needsRefresh = true;
      this.itemCount = ids.length;
      this.menuMode = mode;
      this.sceneView.panels[32].setList(this.itemCount != 1, ids, new short[0], this.menuMode, false);
   }

   private void openShopMenu() {
      this.showFrame = false;
      this.showShopMenu = true;
      this.sceneView.panels[35].cursor[0] = 0;
   }

   /**
    * Skill targets 27: names are those of the first fighterCount members, and the first
    * min(targetCount, fighterCount) of them start marked.
    */
   private void showSkillTargets() {
      this.showSkillGrid = true;
      String[] names = new String[this.party.fighterCount];

      for (int i = 0; i < this.party.fighterCount; i++) {
         names[i] = ((Hero) this.party.members[i]).name;
      }

      this.showOptions = true;
      this.sceneView.panels[7].setItems(names);
      int shown = Math.min(this.targetCount, this.party.fighterCount);
      int[] targets = new int[shown];

      for (int i = 0; i < shown; i++) {
         targets[i] = i % this.party.fighterCount;
      }

      this.showTargets = true;
      this.sceneView.panels[20].select(targets);
   }

   /**
    * Power page 26 shows the selected skill's name with its power text.
    */
   private void showSkillPower() {
      this.sceneView.panels[0].setEnabled(false);
      this.showStoryText = true;
      this.sceneView.panels[17].showText(this.selectedSkill.name, this.selectedSkill.powerText);
   }

   /**
    * Condition page 25 shows the selected skill's name with its condition text.
    */
   private void showSkillCondition() {
      this.sceneView.panels[0].setEnabled(false);
      this.showStoryText = true;
      this.sceneView.panels[17].showText(this.selectedSkill.name, this.selectedSkill.conditionText);
   }

   /**
    * Upgrade menu 24 keeps the skill grid and hero card visible beneath the two options.
    */
   private void showUpgradeMenu() {
      this.sceneView.panels[6].setEnabled(true);
      this.showOptions = true;
      this.sceneView.panels[7].setItems(upgradeLabels);
      this.showHints = true;
      this.sceneView.panels[11].setHints(this.upgradeTips);
      this.showHeroCard = true;
      this.showSkillGrid = true;
      this.showTabs = true;
      this.sceneView.panels[10].setArrows(false);
   }

   /**
    * Opens the grid with the cursor at 0 and the hero's first skill selected and described; arrows
    * are set on so the party can be turned from here.
    */
   private void openSkillGrid(Hero hero) {
      this.sceneView.panels[0].setEnabled(false);
      this.showSkillGrid = true;
      this.sceneView.panels[22].setSkills(hero.skillIds);
      this.sceneView.panels[22].cursor[0] = 0;
      this.showDescription = true;
      this.needsRefresh = true;
      this.selectedSkill = Skill.list[hero.skillIds[0]];
      this.menuText = this.selectedSkill.description;
      this.sceneView.panels[22].showSkill(hero.skillIds, 1);
      this.showHeroCard = true;
      this.showTabs = true;
      this.sceneView.panels[10].setArrows(true);
   }

   /**
    * One name and one identical hint per fighter slot, so the hint reads the same wherever the
    * cursor stands; fighter 0 starts marked.
    */
   private void showFighterChoice() {
      String[] names = new String[this.party.fighterCount];

      for (int i = 0; i < this.party.fighterCount; i++) {
         names[i] = this.party.members[i].name;
      }

      this.showOptions = true;
      this.sceneView.panels[7].setItems(names);
      this.showTargets = true;
      this.sceneView.panels[20].select(new int[]{0});
      String[] prompts = new String[this.party.fighterCount];

      for (int i = 0; i < prompts.length; i++) {
         prompts[i] = "\u9009\u62e9\u66ff\u6362\u7684\u4eba\u7269";
      }

      this.showHints = true;
      this.sceneView.panels[11].setHints(prompts);
   }

   /**
    * Panel 0 stays enabled only for the pages of the ring and the quest page: 0, 3, 10, 16, 17, 18
    * and 42.
    */
   private void clearMenu(int stateId) {
      this.sceneView.panels[0].setEnabled(false);
      if (stateId == 0
         || stateId == 17
         || stateId == 18
         || stateId == 16
         || stateId == 10
         || stateId == 3
         || stateId == 42) {
         this.sceneView.panels[0].setEnabled(true);
      }
   }

   /**
    * Sell quantity 21 starts at 0 with the inventory list still visible.
    */
   private void showSellQuantity() {
      this.showInventory = true;
      this.showQuantity = true;
      this.sceneView.panels[21].cursor[0] = 0;
      this.sceneView.panels[21].showQuantity(this.selectedItem, 0, true);
      this.quantity = 0;
   }

   /**
    * Item targets 20: the first min(targetCount, fighterCount) fighters start marked.
    */
   private void showItemTargets() {
      this.showInventory = true;
      String[] names = new String[this.party.fighterCount];

      for (int i = 0; i < this.party.fighterCount; i++) {
         names[i] = ((Hero) this.party.members[i]).name;
      }

      this.showOptions = true;
      this.sceneView.panels[7].setItems(names);
      int shown = Math.min(this.targetCount, this.party.fighterCount);
      int[] targets = new int[shown];

      for (int i = 0; i < shown; i++) {
         targets[i] = i % this.party.fighterCount;
      }

      this.showTargets = true;
      this.sceneView.panels[20].select(targets);
   }

   /**
    * Options 19 take the labels and hints of the current menuMode.
    */
   private void showItemOptions() {
      this.showInventory = true;
      this.showOptions = true;
      this.sceneView.panels[7].setItems(equipMenuLabels[this.menuMode]);
      this.showHints = true;
      this.sceneView.panels[11].setHints(itemMenuLabels[this.menuMode]);
   }

   /**
    * Builds the list for mode: 0 takes party.equipmentIds and equipmentCounts as they are; 1 and 2
    * count the items whose kind is not 1, or is 1, then copy them in party order, so kinds [0, 1,
    * 0] give rows 0 and 2 in mode 1 and row 1 in mode 2. The first row is selected and maxQuantity
    * is its count.
    */
   private void openInventory(int mode) {
      short[] ids = null;
      short[] counts = null;
      this.menuMode = mode;
      switch (mode) {
         case 0:
            // An empty list leaves itemCounts empty, which updateInventory tests, and returns
            // before the list panel is shown.
            if (this.party.equipmentIds.length <= 0) {
               this.itemCounts = new short[0];
               return;
            }

            this.itemCount = this.party.equipmentIds.length;
            ids = this.party.equipmentIds;
            counts = this.party.equipmentCounts;
            this.selectedItem = Equipment.list[ids[0]];
            this.menuText = this.selectedItem.description;
            this.maxQuantity = this.party.equipmentCounts[0];
            break;
         case 1: {
            this.itemCount = 0;
            for (int i = 0; i < this.party.itemIds.length; i++) {
               if (Item.list[this.party.itemIds[i]].kind != 1) {
                  this.itemCount++;
               }
            }

            ids = new short[this.itemCount];
            counts = new short[this.itemCount];
            if (this.itemCount <= 0) {
               this.itemCounts = counts;
               return;
            }

            int next = 0;

            for (int i = 0; i < this.party.itemIds.length; i++) {
               if (Item.list[this.party.itemIds[i]].kind != 1) {
                  ids[next] = this.party.itemIds[i];
                  counts[next++] = this.party.itemCounts[i];
               }
            }

            this.selectedItem = Item.list[ids[0]];
            this.menuText = this.selectedItem.description;
            this.maxQuantity = counts[0];
            break;
         }
         case 2: {
            this.itemCount = 0;
            for (int i = 0; i < this.party.itemIds.length; i++) {
               if (Item.list[this.party.itemIds[i]].kind == 1) {
                  this.itemCount++;
               }
            }

            ids = new short[this.itemCount];
            counts = new short[this.itemCount];
            if (this.itemCount <= 0) {
               this.itemCounts = counts;
               return;
            }

            int next = 0;

            for (int i = 0; i < this.party.itemIds.length; i++) {
               if (Item.list[this.party.itemIds[i]].kind == 1) {
                  ids[next] = this.party.itemIds[i];
                  counts[next++] = this.party.itemCounts[i];
               }
            }

            this.menuText = Item.list[ids[0]].description;
            this.selectedItem = Item.list[ids[0]];
            this.maxQuantity = counts[0];
            break;
         }
      }

      this.itemIds = ids;
      this.itemCounts = counts;
      this.sceneView.panels[19].cursor[0] = 0;
      this.showInventory = true;
      this.showDescription = true;
      this.needsRefresh = true;
      this.sceneView.panels[19].setList(this.itemCount != 1, ids, counts, this.menuMode, true);
   }

   /**
    * Quest page 16 shows the first non-null quest slot as page 1; with no quests the quest and
    * description panels stay hidden.
    */
   private void showQuestPage() {
      this.showQuest = true;
      this.showDescription = true;
      this.needsRefresh = true;
      this.menuText = "1\uff0c3\u952e\u5207\u6362\u4efb\u52a1\u67e5\u770b";
      if (MapSprite.questCount == 0) {
         this.showQuest = false;
         this.showDescription = false;
      } else {
         for (int i = 0; i < MapSprite.quests.length; i++) {
            if (MapSprite.quests[i] != null) {
               this.questPage = 0;
               short questId = MapSprite.quests[i][0];
               this.sceneView.panels[18].showQuest(this.questPage + 1, MapSprite.questTitles[questId], MapSprite.questStates[questId]);
               return;
            }
         }
      }
   }

   private void showBlankMenu() {
      this.showFrame = false;
      this.showNotice = true;
   }

   private void showBlankMenuAlt() {
      this.showFrame = false;
      this.showNotice = true;
   }

   private void showStoryOptions() {
      this.showStoryText = true;
      this.sceneView.panels[17].showStory(this.storyProgress, this.selectedChapter, storyTexts[0], storyTexts[2], storyLocked[0], storyLocked[1]);
   }

   /**
    * The chapter list stays visible with widget 1 set inactive under the three story options;
    * openChapterList sets it active again.
    */
   private void showStoryMenu() {
      this.sceneView.panels[15].widgets[1].active = false;
      this.showChapterList = true;
      this.showHints = true;
      this.sceneView.panels[11].setHints(storyMenuTips);
      this.showOptions = true;
      this.sceneView.panels[7].setItems(storyMenuLabels);
   }

   /**
    * A chapter at or below storyProgress shows its description and a higher one the locked text;
    * the cursor kept from earlier visits decides which.
    */
   private void openChapterList() {
      this.showChapterList = true;
      this.sceneView.panels[15].showChapters(this.storyProgress, storyTexts[0], storyLocked[0]);
      this.showDescription = true;
      if (this.storyProgress >= this.sceneView.panels[15].cursor[0]) {
         this.menuText = storyTexts[1][this.sceneView.panels[15].cursor[0]];
      } else {
         this.menuText = storyLocked[1];
      }

      this.sceneView.panels[15].widgets[1].active = true;
      this.needsRefresh = true;
   }

   /**
    * Candidate list 5 for the slot under panel 12's cursor: the slot cursor is disabled, the
    * description starts at the fixed text of row 0, and the scroll mark is on when the candidates
    * plus row 0 overflow the widget.
    */
   private void showEquipScreen() {
      this.sceneView.panels[6].setEnabled(true);
      this.showTabs = true;
      this.sceneView.panels[10].setArrows(false);
      this.showHeroCard = true;
      this.sceneView.panels[2].showHero(this.activeHeroes[0]);
      this.showEquipSlots = true;
      this.sceneView.panels[6].showEquipment(this.activeHeroes[0]);
      this.showSlotCursor = true;
      this.sceneView.panels[12].setEnabled(false);
      this.showCandidates = true;
      this.sceneView.panels[8].showCandidates(this.sceneView.panels[12].cursor[0], this.party.equipmentIds, this.activeHeroes[0]);
      this.sceneView.panels[8].cursor[0] = 0;
      this.showDescription = true;
      this.needsRefresh = true;
      this.menuText = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
      short[] entries = this.sceneView.panels[8].entries;
      if (entries.length + 1 > this.sceneView.panels[8].widgets[1].rows) {
         this.showScrollMark = true;
      } else {
         this.showScrollMark = false;
      }

      this.showComparison = true;
      this.sceneView.panels[14].showComparison(this.activeHeroes[0], this.sceneView.panels[12].cursor[0] % this.activeHeroes[0].equipped.length, entries, this.sceneView.panels[8].cursor[0]);
   }

   /**
    * Slot choice 9: the slot cursor is enabled and the description shows the equipment in the
    * current slot, if any.
    */
   private void showSlotChoice() {
      this.sceneView.panels[6].setEnabled(true);
      this.showTabs = true;
      this.sceneView.panels[10].setArrows(false);
      this.showHeroCard = true;
      this.sceneView.panels[2].showHero(this.activeHeroes[0]);
      this.showEquipSlots = true;
      this.sceneView.panels[6].showEquipment(this.activeHeroes[0]);
      this.showDescription = true;
      this.needsRefresh = true;
      this.menuText = "";
      int slotIndex = this.sceneView.panels[12].cursor[0] % this.activeHeroes[0].equipped.length;
      if (this.activeHeroes[0].equipped[slotIndex] != -1) {
         this.menuText = Equipment.list[this.activeHeroes[0].equipped[slotIndex]].description;
      }

      this.showSlotCursor = true;
      this.sceneView.panels[12].setEnabled(true);
   }

   /**
    * Menu 3 shows the active hero's card and slots with tipLines[0] as description, and arrows on
    * so the party can be turned.
    */
   private void showHeroEquipment() {
      this.sceneView.panels[6].setEnabled(false);
      this.showTabs = true;
      this.sceneView.panels[10].setArrows(true);
      this.showHeroCard = true;
      this.sceneView.panels[2].showHero(this.activeHeroes[0]);
      this.showEquipSlots = true;
      this.sceneView.panels[6].showEquipment(this.activeHeroes[0]);
      this.showDescription = true;
      this.menuText = this.tipLines[0];
      this.needsRefresh = true;
   }

   /**
    * The second card appears only with more than one fighter.
    */
   private void showHeroActions() {
      this.showTabs = true;
      this.sceneView.panels[10].setArrows(false);
      this.showHeroCard = true;
      this.sceneView.panels[2].showHero(this.activeHeroes[0]);
      if (this.party.fighterCount > 1) {
         this.showSecondHeroCard = true;
         this.sceneView.panels[4].showHero(this.activeHeroes[1]);
      }

      this.showHints = true;
      this.sceneView.panels[11].setHints(this.menuLabels);
      this.showOptions = true;
      this.sceneView.panels[7].setItems(heroMenuLabels);
   }

   /**
    * Party page 0: activeHeroes is rebuilt from party.members, which undoes any turning. Each hero
    * gets one hint line: a fixed text when level is at least expTable.length - 1, else exp over
    * expTable[level], so level 3 with 120 exp reads 120 over expTable[3]. The buffer is emptied
    * after each line.
    */
   private void showPartyPage() {
      this.activeHeroes = new Hero[this.party.memberCount];

      for (int i = 0; i < this.party.memberCount; i++) {
         this.activeHeroes[i] = (Hero) this.party.members[i];
      }

      this.showTabs = true;
      this.sceneView.panels[10].setArrows(true);
      this.showHeroCard = true;
      this.sceneView.panels[2].showHero(this.activeHeroes[0]);
      if (this.party.memberCount > 1) {
         this.showSecondHeroCard = true;
         this.sceneView.panels[4].showHero(this.activeHeroes[1]);
      }

      String[] expLines = new String[this.activeHeroes.length];
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < this.activeHeroes.length; i++) {
         Hero hero = this.activeHeroes[i];
         if (hero.level >= MapSprite.expTable.length - 1) {
            buffer.append(hero.name);
            buffer.append("\u7ecf\u9a8c\u503c\u5df2\u6ee1\u3002");
         } else {
            buffer.append("\u7ecf\u9a8c\uff1a");
            buffer.append(hero.exp);
            buffer.append("/");
            buffer.append(MapSprite.expTable[hero.level]);
         }

         expLines[i] = buffer.toString();
         buffer.delete(0, buffer.length());
      }

      this.showHints = true;
      this.sceneView.panels[11].setHints(expLines);
      this.showMoney = true;
      this.sceneView.panels[23].showMoney(this.party.money);
   }

   /**
    * State 0 at frame 0: loads the logo scene, copies widget 3's position, size and clip into
    * widget 2 of panel 0, inits the scene, enters state 14 and loads the loading scene from
    * /load.bin for the loading states.
    */
   public void loadSplash() {
      if (frameCounter == 0) {
         logoScene = new UiScene(this.screen);
         logoScene.load("/logo.bin");
         logoScene.panels[0].widgets[1].color = 0;
         Widget target = logoScene.panels[0].widgets[2];
         Widget source = logoScene.panels[0].widgets[3];
         target.posX = source.posX;
         target.height = source.height;
         target.width = source.width;
         target.posY = source.posY;
         target.clipX = source.clipX;
         target.clipY = source.clipY;
         target.clipWidth = source.clipWidth;
         target.clipHeight = source.clipHeight;
         logoScene.init(this.screen);
         this.changeState(14);
         loadScene = new UiScene(this.screen);
         loadScene.load("/load.bin");
      }
   }

   private static void stopGame() {
      running = false;
   }

   /**
    * Loading state 1, one step per frame, with loading panel 0 painted for steps 0 to 10. The
    * steps free the menu scene, build the map objects, read /data.bin and load the cover and
    * pictures; the step after 11 enters title 13. An exception is printed and the next frame goes
    * on with the next step.
    */
   public void loadStage(int step) {
      this.drawLoading(step, 11, false);

      try {
         switch (step) {
            case 0:
               break;
            case 1:
               if (this.hasResources) {
                  this.loadResourceNames();
               }
               break;
            case 2:
               // The menu scene exists only after a game was started from the title, so the first
               // pass finds it null.
               if (this.sceneView != null) {
                  this.sceneView.release();
                  this.sceneView = null;
               }
               break;
            case 3:
               this.noopStop();
               break;
            case 4:
               this.noopStart();
               Tools.freeMemory();
               break;
            case 5:
               if (this.hasResources) {
                  this.mapLayer = new MapLayer(this.screen, this.resourceNames);
                  this.mapWorld = new MapWorld(this.mapLayer, this.resourceNames);
               }
               break;
            case 6:
               if (this.hasResources) {
                  this.dataStream = new DataInputStream("/data.bin".getClass().getResourceAsStream("/data.bin"));
               }
               break;
            case 7:
               // The readers must follow the file's order: items, equipment and skills here, then
               // heroes, enemies, formations and the party.
               this.items = this.readItems(this.dataStream);
               this.equipment = this.readEquipment(this.dataStream);
               this.skills = this.readSkills(this.dataStream);
               Tools.freeMemory();
               break;
            case 8:
               this.heroes = this.readHeroes(this.dataStream);
               this.enemies = this.readEnemies(this.dataStream);
               Tools.freeMemory();
               break;
            case 9:
               // Formation rows hold 7 shorts: id, enemy count and up to 5 enemy ids, with -1 in
               // the unused places, so a count of 2 gives [id, 2, e1, e2, -1, -1, -1].
               Formation.table = new short[this.dataStream.readShort()][7];

               for (int i = 0; i < Formation.table.length; i++) {
                  short formationId = this.dataStream.readShort();
                  short enemyCount = this.dataStream.readShort();
                  Formation.table[i][0] = formationId;
                  Formation.table[i][1] = enemyCount;

                  for (int slot = 0; slot < 5; slot++) {
                     if (slot < enemyCount) {
                        Formation.table[i][slot + 2] = this.dataStream.readShort();
                     } else {
                        Formation.table[i][slot + 2] = -1;
                     }
                  }
               }

               // The party is the last block of the file; the stream is closed and dropped after
               // it.
               this.party = this.readParty(this.dataStream);
               this.dataStream.close();
               this.dataStream = null;
               break;
            case 10:
               this.loadCover();
               break;
            case 11:
               if (this.hasResources) {
                  currencyImage = new Picture("/currency", 0, false);

                  for (int i = 0; i < Hero.list.length; i++) {
                     Combatant hero = Hero.list[i];
                     switch (i) {
                        case 0:
                           headImage = new Picture(hero.imagePath, hero.imageId, false);
                           break;
                        case 1:
                           secondImage = new Picture(hero.imagePath, hero.imageId, false);
                           break;
                        case 3:
                           thirdImage = new Picture(hero.imagePath, hero.imageId, false);
                           break;
                     }
                  }

                  actorImages = new Picture[Enemy.list.length];

                  for (int i = 0; i < actorImages.length; i++) {
                     Combatant enemy = Enemy.list[i];
                     actorImages[i] = new Picture(enemy.imagePath, enemy.imageId, false);
                  }
               }
               break;
            default:
               this.hasResources = false;
               this.changeState(13);
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Also stores the new party in this.party before returning it.
    */
   private Party readParty(DataInputStream dataStream) {
      this.party = new Party();
      this.party.read(dataStream);
      return this.party;
   }

   /**
    * Each table is a short count followed by one record per entry, read by the type's own read();
    * the list is kept in Enemy.list and returned.
    */
   private Enemy[] readEnemies(DataInputStream dataStream) {
      try {
         Enemy.list = new Enemy[dataStream.readShort()];
      } catch (IOException e) {
      }

      for (int i = 0; i < Enemy.list.length; i++) {
         Enemy.list[i] = new Enemy();
         Enemy.list[i].read(dataStream);
      }

      return Enemy.list;
   }

   /**
    * Same layout as readEnemies, kept in Hero.list.
    */
   private Hero[] readHeroes(DataInputStream dataStream) {
      try {
         Hero.list = new Hero[dataStream.readShort()];
      } catch (IOException e) {
      }

      for (int i = 0; i < Hero.list.length; i++) {
         Hero.list[i] = new Hero();
         Hero.list[i].read(dataStream);
      }

      return Hero.list;
   }

   /**
    * Same layout as readEnemies, kept in Skill.list.
    */
   private Skill[] readSkills(DataInputStream dataStream) {
      try {
         Skill.list = new Skill[dataStream.readShort()];
      } catch (IOException e) {
      }

      for (int i = 0; i < Skill.list.length; i++) {
         Skill.list[i] = new Skill();
         Skill.list[i].read(dataStream);
      }

      return Skill.list;
   }

   /**
    * Same layout as readEnemies, kept in Equipment.list.
    */
   private Equipment[] readEquipment(DataInputStream dataStream) {
      try {
         Equipment.list = new Equipment[dataStream.readShort()];
      } catch (IOException e) {
      }

      for (int i = 0; i < Equipment.list.length; i++) {
         Equipment.list[i] = new Equipment();
         Equipment.list[i].read(dataStream);
      }

      return Equipment.list;
   }

   /**
    * Same layout as readEnemies, kept in Item.list.
    */
   private Item[] readItems(DataInputStream dataStream) {
      try {
         Item.list = new Item[dataStream.readShort()];
      } catch (IOException e) {
      }

      for (int i = 0; i < Item.list.length; i++) {
         Item.list[i] = new Item();
         Item.list[i].read(dataStream);
      }

      return Item.list;
   }

   /**
    * The cover reuses logoScene; its panel 1 widget 2 gets coverStageIds and the panel does not
    * loop.
    */
   private void loadCover() {
      logoScene.load("/cover.bin");
      logoScene.panels[1].widgets[2].values = coverStageIds;
      logoScene.panels[1].looping = false;
   }

   private void noopStart() {
   }

   private void noopStop() {
   }

   /**
    * Paints loading panel 0 with step as its frame while step is below stepCount.
    */
   private void drawLoading(int step, int stepCount, boolean mapLoading) {
      if (step < stepCount) {
         loadScene.panels[0].paint(graphics, step, 0);
      }
   }

   /**
    * /z holds a short count followed by that many UTF strings; a failure is printed.
    */
   private void loadResourceNames() {
      try {
         DataInputStream stream = new DataInputStream("/z".getClass().getResourceAsStream("/z"));
         short count = stream.readShort();
         this.resourceNames = new String[count];

         for (int i = 0; i < count; i++) {
            this.resourceNames[i] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The map load runs one step per frame, with the id taken from the field mapId. Step 10 does
    * nothing and step 11 enters map state 3.
    */
   private void loadMap(int mapId, int step) {
      this.drawLoading(step, 11, true);

      try {
         switch (step) {
            case 1:
               this.noopSleep();
               break;
            case 2:
               // Steps 2 to 4 clear and release the world and release the layer; steps 3 to 7 each
               // end with a collection and a 200 ms sleep, so each takes at least that long.
               this.mapWorld.clear();
               break;
            case 3:
               this.mapWorld.release();
               this.collectGarbage();
               break;
            case 4:
               this.mapLayer.release(true);
               this.collectGarbage();
               break;
            case 5:
               this.mapLayer.load("/m", mapId);
               this.collectGarbage();
               break;
            case 6:
               // The first load passes true, and the flag is cleared so later loads pass false.
               this.mapWorld.loadPictures("/a", this.firstMapLoad);
               this.firstMapLoad = false;
               this.collectGarbage();
               break;
            case 7:
               this.mapWorld.loadSprites("/s", mapId);
               this.collectGarbage();
               break;
            case 8:
               // World init comes before layer init and sprite placement.
               this.mapWorld.init();
               this.mapLayer.init(true);
               this.mapWorld.placeSprites();
               break;
            case 9:
               // Resets the player's action, frame and step count and every sprite, then rebuilds
               // the party's walking order.
               MapSprite.player.setAction(MapSprite.player.direction % 8, false);
               MapSprite.player.frameIndex = 0;
               MapSprite.stepCounter = 0;

               for (int i = 0; i < this.mapWorld.sprites.length; i++) {
                  MapSprite sprite = this.mapWorld.sprites[i];
                  if (sprite != null) {
                     sprite.reset();
                  }
               }

               this.sortParty();
               break;
            case 11:
               this.changeState(3);
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Orders the walking party unless the map is listed in MapSprite.noPartyMaps. The first
    * memberCount fighter ids are sorted ascending, [3, 0, 1] becoming [0, 1, 3]; the smallest
    * becomes MapSprite.player, each next one follows the one before, and all are made visible.
    */
   public void sortParty() {
      if (Tools.contains(this.mapWorld.mapId, MapSprite.noPartyMaps)) {
         return;
      }
      MapSprite previous = null;
      short[] order = new short[this.party.memberCount];
      Tools.arrayCopy(this.party.fighters, 0, order, 0, order.length);

      for (int i = 0; i < this.party.memberCount - 1; i++) {
         for (int k = i + 1; k < this.party.memberCount; k++) {
            if (order[i] > order[k]) {
               short swap = order[i];
               order[i] = order[k];
               order[k] = swap;
            }
         }
      }

      // the first hero leads, the others follow the one before them
      for (int i = 0; i < order.length; i++) {
         if (i == 0) {
            MapSprite.player = MapSprite.heroSprites[order[i]];
            previous = MapSprite.player;
         } else {
            MapSprite.heroSprites[order[i]].follow(previous);
            previous = MapSprite.heroSprites[order[i]];
         }

         previous.visible = true;
      }

      MapSprite.player.leader = null;
   }

   /**
    * Runs System.gc and sleeps 200 ms before the next loading step.
    */
   private void collectGarbage() throws InterruptedException {
      System.gc();
      Thread.sleep(200L);
   }

   private void noopSleep() {
   }

   /**
    * Draws the layer and the sprites; with updateSprites the world also moves before drawing.
    */
   public void drawMap(boolean updateSprites) {
      this.mapLayer.draw();
      if (updateSprites) {
         this.mapWorld.update();
      }

      this.mapWorld.draw(updateSprites);
   }

   /**
    * Shows textLines two at a time in panel 25, padding with empty strings, so 5 lines show as
    * 0-1, 2-3 and 4 with a blank. Confirm turns the page, and past the end the page resets and
    * sceneState returns to 0.
    */
   public void drawPagedText() {
      if (this.sceneView.panels[25].widgets[1].lines == null) {
         this.sceneView.panels[25].widgets[1].lines = new String[2];
         graphics.setFont(GameScreen.font);
      }

      for (int line = this.textPage; line < this.textPage + 2; line++) {
         if (line >= this.textLines.length) {
            this.sceneView.panels[25].widgets[1].lines[line - this.textPage] = "";
         } else {
            this.sceneView.panels[25].widgets[1].lines[line - this.textPage] = this.textLines[line];
         }
      }

      this.sceneView.panels[25].paint(graphics, frameCounter, 0);
      if (GameScreen.isConfirmPressed()) {
         this.textPage += 2;
         if (this.textPage >= this.textLines.length) {
            this.textPage = 0;
            sceneState = 0;
         }
      }
   }

   /**
    * Scene state 9. At sceneState 0 the map is drawn unless faded out and Script.update runs; when
    * it sets a new sceneState, the switch below runs that case in the same frame.
    */
   public void drawScene() {
      if (sceneState == 0) {
         this.mapLayer.scroll(true);
         // fadedOut, set by fade-out 11, keeps the map undrawn until fade-in 12 clears it.
         if (!fadedOut) {
            this.drawMap(false);
         }

         Script.update();
      }

      switch (sceneState) {
         // 1: the map draws with moving sprites, the camera following while cameraFollows is set.
         case 1:
            this.mapLayer.scroll(cameraFollows);
            this.drawMap(true);
            break;
         // Event 5's camera pan: the map scrolls toward the camera's destination and sets
         // sceneState back to 0 on arrival.
         case 2:
            this.mapLayer.scroll(true);
            this.drawMap(false);
            break;
         // 3: the same as dialog state 17, but it ends by returning to sceneState 0 instead of
         // changing state.
         case 3:
            if (this.sceneCountdown > 0 && !GameScreen.isConfirmPressed()) {
               this.sceneCountdown--;
               this.sceneView.panels[27].paint(graphics, frameCounter, 0);
               break;
            }
            sceneState = 0;
            break;
         // 4: paged text over the map, or over black while faded out, with portrait textIndex
         // drawn at x 40, 70 pixels above the bottom.
         case 4:
            if (!fadedOut) {
               this.mapLayer.scroll(true);
               this.drawMap(false);
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }

            if (this.textIndex < MapSprite.portraits.length) {
               int top = 320 - 70;
               graphics.setClip(0, 0, 240, 320);
               if (this.textIndex < MapSprite.portraits.length && MapSprite.portraits[this.textIndex] != null) {
                  MapSprite.portraits[this.textIndex].image.draw(this.screen, 40, top, false, false, 0);
               }
            }

            this.drawPagedText();
            break;
         // 6: waits sceneTimer frames over the map.
         case 6:
            this.mapLayer.scroll(true);
            this.drawMap(false);
            sceneTimer--;
            if (sceneTimer <= 0) {
               sceneState = 0;
            }
            break;
         // 7 and 14 show prompt 33 and store 0 or 1 in variable choiceIndex.
         case 7:
            this.mapLayer.scroll(true);
            this.drawMap(false);
            this.drawPrompt();
            if (GameScreen.isConfirmPressed()) {
               Script.vars[this.choiceIndex] = 0;
               sceneState = 0;
            }

            if (GameScreen.isBackPressed()) {
               Script.vars[this.choiceIndex] = 1;
               sceneState = 0;
            }
            break;
         // Event 29 holds the scene until confirm.
         case 9:
            this.mapLayer.scroll(true);
            this.drawMap(false);
            if (GameScreen.isConfirmPressed()) {
               sceneState = 0;
            }
            break;
         // 11: fade-out that paints panel 28 at twice the elapsed frames; with duration 20 it ends
         // after 10 frames and sets fadedOut.
         case 11:
            this.mapLayer.scroll(true);
            this.drawMap(false);
            this.sceneView.panels[28].paint(graphics, 2 * (frameCounter - sceneStartTime), 0);
            if (2 * (frameCounter - sceneStartTime) >= this.sceneView.panels[28].duration) {
               sceneState = 0;
               fadedOut = true;
            }
            break;
         // For the fade-in, event 7 sets sceneStartTime to duration / 2 + now, so (start - now) *
         // 2 counts down from duration to 0. A duration of 20 paints 20, 18, ..., 0 over 10
         // frames. The first frame only clears fadedOut.
         case 12:
            this.mapLayer.scroll(true);
            if (fadedOut) {
               fadedOut = false;
               break;
            }

            this.drawMap(false);
            if (frameCounter > sceneStartTime) {
               sceneState = 0;
               break;
            }

            this.sceneView.panels[28].paint(graphics, (sceneStartTime - frameCounter) * 2, 0);
            break;
         // 13: paints the scrolling text of event 19 until frameCounter reaches textHeight, then
         // refreshes the map and enters loading state 1.
         case 13:
            if (frameCounter >= this.textHeight) {
               this.mapLayer.refresh = true;
               this.changeState(1);
               sceneState = 0;
               break;
            }

            this.sceneView.panels[29].paint(graphics, frameCounter, 0);
            break;
         case 14:
            this.mapLayer.scroll(true);
            this.drawMap(false);
            this.drawPrompt();
            if (GameScreen.isConfirmPressed()) {
               Script.vars[this.choiceIndex] = 0;
               sceneState = 0;
            }

            if (GameScreen.isBackPressed()) {
               Script.vars[this.choiceIndex] = 1;
               sceneState = 0;
            }
            break;
         // 15: waits sceneTimer frames with sprites moving, then hides MapSprite.actingSprite.
         case 15:
            this.mapLayer.scroll(true);
            this.drawMap(true);
            sceneTimer--;
            if (sceneTimer <= 0) {
               sceneState = 0;
               MapSprite.actingSprite.visible = false;
            }
            break;
      }
   }

   /**
    * Paints prompt panel 33, whose text event 13 sets.
    */
   private void drawPrompt() {
      this.sceneView.panels[33].paint(graphics, 0L, 0);
   }

   /**
    * Command table of the script: arguments come by position in args, most commands set sceneState
    * and return, and drawScene finishes them over later frames.
    */
   public void runEvent(int command, short[] args) {
      switch (command) {
         case 1:
            // 1 waits args[0] frames.
            sceneState = 6;
            sceneTimer = args[0];
            break;
         case 2:
            // 2 pages text args[0] with portrait args[1] and colour args[2]; portraits 11 and 12
            // append the last level or amount, and lines are wrapped at width 200.
            sceneState = 4;
            this.textIndex = args[1];
            this.textPage = 0;
            this.sceneView.panels[25].widgets[1].color = fontColors[args[2]];
            switch (this.textIndex) {
               case 11: {
                  StringBuffer buffer = new StringBuffer();
                  buffer.append((String) Script.texts.elementAt(args[0]));
                  buffer.append(MapSprite.lastLevel);
                  buffer.append("\u7ea7");
                  this.textLines = Tools.wrapText(buffer.toString(), 200);
                  break;
               }
               case 12: {
                  StringBuffer buffer = new StringBuffer();
                  buffer.append((String) Script.texts.elementAt(args[0]));
                  buffer.append(MapSprite.lastAmount);
                  this.textLines = Tools.wrapText(buffer.toString(), 200);
                  break;
               }
               default:
                  this.textLines = Tools.wrapText((String) Script.texts.elementAt(args[0]), 200);
                  break;
            }
            break;
         case 3:
            // 3 shows text args[0] in colour args[1] for args[2] frames.
            sceneState = 3;
            this.showDialog((String) Script.texts.elementAt(args[0]), args[1], args[2]);
            break;
         case 4: {
            // 4 moves sprite args[0] toward (args[1], args[2]); an axis gets speed args[3] or
            // args[4] only when it differs from the target, and args[5] and args[6] negate them.
            // Positive dx selects action 7 unflipped and negative 6 flipped; dy then selects 5 or
            // 4, so it wins when both move. args[5] also sets cameraFollows.
            MapSprite sprite = this.mapWorld.sprites[args[0]];
            sprite.visible = true;
            sprite.moving = true;
            targetX = args[1];
            targetY = args[2];
            sprite.scripted = true;
            if (targetX != sprite.posX) {
               sprite.dx = args[3];
            }

            if (args[5] == 1) {
               sprite.dx = -sprite.dx;
            }

            if (targetY != sprite.posY) {
               sprite.dy = args[4];
               if (args[6] == 1) {
                  sprite.dy = -sprite.dy;
               }
            }

            if (sprite.dx > 0) {
               sprite.setAction(7, false);
               sprite.flipped = false;
            } else if (sprite.dx < 0) {
               sprite.setAction(6, false);
               sprite.flipped = true;
            }

            if (sprite.dy > 0) {
               sprite.setAction(5, false);
            } else if (sprite.dy < 0) {
               sprite.setAction(4, false);
            }

            cameraFollows = args[5] == 1;
            break;
         }
         case 5:
            // 5 pans the camera to (args[0], args[1]), locking it when args[2] is 1.
            sceneState = 2;
            cameraPanning = true;
            this.mapWorld.camera.destX = args[0];
            this.mapWorld.camera.destY = args[1];
            this.mapWorld.camera.locked = args[2] == 1;
            break;
         case 6:
            // 6 starts the fade-out from the current frame; 7 starts the fade-in.
            sceneState = 11;
            sceneStartTime = frameCounter;
            break;
         case 7:
            sceneState = 12;
            sceneStartTime = this.sceneView.panels[28].duration / 2 + frameCounter;
            break;
         case 8:
            // 8 loads map args[0] through state 2.
            this.mapId = args[0];
            this.changeState(2);
            break;
         case 9:
            // 9 and 10 store a quest state or MapSprite.holdsItem into variable args[0].
            Script.vars[args[0]] = MapSprite.questStates[args[1]];
            break;
         case 10:
            Script.vars[args[0]] = MapSprite.holdsItem(args[1]);
            break;
         case 11:
            MapSprite.openQuest(args[0]);
            break;
         case 12:
            MapSprite.closeQuest(args[0]);
            break;
         case 13:
            // 13 asks with text args[1] and stores the answer in variable args[0].
            sceneState = 7;
            this.choiceIndex = args[0];
            this.textPage = 0;
            this.sceneView.panels[33].setText((String) Script.texts.elementAt(args[1]));
            break;
         case 14:
            // 14 adds args[1] pieces of item args[0].
            this.party.addItems(args[0], args[1]);
            break;
         case 15: {
            // 15 gives args[1] exp to hero args[0], or to every member when args[0] is 4, and
            // shows a dialog naming the hero without its first character, or a fixed word for all.
            sceneState = 3;
            StringBuffer buffer = new StringBuffer();
            switch (args[0]) {
               case 4:
                  for (int i = 0; i < this.party.memberCount; i++) {
                     this.party.members[i].exp += args[1];
                  }

                  buffer.append("\u5168\u4f53");
                  break;
               default:
                  Hero.list[args[0]].exp += args[1];
                  buffer.append(Hero.list[args[0]].name.substring(1));
                  break;
            }

            buffer.append("\u83b7\u53d6");
            buffer.append(args[1]);
            buffer.append("\u7ecf\u9a8c");
            this.showDialog(buffer.toString(), 0, 10);
            break;
         }
         case 18: {
            // 18 places the sprite whose index is in variable args[0] at (args[2], args[3]) with
            // action args[1], also as its home.
            MapSprite sprite = this.mapWorld.sprites[Script.vars[args[0]]];
            sprite.visible = true;
            sprite.setAction(args[1], false);
            sprite.posX = sprite.homeX = args[2];
            sprite.posY = sprite.homeY = args[3];
            sceneState = 0;
            break;
         }
         case 19: {
            // 19 wraps text args[0] to the box width less 20 and scrolls it for lines * 20 + 200
            // frames, so 10 lines take 400 frames; frameCounter is zeroed because scene state 13
            // counts from it.
            Widget textBox = this.sceneView.panels[29].widgets[1];
            int lineWidth = textBox.width - 20;
            this.textLines = Tools.wrapText((String) Script.texts.elementAt(args[0]), lineWidth);
            this.textHeight = this.textLines.length * 20 + 200;
            this.sceneView.panels[29].duration = this.textHeight;
            textBox.lines = this.textLines;
            graphics.setFont(GameScreen.font);
            frameCounter = 0;
            sceneState = 13;
            break;
         }
         case 29:
            // 29 holds until confirm; 30 lets sprites move.
            sceneState = 9;
            break;
         case 30:
            sceneState = 1;
            break;
         case 31: {
            // 31 fights formation args[0] inside this call with the same setup as state 5 and
            // stores the result in variable args[1].
            this.formationId = args[0];
            Formation formation = new Formation(this.formationId);

            for (int i = 0; i < formation.enemyIds.length; i++) {
               formation.enemies[i] = (Enemy) Enemy.list[formation.enemyIds[i]].copy();
            }

            Battle fight = new Battle(this.screen, this.party, formation, 0, 0, 0, false, this.enemies, this.skills, this.items);
            if (!fight.lowMemory) {
               this.sceneView.unloadImages();
            }

            fight.init();
            this.backgroundPath = backgroundPaths[Tools.random(0, backgroundPaths.length - 1)];
            fight.setBackground(0, this.backgroundPath);
            fight.run();
            if (!fight.lowMemory) {
               this.sceneView.reloadImages();
            }

            Script.vars[args[1]] = (byte) fight.result;
            Tools.stopMusic();
            sceneState = 0;
            break;
         }
         case 32:
            // 32 hides the sprite whose index is in variable args[0].
            this.mapWorld.sprites[Script.vars[args[0]]].visible = false;
            sceneState = 0;
            break;
         case 33: {
            // 33 plays stage file args[0] the way state 6 does.
            this.sceneView.unloadImages();
            this.stageScene = new UiScene(this.screen);
            this.stageScene.load(stageFiles[args[0]]);
            this.stageScene.init(this.screen);
            this.stageScene.release();
            this.sceneView.reloadImages();
            sceneState = 0;
            break;
         }
         case 34:
            // 34 and 35 add or remove member args[0] and rebuild the walking order.
            this.party.addMember(args[0]);
            this.sortParty();
            break;
         case 35:
            this.party.removeMember(args[0]);
            this.sortParty();
            break;
         case 36:
            this.party.addEquipment(args[0]);
            break;
         case 37: {
            // 37 reloads the current map at once, without state 2, and puts the player at the
            // world's entry point facing its direction; a load failure is printed and the init
            // steps still run.
            pendingEvent = 0;

            try {
               this.mapWorld.clear();
               this.mapWorld.release();
               this.mapLayer.release(false);
               Tools.freeMemory();
               this.mapLayer.load("/m", this.mapWorld.mapId);
               this.mapWorld.loadPictures("/a", this.firstMapLoad);
               this.mapWorld.loadSprites("/s", this.mapWorld.mapId);
               this.mapId = this.mapWorld.mapId;
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.mapWorld.init();
            this.mapWorld.placeSprites();
            this.mapLayer.init(false);
            int[] position = this.mapWorld.entryPosition(this.mapWorld.entryPoint);
            MapSprite.player.posX = position[0];
            MapSprite.player.posY = position[1];
            MapSprite.player.setAction(this.mapWorld.direction % 8, false);
            MapSprite.player.frameIndex = 0;
            MapSprite.stepCounter = 0;

            for (int i = 0; i < this.mapWorld.sprites.length; i++) {
               MapSprite sprite = this.mapWorld.sprites[i];
               if (sprite != null) {
                  sprite.reset();
               }
            }

            this.sortParty();
            break;
         }
         case 38:
            // 38 stores MapSprite.scriptSpriteIndex in variable args[0].
            Script.vars[args[0]] = (byte) MapSprite.scriptSpriteIndex;
            break;
         case 39:
            // 39 and 40 try purchases 18 and 17 when variable args[0] is 0; success sets the flag
            // and saves record 2, and either way a 20-frame dialog shows.
            if (Script.vars[args[0]] == 0) {
               if (Tools.purchase(18)) {
                  hasEnlightenedSkill = true;
                  sceneState = 3;
                  this.showDialog("\u606d\u559c\u9886\u609f\u5999\u624b\u7a7a\u7a7a", 0, 20);
                  this.saveRecord(2);
                  break;
               }
               sceneState = 3;
               this.showDialog("\u6709\u4e9b\u4e1c\u897f\u4e00\u65e6\u9519\u8fc7\u5c31\u4e0d\u518d", 0, 20);
            }
            break;
         case 40:
            if (Script.vars[args[0]] == 0) {
               if (Tools.purchase(17)) {
                  hasSwordSkill = true;
                  sceneState = 3;
                  this.showDialog("\u606d\u559c\u9886\u609f\u5fa1\u5251\u98de\u884c", 0, 20);
                  this.saveRecord(2);
                  break;
               }
               sceneState = 3;
               this.showDialog("\u811a\u8e0f\u5b9e\u5730\u5176\u5b9e\u4e5f\u5f88\u597d", 0, 20);
            }
            break;
         case 41:
            // 41 plays effect args[0] on the sprite in variable args[1] for args[2] frames.
            this.mapWorld.sprites[Script.vars[args[1]]].playEffect(args[0]);
            sceneState = 15;
            sceneTimer = args[2];
            break;
         case 42:
            // 42 stores the index of the first sprite with npcId args[1] in variable args[0]; with
            // no match the variable keeps its value.
            for (int i = 0; i < this.mapWorld.sprites.length; i++) {
               if (this.mapWorld.sprites[i] != null && this.mapWorld.sprites[i].npcId == args[1]) {
                  Script.vars[args[0]] = (byte) i;
                  break;
               }
            }
            break;
         case 43:
            // 43 reads bit args[1] of the world flags, so flags 0b1010 give 1 for bit 1 and 0 for
            // bit 2; 44 sets that bit.
            Script.vars[args[0]] = (byte) (this.mapWorld.flags >> args[1] & 1);
            break;
         case 44:
            this.mapWorld.flags |= 1 << args[1];
            break;
         case 45: {
            byte spriteIndex = Script.vars[args[0]];
            this.mapWorld.sprites[spriteIndex].setAction(args[1], false);
            this.mapWorld.sprites[spriteIndex].dx = 0;
            this.mapWorld.sprites[spriteIndex].dy = 0;
            break;
         }
         case 46: {
            // 46 moves the sprite in variable args[0] by args[1] at speed args[2] in direction
            // args[3]: 0 adds to x, 1 subtracts from x, 2 adds to y, 3 subtracts from y.
            MapSprite sprite = this.mapWorld.sprites[Script.vars[args[0]]];
            sprite.visible = true;
            sprite.moving = true;
            sprite.scripted = true;
            cameraFollows = false;
            sprite.speed = args[2];
            switch (args[3]) {
               case 0:
                  targetX = sprite.posX + args[1];
                  targetY = sprite.posY;
                  sprite.dx = args[2];
                  sprite.dy = 0;
                  break;
               case 1:
                  targetX = sprite.posX - args[1];
                  targetY = sprite.posY;
                  sprite.dx = -args[2];
                  sprite.dy = 0;
                  break;
               case 2:
                  targetY = sprite.posY + args[1];
                  targetX = sprite.posX;
                  sprite.dy = args[2];
                  sprite.dx = 0;
                  break;
               case 3:
                  targetY = sprite.posY - args[1];
                  targetX = sprite.posX;
                  sprite.dy = -args[2];
                  sprite.dx = 0;
                  break;
            }
            break;
         }
         case 47:
            // 47 hides every sprite whose npcId is 0.
            for (int i = 0; i < this.mapWorld.sprites.length; i++) {
               if (this.mapWorld.sprites[i] != null && this.mapWorld.sprites[i].npcId == 0) {
                  this.mapWorld.sprites[i].visible = false;
               }
            }
            break;
         case 48:
            // 48 revives the first fighterCount members.
            for (int i = 0; i < this.party.fighterCount; i++) {
               this.party.members[i].alive = true;
               ((Hero) this.party.members[i]).revive();
            }
            break;
         case 49: {
            // 49 and 50 act like 18 and 32 but take the sprite index directly.
            MapSprite sprite = this.mapWorld.sprites[args[0]];
            sprite.visible = true;
            sprite.setAction(args[1], false);
            sprite.posX = sprite.homeX = args[2];
            sprite.posY = sprite.homeY = args[3];
            sceneState = 0;
            break;
         }
         case 50:
            this.mapWorld.sprites[args[0]].visible = false;
            sceneState = 0;
            break;
         case 51:
            // 51 marks chapter args[0] as reached.
            this.storyProgress = args[0] + 1;
            break;
      }
   }

   /**
    * Fills dialog panel 27 with text in colour fontColors[colorIndex], the shadow the same, and
    * sets sceneCountdown; the caller must enter dialog state 17 or scene state 3 for it to be
    * painted.
    */
   public void showDialog(String text, int colorIndex, int duration) {
      Widget label = this.sceneView.panels[27].widgets[1];
      label.labels[0] = text;
      label.color = fontColors[colorIndex];
      label.shadowColor = label.color;
      this.sceneCountdown = duration;
   }

   /**
    * Saves one category to record store "temp". The body is written first, its checksum appended
    * as an int, and the bytes taken again so the record includes it. Category 1 goes to record id
    * 1; category 2 to id 2, with an empty record 1 added first when the store is empty so it lands
    * at id 2. A failure is printed only.
    */
   public void saveRecord(int category) {
      try {
         RecordStore store = RecordStore.openRecordStore("temp", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         this.writeRecord(category, output);
         byte[] data = bytes.toByteArray();
         long checksum = Tools.checksum(data, 0, data.length);
         // Only the low 32 bits of the checksum are stored.
         output.writeInt((int) checksum);
         output.flush();
         byte[] record = bytes.toByteArray();
         if (category == 1) {
            // Record ids start at 1 in the record store, so once the progress record exists
            // setRecord(1) overwrites it.
            if (store.getNumRecords() < 1) {
               store.addRecord(record, 0, record.length);
            } else {
               store.setRecord(1, record, 0, record.length);
            }
         } else if (category == 2) {
            if (store.getNumRecords() < 1) {
               store.addRecord(new byte[0], 0, 0);
               store.addRecord(record, 0, record.length);
            } else if (store.getNumRecords() < 2) {
               store.addRecord(record, 0, record.length);
            } else {
               store.setRecord(2, record, 0, record.length);
            }
         }

         store.closeRecordStore();
         output.close();
         bytes.close();
         // Only the progress save shows a dialog.
         if (category == 1) {
            this.changeState(17);
            this.showDialog("\u5173\u5361\u5b58\u50a8\u5b8c\u6210  ", 2, 10);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The field order here must mirror readRecord. Record 1 is mapId, storyProgress,
    * Party.current, Script and MapWorld; record 2 is written by writeSettings.
    */
   private void writeRecord(int category, DataOutputStream output) throws Exception {
      switch (category) {
         case 1:
            this.writeProgress(output);
            Party.current.save(output);
            Script.save(output);
            MapWorld.save(output);
            break;
         case 2:
            this.writeSettings(output);
            break;
      }
   }

   /**
    * Both values go out as single bytes and readProgress reads them with readByte, so they come
    * back unchanged only within -128..127.
    */
   private void writeProgress(DataOutputStream output) throws Exception {
      output.writeByte(this.mapId);
      output.writeByte(this.storyProgress);
   }

   /**
    * The order here is the order readSettings reads: four flags, bonusValue, the two bonuses, then
    * one unlocked flag per hero.
    */
   private void writeSettings(DataOutputStream output) throws Exception {
      output.writeBoolean(hasSwordSkill);
      output.writeBoolean(hasEnlightenedSkill);
      output.writeBoolean(hasSpecialItem);
      output.writeBoolean(hasMaxBonus);
      output.writeShort(bonusValue);
      output.writeByte(Tools.expBonus);
      output.writeByte(Tools.moneyBonus);

      for (int i = 0; i < Hero.list.length; i++) {
         output.writeBoolean(Hero.list[i].unlocked);
      }
   }

   /**
    * Reads record 1 and, if present, record 2; an empty store starts a new game with the same hero
    * reset as the title's new game.
    */
   public void loadRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("temp", true);
         if (store.getNumRecords() > 0) {
            this.readRecord(1, store);
            if (store.getNumRecords() > 1) {
               this.readRecord(2, store);
            }
         } else {
            this.resetGame();

            for (int i = 0; i < Hero.list.length; i++) {
               Hero hero = Hero.list[i];
               hero.equipped = null;
               hero.equipped = new int[hero.defaultEquipped.length];
               Tools.arrayCopy(hero.defaultEquipped, 0, hero.equipped, 0, hero.defaultEquipped.length);
               hero.skillIds = null;
               hero.skillIds = new int[hero.defaultSkills.length];
               Tools.arrayCopy(hero.defaultSkills, 0, hero.skillIds, 0, hero.defaultSkills.length);
               hero.gainLevels(hero.startLevel - hero.level);
               hero.refreshStats();
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void readRecord(int recordId, RecordStore store) throws Exception {
      byte[] record = store.getRecord(recordId);
      // A zero-length record is the placeholder that saveRecord adds ahead of record 2, so it is
      // skipped without a checksum test; the record store hands it back as null. The stored int
      // is read back unsigned, so a record matches only when Tools.checksum returns a value in
      // 0..0xffffffff.
      if (record == null || record.length == 0) {
         return;
      }
      // the last four bytes hold the checksum of the rest of the record
      if (Tools.checksum(record, 0, record.length - 4) == (Tools.toInt(record[record.length - 4], record[record.length - 3],
            record[record.length - 2], record[record.length - 1]) & 0xffffffffL)) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(bytes);
         switch (recordId) {
            case 1:
               this.readProgress(input);
               Party.current.load(input);
               Script.read(input);
               MapWorld.load(input);
               break;
            case 2:
               this.readSettings(input);
               break;
         }

         input.close();
         bytes.close();
      } else {
         this.changeState(17);
         this.showDialog("\u5b58\u6863\u6570\u636e\u5f02\u5e38", 0, 10);
         this.loadOk = false;
      }
   }

   private void readProgress(DataInputStream input) throws Exception {
      this.mapId = input.readByte();
      this.storyProgress = input.readByte();
   }

   /**
    * hasMaxBonus sets both hp caps of every hero to 300; bonusValue is raised to at least
    * hpLevels[0], which is 20; one unlocked flag is read per hero, so Hero.list must have the
    * length it had when saved.
    */
   private void readSettings(DataInputStream input) throws Exception {
      hasSwordSkill = input.readBoolean();
      hasEnlightenedSkill = input.readBoolean();
      hasSpecialItem = input.readBoolean();
      hasMaxBonus = input.readBoolean();
      if (hasMaxBonus) {
         for (int i = 0; i < Hero.list.length; i++) {
            Hero.list[i].hpCap = 300;
            Hero.list[i].baseHpCap = 300;
         }
      }

      bonusValue = input.readShort();
      if (bonusValue < hpLevels[0]) {
         bonusValue = hpLevels[0];
      }

      Tools.expBonus = input.readByte();
      Tools.moneyBonus = input.readByte();

      for (int i = 0; i < Hero.list.length; i++) {
         Hero.list[i].unlocked = input.readBoolean();
      }
   }

   /**
    * New game data: map 5 and no chapter reached; party, script and world are reset, and each of
    * the first party.members.length heroes is made alive, revived and given 0 exp.
    */
   private void resetGame() {
      this.mapId = 5;
      this.storyProgress = 0;
      this.party.reset();
      Script.reset();
      MapWorld.reset();

      for (int i = 0; i < this.party.members.length; i++) {
         this.heroes[i].alive = true;
         this.heroes[i].revive();
         this.heroes[i].exp = 0;
      }
   }
}
