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
              the height at byte 4, then 4 bytes a cell: tile, second tile, attribute, move (1 blocks)
  m10.map     the castle town (map 1), wm.map the field (map 0), D20.map a dark cave (map 19), in the
              same form
  m70.map     map 12, the throne room's shape to column 28, where the fixed battle waits at cell (23, 18)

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


def tell(s):  # a notice that stays until a tap, as the code's own ("...[csr][key][end]")
    return s + "[csr][key][end]"


BATTLE = [say("[buf:1]が あらわれた！")] * 47
# The title menu's messages: block 0 of the common table (Open reads them through GameData.getItemString).
# The delete question (3) waits for yes or no (Open stepState 600 reads choiceResults[0], 0 for yes).
LOG = [say(t) for t in ["ぼうけんのしょが きえてしまいました。", "……。", "その なまえは つかえません。",
                        "[buf:0]を けしますか？[yesno:0]", "[buf:0]を けしました。", "ぼうけんのしょを うつしました。", "……。",
                        "ぼうけんのしょを いどうしました。"]]
DIALOG = [
    BATTLE,
    # block 1: the title menu's rows, by command (Open.layoutTable)
    ["ぼうけんのしょ", "ぼうけんのしょを うつす", "ぼうけんのしょを つくる", "", "ぼうけんのしょを けす",
     "ライセンス", "ぼうけんのしょを いどう"],
    # block 2: the three logs
    ["ぼうけんのしょ１", "ぼうけんのしょ２", "ぼうけんのしょ３"],
]
MENU = [  # pickups, boxes, payouts (GameData.runEvent, openChest); each waits for a tap, as the code's own notices do
    [tell("しかし なにも みつからなかった。"), tell("[buf:0]を てにいれた！"), tell("もちものが いっぱいだ。")],
    [tell("たからばこは からっぽだった。"), tell("たからばこは もう あけてある。"), tell("[buf:0]ゴールドを てにいれた！"),
     tell("[buf:0]を てにいれた！"), tell("もちものが いっぱいだ。"), tell("[buf:0]を てにいれた！"), tell("もちものが いっぱいだ。")],
    [tell("なにも なかった。"), tell("[buf:0]ゴールドを てにいれた！"), tell("[buf:0]を てにいれた！"), tell("もちものが いっぱいだ。")],
    [tell("なにも なかった。"), tell("[buf:0]ゴールドを てにいれた！"), tell("[buf:0]を てにいれた！"), tell("もちものが いっぱいだ。")],
]
NAMES = [  # the command menu's messages (getMessage, getExpFormat)
    [say("さくせんを えらんでください。"), say("ここで ぼうけんを ちゅうだんしますか？[yesno:0]"), say("ちゅうだんしました。"),
     say("ぼうけんを つづけます。"), say("タイトルに もどりますか？[yesno:0]"), say("きろくしました。"),
     say("このまま ぼうけんを つづけますか？[yesno:0]"), say("またの おこしを。")],
    [], [], [], [],
    [say("つぎの レベルまで [buf:0]ポイント"), say("これいじょう レベルは あがらない。")],
]
SHOP = [[say("いらっしゃいませ。")] * 20 for _ in range(8)]
SHOP[0][:12] = [say("ぶきと ぼうぐの みせに ようこそ。"), tell("また どうぞ。"), say(""), say("なにを おかいに なりますか？"),
                say("[buf:1]は [buf:2]ゴールドですが よろしいですか？[yesno:0]"), say("おかねが たりないようです。"),
                say("もちものが いっぱいです。"), say("いま そうびして いきますか？[yesno:0]"), say("そうびしました。"),
                say("まいど ありがとうございます。"), say("なにを うって くれるのかね？"), say("うる ものが ないようだね。")]
SHOP[0][17] = say("ほかに ごようは？")  # the weapon shop (Shop mode 0x0000)
SHOP[5][:6] = [say("ひとばん [buf:1]ゴールドです。[yesno:0]"), say("ごゆっくり おやすみください。"), tell("おかねが たりないようです。"),
               tell("[hpmax][mpmax]おはようございます。"), tell("[hpmax][mpmax]おはようございます。"), tell("またの おこしを。")]  # the inn; its last words wait for a tap
