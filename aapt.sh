#!/usr/bin/env bash
# Build step of the pom (generate-sources): Debian's aapt makes com.cydavia.app.R, the AARs' R
# classes and the resource package that Robolectric reads; the AARs' classes go into
# target/classes, since Maven puts no AAR on a class path.
set -euo pipefail
cd "$(dirname "$0")"
t=${1:-$PWD/target}
gen=$t/generated-sources/r
rm -rf "$gen" "$t/aar-res"
mkdir -p "$gen" "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar) d=$t/aars/$n
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && unzip -qo "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && unzip -qo "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$t/aar-res/$n"
    # aapt v1 refuses <id name="x"/> in values
    find "$t/aar-res/$n" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$t/aar-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.cydavia.app
PROPS
