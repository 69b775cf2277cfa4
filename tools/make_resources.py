#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: blank art (one plain colour),
frame sheets, animation lists, text tables, car sheets and the smallest maps, in the formats
the game's loaders read (big-endian, as DataInputStream). Run from the project root."""
import math, os, struct, zlib

OUT = 'src/main/resources'


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))


def png(name, w, h, rgba, pixel=None, plte=None, clear=True):
    """RGBA image of one colour, or (plte given) an indexed image of pixel(x, y) indices, 0 clear"""
    if plte:
        raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
        head = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
        extra = chunk(b'PLTE', bytes(sum(plte, ()))) + chunk(b'tRNS', b'\0') * clear
    else:
        raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
        head, extra = struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0), b''
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + extra + chunk(b'IDAT', zlib.compress(raw))
        + chunk(b'IEND', b''))


def pal(name, plte):
    """.pal: int length, int (skipped), the PLTE data, the PLTE chunk's CRC"""
    d = bytes(sum(plte, ()))
    put(name, struct.pack('>ii', len(d), 0) + d + struct.pack('>I', zlib.crc32(b'PLTE' + d)))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def frames(base, n, w, h, directions=None):
    put(base + '.dat', struct.pack('>hhBB', n, directions or n, w, h)
        + b''.join(struct.pack('>hhBBhh', 0, 0, w, h, i * w, 0) for i in range(n)))


def sheet(base, n, w, h, rgba, directions=None):
    """base.dat: n frames of w x h side by side in base.png"""
    frames(base, n, w, h, directions)
    png(base + '.png', w * n, h, rgba)


def anims(base, names, mode=1):
    """base.ani: one single-frame animation per name"""
    put(base + '.ani', struct.pack('>b', len(names)) + b''.join(
        utf(n) + struct.pack('>hhBBB', 100, mode, 1, 0, 0) for n in names))


WHITE, GREY, DARK, CLEAR = (255, 255, 255, 255), (128, 128, 128, 255), (20, 30, 60, 255), (0, 0, 0, 0)
PAINTS = [(200, 30, 30), (30, 60, 200), (230, 200, 30), (30, 160, 60), (240, 240, 240), (40, 40, 40)]


def texts():
    n = 330
    for lang in ('EN', 'DE', 'ES', 'FR', 'IT'):
        d = struct.pack('>h', 8) + struct.pack('>ii', 0, n) * 8 + struct.pack('>h', n)
        d += b''.join(utf(lang + str(i)) for i in range(n))
        put(lang + '.bin', d)


def cars(d=16, s=24, length=20, width=12):
    """car0: d direction frames (frame f heads f*360/d degrees clockwise from up), a rotated
    box each; car0.dtm: per frame the corners front-left, front-right, rear-left, rear-right and
    the two rear wheels; car0a..f.pal / bs0..5.pal: paints for the indexed sheet and preview"""
    def corners(f):
        a = math.radians(f * 360.0 / d)
        fx, fy, rx, ry = math.sin(a), -math.cos(a), math.cos(a), math.sin(a)
        pts = [(u, v) for u in (length / 2, -length / 2) for v in (-width / 2, width / 2)]
        pts += [(-length / 2 + 2, -width / 2), (-length / 2 + 2, width / 2)]
        return [(round(s / 2 + u * fx + v * rx), round(s / 2 + u * fy + v * ry)) for u, v in pts]

    def inside(x, y):
        f, px, py = x // s, x % s - s / 2 + .5, y - s / 2 + .5
        a = math.radians(f * 360.0 / d)
        u, v = px * math.sin(a) - py * math.cos(a), px * math.cos(a) + py * math.sin(a)
        return 1 if abs(u) <= length / 2 and abs(v) <= width / 2 else 0
    frames('car0', d, s, s)
    put('car0.dtm', bytes([d]) + b''.join(bytes([6] + [c for p in corners(f) for c in p]) for f in range(d)))
    base = [(0, 0, 0), PAINTS[0]]
    png('car0.png', s * d, s, None, inside, base)
    png('bs.png', 48, 32, None, lambda x, y: 1, base)
    frames('bs', 1, 48, 32)
    for i, c in enumerate(PAINTS):
        pal('car0' + 'abcdef'[i] + '.pal', [(0, 0, 0), c])
        pal('bs%d.pal' % i, [(0, 0, 0), c])


# Path types (GameScreen.initPresets and the race code): racer start types, opponent routes,
# checkpoint/goal routes, 99 start grid (south) and 98 finish line (north; checkPassed passes a
# car whose y is at or above it), 80 replay, 51/52, 88/89/11-14 tutorial.
W, H = 16, 32


def loop(c, y0=24):
    """clockwise loop c tiles inside the map edge, starting northwards at (c, y0)"""
    r, b = W - 1 - c, H - 1 - c
    return [(c, y0)] + [(c, y) for y in (18, 10) if y < y0] + [(c, c), (8, c), (r, c), (r, 10), (r, 18), (r, b), (8, b),
                                                                (c, b)]


