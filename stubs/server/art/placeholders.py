#!/usr/bin/env python3
"""Makes the plain placeholder images (one solid shape each) of the app and of the stand-in server.
Run from the repository root: python3 stubs/server/art/placeholders.py"""
import struct
import zlib


def png(path, w, h, rgba, shape="rect"):
    """A w x h PNG: a solid rectangle, or a solid ellipse on a transparent ground."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            inside = True
            if shape == "ellipse":
                dx, dy = (x + 0.5 - w / 2) / (w / 2), (y + 0.5 - h / 2) / (h / 2)
                inside = dx * dx + dy * dy <= 1
            row += bytes(rgba) if inside else b"\0\0\0\0"
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(data)


if __name__ == "__main__":
    png("src/main/res/drawable/logo.png", 96, 48, (0xB0, 0x10, 0x20, 0xFF))               # boot logo: red bar
    png("src/main/res/drawable/menu_icon_new.png", 40, 20, (0xE0, 0x20, 0x20, 0xFF))      # NEW badge: red bar
    png("src/main/res/drawable/menu_icon_recommend.png", 20, 20, (0xF0, 0xA0, 0x00, 0xFF), "ellipse")  # recommend: amber dot
    png("stubs/server/data/portal/icon/dq1/icon.png", 48, 48, (0x20, 0x60, 0xD0, 0xFF))  # game icons: blue,
    png("stubs/server/data/portal/icon/dq2/icon.png", 48, 48, (0x20, 0xA0, 0x40, 0xFF))  # green,
    png("stubs/server/data/portal/icon/dq3/icon.png", 48, 48, (0x80, 0x30, 0xB0, 0xFF))  # purple squares
