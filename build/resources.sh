#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (on the
# compile and test class paths), and one aapt run makes the resource apk for Robolectric and every
# R class, the app's resources first.
set -euo pipefail
cd "$(dirname "$0")/../target"
res=(-S ../src/main/res)
packages=com.mob.adsdk
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf ../"$(basename "$aar")")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf ../"$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids in values files only as <item type="id">.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J generated-sources/r -F resources.ap_ --extra-packages "$packages"
