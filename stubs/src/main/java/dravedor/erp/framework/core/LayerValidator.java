// Stand-in for the ERP framework's layer validator.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

/**
 * Stand-in for the ERP framework's layer validator: the layer is defined under its own name and its lower layer is
 * there.
 */
public class LayerValidator {

	public void validate(String layerName) {
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = manager.getLayer(layerName);
		if (!layerName.equals(layer.getLayerName())) {
			throw new ERPException(String.format("层%s的定义文件名称为%s", layerName, layer.getLayerName()));
		}
		if (!LayerDefinationManager.NO_MORE_LAYER.equals(layer.getLowerLayer())) {
			manager.getLayer(layer.getLowerLayer());
		}
	}
}
