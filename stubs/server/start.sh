#!/bin/bash
# Starts the server stand-in (server.js) in the background: start.sh [PORT] (default 80).
# Installs its node modules first when they are missing, waits until it answers and prints its
# pid on stdout; stop it with kill <pid>. Its log goes to $DATA_DIR/server.log.
set -e
cd "$(dirname "$0")"
export PORT="${1:-${PORT:-80}}"
export DATA_DIR="${DATA_DIR:-$PWD/data}"
mkdir -p "$DATA_DIR"
if [ ! -d node_modules ]; then
	npm ci --no-audit --no-fund >&2
fi
nohup node server.js >>"$DATA_DIR/server.log" 2>&1 &
pid=$!
for i in $(seq 1 100); do
	if ! kill -0 "$pid" 2>/dev/null; then
		echo "server stand-in did not start; see $DATA_DIR/server.log" >&2
		tail -n 20 "$DATA_DIR/server.log" >&2
		exit 1
	fi
	if node -e "require('http').get('http://127.0.0.1:$PORT/listImages.php', r => process.exit(r.statusCode == 200 ? 0 : 1)).on('error', () => process.exit(1))"; then
		echo "$pid"
		exit 0
	fi
	sleep 0.1
done
echo "server stand-in did not answer on port $PORT" >&2
kill "$pid"
exit 1
