package dravedor.gdt.it;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

import dravedor.gdt.ui.widgets.FieldEditor;

/** Drives the workbench the way a user does. Call from the test thread, never from the UI thread. */
public class Ui {

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	public static IWorkbenchWindow window() {
		return sync(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
	}

	/** Runs on the UI thread and returns the result (exceptions rethrown unchecked). */
	public static <T> T sync(SwtCallable<T, Exception> c) {
		try {
			return display().syncCall(c);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Polls until the supplier gives non-null/true, at most 60 s. */
	public static <T> T waitFor(String what, Supplier<T> s) {
		for (int i = 0; i < 600; i++) {
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			sleep(100);
		}
		throw new IllegalStateException("timed out waiting for " + what);
	}

	/** Waits until the job manager is idle three polls in a row. */
	public static void idle() {
		int quiet = 0;
		for (int i = 0; i < 600 && quiet < 3; i++) {
			sleep(100);
			quiet = Job.getJobManager().isIdle() ? quiet + 1 : 0;
		}
		sync(() -> null);
	}

	/** Our action-set action with this label: created and run on the UI thread as the workbench does. */
	public static void runAction(String label) throws Exception {
		IConfigurationElement action = Arrays
				.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets"))
				.flatMap(set -> Arrays.stream(set.getChildren("action"))).filter(a -> label.equals(a.getAttribute("label")))
				.findFirst().orElseThrow();
		IWorkbenchWindow window = window();
		IWorkbenchWindowActionDelegate delegate = sync(() -> (IWorkbenchWindowActionDelegate) action.createExecutableExtension("class"));
		display().asyncExec(() -> {
			delegate.init(window);
			delegate.run(new Action(label) {});
		});
	}

	/** The visible shell with this title. */
	public static Shell shell(String title) {
		return waitFor("shell " + title, () -> sync(() -> Arrays.stream(display().getShells())
				.filter(s -> s.isVisible() && title.equals(s.getText())).findFirst().orElse(null)));
	}

	/** The first control of this type in the tree whose label (editor label without *, button or label text) is given. */
	public static <T extends Control> T find(Composite parent, Class<T> type, String label) {
		return sync(() -> {
			List<Control> all = new ArrayList<>(Arrays.asList(parent.getChildren()));
			for (int i = 0; i < all.size(); i++) {
				Control c = all.get(i);
				if (type.isInstance(c) && (label == null || label.equals(text(c)))) {
					return type.cast(c);
				}
				if (c instanceof Composite) {
					all.addAll(Arrays.asList(((Composite) c).getChildren()));
				}
			}
			throw new IllegalStateException(type.getSimpleName() + " " + label + " not found");
		});
	}

	private static String text(Control c) {
		if (c instanceof FieldEditor) {
			return ((Label) ((Composite) c).getChildren()[0]).getText().replaceFirst("^\\*", "");
		}
		return c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : null;
	}

	/** Sets an editor's value (String or Boolean) as typing/clicking would. */
	public static void set(FieldEditor editor, Object value) {
		sync(() -> editor.getClass().getMethod("setValue", value instanceof Boolean ? boolean.class : String.class)
				.invoke(editor, value));
	}

	/** An editor's value as text. */
	public static String value(FieldEditor editor) {
		return sync(() -> String.valueOf(editor.getClass().getMethod("getValue").invoke(editor)));
	}

	/** Double-clicks the first row of the shell's table once it shows rows; the dialog closes. */
	public static void pick(Shell shell) {
		Table table = find(shell, Table.class, null);
		waitFor("rows", () -> sync(() -> table.getItemCount() > 0));
		display().syncExec(() -> {
			table.setSelection(0);
			table.notifyListeners(SWT.MouseDoubleClick, new Event());
		});
		waitFor("dialog closed", () -> sync(() -> shell.isDisposed()));
	}

	/** Clicks a button, image button or BooleanEditor (a check box toggles first); listeners run later on the UI thread. */
	public static void click(Control control) {
		Control button = control instanceof FieldEditor ? sync(() -> ((Composite) control).getChildren()[1]) : control;
		display().asyncExec(() -> {
			if (button instanceof Button && (button.getStyle() & SWT.CHECK) != 0) {
				((Button) button).setSelection(!((Button) button).getSelection());
			}
			button.notifyListeners(SWT.Selection, null);
		});
	}

	/** Waits for a message dialog, closes it and returns "title: message". */
	public static String message() {
		return waitFor("message dialog", () -> sync(() -> {
			for (Shell s : display().getShells()) {
				if (s.isVisible() && s.getData() instanceof MessageDialog) {
					StringBuilder text = new StringBuilder(s.getText()).append(":");
					for (Label l : labels(s)) {
						text.append(' ').append(l.getText());
					}
					((MessageDialog) s.getData()).close();
					return text.toString().trim();
				}
			}
			return null;
		}));
	}

	private static List<Label> labels(Composite parent) {
		List<Label> labels = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label && !((Label) c).getText().isEmpty()) {
				labels.add((Label) c);
			} else if (c instanceof Composite) {
				labels.addAll(labels((Composite) c));
			}
		}
		return labels;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
