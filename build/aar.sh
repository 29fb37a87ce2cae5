#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/
# to aapt, which writes R for the app and every library package, and the resource file that
# Robolectric reads through com/android/tools/test_config.properties.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aar="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for f in "$aar"/*.aar; do
    d="${f%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.selrilio.summer
PROPS
