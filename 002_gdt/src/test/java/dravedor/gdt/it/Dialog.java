package dravedor.gdt.it;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

import dravedor.gdt.ui.widgets.FieldEditor;
import dravedor.gdt.ui.widgets.ImageButton;

/** The dialog of a menu action, driven step by step from the host. */
public class Dialog {

	static Shell shell;

	/** runs the menu action; its dialog (title = label) is the current one */
	public static void open(String action) throws Exception {
		Ui.runAction(action);
		shell = Ui.shell(action);
	}

	/** the index-th child of the type whose editor label or button text is given (null: any) */
	static <T extends Control> T find(Class<? extends T> type, String label, int index) {
		return Ui.sync(() -> Arrays.stream(shell.getChildren()).filter(c -> type.isInstance(c) && (label == null
				|| label.equals(c instanceof Button ? ((Button) c).getText() : ((Label) ((FieldEditor) c).getChildren()[0]).getText().replace("*", ""))))
				.map(type::cast).skip(index).findFirst().orElseThrow());
	}

	/** sets the editor (String or Boolean); a message its listeners show stays open */
	public static void set(String label, Object value) {
		FieldEditor editor = find(FieldEditor.class, label, 0);
		Ui.display().asyncExec(() -> Ui.set(editor, value));
		Ui.sync(() -> null);
	}

	public static String value(String label, int index) {
		FieldEditor editor = find(FieldEditor.class, label, index);
		return Ui.value(editor);
	}

	/** clicks the index-th button with this text (null: image button) */
	public static void click(String label, int index) {
		Ui.click(find(label == null ? ImageButton.class : Button.class, label, index));
	}

	/** clicks 确定: the message */
	public static String ok() {
		click("确定", 0);
		return Ui.message();
	}

	/** the rows of the shell's table: these columns joined by |, + before a checked row */
	static String rows(Shell shell, int... columns) {
		Table table = Ui.find(shell, Table.class, null);
		return Ui.sync(() -> Arrays.stream(table.getItems()).map(i -> (i.getChecked() ? "+" : "")
				+ Arrays.stream(columns).mapToObj(i::getText).collect(Collectors.joining("|"))).collect(Collectors.joining(", ")));
	}

	public static void close() {
		Ui.display().syncExec(() -> {
			if (shell != null && !shell.isDisposed()) {
				shell.close();
			}
		});
	}
}
