/*
 * Declares packing one layer at a given version, either alone or together with its lower layers.
 */
package dravedor.designer.core;

/**
 * 层序列化器：将层打包为BakProject下的层部署包
 */
public interface LayerSerializer {

	void packLayer(String layer, String version, boolean multiLayer);
}
