#!/usr/bin/env bash
# Links src/main/res with every AAR's res/ through Debian's aapt (v1): writes R for the app and
# for each library package, the binary resource package that Robolectric loads, and unpacks each
# AAR's classes into the class path. Called by Maven (exec-maven-plugin) with the target folder.
set -euo pipefail
target=$1
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt1 does not know a few forms that aapt2 accepts
    find "$dir" -path "$dir/res/values*/*.xml" -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' {} +
    find "$dir" -path "$dir/res/layout*/*.xml" -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.elvirex.android.music.bendingtrainer
PROPS
