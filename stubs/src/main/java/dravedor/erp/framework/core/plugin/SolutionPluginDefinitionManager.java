// Stand-in for the ERP framework's plug-in registry.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.Definitions;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the ERP framework's plug-in registry: the folders of WEB-INF/layers/plg/&lt;solution&gt; holding an
 * ApplicationPlugin.xml.
 */
public class SolutionPluginDefinitionManager {

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		return Arrays.stream(Definitions.definedIn(new File(root(), solutionName), "ApplicationPlugin.xml"))
				.map(SolutionPluginDefinition::new).collect(Collectors.toList());
	}

	/**
	 * The plug-in of that name in any solution; null when there is none.
	 */
	public SolutionPluginDefinition getSolutionPlugin(String pluginName) {
		return allPlugins().stream().filter(plugin -> plugin.getName().equals(pluginName)).findFirst().orElse(null);
	}

	/**
	 * Reads every plug-in; one whose solution is not installed is refused.
	 */
	public void resolveSolutionPlugins() {
		SolutionDefinitionManager solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		for (SolutionPluginDefinition plugin : allPlugins()) {
			String solutionName = new File(plugin.getSolutionPluginDir()).getParentFile().getName();
			if (!solutions.solutionExists(solutionName)) {
				throw new ERPException(String.format("插件%s的应用%s不存在", plugin.getName(), solutionName));
			}
		}
	}

	private List<SolutionPluginDefinition> allPlugins() {
		List<SolutionPluginDefinition> plugins = new ArrayList<>();
		File[] solutionDirs = root().listFiles(File::isDirectory);
		for (File solutionDir : solutionDirs == null ? new File[0] : solutionDirs) {
			plugins.addAll(getSolutionPlugins(solutionDir.getName()));
		}
		return plugins;
	}

	private File root() {
		return new File(Definitions.layersDir(), "plg");
	}
}
