#!/usr/bin/env bash
# Links the SDK's resources with the AARs' resources using Debian's aapt, whose framework is API 29.
# Usage: build-resources.sh MANIFEST RES_DIR AAR_RES_ROOT OUT_DIR
#   AAR_RES_ROOT holds one AAR's res/ per directory: <dir>/res or <group>/<artifact>/res.
#   Writes OUT_DIR/gen (R.java of ai.belmelor.core and of each AAR package below) and
#   OUT_DIR/resources.ap_ (the apk Robolectric reads in its binary resource mode).
set -euo pipefail
[ $# -eq 4 ] || { echo "usage: $0 MANIFEST RES_DIR AAR_RES_ROOT OUT_DIR" >&2; exit 2; }
manifest=$1 res=$2 aars=$3 out=$4

# Needs Debian's aapt and android-framework-res.
framework=$(dpkg -L android-framework-res | grep '/framework-res\.apk$')

# Packages of the AARs whose classes read their own R class.
extra=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.camera.view
extra=$extra:androidx.cardview:androidx.core:androidx.core.viewtree:androidx.fragment
extra=$extra:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
extra=$extra:com.google.android.gms.common:com.google.ar.core

# The AAR resources are edited in a copy, so the unpacked ones stay as they came.
work=$out/aar-res
rm -rf "$work" "$out/gen"
mkdir -p "$work" "$out/gen"
dirs=()
for d in "$aars"/*/res "$aars"/*/*/res; do
  [ -d "$d" ] || continue
  w=$work/${d#"$aars"/}
  mkdir -p "$w"
  cp -r "$d/." "$w"
  dirs+=(-S "$w")
done

# This aapt knows neither the short form <id name="x"/> (savedstate, lifecycle, activity) nor
# android:lStar, an API 31 attribute that core's ColorStateListItem styleable lists.
find "$work" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# The first -S wins when two directories define the same resource, so the project's come first.
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" -S "$res" "${dirs[@]}" \
  -A "$(dirname "$manifest")/assets" --extra-packages "$extra" -J "$out/gen" -F "$out/resources.ap_"

# core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which
# went with the attribute. It gets the index of the res-auto lStar, which core reads otherwise.
find "$out/gen" -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
