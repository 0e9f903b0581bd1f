/*
 * Sets up the shared environment once, lazily, on the first run() call. It fills a Dravedor tree
 * with the crm app, its report plug-in and HQL sources, turns Project into a working copy of a
 * local repository, and starts the market server with its address and account in system
 * properties. It then boots Equinox with the plug-in and its test fragment and starts the
 * workbench. A shutdown hook closes both when the JVM exits.
 */
package dravedor.gdt.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

import dravedor.designer.DravedorTree;
import dravedor.stubs.market.MarketServer;

/**
 * Base of the plug-in's tests: one Dravedor tree, one market server, one Equinox with dravedor.gdt and one workbench per JVM. Tests
 * call scenario methods of package dravedor.gdt.it (the test fragment) inside OSGi; only java.* types cross.
 */
public abstract class GdtTest {

	/**
	 * Null until the first start(), which is synchronized so concurrent tests set it up only once.
	 */
	private static Bundle gdt;

	/**
	 * Null until the first run() call has built the environment, so subclasses call run before
	 * using it.
	 */
	protected static DravedorTree tree;

	/** Calls the public static method of a dravedor.gdt.it class, loaded through the dravedor.gdt bundle. */
	protected static String run(String className, String method, Object... args) throws Throwable {
		Class<?> c = start().loadClass(className);
		// Takes the first public method with this name, so overloads are not told apart and args
		// must fit that one.
		Method m = Arrays.stream(c.getMethods()).filter(x -> x.getName().equals(method)).findFirst().orElseThrow();
		try {
			// A static call with a null receiver; a void method yields the string "null".
			return String.valueOf(m.invoke(null, args));
		} catch (InvocationTargetException e) {
			// Rethrows the scenario's own exception or assertion error rather than the reflection
			// wrapper.
			throw e.getCause();
		}
	}

	private static synchronized Bundle start() throws Exception {
		if (gdt == null) {
			Path tmp = Files.createTempDirectory("gdt");
			tree = new DravedorTree(tmp.resolve("D").toFile());
			tree.app("crm", "1.0.0", true).plugin("crm", "report", "1.0.0", true);
			String src = DravedorTree.SOURCES + "app_crm/app_crm/";
			tree.write(src + "HQL.java", "package app_crm;\npublic @interface HQL {\n}\n");
			// Orders holds two HQL strings on crm_order and one on crm_nothing, which the HQL
			// tests expect to be marked.
			tree.write(src + "Orders.java", "package app_crm;\npublic class Orders {\n\t@HQL\n\tString all = \"from crm_order o\";\n\t@HQL\n\tString bad = \"from crm_nothing n\";\n"
					+ "\tvoid find() {\n\t\t@HQL\n\t\tString one = \"select o from \" + \"crm_order o where o.id = :id\";\n\t}\n}\n");
			// D/Project is a working copy of trunk/ of a local repository holding it
			SVNURL trunk = SVNRepositoryFactory.createLocalRepository(tmp.resolve("svn").toFile(), true, false).appendPath("trunk", false);
			SVNClientManager svn = SVNClientManager.newInstance();
			// Import then checkout into the same folder makes Project a working copy; the true
			// flag lets the checkout accept the files already there.
			svn.getCommitClient().doImport(tree.file("Project"), trunk, "import", null, false, false, SVNDepth.INFINITY);
			svn.getUpdateClient().doCheckout(trunk, tree.file("Project"), SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
			svn.dispose();
			// Port 0 lets the server take a free port, which is read back for the URL.
			int port = MarketServer.start(0, tmp.resolve("market").toFile(), "dev", "secret").getAddress().getPort();
			System.setProperty("dravedor.market.url", "http://127.0.0.1:" + port);
			System.setProperty("dravedor.market.user", "dev");
			System.setProperty("dravedor.market.password", "secret");
			// The bundle folder, the plug-in and the fragment come from system properties set for
			// the test run.
			gdt = EquinoxHost.start(tmp, path("gdt.bundles.dir"), path("gdt.plugin.dir"), path("gdt.fragment.jar"));
			// At JVM exit the hook closes the workbench and then stops the framework, printing any
			// failure.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					gdt.loadClass("dravedor.gdt.it.Workbench").getMethod("close").invoke(null);
					EclipseStarter.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
			// The workbench starts last, after the hook is in place.
			gdt.loadClass("dravedor.gdt.it.Workbench").getMethod("start").invoke(null);
		}
		return gdt;
	}

	private static Path path(String property) {
		return Path.of(System.getProperty(property));
	}
}
