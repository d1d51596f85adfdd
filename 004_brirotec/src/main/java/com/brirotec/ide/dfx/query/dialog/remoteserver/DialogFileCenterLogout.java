/*
 * Lets the user pick one of the server names registered in GV. On OK it removes that server from
 * the file tree, drops its entry from the remote data source model, clears it as the selected
 * server if it was selected, and refreshes two toolbar buttons.
 */
package com.brirotec.ide.dfx.query.dialog.remoteserver;

import com.brirotec.ide.custom.Server;
import com.brirotec.ide.dfx.query.GVGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.dialog.DialogBase;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Logs out of a file centre: it leaves the file tree and its remote data sources are dropped. */
public class DialogFileCenterLogout extends DialogBase {
	private static final long serialVersionUID = 1L;
	private JComboBox servers = new JComboBox(GV.getServerNames());

	public DialogFileCenterLogout() {
		super(IdeGtmMessage.get().getMessage("dialogfilecenterlogout.title"), 360, 130);
		JPanel p = new JPanel(new FlowLayout());
		p.add(new JLabel(IdeGtmMessage.get().getMessage("dialogfilecenter.server")));
		p.add(servers);
		getContentPane().add(p);
		if (GV.selectServer != null) {
			servers.setSelectedItem(GV.selectServer);
		}
	}

	protected boolean ok() {
		Server server = GV.getServer((String) servers.getSelectedItem());
		if (server == null) {
			// When no server has the chosen name there is nothing to do, and the dialog still
			// closes.
			return true;
		}
		try {
			GV.fileTree.deleteServer(server); // it logs out: a second logout is refused
		} catch (Exception e) {
			// The failure is shown, but the data source entry and the selection below are still
			// cleared.
			GM.showException(e);
		}
		if (GV.dsModelRemote != null) {
			GV.dsModelRemote.remove(server.getName());
		}
		if (server.getName().equals(GV.selectServer)) {
			GV.selectServer = null;
		}
		// The two buttons stay enabled only while at least one server name remains after the
		// logout.
		GVGtm.appTool.setButtonsEnabled(new short[] { 5802, 5812 }, !GV.getServerNames().isEmpty()); // as the menu
		return true;
	}
}
