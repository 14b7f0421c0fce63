#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin.
#   main: unpack the AARs of target/aar/main, put their classes into target/classes, and make R
#         (io.dropp.player.R and each library's R) and the resource APK with Debian's aapt.
#   test: put the classes of the test scope's AARs (target/aar/test) into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
scope=${1:-main}
target=target
framework=/usr/share/android-framework-res/framework-res.apk

explode() { # $1: folder of AARs, $2: where their classes go
  local out=$target/aar/exploded/$scope
  mkdir -p "$out" "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}

if [ "$scope" = test ]; then
  explode $target/aar/test $target/test-classes
  exit 0
fi

explode $target/aar/main $target/classes
args=(-S src/main/res)
packages=io.landaria.player
for dir in $target/aar/exploded/main/*/; do
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's short <id name="x"/> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "${dir%/}/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
mkdir -p $target/generated-sources/r $target/android
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
  -J $target/generated-sources/r --extra-packages "$packages" \
  -F $target/android/resources.ap_
