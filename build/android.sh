#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin). Maven resolves the androidx AARs but puts none on a class path:
# this unpacks those that dependency:copy-dependencies left in target/aar/<set> ("main" or "test"),
# puts their classes into target/classes or target/test-classes, and for "main" generates R with
# Debian's aapt from the app's manifest and resources plus each AAR's resources.
set -euo pipefail
set_name=$1
cd "$(dirname "$0")/.."
out=target/classes
[ "$set_name" = test ] && out=target/test-classes
mkdir -p "$out"
res_args=()
packages=com.telnovo.rscbaselibrary
for aar in target/aar/"$set_name"/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> shorthand
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
[ "$set_name" = main ] || exit 0
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$packages" -F target/blecollar3.ap_
