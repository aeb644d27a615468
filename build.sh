#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support AARs, links the resources with Debian's
# aapt (R for the app and each library package), builds libJMusic with g++, and writes
# Robolectric's test_config.properties.
set -eu
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native
S=""; P=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -f "$d/AndroidManifest.xml" ]; then
    S="$S -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); P="$P:$p"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res $S -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "${P#:}" -F $T/resources.ap_
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
g++ -shared -fPIC -O1 -std=c++17 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -Isrc/main/cpp \
  -I/usr/include/taglib src/main/cpp/*.cpp stubs/cpp/*.cpp -lsqlite3 -ltag -lpthread -o $T/native/libJMusic.so
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bravitra.jamssoft.jmusic
P
