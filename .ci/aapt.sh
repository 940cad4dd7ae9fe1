#!/bin/bash
# Run by pom.xml (generate-sources). Unpacks every AAR in target/aar, puts its classes on the
# class path (target/classes), links app + library resources with aapt v1 into one resource APK,
# compiles the R classes of the app and of every library package, and writes Robolectric's
# com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/r"
mkdir -p "$T/aar/x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$jar" -d "$T/classes"; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id name=".."/> (an aapt2 shorthand), and Debian's framework-res.apk is
    # API 29, so it lacks android:lStar (API 31): rewrite the one, drop the other
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/r" -F "$T/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
EOF
