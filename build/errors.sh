#!/usr/bin/env bash
# Compiles everything (src/main/java but the A.N.java pieces, stubs/, R) with nothing left out and prints the
# javac errors of the files under the given path prefixes (relative to the checkout; none = all), then a count.
# Adds the placeholder resources that the code names (build/res-scaffold.py) and remakes R first, under a lock,
# so that several of these can run at once. Needs one `mvn -q generate-sources` before the first use.
#   build/errors.sh src/main/java/com/zalrolix/wrenda/mode stubs/com/facebook
cd "$(dirname "$0")/.." || exit 1
out=$(mktemp -d)
(
  flock 9
  python3 build/res-scaffold.py >/dev/null
  bash build/prepare-android.sh "$PWD/target" >"$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }
  cp -r target/generated-sources/r "$out/r"
  [ -s /tmp/fpin-cp.txt ] && [ /tmp/fpin-cp.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath \
    -Dmdep.outputFile=/tmp/fpin-cp.txt -Dmdep.includeScope=compile >/dev/null
) 9>/tmp/fpin-build.lock || exit 1
{ find src/main/java -name '*.java' | grep -vE '\.[0-9]+\.java$'; find stubs "$out/r" -name '*.java'; } > "$out/files"
javac -proc:none -nowarn -Xmaxerrs 1000000 -encoding UTF-8 -d "$out/classes" \
  -cp "$(cat /tmp/fpin-cp.txt):$(ls target/aar-x/*/classes.jar target/aar-x/*/libs/*.jar 2>/dev/null | tr '\n' :)" @"$out/files" 2> "$out/errors"
python3 - "$out/errors" "$@" <<'PY'
import re, sys
lines = open(sys.argv[1], encoding='utf-8', errors='replace').read().splitlines()
prefixes = sys.argv[2:]
keep, n, files = False, 0, set()
for l in lines:
    m = re.match(r'^(\S+\.java):\d+: (error|warning):', l)
    if m:
        keep = not prefixes or any(m.group(1).startswith(p) for p in prefixes)
        if keep and m.group(2) == 'error':
            n += 1; files.add(m.group(1))
    elif re.match(r'^\d+ errors?$', l):
        keep = False
    if keep:
        print(l)
total = sum(1 for l in lines if re.match(r'^\S+\.java:\d+: error:', l))
print(f'== {n} errors in {len(files)} files under {" ".join(prefixes) or "everything"} ({total} in all)')
PY
rm -rf "$out"
