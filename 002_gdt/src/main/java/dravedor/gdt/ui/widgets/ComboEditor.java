/*
 * A FieldEditor over a read-only drop-down whose value is the text of the selected item.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Combo;

/**
 * 下拉选择编辑器
 */
public class ComboEditor extends FieldEditor {

	private Combo combo;
	/**
	 * Incremented by the first listener on every Modify event. setValue compares it before and
	 * after selecting to tell whether the platform already fired one.
	 */
	private int modifyCount;

	public ComboEditor(Composite parent, String label, String... items) {
		super(parent, label);
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.addModifyListener(e -> modifyCount++);
		setControl(combo);
		setItems(items);
	}

	public void setItems(String... items) {
		combo.setItems(items);
	}

	/** 选中值, 触发ModifyListener (平台未触发时补发一次) */
	public void setValue(String value) {
		int count = modifyCount;
		// A null value looks up ""; a value that is not among the items clears the selection.
		int index = combo.indexOf(value == null ? "" : value);
		if (index < 0) {
			combo.deselectAll();
		} else {
			combo.select(index);
		}
		if (count == modifyCount) {
			// When selecting fired no Modify event, listeners are notified once here, so every
			// setValue reaches them at least once.
			combo.notifyListeners(SWT.Modify, null);
		}
	}

	public String getValue() {
		return combo.getText();
	}

	@Override
	public void setEditable(boolean editable) {
		combo.setEnabled(editable);
	}

	public void addModifyListener(ModifyListener listener) {
		combo.addModifyListener(listener);
	}

	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}
}
