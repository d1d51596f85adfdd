/*
 * Base class of the designer's tool bars, which cannot be dragged loose. Subclasses add buttons
 * through getButton, which stores each button's command id as its component name. setButtonEnabled
 * and setButtonsEnabled later find buttons by that name to switch them on or off. Clicking a
 * button runs its id through GMGtm.executeCmd.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.common.AppMenu;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JToolBar;

/** The designer's tool bars: icon buttons that run GMGtm.executeCmd with their command id. */
public abstract class ToolBarFactory extends JToolBar {
	private static final long serialVersionUID = 1L;

	public ToolBarFactory() {
		setFloatable(false);
	}

	public abstract void setBarEnabled(boolean enabled);

	/** A button with the menu icon of key (m_&lt;text after the dot&gt;.gif) and the menu text as tip. */
	public JButton getButton(final short cmdId, String key) {
		JButton b = new JButton(AppMenu.getImageIcon(key));
		String tip = IdeGtmMessage.get().getMessage("menu." + key);
		// When no icon is found for the key, the button shows the tip text instead, so it is never
		// blank.
		if (b.getIcon() == null) {
			b.setText(tip);
		}
		b.setToolTipText(tip);
		// The id as text is the key that setButtonEnabled matches against; for example, id 5802
		// gives the name "5802".
		b.setName(Short.toString(cmdId));
		b.setFocusable(false);
		b.addActionListener(e -> GMGtm.executeCmd(cmdId));
		return b;
	}

	/** Buttons for the remote file centre: login, logout, upload. */
	public void addRemoteButton() {
		add(getButton((short) 5801, "server.login"));
		add(getButton((short) 5802, "server.logout"));
		add(getButton((short) 5812, "server.upload"));
		// Logout and upload start enabled only when the file tree exists and lists at least one
		// server. Login stays enabled.
		boolean has = GVGtm.fileTree != null && GVGtm.fileTree.getServerList() != null &&
				!GVGtm.fileTree.getServerList().isEmpty();
		setButtonsEnabled(new short[] { 5802, 5812 }, has);
	}

	public void setButtonsEnabled(short[] cmdIds, boolean enabled) {
		for (short id : cmdIds) {
			setButtonEnabled(id, enabled);
		}
	}

	public void setButtonEnabled(short cmdId, boolean enabled) {
		// Every component with a matching name changes state, so buttons with duplicate ids all
		// change together. An id with no button changes nothing. Separators have no such name and
		// are never matched.
		for (Component c : getComponents())
			if (Short.toString(cmdId).equals(c.getName())) {
				c.setEnabled(enabled);
			}
	}
}
