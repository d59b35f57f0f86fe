#!/usr/bin/env python3
"""Makes game 2's two data archives from plain placeholders:
  src/main/res/raw/dq2_res.dat            the APK's archive: logo, staff cards and title images
  stubs/server/data/sqmk/res/dq2a/dq2_002_000.dat   the downloaded archive (resource group dq2a of
      the stand-in content server, which appends the CRC32 and the transport encoding when it
      serves it): the UI, pad, field and character images, the world map, the name-entry keys
      (nameJa.bin), the battle's frame, background, monster and effect and a few short sounds.
Both are archives as dq2_gp.SLResData reads them, all big-endian: u16 name count, per name u16
length + UTF-8 bytes, u16 entry count, per entry u32 length, then the entries. The byte at file
position p is XORed with byte (p % 4) of the little-endian key Dq2.java passes (358840390) and
with (p / 4) & 0xff; stubs/native/dq2_SLLib.c (SLBinary._decode4) undoes it.
Every image is one solid shape in its own colour. The world map (wm_normal.map) is 256 x 256
cells of 4 bytes after a 256-byte header (byte 0 width, byte 4 height): tile id, layer, height
and pass type. Grass (tile 49, height 0) is walked on; the hill ridge (tile 1, height 0, a tile id
Map.canEnter does not list) and the sea (height 8) block.
Run from the repository root: python3 stubs/server/data/sqmk/res/dq2a.py"""
import struct
import zlib

KEY = 358840390


def png(w, h, rgba, shape="rect"):
    """A w x h PNG: a solid rectangle, or a solid ellipse on a transparent ground."""
    rows = b""
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            inside = True
            if shape == "ellipse":
                dx, dy = (x + 0.5 - w / 2) / (w / 2), (y + 0.5 - h / 2) / (h / 2)
                inside = dx * dx + dy * dy <= 1
            row += bytes(rgba) if inside else b"\0\0\0\0"
        rows += bytes(row)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


GRASS, HILL, SEA = 49, 1, 2  # the world map walks only on the tile ids Map.canEnter lists (49 is one)


