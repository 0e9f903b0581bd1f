/*
 * Checks where HQL markers land in Java sources under the app_crm package of LayerProject in three
 * situations: a working copy reconciled against successive texts, a clean build of the project,
 * and the deletion and restoring of a table definition file. write and file place files under SRC.
 * inJob runs a workspace change as a scheduled job and waits for it. marked turns a file's markers
 * into the source text they cover, so each scenario returns one entry per step joined by " | ".
 */
package dravedor.gdt.it;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;

import dravedor.gdt.util.Dravedor;

public class HqlScenario {

	/**
	 * Workspace path of the source folder; file and write resolve every name against it, so
	 * "Orders.java" becomes /LayerProject/app_crm/app_crm/Orders.java.
	 */
	static final String SRC = "/LayerProject/app_crm/app_crm/";

	/** Reconciles a working copy whose HQL is each given expression in turn; per step, the text under the HQL markers. */
	public static String reconcile(String... expressions) throws Exception {
		// The file starts empty and stays empty on disk, because each reconciled text lives only
		// in the working copy buffer; IFile.create fails if Check.java already exists.
		IFile file = write("Check.java", "");
		ICompilationUnit unit = JavaCore.createCompilationUnitFrom(file);
		unit.becomeWorkingCopy(null);
		List<String> steps = new ArrayList<>();
		try {
			for (String expression : expressions) {
				// Each expression becomes the only statement of find(), next to the @HQL-annotated
				// field q.
				unit.getBuffer().setContents("package app_crm;\npublic class Check {\n\t@HQL\n\tString q = \"\";\n\tvoid find() {\n\t\t"
						+ expression + ";\n\t}\n}\n");
				// NO_AST skips building an AST, and true forces problem detection, so every step
				// runs the checks that place markers on the file.
				unit.reconcile(ICompilationUnit.NO_AST, true, null, null);
				// The working copy's source is passed because marker offsets refer to the
				// reconciled buffer, not to the empty file on disk.
				steps.add(marked(file, unit.getSource()));
			}
		} finally {
			// Discarding in finally releases the working copy even when a step throws.
			unit.discardWorkingCopy();
		}
		return String.join(" | ", steps);
	}

	/** Writes Bad.java, cleans LayerProject in a job as Project > Clean does; the text under the markers of Bad and Orders. */
	public static String clean() throws Exception {
		// Written to disk with an HQL string naming crm_nothing, so marked can later read the
		// covered text from the file itself.
		IFile bad = write("Bad.java", "package app_crm;\npublic class Bad {\n\t@HQL\n\tString q = \"from crm_nothing n\";\n}\n");
		Ui.idle();
		inJob("清理 LayerProject", m -> bad.getProject().build(IncrementalProjectBuilder.CLEAN_BUILD, m));
		return marked(bad, null) + " | " + marked(file("Orders.java"), null);
	}

	/** Deletes the definition of table crm_order in a job, then puts it back; the text under Orders' markers after each. */
	public static String tableChange() throws Exception {
		IFile table = ResourcesPlugin.getWorkspace().getRoot().getFile(
				new Path("/DravedorERP/WEB-INF/layers/app/crm/model/got/datadictionary/tables/crm.order.xml"));
		// The bytes are read before the delete so that the same definition can be created again
		// afterwards.
		byte[] definition = table.getContents().readAllBytes();
		Ui.idle();
		inJob("删除表定义", m -> table.delete(true, m));
		String deleted = marked(file("Orders.java"), null);
		inJob("恢复表定义", m -> table.create(new ByteArrayInputStream(definition), true, m));
		return deleted + " | " + marked(file("Orders.java"), null);
	}

	static void inJob(String name, ICoreRunnable work) throws InterruptedException {
		WorkspaceJob job = new WorkspaceJob(name) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				work.run(monitor);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
		// join blocks until the job has run, so the markers read right after it reflect the
		// workspace change.
		job.join();
		Ui.idle();
	}

	static IFile file(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(SRC + name));
	}

	static IFile write(String name, String text) throws CoreException {
		IFile file = file(name);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** The source text under each HQL marker of the file, in order; "none" when unmarked. */
	static String marked(IFile file, String source) throws Exception {
		// Offsets come from CHAR_START and CHAR_END with 0 as the default, so a marker lacking
		// them yields an empty string.
		String text = source != null ? source : new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// Only markers of exactly Dravedor.HQL_MARKER_ID on this one file are read; they are
		// ordered by the first index of their covered text, so two markers over identical text
		// keep the order in which they were found.
		String marked = Arrays.stream(file.findMarkers(Dravedor.HQL_MARKER_ID, false, IResource.DEPTH_ZERO))
				.map(m -> text.substring(m.getAttribute(IMarker.CHAR_START, 0), m.getAttribute(IMarker.CHAR_END, 0)))
				.sorted(Comparator.comparingInt(text::indexOf)).collect(Collectors.joining(", "));
		return marked.isEmpty() ? "none" : marked;
	}
}
