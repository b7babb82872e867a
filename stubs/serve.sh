#!/usr/bin/env bash
# Stand-in for the launcher's download server, which can't be reached here: builds the cache zip,
# the Java zip and the client jar under the names in Config's URLs, then hands the serving on to
# python3's http.server on 127.0.0.1.  Usage: stubs/serve.sh PORT
set -eu
here=$(cd "$(dirname "$0")" && pwd)
port=${1:?usage: stubs/serve.sh PORT}
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
name() { sed -n "s/.* $1 = DOWNLOAD_URL + \"\(.*\)\";/\1/p" "$here/../src/main/java/Config.java"; }
mkdir -p "$out/download" "$out/classes"
jar cfM "$out/download/$(name CACHE_URL)" -C "$here" cache
jar cfM "$out/download/$(name JDK11_URL)" -C "$here" jdk-11
javac -d "$out/classes" "$here/client/Client.java"
jar cfe "$out/download/$(name CLIENT_URL)" Client -C "$out/classes" .
echo "serving http://127.0.0.1:$port/download/"
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$out"
