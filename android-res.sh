#!/bin/sh
# Android resources for a Maven build without Gradle or the Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every
# AAR dependency into $T/aar-files. Needs Debian's aapt and android-framework-res (API 29).
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes, which is
#     on every class path Maven builds (Maven itself puts no AAR on a class path);
#  2. writes $T/res-public/values/public.xml from the committed R.java files, so that aapt
#     gives those resources exactly the committed ids; library resources fill the other slots;
#  3. runs aapt 1 once over the app's and all libraries' res/, writing the resource APK
#     and an R.java for every library package, except the two R classes that are committed;
#  4. writes com/android/tools/test_config.properties, where Robolectric finds the resources.
# Usage: android-res.sh <project basedir> <build directory>
set -eu
B=$1
T=$2
APP_PKG=com.example.hamdeltv
COMMITTED_R="$B/src/main/java/com/example/hamdeltv/R.java $B/src/main/java/androidx/recyclerview/R.java"
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt

rm -rf "$T/aar" "$GEN" "$T/res-public"
mkdir -p "$T/aar" "$GEN" "$T/res-public/values" "$T/classes" "$T/test-classes/com/android/tools"

# 1. AARs
set --
PKGS=
for f in "$T"/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # a library whose R.txt lists symbols has code that reads its own R class
  if [ -s "$d/R.txt" ]; then PKGS="$PKGS${PKGS:+:}$pkg"; fi
done

# aapt 1 fixes for AARs built by aapt2: (a) the short form <id name="x"/> becomes
# <item type="id" name="x"/>; (b) framework-res.apk is API 29, but androidx.core >= 1.7
# declares the API 31 attribute android:lStar in styleable ColorStateListItem: drop it; the
# R field that core's code reads (ColorStateListItem_android_lStar) is added back after aapt.
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar" *\/>/d' {} +

# 2. public.xml from the committed R classes (decimal ids -> hex), for the resources that are
# defined in src/main/res or a library's res (R.java may name more than the app ships). R.java
# spells a style "A.B" as A_B: names are mapped back through the <style name="..."> found.
# aapt 1 aborts ("First type is not attr!") unless type id 0x01 is attr or empty. The committed
# ids put attr at 0x04, so every other resource type gets a fixed, free type id as well
# (through one @null placeholder resource each) and 0x01 stays empty.
{ for r in "$B/src/main/res" "$T"/aar/*/res; do
    [ -d "$r" ] || continue
    find "$r" -type f ! -path '*/values*' | sed 's#.*/\([a-z]*\)[^/]*/\([^/.]*\)[^/]*$#F \1/\2#'
    find "$r" -type f -path '*/values*' -name '*.xml' -exec grep -ohE '<[a-z-]+( [a-z]+="[^"]*")+' {} + | awk '
      { t = substr($1, 2); n = ""; if (match($0, / name="[^"]+"/)) n = substr($0, RSTART + 7, RLENGTH - 8) }
      t == "item" { t = ""; if (match($0, / type="[^"]+"/)) t = substr($0, RSTART + 7, RLENGTH - 8) }
      t ~ /-array$/ { t = "array" }
      t != "" && t != "declare-styleable" && n != "" { print "F " t "/" n }'
  done; echo '%%'; cat $COMMITTED_R; } | awk '
  BEGIN { print "<resources>"; n = split("anim animator array attr bool color dimen drawable font fraction id integer interpolator layout menu mipmap plurals raw string style transition xml", all, " ") }
  !r && $0 == "%%" { r = 1; next }
  !r && $2 ~ /^style\// { k = substr($2, 7); gsub(/[.]/, "_", k); style[k] = substr($2, 7) }
  !r { def[$2] = 1; next }
  $1 == "public" && $2 == "static" && $3 == "final" && $4 == "class" { type = $5; next }
  type != "styleable" && $1 == "public" && $2 == "static" && ($3 == "int" || ($3 == "final" && $4 == "int")) {
    line = $0; sub(/^.*int /, "", line); split(line, kv, /[ =;]+/); name = kv[1]; id = kv[2] + 0
    if (type == "style" && (name in style)) name = style[name]
    if (type != "id" && !((type "/" name) in def)) next
    used[int(id / 65536) % 256] = 1; has[type] = 1
    if (seen[type "/" name]++) next
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id
    # aapt 1 checks public ids before it reads @+id/ in layouts: declare them here
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name
  }
  END {
    t = 2; p = "aapt1_type_slot"
    for (i = 1; i <= n; i++) if (!(all[i] in has)) {
      while (t in used) t++
      used[t] = 1; x = all[i]
      if (x == "attr") printf "  <attr name=\"%s\" format=\"boolean\"/>\n", p
      else if (x == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", p
      else if (x == "array") printf "  <array name=\"%s\"/>\n", p
      else if (x == "style") printf "  <style name=\"%s\"/>\n", p
      else if (x == "plurals") printf "  <plurals name=\"%s\"><item quantity=\"other\">-</item></plurals>\n", p
      else printf "  <item type=\"%s\" name=\"%s\">@null</item>\n", x, p
      printf "  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", x, p, t
    }
    print "</resources>"
  }' > "$T/res-public/values/public.xml"

# 3. aapt 1: the first -S wins; all R classes land in $GEN
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FW" \
  -S "$B/src/main/res" -S "$T/res-public" "$@" \
  -F "$T/resources.ap_" \
  -J "$GEN" --extra-packages "$PKGS"

rm -f "$GEN/com/example/hamdeltv/R.java" "$GEN/androidx/recyclerview/R.java"
find "$GEN" -name R.java -exec sed -i \
  's/^\( *public static \(final \)\{0,1\}int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1\n        public static final int ColorStateListItem_android_lStar = \3;/' {} +

# 4. Robolectric (binary resources mode)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOF
