/*
 * Holds the HQL-bearing AST nodes of one Java file, each mapped to the set of table names its
 * statement uses, and rechecks them when a table changes. The constructor and updateTableRelation
 * create a compilation unit from the file and call initReferences. That call parses the unit,
 * collects candidate nodes, turns each into its HQL node through ASTHelper, and asks HQLStatement
 * for the table names. checkTableReference reads this map. When any statement uses the given
 * table, it syntax-checks every stored node and places a marker on each one that fails.
 */
package dravedor.gdt.code;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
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

public class CodeHQLReference {

	/**
	 * Set only in the constructor; updateTableRelation does not change it.
	 */
	private String codeFilePath;
	
	private ICompilationUnit unit;
	
	/** 
	 * java代码内HQL语句与关联表名, hql语句是已经拼接过的语句, 不是原始语句, 
	 * 例如 "select a from " + tablename_1 + ", tablename_2 a where a.id = tablename_1.id"
	 * 
	 * */
	private Map<ASTNode, Set<String>> references;

	
	public CodeHQLReference(IFile file) {
		this.codeFilePath = file.getFullPath().toString();
		this.unit = JavaCore.createCompilationUnitFrom(file);
		
		initReferences();
	}
	
	public void initReferences(){
		// Built aside and put in place whole, so the keys are always the nodes of one parse.
		Map<ASTNode, Set<String>> references = new HashMap<ASTNode, Set<String>>();
		
		List<ASTNode> nodes = findHQLNode();

		for (ASTNode candidate : nodes) {
			// Candidates with no HQL node, or whose HQL is blank after trimming, are skipped.
			ASTNode node = ASTHelper.findHqlNode(candidate);
			if (node == null || "".equals(ASTHelper.getHql(node).trim())) {
				continue;
			}
		
			try {
				// If reading the table names throws, the node is logged and left out of the map,
				// so checkTableReference never checks it.
				references.put(node, new HQLStatement(unit, node).getTableNames());
			} catch (Exception e) {
				Logger.getLogger(CodeHQLReference.class).error("获取关联Table时出现异常", e);
			} 
		}
		this.references = references;
	}

	/**
	 * 查找java代码块内SQL节点集合
	 */
	private List<ASTNode> findHQLNode() {

		// Parses the unit with bindings resolved, using JLS14 grammar.
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setSource(unit);
		parser.setResolveBindings(true);

		CompilationUnit domUnit = (CompilationUnit) parser.createAST(null);
		final List<ASTNode> nodes = new ArrayList<ASTNode>();

		domUnit.accept(new ASTVisitor() {
			@Override
			public boolean visit(VariableDeclarationStatement node) {
				// A declaration is kept only when its printed text contains "=", as an initializer
				// would.
				if (ASTHelper.isContainsHql(node.modifiers(), Modifier.PUBLIC)
						&& node.toString().indexOf("=") != -1) {
					nodes.add(node);
				}
				// Returning false stops the visitor from walking into this declaration's children.
				return false;
			}

			@Override
			public boolean visit(FieldDeclaration node) {

				if (ASTHelper.isContainsHql(node.modifiers(), Modifier.PUBLIC)
						&& node.toString().indexOf("=") != -1) {
					nodes.add(node);
				}
				return false;
			}

			@Override
			public boolean visit(Assignment node) {

				if (ASTHelper.isHqlAssignment(node, unit, Modifier.PUBLIC)) {
					nodes.add(node);
				}
				return false;
			}

			@SuppressWarnings("deprecation")
			public boolean visit(LambdaExpression node) {
				// The lambda body is walked with this same visitor, and false stops the default
				// walk over the lambda's other children.
				node.getBody().accept(this);
				return false;
			}

		});

		return nodes;
	}

	
	/**
	 * 为Code内容检查Tablename是否有误
	 * @param tablename
	 */
	public void checkTableReference(String tablename){
		// Collects the nodes whose table set contains the given name.
		List<ASTNode> referenceNodes = references.entrySet().stream().filter(r -> r.getValue().contains(tablename)).map(r -> r.getKey()).collect(Collectors.toList());

		if(referenceNodes.isEmpty()){
			return;
		}
		
		// Removes every HQL marker on the file, so every HQL node of the file is checked again, not
		// only those that use this table. Files with no match keep their markers.
		Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);

		for (ASTNode astNode : references.keySet()) {
			try {
				// A statement counts as wrong when syntaxCheck throws; its marker spans the node
				// from its start offset to start plus length.
				new HQLStatement(unit, astNode).syntaxCheck();
			} catch (Exception e) {
				Logger.getLogger(CodeHQLReference.class).debug(String.format("%s文件HQL语法检查错误", unit.getResource().getFullPath().toOSString()), e);

				Dravedor.createMarker(unit.getResource(),
						Dravedor.HQL_MARKER_ID, astNode.getStartPosition(),
						astNode.getStartPosition() + astNode.getLength(), "文件HQL语法检查错误");
			}
		}
	}

	public String getCodeFilePath() {
		return codeFilePath;
	}

	public void updateTableRelation(IFile file) {
		
		// Only the unit and the map are replaced; the stored path stays as it was.
		this.unit = JavaCore.createCompilationUnitFrom(file);
		
		initReferences();
	}
	
	
}
