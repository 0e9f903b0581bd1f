// Stand-in for the ERP framework's plug-in locator.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.Definitions;

import java.io.File;

/**
 * Stand-in for the ERP framework's plug-in locator: plug-ins lie in WEB-INF/layers/plg/&lt;solution&gt;/&lt;plugin&gt;,
 * their sources in LayerProject/plg_&lt;plugin&gt;.
 */
public class SolutionPluginLocator {

	public File getSolutionPluginDir(String solutionName, String pluginName) {
		return new File(Definitions.layersDir(), "plg/" + solutionName + "/" + pluginName);
	}

	public File getSolutionPluginModelDir(String solutionName, String pluginName) {
		return new File(getSolutionPluginDir(solutionName, pluginName), "model");
	}

	public File getSolutionPluginClassesDir(String solutionName, String pluginName) {
		return new File(getSolutionPluginDir(solutionName, pluginName), "binary/classes");
	}

	public File getSolutionPluginLibDir(String solutionName, String pluginName) {
		return new File(getSolutionPluginDir(solutionName, pluginName), "binary/lib");
	}

	public File getSolutionPluginSourceRootDir(String solutionName, String pluginName) {
		return Definitions.sourceRoot("plg", pluginName);
	}
}
