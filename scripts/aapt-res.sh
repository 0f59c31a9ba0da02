#!/bin/sh
set -e
cd "$(dirname "$0")/.."
pk=""; sargs=""
for d in target/aarx/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    n=$(basename $d); rm -rf target/aarres/$n; mkdir -p target/aarres; cp -r $d/res target/aarres/$n
    find target/aarres/$n -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    sargs="$sargs -S target/aarres/$n"; pk="$pk:$p"
  elif [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk="$pk:$p"
  fi
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $sargs --extra-packages "${pk#:}" -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -A src/main/assets -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.welvitra.come
EOP
