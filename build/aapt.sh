#!/bin/bash
# Builds what the Android plug-in would: R classes and the resource package through Debian's aapt,
# and puts the classes of the unpacked AARs (target/aars) on the class path (target/classes).
set -e
T="$1"; cd "$(dirname "$0")/.."
res=(); pkgs=()
for f in "$T"/aars/*.aar; do rm -rf "${f%.aar}"; mkdir -p "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; done
for aar in "$T"/aars/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$aar/res" ] && pkgs+=("$p")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_"
# The app's own Manifest.java is the one compiled.
find "$T/generated-sources/r" -name Manifest.java -delete
for jar in "$T"/aars/*/classes.jar; do unzip -qo "$jar" -d "$T/classes" || [ $? -le 1 ]; done
rm -rf "$T/classes/META-INF"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.dranelio.AlaDarbi
PROPS
