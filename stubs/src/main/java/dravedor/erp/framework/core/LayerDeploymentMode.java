// Stand-in for the ERP framework's layer deployment mode.
package dravedor.erp.framework.core;

/**
 * Stand-in for the ERP framework's layer deployment mode: Source when LayerProject holds the layer's sources.
 */
public enum LayerDeploymentMode {
	Source, Package
}
