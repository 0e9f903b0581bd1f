/*
 * Builds the plugin definition as a dom4j document, signs it, and writes the same document to two
 * places under pluginDir. The fixed fields come first, then one layerDependency for each list
 * entry, then the signature. The signature comes from the SolutionSignature held by
 * ObjectContainer, which computes it over the root as it stands at that moment.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.solution.SolutionSignature;
import dravedor.designer.utils.ProjectConst;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Writes ApplicationPlugin.xml into the plugin directory and its model directory, as SolutionDefinerV1Impl writes
 * Application.xml.
 */
public class SolutionPluginDefinerV1Impl implements SolutionPluginDefiner {
	private static Logger log = Logger.getLogger(SolutionPluginDefinerV1Impl.class);

	@Override
	public void defineSolution(String solutionName, String solutionVersion, String pluginId, String pluginName,
			String pluginVersion, String pluginLabel, List<SolutionPluginLayerDependency> layerDependencies,
			File pluginDir) {
		log.info(String.format("为%s生成插件定义文件，版本为%s", pluginName, pluginVersion));
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("plugin");
		root.addElement("solution").setText(solutionName);//所属方案
		root.addElement("solutionVersion").setText(solutionVersion);//所属方案版本
		root.addElement("id").setText(pluginId);//插件标识
		root.addElement("name").setText(pluginName);//插件代码
		root.addElement("label").setText(pluginLabel);//插件标签
		root.addElement("version").setText(pluginVersion);//插件版本
		root.addElement("frameworkVersion").setText(ProjectConst.readFrameworkVersion());//框架版本

		Element layerDependenciesElement = root.addElement("layerDependencies");//程序层依赖定义
		// A null list still yields an empty layerDependencies element, so every definition written
		// here contains that element.
		if (null != layerDependencies) {
			for (SolutionPluginLayerDependency layerDependency : layerDependencies) {
				Element layerDependencyElement = layerDependenciesElement.addElement("layerDependency");
				layerDependencyElement.addElement("namespace").setText(layerDependency.getNamespace());
				layerDependencyElement.addElement("layer").setText(layerDependency.getLayerName());
				layerDependencyElement.addElement("version").setText(layerDependency.getLayerVersion());
			}
		}

		// The signature element is added before the digest is taken, so the hashed root already
		// holds it while it is still empty. Its text is set only after generateSignature returns,
		// and any element added after this line would fall outside the signature.
		Element signature = root.addElement("signature");//插件签名
		signature.setText(ObjectContainer.getInstance(SolutionSignature.class).generateSignature(root));

		try {
			// The top-level file is written first; if writing the model copy then fails, the first
			// file stays on disk while the ERPException is thrown.
			FileUtils.writeDocumentToFile(new File(pluginDir, "ApplicationPlugin.xml"), doc);
			FileUtils.writeDocumentToFile(new File(pluginDir, "model/ApplicationPlugin.xml"), doc);
		} catch (Exception e) {
			throw new ERPException("生成插件定义文件时出现错误！", e);
		}
	}
}
