#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the aars that maven-dependency-plugin copied to
# target/aars, makes R and target/resources.ap_ with Debian's aapt, puts the aars' classes where
# javac (target/classes) and surefire (target/test-classes) find them, and tells Robolectric where
# the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=$root/target
mkdir -p "$out/unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=()
packages=()
for scope in compile test; do
    dest=$out/classes
    [ "$scope" = test ] && dest=$out/test-classes
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$out/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$dest" && jar xf "$jar" && rm -rf META-INF)
        done
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.torvetia.android
PROPS
