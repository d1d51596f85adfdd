/*
 * Offers three radio buttons in one group, where the selected button's index is the merge type,
 * plus an "all" box. The constructor fills the third button's text with the new name and selects
 * type 1, keep, by default.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks what to do with an object of a merged file whose name is taken: 0 replace the existing
 * one, 1 keep the existing one, 2 add the merged one renamed; "all" applies it to later clashes.
 */
public class DialogMergeOption extends DialogBase {
	private static final long serialVersionUID = 1L;
	private static MessageManager mm = IdeGtmMessage.get();
	private JRadioButton[] types = { new JRadioButton(mm.getMessage("dialogmergeoption.replace")),
			new JRadioButton(mm.getMessage("dialogmergeoption.skip")), new JRadioButton() };
	private JCheckBox all = new JCheckBox(mm.getMessage("dialogmergeoption.all"));

	/** titles: the kind of file and the kind of object, e.g. metadata and table. */
	public DialogMergeOption(String[] titles, String file, String name, String newName) {
		// titles needs at least two entries, since both titles[0] and titles[1] are read.
		super(mm.getMessage("dialogmergeoption.title"), 460, 240);
		types[2].setText(mm.getMessage("dialogmergeoption.rename", newName));
		JPanel p = new JPanel(new GridLayout(0, 1));
		p.add(new JLabel(mm.getMessage("dialogmergeoption.clash", titles[0], file, titles[1], name)));
		ButtonGroup g = new ButtonGroup();
		for (JRadioButton b : types) {
			g.add(b);
			p.add(b);
		}
		p.add(all);
		getContentPane().add(p);
		setType((byte) 1);
	}

	public void setType(byte type) {
		// type must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
		types[type].setSelected(true);
	}

	public byte getMergeType() {
		// Returns the index of the selected button, or 1, keep, when none is selected.
		for (byte i = 0; i < types.length; i++) {
			if (types[i].isSelected()) {
				return i;
			}
		}
		return 1;
	}

	public void setAll(boolean b) {
		all.setSelected(b);
	}

	public boolean isAll() {
		return all.isSelected();
	}
}
