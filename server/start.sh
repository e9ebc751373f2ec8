#!/usr/bin/env bash
# Start PostgreSQL (if needed) and the app's parse-server in the background; waits until /parse/health is ok.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd); cd "$HERE"
"$HERE/pg-start.sh"
[ -d node_modules/parse-server ] || npm ci
if [ -f parse.pid ] && kill -0 "$(cat parse.pid)" 2>/dev/null; then echo "parse-server already running (pid $(cat parse.pid))"; exit 0; fi
mkdir -p logs
T0=$(date +%s%N)
nohup node index.js >> logs/server.out 2>&1 &
echo $! > parse.pid
for i in $(seq 1 120); do
  if curl -sf http://127.0.0.1:${PARSE_PORT:-1337}/parse/health >/dev/null; then
    echo "parse-server up (pid $(cat parse.pid)) after $(( ($(date +%s%N)-T0)/1000000 )) ms"; exit 0
  fi
  kill -0 "$(cat parse.pid)" 2>/dev/null || { echo "parse-server died; see logs/server.out"; tail -20 logs/server.out; exit 1; }
  sleep 0.25
done
echo "parse-server did not become healthy"; exit 1
