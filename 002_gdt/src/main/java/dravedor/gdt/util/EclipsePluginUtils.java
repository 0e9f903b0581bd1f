/*
 * Reads and switches the workspace's automatic build setting, logging an error instead of throwing
 * when the change cannot be saved.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * 工作空间"自动构建"开关
 */
public class EclipsePluginUtils {

	private static Logger log = Logger.getLogger(EclipsePluginUtils.class);

	public static boolean isAutomaticallyBuild() {
		return ResourcesPlugin.getWorkspace().getDescription().isAutoBuilding();
	}

	public static void disableAutomaticallyBuild() {
		setAutomaticallyBuild(false);
	}

	public static void enableAutomaticallyBuild() {
		setAutomaticallyBuild(true);
	}

	private static void setAutomaticallyBuild(boolean automaticallyBuild) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getDescription returns a copy, so the new flag takes effect only through setDescription
		// below.
		IWorkspaceDescription description = workspace.getDescription();
		description.setAutoBuilding(automaticallyBuild);
		try {
			// If this fails, the setting stays as it was, and the caller is not told.
			workspace.setDescription(description);
		} catch (CoreException e) {
			log.error("设置自动构建出现异常", e);
		}
	}
}
