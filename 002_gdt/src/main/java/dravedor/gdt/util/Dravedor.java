/*
 * Holds the HQL problem marker type and two helpers that remove and add error markers on workspace
 * resources. Both helpers log failures instead of throwing them.
 */
package dravedor.gdt.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * 插件常量与标记(Marker)操作
 */
public class Dravedor {

	/** HQL语法错误标记类型, 在plugin.xml中定义 */
	public static final String HQL_MARKER_ID = "dravedor.gdt.hqlproblem";

	private static Logger log = Logger.getLogger(Dravedor.class);

	public static void deleteMarker(IResource resource, String markerType) {
		try {
			// true also removes markers of subtypes, and DEPTH_INFINITE reaches every child of a
			// folder or project.
			resource.deleteMarkers(markerType, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			log.error("删除标记出现异常", e);
		}
	}

	public static void createMarker(IResource resource, String markerType, int start, int end, String message) {
		try {
			IMarker marker = resource.createMarker(markerType);
			// Start and end are character offsets into the resource's text; every marker made here
			// has error severity.
			marker.setAttribute(IMarker.CHAR_START, start);
			marker.setAttribute(IMarker.CHAR_END, end);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		} catch (CoreException e) {
			log.error("创建标记出现异常", e);
		}
	}
}
