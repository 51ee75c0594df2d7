#!/usr/bin/env bash
# Starts the Card Reader App on this machine with its stand-ins (none of them is the real thing):
# the tray host (Xvfb + trayer), the gateway stand-in, the PowerShell stand-in and the reader stand-in.
#   bash stubs/start.sh [RUNDIR]      (RUNDIR default: run/ beside this folder; GATEWAY_PORT default 8089)
# RUNDIR/app is the install folder (CardReaderApp.jar, config.properties, the program's log and keys),
# RUNDIR/reader the reader (lay a card: copy a card file in), RUNDIR/gateway the gateway stand-in's
# settings.json, record.jsonl and log. The stand-ins stay up when the program ends: kill $(cat RUNDIR/pids)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=${1:-$root/run}
mkdir -p "$run/app" "$run/reader" "$run/gateway" "$run/classes"
run=$(cd "$run" && pwd)
port=${GATEWAY_PORT:-8089}

[ -f "$root/target/CardReaderApp.jar" ] || (cd "$root" && mvn -B -q package -DskipTests)
cp "$root/target/CardReaderApp.jar" "$run/app/"
[ -f "$run/app/config.properties" ] ||
	sed "s|^AEROCloudURI=.*|AEROCloudURI=http://127.0.0.1:$port|" "$root/config.properties" > "$run/app/config.properties"
[ -f "$run/gateway/settings.json" ] || cp "$root/stubs/gateway-settings.json" "$run/gateway/settings.json"
cp "$root/stubs/updater-served.jar" "$run/gateway/"

# the stand-ins, built against the program's jar (org.json, BouncyCastle); the reader's reach the program as a Java agent
javac -nowarn -d "$run/classes" -cp "$root/target/CardReaderApp.jar" $(find "$root/stubs/java" -name '*.java')
printf 'Premain-Class: stub.reader.Agent\n' > "$run/classes/manifest.txt"
jar cfm "$run/stubs.jar" "$run/classes/manifest.txt" -C "$run/classes" stub

if [ -z "${DISPLAY:-}" ]; then
	eval "$(bash "$root/stubs/tray-host.sh")"
	echo "$TRAY_HOST_PIDS" >> "$run/pids"
fi
echo "display: $DISPLAY"

if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
	java -cp "$run/stubs.jar:$run/app/CardReaderApp.jar" stub.gateway.GatewayStub "$port" "$run/gateway/state" \
		"$run/gateway/settings.json" "$run/gateway/record.jsonl" > "$run/gateway/gateway.log" 2>&1 &
	echo $! >> "$run/pids"
	for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
fi
echo "gateway stand-in: http://127.0.0.1:$port (record: $run/gateway/record.jsonl)"

# the program as its user starts it, from its install folder; the options reach a restarted program too
export PATH="$root/stubs/bin:$PATH"
export JAVA_TOOL_OPTIONS="-javaagent:$run/stubs.jar -Djava.security.properties=$root/stubs/reader.security -Dstub.reader.dir=$run/reader -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port"
cd "$run/app"
exec java -jar CardReaderApp.jar
