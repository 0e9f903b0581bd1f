// Stand-in for the ERP framework's dependency of a solution plug-in on a layer.
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionLayerDependency;

/**
 * Stand-in for the ERP framework's dependency of a solution plug-in on a layer.
 */
public class SolutionPluginLayerDependency extends SolutionLayerDependency {
}
