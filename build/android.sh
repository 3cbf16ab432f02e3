#!/usr/bin/env bash
# Android steps of the Maven build (called by exec-maven-plugin in generate-sources, from the
# project's root): each AAR's classes onto the class path, R and the resource package from aapt,
# the binder interfaces from aidl, and Robolectric's test_config.properties.
set -euo pipefail
target=$1
aars=$target/aars
gen=$target/generated-sources
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen/r" "$gen/aidl"

res_args=(-S src/main/res)
packages=com.renvevex.libballyhooj:com.symbol.zebrahud:com.renvevex.lime.zebracamera
for file in "$aars"/*.aar; do
    aar=${file%.aar}/
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar" && unzip -qo "$file" -d "$aar"
        # Debian's aapt knows ids only as <item type="id">
        find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    fi
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    # material's resources don't link with Debian's aapt; only its classes are used
    case "$aar" in */com.google.android.material.material/) continue ;; esac
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        res_args+=(-S "$aar"res)
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
        [ -n "$pkg" ] && packages=$packages:$pkg
    fi
done
# ThemeManager's in-call styles "T_<rrggbb>", looked up by name: one for each colour whose channels
# are multiples of 15 (ThemeManager rounds a brand colour to one), that colour as the accent
themes=$gen/theme-res/values
if [ ! -f "$themes/hl_theme_colors.xml" ]; then
    mkdir -p "$themes"
    {
        echo '<resources>'
        for r in $(seq 0 15 255); do for g in $(seq 0 15 255); do for b in $(seq 0 15 255); do
            printf -v c '%02x%02x%02x' "$r" "$g" "$b"
            echo "<style name=\"T_$c\"><item name=\"android:colorAccent\">#$c</item><item name=\"colorAccent\">#$c</item></style>"
        done; done; done
        echo '</resources>'
    } > "$themes/hl_theme_colors.xml"
fi
res_args+=(-S "$gen/theme-res" -A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    --extra-packages "$packages" -J "$gen/r" -F "$target/resources.ap_"

find src/main/aidl -name '*.aidl' -print0 | while IFS= read -r -d '' f; do
    # parcelable declarations produce no code
    grep -qE '^\s*parcelable\s' "$f" && continue
    aidl --lang=java -I src/main/aidl -o "$gen/aidl" "$f"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renvevex.lime.hlsdk
PROPS

# The native library "yuv" of ImageTransform (stubs/native) in target/native. System.loadLibrary("yuv")
# looks for libyuv.so, so this one links Debian's libyuv by its soname, libyuv.so.0.
mkdir -p "$target/native"
if [ ! -f "$target/native/libyuv.so" ] || [ stubs/native/image_transform.c -nt "$target/native/libyuv.so" ]; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
        stubs/native/image_transform.c -o "$target/native/libyuv.so" -l:libyuv.so.0
fi
