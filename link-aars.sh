#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs' classes, and link the app's resources with
# theirs by Debian's aapt into R (generated-sources/r) and res.apk, which Robolectric reads.
set -eu
target=$1
base=$(cd "$(dirname "$0")" && pwd)
res=(-S "$base/src/main/res")
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$target/aar/unpacked/$name
    classes=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
    rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$out/res" ]; then
        # aapt 10 takes no short <id name="x"/>
        find "$out/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$out/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/res.apk"
