/*
 * Checks HQL written in Java source and records failures as Dravedor.HQL_MARKER_ID markers. During
 * reconcile, with automatic build on, an AST visitor gathers candidate declarations and
 * assignments, ASTHelper narrows each one to an HQL node, and an exception from
 * HQLStatement.syntaxCheck adds a marker. When a clean starts for the LayerProject project, every
 * compilation unit is collected instead and rechecked in a background job. Both paths delete old
 * markers before checking.
 */
package dravedor.gdt.compiler;

import dravedor.gdt.actions.HqlCheckAction;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Hql 编译时语法检测监听器
 */
public class HQLCompilationParticipant extends CompilationParticipant {

	private static Logger log = Logger.getLogger(HQLCompilationParticipant.class);

	/**
	 * Returns true for every project, so JDT calls this participant for all of them.
	 */
	@Override
	public boolean isActive(IJavaProject project) {
		// 激活监听器
		return true;
	}

	@SuppressWarnings("restriction")
	@Override
	public void cleanStarting(IJavaProject project) {
		super.cleanStarting(project);
		// Nothing starts when no job is running, or when the running job has exactly the name
		// compared below.
		Job currentJob = Job.getJobManager().currentJob();
		if (currentJob != null) {
			if (!"清理所有项目".equals(currentJob.getName())) {
				checkAllJob(project);
			}
		}
	}

	@SuppressWarnings("restriction")
	@Override
	public void buildFinished(IJavaProject project) {
		super.buildFinished(project);
	}

	/**
	 * 清理时对整个项目进行语法检查
	 * 
	 * @param project
	 */
	private synchronized void checkAllJob(IJavaProject project) {

		// Any project not named exactly LayerProject is skipped.
		if(!project.getElementName().equals("LayerProject")) {
			return;
		}

		try {
			final List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();
			// 收集项目所有包根下的编译单元
			IPackageFragmentRoot[] packageFragmentRoots = project.getAllPackageFragmentRoots();
			if (packageFragmentRoots != null && packageFragmentRoots.length > 0) {
				for (IPackageFragmentRoot packageFragmentRoot : packageFragmentRoots) {
					compilationUnits.addAll(HqlCheckAction.getCompilationUnits(packageFragmentRoot));
				}
			}
			// Units are collected on the calling thread; checking runs later in this job, with one
			// unit of monitor work per compilation unit.
			new Job("HQL Check") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Hql语句检查", compilationUnits.size());
					// Markers are cleared on all units before the first check, so none from an
					// earlier run survives.
					for (int i = 0; i < compilationUnits.size(); i++) {
						Dravedor.deleteMarker(compilationUnits.get(i).getResource(), Dravedor.HQL_MARKER_ID);
					}
					for (int i = 0; i < compilationUnits.size(); i++) {
						monitor.setTaskName("正在检查" + compilationUnits.get(i).getElementName());
						HqlCheckAction.compilationUnitSyntaxCheck(compilationUnits.get(i));
						monitor.worked(1);
					}
					monitor.done();
					return Status.OK_STATUS;
				}
			}.schedule();
		} catch (Exception e) {
			log.error("清理时 执行Hql检测出现异常", e);
		}
	}

	@Override
	public void reconcile(final ReconcileContext context) {
		// 仅在自动构建开启时检查
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
		if (!automaticallyBuild) {
			return;
		}
		try {
			final CompilationUnit domUnit = (CompilationUnit) context.getAST(AST.JLS14);
			final ICompilationUnit iCompilationUnit = (ICompilationUnit) domUnit.getJavaElement();
			// Clearing first lets an edit that fixes a statement drop its old marker.
			Dravedor.deleteMarker(iCompilationUnit.getResource(), Dravedor.HQL_MARKER_ID);

			final List<ASTNode> nodes = new ArrayList<ASTNode>();
			domUnit.accept(new ASTVisitor() {
				@Override
				public boolean visit(VariableDeclarationStatement node) {// 找到变量声明
					// The '=' test on the node's text drops declarations without an initializer;
					// returning false keeps the visitor out of the declaration's children.
					if (ASTHelper.isContainsHql(node.modifiers(), Modifier.PUBLIC) && node.toString().indexOf("=") != -1) {
						nodes.add(node);
					}
					return false;
				}

				@Override
				public boolean visit(FieldDeclaration node) {// 找到属性声明
					if (ASTHelper.isContainsHql(node.modifiers(), Modifier.PUBLIC) && node.toString().indexOf("=") != -1) {
						nodes.add(node);
					}
					return false;
				}

				@Override
				public boolean visit(Assignment node) {// 找到变量赋值
					if (ASTHelper.isHqlAssignment(node, iCompilationUnit, Modifier.PUBLIC)) {
						nodes.add(node);
					}
					return false;
				}
				
				// The body is walked by hand and false is returned, so assignments inside a lambda
				// are still visited, and only once.
				public boolean visit(LambdaExpression node) {
					node.getBody().accept(this);
					return false;
				}
			});

			for (ASTNode candidate : nodes) {
				ASTNode node = ASTHelper.findHqlNode(candidate);
				// Candidates without an HQL node, or whose HQL is blank after trimming, are
				// skipped.
				if (node != null && !"".equals(ASTHelper.getHql(node).trim())) {
					try {
						// Any exception counts as an HQL error; the marker spans the whole node,
						// e.g. start 120 and length 40 give offsets 120 to 160.
						new HQLStatement(iCompilationUnit, node).syntaxCheck();
					} catch (Exception e) {
						Dravedor.createMarker(iCompilationUnit.getResource(), Dravedor.HQL_MARKER_ID,
								node.getStartPosition(), node.getStartPosition() + node.getLength(), "文件HQL语法检查错误");
					}
				}
			}
		} catch (JavaModelException e) {
			log.error("编译时, 进行Hql语法检查出现异常", e);
		}
	}
}
