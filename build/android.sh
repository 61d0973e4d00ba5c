#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that the dependency plugin
# copied, puts their classes on the compile and test class paths, and runs Debian's aapt over the
# app's res/ and the AARs' res/ to write the R classes and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

# raw/debugger is the zip of src/main/debugger (folders before their files, as ProjectService unzips it),
# with the script runtime, res/raw/iviewer.js, as debugger/iviewer.js.
mkdir -p "$target/generated-res/raw"
(cd src/main/debugger && python3 -c 'import sys, zipfile, os
with zipfile.ZipFile(sys.argv[1], "w") as z:
    for root, dirs, files in sorted(os.walk(".")):
        for name in sorted(dirs): z.write(os.path.join(root, name)[2:] + "/")
        for name in sorted(files): z.write(os.path.join(root, name)[2:])
    z.write(sys.argv[2], "debugger/iviewer.js")' "$target/generated-res/raw/debugger.zip" ../res/raw/iviewer.js)
res_args=(-S src/main/res -S "$target/generated-res")
packages=com.russound.myrussound
for aar in "$target"/aars/main/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
# AARs that only the tests use (androidx.test:monitor and the like, which Robolectric brings).
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] && continue
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
