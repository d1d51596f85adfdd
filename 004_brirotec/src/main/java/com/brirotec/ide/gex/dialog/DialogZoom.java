/*
 * Offers zoom choices as radio buttons: fixed percentages, whole page and custom, with the custom
 * value in a spinner below them. setRatio maps an incoming ratio onto these controls. getRatio
 * turns the selection back into a factor, computing the whole-page factor from the active editor's
 * viewport.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.control.GexControl;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Zoom ratio: a fixed percentage, a custom one, or whole page (the ratio that fits the sheet into
 * the visible area).
 */
public class DialogZoom extends DialogGex {
	private static final int[] PERCENTS = { 200, 100, 75, 50 };
	/**
	 * Buttons 0 to 3 are the fixed percentages, index 4 is whole page and index 5 is custom.
	 */
	private JRadioButton[] jRB = new JRadioButton[PERCENTS.length + 2];
	private JSpinner jSCustom = new JSpinner(new SpinnerNumberModel(100, 10, 400, 5));

	public DialogZoom() {
		super("dialogzoom.title", 260, 260);
		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < jRB.length; i++) {
			jRB[i] = new JRadioButton(i < PERCENTS.length ? PERCENTS[i] + "%" : mm.getMessage(i == PERCENTS.length
					? "dialogzoom.whole" : "dialogzoom.custom"));
			bg.add(jRB[i]);
			addRow(i, null, jRB[i]);
		}
		addRow(jRB.length, null, jSCustom);
		jRB[1].setSelected(true);
	}

	/** A Float (1.0 is 100%) or any other object for whole page. */
	public void setRatio(Object ratio) {
		if (!(ratio instanceof Number)) {
			jRB[PERCENTS.length].setSelected(true);
			return;
		}
		// A ratio of 0.75 gives p = 75, which ends on the 75% button; 1.23 gives 123 and stays on
		// custom. The spinner is clamped to 10..400, so 5.0 shows 400.
		int p = Math.round(((Number) ratio).floatValue() * 100);
		jSCustom.setValue(new Integer(Math.max(10, Math.min(400, p))));
		// Custom is selected first, and a fixed button replaces it in the group when p equals one
		// of PERCENTS.
		jRB[PERCENTS.length + 1].setSelected(true);
		for (int i = 0; i < PERCENTS.length; i++) {
			if (PERCENTS[i] == p) {
				jRB[i].setSelected(true);
			}
		}
	}

	public boolean isWholePage() {
		return jRB[PERCENTS.length].isSelected();
	}

	public float getRatio() {
		for (int i = 0; i < PERCENTS.length; i++) {
			if (jRB[i].isSelected()) {
				return PERCENTS[i] / 100f;
			}
		}
		if (isWholePage() && GVGex.gexEditor != null) {
			GexControl c = GVGex.gexEditor.getComponent();
			Rectangle r = c.getViewport().getViewRect();
			Dimension d = c.getContentPanel().getPreferredSize();
			if (d.width > 0 && d.height > 0 && r.width > 0) {
				// Taking the smaller ratio makes both width and height fit: ratios 0.5 across and
				// 0.6 down give 0.5.
				return Math.min(r.width * c.scale / d.width, r.height * c.scale / d.height);
			}
		}
		// Whole page with no editor or an empty view falls back to 1, meaning 100%.
		return isWholePage() ? 1f : ((Number) jSCustom.getValue()).intValue() / 100f;
	}
}
