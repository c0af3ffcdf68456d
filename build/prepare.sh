#!/usr/bin/env bash
# Puts the AAR classes on the class path and, for main, makes R and the resource APK with Debian's aapt.
# Usage: prepare.sh main|test <target dir>
set -euo pipefail
mode=$1; target=$2; base=$(cd "$(dirname "$0")/.." && pwd)
if [ "$mode" = main ]; then out=$target/classes; else out=$target/test-classes; fi
mkdir -p "$out"
work=$target/aar-unpacked/$mode
rm -rf "$work"; mkdir -p "$work"
resargs=(); packages=()
for aar in "$target"/aar/$mode/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -f "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA "$out"/module-info.class
  if [ "$mode" = main ] && [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31, newer than Debian's framework-res)
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
if [ "$mode" = main ]; then
  mkdir -p "$target/generated-sources/r"
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${resargs[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
else
  mkdir -p "$out/com/android/tools"
  cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
PROPS
fi
