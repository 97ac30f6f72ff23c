#!/usr/bin/env python3
"""Writes src/main/assets/evt00_data.evt, the game's data script (standard library only).

LoadingState runs its seven entries through DataLoader; each entry is opcode 1000 with the sub-op of
its table, the table's records, and opcode 1 (end, frees the slot). The tables below are the data;
the rest of the file writes the bytecode that ScriptInterpreter.loadSlot and DataLoader read.
Numbers are 2 bytes big-endian (flags and the item bytes 1 byte); a list ends with -1; strings are a
2-byte UTF-8 length then the bytes ("" or None gives length 0, read as null).

Change a table and run: python3 tools/evt00_data.py
"""
import os, struct

# ENTRY_00_INIT, sub-op 0: help. One list of lines per help group 0..11 (ShelfPlacer's 12 headers).
# A line is text (kind 0, "@nl@" = new line) drawn LINE px high per line, not centred.
LINE = 40
HELP = [
    ["おにわにゴハンやグッズをおくと、@nl@ペットたちがあそびにきます。"],
    ["ゴハンのおさらをタッチすると、@nl@おくゴハンをえらべます。", "カリカリはいつでもおけます。"],
    ["メニューの「グッズ」から、@nl@もっているグッズをおにわにおけます。"],
    ["ペットはすきなゴハンやグッズがあると、@nl@あそびにきてくれます。"],
    ["スプーンボタンをおしたまま、@nl@ペットをすくってはこべます。"],
    ["あそびにきたペットは、@nl@スプーンをおいていきます。", "「うけとり」でうけとりましょう。"],
    ["ときどきペットが@nl@たからものをもってきます。"],
    ["てちょうでは、あそびにきた@nl@ペットのことがわかります。"],
    ["カメラでとったしゃしんは、@nl@アルバムにのこせます。"],
    ["おみせでは、スプーンや金スプーンで@nl@ゴハンやグッズがかえます。"],
    ["うらないは1日1回、@nl@むりょうでできます。"],
    ["金スプーンでハウスをかくちょうしたり、@nl@もようがえしたりできます。"],
]
HELPERS = []  # (kind, front, back): no rows

# ENTRY_01_NEKO, sub-op 1: pets. level 0 = normal (ids 0.. without gaps), 1 = rare; sort = order in
# the notebook; takara = id of the treasure the pet brings; rate = visit weight; bonus = % chance a
# visit brings the treasure; foods = liking (weight) for food kinds 0..7.
PETS = [  # id, name, level, sort, frames, sub name, comment, takara, rate, bonus, foods
    (0, "ミケ", 0, 1, 8, "みけねこ", "ひなたぼっこがだいすき。おっとりしている。", 0, 100, 5, (6, 4, 2, 8, 3, 5, 6, 10)),
    (1, "クロ", 0, 2, 8, "くろねこ", "よるになるとげんきになる。ねこかんがすき。", 1, 100, 5, (6, 8, 3, 2, 4, 6, 5, 10)),
    (2, "シロ", 0, 3, 8, "しろねこ", "きれいずき。ミルクにめがない。", 2, 80, 5, (4, 3, 8, 4, 9, 2, 4, 10)),
    (3, "トラ", 0, 4, 8, "ちゃとら", "くいしんぼう。かつおぶしのにおいにすぐくる。", 3, 80, 5, (5, 5, 4, 4, 2, 9, 8, 10)),
    (4, "ハチ", 1, 5, 8, "はちわれ", "めったにすがたをみせない、きまぐれなペット。", 4, 20, 10, (0, 1, 1, 1, 1, 1, 6, 10)),
]
# Asset keys of pet n (raw): animation prefixes A, B, C, animation key, then option, extra, asset keys.
PET_KEYS = ("pet%02d_a", "pet%02d_b", "pet%02d_c", "pet%02d", "pet%02d_face", "pet%02d_name", "pet%02d_icon")

