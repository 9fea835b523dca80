"""Resources of the data pack: fonts, text, More-games placeholders and sounds (see packdata.py).

Sources (all in data/text/):
  font.txt    the pixel font: '= C' then rows of '#'/'.' per glyph (rows past 7 are descenders)
  strings.txt the game text: '[chunk C first-last]' sections of 'id: text' lines,
              plus 'language:' and 'prompt:' for the language list
  music.txt   sounds 28-34: 'id: C4/8 E4/8 R/4 ...'

Resources written:
  0-3   glyph sheet (large font, 1x bold) and its palette variants 1-3
  4-6   glyph sheet (body font, 1x) and its palette variants 5-6
  7-8   glyph sheet (title font, 2x bold) and its palette variant 8
  9-11  font metrics for fonts 0-3, 4-6, 7-8 (AppInitializer.loadFont)
  12-15 More-games images (tiny blank PNGs), 17 More-games product table (one zero byte)
  16    text header (AppInitializer.parseConfig), text chunks at TEXT_FIRST_ENTRY...
  28-34 sounds (MIDI)
"""
import os
import re
import struct

from packdata import png, plte, midi

TEXT_FIRST_ENTRY = 209  # text chunks take entries 209, 210, ... (free: the region data ends at 208, the scripts start at 400)

# Font colours: index 0 transparent background, 1 ink, 2 shadow.
BACKGROUND = (255, 0, 255)
SHADOW = (0, 0, 0)
BODY_COLOURS = [(255, 255, 255), (255, 200, 64), (128, 208, 255)]          # fonts 4, 5, 6
LARGE_COLOURS = [(255, 255, 255), (255, 224, 64), (160, 255, 160), (144, 144, 144)]  # fonts 0-3
TITLE_COLOURS = [(255, 216, 96), (255, 255, 255)]                            # fonts 7, 8

# Line metrics at scale 1: glyph rows start 2 px below the line top (ascent 9 = 2 + 7),
# descenders use 2 rows below the baseline, plus 1 px to spare. ListMenu sets the
# leading to -3 for its tight briefing text, so the padding keeps those lines apart.
TOP_PAD, ASCENT, DESCENT, SPACE = 2, 9, 3, 3


def read_font(path):
    glyphs = []  # (char, rows)
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.startswith("= ") and len(line) == 3:
                glyphs.append((line[2], []))
            elif line and set(line) <= set("#.") and glyphs:
                glyphs[-1][1].append(line)
    for c, rows in glyphs:
        if not rows or len(set(len(r) for r in rows)) != 1:
            raise ValueError("font.txt: glyph %r has uneven rows" % c)
    return glyphs


