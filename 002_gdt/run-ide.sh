#!/bin/sh
# Starts the Eclipse IDE made of the 4.30 bundles in target/bundles, with dravedor.gdt (target/classes) installed.
# Build first (from the repository root): mvn -B verify   (or: mvn -B -DskipTests verify)
# Usage: 002_gdt/run-ide.sh DRAVEDOR_DIR [-Ddravedor.market.url=... -Ddravedor.market.user=... ...]
# It uses $DISPLAY (a desktop, or an Xvfb display); the workspace is $WORKSPACE (default 002_gdt/target/ide/workspace).
set -e
dir=$(cd "$1" && pwd); shift
cd "$(dirname "$0")"
java -cp target/test-classes:target/ide/org.eclipse.osgi.jar dravedor.gdt.test.EquinoxHost \
     target/bundles target/classes target/ide/configuration
exec java -Ddravedor.dir="$dir" "$@" -jar target/ide/org.eclipse.osgi.jar \
     -configuration target/ide/configuration -data "${WORKSPACE:-target/ide/workspace}" -consoleLog
