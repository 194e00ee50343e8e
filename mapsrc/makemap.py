#!/usr/bin/env python3
"""Makes the sample map package of the app.

  python3 mapsrc/makemap.py           -> src/main/assets/IPFNQK5VGF-android-1.0.4-debug.mp3
  python3 mapsrc/makemap.py --newer   -> the newer map the test server offers:
                                         src/test/resources/server/IPFNQK5VGF/android-1.0.4-debug.zip
                                         and .../android-1.0.4-debug/timestamp

The package is a zip of the map folder: the binary map files read by com.symetix.model.MapData and
FloorData (big-endian, every file starts with an int buffer size), sqc.sqlite, html/, popular/, TIMER.
"""
import calendar, os, sqlite3, struct, sys, tempfile, zipfile, zlib

NEWER = '--newer' in sys.argv[1:]

# ------------------------------------------------------------------ content
TIMER = '1400000000' if NEWER else '1318526689'
MAP = 'IPFNQK5VGF'
FLOORS = [('floor1', '1 этаж'), ('floor2', '2 этаж')]        # file name, floor name
WIDTH, HEIGHT, BACKGROUND = 1000, 800, (0xE6, 0xE6, 0xE6, 0xFF)

# Shops; the index is the destination index and the DB destination_id.
# name, floor, graph nodes, main node, rect (x1, y1, x2, y2), search, pavilion, icon, branded
SHOPS = [
	('Микрон',   0, [0], 0,  (100, 100, 300, 300), 'микрон чипы',      'Павильон 1', 'logo0.png', '1'),
	('Ангстрем', 0, [2], 2,  (500, 100, 700, 300), 'ангстрем',         'Павильон 1', 'logo1.png', '0'),
	('Элвис',    1, [6], 6,  (100, 100, 300, 300), 'элвис процессоры', 'Павильон 2', '',          '0'),
	('Миландр',  1, [],  -1, (500, 100, 700, 300), 'миландр',          'Павильон 2', '',          'false'),
]
if NEWER:
	SHOPS.append(('Новая компания', 1, [5], 5, (350, 520, 550, 700), 'новая', 'Павильон 2', '', '0'))
CORRIDORS = [(50, 320, 950, 380), (50, 420, 950, 480)]          # per floor, destIndex -1
LINES = [[(20, 20), (980, 20)], [(20, 780), (980, 780)]]        # one line per floor
LABELS = ['Каталог', 'Микросхемы']                              # strings after the shop names

# graph: floor, x, y, node_type (1 = stair); links both ways, length = rounded distance or given
NODES = [(0, 200, 350, 0), (0, 400, 350, 0), (0, 600, 350, 0), (0, 800, 350, 1),
         (1, 800, 450, 1), (1, 400, 450, 0), (1, 200, 450, 0)]
EDGES = [(0, 1), (1, 2), (2, 3), (3, 4, 50), (4, 5), (5, 6)]

# styles (r, g, b, a): polygon fillNS, fillS, fillH, strokeNS, strokeS, strokeH
POLY_STYLES = [
	[(0xA8, 0xC8, 0xF0, 255), (0xF0, 0xB0, 0x50, 255), (0xF0, 0xD8, 0x90, 255),
	 (0x40, 0x60, 0x90, 255), (0x90, 0x50, 0x10, 255), (0x90, 0x78, 0x30, 255)],   # 0 shop
	[(0xFF, 0xFF, 0xFF, 255), (0xFF, 0xFF, 0xFF, 255), (0xFF, 0xFF, 0xFF, 255),
	 (0xA0, 0xA0, 0xA0, 255), (0xA0, 0xA0, 0xA0, 255), (0xA0, 0xA0, 0xA0, 255)],   # 1 corridor
]
LINE_STYLES = [((0x60, 0x60, 0x60, 255), 2)]                    # colour, width
TEXT_STYLES = [((0x00, 0x00, 0x00, 255), 14)]                   # colour, size

TAGS = [('микросхемы', [0, 2])]                                 # tag name, destinations

def utc(d, h):                                                   # 2011-10-d h:00 UTC
	return calendar.timegm((2011, 10, d, h, 0, 0))

