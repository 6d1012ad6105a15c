#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes
# and links the app's resources with theirs through aapt (R.java and target/app.ap_).
set -e
cd "$(dirname "$0")"
root=$PWD; aar=$root/target/aar; gen=$root/target/generated-sources/r
mkdir -p "$root/target/classes" "$gen"
res=(); pkgs=()
for f in "$aar"/*.aar; do
    d=${f%.aar}; rm -rf "$d"; mkdir "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$root/target/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
