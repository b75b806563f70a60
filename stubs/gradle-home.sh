#!/usr/bin/env bash
# Stand-in for a Gradle installation: lays out <home>/lib around a real copy of the gradle-api jar, so that
# Gradle's ProjectBuilder finds each module it looks for (one name per *-classpath.properties entry of the
# jar, and each runtime jar those entries name, all pointing at the copy).
# Usage: gradle-home.sh <gradle-api jar> <home>
set -euo pipefail
api=gradle-api-8.11.1.jar
lib=$2/lib
mkdir -p "$lib/plugins" "$2/modules"
[ -f "$lib/$api" ] || { cp "$1" "$lib/$api.part" && mv "$lib/$api.part" "$lib/$api"; }
cd "$2/modules"
entries=$(jar tf "$lib/$api" | grep -- '-classpath.properties$')
jar xf "$lib/$api" $entries
for entry in $entries; do
    ln -sf "$api" "$lib/${entry%-classpath.properties}-8.11.1.jar"
done
for jar in $(sed -n 's/^runtime=//p' $entries | tr ',' ' '); do
    ln -sf "$api" "$lib/$jar"
done
