/*
 * Modal editor for a composite-table (ctx) source, implementing ISrcEditor. setConfig fills the
 * controls from a BCtxConfig, and getConfig builds a fresh BCtxConfig from them. Field rows go
 * through DialogTxtConfig's shared helpers, so the field table has the same columns as in the
 * text-source dialog. Choosing a file also refreshes the field table from the file's structure.
 * The caller shows the dialog and then reads getOption, which becomes OK only after the name and
 * fields pass checkFields.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.BCtxConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 组表（ctx）数据源对话框：文件、密码、过滤表达式与字段
 */
public class DialogBCtxConfig extends JDialog implements ActionListener, ISrcEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	/**
	 * Stays CLOSED_OPTION when the window is closed without a button, so callers can tell that
	 * apart from an explicit cancel.
	 */
	int m_option = JOptionPane.CLOSED_OPTION;
	/**
	 * Set by setDefaultName; only then does choosing a file overwrite the name field.
	 */
	boolean isDefaultName = false;
	JTextField tfName = new JTextField();
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");
	JPasswordField pfPwd = new JPasswordField();
	JTextField tfSelect = new JTextField();
	JCheckBox cbKeysSorted = new JCheckBox(mm.getMessage("label.keyssorted"));
	JTableEx tableFields = DialogTxtConfig.newFieldTable();
	JButton jBOK = new JButton(mm.getMessage("button.ok"));
	JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	JButton refresh, add, delete;
	/**
	 * Names already used by other sources, handed to checkFields on OK together with the entered
	 * name.
	 */
	ArrayList<String> existNames;

	public DialogBCtxConfig(ArrayList<String> existNames) {
		super(GV.appFrame, mm.getMessage("dstype.bctx"), true);
		this.existNames = existNames;
		// All three table buttons take this dialog as their listener, so actionPerformed tells
		// them apart by identity.
		refresh = SheetExportConfig.createButton("Refresh", mm.getMessage("dialogtxtconfig.refresh"), this);
		add = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), this);
		delete = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), this);
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(mm.getMessage("label.name")), GM.getGBC(1, 1));
		p.add(tfName, GM.getGBC(1, 2, true));
		p.add(new JLabel(mm.getMessage("label.password")), GM.getGBC(1, 3));
		p.add(pfPwd, GM.getGBC(1, 4, true));
		p.add(new JLabel(mm.getMessage("label.filename")), GM.getGBC(2, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
		// The file row spans three columns, so the path field and its browse button stretch under
		// the name and password pair.
		GridBagConstraints gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		p.add(tmp, gbc);
		p.add(new JLabel(mm.getMessage("label.filterexp")), GM.getGBC(3, 1));
		p.add(tfSelect, GM.getGBC(3, 2, true));
		gbc = GM.getGBC(3, 3, true);
		gbc.gridwidth = 2;
		p.add(cbKeysSorted, gbc);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(mm.getMessage("label.field")), GM.getGBC(1, 1, true));
		tmp.add(refresh, GM.getGBC(1, 2));
		tmp.add(add, GM.getGBC(1, 3));
		tmp.add(delete, GM.getGBC(1, 4));
		gbc = GM.getGBC(4, 1, true);
		gbc.gridwidth = 4;
		p.add(tmp, gbc);
		gbc = GM.getGBC(5, 1, true, true);
		gbc.gridwidth = 4;
		p.add(new JScrollPane(tableFields), gbc);
		JPanel right = new JPanel(new VFlowLayout());
		right.add(jBOK);
		right.add(jBCancel);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		btnFileName.addActionListener(this);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(right, BorderLayout.EAST);
		setSize(600, 380);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
		isDefaultName = true;
	}

	public void setConfig(SrcConfig sc) {
		BCtxConfig c = (BCtxConfig) sc;
		tfName.setText(c.getName());
		tfFileName.setText(c.getFileName());
		pfPwd.setText(c.getPwd());
		tfSelect.setText(c.getSelect());
		cbKeysSorted.setSelected(c.isKeysSorted());
		DialogTxtConfig.setFields(tableFields, c);
	}

	public SrcConfig getConfig() {
		// Every call builds a new config, so refresh and OK each see the current controls, and the
		// config passed to setConfig is never changed.
		BCtxConfig c = new BCtxConfig();
		c.setName(tfName.getText());
		c.setFileName(tfFileName.getText());
		// getPassword returns a char array, which is copied into a String for the config.
		c.setPwd(new String(pfPwd.getPassword()));
		c.setSelect(tfSelect.getText());
		c.setKeysSorted(cbKeysSorted.isSelected());
		DialogTxtConfig.getFields(tableFields, c);
		return c;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		try {
			if (src == btnFileName) {
				File f = GM.dialogSelectFile("ctx");
				if (f == null) {
					return;
				}
				tfFileName.setText(f.getAbsolutePath());
				if (isDefaultName) {
					// The pattern strips everything from the first dot onward, so sales.v2.ctx
					// becomes sales.
					tfName.setText(f.getName().replaceFirst("\\..*$", ""));
				}
				// Falling through as refresh makes a newly chosen file load its field list
				// straight away.
				src = refresh;
			}
			if (src == refresh) {
				// A fresh, empty Context is used here; no export parameters are prepared, unlike
				// the refresh in the SQL dialog.
				DialogTxtConfig.refreshFields(tableFields, getConfig().getOriginalDataStruct(new Context()));
			} else if (src == add) {
				// addRow returns the new row's index, and the new field starts with byte 0 in the
				// statistic column.
				tableFields.setValueAt((byte) 0, tableFields.addRow(), DialogTxtConfig.COL_STATISTIC);
			} else if (src == delete) {
				tableFields.deleteSelectedRows();
			} else if (src == jBOK) {
				// A failed check keeps the dialog open and leaves m_option unchanged.
				if (!DialogTxtConfig.checkFields(existNames, tfName.getText(), tableFields)) {
					return;
				}
				m_option = JOptionPane.OK_OPTION;
				GM.setWindowDimension(this);
				dispose();
			} else if (src == jBCancel) {
				m_option = JOptionPane.CANCEL_OPTION;
				GM.setWindowDimension(this);
				dispose();
			}
		} catch (Exception x) {
			// Any exception, for example from reading the file's structure on refresh, is shown
			// and the dialog stays open.
			GM.showException(x);
		}
	}
}
