#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs, puts their classes on the class path and links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into target/res.apk and R classes.
set -e
cd target
capacitor=../node_modules/@capacitor/android/capacitor/src/main
resources=() packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt 10 reads neither <id name=".."/> nor API 31's android:lStar.
  grep -rlE '<id name=|"android:lStar"' "$dir/res" | xargs -r sed -i -E \
    's/<id name=("[^"]*")/<item type="id" name=\1/; s/"android:lStar"/"android_lStar" format="float"/'
  resources+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
rm -rf assets r && mkdir -p assets r && cp -r $capacitor/assets/. ../src/main/assets/. assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S $capacitor/res "${resources[@]}" \
  -A assets -F res.apk -J r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
