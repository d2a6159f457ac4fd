#!/usr/bin/env bash
# Run in a libs module's target/: unzips each AAR that Maven copied to aars/ -- its classes (and libs/*.jar)
# into classes/, its res/ into res/<name>/res for aapt -- and lists in packages the packages of those
# that have resources, for aapt's --extra-packages.
set -euo pipefail
rm -rf res x && mkdir -p classes res x && : > packages
for aar in aars/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "x/$n"
  for j in "x/$n/classes.jar" "x/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "x/$n/res" ]; then
    mkdir -p "res/$n" && mv "x/$n/res" "res/$n/res"
    # aapt v1 does not read <id name="x"/>
    find "res/$n" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  fi
  if [ -s "x/$n/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$n/AndroidManifest.xml" | head -1 >> packages; fi
done
rm -rf x classes/META-INF/MANIFEST.MF
