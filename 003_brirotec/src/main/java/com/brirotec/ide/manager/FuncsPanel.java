/*
 * Shows sixteen function-point flags as disabled check boxes, relabelled and ticked on each reset.
 */
package com.brirotec.ide.manager;

import com.brirotec.resources.ManageMsg;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Function points of a licence: one read-only check box per bit of fps, labelled as in reg.DialogControls. */
class FuncsPanel extends JPanel {
	private final JCheckBox[] boxes = new JCheckBox[16];

	FuncsPanel() {
		super(new GridLayout(0, 1));
		setBorder(BorderFactory.createTitledBorder(ManageMsg.get().getMessage("dsl.fps")));
		for (int i = 0; i < boxes.length; i++) {
			add(boxes[i] = new JCheckBox());
			boxes[i].setEnabled(false);
		}
	}

	/** Product 2 has its own labels; every other product uses the program labels. */
	void reset(byte product, long fps) {
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].setText(ManageMsg.get().getMessage("fps." + (product == 2 ? 2 : 1) + "." + i));
			// Box i is ticked when bit i of fps is set: fps 5 ticks boxes 0 and 2; bits above 15
			// are not shown.
			boxes[i].setSelected((fps >> i & 1) == 1);
		}
	}
}
