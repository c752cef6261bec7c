#!/usr/bin/env bash
# Starts the backend stand-in on this machine's port 443 (or the port given), making its TLS
# certificate for the backend's host names and a trust store for the app's JVM the first time.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f backend.p12 ] || [ ! -f truststore.p12 ]; then
  rm -f backend.p12 truststore.p12
  names=$(tr ' ' '\n' < hosts | grep '\.example$' | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.backend.example \
    -ext "SAN=$names" -keystore backend.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias backend -keystore backend.p12 -storepass changeit -file backend.crt
  keytool -importcert -noprompt -alias backend -file backend.crt -keystore truststore.p12 \
    -storetype PKCS12 -storepass changeit
  rm backend.crt
fi
exec java Backend.java "$@"
