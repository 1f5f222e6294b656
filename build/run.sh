#!/bin/bash
# The README's commands. "build/run.sh test": installs what is missing, builds, runs the tests.
# "build/run.sh start [key=value ...]": builds and starts the app under Robolectric (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
npm ci --no-audit --no-fund --loglevel=error
if [ "${1:-test}" = start ]; then
  shift
  args=""
  for arg in "$@"; do args+=" \"$arg\""; done
  mvn -q -B test-compile exec:exec -Dstart="$args"
else
  mvn -B test
fi
