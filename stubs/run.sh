#!/usr/bin/env bash
# Runs the given command with the stub quotes server answering on 127.0.0.1:443, then stops it.
# The first run makes the server's self-signed certificate with keytool (stubs/tls/, not tracked):
# server.p12 for the server, truststore.p12 for the app's JVM. The app's host names are pointed at
# 127.0.0.1 by stubs/hosts, through -Djdk.net.hosts.file in pom.xml.
set -u
dir=$(cd "$(dirname "$0")" && pwd)
tls=$dir/tls
if [ ! -f "$tls/truststore.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias quotes -keyalg RSA -keysize 2048 -validity 3650 -dname CN=quotes-api.example \
        -ext SAN=dns:quotes-api.example,dns:quotes.example -storetype PKCS12 \
        -keystore "$tls/server.p12" -storepass changeit || exit 1
    keytool -exportcert -alias quotes -keystore "$tls/server.p12" -storepass changeit -file "$tls/server.crt" || exit 1
    keytool -importcert -noprompt -alias quotes -file "$tls/server.crt" -storetype PKCS12 \
        -keystore "$tls/truststore.p12" -storepass changeit || exit 1
fi
java "$dir/QuotesServer.java" "$tls/server.p12" changeit "$dir/data" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    kill -0 $server 2>/dev/null || { echo "stub server did not start" >&2; exit 1; }
    sleep 0.2
done
"$@"
