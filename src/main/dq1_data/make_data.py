#!/usr/bin/env python3
"""Makes game 1's data in its plainest working form:

  src/main/res/raw/retro1_res.dat   the archive dq1_gp.SLResData opens by name (key 358840390)
  src/main/assets/*.png             the images the title and the command menu read from the assets

The archive, all big-endian: u16 name count, per name u16 length + UTF-8 bytes, u16 entry count, per
entry u32 length, then the entries back to back; every byte is XORed with byte (file position % 4)
of the little-endian key. Its entries:

  *.png       plain placeholders, one solid shape each (tile sheets: one solid square a tile)
  string.bin  the string tables GameData.ensureStrings reads, in its order (Shift-JIS, u8 counts,
              u16 little-endian lengths that count a terminating byte)
  event.bin   the event scripts GameData.loadEvents reads (u16 little-endian counts, int16 codes)
  nameJa.bin  the name-entry keyboard Open.init reads (u16 big-endian counts, NUL-ended UTF-8)
  m11.map     the castle's throne room (maps 2 and 3): 256-byte header with the width at byte 0 and
              the height at byte 4, then 4 bytes a cell: tile, second tile, attribute, move (1 blocks);
              one damage floor at cell (9, 12), two cells left of the start
  m70.map     map 12, the same room to column 28, where the fixed battle waits at cell (23, 18)

Run from the repository root: python3 src/main/dq1_data/make_data.py"""
import os
import struct
import zlib

KEY = 358840390


