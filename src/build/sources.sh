#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = ${basedir}).  Args: <target dir> <left-out list>
# Copies src/main/java (and stubs/sdk, the stand-ins for device SDKs that aren't served) to <target>/src less the files and folders named in the left-out list
# (kotlin-maven-plugin has no excludes).  List lines: "<path under src/main/java>  # reason"; '#' lines are comments.
set -euo pipefail
T=$(realpath "$1"); LIST=$2; OUT=$T/src
rm -rf "$OUT" && mkdir -p "$OUT" && cp -r src/main/java/. "$OUT"
[ -d stubs/sdk ] && cp -r stubs/sdk/. "$OUT"
[ -f "$LIST" ] || exit 0
sed -e 's/#.*//' "$LIST" | while read -r path _; do
  if [ -n "$path" ]; then rm -rf "${OUT:?}"/$path; fi
done
