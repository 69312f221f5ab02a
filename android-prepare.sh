#!/usr/bin/env bash
# Android build steps that no Maven plugin does here, run by pom.xml in generate-sources:
# unpacks each AAR's classes into the class output (Maven puts no AAR on a class path), rewrites the
# viewpagerindicator apklib's support-library imports to androidx as Jetifier would, and makes R and
# the resource apk that Robolectric loads with Debian's aapt.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")" && pwd)
libs=$out/android-libs
unpacked=$out/android-unpacked
gen=$out/generated-sources
mkdir -p "$unpacked" "$out/classes" "$out/test-classes" "$gen"
rm -rf "$gen/r" "$gen/viewpagerindicator"

res_dirs=()
packages=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
    name=$(basename "$lib")
    name=${name%.*}
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$lib" -d "$dir"
        # this aapt knows no <id> tag in values: write it as the <item type="id"> it stands for
        [ -d "$dir/res/values" ] && sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' "$dir"/res/values/*.xml
        # androidx.test's AARs come with Robolectric, for the tests; everything else is the app's
        classes=$out/classes
        [[ $name == monitor-* || $name == espresso-* ]] && classes=$out/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/src" ]; then
        mkdir -p "$gen/viewpagerindicator"
        cp -r "$dir/src/." "$gen/viewpagerindicator/"
        # the app uses TitlePageIndicator; these tab indicators override a method that Android made protected
        rm "$gen"/viewpagerindicator/com/viewpagerindicator/{IcsLinearLayout,IconPageIndicator,TabPageIndicator}.java
        find "$gen/viewpagerindicator" -name '*.java' -exec sed -i \
            -e 's/android\.support\.v4\.view\.\(ViewPager\|PagerAdapter\)/androidx.viewpager.widget.\1/' \
            -e 's/android\.support\.v4\.view\./androidx.core.view./' {} +
    fi
done

mkdir -p "$gen/r"
# this aapt knows framework attributes only up to API 29 and rejects enableOnBackInvokedCallback
# (API 33) by name: it compiles a copy of the manifest without it (Robolectric reads the manifest itself)
mkdir -p "$out/aapt-manifest"
sed 's/ *android:enableOnBackInvokedCallback="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$out/aapt-manifest/AndroidManifest.xml"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$out/aapt-manifest/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen/r" -F "$out/resources.ap_"

# Robolectric reads where the manifest and the resource apk lie from this file on the test class path
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=at.ekey.oem
PROPS
