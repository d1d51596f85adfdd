/*
 * Non-modal box showing a given link text; setURL places it at the owner's x and a given y, and
 * the OK/Cancel row appears only when it is closable.
 */
package com.brirotec.ide.common.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;

/** An advertisement box of w x h below the owner; closable or not. Shows the link it is given. */
public class DialogAdv extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JLabel link = new JLabel();

	public DialogAdv(Frame owner, int w, int h, boolean closable) {
		super(owner, "dialogadv.title", w, h);
		setModal(false);
		getContentPane().add(link, BorderLayout.CENTER);
		buttons.setVisible(closable);
	}

	/** Shows url, with the box's top at y. */
	public void setURL(String url, int y) {
		link.setText(url);
		setLocation(getOwner() == null ? 0 : getOwner().getX(), y);
	}

	public void setVisible(boolean b) {
		// The location is saved and put back after showing, because DialogBase.setVisible calls
		// GM.setWindowDimension before the window appears.
		java.awt.Point p = getLocation();
		super.setVisible(b);
		if (b) {
			setLocation(p);
		}
	}
}
