#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources.

Run from anywhere:  python3 tools/make_resources.py
Standard library only. Every file is written in the format its reader in src/main/java reads; each
section below names that reader. All art is placeholder: single-colour PNGs at least as large as the
code cuts them, hollow-box glyphs, silent music. All names and texts are this project's own.
Re-run it after a change to any Java string literal: the bitmap font covers the characters found there.

Sections:
  1. Binary writer (DataOutputStream, big-endian; Java's modified UTF-8)
  2. PNG placeholders (zlib)
  3. Sprites: standalone "X.bin" and the sprite bank "/a" (SpriteSheet)
  4. Maps "/map<id>" (MapGrid.load + MapObject.read)
  5. Scene scripts and the scene bank "/s0" (GameScene.readLevelData, runAction, updateTriggers)
  6. Characters "/role.dat", enemies "/enemy.dat", party "/team.dat", teams "/EnemyTeam.dat"
  7. Item tables "/equip.dat", "/item.dat", "/skill.dat" (GameDataTables.loadTable + loadRecord)
  8. Fonts "/ui.x6f", "/b12.bin", "/b22.bin" (GameScreen)
  9. Music and sounds (silent)
"""

import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
PROJECT = os.path.dirname(HERE)
OUT = os.path.join(PROJECT, "src", "main", "resources")
JAVA_SRC = os.path.join(PROJECT, "src", "main", "java")

WRITTEN = []          # every file written, for the summary
TEXTS = []            # every game text written into a data file (for the font character sets)


def write_file(name, data):
    """name is the resource path as the game opens it, e.g. "/s0"."""
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    WRITTEN.append(name)


# ---------------------------------------------------------------------------------------------
# 1. Binary writer: the counterpart of java.io.DataInputStream (big-endian).
# ---------------------------------------------------------------------------------------------

def java_utf(s):
    """Java's modified UTF-8 body (no length): U+0000 as C0 80, UTF-16 units encoded one by one."""
    out = bytearray()
    units = s.encode("utf-16-be")
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            out += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    return bytes(out)


class Out:
    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack(">B", v & 0xFF)
        return self

    def s8(self, v):
        self.b += struct.pack(">b", v)
        return self

    def s16(self, v):
        self.b += struct.pack(">h", v)
        return self

    def u16(self, v):
        self.b += struct.pack(">H", v)
        return self

    def s32(self, v):
        self.b += struct.pack(">i", v)
        return self

    def s64(self, v):
        self.b += struct.pack(">q", v)
        return self

    def bool(self, v):
        self.b.append(1 if v else 0)
        return self

    def utf(self, s):
        """DataOutputStream.writeUTF: u16 byte length, then the modified UTF-8 bytes."""
        body = java_utf(s)
        assert len(body) < 65536, "UTF string too long"
        self.u16(len(body))
        self.b += body
        if any(ord(ch) >= 0x80 for ch in s):
            TEXTS.append(s)
        return self

    def raw(self, data):
        self.b += data
        return self

    def bytes(self):
        return bytes(self.b)


# ---------------------------------------------------------------------------------------------
# 2. PNG placeholders. One colour each: a 1-bit palette image (type 3), optionally with that
#    colour partly transparent (tRNS) for effect sprites drawn over other art.
# ---------------------------------------------------------------------------------------------

def png_bytes(w, h, rgb, alpha=255):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    row = b"\x00" + b"\x00" * ((w + 7) // 8)          # filter 0, all pixels palette index 0
    raw = row * h
    out = b"\x89PNG\r\n\x1a\n"
    out += chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0))
    out += chunk(b"PLTE", bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]))
    if alpha < 255:
        out += chunk(b"tRNS", bytes([alpha]))
    out += chunk(b"IDAT", zlib.compress(raw, 9))
    out += chunk(b"IEND", b"")
    return out


PNGS = {}   # "/name.png" -> (w, h, rgb, alpha); a later entry for the same name must agree


def png(name, w, h, rgb, alpha=255):
    if name in PNGS:
        ow, oh = PNGS[name][0], PNGS[name][1]
        w, h = max(w, ow), max(h, oh)
    PNGS[name] = (w, h, rgb, alpha)


# Colours by job, so a tester can tell the placeholders apart.
C_UI = 0x8B5A2B        # panels, frames
C_UI_DARK = 0x4A2E14
C_UI_LIGHT = 0xD8B070
C_NUM = 0xF0E0A0       # number strips
C_ICON = 0x60A0C0
C_TITLE = 0x203050
C_STORY = 0x302030
C_BATTLE = 0x304028
C_EFFECT = 0xFFFF80

# --- images opened by name in the code, each at least as large as the code cuts it ------------
# GameScreen's constructor and lazy loads
png("/ui_confirm.png", 40, 20, 0x40A040)
png("/ui_cancel.png", 40, 20, 0xA04040)
png("/ui_dialog.png", 16, 16, C_UI)                    # tiled panel fill
png("/ui_topcorner.png", 16, 16, C_UI_DARK)
png("/ui_bottomcorner.png", 16, 16, C_UI_DARK)
png("/e6_sysatt.png", 40, 52, C_UI_LIGHT)              # 4 rows of 13 px, full width
png("/ui_jiao1.png", 12, 12, C_UI_DARK)
png("/ui_jiao11.png", 12, 12, C_UI_DARK)
png("/ui_jiao2.png", 12, 12, C_UI_DARK)
png("/loading.png", 160, 100, 0x406080)                # GameState.loadingImage
png("/logo.png", 54, 20, 0xC0C0C0)                     # GameState.loadingLogo
# title (GameMenu.showTitleMenu)
png("/bigMenuBack.png", 360, 360, C_TITLE)
png("/bigMenuWater.png", 360, 100, 0x305878)
png("/bigMenuPeople1.png", 110, 220, 0x6A4A6A)
png("/bigMenuPeople2.png", 110, 220, 0x4A6A6A)
png("/bigMenuBlood1.png", 50, 50, 0x902020)
png("/bigMenuBlood2.png", 50, 50, 0xA03030)
png("/bigMenuBigWord.png", 200, 60, 0xE0C060)
png("/bigMenuSmallWord.png", 160, 20, 0xC0A050)
png("/bigMenuStone.png", 80, 60, 0x505050)
png("/bigMenuWordBack.png", 300, 40, 0x283848)
png("/ui_menu.png", 120, 13 * 20, 0xE8D8A0)            # 13 rows, one per title entry
# story pictures and particles
png("/cg_1.png", 360, 360, C_STORY)
png("/cg_2.png", 360, 360, C_STORY)
png("/ui_lizi.png", 60, 40, 0xFFE0A0)                  # particle cells up to (40,20,20,20)
# dialogs and portraits (GameMenu.showDialog, UiPainter.getRoleHeadPath, loadBattleImages)
png("/ui_smallUIJiao1.png", 10, 10, C_UI_DARK)
png("/ui_smallUIJiao2.png", 10, 10, C_UI_DARK)
for i, c in enumerate([0x3060C0, 0xE0E0E0, 0x806040, 0x40A070, 0xC08040]):
    png("/a_rolehead0%d.png" % (i + 1), 48, 48, c)
png("/ui_81.png", 60, 40, C_UI)
# field HUD and effects
png("/u_43.png", 48, 16, 0xFFD040)                     # 3 arrow cells
png("/ui_bignumber.png", 16 * 6, 7, C_NUM)             # cells 6x7, codes 0..13 (MathUtil.toDigits)
png("/speedImg.png", 60, 60, 0xFFFFFF, 96)
png("/sunShine1.png", 80, 80, 0xFFF0A0, 96)
png("/sunShine2.png", 60, 60, 0xFFF0A0, 96)
png("/sunShine3.png", 40, 40, 0xFFF0A0, 96)
png("/night_window.png", 16, 16, 0xFFE080)
# menus (UiPainter.loadImages)
png("/ui_verMoveSign.png", 10, 8, C_UI_LIGHT)
png("/ui_horMoveSign.png", 8, 10, C_UI_LIGHT)
png("/ui_bg1.png", 480, 640, 0xC8A878)                 # panel background, cut at (x+1, y+1, w-2, h-2)
png("/ui_zhitiao.png", 150, 30, C_UI_LIGHT)            # 3 rows of h/3
png("/ui_scrollBar.png", 6, 40, C_UI_DARK)
png("/ui_moneysign.png", 12, 12, 0xF0C020)
png("/ui_paizi.png", 50, 30, C_UI)
png("/ui_paiziShadow.png", 50, 30, C_UI_DARK)
png("/ui_blueball.png", 12, 12, 0x4060E0)
png("/ui_atticon.png", 20, 6 * 12, C_ICON)             # 6 rows
png("/ui_atticon_sel.png", 20, 6 * 12, 0xA0E0FF)       # cut with ui_atticon's size
png("/ui_smallnumber.png", 16 * 4, 5, C_NUM)           # cells 4x5
png("/ui_itemicon.png", 16 * 11, 11, C_ICON)           # 11x11 icons, iconIndex 0..15
png("/ui_bigHead.png", 4 * 42, 43, 0x6080A0)           # 4 portraits; region (id*42, 5, 42, 38)
png("/ui_attnamestr.png", 40, 63, C_UI_LIGHT)
png("/ui_attnamestr_2.png", 40, 63, C_UI_LIGHT)        # 4 rows after 3 px
png("/ui_taozhuangback.png", 50, 10, C_UI_DARK)        # 5 cells
png("/ui_taozhuang.png", 50, 10, 0xF0D040)
png("/ui_jiahao.png", 12, 12, 0x40C040)
# battle (UiPainter.loadBattleImages, BattleController.loadBattleAssets)
png("/ui_15.png", 16 * 6, 7, C_NUM)
png("/ui_batsmallnum.png", 20 * 14, 17, C_NUM)         # x = d*14 + 14, d up to 17
png("/ui_batbignum.png", 20 * 19, 26, C_NUM)           # x = d*19 + 19, d up to 17
png("/ui_attdefbuficon.png", 16, 8, 0x80C0FF)          # two halves
png("/ui_82.png", 20, 20, 0xC0C040)
png("/ui_83.png", 20, 20, 0xC0A040)
png("/ui_84.png", 20, 20, 0xC08040)
png("/ui_85.png", 20, 20, 0xC06040)
png("/ui_21.png", 82, 54, 0x40C060)                    # strips at y 3/21/39 (h 15), fills at y 0/18/36 (h 3)
png("/lianji_shuzi.png", 10 * 16, 20, C_NUM)           # 10 cells
png("/lianji_zhan.png", 60, 30, 0xE04040)
png("/bg_battle0.png", 360, 360, C_BATTLE)             # GameState.stageBackgrounds[0] (wind stage)
png("/bg_battle1.png", 360, 360, 0x283840)             # GameState.stageBackgrounds[1]
# map tilesets (one 16x16 tile each: tile index 0)
png("/tile_ground.png", 16, 16, 0x507830)
png("/tile_wall.png", 16, 16, 0x404040)


