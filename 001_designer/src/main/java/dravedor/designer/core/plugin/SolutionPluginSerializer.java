/*
 * Declares packing a named plugin of a solution at a new version.
 */
package dravedor.designer.core.plugin;

/**
 * 方案插件序列化器：将方案插件打包为BakProject下的plugin包
 */
public interface SolutionPluginSerializer {

	void packSolutionPlugin(String solutionName, String solutionPluginName, String solutionPluginVersion);
}
