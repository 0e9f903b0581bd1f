// Stand-in for the ERP framework's layer definer.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the ERP framework's layer definer: writes the layer's Layer.xml.
 */
public class LayerDefiner {

	public void defineLayer(String layerDir, String namespace, String name, String label, String version,
			String lowerLayer, String lowerLayerVersion, boolean enableSpec) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("layer");
		root.addElement("namespace").setText(namespace);
		root.addElement("name").setText(name);
		root.addElement("label").setText(label);
		root.addElement("version").setText(version);
		root.addElement("lowerLayer").setText(lowerLayer);
		root.addElement("lowerLayerVersion").setText(lowerLayerVersion);
		root.addElement("enableSpec").setText(String.valueOf(enableSpec));
		try {
			FileUtils.writeDocumentToFile(new File(layerDir, "Layer.xml"), document);
		} catch (IOException e) {
			throw new ERPException(String.format("生成层%s定义文件错误", name), e);
		}
	}
}
