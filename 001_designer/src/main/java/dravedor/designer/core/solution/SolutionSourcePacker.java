/*
 * Declares packing a solution's Java resources into a target folder.
 */
package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案Java资源打包器：字节码包、源码包及依赖Jar
 */
public interface SolutionSourcePacker {

	void packSolutionSource(String solutionName, File targetPath);
}
