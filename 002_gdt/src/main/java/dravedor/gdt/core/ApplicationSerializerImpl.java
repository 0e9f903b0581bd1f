/*
 * Builds an application package in a fresh temporary directory. The solution serializer writes
 * <id>.app there, the frontend folder for the id is zipped to webpage.zip, and an Application.xml
 * holding the id and version is written beside them. These three files are zipped into <id>.gpk,
 * which replaces any same-named file under BakProject in the Dravedor directory. Layers are then
 * re-resolved and the temporary directory is deleted. Each failing step raises ERPException.
 */
package dravedor.gdt.core;

import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 应用序列化器实现
 * <p>
 * 应用包括前端页面包和后端业务包
 * <p>
 * 前端页面包是前端项目下与应用ID相同的文件夹
 */
public class ApplicationSerializerImpl implements ApplicationSerializer {

	@Override
	public File packApplication(String applicationId, String applicationVersion) {
		// A random UUID name gives each call its own working directory.
		File tmpDir = new File(FileUtils.getTempDirectory(),
				UUID.randomUUID().toString());
		tmpDir.mkdirs();
		final File applicationPack = new File(tmpDir, applicationId + ".gpk");
		final File solutionPack = new File(tmpDir, applicationId + ".app");
		SolutionSerializer solutionSerializer = ObjectContainer.getInstance(SolutionSerializer.class);
		solutionSerializer.packSolution(applicationId, applicationVersion, tmpDir);
		// packSolution must have written <id>.app into tmpDir. Its absence is taken as a failed
		// pack.
		if (!solutionPack.exists()) {
			throw new ERPException(String.format("应用%s应用打包异常", applicationId));
		}
		
		// 前端资源打包
		File webpage = new File(tmpDir, "webpage.zip");
		try {
			Map<String, Collection<File>> frontendResources = new HashMap<String, Collection<File>>();
			File webResourceDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/apps/" + applicationId);
			// When the apps folder for the id is missing, listFiles returns null, nothing goes
			// under the page key, and the map passed to zipFiles stays empty.
			if(webResourceDir.listFiles() != null) {
				frontendResources.put("page", Arrays.asList(webResourceDir.listFiles()));
			}
			ZipUtils.zipFiles(webpage, frontendResources);
		} catch (Exception e) {
			throw new ERPException(String.format("应用%s前端资源打包错误", applicationId), e);
		}
		File appDescriptor = new File(tmpDir, "Application.xml");
		try {
			Document appDocument = DocumentHelper.createDocument();
			Element appElement = appDocument.addElement("application");
			appElement.addElement("id").setText(applicationId);
			appElement.addElement("version").setText(applicationVersion);
			FileUtils.write(appDescriptor, appDocument.asXML(), "UTF-8");
		} catch (IOException e) {
			throw new ERPException(String.format("生成应用%s描述文件异常", applicationId), e);
		}
		// 应用打包
		File targetFile = new File(FrameworkEnvironment.getDravedorDir(), "BakProject/" + applicationPack.getName());
		try {
			ZipUtil.zipFiles(applicationPack, "", new File[] { solutionPack, webpage, appDescriptor });
			// An existing target is deleted first so that moveFile can place the new package.
			if (targetFile.exists())
				targetFile.delete();
			FileUtils.moveFile(applicationPack, targetFile);
		} catch (IOException e) {
			throw new ERPException(String.format("应用%s整体打包时出现异常", applicationId), e);
		}
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		layerDefinationManager.resolveLayers();
		FileUtils.deleteQuietly(tmpDir);
		return targetFile;
	}
}
