/*
 * Tests the designer's packers end to end against a Dravedor tree that DravedorTree builds in a
 * JUnit temp folder. Each test builds the tree, which also points dravedor.dir at it, and fetches
 * the packer from ObjectContainer. It then checks the produced archives through small helpers that
 * list entry names or read and parse one entry. The tests cover layer, plugin and solution
 * packing, the Resolver and the framework version reader, each with its failure cases.
 */
package dravedor.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.LayerSerializer;
import dravedor.designer.core.Resolver;
import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignerTest {

	@TempDir
	File tmp;

	/**
	 * Reads an archive held in memory and returns its entry names sorted, so nested archives
	 * pulled out with bytes can be listed too.
	 */
	static Set<String> entries(byte[] zip) throws Exception {
		Set<String> names = new TreeSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	static Set<String> entries(File zip) throws Exception {
		return entries(Files.readAllBytes(zip.toPath()));
	}

	/**
	 * Reads one named entry; getEntry returns null for a name that is absent, so asking for a
	 * missing entry fails the test with an exception.
	 */
	static byte[] bytes(File zip, String entry) throws Exception {
		try (ZipFile file = new ZipFile(zip)) {
			return file.getInputStream(file.getEntry(entry)).readAllBytes();
		}
	}

	static Element xml(File zip, String entry) throws Exception {
		return DocumentHelper.parseText(new String(bytes(zip, entry), "UTF-8")).getRootElement();
	}

	@Test
	void packLayerAloneAndDownTheChain() throws Exception {
		DravedorTree tree = new DravedorTree(tmp);
		// iny is rebuilt as a source layer, and a ready-made layer_obj.lyr with known text is
		// placed in the layers folder.
		tree.layer("iny", "obj", true).write(DravedorTree.LAYERS + "layer_obj.lyr", "obj package");
		LayerSerializer serializer = ObjectContainer.getInstance(LayerSerializer.class);

		serializer.packLayer("ent", "2.0.0", false);
		File lyr = tree.file("BakProject/layer_ent_2.0.0.lyr");
		assertTrue(entries(lyr).containsAll(List.of("Layer.xml", "model/layer_ent.got", "binary/layer_ent.jar",
				"binary/layer_ent-source.jar", "binary/lib/layer_ent-lib.jar", "frontend/index.html")), () -> lyr.toString());
		assertEquals("2.0.0", xml(lyr, "Layer.xml").elementText("version"));

		// With multiLayer true, the result is a .lyrs archive holding exactly ent and the three
		// layers below it, down to sys; app, which sits above ent, is left out.
		serializer.packLayer("ent", "2.0.1", true);
		File lyrs = tree.file("BakProject/layer_ent_2.0.1.lyrs");
		assertEquals(Set.of("layer_ent.lyr", "layer_iny.lyr", "layer_obj.lyr", "layer_sys.lyr"), entries(lyrs));
		// The obj entry equals the prepared text, so an existing .lyr in the layers folder is
		// taken as it is rather than rebuilt, while iny and sys are packed as full layer archives.
		assertEquals("obj package", new String(bytes(lyrs, "layer_obj.lyr")));
		assertTrue(entries(bytes(lyrs, "layer_iny.lyr")).containsAll(List.of("Layer.xml", "model/layer_iny.got", "binary/layer_iny.jar")));
		assertTrue(entries(bytes(lyrs, "layer_sys.lyr")).contains("Layer.xml"));

		// error paths: a layer without classes, then without its model folder
		FileUtils.deleteDirectory(tree.file(DravedorTree.LAYERS + "ent/binary/classes"));
		assertThrows(ERPException.class, () -> serializer.packLayer("ent", "2.0.2", false));
		FileUtils.deleteDirectory(tree.file(DravedorTree.LAYERS + "ent/model"));
		assertThrows(ERPException.class, () -> serializer.packLayer("ent", "2.0.2", false));
		// Neither failing call leaves a partial 2.0.2 package behind.
		assertFalse(tree.file("BakProject/layer_ent_2.0.2.lyr").exists());
	}

	@Test
	void packSolutionPlugin() throws Exception {
		// crm is a deployed app without sources; report is a source plugin at 1.0.3, packed here
		// as 1.0.4.
		DravedorTree tree = new DravedorTree(tmp).app("crm", "1.0.0", false).plugin("crm", "report", "1.0.3", true);

		ObjectContainer.getInstance(SolutionPluginSerializer.class).packSolutionPlugin("crm", "report", "1.0.4");

		Set<String> entries = entries(tree.file("BakProject/report.plugin"));
		assertTrue(entries.containsAll(List.of("ApplicationPlugin.xml", "model/report.got", "binary/report.plugin.jar",
				"binary/report-source.plugin.jar", "binary/lib/plg_report-lib.jar", "frontend/index.html")), entries::toString);
		Element definition = xml(tree.file("BakProject/report.plugin"), "ApplicationPlugin.xml");
		assertEquals("1.0.4", definition.elementText("version"));
		// The plugin's single ent dependency comes out as the chain ent, iny, obj, sys, in that
		// order, with a namespace only on ent.
		assertEquals("ent:dravedor.ent iny: obj: sys:", definition.element("layerDependencies").elements().stream()
				.map(d -> d.elementText("layer") + ":" + d.elementText("namespace")).collect(Collectors.joining(" ")));
	}

	@Test
	void packSolutionAndItsRefusals() throws Exception {
		DravedorTree tree = new DravedorTree(tmp).app("crm", "1.0.0", true).app("erp", "1.0.0", false);
		SolutionSerializer serializer = ObjectContainer.getInstance(SolutionSerializer.class);
		File out = new File(tmp, "out");

		serializer.packSolution("crm", "1.1.0", out);
		File app = new File(out, "crm.app");
		assertTrue(entries(app).containsAll(List.of("Application.xml", "model/crm.got", "binary/crm.app.jar",
				"binary/crm-source.app.jar", "binary/lib/app_crm-lib.jar", "frontend/index.html")), () -> app.toString());
		Element definition = xml(app, "Application.xml");
		assertEquals("1.1.0", definition.elementText("version"));
		// 3.1.0 is the version that DravedorTree writes into the framework jar.
		assertEquals("3.1.0", definition.elementText("frameworkVersion"));
		// Four entries means ent plus the three layers below it, although the fixture definition
		// lists only ent.
		assertEquals(4, definition.element("layerDependencies").elements().size());
		// 64 lowercase hex digits is the form of a hex-encoded SHA-256 digest, which is what
		// SolutionSignatureImpl produces.
		assertTrue(definition.elementText("signature").matches("[0-9a-f]{64}"));
		assertTrue(entries(bytes(app, "model/crm.got")).contains("Application.xml"));

		// An unknown solution and a solution deployed without sources are both refused, and
		// neither call creates the target folder.
		assertThrows(ERPException.class, () -> serializer.packSolution("nothing", "1.1.0", new File(tmp, "none")));
		assertThrows(ERPException.class, () -> serializer.packSolution("erp", "1.1.0", new File(tmp, "none")));
		assertFalse(new File(tmp, "none").exists());
	}

	@Test
	void resolverReadsItsXmlAndRefusesToSave() {
		// The Resolver is expected to load, to hold an empty Resolver element, and to reject a
		// save.
		assertTrue(Resolver.load());
		assertEquals("<Resolver/>", Resolver.get());
		assertThrows(RuntimeException.class, () -> Resolver.set("<Resolver/>"));
	}

	@Test
	void readFrameworkVersion() throws Exception {
		DravedorTree tree = new DravedorTree(tmp);
		assertEquals("3.1.0", ProjectConst.readFrameworkVersion());
		// A version.txt whose version line holds two "=" signs is expected to give 1.0.0; once the
		// jar is deleted, the reader throws.
		tree.frameworkJar("build=7\nversion=1=2\n");
		assertEquals("1.0.0", ProjectConst.readFrameworkVersion());
		tree.file("Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar").delete();
		assertThrows(ERPException.class, ProjectConst::readFrameworkVersion);
	}
}
