/*
 * Ties the code completion manager's life to the bundle: start creates it and subscribes it to
 * workspace resource changes, and stop unsubscribes it and drops it. The static field holds the
 * one live manager, so stop removes the same instance that start added.
 */
package dravedor.gdt;

import dravedor.gdt.code.CodeCompletetionManager;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 插件激活器: 创建CodeCompletetionManager并注册为工作空间的资源变化监听器.
 * Also named as the org.eclipse.ui.startup class, so the workbench starts the bundle at launch.
 */
public class Activator implements BundleActivator, IStartup {

	private static CodeCompletetionManager codeCompletetionManager;

	@Override
	public void start(BundleContext context) throws Exception {
		codeCompletetionManager = new CodeCompletetionManager();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(codeCompletetionManager);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(codeCompletetionManager);
		codeCompletetionManager = null;
	}

	@Override
	public void earlyStartup() {
		// 启动插件即可, 无其它工作
	}
}
