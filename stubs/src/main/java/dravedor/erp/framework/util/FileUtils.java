// Stand-in for the ERP framework's file utilities.
package dravedor.erp.framework.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in for the ERP framework's file utilities: commons-io's FileUtils plus XML writing and temporary folders.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	public static void writeDocumentToFile(File file, Document document) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		}
	}

	public static File mkTempDir() {
		File dir = new File(getTempDirectory(), UUID.randomUUID().toString());
		dir.mkdirs();
		return dir;
	}
}