DB = {
	'categories(category_id INTEGER, name TEXT, parent INTEGER)':
		[(2, 'Каталог', 0), (3, 'Микросхемы', 2)],
	'destinations(destination_id INTEGER, name TEXT, search TEXT, pavilion TEXT, icon TEXT, branded TEXT, description TEXT)':
		[(i, s[0], s[5], s[6], s[7], s[8], 'company%d.html' % i) for i, s in enumerate(SHOPS)],
	'categories_to_destination(category_id INTEGER, destination_id INTEGER)':
		[(2, 0), (2, 1), (2, 3), (3, 0), (3, 2)],
	'events(event_id INTEGER, date_from INTEGER, date_to INTEGER, title TEXT, description TEXT, day_filter TEXT, category_filter TEXT)':
		[(1, utc(15, 10), -1, 'Открытие выставки', 'event1.html', '15 октября', 'Конференция'),
		 (2, utc(15, 14), utc(15, 15), 'Семинар по микросхемам', 'event2.html', '15 октября', 'Семинар'),
		 (3, utc(16, 11), -1, 'Круглый стол', 'event3.html', '16 октября', 'Конференция')],
	'events_to_destination(event_id INTEGER, destination_id INTEGER)': [(1, 0)],
	'ads(id INTEGER, place TEXT, img TEXT, dest_id TEXT)': [(1, '1', 'banner1.png', '0'), (2, '6', 'banner2.png', '1')],
	'android_metadata(locale TEXT)': [('ru_RU',)],
}

HTML = {'info.html': 'Полезная информация о выставке.', 'about.html': 'О выставке микроэлектроники.'}
HTML.update(('company%d.html' % i, 'Компания «%s».' % s[0]) for i, s in enumerate(SHOPS))
HTML.update({'event1.html': 'Открытие выставки.', 'event2.html': 'Семинар по микросхемам.',
             'event3.html': 'Круглый стол.'})

PNGS = {'logo0.png': (16, 16, (0xD0, 0x30, 0x30)), 'logo1.png': (16, 16, (0x30, 0x70, 0xD0)),
        'banner1.png': (40, 20, (0x30, 0xA0, 0x50)), 'banner2.png': (40, 20, (0xE0, 0xA0, 0x20))}

# ------------------------------------------------------------------ binary writers
def short(v): return struct.pack('>h', v)
def integer(v): return struct.pack('>i', v)
def string(t): b = t.encode('utf-8'); return short(len(b)) + b
def color(c): return bytes(c)                                    # r, g, b, a
def mapfile(body): return integer(8192) + body                   # buffer size, then the data
END = short(0x7EEF)                                              # DataValidator.validateBlockEnd
MAGIC = integer(0x4E4D4631)                                      # DataValidator.validateSharedPlatform

def rect(r): x1, y1, x2, y2 = r; return [(x1, y1), (x2, y1), (x2, y2), (x1, y2)]
def points(pts): return short(len(pts)) + b''.join(integer(x) + integer(y) for x, y in pts)
def table(items, write): return short(len(items)) + b''.join(write(it) for it in items)

def node(name_id, type_, children=()):                           # DestinationNode
	return short(name_id) + short(type_) + short(len(children)) + b''.join(children)

