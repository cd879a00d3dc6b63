#!/usr/bin/env bash
# Stand-in for the host product's launcher: starts the real Eclipse workbench (Equinox, the IDE
# application) with the bundles Maven resolved into target/plugins, the host stub bundle and this
# plug-in, in an installation folder that holds the host's ccs.properties and a p2 profile.
#   stubs/launch.sh [eclipse arguments]   start the workbench (builds first when target/ lacks it)
#   stubs/launch.sh --test                run the tests in the workbench, in a fresh installation
# Set APPS_JSON to read another catalogue (empty: none, so ccs.properties picks it); HOST_DIR for
# another installation folder.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -n 1)
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
cd "$root"
[ -f target/plugins/com.ti.ccstudio.branding.jar ] || mvn -B -q -DskipTests package
test=false
[ "${1:-}" = --test ] && { test=true; shift; }
host=${HOST_DIR:-$root/target/host}
if $test; then
    host=$root/target/test-host
    rm -rf "$host"
fi
mkdir -p "$host/configuration"
cp stubs/ccs.properties "$host/"
# the p2 garbage collector needs a native launcher's configuration to know the running bundles
mkdir -p "$host/configuration/.settings"
echo gc_enabled=false > "$host/configuration/.settings/org.eclipse.equinox.p2.garbagecollector.prefs"

bundles=()
for jar in target/plugins/*.jar $($test && echo target/test-plugins/*.jar); do
    name=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
    case "$name" in
        ""|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
        org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle) start=@2:start ;;
        org.eclipse.core.runtime) start=@start ;;
        *) start= ;;
    esac
    bundles+=("reference:file:$root/$jar$start")
done
cat > "$host/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.p2.profile=AppCenterHost
eclipse.p2.data.area=@config.dir/../p2
INI

apps=${APPS_JSON-file:$root/stubs/catalog/apps.json}
log=$host/console.log
set +e
"$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED \
    -Dosgi.framework="file:$(ls "$root"/target/plugins/org.eclipse.osgi-*.jar)" \
    ${apps:+-Dapps.json="$apps"} \
    -Dapps.json.basepath="file:$root/stubs/catalog" \
    -jar target/plugins/org.eclipse.equinox.launcher-*.jar \
    -install "$host" -configuration "$host/configuration" -data "$host/workspace" -consoleLog "$@" 2>&1 | tee "$log"
status=${PIPESTATUS[0]}
if $test; then
    grep -Eq '^[0-9]+ passed, 0 failed$' "$log"
    exit $?
fi
exit "$status"
