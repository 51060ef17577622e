#!/usr/bin/env bash
# Maven runs this in generate-sources (pom.xml): it unpacks the support library's AARs, puts
# their classes on the class path (androidx.test's monitor on the test class path) and makes R
# and target/resources.ap_ with Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p $target/classes $target/test-classes $target/generated-sources/r
res=()
packages=()
for kind in main test; do
  classes=$target/classes
  [ $kind = test ] && classes=$target/test-classes
  for aar in $target/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd $classes && jar xf "$OLDPWD/$dir/classes.jar")
    fi
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -J $target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $target/resources.ap_