# ---------------------------------------------------------------------------------------------
# 3. Sprites (SpriteSheet).
#    Standalone "X.bin": UTF image base (".png" is appended by the reader), rects, parts, actions.
#    Bank "/a": 2 skipped bytes, 57 x { s16 entrySize; entry }, entry = UTF image name WITH ".png",
#    bool paletted (false here), rects, parts, actions.
#      rects:   s32 n; n x { s32 x, y, w, h }
#      parts:   u8 n; n x { 2 skipped bytes; u8 pieces; pieces x { u16 rect, u16 flags, s16 dx, s16 dy } }
#      actions: u8 n; n x { 1 skipped byte; u8 elements; elements x u16 LITTLE-endian
#               (low 10 bits part index, high 6 bits ticks); s16 offX; s16 offY }
#    Every placeholder sprite is one rectangle (the whole single-colour PNG) drawn as part 0 with
#    its anchor at (ax, ay) inside the rectangle; every action shows part 0 for `frames` elements of
#    `ticks` ticks each (a_xz has one part per action: the rectangle at another place).
# ---------------------------------------------------------------------------------------------

class Sprite:
    def __init__(self, image, w, h, rgb, actions, ax=None, ay=None, frames=1, ticks=4, alpha=255, shifts=((0, 0),)):
        self.image = image          # "/a_xz" (no ".png")
        self.w, self.h = w, h
        self.actions = actions
        self.ax = w // 2 if ax is None else ax
        self.ay = h if ay is None else ay
        self.frames = frames
        self.ticks = ticks
        self.shifts = shifts        # one part per shift (the rectangle moved by it); action i shows part i % n
        png(image + ".png", w, h, rgb, alpha)

    def body(self):
        o = Out()
        o.s32(1).s32(0).s32(0).s32(self.w).s32(self.h)                 # rects
        o.u8(len(self.shifts))                                         # parts
        for dx, dy in self.shifts:
            o.u8(0).u8(0).u8(1)                                        # 2 skipped bytes, 1 piece
            o.u16(0).u16(0).s16(dx - self.ax).s16(dy - self.ay)        # rect 0, no flip, offset
        assert self.actions < 256
        o.u8(self.actions)                                             # actions
        for a in range(self.actions):
            element = ((a % len(self.shifts)) | (self.ticks << 10)) & 0xFFFF
            o.u8(0).u8(self.frames)
            for _ in range(self.frames):
                o.u8(element & 0xFF).u8(element >> 8)                 # little-endian
            o.s16(0).s16(0)
        return o.bytes()


def write_sprite_bin(sprite):
    o = Out().utf(sprite.image)
    o.raw(sprite.body())
    write_file(sprite.image + ".bin", o.bytes())


# Standalone sprites with every action id the code plays on them.
STANDALONE = [
    Sprite("/a_hehua", 40, 40, 0xE080A0, 1, ax=0, ay=40, ticks=6),     # title lotus, action 0
    Sprite("/a_jiaobiao", 16, 16, 0xFF4040, 2, ax=0, ay=0),           # HUD badges, actions 0 and 1
    Sprite("/f_effect", 32, 32, C_EFFECT, 20, ay=40, frames=2, ticks=2, alpha=128),
    # f_effect: hit/shadow/status effects 1,2,3,4,6,8,9 and skill animIds 10..19
    # a_xz: the battle command cursor, action = command 0..5 (GameMenu.selectBattleCommand through
    # BattleController.showCommandSprite); each command's square sits where the arrow keys lead to it.
    Sprite("/a_xz", 24, 24, 0xFFFFFF, 6, ay=12, ticks=3, alpha=128,
           shifts=((0, 0), (28, 0), (0, 28), (-28, 0), (0, -28), (0, -56))),
    Sprite("/a_button", 24, 24, 0x40FF40, 4, ticks=4),                # combo prompt: randomInt(3) = 0..3
    Sprite("/a_feng", 48, 24, 0xC0E0FF, 1, ticks=6, alpha=128),       # wind
    Sprite("/ui_point", 8, 8, 0xFF2020, 1),                           # HP-bar pointer
    Sprite("/a_bloodKill", 120, 60, 0xC00000, 1, ay=30, frames=3, ticks=4, alpha=160),
]

# Battle sprites named by the character and enemy records (Combatant.path). Actions 0..19, each of
# 3 frames so GameState.actorHitFrames/roundHitFrames {1} can hit; comboAnims use 13..15.
BATTLE_COLORS = {
    "/b_role0": 0x3060C0, "/b_role1": 0xE0E0E0, "/b_role2": 0x806040, "/b_role3": 0x40A070,
    "/b_enemy0": 0x904020, "/b_enemy1": 0x707070, "/b_enemy2": 0x40A040, "/b_enemy3": 0x8080A0,
}
for name in sorted(BATTLE_COLORS):
    STANDALONE.append(Sprite(name, 32, 48, BATTLE_COLORS[name], 20, ay=44, frames=3, ticks=3))

# Sprite bank "/a": sheet index -> sprite. Scenes select sheets with their mask word (bit = index).
# The characters' field sheets have 16 actions: 0-3 stand (up, down, left, right), 4-7 walk, and
# 8-15 the same while flying.
SHEET_HERO, SHEET_FOX, SHEET_WOOD, SHEET_GIRL = 0, 1, 2, 3
SHEET_ELDER, SHEET_PEDDLER, SHEET_SMITH, SHEET_WOODCUTTER = 4, 5, 6, 7
SHEET_CHEST, SHEET_EXIT, SHEET_BANDIT, SHEET_WOLF = 8, 9, 10, 11
SHEET_MARK = 12
SHEET_SIGN = 13
BANK = {
    SHEET_HERO: Sprite("/a_role0", 16, 24, 0x3060C0, 16, ay=20),
    SHEET_FOX: Sprite("/a_role1", 16, 16, 0xE0E0E0, 16, ay=12),
    SHEET_WOOD: Sprite("/a_role2", 16, 24, 0x806040, 16, ay=20),
    SHEET_GIRL: Sprite("/a_role3", 16, 24, 0x40A070, 16, ay=20),
    SHEET_ELDER: Sprite("/a_npc_elder", 16, 24, 0xA0A0A0, 2, ay=20),
    SHEET_PEDDLER: Sprite("/a_npc_peddler", 16, 24, 0xC0A000, 2, ay=20),
    SHEET_SMITH: Sprite("/a_npc_smith", 16, 24, 0x602020, 2, ay=20),
    SHEET_WOODCUTTER: Sprite("/a_npc_woodcutter", 16, 24, 0x806040, 2, ay=20),
    SHEET_CHEST: Sprite("/a_chest", 16, 14, 0xB07020, 4, ay=10),      # 0/2 closed, 1/3 opened
    SHEET_EXIT: Sprite("/a_exit", 16, 32, 0x40E0E0, 1, ay=24, alpha=128),
    SHEET_BANDIT: Sprite("/a_bandit", 16, 24, 0x904020, 2, ay=20),
    SHEET_WOLF: Sprite("/a_wolf", 20, 14, 0x707070, 8, ay=10),
    SHEET_MARK: Sprite("/a_mark", 8, 12, 0xFFFF00, 1, ay=12, ticks=6),  # the mark over the hero near a chest
    SHEET_SIGN: Sprite("/a_sign", 16, 24, 0xA09070, 1, ay=20),        # the stone at the pass (scene 2)
}


