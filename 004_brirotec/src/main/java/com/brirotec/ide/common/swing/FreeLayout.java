/*
 * A LayoutManager2 that stores one FreeConstraints per component given through the constraints
 * form of add, and sets each component's bounds from it, shifted by the container's insets. The
 * preferred size is the union of those bounds unless setWidth or setHeight fixed a dimension, and
 * the minimum equals the preferred size. A component without constraints sits at 0,0 with its
 * preferred size.
 */
package com.brirotec.ide.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.HashMap;

/** Places each component at its FreeConstraints; the preferred size covers them all. */
public class FreeLayout implements LayoutManager2 {
	private HashMap<Component, FreeConstraints> map = new HashMap<Component, FreeConstraints>();
	/**
	 * -1 means compute from the components; a value of 0 or more replaces the computed size and
	 * already includes the insets.
	 */
	private int width = -1, height = -1;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof FreeConstraints) {
			map.put(comp, (FreeConstraints) constraints);
		}
	}

	/**
	 * The name form stores nothing, so such a component falls back to 0,0 at its preferred size.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		map.remove(comp);
	}

	private int[] bounds(Component c) {
		FreeConstraints fc = map.get(c);
		Dimension d = c.getPreferredSize();
		if (fc == null) {
			return new int[] { 0, 0, d.width, d.height };
		}
		// Constraints 10,20,-1,30 for a component preferring 80x25 give bounds 10,20,80,30.
		return new int[] { fc.x, fc.y, fc.width < 0 ? d.width : fc.width, fc.height < 0 ? d.height : fc.height };
	}

	public Dimension preferredLayoutSize(Container target) {
		int w = 0, h = 0;
		for (Component c : target.getComponents()) {
			int[] b = bounds(c);
			// Only the far edges count and the area starts at the origin: one component at 10,20
			// sized 80x30 gives 90 by 50 before insets.
			w = Math.max(w, b[0] + b[2]);
			h = Math.max(h, b[1] + b[3]);
		}
		java.awt.Insets in = target.getInsets();
		return new Dimension(width >= 0 ? width : w + in.left + in.right, height >= 0 ? height : h + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container target) {
		return preferredLayoutSize(target);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container target) {
		java.awt.Insets in = target.getInsets();
		for (Component c : target.getComponents()) {
			int[] b = bounds(c);
			c.setBounds(in.left + b[0], in.top + b[1], b[2], b[3]);
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	/**
	 * No sizes are cached, since bounds are recomputed on every call, so there is nothing to drop.
	 */
	public void invalidateLayout(Container target) {
	}
}
