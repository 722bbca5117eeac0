#!/bin/sh
# Builds MyLoc and starts it in MicroEmulator's window, the GPS stand-in replaying stubs/fixes.txt
# and its landmark store reading stubs/landmarks.txt. The phone's memory card already has
# E:/Others, so the emulator's card gets that folder before the start.
cd "$(dirname "$0")" || exit 1
mkdir -p "$HOME/.microemulator/filesystem/E:/Others"
mvn -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt || exit 1
exec java -Dlocation.fixes=stubs/fixes.txt -Dlocation.landmarks=stubs/landmarks.txt \
    -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "$@" MyLoc