def write_bank():
    o = Out().u16(57)                                                  # 2 bytes, skipped by the reader
    for index in range(57):
        if index in BANK:
            s = BANK[index]
            entry = Out().utf(s.image + ".png").bool(False).raw(s.body()).bytes()
        else:
            entry = b""                                                # never selected, skipped by size
        o.s16(len(entry)).raw(entry)
    write_file("/a", o.bytes())


def sheet_mask(*sheets):
    m = 0
    for s in sheets:
        m |= 1 << s
    return m


# ---------------------------------------------------------------------------------------------
# 4. Maps "/map<id>" (MapGrid.load): s16 cols, s16 rows, s16 tileW, s16 tileH, s8 layerCount, then
#    MapObject.read per layer: s8 type; UTF name (image path); bool hasPath; then
#      type 2: s16 per cell (-1 empty; low 12 bits tile index), type 3: s8 per cell (collision).
#    Collision cells: 0 wall, 8 ground (facing 0).
#    Layers here: 0 ground tiles, 1 wall tiles (only where walls are), 2 collision. The scenes'
#    draw groups all sit on layer 2, so actors are drawn over every tile layer.
# ---------------------------------------------------------------------------------------------

TILE = 16


def make_map(map_id, cols, rows, walls):
    """walls: set of (col, row) that block."""
    o = Out().s16(cols).s16(rows).s16(TILE).s16(TILE).s8(3)
    o.s8(2).utf("/tile_ground.png").bool(False)
    for r in range(rows):
        for c in range(cols):
            o.s16(0)
    o.s8(2).utf("/tile_wall.png").bool(False)
    for r in range(rows):
        for c in range(cols):
            o.s16(0 if (c, r) in walls else -1)
    o.s8(3).utf("").bool(False)
    for r in range(rows):
        for c in range(cols):
            o.s8(0 if (c, r) in walls else 8)
    write_file("/map%d" % map_id, o.bytes())


def border(cols, rows, openings):
    """Walls on the edge, except the cells listed in openings."""
    w = set()
    for c in range(cols):
        w.add((c, 0))
        w.add((c, rows - 1))
    for r in range(rows):
        w.add((0, r))
        w.add((cols - 1, r))
    return w - set(openings)


def block(c0, r0, c1, r1):
    return {(c, r) for c in range(c0, c1 + 1) for r in range(r0, r1 + 1)}


# Map 1 (scene 1, 村口): 30 x 24 cells = 480 x 384 px. Opening on the east edge, rows 10-13.
MAP1 = (30, 24)
MAP1_WALLS = border(30, 24, [(29, r) for r in range(10, 14)]) | block(4, 3, 7, 4) | block(20, 16, 23, 18)
# Map 2 (scene 2, 山道): 24 x 24 cells = 384 x 384 px. Opening on the west edge, rows 10-13.
MAP2 = (24, 24)
MAP2_WALLS = border(24, 24, [(0, r) for r in range(10, 14)]) | block(14, 4, 15, 8) | block(6, 17, 9, 18)


# ---------------------------------------------------------------------------------------------
# 5. Scenes. "/s0" = u16 count; s32 offset[count]; then the scenes. Scene index i uses entry
#    i % 10 - 1 (scene 0 uses offset 0); offsets count from the end of the table.
#    Scene (GameScene.readLevelData): UTF name; s16 mapId; s8 n + s64 masks; s8 n + s8 group layers;
#    s16 n + UTF strings; s16 n + actors; s16 nScript + cutscene tracks; action lists per cutscene;
#    s16 n + trigger tables { s8 n + s8 events; s16 byteLen; s16 program[] }.
#    Actor (Actor.loadFromStream): s16 len (= 28 + 2 * params); u8 typeId (sheet); u8 actionId;
#    s8 direction (draw group); s32 flags; 1 pad byte; s16 x, y; s16 hit x, y, w, h;
#    s16 attack x, y, w, h; s16 params[].
#    Program (updateTriggers): condition, count, count x { s16 byteSize, s16 opcode, operands }.
#    byteSize = 2 * (1 + operand shorts): skipActions skips size/2 shorts after the size word.
# ---------------------------------------------------------------------------------------------

# Operand values: a pair (kind, value). Kind 0 literal, 1 scene value, 2 GameState.storyFlags[v].
def L(v):
    return [0, v]


def V(slot):
    return [2, slot]


TOUCHING_ACTOR = [1, 2]                     # the touching actor's index (events 4/5)
KEY_FIRE = [1, 10 + 8]             # scene value 18: isKeyPressed(1 << 8) = fire / '5'

# Conditions
def cmp(left, op, right):
    return [0] + left + [op] + right


EQ, NE, LT, GT, LE, GE = 0, 1, 2, 3, 4, 5


def ALL(*conds):
    out = [1, len(conds)]
    for c in conds:
        out += c
    return out


TRUE = [1, 0]


def entry(op, *operands):
    body = [op] + list(operands)
    return [2 * len(body)] + body


def block_of(entries):
    """A case-4 block: an unused word, a count, the entries."""
    out = [0, len(entries)]
    for e in entries:
        out += e
    return out


# Opcodes used (GameScene.runAction), each with exactly the operands it reads.
def a_set(slot, value):                      # 1: dest (2, slot), value
    return entry(1, 2, slot, *value)


def a_if(cond, then, otherwise=()):          # 4: unused, condition, then-block, else-block
    return entry(4, 0, *cond, *block_of(list(then)), *block_of(list(otherwise)))


def a_place(actor, x, y):                    # 10: actor, x, y
    return entry(10, *L(actor), *L(x), *L(y))


def a_deactivate(actor):                     # 21: actor
    return entry(21, *L(actor))


def a_change_scene(target, x, y, action):    # 25: level, x, y, hero action
    return entry(25, *L(target), *L(x), *L(y), *L(action))


def a_select(slot, title, options):          # 37: dest (2, slot), 1 unread pair, title, options ('|')
    return entry(37, 2, slot, 0, 0, *L(title), *L(options))


def a_title_menu():                          # 44: GameMenu.showTitleMenu
    return entry(44)


def a_battle(slot, team, can_escape):        # 57: dest (2, slot), team, canEscape (1), unused value
    return entry(57, 2, slot, *L(team), *L(can_escape), *L(0))


def a_challenge(slot, fee, exp, team):        # 71: dest (2, slot), fee, experience, team (GameScene.buyLevel)
    return entry(71, 2, slot, *L(fee), *L(exp), *L(team))


def a_join(mate):                            # 61: Player.joinParty(mate)
    return entry(61, *L(mate))


def a_money(slot, amount):                   # 66: dest (2, slot), amount
    return entry(66, 2, slot, *L(amount))


def a_shop(mode, index):                     # 67: GameMenu.showShop(mode, index)
    return entry(67, *L(mode), *L(index))


def a_dialog(icon, title, text):             # 96: icon (-1 none, 0..3 portrait), slot, title, text
    return entry(96, *L(icon), *L(0), *L(title), *L(text))


def a_forge():                               # 105: GameMenu.craftMenu(true)
    return entry(105)


def a_unlock_tip(index):                     # 106: extra tip index
    return entry(106, *L(index))


def a_overlay(effect):                       # 34: overlay effect on (2 rain, 5 night, 6 flight allowed)
    return entry(34, *L(effect))


def a_confirm(slot, text):                   # 38: dest (2, slot) = GameMenu.confirmDialog(text) ? 1 : 0
    return entry(38, 2, slot, *L(text))


def a_the_end(text):                         # 50: scrolling text, then the title scene
    return entry(50, *L(text))


def a_save():                                # 39: GameState.saveGame (silent)
    return entry(39)


class Scene:
    def __init__(self, name, map_id, sheets, groups=(2, 2, 2)):
        self.name = name
        self.map_id = map_id
        self.masks = [sheet_mask(*sheets)]
        self.groups = list(groups)
        self.strings = []
        self.actors = []
        self.tables = []

    def s(self, text):
        """Index of a scene string (interned)."""
        if text not in self.strings:
            self.strings.append(text)
        return self.strings.index(text)

    def actor(self, sheet, x, y, flags, action=0, group=0, hit=(-10, -12, 20, 20), attack=(0, 0, 0, 0), params=()):
        assert sheet in BANK and self.masks[0] & (1 << sheet), "sheet not selected by the scene mask"
        assert action < BANK[sheet].actions and group < len(self.groups)
        self.actors.append((sheet, action, group, flags, x, y, hit, attack, list(params)))
        return len(self.actors) - 1

    def trigger(self, events, cond, entries):
        prog = list(cond) + [len(entries)]
        for e in entries:
            prog += e
        self.tables.append((list(events), prog))

    def bytes(self):
        o = Out().utf(self.name).s16(self.map_id)
        o.s8(len(self.masks))
        for m in self.masks:
            o.s64(m)
        o.s8(len(self.groups))
        for g in self.groups:
            o.s8(g)
        o.s16(len(self.strings))
        for t in self.strings:
            o.utf(t)
        o.s16(len(self.actors))
        for sheet, action, group, flags, x, y, hit, attack, params in self.actors:
            o.s16(28 + 2 * len(params)).u8(sheet).u8(action).s8(group).s32(flags).u8(0)
            o.s16(x).s16(y)
            for v in hit:
                o.s16(v)
            for v in attack:
                o.s16(v)
            for v in params:
                o.s16(v)
        o.s16(0)                   # no cutscenes, so no cutscene action lists either
        o.s16(len(self.tables))
        for events, prog in self.tables:
            o.s8(len(events))
            for e in events:
                o.s8(e)
            o.s16(2 * len(prog))
            for v in prog:
                o.s16(v)
        return o.bytes()


