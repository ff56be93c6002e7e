#!/usr/bin/env python3
"""Writes the game's data packs into src/main/resources (run: python3 tools/packs.py).

A pack is what ResourceLoader reads: one big-endian int per entry (its length), then the entries.
Numbers inside the entries are big-endian, as Bytes reads them. Each pack has a function that
returns its list of entries (bytes); main writes every pack.

Pack "f": 0..6 the fighters (GameCanvas.initGame, BattleUnit.loadStateData), 7 the tuning values
(loadCombatTuning), 8..14 the AI tables (loadAiTable). All seven fighters share one move set.

Pack "s": 48 entries, a sprite in each pair (n the frames blob, n+1 the image blob, as Sprite.java's
class comment lays them out). The art is placeholder: plain filled rectangles, one indexed PNG per
palette; frames with the same drawing share one place in the image.
"""
import os
import struct
import zlib

RESOURCES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Stances a move may start from (BattleUnit.stance).
STAND, CROUCH, AIR, LYING = 1, 2, 4, 16
# Input codes, facing right: 0 up-back (1), 1 up (2), 2 up-forward (3), 3 back (4), 4 forward (6),
# 5 down-back (7), 6 down-forward (9), 7 key 5 or fire, 8 down (8), 9 '*', 10 '0', 11 '#'.
UB, U, UF, B, F, DB, DF, K5, D, STAR, K0, HASH = range(12)
HIDDEN = 0xFFFF

# Motion rows, pixels per update (vx, vy, mode; mode 1 slides to a stop on a curve, else friction
# 0.7): walk forward, walk back, jump, step in, step back, roll forward, roll back.
MOTIONS = [(4, 0, 0), (3, 0, 0), (5, 24, 0), (14, 0, 1), (12, 0, 1), (10, 0, 0), (10, 0, 0)]

# Attack parts in AttackPart.init's order: flags, hitStun, meterCost, meterGain, pushX, pushY,
# points, damage. Flags: 2 high, 4 mid, 8 low, 16 reaches the next lane, 1024 knocks down.
# Part state i (a move's second entry number) is part i, with the default reaction by hit level.
PARTS = [
    (0, 0, 0, 0, 0, 0, 0, 0),               # 0 no attack
    (2 | 16, 4, 10, 2, 6, 0, 10, 16),       # 1 Slash
    (4 | 16, 5, 12, 3, 8, 0, 12, 18),       # 2 Thrust
    (8 | 16 | 1024, 0, 12, 3, 4, 0, 15, 16),  # 3 Low Sweep
    (4 | 16 | 1024, 0, 15, 4, 4, 16, 20, 22),  # 4 Rising Cut
    (4 | 16, 4, 10, 2, 6, 0, 10, 16),       # 5 Jump Attack
    (4 | 16, 6, 14, 3, 8, 0, 15, 20),       # 6 Overhead
    (4, 0, 0, 0, 0, 0, 25, 30),             # 7 Throw (damage only; 4 makes the CPU guard it)
]

# Moves, first match first: (name text, inputs, state, part, class, stances, param, recovery,
# cpu). Class 5/6 attacks, 1 jump (param: 0 up, 1 forward, 2 back). cpu: offered as the CPU's
# action in Practice. Named moves are listed in this order; unnamed ones are not listed.
MOVES = [
    (242, [K5], 28, 1, 5, STAND, 0, 2, 1),      # Slash, high
    (243, [K0], 29, 2, 5, STAND, 0, 3, 1),      # Thrust, mid
    (244, [K5], 34, 3, 5, CROUCH, 0, 5, 1),     # Low Sweep, low, knocks down
    (246, [K0], 35, 4, 5, CROUCH, 0, 5, 1),     # Rising Cut, mid, launches
    (250, [K5], 38, 5, 5, AIR, 0, 3, 0),        # Jump Attack
    (247, [K0], 39, 6, 5, AIR, 0, 4, 0),        # Overhead
    (251, [HASH], 41, 7, 6, STAND, 0, 4, 1),    # Throw
    (253, [STAR], 9, 0, 0, STAND, 0, 0, 1),     # Guard (finisher when the opponent's guard is broken)
    (254, [D], 10, 0, 0, STAND, 0, 0, 1),       # Low Guard: crouch
    (HIDDEN, [DB], 10, 0, 0, STAND, 0, 0, 0),   # crouch on 7 and 9 as well
    (HIDDEN, [DF], 10, 0, 0, STAND, 0, 0, 0),
    (262, [U], 5, 0, 1, STAND, 0, 0, 1),        # Jump
    (263, [UF], 5, 0, 1, STAND, 1, 0, 1),       # Jump Forward
    (264, [UB], 5, 0, 1, STAND, 2, 0, 1),       # Jump Back
    (255, [F, F], 3, 0, 0, STAND, 0, 0, 1),     # Step In (before the walk, which also matches)
    (256, [B, B], 4, 0, 0, STAND, 0, 0, 1),     # Step Back
    (HIDDEN, [F], 1, 0, 0, STAND | LYING, 0, 0, 0),  # walk forward; lying: roll forward
    (HIDDEN, [B], 2, 0, 0, STAND | LYING, 0, 0, 0),  # walk back; lying: roll back
    (265, [K5], 20, 0, 0, LYING, 0, 0, 0),      # Get Up
]
MAX_FRAMES = 8  # updates allowed between the inputs of a sequence

