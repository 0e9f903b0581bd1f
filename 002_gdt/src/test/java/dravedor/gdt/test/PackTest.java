/*
 * Checks app and plug-in packing by running the pack scenario in one mode per test and comparing
 * the single string it returns, whose steps are joined by " | ". Before any test, the tree is
 * filled with apps and plug-ins whose versions cover the cases under test. The shop app's and
 * erpbi plug-in's layer and source folders are then scheduled for addition to Subversion, and the
 * expectations for both include tag listings.
 */
package dravedor.gdt.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import dravedor.designer.DravedorTree;

/** 应用打包 (issue 7) and 插件打包 (issue 8) on apps and plug-ins of their own, added to the working copy. */
class PackTest extends GdtTest {

	private static final String SCENARIO = "dravedor.gdt.it.PackScenario";
	/**
	 * Each refused version adds this message once, and the leading space separates it from the
	 * message before it: appRules expects it twice and pluginRules once.
	 */
	private static final String BAD_VERSION = " 提示: 应用版本不符合版本规范x.y.z (示例：1.0.0)";

	@BeforeAll
	static void apps() throws Throwable {
		run("dravedor.gdt.it.Ui", "idle");
		// The flag splits the entries: pluginRules expects exactly the apps given false (erp, hr)
		// and exactly erp's plug-ins given true (erpbi, erpkit, erpzero), leaving out erpold.
		tree.app("shop", "1.2.9", true).app("a08", "1.2.08", true).app("a12", "1.2", true).app("a09", "0.9.1", true).app("hr", "1.0.0", false).plugin("hr", "hrold", "1.0.0", false);
		tree.app("erp", "1.0.0", false).plugin("erp", "erpbi", "1.2.9", true).plugin("erp", "erpkit", "1.2", true).plugin("erp", "erpzero", "0.9.1", true).plugin("erp", "erpold", "1.0.0", false);
		SVNClientManager svn = SVNClientManager.newInstance();
		// The paths are resolved through tree.file and scheduled recursively (SVNDepth.INFINITY),
		// so the whole folder under each path is added.
		svn.getWCClient().doAdd(Arrays.stream(new String[] { DravedorTree.LAYERS + "app/shop", DravedorTree.LAYERS + "plg/erp/erpbi", DravedorTree.SOURCES
				+ "app_shop", DravedorTree.SOURCES + "plg_erpbi", "Project/Client/DravedorERP/layers/app/shop", "Project/Client/DravedorERP/layers/plg/erp/erpbi" })
				.map(tree::file).toArray(File[]::new), true, false, true, SVNDepth.INFINITY, false, false, true);
		// Releases the SVNKit client's resources once the additions are scheduled.
		svn.dispose();
	}

	@Test
	void gpkHoldsAppPagesAndDescriptorAndIsUploadedAsTrialAndTagged() throws Throwable {
		// shop starts at 1.2.9, and the next version is 1.2.10, so the last number goes from 9 to
		// 10 without carrying into the middle one.
		assertEquals("1.2.9 > 1.2.10 | 提示: 打包成功 | [shop.app, webpage.zip, Application.xml] [page/index.html] "
				+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><id>shop</id><version>1.2.10</version></application> | 1.2.10 体验版 | "
				+ "[Application.xml, app_shop, lib, model, shop] | 1.2.10 新增报表", run(SCENARIO, "gpk"));
	}

	@Test
	void appPackRefusesBadInputThenAppPackLocksUploadAndWritesApp() throws Throwable {
		// The first part shows how the given versions are normalised, for example 1.2 becoming
		// 1.2.0. It is followed by five refusals, in order: empty app, empty version, two bad
		// versions and empty notes.
		assertEquals("1.2.09 1.2.0 0.9.1 | true true false false true true | 提示: 打包应用不允许为空 提示: 打包版本号不允许为空" + BAD_VERSION + BAD_VERSION
				+ " 提示: 版本说明不允许为空 | [] | false true | 提示: 打包成功 | [a12.app]", run(SCENARIO, "appRules"));
	}

	@Test
	void pluginIsPackedUploadedAsTrialAndTaggedThenTheMarketRefusesItAgain() throws Throwable {
		// Packing 1.2.10 a second time ends in the market's "version 1.2.10 already exists" error.
		assertEquals("1.2.9 > 1.2.10 | 提示: 插件打包完成 | 1.2.10 | 1.2.10 体验版 | [ApplicationPlugin.xml, erpbi, lib, model, plg_erpbi] | 1.2.10 新增报表"
				+ " | 提示: 插件打包错误：插件上传应用商店错误： 版本1.2.10已存在", run(SCENARIO, "plugin"));
	}

	@Test
	void pluginPackOffersSourcePluginsOfPackageAppsAndRefusesBadInput() throws Throwable {
		// The plug-in's version 1.2 becomes 1.2.0, while 0.9.1 is refused with the bad-version
		// message.
		assertEquals("[erp, hr] | [] 提示: 插件名称不允许为空 | [erpbi, erpkit, erpzero] | 1.2 > 1.2.0 提示: 版本说明不允许为空 0.9.1" + BAD_VERSION + " | []",
				run(SCENARIO, "pluginRules"));
	}
}
