/*
 * Confirms the dravedor.gdt plug-in is running inside the workbench: started waits for the bundle
 * to be active, collects the action labels of the Dravedor menu, and waits on private state of the
 * activator's code completion manager until its scan has covered Orders.java. editor opens
 * Orders.java and compares the opened editor with the file. inner unwraps menu items, and field
 * reads private fields by reflection.
 */
package dravedor.gdt.it;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import dravedor.gdt.Activator;
import dravedor.gdt.code.CodeCompletetionManager;
import dravedor.gdt.javaeditor.CompilationUnitEditor;

/**
 * WorkbenchWindow is internal Eclipse API, and its menu bar manager is reached through it.
 */
@SuppressWarnings("restriction")
public class PluginScenario {

	/** bundle state | the Dravedor menu's action labels | whether the activator's manager has scanned Orders.java */
	public static String started() throws Exception {
		// The bundle that loaded this test class is the one whose ACTIVE state is awaited.
		Bundle gdt = FrameworkUtil.getBundle(PluginScenario.class);
		Ui.waitFor("dravedor.gdt active", () -> gdt.getState() == Bundle.ACTIVE);
		// The menu is looked up by its id in the window's menu bar; inner unwraps the item if it
		// was contributed as a SubContributionItem.
		MenuManager menu = (MenuManager) inner(Ui.sync(() -> ((WorkbenchWindow) Ui.window()).getMenuBarManager().find("dravedor.gdt.menu")));
		List<String> labels = new ArrayList<>();
		for (IContributionItem item : Ui.sync(() -> menu.getItems())) {
			// Only action items give labels; separators and other contribution items are skipped.
			if (inner(item) instanceof ActionContributionItem) {
				labels.add(((ActionContributionItem) inner(item)).getAction().getText());
			}
		}
		// A null target reads codeCompletetionManager as a static field of Activator.
		CodeCompletetionManager manager = (CodeCompletetionManager) field(Activator.class, null, "codeCompletetionManager");
		// Waits until initFinish is true before hqlReferences is read.
		Ui.waitFor("scan", () -> (Boolean) field(CodeCompletetionManager.class, manager, "initFinish"));
		Map<?, ?> references = (Map<?, ?>) field(CodeCompletetionManager.class, manager, "hqlReferences");
		return "active " + menu.getMenuText() + " " + labels + " scanned Orders.java "
				+ references.containsKey("/LayerProject/app_crm/app_crm/Orders.java");
	}

	/** editor class | its unit | whether its styled text shows the file */
	public static String editor() throws Exception {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path("/LayerProject/app_crm/app_crm/Orders.java"));
		String content = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		return Ui.sync(() -> {
			// Opening an editor must happen on the UI thread, so the whole comparison runs inside
			// the sync call.
			IEditorPart part = IDE.openEditor(Ui.window().getActivePage(), file);
			CompilationUnitEditor editor = (CompilationUnitEditor) part;
			// true true means the editor's unit is the JDT element for the file and its styled
			// text equals the file contents byte for byte as UTF-8.
			return part.getClass().getName() + " " + editor.getCompilationUnit().equals(JavaCore.create(file)) + " "
					+ content.equals(editor.getActiveEditorStyledText().getText());
		});
	}

	static IContributionItem inner(IContributionItem item) {
		return item instanceof SubContributionItem ? ((SubContributionItem) item).getInnerItem() : item;
	}

	static Object field(Class<?> c, Object o, String name) {
		try {
			// getDeclaredField sees only fields declared on c itself, not inherited ones.
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked so that the method can be called inside waitFor
			// lambdas.
			throw new IllegalStateException(e);
		}
	}
}
