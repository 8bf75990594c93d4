#!/bin/bash
# Stand-in local network for DISCOVER.LOCAL.DEVICES: two network namespaces joined by a veth pair,
# so that mDNS runs between them and never on this machine's own interfaces (run as root):
#   $NS-conn, 10.77.0.1: where the connector, the cloud stand-in and cli.js run
#   $NS-lan,  10.77.0.2: ippeveprinter on $PORT, announced over mDNS by Announce.java
# usage: bash stubs/mdns/netns.sh up|down     (NS default velvenia, PORT default 8631)
# then:  ip netns exec velvenia-conn bash stubs/start.sh
#        ip netns exec velvenia-conn node stubs/cloud/cli.js --wait 15 DISCOVER.LOCAL.DEVICES
set -euo pipefail
cd "$(dirname "$0")/../.."
NS=${NS:-velvenia}
PORT=${PORT:-8631}
RUN=target/mdns-$NS

down() {
    for pid in $(cat "$RUN"/*.pid 2>/dev/null); do kill "$pid" 2>/dev/null || true; done
    rm -f "$RUN"/*.pid
    ip netns del "$NS-conn" 2>/dev/null || true
    ip netns del "$NS-lan" 2>/dev/null || true
}

case "${1:-}" in
up)
    [ -f target/classpath.txt ] || mvn -q -B -DskipTests package
    down
    mkdir -p "$RUN/spool"
    ip netns add "$NS-conn"
    ip netns add "$NS-lan"
    ip link add vconn netns "$NS-conn" type veth peer name vlan netns "$NS-lan"
    for side in "conn vconn 10.77.0.1" "lan vlan 10.77.0.2"; do
        set -- $side
        ip -n "$NS-$1" addr add "$3/24" dev "$2"
        ip -n "$NS-$1" link set "$2" up
        ip -n "$NS-$1" link set lo up
        ip -n "$NS-$1" route add 224.0.0.0/4 dev "$2"
    done
    ip netns exec "$NS-lan" ippeveprinter -p "$PORT" -2 -k -r off -s 10,10 -d "$RUN/spool" \
        -f application/pdf,application/postscript,image/jpeg -M Velvenia -m "LAN Printer" "LAN Printer" \
        > "$RUN/ippeveprinter.log" 2>&1 &
    echo $! > "$RUN/ippeveprinter.pid"
    ip netns exec "$NS-lan" java -cp "target/classes:$(cat target/classpath.txt)" stubs/mdns/Announce.java \
        10.77.0.2 "$PORT" "LAN Printer" > "$RUN/announce.log" 2>&1 &
    echo $! > "$RUN/announce.pid"
    for _ in $(seq 60); do grep -q announced "$RUN/announce.log" && exit 0; sleep 0.5; done
    echo "no announcement: see $RUN/announce.log" >&2
    exit 1
    ;;
down) down ;;
*) echo "usage: $0 up|down" >&2; exit 64 ;;
esac