# Actor flags (Actor): 4 active, 8 idle (drawn), 32 hero slot (params[0] = character id),
# 2048 patrol that starts a battle, 4096 chest (params: item id (mode 1) or -1, locked, equipment
# id (mode 0) or -1, money), 16384 the scene's shadowActor: the mark a chest shows over the hero
# (Actor.summonEffect; a scene with a chest must have one, or touching the chest throws).
F_ACTIVE, F_IDLE, F_SLOT, F_PATROL, F_CHEST, F_MARK = 4, 8, 32, 2048, 4096, 16384
NPC = F_ACTIVE | F_IDLE

# Events (updateTriggers): 0 start, 1 after the music starts, 4 an actor touches the hero.
EV_START, EV_MUSIC, EV_TOUCH = 0, 1, 4

# Story variables (GameState.storyFlags) used by the scripts.
VAR_ANSWER = 20          # the elder's question: 0 took the money, 1 refused (read again later)
VAR_ELDER_DONE = 21
VAR_INTRO_DONE = 22
VAR_SCRATCH = 23
VAR_SHOP_CHOICE = 24
VAR_BANDIT_BEATEN = 25
VAR_BATTLE_RESULT = 26
VAR_WOODCUTTER_JOINED = 27
VAR_MOUNTAIN_INTRO = 28
VAR_LEAVE = 29           # the stone at the pass: 1 the player ends the journey (confirmDialog)
VAR_STORY_GATE = 83      # GameMenu: skill upgrades and the EXP offer need 1
# Quests (GameState.questFlagIds / questNames; 0 hidden, 1 taken, 2 done):
QUEST_ROAD = 100         # 初入江湖: taken on arrival, done on reaching scene 2
QUEST_ASK = 101          # 村口问路: taken on arrival, done after the elder's talk
QUEST_PEST = 104         # 山道除害: taken after the elder's talk, done when the road-mouth fight is won

# Character ids (/role.dat) and enemy teams (/EnemyTeam.dat)
HERO, FOX, WOODCUTTER, GIRL = 0, 1, 2, 3
TEAM_BANDITS, TEAM_WILD, TEAM_GOLEM = 0, 1, 2


def scene_title():
    # Scene 0: no map, no actors. Its start trigger runs the title menu; "new game" then changes
    # the scene (GameState.startNewGame).
    sc = Scene("", -1, [])
    sc.trigger([EV_START], TRUE, [a_title_menu()])
    return sc


def add_party_slots(sc, x, y):
    """Hero slot actors for characters 0-2: the leader is active; the others stay hidden until
    they join (GameScene.refreshHeroes activates and links them). Direction 1 (the code forces it)."""
    hero = sc.actor(SHEET_HERO, x, y, F_SLOT | NPC, action=1, group=1, params=[HERO])
    sc.actor(SHEET_FOX, x - 12, y, F_SLOT | F_IDLE, action=1, group=1, params=[FOX])
    sc.actor(SHEET_WOOD, x - 24, y, F_SLOT | F_IDLE, action=1, group=1, params=[WOODCUTTER])
    return hero


def talk(sc, actor):
    """Condition: the hero touches `actor` and presses fire."""
    return ALL(cmp(TOUCHING_ACTOR, EQ, L(actor)), cmp(KEY_FIRE, EQ, L(1)))


def scene_village():
    # Scene 1, 村口: the first field scene of a new game (hero at 80, 192).
    sc = Scene("村口", 1, [SHEET_HERO, SHEET_FOX, SHEET_WOOD, SHEET_ELDER, SHEET_PEDDLER, SHEET_SMITH,
                         SHEET_CHEST, SHEET_EXIT, SHEET_BANDIT, SHEET_MARK])
    hero = add_party_slots(sc, 80, 192)
    elder = sc.actor(SHEET_ELDER, 160, 112, NPC)
    chest = sc.actor(SHEET_CHEST, 256, 96, F_CHEST | NPC, hit=(-10, -10, 20, 20),
                     params=[1, 0, 8, 150])             # 回神丹, unlocked, 玉佩, 150 money
    peddler = sc.actor(SHEET_PEDDLER, 160, 272, NPC)
    smith = sc.actor(SHEET_SMITH, 256, 272, NPC)
    bandit = sc.actor(SHEET_BANDIT, 352, 192, NPC)
    exit_east = sc.actor(SHEET_EXIT, 472, 192, NPC, hit=(-8, -16, 16, 32))
    mark = sc.actor(SHEET_MARK, 0, 0, F_MARK)
    assert (hero, elder, chest, peddler, smith, bandit, exit_east, mark) == (0, 3, 4, 5, 6, 7, 8, 9)

    # First arrival: a word from the hero, the fox joins, quest 0 starts.
    sc.trigger([EV_MUSIC], cmp(V(VAR_INTRO_DONE), EQ, L(0)), [
        a_dialog(0, sc.s("江漫天"), sc.s("总算到了山脚下的村子。|先去村里四处看看吧。")),
        a_join(FOX),
        a_dialog(1, sc.s("白狐"), sc.s("（白狐轻轻一跃，跟在了身后）")),
        a_set(VAR_INTRO_DONE, L(1)),
        a_set(QUEST_ROAD, L(1)),
        a_set(QUEST_ASK, L(1)),
    ])
    # The bandit stays away once beaten.
    sc.trigger([EV_MUSIC], cmp(V(VAR_BANDIT_BEATEN), EQ, L(1)), [a_deactivate(bandit)])

    # The elder: a question answered with selectOption; the answer is read again later (here and
    # by the woodcutter in scene 2).
    sc.trigger([EV_TOUCH], talk(sc, elder), [
        a_if(cmp(V(VAR_ELDER_DONE), EQ, L(0)), [
            a_dialog(-1, sc.s("村长"), sc.s("年轻人，去山道的路口有山贼带着野狼出没。|出门在外，身上可带了盘缠？")),
            a_select(VAR_ANSWER, sc.s("收下村长的银两吗？"), sc.s("收下银两|不用了")),
            a_if(cmp(V(VAR_ANSWER), EQ, L(0)), [
                a_money(VAR_SCRATCH, 200),
                a_dialog(-1, sc.s("村长"), sc.s("这二百两你拿着，路上小心。")),
            ], [
                a_dialog(-1, sc.s("村长"), sc.s("好志气！那就去把山贼赶走吧。")),
            ]),
            a_set(VAR_ELDER_DONE, L(1)),
            a_set(QUEST_ASK, L(2)),
            a_set(QUEST_PEST, L(1)),
            a_set(VAR_STORY_GATE, L(1)),
        ], [
            a_if(cmp(V(VAR_BANDIT_BEATEN), EQ, L(1)), [
                a_dialog(-1, sc.s("村长"), sc.s("多谢你赶走了山贼！|往东走就是山道。")),
                # the paid challenge: team 2 for a fee, its experience given beforehand
                a_dialog(-1, sc.s("村长"), sc.s("后山的石怪也常来捣乱。|出些银两，我请人引你去会会它。")),
                a_challenge(VAR_SCRATCH, 100, 60, TEAM_GOLEM),
            ], [
                a_if(cmp(V(VAR_ANSWER), EQ, L(0)), [
                    a_dialog(-1, sc.s("村长"), sc.s("银两省着点花。|山贼就在东边的路口。")),
                ], [
                    a_dialog(-1, sc.s("村长"), sc.s("你没收银两，还是这么有骨气。|山贼就在东边的路口。")),
                ]),
            ]),
        ]),
    ])

    # The peddler: a choice between the two shops (GameState.shopStock[0] mode 0, [1] mode 1).
    sc.trigger([EV_TOUCH], talk(sc, peddler), [
        a_select(VAR_SHOP_CHOICE, sc.s("货郎：客官想看点什么？"), sc.s("兵器防具|药材杂货")),
        a_if(cmp(V(VAR_SHOP_CHOICE), EQ, L(0)), [a_shop(0, 0)], [a_shop(1, 1)]),
    ])

    # The smith: the forge.
    sc.trigger([EV_TOUCH], talk(sc, smith), [
        a_dialog(-1, sc.s("铁匠"), sc.s("把兵器、玄石和矿石交给我，|我替你打一把更好的。")),
        a_forge(),
    ])

    # The bandit: touching him starts the battle with team 0.
    sc.trigger([EV_TOUCH], ALL(cmp(TOUCHING_ACTOR, EQ, L(bandit)), cmp(V(VAR_BANDIT_BEATEN), EQ, L(0))), [
        a_dialog(-1, sc.s("山贼"), sc.s("站住！此路是我开！")),
        a_battle(VAR_BATTLE_RESULT, TEAM_BANDITS, 1),
        a_if(cmp(V(VAR_BATTLE_RESULT), EQ, L(1)), [
            a_set(VAR_BANDIT_BEATEN, L(1)),
            a_deactivate(bandit),
            a_set(QUEST_PEST, L(2)),
            a_dialog(0, sc.s("江漫天"), sc.s("山贼逃走了。|回去告诉村长一声吧。")),
        ], [
            a_place(hero, 320, 192),
            a_dialog(-1, sc.s("山贼"), sc.s("哼，不自量力！")),
        ]),
    ])

    # The east exit: to scene 2, hero at (40, 192) facing right.
    sc.trigger([EV_TOUCH], cmp(TOUCHING_ACTOR, EQ, L(exit_east)), [a_change_scene(2, 40, 192, 3)])
    return sc


