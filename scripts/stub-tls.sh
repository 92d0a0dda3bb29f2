#!/usr/bin/env bash
# Makes the server stand-in's self-signed certificate for the https hosts in stubs/hosts, kept in
# target/stub-tls.p12; the tests trust it through -Djavax.net.ssl.trustStore (see pom.xml).
set -euo pipefail
target="$1"
top=$(cd "$(dirname "$0")/.." && pwd)
store="$target/stub-tls.p12"
[ -f "$store" ] && [ "$store" -nt "$top/stubs/hosts" ] && exit 0
rm -f "$store"
san=$(grep -v '^#' "$top/stubs/hosts" | tr -s ' ' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=server stand-in" -ext "SAN=$san" >/dev/null 2>&1
