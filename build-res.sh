#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the class path and links all resources with aapt:
# R for com.uc.vadda, com.garbeto.media and each AAR package, the resource APK, and Robolectric's config.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/classes $t/maven-status/maven-compiler-plugin/compile
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res); pkgs=(com.garbeto.media)
for aar in $t/aar/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$aar" -d "$d"; }
  [ -f "$d/classes.jar" ] && { unzip -qqo "$d/classes.jar" -d $t/classes -x "META-INF/*" || [ $? = 11 ]; }
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages $extra -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.uc.vadda
P
