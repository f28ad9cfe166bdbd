#!/usr/bin/env bash
# The start: builds the app, then runs it in the host (Robolectric) with the stand-in back end on
# loopback; lines from standard input play the web layer and the user (see README).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dstub.port="${STUB_PORT:-18080}" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.pj.icmp.online.start.Console
