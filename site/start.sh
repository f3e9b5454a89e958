#!/usr/bin/env bash
# Builds the jar and the two sample databases, serves the sample site on 127.0.0.1:$PORT and
# runs the applet in IcedTea-Web's javaws. Close the applet window (or press Ctrl-C) to stop;
# the web server stops with it.
set -eu
cd "$(dirname "$0")/.."
PORT="${PORT:-8765}"
mvn -q -B package -DskipTests
rm -rf target/site
cp -r site target/site
rm target/site/start.sh
sed -i "s#http://127.0.0.1:8765/#http://127.0.0.1:$PORT/#g" target/site/fiscd.jnlp
cp target/fiscd.jar target/site/
java -cp target/classes MakeIndex target/site/one target/site/one/db "Vegetables"
java -cp target/classes MakeIndex target/site/two target/site/two/db "Flowers"
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory target/site >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
sleep 1
javaws -Xnofork "http://127.0.0.1:$PORT/fiscd.jnlp"