def scene_mountain():
    # Scene 2, 山道.
    sc = Scene("山道", 2, [SHEET_HERO, SHEET_FOX, SHEET_WOOD, SHEET_WOODCUTTER, SHEET_CHEST, SHEET_EXIT,
                         SHEET_WOLF, SHEET_MARK, SHEET_SIGN])
    hero = add_party_slots(sc, 40, 192)
    woodcutter = sc.actor(SHEET_WOODCUTTER, 160, 112, NPC)
    # Patrol wolf: walks to and fro; catching the hero (same facing) starts team params[1]
    # (while storyFlags[0] <= params[2]); params[0] = 0 keeps it stopped after the battle.
    wolf = sc.actor(SHEET_WOLF, 288, 272, F_PATROL | NPC, hit=(-10, -8, 20, 12),
                    params=[0, TEAM_WILD, 999, TEAM_WILD])
    locked = sc.actor(SHEET_CHEST, 320, 96, F_CHEST | NPC, hit=(-10, -10, 20, 20),
                      params=[9, 1, -1, 300])            # locked: 回魂香 and 300 money
    chest = sc.actor(SHEET_CHEST, 64, 320, F_CHEST | NPC, action=2, hit=(-10, -10, 20, 20),
                     params=[10, 0, 12, 50])             # 兽皮, unlocked, 狐铃, 50 money
    exit_west = sc.actor(SHEET_EXIT, 8, 192, NPC, hit=(-8, -16, 16, 32))
    mark = sc.actor(SHEET_MARK, 0, 0, F_MARK)
    sign = sc.actor(SHEET_SIGN, 104, 40, NPC)
    assert (hero, woodcutter, wolf, locked, chest, exit_west, mark, sign) == (0, 3, 4, 5, 6, 7, 8, 9)

    # A rainy night on the road, where the hero may fly (overlay effects 2, 5 and 6).
    sc.trigger([EV_MUSIC], TRUE, [a_overlay(2), a_overlay(5), a_overlay(6)])

    sc.trigger([EV_MUSIC], cmp(V(VAR_MOUNTAIN_INTRO), EQ, L(0)), [
        a_dialog(0, sc.s("江漫天"), sc.s("山路崎岖，小心野狼。|前面好像有人在砍柴。")),
        a_set(VAR_MOUNTAIN_INTRO, L(1)),
        a_set(QUEST_ROAD, L(2)),
        a_save(),
    ])
    sc.trigger([EV_MUSIC], cmp(V(VAR_WOODCUTTER_JOINED), EQ, L(1)), [a_deactivate(woodcutter)])

    # The woodcutter: his words depend on the answer given to the elder in scene 1; then he joins.
    sc.trigger([EV_TOUCH], ALL(talk(sc, woodcutter), cmp(V(VAR_WOODCUTTER_JOINED), EQ, L(0))), [
        a_if(cmp(V(VAR_ELDER_DONE), EQ, L(0)), [
            a_dialog(-1, sc.s("石叔"), sc.s("你还没去见过村长吧？|他就在村子里。")),
        ], [
            a_if(cmp(V(VAR_ANSWER), EQ, L(0)), [
                a_dialog(-1, sc.s("石叔"), sc.s("听说村长送了你盘缠，|看来你是个靠得住的人。")),
            ], [
                a_dialog(-1, sc.s("石叔"), sc.s("听说你连村长的银两都没收，|真是难得。")),
            ]),
        ]),
        a_dialog(-1, sc.s("石叔"), sc.s("我在山里砍柴多年，路熟。|让我跟你们一起走吧！")),
        a_join(WOODCUTTER),
        a_deactivate(woodcutter),
        a_set(VAR_WOODCUTTER_JOINED, L(1)),
        a_unlock_tip(0),
    ])

    # The west exit: back to scene 1, hero at (424, 192) facing left.
    sc.trigger([EV_TOUCH], cmp(TOUCHING_ACTOR, EQ, L(exit_west)), [a_change_scene(1, 424, 192, 2)])

    # The stone at the pass: confirming ends the journey (action 50: the end, then the title).
    sc.trigger([EV_TOUCH], talk(sc, sign), [
        a_confirm(VAR_LEAVE, sc.s("石碑：翻过山口便出了此地。|就此结束这段旅程吗？")),
        a_if(cmp(V(VAR_LEAVE), EQ, L(1)), [
            a_the_end(sc.s("江漫天一行翻过了山口，|身后的村子渐渐远去。||（全剧终）|感谢游玩")),
        ], [
            a_dialog(-1, sc.s("石碑"), sc.s("（还是再四处看看吧。）")),
        ]),
    ])
    return sc


def write_scene_bank(scenes):
    """scenes[i] is scene i of "/s0" (i < 10)."""
    bodies = [s.bytes() for s in scenes]
    count = len(scenes) - 1                 # table entries for scenes 1..n-1
    o = Out().u16(count)
    offset = len(bodies[0])
    for b in bodies[1:]:
        o.s32(offset)
        offset += len(b)
    for b in bodies:
        o.raw(b)
    write_file("/s0", o.bytes())


# ---------------------------------------------------------------------------------------------
# 6. Characters, enemies, the new party, enemy teams.
#    Combatant.readFrom: UTF name; UTF desc; s16 id; s16 -; s32 atkMin, atkMax, hitBase (= baseAtk),
#    dodgeBase (/10000), critBase (/10000), hpBase; s16 -; s16 mp (= baseHit, hit %), def (%),
#    speed (divisor, never 0); s16 rows, cols, resist[rows*cols] (3x3: [status][0 resist, 1 inflict]);
#    s16 kind (level); u16 rank; UTF path (battle sprite); s16 frameIndex (image index); UTF icon;
#    s16 gold, exp, width, height; s16 n + skill ids (mode 2).
#    PlayerCharacter.readFrom adds: s16 baseAttack (spirit max), baseDefense (rage max), gender-1,
#    speed2, attackGrowth, -, then growth of atkMin, atkMax, hitBase, dodge, crit, hp; s16 n + n
#    skipped shorts; s16 nRes + resistances[1..nRes]; UTF title.
#    Enemy.readFrom adds: s16 baseValue (exp), encounterChance (% skill use); 5 x { s16 n; s16[n] }:
#    rare drop item ids (mode 1), their rates %, common drop equipment ids (mode 0), their rates %,
#    skill weights (per skill id, in order); s16 defenseType (0..5), resist, gainMultiplier.
# ---------------------------------------------------------------------------------------------

def combatant(o, name, desc, cid, atk, hit_base, dodge, crit, hp, hit, df, speed, level, rank,
              path, gold, exp, skills):
    o.utf(name).utf(desc).s16(cid).s16(0)
    o.s32(atk[0]).s32(atk[1]).s32(hit_base).s32(dodge).s32(crit).s32(hp)
    o.s16(0).s16(hit).s16(df).s16(speed)
    o.s16(3).s16(3)
    for _ in range(9):
        o.s16(0)
    o.s16(level).u16(rank).utf(path).s16(0).utf("")
    o.s16(gold).s16(exp).s16(32).s16(48)
    o.s16(len(skills))
    for s in skills:
        o.s16(s)


CHARACTERS = [
    # name, description, gender (0 male, 1 female), title, stats, start skills, growth
    dict(name="江漫天", desc="出身山村的少年剑客，|为人正直。", gender=0, title="少年剑客",
         atk=(14, 20), hit_base=10, dodge=500, crit=600, hp=150, spirit=100, rage=100, skills=[0, 2, 6]),
    dict(name="白狐", desc="通人性的白色灵狐，|能施展简单的法术。", gender=1, title="灵狐",
         atk=(10, 15), hit_base=8, dodge=900, crit=400, hp=110, spirit=120, rage=80, skills=[1, 4, 7]),
    dict(name="石叔", desc="山里的樵夫，|力气很大，熟悉山路。", gender=0, title="樵夫",
         atk=(16, 22), hit_base=12, dodge=300, crit=500, hp=180, spirit=80, rage=120, skills=[5, 0]),
    dict(name="阿青", desc="村里药铺的姑娘，|懂些医术。", gender=1, title="药女",
         atk=(8, 12), hit_base=6, dodge=700, crit=300, hp=100, spirit=140, rage=60, skills=[1, 5]),
]


