/*
 * Test-side scenarios that run inside OSGi and exercise the plug-in's SVN support, each returning
 * a plain String for the JUnit side. tag() tags crm's source folders and reports how many
 * revisions appeared, what landed under the tag and its log message. history() opens the tag
 * history dialog on the UI thread and reads its table back through the Ui helpers.
 * notWorkingCopy() returns the client's error text for a non-working-copy folder. root() resolves
 * the repository from the Project working copy, so tag() and history() both need the Dravedor
 * Project folder to be a checked-out working copy.
 */
package dravedor.gdt.it;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.svn.SVNClient;
import dravedor.gdt.svn.SVNTagHistoryDialog;

public class SvnScenario {

	/** tags app crm's paths as PackSolutionGPKAction lists them: commits made | entries of tags/app/crm/<version> | its log message */
	public static String tag(String version, String message) throws Exception {
		// The solution name also appears literally in the tags/app/crm path read back below, so
		// both must change together.
		String solutionName = "crm";
		File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project");
		// Six sources relative to Project: server lib, model and Application.xml, the server layer
		// project, the client layer and the client layer project sources.
		File[] sourceFiles = new File[] {
				new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/binary/lib", solutionName)),
				new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/model", solutionName)),
				new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/app/%s/%s", solutionName, "Application.xml")),
				new File(projectDir, String.format("/Server/LayerProject/app_%s", solutionName)),
				new File(projectDir, String.format("/Client/DravedorERP/layers/app/%s", solutionName)),
				new File(projectDir, String.format("/Client/LayerProject/src/app_%s", solutionName)) };
		// A repository session on the root lets the head revision be compared before and after
		// tagging.
		SVNRepository repository = SVNRepositoryFactory.create(root());
		// If before is 5 and markTagByWC commits once, after is 6 and the result starts with "1";
		// any other commit in between would be counted too.
		long before = repository.getLatestRevision();
		SVNClient.get().markTagByWC(sourceFiles, String.format("/app/%s/%s", solutionName, version), message);
		long after = repository.getLatestRevision();
		List<SVNDirEntry> entries = new ArrayList<>();
		// Lists the tag folder at the new head; the null skips properties and the entries are
		// collected into the list.
		repository.getDir("tags/app/crm/" + version, after, null, entries);
		// Names are sorted so the result does not depend on the order the server returns them, and
		// the log property of the head revision is the tag's commit message.
		return (after - before) + " | " + entries.stream().map(SVNDirEntry::getName).sorted().toList() + " | "
				+ repository.getRevisionPropertyValue(after, SVNRevisionProperty.LOG);
	}

	/** the rows of the history dialog of tags/app/crm (cells joined by /), read through the UI, then closes it */
	public static String history() throws Exception {
		// The false flag says the path is not already URI-encoded.
		SVNURL url = root().appendPath("/tags/app/crm", false);
		// The dialog is opened asynchronously so the test thread is free to poll for its shell;
		// the checked SVNException is wrapped because the Runnable cannot throw it.
		Ui.display().asyncExec(() -> {
			try {
				new SVNTagHistoryDialog(url).open();
			} catch (SVNException e) {
				throw new IllegalStateException(e);
			}
		});
		// Waits until a visible shell with this title exists, or fails after Ui.waitFor's limit.
		Shell shell = Ui.shell("SVN版本历史");
		// A null label takes the first Table anywhere in the shell.
		Table table = Ui.find(shell, Table.class, null);
		// Cells are read and the shell closed on the UI thread, as SWT widgets require.
		return Ui.sync(() -> {
			List<String> rows = new ArrayList<>();
			for (TableItem item : table.getItems()) {
				rows.add(item.getText(0) + "/" + item.getText(1) + "/" + item.getText(2) + "/" + item.getText(3));
			}
			// Closing here leaves no open history shell for the next scenario to find.
			shell.close();
			return String.join(" | ", rows);
		});
	}

	/** SVNClient's error for a folder that is no working copy */
	public static String notWorkingCopy(String dir) {
		try {
			// On success the root is returned with a "root " prefix, so an assertion expecting the
			// error text fails visibly.
			return "root " + SVNClient.get().getRepositoryRootURL(new File(dir));
		} catch (SVNException e) {
			return e.getMessage();
		}
	}

	/** the repository root, found as the pack dialogs' openSVNHistory finds it */
	static SVNURL root() throws SVNException {
		// layers/app under Project/Server lies inside the working copy, so its root URL is the
		// repository root.
		return SVNClient.get().getRepositoryRootURL(new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers/app"));
	}
}
