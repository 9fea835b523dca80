"""Resources of the data pack: world (see packdata.py).

Sources in data/world/ (plain text, see the header comment of each file):
  tables/18_*.txt .. tables/25_*.txt   resources 18-25 (WorldScene.loadTables), rows of numbers
  fog.txt                              resource 27 (fog image, ASCII grid); resource 26 (fog tile table) by rule
  collision.txt                        resources 349-371 (building collision maps, ASCII grids)
  scripts/*.txt                        mission scripts (assembler text), resource ids given in the files
  maps/regions.txt + maps/*.txt        region data 152-208 (tile layer, cell layer, level records)
"""
import os
import re
import struct

from packdata import png

# WorldScene: per region, tile layer (regionTileIds), cell layer (regionCellIds), level records (regionObjectIds).
REGION_TILES = [152, 155, 173, 158, 161, 164, 167, 170, 176, 179, 182, 185, 188, 191, 194, 197, 200, 203, 206]
REGION_CELLS = [153, 156, 174, 159, 162, 165, 168, 171, 177, 180, 183, 186, 189, 192, 195, 198, 201, 204, 207]
REGION_OBJECTS = [154, 157, 175, 160, 163, 166, 169, 172, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205, 208]

# id: (file, count, kind) -- kind 'h' = signed 16-bit little-endian, 'b' = signed byte, 'B' = unsigned byte
TABLES = {
    18: ("18_buildings_a.txt", 200, "h"),
    19: ("19_buildings_b.txt", 200, "h"),
    20: ("20_weapons.txt", 144, "b"),
    21: ("21_units.txt", 420, "h"),
    22: ("22_target_preference.txt", 323, "B"),
    23: ("23_muzzle_offsets.txt", 320, "b"),
    24: ("24_powers.txt", 165, "h"),
    25: ("25_regions.txt", 323, "h"),
}

COLLISION_FIRST = 349
COLLISION_COUNT = 23


def _lines(path):
    """Lines of a source file with comments and blanks removed."""
    out = []
    with open(path) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                out.append(line)
    return out


def _numbers(path):
    values = []
    for line in _lines(path):
        values += [int(v, 0) for v in line.split()]
    return values


def read_table(path):
    """Rows of numbers (list of lists)."""
    return [[int(v, 0) for v in line.split()] for line in _lines(path)]


def pack_values(values, kind):
    if kind == "h":
        return b"".join(struct.pack("<h", v) for v in values)
    if kind == "b":
        return bytes(v & 0xFF for v in values)
    return bytes(values)


def build_tables(world, resources):
    for rid, (name, count, kind) in TABLES.items():
        values = _numbers(os.path.join(world, "tables", name))
        if len(values) != count:
            raise ValueError("%s: %d values, want %d" % (name, len(values), count))
        resources[rid] = pack_values(values, kind)


# ---- fog ----

FOG_NEAR = (0x0B, 0x16, 0x68, 0xD0)  # neighbours next to each quarter (top-left, top-right, bottom-left, bottom-right)
FOG_FAR = (0xD0, 0x68, 0x16, 0x0B)   # bits WorldScene adds when the tile itself is hidden


def fog_table():
    data = bytearray()
    for q in range(4):
        for mask in range(256):
            if mask & FOG_FAR[q] == FOG_FAR[q]:
                data.append(2)      # quarter of a hidden tile: full fog
            elif mask & FOG_NEAR[q]:
                data.append(1)      # visible tile beside hidden ones: half fog
            else:
                data.append(0)      # nothing drawn
    return bytes(data)


def grid_lines(path):
    """Lines of an ASCII grid file: non-comment lines (comments are whole lines starting with '#')."""
    with open(path) as f:
        return [l.rstrip("\n") for l in f if l.strip() and not l.startswith("#")]


def build_fog(world, resources):
    rows = grid_lines(os.path.join(world, "fog.txt"))
    pixels = [[1 if c == "#" else 0 for c in row] for row in rows]
    resources[26] = fog_table()
    resources[27] = png(len(rows[0]), len(rows), pixels, [(255, 0, 255), (0, 0, 0)], transparent=0)


# ---- collision maps ----

def pack_nibble_rows(rows):
    """rows: lists of 0..15; each row starts on a byte boundary, low nibble first."""
    out = bytearray()
    for row in rows:
        for i in range(0, len(row), 2):
            lo = row[i]
            hi = row[i + 1] if i + 1 < len(row) else 0
            out.append(lo | hi << 4)
    return bytes(out)


