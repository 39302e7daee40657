#!/bin/sh
# Test helper for the https stand-ins (not a stand-in itself): makes a self-signed certificate for
# the given host names plus a PKCS12 trust store holding it, for tests that map those hosts to
# 127.0.0.1 (-Djdk.net.hosts.file) and trust the certificate
# (-Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit).
# Usage: make-test-cert.sh DIR host1 [host2 ...]   -> DIR/cert.pem DIR/key.pem DIR/truststore.p12
set -e
dir=$1; shift
[ -n "$dir" ] && [ $# -gt 0 ] || { echo "usage: $0 DIR host..." >&2; exit 2; }
mkdir -p "$dir"
san="IP:127.0.0.1,DNS:localhost"
for h in "$@"; do san="$san,DNS:$h"; done
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$1" \
  -addext "subjectAltName=$san" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
