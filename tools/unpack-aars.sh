#!/usr/bin/env bash
# Build step called by pom.xml (maven-antrun-plugin): Maven puts no AAR on a class path, so this
# unpacks the androidx AARs, puts their classes on the main or test class path, and links the app's
# resources with theirs through Debian's aapt into the resource APK that Robolectric loads.
#   tools/unpack-aars.sh main <aar>...   classes into target/classes, resources linked
#   tools/unpack-aars.sh test <aar>...   classes into target/test-classes
set -euo pipefail
scope=$1; shift
target=$PWD/target
classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
mkdir -p "$classes"
res_dirs=(); packages=()
for aar in "$@"; do
  dir=$target/aars/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x META-INF/MANIFEST.MF || [ $? = 11 ]; }  # 11: only a manifest
  done
  if [ "$scope" = main ] && [ -d "$dir/res" ]; then
    # aapt knows API 29 only: android:lStar becomes a local attr, and <id name=".."/> an <item>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ "$scope" = main ] || exit 0

gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_dirs[@]}" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's own R stays the hand-written src/main/java/com/taldalio/shiori/R.java.
rm -f "$gen/com/taldalio/shiori/R.java"
javac -nowarn -d "$classes" $(find "$gen" -name R.java)

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.taldalio.shiori
PROPS
