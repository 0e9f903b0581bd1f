// Stand-in for the ERP framework's solution resolver.
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the ERP framework's solution resolver: unpacks an installed &lt;name&gt;.app beside it, and its
 * model/&lt;name&gt;.got into the model folder, so the solution is deployed as a package.
 */
public class SolutionResolver {

	public SolutionDefinition resolveSolution(File solutionFile) {
		String name = solutionFile.getName().replaceFirst("\\.app$", "");
		File solutionDir = new File(solutionFile.getParentFile(), name);
		try {
			unzip(solutionFile, solutionDir);
			File modelDir = new File(solutionDir, "model");
			unzip(new File(modelDir, name + ".got"), modelDir);
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案包%s错误", solutionFile.getAbsolutePath()), e);
		}
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(name);
	}

	private static void unzip(File zipFile, File targetDir) throws IOException {
		try (InputStream file = Files.newInputStream(zipFile.toPath()); ZipInputStream in = new ZipInputStream(file)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				Path path = targetDir.toPath().resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(path);
				} else {
					Files.createDirectories(path.getParent());
					Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
