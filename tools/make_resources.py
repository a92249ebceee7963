#!/usr/bin/env python3
"""Writes the blank placeholder resources under src/main/resources (Python 3, stdlib only).

The original data files are not part of the project. In their place: sprites are blank sheets of
transparent frames in SpriteSheet's format, the fonts send every character to the system font
(CharFont), text n is the marker "#n", sounds are silent MIDI files, images are blank PNGs, and the
frame maps and level layouts are the plainest data their readers accept.
Run: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Sheets by number (GameUtil.loadSprite and its other names): Projectile's 1 and 10, and 19..83,
# which holds every number the screens load and leaves the free ones between for the shared sprites,
# and 87, the minigames' HUD icons and digits (GameUtil.preload, loaded by the board).
SPRITES = [1, 10] + list(range(19, 84)) + [87]
FONTS = [84, 85]          # TextRenderer(84, 92) body text, TextRenderer(85, 92) titles
CHAR_MAP = 92             # the fonts' charMap
FRAME_MAPS = list(range(2, 10)) + list(range(11, 19))   # Projectile.loadSprites
LAYOUTS = range(272, 352)  # ModeScreen9.tileTable, read by MinigameScreen.buildLayers
SOUNDS = range(682, 707)   # GameUtil.playSound
TEXTS = 256                # text ids 0..255


def u16(n):
    return struct.pack("<H", n & 0xFFFF)


def sheet(frames=128, sequences=64, w=16, h=16, part_y=0):
    """A SpriteSheet blob: frame i is w x h and transparent, element i is frame i alone at
    (0, part_y), sequence s shows element s four times for 2 ticks each; 4 palette pages."""
    b = bytearray(2) + struct.pack("<I", 0)               # 2 skipped bytes, flags
    b += u16(frames) + bytes([w, h]) * frames             # frame sizes
    b += u16(frames)                                      # parts: frame, x, y, flags
    for i in range(frames):
        b += bytes([i, 0, part_y & 0xFF, 0])
    b += u16(frames)                                      # elements: one part each
    for i in range(frames):
        b += bytes([1, 0]) + u16(i)
    b += bytes(4 * frames)                                # element table
    b += u16(sequences * 4)                               # frame records: element, ticks, x, y, flags
    for s in range(sequences):
        b += bytes([s % frames, 2, 0, 0, 0]) * 4
    b += u16(sequences)                                   # sequences: frame count, start record
    for s in range(sequences):
        b += bytes([4, 0]) + u16(s * 4)
    b += u16(0x8888) + bytes([4, 1]) + bytes(4 * 4)      # ARGB8888, 4 pages of 1 colour: 0 (clear)
    b += u16(25840)                                       # run-length pixels: byte n = n + 1 pixels
    pixels = w * h
    blob = bytes([255]) * (pixels // 256) + (bytes([pixels % 256 - 1]) if pixels % 256 else b"")
    b += (u16(len(blob)) + blob) * frames
    return bytes(b)


def char_map():
    """charMap: [0] = size 256; the entry of character c, at (1 + c) * 2, is 256 + c, above 255."""
    table = [0] * (2 * 257)
    table[0] = 256
    for c in range(256):
        table[(1 + c) * 2] = 256 + c
    return b"".join(u16(v) for v in table)


def layout():
    """Frame count at 0, row height at 36, records from 50: type byte, then seven ints
    (x, y in the row, -, path, speed, range, -). A row 400 high with an enemy of each type 1-4 on
    each path 0-3 (circle, across, up and down, still) along the left wall, below where the hero
    lands, and the pickup (type 5) on the right, where the way down is free."""
    records = [(1, 25, 120, 0, 0, 6, 10, 0), (2, 25, 180, 0, 1, 1, 10, 0),
               (3, 25, 300, 0, 2, 2, 30, 0), (4, 25, 360, 0, 3, 0, 0, 0),
               (5, 180, 240, 0, 3, 0, 0, 0)]
    b = bytearray(50)
    b[0:2] = u16(len(records))
    b[36:40] = struct.pack("<i", 400)
    for r in records:
        b += bytes([r[0]]) + struct.pack("<7i", *r[1:])
    return bytes(b)


def midi():
    """A format 0 MIDI file with one empty track a beat long."""
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", 4) + bytes([0x60, 0xFF, 0x2F, 0x00]))


def png(w, h, rgba=(0, 0, 0, 0)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + bytes(rgba) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    blank = sheet()
    for n in SPRITES:
        write("d/%d" % n, blank)
    for n in FONTS:
        # Narrow frames make a narrow space; part y -12 puts a line's top at the y it is drawn at,
        # as drawText lifts CharFont glyphs 12 above the line.
        write("d/%d" % n, sheet(w=4, h=14, part_y=-12))
    write("d/%d" % CHAR_MAP, char_map())
    for n in FRAME_MAPS:
        write("d/%d" % n, u16(0) + u16(0))                # one record: frame 0 stays 0
    for n in LAYOUTS:
        write("d/%d" % n, layout())
    for n in SOUNDS:
        write("d/%d" % n, midi())
    write("mm", midi())
    write("d/text", "\n".join("#%d" % i for i in range(TEXTS)).encode("utf-8"))
    write("mask", png(120, 150))
    write("mask2", png(140, 190))
    write("ubiLogo.png", png(100, 40))
    write("last", png(240, 320, (0, 0, 0, 255)))
    write("img/aster/0.png", png(120, 320))
    write("gamegrade.png", png(60, 20))
    for name in ("bg", "title", "ok", "close"):   # the ad dialog's images
        write("ad/%s.png" % name, png(16, 16))


if __name__ == "__main__":
    main()