SHOP[7][:7] = [say("つぎの レベルまで あと [buf:0]ポイントじゃ。"), say("もう レベルは あがらぬ。"),
               say("ぼうけんのしょに きろくするか？[yesno:0]"), say("どの ぼうけんのしょに きろくする？"),
               say("[buf:0] レベル[buf:1]の しょに うわがきするか？[yesno:0]"), say("そうか。"),
               say("まだ たびを つづけるか？[yesno:0]")]  # the save counter
SHOP[7][10] = say("ぼうけんのしょに きろくした。")
SHOP[7][8] = tell("では また あおう。")  # the save counter's goodbye
# d1field: selling (weapon shop lines 10-16), the bank (block 2, lines 0-29), the single-item counters
# (blocks 3 and 4: offer, no, short, bag full, bought and again?, six held) and the item swap (block 6)
SHOP[0][12:17] = [say("それは かいとれません。"), say("[buf:1]なら [buf:2]ゴールドで かいとろう。[yesno:0]"),
                  say("まいど ありがとうございます。"), say("そうかい。"), say("そうびしている ものは かいとれません。")]
SHOP[2] = [say("ぎんこうに ようこそ。"), tell("また どうぞ。"), say("ほかに ごようは？"), say("なにを あずけますか？"),
           say("なにも あずかって いません。"), say("なにを ひきだしますか？"), say("いくら あずけますか？"),
           say("これいじょう あずかれません。"), say("[buf:1]ゴールド あずかりました。"), say("おかねが たりないようです。"),
           say("あずける ものが ないようです。"), say(""), say("どれを あずけますか？"),
           say("これいじょう あずかれません。"), say("[buf:1]ですね。"), say("たしかに あずかりました。"),
           say("そうびしている ものは あずかれません。"), say("はずしてから どうぞ。"),
           say("ほかにも あずけますか？[yesno:0]"), say("[buf:1]ゴールド あずかっています。 いくら ひきだしますか？"),
           say("ゴールドは あずかって いません。"), say("そんなに あずかって いません。"), say("もちきれません。"),
           say("[buf:1]ゴールド おかえしします。"), say("どうぐは あずかって いません。"), say("どれを ひきだしますか？"),
           say("もちものが いっぱいです。"), say("どうぞ。"), say("ほかにも ひきだしますか？[yesno:0]"), say("やめました。")]
for k in (3, 4):
    SHOP[k][:6] = [say("ひとつ [buf:1]ゴールドです。かいますか？[yesno:0]"), tell("また どうぞ。"), say("おかねが たりないようです。"),
                   tell("もちものが いっぱいです。"), say("ほかにも かいますか？[yesno:0]"), tell("もう もてません。")]
SHOP[6][:9] = [say("[buf:0]を さしあげましょう。"), say("もちものと とりかえますか？[yesno:0]"), say("どれと とりかえますか？"),
               say("[buf:1]を てばなしますか？[yesno:0]"), say("[buf:1]は てばなせません。"),
               tell("[buf:1]と [buf:0]を とりかえた。"), tell("そうですか。"), tell("もう もてません。"),
               tell("そうびしている ものは てばなせません。")]
COMMON = [LOG] + [[say("……。")] * 4 for _ in range(5)] + [[say("")]]  # block 6 entry 0: the title's first message
# d1field: the guide's four topics (Command's たびのこころえ reads block 2 of this table through
# GameData.getItemString; the title menu's log names stay in the dialog table's block 2)
COMMON[2] = [say("たたかいでは こうげき じゅもん どうぐ にげるを えらびます。"),
             say("がめんを なぞると その むきに あるきます。たたくと はなしたり しらべたり します。"),
             say("ぼうけんを おえるときは おうさまに きろくして もらいましょう。"),
             say("レベルが あがると ちからや すばやさが ふえます。")]
