# Starts this machine's stand-ins for the app's servers, runs the given command, then stops them:
# Debian's v2ray as the VPN server (stubs/server.json, the servers of res/raw/app_data.json; port
# 10089 of the "Silent" server answers nothing) and a static web server (stubs/www) for the
# flags, the banner and the connection-test URL.
cd "$(dirname "$0")/.."
v2ray -config stubs/server.json >/dev/null 2>&1 &
V=$!
python3 -m http.server 18080 --bind 127.0.0.1 -d stubs/www >/dev/null 2>&1 &
W=$!
trap 'kill $V $W' EXIT
sleep 1
"$@"
