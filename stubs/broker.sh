#!/bin/bash
# Starts the MQTT broker that the app's MQTT clients reach in the start and the tests: Debian's
# mosquitto on 127.0.0.1, TCP on 18883 (smartcur.mqtt.tcp) and WebSocket on 18884 (smartcur.mqtt.ws).
# Does nothing when it already runs.
set -eu
if (exec 3<>/dev/tcp/127.0.0.1/18883) 2>/dev/null; then exit 0; fi
conf=$(mktemp /tmp/smartcur-mosquitto.XXXX.conf)
cat > "$conf" <<CONF
listener 18883 127.0.0.1
protocol mqtt
listener 18884 127.0.0.1
protocol websockets
allow_anonymous true
CONF
MOSQ=$(command -v mosquitto || echo /usr/sbin/mosquitto)
"$MOSQ" -d -c "$conf"
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/18883) 2>/dev/null && exit 0; sleep 0.1; done
echo "broker.sh: mosquitto did not start" >&2; exit 1
