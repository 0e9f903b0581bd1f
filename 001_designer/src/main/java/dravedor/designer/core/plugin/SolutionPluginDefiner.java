/*
 * Declares writing a plugin definition into pluginDir: the owning solution and its version, the
 * plugin's identity, label and version, and its layer dependencies.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;

import java.io.File;
import java.util.List;

/**
 * 方案插件定义器：生成插件定义文件ApplicationPlugin.xml
 */
public interface SolutionPluginDefiner {

	void defineSolution(String solutionName, String solutionVersion, String pluginId, String pluginName,
			String pluginVersion, String pluginLabel, List<SolutionPluginLayerDependency> layerDependencies,
			File pluginDir);
}
