/*
 * Gives workbench menu actions and SWT selection listeners empty default callbacks, so a subclass
 * overrides only the callbacks it uses. It also provides a shared logger and a helper that centers
 * a shell on screen.
 */
package dravedor.gdt.actions;

import dravedor.gdt.util.SWTUtils;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * 菜单动作的适配器, 各方法默认为空
 */
public abstract class WorkbenchWindowActionDelegateAdapter implements IWorkbenchWindowActionDelegate, SelectionListener {

	/**
	 * The field is static, so every subclass shares one logger named after this adapter.
	 */
	protected static Logger log = Logger.getLogger(WorkbenchWindowActionDelegateAdapter.class);

	@Override
	public void init(IWorkbenchWindow window) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * 将窗口显示在主屏幕的中间位置上并打开
	 */
	protected void showInScreenCenter(Shell shell) {
		SWTUtils.showInScreenCenter(shell);
	}
}
