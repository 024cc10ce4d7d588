#!/usr/bin/env bash
# Compiles src/main/res (and packs src/main/assets) with Debian's aapt into target/resources.ap_ and the R classes, together with the
# resources of the AAR libraries (so that androidx.core.R and the others exist and hold the same ids).
# aapt 1 lacks two things that the AARs' aapt 2 resources use: the <id> tag, and attributes newer than
# Debian's framework-res (android:lStar); the copies under target/aar-res are adjusted for it. The styleable keeps
# an own attribute in android:lStar's place, so that androidx.core's ColorStateListItem_android_lStar exists.
# Usage: build/aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1; framework=$2
gen=$target/generated-sources/r
rm -rf "$target/aar-res"; mkdir -p "$target/aar-res" "$gen"
args=(); pkgs=()
for a in "$target"/aars/*.aar; do
  d=$target/aar-res/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' -e 's/ android:lStar="[^"]*"//g' {} +
    find "$d/res" -path '*/color*' -name '*.xml' -exec sed -i -E 's/ (android|app):lStar="[^"]*"//g' {} +
    args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I "$framework" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
