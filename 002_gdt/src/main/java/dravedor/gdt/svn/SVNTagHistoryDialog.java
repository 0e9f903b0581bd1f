/*
 * Shows an application-modal window that lists the entries of one SVN directory, such as a tags
 * folder. open first reads and sorts all entries from the repository, then builds the table and
 * runs a local event loop. As a result, open returns only after the window is closed.
 */
package dravedor.gdt.svn;

import dravedor.gdt.util.SWTUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * SVN版本标记历史：列出url下的tag
 * 
 */
public class SVNTagHistoryDialog {
	private SVNURL url;
	private Shell shell;

	public SVNTagHistoryDialog(SVNURL url) {
		this.url = url;
	}

	/**
	 * tag在窗口打开前读取，读取失败时异常抛给调用者
	 */
	public void open() throws SVNException {
		// getDir fills this list at HEAD (revision -1) with each direct child of the url.
		List<SVNDirEntry> entries = new ArrayList<>();
		SVNClientManager clientManager = SVNClientManager.newInstance();
		try {
			SVNRepository repository = clientManager.createRepository(this.url, true);
			// 带上每个tag所在版本的提交说明
			repository.getDir("", -1, true, entries);
		} finally {
			clientManager.dispose();
		}
		// 最新的tag在前
		entries.sort(Comparator.comparingLong(SVNDirEntry::getRevision).reversed());

		// Display.getCurrent is non-null only on the UI thread, so open must be called there.
		Display display = Display.getCurrent();
		// The shell is parented on the active shell and is application-modal, so it blocks input
		// to the rest of the application while it is open.
		this.shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
		this.shell.setText("SVN版本历史");
		this.shell.setLayout(new FormLayout());
		// The window size scales with DPI; for example, 680 becomes 1020 at 144 DPI.
		this.shell.setSize(SWTUtils.zoom(680), SWTUtils.zoom(475));
		Table table = new Table(this.shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		FormData formData = new FormData();
		// The table fills the shell with a 5-pixel margin on each side.
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(0, 5);
		formData.bottom = new FormAttachment(100, -5);
		table.setLayoutData(formData);

		TableColumn versionColumn = new TableColumn(table, SWT.NONE);
		versionColumn.setText("版本号");
		versionColumn.setWidth(100);
		TableColumn authorColumn = new TableColumn(table, SWT.NONE);
		authorColumn.setText("提交人");
		authorColumn.setWidth(80);
		TableColumn dateColumn = new TableColumn(table, SWT.NONE);
		dateColumn.setText("标记日期");
		dateColumn.setWidth(150);
		TableColumn messageColumn = new TableColumn(table, SWT.NONE);
		messageColumn.setText("版本说明");
		messageColumn.setWidth(450);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (SVNDirEntry entry : entries) {
			TableItem item = new TableItem(table, SWT.NONE);
			// A missing author or commit message shows as an empty cell instead of failing.
			item.setText(new String[] { entry.getName(), StringUtils.defaultString(entry.getAuthor()), sdf.format(entry.getDate()),
					StringUtils.defaultString(entry.getCommitMessage()) });
		}

		// 窗口在屏幕中央显示
		SWTUtils.showInScreenCenter(this.shell);
		this.shell.layout();
		while (!this.shell.isDisposed()) {
			// Sleeps while no event is pending, so the wait does not spin.
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
