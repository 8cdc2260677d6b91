#!/bin/bash
# Builds the plug-ins and opens the Eclipse 4.26 IDE with them installed, on $DISPLAY.
# Usage: ./ide.sh [workspace folder]   (default: target/workspace)
set -e
workspace=$(realpath -m "${1:-$(dirname "$0")/target/workspace}")
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
install=$PWD/target/ide
mkdir -p "$install/configuration"
{
	printf 'osgi.bundles='
	for bundle in /usr/lib/eclipse/plugins/*.jar "$PWD"/platform/*.jar "$install"/plugins/*.jar "$PWD"/com.belrolix.*/target/com.belrolix.*.jar; do
		case $bundle in
			*/org.eclipse.osgi_*|*/org.eclipse.equinox.launcher_*) ;;
			*/org.eclipse.equinox.common_*|*/org.apache.felix.scr.jar|*/org.eclipse.equinox.event_*) echo "reference:file:$bundle@2:start" ;;
			*/org.eclipse.core.runtime_*) echo "reference:file:$bundle@start" ;;
			*) echo "reference:file:$bundle" ;;
		esac
	done | paste -sd,
	echo osgi.bundles.defaultStartLevel=4
	echo eclipse.application=org.eclipse.ui.ide.workbench
	echo "eclipse.pluginCustomization=$PWD/plugin_customization.ini"
} > "$install/configuration/config.ini"
exec java -Dosgi.framework=file:/usr/share/java/eclipse-osgi.jar -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
	-install "$install" -configuration "$install/configuration" -data "$workspace" -clean
