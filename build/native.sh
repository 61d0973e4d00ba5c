#!/usr/bin/env bash
# Builds libcfnative (Hash.crc, and the Bonjour stand-in of stubs/c) into target/native.
set -euo pipefail
target=$1
jdk=$2
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/c/*.c stubs/c/*.c -o "$target/native/libcfnative.so"
