"""Resources of the data pack: sprite banks 35-151 (ObjectTable slots 0-47) and the splash image 149.

Source: data/sprites/sprites.txt (format described at its top). Placeholder art: every frame is a flat
rectangle (fill colour, 1-pixel border), frames of equal size and style share one place in the sheet.

Resource chain (ObjectTable.loadLevel / loadStageData): for each slot with slotSizes[s] > 0, in slot order
from resource 35: descriptor, then either slotSizes[s] graphics resources (indexed PNG + palette variants
= PLTE chunks of the same length) or, for static flag 0x100, one PNG ('extra'), then for flag 0x80 a tail.
Slots 45, 46, splash, 47 follow at 145-151 (loaded by loadStageData).

Descriptor (Sprite.readFrom, little-endian 16-bit): frameCount, per frame srcX srcY w h offX offY
(offX/offY = top-left corner relative to the pivot); animCount, per anim stepCount, per step frame duration.
Tail (Sprite.readTail): animCount + anims, the same layout.
"""
import os
import struct

from packdata import png, plte

# Copied from ObjectTable.java (flags, slotSizes).
FLAGS = [8192, 320, 320, 256, 320, 256, 448, 0, 320, 8192, 8192, 0, 0, 0, 0, 0, 0, 8192, 0, 16384, 8192, 8192,
         8192, 8192, 0, 0, 0, 16384, 16384, 0, 0, 16384, 8192, 16384, 16384, 16384, 0, 16384, 16384, 0, 0, 0,
         0, 0, 256, 0, 0, 0]
SIZES = [2, 1, 1, 1, 1, 1, 1, 0, 1, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 1, 0, 2, 2, 1, 1, 2, 2, 2,
         2, 2, 1, 2, 2, 0, 2, 1, 1, 6, 1, 1, 1, 1]
TRANSPARENT = (255, 0, 255)
SHEET_WIDTH = 256


def colour(text):
    text = text.lstrip("#")
    return tuple(int(text[i:i + 2], 16) for i in (0, 2, 4))


def id_range(text):
    a, _, b = text.partition("-")
    return range(int(a), int(b or a) + 1)


def steps(words, anim):
    """'F/T' steps of one animation; F '=' is the animation's own number."""
    return [tuple(anim if f == "=" else int(f) for f in s.split("/")) for s in words]


def expand(macros, name):
    out = []
    for number, line, words in macros[name]:
        out += expand(macros, words[1]) if words[0] == "use" else [(number, line, words)]
    return out


def parse(path):
    """Returns (banks: {slot: bank dict}, splash: (w, h, fill, border) or None)."""
    banks, bank, splash = {}, None, None
    macros, recording = {}, None
    lines = []
    for number, line in enumerate(open(path, encoding="utf-8"), 1):
        # '#' also starts colours: drop only whole-line comments and ' # ' comments
        words = line.split(" # ")[0].split() if not line.lstrip().startswith("#") else []
        if not words:
            continue
        if words[0] == "define":
            recording = macros.setdefault(words[1], [])
        elif words[0] == "end":
            recording = None
        elif recording is not None:
            recording.append((number, line, words))
        elif words[0] == "use":
            lines += expand(macros, words[1])
        else:
            lines.append((number, line, words))
    for number, line, words in lines:
        try:
            key = words[0]
            if key == "slot":
                bank = {"colours": [(colour(words[3]), colour(words[4]))], "frames": {}, "anims": {}, "tail": {},
                        "tints": {}}
                assert words[2] == "colour"
                if len(words) > 5:
                    assert words[5] == "variants"
                    bank["colours"] += [tuple(colour(c) for c in v.split("/")) for v in words[6:]]
                banks[int(words[1])] = bank
            elif key in ("frame", "frames"):
                w, h = (int(v) for v in words[2].split("x"))
                pivot, outline = (0, 0), False
                rest = words[3:]
                while rest:
                    if rest[0] == "pivot":
                        pivot = tuple(int(v) for v in rest[1].split(","))
                        rest = rest[2:]
                    elif rest[0] == "outline":
                        outline, rest = True, rest[1:]
                    else:
                        raise ValueError("unknown word " + rest[0])
                for f in id_range(words[1]):
                    bank["frames"][f] = (w, h, pivot, outline)
            elif key == "tint":
                for f in id_range(words[1]):
                    bank["tints"][f] = (colour(words[2]), colour(words[3]))
            elif key in ("anim", "anims", "tail"):
                target = bank["anims"]
                if key == "tail":
                    target, words = bank["tail"], words[1:]
                if words[0] == "anims" and words[2] == "auto":
                    for a in id_range(words[1]):
                        target[a] = [(a, int(words[3]))]
                else:
                    for a in id_range(words[1].rstrip(":")):
                        target[a] = steps(words[2:], a)
            elif key == "splash":
                w, h = (int(v) for v in words[1].split("x"))
                splash = (w, h, colour(words[3]), colour(words[4]))
            else:
                raise ValueError("unknown line")
        except Exception as e:
            raise ValueError("%s:%d: %s (%s)" % (path, number, line.strip(), e))
    return banks, splash


