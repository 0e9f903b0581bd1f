/*
 * Finds HQL in Java sources and puts markers on syntax errors. getCompilationUnits gathers the
 * units of a source root. compilationUnitSyntaxCheck parses one unit with bindings, clears its old
 * HQL markers and collects candidate declarations and assignments with an AST visitor. It then
 * runs each HQL string it finds through HQLStatement and marks the ones that fail.
 */
package dravedor.gdt.actions;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Hql 语法检查
 */
public class HqlCheckAction {

	private static Logger log = Logger.getLogger(HqlCheckAction.class);

	/**
	 * 源码包根下的所有编译单元
	 */
	public static List<ICompilationUnit> getCompilationUnits(IPackageFragmentRoot packageFragmentRoot)
			throws JavaModelException {
		List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();
		// A non-source root yields an empty list; each child of a source root is treated as a
		// package fragment.
		if (packageFragmentRoot.getKind() == IPackageFragmentRoot.K_SOURCE) {
			for (IJavaElement element : packageFragmentRoot.getChildren()) {
				compilationUnits.addAll(Arrays.asList(((IPackageFragment) element).getCompilationUnits()));
			}
		}
		return compilationUnits;
	}

	/**
	 * 检查编译单元内的HQL, 重建其HQL错误标记
	 */
	public static void compilationUnitSyntaxCheck(ICompilationUnit unit) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		CompilationUnit domUnit = (CompilationUnit) parser.createAST(null);
		// Old markers are removed before checking, so statements fixed since the last run lose
		// their markers even when no new error appears.
		Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);

		final List<ASTNode> nodes = new ArrayList<ASTNode>();
		domUnit.accept(new ASTVisitor() {
			@Override
			public boolean visit(VariableDeclarationStatement node) {// 找到变量声明
				if (ASTHelper.isContainsHql(node.modifiers(), Modifier.PUBLIC) && node.toString().indexOf("=") != -1) {
					nodes.add(node);
				}
				// Returning false stops the visitor from descending into the node, whether it
				// matched or not, so nodes inside it are not visited on their own.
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
				if (ASTHelper.isHqlAssignment(node, unit, Modifier.PUBLIC)) {
					nodes.add(node);
				}
				return false;
			}

			@Override
			public boolean visit(LambdaExpression node) {
				// Only the lambda body is visited, so candidates written inside lambdas are still
				// found.
				node.getBody().accept(this);
				return false;
			}
		});

		for (ASTNode candidate : nodes) {
			ASTNode node = ASTHelper.findHqlNode(candidate);
			// Candidates with no HQL node, or with only blank HQL, are skipped without a check.
			if (node != null && !"".equals(ASTHelper.getHql(node).trim())) {
				try {
					new HQLStatement(unit, node).syntaxCheck();
				} catch (Exception e) {
					log.debug(String.format("%s文件HQL语法检查错误", unit.getElementName()), e);
					Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID,
							node.getStartPosition(), node.getStartPosition() + node.getLength(), "文件HQL语法检查错误");
				}
			}
		}
	}
}
