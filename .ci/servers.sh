# Starts a throwaway MariaDB and PostgreSQL 15 on 127.0.0.1, with their data in a temporary folder,
# and exports their addresses as KLIB_MARIADB_* and KLIB_POSTGRESQL_* for the tests.
# Use: source .ci/servers.sh; ...; klib_stop_servers
klib_free_port() { python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
klib_as() { if [ "$(id -u)" = 0 ]; then runuser -u "$1" -- "${@:2}"; else "${@:2}"; fi; }

if ! command -v mariadbd >/dev/null && ! [ -x /usr/sbin/mariadbd ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
PG_BIN=/usr/lib/postgresql/15/bin
KLIB_SERVERS=$(mktemp -d)
chmod 755 "$KLIB_SERVERS"
mkdir "$KLIB_SERVERS/pg" "$KLIB_SERVERS/maria"
[ "$(id -u)" = 0 ] && chown postgres "$KLIB_SERVERS/pg" && chown mysql "$KLIB_SERVERS/maria"

KLIB_PG_PORT=$(klib_free_port)
klib_as postgres "$PG_BIN/initdb" -D "$KLIB_SERVERS/pg/data" -U klib --auth=trust >/dev/null
klib_as postgres "$PG_BIN/pg_ctl" -D "$KLIB_SERVERS/pg/data" -l "$KLIB_SERVERS/pg/log" -w \
    -o "-p $KLIB_PG_PORT -k $KLIB_SERVERS/pg -c listen_addresses=127.0.0.1" start >/dev/null
klib_as postgres "$PG_BIN/createdb" -h 127.0.0.1 -p "$KLIB_PG_PORT" -U klib klib

KLIB_MARIA_PORT=$(klib_free_port)
klib_as mysql mariadb-install-db --no-defaults --datadir="$KLIB_SERVERS/maria/data" --auth-root-authentication-method=normal >/dev/null
klib_as mysql /usr/sbin/mariadbd --no-defaults --datadir="$KLIB_SERVERS/maria/data" --socket="$KLIB_SERVERS/maria/sock" \
    --pid-file="$KLIB_SERVERS/maria/pid" --port="$KLIB_MARIA_PORT" --bind-address=127.0.0.1 >"$KLIB_SERVERS/maria/log" 2>&1 &
for _ in $(seq 60); do [ -S "$KLIB_SERVERS/maria/sock" ] && break; sleep 0.5; done
mariadb --no-defaults -S "$KLIB_SERVERS/maria/sock" -u root -e \
    "CREATE DATABASE klib; CREATE USER 'klib'@'127.0.0.1' IDENTIFIED BY 'klib'; GRANT ALL ON klib.* TO 'klib'@'127.0.0.1';"

export KLIB_MARIADB_URL="jdbc:mariadb://127.0.0.1:$KLIB_MARIA_PORT/klib" KLIB_MARIADB_USER=klib KLIB_MARIADB_PASSWORD=klib
export KLIB_POSTGRESQL_URL="jdbc:postgresql://127.0.0.1:$KLIB_PG_PORT/klib" KLIB_POSTGRESQL_USER=klib KLIB_POSTGRESQL_PASSWORD=klib

klib_stop_servers() {
    klib_as postgres "$PG_BIN/pg_ctl" -D "$KLIB_SERVERS/pg/data" -m fast stop >/dev/null || true
    kill "$(cat "$KLIB_SERVERS/maria/pid")" 2>/dev/null || true
    sleep 1
    rm -rf "$KLIB_SERVERS"
}
