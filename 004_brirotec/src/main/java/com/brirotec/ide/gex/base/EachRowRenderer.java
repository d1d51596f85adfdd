/*
 * Chooses a per-row renderer for a property table whose model column 4 holds a Byte property type.
 * The same code decides the look of every cell in that row, so values render as combo labels,
 * check boxes, colors or plain text. Combo renderers are built once in the constructor from
 * PropertyMap. Type 34 is the exception: it gets a fresh renderer on each call.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.CheckBoxRenderer;
import com.brirotec.ide.common.swing.ColorCellRenderer;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JComboBoxExRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class EachRowRenderer implements TableCellRenderer {

	private TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	private DefaultTableCellRenderer sortRender;
	/**
	 * Shared across calls and overwritten on every render, so it only reflects the most recent
	 * row.
	 */
	private TableCellRenderer renderer;
	private CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
	
	private ColorCellRenderer colorRenderer = new ColorCellRenderer();

	private JComboBoxExRenderer rowType, colType, cellType;
	private JComboBoxExRenderer cellDataType;
	private JComboBoxExRenderer hAlign, vAlign;
	private JComboBoxExRenderer adjust, exportMode;

	/**
	 * Wraps the PropertyMap combo for a property code so cells show its display text.
	 */
	private JComboBoxExRenderer getComboRenderer(byte property) {
		JComboBoxEx combo = PropertyMap.getComboBoxEx(property);
		return new JComboBoxExRenderer(combo);
	}

	public EachRowRenderer() {

		sortRender = new DefaultTableCellRenderer();
		sortRender.setForeground(Color.blue.darker().darker());
		sortRender.setBackground(new Color(240, 240, 240));

		rowType = getComboRenderer((byte) 3);
		colType = getComboRenderer((byte) 12);
		cellType = getComboRenderer((byte) 24);
		cellDataType = getComboRenderer((byte) 25);
		hAlign = getComboRenderer((byte) 36);
		vAlign = getComboRenderer((byte) 37);
		adjust = getComboRenderer((byte) 33);
		exportMode = getComboRenderer((byte) 77);

	}

	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
		byte propertyName = 0;
		try {
			// Row and column come from the view but are used directly against the model, so
			// sorting or column moves would read a different cell.
			Object tmp = table.getModel().getValueAt(row, 4);
			if (tmp instanceof Byte) {
				propertyName = ((Byte) tmp).byteValue();
			} else {
				// A non-Byte type in column 4 yields null rather than a component.
				return null;
			}
		} catch (ArrayIndexOutOfBoundsException ee) {
			// After an out-of-range read the type stays 0 and falls to the default renderer.
			GM.showException(ee);
		}
		renderer = null;
		// column 4 of the model holds the property type of the row
		switch (propertyName) {
			case 34:
				// A new renderer is built for every paint of a type-34 cell.
				renderer = getComboRenderer((byte) 34);
				break;
			case 36:
				renderer = hAlign;
				break;
			case 37:
				renderer = vAlign;
				break;
			case 25:
				renderer = cellDataType;
				break;
			case 33:
				renderer = adjust;
				break;
			case 77:
				renderer = exportMode;
				break;
			case 4:
			case 5:
			case 6:
			case 13:
			case 14:
			case 15:
			case 21:
			case 30:
			case 35:
			case 42:
			case 43:
			case 44:
				// One check box renderer serves twelve property types.
				renderer = checkBoxRenderer;
				break;
			case 3:
				renderer = rowType;
				break;
			case 24:
				renderer = cellType;
				break;
			case 12:
				renderer = colType;
				break;
			case 31:
			case 32:
				renderer = colorRenderer;
				break;
			default:
				// Unlisted types, including 0, render as plain text.
				renderer = defaultRenderer;
		}
		// The chosen renderer gets exactly the arguments this method received.
		return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
