/*
 * List of the objects under a tree folder. The cell renderer shows getObjectName's text for each
 * value, or the value itself when that text is null. A double click passes the selected value to
 * select. Subclasses supply both methods.
 */
package com.brirotec.ide.dfx.query.base;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** A list of the objects below a tree folder; a double click selects one. */
public abstract class ListView extends JList {
	private static final long serialVersionUID = 1L;

	public ListView() {
		setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
				String name = getObjectName(value);
				return super.getListCellRendererComponent(list, name != null ? name : value, index, sel, focus);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click with nothing selected does nothing.
				if (e.getClickCount() == 2 && getSelectedValue() != null) {
					select(getSelectedValue());
				}
			}
		});
	}

	public abstract void select(Object o);

	/** Text shown for obj; null shows its toString. */
	protected abstract String getObjectName(Object obj);
}
