// Stand-in for the ERP framework's layer definition.
package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.dom4j.Element;

/**
 * Stand-in for the ERP framework's layer definition, read from WEB-INF/layers/&lt;layer&gt;/Layer.xml.
 */
public class LayerDefination {

	private final File layerDir;
	private final Element root;
	LayerDefination(File layerDir) {
		this.layerDir = layerDir;
		this.root = Definitions.read(new File(layerDir, "Layer.xml"));
	}

	public String getLayerDir() {
		return layerDir.getAbsolutePath();
	}

	public String getLayerModelDir() {
		return new File(layerDir, "model").getAbsolutePath();
	}

	public String getLayerBinaryDir() {
		return new File(layerDir, "binary").getAbsolutePath();
	}

	public String getLayerNamespace() {
		return root.elementText("namespace");
	}

	public String getLayerName() {
		return root.elementText("name");
	}

	public String getLayerLabel() {
		return root.elementText("label");
	}

	public String getLayerVersion() {
		return root.elementText("version");
	}

	public String getLowerLayer() {
		return root.elementText("lowerLayer");
	}

	public String getLowerLayerVersion() {
		return root.elementText("lowerLayerVersion");
	}

	/** The layer whose lower layer this one is; null for the top layer */
	public String getUpperLayer() {
		for (File dir : Definitions.definedIn(layerDir.getParentFile(), "Layer.xml")) {
			if (getLayerName().equals(Definitions.read(new File(dir, "Layer.xml")).elementText("lowerLayer"))) {
				return dir.getName();
			}
		}
		return null;
	}

	public boolean enableSpec() {
		return Boolean.parseBoolean(root.elementText("enableSpec"));
	}

	public LayerDeploymentMode getDeploymentMode() {
		return Definitions.sourceRoot("layer", getLayerName()).isDirectory() ? LayerDeploymentMode.Source
				: LayerDeploymentMode.Package;
	}

	public Collection<File> getEntityFiles(EntityType type) {
		File[] files = new File(layerDir, "model/got/" + type.name().toLowerCase()).listFiles(File::isFile);
		return files == null ? Collections.emptyList() : Arrays.asList(files);
	}
}
