#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars, puts their classes in
# target/classes (on every class path, as an APK holds them), and runs Debian's aapt to make R and
# the resource package that Robolectric loads.
# Usage: android-prep.sh <project dir> <build dir>
set -euo pipefail
base=$1; build=$2; aars=$build/aars
mkdir -p "$build/classes"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "${aars:?}/$name"; mkdir -p "$aars/$name"
    (cd "$aars/$name" && jar xf "$aar")
    # androidx.test:monitor is Robolectric's: surefire adds its classes.jar to the tests alone
    if [ "$name" != androidx.test.monitor ] && [ -f "$aars/$name/classes.jar" ]; then
        (cd "$build/classes" && jar xf "$aars/$name/classes.jar" && rm -rf META-INF)
    fi
done

# R (final ids) for the app and for the libraries whose code loads their own R, and the resources
gen=$build/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" -S "$aars/com.android.support.appcompat-v7/res" \
    -S "$aars/com.android.support.coordinatorlayout/res" -S "$aars/com.android.support.recyclerview-v7/res" \
    -S "$aars/com.android.support.support-compat/res" \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat \
    -A "$base/src/main/assets" -J "$gen" -F "$build/resources.ap_"

# Robolectric's resource configuration, on the test class path
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.VALREDEX.musicayletras.insurance
android_merged_assets=$base/src/main/assets
CONF
