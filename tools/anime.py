#!/usr/bin/env python3
"""Writes the placeholder art into src/main/assets/ (standard library only): animation page files
(ANIMES) and still PNG images (STILLS). Names and keys come from the data script, evt00_data.py.

Each animation is a page file (read by TouchManager.loadPage) with two entries: entry 0 is a map for
MapLayer.loadMap, entry 1 the PNG texture. The picture is one solid blob (oval or rounded box, in
the row's colour, with a dark 2 px edge) and, as a second cell that is never mirrored, its label
(lines split by "\\n") in a 5x7 pixel font. Each motion (the MapLayer `frame`) has the row's steps;
step s lifts the blob by BOB[s % 4] px. A motion shows the bottom `part` of the blob (1 = all of
it, 0.3 = its lowest 30 %, 0 = nothing), so goods have a back (behind the food and the pet) and a
front. The anchor is bottom-centre: drawFrame(canvas, x, y) puts the blob's bottom edge on y and
centres it on x. Per step, tileInfo[2..5] holds the drawn box (left, top, right, bottom) relative to
the anchor, so readFlag/readAttr/getSpanA/getSpanB give its corner and size.

To add an animation, add a row to ANIMES (or a pet, pet motion, food or goods colour to the tables
it is built from); to add a still image, add a row to STILLS. Then run: python3 tools/anime.py
"""
import os, struct, sys, zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
sys.dont_write_bytecode = True  # no __pycache__ in tools/
import evt00_data as evt  # noqa: E402  (pets, items, treasures, backgrounds, info-board areas)

# Colours by item id: 0..7 the foods (the bowl is a pale tint of its food), 8..13 the goods.
ITEM_COLOURS = [(0x96, 0x64, 0x32), (0xE8, 0x78, 0xA0), (0xE8, 0xD8, 0xB0), (0x50, 0x80, 0xD0),
                (0xFA, 0xFA, 0xF5), (0xE8, 0x98, 0x40), (0xB4, 0x1E, 0x32), (0xF0, 0xC8, 0x10),
                (0xE0, 0x50, 0x50), (0xE0, 0x98, 0x30), (0xD8, 0xC8, 0x30), (0x50, 0xB8, 0x50),
                (0x48, 0x90, 0xE0), (0xA0, 0x60, 0xD0)]
# Pets by id: walk width (sets the spoon size class: <80 px 0, then one per 40 px, at most 3), colour,
# label. Height is 3/4 of the width times the motion's factor.
PET_LOOKS = [(70, (0xE8, 0xB0, 0x70), "MIKE"), (95, (0x38, 0x38, 0x40), "KURO"),
             (120, (0xF4, 0xF4, 0xF0), "SHIRO"), (140, (0xE0, 0x78, 0x28), "TORA"),
             (160, (0x80, 0x90, 0xB0), "HACHI")]
# Pet motions (anime/pet/<key>_<motion>, and <key>_<motion>_l facing left when both is set):
# motion, steps, height factor, both, word shown under the name. takara with 2+ steps walks in.
PET_MOTIONS = [("walk", 4, 1, 1, "WALK"), ("eat", 2, .8, 1, "EAT"), ("sleep", 2, .6, 1, "ZZZ"),
               ("kezukuroi", 3, .9, 1, "GROOM"), ("azatoi", 3, 1, 1, "CUTE"), ("tati", 2, 1.25, 1, "STAND"),
               ("aomuke", 2, .6, 1, "BELLY"), ("normal_ride", 2, .8, 0, "RIDE"),
               ("double_ride_bottom", 2, .7, 0, "RIDE"), ("double_ride_top", 2, .7, 0, "RIDE"),
               ("takara", 4, 1, 0, "GIFT"),
               # the fortune's crane and its throws, the dress-up room
               ("normal_ride_2", 2, .8, 0, "RIDE"), ("aomuke_sippo", 2, .6, 0, "RIDE"), ("aomuke_2", 2, .6, 0, "FALL"),
               ("run", 4, 1, 0, "RUN"), ("run_2", 4, 1, 0, "RUN"), ("egg_2", 2, .8, 0, "EGG"),
               ("egg_3", 2, .8, 0, "EGG"), ("back", 2, 1, 0, "BACK")]
# Worn treasures (anime/takara/<key>_<motion>), drawn over the pet in the dress-up room's motions.
WORN_MOTIONS = ("walk", "kezukuroi", "aomuke", "back")


def tint(rgb, f=.55):
    return tuple(c + int((255 - c) * f) for c in rgb)


