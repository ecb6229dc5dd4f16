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
