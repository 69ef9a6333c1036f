#!/usr/bin/env bash
# Unpacks the AAR dependencies' classes into target/classes, packs the builtin plugin bundle
# (src/main/bundle) into the asset shadow/builtin.zip, and builds R and the resource table with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-x target/generated-sources/r target/assets target/bundle
mkdir -p target/aar-x target/classes target/generated-sources/r target/test-classes/com/android/tools target/assets/shadow
res=(-S src/main/res); pkgs=()
for aar in target/aar/*.aar; do
  n=$(basename "$aar" .aar); d=target/aar-x/$n; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt reads <item type="id"> where aapt2 also takes <id>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# The builtin bundle (schema 1): manifest.json, manager.apk and plugin.zip, whose config.json names
# runtime.apk, loader.apk and business.apk. Each placeholder APK holds its AndroidManifest.xml and classes.dex.
b=src/main/bundle; t=$PWD/target/bundle; mkdir -p "$t"
for apk in manager runtime loader business; do
  mkdir -p "$t/$apk"; cp "$b/$apk/AndroidManifest.xml" "$b/classes.dex" "$t/$apk/"
  (cd "$t/$apk" && jar --create --no-manifest --file "$t/$apk.apk" AndroidManifest.xml classes.dex)
done
cp "$b/config.json" "$b/manifest.json" "$t/"
(cd "$t" && jar --create --no-manifest --file plugin.zip config.json runtime.apk loader.apk business.apk \
  && jar --create --no-manifest --file ../assets/shadow/builtin.zip manifest.json manager.apk plugin.zip)
# Debian's framework-res (API 29) has no systemExempted service type (API 34): aapt gets the manifest
# without that attribute, while Robolectric reads the manifest as written.
sed 's| android:foregroundServiceType="[^"]*"||' src/main/AndroidManifest.xml > target/AndroidManifest.xml
extra=$(IFS=:; echo "com.drarobex.shadow.host${pkgs[*]:+:${pkgs[*]}}")
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.abjlvcha.main
P
