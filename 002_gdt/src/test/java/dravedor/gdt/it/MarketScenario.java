package dravedor.gdt.it;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.market.MarketUtil;
import dravedor.gdt.market.PluginMarket;
import dravedor.gdt.market.PluginVersion;
import dravedor.gdt.market.SolutionMarket;
import dravedor.gdt.market.SolutionVersion;
import dravedor.gdt.ui.widgets.ImageButton;
import dravedor.gdt.ui.widgets.StringEditor;

/** The market dialogs against the market server stand-in that GdtTest starts. */
public class MarketScenario {

	private static String refusals;
	private static volatile Throwable failure;

	/** Once: crm 1.0.0 as a .gpk (trial) and its plug-in report as a .plugin, packed as the project packs them, uploaded; then the refusals. */
	public static synchronized String upload() throws Exception {
		if (refusals == null) {
			File dir = Files.createTempDirectory("gpk").toFile(), gpk = new File(dir, "crm.gpk");
			ObjectContainer.getInstance(SolutionSerializer.class).packSolution("crm", "1.0.0", dir);
			// crm.gpk as ApplicationSerializerImpl writes it
			ZipUtil.zipFiles(new File(dir, "webpage.zip"), "page/", new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/apps/crm").listFiles());
			Files.writeString(dir.toPath().resolve("Application.xml"), "<application><id>crm</id><version>1.0.0</version></application>");
			ZipUtil.zipFiles(gpk, "", new File[] { new File(dir, "crm.app"), new File(dir, "webpage.zip"), new File(dir, "Application.xml") });
			ObjectContainer.getInstance(SolutionPluginSerializer.class).packSolutionPlugin("crm", "report", "1.0.0");
			File plugin = new File(FrameworkEnvironment.getDravedorDir(), "BakProject/report.plugin");
			new AppMarketServiceImpl().uploadSolution(gpk, "新增客户\n修复订单", false, true);
			new AppMarketServiceImpl().uploadSolutionPlugin(plugin, "报表插件", false, false);
			refusals = uploadError(gpk) + " | " + uploadError(plugin);
		}
		return refusals;
	}

	private static String uploadError(File file) {
		try {
			new AppMarketServiceImpl().uploadSolution(file, "again", false, false);
			return "accepted";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/** The version rows the market shows for crm and for its plug-in */
	public static String versions() throws Exception {
		upload();
		Shell shell = open("应用版本", () -> new SolutionVersion(editor(), "crm").open());
		String rows = rows(shell) + " / ";
		Ui.display().syncExec(shell::close);
		String id = pluginId();
		Shell plugins = open("插件版本", () -> new PluginVersion(editor(), id).open());
		rows += rows(plugins);
		Ui.display().syncExec(plugins::close);
		return rows;
	}

	/** SolutionMarket: the apps matching crm, then xyz, then crm picked (other tests upload apps too) */
	public static String apps() throws Exception {
		upload();
		StringEditor editor = editor();
		Shell shell = open("应用列表", () -> new SolutionMarket(editor).open());
		String rows = search(shell, "crm") + " / " + search(shell, "xyz") + " / " + search(shell, "crm");
		Ui.pick(shell);
		return rows + " -> " + value(editor);
	}

	/** SolutionVersion: the version picked and the appUserId it carries */
	public static String pickVersion() throws Exception {
		upload();
		StringEditor editor = editor();
		Ui.pick(open("应用版本", () -> new SolutionVersion(editor, "crm").open()));
		return value(editor) + " " + Ui.sync(() -> (String) editor.getData("appUserId")).matches("\\d+");
	}

	/** PluginMarket: crm's plug-ins, those matching xyz and report, the one picked; then its version picked in PluginVersion */
	public static String plugins() throws Exception {
		upload();
		StringEditor editor = editor(), version = editor();
		Shell shell = open("插件列表", () -> new PluginMarket("crm", editor).open());
		String rows = rows(filled(shell)) + " / " + search(shell, "xyz") + " / " + search(shell, "report");
		Ui.pick(shell);
		String id = Ui.sync(() -> (String) editor.getData());
		Ui.pick(open("插件版本", () -> new PluginVersion(version, id).open()));
		return rows + " -> " + value(editor) + " " + id.matches("\\d+") + " -> " + value(version);
	}

	/** With the password, then the account, changed: isAvailable and what the dialogs and an upload do */
	public static String refused(String property, String value) throws Exception {
		upload();
		String old = System.getProperty(property);
		System.setProperty(property, value);
		try {
			Shell apps = open("应用列表", () -> new SolutionMarket(editor()).open());
			search(apps, "");
			String result = MarketUtil.isAvailable() + " | " + failure() + " | ";
			Ui.display().syncExec(apps::close);
			Shell plugins = open("插件列表", () -> new PluginMarket("crm", editor()).open());
			result += failure() + " | ";
			Ui.display().syncExec(plugins::close);
			Shell versions = open("应用版本", () -> new SolutionVersion(editor(), "crm").open());
			result += "versions: " + rows(versions) + " | ";
			Ui.display().syncExec(versions::close);
			return result + uploadError(new File(FrameworkEnvironment.getDravedorDir(), "BakProject/report.plugin"));
		} finally {
			System.setProperty(property, old);
		}
	}

	private static String pluginId() {
		StringEditor editor = editor();
		Ui.pick(open("插件列表", () -> new PluginMarket("crm", editor).open()));
		return Ui.sync(() -> (String) editor.getData());
	}

	static {
		// what a dialog's listener throws, the workbench logs as an unhandled event loop exception
		Platform.addLogListener((status, plugin) -> failure = status.getException() == null ? failure : status.getException());
	}

	/** Opens a dialog on the UI thread as a button would; what it throws is kept for failure(). */
	private static Shell open(String title, Runnable dialog) {
		failure = null;
		Ui.display().asyncExec(() -> {
			try {
				dialog.run();
			} catch (RuntimeException e) {
				failure = e;
			}
		});
		return Ui.shell(title);
	}

	private static String failure() {
		return Ui.waitFor("dialog failure", () -> failure).getMessage();
	}

	private static StringEditor editor() {
		return Ui.sync(() -> new StringEditor(new Shell(Ui.display()), "编号"));
	}

	private static String value(StringEditor editor) {
		return Ui.sync(() -> editor.getValue());
	}

	/** Types the text into the search box and clicks the search button: the rows shown */
	private static String search(Shell shell, String text) {
		Text search = Ui.find(shell, Text.class, null);
		Ui.display().syncExec(() -> search.setText(text));
		Ui.click(Ui.find(shell, ImageButton.class, null));
		return rows(shell);
	}

	/** The table's rows, cells joined by |, today's date shown as "today" */
	private static String rows(Shell shell) {
		Table table = Ui.find(shell, Table.class, null);
		String rows = Ui.sync(() -> Arrays.stream(table.getItems()).map(item -> IntStream.range(0, table.getColumnCount())
				.mapToObj(item::getText).collect(Collectors.joining("|"))).collect(Collectors.joining("; ")));
		return rows.replace(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "today").replaceAll("\\d\\d:\\d\\d:\\d\\d", "hh:mm:ss");
	}

	/** The shell once its table shows rows */
	private static Shell filled(Shell shell) {
		Table table = Ui.find(shell, Table.class, null);
		Ui.waitFor("rows", () -> Ui.sync(() -> table.getItemCount() > 0));
		return shell;
	}
}
