#!/usr/bin/env bash
# Builds, starts the stand-in site (stubs/GameSite.java), then Home under stubs/Start.java.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile </dev/null
path=target/test-classes:target/classes:$(cat target/classpath)
java @target/site.args -cp "$path" stubs.GameSite &
trap 'kill $!' EXIT
java @target/site.args -cp "$path" stubs.Start
