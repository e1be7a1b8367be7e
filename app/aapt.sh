#!/usr/bin/env bash
# Unpacks the aars that copy-dependencies left in target/aars (classes onto the class path, res/ to aapt)
# and the test-only ones of target/test-aars (classes onto the test class path), makes R and the resource
# apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
root=$1; target=$2; framework=$3
unpacked=$target/aars-unpacked
rm -rf "$unpacked"; mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
[ -d "$root/src/main/res" ] && res_args+=(-S "$root/src/main/res")
[ -d "$root/src/main/assets" ] && res_args+=(-A "$root/src/main/assets")
packages=com.pelrofen.idcardscan

# unpack <aar> <classes dir>: prints the folder the aar was unpacked to
unpack() {
    local dir=$unpacked/$(basename "$1" .aar) jar
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$2" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
    done
    echo "$dir"
}

for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt reads <item type="id" .../> but not the <id .../> shorthand.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -e "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.pengyang.retail.hjt_plus_flutter
PROPS
