// Stand-in for the ERP framework's solution locator.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Definitions;

import java.io.File;

/**
 * Stand-in for the ERP framework's solution locator: solutions lie in WEB-INF/layers/app, their sources in
 * LayerProject/app_&lt;name&gt;.
 */
public class SolutionLocator {

	public File getSolutionsRoot() {
		return new File(Definitions.layersDir(), "app");
	}

	public File getSolutionModelDir(String solutionName) {
		return new File(getSolutionsRoot(), solutionName + "/model");
	}

	public File getSolutionClassesDir(String solutionName) {
		return new File(getSolutionsRoot(), solutionName + "/binary/classes");
	}

	public File getSolutionLibDir(String solutionName) {
		return new File(getSolutionsRoot(), solutionName + "/binary/lib");
	}

	public File getSolutionSourceRootDir(String solutionName) {
		return Definitions.sourceRoot("app", solutionName);
	}
}
