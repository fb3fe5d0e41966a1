#!/bin/sh
# Unpacks the support library AARs (Maven puts none on a class path): classes into target/classes
# (test-only AARs into target/test-classes), and runs Debian's aapt to make R for the app and the
# libraries and the resources apk that Robolectric reads.
set -e
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
n=0; res=""; pkgs=""
unpack() { # $1 = aar, $2 = classes folder
	n=$((n + 1)); d=$T/aar/$n
	unzip -qo "$1" -d $d
	[ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $2
	for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $2; done
	if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
		res="$res -S $d/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)
		pkgs="$pkgs${pkgs:+:}$p"
	fi
}
for a in $(echo "$1" | tr ':' ' '); do unpack "$a" $T/classes; done
for a in $(echo "$2" | tr ':' ' '); do unpack "$a" $T/test-classes; done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
	-M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages "$pkgs" \
	-A src/main/assets -J $T/generated-sources/r -F $T/resources.apk
echo "android_resource_apk=$(pwd)/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
