"""Writes the map resources into src/main/resources: /z, /m5 /m6 (tile maps), /s5 /s6 (sprites),
/a (pictures and portraits), every PNG the game loads but the story pictures cg0-7.png (gen_ui.py
writes those), and the silent /music0.mid /music3.mid.

Formats (big-endian, DataInputStream):
  /z   short count + UTF names: [0] tile picture prefix, [1] sprite picture prefix,
       [2] portrait picture prefix (picture n is prefix + n + ".png").
  /mN  short columns, short rows, short kind count + a byte per tile kind (0 ground, 1 wall,
       2 wild ground with random battles), then columns * rows bytes of tile kinds, row by row.
  /sN  short count + entry points as (column, row, facing) triples; short sprite count, per
       sprite: byte kind (0 NPC, 1 shop, 2 save point, 3 enemy, 4 exit), short picture (-1 none),
       UTF mark letter, byte column, byte row, byte facing, boolean visible, short npcId,
       short value (NPC script or -1, shop index, formation, target map), short entry (shop menu
       0 equipment / 1 items, exit's entry point); short count + random-battle formations.
  /a   short sprite picture count; short count + per hero id its picture; short count + per
       dialog text index its portrait picture (-1 none).
Tiles are 16 px; a sprite on (column, row) has its foot at pixel (column * 16 + 8, row * 16 + 8).
Facing / standing action: 0 up, 1 down, 2 left, 3 right (walking actions 4-7 the same order).
"""
from binfmt import Out, png

UP, DOWN, LEFT, RIGHT = 0, 1, 2, 3
NPC, SHOP, SAVE, ENEMY, EXIT = 0, 1, 2, 3, 4
COLUMNS, ROWS = 20, 25

# Tile kinds: (colour, ground)
TILES = [((200, 180, 120), 0),   # 0 earth
         ((96, 96, 96), 1),      # 1 wall
         ((48, 96, 192), 1),     # 2 water
         ((224, 208, 160), 0),   # 3 road
         ((64, 160, 64), 2)]     # 4 wild grass: random battles

# Sprite pictures: (colour, width, height)
PICTURES = [((160, 96, 200), 16, 24),   # 0 elder
            ((240, 140, 180), 16, 24),  # 1 girl
            ((90, 130, 170), 16, 24),   # 2 guard
            ((230, 140, 40), 16, 24),   # 3 equipment shop keeper
            ((170, 200, 60), 16, 24),   # 4 item shop keeper
            ((80, 220, 230), 16, 20),   # 5 save point
            ((210, 40, 40), 16, 24),    # 6 enemy
            ((90, 50, 20), 16, 16),     # 7 exit
            ((200, 200, 200), 16, 24),  # 8 hidden actor
            ((240, 180, 60), 16, 24),   # 9 monk
            ((140, 190, 255), 16, 24),  # 10 hero 0
            ((255, 170, 210), 16, 24),  # 11 hero 1
            ((150, 230, 150), 16, 24),  # 12 hero 2
            ((250, 240, 130), 16, 24)]  # 13 hero 3
HERO_PICTURES = [10, 11, 12, 13]
# Portraits per dialog text index: 0 elder, 1 girl, 2 guard, 3 monk.
FACES = [((160, 96, 200)), ((240, 140, 180)), ((90, 130, 170)), ((240, 180, 60))]


def grid(fill):
    rows = [[fill] * COLUMNS for _ in range(ROWS)]
    for c in range(COLUMNS):
        rows[0][c] = rows[ROWS - 1][c] = 1
    for r in range(ROWS):
        rows[r][0] = rows[r][COLUMNS - 1] = 1
    return rows


def box(rows, c0, r0, c1, r1, kind):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            rows[r][c] = kind


def write_map(map_id, rows):
    o = Out().short(COLUMNS).short(ROWS).short(len(TILES))
    for _, ground in TILES:
        o.byte(ground)
    for row in rows:
        for kind in row:
            o.byte(kind)
    o.save("m%d" % map_id)


def write_sprites(map_id, entries, sprites, formations):
    o = Out().short(len(entries) * 3)
    for entry in entries:
        for v in entry:
            o.short(v)
    o.short(len(sprites))
    for i, sprite in enumerate(sprites):
        kind, picture, mark, column, row, facing, visible, value, entry = sprite[:9]
        o.byte(kind).short(picture).utf(mark).byte(column).byte(row).byte(facing).boolean(visible)
        # npcId is the index + 1, unless the row gives its own (event 47 hides npcId 0).
        o.short(sprite[9] if len(sprite) > 9 else i + 1).short(value).short(entry)
    o.shorts(formations)
    o.save("s%d" % map_id)


