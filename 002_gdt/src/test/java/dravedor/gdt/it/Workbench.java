/*
 * Sets up the Eclipse workspace and workbench the plug-in runs in during tests. start() creates
 * DravedorERP and LayerProject on the existing Project/Server folders in one workspace operation.
 * It gives LayerProject a Java classpath of its layer, app, plg and ext folders, registers a proxy
 * application context, then runs the workbench on its own daemon thread and returns once
 * postStartup has fired. close() closes the workbench on the UI thread and saves the workspace.
 * start() must come before any Ui call, and it creates the projects afresh, so it is meant to run
 * once per JVM.
 */
package dravedor.gdt.it;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.FrameworkUtil;

/** The workspace as the IDE holds it (projects DravedorERP and LayerProject), then a workbench on its own UI thread. */
public class Workbench {

	public static String start() throws Exception {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		// Running the changes in one workspace operation batches the resource change events they
		// cause.
		ws.run(monitor -> {
			project("DravedorERP");
			IProject layer = project("LayerProject");
			IProjectDescription d = layer.getDescription();
			// Replaces any existing natures with the Java nature alone.
			d.setNatureIds(new String[] { JavaCore.NATURE_ID });
			layer.setDescription(d, null);
			List<IClasspathEntry> entries = new ArrayList<>();
			for (IResource r : layer.members()) {
				// Only top-level members named with one of these prefixes become source entries,
				// e.g. app_crm matches and bin does not.
				if (r.getName().matches("(layer|app|plg|ext)_.*")) {
					entries.add(JavaCore.newSourceEntry(r.getFullPath()));
				}
			}
			// The running JDK's jrt-fs.jar gives JDT the system classes, so the layer sources can
			// resolve java.* types.
			entries.add(JavaCore.newLibraryEntry(new Path(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null));
			// Sets the raw classpath, replacing any earlier one, with bin as the output folder.
			JavaCore.create(layer).setRawClasspath(entries.toArray(new IClasspathEntry[0]),
					layer.getFolder("bin").getFullPath(), null);
		}, null);
		// the workbench takes its arguments from the running application's context: none runs here
		IApplicationContext app = (IApplicationContext) Proxy.newProxyInstance(Workbench.class.getClassLoader(),
				new Class<?>[] { IApplicationContext.class }, (proxy, method, args) -> method.getName().equals("getArguments")
						? Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]) : null);
		// Registered in PlatformUI's bundle context so the workbench finds the proxy as the
		// running application's context.
		FrameworkUtil.getBundle(PlatformUI.class).getBundleContext().registerService(IApplicationContext.class, app, null);
		CountDownLatch started = new CountDownLatch(1);
		// The thread that creates the display becomes the UI thread, and createAndRunWorkbench
		// runs the event loop until the workbench closes, so it needs its own thread.
		Thread ui = new Thread(() -> PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.jdt.ui.JavaPerspective";
			}

			@Override
			public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
				return new WorkbenchWindowAdvisor(configurer) {
					@Override
					public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars) {
						return new ActionBarAdvisor(bars) {
							@Override
							protected void fillMenuBar(IMenuManager menuBar) {
								// The menu bar holds only the additions group, where contributed
								// menus are placed.
								menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
							}
						};
					}
				};
			}

			@Override
			public void postStartup() {
				// postStartup runs once the workbench window is up, so releasing the latch here
				// lets start() return.
				started.countDown();
			}
		}), "workbench");
		// As a daemon, the UI thread does not keep the JVM alive after the tests end.
		ui.setDaemon(true);
		ui.start();
		// Fails if postStartup has not run within 120 seconds.
		if (!started.await(120, TimeUnit.SECONDS)) {
			throw new IllegalStateException("workbench did not start");
		}
		return "started";
	}

	/**
	 * Maps a workspace project onto Project/Server/<name> under the dravedor.dir system property,
	 * so the existing files are used in place; create fails if the project already exists, and
	 * open makes its members available.
	 */
	private static IProject project(String name) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription d = p.getWorkspace().newProjectDescription(name);
		d.setLocation(new Path(System.getProperty("dravedor.dir")).append("Project/Server").append(name));
		p.create(d, null);
		p.open(null);
		return p;
	}

	public static void close() throws Exception {
		// The workbench must be closed on the UI thread; the full save afterwards writes the
		// workspace state.
		Ui.sync(() -> PlatformUI.getWorkbench().close());
		ResourcesPlugin.getWorkspace().save(true, null);
	}
}