TALK = [[say("へいし「ようこそ おしろへ。」")]] * 5
# the throne room's people by talk entry (GameData.puppets2/3): 2 talks over two pages, 3 keeps an
# inn, 4 the save counter (Shop modes 0x5000 and 0x7000)
TALK[2] = [say("へいし「ようこそ おしろへ。[key][page]おうさまが おまちです。」[key]")]
TALK[3] = [say("[shop:%d]" % 0x5000)]
TALK[4] = [say("[shop:%d]" % 0x7000)]
GROUPS = [TALK if m in (2, 3) else [[say("……。")]] * 32 for m in range(35)]  # a talk entry a person
GROUPS[1] = GROUPS[1][:7] + [[say("[shop:0]")]] + GROUPS[1][8:]  # the town's shopkeeper over the counter
# the town's priest (entry 10, at 3,9) runs the message-code services: pay 20 gold or go to line 1, restore HP
# and MP, lift a curse, and with the key (item 22) go on to line 2
GROUPS[1][10] = [say("[subgold:20:1][hpmax][mpmax][remove_noroi]20ゴールドで つかれを いやしました。[csr][key][check_item:22][jpnz:2]"),
                 tell("おかねが たりないようです。"), tell("カギを おもちですね。")]  # each line waits for a tap
# d1field: town people who keep the bank (entry 0, at 16,7), a single-item counter (entry 1, at 16,9: item
# 22 at the town's price) and an item swap (entry 21, at 5,16: item 2 offered)
GROUPS[1][0] = [say("[shop:%d]" % 0x2000)]
GROUPS[1][1] = [say("[shop:%d]" % 0x3000)]
GROUPS[1][21] = [say("[shop:%d]" % (0x6000 | 2))]
ITEM_NAMES = ["" if n in (25, 26) else "どうぐ%d" % n for n in range(1, 41)]  # item n, placeholder names
SPELLS = ["じゅもん%d" % n for n in range(1, 11)]  # placeholder names
ITEM_MESSAGES = [say("[buf:1]を つかった。")] * 48   # by index, as Command, GameMain and Battle show them
ITEM_MESSAGES[8] = say("どうぐを なにも もっていない。")
ITEM_MESSAGES[9] = say("[buf:1]を すてますか？[yesno:0]")
ITEM_MESSAGES[10] = say("[buf:1]を すてることは できない！")
ITEM_MESSAGES[13] = say("キズが かいふくした！")
ITEM_MESSAGES[45] = say("キズが すっかり かいふくした！")
ITEM_MESSAGES[11] = say("[buf:1]を すてた。")
ITEM_MESSAGES[12] = say("[buf:1]は はずせない！")
ITEM_MESSAGES[19] = tell("せいすいの ききめが きれた。")  # the ward's and the repel's ends wait for a tap
ITEM_MESSAGES[43] = say("すでに そうびしている。")
ITEM_MESSAGES[44] = tell("トヘロスの ききめが きれた。")
SPELL_MESSAGES = [say("[name]は [buf:1]を となえた！")] * 12  # by index, as Command and Battle show them
SPELL_MESSAGES[1] = say("しかし ここでは つかえない！")
SPELL_MESSAGES[2] = say("キズが かいふくした！")
SPELL_MESSAGES[7] = say("じゅもんを おぼえていない。")
SPELL_MESSAGES[8] = say("ＭＰが たりない！")
SPELL_MESSAGES[11] = say("キズが すっかり かいふくした！")
MONSTERS = ["モンスター%d" % i for i in range(1, 41)]

# ---- d1story (#8): the battle's lines, the death script, a story script, map 12, the ending ---------
# block 0 of the dialog table: the battle's lines (Battle: buf 0 the monster, 1 a name or number, 2 damage)
BATTLE += [BATTLE[1]] * 2
for i, t in enumerate([
        "[buf:0]が あらわれた！", "[buf:0]は まだ こちらに きづいていない！", "[buf:0]は いきなり おそいかかってきた！",
        "[buf:0]は にげだした！", "[name]は にげだした！", "しかし まわりこまれてしまった！", "[name]は しんでしまった！",
        "[name]の こうげき！",
        "[buf:0]に [buf:2]ポイントの ダメージを あたえた！", "ミス！ ダメージを あたえられない！",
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
        "[name]は すでで なげつけた！", "[name]は [buf:1]を なげつけた！"]):
    if t:
        BATTLE[i] = say(t)
