"""Writes src/main/resources/r.bin: the texts and the scene scripts of map 5's NPCs.

Format (big-endian, DataInputStream):
  short textCount, textCount x utf
  short scriptCount, per script: short commandCount, per command: byte opcode, short argCount,
  argCount x short.
Opcodes 1-15, 18, 19, 29-51 are GameController.runEvent's; the engine's own are
  16 end, 17 jump [target], 20 jump [var, value, target] when vars[var] == value,
  22 set [var, value].  Jump targets are command indices within the script.

Scripts (map 5 sprite -> script), what a player sees and the keys that move it on (C confirm,
B back; dialogs (2) page on C, timed notices (3) close by themselves or on C):
  0 elder (sprite 0). First talk (map flag 0 clear, 43): paged dialog with portrait 0 (2) [C, C],
    quest 1 opens (11), timed notice (3), flag 0 set (44), the camera pans north to the exit and
    holds (5) until [C] (29), then pans back and follows again. Later talks: quest state (9):
    done -> thanks [C]; else the remedy, item 1, held (10)? no -> reminder [C]; yes -> dialog [C],
    quest closed (12), 50 exp to all (15, notice), story progress 1 (51), fade out (6), story
    picture cg0 (33) [any key], map reload: the player is back at the entry (37), fade in (7).
  1 girl (sprite 1). Var 5: 0 never met, 1 with the party, 2 gone home. At 0: dialog with
    portrait 1 [C, C], her gift once: item 1 (14), equipment 162 (36); at 0 or 2: Lin Ziyue (hero 1)
    joins (34), var 5 = 1 (22), notice. At 1: choice "learn the paid skill" [C tries purchase 18
    (39): refused, notice | B skips], the same for purchase 17 (40), choice "go home?" [C: she
    leaves (35), var 5 = 2, notice | B: nothing].
  2 guard (sprite 2). Own index into var 3 (38), turns to the road (45), dialog, portrait 2 [C],
    choice "spar?" [C: battle on formation 3 (31) played with the battle keys, everyone revived
    (48); a win shows the last level reached (text index 11) [C] and the money won (12) [C] and opens
    story chapters 0-2 (51); a
    loss or flight a notice | B: he steps right (46, waits with 30), faces down (45), a notice,
    steps back], then he faces the road.
  3 monk (sprite 9). Dialog, portrait 3 [C]; the hidden actor (npcId 9) is found (42), shown at
    its home (49), a pause (1), hidden (50), shown below (18), walks right to a pixel target (4,
    30), faces down (45), speaks (3), vanishes (32), is shown again (49) and vanishes in a ring
    effect (41); 47 hides the npcId-0 passer-by (map 5 sprite 10). Choice "hear the legend?" [C:
    scrolling text (19), then the game returns to the title | B:] choice "travel?" [C: map 6 (8) |
    B: end].
"""
from binfmt import Out

# Script variables.
V_CHOICE, V_TMP, V_ACTOR, V_SELF, V_BATTLE, V_GIFT = 0, 1, 2, 3, 4, 5

# Content ids (data.bin / map 5).
ITEM_REMEDY = 1        # the girl's gift, the elder's quest item
CHARM = 162            # a story reward equipment
GIRL_HERO = 1          # Lin Ziyue
QUEST = 1              # "find the herbs"
QUEST_DONE = 2         # MapSprite.questStates: 0 not given, 1 open, 2 done
FORMATION = 3
ACTOR = 8              # map 5's hidden actor sprite, npcId 9
ACTOR_NPC_ID = 9
FACE_DOWN, FACE_LEFT = 1, 2   # standing actions: 0 up, 1 down, 2 left, 3 right
EFFECT = 0
# Map 5 (tools/gen_map.py): a sprite on tile (c, r) has its foot at (c * 16 + 8, r * 16 + 8); the
# actor's home is (4, 12), left of the monk at (9, 12). Camera: view top-left corners; NORTH_VIEW
# shows the exit and the enemy, ELDER_VIEW is the view that follows a player beside the elder.
ACTOR_A = (4 * 16 + 8, 12 * 16 + 8)
ACTOR_B = (4 * 16 + 8, 14 * 16 + 8)
NORTH_VIEW = (40, 0)
ELDER_VIEW = (48, 80)

texts = []


def t(s):
    texts.append(s)
    return len(texts) - 1


def script(*rows):
    """rows: (opcode, args...) tuples or label strings; jump targets may name labels."""
    labels, commands = {}, []
    for row in rows:
        if isinstance(row, str):
            labels[row] = len(commands)
        else:
            commands.append(row)
    return [(c[0], [labels[a] if isinstance(a, str) else a for a in c[1:]]) for c in commands]


