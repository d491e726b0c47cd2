#!/usr/bin/env bash
# Builds the jar, starts the licence server stand-in from stubs/ on a free local port, runs the
# example against it, and stops the stand-in again.
# Usage: bash examples/run.sh [LICENSE_SECRET] [OFFLINE_LICENSE_FILE]
set -euo pipefail
cd "$(dirname "$0")/.."
secret=${1:-example-secret}
license=${2:-examples/unsigned-license.txt}

mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

log=$(mktemp)
java stubs/LicenseServerStub.java 0 > "$log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null; wait $stub 2>/dev/null || true; echo "== What the stand-in printed"; cat "$log"; rm -f "$log"' EXIT
for _ in $(seq 100); do grep -q listening "$log" && break; sleep 0.2; done
port=$(sed -n 's/.*127\.0\.0\.1:\([0-9]*\).*/\1/p' "$log" | head -n 1)

java -cp "target/license-client-1.0.0-SNAPSHOT.jar:$(cat target/classpath.txt)" \
    examples/LicenseClientExample.java "http://127.0.0.1:$port" "$secret" "$license"
