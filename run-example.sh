#!/bin/bash
# The README's start: runs the stand-in AEPS server (stubs/AepsServer.java) on port 8089 and the
# example host (example/ExampleHost.java), which saves the library's screens under target/.
set -e
cd "$(dirname "$0")"
java stubs/AepsServer.java 8089 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; do sleep 0.5; done
mvn -q test -Dtest=ExampleHost "$@"
