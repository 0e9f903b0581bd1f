/*
 * Builds a solution definition XML document and writes it to disk. defineSolution adds identity
 * fields and the framework version as children of a "solution" root. It then adds the layer
 * dependencies, skipping the app, plg and ext layers, and the GOT dependencies. A signature
 * computed by SolutionSignature over that tree comes next, and the one document is written to two
 * Application.xml locations. readFrameworkVersion supplies the framework version by reading a
 * version.txt entry inside the framework jar, and falls back to FrameworkVersion when that read
 * fails or finds no version line.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless apart from the shared logger, so one instance can serve repeated calls; each call
 * builds a fresh document.
 */
public class SolutionDefinerV1Impl implements SolutionDefiner {
	private static Logger log = Logger.getLogger(SolutionDefinerV1Impl.class);

	@Override
	public void defineSolution(File solutionDir, String solutionId, String solutionName, String label, String version,
			String desc, List<SolutionLayerDependency> layerDependencies, List<SolutionGOTDependency> gotDependencies) {
		log.info(String.format("为%s生成方案定义文件，版本为%s", solutionName, version));
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("solution");
		doc.setRootElement(root);

		Element idElement = root.addElement("id");//方案标识
		idElement.setText(solutionId);
		Element nameElement = root.addElement("name");//方案代码
		nameElement.setText(solutionName);
		Element labelElement = root.addElement("label");//方案标签-本地化相关的
		labelElement.setText(label);
		Element versionElement = root.addElement("version");//方案版本
		versionElement.setText(version);
		Element descElement = root.addElement("desc");//方案说明
		descElement.setText(desc);
		Element frameworkVersionElement = root.addElement("frameworkVersion");//框架版本
		String frameworkVersion = readFrameworkVersion();
		frameworkVersionElement.setText(frameworkVersion);

		Element layerDependenciesElement = root.addElement("layerDependencies");//程序层依赖定义
		// A null list still leaves an empty layerDependencies element in the output, so readers
		// always find the node.
		if (null != layerDependencies) {
			for (SolutionLayerDependency layerDependency : layerDependencies) {
				if ("app".equals(layerDependency.getLayerName()) || "plg".equals(layerDependency.getLayerName()) || "ext".equals(layerDependency.getLayerName())) {
					//最终应用方案对部分层的依赖无需记录在文件中
					continue;
				}
				Element layerDependencyElement = layerDependenciesElement.addElement("layerDependency");
				Element namespaceElement = layerDependencyElement.addElement("namespace");
				namespaceElement.setText(layerDependency.getNamespace());
				Element layerElement = layerDependencyElement.addElement("layer");
				layerElement.setText(layerDependency.getLayerName());
				Element layerVersionElement = layerDependencyElement.addElement("version");
				layerVersionElement.setText(layerDependency.getLayerVersion());
			}
		}

		// Like layerDependencies, this container element is written even when the list is null or
		// empty.
		Element gotDependenciesElement = root.addElement("gotDependencies");//got依赖
		if (null != gotDependencies) {
			for (SolutionGOTDependency gotDependency : gotDependencies) {
				Element gotDependencyElement = gotDependenciesElement.addElement("gotDependency");
				Element layerElement = gotDependencyElement.addElement("layer");//got属于层代码
				layerElement.setText(gotDependency.getLayer());
				Element gotTypeElement = gotDependencyElement.addElement("got-type");//got类型
				gotTypeElement.setText(gotDependency.getGOTType().toString());
				Element gotIdElement = gotDependencyElement.addElement("got-id");//got标识
				gotIdElement.setText(gotDependency.getGOTId());
				Element gotNameElement = gotDependencyElement.addElement("got-name");//got代码
				gotNameElement.setText(gotDependency.getGOTName());
			}
		}

		// The signature element is attached, still without text, before generateSignature receives
		// root, so the signed tree already contains an empty signature node and every element
		// added above it.
		Element signature = root.addElement("signature");//方案签名
		signature.setText(ObjectContainer.getInstance(SolutionSignature.class).generateSignature(root));

		try {
			// The same in-memory document goes to both paths; if the second write fails, the first
			// file stays on disk and the caller gets an ERPException.
			FileUtils.writeDocumentToFile(new File(solutionDir, "Application.xml"), doc);
			FileUtils.writeDocumentToFile(new File(solutionDir, "model/Application.xml"), doc);
		} catch (Exception e) {
			throw new ERPException("生成方案定义文件时出现错误！", e);
		}


	}

	/**
	 * Looks up the jar under the container directory and returns the value of the first line whose
	 * key is exactly "version"; any exception, including a missing jar, is logged and the
	 * Java-side version is used instead.
	 */
	private String readFrameworkVersion(){
		File frameworkJarFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/lib/DravedorERPFramework.jar");
		try (ZipFile frameworkFile = new ZipFile(frameworkJarFile)){
			ZipEntry versionEntry = frameworkFile.getEntry("dravedor/erp/version.txt");
			List<String> lines = IOUtils.readLines(frameworkFile.getInputStream(versionEntry), Charsets.UTF_8);
			for(String line : lines) {
				// Lines without '=' are ignored, as are lines that split into anything other than
				// two parts.
				if(line.indexOf("=") != -1) {
					String[] keyValues = line.split("=");
					// For example, "version=1.2.3" yields ["version","1.2.3"] and returns "1.2.3",
					// while "a=b=c" yields three parts and is skipped. "version=" yields one part,
					// because split drops trailing empty strings, and is skipped.
					if(keyValues.length != 2) {
						continue;
					}
					// Keys are compared without trimming, so " version=1.0" does not match.
					if(keyValues[0].equals("version")) {
						return keyValues[1];
					}
				}
			}
		}catch(Exception e) {
			log.warn("获取Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar版本信息错误", e);
		}
		//默认取java引用的版本
		return FrameworkVersion.getInstance().getVersion();
	}
}
