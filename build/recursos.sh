#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar (and the
# test-only ones in target/aar-pruebas), puts their classes on the class path, and makes with
# Debian's aapt: the resource APK target/app.ap_ that Robolectric reads, the library R classes, a
# newer APK of the app (versionCode 2) to update to, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets $t/actualizacion

res=()
paquetes=()
for aar in $t/aar/*.aar $t/aar-pruebas/*.aar; do
  n=$(basename "$aar" .aar)
  d=$t/aar-x/$n
  destino=$t/classes
  if [[ $aar == */aar-pruebas/* ]]; then
    [ -f $t/aar/$n.aar ] && continue
    destino=$t/test-classes
  fi
  unzip -qo "$aar" -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $destino -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d $d/res ]; then
    # aapt1 knows neither <id name="x"/> nor API 31's android:lStar.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S $d/res)
  fi
  if [ -s $d/R.txt ]; then
    paquetes+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done

cp -r $cap/assets/. src/main/assets/. $t/assets/
todo=(-M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -I $fw --auto-add-overlay)
aapt package -f -m "${todo[@]}" -A $t/assets -F $t/app.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
aapt package -f "${todo[@]}" --version-code 2 --version-name 2.0 --replace-version \
  -F $t/actualizacion/nueva.apk

# Gives androidx.core back the android:lStar entry of ColorStateListItem (0x01010647, after
# android:alpha), which its classes read at run time.
find $t/generated-sources/r -name R.java -exec perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/;
  s/(int ColorStateListItem_(alpha|lStar) = )(\d+)/$1.($3+1)/ge;
  s/(int ColorStateListItem_android_alpha = 1;)/$1\n        public static final int ColorStateListItem_android_lStar = 2;/' {} +

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=co.zalnero.tienda
EOF