def maps():
    paths = {98: [(1, 5), (6, 5)], 88: [(1, 14), (6, 14)], 120: [(4, 5), (8, 3)],
             125: [(4, 18), (4, 10), (8, 4), (11, 10)], 134: [(4, 18), (4, 10), (8, 4), (11, 10)]}
    for t, c, y0 in ((2, 5, 22), (101, 2, 24), (102, 5, 24), (103, 2, 26), (122, 2, 24), (123, 5, 24), (124, 2, 26),
                     (160, 2, 24), (161, 5, 24), (162, 2, 26), (132, 3, 18), (139, 3, 18), (136, 3, 18), (9, 4, 20),
                     (13, 5, 24), (14, 2, 26), (52, 5, 24)):
        paths[t] = loop(c, y0)
    for t in (99, 100, 121, 126, 130, 133, 135, 137, 151, 152, 155, 156, 80, 89, 12, 51):
        paths[t] = loop(4)
    # intro: the rival runs north up route 11 into the wall shape along the top edge, and one
    # point of the fly-through 80 (flag bit 0x4000 on x) shows its text
    paths[11] = [(2, 24), (2, 10), (2, 1)]
    paths[80] = [(x | 0x4000 if i == 4 else x, y) for i, (x, y) in enumerate(paths[80])]
    data = []
    for t, pts in sorted(paths.items()):
        data += [0x7FFF, t << 8 | len(pts)] + [v for p in pts for v in p]
    road = lambda x, y: 1 if 1 <= min(x, W - 1 - x, y, H - 1 - y) <= 5 else 0
    m = struct.pack('>hhhhBBBBBBb', W, H, len(paths), 1, 2, 0, 1, 1, 2, 2, 0) + bytes([2, 60, 120, 50, 90, 90, 90])
    m += bytes(road(x, y) for y in range(H) for x in range(W)) + bytes([0, 1])
    m += struct.pack('>h', len(data)) + struct.pack('>%dH' % len(data), *data)
    # one convex shape (mask 0xFF, 4 edges, bounding box in tiles, then per corner tile x, y,
    # fraction and the outward normal of the edge to the next corner): the top half row
    wall = [-252, 0, 0, W - 1, 0, 0, 0, 0, 0, -256, W, 0, 0, 256, 0, W, 0, 128, 0, 256, 0, 0, 128, -256, 0]
    m += struct.pack('>h', len(wall)) + struct.pack('>%dh' % len(wall), *wall)
    # .trg: one invisible object type (matches every map mask) and a placement script with
    # traffic spawners (command 9 southbound / 10 northbound lane car) on the side roads; boxes
    # of 2x2 tiles, so W/2 columns of u2 offsets, then per column u2 count and row-sorted records
    cols = [[] for _ in range(W // 2)]
    for x, ys, cmd in ((3, (6, 14, 22), 10), (12, (8, 16, 24), 9)):
        cols[x // 2] += [(y, x, cmd) for y in ys]
    script, body = b'', b''
    for c in cols:
        off = 0
        if c:
            off = 2 * len(cols) + len(body)
            body += struct.pack('>h', len(c)) + b''.join(
                bytes([0x80 | y // 2, (y % 2) << 4 | 8 | x % 2, 0, 0, cmd, 0, 0]) for y, x, cmd in c)
        script += struct.pack('>H', off)
    script += body
    trg = struct.pack('>h', 1) + bytes([0, 255, 8, 0, 0, 255, 255, 255, 255]) + struct.pack('>hh', 0, len(script)) + script
    tiles = struct.pack('>bbh', 32, 32, 2) + bytes([0, 0]) + struct.pack('>h', 0)
    for name in ('la', 'santafe', 'batonrouge', 'miami', 'Int'):
        put(name + '.dat', tiles)
        png(name + '.png', 32, 64, None, lambda x, y: y // 32, [(60, 120, 50), (90, 90, 90)], False)
    for name in ('la', 'santafe', 'batonrouge', 'miami', 'LAtut', 'LAint', 'SFint', 'BRint', 'FCint'):
        put(name + '.map', m)
        put(name + '.trg', trg)
    for name in ('iso_spr', 'int_spr'):
        sheet(name, 1, 8, 8, GREY)


def title():
    """/title: a silent MIDI loop, one track of one beat (division 96) holding a note at velocity 0
    and its end; the effects are AMR, which the emulator can't play, so none ships"""
    track = bytes([0, 0x90, 60, 0, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    put('title', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    texts()
    sheet('menufont', 140, 7, 7, WHITE)
    for name, w, h, c in (('splash1', 96, 48, GREY), ('splash2', 96, 48, GREY), ('splash3', 96, 48, GREY),
                          ('logo', 64, 32, GREY), ('mback', 176, 208, DARK),
                          ('portraitsbackground', 176, 48, GREY), ('newscaster', 48, 48, GREY)):
        png(name + '.png', w, h, c)
    sheet('portraits', 16, 32, 32, GREY)
    sheet('dash', 17, 24, 24, GREY)
    sheet('arrows', 4, 8, 8, WHITE)
    sheet('msel', 8, 16, 16, WHITE)
    sheet('particles', 1, 4, 4, GREY)
    anims('particles', ['dust', 'sparks', 'tyresmoke', 'hoodsmoke'], 0)
    sheet('arrowsign', 1, 8, 8, WHITE)
    anims('arrowsign', ['arrow'])
    sheet('nitro', 2, 8, 8, WHITE)
    anims('nitro', ['nitro'])
    cars()
    maps()
    title()


if __name__ == '__main__':
    main()
