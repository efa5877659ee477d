#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric; extra arguments go to Maven.
# Installs Debian's aapt and framework resources (and Maven) where they are missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v mvn >/dev/null || ! command -v unzip >/dev/null ||
   [[ ! -f /usr/share/android-framework-res/framework-res.apk ]]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res maven unzip >/dev/null
fi
exec mvn -B "$@" test
