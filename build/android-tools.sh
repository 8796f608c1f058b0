#!/usr/bin/env bash
# Installs Debian's aapt and the framework resources it compiles against, when either is missing.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y --no-install-recommends aapt android-framework-res
fi
