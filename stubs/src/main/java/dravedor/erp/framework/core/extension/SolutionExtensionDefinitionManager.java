// Stand-in for the ERP framework's extension registry.
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.Definitions;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the ERP framework's extension registry: the folders of WEB-INF/layers/ext holding an Extension.xml.
 */
public class SolutionExtensionDefinitionManager {

	public List<SolutionExtensionDefinition> getSolutionExtensions() {
		return Arrays.stream(Definitions.definedIn(new File(Definitions.layersDir(), "ext"), "Extension.xml"))
				.sorted().map(SolutionExtensionDefinition::new).collect(Collectors.toList());
	}
}
