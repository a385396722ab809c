"""Writes the UI scenes: logo.bin, load.bin, cover.bin, sysui.bin and cg0.bin..cg7.bin.

A scene: short panel count, then per panel: short duration, boolean looping, boolean enabled,
byte index of the panel whose cursor it shares (-1 none), byte widget count, the widgets.
A widget: byte kind (-1 = unused slot, nothing follows), shorts posX posY width height,
shorts clipX clipY clipWidth clipHeight (width 0 = no clip), int color, int shadowColor (-1 none),
bytes rows columns margin lineGap, labels (short count, -1 = none, then UTFs), values (short
count, -1 = none, then ints), UTF text, boolean active, shorts firstFrame lastFrame (-1 = always).
Kinds as in Widget.java. Panel and widget indexes are the ones GameController uses."""
from binfmt import Out, png

BOX, LABELS, LIST, TEXT, PICK, BAR, FADE, SCROLL, PICTURE = range(9)
BG, BLUE, EDGE, WHITE, YELLOW, PAPER, INK = 0x081830, 0x102050, 0x8090c0, 0xffffff, 0xffe080, 0xf0ecd8, 0
FULL = (0, 0, 240, 320)
UNUSED = None


def widget(kind, rect, color=WHITE, shadow=-1, rows=0, columns=0, margin=4, gap=4, labels=None, values=None,
           text="", active=True, frames=(0, -1), clip=(0, 0, 0, 0)):
    return (kind, rect, clip, color, shadow, rows, columns, margin, gap, labels, values, text, active, frames)


def box(rect, color=BLUE, edge=EDGE, **k):
    return widget(BOX, rect, color, edge, **k)


def labels(rect, texts, color=WHITE, **k):
    return widget(LABELS, rect, color, labels=texts, **k)


def rows(rect, texts, count, **k):
    """A list; texts None makes a bare cursor frame over another panel's rows."""
    return widget(LIST, rect, WHITE, -1, rows=count, labels=texts, **k)


def text(rect, body="", color=WHITE, **k):
    return widget(TEXT, rect, color, text=body, **k)


def panel(widgets, duration=0, looping=False, enabled=True, share=-1):
    return (duration, looping, enabled, share, widgets)


def page(title, *rest):
    """A full-screen page with a title line."""
    return [box(FULL, BG, -1), labels((0, 2, 240, 22), [title], YELLOW, margin=8)] + list(rest)


def save(name, panels):
    out = Out().short(len(panels))
    for duration, looping, enabled, share, widgets in panels:
        out.short(duration).boolean(looping).boolean(enabled).byte(share).byte(len(widgets))
        for w in widgets:
            if w is None:
                out.byte(-1)
                continue
            kind, rect, clip, color, shadow, nrows, columns, margin, gap, texts, values, body, active, frames = w
            out.byte(kind)
            for v in rect + clip:
                out.short(v)
            out.int(color).int(shadow).byte(nrows).byte(columns).byte(margin).byte(gap)
            out.short(-1) if texts is None else out.utfs(texts)
            out.short(-1) if values is None else out.ints(values)
            out.utf(body).boolean(active).short(frames[0]).short(frames[1])
    out.save(name)


KEYS = "5键 确定    右软键 返回"
LOGO = (40, 110, 160, 70)

# logo.bin. Panel 0, the splash: GameController blacks widget 1 and gives widget 2 the place and
# clip of widget 3. Panel 1: the music prompt.
save("logo.bin", [
    panel([UNUSED, box(FULL, BG, -1), box((0, 0, 0, 0), 0x2040a0, WHITE),
           box(LOGO, active=False, clip=LOGO), labels((90, 132, 70, 22), ["J2ME RPG"], YELLOW)], 25),
    panel([box(FULL, BG, -1), labels((66, 120, 120, 22), ["是否开启音乐？"]),
           labels((52, 200, 150, 22), ["5键 是      右软键 否"], YELLOW)]),
])

# load.bin. Panel 0: the bar filled by loading step 0..10. Panel 1: closing stripes before a battle.
save("load.bin", [
    panel([box(FULL, 0, -1), labels((86, 130, 80, 22), ["加载中..."]),
           widget(BAR, (20, 160, 200, 10), YELLOW, WHITE)], 11),
    panel([widget(FADE, FULL, 0), labels((90, 150, 60, 22), ["战斗开始"], YELLOW)], 8),
])

