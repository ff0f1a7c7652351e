#!/usr/bin/env bash
# The start command: builds the app, starts the backend replacement and boots the app under Robolectric,
# then reads actions from the file named as the first argument, or from standard input (see
# stubs/phone/phone/Phone.java for the actions). Needs root (the backend listens on ports 80 and 443).
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile </dev/null
[ -f target/test.cp ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/test.cp </dev/null
actions=""
[ -n "$1" ] && actions=$(realpath "$1")
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/tls.jks -Djavax.net.ssl.trustStorePassword=beework \
  -Dphone.actions="$actions" -cp "target/test-classes:target/classes:$(cat target/test.cp)" \
  org.junit.runner.JUnitCore phone.Phone