def write_characters():
    o = Out().s16(len(CHARACTERS))
    for cid, c in enumerate(CHARACTERS):
        combatant(o, c["name"], c["desc"], cid, c["atk"], c["hit_base"], c["dodge"], c["crit"], c["hp"],
                  hit=90, df=5, speed=10, level=1, rank=0, path="/b_role%d" % cid, gold=0, exp=0,
                  skills=c["skills"])
        o.s16(c["spirit"]).s16(c["rage"]).s16(c["gender"]).s16(10)     # baseAttack, baseDefense, gender-1, speed2
        o.s16(3).s16(0)                                                # attackGrowth (spirit max per level), -
        o.s16(2).s16(3).s16(1).s16(20).s16(20).s16(15)                 # growth: atkMin, atkMax, hitBase, dodge, crit, hp
        o.s16(0)                                                       # no skipped shorts
        o.s16(5)                                                       # resistances[1..5] (enemy defenseType 0..5)
        for _ in range(5):
            o.s16(0)
        o.utf(c["title"])
    write_file("/role.dat", o.bytes())


ENEMIES = [
    # name, description, level, atk, hp, exp base, rank, money, skills, weights, rare (item id, %),
    # common (equipment id, %)
    dict(name="山贼", desc="拦路抢劫的山贼。", level=1, atk=(8, 12), hp=70, base=30, rank=40, gold=20,
         skills=[], weights=[], rare=[(0, 50)], common=[(11, 20)], dtype=0, resist=0),
    dict(name="野狼", desc="成群出没的野狼。", level=1, atk=(6, 10), hp=50, base=20, rank=30, gold=10,
         skills=[9], weights=[100], rare=[(10, 40), (6, 60)], common=[], dtype=1, resist=10),
    dict(name="毒蛇", desc="草丛里的毒蛇，|被咬一口可不好受。", level=2, atk=(7, 11), hp=45, base=25, rank=35,
         gold=10, skills=[10], weights=[100], rare=[(11, 40), (7, 50)], common=[], dtype=2, resist=10),
    dict(name="石怪", desc="山石化成的怪物，|皮糙肉厚。", level=3, atk=(12, 18), hp=160, base=60, rank=80,
         gold=50, skills=[], weights=[], rare=[(3, 100), (5, 50)], common=[(9, 30)], dtype=4, resist=20),
]


def write_enemies():
    o = Out().s16(len(ENEMIES))
    for eid, e in enumerate(ENEMIES):
        combatant(o, e["name"], e["desc"], eid, e["atk"], 6, 300, 300, e["hp"], hit=80, df=3, speed=10,
                  level=e["level"], rank=e["rank"], path="/b_enemy%d" % eid, gold=e["gold"], exp=e["base"],
                  skills=e["skills"])
        assert len(e["weights"]) <= len(e["skills"])
        o.s16(e["base"]).s16(20)                                       # baseValue, encounterChance
        for ids in ([i for i, _ in e["rare"]], [r for _, r in e["rare"]],
                    [i for i, _ in e["common"]], [r for _, r in e["common"]], e["weights"]):
            o.s16(len(ids))
            for v in ids:
                o.s16(v)
        o.s16(e["dtype"]).s16(e["resist"]).s16(-1)                     # defenseType, resist, gainMultiplier
    write_file("/enemy.dat", o.bytes())


# /team.dat (Player.load): Party part s16 id, s16 n, n mate ids; s16 rank; 4 x { s16 n; n shorts }
# (skipped: the starting items come from GameState's initial* tables).
def write_team():
    o = Out().s16(0).s16(1).s16(HERO).s16(1)
    for _ in range(4):
        o.s16(0)
    write_file("/team.dat", o.bytes())


# /EnemyTeam.dat (EnemyTeam(int)): team N starts at GameState.teamOffsets[N]: s16 id, s16 n,
# n enemy ids. No header.
ENEMY_TEAMS = [[0, 1], [1, 2], [3, 0]]


def write_enemy_teams():
    o = Out()
    offsets = []
    for tid, members in enumerate(ENEMY_TEAMS):
        offsets.append(len(o.b))
        o.s16(tid).s16(len(members))
        for m in members:
            o.s16(m)
    write_file("/EnemyTeam.dat", o.bytes())
    return offsets


# ---------------------------------------------------------------------------------------------
# 7. Item tables (GameDataTables.loadTable; loadRecord copies each field of a kind into an Item slot
#    and Item.nameSlots names the slots). Per file: s16 count, then per record:
#    s8 kind; UTF name; UTF desc; s16 id (= the record's index); s8 n + s8 header[]; s8 n + s16[];
#    s8 n + s32[]; s8 n + bool[]; s8 n + UTF[]; s8 n + { s8 len, s8[len] }[]; s8 n + { s8 len, s16[len] }[];
#    s8 n + s8[]; mode 2 only: s8 len + s8 animIds[len], 1 skipped byte, 4 x UTF.
#    Mode 2 records have no byte arrays; loadTable puts the animIds run into the slot it reserves after them.
#    Icons (iconIndex): cells of /ui_itemicon.png, 0..15.
# ---------------------------------------------------------------------------------------------

def table_record(o, mode, rid, kind, name, desc, hdr=(), s16=(), s32=(), bools=(), strs=(), s16_arrays=(),
                 bytes_=(), anims=None):
    o.s8(kind).utf(name).utf(desc).s16(rid)
    o.s8(len(hdr))
    for v in hdr:
        o.s8(v)
    o.s8(len(s16))
    for v in s16:
        o.s16(v)
    o.s8(len(s32))
    for v in s32:
        o.s32(v)
    o.s8(len(bools))
    for v in bools:
        o.bool(v)
    o.s8(len(strs))
    for v in strs:
        o.utf(v)
    o.s8(0)                                          # no byte arrays in any kind used here
    o.s8(len(s16_arrays))
    for arr in s16_arrays:
        o.s8(len(arr))
        for v in arr:
            o.s16(v)
    o.s8(len(bytes_))
    for v in bytes_:
        o.s8(v)
    if mode == 2:
        anims = list(anims or [0])
        o.s8(len(anims))
        for v in anims:
            o.s8(v)
        o.u8(0)                                      # skipped byte
        for _ in range(4):
            o.utf("")


NO_BUFFS = (0, 0, 0)                 # buffDeltas: freeze, burn, confuse resist chances
NO_RESISTS = (0, 0, 0, 0, 0, 0)      # resistDeltas by element 0..5


