#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources), after copy-dependencies has put the AARs in target/aar.
# Unpacks each AAR's classes (test-only ones into target/test-classes), compiles and links the app's and the
# libraries' resources with aapt2 into target/resources.ap_, writes the libraries' R classes, and tells
# Robolectric where the manifest and the resources are. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/unpacked" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    if [[ -f $t/aar/main/$name.aar ]]; then
        out=$t/classes
        [[ -d $dir/res ]] && aapt2 compile --dir "$dir/res" -o "$t/res/lib-$name.zip"
        [[ -s $dir/R.txt ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$out"
done

# The committed R classes stay the compiled ones: pin their ids (styleable aside; a style's '.' is '_' there).
for r in src/main/java/com/priberex/app/R.java src/main/java/androidx/fragment/R.java; do
    awk '/static final class/ { type = $5 }
         type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
             name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
             printf "com.priberex.app:%s/%s = 0x%08x\n", type, name, $6 }' "$r"
done | sort -u > "$t/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids "$t/stable-ids.txt" \
    --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -o "$t/resources.ap_" "$t"/res/lib-*.zip -R "$t/res/app.zip"
rm "$t/generated-sources/r/com/priberex/app/R.java" "$t/generated-sources/r/androidx/fragment/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.priberex.app
EOF