def layout(bank):
    """Places each distinct (w, h, outline) once in a sheet; returns sheet size and frame records."""
    frames, tints = bank["frames"], bank.get("tints", {})
    tinted = sorted(set(tints.values()))
    count = max(frames) + 1 if frames else 0
    places, records, shapes = {}, [], []
    x = y = row = 0
    for f in range(count):
        w, h, pivot, outline = frames.get(f, (0, 0, (0, 0), False))
        tint = tinted.index(tints[f]) + 1 if f in tints else 0
        if w and h and (w, h, outline, tint) not in places:
            if x + w > SHEET_WIDTH and x > 0:
                x, y, row = 0, y + row, 0
            places[(w, h, outline, tint)] = (x, y)
            shapes.append((x, y, w, h, outline, tint))
            x, row = x + w, max(row, h)
        sx, sy = places.get((w, h, outline, tint), (0, 0))
        records.append((sx, sy, w, h, -pivot[0], -pivot[1]))
    width = max([s[0] + s[2] for s in shapes] or [1])
    height = max([s[1] + s[3] for s in shapes] or [1])
    return width, height, shapes, records, tinted


def anims_bytes(anims):
    count = max(anims) + 1 if anims else 0
    out = struct.pack("<H", count)
    for a in range(count):
        steps = anims.get(a, [])
        out += struct.pack("<H", len(steps))
        for frame, ticks in steps:
            out += struct.pack("<HH", frame, ticks)
    return out


def tint_palette(fill, border, tinted):
    """Transparent, fill, border, then fill/border of each 'tint' colour pair (kept in every variant)."""
    return [TRANSPARENT, fill, border] + [c for pair in tinted for c in pair]


def sheet_png(width, height, shapes, fill, border, tinted=()):
    pixels = [[0] * width for _ in range(height)]
    for shape in shapes:
        sx, sy, w, h, outline = shape[:5]
        base = 2 * shape[5] if len(shape) > 5 else 0
        for j in range(h):
            row = pixels[sy + j]
            for i in range(w):
                edge = i == 0 or j == 0 or i == w - 1 or j == h - 1
                row[sx + i] = base + 2 if edge else (0 if outline else base + 1)
    return png(width, height, pixels, tint_palette(fill, border, tinted), transparent=0)


def bank_resources(slot, bank):
    """[descriptor, graphics..., tail?] for one slot."""
    width, height, shapes, records, tinted = layout(bank)
    desc = struct.pack("<H", len(records))
    for r in records:
        desc += struct.pack("<hhHHhh", *r)
    desc += anims_bytes(bank["anims"])
    out = [desc]
    colours = bank["colours"]
    out.append(sheet_png(width, height, shapes, colours[0][0], colours[0][1], tinted))
    if not FLAGS[slot] & 0x100:
        for v in range(1, SIZES[slot]):
            fill, border = colours[v] if v < len(colours) else colours[0]
            out.append(plte(tint_palette(fill, border, tinted)))
    if FLAGS[slot] & 0x80:
        out.append(anims_bytes(bank["tail"]))
    return out


def build(data_dir, resources):
    banks, splash = parse(os.path.join(data_dir, "sprites", "sprites.txt"))
    index = 35
    for slot in list(range(45)) + [45, 46, "splash", 47]:
        if slot == "splash":
            w, h, fill, border = splash
            resources[index] = sheet_png(w, h, [(0, 0, w, h, False)], fill, border)
            index += 1
            continue
        if SIZES[slot] == 0:
            continue
        for data in bank_resources(slot, banks[slot]):
            resources[index] = data
            index += 1
    assert index == 152, index

