// Stand-in for the ERP framework's environment.
package dravedor.erp.framework.core;

import java.io.File;

/**
 * Stand-in for the ERP framework's environment: the installation root and its server container.
 */
public class DravedorEnvironment {

	public File getDravedorDir() {
		return FrameworkEnvironment.getDravedorDir();
	}

	public File getContainerDir() {
		return new File(getDravedorDir(), "Project/Server/DravedorERP");
	}
}
