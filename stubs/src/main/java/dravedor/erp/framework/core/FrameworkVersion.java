// Stand-in for the version of the ERP framework code in use.
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the version of the ERP framework code in use (the development version): the version line of
 * dravedor/erp/version.txt on the class path, as the framework jar carries it.
 */
public class FrameworkVersion {

	private static final FrameworkVersion INSTANCE = new FrameworkVersion();

	public static FrameworkVersion getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		try (InputStream in = FrameworkVersion.class.getResourceAsStream("/dravedor/erp/version.txt")) {
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty("version");
		} catch (Exception e) {
			throw new ERPException("读取框架版本错误", e);
		}
	}
}