# ENTRY_02_GOODS, sub-op 2: items. Ids 0..7 are the 8 food kinds (0 is free), 8.. the goods. counted:
# the player holds a count (foods 1..7), else the item is owned once. tab: 1 food, 2 indoor,
# 3 outdoor; big: 1 = needs a big spot. Image keys are the id in 3 digits (icon, picture, anime).
ITEMS = [  # id, name, shop text, owned text, counted, tab, big
    (0, "カリカリ", "いつでもおける、ふつうのゴハン。", "いつでもおける、ふつうのゴハン。", 0, 1, 0),
    (1, "ねこかん", "ペットがよろこぶ、かんづめのゴハン。", "かんづめのゴハン。", 1, 1, 0),
    (2, "ささみ", "やわらかい、とりのささみ。", "やわらかい、とりのささみ。", 1, 1, 0),
    (3, "おさかな", "やいたおさかな。", "やいたおさかな。", 1, 1, 0),
    (4, "ミルク", "ペットよう のミルク。", "ペットよう のミルク。", 1, 1, 0),
    (5, "かつおぶし", "いいにおいの かつおぶし。", "いいにおいの かつおぶし。", 1, 1, 0),
    (6, "まぐろ", "ちょっとぜいたくな まぐろ。", "ちょっとぜいたくな まぐろ。", 1, 1, 0),
    (7, "ごちそう", "みんなだいすきな ごちそう。", "みんなだいすきな ごちそう。", 1, 1, 0),
    (8, "ティーカップ", "ちいさなペットがはいれるカップ。", "おにわにおけるカップ。", 0, 2, 0),
    (9, "マグカップ", "どっしりしたマグカップ。", "おにわにおけるマグカップ。", 0, 2, 0),
    (10, "ゆのみ", "あったかそうな ゆのみ。", "おにわにおける ゆのみ。", 0, 2, 0),
    (11, "コーヒーカップ", "おしゃれなコーヒーカップ。", "おにわにおけるコーヒーカップ。", 0, 3, 0),
    (12, "ジョッキ", "そとであそべるジョッキ。", "おにわにおけるジョッキ。", 0, 3, 0),
    (13, "おおきなカップ", "みんなではいれる、おおきなカップ。", "おおきなばしょにおけるカップ。", 0, 2, 1),
]
# Spots where a pet sits on an item (part ids 0.. in this order). anims: (animation, weight) played
# there; silver = spoons left after a stay, gold = % chance of a gold spoon instead, stay = seconds;
# x, y = seat offset from the item's anchor.
SPOTS = [  # item, anims, silver, gold, stay, x, y
    *[(f, (("eat", 100),), 1, 0, 60, dx, 0) for f in range(8) for dx in (-40, 40)],
    (8, (("sleep", 60), ("kezukuroi", 40)), 2, 1, 120, 0, -20),
    (9, (("sleep", 50), ("azatoi", 50)), 2, 1, 120, 0, -20),
    (10, (("kezukuroi", 60), ("tati", 40)), 3, 2, 150, 0, -20),
    (11, (("aomuke", 50), ("sleep", 50)), 3, 2, 150, 0, -20),
    (12, (("tati", 50), ("azatoi", 50)), 4, 3, 180, -30, -20),
    (12, (("sleep", 100),), 4, 3, 180, 30, -20),
    (13, (("sleep", 60), ("aomuke", 40)), 5, 5, 240, -50, -30),
    (13, (("kezukuroi", 100),), 5, 5, 240, 0, -60),
    (13, (("azatoi", 50), ("tati", 50)), 5, 5, 240, 50, -30),
]
# How much each pet likes each goods item (columns: pet ids).
SCORE_PETS = (0, 1, 2, 3, 4)
SCORES = [(8, (5, 4, 6, 3, 1)), (9, (3, 6, 4, 5, 2)), (10, (4, 5, 2, 6, 1)),
          (11, (6, 3, 3, 5, 2)), (12, (6, 4, 6, 4, 6)), (13, (5, 5, 5, 5, 8))]

# ENTRY_03_SHOP, sub-op 3: shop rows in page order (four cards a page). expanded: 1 = offered only
# after the house expansion; amount = how many the row gives; gold: 1 = price in gold spoons, 0 = in
# silver spoons. The shop's lesson points at the tea cup (item 8) as the 2nd card of the 3rd page.
SHOP = [  # item, expanded, amount, gold, price
    (1, 0, 5, 0, 10), (2, 0, 5, 0, 15), (3, 0, 5, 0, 20), (4, 0, 5, 0, 15), (5, 0, 5, 0, 25),
    (6, 0, 3, 0, 40), (7, 0, 3, 1, 2), (9, 0, 1, 0, 50), (10, 0, 1, 0, 80), (8, 0, 1, 0, 30),
    (11, 0, 1, 0, 120), (12, 0, 1, 1, 5), (13, 1, 1, 1, 10),
]

# ENTRY_04_TAKARA, sub-op 4: treasures in list order. key = image key; wear: 1 = can be worn.
TAKARA = [  # id, name, text, key, wear
    (0, "あかいリボン", "ミケがもってきた あかいリボン。", "takara00", 1),
    (1, "すずのくびわ", "クロがもってきた すずのくびわ。", "takara01", 1),
    (2, "むぎわらぼうし", "シロがもってきた むぎわらぼうし。", "takara02", 1),
    (3, "まるいメガネ", "トラがもってきた まるいメガネ。", "takara03", 1),
    (4, "ちいさなおうかん", "ハチがもってきた ちいさなおうかん。", "takara04", 1),
]

