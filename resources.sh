#!/bin/bash
# Stands in for the Android Gradle plugin's resource step, run by `mvn` at generate-sources:
# unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, links
# the app's, Capacitor's and the AARs' resources with aapt into the resource apk that Robolectric
# reads, and writes the R classes of the libraries (the app's own R.java is committed).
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
