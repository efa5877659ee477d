#!/usr/bin/env bash
# Puts the AAR dependencies on the class paths and makes R with Debian's aapt:
#  - each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, test-only AARs into
#    target/test-classes;
#  - aapt builds R.java for the app and the libraries, and the resource package that Robolectric
#    reads (target/resources.ap_), from src/main/res and the AARs' res/ (copies rewritten where
#    Android 10's aapt cannot read newer resources);
#  - com/android/tools/test_config.properties tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar-unpacked
# Every build starts from fresh class directories: kapt reads target/classes, and classes an
# earlier build compiled there would hide the aggregation that Hilt redoes.
rm -rf "$work" "$target/generated-sources/r" "$target/generated-sources/kapt" "$target/classes" "$target/test-classes"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Test-only AARs: those that the test-scoped dependencies name (see pom.xml).
test_only='androidx.test|androidx.compose.ui.ui-test|androidx.work.work-testing'
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest=$target/classes
  if [[ $name =~ ^($test_only) ]]; then dest=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$dest"
  done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # Android 10's aapt: <id name="X"/> as an item, and no android:lStar attribute.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.torvador.gateway
PROPS
