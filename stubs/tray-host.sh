#!/bin/bash
# Stand-in for a desktop's system tray (not a real desktop): when DISPLAY is not set, starts Xvfb on a free display
# and trayer (a system tray) on it, waits until the tray is up, and prints the lines to use it:
#   eval "$(bash stubs/tray-host.sh)"   sets DISPLAY=:N and TRAY_HOST_PIDS="<xvfb pid> <trayer pid>" (to stop them later)
# When DISPLAY is already set it prints nothing and starts nothing.
# Needs the Debian packages xvfb and trayer (and x11-utils, for xwininfo, to wait exactly for the tray).
set -e
[ -z "$DISPLAY" ] || exit 0

dir=$(mktemp -d "${TMPDIR:-/tmp}/tray-host.XXXXXX")
# -displayfd: Xvfb takes the first free display and writes its number once it accepts connections
setsid Xvfb -displayfd 3 -screen 0 1280x800x24 -nolisten tcp 3>"$dir/display" >"$dir/xvfb.log" 2>&1 </dev/null &
xvfb=$!
for i in $(seq 100); do
	[ -s "$dir/display" ] && break
	kill -0 "$xvfb" 2>/dev/null || { echo "tray-host: Xvfb did not start, see $dir/xvfb.log" >&2; exit 1; }
	sleep 0.1
done
number=$(tr -dc '0-9' < "$dir/display")
[ -n "$number" ] || { echo "tray-host: Xvfb gave no display, see $dir/xvfb.log" >&2; kill "$xvfb"; exit 1; }

DISPLAY=:$number setsid trayer --edge top --align right --widthtype pixel --width 200 --height 24 >"$dir/trayer.log" 2>&1 </dev/null &
trayer=$!
# trayer takes the tray selection before it shows its panel window; without xwininfo, give it two seconds
ready=
for i in $(seq 100); do
	kill -0 "$trayer" 2>/dev/null || { echo "tray-host: trayer stopped, see $dir/trayer.log" >&2; kill "$xvfb"; exit 1; }
	if command -v xwininfo >/dev/null; then
		id=$(DISPLAY=:$number xwininfo -root -tree 2>/dev/null | awk '/\("panel" "trayer"\)/ {print $1; exit}')
		[ -n "$id" ] && DISPLAY=:$number xwininfo -id "$id" 2>/dev/null | grep -q IsViewable && ready=1 && break
	elif [ "$i" -ge 20 ]; then
		ready=1 && break
	fi
	sleep 0.1
done
[ -n "$ready" ] || { echo "tray-host: the tray did not come up, see $dir/trayer.log" >&2; kill "$trayer" "$xvfb"; exit 1; }

echo "export DISPLAY=:$number"
echo "export TRAY_HOST_PIDS=\"$xvfb $trayer\""
