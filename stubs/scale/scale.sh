#!/usr/bin/env bash
# Stand-in for the serial scale (not part of the program): socat makes a pseudo-terminal pair,
# links the end the program opens at $1 (default /tmp/ttyBASCULA; point the scale's SERIAL_PORT
# setting there), and answers every "P" request (the sale dialog writes "P", the setup test "P\r")
# with the weight $2 (default 001.250) in the scale's fixed "ddd.ddd kg" line. Runs in the
# foreground until killed.
# Needs the Debian package socat.
set -euo pipefail
if [ "${1:-}" = "--answer" ]; then
  while IFS= read -r -n1 c; do
    if [ "$c" = P ]; then printf 'ST,GS, %s kg\r\n' "$WEIGHT"; fi
  done
  exit 0
fi
LINK=${1:-/tmp/ttyBASCULA}
export WEIGHT=${2:-001.250}
exec socat "PTY,link=$LINK,rawer" SYSTEM:"exec bash $(printf %q "$(readlink -f "$0")") --answer"
