#!/bin/bash
# Starts the Eclipse IDE workbench on the bundles of runtime/target/plugins (made by the build)
# and any further bundle jars named by EXTRA_BUNDLES. Arguments go to the workbench.
# Under Xvfb when there is no display.
set -e
here=$(cd "$(dirname "$0")" && pwd)
plugins="$here/target${GS_SUFFIX:-}/plugins"
conf="$here/target${GS_SUFFIX:-}/configuration"
[ -d "$plugins" ] || { echo "no $plugins: build first (mvn -DskipTests package)" >&2; exit 2; }
rm -rf "$conf"; mkdir -p "$conf"
bundles=()
for jar in "$plugins"/*.jar $EXTRA_BUNDLES; do
  name=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | grep -m1 '^Bundle-SymbolicName:' | sed 's/^Bundle-SymbolicName: *//; s/;.*//') || true
  case "$name" in
    "") ;;                                          # a plain jar: no bundle
    org.eclipse.osgi) framework="$jar" ;;
    org.eclipse.equinox.launcher) launcher="$jar" ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) bundles+=("reference:file:$jar@2:start") ;;
    org.eclipse.core.runtime) bundles+=("reference:file:$jar@start") ;;
    *) bundles+=("reference:file:$jar") ;;
  esac
done
cat > "$conf/config.ini" <<INI
osgi.framework=file\:$framework
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area.default=@user.home/workspace-live
eclipse.pluginCustomization=$conf/plugin_customization.ini
INI
echo "org.eclipse.urischeme/skipAutoRegistration=true" > "$conf/plugin_customization.ini"
export NO_AT_BRIDGE=1
# the stand-in target program, the default of the live launch's program field
target="$here/../stubs/target/target${GS_SUFFIX:-}/live-target"
case "${JAVA_OPTS:-}" in *-Dlive.target=*) ;; *) JAVA_OPTS="${JAVA_OPTS:-} -Dlive.target=$target" ;; esac
cmd=(java ${JAVA_OPTS:-} -jar "$launcher" -configuration "$conf" -clean -consoleLog "$@")
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1280x900x24" "${cmd[@]}"
fi
exec "${cmd[@]}"
