#!/usr/bin/env bash
# Puts the Android libraries (AARs that Maven copies into $1/aars) on the class path, and runs Debian's aapt
# over the app's and the libraries' resources: R classes into $1/generated-sources/r, the resource package
# $1/resources.ap_ that Robolectric loads, and the test_config.properties that points Robolectric at it.
set -euo pipefail
build=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"

for file in "$build"/aars/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] && continue
  unzip -qo "$file" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  # aapt reads ids declared as <item type="id">, not the newer <id> tag
  find "$aar" -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qqo "$jar" -d "$build/classes"; fi
  done
done

res=(-S "$base/src/main/res")
packages=()
for aar in "$build"/aars/*/; do
  [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ] || continue
  res+=(-S "$aar"res)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$build/generated-sources/r" -F "$build/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$build/resources.ap_
android_custom_package=com.sollaren.federal
PROPS
