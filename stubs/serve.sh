#!/usr/bin/env bash
# Starts the stand-in servers prepared by prepare.sh, stopping one left running on the same address.
# Usage: serve.sh <address>
S=target/stubs
[ -f "$S/server-$1.pid" ] && kill "$(cat "$S/server-$1.pid")" 2>/dev/null && sleep 0.3
echo $$ > "$S/server-$1.pid"
exec java --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED -cp $S/classes StubServers "$1" target/stub-site $S/stubs.p12 changeit
