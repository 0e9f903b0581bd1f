/*
 * Declares packing a layer's Java resources into a target folder.
 */
package dravedor.designer.core;

import java.io.File;

/**
 * 层Java资源打包器：字节码包、源码包及依赖Jar
 */
public interface LayerSourcePacker {

	void packLayerSource(String layer, File targetPath);
}