HELP = ("方向键：行走，选择菜单\n5键：确认，对话，调查\n右软键：打开菜单，返回\n0键：系统菜单\n"
        "1键、3键：在菜单中切换人物\n\n和村民交谈可以接到任务。"
        "在商店可以买卖装备和物品。打败妖兽获得经验和金钱，经验满了人物升级。\n"
        "装备要合适的人物、性别和等级才能穿上。秘籍可以让人物学会新的技能。\n"
        "存档点可以保存进度，标题画面选择继续游戏读取。")
# cover.bin: 0 press any key, 1 title menu (widget 2), 2 help (widget 8 scrolls), 3 about, 4 music
# (widget 9 on/off), 5 exit.
save("cover.bin", [
    panel(page("", labels((90, 100, 70, 22), ["J2ME RPG"], YELLOW),
               labels((80, 220, 90, 22), ["按任意键开始"], frames=(0, 9))), 16, True),
    panel(page("J2ME RPG", rows((70, 120, 100, 100), ["新游戏", "继续游戏", "游戏帮助", "关于", "退出游戏"], 5))),
    panel(page("游戏帮助", labels((0, 290, 240, 22), ["上下键翻看    返回键退出"], margin=8),
               UNUSED, UNUSED, UNUSED, UNUSED, UNUSED, text((10, 30, 220, 180), HELP, margin=8))),
    panel(page("关于", labels((10, 40, 220, 200), ["J2ME 角色扮演游戏", "版本 1.0", "", "返回键返回"]))),
    panel(page("音乐设置", labels((60, 120, 60, 22), ["音乐："]), labels((0, 290, 240, 22), ["5键 切换    返回键退出"], margin=8),
               UNUSED, UNUSED, UNUSED, UNUSED, UNUSED, labels((120, 120, 40, 22), ["开"], YELLOW))),
    panel(page("退出游戏", labels((20, 120, 200, 40), ["确定退出游戏吗？"]), labels((0, 290, 240, 22), ["5键 确定"], margin=8))),
])

