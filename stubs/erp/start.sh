#!/usr/bin/env bash
# Starts the stand-in for the restaurant's ERP server and NFC-e API (the real ones can't be had
# here): installs Firebird 3 with apt if missing (Debian 12, as root, no systemd), starts it,
# (re)creates the database from schema.sql, builds target/erp-stub.jar and starts it in the
# background on 127.0.0.1:$STUB_PORT (default 8878): POST /api.php and POST /venda.
# Idempotent: a stub started earlier by this script is stopped first, and the database is made anew.
# Env: STUB_PORT (8878), FB_PORT (3050), FB_PASS (masterkey), FB_DB (/var/lib/firebird/3.0/data/erp_stub.fdb).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
FB_PASS=${FB_PASS:-masterkey}
FB_PORT=${FB_PORT:-3050}
FB_DB=${FB_DB:-/var/lib/firebird/3.0/data/erp_stub.fdb}
STUB_PORT=${STUB_PORT:-8878}
JAR="$HERE/target/erp-stub.jar"
RUN="$HERE/target/run"
SEC_DB=/var/lib/firebird/3.0/system/security3.fdb
export DEBIAN_FRONTEND=noninteractive

log() { echo "[erp-stub] $*"; }
step() { local n=$1; shift; local s; s=$(date +%s%N); "$@"; log "$n: $(( ($(date +%s%N) - s) / 1000000 )) ms"; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { for _ in $(seq 1 300); do port_open "$1" && return 0; sleep 0.1; done; echo "port $1 not open" >&2; return 1; }
auth_ok() { fbsvcmgr "localhost/$FB_PORT:service_mgr" -user SYSDBA -password "$1" -info_server_version >/dev/null 2>&1; }
apt_updated=0
apt_install() {
  [ "$apt_updated" = 1 ] || { apt-get update -qq; apt_updated=1; }
  apt-get install -y -qq --no-install-recommends "$@" >/dev/null
}

install_tools() {
  if [ -x /usr/sbin/fbguard ] && command -v isql-fb >/dev/null && command -v fbsvcmgr >/dev/null; then :; else
    # The package's postinst sets SYSDBA's password from this answer.
    echo "firebird3.0-server shared/firebird/sysdba_password/first_install password $FB_PASS" | debconf-set-selections
    apt_install firebird3.0-server firebird3.0-utils
  fi
  command -v javac >/dev/null || apt_install openjdk-17-jdk-headless
  command -v mvn >/dev/null || apt_install maven
}

start_firebird() {
  if [ "$FB_PORT" != 3050 ] && ! grep -q "^RemoteServicePort = $FB_PORT" /etc/firebird/3.0/firebird.conf; then
    echo "RemoteServicePort = $FB_PORT" >> /etc/firebird/3.0/firebird.conf
  fi
  if port_open "$FB_PORT"; then
    # Already running (started earlier or by apt): keep it; make SYSDBA's password ours if needed.
    if ! auth_ok "$FB_PASS"; then
      ( . /etc/firebird/3.0/SYSDBA.password 2>/dev/null
        fbsvcmgr "localhost/$FB_PORT:service_mgr" -user SYSDBA -password "${ISC_PASSWORD:-}" \
          action_modify_user sec_username SYSDBA sec_password "$FB_PASS" ) \
        || { echo "Firebird on $FB_PORT rejects SYSDBA/$FB_PASS" >&2; return 1; }
    fi
    return 0
  fi
  # No server yet: set the password in the security database with the embedded engine.
  echo "create or alter user SYSDBA password '$FB_PASS'; commit;" | isql-fb -q -user SYSDBA "$SEC_DB"
  sed -i "s/^ *ISC_PASSWORD=.*/ISC_PASSWORD=\"$FB_PASS\"/" /etc/firebird/3.0/SYSDBA.password 2>/dev/null || true
  mkdir -p /tmp/firebird /run/firebird3.0 /var/log/firebird "$(dirname "$FB_DB")"
  chown -R firebird:firebird /var/lib/firebird /tmp/firebird /run/firebird3.0 /var/log/firebird "$(dirname "$FB_DB")"
  /etc/init.d/firebird3.0 start >/dev/null   # fbguard -daemon as user firebird, without systemd
  wait_port "$FB_PORT"
  auth_ok "$FB_PASS"
}

# The stub this script started before: its pid file, else a java running this very jar path.
is_our_stub() {
  local c
  c=$(tr '\0' ' ' < "/proc/$1/cmdline" 2>/dev/null) || return 1
  case "$c" in *java*" -jar $JAR "*) return 0 ;; esac
  return 1
}
stub_pids() {
  local p
  {
    if [ -f "$RUN/erp-stub.pid" ]; then
      p=$(cat "$RUN/erp-stub.pid")
      is_our_stub "$p" && echo "$p"
    fi
    for p in /proc/[0-9]*; do
      is_our_stub "${p#/proc/}" && echo "${p#/proc/}"
    done
  } | sort -u
}

stop_stub() {
  local pids
  pids=$(stub_pids || true)
  if [ -n "$pids" ]; then
    log "stopping the stub started before (pid $(echo $pids))"
    kill $pids 2>/dev/null || true
    for _ in $(seq 1 50); do port_open "$STUB_PORT" || break; sleep 0.1; done
  fi
  rm -f "$RUN/erp-stub.pid"
  if port_open "$STUB_PORT"; then
    echo "port $STUB_PORT is taken by a process this script did not start; set STUB_PORT" >&2
    return 1
  fi
}

create_db() {
  rm -f "$FB_DB"
  isql-fb -q -b -ch UTF8 <<SQL
create database 'localhost/$FB_PORT:$FB_DB' user 'SYSDBA' password '$FB_PASS'
  page_size 8192 default character set UTF8;
commit;
input '$HERE/schema.sql';
SQL
}

build_stub() {
  if [ -f "$JAR" ] && [ -z "$(find "$HERE/pom.xml" "$HERE/src" -newer "$JAR" -print -quit)" ]; then
    log "jar up to date"; return 0
  fi
  mkdir -p "$HERE/target"
  mvn -q -B -Dstyle.color=never -f "$HERE/pom.xml" package > "$HERE/target/build.log" 2>&1 \
    || { cat "$HERE/target/build.log" >&2; return 1; }
}

start_stub() {
  mkdir -p "$RUN"
  FB_URL="jdbc:firebird://localhost:$FB_PORT/$FB_DB" FB_USER=SYSDBA FB_PASS="$FB_PASS" STUB_PORT="$STUB_PORT" \
    nohup java -jar "$JAR" > "$RUN/erp-stub.log" 2>&1 < /dev/null &
  echo $! > "$RUN/erp-stub.pid"
  wait_port "$STUB_PORT" || { cat "$RUN/erp-stub.log" >&2; return 1; }
}

step "install tools" install_tools
step "stop old stub" stop_stub
step "start firebird" start_firebird
step "create database from schema.sql" create_db
step "build stub jar" build_stub
step "start stub" start_stub
log "ready: http://127.0.0.1:$STUB_PORT/api.php and /venda (pid $(cat "$RUN/erp-stub.pid"), log $RUN/erp-stub.log)"
