// Stand-in for the ERP framework's plug-in deployment mode.
package dravedor.erp.framework.core.plugin;

/**
 * Stand-in for the ERP framework's plug-in deployment mode: Source when LayerProject holds plg_&lt;plugin&gt;.
 */
public enum SolutionPluginDeploymentMode {
	Source, Package
}
