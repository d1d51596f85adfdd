/*
 * Overrides only setValue, so painting is otherwise the default label's.
 */
package com.brirotec.ide.gex.base;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Expression column of the property table: the expression as text, in full in the tooltip.
 */
public class ExpressionRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	protected void setValue(Object value) {
		String text = value == null ? "" : value.toString();
		setText(text);
		// Empty text gets no tooltip: a null value gives "" and a null tooltip.
		setToolTipText(text.length() == 0 ? null : text);
	}
}
