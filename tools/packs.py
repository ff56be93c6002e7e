#!/usr/bin/env python3
"""Writes the game's data packs into src/main/resources (run: python3 tools/packs.py).

A pack is what ResourceLoader reads: one big-endian int per entry (its length), then the entries.
Numbers inside the entries are big-endian, as Bytes reads them. Each pack has a function that
returns its list of entries (bytes); main writes every pack.

Pack "f": 0..6 the fighters (GameCanvas.initGame, BattleUnit.loadStateData), 7 the tuning values
(loadShorts), 8..14 the AI tables (loadMatrix). All seven fighters share one move set.
"""
import os
import struct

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

TUNING = [2, 2, 30, 3, 25, 1, 20, 10]  # see BattleUnit's reads of GameCanvas.shapeData[0..7]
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


def write_pack(name, entries):
    with open(os.path.join(RESOURCES, name), 'wb') as out:
        out.write(b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries))


def main():
    os.makedirs(RESOURCES, exist_ok=True)
    for name, entries in (('f', fighter_pack()),):  # the sprite pack "s" goes here too
        write_pack(name, entries)


if __name__ == '__main__':
    main()
