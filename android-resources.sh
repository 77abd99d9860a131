#!/usr/bin/env bash
# Builds R.java for the app and its AARs, and the resource table Robolectric loads, with Debian's aapt.
# First it unpacks each AAR and puts its classes on the classpath (main or test, by the AAR's scope).
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
out=$1 framework=$2 root=$(cd "$(dirname "$0")" && pwd)
args=() packages=()
for file in "$out"/aars/*/*.aar; do
  aar=${file%.aar} name=$(basename "$aar") scope=$(basename "$(dirname "$file")")
  classes="$out/classes"; [ "$scope" = test ] && classes="$out/test-classes"
  if [ ! -d "$aar" ]; then
    unzip -q -o "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; fi  # 11: an empty jar
    done
  fi
  [ -f "$aar/AndroidManifest.xml" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  res="$out/library-res/$name"
  if [ ! -d "$res" ]; then
    mkdir -p "$res" && cp -r "$aar/res/." "$res/"
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  args+=(-S "$res")
done
mkdir -p "$out/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.galtedex.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
