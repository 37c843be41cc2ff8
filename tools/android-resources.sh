#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the AARs that
# dependency:copy-dependencies left in target/aar: their classes go into target/classes (test-only
# ones into target/test-classes) and their res/ goes to Debian's aapt with the app's own. aapt
# writes target/resources.apk and the R classes of the libraries; the app keeps its committed R.java,
# and the build fails if aapt's table disagrees with it. Last, Robolectric is told where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/r-gen" "$t/lstar"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/r-gen"

res=() packages=()
unpack() { # $1 = aar, $2 = where its classes go
  local d="$t/aar-unpacked/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  if [ "$2" = "$t/classes" ] && [ -d "$d/res" ]; then
    # aapt v1 rejects the short <id name="…"/> tag that some AARs use.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # The committed androidx/viewpager/R.java stays as it is.
  if [ "$2" = "$t/classes" ] && [ -s "$d/R.txt" ] && [ "$pkg" != androidx.viewpager ]; then packages+=("$pkg"); fi
}
for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# Android 10's framework-res lacks android:lStar (API 31), which androidx.core uses: a tiny extra
# framework package declares it at its real id.
mkdir -p "$t/lstar/res/values"
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
cat > "$t/lstar/res/values/attrs.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -I "$t/lstar/lstar.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J "$t/r-gen" -F "$t/resources.apk" 2> >(grep -v '^ResourceType W' >&2)

# Every resource of the committed R.java that aapt built must have the same value there.
values() { awk '/static final class/ { c = $5 } /static (final )?int [A-Za-z0-9_]+ ?=/ {
  sub(/.*int /, ""); gsub(/[ ;]/, ""); split($0, kv, "=")
  if (sub(/^0x/, "", kv[2])) print c "." kv[1], kv[2]; else printf "%s.%s %x\n", c, kv[1], kv[2] }' "$1" | sort; }
mismatch=$(join <(values src/main/java/com/evlaro/tv/R.java) <(values "$t/r-gen/com/evlaro/tv/R.java") | awk '$2 != $3')
if [ -n "$mismatch" ]; then echo "aapt's ids differ from R.java: $mismatch" >&2; exit 1; fi
rm -rf "$t/r-gen/com/evlaro"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.evlaro.tv
EOF
