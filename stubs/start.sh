#!/bin/bash
# Starts the connector on this machine with the stand-ins it needs: the cloud stand-in
# (stubs/cloud, port 8088) and Debian's ippeveprinter as the IPP printer (port 8631, jobs kept in
# target/ipp-spool). Settings come from stubs/connector.env; stored values start from
# stubs/connector.properties. Ctrl-C stops the connector and the stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."

[ -d stubs/cloud/node_modules ] || (cd stubs/cloud && npm ci --no-audit --no-fund --loglevel=error)
[ -f target/classpath.txt ] || mvn -q -B -DskipTests package

mkdir -p target/connector-home target/ipp-spool
[ -f target/connector-home/settings.properties ] || cp stubs/connector.properties target/connector-home/settings.properties

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
node stubs/cloud/server.js &
pids+=($!)
ippeveprinter -p 8631 -2 -k -r off -d target/ipp-spool -f application/pdf,application/postscript,image/jpeg \
    -M Velvenia -m "Stand-in Printer" "Stand-in Printer" > target/ippeveprinter.log 2>&1 &
pids+=($!)
sleep 1

set -a
. stubs/connector.env
set +a
java -cp "target/classes:$(cat target/classpath.txt)" com.velvenia.Main
