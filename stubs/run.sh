#!/bin/bash
# Stand-in'leri çalıştırır: oyun istemcisi stand-in'inin jar'ını kurar ve güncelleme sunucusu stand-in'ini başlatır.
# Kullanım: stubs/run.sh [port]   (varsayılan 8080)
set -e
cd "$(dirname "$0")"
mkdir -p build
javac -d build GameClientStub.java
jar cfe build/chicken-client.jar stubs.GameClientStub -C build stubs
exec java UpdateServerStub.java "${1:-8080}" build/chicken-client.jar
