#!/usr/bin/env bash
# Build step (Maven, phase generate-sources): puts the AARs' classes on the class paths and links the
# Android resources with Debian's aapt.
#   - every AAR of target/aars/main is unpacked; its classes.jar and libs/*.jar go into target/classes,
#     those of the test-only AARs (target/aars/test) into target/test-classes;
#   - aapt links src/main/res with the AARs' res against framework-res.apk into target/kc/resources.ap_
#     and writes the library R classes into target/generated-sources/r (the app's own R is hand-written).
# Usage: tools/android-prepare.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1; FW=$2
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
X=$T/aar-x; mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/kc"

unpack() {  # aar destination-classes-dir
  local a=$1 out=$2 d=$X/$(basename "$1" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
    if [ -d "$d/res" ]; then   # aapt v10 reads neither <id name=".."/> nor android:lStar
      { grep -rlE '<id name=|lStar' "$d/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g; s# android:lStar="[^"]*"##g' "$f"
      done
    fi
    touch "$d/.done"
  fi
}

main_aars=$(ls "$T"/aars/main/*.aar 2>/dev/null || true)
res=(); pkgs=()
for a in $main_aars; do
  unpack "$a" "$T/classes"
  d=$X/$(basename "$a" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

gen=$T/kc/gen; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res[@]}" -F "$T/kc/resources.ap_" -J "$gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.app.kclatinopremium$' | paste -sd:)"
rm -f "$gen/com/app/kclatinopremium/R.java"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources"; cp -r "$gen" "$T/generated-sources/r"
