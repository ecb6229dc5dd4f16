#!/bin/bash
# Stand-in for /usr/bin/ph/mail2222.s, which mails a transfer file to the other store; no mail is
# sent here. mail2222.s TRANSFER TYPE REMOTE LOCAL copies the newest LOCALdex.* (TYPE 0) or
# LOCALdim.* (TYPE 1) into /usr/bin/ph/outbox/REMOTE/ and says so.
if [ "$2" = 0 ]; then kind=dex; else kind=dim; fi
newest=
for file in "/usr/fms/op/rpts/sdc_$kind/$4$kind".*; do
	if [[ -f "$file" && ( -z "$newest" || "$file" -nt "$newest" ) ]]; then
		newest=$file
	fi
done
if [ -z "$newest" ]; then
	echo "mail2222.s: no hay archivo $4$kind para la transferencia $1" >&2
	exit 1
fi
mkdir -p "/usr/bin/ph/outbox/$3"
cp "$newest" "/usr/bin/ph/outbox/$3/"
echo "mail2222.s: $newest enviado a la tienda $3"
