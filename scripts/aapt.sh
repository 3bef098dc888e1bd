#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, and links
# src/main/res with their resources: writes R.java and target/resources.ap_.
set -e
res="" pkgs=""
for a in target/aar/*.aar; do
  d="${a%.aar}"
  mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] || continue
  # aapt 1 knows ids only as <item type="id">
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}:com.qk.custom" -M src/main/AndroidManifest.xml \
  -S src/main/res $res $( [ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
