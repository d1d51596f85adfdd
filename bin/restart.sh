#!/bin/sh
# Run by the update manager (update/server.txt: restart=bin/restart.sh) after it installed a downloaded update:
# starts the grid editor again on this start home. Needs the jars of target/lib (mvn package), lib/ or CLASSPATH.
H=$(cd "$(dirname "$0")/.." && pwd)
nohup java -Dstart.home="$H" -cp "$H/target/classes:$H/target/lib/*:$H/lib/*:$CLASSPATH" com.brirotec.ide.gex.GEX \
  >/dev/null 2>&1 &
