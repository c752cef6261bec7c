#!/usr/bin/env bash
# Starts the app the way Android does, under Robolectric: the backend stand-in running, MainActivity
# launched from the manifest's launcher entry, and what its first screen shows printed.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/backend/start.sh
mvn -q test -Dtest=LaunchApp
