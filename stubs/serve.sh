#!/usr/bin/env bash
# Starts the stand-in servers prepared by prepare.sh, first stopping any left running on the same address
# (an earlier build's, found by its command line: prepare.sh makes target/stubs afresh, so no pid file lasts).
# Usage: serve.sh <address>
S=target/stubs
running() { tr '\0' ' ' < "$1/cmdline" 2>/dev/null | grep -q " StubServers $2 "; }
for p in /proc/[0-9]*; do
  if running "$p" "$1"; then kill "${p#/proc/}" 2>/dev/null; while running "$p" "$1"; do sleep 0.1; done; fi
done
exec java --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED -cp $S/classes StubServers "$1" target/stub-site $S/stubs.p12 changeit
