/*
 * Modal dialog that asks for one export-definition name. OK is accepted only for a name that
 * passes isValidString and is not already in existNames; otherwise a message is shown and the
 * dialog stays open. Callers read getOption and then getName.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 导出定义名称对话框：名称不能为空，也不能与existNames重复
 */
public class DialogExportDefineName extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	/**
	 * Closing the window leaves CLOSED_OPTION; OK and Cancel each set their own value.
	 */
	int m_option = JOptionPane.CLOSED_OPTION;
	JTextField tfName = new JTextField();
	JButton jBOK = new JButton(mm.getMessage("button.ok"));
	JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	ArrayList<String> existNames;

	public DialogExportDefineName(ArrayList<String> existNames) {
		super(GV.appFrame, mm.getMessage("dialogexportdefinename.title"), true);
		this.existNames = existNames;
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(mm.getMessage("label.name")), GM.getGBC(1, 1));
		p.add(tfName, GM.getGBC(1, 2, true));
		JPanel right = new JPanel(new VFlowLayout());
		right.add(jBOK);
		right.add(jBCancel);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(right, BorderLayout.EAST);
		setSize(400, 120);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	public int getOption() {
		return m_option;
	}

	public void setName(String name) {
		// setName and getName override the component's own name property and redirect it to the
		// text field.
		tfName.setText(name);
	}

	public String getName() {
		// tfName is still null while the superclass constructor runs, before the field
		// initializers. A getName call at that point falls back to the component name instead of
		// failing.
		return tfName == null ? super.getName() : tfName.getText();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jBOK) {
			String name = tfName.getText();
			if (!StringUtils.isValidString(name)) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.emptyname"));
				return;
			}
			// contains compares with equals, so the match is exact and case-sensitive; for
			// example, Sales passes when only sales exists.
			if (existNames.contains(name)) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.dupname"));
				return;
			}
			m_option = JOptionPane.OK_OPTION;
		} else {
			// Any source other than OK, which here means Cancel, closes with CANCEL_OPTION.
			m_option = JOptionPane.CANCEL_OPTION;
		}
		GM.setWindowDimension(this);
		dispose();
	}
}
