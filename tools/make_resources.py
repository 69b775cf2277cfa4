#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: blank art (one plain colour),
frame sheets, animation lists, text tables, car sheets and the smallest maps, in the formats
the game's loaders read (big-endian, as DataInputStream). Run from the project root."""
import os, struct, zlib

OUT = 'src/main/resources'


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def sheet(base, frames, w, h, rgba, directions=None):
    """base.dat: frames of w x h side by side in base.png"""
    d = struct.pack('>hhBB', frames, directions or frames, w, h)
    d += b''.join(struct.pack('>hhBBhh', 0, 0, w, h, i * w, 0) for i in range(frames))
    put(base + '.dat', d)
    png(base + '.png', w * frames, h, rgba)


def anims(base, names, mode=1):
    """base.ani: one single-frame animation per name"""
    put(base + '.ani', struct.pack('>b', len(names)) + b''.join(
        utf(n) + struct.pack('>hhBBB', 100, mode, 1, 0, 0) for n in names))


WHITE, GREY, DARK, CLEAR = (255, 255, 255, 255), (128, 128, 128, 255), (20, 30, 60, 255), (0, 0, 0, 0)


def texts():
    n = 330
    for lang in ('EN', 'DE', 'ES', 'FR', 'IT'):
        d = struct.pack('>h', 8) + struct.pack('>ii', 0, n) * 8 + struct.pack('>h', n)
        d += b''.join(utf(lang + str(i)) for i in range(n))
        put(lang + '.bin', d)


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
    sheet('bs', 1, 16, 16, GREY)
    sheet('particles', 1, 4, 4, GREY)
    anims('particles', ['dust', 'sparks', 'tyresmoke', 'hoodsmoke'], 0)
    sheet('arrowsign', 1, 8, 8, WHITE)
    anims('arrowsign', ['arrow'])
    sheet('nitro', 1, 8, 8, WHITE)
    anims('nitro', ['nitro'])


if __name__ == '__main__':
    main()
