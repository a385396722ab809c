"""Writes src/main/resources/data.bin in the order GameController.loadStage reads it: items,
equipment, skills, heroes, enemies, formations, then the starting party. Ids are list indices;
filler entries stand where only the id must exist."""
from binfmt import Out

o = Out()

# Skill lines (name, owner hero or 4 = any, effect, power, cost): line n holds skills 6n..6n+5.
LINES = [("破空剑", 0, 0, 30, 8), ("回春术", 1, 2, 40, 20), ("烈焰诀", 2, 1, 25, 15),
         ("寒冰指", 3, 0, 35, 10), ("清风诀", 4, 3, 20, 25)]
EFFECTS = ["伤害一名敌人", "伤害全体敌人", "恢复一名同伴生命", "恢复全体同伴生命"]


def goods(i, name, desc, price, sell, mode):
    o.short(i).utf(name).utf(desc).short(price).short(sell).byte(mode)


# Items: (name, description, price, sellPrice, targetMode, kind, targetCount, effect)
ITEMS = [("金创药", "恢复一名角色50点生命", 20, 10, 0, 0, 1, 50),
         ("灵药", "恢复两名角色80点生命", 60, 30, 1, 0, 2, 80),
         ("九转丹", "恢复全体角色100点生命", 150, 75, 2, 0, 3, 100),
         ("清心露", "恢复一名角色30点真气", 30, 15, 0, 2, 1, 30),
         ("玉佩", "村长托付的信物，此处无法使用，不能出售", 0, 0, 3, 0, 0, 0),
         ("令牌", "通行的凭证", 0, 0, 3, 0, 0, 0)]
ITEMS += [("杂物", "", 0, 1, 3, 0, 0, 0)] * (42 - len(ITEMS))
for n, (name, _, _, _, _) in enumerate(LINES):  # books 42.. teach Skill.list[id - 42]
    ITEMS += [("%s秘籍第%d重" % (name, lv), "研读后领悟%s第%d重" % (name, lv), 100 * lv, 50 * lv,
               0, 1, 0, 0) for lv in range(1, 7)]
o.short(len(ITEMS))
for i, (name, desc, price, sell, mode, kind, count, effect) in enumerate(ITEMS):
    goods(i, name, desc, price, sell, mode)
    o.byte(kind).byte(count).short(effect)

# Equipment: id -> (name, description, price, slot, level, gender 0/1 or 2 any, owner or 4 any, bonus)
# bonus in the stats layout: attack, defense, spirit, agility, energy, hp
EQUIP = {0: ("铁剑", "寻常铁剑", 50, 0, 1, 2, 4, [5, 0, 0, 0, 0, 0]),
         1: ("青锋剑", "李羽诚专用", 200, 0, 1, 2, 0, [12, 0, 0, 1, 0, 0]),
         2: ("桃木杖", "林梓玥专用", 150, 0, 1, 2, 1, [3, 0, 8, 0, 10, 0]),
         3: ("玄铁重剑", "五级方可使用", 400, 0, 5, 2, 4, [25, 0, 0, -2, 0, 0]),
         4: ("布衣", "粗布衣裳", 30, 1, 1, 2, 4, [0, 3, 0, 0, 0, 10]),
         5: ("霓裳", "女子衣裳", 180, 1, 1, 1, 4, [0, 6, 2, 0, 0, 20]),
         6: ("铁甲", "男子铠甲", 220, 1, 2, 0, 4, [0, 10, 0, -1, 0, 30]),
         7: ("头巾", "布制头巾", 20, 2, 1, 2, 4, [0, 2, 0, 0, 0, 0]),
         8: ("玉簪", "女子发簪", 120, 2, 1, 1, 4, [0, 1, 4, 0, 10, 0]),
         9: ("护身符", "保平安", 100, 3, 1, 2, 4, [0, 0, 0, 0, 0, 30]),
         10: ("疾风靴", "三级方可使用", 160, 3, 3, 2, 4, [0, 0, 0, 6, 0, 0]),
         # shop offers
         142: ("龙泉剑", "名剑", 800, 0, 1, 2, 4, [20, 0, 0, 2, 0, 0]),
         143: ("金丝甲", "轻而坚韧", 800, 1, 1, 2, 4, [0, 15, 0, 0, 0, 50]),
         144: ("紫金冠", "华贵头冠", 600, 2, 1, 2, 4, [0, 6, 4, 0, 0, 20]),
         145: ("灵玉佩", "蕴含灵气", 600, 3, 1, 2, 4, [0, 0, 8, 0, 30, 0]),
         146: ("凤翎钗", "女子发钗", 700, 2, 1, 1, 4, [0, 4, 10, 0, 20, 0]),
         147: ("赤霄剑", "韩志聪专用", 900, 0, 1, 2, 2, [30, 0, 0, 0, 0, 0]),
         # story rewards
         162: ("护符", "剧情奖励", 500, 3, 1, 2, 4, [0, 3, 3, 3, 10, 10]),
         163: ("护心镜", "剧情奖励", 500, 1, 1, 2, 4, [0, 12, 0, 0, 0, 40]),
         164: ("青云冠", "剧情奖励", 500, 2, 1, 2, 4, [0, 5, 5, 0, 0, 0]),
         165: ("承影剑", "剧情奖励", 500, 0, 1, 2, 4, [15, 0, 0, 3, 0, 0]),
         166: ("流光甲", "剧情奖励", 600, 1, 1, 2, 4, [0, 18, 0, 0, 0, 60]),
         167: ("紫电剑", "剧情奖励", 600, 0, 1, 2, 4, [22, 0, 0, 0, 0, 0])}
