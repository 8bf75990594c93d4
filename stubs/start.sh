#!/bin/bash
# Starts the connector on this machine with the stand-ins it needs: the cloud stand-in
# (stubs/cloud, port 8088), Debian's ippeveprinter as the IPP printer (port 8631, jobs kept in
# target/ipp-spool), the EnvisionWare JQE stand-in (stubs/envisionware-jqe, port 8634, jobs kept
# in its data folder), the scanner stand-ins (stubs/escl-scanner, port 8632; stubs/kyocera-scanner,
# port 8633) and the Microsoft sign-in stand-in (stubs/microsoft-login, port 8635).
# Settings come from stubs/connector.env; stored values start from stubs/connector.properties.
# Ctrl-C stops the connector and the stand-ins.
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
node stubs/envisionware-jqe/server.js &
pids+=($!)
# The scanners: eSCL on 8632, Kyocera on 8633 (each records its jobs in its data folder).
node stubs/escl-scanner/server.js &
pids+=($!)
node stubs/kyocera-scanner/server.js &
pids+=($!)
# The Microsoft sign-in stand-in: sign in at http://localhost:8635/device with the code the
# connector's ...AUTHENTICATION.INITIATED reply names.
node stubs/microsoft-login/server.js &
pids+=($!)
# -2 and -s 10,10: duplex and colour, as the sample tickets ask (ippeveprinter is monochrome by default).
ippeveprinter -p 8631 -2 -s 10,10 -k -r off -d target/ipp-spool -f application/pdf,application/postscript,image/jpeg \
    -M Velvenia -m "Stand-in Printer" "Stand-in Printer" > target/ippeveprinter.log 2>&1 &
pids+=($!)
sleep 1

set -a
. stubs/connector.env
set +a
java -cp "target/classes:$(cat target/classpath.txt)" com.velvenia.Main