# common block 1 entry 0: the king's words after a death (the death script); [hpmax] [mpmax] restore the hero
COMMON[1][0] = say("おう「おお [name]よ！ しんでしまうとは なにごとだ！[hpmax][mpmax]")
# map 12's texts (block 0), which the throne room's story script shows (opcode 4): a voice, and the king's last
# words with the ending's music (Ending follows its clock)
GROUPS[12] = [[say("なぞの こえ「たてごとの ねが ひびく……。」"), say("おう「よくぞ やってくれた！」[bgm:25]")]] + GROUPS[12][1:]
# the ending's pages (Ending: the first character picks the colour, 1 blue; the closing lines end at null)
# and its images, read from the archive too
ENDING = [["1スタッフ", "0ぼうけんの おわり", "0プログラム    スタッフ", "0グラフィック  スタッフ", None]] * 4
CAST = [["1キャスト", "0ゆうしゃ", "0おうさま", "0おひめさま"]] * 4
for name in ["DQ1_dragon.png", "DQ1_rogo.png", "DQ1_kira.png", "DQ1_sub_jp.png", "DQ1_R.png"]:
    IMAGES[name] = ASSETS[name]
# event scripts by (map, block), None the system's, each a list of entries. Opcodes: 1 wait for a key,
# 3 text (block * 256 + entry) in a new window, 4 the same from a group's texts, 6 close the text,
# 7 wait while shown, 10 set a flag, 12 jump to an entry when a flag is set, 24 change map (map, x, y,
# facing), 26 rewrite a cell (x, y, tile + 256 * move), 30 wait for moves, 42 move a person down (index,
# pixels), 61 jump to an entry when an item is not held, 64 a battle (monster), 92 the ending, 32767 end
DEATH = [24, 2, 176, 192, 3, 7, 3, 0x100, 1, 6, 32767]  # back to the throne room, the king speaks
ENTRIES = {(None, 1): [DEATH, DEATH],  # block 1 entry 0 on the field, 1 in battle
           # the throne room's map script (block 0 entry 0: run as the map loads and when item 27, the harp, is
           # used there): without the harp nothing; with flag 7 the ending (entry 2); else a voice, the soldier
           # at 11,19 walks four cells up, flag 5 and a jump to entry 3: a battle, a warp to map 12 and a wall
           # below the hero there
           (2, 0): [[61, 27, 1, 12, 7, 2, 4, 12, 0, 1, 6, 42, 2, -64, 30, 10, 5, 12, 5, 3, 32767], [32767],
                    [4, 12, 1, 1, 6, 92, 32767], [64, 0, 24, 12, 368, 272, 0, 26, 23, 19, WALL + 256, 32767]]}
DAMAGE_FLOORS = [(9, 12)]  # the throne room's, two cells left of the start (attribute 12)
# d1story (user's way): the town's people at 10,3 and 9,3 (entries 11, 12) offer the harp, item 27, for a carried
# item (Shop mode 0x6000); once flag 5 is set the king's script (block 1) goes to its entry 1: his words, flag 7, the save
# counter, so that the harp played again ends the game
GROUPS[1][11] = GROUPS[1][12] = [say("[shop:%d]" % (0x6000 | 27))]
GROUPS[12][0] = GROUPS[12][0] + [say("おう「まものを しりぞけたか。 いまいちど たてごとを かなでるのじゃ。」")]
ENTRIES[2, 1] = [[12, 5, 1, 20, 0x7000, 32767], [4, 12, 2, 1, 6, 10, 7, 20, 0x7000, 32767]]
# the scripts' texts wait for a tap ([key]: a script waits only while its text shows), and the harp's battle
# ends the script's update (opcode 0) so that the warp to map 12 follows the battle
GROUPS[12][0] = [t.replace("[end]", "[key][end]") for t in GROUPS[12][0]]
COMMON[1][0] = COMMON[1][0].replace("[end]", "[key][end]")
ENTRIES[2, 0][3] = [64, 0, 0] + ENTRIES[2, 0][3][2:]

# ---- s4g1menu (#7, a user's way to the torch and the holy water): the town's people at 22,14 (entry 15) keep
# an item shop (Shop mode 0x1000, its row 0: items 18, 19, 20) and at 28,16 (entry 17) the holy-water counter
# (mode 0x4000); the item shop's texts, by Shop.updateShop's index as the weapon shop's
GROUPS[1][15] = [say("[shop:%d]" % 0x1000)]
GROUPS[1][17] = [say("[shop:%d]" % 0x4000)]
SHOP[1][:18] = [say("どうぐやに ようこそ。")] + SHOP[0][1:7] + [say("それいじょう もてません。")] + SHOP[0][8:18]

