#!/usr/bin/env python3
"""Writes the placeholder resource pack beside this script: /header and /data in ResourceStore's format, and /pku.

The art is missing: every image is a flat colour of a size that fits its place, every model one plain quad.
Run from anywhere: python3 src/main/resources/make_resources.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LINK = "http://localhost/"


def png(width, height, rgba):
    """A flat-colour RGBA PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgba) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def loading_bar(width, height):
    """ARGB pixels row by row (big-endian ints), the width as the last int."""
    pixels = [0xFF000000 | (0x40 + 0xBF * x // width) << 16 | 0x80 << 8 for _ in range(height) for x in range(width)]
    return struct.pack(">%dI" % (len(pixels) + 1), *(pixels + [width]))


def m3g(mesh_ids, half_size):
    """An M3G file: a World holding one Group of quad meshes with the given user IDs."""
    def u32(value):
        return struct.pack("<I", value & 0xFFFFFFFF)

    def obj3d(user_id=0):
        return u32(user_id) + u32(0) + u32(0)  # user ID, no animation tracks, no user parameters

    def node(user_id=0):  # no transforms; rendering and picking on, opaque, every scope, no alignment
        return obj3d(user_id) + b"\0\0" + b"\1\1\xff" + u32(-1) + b"\0"

    objects = []  # (type, data); object index = position + 2, the header being 1

    def add(kind, data):
        objects.append((kind, data))
        return len(objects) + 1

    s = half_size
    positions = add(20, obj3d() + bytes([2, 3, 0]) + struct.pack("<H", 4)
                    + struct.pack("<12h", -s, -s, 0, s, -s, 0, -s, s, 0, s, s, 0))
    vertices = add(21, obj3d() + bytes([255, 255, 255, 255]) + u32(positions) + struct.pack("<4f", 0, 0, 0, 1)
                   + u32(0) + u32(0) + u32(0))
    strip = add(11, obj3d() + b"\1\0" + u32(1) + u32(4))  # implicit indices from 0, one strip of 4
    compositing = add(6, obj3d() + b"\1\1\1\1" + bytes([68, 0]) + struct.pack("<2f", 0, 0))
    polygon = add(8, obj3d() + bytes([160, 165, 168]) + b"\0\0\1")
    material = add(13, obj3d() + bytes([0x33, 0x33, 0x33, 0xCC, 0xCC, 0xCC, 255, 0, 0, 0, 0, 0, 0])
                   + struct.pack("<f", 0) + b"\0")
    appearance = add(3, obj3d() + b"\0" + u32(compositing) + u32(0) + u32(polygon) + u32(material) + u32(0))
    meshes = [add(14, node(mesh_id) + u32(vertices) + u32(1) + u32(strip) + u32(appearance)) for mesh_id in mesh_ids]
    group = add(9, node() + u32(len(meshes)) + b"".join(u32(m) for m in meshes))
    add(22, node() + u32(1) + u32(group) + u32(0) + u32(0))  # the World: its group, no camera, no background

    def section(body, compress):
        data = zlib.compress(body) if compress else body
        head = bytes([1 if compress else 0]) + u32(len(data) + 13) + u32(len(body)) + data
        return head + u32(zlib.adler32(head))

    identifier = b"\xabJSR184\xbb\r\n\x1a\n"
    body = b"".join(bytes([kind]) + u32(len(data)) + data for kind, data in objects)
    rest = section(body, True)
    size = len(identifier) + 9 + 4 + (5 + 2 + 1 + 4 + 4 + 1) + len(rest)
    header = bytes([0]) + u32(12) + b"\1\0\0" + u32(size) + u32(size) + b"\0"
    return identifier + section(header, False) + rest


def pku(text, seed=0x1234567, multiplier=48271, modulus=2147483647):
    """The link text scrambled as App.loadConfig unscrambles it (Java int arithmetic)."""
    def i32(value):
        return (value + 2 ** 31) % 2 ** 32 - 2 ** 31

    def rem(a, b):  # Java's %: the sign of the dividend
        return i32(abs(a) % abs(b) * (1 if a >= 0 else -1))

    key = i32(seed * -seed)
    state = i32(key * -key)
    plain = text.encode("utf-8")
    data = bytearray(plain)
    checksum = 0
    for i in range(len(data) - 1, -1, -1):
        state = rem(i32(multiplier * state), modulus)
        checksum += plain[i] - 256 * (plain[i] > 127)
        data[i] ^= state & 0xFF
    return (struct.pack(">iii", seed, multiplier ^ key, modulus ^ i32(key * -key)) + struct.pack(">H", len(data))
            + bytes(data) + struct.pack(">B", checksum & 0xFF))


def main():
    # images 0-12, per screen size: ((width, height) for width >= 240, for smaller screens), flat colour
    menu, label, corner = ((24, 24), (20, 20)), ((80, 20), (60, 16)), ((48, 20), (36, 16))
    normal, selected = (90, 90, 200, 255), (240, 200, 40, 255)
    images = [(menu, normal), (menu, selected)] * 3 + [  # menu: resume, link, exit; each normal then selected
        (label, (120, 120, 120, 255)), (label, (40, 200, 80, 255)),  # 6, 7: auto-play off / on
        (corner, (200, 60, 60, 255)), (corner, (60, 160, 220, 255)), (corner, (60, 90, 120, 255)),  # 8, 9, 10: editor
        (corner, (200, 120, 40, 255)), (corner, (160, 60, 200, 255))]  # 11, 12: show; 11's height < screen height / 5
    groups = [(1, [png(w, h, colour) for w, h in sizes]) for sizes, colour in images]  # (type, entries)
    groups.append((2, [loading_bar(160, 4)]))
    for rid in range(14, 28):  # 14-22 the firework kinds, 23-26 the editor commands, 27 the spinners' arrow
        groups.append((0, [m3g([28, 29] if rid == 23 else [0], 8 if rid == 27 else 20)]))
    groups.append((1, [png(16, 16, (255, 255, 255, 255))]))  # 28: charge meter texture
    groups.append((1, [png(32, 32, (230, 230, 90, 255))]))  # 29: texture of model 23

    entries = sum(len(e) for _, e in groups)
    header = struct.pack(">ii", len(groups), entries) + bytes([2, 1, 2])  # two dimensions; the screen size has 2 values
    for kind, variants in groups:
        if len(variants) == 2:  # typed, one dimension (the screen size, index 1), one entry per value
            header += bytes([1 | 2 | 4, kind, 1, 1])
        else:
            header += bytes([1, kind]) if kind else bytes([0])
    name = "/data".encode("utf-8")
    header += struct.pack(">H", 1) + struct.pack(">H", len(name)) + name + struct.pack(">i", entries)
    data = b"".join(struct.pack(">i", len(v)) + v for _, variants in groups for v in variants)

    for name, content in (("header", header), ("data", data), ("pku", pku(LINK))):
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(content)


if __name__ == "__main__":
    main()
