#!/usr/bin/env bash
# Stand-in for the encoder device, for running and testing the program without hardware.
# Starts socat with a pseudo-terminal whose symlink the program opens as serial port "COM8"
# (the link name must match -Dgnu.io.rxtx.SerialPorts), and EncoderStandIn.java behind it.
# Run it from the directory where the program runs.
#
#   bash stubs/encoder/run.sh [LINK] [stand-in options]
#     LINK      pty symlink to create (default ./COM8)
#     options   passed to EncoderStandIn.java: --error --step N
#               (see the top of EncoderStandIn.java)
# Needs socat and java (11+). Stop it with Ctrl-C. Paths and options must not contain spaces or commas.
set -eu
LINK=./COM8
if [ $# -gt 0 ] && [ "${1#-}" = "$1" ]; then
    LINK=$1
    shift
fi
HERE=$(cd "$(dirname "$0")" && pwd)
command -v socat >/dev/null || { echo "run.sh: socat not found (apt-get install socat)" >&2; exit 1; }
echo "encoder stand-in on $LINK" >&2
CMD="java $HERE/EncoderStandIn.java"
[ $# -gt 0 ] && CMD="$CMD $*"
exec socat PTY,link="$LINK",raw,echo=0 EXEC:"$CMD"
