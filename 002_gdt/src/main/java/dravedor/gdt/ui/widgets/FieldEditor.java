/*
 * Base for labelled input rows: a composite with a label on the left and one input control on the
 * right, both placed by a FormLayout. A subclass constructor calls super, creates its control as a
 * child, and then calls setControl. setControl attaches both widgets and applies the default 30
 * percent split. belowLayoutData and rightLayoutData place the whole editor relative to sibling
 * controls, optionally scaling the offsets by screen DPI.
 */
package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 编辑器基类: 左侧标签(宽度占labelRatio百分比), 右侧输入控件
 */
public abstract class FieldEditor extends Composite {

	private Label label;
	private String labelText;
	private Control control;
	/**
	 * Preferred width used when no width hint is given; SWT.DEFAULT lets the layout compute it.
	 */
	private int width = SWT.DEFAULT;

	protected FieldEditor(Composite parent, String labelText) {
		super(parent, SWT.NONE);
		setLayout(new FormLayout());
		this.labelText = labelText;
		label = new Label(this, SWT.NONE);
		// Editors start marked as required.
		setRequired(true);
	}

	/** 子类创建输入控件后调用 */
	protected void setControl(Control control) {
		this.control = control;
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		formData.right = new FormAttachment(100);
		control.setLayoutData(formData);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		// The label is centred vertically on the control rather than stretched.
		formData.top = new FormAttachment(control, 0, SWT.CENTER);
		label.setLayoutData(formData);
		setLabelRatio(30);
	}

	/**
	 * Needs setControl first, because both layout datas are created there. For example, 30 places
	 * the label from 0 to 30 percent of the editor's width and the control from 30 to 100 percent.
	 */
	public void setLabelRatio(int labelRatio) {
		((FormData) label.getLayoutData()).right = new FormAttachment(labelRatio);
		((FormData) control.getLayoutData()).left = new FormAttachment(labelRatio);
		layout();
	}

	/** 必填项的标签前显示* */
	public void setRequired(boolean required) {
		label.setText(required ? "*" + labelText : labelText);
	}

	public abstract void setEditable(boolean editable);

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return super.computeSize(wHint == SWT.DEFAULT ? width : wHint, hHint, changed);
	}

	/** 放在above之下, 左右与above对齐 */
	public FormData belowLayoutData(Control above, int margin, boolean zoom) {
		return belowLayoutData(above, margin, 0, zoom);
	}

	/** 放在above之下, 左边与above对齐, 右边与above的右边相差rightOffset */
	public FormData belowLayoutData(Control above, int margin, int rightOffset, boolean zoom) {
		FormData formData = new FormData();
		formData.top = new FormAttachment(above, size(margin, zoom), SWT.BOTTOM);
		formData.left = new FormAttachment(above, 0, SWT.LEFT);
		// A negative rightOffset ends this editor left of above's right edge; with zoom, -20
		// becomes -30 at 144 DPI.
		formData.right = new FormAttachment(above, size(rightOffset, zoom), SWT.RIGHT);
		setLayoutData(formData);
		return formData;
	}

	/** 放在left右侧, 顶部与left对齐, 右边在父窗口rightPercent百分比处偏移rightOffset */
	public FormData rightLayoutData(Control left, int margin, int rightPercent, int rightOffset, boolean zoom) {
		FormData formData = new FormData();
		formData.top = new FormAttachment(left, 0, SWT.TOP);
		formData.left = new FormAttachment(left, size(margin, zoom), SWT.RIGHT);
		formData.right = new FormAttachment(rightPercent, size(rightOffset, zoom));
		setLayoutData(formData);
		return formData;
	}

	private static int size(int size, boolean zoom) {
		return zoom ? SWTUtils.zoom(size) : size;
	}
}
