// Stand-in for the ERP framework's solution definition.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Definitions;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Stand-in for the ERP framework's solution definition, read from WEB-INF/layers/app/&lt;name&gt;/Application.xml.
 */
public class SolutionDefinition {

	private final File solutionDir;
	private final Element root;

	SolutionDefinition(File solutionDir) {
		this.solutionDir = solutionDir;
		this.root = Definitions.read(new File(solutionDir, "Application.xml"));
	}

	public String getSolutionDir() {
		return solutionDir.getAbsolutePath();
	}

	public String getSolutionModelDir() {
		return new File(solutionDir, "model").getAbsolutePath();
	}

	public String getSolutionId() {
		return root.elementText("id");
	}

	public String getSolutionName() {
		return root.elementText("name");
	}

	public String getSolutionLabel() {
		return root.elementText("label");
	}

	public String getSolutionVersion() {
		return root.elementText("version");
	}

	public String getSolutionDescription() {
		return root.elementText("desc");
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return Definitions.sourceRoot("app", solutionDir.getName()).isDirectory() ? SolutionDeploymentMode.Source
				: SolutionDeploymentMode.Package;
	}

	public List<SolutionLayerDependency> getLayerDependencies() {
		return Definitions.layerDependencies(root, SolutionLayerDependency::new);
	}

	public List<SolutionGOTDependency> getGOTDependencies() {
		return root.element("gotDependencies").elements("gotDependency").stream().map(SolutionGOTDependency::new)
				.collect(Collectors.toList());
	}
}
