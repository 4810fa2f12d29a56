#!/bin/sh
# Makes the AARs that maven-dependency-plugin copied to $T/aar/<scope>/ usable: classes.jar and
# libs/*.jar are unzipped into target/classes (test-scope AARs: target/test-classes); one aapt run
# compiles app + library resources into target/resources.ap_ and writes R.java for the app package
# and for every library package that has resources (library classes read their own R fields).
set -eu
T=$1; FW=$2
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/device/data/data/matthew.henry.commentary/databases"
RES=""; PKGS=""
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  case "$aar" in */aar/test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml -A src/main/assets \
  -S src/main/res $RES --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
