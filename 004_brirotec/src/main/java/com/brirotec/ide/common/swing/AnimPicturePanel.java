/*
 * A panel holding one label whose icon GM.getImageIcon loads from the anim.gif resource, placed in
 * the BorderLayout centre.
 */
package com.brirotec.ide.common.swing;

import com.brirotec.ide.common.GM;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** The advertising strip under a sheet: shows the picture at /com/brirotec/ide/common/resources/anim.gif. */
public class AnimPicturePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public AnimPicturePanel() {
		super(new BorderLayout());
		add(new JLabel(GM.getImageIcon("/com/brirotec/ide/common/resources/anim.gif")), BorderLayout.CENTER);
	}
}
