#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, compiles the app's and the libraries' resources with aapt into target/resources.ap_
# and their R classes, and makes the certificate of the control API stand-in (stubs/server).
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/generated-sources/r" "$out/classes" "$out/test-classes"
sources=(-S src/main/res)
packages=()
for aar in "$out"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$out/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes="$out/classes"
  [ "$scope" = test ] && classes="$out/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$classes" || [ $? = 11 ]
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=.../> nor the newer android:lStar attribute.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    sources+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.teldarel.app$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${sources[@]}" -A src/main/assets -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
# The app's own R is src/main/java/com/teldarel/app/R.java; res/values/public.xml keeps its ids.
rm -f "$out/generated-sources/r/com/teldarel/app/R.java"
for r in $(grep -l 'ColorStateListItem_lStar' -r "$out/generated-sources/r"); do
  sed -i 's|int ColorStateListItem_lStar = \([0-9]*\);|& public static final int ColorStateListItem_android_lStar = \1;|' "$r"
done
keystore="$out/stand-in.p12"
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias stand-in -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname CN=stand-in -ext SAN=dns:api.control-service.example,dns:updates.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$keystore" -storetype PKCS12 -storepass stand-in -keypass stand-in
  keytool -exportcert -alias stand-in -keystore "$keystore" -storepass stand-in -file "$out/stand-in.cer"
  keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.cer" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass stand-in
fi
