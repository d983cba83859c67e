#!/usr/bin/env bash
# Stand-in for the two built-in directories: serves this folder on 127.0.0.1:8765 with the JDK's
# jwebserver, then starts the program with both directories pointed at it.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
"$JAVA_HOME/bin/jwebserver" -b 127.0.0.1 -p 8765 -d "$here" -o none &
trap 'kill $!' EXIT
cd "$here/.."
mvn -B -q compile exec:java \
    -Ddalnemex.source.freetv=http://127.0.0.1:8765/free-tv.m3u8 \
    -Ddalnemex.source.iptvorg=http://127.0.0.1:8765/iptv-org.m3u
