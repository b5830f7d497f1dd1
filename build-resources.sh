#!/usr/bin/env bash
# Unpacks every AAR that dependency:copy put in target/aar and puts its classes on the class path
# (target/classes), builds the resource APK that Robolectric
# reads from src/main/res and the AARs' res/, and writes R.java for com.galvivo.ui and each AAR package.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$(realpath "$file")")
    classes="$target/classes"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$(realpath "$jar")" && rm -rf META-INF/MANIFEST.MF); fi
    done
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
