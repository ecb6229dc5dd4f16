#!/usr/bin/env bash
# Lays this machine out as the store server JRegTrans expects (run as root, as CI is).
# Idempotent: run it again at will.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)

# The native half of galronix.inventory.Inventory, loaded from a fixed path: a link to the
# library that `mvn compile` builds.
lib=/usr/local/tomcat/webapps/ROOT/WEB-INF/classes/galronix/shared
mkdir -p "$lib"
ln -sfn "$here/target/classes/galronix/shared/libInventory.so" "$lib/libInventory.so"

# Inventory files (invtran.YYPP) and the calendar (invcaldr.txt).
mkdir -p /usr/fms/data

# Stand-ins for the back-office programs the code runs by fixed path, and the folders it writes to.
install -D -m 755 "$here/stubs/syscalgt" /usr/fms/bin/syscalgt
install -D -m 755 "$here/stubs/phpqdate" /usr/fms/op/bin/phpqdate
install -D -m 755 "$here/stubs/mail2222.s" /usr/bin/ph/mail2222.s
install -D -m 755 "$here/stubs/upd_invtran.s" /usr/local/tomcat/webapps/ROOT/Scripts/upd_invtran.s
mkdir -p /usr/fms/op/rpts/sdc_dex /usr/fms/op/rpts/sdc_dim /usr/bin/ph/rpcost

# PostgreSQL 15 on localhost:5432 in its own data folder, trust on localhost, user postgres.
pgbin=/usr/lib/postgresql/15/bin
pgdata=/var/lib/postgresql/15/jregtrans
if [ ! -x "$pgbin/pg_ctl" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql-15
	# The package's own cluster would hold the port with password auth: this host uses its own.
	pg_ctlcluster 15 main stop 2> /dev/null || true
fi
if ! "$pgbin/pg_isready" -q -h localhost -p 5432; then
	if [ ! -s "$pgdata/PG_VERSION" ]; then
		install -d -o postgres -g postgres "$pgdata"
		runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" -U postgres --auth=trust > /dev/null
	fi
	runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -l "$pgdata/server.log" -w \
		-o "-p 5432 -c listen_addresses=localhost -k /tmp" start
fi

# Database dbeyum and its schema.
export PGOPTIONS="-c client_min_messages=warning"
psql="psql -q -h localhost -p 5432 -U postgres"
if [ -z "$($psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'dbeyum'")" ]; then
	$psql -c "CREATE DATABASE dbeyum"
fi
$psql -d dbeyum -v ON_ERROR_STOP=1 -f "$here/src/main/sql/dbeyum.sql"
