// Part of the ERP framework stand-ins.
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Part of the ERP framework stand-ins: where the definitions lie in the Dravedor tree, and how they are read.
 */
public final class Definitions {

	private Definitions() {
	}

	/** WEB-INF/layers of the container: layers, app/, plg/ and ext/ */
	public static File layersDir() {
		return new File(new DravedorEnvironment().getContainerDir(), "WEB-INF/layers");
	}

	/** The source root of a layer, app, plug-in or extension in LayerProject, e.g. app_crm */
	public static File sourceRoot(String kind, String name) {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject/" + kind + "_" + name);
	}

	public static Element read(File file) {
		try {
			return new SAXReader().read(file).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(String.format("读取定义文件%s错误", file.getAbsolutePath()), e);
		}
	}

	/** The layer dependencies of a definition's layerDependencies element */
	public static <T extends SolutionLayerDependency> List<T> layerDependencies(Element root, Supplier<T> factory) {
		return root.element("layerDependencies").elements("layerDependency").stream().map(element -> {
			T dependency = factory.get();
			dependency.setNamespace(element.elementText("namespace"));
			dependency.setLayerName(element.elementText("layer"));
			dependency.setLayerVersion(element.elementText("version"));
			return dependency;
		}).collect(Collectors.toList());
	}

	/** The folders under dir that hold the named definition file */
	public static File[] definedIn(File dir, String fileName) {
		File[] dirs = dir.listFiles(child -> new File(child, fileName).isFile());
		return dirs == null ? new File[0] : dirs;
	}
}
