/*
 * Declares writing a solution definition into solutionDir from its identity, label, version and
 * description, and its layer and got dependency lists.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;

import java.io.File;
import java.util.List;

/**
 * 方案定义器：生成方案定义文件Application.xml
 */
public interface SolutionDefiner {

	void defineSolution(File solutionDir, String solutionId, String solutionName, String label, String version,
			String desc, List<SolutionLayerDependency> layerDependencies, List<SolutionGOTDependency> gotDependencies);
}
