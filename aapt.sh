#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar
# (their classes into target/classes, the test-only ones into target/test-classes), then has
# Debian's aapt make R for the app and each AAR with resources, and the .ap_ that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
res=()
packages=()
for scope in main test; do
    out=classes
    [ $scope = test ] && out=test-classes
    mkdir -p $out
    for aar in aar/$scope/*.aar; do
        dir=aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
        if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
        fi
    done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F projectorface.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
echo "android_resource_apk=$PWD/projectorface.ap_" > test-classes/com/android/tools/test_config.properties
