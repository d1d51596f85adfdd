/*
 * Offers the border styles 1 to 5 as Byte items and draws each one as a LineStyleIcon with no
 * text.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/** Picks a border style (Byte, as BorderDefine) showing each as a line icon. */
public class LineCellStyleComboBox extends JComboBox {
	private static final long serialVersionUID = 1L;
	// border style -> LineStyleIcon dash
	private static final byte[] STYLES = { 1, 2, 3, 4, 5 }, DASH = { 3, 2, 0, 4, 1 };

	public LineCellStyleComboBox() {
		for (byte s : STYLES) {
			addItem(new Byte(s));
		}
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
				// Passing "" instead of the value keeps the default selection colours but leaves
				// the label without text. The default renderer also clears the icon here, so a
				// reused label never keeps an old icon.
				super.getListCellRendererComponent(list, "", index, sel, focus);
				if (value instanceof Byte) {
					// A style maps to DASH by position, so style 2 gives index 1 and DASH[1]. A
					// value outside 1..5 fails the range check and is drawn blank.
					int i = (Byte) value - 1;
					if (i >= 0 && i < DASH.length) {
						setIcon(new LineStyleIcon(DASH[i]));
					}
				}
				return this;
			}
		});
	}
}