# ---- s5g1log (#8): the save counter's way to the title (Shop steps 310/320: after "まだ たびを つづけるか？" no, a
# question whose yes goes to the title and whose no back to the log list; step 800: its words before the title)
SHOP[7][7] = say("では きろくせずに おわりにするか？[yesno:0]")
SHOP[7][9] = tell("ゆっくり やすむが よい。")


def string_bin():
    data = array(["", "はい", "いいえ"])
    data += bytes([len(GROUPS)]) + b"".join(table(g) for g in GROUPS)
    data += table(MENU) + table(DIALOG) + table(NAMES) + table(SHOP) + table(COMMON)
    data += array(ITEM_MESSAGES)
    data += array(SPELL_MESSAGES)
    data += bytes([len(ITEM_NAMES)]) + b"".join(
        b"\0" + text(n) + text(n) + text(n + "。") + text("") + text("") for n in ITEM_NAMES)
    data += bytes([len(SPELLS)]) + b"".join(b"\0" + text(n) + text(n + "。") + text("") + text("") for n in SPELLS)
    data += bytes([len(MONSTERS)]) + b"".join(text(n) for n in MONSTERS)
    data += table(ENDING)                                                      # closing lines
    data += array([""])
    data += table(CAST)                                                        # cast lines
    return data


# ---- event.bin ------------------------------------------------------------------------------
EXIT = [32767]


# scripts that do more than end, by (map, block): the throne room's king (block 1) opens the save
# counter (opcode 20, shop mode 0x7000)
SCRIPTS = {(2, 1): [20, 0x7000] + EXIT}


def entries(n, script=EXIT):
    return struct.pack("<H", n) + b"".join(struct.pack("<H", len(script)) + struct.pack("<%dh" % len(script), *script)
                                           for _ in range(n))


def chunk(blocks, per_block, map_id=None):
    return struct.pack("<H", blocks) + b"".join(entries(per_block, SCRIPTS.get((map_id, b), EXIT)) if (map_id, b) not in
                                                ENTRIES else struct.pack("<H", len(ENTRIES[map_id, b])) + b"".join(
        struct.pack("<H", len(c)) + struct.pack("<%dh" % len(c), *c) for c in ENTRIES[map_id, b]) for b in range(blocks))


def event_bin():
    # system scripts: blocks 0 and 1, two entries each; per map: block 0 (entry on arrival) and one
    # block a scripted character (ids 1 and 2), each script only ending unless SCRIPTS gives it more
    return chunk(2, 2) + struct.pack("<H", 35) + b"".join(chunk(3, 1, m) for m in range(35))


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


def walled(w, h, inside):
    """A w x h map: floor where inside(x, y), blocking wall elsewhere."""
    cells = bytearray()
    for y in range(h):
        for x in range(w):
            cells += bytes([FLOOR, 0, 0, 0] if inside(x, y) else [WALL, 0, 0, 1])
    return struct.pack("BBBBBBBB", w, 0, 0, 0, h, 0, 0, 0) + bytes(248) + bytes(cells)


def throne_room():
    return damage_floors(walled(32, 32, lambda x, y: 8 <= x <= 18 and 8 <= y <= 24), DAMAGE_FLOORS)


def damage_floors(data, cells):
    """d1story: attribute 12 at each cell, a damage floor off the field (GameMain.updateStepEffects)."""
    return terrain(data, cells, 12)


def town():
    # the castle town (map 1): floor with a ring of exit cells (third byte 1: a door cell, which
    # GameData.links1's (-1, -1) warp takes to the field); its chests, doors, event cells and people
    # stand in GameData's tables
    w, h = 40, 40
    cells = bytearray()
    for y in range(h):
        for x in range(w):
            cells += bytes([FLOOR, 0, 1 if x in (0, w - 1) or y in (0, h - 1) else 0, 0])
    return struct.pack("BBBBBBBB", w, 0, 0, 0, h, 0, 0, 0) + bytes(248) + bytes(cells)


