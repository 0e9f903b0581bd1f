/*
 * Writes and reads zip archives. zipFiles walks folders recursively through add, and unZipFiles
 * recreates each entry's path under a target folder.
 */
package dravedor.gdt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtils {

	/**
	 * Zips each map entry's files, folders with all they hold, under the folder named by its key.
	 */
	public static void zipFiles(File zipFile, Map<String, Collection<File>> folders) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, Collection<File>> folder : folders.entrySet()) {
				for (File file : folder.getValue()) {
					// The key lib and the file a.jar give the entry lib/a.jar; a folder named dist
					// gives lib/dist/... for each file inside it.
					add(out, folder.getKey() + "/" + file.getName(), file);
				}
			}
		}
	}

	private static void add(ZipOutputStream out, String name, File file) throws IOException {
		// Only files become entries, so empty folders are not stored.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				add(out, name + "/" + child.getName(), child);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}

	/**
	 * Unpacks the zip into the folder.
	 */
	public static void unZipFiles(File zipFile, File targetDir) throws IOException {
		try (InputStream file = Files.newInputStream(zipFile.toPath()); ZipInputStream in = new ZipInputStream(file)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				// Entry names are resolved against the target folder exactly as they are written
				// in the archive.
				Path path = targetDir.toPath().resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(path);
				} else {
					// Parent folders are created here too, because an archive may list files
					// without their folder entries.
					Files.createDirectories(path.getParent());
					// Copying from the zip stream reads only the current entry, and existing files
					// are overwritten.
					Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