TUNING = [2, 2, 30, 3, 25, 1, 20, 10]  # see BattleUnit's reads of GameCanvas.combatTuning[0..7]
WEAPON_PRICE = 300

# AI chances in percent, rows by difficulty (easy, normal, hard); columns: 0 idle, 1 wider move
# classes, 2 flag-512 parts, 3 attack, 4 guard on a tie, 5 idle when threatened, 6 guard in time,
# 7 sidestep, 8 counter from guard, 9 get up against repeats, 10 finisher, 11 jump over sweeps.
AI = [
    (60, 0, 0, 12, 10, 60, 15, 0, 10, 50, 0, 10),
    (45, 10, 0, 25, 25, 40, 35, 10, 30, 50, 10, 25),
    (30, 20, 0, 45, 40, 20, 50, 20, 50, 50, 25, 40),
]


def move_record(move, position):
    name, inputs, state, part, cls, stances, param, recovery, cpu = move
    shown = 1 if name != HIDDEN else 0
    fields = struct.pack('>4HBbbbBHHH', name, cls, stances, param, recovery, 0, shown, cpu,
                         1 if cls in (5, 6) else 0, position if shown else HIDDEN, len(inputs), 1)
    tail = struct.pack('>%dH' % len(inputs), *inputs) + struct.pack('>2H', state, part)
    return struct.pack('>B', 12 + len(inputs) + 1) + fields + tail


def fighter(t):
    """Fighter t: an offset table, then stats, unlock, header with moves, part references."""
    stats = struct.pack('>8h', 354 + 2 * t, 0, 0, 0, 355 + 2 * t, WEAPON_PRICE, 0, 1 + t % 5)
    unlock = struct.pack('>h', min(t + 1, 6))  # arcade cleared with t unlocks fighter t+1
    body = struct.pack('>Bbh3HiiH', 0, t % 3, 1, 0, 0, 0, 240, 240, len(MOTIONS))
    body += b''.join(struct.pack('>3H', *m) for m in MOTIONS)
    body += struct.pack('>H', len(PARTS)) + b''.join(struct.pack('>4HhHHh', *p) for p in PARTS)
    body += struct.pack('>2H', MAX_FRAMES, len(MOVES))
    named = [m[0] != HIDDEN for m in MOVES]
    body += b''.join(move_record(m, sum(named[:i])) for i, m in enumerate(MOVES))
    refs = struct.pack('>h', len(PARTS)) + b''.join(struct.pack('>bHH', 1, i, 63) for i in range(len(PARTS)))
    s = 16
    u = s + len(stats)
    h = u + len(unlock)
    r = h + len(body)
    return struct.pack('>H6xH2xHH', h, s, u, r) + stats + unlock + body + refs


def fighter_pack():
    tuning = struct.pack('>h', len(TUNING)) + struct.pack('>%dh' % len(TUNING), *TUNING)
    ai = struct.pack('>2h', len(AI[0]), len(AI)) + bytes(row[c] for c in range(len(AI[0])) for row in AI)
    return [fighter(t) for t in range(7)] + [tuning] + [ai] * 7


def png(width, height, pixels, colours):
    """An 8-bit indexed PNG: pixels holds one colour index per pixel, row by row; index 0 is clear."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>2I5B', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colours))
            + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def box(colour, x, y, w, h):
    """A filled rectangle: x, y its top-left corner from the frame's pivot (y down)."""
    return (colour, x, y, w, h)