def tiles():
    """The world tile sheet: 16 x 16 cells of 20 px; grass (green), hill (brown), sea (blue), others grey."""
    colours = {GRASS: (0x30, 0xA0, 0x30, 0xFF), HILL: (0x90, 0x60, 0x30, 0xFF), SEA: (0x20, 0x50, 0xC0, 0xFF)}
    rows = b""
    for y in range(320):
        row = bytearray([0])
        for x in range(320):
            row += bytes(colours.get((y // 20) * 16 + x // 20, (0x60, 0x60, 0x60, 0xFF)))
        rows += bytes(row)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 320, 320, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def world_map():
    """Grass everywhere, a hill ridge across row 120 north of the start point (cell 99.5, 123.5),
    the sea west of column 96."""
    data = bytearray(256)
    data[0] = 0  # width 256 (the world map is always 256 x 256)
    data[4] = 0
    for y in range(256):
        for x in range(256):
            tile, height = GRASS, 0
            if y == 120 and 96 <= x <= 104:
                tile, height = HILL, 0
            elif x <= 95:
                tile, height = SEA, 8
            data += bytes([tile, 0, height, 0])
    # d2battle: an encounter zone east of the start point, cells (104..140, 110..140): grass
    # whose byte 2 holds terrain code 1, the index into GameData.encounterRates that
    # GameMain.chooseEncounterSlot reads (code 0 gives no battle)
    for y in range(110, 141):
        for x in range(104, 141):
            data[256 + (y * 256 + x) * 4 + 2] = 1
    # d2field2: a swamp (byte 2 attribute 5, GameMain.gatherItems' field damage) across cells
    # (148..152, 168..170), south of the stairs cell (150, 160) that GameData puts there
    for y in range(168, 171):
        for x in range(148, 153):
            data[256 + (y * 256 + x) * 4 + 2] = 5
    # and a shore cell (tile 53, where Map.canEnter lets a ship land) at (96, 130), east of the sea
    data[256 + (130 * 256 + 96) * 4] = 53
    # d2user: a pond, cells (219..227, 159..165), whose north row holds the cell (221, 159) where the
    # ship is moored (Map.warpSettings[8]) once flag 6 is set, in a ring of shore cells (218..228,
    # 158..166), so that a step off the ship onto any side lands (a plain grass cell lets it sail on)
    for y in range(158, 167):
        for x in range(218, 229):
            inside = 159 <= y <= 165 and 219 <= x <= 227
            data[256 + (y * 256 + x) * 4:256 + (y * 256 + x) * 4 + 3] = bytes([SEA, 0, 8]) if inside else bytes([53, 0, 0])
    return bytes(data)


def room_map():
    """d2field2: map 1, a 16 x 16 room of grass."""
    data = bytearray(256)
    data[0] = data[4] = 16
    return bytes(data) + bytes([GRASS, 0, 0, 0]) * 256


def name_keys():
    """nameJa.bin: u16 tabs, the tab titles (NUL-ended), per tab u16 keys + keys (NUL-ended);
    a key lists its variants and ends with "|"."""
    tabs = [("かな", "あ い う え お か き く け こ さ し す せ そ た ち つ て と な に ぬ ね の".split()),
            ("カナ", "ア イ ウ エ オ カ キ ク ケ コ サ シ ス セ ソ タ チ ツ テ ト ナ ニ ヌ ネ ノ".split())]
    data = struct.pack(">H", len(tabs))
    for title, _ in tabs:
        data += title.encode() + b"\0"
    for _, keys in tabs:
        data += struct.pack(">H", len(keys))
        for k in keys:
            data += (k + "|").encode() + b"\0"
    return data


def wav(frames):
    """A short silent 44.1 kHz 16-bit mono WAV of frames / 30 s."""
    pcm = bytes(2940 * frames)
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 44100, 88200, 2, 16)
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


def archive(entries):
    data = struct.pack(">H", len(entries))
    for name, _ in entries:
        data += struct.pack(">H", len(name.encode())) + name.encode()
    data += struct.pack(">H", len(entries))
    data += b"".join(struct.pack(">I", len(body)) for _, body in entries)
    data += b"".join(body for _, body in entries)
    return bytes(b ^ ((KEY >> (8 * (p & 3))) & 0xFF) ^ ((p >> 2) & 0xFF) for p, b in enumerate(data))


RES = [  # APK: the boot logo, three staff cards, the title
    ("squeni_logo.png", png(200, 49, (0xB0, 0x10, 0x20, 0xFF))),
    ("ARATA.png", png(300, 180, (0x20, 0x60, 0xD0, 0xFF))),
    ("ODA.png", png(300, 180, (0x20, 0xA0, 0x40, 0xFF))),
    ("KAWANO.png", png(300, 180, (0x80, 0x30, 0xB0, 0xFF))),
    ("title_tate2.png", png(120, 160, (0xD0, 0xB0, 0x20, 0xFF))),
    ("title_1.png", png(200, 60, (0xE0, 0x70, 0x10, 0xFF))),
    ("subtitle1.png", png(180, 30, (0xF0, 0xF0, 0xF0, 0xFF))),
]

DATA = [  # downloaded: UI, pad, field, people, map, name keys, sounds
    ("window_frame.png", png(120, 24, (0x10, 0x10, 0x60, 0xFF))),
    ("window_frame2.png", png(120, 24, (0x40, 0x40, 0x40, 0xFF))),
    ("arrow_h.png", png(32, 16, (0xFF, 0xFF, 0xFF, 0xFF))),
    ("arrow_v.png", png(32, 16, (0xFF, 0xFF, 0xFF, 0xFF))),
    ("ctrl_left.png", png(16, 64, (0x90, 0x90, 0x90, 0xFF))),
    ("ctrl_right.png", png(32, 64, (0x90, 0x90, 0x90, 0xFF))),
    ("ctrl_icon.png", png(64, 64, (0xC0, 0xC0, 0x40, 0xFF))),
    ("ctrl_cursor.png", png(32, 16, (0xFF, 0x40, 0x40, 0xFF))),
    ("DQ2_mapicon.png", png(40, 40, (0x40, 0x80, 0xC0, 0xFF))),
    ("command_icon.png", png(40, 40, (0xC0, 0x40, 0x40, 0xFF))),
    ("DQ_pticon_1.png", png(64, 64, (0x40, 0xC0, 0xC0, 0xFF))),
    ("cancel_icon.png", png(64, 32, (0xF0, 0x80, 0x80, 0xFF))),
    ("arrow_icon.png", png(16, 16, (0xFF, 0xFF, 0x00, 0xFF))),
    ("icon_arrow.png", png(16, 16, (0xFF, 0xFF, 0xFF, 0xFF))),
    ("pad_bass.png", png(150, 150, (0x80, 0x80, 0x80, 0xA0), "ellipse")),
    ("padArrow.png", png(40, 80, (0xFF, 0xFF, 0xFF, 0xC0))),
    ("pad_base_center.png", png(60, 120, (0xC0, 0xC0, 0xC0, 0xC0), "ellipse")),
    ("door&box.png", png(40, 20, (0xA0, 0x50, 0x10, 0xFF))),
    ("excla_01.png", png(32, 18, (0xFF, 0xE0, 0x00, 0xFF))),
    ("hanabi.png", png(256, 128, (0xFF, 0x80, 0xFF, 0xFF), "ellipse")),
    ("font_k00.png", png(64, 64, (0xFF, 0xFF, 0xFF, 0xFF))),
    ("mark.png", png(32, 32, (0xFF, 0x00, 0x00, 0xFF))),
    ("wm_tile.png", tiles()),
    ("wm_overlay.png", png(320, 320, (0x00, 0x00, 0x00, 0x00))),
    ("wm_wall.png", png(320, 320, (0x50, 0x50, 0x50, 0xFF))),
    ("snow_wm.png", png(320, 320, (0xF0, 0xF0, 0xFF, 0xFF))),
    ("wm1_snow.png", png(320, 320, (0xF0, 0xF0, 0xFF, 0xFF))),
    ("wm_normal.map", world_map()),
    ("hero_walk.png", png(120, 30, (0x20, 0x40, 0xE0, 0xFF))),
    ("prince_walk.png", png(120, 30, (0x20, 0xC0, 0x60, 0xFF))),
    ("princess_walk.png", png(120, 30, (0xE0, 0x40, 0xA0, 0xFF))),
    ("ship.png", png(120, 30, (0x80, 0x50, 0x20, 0xFF))),
    ("hero_dead.png", png(60, 43, (0x80, 0x80, 0x80, 0xFF))),
    ("boat.png", png(120, 30, (0x60, 0x40, 0x20, 0xFF))),
    ("npc_00.png", png(120, 30, (0xE0, 0xE0, 0x20, 0xFF))),
    ("frame1_battle.png", png(120, 24, (0x10, 0x10, 0x60, 0xFF))),
    ("bg_field.png", png(64, 64, (0x30, 0x90, 0x30, 0xFF))),
    ("monster_00.png", png(84, 40, (0x30, 0x60, 0xF0, 0xFF), "ellipse")),
    ("effect_00.png", png(64, 64, (0xFF, 0xFF, 0xFF, 0x80), "ellipse")),
    ("nameJa.bin", name_keys()),
    ("se_1.wav", wav(60)),
    ("se_2.wav", wav(60)),
    ("se_37.wav", wav(6)),
    ("se_41.wav", wav(6)),
]

DATA += [  # d2story: the story's music (7), the ending's title images, copyright and closing image
    ("se_7.wav", wav(20)),
    ("title_tate2.png", png(120, 160, (0xD0, 0xB0, 0x20, 0xFF))),
    ("title_1.png", png(200, 60, (0xE0, 0x70, 0x10, 0xFF))),
    ("subtitle1.png", png(180, 30, (0xF0, 0xF0, 0xF0, 0xFF))),
    ("copyright.png", png(200, 20, (0xC0, 0xC0, 0xC0, 0xFF))),
    ("the_end.png", png(200, 60, (0xFF, 0xD0, 0x40, 0xFF))),
]

DATA += [("d2_room.map", room_map())]  # d2field2: the stairs' map

if __name__ == "__main__":
    with open("src/main/res/raw/dq2_res.dat", "wb") as f:
        f.write(archive(RES))
    with open("stubs/server/data/sqmk/res/dq2a/dq2_002_000.dat", "wb") as f:
        f.write(archive(DATA))
