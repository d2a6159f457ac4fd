#!/usr/bin/env bash
# Resources with Debian's aapt (v1): the R classes of the AndroidX libraries (generated-sources/r; the app's own
# R.java is kept in src/main/java, so aapt's copy of it is dropped), the resource apk resources.ap_, and the
# test_config.properties through which Robolectric finds both.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); top=$(dirname "$app"); t=$app/target; lib=$top/libs/androidx/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/generated-sources/r" "$t/lstar" && mkdir -p "$t/generated-sources/r" "$t/lstar/res/values"
# framework-res is API 29: a resource-only package "android" brings androidx.core's android:lStar (its real id).
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101064d"/></resources>' > "$t/lstar/res/values/public.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$fw" -F "$t/lstar/lstar.apk" 2> >(grep -v "entry count inconsistent" >&2)
res=(); for d in "$lib"/res/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I "$fw" -I "$t/lstar/lstar.apk" -J "$t/generated-sources/r" --extra-packages "$(sort -u "$lib/packages" | paste -sd:)" -F "$t/resources.ap_" 2> >(grep -v "is beyond type entryCount" >&2)
rm "$t/generated-sources/r/cz/pelvimex/hrs/app/R.java"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cz.pelvimex.hrs.app\n' \
  "$top/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
