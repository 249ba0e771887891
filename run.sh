#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with the JSR-75 file system on.
# The emulator's file system (file:///) lives under ~/.microemulator/filesystem.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --appclassloader system --impl org.microemu.cldc.file.FileSystem quarato.tm6.mgc.application.Application
