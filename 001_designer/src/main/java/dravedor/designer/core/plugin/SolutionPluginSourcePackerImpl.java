/*
 * Produces the Java part of a solution plugin inside one target directory: a class jar, then a
 * source jar, then a copy of the plugin's lib directory. The two jars are built by near-identical
 * walks. Each turns every path under its root into a jar entry relative to that root, with '/'
 * separators, DEFLATED entries for files and empty STORED entries for directories. Failures are
 * handled differently per step: a class-jar or lib-copy error is rethrown as ERPException, while a
 * source-jar error is only logged so the later step still runs. isPack is the filter both walks
 * consult for every path.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.filefilter.TrueFileFilter;

public class SolutionPluginSourcePackerImpl implements SolutionPluginSourcePacker {

	private static Logger log = Logger.getLogger(SolutionPluginSourcePackerImpl.class);

	@Override
	public void packSolutionPluginSource(String solutionName, String solutionPluginName, File targetPath) {
		if (!targetPath.exists()) {
			targetPath.mkdirs();
		}

		try {
			log.info(String.format("打包方案%s插件%s字节码", solutionName, solutionPluginName));
			packClass(solutionName, solutionPluginName, targetPath);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("打包方案插件包字节码时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}

		try {
			log.info(String.format("打包方案%s插件%s源码", solutionName, solutionPluginName));
			packSource(solutionName, solutionPluginName, targetPath);
		} catch (IOException e) {
			log.warn(String.format("打包方案插件包源码时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}

		try {
			log.info(String.format("打包方案%s插件%s依赖Jar", solutionName, solutionPluginName));
			File solutionPluginLibDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginLibDir(solutionName, solutionPluginName);
			// The lib directory is optional; when it does not exist, the step is skipped without
			// error.
			if(solutionPluginLibDir.exists()) {
				FileUtils.copyDirectoryToDirectory(solutionPluginLibDir, targetPath);
			}

		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("打包方案插件包依赖Jar时出现错误：%s  %s", solutionName, solutionPluginName), e);
		}
	}

	private void packClass(String solutionName, String solutionPluginName, File targetPath) throws IOException {
		// The name is <plugin>.plugin.jar; with the serializer's binary/ folder as targetPath, the
		// jar lands there.
		File classJarFile = new File(targetPath, solutionPluginName + ".plugin.jar");
		classJarFile.getParentFile().mkdirs();

		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		// Sealed=true marks the jar's packages as sealed, and Framework-Version records
		// FrameworkVersion's value at packing time.
		mainAttributes.put(Name.MANIFEST_VERSION, "1.0");
		mainAttributes.put(Name.SEALED, "true");
		mainAttributes.put(new Name("Framework-Version"), FrameworkVersion.getInstance().getVersion());

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(classJarFile), manifest)) {
			File classesDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginClassesDir(solutionName, solutionPluginName);
			Collection<File> files = FileUtils.listFilesAndDirs(classesDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);
			// The listing includes the root itself, which must be removed. For the root, the
			// substring start would be one past its own path length, and the call would throw.
			files.remove(classesDir);

			for (File file : files) {
				// Strips the root path plus one separator. With classesDir /w/classes,
				// /w/classes/com/a/B.class becomes com/a/B.class.
				String displayPath = file.getAbsolutePath().substring(classesDir.getAbsolutePath().length() + 1);
				if (!isPack(displayPath, solutionName, solutionPluginName)) {
					continue;
				}
				if (file.isFile()) {
					// Jar entry names use '/', so platform separators such as '\' are converted
					// here.
					JarEntry jarEntry = new JarEntry(displayPath.replace(File.separatorChar, '/'));
					jarEntry.setMethod(ZipOutputStream.DEFLATED);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);
					try (InputStream inputStream = new FileInputStream(file)) {
						// 写入jar包
						byte[] buffer = new byte[4096];
						int index = -1;
						// Writes only the number of bytes actually read on each pass, so the last
						// partial chunk of up to 4096 bytes is copied exactly.
						while ((index = inputStream.read(buffer, 0, buffer.length)) != -1) {
							jarOutputStream.write(buffer, 0, index);
						}
					}
				} else {
					JarEntry jarEntry = new JarEntry(displayPath.replace(File.separatorChar, '/') + "/");
					// A STORED entry needs its size and CRC set before putNextEntry. A directory
					// has no data, so both are zero, and the trailing '/' marks it as a directory.
					jarEntry.setMethod(ZipOutputStream.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	private void packSource(String solutionName, String solutionPluginName, File targetPath) throws IOException {
		// Yields <plugin>-source.plugin.jar, placed beside the class jar in the same targetPath.
		String sourceJarName = String.format("%s-source%s", solutionPluginName, ".plugin.jar");
		File sourceJarFile = new File(targetPath, sourceJarName);

		sourceJarFile.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.put(Name.MANIFEST_VERSION, "1.0");
		// Unlike the class jar, this manifest has no Framework-Version attribute.
		mainAttributes.put(Name.SEALED, "true");

		try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(sourceJarFile), manifest)) {
			File pluginSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
					.getSolutionPluginSourceRootDir(solutionName, solutionPluginName);
			// This walk uses listFiles and, unlike packClass, does not remove the root from the
			// result.
			Collection<File> files = FileUtils.listFiles(pluginSourceDir, TrueFileFilter.TRUE, TrueFileFilter.TRUE);

			for (File file : files) {
				// Same relative-path rule as the class jar: /w/src/com/a/B.java under root /w/src
				// becomes com/a/B.java.
				String displayPath = file.getAbsolutePath().substring(pluginSourceDir.getAbsolutePath().length() + 1);
				if (!isPack(displayPath, solutionName, solutionPluginName)) {
					continue;
				}
				if (file.isFile()) {
					JarEntry jarEntry = new JarEntry(displayPath.replace(File.separatorChar, '/'));
					jarEntry.setMethod(ZipOutputStream.DEFLATED);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);

					try (InputStream inputStream = new FileInputStream(file)) {
						// 写入jar包
						byte[] buffer = new byte[4096];
						int index = -1;
						while ((index = inputStream.read(buffer, 0, buffer.length)) != -1) {
							jarOutputStream.write(buffer, 0, index);
						}
					}
				} else {
					JarEntry jarEntry = new JarEntry(displayPath.replace(File.separatorChar, '/') + "/");
					jarEntry.setMethod(ZipOutputStream.STORED);
					jarEntry.setSize(0);
					jarEntry.setCrc(0);
					jarEntry.setTime(file.lastModified());
					jarOutputStream.putNextEntry(jarEntry);
				}
			}
		}
	}

	/**
	 * 文件路径是否需要打包
	 * 
	 * <pre>
	 * 文件路径是否需要打包
	 * </pre>
	 */
	private boolean isPack(String displayPath, String solutionName, String solutionPluginName) {
		// Only a blank relative path is rejected, so every other file and directory under either
		// root is packed.
		if (StringHelper.isBlank(displayPath)) {
			return false;
		}
		return true;
	}

}
