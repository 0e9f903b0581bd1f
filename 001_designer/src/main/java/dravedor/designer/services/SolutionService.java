/*
 * Packs deployed artifacts into the BakProject folder under the Dravedor directory. packSolution
 * hands the work to the SolutionSerializer. packSolutionExtension builds the .ext archive itself:
 * it rewrites the version in the extension definition, then stages the definition, a zipped model,
 * the class and source jars, the libraries and the frontend files in a fresh temp folder. It zips
 * that folder's contents and then deletes the folder.
 */
package dravedor.designer.services;

import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.core.solution.SolutionSourcePackerImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 方案服务：将方案及方案扩展打包到BakProject
 */
public class SolutionService {
	private static Logger log = Logger.getLogger(SolutionService.class);

	/**
	 * Packs the source-deployed solution into BakProject/<solution>.app.
	 */
	public void packSolution(String solutionName, String version) {
		File bakProjectDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
		ObjectContainer.getInstance(SolutionSerializer.class).packSolution(solutionName, version, bakProjectDir);
	}

	/**
	 * Packs the extension into BakProject/<extension>.ext: Extension.xml carrying the new version, model/<extension>.got,
	 * binary/ (class jar, source jar, lib) and frontend/. The extension's own Extension.xml keeps the new version.
	 */
	public void packSolutionExtension(String extensionName, String version) {
		log.info(String.format("开始打包方案扩展%s，版本为%s", extensionName, version));
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		File extensionDir = new File(environment.getContainerDir(), "WEB-INF/layers/ext/" + extensionName);
		// The random UUID keeps repeated or concurrent packs from sharing a staging folder; the
		// finally block removes the folder on success and on failure alike.
		File tmpDir = new File(FileUtils.getTempDirectory(), "ExtensionPack" + UUID.randomUUID().toString());
		try {
			File definitionFile = new File(extensionDir, "Extension.xml");
			Document document = new SAXReader().read(definitionFile);
			// The new version is saved to both definition copies before anything is packed, so it
			// stays on disk even if a later step throws.
			document.getRootElement().element("version").setText(version);
			FileUtils.writeDocumentToFile(definitionFile, document);
			FileUtils.writeDocumentToFile(new File(extensionDir, "model/Extension.xml"), document);
			FileUtils.copyFileToDirectory(definitionFile, tmpDir);

			// The got archive takes every entry of the model folder, including the
			// model/Extension.xml rewritten just above.
			ZipUtil.zipFiles(new File(tmpDir, "model/" + extensionName + ".got"), "", new File(extensionDir, "model").listFiles());

			File binaryDir = new File(tmpDir, "binary");
			SolutionSourcePackerImpl.packJar(new File(extensionDir, "binary/classes"), new File(binaryDir, extensionName + ".ext.jar"), true);
			SolutionSourcePackerImpl.packJar(new File(environment.getDravedorDir(), "Project/Server/LayerProject/ext_" + extensionName),
					new File(binaryDir, extensionName + "-source.ext.jar"), false);
			File libDir = new File(extensionDir, "binary/lib");
			if (libDir.exists()) {
				FileUtils.copyDirectoryToDirectory(libDir, binaryDir);
			}

			File frontendDir = new File(tmpDir, "frontend");
			// The frontend folder is created even when the extension has no client folder.
			frontendDir.mkdirs();
			File clientDir = new File(environment.getDravedorDir(), "Project/Client/DravedorERP/layers/ext/" + extensionName);
			if (clientDir.isDirectory()) {
				FileUtils.copyDirectory(clientDir, frontendDir, true);
			}

			// The archive is built from tmpDir's children rather than from tmpDir itself, so the
			// random staging name does not become a folder in it.
			ZipUtil.zipFiles(new File(environment.getDravedorDir(), "BakProject/" + extensionName + ".ext"), "", tmpDir.listFiles());
			log.info(String.format("成功打包方案扩展%s", extensionName));
		} catch (IOException | DocumentException e) {
			throw new ERPException(String.format("打包方案扩展%s时出现错误", extensionName), e);
		} finally {
			FileUtils.deleteQuietly(tmpDir);
		}
	}
}
