#!/usr/bin/env bash
# Puts the classes of the .aar dependencies on the classpath and makes R with Debian's aapt.
# Called by the pom at generate-sources, after maven-dependency-plugin copied the aars to target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aars/x" "$T/generated-sources/r"
mkdir -p "$T/aars/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=()
pkgs=()
# extract AAR DIR [res]: its classes.jar and libs/*.jar into DIR; with res, its res and package for aapt.
extract() {
    local aar=$1 dest=$2 x="$T/aars/x/$(basename "$1" .aar)"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ -n "${3:-}" ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        res+=(-S "$x/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
}

for aar in "$T"/aars/main/*.aar; do
    case "$(basename "$aar")" in
        palette-*) unzip -q -o -j "$aar" classes.jar -d "$T/aars" && mv "$T/aars/classes.jar" "$T/aars/palette-classes.jar" ;;
        *) extract "$aar" "$T/classes" res ;;
    esac
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || extract "$aar" "$T/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.tt.inovanex
EOF
