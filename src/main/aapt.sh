#!/bin/bash
# Run by Maven: links the app's, Capacitor's and the AARs' resources, writes the R classes,
# and puts the AARs' classes among the app's for javac and Robolectric.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aars r
mkdir -p aars r classes
res=() packages=()
for aar in dependency/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar
  find "$dir/res" -path '*values*' -type f -exec sed -i -E 's#<id name="([^"]+)" ?/>#<item name="\1" type="id"/>#; \#<attr name="android:lStar"/>#d' {} +
  res+=(-S "target/$dir/res")
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
cd ..
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
