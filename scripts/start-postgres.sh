#!/bin/bash
# Starts the pipeline's PostgreSQL database on this machine (loopback only) and loads the schema:
# installs Debian's postgresql if it is missing, starts its cluster listening on 127.0.0.1,
# creates the user and the database named in config/mutationPipeline.properties (DB_PORT,
# DB_NAME, DB_USER, DB_PASSWORD) and loads src/main/resources/mutationPipeline-schema.sql.
# Needs root (or the postgres user's rights). Running it again changes nothing.
set -euo pipefail
cd "$(dirname "$0")/.."

PROPS=src/main/resources/config/mutationPipeline.properties
setting() { # key default
	local v=""
	[ -f "$PROPS" ] && v=$(grep -E "^$1[[:space:]]*=" "$PROPS" | tail -1 | cut -d= -f2- | tr -d '[:space:]')
	echo "${v:-$2}"
}
DB_PORT=$(setting DB_PORT 5432)
DB_NAME=$(setting DB_NAME mutationpipeline)
DB_USER=$(setting DB_USER pipeline)
DB_PASSWORD=$(setting DB_PASSWORD pipeline)
SCHEMA=src/main/resources/mutationPipeline-schema.sql

if ! command -v pg_lsclusters >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q postgresql
fi

VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$VERSION main"; then
	pg_createcluster "$VERSION" main -p "$DB_PORT"
fi
CONF=/etc/postgresql/$VERSION/main/postgresql.conf
sed -i -E "s/^#?listen_addresses\s*=.*/listen_addresses = '127.0.0.1'/; s/^#?port\s*=.*/port = $DB_PORT/" "$CONF"
if pg_lsclusters -h | awk -v v="$VERSION" '$1==v && $2=="main" {print $4}' | grep -q online; then
	pg_ctlcluster "$VERSION" main restart
else
	pg_ctlcluster "$VERSION" main start
fi

psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -p $DB_PORT -qtA $*"; }
for i in $(seq 1 30); do
	pg_isready -h 127.0.0.1 -p "$DB_PORT" -q && break
	sleep 1
done

if [ "$(psql_admin "-c \"SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'\"")" != 1 ]; then
	psql_admin "-c \"CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'\""
fi
if [ "$(psql_admin "-c \"SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'\"")" != 1 ]; then
	psql_admin "-c \"CREATE DATABASE $DB_NAME OWNER $DB_USER\""
fi
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD="$DB_PASSWORD" psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -p "$DB_PORT" -U "$DB_USER" -d "$DB_NAME" -f "$SCHEMA"
echo "PostgreSQL $VERSION on 127.0.0.1:$DB_PORT, database $DB_NAME ready"
