#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar, puts their classes where javac and
# surefire see them, and has Debian's aapt compile src/main/res with the AARs' resources into
# target/resources.ap_ and the R classes into target/generated-sources/r.
set -euo pipefail
framework_res=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
work=$target/aar/unpacked
gen=$target/generated-sources/r
manifest=$base/src/main/AndroidManifest.xml
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for kind in main test; do
  [ -d "$target/aar/$kind" ] || continue
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$kind" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.lifecycle.runtime ]; then
      packages+=("$pkg")
      if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor attributes of the android namespace declared here.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$dir/res")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework_res" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
