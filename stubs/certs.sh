#!/usr/bin/env bash
# Stand-in certificates (not Azure's), made once into the directory given: the TLS certificate of
# the Azure stand-in server for the Azure host names (server.p12, server.pem), a trust store that
# holds only it (truststore.p12), and the certificate the stand-in Entra ID registers for the
# client-certificate sign-in, as PEM with its key (client.pem) and as PFX (client.pfx).
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=azure-standin -keyout server.key -out server.pem \
    -addext "subjectAltName=DNS:login.microsoftonline.com,DNS:management.azure.com,DNS:*.vault.azure.net,DNS:localhost,IP:127.0.0.1" 2>/dev/null
openssl pkcs12 -export -in server.pem -inkey server.key -passout pass:standin -out server.p12
keytool -importcert -noprompt -alias standin -file server.pem -keystore truststore.p12 -storetype PKCS12 -storepass standin
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=azure-standin-client -keyout client.key -out client.crt 2>/dev/null
cat client.key client.crt > client.pem
openssl pkcs12 -export -in client.crt -inkey client.key -passout pass:client-pfx -out client.pfx
