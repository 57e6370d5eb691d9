#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after copy-dependencies: unpacks the AARs' classes onto the
# class paths and compiles the manifest and resources with aapt into R.java and the resource apk
# that Robolectric reads.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$config/test_config.properties"
