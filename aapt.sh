#!/bin/bash
# Run by the build (generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars, puts their classes beside the app's (the test-only ones beside the tests'),
# then links the app's resources with theirs through Debian's aapt, making R for each package.
set -e
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    classes=$t/classes
    [[ $aar == $t/test-aars/* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [[ $aar == $t/test-aars/* ]] && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
