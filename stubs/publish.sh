#!/usr/bin/env bash
# Publishes a version into a folder served by the stand-in download server (stubs/UpdateServer.java):
# the stand-in app (stubs/OurDiskApp.java) as ourdisk-<version>-<suffix>.jar, the launcher jar as
# ourdisk-launcher-<version>.jar, and <version> in the file version.
# Use: stubs/publish.sh <version> <folder>
# The launcher jar is target/ourdisk-launcher.jar from the README's build, or $LAUNCHER_JAR.
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <version> <folder>" >&2; exit 2; }
version=$1 folder=$2
here=$(cd "$(dirname "$0")" && pwd)
launcher_jar=${LAUNCHER_JAR:-$here/../target/ourdisk-launcher.jar}
[ -f "$launcher_jar" ] || { echo "publish: no launcher jar at $launcher_jar (build it with the README command first)" >&2; exit 1; }
# The same suffix as getOsSuffix() in the launcher gives on Linux.
case "$(uname -m)" in aarch64|arm64) suffix=linux-arm64 ;; *) suffix=linux-x64 ;; esac

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$folder" "$work/classes"
javac -d "$work/classes" "$here/OurDiskApp.java"
printf 'Main-Class: ourdisk.stub.OurDiskApp\nImplementation-Version: %s\n' "$version" > "$work/manifest"
jar --create --file "$folder/ourdisk-$version-$suffix.jar" --manifest "$work/manifest" -C "$work/classes" .
cp "$launcher_jar" "$folder/ourdisk-launcher-$version.jar"
printf '%s\n' "$version" > "$folder/version"
echo "published $version to $folder (ourdisk-$version-$suffix.jar, ourdisk-launcher-$version.jar)"