# sysui.bin, the menus over the map. Regions: title line 0..22, first hero card 22..84, second card
# or equipment slots 86..166, lists 168..256, description or hints 258..320; popups over them.
OPTIONS = (130, 170, 106, 84)
SLOTS = (0, 86, 240, 80)
LOWER = (0, 258, 240, 62)
BODY = (0, 22, 240, 234)
MARK = labels((214, 234, 20, 20), ["▼"], YELLOW, active=False)
sysui = [
    panel([box(FULL, BG, -1), labels((0, 0, 80, 22), ["菜单"], YELLOW)]),  # 0 menu frame
    panel([box((0, 22, 240, 62))]),  # 1 first card
    panel([labels((0, 22, 240, 62), [])]),  # 2 showHero
    panel([box((0, 86, 240, 62))]),  # 3 second card
    panel([labels((0, 86, 240, 62), [])]),  # 4 showHero
    panel([box(SLOTS)]),  # 5 slots
    panel([labels(SLOTS, [])]),  # 6 showEquipment
    panel([box(OPTIONS), rows(OPTIONS, [], 4)]),  # 7 options (setItems)
    panel([box((0, 168, 120, 88)), rows((0, 168, 120, 88), [], 4)]),  # 8 candidates, 4 rows shown
    panel([box(LOWER), text(LOWER)]),  # 9 setDescription
    panel([labels((190, 0, 50, 22), ["1< >3"], YELLOW)]),  # 10 setArrows
    panel([box(LOWER), widget(PICK, LOWER, labels=[])], share=7),  # 11 hints, panel 7's cursor
    panel([rows(SLOTS, None, 4)], enabled=False),  # 12 slot cursor over panel 6's rows
    panel([labels((100, 234, 20, 20), ["▼"], YELLOW)]),  # 13 more candidates
    panel([box((122, 168, 118, 88)), labels((122, 168, 118, 88), [])]),  # 14 showComparison
    panel([box(BODY), rows(BODY, None, 6), labels(BODY, [])]),  # 15 chapters: cursor frame, titles
    panel([box((20, 120, 200, 80)), text((20, 120, 200, 80), margin=8)]),  # 16 setMessage
    panel([box(BODY), labels((0, 22, 240, 22), [""], YELLOW), text((0, 44, 240, 212))]),  # 17 showText
    panel([box(BODY), labels(BODY, [])]),  # 18 showQuest
    panel([box(BODY), rows(BODY, [], 12), MARK]),  # 19 inventory
    # 20 target frames over panel 7's rows, sharing its cursor: updateFighterChoice reads the row
    # from panel 7 but moves it only through select()
    panel([rows(OPTIONS, None, 4, values=[0])], share=7),
    panel([box((30, 110, 180, 84)), labels((30, 110, 180, 84), [])]),  # 21 showQuantity
    panel([widget(LIST, (0, 86, 240, 150), WHITE, EDGE, rows=8, columns=3, labels=[]),
           labels((0, 236, 240, 20), [""], YELLOW)]),  # 22 skill grid, showSkill
    panel([labels((90, 0, 100, 22), [""], YELLOW)]),  # 23 showMoney
    panel([]),  # 24 unused
    panel([box((10, 190, 220, 56), PAPER, 0x404060), text((10, 190, 220, 56), color=INK, margin=8)]),  # 25 dialog
    panel([box((20, 130, 200, 40)), box((20, 130, 6, 40), YELLOW, -1), labels((30, 138, 186, 26), [""])]),
    panel([box((20, 120, 200, 80), PAPER, 0x404060), labels((20, 120, 200, 80), [""], INK, margin=10)]),  # 27
    panel([widget(FADE, FULL, 0)], 20),  # 28 fade
    panel([box(FULL, 0, -1), widget(SCROLL, (20, 60, 200, 200), margin=10, gap=6)]),  # 29 credits
    panel([]),  # 30 unused
    panel([widget(PICK, (0, 0, 140, 22), YELLOW, labels=["商店", "装备店", "道具店"], values=[0])]),  # 31
    panel([box(BODY), rows(BODY, [], 12), MARK]),  # 32 shop list
    panel([box((20, 100, 200, 110)), text((20, 100, 200, 84), margin=8),
           labels((20, 186, 200, 22), ["5键 是    右软键 否"], YELLOW, margin=8)]),  # 33 setText
    panel([box((20, 40, 200, 200)), labels((20, 40, 200, 44), ["", ""], YELLOW), text((20, 84, 200, 130)),
           labels((20, 214, 200, 22), [KEYS])]),  # 34 showOffer
    panel([box((40, 140, 160, 30)), rows((40, 140, 160, 30), ["购买", "礼包", "离开"], 1, columns=3)]),  # 35
    panel([]),  # 36 unused
    panel([box(FULL, BG, -1)]),  # 37 shop frame
    panel([box((50, 60, 140, 160)), labels((50, 60, 140, 22), ["系统菜单"], YELLOW), UNUSED, UNUSED,
           rows((50, 84, 140, 130), ["双倍经验", "双倍金钱", "返回游戏", "音乐开关", "读取进度", "返回主界面"], 6)]),
    panel([box((20, 100, 200, 110)), labels((20, 100, 200, 22), ["提示"], YELLOW), labels((20, 186, 200, 22), [KEYS]),
           UNUSED, UNUSED, UNUSED, text((20, 122, 200, 64))]),  # 39 confirm text
    panel([box((20, 40, 200, 190)), labels((20, 40, 200, 164), []), labels((20, 206, 200, 22), [KEYS], YELLOW)]),
    panel([box(FULL, BG, -1), labels((0, 26, 240, 240), []),
           labels((0, 290, 240, 22), ["按任意键继续"], YELLOW, active=False, margin=8),
           labels((0, 0, 240, 22), ["恢复"], YELLOW)]),  # 41 showRecovery
]
save("sysui.bin", sysui)

# cgN.bin: a story picture (a one-colour placeholder, /cgN.png) and its caption.
for n, name in enumerate("一二三四五六七八"):
    png("cg%d.png" % n, 200, 150, (32 + 16 * n, 48 + 16 * n, 80 + 8 * n))
    save("cg%d.bin" % n, [panel([box(FULL, 0, -1), widget(PICTURE, (20, 40, 200, 150), text="/cg%d.png" % n),
                                 labels((96, 210, 60, 22), ["第%s幕" % name])], 30)])
