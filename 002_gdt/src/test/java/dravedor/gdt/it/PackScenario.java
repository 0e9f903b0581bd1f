/*
 * Drives the 应用打包 and 插件打包 dialogs the way a user does, then checks what packing left behind:
 * files in BakProject, the market server's JSON answers, and the SVN tag with its history dialog.
 * open runs the menu action and sets the first field. set, get and items reach fields through
 * their FieldEditor label. ok clicks 确定 and waits for packing to end before the next step. Each
 * public method builds one string of outcomes joined by " | ", and close shuts the shell only
 * after that string is complete.
 */
package dravedor.gdt.it;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.io.SAXReader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.ui.widgets.FieldEditor;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.util.ZipUtils;

/** 应用打包 and 插件打包 driven as a user does; each step's outcome joined by " | ". */
public class PackScenario {

	/** shop as GPK, 体验版 and 版本标记 on: versions | message | the .gpk | market | tag | history */
	public static String gpk() throws Exception {
		Shell shell = open("应用打包", "应用名称", "shop");
		// The versions are read before pack() so they show what the dialog proposed for shop.
		String shown = get(shell, "当前版本") + " > " + get(shell, "打包版本") + " | " + pack(shell);
		// The .gpk is unzipped because webpage.zip and Application.xml sit inside it and are
		// inspected as separate files.
		File dir = Files.createTempDirectory("gpk").toFile();
		ZipUtils.unZipFiles(bak("shop.gpk"), dir);
		shown += " | " + entries(bak("shop.gpk")) + " " + entries(new File(dir, "webpage.zip")) + " "
				+ Files.readString(dir.toPath().resolve("Application.xml"));
		// The market's appInfo answer holds the uploaded versions under content.versionArray.
		JSONArray versions = market("/developer/appInfo?appId=shop").getJSONObject("content").getJSONArray("versionArray");
		// Operands are evaluated left to right, so tagged opens and closes the history dialog
		// before close shuts the packing shell.
		return close(shell, shown + " | " + versions(versions, "version") + " | " + tagged(shell, "app/shop/1.2.10"));
	}

	/** erp's erpbi, 体验版 and 版本标记 on: versions | message | version in the .plugin | market | tag | history | 确定 again */
	public static String plugin() throws Exception {
		Shell shell = open("插件打包", "应用名称", "erp");
		set(shell, "插件名称", "erpbi");
		String shown = get(shell, "当前版本") + " > " + get(shell, "打包版本") + " | " + pack(shell);
		// The version is read from the root element of the ApplicationPlugin.xml entry inside the
		// packed .plugin.
		try (ZipFile zip = new ZipFile(bak("erpbi.plugin")); InputStream in = zip.getInputStream(zip.getEntry("ApplicationPlugin.xml"))) {
			shown += " | " + new SAXReader().read(in).getRootElement().elementText("version");
		}
		// The first hit of the plug-in search for erpbi supplies the AppPluginId that the version
		// history query needs.
		String id = market("/appuser/PluginlistNew?info=erpbi").getJSONArray("content").getJSONObject(0).getString("AppPluginId");
		shown += " | " + versions(market("/plugin/version/history?pluginId=" + id).getJSONArray("content"), "versionId");
		// ok(shell) runs last and records what a second 确定 does after the plug-in is packed.
		return close(shell, shown + " | " + tagged(shell, "plg/erp/erpbi/1.2.10") + " | " + ok(shell));
	}

	/** proposals (a08, a12, a09) | 上传商店/体验版 after each click | refusals | files packed | APP: upload, locked | message | files packed */
	public static String appRules() throws Exception {
		Shell shell = open("应用打包", "应用名称", "a08");
		// Each application switch changes the proposed 打包版本; the three values are recorded in
		// order a08, a12, a09.
		String shown = get(shell, "打包版本");
		set(shell, "应用名称", "a12");
		shown += " " + get(shell, "打包版本");
		set(shell, "应用名称", "a09");
		shown += " " + get(shell, "打包版本") + " |";
		// After each click both check boxes are read, showing how toggling one affects the other.
		for (String click : new String[] { "体验版", "上传商店", "体验版" }) {
			Ui.click(field(shell, click));
			shown += " " + get(shell, "上传商店") + " " + get(shell, "体验版");
		}
		shown += " |" + refuse(shell, "应用名称", "");
		set(shell, "应用名称", "a12");
		// Four invalid versions are tried one after another; packed then lists which a08 or a12
		// files exist in BakProject.
		shown += refuse(shell, "打包版本", "") + refuse(shell, "打包版本", "1.0") + refuse(shell, "打包版本", "01.0.0")
				+ refuse(shell, "打包版本", "1.2.0") + " | " + packed("a08|a12");
		set(shell, "打包方式", "APP");
		// The 上传商店 check box is the Button inside its field editor.
		Button upload = Ui.find(field(shell, "上传商店"), Button.class, null);
		// Prints the selection followed by true when the box is disabled, e.g. "false true".
		shown += " | " + Ui.sync(() -> upload.getSelection() + " " + !upload.isEnabled());
		set(shell, "版本说明", "重排菜单");
		return close(shell, shown + " | " + ok(shell) + " | " + packed("a08|a12"));
	}

