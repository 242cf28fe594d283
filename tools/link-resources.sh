#!/usr/bin/env bash
# Puts the AARs' classes on the class path (unzipped into target/classes) and links the app's and the AARs'
# resources with Debian's aapt into R classes for com.all.giftplay and every library package; writes the file
# by which Robolectric finds the linked resources. Argument: the build directory.
set -euo pipefail
T=$(realpath "$1")
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
# Fresh classes each build: kapt sees target/classes, and Dagger skips factories it finds there.
rm -rf "$T/aar" "$T/classes" && mkdir -p "$T/aar" "$T/classes"
res=() pkgs=()
for a in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.all.giftplay$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/giftplay.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$T/giftplay.ap_
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.all.giftplay
EOT
