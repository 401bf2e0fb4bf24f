#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AndroidX AARs that maven-dependency-plugin copied to
# target/aar (their classes into target/classes, the test AARs' into target/test-classes), links the
# app's and the AARs' resources with Debian's aapt into target/chemdj.ap_ for Robolectric, and
# compiles an R class for each library package. The checked-in R.java stays the app's R.
set -euo pipefail
t=target
rm -rf $t/aarx $t/gen
mkdir -p $t/aarx $t/classes $t/test-classes $t/gen
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aarx/$(basename "$aar" .aar) out=$t/classes
  case $d in */monitor-*|*/espresso-*) out=$t/test-classes ;; esac
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 reads <id name="X"/> only as an item, and its framework-res has no android:lStar.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/chemdj.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/gen/net/lorreren/chemdj/R.java
# androidx.core still reads ColorStateListItem_android_lStar on SDK 35: put the attr (0x01010647) back
# into the styleable in sorted order, after android:alpha, and shift the app attrs' indices.
perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(int ColorStateListItem_(?:alpha|lStar) = )(\d)/$1.($2 + 1)/ge;
  s/(\n\s*)(public static final int ColorStateListItem_alpha)/$1public static final int ColorStateListItem_android_lStar = 2;$1$2/' \
  $(grep -rl ColorStateListItem $t/gen)
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
