#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in $1/libs, merges their classes (and the plain jars)
# into $1/android-libs.jar, and links the app's resources with every AAR's res through Debian's
# aapt: R.java for the app and each library package in $1/generated-sources/r, and the resources
# apk with a test_config.properties that points Robolectric at it.
set -euo pipefail
target=$(cd "$1" && pwd)
main=$(cd "$2" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/unpacked" "$target/classes-merged" "$target/generated-sources" "$target/test-config"
mkdir -p "$target/unpacked" "$target/classes-merged" "$target/generated-sources/r" "$target/test-config/com/android/tools"

res_args=()
packages=()
for lib in "$target"/libs/*; do
  name=$(basename "$lib")
  case "$name" in
    *.aar)
      dir="$target/unpacked/${name%.aar}"
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$lib")
      # androidx.test's monitor is for the tests alone; it stays out of the app's classes.
      case "$name" in androidx.test.*) continue ;; esac
      [ -f "$dir/classes.jar" ] && (cd "$target/classes-merged" && jar xf "$dir/classes.jar")
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
      ;;
    *.jar)
      (cd "$target/classes-merged" && jar xf "$lib")
      ;;
  esac
done
rm -rf "$target/classes-merged/META-INF"
jar cf "$target/android-libs.jar" -C "$target/classes-merged" .

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_resources=$main/res
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.jallanex.util.takescreen
PROPS
