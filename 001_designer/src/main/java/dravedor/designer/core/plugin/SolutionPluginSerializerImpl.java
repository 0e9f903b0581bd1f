/*
 * Builds one .plugin archive for a solution plugin by filling a fresh temporary staging directory
 * and then zipping it. packSolutionPlugin runs the steps in a fixed order. The model directory
 * becomes model/<plugin>.got, with ApplicationPlugin.xml copied to the staging root.
 * SolutionPluginSourcePacker writes the Java output into binary/, and any frontend files are
 * copied into frontend/. Only then is the staging root zipped into BakProject, and the staging
 * directory is deleted afterwards whether packing succeeded or threw. Collaborators are fetched
 * from ObjectContainer on each call, so the class holds no state beyond its logger.
 */
package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLayerDependency;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class SolutionPluginSerializerImpl implements SolutionPluginSerializer {

	private static Logger log = Logger.getLogger(SolutionPluginSerializerImpl.class);

	@Override
	public void packSolutionPlugin(String solutionName, String solutionPluginName, String solutionPluginVersion) {
		log.info(String.format("开始将方案%s插件包%s序列化为私有协议的二进制包", solutionName, solutionPluginName));
		log.info("检查方案插件包的合法性及一致性");

		// A random UUID suffix gives each call its own staging directory, so repeated or
		// overlapping packs never share intermediate files.
		File targetPath = new File(FileUtils.getTempDirectory(), "SolutionPluginPack" + UUID.randomUUID().toString());
		targetPath.mkdirs();
		try {
			packGOTResource(solutionName, solutionPluginName, solutionPluginVersion, new File(targetPath, "model"));
			packJavaResource(solutionName, solutionPluginName, new File(targetPath, "binary"));
			packFrontendResource(solutionName, solutionPluginName, new File(targetPath, "frontend"));
			// This step must come last: it zips whatever the three earlier steps left under
			// targetPath, including the definition file that packGOTResource copies to the root.
			packSolutionPluginPackage(solutionName, solutionPluginName, targetPath);
		} finally {
			try {
				// Cleanup runs even when a step throws. A deletion failure is only logged, so it
				// neither replaces the original exception nor fails a pack that succeeded.
				FileUtils.deleteDirectory(targetPath);
			} catch (IOException e) {
				log.info(String.format("删除方案插件包打包中间过程资源目录异常：%s", targetPath.getAbsolutePath()), e);
			}
		}
	}

	/**
	 * 打包方案GOT资源
	 * 
	 * <pre>
	 * 打包方案GOT资源，目前直接打包目录的所有文件
	 * </pre>
	 */
	private void packGOTResource(String solutionName, String solutionPluginName, String solutionPluginVersion,
			File targetPath) {
		log.info(String.format("开始打包方案%s插件%s包的GOT资源", solutionName, solutionPluginName));

		File solutionPluginModelDir = ObjectContainer.getInstance(SolutionPluginLocator.class)
				.getSolutionPluginModelDir(solutionName, solutionPluginName);

		// A missing model location, or one that is not a directory, stops the whole pack before
		// any dependency or archive work starts.
		if (!solutionPluginModelDir.exists() || !solutionPluginModelDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定位置不存在方案插件包的模型及资源文件：%s", solutionPluginModelDir.getAbsolutePath()));
		}

		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);

		List<SolutionPluginLayerDependency> layerDependencies = new ArrayList<>();
		// Walks the layer chain downward from the layer named ent and adds one dependency per
		// layer. For example, if ent's lower layer is X and X's lower layer is
		// Dravedor_ERP_No_More_Layer, the list ends as [ent, X].
		LayerDefination layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("ent");
		do {
			SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
			layerDependency.setLayerName(layer.getLayerName());
			layerDependency.setLayerVersion(layer.getLayerVersion());
			Optional<SolutionPluginLayerDependency> result = solutionPluginDefinition.getSolutionPluginLayerDependencies()
					.stream().filter(c -> c.getLayerName().equals(layerDependency.getLayerName())).findFirst();
			// The namespace value always comes from the current layer definition; the plugin's
			// recorded dependency only decides whether one is kept. A recorded ent entry with a
			// non-blank namespace yields ent's current namespace, while a blank or absent entry
			// yields an empty string.
			if (result.isPresent() && StringUtils.isNotBlank(result.get().getNamespace())) {
				layerDependency.setNamespace(layer.getLayerNamespace());
			} else {
				layerDependency.setNamespace("");
			}
			layerDependencies.add(layerDependency);
			// The literal is compared first, so a null lower layer cannot throw here. Either the
			// marker or null ends the walk, after the current layer has already been added.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getLowerLayer()) || layer.getLowerLayer() == null) {
				break;
			}
			layer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer.getLowerLayer());

		} while (true);

		// Receives the freshly computed layer list together with the requested plugin version, and
		// runs before the model directory is zipped below.
		ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolution(
				solutionPluginDefinition.getSolutionDefinition().getSolutionName(),
				solutionPluginDefinition.getSolutionDefinition().getSolutionVersion(), solutionPluginDefinition.getId(),
				solutionPluginDefinition.getName(), solutionPluginVersion, solutionPluginDefinition.getLabel(),
				layerDependencies, new File(solutionPluginDefinition.getSolutionPluginDir()));

		// targetPath (model/) has not been created yet; gotPack's parent is that directory, so it
		// is made here.
		File gotPack = new File(targetPath, String.format("%s.got", solutionPluginName));
		gotPack.getParentFile().mkdirs();
		try {
			// 生成got包
			ZipUtil.zipFiles(gotPack, "", solutionPluginModelDir.listFiles());
			log.info(
					String.format("成功打包方案插件包的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException("将方案插件包导出为GOT包时出现错误！", e);
		}

		try {
			// 复制定义文件到指定位置
			File definitionFile = new File(solutionPluginModelDir, "ApplicationPlugin.xml");
			// targetPath is the model/ subdirectory, so its parent is the staging root. The
			// definition file therefore sits beside model/, binary/ and frontend/, not inside
			// model/.
			FileUtils.copyFileToDirectory(definitionFile, targetPath.getParentFile());

		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("导出%s插件定义文件错误", solutionName), e);
		}

	}

	/**
	 * 打包方案JAVA资源
	 * 
	 * <pre>
	 * 打包方案Java资源，按照Java标准规范生成Jar包
	 * </pre>
	 */
	private void packJavaResource(String solutionName, String solutionPluginName, File targetPath) {
		log.info(String.format("开始打包方案%s插件%s包的Java资源", solutionName, solutionPluginName));
		SolutionPluginSourcePacker solutionPluginSourcePacker = ObjectContainer
				.getInstance(SolutionPluginSourcePacker.class);
		solutionPluginSourcePacker.packSolutionPluginSource(solutionName, solutionPluginName, targetPath);
		log.info(String.format("成功打包方案插件包的Java资源，jar包位于：%s", targetPath.getAbsoluteFile()));
	}

	/**
	 * 打包方案FRONTEND资源
	 * 
	 * <pre>
	 * 打包方案FRONTEND资源
	 * </pre>
	 */
	private void packFrontendResource(String solutionName, String solutionPluginName, File targetPath) {
		// The folder is created even when the plugin has no frontend files, so the staging root
		// always has a frontend/ entry, possibly empty.
		if (!targetPath.exists()) {
			targetPath.mkdirs();
		}
		try {
			// Resolves to <dravedorDir>/Project/Client/DravedorERP/layers/plg/<solution>/<plugin>.
			File frontendDir = new File(
					ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
					String.format("Project/Client/DravedorERP/layers/%s/%s/%s", "plg",
							solutionName, solutionPluginName));
			// A plugin without a frontend directory is not an error; nothing is copied.
			if (frontendDir.exists() && frontendDir.isDirectory()) {
				FileUtils.copyDirectory(frontendDir, targetPath, true);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("打包方案扩展%s的前端资源包时出现错误：", solutionName),
					e);
		}
	}

	/**
	 * 打包方案插件包
	 * 
	 * <pre>
	 * 将方案插件包的各个部件打包成BakProject目录下的plugin包
	 * </pre>
	 */
	private void packSolutionPluginPackage(String solutionName, String solutionPluginName, File targetPath) {
		try {
			log.info(String.format("开始打包方案%s插件%s包的plugin包资源", solutionName, solutionPluginName));
			// Output is <dravedorDir>/BakProject/<plugin>.plugin. Any earlier package of the same
			// name is deleted first.
			File solutionPluginPack = new File(
					new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
							"BakProject"),
					solutionPluginName + ".plugin");
			if (solutionPluginPack.exists()) {
				solutionPluginPack.delete();
			}
			if (!solutionPluginPack.getParentFile().exists()) {
				solutionPluginPack.getParentFile().mkdirs();
			}
			// Passes the staging root's immediate children (model, binary, frontend and the
			// definition file) with an empty prefix.
			ZipUtil.zipFiles(solutionPluginPack, "", targetPath.listFiles());
			log.info(
					String.format("成功打包方案插件包的plugin包资源，plugin包位于：%s", solutionPluginPack.getAbsoluteFile()));

		} catch (IOException e) {
			throw new ERPException(
					String.format("打包方案%s插件%s包的整体部署包时出现错误：", solutionName, solutionPluginName), e);
		}
	}
}
