#!/usr/bin/env bash
# Starts the tracker stand-in (stubs/) and a mosquitto broker on free local ports, then launches the
# app under Robolectric (src/start/kotlin/com/example/StartApp.kt) with ServerURL and MQTTServer
# pointed at them. Prints the texts on screen and saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/start-apk
# The stand-in serves the installed version (8, "1.4"), so the start finds no newer update.
: > target/start-apk/8_1.4.apk
java stubs/TrackerStub.java 0 target/start-apk > target/stub.log 2>&1 & stub=$!
mqtt_port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
/usr/sbin/mosquitto -p "$mqtt_port" > target/mosquitto.log 2>&1 & broker=$!
trap 'kill $stub $broker 2>/dev/null || true' EXIT
until grep -q "listening on" target/stub.log; do sleep 0.2; done
TRACKER_URL=$(sed -n 's/.*listening on //p' target/stub.log) MQTT_URL="tcp://127.0.0.1:$mqtt_port" \
  mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
