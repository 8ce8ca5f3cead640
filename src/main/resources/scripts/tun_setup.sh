#!/bin/sh
# Brings the xray0 TUN interface that Xray creates up, with the default route through it, or
# undoes that. LinuxVpnService runs it through pkexec: tun_setup.sh up|down
IFACE=xray0
ADDR=172.19.0.1/30

case "$1" in
    up)
        set -e
        ip addr replace "$ADDR" dev "$IFACE"
        ip link set "$IFACE" up
        # Two halves of the address space win over the physical default route, which stays
        # in place for the pinned server routes and for the way back.
        ip route replace 0.0.0.0/1 dev "$IFACE"
        ip route replace 128.0.0.0/1 dev "$IFACE"
        ;;
    down)
        # The interface and its routes may already be gone with Xray
        ip route del 0.0.0.0/1 dev "$IFACE" 2>/dev/null
        ip route del 128.0.0.0/1 dev "$IFACE" 2>/dev/null
        ip addr del "$ADDR" dev "$IFACE" 2>/dev/null
        exit 0
        ;;
    *)
        echo "usage: $0 up|down" >&2
        exit 2
        ;;
esac