def field():
    # the field (map 0): open ground round the town's gate at (47, 48), a band of swamp (third byte 5,
    # GameMain.updateStepEffects) across rows 51 to 53
    w, h = 96, 96
    return struct.pack("BBBBBBBB", w, 0, 0, 0, h, 0, 0, 0) + bytes(248) + b"".join(
        bytes([FLOOR, 0, 5 if 51 <= y <= 53 else 0, 0]) * w for y in range(h))


def cave():
    # d1field: the cave under the field's link at (33, 61) (map 19, D20, a dark map): floor round its
    # arrival at (20, 15) inside a ring of wall, clear of its links to map 20 at (7, 5), (7, 34), (39, 40)
    # (s4g1grind: to row 33, so that its box 15 at 20,32, GameData.boxes19's gold, is reachable)
    return walled(32, 36, lambda x, y: 10 <= x <= 30 and 10 <= y <= 33)


# ---- s4g1grind (#7): a grass zone north of the town's gate (cells 36..60, 36..45, terrain attribute 1; the
# field's other ground is terrain 0, where GameMain.rollEncounter rolls no battle)
GRASS = [(x, y) for x in range(36, 61) for y in range(36, 46)]


# ---- s6grind (#7, #8): woods (terrain attribute 3, its rate 12 in GameData.terrainRates) in the field's zones that
# GameData.fieldZones gives beyond the grass, so that a hero meets stronger monsters as he grows, as far as the repel's
# level 15 (GameData.jumonTable): west of the grass zone 4 (level 5), east of the gate below the swamp zone 6 (level 9),
# and south of it zone 7 (level 12); none lies on a link of the first commit's GameData.links0
WOODS = ([(x, y) for x in range(5, 19) for y in range(36, 46)] + [(x, y) for x in range(64, 94) for y in range(55, 64)]
         + [(x, y) for x in range(79, 94) for y in range(64, 79)])


def cell_at(data, x, y):
    """Where cell (x, y)'s four bytes start in a map file: its 256-byte header, then the rows of data[0] cells."""
    return 256 + (y * data[0] + x) * 4


def terrain(data, cells, value):
    """The third byte, the cell's attribute, at each cell."""
    data = bytearray(data)
    for x, y in cells:
        data[cell_at(data, x, y) + 2] = value
    return bytes(data)


def set_cells(data, cells, cell):
    """The four bytes of cell at each cell."""
    data = bytearray(data)
    for x, y in cells:
        data[cell_at(data, x, y):cell_at(data, x, y) + 4] = bytes(cell)
    return bytes(data)


# ---- s5g1field (#7): the field's cells under the first commit's links to maps this archive lacks (5, 7, 13, 17, 26;
# Map.setMapAssets threw on the step there, in the grass too) and its outer ring (a step past it threw) are wall;
# map 12's arrival from the field's link at (28, 93), cell (6, 13), was wall: a way joins it to the floor, with a
# door cell at (5, 13) that links12's (-1, -1) warp takes back to the field
NO_MAP_LINKS = [(x, 45) for x in (51, 52, 53)] + [(x, 6) for x in (5, 6, 7)] + [(85, 5), (86, 5), (32, 16), (33, 16)] + [
    (x, 51) for x in (53, 54, 55)]


def walls(data, cells):
    return set_cells(data, cells, [WALL, 0, 0, 1])


def field_walls(data):
    return walls(data, NO_MAP_LINKS + [(x, y) for x in range(96) for y in range(96) if x in (0, 95) or y in (0, 95)])


def map12_way(data):
    return set_cells(set_cells(data, [(6, 13), (7, 13)], [FLOOR, 0, 0, 0]), [(5, 13)], [FLOOR, 0, 1, 0])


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
                                        ("nameJa.bin", name_bin()), ("m11.map", throne_room()),
                                        ("m10.map", town()), ("wm.map", field_walls(terrain(terrain(field(), GRASS, 1), WOODS, 3))), ("D20.map", cave()),
                                        ("m70.map", map12_way(walled(32, 32, lambda x, y: 8 <= x <= 28 and 8 <= y <= 24)))]  # d1story: map 12
    os.makedirs("src/main/res/raw", exist_ok=True)
    with open("src/main/res/raw/retro1_res.dat", "wb") as f:
        f.write(archive(entries))
    os.makedirs("src/main/assets", exist_ok=True)
    for name, body in ASSETS.items():
        with open("src/main/assets/" + name, "wb") as f:
            f.write(body)
