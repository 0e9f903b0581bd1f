package dravedor.gdt.it;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.actions.solution.DeploySolutionAction;
import dravedor.gdt.ui.widgets.ImageButton;

/** 安装应用 (DeploySolutionAction) */
public class DeployScenario {

	static final StringWriter log = new StringWriter();

	static {
		Logger.getLogger(DeploySolutionAction.class).addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	static File d(String path) {
		return new File(FrameworkEnvironment.getDravedorDir(), path);
	}

	/** runs SQL in the dev database (as DatabaseFactory opens it) */
	public static Connection sql(String sql) throws Exception {
		Class.forName("org.h2.Driver");
		Connection c = DriverManager.getConnection(System.getProperty("dravedor.devdata.url", "jdbc:h2:" + d("DevData/devdata")));
		if (sql != null) {
			c.createStatement().execute(sql);
			c.close();
		}
		return c;
	}

	/** opens the dialog, chooses the file as the file dialog would: the app name shown */
	public static String file(String path) throws Exception {
		Dialog.open("安装应用");
		Dialog.set("应用文件", path);
		return Dialog.value("应用名称", 1);
	}

	/** opens the dialog, 在线, 浏览 lists the apps matching the search, the first picked, the version 浏览 lists its versions,
	 * the first picked: both lists -> app version | install(app) */
	public static String online(String search, String app) throws Exception {
		Dialog.open("安装应用");
		Dialog.click(null, 1);
		Dialog.click("浏览...", 0);
		Shell apps = Ui.shell("应用列表");
		Text text = Ui.find(apps, Text.class, null);
		Ui.display().syncExec(() -> text.setText(search));
		Ui.click(Ui.find(apps, ImageButton.class, null));
		String rows = Dialog.rows(apps, 0, 1);
		Ui.pick(apps);
		Dialog.click("浏览...", 1);
		Shell versions = Ui.shell("应用版本");
		rows += " / " + Dialog.rows(versions, 0, 1);
		Ui.pick(versions);
		return rows + " -> " + Dialog.value("应用名称", 0) + " " + Dialog.value("应用版本", 0) + " | " + install(app);
	}

	/** clicks 确定: message | the app's tables in the dev database | its jars on LayerProject's build path | its log */
	public static String install(String app) throws Exception {
		String message = Dialog.ok();
		String tables = "";
		try (Connection c = sql(null)) {
			for (ResultSet r = c.getMetaData().getColumns(null, null, app.toUpperCase() + "\\_%", null); r.next();) {
				tables += " " + r.getString("TABLE_NAME") + "." + r.getString("COLUMN_NAME");
			}
		}
		String result = message + " | " + tables + " | " + Arrays.stream(layerProject().getRawClasspath()).filter(e -> mine(e, app))
				.map(e -> e.getPath().lastSegment()).toList() + " | " + log.toString().trim();
		log.getBuffer().setLength(0);
		return result;
	}

	static IJavaProject layerProject() {
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject"));
	}

	static boolean mine(IClasspathEntry entry, String app) {
		return entry.getPath().toString().contains("/app/" + app + "/");
	}

	/** clicks 确定 with the dev database at this JDBC URL: the message */
	public static String installInto(String url) {
		System.setProperty("dravedor.devdata.url", url);
		try {
			return Dialog.ok();
		} finally {
			System.clearProperty("dravedor.devdata.url");
			log.getBuffer().setLength(0);
		}
	}

	/** uninstalls the app: its jars off LayerProject's build path, its folder and package out of the container */
	public static void remove(String app) throws Exception {
		layerProject().setRawClasspath(Arrays.stream(layerProject().getRawClasspath()).filter(e -> !mine(e, app)).toArray(IClasspathEntry[]::new), null);
		String dir = "Project/Server/DravedorERP/WEB-INF/layers/app/" + app;
		FileUtils.deleteQuietly(d(dir));
		FileUtils.deleteQuietly(d(dir + ".app"));
		ResourcesPlugin.getWorkspace().getRoot().getProject("DravedorERP").refreshLocal(2, null);
	}

	/** with sys, obj, iny as the current layer: the message on opening and whether 浏览 is enabled */
	public static String layers() throws Exception {
		File ent = d("Project/Server/LayerProject/layer_ent"), away = d("layer_ent");
		ent.renameTo(away);
		String result = "";
		try {
			for (String layer : new String[] { "sys", "obj", "iny" }) {
				File source = d("Project/Server/LayerProject/layer_" + layer);
				source.mkdir();
				Dialog.open("安装应用");
				Button browse = Dialog.find(Button.class, "浏览...", 0);
				result += Ui.message() + " " + Ui.sync(browse::isEnabled) + " | ";
				Dialog.close();
				source.delete();
			}
		} finally {
			away.renameTo(ent);
		}
		return result;
	}
}