def parse_cells(line):
    return [0 if c == "." else int(c, 16) for c in line.strip()]


def build_collision(world, resources):
    maps = {}
    current = None
    with open(os.path.join(world, "collision.txt")) as f:
        for raw in f:
            line = raw.split("#", 1)[0].strip()
            if not line:
                continue
            if line.startswith("map "):
                _, index, ox, oy = line.split()
                current = maps[int(index)] = {"ox": int(ox), "oy": int(oy), "rows": []}
            else:
                current["rows"].append(parse_cells(line))
    for i in range(COLLISION_COUNT):
        m = maps[i]
        rows = m["rows"]
        width, height = len(rows[0]), len(rows)
        resources[COLLISION_FIRST + i] = (struct.pack("<hhBB", m["ox"], m["oy"], width, height)
                                          + pack_nibble_rows(rows))


# ---- scripts ----

COMPARE = {"==": 0, "!=": 1, "<": 2, ">": 3, "<=": 4, ">=": 5}
LOCALS = {"LV0": 15000, "LV1": 15001, "LV2": 15002, "LV3": 15003}
SIMPLE_OPS = {  # name: (opcode, operand count)
    "wait": (40, 1),
    "end": (52, 0),
    "finish": (107, 1),
    "train": (105, 2),
    "page": (146, 8),
    "message": (111, 5),
    "remove": (14, 1),
    "set_local": (34, 2),
    "add_local": (37, 2),
    "get": (38, 3),
    "set": (32, 3),
    "start": (41, 5),
    "stop": (48, 1),
    "banner": (44, 1),
    "spawn": (100, 7),
    "group": (102, 8),
    "move_group": (106, 5),
    "look": (109, 3),
    "task_cursor": (112, 2),
    "task_move": (113, 4),
    "task_build": (115, 4),
    "task_group": (116, 3),
    "task_train": (117, 5),
    "task_select": (118, 3),
    "task_target": (153, 3),
    "reveal": (124, 4),
    "regroup": (127, 1),
    "power": (136, 3),
    "build": (139, 3),
    "zone": (142, 2),
    "order_all": (143, 7),
    "fade_out": (155, 1),
    "fade_in": (156, 1),
    "notice": (168, 6),
}
# conditions (they set the script's flag); the compare operator is the last operand where there is one
CONDITION_OPS = {"if_units": (103, 4), "if_buildings": (104, 4), "if_var": (31, 4), "if_equal": (33, 2),
                 "if_task": (120, 1), "if_task_done": (130, 1), "if_zone": (126, 2), "if_area": (144, 8)}


def _operand(token):
    if token in LOCALS:
        return LOCALS[token]
    return int(token, 0)


def assemble_ops(lines, pos, base, labels, fixups, stop):
    """Assembles lines[pos:] up to a line in `stop`; returns (words, pos). base = word index of the first op."""
    words = []
    while pos < len(lines):
        tokens = lines[pos].split()
        name = tokens[0]
        if name in stop:
            return words, pos
        pos += 1
        if name.endswith(":"):
            labels[name[:-1]] = base + len(words)
        elif name in SIMPLE_OPS:
            code, count = SIMPLE_OPS[name]
            if len(tokens) != count + 1:
                raise ValueError("%s takes %d operands: %s" % (name, count, " ".join(tokens)))
            words += [code] + [_operand(t) for t in tokens[1:]]
        elif name in CONDITION_OPS:
            code, count = CONDITION_OPS[name]
            if len(tokens) != count + 1:
                raise ValueError("%s takes %d operands: %s" % (name, count, " ".join(tokens)))
            words += [code] + [COMPARE[t] if t in COMPARE else _operand(t) for t in tokens[1:]]
        elif name == "goto":
            fixups.append((base + len(words), tokens[1]))
            words += [0, 0, 0]
        elif name in ("if", "while"):
            # if: the body runs once when all conditions hold; while: the op repeats (one pass a step)
            # while its conditions hold. A goto inside a body does not jump (the op returns past itself).
            start = base + len(words)
            middle, close = ("then", "endif") if name == "if" else ("do", "endwhile")
            conds, pos = assemble_ops(lines, pos, start + 4, labels, fixups, (middle,))
            ncond = _count_ops(conds)
            body, pos = assemble_ops(lines, pos + 1, start + 4 + len(conds), labels, fixups, (close,))
            pos += 1
            nbody = _count_ops(body)
            words += [1 if name == "if" else 2, 4 + len(conds) + len(body), ncond, nbody] + conds + body
        else:
            raise ValueError("unknown op: " + lines[pos - 1])
    return words, pos