def outline(colour, x, y, w, h, t=1):
    """The edges, t pixels thick, of the rectangle (x, y, w, h)."""
    return [box(colour, x, y, w, t), box(colour, x, y + h - t, w, t),
            box(colour, x, y + t, t, h - 2 * t), box(colour, x + w - t, y + t, t, h - 2 * t)]


class Sprite:
    """One sprite of pack "s": its frames, animations and their drawing; blobs() gives its entries."""

    def __init__(self):
        self.frames = []    # (picture, bounds, boxes)
        self.anims = []     # (flags, entries)
        self.pictures = []  # (shapes, bounds): drawn once in the image, shared by equal frames

    def frame(self, shapes, boxes=(), bounds=None):
        """A frame showing shapes (colour, x, y, w, h from the pivot) within bounds (x, y, w, h from
        the pivot; by default all the shapes), with boxes (type, x, y, w, h). Returns its id."""
        shapes = tuple(shapes)
        if bounds is None:
            x, y = min(s[1] for s in shapes), min(s[2] for s in shapes)
            bounds = (x, y, max(s[1] + s[3] for s in shapes) - x, max(s[2] + s[4] for s in shapes) - y)
        if (shapes, bounds) not in self.pictures:
            self.pictures.append((shapes, bounds))
        self.frames.append((self.pictures.index((shapes, bounds)), bounds, boxes))
        return len(self.frames) - 1

    def blank(self, x=0, y=0, w=1, h=1):
        """A clear frame: only its size and pivot count."""
        return self.frame((), bounds=(x, y, w, h))

    def anim(self, entries, loop=False):
        """An animation of (frame, duration) or (frame, duration, dy) entries."""
        self.anims.append((1 if loop else 0, entries))

    def blobs(self, palettes=(lambda c: c,)):
        """The frames blob and the image blob: one PNG per palette, each palette a function from a
        shape's colour to RGB. The pictures are laid in rows of the image."""
        width = max([256] + [b[2] for _, b in self.pictures])
        places, x, y, row = [], 0, 0, 0
        for _, (_, _, w, h) in self.pictures:
            if x + w > width:
                x, y, row = 0, y + row, 0
            places.append((x, y))
            x, row = x + w, max(row, h)
        pixels, colours = bytearray(width * (y + row)), []
        for (shapes, (bx, by, bw, bh)), (px, py) in zip(self.pictures, places):
            for colour, sx, sy, w, h in shapes:
                if colour not in colours:
                    colours.append(colour)
                left, right = max(sx, bx) - bx + px, min(sx + w, bx + bw) - bx + px
                for line in range(max(sy, by) - by + py, min(sy + h, by + bh) - by + py):
                    pixels[line * width + left:line * width + right] = bytes([colours.index(colour) + 1]) * (right - left)
        data = struct.pack('>H', len(self.frames))
        for picture, (bx, by, w, h), boxes in self.frames:
            data += struct.pack('>4H2hB', places[picture][0], places[picture][1], w, h, -bx, -by, len(boxes))
            data += b''.join(struct.pack('>B2h2H', *b) for b in boxes)
        data += struct.pack('>H', len(self.anims))
        for flags, entries in self.anims:
            data += struct.pack('>2B', flags, len(entries))
            data += b''.join(struct.pack('>2HB2h', e[0], e[1], 0, 0, e[2] if len(e) > 2 else 0) for e in entries)
        data += b'\0'  # no scale set
        images = [png(width, y + row, pixels, [0] + [p(c) for c in colours]) for p in palettes]
        return [data, struct.pack('>B', len(images)) + b''.join(struct.pack('>i', len(i)) + i for i in images)]


def grey(c):
    """A light grey of c's brightness (the locked fighters' palette)."""
    v = ((c >> 16) * 30 + (c >> 8 & 255) * 59 + (c & 255) * 11) // 200 + 40
    return v * 0x10101


GOLD, WHITE, BLACK = 0xE0C050, 0xFFFFFF, 0x000000
# Per stage: the sky (GameCanvas fills it: stageDefaults column 16), far and near scenery, the ground.
STAGES = [(0x9DC4F5, 0x7090B0, 0xA03020, 0xC8A060, 0xB08848, 384),  # temple
          (0x2F9476, 0x1E5E70, 0x6A4A30, 0x8A6038, 0x704C2C, 416),  # harbour
          (0x537B87, 0x3A5864, 0x6C6C78, 0x8C8C94, 0x74747C, 352),  # castle
          (0x2E2526, 0x243A24, 0x4A3020, 0x3C5A2C, 0x30482A, 448)]  # forest