elder = script(
    (43, V_TMP, 0), (20, V_TMP, 1, "again"),
    (2, t("老者：年轻人，北边妖物作乱，\n村民多有伤病。\n请向那边的姑娘讨一瓶灵药来。"), 0, 0),
    (11, QUEST), (3, t("接受任务：寻找草药"), 3, 20), (44, 0, 0),
    (5, NORTH_VIEW[0], NORTH_VIEW[1], 1), (29,), (5, ELDER_VIEW[0], ELDER_VIEW[1], 0), (16,),
    "again",
    (9, V_TMP, QUEST), (20, V_TMP, QUEST_DONE, "done"),
    (10, V_TMP, ITEM_REMEDY), (20, V_TMP, 0, "missing"),
    (2, t("老者：正是这灵药！多谢了。"), 0, 0),
    (12, QUEST), (15, 4, 50), (51, 0), (6,), (33, 0), (37,), (7,), (16,),
    "missing", (2, t("老者：灵药还没带来吗？"), 0, 0), (16,),
    "done", (2, t("老者：村子平安了，多亏有你。"), 0, 0))

girl = script(
    (20, V_GIFT, 1, "again"), (20, V_GIFT, 2, "join"),
    (2, t("梓玥：这灵药和护符送给你。\n此去凶险，\n我也随你一同去吧！"), 1, 0),
    (14, ITEM_REMEDY, 1), (36, CHARM),
    "join",
    (34, GIRL_HERO), (22, V_GIFT, 1),
    (3, t("梓玥加入队伍"), 3, 20), (16,),
    "again",
    (13, V_CHOICE, t("学习妙手空空？（付费）")), (39, V_CHOICE),
    (13, V_CHOICE, t("学习御剑飞行？（付费）")), (40, V_CHOICE),
    (13, V_CHOICE, t("要梓玥先回家吗？")), (20, V_CHOICE, 1, "end"),
    (35, GIRL_HERO), (22, V_GIFT, 2), (3, t("梓玥离开了队伍"), 0, 20),
    "end")

guard = script(
    (38, V_SELF), (45, V_SELF, FACE_LEFT),
    (2, t("守卫：此路凶险，先过我这一关。"), 2, 0),
    (13, V_CHOICE, t("与守卫切磋？")), (20, V_CHOICE, 1, "walk"),
    (31, FORMATION, V_BATTLE), (48,), (20, V_BATTLE, 0, "won"),
    (3, t("守卫：回去再练练吧。"), 2, 20), (17, "rest"),
    "won",
    (2, t("胜利！上次升至"), 11, 0), (2, t("胜利！得到银两"), 12, 0), (51, 2), (17, "rest"),
    "walk",
    (46, V_SELF, 16, 2, 0), (30,), (45, V_SELF, FACE_DOWN), (3, t("守卫：那就请便。"), 0, 15),
    (46, V_SELF, 16, 2, 1), (30,),
    "rest", (45, V_SELF, FACE_LEFT))

monk = script(
    (2, t("和尚：施主，且看我的徒儿。"), 3, 0),
    (42, V_ACTOR, ACTOR_NPC_ID), (49, ACTOR, FACE_DOWN) + ACTOR_A, (1, 8), (50, ACTOR),
    (18, V_ACTOR, FACE_DOWN) + ACTOR_B, (4, ACTOR, ACTOR_B[0] + 48, ACTOR_B[1], 2, 0, 0, 0), (30,),
    (45, V_ACTOR, FACE_DOWN), (3, t("徒儿：师父，我来了！"), 4, 20), (32, V_ACTOR),
    (49, ACTOR, FACE_DOWN) + ACTOR_A, (41, EFFECT, V_ACTOR, 20), (47,),
    (13, V_CHOICE, t("听听山外的传说？（听完回到标题）")), (20, V_CHOICE, 1, "travel"),
    (19, t("相传山外有一片荒原。\n荒原上妖物横行，\n唯有心怀正道之人，\n方能穿越其中，\n找到失落的古城。")),
    (16,),
    "travel",
    (13, V_CHOICE, t("前往山外之地？")), (20, V_CHOICE, 1, "end"), (8, 6),
    "end")

out = Out().utfs(texts)
scripts = [elder, girl, guard, monk]
out.short(len(scripts))
for commands in scripts:
    out.short(len(commands))
    for opcode, args in commands:
        out.byte(opcode).shorts(args)
out.save("r.bin")
