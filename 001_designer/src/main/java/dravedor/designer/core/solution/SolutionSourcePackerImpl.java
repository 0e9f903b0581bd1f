/*
 * Packs a solution's Java side into targetPath: packJar builds a class jar and a source jar, and
 * the lib directory is copied as it is. The folder paths come from the SolutionLocator held by
 * ObjectContainer. A failure on the class jar or the lib copy is thrown as a WARN ERPException,
 * while a failure on the source jar is only logged. SolutionService also calls the public static
 * packJar to build extension jars.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Writes <solution>.app.jar with the classes and <solution>-source.app.jar with the sources, and copies the
 * solution lib directory into targetPath, as the layer and plugin source packers do.
 */
public class SolutionSourcePackerImpl implements SolutionSourcePacker {

	private static Logger log = Logger.getLogger(SolutionSourcePackerImpl.class);

	@Override
	public void packSolutionSource(String solutionName, File targetPath) {
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		try {
			log.info(String.format("打包方案%s字节码", solutionName));
			packJar(solutionLocator.getSolutionClassesDir(solutionName), new File(targetPath, solutionName + ".app.jar"), true);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("打包方案字节码时出现错误：%s", solutionName), e);
		}

		// A solution without sources still packs.
		try {
			log.info(String.format("打包方案%s源码", solutionName));
			packJar(solutionLocator.getSolutionSourceRootDir(solutionName), new File(targetPath, solutionName + "-source.app.jar"), false);
		} catch (IOException e) {
			log.warn(String.format("打包方案源码时出现错误：%s", solutionName), e);
		}

		try {
			File solutionLibDir = solutionLocator.getSolutionLibDir(solutionName);
			// A solution with no lib directory packs without one.
			if (solutionLibDir.exists()) {
				FileUtils.copyDirectoryToDirectory(solutionLibDir, targetPath);
			}
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("打包方案依赖Jar时出现错误：%s", solutionName), e);
		}
	}

	/**
	 * Jars every file and folder under dir. The jar is sealed; a class jar also records the framework version.
	 */
	public static void packJar(File dir, File jarFile, boolean classJar) throws IOException {
		// The target's folders are created first, since FileOutputStream does not create missing
		// parent directories.
		jarFile.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(Name.SEALED, "true");
		// Only class jars carry Framework-Version; source jars get just the manifest version and
		// Sealed.
		if (classJar) {
			mainAttributes.put(new Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());
		}
		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
			Collection<File> files = FileUtils.listFilesAndDirs(dir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// listFilesAndDirs returns dir itself as well. That entry would relativize to an empty
			// name and become a bare "/" entry, so it is removed.
			files.remove(dir);
			for (File file : files) {
				// Entry names are relative to dir and use forward slashes on any platform. For
				// example, with dir /w/classes, the file /w/classes/a/B.class gives a/B.class, and
				// the folder /w/classes/a gives a/ once the next line adds the slash.
				String entryName = dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
				jarOutputStream.putNextEntry(new JarEntry(file.isDirectory() ? entryName + "/" : entryName));
				if (file.isFile()) {
					Files.copy(file.toPath(), jarOutputStream);
				}
				jarOutputStream.closeEntry();
			}
		}
	}
}
