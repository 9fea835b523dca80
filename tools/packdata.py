#!/usr/bin/env python3
"""Builds the game's data pack from the plain-text sources in data/.

Usage: packdata.py DATA_DIR OUT_DIR
Writes OUT_DIR/index and OUT_DIR/df<i>_0, the files PackedResourceStream reads.
Each resource is stored in a file of its own: /df<i>_0 holds resource i.

/index (all numbers little-endian), as PackedResourceStream.loadIndex reads it:
  u8 0, u16 E (files), u8 W = 4 (width of offsets and sizes), u8 V = 0 (no variants),
  E x { u16 last resource in file e (= e), W size of file e, W 0 },
  u16 T (resources), T x { W offset of the resource in its file (= 0) }.
"""
import os
import struct
import sys
import zlib


def write_pack(resources, out_dir):
    """resources: list of bytes, index = resource id."""
    os.makedirs(out_dir, exist_ok=True)
    count = len(resources)
    index = bytearray(struct.pack("<BHBB", 0, count, 4, 0))
    for i, data in enumerate(resources):
        index += struct.pack("<HII", i, len(data), 0)
        with open(os.path.join(out_dir, "df%d_0" % i), "wb") as f:
            f.write(data)
    index += struct.pack("<H", count)
    for i in range(count):
        index += struct.pack("<I", 0)
    with open(os.path.join(out_dir, "index"), "wb") as f:
        f.write(index)


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, pixels, palette, transparent=None):
    """An 8-bit indexed PNG. pixels: list of rows of palette indexes; palette: list of (r, g, b).
    transparent: palette index drawn see-through (tRNS), or None."""
    raw = b"".join(b"\0" + bytes(row) for row in pixels)
    out = b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += plte(palette)
    if transparent is not None:
        out += png_chunk(b"tRNS", bytes([255] * transparent + [0]))
    return out + png_chunk(b"IDAT", zlib.compress(raw, 9)) + png_chunk(b"IEND", b"")


def plte(palette):
    """A whole PLTE chunk (length, type, colours, CRC): the form a palette variant resource takes."""
    return png_chunk(b"PLTE", b"".join(struct.pack("BBB", *c) for c in palette))


def midi(notes, tempo=500000):
    """A format-0 MIDI file. notes: list of (key, ticks) at 96 ticks a beat; key 0 is a rest."""
    track = bytearray(b"\x00\xff\x51\x03" + struct.pack(">I", tempo)[1:] + b"\x00\xc0\x50")
    delay = 0
    for key, ticks in notes:
        if key == 0:
            delay += ticks
            continue
        track += varlen(delay) + bytes([0x90, key, 100]) + varlen(ticks) + bytes([0x80, key, 0])
        delay = 0
    track += varlen(delay) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + bytes(track)


def varlen(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def main(data_dir, out_dir):
    resources = {}
    # Each part fills resources[id] = bytes from its own files in data_dir.
    import pack_text, pack_sprites, pack_world
    for part in (pack_text, pack_sprites, pack_world):
        part.build(data_dir, resources)
    last = max(resources) if resources else -1
    write_pack([resources.get(i, b"") for i in range(last + 1)], out_dir)


if __name__ == "__main__":
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    main(sys.argv[1], sys.argv[2])
