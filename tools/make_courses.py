#!/usr/bin/env python3
"""Writes the race course files src/main/assets/course/courseNN.dat (NN = circuits.txt row).

Stand-in course data in the plainest working form: each course is a closed loop of eight
straights and eight 45-degree corners on screen (a rectangle with cut corners, driven
clockwise), on an isometric map of 60 x 30 tiles. The layout is the one TrackMap.load reads (big-endian, as
StreamUtils):
  byte w, byte h, byte trackId, byte offset0, byte offset1, byte orientation,
  byte nPoints + nPoints x (short x, short y),
  int startX, int startY (TrackMap adds the orientation shift; orientation 3: +10, +5),
  short gridOffset0, short gridOffset1,
  2 x edge list [byte n + n x (short x, short y)]: list 0 = inner border, list 1 = outer border,
      vertex i of one list pairs with vertex i of the other; straight i runs from vertex i to i+1,
  2 x wall list [byte n + n x (int x0, int y0, int x1, int y1, float dx, float dy)]: the borders,
      (dx, dy) pushes a car that hit the wall back onto the road,
  h x w tile stacks, row by row: byte count, then per cell byte (0x80 | chip type).
Chip types (chips.txt rows): 0 road, 1 gravel, 2 snow, 3 grass off the course, 4 start line.
Run: python3 tools/make_courses.py
"""
import os
import struct

# index: (outer x0, y0, x1, y1, road width, corner cut, surface chip, map size)
COURSES = {
    0: (-500, 280, 500, 840, 100, 150, 0, 37),   # 城市赛道: road
    1: (-600, 320, 600, 960, 100, 150, 1, 43),   # 山地赛道: gravel
    2: (-550, 300, 550, 900, 100, 150, 2, 40),   # 雪原赛道: snow
}
ORIENTATION = 3  # clockwise; cars cross the start line toward -gridX (leftward on the bottom side)
K = 2 ** 0.5 - 1


def octagon(x0, y0, x1, y1, c):
    """A rectangle with its corners cut by c, clockwise on screen from the bottom-right."""
    return [(x1 - c, y1), (x0 + c, y1), (x0, y1 - c), (x0, y0 + c),
            (x0 + c, y0), (x1 - c, y0), (x1, y0 + c), (x1, y1 - c)]


def inside(poly, x, y):
    """Point in a convex polygon given clockwise on screen (y down)."""
    for k in range(len(poly)):
        ax, ay = poly[k]
        bx, by = poly[(k + 1) % len(poly)]
        if (bx - ax) * (y - ay) - (by - ay) * (x - ax) < 0:
            return False
    return True


def course(index, x0, y0, x1, y1, d, c, surface, size):
    out = bytearray()
    b = lambda v: out.extend(struct.pack('>b', v))
    s = lambda v: out.extend(struct.pack('>h', v))
    i = lambda v: out.extend(struct.pack('>i', v))
    f = lambda v: out.extend(struct.pack('>f', v))
    out.extend(struct.pack('>BB', size, size))
    b(index); b(0); b(0); b(ORIENTATION)
    b(0)  # no points
    # straight 0 is the bottom side, driven leftward from vertex 0
    outer = octagon(x0, y0, x1, y1, c)
    inner = [(round(x), round(y)) for x, y in octagon(x0 + d, y0 + d, x1 - d, y1 - d, c - d * K)]
    line_x, line_y = inner[0][0] - 350, y1 - d // 2          # start line, 350 along straight 0
    i(line_x - 10); i(line_y - 5)
    s(0); s(0)
    for border in (inner, outer):
        b(len(border))
        for x, y in border:
            s(x); s(y)
    cx, cy = (x0 + x1) / 2, (y0 + y1) / 2
    for border, sign in ((inner, 1), (outer, -1)):
        b(len(border))
        for k in range(len(border)):
            ax, ay = border[k]
            bx, by = border[(k + 1) % len(border)]
            nx, ny = by - ay, ax - bx                       # a normal of the wall
            ln = (nx * nx + ny * ny) ** 0.5
            nx, ny = nx / ln, ny / ln
            if (nx * ((ax + bx) / 2 - cx) + ny * ((ay + by) / 2 - cy)) * sign < 0:
                nx, ny = -nx, -ny                           # point it at the road
            i(ax); i(ay); i(bx); i(by); f(nx * 2.0); f(ny * 2.0)
    for row in range(size):
        for col in range(size):
            x, y = 30 * (col - row) + 30, 15 * (col + row) + 15   # tile centre
            on_road = inside(outer, x, y) and not inside(inner, x, y)
            chip = surface if on_road else 3
            if on_road and y > y1 - d and abs(x - line_x) <= 30:
                chip = 4
            b(1); out.append(0x80 | chip)
    return bytes(out)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    folder = os.path.join(here, '..', 'src', 'main', 'assets', 'course')
    os.makedirs(folder, exist_ok=True)
    for index, spec in COURSES.items():
        with open(os.path.join(folder, 'course%02d.dat' % index), 'wb') as fh:
            fh.write(course(index, *spec))


if __name__ == '__main__':
    main()
