#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aars, puts their classes on the compile
# and test class paths, and builds the resource table (target/resources.ap_) with the libraries'
# R classes using Debian's aapt. The app's own R.java is committed; public.xml pins its ids.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$root/target}
stamp=$t/aar/.done
if [ -f "$stamp" ] && [ -z "$(find "$root/pom.xml" "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$0" -newer "$stamp" | head -1)" ]; then
    exit 0
fi
rm -rf "$t/aar" "$t/aar-test" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-test" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
pkgs=()
for a in "$t"/aars/main/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt1 knows no android:lStar (API 31) and no short <id name="x"/> form.
        { grep -rl 'lStar' "$d/res" || true; } | xargs -r sed -i '/lStar/d'
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
    fi
    pkg=$({ grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" || true; } | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

# Test-only AARs go to the test class path.
for a in "$t"/aars/test/*.aar; do
    if [ -f "$t/aars/main/$(basename "$a")" ]; then continue; fi
    d=$t/aar-test/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$t/test-classes"; fi
    done
done

# Debian's framework-res predates android:dataExtractionRules (API 31): aapt gets the manifest
# without it, Robolectric the whole manifest.
grep -v 'dataExtractionRules' "$root/src/main/AndroidManifest.xml" > "$t/aar/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'kr.meltetia.app' | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$t/aar/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res[@]}" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/kr/meltetia/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=kr.meltetia.app
EOF
touch "$stamp"