FLOOR = 168  # stages are 208 high; the floor zone (flag 8) is the bottom 40 pixels
# Fighters: body colour per palette (costume), trim colour per fighter.
COSTUMES = [0x3050C0, 0xC03030, 0x30A040, 0xA050C0]
TRIMS = [0xE0C050, 0xE08030, 0x40C0C0, 0xF0F0F0, 0x804020, 0xE060A0, 0x808080]


def one_frame(shapes, bounds=None):
    """A sprite of one frame, shown by animation 0."""
    s = Sprite()
    s.anim([(s.frame(shapes, bounds=bounds), 1)], loop=True)
    return s.blobs()


def title_background():
    """Anim 0 the background, centred on its pivot; anim 1's frame holds the title markers, of which
    only y counts: type 0 places the title (y -4 puts its centre at screen y 50), type 1 is read too."""
    s = Sprite()
    bands = [box(c, -88, -104 + 26 * i, 176, 26) for i, c in
             enumerate([0x101830, 0x142040, 0x182850, 0x1C3060, 0x182850, 0x142040, 0x101830, 0x080C18])]
    sword = [box(0xC0C0D0, -3, -90, 6, 90), box(GOLD, -20, 0, 40, 6), box(0x604020, -3, 6, 6, 12)]
    s.anim([(s.frame(bands + sword), 1)], loop=True)
    s.anim([(s.frame((), [(0, 0, -4, 1, 1), (1, 0, 40, 1, 1)], (0, 0, 1, 1)), 1)])
    return s.blobs()


def menu_rows():
    """Frames 3..5 left caps, 6..8 middles, 9..11 right caps of a menu row (normal, cursor, busy);
    frame 3's height is the row height. Anim 1 times the rows' slide."""
    s = Sprite()
    for _ in range(3):
        s.blank()
    for part in range(3):
        for fill, edge in ((0x283C64, 0x5070A0), (0x4060A0, 0xFFE040), (0x806020, 0xFFB040)):
            w = 8 if part == 1 else 6
            shapes = [box(fill, 0, 0, w, 18), box(edge, 0, 0, w, 1), box(edge, 0, 17, w, 1)]
            s.frame(shapes + [box(edge, 0 if part == 0 else w - 2, 0, 2, 18)] * (part != 1))
    s.anim([(3, 1)])
    s.anim([(3, 2), (4, 2), (5, 2)], loop=True)
    return s.blobs()


def arrows():
    """Frames 0..3: arrows left, right, up, down (triangles of 1-pixel strips)."""
    s = Sprite()
    s.frame([box(GOLD, i, 5 - i, 1, 1 + 2 * i) for i in range(6)])
    s.frame([box(GOLD, 5 - i, 5 - i, 1, 1 + 2 * i) for i in range(6)])
    s.frame([box(GOLD, 5 - i, i, 1 + 2 * i, 1) for i in range(6)])
    s.frame([box(GOLD, 5 - i, 5 - i, 1 + 2 * i, 1) for i in range(6)])
    s.anim([(0, 1)])
    return s.blobs()


def soft_keys():
    """Soft-key icons, drawn by their bottom edge: 0 select, 1 back, 2 next, 3 buy. Frame 0's height
    is the soft-key strip's."""
    s = Sprite()
    for fill, mark in ((0x206020, box(WHITE, 5, 4, 6, 6)), (0x802020, box(WHITE, 4, 6, 8, 2)),
                       (0x204080, box(WHITE, 6, 3, 4, 8)), (0x806010, box(GOLD, 5, 4, 6, 6))):
        s.frame([box(fill, 0, 0, 16, 14)] + outline(WHITE, 0, 0, 16, 14) + [mark])
    s.anim([(0, 1)])
    return s.blobs()


