#!/usr/bin/env bash
# The start: the stand-in backend (stubs/server.py), then MainActivity under Robolectric pointed at it
# (src/test/java/com/app/kclatinopremium/mobile/StartApp.kt). Prints the texts on the screen and, where
# Robolectric's native graphics runtime exists (Linux x86_64), writes a picture to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
extra=()
[ "$(uname -sm)" = "Linux x86_64" ] && extra=(-Drobolectric.graphicsMode=NATIVE -Dkc.picture=target/start.png)
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dkc.quiet=false "${extra[@]}" 2>&1 \
  | grep -v -e '^\[Robolectric\] WARN' -e '^WARNING'
