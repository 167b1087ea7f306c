#!/bin/sh
# Makes R.java for the app and for every library package, and the resources apk that Robolectric
# reads, with Debian's aapt, from $1 (AndroidManifest.xml, res) and the AAR res listed in $2.
set -e
main=$1 libs=$2 rdir=$3 apk=$4
set -- -S "$main/res"
packages=""
while read -r res package; do
    [ "$res" = - ] || set -- "$@" -S "$res"
    packages="$packages${packages:+:}$package"
done < "$libs"
mkdir -p "$rdir"
aapt package -f -m -M "$main/AndroidManifest.xml" "$@" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" --extra-packages "$packages" -F "$apk"
