#!/usr/bin/env bash
# Build step that Maven can't do itself: unpacks the AARs' classes into target/classes, links
# their resources and the app's with aapt2 into R.java and target/resources.ap_, and tells
# Robolectric where they are. Called by pom.xml with the target folder.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
flat=$target/flat
mkdir -p "$target/aar" "$flat" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -q "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
        [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o "$flat/$(basename "$dir").zip"
    fi
    if [ -f "$flat/$(basename "$dir").zip" ]; then
        overlays+=(-R "$flat/$(basename "$dir").zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -f "$flat/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${overlays[@]}" -R "$flat/app.zip" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --java "$target/generated-sources/r" -o "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=gt.com.softlogic.columna_cotizador
PROPS
