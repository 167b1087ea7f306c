#!/bin/sh
# Unpacks every AAR in $1/aar: its classes.jar goes into $1/classes (this module's jar), its res/
# stays in $1/aar/<name>/res, and $1/aapt-libs lists "<res dir or -> <package>" for the app's aapt
# step, for each AAR with resources of its own or an R class (a non-empty R.txt).
set -e
target=$1
mkdir -p "$target/classes"
: > "$target/aapt-libs"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    res=-
    [ -d "$dir/res" ] && res="$dir/res"
    if [ "$res" != - ] || [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        echo "$res $package" >> "$target/aapt-libs"
    fi
done
