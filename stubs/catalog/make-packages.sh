#!/usr/bin/env bash
# Makes the catalog stand-in's package files (data/packages/*.apk) with Debian's aapt: for each
# item whose package is an .apk, a minimal real APK, without code, whose manifest names the
# package of the item's locator (APK:/com.example.astrominer gives com.example.astrominer) with
# one launcher activity, at the item's version.  Run it again after changing the catalog.
set -euo pipefail
cd "$(dirname "$0")/data"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
grep -o '"package": "[^"]*\.apk", "locator": "APK:/[^"]*", "versionCode": "[^"]*"' catalog.json |
while IFS='"' read -r _ _ _ file _ _ _ pkg _ _ _ version _; do
	pkg=${pkg#APK:/}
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
	aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "packages/$file"
done
