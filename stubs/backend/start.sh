#!/usr/bin/env bash
# Starts the backend stand-in in the background unless it already answers, and waits until it does.
cd "$(dirname "$0")"
answers() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
answers && exit 0
nohup bash run.sh > backend.log 2>&1 &
for _ in $(seq 60); do answers && exit 0; sleep 1; done
echo "the backend stand-in did not start; see stubs/backend/backend.log" >&2
exit 1
