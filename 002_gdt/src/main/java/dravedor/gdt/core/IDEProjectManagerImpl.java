/*
 * Connects deployed applications to the Eclipse workspace. Only deploymentSolution and
 * refreshProject do work; every other operation throws UnsupportedOperationException.
 * deploymentSolution calls refreshProject twice: first on DravedorERP before it reads the unpacked
 * files, then on LayerProject after changing that project's build path. Workspace errors from
 * either method are rethrown as ERPException, with the solution or project name in the message.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * IDE项目管理：工作空间中的DravedorERP项目为服务端容器，LayerProject为源码项目
 */
public class IDEProjectManagerImpl implements IDEProjectManager {

	/**
	 * Refreshes the container project so the unpacked app is seen, and puts the app's jars on LayerProject's build
	 * path: the class jar with its source jar attached, and the jars of its lib folder.
	 */
	@Override
	public void deploymentSolution(String solutionName) {
		try {
			refreshProject("DravedorERP");
			// File-system folder of the unpacked solution, used here only to list its lib jars.
			File appDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
					"WEB-INF/layers/app/" + solutionName);
			// Build path entries need workspace paths, so the same folder is addressed again from
			// the DravedorERP project root.
			IPath binary = IPath.fromOSString("/DravedorERP/WEB-INF/layers/app/" + solutionName + "/binary");
			IJavaProject layerProject = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject"));
			// Existing entries are kept in their order, and the new ones are appended after them.
			List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(layerProject.getRawClasspath()));
			entries.add(JavaCore.newLibraryEntry(binary.append(solutionName + ".app.jar"),
					binary.append(solutionName + "-source.app.jar"), null));
			// Only names ending in ".jar" are taken: with lib holding a.jar and notes.txt, only
			// /DravedorERP/.../binary/lib/a.jar is added, with no source attachment. list returns
			// null when the folder is missing, and the loop treats that as no libraries.
			String[] libs = new File(appDir, "binary/lib").list((dir, name) -> name.endsWith(".jar"));
			for (String lib : libs == null ? new String[0] : libs) {
				entries.add(JavaCore.newLibraryEntry(binary.append("lib/" + lib), null, null));
			}
			// Replaces the whole raw classpath with the extended list; the null monitor means no
			// progress is reported.
			layerProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
			refreshProject("LayerProject");
		} catch (CoreException e) {
			throw new ERPException(String.format("应用%s部署到IDE项目时出现错误", solutionName), e);
		}
	}

	@Override
	public void refreshProject(String... projects) {
		// Projects are refreshed in the given order; the first failure throws, and the projects
		// after it are not refreshed.
		for (String project : projects) {
			IProject workspaceProject = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
			try {
				// DEPTH_INFINITE syncs the project and every resource below it with the file
				// system.
				workspaceProject.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				throw new ERPException(String.format("刷新项目%s时出现错误", project), e);
			}
		}
	}

	@Override
	public void createLayer(String layerName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createSolution(String solutionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createSolutionPlugin(String solutionName, String pluginName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createExtension(String extensionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deploymentLayer(String layerName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deploymentSolutionPlugin(String solutionName, String pluginName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> configureUserLibrary() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void configureSourceDir() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCompliance(String... compliances) {
		throw new UnsupportedOperationException();
	}
}
