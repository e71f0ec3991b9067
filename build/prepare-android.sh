#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path and makes R and the resources apk with aapt.
# Called by Maven (exec plugin, generate-sources) with the build directory as its argument.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# Classes that a stand-in in stubs/ replaces: the served one lacks a member the code calls.
SKIP='com/viewpagerindicator/CirclePageIndicator*'
# unpack AAR $1 into $T/aar-x/<artifact>, its classes into $2
unpack() {
  local aar=$1 out=$2 name dir
  dir=$(dirname "$(dirname "$aar")")  # <group path>/<artifact>: named <last part of group>-<artifact>
  name=$(basename "$(dirname "$dir")")-$(basename "$dir")
  dir=$T/aar-x/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' "$SKIP" -d "$out" >/dev/null 2>&1 || [ $? -eq 11 ]; fi
    done
    touch "$dir/.done"
  fi
}
[ -d "$T/aar" ] && find "$T/aar" -name '*.aar' | sort | while read -r a; do unpack "$a" "$T/classes"; done
[ -d "$T/test-aar" ] && find "$T/test-aar" -name '*.aar' | sort | while read -r a; do unpack "$a" "$T/test-classes"; done

# Resource folders: the app's first, then the libraries from most to least dependent.
ORDER="support-design support-appcompat-v7 support-recyclerview-v7 support-cardview-v7 support-transition
  support-coordinatorlayout constraint-constraint-layout support-support-media-compat support-support-compat"
args=(-S "$B/src/main/res")
for n in $ORDER; do [ -d "$T/aar-x/$n/res" ] && args+=(-S "$T/aar-x/$n/res"); done
for d in "$T"/aar-x/*/; do
  n=$(basename "$d")
  case " $(echo $ORDER) test-monitor espresso-espresso-idling-resource " in *" $n "*) continue;; esac
  [ -d "$d/res" ] && args+=(-S "$d/res")
done
# R classes for each library package (read from the AAR manifests) and for the stand-ins' R (stubs/).
pkgs=$(for m in "$T"/aar-x/*/AndroidManifest.xml; do
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | grep -v '^androidx\.test' | tr '\n' ':')
pkgs=${pkgs}com.facebook
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" -A "$B/src/main/assets" \
  "${args[@]}" --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"
