#!/usr/bin/env bash
# Starts or stops the Parse server that the app talks to (127.0.0.1:1337/parse), backed by its own
# PostgreSQL cluster under target/parse. It keeps the PIDs it starts and stops them by those.
#   scripts/parse-server.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/target/parse"
mkdir -p "$dir"
chown postgres "$dir"
# PostgreSQL runs as user postgres, which may not reach into the checkout.
runuser -u postgres -- test -w "$dir" || { dir=/tmp/fendator-parse; mkdir -p "$dir"; chown postgres "$dir"; }
pg_bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
pg_port=55432
as_postgres() { (cd / && runuser -u postgres -- "$@"); }

case "${1:-}" in
start)
  if [ ! -d "$dir/db" ]; then
    as_postgres "$pg_bin/initdb" -D "$dir/db" -U postgres --auth=trust >/dev/null
  fi
  as_postgres "$pg_bin/pg_ctl" -D "$dir/db" -l "$dir/postgres.log" -w \
    -o "-p $pg_port -k $dir -c listen_addresses=127.0.0.1" start >/dev/null
  as_postgres "$pg_bin/psql" -h 127.0.0.1 -p $pg_port -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 ||
    as_postgres "$pg_bin/createdb" -h 127.0.0.1 -p $pg_port -U postgres parse
  # Run from $dir, where it writes its logs folder.
  (cd "$dir" && exec "$OLDPWD/node_modules/.bin/parse-server" --appId fendator --clientKey fendator-client-key --masterKey fendator-master-key \
    --databaseURI "postgres://postgres@127.0.0.1:$pg_port/parse" --port 1337 --mountPath /parse \
    --serverURL http://127.0.0.1:1337/parse >"$dir/parse-server.log" 2>&1) &
  echo $! >"$dir/parse-server.pid"
  for _ in $(seq 60); do
    if curl -fs http://127.0.0.1:1337/parse/health >/dev/null; then echo "Parse server is up at http://127.0.0.1:1337/parse"; exit 0; fi
    sleep 1
  done
  cat "$dir/parse-server.log"
  exit 1
  ;;
stop)
  if [ -f "$dir/parse-server.pid" ]; then kill "$(cat "$dir/parse-server.pid")" 2>/dev/null || true; rm -f "$dir/parse-server.pid"; fi
  if [ -f "$dir/db/postmaster.pid" ]; then as_postgres "$pg_bin/pg_ctl" -D "$dir/db" -m fast stop >/dev/null; fi
  ;;
*)
  echo "usage: $0 start|stop" >&2
  exit 2
  ;;
esac
