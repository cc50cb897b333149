#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, or
# target/test-classes for the test ones) and runs aapt over the app's and the AARs' resources:
# it writes R.java for each package and target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
RES=""
PKGS=""
for scope in main test; do
  [ $scope = main ] && OUT=$T/classes || OUT=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $OUT
    done
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      RES="$RES -S $dir/res"
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt --extra-packages "${PKGS#:}" -F $T/resources.ap_
