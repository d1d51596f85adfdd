#!/bin/sh
# Demo database for the web app commands: starts an HSQLDB server on 127.0.0.1 (default port 9001) in the
# background with the databases demo and dqldemo under tmp/db (output in log/database.log); StopDataBase shuts
# both down. Needs the jars of target/lib (mvn package), lib/ or CLASSPATH.
H=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$H/log"
nohup java -cp "$H/target/lib/*:$H/lib/*:$CLASSPATH" org.hsqldb.server.Server --address 127.0.0.1 \
  --database.0 "file:$H/tmp/db/demo" --dbname.0 demo --database.1 "file:$H/tmp/db/dqldemo" --dbname.1 dqldemo \
  >"$H/log/database.log" 2>&1 &
