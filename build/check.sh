#!/usr/bin/env bash
# For developers working side by side: builds a private copy of the tree in /tmp/check-<name>
# (its target/ is kept between runs) and prints the errors.
name=${1:?name}
root=$(cd "$(dirname "$0")/.." && pwd)
dest=/tmp/check-$name
mkdir -p "$dest"
rm -rf "$dest/src" "$dest/stubs" "$dest/build" "$dest/pom.xml"
tar -C "$root" --exclude=./target --exclude=./.git -cf - . | tar -C "$dest" -xf -
cd "$dest" && mvn -o -B ${2:-test-compile} > "$dest/build.log" 2>&1
grep -E "ERROR|error:|ERROR:" "$dest/build.log" | head -${LINES_MAX:-300}
echo "(full log: $dest/build.log)"
