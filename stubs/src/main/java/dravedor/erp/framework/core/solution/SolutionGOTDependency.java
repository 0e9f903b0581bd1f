// Stand-in for the ERP framework's dependency of a solution on a GOT object.
package dravedor.erp.framework.core.solution;

import org.dom4j.Element;

/**
 * Stand-in for the ERP framework's dependency of a solution on a GOT object, read from a gotDependency element.
 */
public class SolutionGOTDependency {

	private final Element element;

	SolutionGOTDependency(Element element) {
		this.element = element;
	}

	public String getLayer() {
		return element.elementText("layer");
	}

	public String getGOTType() {
		return element.elementText("got-type");
	}

	public String getGOTId() {
		return element.elementText("got-id");
	}

	public String getGOTName() {
		return element.elementText("got-name");
	}
}