def floor_file(f):
	# polygons: style, destIndex, rect
	polys = [(0, i, s[4]) for i, s in enumerate(SHOPS) if s[1] == f] + [(1, -1, CORRIDORS[f])]
	texts = [(i, s[4]) for i, s in enumerate(SHOPS) if s[1] == f]
	return mapfile(MAGIC + integer(WIDTH) + integer(HEIGHT) + color(BACKGROUND) + short(1) + END
		+ table(polys, lambda p: short(p[0]) + points(rect(p[2]))) + END                       # strokes
		+ table(polys, lambda p: short(p[0]) + short(p[1]) + points(rect(p[2]))
			+ table([0, 1, 2, 0, 2, 3], short)) + END                                         # polygons
		+ table([LINES[f]], lambda l: short(0) + points(l)) + END                               # lines
		+ short(0) + END                                                                        # icons
		+ table(texts, lambda t: integer((t[1][0] + t[1][2]) // 2) + integer((t[1][1] + t[1][3]) // 2)
			+ short(0) + short(t[0])) + END                                                    # texts
		+ short(-1) + END)                                                                      # bounding polygon

def graph_file():
	links = [[] for _ in NODES]
	for e in EDGES:
		a, b = e[0], e[1]
		n = e[2] if len(e) > 2 else round(((NODES[a][1] - NODES[b][1]) ** 2 + (NODES[a][2] - NODES[b][2]) ** 2) ** 0.5)
		links[a].append((b, n))
		links[b].append((a, n))
	return mapfile(table(list(range(len(NODES))), lambda i: short(NODES[i][0]) + integer(NODES[i][1])
		+ integer(NODES[i][2]) + short(NODES[i][3]) + table(links[i], lambda l: short(l[0]) + integer(l[1]))))

def database():
	with tempfile.TemporaryDirectory() as d:
		path = os.path.join(d, 'sqc.sqlite')
		db = sqlite3.connect(path)
		for t, rows in DB.items():
			db.execute('CREATE TABLE ' + t)
			db.executemany('INSERT INTO %s VALUES (%s)' % (t.split('(')[0], ','.join('?' * len(rows[0]))), rows)
		db.commit()
		db.close()
		return open(path, 'rb').read()

def png(w, h, rgb):
	def chunk(tag, data): return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
	raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def page(text):
	return ('<html><head><meta charset="utf-8"></head><body><p>%s</p></body></html>\n' % text).encode('utf-8')

# ------------------------------------------------------------------ the map folder
names = [s[0] for s in SHOPS] + LABELS
category = node(names.index('Микросхемы'), 101, [node(i, 0) for i in range(len(SHOPS))])
files = {
	'TIMER': TIMER.encode(),
	'levels.nml': mapfile(table(FLOORS, lambda f: string(f[0]) + string(f[1]) + short(0) + short(0) + short(0) + short(1))),
	'project_pallete.sty': mapfile(table(POLY_STYLES, lambda s: b''.join(map(color, s))) + END
		+ table(LINE_STYLES, lambda s: color(s[0]) + short(s[1])) + END
		+ table(TEXT_STYLES, lambda s: color(s[0]) + short(s[1])) + END
		+ short(0)),                                             # image styles: none
	'graf.nmg': graph_file(),
	'strings.nms': mapfile(table(names, string)),
	'destinations.nmd': mapfile(table(SHOPS, lambda s: short(names.index(s[0])) + short(s[1])
		+ table(s[2], short) + short(s[3]))),
	'categories_flat.nmc': mapfile(node(0, 0, [category])),
	'categories.nmc': mapfile(node(0, 0, [category])),
	'tagnames.nms': mapfile(table([t[0] for t in TAGS], string)),
	'tags.nmt': mapfile(table(TAGS, lambda t: table(t[1], short))),
	'sqc.sqlite': database(),
	'html/': None,
	'popular/': None,
}
for i, (fname, _) in enumerate(FLOORS):
	files[fname + '.nmf'] = floor_file(i)
files.update(('html/' + n, page(t)) for n, t in HTML.items())
files.update(('popular/' + n, png(*p)) for n, p in PNGS.items())

# ------------------------------------------------------------------ the zip
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
if NEWER:
	server = os.path.join(root, 'src/test/resources/server', MAP)
	out = os.path.join(server, 'android-1.0.4-debug.zip')
	os.makedirs(os.path.join(server, 'android-1.0.4-debug'), exist_ok=True)
	with open(os.path.join(server, 'android-1.0.4-debug', 'timestamp'), 'w') as f:
		f.write('%s|%s\n' % (TIMER, MAP))
else:
	out = os.path.join(root, 'src/main/assets', MAP + '-android-1.0.4-debug.mp3')
	os.makedirs(os.path.dirname(out), exist_ok=True)
with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
	for name in sorted(files):                                   # a folder entry comes before its files
		info = zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0))
		info.compress_type = zipfile.ZIP_DEFLATED
		if files[name] is None:
			info.external_attr = 0o40755 << 16 | 0x10
		z.writestr(info, files[name] or b'')
print(os.path.normpath(out))
