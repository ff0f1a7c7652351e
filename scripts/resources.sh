#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, res/ for aapt),
# links the app's resources with Debian's aapt into R and target/resources.ap_, writes Robolectric's
# test_config.properties, and makes the TLS key pair the backend replacement serves (never committed).
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=(-S src/main/res -S stubs/rc/res)
pkgs=(io.rong.imkit)
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "$dir/classes.jar"); fi
  rm -rf "$t/classes/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.fenvitro.beework
P
if [ ! -f "$t/tls.jks" ]; then
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' stubs/hosts)
  keytool -genkeypair -keystore "$t/tls.jks" -storepass beework -keypass beework -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=beework.local -ext "san=$san" >/dev/null 2>&1
fi
