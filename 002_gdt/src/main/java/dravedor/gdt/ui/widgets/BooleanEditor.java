/*
 * A FieldEditor whose input control is a single check box; its value is the box's selection state.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 复选框编辑器
 */
public class BooleanEditor extends FieldEditor {

	private Button button;

	public BooleanEditor(Composite parent, String label) {
		super(parent, label);
		// Created as a child of this composite before setControl lays it out beside the label.
		button = new Button(this, SWT.CHECK);
		setControl(button);
	}

	public void setValue(boolean value) {
		button.setSelection(value);
	}

	public boolean getValue() {
		return button.getSelection();
	}

	@Override
	public void setEditable(boolean editable) {
		// Disabling greys the box out and blocks clicks.
		button.setEnabled(editable);
	}

	/** 用户点击复选框时通知 */
	public void addSelectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
	}
}
