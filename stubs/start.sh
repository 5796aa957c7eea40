#!/usr/bin/env bash
# Starts the three servers this service needs on this machine, each skipped when it already answers:
#  - MariaDB from Debian's packages (installed if missing), with database aiot and user aiot/aiot;
#  - the stand-in search server: one OpenSearch node (stubs/opensearch) on 127.0.0.1:9200, with the index template put;
#  - the InfluxDB 2 stand-in (stubs/influxdb/InfluxStandIn.java) on 127.0.0.1:8086.
# Returns once all three answer. Logs, and the search node's data, go to $LOG_DIR.
set -euo pipefail
cd "$(dirname "$0")/.."
LOG_DIR=${LOG_DIR:-${TMPDIR:-/tmp}/terminal-event-stubs}
mkdir -p "$LOG_DIR"

wait_for() { # name, seconds, command...
  local name=$1 seconds=$2; shift 2
  for _ in $(seq "$seconds"); do
    if "$@" >/dev/null 2>&1; then echo "$name is up"; return 0; fi
    sleep 1
  done
  echo "$name did not start; see $LOG_DIR" >&2
  return 1
}

# MariaDB
if ! mysqladmin ping >/dev/null 2>&1; then
  if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >"$LOG_DIR/apt.log" 2>&1
  fi
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  setsid nohup mysqld_safe >"$LOG_DIR/mariadb.log" 2>&1 < /dev/null &
  wait_for MariaDB 60 mysqladmin ping
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS aiot;
CREATE USER IF NOT EXISTS 'aiot'@'localhost' IDENTIFIED BY 'aiot';
CREATE USER IF NOT EXISTS 'aiot'@'127.0.0.1' IDENTIFIED BY 'aiot';
GRANT ALL ON aiot.* TO 'aiot'@'localhost';
GRANT ALL ON aiot.* TO 'aiot'@'127.0.0.1';
SQL

# Search server
if ! curl -sf http://127.0.0.1:9200 >/dev/null; then
  (cd stubs/opensearch && mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
  setsid nohup java -Xms512m -Xmx1g -cp "stubs/opensearch/target/classes:$(cat stubs/opensearch/target/classpath.txt)" \
    stubs.SearchNode "$LOG_DIR/search-node" >"$LOG_DIR/opensearch.log" 2>&1 < /dev/null &
  wait_for "Search server" 180 curl -sf http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow
fi
curl -sf -XPUT http://127.0.0.1:9200/_index_template/terminal-event -H 'Content-Type: application/json' \
  --data-binary @src/main/resources/es-index-template.json >/dev/null

# InfluxDB 2 stand-in
if ! curl -sf http://127.0.0.1:8086/health >/dev/null; then
  setsid nohup java stubs/influxdb/InfluxStandIn.java 8086 >"$LOG_DIR/influxdb.log" 2>&1 < /dev/null &
  wait_for "InfluxDB stand-in" 60 curl -sf http://127.0.0.1:8086/health
fi
