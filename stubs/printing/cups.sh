#!/usr/bin/env bash
# Stand-in for the ticket/label printer and the cash drawer (not part of the program).
# A local CUPS server with two queues that the program finds through javax.print like any printer:
#   TICKETS  cups-pdf queue: every job becomes a PDF in $OUT (the tests read its text with PDFBox).
#   CAJON    raw queue on socket://127.0.0.1:9100, where socat plays a network receipt printer
#            and appends every byte it gets to $OUT/cajon.bin (the cash-drawer pulse is
#            ESC p 0 60 120 = 27,112,0,60,120).
# "PDF" and "NINGUNO" are names the program handles itself, so the queues are named otherwise.
# Needs root and the Debian packages cups, cups-bsd (lpr, which Java's print jobs call),
# printer-driver-cups-pdf and socat. Idempotent: run it again any time.
set -euo pipefail
OUT=${PRINT_OUT:-/var/spool/cups-pdf/out}
mkdir -p "$OUT"
chmod 1777 "$OUT"
# cups-pdf reads cups-pdf-<name>.conf for the device cups-pdf:/<name>.
printf 'Out %s\nAnonUMask 0000\nUserUMask 0000\n' "$OUT" > /etc/cups/cups-pdf-tickets.conf
if ! lpstat -r 2>/dev/null | grep -q 'is running'; then
  cupsd
  for _ in $(seq 1 20); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 0.5; done
fi
touch "$OUT/cajon.bin"
chmod 666 "$OUT/cajon.bin"
if ! { [ -f "$OUT/cajon.pid" ] && kill -0 "$(cat "$OUT/cajon.pid")" 2>/dev/null; }; then
  setsid socat -u TCP-LISTEN:9100,bind=127.0.0.1,reuseaddr,fork "OPEN:$OUT/cajon.bin,creat,append" \
    </dev/null >/dev/null 2>&1 &
  echo $! > "$OUT/cajon.pid"
fi
lpadmin -p TICKETS -E -v cups-pdf:/tickets -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd 2>/dev/null
lpadmin -p CAJON -E -v socket://127.0.0.1:9100
lpadmin -d TICKETS
lpstat -v
