// Stand-in for the ERP framework's dependency of a solution on a layer.
package dravedor.erp.framework.core.solution;

/**
 * Stand-in for the ERP framework's dependency of a solution on a layer.
 */
public class SolutionLayerDependency {

	private String layerName;
	private String layerVersion;
	private String namespace;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
