#!/usr/bin/env bash
# Starts the app under Robolectric and plays the web page's part (see src/test/java/com/fendator/capacitor/AppStart.kt).
#   scripts/start.sh [--data FOLDER] [FILE]     lines from FILE, or from standard input
set -euo pipefail
data=""
if [ "${1:-}" = "--data" ]; then data=$(realpath "$2"); shift 2; fi
script=${1:-}
if [ -z "$script" ]; then script=$(mktemp); cat >"$script"; fi
script=$(realpath "$script")
cd "$(dirname "$0")/.."
exec mvn -q -B test -Dtest=AppStart -Dscript="$script" -Ddata="$data" -Dsurefire.failIfNoSpecifiedTests=false
