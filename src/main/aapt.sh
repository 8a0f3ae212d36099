#!/usr/bin/env bash
# Builds the resource table that Robolectric loads, with Debian's aapt, and fails when an id or
# constant it gives differs from the committed R.java or Manifest.java.
# Usage: aapt.sh <framework-res.apk> <output dir>
set -euo pipefail
res=$1 out=$2
mkdir -p "$out/gen"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -I "$res" \
  -F "$out/resources.ap_" -J "$out/gen"

# Prints class.NAME=value for each constant of a generated or committed constants class.
constants() {
  awk '/class [a-z]+ *\{/ { c = $0; sub(/.*class /, "", c); sub(/ *\{.*/, "", c) }
       /static final (int|String) / { l = $0; gsub(/[ \t;]/, "", l); sub(/.*final(int|String)/, "", l); print c "." l }' "$1" | sort
}
for f in R Manifest; do
  generated=$(find "$out/gen" -name "$f.java")
  if ! diff <(constants "src/main/java/com/brilavex/app/hornbill/$f.java") <(constants "$generated"); then
    echo "aapt.sh: $f.java from the resources differs from the committed one" >&2
    exit 1
  fi
done
