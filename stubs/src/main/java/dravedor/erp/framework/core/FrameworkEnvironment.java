// Stand-in for the ERP framework's static environment.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;

/**
 * Stand-in for the ERP framework's static environment: the installation root is the dravedor.dir setting.
 */
public class FrameworkEnvironment {

	public static File getDravedorDir() {
		String dir = System.getProperty("dravedor.dir");
		if (dir == null) {
			throw new ERPException("未设置Dravedor安装目录(dravedor.dir)");
		}
		return new File(dir);
	}
}
