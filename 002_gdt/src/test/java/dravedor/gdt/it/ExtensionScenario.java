package dravedor.gdt.it;

import dravedor.gdt.ui.widgets.FieldEditor;
import dravedor.gdt.util.EclipsePluginUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/** 扩展打包 (PackExtensionAction) */
public class ExtensionScenario {

	/** opens the dialog in this pack type: its state */
	public static String open(String packType) throws Exception {
		Dialog.open("扩展打包");
		// run() ends by filling the name list; the list's Modify events, some of them deferred, set the version fields
		Combo names = Ui.find(Dialog.find(FieldEditor.class, "扩展名称", 0), Combo.class, null);
		Ui.waitFor("extension names", () -> Ui.sync(() -> names.getItemCount() > 0));
		Dialog.set("打包类型", packType);
		Ui.sync(() -> {
			while (Ui.display().readAndDispatch()) {
			}
			return null;
		});
		return state();
	}

	/** name current packVersion | the table rows: name|current|proposal */
	public static String state() {
		return Dialog.value("扩展名称", 0) + " " + Dialog.value("当前版本", 0) + " " + Dialog.value("打包版本", 0) + " | "
				+ Dialog.rows(Dialog.shell, 1, 2, 3);
	}

	/** 确定 with automatic build on: the message, whether automatic build is on again once the pack is done, the UI errors logged */
	public static String okWithAutomaticBuild() {
		EclipsePluginUtils.enableAutomaticallyBuild();
		List<String> errors = new CopyOnWriteArrayList<>();
		ILogListener listener = (status, plugin) -> {
			if (status.matches(IStatus.ERROR)) {
				errors.add(status.getMessage());
			}
		};
		Platform.addLogListener(listener);
		try {
			String done = Dialog.ok() + " " + Ui.waitFor("automatic build", EclipsePluginUtils::isAutomaticallyBuild);
			Ui.sync(() -> null); // an error of the pack's last UI step is logged by then
			return done + " " + errors;
		} finally {
			Platform.removeLogListener(listener);
		}
	}

	/** clicks the select-all column header: the state */
	public static String selectAll() {
		Table table = Ui.find(Dialog.shell, Table.class, null);
		Ui.display().syncExec(() -> table.getColumn(0).notifyListeners(SWT.Selection, null));
		return state();
	}

	/** clicks the SVN history button: the tags listed (version|comment) */
	public static String history() {
		Dialog.click(null, 0);
		Shell history = Ui.shell("SVN版本历史");
		String rows = Dialog.rows(history, 0, 3);
		Ui.display().syncExec(history::close);
		return rows;
	}
}
