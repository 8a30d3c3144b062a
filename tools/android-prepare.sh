#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar-files,
# puts their classes into target/classes, generates the AIDL Binder classes, and runs Debian's
# aapt 1 to make R.java and target/app.ap_ (read by Robolectric). Also makes the localhost key
# store and trust store for the API server stand-in that the tests and the start use.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-sources/aidl
res_args=() packages=()
for f in $T/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    d=$T/aar/$name
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
        if [ -d "$d/res" ]; then
            # aapt 1 does not know these newer forms.
            find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
                -e 's/(<attr[^>]*)format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
            find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        # androidx.cardview keeps the project's own R.java.
        [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
    fi
done
aidl_files=$(find src/main/aidl -name '*.aidl' 2>/dev/null || true)
[ -n "$aidl_files" ] && aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl $aidl_files
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/app.ap_
if [ ! -f $T/api-trust.p12 ]; then
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext san=dns:localhost,ip:127.0.0.1 -keystore $T/api-server.p12 -storetype PKCS12 \
        -storepass changeit -keypass changeit -noprompt 2>/dev/null
    keytool -exportcert -alias localhost -keystore $T/api-server.p12 -storepass changeit -file $T/api.crt >/dev/null 2>&1
    # The trust store keeps the JDK's roots, so the rest of the JVM still reaches Maven Central.
    keytool -importkeystore -srckeystore "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" \
        -srcstorepass changeit -destkeystore $T/api-trust.p12 -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
    keytool -importcert -alias localhost -file $T/api.crt -keystore $T/api-trust.p12 -storepass changeit -noprompt >/dev/null 2>&1
fi
