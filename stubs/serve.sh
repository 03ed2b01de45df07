#!/usr/bin/env bash
# Stand-in for the store server (Catalog.BASE), which can't be had here: serves the sample store in
# stubs/store (catalog.json, download/<sha256>, appicons/<slug>.png) on 127.0.0.1, port $1 or 8000.
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1 --directory "$(dirname "$0")/store"