def _count_ops(words):
    """Number of top-level ops in assembled words."""
    sizes = {code: count for code, count in SIMPLE_OPS.values()}
    sizes.update({code: count for code, count in CONDITION_OPS.values()})
    n = i = 0
    while i < len(words):
        code = words[i]
        if code in (1, 2):
            i += words[i + 1]
        elif code == 0:
            i += 3
        else:
            i += 1 + sizes[code]
        n += 1
    return n


def assemble(script_id, lines):
    labels, fixups = {}, []
    words, _ = assemble_ops(lines, 0, 1, labels, fixups, ())
    code = [script_id] + words
    for at, label in fixups:
        code[at + 1] = labels[label] - at    # block op: returns pc + arg1
    return b"".join(struct.pack("<h", w) for w in code)


def build_scripts(world, resources):
    folder = os.path.join(world, "scripts")
    regions = read_table(os.path.join(world, "tables", TABLES[25][0]))
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".txt") or name == "README.txt":
            continue
        scripts = []
        for line in _lines(os.path.join(folder, name)):
            if line.startswith("script "):
                # script ID RESOURCE [RESOURCE ...]: the same script in each resource (one per region range)
                words = line.split()
                scripts.append((int(words[1]), [int(w) for w in words[2:]], []))
            else:
                scripts[-1][2].append(line)
        # a header line with no body shares the body of the next script (the same code under another id)
        for i in range(len(scripts) - 2, -1, -1):
            if not scripts[i][2]:
                scripts[i][2].extend(scripts[i + 1][2])
        for sid, rids, body in scripts:
            for rid in rids:
                if rid in resources:
                    raise ValueError("resource %d holds two scripts" % rid)
                # "K0/K1" operands: K0 when the enemy plays faction 0, K1 for faction 1 (campaign: the region's
                # column 1; skirmish AI ids 10/11 play against side 0, 12/13 against side 1)
                faction = regions[(rid - 400) // 10][1] if rid < 550 else (0 if sid < 12 else 1)
                code = assemble(sid, [re.sub(r"(-?\d+)/(-?\d+)", lambda m: m.group(1 + faction), l) for l in body])
                resources[rid] = code


# ---- regions ----

def read_map(path):
    legend, tiles, objects = {}, [], []
    tileset = 255
    section = None
    with open(path) as f:
        for raw in f:
            if section == "tiles" and raw.strip() and raw.strip() != "objects":
                tiles.append(raw.strip())   # tile rows: no comments here, '#' is a tile
                continue
            if raw.startswith("#") or not raw.strip():
                continue
            line = raw.split("#", 1)[0].strip() if section == "objects" else raw.strip()
            if not line:
                continue
            words = line.split()
            if words[0] == "tileset":
                tileset = int(words[1])
            elif words[0] == "legend":
                legend[words[1]] = (int(words[2]), int(words[3]))
            elif words[0] in ("tiles", "objects"):
                section = words[0]
            elif section == "objects":
                objects.append(words)
    return tileset, legend, tiles, objects


def pack_region(path, side_a, side_b):
    tileset, legend, tiles, objects = read_map(path)
    cols, rows = len(tiles[0]), len(tiles)
    layer_a = bytearray([cols, rows, tileset])
    for row in tiles:
        for c in row:
            layer_a += bytes([legend[c][0], 0])
    cells = []
    for row in tiles:
        line = []
        for c in row:
            line += [legend[c][1]] * 4
        cells += [line] * 4
    layer_b = bytes([cols * 4, rows * 4]) + pack_nibble_rows(cells)
    records = bytearray()
    for w in objects:
        kind = w[0]
        if kind == "camera":
            records += struct.pack("<BhhhhhH", 101, 0, int(w[1]), int(w[2]), 0, 0, int(w[3]))
        elif kind == "building":
            tag, x, y, bkind, team = (int(v) for v in w[1:6])
            faction = {"A": side_a, "B": side_b}.get(w[6])
            faction = int(w[6]) if faction is None else faction
            records += struct.pack("<BhhhBBB", 6, tag, x, y, bkind, team, faction)
        elif kind == "unit":
            kinds = w[4].split("/")     # "K0/K1": kind K0 when the team plays faction 0, K1 for faction 1
            w[4] = kinds[{0: side_a, 1: side_b}.get(int(w[5]), 0)] if len(kinds) == 2 else w[4]
            tag, x, y, ukind, team, facing, group, rank = (int(v) for v in w[1:9])
            records += struct.pack("<BhhhBBBBB", 5, tag, x, y, ukind, team, facing, group, rank)
        elif kind == "ore":
            records += struct.pack("<Bhhhi", 10, int(w[1]), int(w[2]), int(w[3]), int(w[4]))
        elif kind == "waypoint":
            records += struct.pack("<Bhhhhh", 4, *(int(v) for v in w[1:6]))
        elif kind == "spot":
            records += struct.pack("<BhhhB", 12, *(int(v) for v in w[1:5]))
        elif kind == "zone":
            zid, x, y, width, height, mode, action, script, repeat = (int(v) for v in w[1:10])
            args = [int(v) for v in w[10:14]] + [0] * (4 - len(w[10:14]))
            records += struct.pack("<BhhhhhBBbbhBhhhhhh", 108, zid, x, y, width, height, mode, action, 0, 0,
                                   script, repeat, args[0], args[1], args[2], args[3], 0, 0)
        elif kind == "bunker":
            tag, x, y, variant, capacity, hp = (int(v) for v in w[1:7])
            riders = ([int(v) for v in w[7:12]] + [-1] * 5)[:5]    # tags of the units inside at the start
            records += struct.pack("<BhhhBBh5h", 11, tag, x, y, variant + 1, capacity, hp, *riders)
        elif kind == "derrick":
            tag, x, y, dkind, owner, hp = (int(v) for v in w[1:7])
            records += struct.pack("<BhhhbbH", 13, tag, x, y, dkind, owner, hp)
        elif kind == "explosive":
            records += struct.pack("<BhhhB", 7, *(int(v) for v in w[1:5]))
        elif kind == "segment":
            records += struct.pack("<BhhhBB", 8, *(int(v) for v in w[1:6]))
        elif kind == "control":
            segments = ([int(v) for v in w[4:6]] + [-1])[:2]     # the tags of its segments, -1 = none
            records += struct.pack("<Bhhhhh", 9, int(w[1]), int(w[2]), int(w[3]), *segments)
        else:
            raise ValueError("unknown object: " + " ".join(w))
    return bytes(layer_a), layer_b, bytes(records)


def build_regions(world, resources):
    regions_table = read_table(os.path.join(world, "tables", TABLES[25][0]))
    maps = os.path.join(world, "maps")
    for line in _lines(os.path.join(maps, "regions.txt")):
        span, name = line.split()
        first, _, last = span.partition("-")
        for r in range(int(first), int(last or first) + 1):
            a, b, c = pack_region(os.path.join(maps, name), regions_table[r][0], regions_table[r][1])
            resources[REGION_TILES[r]] = a
            resources[REGION_CELLS[r]] = b
            resources[REGION_OBJECTS[r]] = c


def check_script_ranges(world, resources):
    """Each region's script range (columns 11..12, at most 32) holds its battle, AI and briefing scripts."""
    for r, row in enumerate(read_table(os.path.join(world, "tables", TABLES[25][0]))):
        first, last = row[11], row[12]
        if last - first >= 32:
            raise ValueError("region %d: more than 32 script resources" % r)
        ids = set()
        for rid in range(first, last + 1):
            if resources.get(rid):
                ids.add(struct.unpack_from("<h", resources[rid])[0])
        wanted = [row[8], row[10]] + [row[9] + k for k in (range(4) if r >= 15 else (0,))]
        missing = [i for i in wanted if i >= 0 and i not in ids]
        if missing:
            raise ValueError("region %d: scripts %s not in resources %d..%d" % (r, missing, first, last))


def build(data_dir, resources):
    world = os.path.join(data_dir, "world")
    build_tables(world, resources)
    build_fog(world, resources)
    build_collision(world, resources)
    build_scripts(world, resources)
    check_script_ranges(world, resources)
    build_regions(world, resources)
