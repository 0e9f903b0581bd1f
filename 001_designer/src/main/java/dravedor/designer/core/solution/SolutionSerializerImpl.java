/*
 * Packs a source-deployed solution into a single ".app" archive. packSolution first checks that
 * the solution exists and is in Source deployment mode, then creates a uniquely named temporary
 * directory. It fills that directory in order: model holds a regenerated Application.xml and a
 * .got zip of the model resources, binary holds the Java package from SolutionSourcePacker, and
 * frontend holds a copy of the client files. A copy of Application.xml also goes to the top level.
 * packSolutionPackage then zips the temporary directory's contents into the target path, and the
 * temporary directory is removed in a finally block whether or not a step failed.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.core.solution.SolutionLocator;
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

public class SolutionSerializerImpl implements SolutionSerializer {
	private static Logger log = Logger.getLogger(SolutionSerializerImpl.class);

	@Override
	public void packSolution(String solutionName, String version, File targetPath) {
		log.info(String.format("开始将方案%s序列化为私有协议的二进制包", solutionName));
		log.info("检查方案的合法性及一致性");
		SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		if (!definitionManager.solutionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案%s不存在", solutionName));
		}
		SolutionDefinition solutionDefinition = definitionManager.getSolution(solutionName);
		// Only Source-mode solutions are packed; any other deployment mode is rejected before any
		// files are created.
		if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案%s不是源码方式部署", solutionName));
		}

		// The random UUID suffix gives each pack call its own working directory, so concurrent
		// packs of the same solution do not share intermediate files.
		File tmpDir = new File(FileUtils.getTempDirectory(), "SolutionPack" + UUID.randomUUID().toString());
		tmpDir.mkdirs();

		try {
			// These steps depend on one another: packGOTResource writes Application.xml into
			// tmpDir, the parent of its model target, and packSolutionPackage must run last so
			// that the archive includes every subdirectory filled before it.
			packGOTResource(solutionName, version, new File(tmpDir, "model"));
			packJavaResource(solutionName, new File(tmpDir, "binary"));
			packFrontendResource(solutionName, new File(tmpDir, "frontend"));
			packSolutionPackage(solutionName, tmpDir,targetPath);
		} finally {
			try {
				FileUtils.deleteDirectory(tmpDir);
			} catch (IOException e) {
				log.warn(String.format("删除方案打包中间过程资源目录异常：%s", tmpDir.getAbsolutePath()), e);
			}
		}

	}

	/**
	 * 打包Got资源，并将Application.xml复制到打包目录
	 */
	private void packGOTResource(String solutionName, String version,File targetPath) {
		log.info(String.format("开始打包%s方案的GOT资源", solutionName));
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		File solutionModelPath = solutionLocator.getSolutionModelDir(solutionName);
		// The check fails with a WARN-type ERPException before Application.xml is regenerated, so
		// a missing model directory leaves existing definition files untouched.
		if (!solutionModelPath.exists() || !solutionModelPath.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN,String.format("指定位置不存在方案的模型及资源文件：%s", solutionModelPath.getAbsolutePath()));
		}

		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

		//生成Application.xml
		{
			//重新生成Application.xml，不考虑方案定义时的层依赖顺序，严格按照框架层级的定义进行设计
			List<SolutionLayerDependency> layerDependencies = new ArrayList<SolutionLayerDependency>();
			LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			// The walk always starts at "ent", whatever order the solution definition lists its
			// layers in.
			LayerDefination layerDefination = layerDefinationManager.getLayer("ent");
			// The walk starts at ent and follows getLowerLayer until it is null or
			// Dravedor_ERP_No_More_Layer, so dependencies are listed from the top layer down.
			while (true) {
				SolutionLayerDependency layerDependency = new SolutionLayerDependency();
				layerDependency.setLayerName(layerDefination.getLayerName());
				layerDependency.setLayerVersion(layerDefination.getLayerVersion());
				//根据方案定义中该层依赖是否声明了namespace决定nameSpace节点是否添加
				Optional<SolutionLayerDependency> optional = solutionDefinition.getLayerDependencies().stream()
						.filter(ld -> ld.getLayerName().equals(layerDependency.getLayerName())).findFirst();
				// The namespace written comes from the framework layer definition, not from the
				// solution's own entry; the entry only decides whether any namespace is written.
				// For example, if the solution declares ent with a namespace and omits a lower
				// layer, ent gets its framework namespace and the lower layer gets "".
				if (optional.isPresent() && StringUtils.isNotBlank(optional.get().getNamespace())) {
					layerDependency.setNamespace(layerDefination.getLayerNamespace());
				} else {
					layerDependency.setNamespace("");
				}
				layerDependencies.add(layerDependency);
				// The walk stops at the first layer whose lower layer is null or equals the marker
				// string; otherwise it continues one level down through getLayer.
				if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer()) || layerDefination.getLowerLayer() == null) {
					break;
				} else {
					layerDefination = layerDefinationManager.getLayer(layerDefination.getLowerLayer());
				}
			}

			File solutionDir = new File(solutionDefinition.getSolutionDir());
			SolutionDefiner solutionDefiner = ObjectContainer.getInstance(SolutionDefiner.class);
			// The definition is regenerated with the version passed to packSolution rather than
			// any version stored before, and this happens before the model directory is zipped.
			solutionDefiner.defineSolution(solutionDir, solutionDefinition.getSolutionId(), solutionDefinition.getSolutionName(), solutionDefinition.getSolutionLabel(),
					version, solutionDefinition.getSolutionDescription(), layerDependencies, solutionDefinition.getGOTDependencies());
		}

		// For a solution named "crm" this gives tmpDir/model/crm.got.
		File gotPack = new File(targetPath, String.format("%s%s", solutionName, ".got"));
		if (!gotPack.getParentFile().exists()) {
			gotPack.getParentFile().mkdirs();
		}
		try {
			// The zip receives the entries of the model directory rather than the directory
			// itself.
			ZipUtil.zipFiles(gotPack, "", solutionModelPath.listFiles());
			log.info(String.format("成功打包方案的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException("将方案导出为GOT包时出现错误！", e);
		}

		//复制Application.xml到打包目录
		try {
			File definitionFile = new File(solutionDefinition.getSolutionDir(), "Application.xml");
			// targetPath is tmpDir/model, so its parent is tmpDir, and Application.xml ends up at
			// the top level of the .app archive beside model, binary and frontend.
			FileUtils.copyFileToDirectory(definitionFile, targetPath.getParentFile());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("导出%s应用定义文件错误", solutionName), e);
		}
	}

	/**
	 * The target directory is not created here; creating it is left to SolutionSourcePacker.
	 */
	private void packJavaResource(String solutionName,File targetPath) {
		log.info(String.format("开始打包%s方案的Java资源", solutionName));
		SolutionSourcePacker solutionSourcePacker = ObjectContainer.getInstance(SolutionSourcePacker.class);
		solutionSourcePacker.packSolutionSource(solutionName, targetPath);
		log.info(String.format("成功打包方案的Java资源，jar包位于：%s", targetPath.getAbsoluteFile()));
	}

	private void packFrontendResource(String solutionName, File targetPath) {
		// The directory is created up front, so an empty frontend folder still exists when the
		// solution has no client resources.
		if(!targetPath.exists()) {
			targetPath.mkdirs();
		}
		try {
			// The client files are always looked up under the "app" layer for this solution, and a
			// missing folder is skipped without error.
			File frontendDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", "app", solutionName));
			if(frontendDir.exists() && frontendDir.isDirectory()){
				FileUtils.copyDirectory(frontendDir, targetPath, true);
			}
		} catch (IOException e) {
			throw new ERPException(String.format("打包方案%s的前端资源包时出现错误：", solutionName), e);
		}
	}

	/**
	 * 将打包目录中的子目录zip为一个整体部署包，后缀名为.app
	 */
	private void packSolutionPackage(String solutionName, File tmpDir, File targetPath) {
		try {
			log.info(String.format("开始打包%s方案的sln包资源", solutionName));
			// targetPath is the caller's output directory, so the result is, for example,
			// targetPath/crm.app, and any earlier file with that name is replaced.
			File solutionPack = new File(targetPath, solutionName + ".app");
			if (solutionPack.exists()) {
				solutionPack.delete();
			}
			if(!solutionPack.getParentFile().exists()) {
				solutionPack.getParentFile().mkdirs();
			}
			// Only the children of tmpDir are zipped, so the archive holds model, binary, frontend
			// and Application.xml, without an enclosing temporary folder.
			ZipUtil.zipFiles(solutionPack, "", tmpDir.listFiles());
			log.info(String.format("成功打包方案的sln包资源，sln包位于：%s", solutionPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("打包方案%s的整体部署包时出现错误：", solutionName), e);
		}
	}

}
