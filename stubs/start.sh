#!/usr/bin/env bash
# Starts the stand-ins for the token issuer (127.0.0.1:8095), the Designer (8096) and the Indexer
# (8097) in the background, in one Java process; with arguments only those named (issuer, designer,
# indexer). Stubs.java lists the STUB_* settings. The first call builds the classpath (Jackson and
# Nimbus JOSE+JWT) with Maven. The log and the process id are kept in stubs/target (STUB_RUN_DIR);
# stubs/stop.sh ends the process.
#
# The app authenticates its job client with private_key_jwt, by the key in the file
# tdp.jobs.private-key of TDP_SECRETS_DIR: when TDP_SECRETS_DIR is set and STUB_JOB_KEY is not,
# that key is the one the issuer accepts, and it is made here when the file does not exist yet.
set -euo pipefail
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
run=${STUB_RUN_DIR:-$here/target}
mkdir -p "$run"

# Java 22 or later runs a program of several source files; Java 25 is the project's.
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -qE 'version "(2[2-9]|[3-9][0-9])'; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
fi
export JAVA_HOME

if [ -f "$run/stubs.pid" ] && kill -0 "$(cat "$run/stubs.pid")" 2>/dev/null; then
    echo "The stand-ins already run (process $(cat "$run/stubs.pid")); stubs/stop.sh ends them."
    exit 0
fi

if [ ! -s "$run/classpath" ]; then
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$run/classpath" \
        > "$run/maven.log" 2>&1 || { cat "$run/maven.log" >&2; exit 1; }
fi

if [ -z "${STUB_JOB_KEY:-}" ] && [ -n "${TDP_SECRETS_DIR:-}" ]; then
    key=$TDP_SECRETS_DIR/tdp.jobs.private-key
    if [ ! -s "$key" ]; then
        mkdir -p "$TDP_SECRETS_DIR"
        (umask 077; openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$key" 2>/dev/null)
    fi
    export STUB_JOB_KEY=$key
fi
export STUB_DATA=${STUB_DATA:-$here/data}

nohup "$JAVA_HOME/bin/java" -cp "$(cat "$run/classpath")" "$here/Stubs.java" "$@" > "$run/stubs.log" 2>&1 &
echo $! > "$run/stubs.pid"

issuer=${STUB_ISSUER:-http://127.0.0.1:8095}
ports=()
for name in "${@:-issuer designer indexer}"; do
    for one in $name; do
        case $one in
            issuer) ports+=("$(echo "$issuer" | sed -E 's#.*:([0-9]+)/?$#\1#')") ;;
            designer) ports+=("${STUB_DESIGNER_PORT:-8096}") ;;
            indexer) ports+=("${STUB_INDEXER_PORT:-8097}") ;;
        esac
    done
done
for port in "${ports[@]}"; do
    for _ in $(seq 1 60); do
        curl -s -o /dev/null "http://127.0.0.1:$port/" && break
        if ! kill -0 "$(cat "$run/stubs.pid")" 2>/dev/null; then
            echo "The stand-ins did not start:" >&2
            cat "$run/stubs.log" >&2
            exit 1
        fi
        sleep 1
    done
done
grep -v -- " -> " "$run/stubs.log" || true
