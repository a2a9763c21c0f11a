#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aars: puts each AAR's classes
# in target/classes, makes R.java for the app and each library package and the resources apk with
# Debian's aapt, and writes the test_config.properties that Robolectric reads.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=bf.sunna.awkaat
PROPS
