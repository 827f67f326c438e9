#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (the class-path root):
/config.bin, /string.bin, /anim.bin, blank PNGs (uniform fills), /zz, /zy and one short
MIDI file per song id. Then re-reads config.bin and anim.bin as the game does (self-check).
Formats: see GameCanvas.loadConfig / loadStrings / loadAnimations, Sprite.load and
shared/design/resources.md. Standard library only."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def h(*v):                      # big-endian signed shorts
    return struct.pack('>%dh' % len(v), *v)


def song(name):                 # two ASCII chars packed into a short: "m0" -> "/m0"
    return (ord(name[0]) << 8) | ord(name[1])


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images (uniform fills)
def png(w, h_, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h_, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h_, 9)) + chunk(b'IEND', b''))


# id -> (file name = strings[160+id], width, height, colour)
IMAGES = [('i0.png', 240, 160, (144, 176, 208)),   # A: light, UI / HUD / effects / avatars
          ('i1.png', 240, 160, (40, 48, 64)),      # B: dark, backgrounds, empty bars
          ('i2.png', 8, 12, (255, 255, 255)),      # font palette 0
          ('i3.png', 8, 12, (255, 224, 64)),       # font palette 1
          ('i4.png', 8, 12, (96, 224, 255)),       # font palette 2
          ('i5.png', 16, 16, (224, 128, 48)),      # block skin 0
          ('i6.png', 16, 16, (64, 192, 96)),       # block skin 1
          ('i7.png', 16, 16, (240, 240, 240))]     # block shared slot (second colour)
A, B, F0, F1, F2, K0, K1, KS = range(8)

# ---------------------------------------------------------------- config.bin
SONGS = ['m0', 'm1'] + ['s%d' % l for l in range(8)]
P0, P1 = 10, 1                  # Level.setup(P1, P0) pair used everywhere
LAST_PAGES = (1, 3, 5, 7, 10, 13, 16, 19)   # 8 tracks per world: 2,2,2,2,3,3,3,3 pages


def versus(opponents):
    """Sections 1-4: [0..11] unused; rounds i=0..5 (P0, P1, target) at 12+3i;
    per opponent s at 30+7s: level, AI mistake period (>=1), AI think delay, AI drop wait,
    avatar (s + 4: the slot that beating s unlocks), square % and layout-6 % thresholds."""
    t = [0] * 12
    for i in range(6):
        t += [P0, P1, 8 + 4 * i]
    for s in range(opponents):
        t += [s % 6, 2 + s, 20 - 2 * s, 5, s + 4, 100, 100]
    return h(*t)


