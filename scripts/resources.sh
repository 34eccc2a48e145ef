#!/usr/bin/env bash
# Unpacks the support libraries' AARs (Maven can't put them on a classpath) and runs aapt:
# R for the app and each AAR package, the app's resource package, and the tests' resource
# package, which lays src/test/res over src/main/res.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
common=(--auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -I "$framework")
aapt package -f -m --extra-packages "$extra" -J "$out/generated-sources/r" \
    -S src/main/res "${res[@]}" "${common[@]}" -F "$out/app.ap_"
test_res=()
[ -d src/test/res ] && test_res=(-S src/test/res)
aapt package -f "${test_res[@]}" -S src/main/res "${res[@]}" "${common[@]}" -F "$out/test.ap_"
