// Stand-in for the ERP framework's extension definition.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Definitions;

import java.io.File;

import org.dom4j.Element;

/**
 * Stand-in for the ERP framework's extension definition, read from WEB-INF/layers/ext/&lt;name&gt;/Extension.xml.
 */
public class SolutionExtensionDefinition {

	private final File extensionDir;
	private final Element root;

	SolutionExtensionDefinition(File extensionDir) {
		this.extensionDir = extensionDir;
		this.root = Definitions.read(new File(extensionDir, "Extension.xml"));
	}

	public String getSolutionName() {
		return root.elementText("name");
	}

	public String getExtensionVersion() {
		return root.elementText("version");
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return Definitions.sourceRoot("ext", extensionDir.getName()).isDirectory()
				? SolutionExtensionDeploymentMode.Source : SolutionExtensionDeploymentMode.Package;
	}
}
