/*
 * Runs the plug-in scenario and compares its output for startup and for the Java editor. It then
 * checks the built plug-in's manifest against its lib folder.
 */
package dravedor.gdt.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PluginTest extends GdtTest {

	@Test
	void pluginStartsWithItsMenuAndScansLayerProject() throws Throwable {
		assertEquals("active Dravedor [应用打包, 插件打包, 扩展打包, 安装应用] scanned Orders.java true",
				run("dravedor.gdt.it.PluginScenario", "started"));
		// every lib/ jar is on the Bundle-ClassPath and every entry there is copied
		Path plugin = Path.of(System.getProperty("gdt.plugin.dir"));
		Manifest mf = new Manifest(Files.newInputStream(plugin.resolve("META-INF/MANIFEST.MF")));
		try (var lib = Files.list(plugin.resolve("lib"))) {
			// The comparison is exact: with a.jar and b.jar in lib, the attribute must read
			// ".,lib/a.jar,lib/b.jar", in sorted order.
			assertEquals(mf.getMainAttributes().getValue("Bundle-ClassPath"),
					".," + lib.map(p -> "lib/" + p.getFileName()).sorted().collect(Collectors.joining(",")));
		}
	}

	@Test
	void javaFileOpensInCompilationUnitEditor() throws Throwable {
		assertEquals("dravedor.gdt.javaeditor.CompilationUnitEditor true true", run("dravedor.gdt.it.PluginScenario", "editor"));
	}
}
