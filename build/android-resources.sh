#!/usr/bin/env bash
# Build step run by Maven (generate-sources): does what the Android Gradle plugin would.
# Unpacks the AAR libraries onto the class paths (test-only ones onto the test class path), links
# the app's and the libraries' resources with aapt into target/resources.ap_, compiles the library
# R classes, and tells Robolectric where the manifest and the linked resources are.
# The app's own R stays src/main/java/.../R.java; res/values/public.xml pins its ids.
set -euo pipefail
framework_res=$1
t=target
gen=$t/generated-sources/aapt
rm -rf $t/aar-x "$gen"
mkdir -p $t/aar-x "$gen" $t/classes $t/test-classes/com/android/tools
res_args=()
packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  out=$t/test-classes
  [ -f $t/aar/main/$name.aar ] && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  [ $out = $t/classes ] || continue
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$gen" -F $t/resources.ap_
rm "$gen/com/teltara/parentapp/R.java"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d $t/classes
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.teltara.parentapp
EOF
