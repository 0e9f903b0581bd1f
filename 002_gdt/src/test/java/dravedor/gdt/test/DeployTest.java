/*
 * Tests of the app install dialog, driven through DeployScenario and Dialog inside OSGi. packed()
 * makes an app in the designer tree, packs it to a .app file and deletes it from the tree, so an
 * install has to recreate it. The tests cover one offline install and its refused repeat, a dev
 * database that cannot be reached, an online install from the market server and the dialog's input
 * checks. After each test the dialog is closed and the app named in the app field is removed.
 */
package dravedor.gdt.test;

import static dravedor.designer.DravedorTree.LAYERS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dravedor.designer.DravedorTree;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.gdt.core.AppMarketServiceImpl;

/** 安装应用 (issue 10); the app installed is uninstalled after each test */
class DeployTest extends GdtTest {

	/**
	 * The scenario class names handed to run.
	 */
	static final String S = "dravedor.gdt.it.DeployScenario", D = "dravedor.gdt.it.Dialog";

	/**
	 * The last packed app's name, used by remove(); it stays "none" in tests that pack nothing.
	 */
	String app = "none";

	/** the app (tables order and item) packed by the designer into a new folder, then taken out of the tree */
	File packed(String name) throws Throwable {
		// Lets workbench jobs settle before the tree is changed underneath it.
		run("dravedor.gdt.it.Ui", "idle");
		// Setting app here records the name for remove() even if a later step fails; the item
		// table gets a single INT id column.
		tree.app(app = name, "1.0.0", true).write(LAYERS + "app/" + app + "/model/got/datadictionary/tables/" + app + ".item.xml",
				"<table id=\"" + app + ".item\"><column name=\"id\" type=\"INT\"/></table>");
		File dir = Files.createTempDirectory("app").toFile();
		// packSolution writes the package into the new folder, and the returned file is <app>.app
		// inside it.
		ObjectContainer.getInstance(SolutionSerializer.class).packSolution(app, "1.0.0", dir);
		// Deletes the app from the server layers, the layer sources, the client layers and the
		// client apps folders.
		for (String path : new String[] { LAYERS + "app/", DravedorTree.SOURCES + "app_", "Project/Client/DravedorERP/layers/app/", "Project/Client/DravedorERP/apps/" }) {
			FileUtils.deleteDirectory(tree.file(path + app));
		}
		return new File(dir, app + ".app");
	}

	@AfterEach
	void remove() throws Throwable {
		// Closing the dialog first keeps a failed test from leaving it open for the next one.
		run(D, "close");
		run(S, "remove", app);
	}

	@Test
	void offlineInstallsAPackedAppOnce() throws Throwable {
		File file = packed("store");
		// With store_item already in the database, the install cannot create it: the expected
		// result carries the WARN line and CODE instead of ID.
		run(S, "sql", "CREATE TABLE store_item (code INT)");
		assertEquals("store", run(S, "file", file.getPath()));
		assertEquals("提示: 应用部署完成 |  STORE_ITEM.CODE STORE_ORDER.ID STORE_ORDER.AMOUNT | [store.app.jar, app_store-lib.jar]"
				+ " | WARN - 应用表store.item在数据库已存在，无法创建", run(S, "install", "store"));
		// The installed .app file itself ends up in layers/app.
		assertEquals(true, tree.file(LAYERS + "app/store.app").isFile());
		// Choosing the same file again should make the dialog refuse a second install of an
		// installed app.
		run(S, "file", file.getPath());
		assertEquals("提示: 应用已部署，不允许重复安装", run(D, "ok"));
	}

	@Test
	void aFailingDevDatabaseIsReported() throws Throwable {
		run(S, "file", packed("nodb").getPath());
		// jdbc:none has no JDBC driver, so the database step fails while the deployment itself
		// still reports completion.
		assertEquals("提示: 应用部署完成，数据库拟合错误：No suitable driver found for jdbc:none:devdata", run(S, "installInto", "jdbc:none:devdata"));
	}

	@Test
	void onlineInstallsAnAppOfTheMarket() throws Throwable {
		File file = packed("mall"), dir = file.getParentFile(), gpk = new File(dir, "mall.gpk");
		// a .gpk as ApplicationSerializerImpl writes it
		ZipUtil.zipFiles(new File(dir, "webpage.zip"), "page/", new File[] { Files.writeString(dir.toPath().resolve("index.html"), "mall").toFile() });
		// The .gpk holds the packed .app, webpage.zip and an Application.xml naming id mall and
		// version 1.0.0.
		ZipUtil.zipFiles(gpk, "", new File[] { file, new File(dir, "webpage.zip"), Files.writeString(dir.toPath().resolve("Application.xml"),
				"<application><id>mall</id><version>1.0.0</version></application>").toFile() });
		// Uploads the package to the market server under the given name, with both flags false.
		new AppMarketServiceImpl().uploadSolution(gpk, "商城", false, false);
		assertEquals("mall|mall应用 / 1.0.0|已上架 -> mall 1.0.0 | 提示: 应用部署完成 |  MALL_ITEM.ID MALL_ORDER.ID MALL_ORDER.AMOUNT | "
				+ "[mall.app.jar, app_mall-lib.jar] | ", run(S, "online", "mall", "mall"));
	}

	@Test
	void checksOfTheDialog() throws Throwable {
		run(D, "open", "安装应用");
		assertEquals("提示: 未选择应用文件", run(D, "ok"));
		run(D, "set", "应用文件", Files.writeString(Files.createTempFile("note", ".app"), "no zip").toString());
		assertEquals("提示: 应用文件格式错误", run("dravedor.gdt.it.Ui", "message"));
		run(D, "click", null, 1); // 在线, the account set
		assertEquals("提示: 未选择应用", run(D, "ok"));
		run(D, "set", "应用名称", "none"); // as the market list sets it
		assertEquals("提示: 未选择应用版本", run(D, "ok"));
		// Index 0 switches back from the online choice selected above.
		run(D, "click", null, 0);
		String user = System.getProperty("dravedor.market.user");
		// An empty market user should make the online choice fail the account check; the finally
		// block restores it so later tests keep a working account.
		System.setProperty("dravedor.market.user", "");
		try {
			run(D, "click", null, 1);
			assertEquals("提示: 应用市场账号信息未设置或设置错误，无法进行在线安装", run("dravedor.gdt.it.Ui", "message"));
		} finally {
			System.setProperty("dravedor.market.user", user);
		}
		run(D, "close");
		// The layers scenario reports the install refusal for each of the sys, obj and iny layers,
		// each followed by false.
		assertEquals("提示: 当前层为【sys】, 无法创建应用 false | 提示: 当前层为【obj】, 无法创建应用 false | 提示: 当前层为【iny】, 无法创建应用 false | ",
				run(S, "layers"));
	}
}
