#!/usr/bin/env bash
# Stand-in for the company's server (the real one can't be had): makes its TLS certificate.
# Usage: stubs/server/make-cert.sh DIR
# Writes DIR/keystore.p12 (the server's key and self-signed certificate for start.example,
# testenv.example, nemo.example, time.google.com and 127.0.0.1; for -Dstub.keystore) and
# DIR/truststore.p12 (that certificate, for the client JVM's -Djavax.net.ssl.trustStore).
# Both use the password "changeit".
set -euo pipefail
dir=${1:?usage: make-cert.sh DIR}
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub.crt"
keytool -genkeypair -alias nemo-stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=nemo.example, O=NeMo stub server" \
  -ext "SAN=dns:nemo.example,dns:start.example,dns:testenv.example,dns:time.google.com,ip:127.0.0.1" \
  -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias nemo-stub -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit \
  -rfc -file "$dir/stub.crt"
keytool -importcert -alias nemo-stub -file "$dir/stub.crt" -keystore "$dir/truststore.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
