// Stand-in for the ERP framework's plug-in definition.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.Definitions;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * Stand-in for the ERP framework's plug-in definition, read from
 * WEB-INF/layers/plg/&lt;solution&gt;/&lt;plugin&gt;/ApplicationPlugin.xml.
 */
public class SolutionPluginDefinition {

	private final File pluginDir;
	private final Element root;

	SolutionPluginDefinition(File pluginDir) {
		this.pluginDir = pluginDir;
		this.root = Definitions.read(new File(pluginDir, "ApplicationPlugin.xml"));
	}

	public String getSolutionPluginDir() {
		return pluginDir.getAbsolutePath();
	}

	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(pluginDir.getParentFile().getName());
	}

	public String getId() {
		return root.elementText("id");
	}

	public String getName() {
		return root.elementText("name");
	}

	public String getLabel() {
		return root.elementText("label");
	}

	public String getVersion() {
		return root.elementText("version");
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return Definitions.sourceRoot("plg", pluginDir.getName()).isDirectory() ? SolutionPluginDeploymentMode.Source
				: SolutionPluginDeploymentMode.Package;
	}

	public List<SolutionPluginLayerDependency> getSolutionPluginLayerDependencies() {
		return Definitions.layerDependencies(root, SolutionPluginLayerDependency::new);
	}
}
