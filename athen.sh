#!/usr/bin/env bash
# Starts the annotation editor in the Eclipse 4 workbench laid out by `mvn package` in target/runtime.
# Usage: ./athen.sh [workbench data folder]   (under xvfb: xvfb-run -a ./athen.sh)
here=$(cd "$(dirname "$0")" && pwd)
rt=$here/target/runtime
data=${1:-$HOME/.athen-workbench}
export GDK_BACKEND=${GDK_BACKEND:-x11}
exec java -Dtreetagger.home="$here/stubs/treetagger" -Dosgi.framework=file:$(ls "$rt"/plugins/org.eclipse.osgi-*.jar) \
  -jar "$(ls "$rt"/plugins/org.eclipse.equinox.launcher-*.jar)" \
  -install "$rt" -configuration "$rt/configuration" -data "$data" -consoleLog -clean -clearPersistedState
