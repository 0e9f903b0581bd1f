/*
 * Declares packing a solution plugin's Java resources into a target folder.
 */
package dravedor.designer.core.plugin;

import java.io.File;

/**
 * 方案插件Java资源打包器：字节码包、源码包及依赖Jar
 */
public interface SolutionPluginSourcePacker {

	void packSolutionPluginSource(String solutionName, String solutionPluginName, File targetPath);
}
