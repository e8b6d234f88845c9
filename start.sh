#!/usr/bin/env bash
# Starts the app in Robolectric (the host) and reads page actions from standard input.
# Each line: <interface name> <method> [argument], or a host line starting with '@' (see README).
# Arguments are JVM options, e.g. -Dsube.offer.app=0x01080000.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native "$@" \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test.cp)" \
  host.AppLauncher