# Map 5, the village: a road up column 10 from the start (10, 20) to the exit (10, 1), with the
# sprites on both sides of it, two houses in the north, a house by the start and a pond.
m5 = grid(0)
box(m5, 10, 1, 10, 23, 3)
box(m5, 2, 2, 6, 5, 1)
box(m5, 14, 2, 17, 5, 1)
box(m5, 13, 17, 17, 21, 1)
box(m5, 2, 18, 6, 21, 2)
write_map(5, m5)
# (kind, picture, mark, column, row, facing, visible, value, entry); index = sprite id
write_sprites(5, [(10, 20, UP), (10, 2, DOWN)], [
    (NPC, 0, "E", 9, 18, RIGHT, True, 0, 0),      # 0 elder, script 0
    (NPC, 1, "G", 11, 16, LEFT, True, 1, 0),      # 1 girl, script 1
    (NPC, 2, "W", 11, 14, LEFT, True, 2, 0),      # 2 guard, script 2
    (SHOP, 3, "A", 9, 10, RIGHT, True, 0, 0),     # 3 equipment shop (shop 0)
    (SHOP, 4, "I", 11, 10, LEFT, True, 1, 1),     # 4 item shop (shop 1)
    (SAVE, 5, "S", 9, 8, DOWN, True, 0, 0),       # 5 save point
    (ENEMY, 6, "M", 11, 6, LEFT, True, 0, 0),     # 6 enemy, formation 0
    (EXIT, 7, "X", 10, 1, DOWN, True, 6, 0),      # 7 exit to map 6 entry 0
    (NPC, 8, "D", 4, 12, DOWN, False, -1, 0),     # 8 hidden actor, npcId 9
    (NPC, 9, "K", 9, 12, RIGHT, True, 3, 0),      # 9 monk, script 3
    (NPC, 8, "B", 8, 22, DOWN, True, -1, 0, 0)],  # 10 passer-by, npcId 0: event 47 hides it
    [])

# Map 6, the wilds: random battles (formation 1) on the grass between the entry (10, 22) and
# the north; the exit back to the village is just below the entry. Script event 8 changes map
# without choosing an entry point, so map 6 answers entry 1 too.
m6 = grid(0)
box(m6, 3, 4, 16, 18, 4)
box(m6, 6, 8, 7, 9, 1)
box(m6, 12, 12, 13, 13, 1)
box(m6, 8, 15, 9, 15, 2)
write_map(6, m6)
write_sprites(6, [(10, 22, UP), (10, 22, UP)], [
    (EXIT, 7, "X", 10, 23, DOWN, True, 5, 1),     # 0 exit to map 5 entry 1
    (ENEMY, 6, "Z", 11, 21, LEFT, True, 2, 0)],   # 1 the demon, formation 2, beats the party
    [1])

Out().utfs(["/tile", "/sprite", "/face"]).save("z")
Out().short(len(PICTURES)).shorts(HERO_PICTURES).shorts(list(range(len(FACES)))).save("a")

for i, (colour, _) in enumerate(TILES):
    png("tile%d.png" % i, 16, 16, colour)
for i, (colour, w, h) in enumerate(PICTURES):
    png("sprite%d.png" % i, w, h, colour)
for i, colour in enumerate(FACES):
    png("face%d.png" % i, 40, 48, colour)
png("currency0.png", 16, 16, (240, 200, 40))
for i, colour in enumerate([(60, 110, 220), (230, 90, 150), (60, 170, 90), (220, 190, 40)]):
    png("hero%d.png" % i, 32, 32, colour)
for i, colour in enumerate([(150, 120, 90), (120, 60, 60), (90, 20, 120)]):
    png("enemy%d.png" % i, 32, 32, colour)
for i, colour in [(1, (40, 70, 50)), (3, (60, 50, 40)), (4, (40, 50, 80))]:
    png("backgroup%d.png" % i, 240, 320, colour)

# A silent MIDI file: one track of a two-second pause (384 ticks at 96 per beat), so that a
# looping player does not spin on an empty sequence.
track = bytes([0x83, 0x00, 0xFF, 0x2F, 0x00])
midi = b"MThd" + bytes([0, 0, 0, 6, 0, 0, 0, 1, 0, 96]) + b"MTrk" + len(track).to_bytes(4, "big") + track
for i in (0, 3):
    o = Out()
    o.data += midi
    o.save("music%d.mid" % i)
