package com.brirotec.ide.common.escontrol;

import java.awt.Component;

/** A cell renderer or editor that also works outside a table. */
public interface ICellComponent {
	/** The component showing value. */
	Component getCellComponent(Object value);

	/** Passes the table's edit right on to the component. */
	void setCellEditable(boolean editable);

	/** The edited value as text. */
	String getStringValue();
}
