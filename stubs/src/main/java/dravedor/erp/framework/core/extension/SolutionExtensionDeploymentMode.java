// Stand-in for the ERP framework's extension deployment mode.
package dravedor.erp.framework.core.extension;

/**
 * Stand-in for the ERP framework's extension deployment mode: Source when LayerProject holds ext_&lt;name&gt;.
 */
public enum SolutionExtensionDeploymentMode {
	Source, Package
}
