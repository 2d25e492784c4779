#!/bin/sh
# Run by Maven (generate-sources) after the AARs were copied to target/aar.
# Puts every AAR's classes into target/classes, links all res/ with aapt2 into target/resources.ap_,
# compiles the R classes of the app and of each library, and writes Robolectric's test_config.properties.
# $1 = the android-all jar (for the public framework symbols that API 29's framework-res.apk lacks).
set -e
T=target; X=$T/aar-x; FW=/usr/share/android-framework-res/framework-res.apk; APP=za.co.immedia.alchemy
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF
[ -f $T/resources.ap_ ] && [ -z "$(find pom.xml $0 src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_)" ] && exit 0
rm -rf $X $T/flat $T/r-src; mkdir -p $X $T/flat $T/r-src $T/classes
PKGS=; RES=
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$X/$n; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  [ -d $d/res ] || continue
  v=$d/res/values/values.xml   # Debian's aapt2 (2.19) has no <macro> (material >= 1.9): inline them
  if grep -qs '<macro ' $v; then
    sed -n 's|.*<macro name="\([^"]*\)">\(.*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|p' $v > $d/macros.sed
    sed -i '/<macro /d' $v; grep -rl '@macro/' $d/res | xargs -r sed -i -f $d/macros.sed
  fi
  aapt2 compile --dir $d/res -o $T/flat/$n.zip; RES="$RES -R $T/flat/$n.zip"
done
# android:lStar, android:color/system_* ... : public ids of android-all (API 35) missing from API 29, as package 0x01
mkdir -p $X/fw/res/values; echo '<manifest package="android"/>' > $X/fw/AndroidManifest.xml
aapt2 dump resources $FW | awk '/PUBLIC/{print $2}' > $X/fw/29.txt
javap -constants -cp "$1" 'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$id' 'android.R$string' \
  'android.R$integer' 'android.R$bool' 'android.R$style' | awk -v f=$X/fw/29.txt '
  BEGIN { while ((getline l < f) > 0) old[l]=1; print "<resources>"
    d["attr"]="<attr name=\"%s\"/>"; d["color"]="<color name=\"%s\">#0000</color>"; d["dimen"]="<dimen name=\"%s\">0dp</dimen>"
    d["id"]="<item type=\"id\" name=\"%s\"/>"; d["string"]="<string name=\"%s\"/>"; d["integer"]="<integer name=\"%s\">0</integer>"
    d["bool"]="<bool name=\"%s\">false</bool>"; d["style"]="<style name=\"%s\" parent=\"\"/>" }
  /class android.R\$/ { t=$4; sub(/.*\$/,"",t); sub(/ .*/,"",t) }
  /static final int .* = / { n=$5; v=$7; sub(/;/,"",v); id=sprintf("0x%08x",v); if (t=="style") gsub(/_/,".",n)
    if (!(id in old)) printf "  " d[t] "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", n, t, n, id }
  END { print "</resources>" }' > $X/fw/res/values/public.xml
aapt package -f -x -M $X/fw/AndroidManifest.xml -S $X/fw/res -F $X/fw.apk
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I $FW -I $X/fw.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay $RES -R $T/flat/app.zip \
  --java $T/r-src --custom-package $APP --extra-packages ${PKGS#:} -o $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
