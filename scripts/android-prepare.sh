#!/usr/bin/env bash
# Joins the AARs into the build: unpacks them, puts their classes on the class paths, makes R with aapt
# (against Debian's framework-res) from src/main/res and the AARs' res, and writes Robolectric's test_config.
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
un=$target/aar/unpacked
mkdir -p "$un" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

stamp=$target/aar-list.stamp
list=$( (cd "$target/aar" && ls main test 2>/dev/null) | tr '\n' ' ')
if [ -f "$stamp" ] && [ "$(cat "$stamp")" != "$list" ]; then
  rm -rf "$target/classes" "$target/test-classes" "$target/maven-status"
  mkdir -p "$target/classes" "$target/test-classes/com/android/tools"
fi
echo "$list" > "$stamp"

res_args=(-S "$base/src/main/res"); pkgs=()
for scope in main test; do
  [ -d "$target/aar/$scope" ] || continue
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$un/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      # aapt1: <id name/> is unknown; a format on a framework attr in a styleable (constraintlayout 2.x) redefines it.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} + 2>/dev/null || true
      # aapt1 resolves @id/ only after the @+id/ (material 1.4 timepicker layouts refer forward).
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"
    for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out"; done
    if [ $scope = main ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      # The support library's res (support-compat, coordinatorlayout 28) repeats its androidx successors' names with
      # other attr formats (aapt1: "already defined"): only its R package is made, from the androidx res.
      case $p in android.support.*) ;; *)
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res") ;; esac
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res_args[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixvelix.bday
CFG