def page(w, p):
    """Section 10, 19 shorts per world w / page p: P0, P1, last-page flag, target, bonus freq,
    difficulty, special thresholds v6..v9, item freq, layout %, colour-pattern %, time tiers (s).
    World 0 is plain, world 1 adds items and bonus cells, world 2 bombs, 3 colours, other shapes."""
    bonus, diff, special, items, layout = 0, 0, (0, 0, 0, 0), 0, (100, 100)
    if w == 1:
        bonus, items = 8, 6
    if w == 2:
        diff, special, layout = 1, (3, 6, 8, 10), (80, 90)
    return ([P0, P1, 1 if p in LAST_PAGES else 0, 8 + 4 * (p // 5), bonus, diff] + list(special)
            + [items] + list(layout) + [40, 70, 90, 60, 90, 120])


PUZZLES = [(2, 2), (3, 2), (2, 3), (3, 3), (4, 2), (2, 4), (4, 3), (3, 4), (4, 4)]   # W x H
PUZZLE_SECONDS = [30, 60, 60, 90, 90, 90, 120, 120, 120]


def config():
    s = []
    # 0: levelCount (must be 8), two menu songs, menu BPM
    s.append(h(8, song('m0'), song('m1'), 120))
    # 1: free-versus table (5 opponents); 2, 3, 4: story cup tables of worlds 0, 1, 2 (4 cups)
    s += [versus(5), versus(4), versus(4), versus(4)]
    # 5: time attack: limits in seconds for menu-4 items 0..3, then Level.setup pair (P0, P1)
    s.append(h(30, 60, 120, 180, P0, P1))
    # 6: puzzles 0..8: time limit (s), then W,H each, then (shape cells, outline cells) each
    hdr = PUZZLE_SECONDS + [v for wh in PUZZLES for v in wh] + [v for w, ht in PUZZLES for v in (w * ht, 0)]
    s.append(bytes(hdr))
    # 7: shape cell lists (dx along the 16 columns, dy along the 10 rows): full rectangles;
    #    the 9 outline lists are empty
    s.append(bytes(v for w, ht in PUZZLES for x in range(w) for y in range(ht) for v in (x, y)))
    # 8: frameTable, modes 1/2/3/5: 10 rows of (P0, P1, 0, target, bonus freq)
    s.append(h(*[v for r in range(10) for v in (P0, P1, 0, 12 + 4 * r, 0)]))
    # 9: per-world scoring: per cell, bonus cell, one-colour bonus, all-clear bonus, multiplier
    s.append(h(*[10, 50, 1000, 10000, 10] * 3))
    # 10: 3 worlds x 20 pages x 19 shorts
    s.append(h(*[v for w in range(3) for p in range(20) for v in page(w, p)]))
    # 11: tutorial text ids, 3 steps per "level": pages 0..19 = briefing, text, -, then
    #     level 20 (versus) and 21 (puzzles) = text only
    s.append(h(*([v for p in range(20) for v in (-1, 114 + p % 17, -1)] + [131, -1, -1, 132, -1, -1])))
    # 12..73: demo scripts (5-byte records). Default: a one-colour 2x2 dropped at column 7 after
    #         5 ticks, then a 64-tick wait that restarts the script. Script 61 (puzzles): nine
    #         spent records, then a draw-only 2x2 (record 9 must exist: byte 45 is read).
    demo = bytes([0x00, 0x00, 0x00, 0x70, 0x05, 0x10, 0, 0, 0, 0x40])
    s += [bytes([0x10, 0, 0, 0, 0] * 9 + [0x00, 0x00, 0x00, 0x70, 0xF0]) if i == 61 else demo
          for i in range(62)]
    # 74..93: mode-0 page boards: 16x10 nibbles, 0xA = empty; no scripted pieces
    s += [b'\xaa' * 80] * 20
    # 94..101: levels 0..7: -, skin slot of sprite 29, background phases, painter style
    #          (2 = colour cycle, 1 = fill + sprite 6 for the puzzle level 6), song,
    #          BPM world 0/1/other (its own per level), beat pattern (t0, t1, t2, period) for world 0/1/other
    s += [h(0, l % 2, 1, 1 if l == 6 else 2, song('s%d' % l), *[100 + 10 * l] * 3, *([1, 1, 1, 4] * 3))
          for l in range(8)]
    # 102..109: per level: colour count, then RGB triples (background colour cycle)
    s += [h(2, 16 * l, 0, 64, 16 * l, 32, 64) for l in range(8)]
    offs, end = [], 0
    for sec in s:
        end += len(sec)
        offs.append(end)            # END offset of each section
    assert end < 32768
    return h(len(s), *offs) + b''.join(s)


# ---------------------------------------------------------------- string.bin
def strings():
    t = []
    for i in range(160):
        if i == 0:
            v = ''                                  # invisible title / hint
        elif 56 <= i <= 59:
            v = '%d SEC' % (30, 60, 120, 180)[i - 56]   # time-attack items = section 5
        elif 28 <= i <= 84 or i in (139, 140):
            v = 'ITEM %d' % i                       # menu labels and titles (timingTable)
        elif i == 99:
            v = 'PLAYER'                            # default name, 1..6 chars
        elif i in (101, 102):
            v = '^'.join(['TEXT %d' % i] + ['LINE %d' % n for n in range(2, 16)])  # scroll text
        elif i == 104:
            v = 'TEXT 104^VERSION ~'                # '~' becomes MIDlet-Version
        elif 114 <= i <= 132:
            v = 'TEXT %d^LINE 2' % i                # tutorial texts (section 11)
        else:
            v = 'TEXT %d' % i
        t.append(v)
    t += [img[0] for img in IMAGES]                 # 160+: image file names
    out = h(len(t))
    for v in t:
        b = v.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


# ---------------------------------------------------------------- anim.bin
class Sprite:
    """slots: image ids; modules: (slot, x, y, w, h), slot -1 = current palette; frames: tuples of
    (module, dx, dy); elements: lists of (frame, duration). Frame 0 is empty; elements not set
    are one empty step."""

    def __init__(self, slots):
        self.slots, self.mods, self.frames, self.els = slots, [], [()], {}

    def box(self, slot, w, h_):
        m = (slot, 0, 0, w, h_)
        if m not in self.mods:
            self.mods.append(m)
        return self.mods.index(m)

    def frame(self, parts):
        parts = tuple(parts)
        if parts not in self.frames:
            self.frames.append(parts)
        return self.frames.index(parts)

    def el(self, e, parts=(), n=1, dur=1):
        self.els[e] = [(self.frame(parts), dur)] * n

    def steps(self, e, partlists, dur):
        self.els[e] = [(self.frame(p), dur) for p in partlists]

    def pack(self, count):
        out = struct.pack('>B', len(self.slots)) + h(*self.slots) + h(len(self.mods))
        for sl, x, y, w, h_ in self.mods:
            out += struct.pack('>b', sl) + h(x, y, w, h_)
        out += h(len(self.frames))
        for f in self.frames:
            out += struct.pack('>B', len(f)) + b''.join(h(m, dx, dy) + b'\0' for m, dx, dy in f)
        n = max(count, max(self.els) + 1 if self.els else 0)
        out += h(n)
        for e in range(n):
            st = self.els.get(e, [(0, 1)])
            out += struct.pack('>B', len(st)) + b''.join(h(f) + struct.pack('>B', d) for f, d in st)
        return out


def sprites():
    out = []
    for i in range(35):
        s = Sprite([A])
        cnt = 1
        if i < 8:
            cnt = 9                     # level backgrounds: phase anims (sprite 6: puzzle 0..8)
        elif 20 <= i <= 25:
            s.el(0, n=4)                # flash after a big pass: finite
        elif i == 15:
            s.el(0, n=4)                # time attack: frame = elapsed * count / limit
        elif i == 17:                   # HUD
            s.slots = [A, B]
            d = s.box(0, 7, 9)
            s.el(3, [(s.box(0, 225, 9), -113, 111)])        # progress bar full (x 7..232, y 271)
            s.el(4, [(s.box(1, 225, 9), -113, 111)])        # progress bar empty
            s.el(5, [(s.box(0, 5, 5), 1, 2)])               # x
            s.el(6, [(s.box(0, 2, 7), 2, 1)])               # :
            for k in range(10):
                s.el(7 + k, [(d, 0, 0)])                    # small digits, 8 px pitch
                s.el(17 + k, [(s.box(0, 18, 24), 0, 0)])    # big digits, 22 px pitch
                s.el(27 + k, [(d, 0, 0)])                   # digits, width 7
            s.el(37, [(s.box(0, 9, 9), 0, 0)])              # clock icon
            s.el(38, [(s.box(0, 3, 9), 2, 0)])              # /
            s.el(40, [(d, 0, 0)])                           # %
        elif i == 19:                   # versus HUD
            s.slots = [A, B]
            s.el(1, [(s.box(0, 225, 9), -111, 110)])        # left bar (y 270..279)
            s.el(2, [(s.box(1, 225, 9), -111, 110)])        # right bar
            s.el(3, [(s.box(0, 2, 140), -1, 0)])            # split marker
        elif i == 28:                   # effects
            cnt = 40
            s.el(1, n=4, dur=3)                             # avatar unlock reveal: finite
            s.el(2, [(s.box(0, 2, 140), 0, -49)])           # sweep line over the board
            for k in range(10):
                s.el(6 + k, [(s.box(0, 7, 9), 0, 0)])       # digits, 8 px pitch
            s.el(17, [(s.box(0, 12, 12), 0, 0)], n=13)      # gauge piece, frames 0..12
            s.el(18, [(s.box(0, 6, 6), 2, 2)], n=4)         # sparkle: finite
            s.el(21, [(s.box(0, 4, 4), 5, 5)], n=4, dur=2)  # item marker: finite
            s.el(22, [(s.box(0, 8, 8), 0, 0)], n=13)        # flying item, frames 0..12
        elif i == 29:                   # blocks: skin 0, skin 1, shared slot last
            s.slots = [K0, K1, KS]
            P13, S13, P8, S8, P4, S4 = (s.box(-1, 13, 13), s.box(2, 13, 13), s.box(-1, 8, 8),
                                        s.box(2, 8, 8), s.box(-1, 4, 4), s.box(2, 4, 4))
            # Sprite.drawCells: element = kind (14 px), 10 = match highlight, 12 + kind = 9 px preview
            for k in list(range(10)) + [11]:
                s.el(k, [(P13, 0, 0)] if k == 0 else [(S13, 0, 0)] if k == 1 else
                     [(P13, 0, 0), (S4, 4, 4)] if k == 2 else [(S13, 0, 0), (P4, 4, 4)])
            s.el(10, [(S4, 1, 1), (P4, 8, 8)])
            for k in range(15):
                s.el(12 + k, [(P8, 0, 0)] if k == 0 else [(S8, 0, 0)] if k == 1 else
                     [(P8, 0, 0), (S4, 2, 2)] if k == 2 else [(S8, 0, 0), (P4, 2, 2)])
            s.el(288, [(S13, x, y) for x in (0, 14) for y in (0, 14)])     # flying special piece
            s.el(295, [(S8, x, y) for x in (0, 9) for y in (0, 9)])        # special piece preview
            for k in range(4):                                             # item counter: k+1 items
                s.el(302 + k, [(S8, (j % 2) * 10, (j // 2) * 10) for j in range(k + 1)])
        elif i == 30:                   # UI: atlas, menu background halves, link pictures
            s.slots = [A, B, B, B, B, B]
            arrow = s.box(0, 12, 6)
            s.el(1, n=4)                                    # title fold (as long as 3)
            s.el(3, n=4)                                    # row fold
            s.steps(4, [[(s.box(0, 6, 12), 2, 3)], []], 4)  # cursor blink
            s.el(5, [(s.box(0, 6, 8), -112, -4), (s.box(0, 6, 8), 106, -4)])
            s.el(8, [(arrow, -6, -3)], n=4)                 # up / down arrows
            s.el(9, [(arrow, -6, -3)], n=4)
            s.steps(11, [[(s.box(0, 12, 2), -6, 25)], []], 4)   # name cursor
            s.el(12, [(s.box(0, 14, 2), 0, 15)])            # character picker
            hb, vb = s.box(0, 38, 2), s.box(0, 2, 38)
            s.el(13, [(hb, 0, 0), (hb, 0, 36), (vb, 0, 0), (vb, 36, 0)])   # avatar cursor
            s.el(15, [(s.box(0, 6, 8), 0, 0)])              # value arrows
            s.el(16, [(s.box(1, 240, 160), -120, -160), (s.box(2, 240, 160), -120, 0)])
            for k in range(1, 5):
                s.el(19 + k, [(s.box(0, 10, 10), 0, 0)])    # medal tiers 1..4 (19 = none)
            s.el(48, [(s.box(0, 10, 6), 0, 0)])             # "new" badge
            for k in range(3):
                s.el(49 + k, [(s.box(3 + k, 200, 120), -100, -110)])   # link pages 0..2
            cnt = 55
        elif i == 31:                   # avatars 0..8: 2k animated, 2k+1 still, 18 locked
            big, small = s.box(0, 28, 28), s.box(0, 24, 24)
            for k in range(9):
                s.steps(2 * k, [[(big, -14, -14)], [(small, -12, -12)]], 4)
                s.el(2 * k + 1, [(big, -14, -14)])
            cnt = 19
        elif i == 32:                   # intro before modes >= 4: 0, 1 finite, 2 looping
            s.el(0, n=4, dur=3)
            s.el(1, n=4, dur=3)
            cnt = 3
        elif i == 33:                   # font: glyphs 0..135 in 3 palettes, 101 = name grid
            s.slots = [F0, F1, F2]
            g = s.box(-1, 6, 9)
            for k in range(136):
                s.el(k, [(g, 0, 0)])
            s.el(101, [(g, 48 + c % 9 * 16 - 116, 155 + c // 9 * 17 - 156) for c in range(45)])
        elif i == 34:                   # status / briefing
            s.el(0, n=4, dur=3)
            for k in range(1, 9):
                s.el(k, [(s.box(0, 10, 10), -5, -5)])       # number plates
            s.el(11, n=4, dur=3)                            # lose: finite
            s.el(12, n=4, dur=3)                            # win: finite
            for k in range(10):
                s.el(14 + k, [(s.box(0, 18, 24), 0, 0)])    # big digits, 22 px pitch
            cnt = 25
        out.append(s.pack(cnt))
    return h(len(out)) + b''.join(out)


# ---------------------------------------------------------------- MIDI (type 0, one track)
def midi():
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'      # 120 BPM, piano
    for n in (60, 64, 67, 72):
        ev += b'\x00\x90' + bytes([n, 96]) + b'\x60\x80' + bytes([n, 0])   # quarter notes
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ---------------------------------------------------------------- self-check
class Reader:
    def __init__(self, data):
        self.d, self.p = data, 0

    def take(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)
        self.p += struct.calcsize('>' + fmt)
        return v[0] if len(v) == 1 else v


def check(cfg, anim):
    r = Reader(cfg)
    n = r.take('h')
    offs = [r.take('h') for _ in range(n)]
    base = r.p
    assert n == 110
    fixed = {0: 8, 1: 130, 2: 116, 3: 116, 4: 116, 5: 12, 6: 45, 11: 132}
    level_count, hdr = None, None
    for sec in range(n):                    # read as loadConfig does, strictly in order
        start = r.p
        if sec == 0:
            level_count = r.take('h')
            assert level_count == 8
            r.take('3h')
        elif sec in fixed:
            r.p += fixed[sec]
            if sec == 6:
                hdr = struct.unpack_from('>45b', cfg, start)
        elif sec == 7:
            r.p += 2 * sum(hdr[27:45])
        elif sec in (8, 9, 10) or 12 <= sec < 94:
            r.p += offs[sec] - offs[sec - 1]
        elif sec < 94 + level_count:
            r.p += 40
        else:
            r.p += 2 + 6 * r.take('h')
        assert r.p - base == offs[sec], sec
    assert r.p == len(cfg)
    sizes = [(w, ht) for _, w, ht, _ in IMAGES]
    r = Reader(anim)
    assert r.take('h') >= 35
    while r.p < len(anim):
        slots = [r.take('h') for _ in range(r.take('B'))]
        nm = r.take('h')
        for _ in range(nm):
            sl, x, y, w, ht = r.take('b'), r.take('h'), r.take('h'), r.take('h'), r.take('h')
            for im in (slots if sl < 0 else [slots[sl]]):
                assert 0 <= x and 0 <= y and x + w <= sizes[im][0] and y + ht <= sizes[im][1]
        nf = r.take('h')
        for _ in range(nf):
            for _ in range(r.take('B')):
                assert 0 <= r.take('h') < nm
                r.take('hhB')
        for _ in range(r.take('h')):
            for _ in range(r.take('B')):
                assert 0 <= r.take('h') < nf and r.take('B') >= 1
    assert r.p == len(anim)


def main():
    os.makedirs(OUT, exist_ok=True)
    cfg, anim = config(), sprites()
    write('config.bin', cfg)
    write('string.bin', strings())
    write('anim.bin', anim)
    for name, w, ht, rgb in IMAGES:
        write(name, png(w, ht, rgb))
    write('zz', png(240, 320, (32, 48, 80)))        # splash / link logo
    write('zy', png(240, 320, (48, 64, 112)))       # title screen
    for name in SONGS:
        write(name, midi())
    check(cfg, anim)
    print('ok:', sorted(os.listdir(OUT)))


if __name__ == '__main__':
    main()