def png(w, h, rgba, shape="rect", cells=None):
    """A w x h PNG: a solid rectangle or ellipse, or with cells=(size, colour(i)) a grid of solid
    squares."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            if cells:
                size, colour = cells
                row += bytes(colour((y // size) * (w // size) + x // size))
                continue
            inside = True
            if shape == "ellipse":
                dx, dy = (x + 0.5 - w / 2) / (w / 2), (y + 0.5 - h / 2) / (h / 2)
                inside = dx * dx + dy * dy <= 1
            row += bytes(rgba) if inside else b"\0\0\0\0"
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def tile_colour(i):
    # floor tiles light, walls (see WALL) dark, every tile its own shade
    return (0x40, 0x40, 0x50, 0xFF) if i == WALL else (0x90 + (i * 37) % 80, 0x80 + (i * 53) % 60, 0x60, 0xFF)


# ---- images ---------------------------------------------------------------------------------

FLOOR, WALL = 1, 2
UI = (0xE0, 0xE0, 0xE0, 0xFF)
IMAGES = {}
for name in ["frame.png", "button.png"]:
    IMAGES[name] = png(128, 64, (0x20, 0x30, 0x90, 0xFF))                   # window frames: blue
for name in ["arrow_r00.png", "icon_arrow.png", "icon_status.png", "icon_e.png", "cursor_00.png",
             "excla_01.png", "arrow_icon.png", "star.png"]:
    IMAGES[name] = png(32, 32, UI, "ellipse")                                # small marks: white dots
for name in ["DQ1_mapicon.png", "command_icon.png", "DQ_pticon_1.png"]:
    IMAGES[name] = png(54, 54, (0xF0, 0xC0, 0x20, 0xFF))                    # icons: yellow squares
for name in ["pad_bass.png", "padArrow.png", "pad_base_center.png"]:
    IMAGES[name] = png(64, 64, (0xC0, 0xC0, 0xC0, 0x80), "ellipse")        # pad: grey discs
for name in ["lemira_0.png"] + ["lemira_%d_%d.png" % (a, b) for a in (1, 2) for b in range(4)]:
    IMAGES[name] = png(20, 20, (0xFF, 0xF0, 0xA0, 0x60), "ellipse")        # light: pale discs
IMAGES["font_k00.png"] = png(100, 60, UI)                                   # shop digits: 5 x 3 cells
IMAGES["door&box.png"] = png(320, 40, (0x90, 0x50, 0x20, 0xFF))            # doors and boxes: brown
IMAGES["yane.png"] = png(320, 320, (0xA0, 0x30, 0x30, 0xFF))               # roofs: red
for name in ["wm.png", "townmap1.png", "townmap2.png", "dun1.png", "dun2.png", "dun2a.png",
             "dun2b.png", "dun3.png"]:
    IMAGES[name] = png(320, 320, None, cells=(20, tile_colour))             # tile sheets
for i in list(range(0, 10)) + list(range(11, 16)) + list(range(17, 24)):
    IMAGES["sd_%02x.png" % i] = png(160, 32, (0x30, 0x90 + i * 4, 0x30, 0xFF))  # characters: green
for i in range(40):
    IMAGES["mon_%02x.png" % i] = png(64, 64, (0xB0, 0x20, 0xB0, 0xFF), "ellipse")  # monsters: purple
for name in ["s01", "s02", "s03", "s03_00", "s04", "s05", "s06", "s07", "s08", "s09", "s09_pal",
             "s10", "s11", "s12"]:
    IMAGES[name + ".png"] = png(128, 96, (0x10, 0x40, 0x10, 0xFF))          # battle grounds: dark green
for a in list(range(0, 8)) + list(range(9, 17)):
    for b in range(1, 7 if a >= 14 else 6):
        IMAGES["ef_%02d_%02d.png" % (a, b)] = png(32, 32, (0xF0, 0x80, 0x10, 0xFF), "ellipse")  # effects: orange
for name in ["title.png", "the_end.png"] + ["title_2_%02d.png" % i for i in range(1, 6)]:
    IMAGES[name] = png(128, 32, UI)

ASSETS = {"squeni_logo.png": png(200, 49, (0xC0, 0x10, 0x10, 0xFF))}      # boot logo: red bar
for name in ["STAFF_1.png", "STAFF_2.png", "STAFF_3.png"]:
    ASSETS[name] = png(300, 120, (0x20, 0x20, 0x20, 0xFF))                  # credit pages: dark grey
for name in ["DQ1_dragon.png", "DQ1_rogo.png", "DQ1_kira.png", "DQ1_sub_jp.png", "DQ1_R.png"]:
    ASSETS[name] = png(200, 80, (0x20, 0x60, 0xC0, 0xFF))                   # title parts: blue
    IMAGES[name] = ASSETS[name]                                             # the ending's, from the archive
ASSETS["cancel_icon.png"] = png(32, 32, (0xE0, 0x30, 0x30, 0xFF), "ellipse")  # cancel: red dot
ASSETS["DQ1_tizu.png"] = ASSETS["DQ1_tizu2.png"] = png(160, 160, (0x30, 0x80, 0x30, 0xFF))  # world map: green
ASSETS["hane.png"] = png(16, 16, UI, "ellipse")                             # map marker: white dot

# ---- string.bin -----------------------------------------------------------------------------


def text(s):
    if s is None:
        return b"\0\0"
    data = s.encode("shift_jis") + b"\0"
    return struct.pack("<H", len(data)) + data


def array(strings):
    return bytes([len(strings)]) + b"".join(text(s) for s in strings)


def table(arrays):
    return bytes([len(arrays)]) + b"".join(array(a) for a in arrays)


def say(s):
    return s + "[end]"


BATTLE = [say(t) for t in [  # block 0: the battle's lines (Battle: buf 0 the monster, 1 a name or number, 2 damage)
    "[buf:0]が あらわれた！", "[buf:0]は まだ こちらに きづいていない！", "[buf:0]は いきなり おそいかかってきた！",
    "[buf:0]は にげだした！", "[name]は にげだした！", "しかし まわりこまれてしまった！", "[name]は しんでしまった！",
    "[name]の こうげき！", "[buf:0]に [buf:2]ポイントの ダメージを あたえた！", "ミス！ ダメージを あたえられない！",
    "[buf:0]は すばやく みをかわした！", "かいしんの いちげき！", "しかし じゅもんは ふうじこめられている！",
    "[name]は ねむっている。", "[name]は めを さました！", "しかし [buf:0]は もう ねむっている。",
    "[buf:0]の こうげき！", "[buf:0]は [buf:1]の じゅもんを となえた！", "[name]は [buf:2]ポイントの ダメージを うけた！",
    "ミス！ [name]は ダメージを うけない！", "つうこんの いちげき！", "[buf:0]は みがまえている。",
    "[buf:0]は [name]の つよさに おそれをなした。", "", "[buf:0]の きずが かいふくした！", "[name]は ねむってしまった！",
    "しかし [name]は ねむらなかった！", "[name]の じゅもんが ふうじこめられた！", "しかし じゅもんは きかなかった！",
    "[buf:0]は ほのおを はいた！", "[buf:0]は はげしい ほのおを はいた！", "[buf:0]は どくの いきを はいた！",
    "しかし MPが たりない！", "しかし じゅもんは ふうじこめられている！", "[buf:0]は ねむっている。",
    "[buf:0]は めを さました！", "[buf:0]を やっつけた！", "[buf:0]を たおした！",
    "[buf:1]ポイントの けいけんちを かくとく！", "[buf:1]ゴールドを てにいれた！", "レベルが [buf:1]に あがった！",
    "ちからが [buf:1]ポイント あがった！", "すばやさが [buf:1]ポイント あがった！", "さいだいHPが [buf:1]ポイント あがった！",
    "さいだいMPが [buf:1]ポイント あがった！", "うんのよさが [buf:1]ポイント あがった！", "[buf:1]の じゅもんを おぼえた！",
    "[name]は すでで なげつけた！", "[name]は [buf:1]を なげつけた！"]]
# The title menu's messages share block 0 of the dialog table with the battle's (Open reads 0, 2, 4, 5, 7);
# those the battle also shows keep the battle's line.
BATTLE[2] = say("その なまえは つかえません。")
DIALOG = [
    BATTLE,
    # block 1: the title menu's rows, by command (Open.layoutTable)
    ["ぼうけんのしょ", "ぼうけんのしょを うつす", "ぼうけんのしょを つくる", "", "ぼうけんのしょを けす",
     "ライセンス", "ぼうけんのしょを いどう"],
    # block 2: the three logs
    ["ぼうけんのしょ１", "ぼうけんのしょ２", "ぼうけんのしょ３"],
]
MENU = [  # pickups, boxes, payouts (GameData.runEvent, openChest)
    [say("しかし なにも みつからなかった。"), say("[buf:0]を てにいれた！"), say("もちものが いっぱいだ。")],
    [say("たからばこは からっぽだった。"), say("たからばこは もう あけてある。"), say("[buf:0]ゴールドを てにいれた！"),
     say("[buf:0]を てにいれた！"), say("もちものが いっぱいだ。"), say("[buf:0]を てにいれた！"), say("もちものが いっぱいだ。")],
    [say("なにも なかった。"), say("[buf:0]ゴールドを てにいれた！"), say("[buf:0]を てにいれた！"), say("もちものが いっぱいだ。")],
    [say("なにも なかった。"), say("[buf:0]ゴールドを てにいれた！"), say("[buf:0]を てにいれた！"), say("もちものが いっぱいだ。")],
]
NAMES = [  # the command menu's messages (getMessage, getExpFormat)
    [say("さくせんを えらんでください。"), say("ここで ぼうけんを ちゅうだんしますか？"), say("ちゅうだんしました。"),
     say("ぼうけんを つづけます。"), say("タイトルに もどりますか？"), say("きろくしました。"), say("おつかれさまでした。"),
     say("またの おこしを。")],
    [], [], [], [],
    [say("つぎの レベルまで [buf:0]ポイント"), say("これいじょう レベルは あがらない。")],
]
SHOP = [[say("いらっしゃいませ。")] * 12 for _ in range(8)]
COMMON = [[say("……。")] * 4 for _ in range(6)] + [[say("")]]  # block 6 entry 0: the title's first message
# block 1 entry 0: the king's words after a death (the death script); [hpmax] [mpmax] restore the hero
COMMON[1][0] = say("おう「おお [name]よ！ しんでしまうとは なにごとだ！[hpmax][mpmax]")
TALK = [[say("へいし「ようこそ ラダトームのしろへ。」")]] * 5
# block 1 of maps 2 and 3: the king's words before the ending, with its music (Ending follows it)
TALK[1] = [say("おう「[name]よ！ よくぞ やってくれた！[bgm:25]")]
GROUPS = [TALK if m in (2, 3) else [[say("……。")]] for m in range(35)]
ITEM_NAMES = ["たいまつ", "こんぼう", "どうのつるぎ", "てつのおの", "はがねのつるぎ", "ほのおのつるぎ", "ひかりのつるぎ",
              "ロトのつるぎ", "ぬののふく", "かわのふく", "くさりかたびら", "てつのよろい", "はがねのよろい", "まほうのよろい",
              "ロトのよろい", "かわのたて", "てつのたて", "みかがみのたて", "やくそう", "キメラのつばさ", "りゅうのうろこ",
              "せいすい", "まほうのかぎ", "ようせいのふえ", "", "", "ぎんのたてごと", "にじのしずく", "たいようのいし",
              "あまぐものつえ", "おうじょのあい", "しのくびかざり", "ロトのしるし", "ようせいのフルート", "せんしのゆびわ",
              "ガライのたてごと", "いのりのゆびわ", "どくがのこな", "ぶきみなぼう", "ふしぎなぼうし"]
SPELLS = ["ホイミ", "ギラ", "ラリホー", "レミーラ", "マホトーン", "リレミト", "ルーラ", "トヘロス", "ベホイミ", "ベギラマ"]
MONSTERS = ["モンスター%d" % i for i in range(1, 41)]


def string_bin():
    data = array(["", "はい", "いいえ"])
    data += bytes([len(GROUPS)]) + b"".join(table(g) for g in GROUPS)
    data += table(MENU) + table(DIALOG) + table(NAMES) + table(SHOP) + table(COMMON)
    data += array([say("[buf:0]を つかった。")] * 48)                            # item messages
    data += array([say(t) for t in [                                           # spell messages (Battle, Command)
        "[name]は [buf:1]の じゅもんを となえた！", "", "[name]の きずが かいふくした！", "",
        "[buf:0]に [buf:2]ポイントの ダメージを あたえた！", "[buf:0]を ねむらせた！", "[buf:0]の じゅもんを ふうじこめた！",
        "じゅもんを おぼえていない。", "MPが たりない！", "しかし じゅもんは きかなかった！", "", "[name]の HPが ぜんかいした！"]])
    data += bytes([len(ITEM_NAMES)]) + b"".join(
        b"\0" + text(n) + text(n) + text(n + "。") + text("") + text("") for n in ITEM_NAMES)
    data += bytes([len(SPELLS)]) + b"".join(b"\0" + text(n) + text(n + "。") + text("") + text("") for n in SPELLS)
    data += bytes([len(MONSTERS)]) + b"".join(text(n) for n in MONSTERS)
    # the ending's pages (Ending: the first character picks the colour, 1 blue; the closing lines end at null)
    data += table([["1スタッフ", "0ぼうけんの おわり", "0プログラム    スタッフ", "0グラフィック  スタッフ", None]] * 4)
    data += array([""])
    data += table([["1キャスト", "0ゆうしゃ", "0おうさま", "0おひめさま"]] * 4)
    return data


# ---- event.bin ------------------------------------------------------------------------------
EXIT = [32767]
# Event's opcodes: 1 wait for a key, 3 text (block * 256 + entry) in a new window, 6 close the text,
# 7 wait while shown, 24 change map (map, x, y, facing), 32767 end
DEATH = [24, 2, 176, 192, 3, 7, 3, 0x100, 1, 6, 32767]  # back to the throne room, the king speaks
SYSTEM = {(1, 0): DEATH, (1, 1): DEATH}  # (block, entry): block 1 entry 0 on the field, 1 in battle
# 10/11 set/clear a flag, 12 jump to an entry when a flag is set, 26 rewrite a cell (x, y, tile + 256 * move),
# 25 wait (frames * 30)
# 92 the ending
KING = [[12, 7, 2, 3, 0, 1, 6, 10, 5, 12, 5, 1, 32767],  # map 2's king (script 1): flag 7 ends the game; his words, flag 5
        [24, 12, 368, 272, 0, 26, 23, 19, WALL + 256, 32767],  # to map 12, a wall below the hero
        [3, 0x100, 1, 6, 92, 32767]]
MAPS = {2: {(1, e): KING[e] for e in range(3)}}


def entries(codes):
    return struct.pack("<H", len(codes)) + b"".join(struct.pack("<H", len(c)) + struct.pack("<%dh" % len(c), *c)
                                                    for c in codes)


def chunk(blocks, per_block, scripts={}):
    return struct.pack("<H", blocks) + b"".join(
        entries([scripts.get((b, e), EXIT) for e in range(per_block)]) for b in range(blocks))


def event_bin():
    # system scripts: blocks 0 and 1, two entries each; per map: block 0 (entry on arrival) and one
    # block a scripted character (ids 1 and 2); scripts not listed only end
    return chunk(2, 2, SYSTEM) + struct.pack("<H", 35) + b"".join(chunk(3, 3, MAPS.get(m, {})) for m in range(35))


# ---- nameJa.bin -----------------------------------------------------------------------------
KANA = ("あぁ##|いぃ##|うぅ##|えぇ##|おぉ##|か#が#|き#ぎ#|く#ぐ#|け#げ#|こ#ご#|さ#ざ#|し#じ#|す#ず#|せ#ぜ#|そ#ぞ#|"
        "た#だ#|ち#ぢ#|つっづ#|て#で#|と#ど#|な###|に###|ぬ###|ね###|の###|は#ばぱ|ひ#びぴ|ふ#ぶぷ|へ#べぺ|ほ#ぼぽ|"
        "ま###|み###|む###|め###|も###|やゃ##|ゆゅ##|よょ##|ら###|り###|る###|れ###|ろ###|わ###|を###|ん###")
ALPHA = "|".join(c + c.lower() + "##" for c in "ABCDEFGHIJKLMNOPQRSTUVWXYZ")


def name_bin():
    rows = [("かな", KANA), ("ABC", ALPHA)]
    data = struct.pack(">H", len(rows)) + b"".join(t.encode() + b"\0" for t, _ in rows)
    for _, keys in rows:
        data += struct.pack(">H", 1) + keys.encode() + b"\0"
    return data


# ---- m11.map --------------------------------------------------------------------------------


def room(right, swamps=()):
    """A 32 x 32 map: floor from column 8 to right and row 8 to 24 inside walls."""
    w, h = 32, 32
    cells = bytearray()
    for y in range(h):
        for x in range(w):
            inside = 8 <= x <= right and 8 <= y <= 24
            swamp = (x, y) in swamps  # attribute 12: a damage floor (GameMain.updateStepEffects)
            cells += bytes([FLOOR if inside else WALL, 0, 12 if swamp else 0, 0 if inside else 1])
    return struct.pack("BBBBBBBB", w, 0, 0, 0, h, 0, 0, 0) + bytes(248) + bytes(cells)


def archive(entries):
    data = struct.pack(">H", len(entries))
    for name, _ in entries:
        data += struct.pack(">H", len(name.encode())) + name.encode()
    data += struct.pack(">H", len(entries))
    data += b"".join(struct.pack(">I", len(body)) for _, body in entries)
    data += b"".join(body for _, body in entries)
    key = struct.pack("<I", KEY)
    return bytes(b ^ key[i % 4] for i, b in enumerate(data))


if __name__ == "__main__":
    entries = sorted(IMAGES.items()) + [("string.bin", string_bin()), ("event.bin", event_bin()),
                                        ("nameJa.bin", name_bin()), ("m11.map", room(18, [(9, 12)])),
                                        ("m70.map", room(28))]
    os.makedirs("src/main/res/raw", exist_ok=True)
    with open("src/main/res/raw/retro1_res.dat", "wb") as f:
        f.write(archive(entries))
    os.makedirs("src/main/assets", exist_ok=True)
    for name, body in ASSETS.items():
        with open("src/main/assets/" + name, "wb") as f:
            f.write(body)
