/*
 * Picks a cell renderer per row and hands painting to it. Subclasses answer two questions for a
 * view row: its edit style and its betweenSign flag. Each paint call builds a fresh renderer from
 * those answers and returns that renderer's component. When the style is null or its type has no
 * case, an input box renderer is used instead.
 */
package com.brirotec.ide.common.escontrol;

import com.brirotec.dm.CheckBox;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.RadioBox;
import com.brirotec.ide.common.swing.JTableEx;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class ESEachRowRenderer implements TableCellRenderer {
	/**
	 * Replaced on every paint call, so it only holds the renderer of the most recently painted
	 * cell and is never reused across rows.
	 */
	private TableCellRenderer cellRenderer; // 具体的逐行编辑风格对应的表格单元渲染器
	private JTableEx tableEx;

	private Context context;

	public ESEachRowRenderer(JTableEx table) {
		this.tableEx = table;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public abstract EditStyle getRowEditStyle(int viewRow);

	public abstract boolean isRowBetweenSign(int viewRow);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		boolean betweenSign = isRowBetweenSign(row);

		// Assigned before the style lookup so that a null style, an unmatched type or an exception
		// inside the switch still leaves a usable renderer.
		cellRenderer = new ESInputBoxRenderer(null, betweenSign, null); // 默认输入框渲染器

		EditStyle editStyle = getRowEditStyle(row);
		if (editStyle != null) {
			byte editType = editStyle.getEditStyleType();

			try {
				switch (editType) {
				case 4: // 日历
					cellRenderer = new ESCalendarRenderer(betweenSign, null);
					break;
				case 3: // 复选框
					cellRenderer = new ESCheckBoxRenderer((CheckBox) editStyle, betweenSign);
					break;
				case 5: // 单选框
					cellRenderer = new ESRadioBoxRenderer((RadioBox) editStyle, betweenSign);
					// Sets the height of every row of the table, not only this one, and the height
					// stays after other rows are painted.
					tableEx.setRowHeight(28); // 设置行高
					break;
				case 2: // 密码框
					cellRenderer = new ESPasswordBoxRenderer(betweenSign);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
