#!/usr/bin/env bash
# 生成资源: 解开 AAR, 用 Debian 的 aapt 生成 R 和 target/resources.ap_, 并写 Robolectric 的 test_config.properties
set -euo pipefail
framework="$1"
base="$(cd "$(dirname "$0")" && pwd)"
target="$base/target"
aars="$target/aars"
work="$target/aar-unpacked"
gen="$target/generated-sources/r"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/compile/*.aar "$aars"/test/*.aar; do
    [ -f "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$work/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    out="$target/classes"
    case "$aar" in "$aars"/test/*) out="$target/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    case "$aar" in "$aars"/test/*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jalvolor.diwushikong.sytiantongcontrollerproject
PROPS
