#!/usr/bin/env bash
# The start: serves the update-server stand-in (stubs/server) on 127.0.0.1:8102 and launches
# MainActivity in Robolectric through the Launcher; type JS messages, one a line.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
python3 -m http.server 8102 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8102) 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.melveren.mafialife.Launcher
