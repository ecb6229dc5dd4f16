#!/bin/bash
# Stand-in for /usr/local/tomcat/webapps/ROOT/Scripts/upd_invtran.s, the back office's import of
# received transfers (not rebuilt here): prints each line of the .fms files in /usr/bin/ph/rpcost
# that it hands on.
for file in /usr/bin/ph/rpcost/*.fms; do
	if [ -f "$file" ]; then
		cat "$file"
	fi
done