def portraits():
    """Frames 0..6 the fighters, 7 "random", then the plain border, the current fighter's border and
    the highlight. Palette 1 (the last) is grey, for locked fighters."""
    s = Sprite()
    for t in range(7):
        s.frame([box(TRIMS[t], 0, 0, 28, 28), box(0xF0C090, 8, 4, 12, 12), box(BLACK, 15, 8, 3, 3),
                 box(COSTUMES[t % 4], 4, 17, 20, 11)])
    s.frame([box(c, 14 * (i % 2), 14 * (i // 2), 14, 14) for i, c in enumerate(COSTUMES)])
    for colour, t in ((0x808080, 1), (0x4080FF, 2), (0xFFE040, 2)):
        s.frame(outline(colour, -2, -2, 32, 32, t))
    s.anim([(0, 1)])
    return s.blobs((lambda c: c, grey))


def preview(sky, far, near, ground, stripe, width):
    """Stage select: the stage in small, drawn by its bottom-left corner."""
    return one_frame([box(sky, 0, -56, 96, 56), box(far, 8, -36, 30, 16), box(far, 50, -30, 36, 10),
                      box(near, 20, -28, 8, 16), box(near, 66, -24, 8, 12), box(ground, 0, -12, 96, 12)])


def stage(sky, far, near, ground, stripe, width):
    """Three layers, drawn by their top-left corner: far hills, near posts and the floor. The last
    one's frame is the stage map: the stage's size and its floor zone (flag 8)."""
    s = Sprite()
    s.frame([box(far, x, FLOOR - 30 - x * 7 % 50, 48, 30 + x * 7 % 50) for x in range(0, width, 40)]
            + [box(0xE0E0B0, width - 90, 24, 20, 20)], bounds=(0, 24, width, FLOOR - 24))
    s.frame([box(near, x, FLOOR - 50 - x // 8 % 30, 14, 50 + x // 8 % 30) for x in range(16, width, 72)],
            bounds=(0, FLOOR - 80, width, 80))
    s.frame([box(ground, 0, FLOOR, width, 40), box(stripe, 0, FLOOR, width, 2)]
            + [box(stripe, x, FLOOR + 6, 16, 34) for x in range(0, width, 32)]
            + [box(near, 0, FLOOR - 60, 6, 60), box(near, width - 6, FLOOR - 60, 6, 60)],
            [(8, 0, FLOOR, width, 40)], (0, 0, width, 208))
    for f in range(3):
        s.anim([(f, 1)], loop=True)
    return s.blobs()


def figure(x, top, w, h, colour='body', spread=0):
    """A person filling the box (x, top, w, h): head, an eye on the forward side, torso, belt, legs."""
    head, torso = h // 5, h * 2 // 5
    legs = h - head - torso - 3
    return [box('skin', x + 3, top, w - 6, head), box('eye', x + w - 7, top + 3, 3, 3),
            box(colour, x, top + head, w, torso), box('trim', x, top + head + torso, w, 3),
            box(colour, x + 1 - spread, top + h - legs, 8, legs), box(colour, x + w - 9 + spread, top + h - legs, 8, legs)]


def fighter_sprite():
    """The 63 animations BattleUnit plays (animation = state), with the boxes each state needs
    (8 body, 16 attack, 32 guard, 64 grab, 66 where the thrown one is held), for pack "f"'s moves.
    Frames are drawn facing right, the pivot between the feet. Attacks show their attack box as a
    blade block, lighter on the one entry that hits."""
    s = Sprite()
    stand, crouch, air, lying = (8, -10, -60, 20, 60), (8, -10, -40, 20, 40), (8, -10, -56, 20, 48), (8, -26, -14, 52, 14)

    def pose(body, extra=(), boxes=(), colour='body', spread=0):
        if body == lying:
            shapes = [box('skin', -26, -12, 10, 10), box(colour, -16, -14, 30, 14), box('trim', 14, -14, 3, 14), box(colour, 17, -12, 9, 12)]
        else:
            shapes = figure(*body[1:], colour=colour, spread=spread)
        return s.frame(shapes + list(extra), [body] + list(boxes))

    def attack(body, blade):
        return pose(body, [box('blade', *blade)], [(16,) + blade]), pose(body, [box('trail', *blade)])

    STAND, WALK, HURT = pose(stand), pose(stand, spread=2), pose(stand, colour='hurt')
    READY, WIN = pose(stand, [box('trail', -22, -44, 12, 4)]), pose(stand, [box('blade', 6, -90, 4, 34)])
    GUARD = pose(stand, [box('guard', 10, -58, 4, 54)], [(32, -12, -62, 24, 62)])
    CROUCH, CROUCH_READY = pose(crouch), pose(crouch, [box('trail', -22, -30, 12, 4)])
    CROUCH_GUARD = pose(crouch, [box('guard', 10, -40, 4, 38)], [(32, -12, -42, 24, 42)])
    AIR, AIR_HURT, AIR_READY = pose(air), pose(air, colour='hurt'), pose(air, [box('trail', -22, -40, 12, 4)])
    LYING, LYING_HURT = pose(lying), pose(lying, colour='hurt')
    SLASH, SLASH_END = attack(stand, (6, -60, 30, 16))
    THRUST, THRUST_END = attack(stand, (6, -44, 34, 12))
    SWEEP, SWEEP_END = attack(crouch, (4, -12, 34, 12))
    RISING, RISING_END = attack(stand, (4, -64, 24, 40))
    JUMP_ATK, JUMP_ATK_END = attack(air, (2, -16, 28, 36))
    OVERHEAD, OVERHEAD_END = attack(air, (4, -30, 28, 40))
    GRAB = pose(stand, [box('grab', 6, -50, 28, 30)], [(64, 6, -50, 28, 30), (66, 26, -2, 4, 4)])
    GRAB_END = pose(stand, [box('grab', 6, -44, 12, 6)])
    AVATAR = s.frame([box('trim', 0, 0, 20, 20), box('skin', 4, 3, 12, 10), box('eye', 12, 6, 2, 2), box('body', 2, 13, 16, 7)])
    hold, loop, idle = False, True, [(STAND, 4)]
    anims = ([
            ([(STAND, 6), (STAND, 6)], loop),                      # 0 idle
            ([(STAND, 2), (WALK, 2)] * 2, loop),                   # 1 walk forward
            ([(STAND, 2), (WALK, 2)] * 2, loop),                   # 2 walk back
            ([(STAND, 2), (WALK, 3), (STAND, 2)], hold),           # 3 step in
            ([(STAND, 2), (WALK, 3), (STAND, 2)], hold),           # 4 step back
            ([(CROUCH, 2)], hold), ([(AIR, 2)], loop), ([(AIR, 2)], loop), ([(CROUCH, 2)], hold),  # 5..8 jump
            ([(GUARD, 4)], loop), ([(CROUCH_GUARD, 4)], loop),     # 9 guard, 10 crouch
            ([(HURT, 2), (HURT, 2)], hold), ([(HURT, 2), (HURT, 2)], hold), ([(HURT, 2), (HURT, 2)], hold),  # 11..13 hit
            ([(GUARD, 3)], hold), ([(CROUCH_GUARD, 3)], hold),     # 14, 15 blocked
            ([(AIR_HURT, 2), (AIR_HURT, 2)], loop),                # 16 launched
            ([(LYING_HURT, 3)], hold),                             # 17 hit while lying
            ([(HURT, 2), (CROUCH, 2), (LYING, 3)], hold),          # 18 knocked down
            ([(LYING, 4)], loop),                                  # 19 lying
            ([(LYING, 2), (CROUCH, 2), (STAND, 2)], hold),         # 20 get up
            ([(CROUCH, 2)] * 3, hold), ([(CROUCH, 2)] * 3, hold),  # 21, 22 rolls
            ([(HURT, 2), (STAND, 2)], loop),                       # 23 stagger
            ([(LYING, 4)], loop), (idle, hold),                    # 24 down after a throw, 25
            ([(STAND, 4), (WIN, 4), (WIN, 4)], hold),              # 26 win pose
            ([(STAND, 6)], hold),                                  # 27 round over
            ([(READY, 2), (SLASH, 1), (SLASH_END, 3)], hold),      # 28 Slash
            ([(READY, 3), (THRUST, 1), (THRUST_END, 4)], hold),    # 29 Thrust
            (idle, hold), (idle, hold), (idle, hold), (idle, hold),  # 30..33
            ([(CROUCH_READY, 2), (SWEEP, 1), (SWEEP_END, 5)], hold),  # 34 Low Sweep
            ([(CROUCH_READY, 2), (RISING, 1), (RISING_END, 5)], hold),  # 35 Rising Cut
            (idle, hold), (idle, hold),                            # 36, 37
            ([(AIR_READY, 1), (JUMP_ATK, 1), (JUMP_ATK_END, 2)], hold),  # 38 Jump Attack
            ([(AIR_READY, 1), (OVERHEAD, 1), (OVERHEAD_END, 2)], hold),  # 39 Overhead
            ([(AIR, 4)], hold),                                    # 40
            ([(READY, 2), (GRAB, 1), (GRAB_END, 4), (STAND, 5)], hold),  # 41 Throw
            ([(HURT, 3, -6), (AIR_HURT, 3, -28), (LYING, 6, 0)], hold),  # 42 thrown: dy from the holder
            ([(GRAB_END, 3), (STAND, 3)], hold)]                   # 43 throw missed
            + [(idle, hold)] * 14 + [                              # 44..57
            ([(READY, 4), (SLASH_END, 4), (STAND, 6)], hold),      # 58 finisher
            ([(STAND, 2), (WALK, 2)], hold), ([(STAND, 2), (WALK, 2)], hold),  # 59, 60 lane changes
            ([(HURT, 6)], hold),                                   # 61 finisher victim
            ([(AVATAR, 1)], hold)])                                # 62 the HUD's portrait
    for entries, flag in anims:
        s.anim(entries, flag)
    assert len(s.anims) == 63
    return s


def fighter_palettes(t):
    """Palettes 0..3: the costumes of fighter t."""
    def palette(c):
        body = COSTUMES[c]
        return {'body': body, 'hurt': body | 0x606060, 'trim': TRIMS[t], 'skin': 0xF0C090, 'eye': BLACK,
                'blade': WHITE, 'trail': 0x9090A0, 'guard': 0x80D0FF, 'grab': 0xFFE040}.__getitem__
    return [palette(c) for c in range(4)]


def hud():
    """0 portrait corner, 1 timer half (mirrored for the right one), 5/16/17/18 health faces,
    6 no-timer sign, 7 pause icon (drawn by its bottom), 8 its height keeps messages below, 15 the
    dead blink, 19 and 20 their pivot y: the health bars' top and bottom."""
    s = Sprite()
    def face(colour):
        return s.frame([box(colour, 4, 4, 16, 24), box(BLACK, 7, 10, 3, 3), box(BLACK, 14, 10, 3, 3), box(BLACK, 8, 20, 8, 2)])
    frames = {0: lambda: s.frame(outline(GOLD, 0, 0, 24, 32, 2)),
              1: lambda: s.frame([box(0x202020, 0, 0, 16, 18)] + [box(GOLD, 0, 0, 16, 1), box(GOLD, 0, 17, 16, 1), box(GOLD, 0, 0, 1, 18)]),
              5: lambda: face(0xC0D040), 6: lambda: s.frame(outline(WHITE, -7, 5, 6, 6) + outline(WHITE, 1, 5, 6, 6)),
              7: lambda: s.frame([box(WHITE, 0, -12, 3, 10), box(WHITE, 5, -12, 3, 10)]),
              8: lambda: s.blank(h=16), 15: lambda: s.frame([box(0xFF0000, 0, 0, 24, 32)]),
              16: lambda: face(0xE03030), 17: lambda: face(0xE09030), 18: lambda: face(0x40C040),
              19: lambda: s.blank(y=-4), 20: lambda: s.blank(y=-14)}
    for f in range(21):
        frames.get(f, s.blank)()
    s.anim([(0, 1)])
    return s.blobs()


def sprite_pack():
    logo = [box(0x202840, -48, -24, 96, 48), box(GOLD, -40, -16, 24, 32), box(0xC03030, -12, -16, 24, 32), box(0x3060C0, 16, -16, 24, 32)]
    title = [box(0x802020, -72, -18, 144, 36)] + outline(GOLD, -72, -18, 144, 36, 2) + [box(GOLD, -58 + 20 * i, -8, 12, 16) for i in range(6)]
    entries = one_frame(logo) + one_frame(title) + title_background() + one_frame((), (0, 0, 1, 1))
    entries += menu_rows() + arrows() + soft_keys() + portraits()
    entries += sum((preview(*st) for st in STAGES), []) + sum((stage(*st) for st in STAGES), [])
    fighters = fighter_sprite()
    entries += sum((fighters.blobs(fighter_palettes(t)) for t in range(7)), [])
    return entries + hud()


def write_pack(name, entries):
    with open(os.path.join(RESOURCES, name), 'wb') as out:
        out.write(b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries))


def main():
    os.makedirs(RESOURCES, exist_ok=True)
    for name, entries in (('f', fighter_pack()), ('s', sprite_pack())):
        write_pack(name, entries)


if __name__ == '__main__':
    main()
