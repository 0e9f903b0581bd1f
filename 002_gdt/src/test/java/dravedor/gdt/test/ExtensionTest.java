/*
 * Tests of the extension packing dialog, driven through ExtensionScenario and Dialog inside OSGi.
 * Each test builds its extensions with tree.extension, waits for idle jobs, then checks the dialog
 * state, the messages and the written package. pack() reads the package in BakProject back as its
 * file names and the version in its Extension.xml. After each test, every extension under
 * layers/ext is deleted together with its sources, its client folder and its package, so tests do
 * not see each other's extensions.
 */
package dravedor.gdt.test;

import static dravedor.designer.DravedorTree.LAYERS;
import static dravedor.designer.DravedorTree.SOURCES;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/** 扩展打包 (issue 9); the tests' extensions are removed after each */
class ExtensionTest extends GdtTest {

	/**
	 * CLIENT is the client ext folder, also committed in the tagging test.
	 */
	static final String S = "dravedor.gdt.it.ExtensionScenario", D = "dravedor.gdt.it.Dialog", CLIENT = "Project/Client/DravedorERP/layers/ext";

	@BeforeEach
	void start() throws Throwable {
		run("dravedor.gdt.it.Ui", "idle");
	}

	@AfterEach
	void remove() throws Throwable {
		run(D, "close");
		// Four paths are removed for each extension found; deleteQuietly ignores any that do not
		// exist.
		for (String name : tree.file(LAYERS + "ext").list()) {
			for (String path : new String[] { LAYERS + "ext/" + name, SOURCES + "ext_" + name, CLIENT + "/" + name, "BakProject/" + name + ".ext" }) {
				FileUtils.deleteQuietly(tree.file(path));
			}
		}
	}

	/** the package's files, the version of its Extension.xml */
	String pack(String name) throws Exception {
		try (ZipFile zip = new ZipFile(tree.file("BakProject/" + name + ".ext"))) {
			// The TreeSet sorts the names and leaves out directory entries; the regex removes
			// everything up to <version> and from </version> on, so "<version>1.0.1</version>"
			// gives 1.0.1.
			return new TreeSet<>(Collections.list(zip.entries()).stream().map(e -> e.getName()).filter(n -> !n.endsWith("/")).toList())
					+ " " + new String(zip.getInputStream(zip.getEntry("Extension.xml")).readAllBytes()).replaceAll("(?s).*<version>|</version>.*", "");
		}
	}

	@Test
	void singlePackWritesThePackage() throws Throwable {
		tree.extension("kpi", "1.0.0", true).extension("kpi_pkg", "1.0.0", false);
		// Extensions made with false, such as kpi_pkg here and b3 below, do not appear in the
		// list; 1.0.0 is proposed as 1.0.1.
		assertEquals("kpi 1.0.0 1.0.1 | kpi|1.0.0|1.0.1", run(S, "open", "单个打包"));
		assertEquals("提示: 扩展打包完成 true []", run(S, "okWithAutomaticBuild"));
		assertEquals("[Extension.xml, binary/kpi-source.ext.jar, binary/kpi.ext.jar, binary/lib/ext_kpi-lib.jar, frontend/index.html, model/kpi.got] 1.0.1",
				pack("kpi"));
	}

	@Test
	void batchPacksEveryCheckedExtension() throws Throwable {
		tree.extension("b1", "1.0.0", true).extension("b2", "1.2.0", true).extension("b3", "1.0.0", false);
		assertEquals("b1 1.0.0 1.0.1 | b1|1.0.0|1.0.1, b2|1.2.0|1.2.1", run(S, "open", "批量打包"));
		// selectAll marks each row with +, and the dialog then packs both b1 and b2.
		assertEquals("b1 1.0.0 1.0.1 | +b1|1.0.0|1.0.1, +b2|1.2.0|1.2.1", run(S, "selectAll"));
		assertEquals("提示: 扩展打包完成", run(D, "ok"));
		// each with the version field's version, the proposal of the extension named
		assertEquals("1.0.1 1.0.1 false", pack("b1").replaceAll(".*] ", "") + " " + pack("b2").replaceAll(".*] ", "") + " "
				+ tree.file("BakProject/b3.ext").exists());
	}

	@Test
	void versionMarkTagsTheExtensionAndHistoryListsTheTag() throws Throwable {
		tree.extension("tagx", "1.0.0", true);
		// The ext layer, the tagx sources and the client ext folder are added and committed, so
		// the tag has versioned content to copy.
		File[] paths = { tree.file(LAYERS + "ext"), tree.file(SOURCES + "ext_tagx"), tree.file(CLIENT) };
		SVNClientManager svn = SVNClientManager.newInstance();
		svn.getWCClient().doAdd(paths, false, false, true, SVNDepth.INFINITY, false, false, true);
		svn.getCommitClient().doCommit(paths, false, "tagx", null, null, false, false, SVNDepth.INFINITY);
		run(S, "open", "单个打包");
		// the dialog disables this check box (setEditable(false)): no user can check it, its program can
		run(D, "set", "版本标记", true);
		run(D, "set", "版本说明", "首次标记");
		assertEquals("提示: 扩展打包完成", run(D, "ok"));
		run(S, "open", "单个打包");
		// The history shows the tagged version with the note entered above.
		assertEquals("1.0.1|首次标记", run(S, "history"));
	}

	@Test
	void rulesOfTheDialog() throws Throwable {
		// Leading zeros keep their width when the version is raised: 1.0.09 gives 1.0.10 and
		// 1.0.007 gives 1.0.008.
		tree.extension("r1", "1.0.09", true).extension("r2", "1.0.007", true);
		assertEquals("r1 1.0.09 1.0.10 | r1|1.0.09|1.0.10, r2|1.0.007|1.0.008", run(S, "open", "单个打包"));
		// An empty version, a two-part version and a batch with nothing checked are each refused
		// with their own message.
		run(D, "set", "打包版本", "");
		assertEquals("提示: 打包版本不允许为空", run(D, "ok"));
		run(D, "set", "打包版本", "1.0");
		assertEquals("提示: 应用版本不符合版本规范x.y.z (示例：1.0.0)", run(D, "ok"));
		run(D, "set", "打包类型", "批量打包");
		assertEquals("提示: 打包的扩展不允许为空", run(D, "ok"));
		run(D, "set", "打包类型", "单个打包");
		run(D, "set", "扩展名称", "r2");
		// Only the part before the first " |" is compared, i.e. the selected extension with its
		// current and proposed version.
		assertEquals("r2 1.0.007 1.0.008", run(S, "state").replaceAll(" \\|.*", ""));
	}
}
