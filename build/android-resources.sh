#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes the R classes with Debian's aapt
# (the part of an Android build that Maven lacks). Run by the pom in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r"
res_args=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/classes/resources.ap_" ${extra:+--extra-packages "$extra"}
mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$T/classes/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=life.axis.axisblinds
P
