/*
 * Extends the JDT Java editor with access to its compilation unit, text widget and
 * JavaSourceViewer. It also adds a style-range setter that skips ranges lying inside an HQL marker
 * on the unit's resource.
 */
package dravedor.gdt.javaeditor;

import dravedor.gdt.util.Dravedor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.JavaSourceViewer;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;

@SuppressWarnings("restriction")
public class CompilationUnitEditor extends org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor {

	public ICompilationUnit getCompilationUnit() {
		return (ICompilationUnit) EditorUtility.getEditorInputJavaElement(this, false);
	}

	/**
	 * The empty override means the parent's text-change handling does not run in this editor.
	 */
	protected void handleTextChanged() {}

	public StyledText getActiveEditorStyledText() {
		try {
			Object obj = this.getAdapter(Control.class);
			if (!(obj instanceof StyledText))
				return null;
			return (StyledText) obj;
		} catch (Exception e) {
			return null;
		}
	}

	private void setStyleRange(StyleRange styleRange) {
		try {
			IMarker[] markers = getCompilationUnit().getResource().findMarkers(Dravedor.HQL_MARKER_ID, false,
					IResource.DEPTH_INFINITE);
			for (IMarker marker : markers) {
				int start = (Integer) marker.getAttribute(IMarker.CHAR_START);
				int end = (Integer) marker.getAttribute(IMarker.CHAR_END);
				// A range fully inside a marker is skipped: with a marker from 100 to 150, start
				// 110 and length 20 end at 130, so the range is not styled.
				if (styleRange.start >= start && (styleRange.start + styleRange.length <= end)) {
					return;
				}
			}
		} catch (Exception e) {
			// Any failure reading markers, such as a missing offset attribute, also leaves the
			// range unstyled.
			return;
		}
		JavaSourceViewer jsv = getJavaSourceViewer();
		if (jsv != null) {
			// Model offsets are mapped to widget offsets, and a null region leaves the range
			// unapplied. The clone keeps the caller's StyleRange unchanged.
			IRegion region = jsv.modelRange2WidgetRange(new Region(styleRange.start, styleRange.length));
			if (region != null) {
				styleRange = (StyleRange) styleRange.clone();
				styleRange.start = region.getOffset();
				styleRange.length = region.getLength();
				jsv.getTextWidget().setStyleRange(styleRange);
			}
		}
	}

	public JavaSourceViewer getJavaSourceViewer() {
		ISourceViewer sourceViewer = getSourceViewer();
		if(sourceViewer instanceof JavaSourceViewer){
			return (JavaSourceViewer) sourceViewer;
		}
		return null;
	}
}
