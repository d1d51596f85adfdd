/*
 * Stacks the visible components in one column. Each one is stretched to the container's inner
 * width and given its preferred height, with hgap at both sides and vgap above, between and below.
 * Both size methods share one computation. layoutContainer uses the preferred height to find the
 * spare vertical space, which MIDDLE halves and BOTTOM uses whole.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/** Lays components out top to bottom, each as wide as the container (TOP, MIDDLE or BOTTOM). */
public class VFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;
	public static final int TOP = 0, MIDDLE = 1, BOTTOM = 2;

	public VFlowLayout() {
		this(TOP);
	}

	public VFlowLayout(int align) {
		super(align, 5, 5);
	}

	private Dimension size(Container target, boolean pref) {
		synchronized (target.getTreeLock()) {
			Insets in = target.getInsets();
			int w = 0, h = 0, n = 0;
			for (Component c : target.getComponents()) {
				// Hidden components take neither space nor a gap.
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = pref ? c.getPreferredSize() : c.getMinimumSize();
				w = Math.max(w, d.width);
				// The vgap is added only between components, not before the first one.
				h += d.height + (n++ > 0 ? getVgap() : 0);
			}
			// Example with zero insets and gaps of 5: visible components of 100x20 and 80x30 give
			// a width of 100 + 10 = 110 and a height of 20 + 5 + 30 + 10 = 65.
			return new Dimension(w + in.left + in.right + 2 * getHgap(), h + in.top + in.bottom + 2 * getVgap());
		}
	}

	public Dimension preferredLayoutSize(Container target) {
		return size(target, true);
	}

	public Dimension minimumLayoutSize(Container target) {
		return size(target, false);
	}

	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets in = target.getInsets();
			int w = target.getWidth() - in.left - in.right - 2 * getHgap();
			// size takes the tree lock again, which is allowed because Java monitors are
			// reentrant.
			int free = target.getHeight() - size(target, true).height;
			int y = in.top + getVgap() + (getAlignment() == MIDDLE ? free / 2 : getAlignment() == BOTTOM ? free : 0);
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				int h = c.getPreferredSize().height;
				c.setBounds(in.left + getHgap(), y, w, h);
				y += h + getVgap();
			}
		}
	}
}
