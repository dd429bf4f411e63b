#!/bin/bash
# Run by Maven (antrun, generate-sources) in the project dir, after copy-dependencies has put the
# AARs in target/aar/<scope>/. Unzips each AAR's classes.jar (+ libs/*.jar) into target/classes
# (test-scope AARs, e.g. androidx.test:monitor, into target/test-classes); runs aapt over
# src/main/res + the AARs' res, giving R.java for the app and for every library package
# (target/generated-sources/r) and the resource package target/resources.ap_ (+ src/main/assets);
# points Robolectric at it in target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  echo "android-res.sh: run apt-get install -y aapt android-framework-res" >&2; exit 1
fi
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
args=(-S src/main/res) pkgs=()
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
for aar in $T/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -qo $aar -d $d
  out=$T/classes; if [[ $aar == $T/aar/test/* ]]; then out=$T/test-classes; fi
  for jar in $d/classes.jar $d/libs/*.jar; do unzip -qo $jar -d $out; done
  if [[ $out == $T/test-classes ]]; then continue; fi
  if [ -d $d/res ]; then args+=(-S $d/res); fi
  if [ -s $d/R.txt ] || [ -n "$(ls -A $d/res 2>/dev/null)" ]; then pkgs+=($(pkg $d/AndroidManifest.xml)); fi
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${args[@]}" \
  --extra-packages $(IFS=:; echo "com.telink:${pkgs[*]}") -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric (binary resources) reads resources, assets and the manifest from this package
echo "android_resource_apk=$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
