#!/usr/bin/env python3
"""Adds the plain resources that the code names and src/main/res lacks, and nothing else:
ids (values/ids.xml), strings with a text made from the name (values/strings.xml; getString(R.string.X, a, b)
gets %1$s %2$s), colours (values/colors.xml), dimensions (values/dimens.xml) and drawables (one small
solid-colour PNG each in drawable/; names that differ only by a state suffix get different colours).
Resources that need real content (layouts, arrays, menus, styles, anims, raw) are written by hand; this
lists those still missing. Existing resources, the libraries' included, are never changed.
  build/res-scaffold.py        (run from anywhere; reads src/main/java, stubs/ and src/main/res)"""
import glob, hashlib, os, re, struct, zlib

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(top)
RES = 'src/main/res'
REF = re.compile(r'(?<![\w.])(?:com\.zalrolix\.fpin\.)?R\.(\w+)\.(\w+)')
XREF = re.compile(r'@(?:\+)?(string|color|dimen|drawable|id|layout|style|array|anim|menu|raw|mipmap)/(\w+)')
FILE_TYPES = ('layout', 'drawable', 'anim', 'menu', 'raw', 'xml', 'mipmap', 'color', 'font', 'animator')

def read(p):
    return open(p, encoding='utf-8', errors='replace').read()

def existing():
    have = set()
    roots = [RES] + glob.glob('target/aar-x/*/res')
    for root in roots:
        for d in glob.glob(root + '/*/'):
            kind = os.path.basename(d.rstrip('/')).split('-')[0]
            for f in glob.glob(d + '*'):
                if kind == 'values':
                    for t, n in re.findall(r'<(\w+(?:-\w+)?)\s[^>]*name="([\w.]+)"', read(f)):
                        if t == 'item':
                            m = re.search(r'<item\s[^>]*type="(\w+)"[^>]*name="%s"|<item\s[^>]*name="%s"[^>]*type="(\w+)"' % (n, n), read(f))
                            t = (m.group(1) or m.group(2)) if m else 'item'
                        t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(t, t)
                        have.add((t, n.replace('.', '_')))
                elif kind in FILE_TYPES:
                    have.add((kind, os.path.basename(f).split('.')[0]))
                    if f.endswith('.xml'):
                        for n in re.findall(r'@\+id/(\w+)', read(f)):
                            have.add(('id', n))
    return have

def wanted():
    refs, fmt = set(), {}
    for f in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/**/*.java', recursive=True):
        s = read(f)
        refs |= set(REF.findall(s))
        for m in re.finditer(r'getString\(\s*R\.string\.(\w+)\s*,', s):
            depth, n, i = 1, 1, m.end()
            while i < len(s) and depth:
                c = s[i]
                depth += c in '([{'; depth -= c in ')]}'
                n += c == ',' and depth == 1
                i += 1
            fmt[m.group(1)] = max(fmt.get(m.group(1), 0), n)
    for f in glob.glob(RES + '/**/*.xml', recursive=True):
        refs |= {(t, n) for t, n in XREF.findall(read(f))}
    return refs, fmt

def words(name):
    name = re.sub(r'([a-z])([A-Z])', r'\1 \2', name).replace('_', ' ').split()
    drop = {'txt', 'btn', 'dlg', 'lbl', 'str', 'msg', 'title', 'text'}
    w = [x.lower() for x in name]
    while len(w) > 1 and w[0] in drop:
        w.pop(0)
    s = ' '.join(w)
    return s[:1].upper() + s[1:]

def colour(name):
    for k, v in (('transparent', '#00000000'), ('white', '#FFFFFF'), ('black', '#000000'), ('red', '#D32F2F'),
                 ('green', '#388E3C'), ('blue', '#1976D2'), ('gray', '#9E9E9E'), ('grey', '#9E9E9E')):
        if k in name.lower():
            return v
    h = hashlib.md5(name.encode()).digest()
    return '#%02X%02X%02X' % (h[0] // 2 + 64, h[1] // 2 + 64, h[2] // 2 + 64)

def dimen(name):
    n = name.lower()
    for k, v in (('stroke', '1dp'), ('radius', '4dp'), ('margin', '8dp'), ('offset', '8dp'), ('padding', '8dp'),
                 ('height', '48dp'), ('width', '320dp'), ('size', '16sp')):
        if k in n:
            return v
    return '16dp'

def png(path, rgb, size=24):
    raw = b''.join(b'\0' + bytes(rgb) * size for _ in range(size))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)) +
                chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def append(path, items):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    body = read(path).rsplit('</resources>', 1)[0] if os.path.exists(path) else \
        '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
    open(path, 'w', encoding='utf-8').write(body + ''.join(items) + '</resources>\n')

def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace("'", "\\'")

def main():
    have, (refs, fmt) = existing(), wanted()
    missing = sorted(r for r in refs if r not in have and r[0] != 'styleable')
    out = {'id': [], 'string': [], 'color': [], 'dimen': []}
    left = []
    for t, n in missing:
        if t == 'id':
            out['id'].append(f'    <item type="id" name="{n}" />\n')
        elif t == 'string':
            args = ' '.join(f'%{i}$s' for i in range(1, fmt.get(n, 0) + 1))
            out['string'].append(f'    <string name="{n}">{esc(words(n))}{": " + args if args else ""}</string>\n')
        elif t == 'color':
            out['color'].append(f'    <color name="{n}">{colour(n)}</color>\n')
        elif t == 'dimen':
            out['dimen'].append(f'    <dimen name="{n}">{dimen(n)}</dimen>\n')
        elif t in ('drawable', 'mipmap'):
            os.makedirs(f'{RES}/{t}', exist_ok=True)
            c = colour(n)
            png(f'{RES}/{t}/{n}.png', bytes.fromhex(c[1:7]))
        else:
            left.append(f'{t}/{n}')
    for t, f in (('id', 'ids'), ('string', 'strings'), ('color', 'colors'), ('dimen', 'dimens')):
        if out[t]:
            append(f'{RES}/values/{f}.xml', out[t])
        print(f'added {len(out[t])} {t}')
    print('still missing, to write by hand:', ' '.join(left) or 'none')

main()
