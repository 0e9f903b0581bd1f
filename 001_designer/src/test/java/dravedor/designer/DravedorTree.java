/*
 * Builds a miniature Dravedor installation in a folder for tests. It contains a framework jar
 * holding a version text and a chain of layer folders, plus any apps, plugins and extensions a
 * test asks for. Each has its definition XML, binary/classes, binary/lib, model files and a client
 * index.html. The builder methods return the tree so calls can chain. write overwrites files
 * without deleting others, so calling a builder again for the same name lays new files over the
 * old ones.
 */
package dravedor.designer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a Dravedor installation for tests and points the dravedor.dir setting at it: the framework jar and the
 * layers sys <- obj <- iny <- ent <- app, ent deployed as source. Shared with 002_gdt's tests.
 */
public class DravedorTree {

	public static final String LAYERS = "Project/Server/DravedorERP/WEB-INF/layers/";
	public static final String SOURCES = "Project/Server/LayerProject/";

	public final File dir;

	public DravedorTree(File dir) throws IOException {
		this.dir = dir;
		// The property is global to the JVM, so the code under test sees the most recently built
		// tree.
		System.setProperty("dravedor.dir", dir.getAbsolutePath());
		frameworkJar("version=3.1.0\n");
		// Each layer names the previous one as its lower layer: sys gets the end marker, then obj
		// points to sys, iny to obj, ent to iny and app to ent. Only ent gets a Java source root.
		String lower = "Dravedor_ERP_No_More_Layer";
		for (String layer : new String[] { "sys", "obj", "iny", "ent", "app" }) {
			layer(layer, lower, layer.equals("ent"));
			lower = layer;
		}
	}

	/**
	 * Rewrites the framework jar with a single entry, dravedor/erp/version.txt, holding
	 * versionText as UTF-8; the framework version tests swap the text this way.
	 */
	public void frameworkJar(String versionText) throws IOException {
		File jar = file("Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar");
		jar.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("dravedor/erp/version.txt"));
			out.write(versionText.getBytes(StandardCharsets.UTF_8));
		}
	}

	public DravedorTree layer(String name, String lower, boolean source) throws IOException {
		String dir = LAYERS + name + "/";
		// Every layer definition carries namespace dravedor.<name> and version 1.0.0, and gives
		// its lower layer version as 1.0.0 too.
		write(dir + "Layer.xml", "<layer><namespace>dravedor." + name + "</namespace><name>" + name + "</name><label>" + name
				+ "层</label><version>1.0.0</version><lowerLayer>" + lower + "</lowerLayer><lowerLayerVersion>1.0.0</lowerLayerVersion><enableSpec>false</enableSpec></layer>");
		binary(dir, "layer_" + name, source ? SOURCES + "layer_" + name : null);
		write(dir + "model/got/datatype/Money.xml", "<dataType name=\"Money\" type=\"DECIMAL(18,2)\"/>");
		write("Project/Client/DravedorERP/layers/" + name + "/index.html", name);
		return this;
	}

	/** An app with one table <name>.order in its data dictionary */
	public DravedorTree app(String name, String version, boolean source) throws IOException {
		// Apps live inside the app layer's folder, at layers/app/<name>. Their definition is
		// written twice, at the top and under model, and declares a single ent dependency.
		String dir = LAYERS + "app/" + name + "/";
		String definition = "<solution><id>" + name + "</id><name>" + name + "</name><label>" + name + "应用</label><version>" + version
				+ "</version><desc>" + name + " app</desc><layerDependencies><layerDependency><namespace>dravedor.ent</namespace><layer>ent</layer><version>1.0.0</version></layerDependency></layerDependencies><gotDependencies/></solution>";
		write(dir + "Application.xml", definition);
		write(dir + "model/Application.xml", definition);
		write(dir + "model/got/datadictionary/tables/" + name + ".order.xml",
				"<table id=\"" + name + ".order\"><column name=\"id\" type=\"VARCHAR(36)\"/><column name=\"amount\" type=\"Money\"/></table>");
		binary(dir, "app_" + name, source ? SOURCES + "app_" + name : null);
		write("Project/Client/DravedorERP/layers/app/" + name + "/index.html", name);
		write("Project/Client/DravedorERP/apps/" + name + "/index.html", name);
		return this;
	}

	public DravedorTree plugin(String app, String name, String version, boolean source) throws IOException {
		// Plugins sit under plg/<app>/<name>, with id <app>.<name> and solutionVersion 1.0.0.
		String dir = LAYERS + "plg/" + app + "/" + name + "/";
		String definition = "<plugin><solution>" + app + "</solution><solutionVersion>1.0.0</solutionVersion><id>" + app + "." + name + "</id><name>" + name
				+ "</name><label>" + name + "插件</label><version>" + version + "</version><layerDependencies><layerDependency><namespace>dravedor.ent</namespace><layer>ent</layer><version>1.0.0</version></layerDependency></layerDependencies></plugin>";
		write(dir + "ApplicationPlugin.xml", definition);
		write(dir + "model/ApplicationPlugin.xml", definition);
		binary(dir, "plg_" + name, source ? SOURCES + "plg_" + name : null);
		write("Project/Client/DravedorERP/layers/plg/" + app + "/" + name + "/index.html", name);
		return this;
	}

	public DravedorTree extension(String name, String version, boolean source) throws IOException {
		String dir = LAYERS + "ext/" + name + "/";
		write(dir + "Extension.xml", "<extension><name>" + name + "</name><label>" + name + "扩展</label><version>" + version + "</version></extension>");
		write(dir + "model/got/README", name);
		binary(dir, "ext_" + name, source ? SOURCES + "ext_" + name : null);
		write("Project/Client/DravedorERP/layers/ext/" + name + "/index.html", name);
		return this;
	}

	/** binary/classes and binary/lib of a definition folder, and its Java source root when it has one */
	private void binary(String dir, String pkg, String sourceRoot) throws IOException {
		// For package layer_ent the class file lands at binary/classes/layer_ent/Service.class.
		// With a source root, the source file goes to
		// LayerProject/layer_ent/layer_ent/Service.java.
		write(dir + "binary/classes/" + pkg + "/Service.class", "class bytes");
		write(dir + "binary/lib/" + pkg + "-lib.jar", "jar bytes");
		if (sourceRoot != null) {
			write(sourceRoot + "/" + pkg + "/Service.java", "package " + pkg + ";\npublic class Service {\n}\n");
		}
	}

	public File file(String path) {
		return new File(dir, path);
	}

	public File write(String path, String text) throws IOException {
		File file = file(path);
		// Parent folders are created first, and an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}
}
