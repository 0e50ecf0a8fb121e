#!/bin/bash
# Run by mvn: unpacks the AARs into the class path, links all resources with aapt into the apk
# that Robolectric reads, and writes the libraries' R classes (the app's R.java is committed).
set -e
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aars $T/gen && mkdir -p $T/aars $T/gen $T/classes $T/test-classes/com/android/tools
args=(-S src/main/res -S $CAP/res) packages=
for aar in $T/aar/*.aar; do
  d=$T/aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $T/classes; done
  [ -d $d/res ] || continue
  # aapt knows API 29: it lacks the short <id/> form and android:lStar.
  find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/name="android:lStar"/format="float" name="android_lStar"/g' {} +
  args+=(-S $d/res)
  packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" -A $CAP/assets -F $T/resources.apk -m -J $T/gen \
  --custom-package com.getcapacitor.android --extra-packages ${packages#:}
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.belvirel.hood
PROPS
