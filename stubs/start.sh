#!/usr/bin/env bash
# Starts part $1 (001_calrebex or 002_calrebex) after `mvn -B verify`, in server/$1, with the stand-ins:
# the hosting site is python3's http.server over stubs/ on 127.0.0.1, the game server is stubs/target/custom_server.jar.
set -e
part=${1:?usage: stubs/start.sh 001_calrebex|002_calrebex}
root=$(cd "$(dirname "$0")/.." && pwd)
port=8765
mkdir -p "$root/server/$part/jar"
cp "$root/stubs/target/custom_server.jar" "$root/server/$part/jar/"
python3 -m http.server --bind 127.0.0.1 --directory "$root/stubs" $port </dev/null >/dev/null 2>&1 &
trap "kill $!" EXIT
for i in $(seq 50); do curl -s -o /dev/null http://127.0.0.1:$port/ && break; sleep 0.2; done
cd "$root/server/$part"
java -Xmx512M -Dinstaller.url=http://127.0.0.1:$port/files/8launcher/8launcher.sh -jar "$root/$part"/target/*.jar
