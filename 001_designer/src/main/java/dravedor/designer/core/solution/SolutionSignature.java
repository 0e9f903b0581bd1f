/*
 * Declares computing a signature string from a definition's root element.
 */
package dravedor.designer.core.solution;

import org.dom4j.Element;

/**
 * 方案签名：由方案定义内容生成签名
 */
public interface SolutionSignature {

	String generateSignature(Element root);
}
