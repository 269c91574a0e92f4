#!/usr/bin/env bash
# Run by Maven in generate-sources: builds the source tree that the compilers read, unpacks the
# AndroidX AARs onto the class paths, links the resources with Debian's aapt and writes the
# Robolectric test config. See shared notes on the build for why each step is needed.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java less the files named in scripts/excluded-sources.txt (they don't compile yet).
rm -rf "$T/app-src" && mkdir -p "$T/app-src"
cp -r src/main/java/. "$T/app-src/"
sed -e 's/#.*//' -e '/^\s*$/d' scripts/excluded-sources.txt | while read -r f; do
    rm -f "$T/app-src/com/draterex/app/$f"
done

# 2. AARs: classes.jar of each onto target/classes (main) or target/test-classes (test).
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x"
for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for aar in "$T/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar); dir=$T/aar-x/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -qq -o "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$out" 2>/dev/null || [ $? -eq 11 ]
        fi
    done
done

# 3. Resources: the app's res and each library's res, linked by aapt against the framework.
gen=$T/gen-r; rm -rf "$gen" "$T/lib-res" && mkdir -p "$gen" "$T/lib-res"
res_args=(); packages=()
for dir in "$T"/aar-x/*/; do
    name=$(basename "$dir")
    [ -d "$dir/res" ] && [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] || continue
    cp -r "$dir/res" "$T/lib-res/$name"
    find "$T/lib-res/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$T/lib-res/$name"); packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
    -J "$gen" -F "$T/resources.ap_" --auto-add-overlay --extra-packages "$extra"
rm -f "$gen/com/draterex/app/R.java"   # the app's own R.java is committed
find "$gen" -name R.java > "$T/gen-r.list"
javac -nowarn -d "$T/classes" @"$T/gen-r.list"

# 4. Robolectric finds the manifest and resources through this file.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.draterex.app
CONF
