#!/usr/bin/env bash
# Build step, run by Maven (generate-sources) with the target folder: unpacks the AARs that copy-dependencies
# put in target/aar, puts their classes on the class path, makes R and the resource APK with aapt, writes
# Robolectric's test_config.properties, then the event server stand-in's certificate, the trust store and
# the hosts file that point the server's names at this machine (see pom.xml, linx.jvm).
set -euo pipefail
target=$1
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/linx.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/linx.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivetia.linx
PROPERTIES

if [ ! -f "$target/stub-trust.p12" ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=xtag-event.com \
        -ext SAN=dns:xtag-event.com,dns:events-sync.example -storetype PKCS12 \
        -keystore "$target/stub-server.p12" -storepass linxstub
    keytool -exportcert -alias server -keystore "$target/stub-server.p12" -storepass linxstub -file "$target/stub-server.crt"
    keytool -importcert -noprompt -alias server -file "$target/stub-server.crt" -storetype PKCS12 \
        -keystore "$target/stub-trust.p12" -storepass linxstub
fi
echo "127.0.0.1 localhost xtag-event.com events-sync.example" > "$target/hosts"
