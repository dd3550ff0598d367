#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): puts the classes of the support
# library's AARs on the class paths and makes R and the resource package with aapt.
# Usage: res.sh AAPT FRAMEWORK_RES_APK
set -euo pipefail
aapt=$1; framework=$2
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aars/x
res=(); pkgs=()
for kind in main test; do
    for aar in $t/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aars/x/$(basename "$aar" .aar)
        rm -rf "$d"; mkdir -p "$d"
        (cd "$d" && jar xf "$OLDPWD/$aar")
        out=$t/classes; [ $kind = test ] && out=$t/test-classes
        [ -f "$d/classes.jar" ] && (cd $out && jar xf "$OLDPWD/$d/classes.jar")
        if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
"$aapt" package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/app.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$t/app.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
