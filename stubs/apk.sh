#!/usr/bin/env bash
# Build step (generate-test-resources, after prepare.sh): the launcher update APKs that the stand-in config
# server offers. A tiny manifest for package com.saopaulocity at version code 246, linked with aapt2 against
# Debian's framework-res.apk and signed with apksigner (JAR v1 and APK Signature Scheme v2/v3) by the release
# key made here with keytool; the same APK signed by another key is served beside it. The release certificate
# is the installed app's signer in the tests and the start (target/apk/release.cer).
set -euo pipefail
A=target/apk
site=target/stub-site/config.example
rm -rf $A && mkdir -p $A $site
cat > $A/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.saopaulocity"
    android:versionCode="246" android:versionName="Beta 1.0.0.1">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
    <application android:label="São Paulo City" />
</manifest>
XML
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest $A/AndroidManifest.xml -o $A/unsigned.apk
sign() { # key-name output
  keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 30 -dname "CN=$1" -storetype PKCS12 \
    -keystore $A/$1.p12 -storepass changeit -keypass changeit 2>/dev/null
  apksigner sign --ks $A/$1.p12 --ks-pass pass:changeit --v1-signing-enabled true --v4-signing-enabled false \
    --out "$2" $A/unsigned.apk
}
sign release $site/launcher.apk
sign other $site/launcher-other.apk
keytool -exportcert -alias release -keystore $A/release.p12 -storepass changeit -file $A/release.cer 2>/dev/null
