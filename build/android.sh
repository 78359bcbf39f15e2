#!/bin/sh
# Maven puts no AAR on a class path: unpack each one that maven-dependency-plugin copied to
# target/aar, put its classes in target/classes (target/test-classes for target/aar/test), and
# link the resources of the app's own with the app's by aapt, which writes R for the app and for
# every library.
set -e
cd target
res="" pkgs=""
for aar in aar/*.aar aar/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in
        aar/test/*) unzip -qo "$dir/classes.jar" -d test-classes ;;
        *)
            unzip -qo "$dir/classes.jar" -d classes
            if [ -d "$dir/res" ]; then
                res="$res -S $dir/res"
                pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
            fi ;;
    esac
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
    -F resources.ap_ --extra-packages "${pkgs#:}"
