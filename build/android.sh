#!/bin/bash
# Does what Android's Gradle plugin would: unpacks the AARs that Maven copied to target/aar
# (classes on the class path, res through aapt), builds the resource APK with aapt, generates
# R for the library packages only (the app's own R.java is hand-written, pinned by public.xml),
# and tells Robolectric where the APK is. Also makes the catalog stand-in's key.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/assets $T/generated-sources/r $T/test-classes/com/android/tools
res=() packages=()
for aar in $T/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 takes <item type="id"/>, not <id/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r node_modules/@capacitor/android/capacitor/src/main/assets/. src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets \
  -F $T/resources.ap_ -m -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.mivinor.webchat
PROPS
[ -f $T/catalog-stub.p12 ] || keytool -genkeypair -alias chat -keyalg RSA -keysize 2048 \
  -dname CN=chat.example -ext SAN=dns:chat.example -validity 3650 \
  -keystore $T/catalog-stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
