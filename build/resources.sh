#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path and builds the
# resources with Debian's aapt into target/resources.ap_ and the AARs' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; x=$t/aar; r=$t/generated-sources/r
rm -rf "$x" "$r"; mkdir -p "$x" "$r" $t/classes $t/test-classes
sources=(-S src/main/res); packages=()
for aar in $t/aars-test/*.aar; do
    name=$(basename "$aar" .aar); d=$x/$name
    unzip -qo "$aar" -d "$d"
    # Test-only AARs (androidx.test) go on the test class path.
    out=$t/test-classes; [ -f $t/aars/$name.aar ] && out=$t/classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' &> /dev/null
    done
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt1 knows neither AAPT2's <id name=""/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    sources+=(-S "$d/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" \
    -J "$r" -F $t/resources.ap_ --extra-packages "$extra"
# The given R classes stay.
rm "$r/br/com/brivolia/R.java" "$r/androidx/recyclerview/R.java"
