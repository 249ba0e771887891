#!/usr/bin/env bash
# Builds the MIDlet and its stand-ins, then:
#   ./run.sh                   starts the MIDlet in MicroEmulator's window, with the JSR-75 file
#                              system on; file:/// lives under ~/.microemulator/filesystem
#   ./run.sh --bluetooth       the same, with BlueCove's emulated Bluetooth radio on
#   ./run.sh example [ADDRESS] writes the example project to file:///c/projects/example.dbb, its
#                              runtime node at ADDRESS (an IPv4 address or a DNS name, 127.0.0.1
#                              when left out)
#   ./run.sh node VALUES [PORT] starts the runtime node stand-in on 127.0.0.1 (port 18028 unless
#                              given) with the values of the file VALUES; lines typed on its
#                              standard input ("channel attribute value") change them
#   ./run.sh radio             starts BlueCove's Bluetooth emulator, which the other two use
#   ./run.sh btproxy [HOST [PORT]] starts the Bluetooth proxy stand-in on the emulated radio,
#                              relaying to the SOCKS5 proxy at HOST:PORT (127.0.0.1:1080)
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
FS="$HOME/.microemulator/filesystem"
RADIO="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
MIDLET="org.microemu.app.Main --device org/microemu/device/large/device.xml --appclassloader system --impl org.microemu.cldc.file.FileSystem quarato.tm6.mgc.application.Application"
case "${1:-}" in
  example)
    mkdir -p "$FS/c/projects" "$FS/e"
    exec java -cp "$CP" stubs.project.ExampleProject "$FS/c/projects/example.dbb" "${2:-127.0.0.1}" ;;
  node)
    exec java -cp "$CP" stubs.runtime.RuntimeNode "${@:2}" ;;
  radio)
    exec java -cp "$CP" com.intel.bluetooth.emu.EmuServer ;;
  btproxy)
    exec java $RADIO -cp "$CP" stubs.bluetooth.BluetoothProxy "${@:2}" ;;
  --bluetooth)
    exec java $RADIO -cp "$CP" $MIDLET ;;
  *)
    exec java -cp "$CP" $MIDLET ;;
esac