	/** apps offered (of erp, hr, shop) | hr: plug-ins offered, 确定 | erp: plug-ins offered | erpkit: versions, refusal, erpzero's proposal, refusal | files packed */
	public static String pluginRules() throws Exception {
		Shell shell = open("插件打包", "应用名称", "hr");
		// items keeps only names matching the whole regex, so "erp|hr|shop" hides any other
		// application and ".*" keeps all.
		String shown = items(shell, "应用名称", "erp|hr|shop") + " | " + items(shell, "插件名称", ".*") + " " + ok(shell);
		set(shell, "应用名称", "erp");
		shown += " | " + items(shell, "插件名称", ".*");
		set(shell, "插件名称", "erpkit");
		shown += " | " + get(shell, "当前版本") + " > " + get(shell, "打包版本") + " " + ok(shell);
		set(shell, "插件名称", "erpzero");
		shown += " " + get(shell, "打包版本");
		// The refusal of "1.2" is appended directly after erpzero's proposal, since refuse returns
		// its message with a leading space.
		return close(shell, shown + refuse(shell, "打包版本", "1.2") + " | " + packed("erpkit"));
	}

	static Shell open(String title, String label, String value) throws Exception {
		Ui.runAction(title);
		Shell shell = Ui.shell(title);
		set(shell, label, value);
		return shell;
	}

	static String close(Shell shell, String shown) {
		// The shell is closed on the UI thread, and the already built text is returned so that
		// callers can close and return in one expression.
		Ui.display().syncExec(shell::close);
		return shown;
	}

	static FieldEditor field(Composite shell, String label) {
		return Ui.find(shell, FieldEditor.class, label);
	}

	static void set(Shell shell, String label, String value) {
		Ui.set(field(shell, label), value);
	}

	static String get(Shell shell, String label) {
		return Ui.value(field(shell, label));
	}

	static String items(Shell shell, String label, String names) {
		Combo combo = Ui.find(field(shell, label), Combo.class, null);
		// The matching items are sorted and printed as a list, e.g. "[erp, hr, shop]".
		return Ui.sync(() -> Arrays.toString(Arrays.stream(combo.getItems()).filter(i -> i.matches(names)).sorted().toArray()));
	}

	/** Sets the field, clicks 确定: the message */
	static String refuse(Shell shell, String label, String value) {
		set(shell, label, value);
		return " " + ok(shell);
	}

	/** Clicks 确定, closes the message and waits for the packing to end (the progress strip hidden) */
	static String ok(Shell shell) {
		Ui.click(Ui.find(shell, Button.class, "确定"));
		// The message is taken before the wait, so the wait on the progress bar starts only after
		// it.
		String message = Ui.message();
		ProgressBar bar = Ui.find(shell, ProgressBar.class, null);
		Ui.waitFor("packing done", () -> Ui.sync(() -> !bar.isVisible()));
		return message;
	}

	/** Describes the version, 体验版 and 版本标记 on, and packs */
	static String pack(Shell shell) {
		set(shell, "版本说明", "新增报表");
		// Each click toggles its check box, so these two turn on only when they start unchecked.
		Ui.click(field(shell, "体验版"));
		Ui.click(field(shell, "版本标记"));
		return ok(shell);
	}

	static File bak(String name) {
		return new File(FrameworkEnvironment.getDravedorDir(), "BakProject/" + name);
	}

	/** BakProject's files of these names */
	static String packed(String names) {
		// File.list() returns null when BakProject is missing; the empty array then yields "[]".
		String[] files = Objects.requireNonNullElse(bak("").list(), new String[0]);
		// The names become an anchored alternation before a dot: "a08|a12" matches a08.gpk and
		// a12.plugin but not a080.gpk.
		return Arrays.toString(Arrays.stream(files).filter(f -> f.matches("(" + names + ")\\..*")).sorted().toArray());
	}

	static String entries(File zip) throws Exception {
		try (ZipFile file = new ZipFile(zip)) {
			// Entry names are listed in the zip's own order, not sorted.
			return file.stream().map(ZipEntry::getName).collect(Collectors.toList()).toString();
		}
	}

	/** A JSON answer of the market, signed in as the settings say */
	static JSONObject market(String path) throws Exception {
		URLConnection connection = new URL(MarketUtil.baseUrl + path).openConnection();
		// The market's session cookie is sent so the answer matches what a signed-in client sees.
		connection.setRequestProperty("Cookie", MarketUtil.getCookie());
		try (InputStream in = connection.getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static String versions(JSONArray versions, String key) {
		// A version flagged isTrial gets " 体验版" appended; a missing flag reads as false, e.g.
		// {"version":"1.0.0","isTrial":true} gives "1.0.0 体验版".
		return versions.stream().map(v -> ((JSONObject) v).getString(key) + (((JSONObject) v).getBooleanValue("isTrial") ? " 体验版" : ""))
				.collect(Collectors.joining(", "));
	}

	/** What the tag holds | the tags the history button lists, with their notes */
	@SuppressWarnings("unchecked")
	static String tagged(Shell shell, String tag) throws Exception {
		SVNClientManager svn = SVNClientManager.newInstance();
		// The repository is opened at the root URL of the Project working copy plus tags/<tag>,
		// and revision -1 lists that directory at HEAD.
		Collection<SVNDirEntry> entries = svn.createRepository(SVNClient.get().getRepositoryRootURL(
				new File(FrameworkEnvironment.getDravedorDir(), "Project")).appendPath("tags/" + tag, false), true).getDir("", -1, null, (Collection<?>) null);
		// The client manager is disposed once the entries have been read, before the UI is
		// touched.
		svn.dispose();
		String shown = entries.stream().map(SVNDirEntry::getName).sorted().collect(Collectors.toList()) + " | ";
		// The image button opens the SVN history dialog; its columns 0 and 3 give each tag and its
		// note.
		Ui.click(Ui.find(shell, ImageButton.class, null));
		Shell history = Ui.shell("SVN版本历史");
		Table table = Ui.find(history, Table.class, null);
		shown += Ui.sync(() -> Arrays.stream(table.getItems()).map(i -> i.getText(0) + " " + i.getText(3)).collect(Collectors.joining(", ")));
		return close(history, shown);
	}
}
