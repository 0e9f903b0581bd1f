/*
 * A canvas that draws one image at its top-left corner and swaps to a hover image while the mouse
 * is over it. Left-button releases inside its area become Selection events.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 图片按钮: 鼠标移入时显示hoverImage, 点击时通知SelectionListener
 */
public class ImageButton extends Canvas {

	private Image image;
	/**
	 * The image currently painted; image holds the one restored on mouse exit and used for sizing.
	 */
	private Image current;

	public ImageButton(Composite parent, Image image, Image hoverImage) {
		super(parent, SWT.NONE);
		this.image = image;
		this.current = image;
		addPaintListener(e -> e.gc.drawImage(current, 0, 0));
		addListener(SWT.MouseEnter, e -> show(hoverImage));
		addListener(SWT.MouseExit, e -> show(this.image));
		addListener(SWT.MouseUp, e -> {
			// Releasing the button after dragging off the canvas does not select it.
			if (e.button == 1 && getClientArea().contains(e.x, e.y)) {
				notifyListeners(SWT.Selection, null);
			}
		});
	}

	public void setImage(Image image) {
		this.image = image;
		show(image);
	}

	private void show(Image image) {
		current = image;
		redraw();
	}

	public void addSelectionListener(SelectionListener listener) {
		addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Sized by the normal image, so a larger hover image is clipped.
		Rectangle bounds = image.getBounds();
		return new Point(wHint == SWT.DEFAULT ? bounds.width : wHint, hHint == SWT.DEFAULT ? bounds.height : hHint);
	}
}