# Equipment (mode 0). Kinds: 0 weapon, 1 armour, 2 ornament (slot 0..2).
def weapon(name, desc, price, atk, crit=0, icon=0, min_level=1, buff=(0, 0), gender=0, element=0):
    # hdr: buffValue, minLevel, iconIndex; s16: price, sellPrice, minAtkAdd, maxAtkAdd, -, critAdd;
    # str: -; s16 arrays: -; bytes: buffIndex (1 freeze, 2 burn, 3 confuse), partyOnlyId, slotLevel (the attack
    # element, a resistances index), rosterOnlyId, genderReq, -
    return dict(kind=0, name=name, desc=desc, hdr=(buff[1], min_level, icon),
                s16=(price, price // 2, atk[0], atk[1], 0, crit), strs=("",), s16_arrays=((),),
                bytes_=(buff[0], 0, element, 0, gender, 0))


def armour(name, desc, price, hp=0, defence=0, spirit=0, crit=0, dodge=0, icon=4, min_level=1, gender=0,
           buffs=NO_BUFFS, resists=NO_RESISTS):
    # hdr: minLevel, iconIndex; s16: price, sellPrice, combatHpAdd, defAdd, hpAdd, critAdd, atkAdd (defence),
    # dodgeAdd; s16 arrays: buffDeltas, resistDeltas; bytes: partyOnlyId, slotLevel, rosterOnlyId, genderReq
    return dict(kind=1, name=name, desc=desc, hdr=(min_level, icon),
                s16=(price, price // 2, hp, 0, spirit, crit, defence, dodge), s16_arrays=(buffs, resists),
                bytes_=(0, 0, 0, gender))


def ornament(name, desc, price, slot, hp=0, spirit=0, atk=(0, 0), crit=0, defence=0, dodge=0, hit=0, icon=8,
             min_level=1, gender=0, buffs=NO_BUFFS, resists=NO_RESISTS):
    # hdr: minLevel, slot, iconIndex; s16: price, sellPrice, minAtkAdd, maxAtkAdd, combatHpAdd, hpAdd, critAdd,
    # atkAdd, dodgeAdd, -, hitAdd, defAdd; str: -; s16 arrays: buffDeltas, resistDeltas;
    # bytes: rosterOnlyId, slotLevel, genderReq, -, partyOnlyId
    return dict(kind=2, name=name, desc=desc, hdr=(min_level, slot, icon),
                s16=(price, price // 2, atk[0], atk[1], hp, spirit, crit, defence, dodge, 0, hit, 0),
                strs=("",), s16_arrays=(buffs, resists), bytes_=(0, 0, gender, 0, 0))


EQUIPMENT = [
    weapon("铁剑", "普通的铁剑。|攻击+6~8", 120, (6, 8), icon=0),                                   # 0
    weapon("钢剑", "百炼钢打成的剑。|攻击+10~14", 300, (10, 14), crit=300, icon=1),                  # 1
    armour("布衣", "粗布缝的衣服。|生命+10", 40, hp=10, defence=10, icon=4),                          # 2
    armour("皮甲", "硝过的兽皮甲。|生命+25 防御+2", 160, hp=25, defence=20, icon=5),                  # 3
    armour("同心·三", "三件同心装备的效果。", 0, hp=20, defence=10, icon=7),                          # 4
    armour("同心·四", "四件同心装备的效果。", 0, hp=40, defence=20, crit=200, icon=7),                # 5
    armour("同心·五", "五件同心装备的效果。", 0, hp=80, defence=40, crit=500, dodge=300, icon=7),     # 6
    weapon("神兵", "传说中的宝剑，|出手带火。攻击+25~35", 5000, (25, 35), crit=1000, icon=3,
           buff=(2, 20), element=1),                                                             # 7
    ornament("玉佩", "温润的玉佩。|精气+20", 100, 0, spirit=20, icon=8),                               # 8
    ornament("铜戒", "磨得发亮的铜戒指。|攻击+2~3", 100, 1, atk=(2, 3), icon=9),                       # 9
    ornament("护身符", "庙里求来的护身符。|闪避+3", 100, 2, dodge=300, icon=10),                       # 10
    weapon("木剑", "练功用的木剑。|攻击+2~3", 30, (2, 3), icon=2),                                     # 11
    ornament("狐铃", "系在白狐颈上的铃铛。|闪避+5 白狐专用", 200, 0, dodge=500, icon=11, gender=3),    # 12
]


# Items (mode 1). Kinds: 0 restorative, 1 skill book, 2 status cure, 3 material, 4 other.
def restorative(name, desc, price, hp=(0, 0), spirit=(0, 0), rage=(0, 0), revives=False, dead_ok=False,
                target_range=0, icon=12):
    # hdr: targetCount, hpPercent, energyPercent, moodPercent, iconIndex; s16: price, sellPrice, hpFlat,
    # energyFlat, moodFlat; bools: targetOption, revives; bytes: targetRange
    return dict(kind=0, name=name, desc=desc, hdr=(1, hp[0], spirit[0], rage[0], icon),
                s16=(price, price // 2, hp[1], spirit[1], rage[1]), bools=(dead_ok, revives),
                bytes_=(target_range,))


def cure(name, desc, price, freeze=False, burn=False, confuse=False, escape=False, icon=13):
    # hdr: targetCount, iconIndex; s16: price, sellPrice; bools: curesFreeze, curesBurn, curesConfuse,
    # escapes, targetOption; bytes: targetRange
    return dict(kind=2, name=name, desc=desc, hdr=(1, icon), s16=(price, price // 2),
                bools=(freeze, burn, confuse, escape, False), bytes_=(0,))


def material(name, desc, price, sub_type, icon=14):
    # hdr: iconIndex; s16: price, sellPrice; bools: -; str: -; bytes: subType (1 ore, 2 stone: the forge;
    # 0 and 3: the bag's other material list)
    return dict(kind=3, name=name, desc=desc, hdr=(icon,), s16=(price, price // 2), bools=(False,),
                strs=("",), bytes_=(sub_type,))


ORE, STONE = 1, 2
ITEMS = [
    restorative("金疮药", "治外伤的药膏。|恢复生命60", 30, hp=(0, 60)),                                  # 0
    restorative("回神丹", "提神的丹药。|恢复精气50", 40, spirit=(0, 50), icon=13),                        # 1
    material("玄石", "黑色的玄石，|锻造用。", 50, STONE),                                                # 2
    material("铁矿", "普通的铁矿石，|锻造用。", 20, ORE),                                                 # 3
    material("赤玄石", "红色的玄石，|锻造用。", 120, STONE),                                             # 4
    material("铜矿", "铜矿石，|锻造用。", 40, ORE),                                                      # 5
    restorative("草药", "山里采的草药。|恢复生命30", 10, hp=(0, 30)),                                    # 6
    cure("清心丹", "解除冰冻、灼烧、混乱。", 60, freeze=True, burn=True, confuse=True),                   # 7
    cure("烟雾弹", "战斗中使用，|可以逃离战斗。", 80, escape=True),                                       # 8
    restorative("回魂香", "让倒下的同伴重新站起，|恢复三成生命。", 200, hp=(30, 0), revives=True,
                dead_ok=True),                                                                       # 9
    material("兽皮", "野兽的皮，|可以卖钱。", 30, 0),                                                   # 10
    material("灵草", "山里少见的灵草，|可以卖钱。", 60, 3),                                              # 11
]
# Kind 1 (skill book: hdr minLevel, iconIndex; s16 price, sellPrice, skillId; bytes targetRange 0,
# learnerId) is in no list of the bag menu, so the table carries none.


# Skills (mode 2). Kinds: 0 attack, 1 support, 2 passive. Negative costs are costs.
def attack_skill(name, desc, spirit=0, rage=0, targets=(3, 1), power=(0, 0), status=(0, 0), element=0,
                 atk_percent=0, replaces=-1, upgrade=("", "", 0), anim=10, icon=0, flash=0, shake=0, delay=2):
    # hdr: spiritCostPercent, rageCostPercent, hpCostPercent, targetCount, powerPercent, atkPercent, iconIndex;
    # s16: spiritCost, rageCost, hpCost, powerFlat, statusTurns, hitDelay, replacesId; s32: upgradeCost;
    # bools: blackBackground, hideOwnSide, hideOtherSide, centerStage, speedLines; str: upgradeSkillId,
    # upgradeLevel; bytes: targetRange, slotLevel (element: resistances index), statusEffect (1-based),
    # powerSource (0 rolled attack, 1 max hp), effectType 0, costType, effectPhase, flashType, shakeMode;
    # tail: animIds
    return dict(kind=0, name=name, desc=desc, hdr=(0, 0, 0, targets[1], power[0], atk_percent, icon),
                s16=(spirit, rage, 0, power[1], status[1], delay, replaces), s32=(upgrade[2],),
                bools=(False, False, False, False, False), strs=(upgrade[0], upgrade[1]),
                bytes_=(targets[0], element, status[0], 0, 0, 1 if rage else 0, 1, flash, shake), anims=[anim])


def support_skill(name, desc, spirit=0, rage=0, targets=(0, 1), heal=(0, 0), buff=(0, 0, 0, 0), anim=16, icon=0):
    # hdr: healPercent, effectPercent, spiritCostPercent, rageCostPercent, hpCostPercent, targetCount,
    # buffPercent, buffTurns, iconIndex; s16: healFlat, effectFlat, spiritCost, rageCost, hpCost, buffFlat,
    # hitDelay, replacesId; s32: upgradeCost; bools: revives, captures, blackBackground, hideOwnSide,
    # hideOtherSide, centerStage, speedLines; str: upgradeSkillId, upgradeLevel; bytes: targetRange, hitStyle,
    # effectType 0, costType, effectPhase, flashType, shakeMode; tail: animIds.
    # buff = (hitStyle 1 attack / 2 defence, buffPercent, buffFlat, buffTurns)
    return dict(kind=1, name=name, desc=desc,
                hdr=(heal[0], 0, 0, 0, 0, targets[1], buff[1], buff[3], icon),
                s16=(heal[1], 0, spirit, rage, 0, buff[2], 2, -1), s32=(0,),
                bools=(False,) * 7, strs=("", ""),
                bytes_=(targets[0], buff[0], 0, 1 if rage else 0, 1, 0, 0), anims=[anim])


def passive_skill(name, desc, hp_percent=0, hp=0, dodge=0, crit=0, icon=0):
    # hdr: combatHpPercent, maxHpPercent, atkPercent, baseAtkPercent, iconIndex; s16: minAtkAdd, maxAtkAdd,
    # combatHpAdd, hpAdd, critAdd, hitAdd, atkAdd, dodgeAdd, -, replacesId; s32: upgradeCost;
    # str: upgradeSkillId, upgradeLevel; s16 arrays: -, -; bytes: -, effectType 2
    return dict(kind=2, name=name, desc=desc, hdr=(hp_percent, 0, 0, 0, icon),
                s16=(0, 0, hp, 0, crit, 0, 0, dodge, 0, -1), s32=(0,), strs=("", ""), s16_arrays=((), ()),
                bytes_=(0, 2), anims=[0])


# targetRange: 0 one of own side, 1 targetCount of own side, 2 all own side, 3 one enemy,
# 4 targetCount enemies, 5 all enemies.
SKILLS = [
    attack_skill("劈砍", "用力一劈。|消耗精气10", spirit=-10, power=(20, 0), anim=10),                        # 0
    support_skill("回春术", "恢复一名同伴三成生命。|消耗精气20", spirit=-20, heal=(30, 20), anim=16),          # 1
    attack_skill("旋风斩", "横扫全部敌人。|消耗精气20", spirit=-20, targets=(5, 1), anim=11, shake=1,
                 upgrade=("8", "2", 300)),                                                               # 2
    attack_skill("破军击", "重击一名敌人，|并削弱其防御。消耗怒气30", rage=-30, power=(80, 0), atk_percent=-20,
                 anim=12, flash=1),                                                                      # 3
    support_skill("铁壁", "三回合内全体防御提升。|消耗怒气20", rage=-20, targets=(2, 1), buff=(2, 30, 0, 3),
                  anim=17),                                                                              # 4
    attack_skill("火符", "烧向两名敌人，|可能使其灼烧。消耗精气15", spirit=-15, targets=(4, 2), status=(2, 2),
                 element=1, anim=13),                                                                    # 5
    passive_skill("强身", "被动：生命提升一成，|再加20。", hp_percent=10, hp=20, icon=1),                     # 6
    passive_skill("身轻", "被动：闪避提升5。", dodge=500, icon=2),                                          # 7
    attack_skill("旋风斩·二", "更猛烈的旋风斩。|消耗精气25", spirit=-25, targets=(5, 1), power=(40, 0),
                 replaces=2, anim=14, shake=1),                                                          # 8
    attack_skill("撕咬", "野兽的撕咬。", targets=(3, 1), power=(10, 0), anim=15),                             # 9
    attack_skill("毒牙", "带毒的一咬。", targets=(3, 1), power=(20, 0), status=(2, 2), element=2, anim=15),                # 10
]


def write_item_tables():
    for path, mode, records in (("/equip.dat", 0, EQUIPMENT), ("/item.dat", 1, ITEMS), ("/skill.dat", 2, SKILLS)):
        o = Out().s16(len(records))
        for rid, r in enumerate(records):
            table_record(o, mode, rid, r["kind"], r["name"], r["desc"], r.get("hdr", ()), r.get("s16", ()),
                         r.get("s32", ()), r.get("bools", ()), r.get("strs", ()), r.get("s16_arrays", ()),
                         r.get("bytes_", ()), r.get("anims"))
        write_file(path, o.bytes())


# ---------------------------------------------------------------------------------------------
# 8. Fonts.
#    /ui.x6f (GameScreen.loadFontData): UTF header; s32 nFont; nFont x { UTF chars; s32 w; s32 h;
#    s32 len; len bytes }; glyph k at k * ceil(w/8) * h, rows padded to bytes, least significant bit
#    = leftmost pixel. Fonts: 0 titles, 1 outlined text, 2 scroll text.
#    /b12.bin (drawTextLine): 12 bytes per ASCII code at code*12 (1 byte a row, MSB left, 6 px);
#    from byte 3060 the two-byte codes: glyph (b0, b1) at 3060 + ((b0-161)*94 + (b1-161)) * 24,
#    12 rows x 2 bytes, MSB left, 12 px.
#    /b22.bin (decodeFontString): u16 blockOffset[256] by the char's high byte, blocks
#    { u8 n; n x { u8 low byte; u8 code0; u8 code1 } }, then 768 bytes of padding (every block is
#    copied 768 bytes at a time). Codes are handed out in order: the k-th character gets
#    (161 + k / 94, 161 + k % 94), i.e. b12 glyph k.
#    Glyph art: a hollow box per character (placeholder), so text placement shows.
# ---------------------------------------------------------------------------------------------

def font_charset():
    """Every non-ASCII character written literally in the Java sources or in the data texts."""
    chars = set()
    if os.path.isdir(JAVA_SRC):
        for dirpath, _, files in os.walk(JAVA_SRC):
            for fn in files:
                if fn.endswith(".java"):
                    with open(os.path.join(dirpath, fn), encoding="utf-8", errors="ignore") as f:
                        chars.update(ch for ch in f.read() if ord(ch) >= 0x80)
    for t in TEXTS:
        chars.update(ch for ch in t if ord(ch) >= 0x80)
    chars.discard("\ufeff")
    return sorted(ch for ch in chars if ord(ch) < 0x10000 and not 0xD800 <= ord(ch) < 0xE000)


def box_rows(w, h, lsb_first):
    """A hollow box w x h as bytes, rows padded to whole bytes."""
    bpr = (w + 7) // 8
    out = bytearray()
    for y in range(h):
        row = bytearray(bpr)
        for x in range(w):
            on = (y == 1 or y == h - 2) and 1 <= x <= w - 2 or (x == 1 or x == w - 2) and 1 <= y <= h - 2
            if on:
                bit = (1 << (x % 8)) if lsb_first else (0x80 >> (x % 8))
                row[x // 8] |= bit
        out += row
    return bytes(out)


def x6_charset():
    """The texts drawn with the X6 fonts: font 1 draws the hero names (/role.dat) and GameState's
    heroTitles (UiPainter), font 2 the head line of scroll texts. GameState.java's TITLES literal is
    read for the titles."""
    chars = set(ch for c in CHARACTERS for ch in c["name"])
    path = os.path.join(JAVA_SRC, "GameState.java")
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                if "TITLES" in line and "{" in line:
                    for lit in re.findall(r'"([^"]*)"', line):
                        chars.update(lit)
    return "".join(sorted(ch for ch in chars if ord(ch) >= 0x80))


def write_fonts():
    chars = font_charset()
    # ui.x6f must stay within 8192 bytes: GameScreen.loadFontData passes over the fonts it does not
    # load with InputStream.skip, which on a buffered resource stream skips at most what is buffered
    # (8192 bytes), so a longer file loses its place. Hence only the characters the X6 fonts draw.
    x6 = x6_charset()
    o = Out().utf("X6F").s32(3)
    for text, (w, h) in (("0123456789", (16, 16)), (x6, (12, 12)), (x6, (16, 16))):
        glyph = box_rows(w, h, True)
        o.utf(text).s32(w).s32(h).s32(len(glyph) * len(text))
        o.raw(glyph * len(text))
    assert len(o.b) <= 8192, "ui.x6f is %d bytes" % len(o.b)
    write_file("/ui.x6f", o.bytes())

    # b12: ASCII part (codes 0..254; 33..126 drawn) then one 24-byte glyph per character.
    ascii_glyph = bytearray(12)
    for y in range(1, 11):
        ascii_glyph[y] = 0x78 if y in (1, 10) else 0x48          # 4 x 10 hollow box in the 6-px cell
    b12 = bytearray()
    for code in range(255):
        b12 += ascii_glyph if 33 <= code <= 126 else bytes(12)
    assert len(b12) == 3060
    cjk = box_rows(12, 12, False)
    cjk = b"".join(cjk[i:i + 2] for i in range(0, 24, 2))        # 2 bytes a row
    assert len(chars) <= 94 * 94
    b12 += cjk * len(chars)
    write_file("/b12.bin", bytes(b12))

    # b22: code table.
    blocks = {}
    for k, ch in enumerate(chars):
        hi, lo = ord(ch) >> 8, ord(ch) & 0xFF
        blocks.setdefault(hi, []).append((lo, 161 + k // 94, 161 + k % 94))
    body = bytearray(b"\x00")               # block at offset 512: the empty block
    offsets = [512] * 256
    for hi in sorted(blocks):
        recs = blocks[hi]
        assert len(recs) < 256
        offsets[hi] = 512 + len(body)
        body.append(len(recs))
        for lo, c0, c1 in recs:
            body += bytes([lo, c0, c1])
    o = Out()
    for off in offsets:
        assert off < 65536
        o.u16(off)
    o.raw(bytes(body)).raw(bytes(768))
    write_file("/b22.bin", o.bytes())
    return len(chars)


# ---------------------------------------------------------------------------------------------
# 9. Music "/music<track>.mid" (0 title, 1 field, 2 battle) and sounds "/sound<id>.wav": silent.
# ---------------------------------------------------------------------------------------------

def silent_midi():
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,          # tempo 500000 us a beat
                   0x83, 0x00, 0xFF, 0x2F, 0x00])                     # 384 ticks later: end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(track)) + track)


def silent_wav(samples=800, rate=8000):
    data = bytes([0x80]) * samples                                    # 8-bit unsigned silence
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE" +
            b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data)


# ---------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    for s in STANDALONE:
        write_sprite_bin(s)
    write_bank()
    make_map(1, MAP1[0], MAP1[1], MAP1_WALLS)
    make_map(2, MAP2[0], MAP2[1], MAP2_WALLS)
    write_scene_bank([scene_title(), scene_village(), scene_mountain()])
    write_characters()
    write_enemies()
    write_team()
    offsets = write_enemy_teams()
    write_item_tables()
    for track in range(3):
        write_file("/music%d.mid" % track, silent_midi())
    write_file("/sound7.wav", silent_wav())
    for name, (w, h, rgb, alpha) in sorted(PNGS.items()):
        write_file(name, png_bytes(w, h, rgb, alpha))
    n = write_fonts()                       # last: it collects the texts written above
    print("wrote %d files to %s" % (len(WRITTEN), OUT))
    print("teamOffsets =", offsets, "; font characters:", n)


if __name__ == "__main__":
    main()
