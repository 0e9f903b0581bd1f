/*
 * Runs Equinox inside the test JVM and writes a matching config.ini for the full IDE.
 * osgiBundles() turns every jar in a folder that has a Bundle-SymbolicName into a reference:
 * entry, gives the start levels in START to the bundles they name, and appends the extra directory
 * bundles. start() boots the framework with fresh configuration, workspace and user areas under
 * workDir and returns the dravedor.gdt bundle. main() writes the same bundle list, with the IDE
 * workbench as the application.
 */
package dravedor.gdt.test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Boots Equinox in-process from target/bundles plus extra (directory) bundles; also writes the IDE's config.ini. */
public final class EquinoxHost {

	static final Map<String, String> START = Map.of("org.apache.felix.scr", "@1:start", "org.eclipse.equinox.common",
			"@2:start", "org.eclipse.equinox.event", "@2:start", "org.eclipse.core.runtime", "@start");

	/** osgi.bundles value: every OSGi bundle in bundlesDir plus the extra bundles */
	public static String osgiBundles(Path bundlesDir, Path... extra) throws IOException {
		List<String> entries = new ArrayList<>();
		try (Stream<Path> s = Files.list(bundlesDir)) {
			// Only .jar files are read, sorted so the list comes out in a stable order.
			for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
				try (JarFile jf = new JarFile(jar.toFile())) {
					// Jars without a manifest or without a symbolic name are not OSGi bundles and
					// are skipped.
					String bsn = jf.getManifest() == null ? null
							: jf.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
					if (bsn != null) {
						// Directives after the name are cut off before the lookup, e.g.
						// "org.eclipse.core.runtime;singleton:=true" gives reference:<jar
						// uri>@start.
						entries.add("reference:" + jar.toUri() + START.getOrDefault(bsn.split(";")[0].trim(), ""));
					}
				}
			}
		}
		for (Path p : extra) {
			// Extra bundles get no start suffix; the reference: prefix makes the framework use
			// them where they lie.
			entries.add("reference:" + p.toAbsolutePath().toUri());
		}
		return String.join(",", entries);
	}

	public static Bundle start(Path workDir, Path bundlesDir, Path... extra) throws Exception {
		Map<String, String> props = new HashMap<>();
		props.put("osgi.configuration.area", workDir.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", workDir.resolve("workspace").toUri().toString());
		props.put("osgi.user.area", workDir.resolve("user").toUri().toString());
		props.put("osgi.bundles", osgiBundles(bundlesDir, extra));
		props.put("osgi.bundles.defaultStartLevel", "4");
		// osgi.clean discards cached framework state from an earlier run.
		props.put("osgi.clean", "true");
		props.put("osgi.noShutdown", "true");
		// No application runs at startup; noShutdown keeps the framework alive afterwards, and
		// Workbench.start brings up the workbench itself.
		props.put("eclipse.ignoreApp", "true");
		props.put("eclipse.consoleLog", "true");
		// These properties are then not taken from or mixed with the JVM's system properties.
		props.put("osgi.framework.useSystemProperties", "false");
		EclipseStarter.setInitialProperties(props);
		// startup returns the system bundle's context, used to look up the installed bundles.
		BundleContext ctx = EclipseStarter.startup(new String[] { "-consoleLog" }, null);
		for (Bundle b : ctx.getBundles()) {
			if ("dravedor.gdt".equals(b.getSymbolicName())) {
				return b;
			}
		}
		// Reached when no bundle in the list has the dravedor.gdt symbolic name.
		throw new IllegalStateException("dravedor.gdt not installed");
	}

	/** Usage: EquinoxHost bundlesDir pluginDir configDir: writes config.ini for the full IDE */
	public static void main(String[] args) throws Exception {
		Path config = Path.of(args[2]).toAbsolutePath();
		Files.createDirectories(config);
		// Each comma becomes a comma, a backslash line continuation and a two-space indent, so
		// config.ini lists one bundle per line.
		Files.writeString(config.resolve("config.ini"),
				"osgi.bundles=" + osgiBundles(Path.of(args[0]), Path.of(args[1])).replace(",", ",\\\n  ") + "\n"
						+ "osgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\nosgi.clean=true\n");
	}
}
