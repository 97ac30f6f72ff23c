#!/usr/bin/env python3
"""Writes placeholder animation page files into src/main/assets/ (standard library only).

Each file is a page file (read by TouchManager.loadPage) with two entries: entry 0 is a map for
MapLayer.loadMap, entry 1 the PNG texture. The picture is one solid blob (oval or rounded box, in
the row's colour, with a dark 2 px edge) and, as a second cell that is never mirrored, its label in
a 5x7 pixel font. Each motion (the MapLayer `frame`) has the same steps; step s lifts the blob by
BOB[s % 4] px. The anchor is bottom-centre: drawFrame(canvas, x, y) puts the blob's bottom edge on
y and centres it on x. Per step, tileInfo[2..5] holds the drawn box (left, top, right, bottom)
relative to the anchor, so readFlag/readAttr/getSpanA/getSpanB give its corner and size.

To add an animation, add a row to ANIMES and run: python3 tools/anime.py
"""
import os, struct, zlib

# (asset path without ".bin", width, height, colour, label, motions, steps, kind, mirrored)
# kind: "oval", "box" (rounded rectangle) or "pet" (oval with an eye on the right, so it faces
# right); mirrored=True flips the blob (not the label) at draw time, so a row with the same
# colour/label/size draws from the very same texture, facing the other way.
CUP = dict(motions=1, steps=25, kind="box")  # LoadingState: setFrame(stage + 10) wraps in motion 0
ANIMES = [
    ("anime/goods/008", 160, 160, (0xE0, 0x50, 0x50), "008", CUP),
    ("anime/goods/009", 160, 160, (0xE0, 0x98, 0x30), "009", CUP),
    ("anime/goods/010", 160, 160, (0xD8, 0xC8, 0x30), "010", CUP),
    ("anime/goods/011", 160, 160, (0x50, 0xB8, 0x50), "011", CUP),
    ("anime/goods/012", 160, 160, (0x48, 0x90, 0xE0), "012", CUP),
    ("anime/goods/013", 160, 160, (0xA0, 0x60, 0xD0), "013", CUP),
    ("anime/system/cup_2", 64, 64, (0xFF, 0xF0, 0x80), "SP", dict(steps=25)),
    ("anime/system/hamham01", 96, 80, (0xC8, 0x90, 0x60), "HAM", dict(steps=4, kind="pet")),
    ("anime/system/hamham02", 96, 80, (0xC8, 0x90, 0x60), "HAM", dict(steps=4, kind="pet", mirrored=True)),
]
BOB = (0, -2, -4, -2)  # per-step lift in px; repeats every 4 steps

FONT = {c: bytes.fromhex(h) for c, h in (g.split(":") for g in """
    0:0E11131519110E 1:040C040404040E 2:0E11010204081F 3:1F02040201110E 4:02060A121F0202
    5:1F101E0101110E 6:0608101E11110E 7:1F010204080808 8:0E11110E11110E 9:0E11110F01020C
    A:0E11111F111111 C:0E11101010110E E:1F10101E10101F G:0E11101711110F H:1111111F111111
    K:11121418141211 M:111B1515111111 O:0E11111111110E P:1E11111E101010 R:1E11111E141211
    S:0F10100E01011E T:1F040404040404 U:1111111111110E W:1111111515150A -:0000001F000000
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
    return (max(len(label) * 6 - 1, 0) * k, 7 * k if label else 0)


def draw(w, h, rgb, label, kind):
    """RGBA sheet: the blob at (0, 0, w, h), the label below it at (0, h, lw, lh)."""
    k = max(1, min(w, h) // 40)
    lw, lh = text_size(label, k)
    sw, sh = max(w, lw), h + lh
    px = bytearray(sw * sh * 4)
    edge = tuple(c * 3 // 5 for c in rgb)
    ink = (0, 0, 0) if sum(rgb) > 380 else (255, 255, 255)
    eye = max(2, h // 12)
    for y in range(h):
        for x in range(w):
            if inside(kind, x, y, w, h, 0):
                c = rgb if inside(kind, x, y, w, h, 2) else edge
                if kind == "pet" and (x - w * 0.75) ** 2 + (y - h * 0.38) ** 2 <= eye * eye:
                    c = (0, 0, 0)
                px[(y * sw + x) * 4:(y * sw + x) * 4 + 4] = bytes(c) + b"\xff"
    for i, ch in enumerate(label):
        rows = FONT.get(ch.upper(), bytes(7))
        for y in range(7 * k):
            for x in range(5 * k):
                if rows[y // k] >> (4 - x // k) & 1:
                    o = ((h + y) * sw + i * 6 * k + x) * 4
                    px[o:o + 4] = bytes(ink) + b"\xff"
    return sw, sh, px, lw, lh


def png(w, h, px):
    raw = b"".join(b"\0" + px[y * w * 4:(y + 1) * w * 4] for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def build_map(w, h, lw, lh, motions, steps, mirrored):
    """The layout MapLayer.loadMap reads (all big-endian)."""
    chunks = [(0, 0, w, h)] + ([(0, h, lw, lh)] if lw else [])  # source x, y, w, h in the sheet
    assert len(chunks) < 128 and 0 < steps < 256 and 0 < motions < 256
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
    for s in range(steps):  # one tileInfo entry per step
        dy = BOB[s % len(BOB)] if steps > 1 else 0
        top = dy - h
        # cell: chunk, x, y, flags (1 = mirror across x: then x is the blob's right edge)
        step = [(0, w - w // 2, top, 1) if mirrored else (0, -(w // 2), top, 0)]
        if lw:
            step.append((1, -(lw // 2), top + (h - lh) // 2, 0))
        # tileInfo: first cell, cell count, box (left, top, right, bottom), 4 unused
        infos += struct.pack(">Hb8h", len(cells) // 6, len(step), -(w // 2), top, w - w // 2, dy, 0, 0, 0, 0)
        for c in step:
            cells += struct.pack(">bhhB", *c)
    out += bytes([steps]) + infos + struct.pack(">H", len(cells) // 6) + cells
    out.append(motions)
    for m in range(motions):  # frame: first run, length, 2 unused; all motions share the runs
        out += struct.pack(">HBbb", 0, steps, 0, 0)
    out += struct.pack(">H", steps)
    for s in range(steps):  # runs: (tileInfo index, repeat count) pairs
        out += bytes([s, 1])
    return bytes(out)


def page(entries):
    """Page file: data length, entry count, (offset, length) per entry, then the data."""
    head, data = struct.pack(">IH", sum(map(len, entries)), len(entries)), b""
    for e in entries:
        head += struct.pack(">II", len(data), len(e))
        data += e
    return head + data


def main():
    root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")
    for path, w, h, rgb, label, opts in ANIMES:
        o = dict(dict(motions=1, steps=1, kind="oval", mirrored=False), **opts)
        sw, sh, px, lw, lh = draw(w, h, rgb, label, o["kind"])
        data = page([build_map(w, h, lw, lh, o["motions"], o["steps"], o["mirrored"]), png(sw, sh, px)])
        out = os.path.join(root, path + ".bin")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(data)
        print(f"{path}.bin  {len(data)} bytes  {o['motions']} motion(s) x {o['steps']} step(s)")


if __name__ == "__main__":
    main()
