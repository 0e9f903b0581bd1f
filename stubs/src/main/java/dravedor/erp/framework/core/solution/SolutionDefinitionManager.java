// Stand-in for the ERP framework's solution registry.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.Definitions;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the ERP framework's solution registry: every folder of WEB-INF/layers/app holding an Application.xml.
 */
public class SolutionDefinitionManager {

	public List<SolutionDefinition> getSolutions() {
		return Arrays.stream(Definitions.definedIn(root(), "Application.xml")).map(SolutionDefinition::new)
				.collect(Collectors.toList());
	}

	public boolean solutionExists(String solutionName) {
		return new File(root(), solutionName + "/Application.xml").isFile();
	}

	public SolutionDefinition getSolution(String solutionName) {
		if (!solutionExists(solutionName)) {
			throw new ERPException(String.format("方案%s不存在", solutionName));
		}
		return new SolutionDefinition(new File(root(), solutionName));
	}

	/**
	 * Reads every solution; a definition whose name is not its folder's is refused.
	 */
	public void resolveSolutions() {
		for (File dir : Definitions.definedIn(root(), "Application.xml")) {
			if (!dir.getName().equals(new SolutionDefinition(dir).getSolutionName())) {
				throw new ERPException(String.format("方案目录%s与定义名称不符", dir.getName()));
			}
		}
	}

	private File root() {
		return ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
	}
}
