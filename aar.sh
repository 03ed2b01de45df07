#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes and build the
# resources (target/app.ap_) and the libraries' R classes with Debian's aapt.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes
res= pkgs=
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$d/res/values/values.xml"
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen --extra-packages "${pkgs#:}"
# The committed R classes of these two packages are the ones the build uses.
rm gen/eu/quarano/appstore/R.java gen/androidx/recyclerview/R.java
javac -d classes $(find gen -name R.java)
