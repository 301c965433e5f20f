#!/usr/bin/env bash
# Unpacks the support library's aars onto the classpath and links src/main/res with aapt2,
# keeping the resource ids of the committed R.java.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r $T/gen
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$aar")")
    if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "../aar/$(basename "$d")/classes.jar"); fi
done
# one stable id per constant of R.java
awk '/static final class /{type=$5} /public static final int [a-zA-Z_]+ = 0x/{
    if (type != "styleable") { gsub(";", "", $7); print "com.vellelor.iReader.ChatStory:" type "/" $5 " = " $7 } }' \
    src/main/java/com/vellelor/iReader/ChatStory/R.java > $T/stable-ids.txt
aapt2 compile --dir src/main/res -o $T/res.zip
aapt2 compile --dir $T/aar/recyclerview-v7/res -o $T/rv.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --package-id 0x7c --allow-reserved-package-id --stable-ids $T/stable-ids.txt --auto-add-overlay \
    --java $T/gen --extra-packages android.support.v7.recyclerview \
    -o $T/resources.ap_ $T/res.zip -R $T/rv.zip
mkdir -p $T/generated-sources/r/android/support/v7/recyclerview
cp $T/gen/android/support/v7/recyclerview/R.java $T/generated-sources/r/android/support/v7/recyclerview/
