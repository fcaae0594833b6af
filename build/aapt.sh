#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and compiles the app's resources with aapt:
# it generates R (com.syvonix.dwblive.R, com.syvonix.R and each AAR's R) and the resource
# package that Robolectric loads through test_config.properties.
set -euo pipefail
base=$1
target=$2
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
S=()
P=""
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
  fi
  if [ -d "$dir/res" ]; then
    S+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then
    P="$P:$pkg"
  fi
done
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${S[@]}" -A "$base/src/main/assets" --auto-add-overlay \
  --extra-packages "com.syvonix$P" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.syvonix.dwblive
PROPS
