#!/usr/bin/env bash
# Copies src/main/java to BUILD_DIR/java-src without the files listed in tools/left-out.txt
# (first-commit files that do not compile yet; the README says why each is left out).
# Usage: sources.sh BASEDIR BUILD_DIR
set -euo pipefail
BASE=$1; OUT=$2/java-src
rm -rf "$OUT"; mkdir -p "$OUT"; cp -r "$BASE/src/main/java/." "$OUT/"
{ grep -v "^\s*\(#\|$\)" "$BASE/tools/left-out.txt" || true; } | while read -r f; do rm -f "$OUT/$f"; done
