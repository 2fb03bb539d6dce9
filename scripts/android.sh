#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. unpack each AAR copied to <build>/aars and put its classes.jar (and libs/*.jar) into <build>/classes;
#  2. link src/main/res (with each AAR's res as overlay) with Debian's aapt against framework-res.apk, which
#     writes every R class to <build>/generated-sources/r and the resources package <build>/resources.ap_;
#  3. write com/android/tools/test_config.properties, through which Robolectric finds those resources.
set -euo pipefail
build=$1; framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
aars=$build/aars; work=$build/aar-unpacked; classes=$build/classes
mkdir -p "$work" "$classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"

overlays=(); packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$work/$name
  if [ ! -e "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # aapt v1 does not know the <id name="x"/> shorthand
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then overlays+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "com.raltalin.ondemand.login${packages:+:${packages[*]}}")

assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
rm -rf "$build/generated-sources/r"; mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${overlays[@]}" "${assets[@]}" \
  -I "$framework" -J "$build/generated-sources/r" --extra-packages "$extra" -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.welnetra.mobile.library
PROPS
