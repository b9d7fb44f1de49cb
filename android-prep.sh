#!/usr/bin/env bash
# android-prep.sh BASEDIR TARGETDIR -- run by exec-maven-plugin in generate-sources (VendasApp's build).
# Turns the AARs that dependency:copy put in TARGET/aar/{main,test} into what a Gradle-less build needs:
#   classes  : each AAR's classes.jar (+ libs/*.jar) unzipped into TARGET/classes (main) or TARGET/test-classes (test)
#   resources: app res + every AAR's res linked by aapt v1 into TARGET/android/resources.ap_ (ids of the app pinned
#              by src/main/res/values/public.xml), R.java for every library package (--extra-packages) in
#              TARGET/generated-sources/aapt, merged manifest in TARGET/android/AndroidManifest.xml
#   robolectric: TARGET/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B=$1; T=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
A=$T/android; X=$T/aar-x; GEN=$T/generated-sources/aapt
STAMP=$A/.stamp
APP_MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)

# Up to date? (inputs: AARs, app res/manifest/R.java, this script)
if [ -f "$STAMP" ] && [ -d "$T/classes/androidx" ] && [ -z "$(find "$T/aar" "$B/src/main/res" "$APP_MANIFEST" "$B/src/main/java" "$0" -newer "$STAMP" \( -name '*.aar' -o -path '*/res/*' -o -name AndroidManifest.xml -o -name R.java -o -name "$(basename "$0")" \) -print -quit)" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf "$X" "$A" "$GEN"; mkdir -p "$X" "$A/r-src" "$GEN" "$T/classes" "$T/test-classes"

# 1. Unpack AARs; classes go straight into the output directories, which Maven already puts on the
#    kotlinc/javac/surefire class paths.
# unzip exits 11 when an -x pattern matches nothing: that is fine here.
unz() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ]; }
RES_ARGS=(); PKGS=(); ACTIVITIES=$A/activities.xml; : > "$ACTIVITIES"
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unz "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class'; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
    if [ -d "$d/res" ]; then
      # aapt v1 fixes: it knows <item type="id"> but not the short <id name=".."/> that AGP 8 writes, and it
      # links against framework-res of API 29, so references to framework attributes added later must go.
      { grep -rlE '<id name=|android:lStar"' "$d/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d'
      RES_ARGS+=(-S "$d/res")
    fi
    # Manifest merge, reduced to what Robolectric needs: library <activity> elements (e.g. ui-test-manifest's
    # androidx.activity.ComponentActivity for createComposeRule). Providers/receivers are left out on purpose.
    awk -v app="$APP_PKG" '
      /<activity([ \t>]|$)/ && !cap { cap=1; open=1 }
      cap { gsub(/\$\{applicationId\}/, app); print;
            if (open && />/) { open=0; if (/\/>/) { cap=0; next } }
            if (!open && /<\/activity>/) cap=0 }' "$d/AndroidManifest.xml" >> "$ACTIVITIES"
  done
done
awk -v f="$ACTIVITIES" '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' "$APP_MANIFEST" > "$A/AndroidManifest.xml"
# framework-res is API 29: attributes added later (dataExtractionRules, API 31) are left out of the linked manifest.
sed -i -E 's/ *android:dataExtractionRules="[^"]*"//' "$A/AndroidManifest.xml"

# 2. Link resources: app res first (wins), then the libraries'. One R.java per library package, same ids.
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
if ! "$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
      -M "$A/AndroidManifest.xml" -S "$B/src/main/res" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
      --extra-packages "$EXTRA" -J "$A/r-src" --output-text-symbols "$A" \
      --min-sdk-version 24 --target-sdk-version 35 -F "$A/resources.ap_" > "$A/aapt.log" 2>&1; then
  grep -v -i 'warning' "$A/aapt.log" | head -50 >&2; echo "android-prep: aapt failed (full log: $A/aapt.log)" >&2; exit 1
fi
# The app's R.java is hand-written: check its ids against what aapt assigned, and don't compile aapt's copy.
APP_R=$B/src/main/java/${APP_PKG//.//}/R.java
if [ -f "$APP_R" ]; then
  awk '/class [a-z_]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
       /int [A-Za-z0-9_]+ *= *0x/ { match($0, /int [A-Za-z0-9_]+/); n=substr($0, RSTART+4, RLENGTH-4);
         match($0, /0x[0-9a-fA-F]+/); print "int " t " " n " " tolower(substr($0, RSTART, RLENGTH)) }' "$APP_R" > "$A/R-handwritten.txt"
  if ! missing=$(grep -vxF -f "$A/R.txt" "$A/R-handwritten.txt"); then :; fi
  if [ -n "$missing" ]; then echo "android-prep: hand-written R ids differ from aapt's (pin them in res/values/public.xml):" >&2; echo "$missing" >&2; exit 1; fi
  rm -f "$A/r-src/${APP_PKG//.//}/R.java"
fi
# androidx.core reads R.styleable.ColorStateListItem_android_lStar; alias it to the app-namespace lStar slot.
find "$A/r-src" -name R.java -exec sed -i -E 's/(public static final int ColorStateListItem_lStar *= *([0-9]+);)/\1\n        public static final int ColorStateListItem_android_lStar = \2;/' {} +
cp -r "$A/r-src/." "$GEN/"

# 3. Robolectric (binary resources mode) reads these three keys from the test class path (DefaultManifestFactory).
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
PROPS
touch "$STAMP"
echo "android-prep: $(ls "$T"/aar/*/*.aar | wc -l) AARs, $(echo "$EXTRA" | tr : '\n' | wc -l) library R packages, apk $(stat -c %s "$A/resources.ap_") bytes"
