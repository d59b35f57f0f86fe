#!/usr/bin/env python3
"""Makes dq3/dq3_001_000.dat, game 3's downloaded data (resource group dq3 of the stand-in content
server, which appends the CRC32 and the transport encoding when it serves the file).
The file is an archive as dq3_gp.SLResData reads it, all big-endian: u16 name count, per name
u16 length + UTF-8 bytes, u16 entry count, per entry u32 length, then the entries. Each byte is
XORed with byte (file position % 4) of the little-endian key GameMain.DATA_KEY.
Entry name.txt is the name-entry key table: one group a line, "title|key|key|...", a key listing its
variants (base, small, voiced, semi-voiced; # = the base).
Run from the repository root: python3 stubs/server/data/sqmk/res/dq3.py"""
import struct

KEY = 358840390
NAME_KEYS = [
    ("かな", "あぁ## いぃ## うぅゔ# えぇ## おぉ## か#が# き#ぎ# く#ぐ# け#げ# こ#ご# "
             "さ#ざ# し#じ# す#ず# せ#ぜ# そ#ぞ# た#だ# ち#ぢ# つっづ# て#で# と#ど# "
             "な### に### ぬ### ね### の### は#ばぱ ひ#びぴ ふ#ぶぷ へ#べぺ ほ#ぼぽ"),
    ("ABC", " ".join(c + c.lower() + "##" for c in "ABCDEFGHIJKLMNOPQRSTUVWXYZ")),
]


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
    table = "".join(title + "|" + keys.replace(" ", "|") + "\n" for title, keys in NAME_KEYS)
    with open("stubs/server/data/sqmk/res/dq3/dq3_001_000.dat", "wb") as f:
        f.write(archive([("name.txt", table.encode())]))
