#!/usr/bin/env python3
"""Works out the build's left-out list: compiles src/main/java, stubs/ and the generated R classes with javac,
drops each file that has an error, and repeats until the rest compiles; then writes the list into pom.xml
between the left-out markers. Run after `mvn -q generate-sources` (needs target/classes and the R classes).
  build/left-out.py [--dry]     --dry prints the list and the errors of the first round, changes nothing"""
import os, re, subprocess, sys, tempfile, glob

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(top)
PIECE = re.compile(r'\.\d+\.java$')

def classpath():
    out = '/tmp/fpin-cp.txt'
    if not os.path.exists(out) or os.path.getmtime(out) < os.path.getmtime('pom.xml'):
        subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + out,
                        '-Dmdep.includeScope=compile'], check=True, stdout=subprocess.DEVNULL)
    return open(out).read().strip() + ':target/classes'

def sources():
    main = [p for p in glob.glob('src/main/java/**/*.java', recursive=True) if not PIECE.search(p)]
    r = tempfile.mkdtemp()  # a copy of R, taken under the lock that build/errors.sh holds while it remakes R
    subprocess.run(['flock', '/tmp/fpin-build.lock', 'cp', '-r', 'target/generated-sources/r', r], check=True)
    rest = glob.glob('stubs/**/*.java', recursive=True) + glob.glob(r + '/**/*.java', recursive=True)
    return main, rest

def compile_(files, cp, outdir):
    with tempfile.NamedTemporaryFile('w', suffix='.txt', delete=False) as f:
        f.write('\n'.join(files))
    r = subprocess.run(['javac', '-proc:none', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8',
                        '-d', outdir, '-cp', cp, '@' + f.name], capture_output=True, text=True)
    os.unlink(f.name)
    bad = set()
    for line in r.stderr.splitlines():
        m = re.match(r'^(\S+\.java):\d+: error:', line)
        if m:
            bad.add(os.path.relpath(m.group(1)))
    return r.returncode, bad, r.stderr

def main():
    dry = '--dry' in sys.argv
    cp = classpath()
    main_, rest = sources()
    keep, out = list(main_) + rest, tempfile.mkdtemp()
    left, first = set(), None
    while True:
        rc, bad, err = compile_(keep, cp, out)
        if first is None:
            first = err
        if rc == 0:
            break
        if not bad:
            sys.exit('javac failed without naming a file:\n' + err[-3000:])
        outside = [b for b in bad if not b.startswith(('src/main/java/', 'stubs/'))]  # R
        if outside:
            sys.exit('errors in the R classes must be mended first:\n' +
                     '\n'.join(l for l in err.splitlines() if any(l.startswith(o) for o in outside))[:6000])
        left |= bad
        keep = [k for k in keep if k not in left]
        print(f'left out {len(left)} so far', file=sys.stderr)
    names = sorted(os.path.relpath(p, 'src/main/java' if p.startswith('src/') else 'stubs') for p in left)
    print(f'{len(main_) - len(names)} of {len(main_)} files compile; {len(names)} left out')
    if dry:
        print('\n'.join(names)); open('/tmp/fpin-errors.txt', 'w').write(first)
        return
    pom = open('pom.xml').read()
    body = ''.join(f'            <exclude>{n}</exclude>\n' for n in names)
    head, rest = pom.split('<!-- BEGIN left-out', 1)
    block, tail = rest.split('<!-- END left-out -->', 1)
    block = block[:block.index('<excludes>') + len('<excludes>')] + '\n' + \
        '            <exclude>**/*.?.java</exclude>\n            <exclude>**/*.??.java</exclude>\n' + body + \
        '          </excludes>\n          '
    pom = head + '<!-- BEGIN left-out' + block + '<!-- END left-out -->' + tail
    open('pom.xml', 'w').write(pom)
    open('/tmp/fpin-errors.txt', 'w').write(first)

main()
