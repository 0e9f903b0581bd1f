/*
 * Declares one operation: pack an application, identified by its id and version, into a file.
 */
package dravedor.gdt.core;

import java.io.File;

/**
 * 应用序列化器：将应用打包为BakProject下的应用安装包
 */
public interface ApplicationSerializer {

	File packApplication(String applicationId, String applicationVersion);
}
