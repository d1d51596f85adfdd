/*
 * Modal editor for one view out of an export config: its name, either an export file or a
 * connection plus table, and the overwrite flag. setViewOut must be called before getViewOut,
 * because getViewOut writes the controls back into that same object instead of creating a new one.
 * OK is accepted only with a unique, non-empty name and at least one target.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.btx.meta.ViewOut;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 导出视图对话框：名称、导出文件（btx/ctx/txt/csv/xls，由扩展名决定类型），
 * 或不填文件而导出到数据连接db的表table，以及覆盖/追加
 */
public class DialogViewOut extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	int m_option = JOptionPane.CLOSED_OPTION;
	JTextField tfName = new JTextField();
	JTextField tfFile = new JTextField();
	JButton btFile = new JButton("...");
	/**
	 * Editable, so a connection name that is not in the list can also be typed in.
	 */
	JComboBox cbDB = new JComboBox(GV.dsModel.listNames());
	JTextField tfTable = new JTextField();
	JCheckBox cbOverWrite = new JCheckBox(mm.getMessage("dialogviewout.overwrite"));
	JButton jBOK = new JButton(mm.getMessage("button.ok"));
	JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	ArrayList<String> existNames;
	/**
	 * Holds the object given to setViewOut. getViewOut changes and returns it, so the caller's own
	 * view out is updated in place.
	 */
	ViewOut vo;

	public DialogViewOut(ArrayList<String> existNames) {
		super(GV.appFrame, mm.getMessage("dialogviewout.title"), true);
		this.existNames = existNames;
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(mm.getMessage("label.name")), GM.getGBC(1, 1));
		p.add(tfName, GM.getGBC(1, 2, true));
		p.add(new JLabel(mm.getMessage("dialogviewout.file")), GM.getGBC(2, 1));
		p.add(tfFile, GM.getGBC(2, 2, true));
		p.add(btFile, GM.getGBC(2, 3));
		p.add(new JLabel(mm.getMessage("label.DB")), GM.getGBC(3, 1));
		p.add(cbDB, GM.getGBC(3, 2, true));
		p.add(new JLabel(mm.getMessage("label.table")), GM.getGBC(4, 1));
		p.add(tfTable, GM.getGBC(4, 2, true));
		p.add(cbOverWrite, GM.getGBC(5, 2, true));
		JPanel right = new JPanel(new VFlowLayout());
		right.add(jBOK);
		right.add(jBCancel);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		btFile.addActionListener(this);
		cbDB.setEditable(true);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(right, BorderLayout.EAST);
		setSize(500, 220);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	public int getOption() {
		return m_option;
	}

	public void setViewOut(ViewOut vo) {
		this.vo = vo;
		tfName.setText(vo.getName());
		tfFile.setText(vo.getExportFile());
		// Because the combo box is editable, a name missing from the list is still shown as the
		// selection.
		cbDB.setSelectedItem(vo.getDB());
		tfTable.setText(vo.getTable());
		cbOverWrite.setSelected(vo.isOverWrite());
	}

	/** The fields and computes of the view out given to setViewOut are kept. */
	public ViewOut getViewOut() {
		vo.setName(tfName.getText());
		String file = tfFile.getText();
		// A blank file is stored as null rather than as empty text.
		vo.setExportFile(StringUtils.isValidString(file) ? file : null);
		// The connection and table are stored even when a file is set; neither pair clears the
		// other.
		vo.setDB((String) cbDB.getSelectedItem());
		vo.setTable(tfTable.getText());
		vo.setOverWrite(cbOverWrite.isSelected());
		return vo;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btFile) {
			// The chooser offers only the listed extensions. A chosen path replaces the text, and
			// cancelling leaves the text unchanged.
			File f = GM.dialogSelectFile("btx,ctx,txt,csv,xls,xlsx");
			if (f != null) {
				tfFile.setText(f.getAbsolutePath());
			}
			return;
		}
		if (src == jBOK) {
			String name = tfName.getText();
			String msg = null;
			// Checks run in order and only the first failure is reported: empty name, then
			// duplicate name, then no target. A target is a non-blank file, or else a selected
			// connection together with a non-blank table. For example, a blank file with a
			// connection chosen but a blank table fails.
			if (!StringUtils.isValidString(name)) {
				msg = "dialogtxtconfig.emptyname";
			} else if (existNames.contains(name)) {
				msg = "dialogtxtconfig.dupname";
			} else if (!StringUtils.isValidString(tfFile.getText())
					&& (cbDB.getSelectedItem() == null || !StringUtils.isValidString(tfTable.getText())))
				msg = "dialogviewout.notarget";
			if (msg != null) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(msg));
				return;
			}
			m_option = JOptionPane.OK_OPTION;
		} else {
			// The file button has already returned above, so only Cancel reaches this branch.
			m_option = JOptionPane.CANCEL_OPTION;
		}
		// The window size is saved on OK and Cancel, but not when a file is picked.
		GM.setWindowDimension(this);
		dispose();
	}
}
