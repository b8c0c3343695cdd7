#!/usr/bin/env bash
# Build step (generate-test-resources): prepares the stand-in servers for runs and tests. Makes their
# certificate (every host name the app calls, and the address) and a trust store holding it, the hosts
# file that points those names at the address, a fresh copy of the served site (stubs/site) that tests
# may change, and compiles StubServers. Usage: prepare.sh <address>
set -euo pipefail
addr=$1
S=target/stubs
rm -rf $S target/stub-site && mkdir -p $S/classes
hosts="launcher.example client-lock.example config.example data.example phone-relay.example api.audius.co creatornode.audius.co"
san="ip:$addr"; for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 30 -dname CN=stubs -ext "SAN=$san" \
  -storetype PKCS12 -keystore $S/stubs.p12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias stubs -keystore $S/stubs.p12 -storepass changeit -file $S/stubs.cer 2>/dev/null
keytool -importcert -noprompt -alias stubs -file $S/stubs.cer -storetype PKCS12 -keystore $S/trust.p12 \
  -storepass changeit 2>/dev/null
printf '127.0.0.1 localhost\n%s %s\n' "$addr" "$hosts" > $S/hosts
cp -r stubs/site target/stub-site
javac -d $S/classes stubs/servers/StubServers.java
