#!/usr/bin/env bash
# Ends the stand-ins started by stubs/start.sh.
set -euo pipefail
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
pid_file=${STUB_RUN_DIR:-$here/target}/stubs.pid
if [ -f "$pid_file" ] && kill -0 "$(cat "$pid_file")" 2>/dev/null; then
    kill "$(cat "$pid_file")"
fi
rm -f "$pid_file"
