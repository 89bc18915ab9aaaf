#!/usr/bin/env bash
# Builds the JNI libraries for the host JVM: OUTDIR/libdraco_bridge.so (stand-in bridge to the
# system libdraco) and OUTDIR/libimage_processing.so (YOLO preprocessing).
# Usage: sdk/build-native.sh OUTDIR
# Needs gcc, g++, a JDK, and Debian's libdraco-dev (apt-get install -y libdraco-dev).
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$1"
OUT="$(cd "$1" && pwd)"

# JNI headers live in JAVA_HOME/include and its linux/ subfolder.
JDK="${JAVA_HOME:-}"
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
    JAVAC="$(command -v javac || true)"
    if [ -z "$JAVAC" ]; then
        echo "build-native: javac not found; set JAVA_HOME to a JDK" >&2
        exit 1
    fi
    JDK="$(dirname "$(dirname "$(readlink -f "$JAVAC")")")"
fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "build-native: no jni.h under $JDK/include; set JAVA_HOME to a JDK" >&2
    exit 1
fi
JNI_FLAGS=(-I"$JDK/include" -I"$JDK/include/linux")

if pkg-config --exists draco 2>/dev/null; then
    read -r -a DRACO_CFLAGS <<< "$(pkg-config --cflags draco)"
    read -r -a DRACO_LIBS <<< "$(pkg-config --libs draco)"
elif [ -f /usr/include/draco/compression/encode.h ]; then
    DRACO_CFLAGS=()
    DRACO_LIBS=(-ldraco)
else
    echo "build-native: libdraco headers not found; install them with: apt-get install -y libdraco-dev" >&2
    exit 1
fi

gcc -O2 -Wall -shared -fPIC "${JNI_FLAGS[@]}" \
    "$ROOT/001_ai/src/main/cpp/image_processing.c" \
    -o "$OUT/libimage_processing.so"

g++ -O2 -Wall -std=c++17 -shared -fPIC "${JNI_FLAGS[@]}" "${DRACO_CFLAGS[@]}" \
    "$ROOT/stubs/draco_bridge/draco_bridge.cpp" \
    "${DRACO_LIBS[@]}" -o "$OUT/libdraco_bridge.so"

echo "build-native: wrote $OUT/libimage_processing.so and $OUT/libdraco_bridge.so"
