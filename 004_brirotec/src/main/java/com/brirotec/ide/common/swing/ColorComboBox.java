/*
 * A combo box whose items are Integer ARGB colours plus a trailing "..." entry. The renderer
 * paints each Integer as a swatch, or "-" for the transparent value. Choosing "..." opens a
 * JColorChooser, and its pick, or black on cancel, goes through setSelectedItem. That method
 * inserts unknown colours just before "..." so the entry stays last.
 */
package com.brirotec.ide.common.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Picks an int ARGB colour: preset colours, optionally transparent (0x00FFFFFF), and "..." for a
 * colour chooser.
 */
public class ColorComboBox extends JComboBox {
	private static final long serialVersionUID = 1L;
	/**
	 * Alpha 0 makes this transparent; comparisons use the full int, so opaque white 0xFFFFFFFF is
	 * a different item.
	 */
	public static final int TRANSPARENT = 0x00FFFFFF;
	static final String MORE = "...";
	private static final Color[] PRESETS = { Color.black, Color.white, Color.red, Color.green, Color.blue, Color.yellow,
			Color.cyan, Color.magenta, Color.orange, Color.pink, Color.gray, Color.lightGray, Color.darkGray };

	public ColorComboBox() {
		for (Color c : PRESETS) {
			// getRGB includes alpha FF, so every preset is opaque and distinct from TRANSPARENT.
			addItem(new Integer(c.getRGB()));
		}
		addItem(MORE);
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean focus) {
				// Integers get a blank text so only the background colour shows, while "..." keeps
				// its own text.
				super.getListCellRendererComponent(list, value instanceof Integer ? " " : value, index, sel, focus);
				if (value instanceof Integer) {
					int c = (Integer) value;
					if (c == TRANSPARENT) {
						setText("-");
					} else {
						setBackground(new Color(c, true));
					}
				}
				return this;
			}
		});
		addActionListener(e -> {
			if (MORE.equals(getSelectedItem())) {
				Color c = JColorChooser.showDialog(this, null, Color.black);
				// This calls the override below, so a new colour is inserted before "..." and
				// selected in place of it.
				setSelectedItem(c == null ? PRESETS[0].getRGB() : c.getRGB());
			}
		});
	}

	public void setWithTransparentColor(boolean with) {
		// Removing first keeps the transparent item from appearing twice when this is called with
		// true again; removing an absent item changes nothing.
		removeItem(TRANSPARENT);
		if (with) {
			insertItemAt(TRANSPARENT, 0);
		}
	}

	/** Selects colour, adding it when it is not listed. */
	public void setSelectedItem(Object color) {
		if (color instanceof Color) {
			color = ((Color) color).getRGB();
		}
		if (color instanceof Integer) {
			int i = 0;
			// Integer.equals compares values, and the "..." String never equals an Integer, so the
			// scan covers the whole list.
			while (i < getItemCount() && !color.equals(getItemAt(i))) {
				i++;
			}
			if (i == getItemCount()) {
				// Inserting at count minus 1 puts the colour before "...": with 13 presets and
				// "..." at 13, a new colour takes index 13 and "..." moves to 14.
				insertItemAt(color, getItemCount() - 1);
			}
		}
		// Values that are neither Integer nor Color, "..." among them, are passed on unchanged.
		super.setSelectedItem(color);
	}

	/** The selected colour; black when none. */
	public Integer getColor() {
		Object o = getSelectedItem();
		return o instanceof Integer ? (Integer) o : new Integer(PRESETS[0].getRGB());
	}
}
