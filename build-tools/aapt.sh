#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks each AAR that copy-dependencies put in
# target/aar, puts its classes.jar into target/classes, and has Debian's aapt (v1) link the app's
# res/ and assets/ with every AAR's res/ against the framework-res.apk, giving R.java for the app and
# each library package, and the resource package Robolectric loads (test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
aar=$t/aar; gen=$t/generated-sources/r; classes=$t/classes
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$gen" "$classes" "$t/test-classes/com/android/tools"
res_args=(-S "$root/src/main/res"); pkgs=(); assets=()
[ -d "$root/src/main/assets" ] && assets=("${assets[@]}")
for f in "$aar"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.brimelix.oneplayer
P
