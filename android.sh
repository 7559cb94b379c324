#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
# unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes into the
# class output, makes R and target/resources.ap_ with Debian's aapt, tells Robolectric where they
# are, and builds the engine stand-in stubs/keengame with gcc.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
exploded=$target/aar-exploded
gen=$target/generated-sources/r
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/native"

resdirs=(-S src/main/res -S stubs/downloader/res)
packages=(com.qualetra.sdk.flaresdk com.google.android.vending.expansion.downloader)
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$exploded/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
    "${resdirs[@]}" "${assets[@]}" "${extra[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The app's Manifest class (its permission names) is kept in src/main/java.
rm -f "$gen/com/qualetra/monsterio/Manifest.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.qualetra.monsterio
EOF

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -o "$target/native/libkeengame.so" stubs/keengame/keengame.c \
    -I "$java_home/include" -I "$java_home/include/linux" -lpthread
