// Stand-in for the ERP framework's zip tool.
package dravedor.erp.framework.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the ERP framework's zip tool.
 */
public class ZipUtil {

	/**
	 * Writes the files, folders with all they hold, into the zip, each named prefix + its name.
	 */
	public static void zipFiles(File zipFile, String prefix, File[] files) throws IOException {
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				add(out, prefix + file.getName(), file);
			}
		}
	}

	private static void add(ZipOutputStream out, String name, File file) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (File child : file.listFiles()) {
				add(out, name + "/" + child.getName(), child);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}
}
