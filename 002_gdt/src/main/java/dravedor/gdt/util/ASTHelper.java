/*
 * Static helpers that locate HQL in JDT syntax trees and turn it into text. isContainsHql checks a
 * declaration's annotations. isHqlAssignment follows an assignment's target back to its
 * declaration. findHqlNode picks the expression that holds the HQL, and getHql flattens that
 * expression into one string.
 */
package dravedor.gdt.util;

import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TextBlock;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 查找Java代码中的HQL: 用名为HQL的注解声明的属性或变量的初始值, 或对这种变量的赋值
 */
public class ASTHelper {

	/**
	 * 修饰符中是否有名为HQL的注解(任意包)
	 * 
	 * @param modifiers 声明的修饰符(IExtendedModifier)
	 * @param flags 调用方传入Modifier.PUBLIC, 不参与判断
	 */
	public static boolean isContainsHql(List<?> modifiers, int flags) {
		for (Object modifier : modifiers) {
			if (modifier instanceof Annotation) {
				Name name = ((Annotation) modifier).getTypeName();
				// A qualified name such as a.b.HQL is cut to its last segment, so an annotation
				// from any package matches.
				String simpleName = name.isSimpleName() ? name.getFullyQualifiedName()
						: name.getFullyQualifiedName().substring(name.getFullyQualifiedName().lastIndexOf('.') + 1);
				if ("HQL".equals(simpleName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 被赋值的变量是否在本编译单元内用HQL注解声明
	 */
	public static boolean isHqlAssignment(Assignment assignment, ICompilationUnit unit, int flags) {
		Expression left = assignment.getLeftHandSide();
		// Only names and field accesses such as this.x are resolved; other targets, such as array
		// elements, get no binding.
		IBinding binding = left instanceof Name ? ((Name) left).resolveBinding()
				: left instanceof FieldAccess ? ((FieldAccess) left).resolveFieldBinding() : null;
		// Bindings are null when the tree was parsed without binding resolution.
		if (binding == null) {
			return false;
		}
		// findDeclaringNode searches only this tree, so a field declared in another file yields
		// null and then false.
		ASTNode declaration = ((CompilationUnit) assignment.getRoot()).findDeclaringNode(binding);
		// Method parameters are SingleVariableDeclaration nodes, so they stop here with false.
		if (!(declaration instanceof VariableDeclarationFragment)) {
			return false;
		}
		ASTNode parent = declaration.getParent();
		if (parent instanceof FieldDeclaration) {
			return isContainsHql(((FieldDeclaration) parent).modifiers(), flags);
		}
		if (parent instanceof VariableDeclarationStatement) {
			return isContainsHql(((VariableDeclarationStatement) parent).modifiers(), flags);
		}
		return false;
	}

	/**
	 * HQL所在的表达式: 赋值的右侧, 或声明中第一个有初始值的变量的初始值
	 */
	public static ASTNode findHqlNode(ASTNode node) {
		if (node instanceof Assignment) {
			return ((Assignment) node).getRightHandSide();
		}
		List<?> fragments = node instanceof FieldDeclaration ? ((FieldDeclaration) node).fragments()
				: node instanceof VariableDeclarationStatement ? ((VariableDeclarationStatement) node).fragments()
						: List.of();
		// For "@HQL String a, b = "from T";", a has no initializer, so b's "from T" is returned.
		for (Object fragment : fragments) {
			Expression initializer = ((VariableDeclarationFragment) fragment).getInitializer();
			if (initializer != null) {
				return initializer;
			}
		}
		// Also returns null for node types other than assignments and the two declaration kinds.
		return null;
	}

	/**
	 * 拼接后的HQL: 字符串常量相连, 变量处为变量名, 例如 "select a from " + tablename_1 得到 "select a from tablename_1"
	 */
	public static String getHql(ASTNode node) {
		if (node instanceof StringLiteral) {
			return ((StringLiteral) node).getLiteralValue();
		}
		if (node instanceof TextBlock) {
			return ((TextBlock) node).getLiteralValue();
		}
		if (node instanceof ParenthesizedExpression) {
			return getHql(((ParenthesizedExpression) node).getExpression());
		}
		if (node instanceof InfixExpression && ((InfixExpression) node).getOperator() == InfixExpression.Operator.PLUS) {
			InfixExpression infix = (InfixExpression) node;
			// Extended operands hold the third and later terms, so "a" + b + "c" gives "abc", with
			// b contributing its name.
			StringBuilder hql = new StringBuilder(getHql(infix.getLeftOperand())).append(getHql(infix.getRightOperand()));
			for (Object operand : infix.extendedOperands()) {
				hql.append(getHql((ASTNode) operand));
			}
			return hql.toString();
		}
		if (node instanceof Name) {
			return ((Name) node).getFullyQualifiedName();
		}
		// Any other expression is kept as its source-like text; for example, a call getTable()
		// stays "getTable()". Infix operators other than plus also land here.
		return node.toString();
	}
}
