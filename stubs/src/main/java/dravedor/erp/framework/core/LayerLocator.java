// Stand-in for the ERP framework's layer locator.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * Stand-in for the ERP framework's layer locator.
 */
public class LayerLocator {

	public File getLayerLibDir(String layerName) {
		return new File(Definitions.layersDir(), layerName + "/binary/lib");
	}

	public File getLayerSourceRootDir(String layerName) {
		return Definitions.sourceRoot("layer", layerName);
	}
}
