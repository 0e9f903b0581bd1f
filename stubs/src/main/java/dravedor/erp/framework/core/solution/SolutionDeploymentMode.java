// Stand-in for the ERP framework's solution deployment mode.
package dravedor.erp.framework.core.solution;

/**
 * Stand-in for the ERP framework's solution deployment mode: Source when LayerProject holds app_&lt;name&gt;.
 */
public enum SolutionDeploymentMode {
	Source, Package
}