# ENTRY_05_BG, sub-op 5: backgrounds, id = position. type: 0 garden (price = the house expansion),
# 1 room bought with gold spoons (price), 2 special room bought in the store (ProductCatalog 5, 7, 8).
BG = [  # type, name, price in gold spoons
    (0, "にわさき", 30), (1, "ようしつ", 20), (1, "わしつ", 20), (1, "ログハウス", 30),
    (1, "おかしのへや", 40), (2, "おしろ", 0), (1, "うみべのへや", 40), (2, "うちゅう", 0),
    (2, "もりのおうち", 0),
]

# ENTRY_06_INFO, sub-op 6: tap areas on the info board image (x, y from its top-left corner).
INFO = [  # x, y, w, h, kind, value
    (20, 120, 220, 140, "shop", 0), (260, 120, 220, 140, "moyou", 0), (20, 280, 220, 140, "asobiba", 0),
    (260, 280, 220, 140, "special", 0), (140, 440, 220, 140, "uranai", 0),
]


def n(*v):
    return b"".join(struct.pack(">H", x & 0xFFFF) for x in v)


def s(t):
    b = (t or "").encode("utf-8")
    return n(len(b)) + b


def help_body():
    out = b""
    for page, lines in enumerate(HELP):
        if page:
            out += n(100) + s("") + bytes([0]) + n(page)
        out += b"".join(n(0) + s(t) + bytes([0]) + n(LINE) for t in lines)
    return out + n(-1) + b"".join(n(*h) for h in HELPERS) + n(-1)


def pet_body():
    out = b""
    for i, name, level, sort, frames, sub, comment, takara, rate, bonus, foods in PETS:
        a, b, c, key, opt, extra, asset = (k % i for k in PET_KEYS)
        out += n(i) + s(name) + n(level, sort, frames) + s(a) + s(b) + s(c) + s(key) + s(sub)
        out += s(comment) + s(opt) + s(extra) + s(asset) + n(takara, rate, bonus, *foods)
    return out + n(-1)


def goods_body():
    out = b""
    for i, name, text0, text1, counted, tab, big in ITEMS:
        key = "%03d" % i
        out += n(i) + s(name) + s(key) + s(text0) + s(text1) + s(key) + s(key) + s(None) + s(None)
        out += bytes([counted, tab, big, 0])
    out += n(-1)
    for part, (item, anims, *_) in enumerate(SPOTS):
        slot = [x[0] for x in SPOTS[:part]].count(item)
        anims = list(anims) + [(None, 0)] * (6 - len(anims))
        out += n(part, item, slot) + b"".join(s(a) + bytes([w, 0]) for a, w in anims)
    out += n(-1)
    for part, (item, anims, silver, gold, stay, x, y) in enumerate(SPOTS):
        out += n(part, silver, gold, stay, x, y, 0)
    out += n(-1) + n(*SCORE_PETS, -1)
    return out + b"".join(n(item, *row) for item, row in SCORES) + n(-1)


def shop_body():
    out = b"".join(n(i) + bytes([e]) + n(a) + bytes([g]) + n(p) for i, e, a, g, p in SHOP)
    return out + n(-1)


def takara_body():
    return b"".join(n(i) + s(name) + s(text) + s(key) + n(wear) for i, name, text, key, wear in TAKARA) + n(-1)


def bg_body():
    return n(len(BG)) + b"".join(n(i, t) + s(name) + n(price) for i, (t, name, price) in enumerate(BG))


def info_body():
    return n(len(INFO)) + b"".join(n(x, y, w, h) + s(kind) + n(v) for x, y, w, h, kind, v in INFO)


ENTRIES = [("ENTRY_00_INIT", help_body), ("ENTRY_01_NEKO", pet_body), ("ENTRY_02_GOODS", goods_body),
           ("ENTRY_03_SHOP", shop_body), ("ENTRY_04_TAKARA", takara_body), ("ENTRY_05_BG", bg_body),
           ("ENTRY_06_INFO", info_body)]


def build():
    # File: entry count (1 byte), the names each ended by "\n", then per entry a 4-byte offset and
    # a 4-byte length; loadSlot finds entry data at (start of that table) + offset - 1. Entry data:
    # jump count 0, then code: 1000, sub-op, records, 1.
    head = bytes([len(ENTRIES)]) + b"".join(name.encode() + b"\n" for name, _ in ENTRIES)
    blocks = [n(0, 1000, op) + body() + n(1) for op, (_, body) in enumerate(ENTRIES)]
    table, pos = b"", 8 * len(ENTRIES) + 1
    for block in blocks:
        table += struct.pack(">II", pos, len(block))
        pos += len(block)
    return head + table + b"".join(blocks)


if __name__ == "__main__":
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "evt00_data.evt")
    data = build()
    with open(path, "wb") as f:
        f.write(data)
    print(f"evt00_data.evt  {len(data)} bytes")
