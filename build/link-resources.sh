#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aars (their classes go to <build dir>/classes),
# links the app's and the libraries' resources with Debian's aapt into resources.ap_ and R sources,
# and writes the test_config.properties through which Robolectric reads them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=${1:-$root/target}
mkdir -p $t/aar $t/libclasses $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
resdirs=(); pkgs=(androidx.media)
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/libclasses -x "META-INF/*" 2>/dev/null || true
    # aapt 1 reads <item type="id" name="x"/>, not the <id name="x"/> of newer tools.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
  pkgs+=("$pkg")
done
cp -r $t/libclasses/. $t/classes/
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.mivalin.nemofive
EOT