def shade(rgb):
    return tuple(c * 3 // 5 for c in rgb)


TAKARA_LOOKS = [("RIBBON", (0xE8, 0x40, 0x50)), ("BELL", (0xF0, 0xC8, 0x20)), ("HAT", (0xE0, 0xC8, 0x90)),
                ("SPECS", (0x40, 0x70, 0xC0)), ("CROWN", (0xB0, 0x70, 0xE0))]  # by treasure list
# position (the worn ones too)

# (asset path without ".bin", width, height, colour, label, options)
# options: parts = the part of the blob shown per motion (default (1,): one motion, all of it),
# sheet = also write the texture as a still PNG at this path (a sheet that other rows' maps draw from),
# steps, kind ("oval", "box" = rounded rectangle, or a kind in EYES: an oval with an eye on the right,
# so it faces right), mirrored=True flips the blob (not the label) at draw time, so a row with the
# same colour/label/size draws from the very same texture, facing left.
# Goods have 4 motions: 0/1 back/front, 2/3 back/front with a pet at it (the pet sits in the cup,
# drawn before it, so the back is left out and the front covers its feet).
CUP = dict(parts=(1, 0, 0, .2), steps=25, kind="box")  # LoadingState: setFrame(stage + 10) in motion 0
BOWL = dict(parts=(1, 0, 1, .3))  # food pieces lie between the back and the front rim
ANIMES = [
    *[("anime/goods/%03d" % i, 100, 40, tint(ITEM_COLOURS[i]), "%03d" % i, BOWL) for i in range(8)],
    *[("anime/goods/%03d" % i, 160, 160, ITEM_COLOURS[i], "%03d" % i, CUP) for i in range(8, 14)],
    *[("anime/food/%03d" % i, 20, 14, ITEM_COLOURS[i], "", {}) for i in range(8)],  # one piece
    ("anime/effect/ef_spoon", 90, 50, (0xD0, 0xF0, 0xFF), "PUFF", dict(steps=6)),
    ("anime/effect/ef_takara_get", 64, 40, (0xFF, 0xE8, 0x40), "GET", dict(steps=8, kind="box")),
    ("anime/system/cup_2", 64, 64, (0xFF, 0xF0, 0x80), "SP", dict(steps=25)),
    ("anime/system/hamham01", 96, 80, (0xC8, 0x90, 0x60), "HAM", dict(steps=4, kind="pet", sheet="anime/system/hamham.png")),
    ("anime/system/hamham02", 96, 80, (0xC8, 0x90, 0x60), "HAM", dict(steps=4, kind="pet", mirrored=True)),
    # the shop's purchase button sparkles: motion 0 shows nothing, motion 1 (played now and then) the sparkle
    ("anime/system/kaimono_kirarin", 48, 32, (0xFF, 0xF4, 0x80), "", dict(parts=(0, 1), steps=8, kind="box")),
    *[("anime/pet/%s_%s%s" % (evt.PET_KEYS[3] % p[0], m, "_l" * mir), PET_LOOKS[p[0]][0],
       round(PET_LOOKS[p[0]][0] * .75 * f), PET_LOOKS[p[0]][1], PET_LOOKS[p[0]][2] + "\n" + word,
       dict(steps=steps, kind="pet-z" if m == "sleep" else "pet-up", mirrored=bool(mir)))
      for p in evt.PETS for m, steps, f, both, word in PET_MOTIONS for mir in range(1 + both)],
    ("anime/system/crystal_ball", 120, 120, (0xB8, 0xA0, 0xF0), "BALL", dict(parts=(1, 1), steps=8)),  # 1: spin
    *[("anime/takara/%s_%s" % (t[3], m), 40, 30, TAKARA_LOOKS[n][1], "", dict(steps=2, kind="box"))
      for n, t in enumerate(evt.TAKARA) for m in WORN_MOTIONS],
]
BOB = (0, -2, -4, -2)  # per-step lift in px; repeats every 4 steps
# Eye of the kinds with one: height (part of h), shut. pet-up has it above the label.
EYES = {"pet": (.38, 0), "pet-up": (.2, 0), "pet-z": (.2, 1)}

# Still images: (asset path, width, height, shapes). A shape is (x, y, w, h, colour, label, kind):
# kind "rect" (2 px dark edge), "flat" (no edge, dim label), "box", "oval", or "text" (the label
# alone, in the colour); each label is centred in its shape.
BG_COLOURS = [(0x9C, 0xB8, 0x8C), (0xC8, 0xB8, 0xA0), (0xB8, 0xB8, 0x88), (0xB0, 0x90, 0x70), (0xD8, 0xB0, 0xB8),
              (0xA8, 0xA8, 0xC0), (0x98, 0xB8, 0xC8), (0x48, 0x50, 0x70), (0x78, 0x98, 0x78)]  # by bg id
ENGAWA = (377, 536)  # PetScene.getOffsetX/Y for bgs 0 and 2: the strip reaches the house part's corner
INFO_BOXES = {"shop": ("SHOP", (0xF0, 0xA0, 0x60)), "moyou": ("ROOMS", (0x90, 0xC0, 0xF0)),
              "asobiba": ("PLAY", (0x90, 0xD8, 0x90)), "special": ("SPECIAL", (0xF0, 0xC0, 0xE8)),
              "uranai": ("FORTUNE", (0xF0, 0xE0, 0x70))}  # by the data's info-row kind
STILLS = [
    *[("image/bg/%02d.png" % i, 1280, 960, [  # the house's own part, then the expansion
        (0, 0, 640, 960, c, "", "flat"), (640, 0, 640, 960, tint(c, .35), "", "flat"),
        (0, 60, 640, 80, shade(c), "%02d HOUSE" % i, "text"),
        (640, 60, 640, 80, shade(c), "%02d EXPANSION" % i, "text")])
      for i, c in enumerate(BG_COLOURS[:len(evt.BG)])],
    *[("image/bg/%02d_engawa.png" % i, 640 - ENGAWA[0], 960 - ENGAWA[1],
       [(0, 0, 640 - ENGAWA[0], 960 - ENGAWA[1], c, "ENGAWA", "rect")])
      for i, c in ((0, (0xA8, 0x80, 0x58)), (2, (0x90, 0x70, 0x50)))],
    *[("image/goods/icon/%03d.png" % i, 100, 100,
       [(0, 0, 100, 100, ITEM_COLOURS[i], "%03d" % i, "oval" if i < 8 else "box")])
      for i, *_ in evt.ITEMS],
    *[("image/takara/%s.png" % t[3], 120, 120, [(0, 0, 120, 120, TAKARA_LOOKS[n][1], TAKARA_LOOKS[n][0], "oval")])
      for n, t in enumerate(evt.TAKARA)],
    *[("image/bg/icon/%02d.png" % i, 520, 214,  # the room list's entries (PurchaseState2, HouseBuyState)
       [(0, 0, 520, 214, c, "%02d ROOM" % i, "rect")]) for i, c in enumerate(BG_COLOURS[:len(evt.BG)])],
    ("image/bg/icon/kakutyou.png", 520, 214, [(0, 0, 520, 214, BG_COLOURS[0], "EXPAND", "rect")]),
    *[("image/pet/%s.png" % (evt.PET_KEYS[k] % p[0]), w, h, [(0, 0, w, h, PET_LOOKS[p[0]][1], PET_LOOKS[p[0]][2], kind)])
      for p in evt.PETS for k, w, h, kind in ((4, 96, 96, "oval"), (5, 240, 48, "box"), (6, 64, 64, "rect"))],  # face, notebook picture, tag
    ("image/flyer.png", 200, 150, [(0, 0, 200, 150, (0xFF, 0xF0, 0xC0), "FLYER", "box")]),
    # pets' name pictures and icons (keys from the data), the panels' wallpapers (each page shows a
    # 550 x 550 part of its picture, from the corner WallpaperSaveScene.spriteOrigins gives)
    *[("image/pet/%s.png" % (evt.PET_KEYS[5] % p[0]), 200, 50, [(0, 0, 200, 50, PET_LOOKS[p[0]][1], PET_LOOKS[p[0]][2], "box")])
      for p in evt.PETS],
    *[("image/pet/%s.png" % (evt.PET_KEYS[6] % p[0]), 80, 80, [(0, 0, 80, 80, PET_LOOKS[p[0]][1], PET_LOOKS[p[0]][2], "oval")])
      for p in evt.PETS],
    *[("image/panel/kabegami_%02d.png" % i, 760, 1100, [(0, 0, 760, 1100, c, "", "flat"),
       (0, 500, 760, 100, shade(c), "PANEL %02d" % i, "text")]) for i, c in enumerate(BG_COLOURS[:5])],
    ("image/info.png", 560, 700, [  # the board, its title, then a box on each of the data's tap areas
        (0, 0, 560, 700, (0xE8, 0xD4, 0xA8), "", "rect"), (0, 30, 560, 70, (0x50, 0x38, 0x20), "INFO", "text"),
        *[(x, y, w, h, INFO_BOXES[kind][1], INFO_BOXES[kind][0], "rect") for x, y, w, h, kind, _ in evt.INFO]]),
]

FONT = {c: bytes.fromhex(h) for c, h in (g.split(":") for g in """
    0:0E11131519110E 1:040C040404040E 2:0E11010204081F 3:1F02040201110E 4:02060A121F0202
    5:1F101E0101110E 6:0608101E11110E 7:1F010204080808 8:0E11110E11110E 9:0E11110F01020C
    A:0E11111F111111 C:0E11101010110E E:1F10101E10101F G:0E11101711110F H:1111111F111111
    K:11121418141211 M:111B1515111111 O:0E11111111110E P:1E11111E101010 R:1E11111E141211
    S:0F10100E01011E T:1F040404040404 U:1111111111110E W:1111111515150A -:0000001F000000
    B:1E11111E11111E D:1C12111111121C F:1F10101E101010 I:0E04040404040E J:0702020202120C
    L:1010101010101F N:11111915131111 Q:0E11111115120D V:11111111110A04 X:11110A040A1111
    Y:11110A04040404 Z:1F01020408101F
    """.split())}


def inside(kind, x, y, w, h, inset):
    """Is pixel (x, y) inside the w x h blob shrunk by inset px?"""
    px, py = x + 0.5, y + 0.5
    if kind == "box":
        r = min(w, h) / 4 - inset
        qx = max(inset + r - px, 0, px - (w - inset - r))
        qy = max(inset + r - py, 0, py - (h - inset - r))
        return inset <= px <= w - inset and inset <= py <= h - inset and qx * qx + qy * qy <= r * r
    return ((px - w / 2) / (w / 2 - inset)) ** 2 + ((py - h / 2) / (h / 2 - inset)) ** 2 <= 1


def text_size(label, k):
    lines = label.split("\n") if label else []
    return max([max(len(t) * 6 - 1, 0) * k for t in lines], default=0), (9 * len(lines) - 2) * k if lines else 0


def put_text(px, sw, x0, y0, label, k, ink):
    """Draws label into the RGBA rows px (sw wide) with its box's top-left at (x0, y0), lines centred."""
    lw = text_size(label, k)[0]
    for n, line in enumerate(label.split("\n") if label else []):
        lx = x0 + (lw - max(len(line) * 6 - 1, 0) * k) // 2
        for i, ch in enumerate(line):
            rows = FONT.get(ch.upper(), bytes(7))
            for y in range(7 * k):
                for x in range(5 * k):
                    if rows[y // k] >> (4 - x // k) & 1:
                        o = ((y0 + n * 9 * k + y) * sw + lx + i * 6 * k + x) * 4
                        px[o:o + 4] = bytes(ink) + b"\xff"


def ink_for(rgb):
    return (0, 0, 0) if sum(rgb) > 380 else (255, 255, 255)


def draw(w, h, rgb, label, kind):
    """RGBA sheet: the blob at (0, 0, w, h), the label below it at (0, h, lw, lh)."""
    k = max(1, min(w, h) // 40)
    lw, lh = text_size(label, k)
    sw, sh = max(w, lw), h + lh
    px = bytearray(sw * sh * 4)
    edge = shade(rgb)
    eye = max(2, h // 12)
    ey, shut = EYES.get(kind, (0, -1))
    for y in range(h):
        for x in range(w):
            if inside(kind, x, y, w, h, 0):
                c = rgb if inside(kind, x, y, w, h, 2) else edge
                if not shut and (x - w * 0.75) ** 2 + (y - h * ey) ** 2 <= eye * eye:
                    c = ink_for(rgb)
                if shut == 1 and abs(x + .5 - w * .75) <= eye and abs(y + .5 - h * ey) <= max(1, eye // 3):
                    c = ink_for(rgb)
                px[(y * sw + x) * 4:(y * sw + x) * 4 + 4] = bytes(c) + b"\xff"
    put_text(px, sw, 0, h, label, k, ink_for(rgb))
    return sw, sh, px, lw, lh


def png(w, h, px):
    raw = b"".join(b"\0" + px[y * w * 4:(y + 1) * w * 4] for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def build_map(w, h, lw, lh, parts, steps, mirrored):
    """The layout MapLayer.loadMap reads (all big-endian)."""
    shown = [round(h * p) for p in parts]  # px of the blob (from its bottom) each motion shows
    cuts = sorted({v for v in shown if 0 < v < h}, reverse=True)
    # chunks: source x, y, w, h in the sheet: the blob, the label, then the blob's lower parts
    chunks = [(0, 0, w, h)] + ([(0, h, lw, lh)] if lw else []) + [(0, h - v, w, v) for v in cuts]
    chunk_of = {h: 0, **{v: len(chunks) - len(cuts) + i for i, v in enumerate(cuts)}}
    uniq = list(dict.fromkeys(shown))  # motions showing the same part share their steps
    assert len(chunks) < 128 and 0 < steps and len(uniq) * steps < 256 and 0 < len(parts) < 256
    out, patches = bytearray([len(chunks)]), []
    for i, chunk in enumerate(chunks):
        for j, v in enumerate(chunk):
            assert 0 <= v < 65536
            out.append(v & 255)
            if v > 255:
                patches.append((i, j, v >> 8))  # (chunk, field, high byte)
    out.append(len(patches))
    for p in patches:
        out += bytes(p)
    infos, cells = bytearray(), bytearray()
    for v in uniq:
        for s in range(steps):  # one tileInfo entry per step
            dy = BOB[s % len(BOB)] if steps > 1 else 0
            top = dy - v
            # cell: chunk, x, y, flags (1 = mirror across x: then x is the blob's right edge)
            step = [(chunk_of[v], w - w // 2, top, 1) if mirrored else (chunk_of[v], -(w // 2), top, 0)] if v else []
            if lw and v and (v == h or lh + 4 <= v):
                step.append((1, -(lw // 2), top + (v - lh) // 2, 0))
            # tileInfo: first cell, cell count, box (left, top, right, bottom), 4 unused
            infos += struct.pack(">Hb8h", len(cells) // 6, len(step), -(w // 2), top, w - w // 2, dy, 0, 0, 0, 0)
            for c in step:
                cells += struct.pack(">bhhB", *c)
    out += bytes([len(uniq) * steps]) + infos + struct.pack(">H", len(cells) // 6) + cells
    out.append(len(parts))
    for v in shown:  # frame: first run, length, 2 unused
        out += struct.pack(">HBbb", uniq.index(v) * steps, steps, 0, 0)
    out += struct.pack(">H", len(uniq) * steps)
    for s in range(len(uniq) * steps):  # runs: (tileInfo index, repeat count) pairs
        out += bytes([s, 1])
    return bytes(out)


def page(entries):
    """Page file: data length, entry count, (offset, length) per entry, then the data."""
    head, data = struct.pack(">IH", sum(map(len, entries)), len(entries)), b""
    for e in entries:
        head += struct.pack(">II", len(data), len(e))
        data += e
    return head + data


def still(w, h, shapes):
    """RGBA picture of the shapes, drawn in order."""
    px = bytearray(w * h * 4)
    for sx, sy, sw, sh, rgb, label, kind in shapes:
        if kind in ("rect", "flat"):  # whole rows at a time
            for inset, c in ((0, shade(rgb)), (2, rgb)) if kind == "rect" else ((0, rgb),):
                for y in range(sy + inset, sy + sh - inset):
                    o = (y * w + sx + inset) * 4
                    px[o:o + (sw - 2 * inset) * 4] = (bytes(c) + b"\xff") * (sw - 2 * inset)
        elif kind != "text":
            for y in range(sh):
                for x in range(sw):
                    if inside(kind, x, y, sw, sh, 0):
                        c = rgb if inside(kind, x, y, sw, sh, 2) else shade(rgb)
                        px[((sy + y) * w + sx + x) * 4:((sy + y) * w + sx + x) * 4 + 4] = bytes(c) + b"\xff"
        k = max(1, min(6, sw // 30, sh // 20))
        while k > 1 and text_size(label, k)[0] > sw - 12:
            k -= 1
        lw, lh = text_size(label, k)
        ink = rgb if kind == "text" else shade(rgb) if kind == "flat" else ink_for(rgb)
        put_text(px, w, sx + (sw - lw) // 2, sy + (sh - lh) // 2, label, k, ink)
    return png(w, h, px)


def write(root, path, blob):
    out = os.path.join(root, path)
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "wb") as f:
        f.write(blob)


def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
    for path, w, h, rgb, label, opts in ANIMES:
        o = dict(dict(parts=(1,), steps=1, kind="oval", mirrored=False), **opts)
        sw, sh, px, lw, lh = draw(w, h, rgb, label, o["kind"])
        blob = page([build_map(w, h, lw, lh, o["parts"], o["steps"], o["mirrored"]), png(sw, sh, px)])
        write(root, path + ".bin", blob)
        if "sheet" in o:
            write(root, o["sheet"], png(sw, sh, px))
        print(f"{path}.bin  {len(blob)} bytes  {len(o['parts'])} motion(s) x {o['steps']} step(s)")
    for path, w, h, shapes in STILLS:
        blob = still(w, h, shapes)
        write(root, path, blob)
        print(f"{path}  {len(blob)} bytes  {w}x{h}")


if __name__ == "__main__":
    main()
