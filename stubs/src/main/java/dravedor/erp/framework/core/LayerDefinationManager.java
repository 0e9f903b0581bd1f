// Stand-in for the ERP framework's layer registry.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

/**
 * Stand-in for the ERP framework's layer registry: the layers of WEB-INF/layers, chained by their lower layers down
 * to Dravedor_ERP_No_More_Layer.
 */
public class LayerDefinationManager {

	static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	public LayerDefination getLayer(String layerName) {
		File layerDir = new File(Definitions.layersDir(), layerName);
		if (!new File(layerDir, "Layer.xml").isFile()) {
			throw new ERPException(String.format("层%s不存在", layerName));
		}
		return new LayerDefination(layerDir);
	}

	public LayerDefination getRootLayer() {
		for (File dir : Definitions.definedIn(Definitions.layersDir(), "Layer.xml")) {
			if (NO_MORE_LAYER.equals(Definitions.read(new File(dir, "Layer.xml")).elementText("lowerLayer"))) {
				return getLayer(dir.getName());
			}
		}
		throw new ERPException("未找到根层");
	}

	/**
	 * The layer being developed: the highest layer whose sources are in LayerProject, else the top layer.
	 */
	public LayerDefination getCurrentLayer() {
		LayerDefination layer = getRootLayer();
		LayerDefination current = layer;
		for (String upperLayer = layer.getUpperLayer(); upperLayer != null; upperLayer = layer.getUpperLayer()) {
			layer = getLayer(upperLayer);
			if (layer.getDeploymentMode() == LayerDeploymentMode.Source || current.getDeploymentMode() != LayerDeploymentMode.Source) {
				current = layer;
			}
		}
		return current;
	}

	/**
	 * Reads every layer and checks that its lower layer is there.
	 */
	public void resolveLayers() {
		for (File dir : Definitions.definedIn(Definitions.layersDir(), "Layer.xml")) {
			String lowerLayer = getLayer(dir.getName()).getLowerLayer();
			if (!NO_MORE_LAYER.equals(lowerLayer)) {
				getLayer(lowerLayer);
			}
		}
	}
}
