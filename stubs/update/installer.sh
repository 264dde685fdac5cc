#!/bin/sh
# Stand-in installer of the stand-in update server: it installs nothing, it only logs that it ran.
echo "$(date) installed 2.0.1" >> "${TMPDIR:-/tmp}/update-installed.log"
