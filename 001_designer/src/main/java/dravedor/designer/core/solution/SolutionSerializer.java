/*
 * Declares packing a solution at a given version into a target folder.
 */
package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案序列化器：将源码部署的方案打包为目标目录下的app包
 */
public interface SolutionSerializer {

	void packSolution(String solutionName, String version, File targetPath);
}
