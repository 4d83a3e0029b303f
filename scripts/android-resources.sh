#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts
# their classes into target/classes, and has Debian's aapt make R and the resource apk Robolectric reads.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/assets" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor format= on android: attrs inside declare-styleable.
    find "$dir/res" -name '*.xml' -exec perl -pi -e \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s/ format="[^"]*"// if /<attr[^>]*name="android:/' {} +
    res+=(-S "$dir/res")
  fi
  package=$(perl -ne 'print $1 and exit if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
  case "$package" in
    androidx.cardview|androidx.coordinatorlayout|"") ;; # their R classes are kept by hand in src/main/java
    *) packages="$packages:$package" ;;
  esac
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$t/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$packages"