o.short(168)
for i in range(168):
    name, desc, price, slot, level, gender, owner, bonus = EQUIP.get(i, ("残片", "", 0, i % 4, 1, 2, 4, [0] * 6))
    goods(i, name, desc, price, price // 2, 0)
    o.byte(slot).byte(level).byte(gender).byte(owner).shorts(bonus)

o.short(6 * len(LINES))
for n, (name, owner, effect, power, cost) in enumerate(LINES):
    for lv in range(1, 7):
        o.short(6 * n + lv - 1).utf(name).utf("%s，第%d重" % (EFFECTS[effect], lv))
        value = power * (lv + 1) // 2
        # the two upgrade texts (menu states 26 and 25) tell of the next level, as their hints say
        top = "已是最高一重"
        o.utf("第%d重威力%d" % (lv + 1, power * (lv + 2) // 2) if lv < 6 else top)
        o.utf("研读%s秘籍第%d重" % (name, lv + 1) if lv < 6 else top)
        o.short(cost + 2 * (lv - 1)).short(value).byte(effect).byte(owner)


def combatant(i, name, path, level, stats, skills):
    o.short(i).utf(name).utf(path).short(i).byte(level).shorts(stats).shorts(skills)


# Heroes: name, level-1 stats, growth per level, gender, unlocked, default equipment, default skills
HEROES = [("李羽诚", [20, 10, 6, 12, 40, 120], [4, 2, 1, 2, 5, 20], 0, True, [0, 4, 7, -1], [0]),
          ("林梓玥", [12, 8, 16, 10, 80, 90], [2, 1, 4, 2, 10, 12], 1, True, [2, 5, -1, -1], [6]),
          ("韩志聪", [18, 14, 8, 8, 50, 140], [3, 3, 1, 1, 5, 25], 0, False, [-1, 6, -1, -1], [12]),
          ("秦婧涵", [15, 9, 12, 16, 60, 100], [3, 2, 3, 3, 8, 15], 1, True, [0, 5, 8, 9], [18, 24])]
o.short(len(HEROES))
for i, (name, stats, growth, gender, unlocked, equipped, skills) in enumerate(HEROES):
    combatant(i, name, "/hero", 1, stats, skills)
    o.shorts(growth).byte(gender).boolean(unlocked).shorts(equipped)

# Enemies: name, level, stats, exp and money a win gives
ENEMIES = [("野狼", 1, [8, 2, 0, 5, 0, 30], 20, 15), ("山贼", 3, [14, 5, 0, 8, 0, 60], 35, 30),
           ("魔尊", 30, [500, 300, 100, 99, 0, 9999], 0, 0)]
o.short(len(ENEMIES))
for i, (name, level, stats, exp, money) in enumerate(ENEMIES):
    combatant(i, name, "/enemy", level, stats, [])
    o.short(exp).short(money)

# Formations: 0 the enemy on map 5, 1 map 6's random battles, 2 beats the party, 3 the scripted battle
FORMATIONS = [[0], [0, 1], [2], [1, 1]]
o.short(len(FORMATIONS))
for i, enemies in enumerate(FORMATIONS):
    o.short(i).short(len(enemies))
    for e in enemies:
        o.short(e)

# The party: money, fighterCount, members (hero ids), item stacks, equipment stacks (id, count).
# Hero 2 is a locked reserve member; hero 1 joins through a script, which also gives item 1.
party = Out().int(1000).byte(2).shorts([0, 3, 2])
for stacks in ([(0, 5), (2, 1), (3, 3), (4, 1), (43, 1), (45, 1), (66, 2)],
               [(0, 2), (1, 1), (3, 1), (5, 1), (6, 1), (9, 1), (10, 1)]):
    party.short(len(stacks))
    for pair in stacks:
        party.short(pair[0]).short(pair[1])
o.short(len(party.data))
o.data += party.data
o.save("data.bin")
