package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Asks for a unit's host and port; a unit that is already listed is refused. */
public class DialogNodeInfo extends JDialog {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeDfxMessage.get();
	private JTextField textHost = new JTextField("127.0.0.1"), textPort = new JTextField("8281");
	private List<NodeInfo> existNodes;
	/**
	 * Stays CANCEL_OPTION when the dialog is closed by Cancel or the window frame; only a
	 * successful ok() changes it.
	 */
	private int option = JOptionPane.CANCEL_OPTION;

	public DialogNodeInfo() {
		super(GV.appFrame, StoreConst.TITLE_NODE, true);
		JPanel p = new JPanel(new GridLayout(2, 2, 5, 5));
		p.add(new JLabel(mm.getMessage("unitconsole.host")));
		p.add(textHost);
		p.add(new JLabel(mm.getMessage("unitconsole.port")));
		p.add(textPort);
		JButton ok = new JButton(IdeCommonMessage.get().getMessage("button.ok")),
				cancel = new JButton(mm.getMessage("button.cancel"));
		ok.addActionListener(e -> ok());
		cancel.addActionListener(e -> dispose());
		JPanel b = new JPanel();
		b.add(ok);
		b.add(cancel);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(b, BorderLayout.SOUTH);
		setSize(300, 130);
		GM.centerWindow(this);
	}

	/**
	 * A non-numeric port shows the exception and leaves the dialog open. The duplicate check uses
	 * NodeInfo equality, so "h" with port 1 matches an existing h:1 even if its other fields
	 * differ. With no list set, the check is skipped.
	 */
	private void ok() {
		NodeInfo ni;
		try {
			ni = new NodeInfo(textHost.getText().trim(), Integer.parseInt(textPort.getText().trim()));
		} catch (NumberFormatException e) {
			GM.showException(e);
			return;
		}
		if (existNodes != null && existNodes.contains(ni)) {
			JOptionPane.showMessageDialog(this, mm.getMessage("dialognodeinfo.exists", ni));
			return;
		}
		option = JOptionPane.OK_OPTION;
		dispose();
	}

	/**
	 * Passing null turns the duplicate check off.
	 */
	public void setExistNodes(List<NodeInfo> nodes) {
		existNodes = nodes;
	}

	public void setNodeInfo(String host, int port) {
		textHost.setText(host);
		textPort.setText(String.valueOf(port));
	}

	public int getOption() {
		return option;
	}

	public String getHost() {
		return textHost.getText().trim();
	}

	/**
	 * Parses the field again, so it throws on a non-numeric port; it is reliable only after
	 * getOption returns OK_OPTION.
	 */
	public int getPort() {
		return Integer.parseInt(textPort.getText().trim());
	}
}
