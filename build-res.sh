#!/usr/bin/env bash
# Build step run by Maven in generate-sources: takes the classes out of the AARs,
# generates R with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")" && pwd)
aar="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$aar/assets"
for a in monitor core pdfbox-android; do
	(cd "$aar" && rm -rf "x-$a" && mkdir "x-$a" && cd "x-$a" && unzip -o -q "../$a.aar" && cp classes.jar "../$a.jar")
done
# the app's own AAR dependencies go into its classes
for a in core pdfbox-android; do
	(cd "$target/classes" && unzip -o -q "$aar/$a.jar" && rm -rf META-INF)
done
cp -r "$aar/x-pdfbox-android/assets/." "$aar/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
	-A "$aar/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=pt.elsif.avvendedor
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
