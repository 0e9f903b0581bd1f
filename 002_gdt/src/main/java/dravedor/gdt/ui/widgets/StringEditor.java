/*
 * A FieldEditor around a bordered text field, single-line by default, or multi-line with wrapping
 * and a vertical scroll bar.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 文本编辑器
 */
public class StringEditor extends FieldEditor {

	private Text text;

	public StringEditor(Composite parent, String label) {
		this(parent, label, false);
	}

	public StringEditor(Composite parent, String label, boolean multiLine) {
		super(parent, label);
		text = new Text(this, SWT.BORDER | (multiLine ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE));
		setControl(text);
	}

	/** 设置值, 触发ModifyListener */
	public void setValue(String value) {
		// A null value shows as an empty field, so getValue then returns "".
		text.setText(value == null ? "" : value);
	}

	public String getValue() {
		return text.getText();
	}

	@Override
	public void setEditable(boolean editable) {
		// Read-only text can still be selected and copied, unlike a disabled control.
		text.setEditable(editable);
	}

	/** 输入为空时显示的提示 */
	public void setMessage(String message) {
		text.setMessage(message);
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}
}
