/*
 * Checks one HQL string taken from a Java syntax node. The constructor extracts and parses the
 * string, getTableNames lists the tables it uses, and syntaxCheck compares those tables with the
 * table definition files found in the workspace. Parsing uses JSqlParser, so the HQL must also be
 * valid SQL to that parser.
 */
package dravedor.gdt.hql;

import dravedor.gdt.util.ASTHelper;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * 一条HQL语句: 解析语法, 取关联表名, 检查表是否有定义
 */
public class HQLStatement {

	/**
	 * Kept so that syntaxCheck can reach the workspace through the unit's resource.
	 */
	private ICompilationUnit unit;

	private Statement statement;

	/**
	 * @throws Exception HQL语法错误
	 */
	public HQLStatement(ICompilationUnit unit, ASTNode node) throws Exception {
		this.unit = unit;
		String hql = ASTHelper.getHql(node).trim();
		// HQL可省略select, 解析时补上
		if (hql.matches("(?is)from\\b.*")) {
			// The match ignores case and runs across lines: "from Order o" becomes "select * from
			// Order o", while "fromage" does not match because of the word boundary.
			hql = "select * " + hql;
		}
		// On a syntax error the parser's exception leaves the constructor, so no instance is
		// created with an unparsed statement.
		this.statement = CCJSqlParserUtil.parse(hql);
	}

	public Set<String> getTableNames() {
		return new TablesNamesFinder().getTables(statement);
	}

	/**
	 * 检查关联的表是否都有定义: DravedorERP/WEB-INF 和 LayerProject 下 tables 目录中的 xml 文件, sys.user.xml 定义表 sys_user
	 */
	public void syntaxCheck() throws Exception {
		Set<String> tables = new HashSet<String>();
		IResourceProxyVisitor visitor = proxy -> {
			String name = proxy.getName();
			if (proxy.getType() == IResource.FILE && name.endsWith(".xml")
					&& "tables".equals(proxy.requestFullPath().removeLastSegments(1).lastSegment())) {
				// Strips ".xml" and then turns dots into underscores, so a.b.c.xml gives a_b_c.
				tables.add(name.substring(0, name.length() - 4).replace(".", "_"));
			}
			return true;
		};
		IWorkspaceRoot root = unit.getResource().getWorkspace().getRoot();
		accept(root.getProject("DravedorERP").getFolder("WEB-INF"), visitor);
		accept(root.getProject("LayerProject"), visitor);
		// Names are compared exactly as the parser returns them, which is case-sensitive; the
		// first undefined table ends the check.
		for (String table : getTableNames()) {
			if (!tables.contains(table)) {
				throw new Exception(String.format("表%s未定义", table));
			}
		}
	}

	private static void accept(IContainer container, IResourceProxyVisitor visitor) throws CoreException {
		if (container.exists()) {
			container.accept(visitor, IResource.NONE);
		}
	}
}
