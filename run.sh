#!/usr/bin/env bash
# Builds the game, starts the server stand-ins of stubs/ on loopback, then the game in MicroEmulator's window.
# Usage: ./run.sh [descriptor]   (default: the shipped src/main/jad/Pacman.jad)
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
for stub in stubs/*_server.py; do python3 "$stub" & done
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$(cat target/classpath.txt):src/main/device" org.microemu.app.Main --device pacman/device.xml \
    --propertiesjad "${1:-src/main/jad/Pacman.jad}" --appclasspath target/pacman-1.0.0.jar Pacman