def build_font(glyphs, scale, bold, colours):
    """Returns (base PNG, [palette variant resources], metrics bytes)."""
    per_row = 16
    cell_w = (max(len(r[0]) for _, r in glyphs) + 2) * scale
    cell_h = (max(len(r) for _, r in glyphs) + 1) * scale
    rows_n = (len(glyphs) + per_row - 1) // per_row
    width, height = per_row * cell_w, rows_n * cell_h
    pixels = [[0] * width for _ in range(height)]
    metrics = bytearray(struct.pack("<HBBbB", len(glyphs), ASCENT * scale, DESCENT * scale, 0, SPACE * scale))
    for n, (c, rows) in enumerate(glyphs):
        gx, gy = (n % per_row) * cell_w, (n // per_row) * cell_h
        w = len(rows[0]) + (1 if bold else 0)
        ink = set()
        for y, row in enumerate(rows):
            for x, ch in enumerate(row):
                if ch == "#":
                    ink.add((x, y))
                    if bold:
                        ink.add((x + 1, y))
        # ink (1) with a one-pixel shadow (2) down-right
        for (x, y) in ink:
            for sy in range(scale):
                for sx in range(scale):
                    pixels[gy + y * scale + sy][gx + x * scale + sx] = 1
        for (x, y) in ink:
            for sy in range(scale):
                for sx in range(scale):
                    px, py = gx + x * scale + sx + 1, gy + y * scale + sy + 1
                    if pixels[py][px] == 0:
                        pixels[py][px] = 2
        gw, gh = w * scale + 1, len(rows) * scale + 1
        metrics += struct.pack("<HHHBBbbB", ord(c), gx, gy, gw, gh, 0, TOP_PAD * scale, (w + 1) * scale)
    palettes = [[BACKGROUND, colour, SHADOW] for colour in colours]
    base = png(width, height, pixels, palettes[0], transparent=0)
    return base, [plte(p) for p in palettes[1:]], bytes(metrics)


def utf8_string(s):
    b = s.encode("utf-8")
    return struct.pack("<H", len(b)) + b


def read_strings(path):
    """Returns (language name, prompt, [(chunk id, first id, last id, {id: text})])."""
    name, prompt, chunks = "English", "", []
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            m = re.match(r"\[chunk (\d+) (\d+)-(\d+)\]$", line)
            if m:
                chunks.append((int(m.group(1)), int(m.group(2)), int(m.group(3)), {}))
                continue
            if line.startswith("language:"):
                name = line[9:].strip()
                continue
            if line.startswith("prompt:"):
                prompt = line[7:].strip()
                continue
            m = re.match(r"(\d+):(.*)$", line)
            if not m or not chunks:
                raise ValueError("strings.txt line %d: expected 'id: text'" % number)
            cid, first, last, texts = chunks[-1]
            sid = int(m.group(1))
            if not first <= sid <= last or sid in texts:
                raise ValueError("strings.txt line %d: id %d outside chunk %d or repeated" % (number, sid, cid))
            texts[sid] = m.group(2).lstrip()
    return name, prompt, chunks


def chunk_resource(first, last, texts):
    out = bytearray(struct.pack("<HH", first, last - first + 1))
    for sid in range(first, last + 1):
        out += utf8_string(texts.get(sid, ""))
    return bytes(out)


NOTE = {"C": 0, "D": 2, "E": 4, "F": 5, "G": 7, "A": 9, "B": 11}


def read_music(path):
    tunes, last = {}, None
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            if line.startswith("+ "):
                words = line[2:].split()
            else:
                sid, _, rest = line.partition(":")
                last = int(sid)
                tunes[last] = []
                words = rest.split()
            for word in words:
                m = re.match(r"([A-GR])(#?)(\d?)/(\d+)$", word)
                if not m:
                    raise ValueError("music.txt: bad note %r" % word)
                ticks = 384 // int(m.group(4))
                if m.group(1) == "R":
                    key = 0
                else:
                    key = 12 * (int(m.group(3)) + 1) + NOTE[m.group(1)] + (1 if m.group(2) else 0)
                tunes[last].append((key, ticks))
    return tunes


def blank_png(w=16, h=16):
    return png(w, h, [[0] * w for _ in range(h)], [(32, 32, 32)])


def build(data_dir, resources):
    src = os.path.join(data_dir, "text")
    glyphs = read_font(os.path.join(src, "font.txt"))
    for sheet, variants, metrics, scale, bold, colours in (
            (0, (1, 2, 3), 9, 1, True, LARGE_COLOURS),
            (4, (5, 6), 10, 1, False, BODY_COLOURS),
            (7, (8,), 11, 2, True, TITLE_COLOURS)):
        base, pals, metric_bytes = build_font(glyphs, scale, bold, colours)
        resources[sheet] = base
        for rid, pal in zip(variants, pals):
            resources[rid] = pal
        resources[metrics] = metric_bytes

    for rid in (12, 13, 14, 15):
        resources[rid] = blank_png()
    resources[17] = b"\x00"

    name, prompt, chunks = read_strings(os.path.join(src, "strings.txt"))
    header = bytearray([1]) + utf8_string(name) + utf8_string(prompt) + bytes([len(chunks)])
    for n, (cid, first, last, texts) in enumerate(chunks):
        entry = TEXT_FIRST_ENTRY + n
        resources[entry] = chunk_resource(first, last, texts)
        header += struct.pack("<BH", cid, entry)
    resources[16] = bytes(header)

    for rid, notes in read_music(os.path.join(src, "music.txt")).items():
        resources[rid] = midi(notes)
