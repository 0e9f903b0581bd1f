/*
 * Static SWT helpers for DPI scaling, for centring a shell on the primary monitor, and for
 * in-place text editing of one table column.
 */
package dravedor.gdt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SWTUtils {

	/**
	 * 按屏幕DPI缩放尺寸, 96 DPI时不变
	 */
	public static int zoom(int size) {
		// Uses integer arithmetic: 100 at 144 DPI gives 100*144/96 = 150, and fractions are
		// truncated.
		return size * Display.getDefault().getDPI().x / 96;
	}

	/**
	 * 将窗口显示在主屏幕的中间位置上并打开
	 */
	public static void showInScreenCenter(Shell shell) {
		Rectangle bounds = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// For example, a 1920x1080 monitor at 0,0 and a 680x475 shell give the location 620,302.
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
		shell.open();
	}

	/**
	 * 使表格的指定列可在单元格内直接编辑: 点击单元格时显示文本框, 输入即写回单元格
	 */
	public static void editorTableCell(Table table, int column) {
		TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, event -> {
			// Every click first drops the open editor, which also ends editing when the user
			// clicks elsewhere.
			Control old = editor.getEditor();
			if (old != null) {
				old.dispose();
			}
			Point point = new Point(event.x, event.y);
			TableItem item = table.getItem(point);
			if (item == null || !item.getBounds(column).contains(point)) {
				return;
			}
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(column));
			// Each keystroke is written straight to the cell, so edits cannot be cancelled.
			text.addModifyListener(e -> item.setText(column, text.getText()));
			// Losing focus or pressing Enter disposes of the text, leaving the last typed value in
			// the cell.
			text.addListener(SWT.FocusOut, e -> text.dispose());
			text.addListener(SWT.DefaultSelection, e -> text.dispose());
			editor.setEditor(text, item, column);
			text.selectAll();
			text.setFocus();
		});
	}
}
