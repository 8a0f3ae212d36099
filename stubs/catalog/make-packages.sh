#!/usr/bin/env bash
# Makes the catalog stand-in's package files (data/packages/*.apk) with Debian's aapt: for each
# item whose package is an .apk, a minimal real APK, without code, whose manifest names the
# package of the item's locator (APK:/com.example.astrominer gives com.example.astrominer) with
# one launcher activity, at the item's version.  A cloud item (package .vcm, locator ending in
# .fs.<size>) gets the same APK, padded to that size by a stored map pack asset, cut in two
# halves, each encrypted (AES/CBC/PKCS5Padding, a new key that is also the IV) into
# data/cloud/<name>.cloud, and a VCM package (a zip of vcsi.manifest) whose manifest gives the
# halves' sizes, keys and SHA-1 sums.  Run it again after changing the catalog.
set -euo pipefail
cd "$(dirname "$0")/data"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
apk() {
	aapt package -f -0 pack -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk "$@"
}
grep -o '"package": "[^"]*\.\(apk\|vcm\)", "locator": "APK:/[^"]*", "versionCode": "[^"]*"' catalog.json |
while IFS='"' read -r _ _ _ file _ _ _ pkg _ _ _ version _; do
	pkg=${pkg#APK:/}
	size=
	if [[ $file == *.vcm ]]; then
		size=${pkg##*.fs.}
		pkg=${pkg%.fs.*}
	fi
	cat > "$work/AndroidManifest.xml" <<MANIFEST
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$pkg" android:versionCode="1" android:versionName="$version">
    <application android:hasCode="false">
        <activity android:name=".Main">
            <intent-filter>
                <action android:name="android.intent.action.MAIN"/>
                <category android:name="android.intent.category.LAUNCHER"/>
            </intent-filter>
        </activity>
    </application>
</manifest>
MANIFEST
	if [ -z "$size" ]; then
		apk -F "packages/$file"
		continue
	fi
	rm -rf "$work/assets" && mkdir "$work/assets" && : > "$work/assets/map.pack"
	apk -A "$work/assets" -F "$work/whole.apk"
	head -c $((size - $(stat -c %s "$work/whole.apk"))) /dev/zero > "$work/assets/map.pack"
	apk -A "$work/assets" -F "$work/whole.apk"
	name=${file%.vcm}
	half=$((size / 2))
	head -c $half "$work/whole.apk" > "$work/part0"
	tail -c +$((half + 1)) "$work/whole.apk" > "$work/part1"
	: > "cloud/$name.cloud"
	parts=
	for i in 0 1; do
		key=$(openssl rand -hex 16 | tr a-f A-F)
		openssl enc -aes-128-cbc -K "$key" -iv "$key" -in "$work/part$i" -out "$work/crypt$i"
		cat "$work/crypt$i" >> "cloud/$name.cloud"
		parts+="F-00-$i-LEN: $(stat -c %s "$work/crypt$i")
F-00-$i-CRYPT: AES/CBC/PKCS5Padding
F-00-$i-KEY: $key
F-00-$i-SHA: $(sha1sum "$work/part$i" | cut -c1-40 | tr a-f A-F)
"
	done
	cat > "$work/vcsi.manifest" <<VCSI
SUBMISSION-URL: {host}/cloud/$name.cloud
FILE-COUNT: 1
F-00-NAME: $name.apk
F-00-OSIZE: $size
F-00-ISIZE: $(stat -c %s "cloud/$name.cloud")
F-00-OFFSET: 0
$parts
VCSI
	(cd "$work" && zip -q -X - vcsi.manifest) > "packages/$file"
done
