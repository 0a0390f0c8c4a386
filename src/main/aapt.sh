#!/bin/sh
# Unpacks the support-library AARs and makes R for the app and for every AAR package, plus
# target/resources.ap_ for Robolectric. Called by the pom with the build directory.
set -e
T="$1"
cd "$T/aar"
for f in *.aar; do unzip -q -o "$f" -d "${f%.aar}"; done
cd - >/dev/null
S=""; P=""
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  P="$P${P:+:}$pkg"
done
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$P" -F "$T/resources.ap_"
