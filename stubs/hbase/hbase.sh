#!/usr/bin/env bash
# The real HBase 2.6.4 (hbase-server from Maven Central) in standalone mode: master, region server and
# ZooKeeper (localhost:2181) in one JVM, data in stubs/hbase/target. Usage: stubs/hbase/hbase.sh start|stop
set -e
cd "$(dirname "$0")"
pid=$(cat target/hbase.pid 2>/dev/null || true)
if [ "$1" = stop ]; then
  [ -z "$pid" ] || kill "$pid" 2>/dev/null || true
  while kill -0 "$pid" 2>/dev/null; do sleep 1; done
  rm -f target/hbase.pid; exit 0
fi
[ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && exit 0
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
nohup java -cp ".:$(cat target/cp.txt)" org.apache.hadoop.hbase.master.HMaster start > target/hbase.log 2>&1 &
echo $! > target/hbase.pid
for i in $(seq 120); do
  grep -q "Master has completed initialization" target/hbase.log && exit 0
  kill -0 $! 2>/dev/null || break; sleep 2
done
tail -n 30 target/hbase.log; exit 1
