#!/bin/sh
# Demo database for the web app commands: HSQLDB server on 127.0.0.1 (default port 9001) with the
# databases demo and dqldemo under tmp/db; StopDataBase shuts both down. Needs the jars of
# target/lib (mvn package) or CLASSPATH.
H=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$H/target/lib/*:$CLASSPATH" org.hsqldb.server.Server --address 127.0.0.1 \
  --database.0 "file:$H/tmp/db/demo" --dbname.0 demo --database.1 "file:$H/tmp/db/dqldemo" --dbname.1 dqldemo
