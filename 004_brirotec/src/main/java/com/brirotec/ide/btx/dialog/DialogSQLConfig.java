/*
 * Modal editor for an SQL source, implementing ISrcEditor. It holds a connection chosen from the
 * data source names, the SQL text, a keys-sorted flag, a parameter table, and the field table
 * shared with DialogTxtConfig. setConfig loads an SQLConfig into the controls, and getConfig
 * builds a new one from them. Refresh first puts the export config's arguments into a fresh
 * Context, so parameter expressions that refer to export parameters can be evaluated. OK is set
 * only after checkFields passes.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.ExportConfig;
import com.brirotec.ide.btx.meta.SQLConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * SQL数据源对话框：数据连接、SQL语句与其参数（表达式，可引用导出配置的参数）、字段
 */
public class DialogSQLConfig extends JDialog implements ActionListener, ISrcEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	int m_option = JOptionPane.CLOSED_OPTION;
	JTextField tfName = new JTextField();
	JComboBox cbDB = new JComboBox(GV.dsModel.listNames());
	JTextArea taSQL = new JTextArea(4, 30);
	JCheckBox cbKeysSorted = new JCheckBox(mm.getMessage("label.keyssorted"));
	JTableEx tableParams = new JTableEx(mm.getMessage("dialogtableconfig.tableparams"));
	JTableEx tableFields = DialogTxtConfig.newFieldTable();
	JButton jBOK = new JButton(mm.getMessage("button.ok"));
	JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	/**
	 * The field and parameter tables each have their own add and delete buttons, and
	 * actionPerformed tells them apart by identity.
	 */
	JButton refresh, addF, deleteF, addP, deleteP;
	ArrayList<String> existNames;
	/**
	 * The export config whose parameters prepareArg places in the Context on refresh.
	 */
	ExportConfig ec;

	public DialogSQLConfig(ArrayList<String> existNames, ExportConfig ec) {
		super(GV.appFrame, mm.getMessage("dstype.sql"), true);
		this.existNames = existNames;
		this.ec = ec;
		refresh = SheetExportConfig.createButton("Refresh", mm.getMessage("dialogtxtconfig.refresh"), this);
		addF = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), this);
		deleteF = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), this);
		addP = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), this);
		deleteP = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), this);
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(mm.getMessage("label.name")), GM.getGBC(1, 1));
		p.add(tfName, GM.getGBC(1, 2, true));
		p.add(new JLabel(mm.getMessage("label.DB")), GM.getGBC(1, 3));
		p.add(cbDB, GM.getGBC(1, 4, true));
		p.add(new JLabel("SQL"), GM.getGBC(2, 1));
		GridBagConstraints gbc = GM.getGBC(2, 2, true, true);
		gbc.gridwidth = 3;
		p.add(new JScrollPane(taSQL), gbc);
		gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 4;
		p.add(cbKeysSorted, gbc);
		JPanel tables = new JPanel(new GridLayout(1, 2));
		tables.add(tablePanel(mm.getMessage("label.field"), tableFields, refresh, addF, deleteF));
		tables.add(tablePanel(mm.getMessage("label.params"), tableParams, addP, deleteP));
		JPanel right = new JPanel(new VFlowLayout());
		right.add(jBOK);
		right.add(jBCancel);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		getContentPane().add(p, BorderLayout.NORTH);
		getContentPane().add(tables, BorderLayout.CENTER);
		getContentPane().add(right, BorderLayout.EAST);
		// Column 0 is set as the index column; column 1 holds the parameter expressions that
		// getConfig reads.
		tableParams.setIndexCol(0);
		setSize(700, 420);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	/**
	 * Lays out a title label and then the given buttons on one row above a scrolling table. The
	 * buttons take columns 2, 3 and so on, in argument order.
	 */
	static JPanel tablePanel(String title, JTableEx table, JButton... buttons) {
		JPanel tool = new JPanel(new GridBagLayout());
		tool.add(new JLabel(title), GM.getGBC(1, 1, true));
		for (int i = 0; i < buttons.length; i++) {
			tool.add(buttons[i], GM.getGBC(1, i + 2));
		}
		JPanel p = new JPanel(new BorderLayout());
		p.add(tool, BorderLayout.NORTH);
		p.add(new JScrollPane(table), BorderLayout.CENTER);
		return p;
	}

	public int getOption() {
		return m_option;
	}

	/** A query has no file or table name to take the source name from. */
	public void setDefaultName() {
	}

	public void setConfig(SrcConfig sc) {
		SQLConfig c = (SQLConfig) sc;
		tfName.setText(c.getName());
		// A null connection name leaves the combo box's current selection, by default its first
		// name.
		if (c.getDB() != null) {
			cbDB.setSelectedItem(c.getDB());
		}
		taSQL.setText(c.getSQL());
		cbKeysSorted.setSelected(c.isKeysSorted());
		// Rows are cleared first, so calling setConfig twice does not list the parameters twice.
		tableParams.removeAllRows();
		if (c.getParamValues() != null) {
			for (String v : c.getParamValues()) {
				// Each stored value becomes a row with 0 in the first column and the expression in
				// the second.
				tableParams.addRow(new Object[] { 0, v });
			}
		}
		DialogTxtConfig.setFields(tableFields, c);
	}

	public SrcConfig getConfig() {
		// Runs first so the parameter values read below include any edit still pending in the
		// table.
		tableParams.acceptText();
		SQLConfig c = new SQLConfig();
		c.setName(tfName.getText());
		// getSelectedItem is null when the list of names is empty, and the config then has no
		// connection.
		c.setDB((String) cbDB.getSelectedItem());
		c.setSQL(taSQL.getText());
		c.setKeysSorted(cbKeysSorted.isSelected());
		// With no parameter rows the value list is left unset rather than set to an empty list;
		// setConfig reads that back as no rows.
		if (tableParams.getRowCount() > 0) {
			List<String> values = new ArrayList<String>();
			for (int r = 0; r < tableParams.getRowCount(); r++) {
				values.add((String) tableParams.getValueAt(r, 1));
			}
			c.setParamValues(values);
		}
		DialogTxtConfig.getFields(tableFields, c);
		return c;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		try {
			if (src == refresh) {
				// Refresh builds the config from the current controls, including unsaved SQL and
				// parameters. It then evaluates that config in a Context that prepareArg has
				// filled from the export config.
				Context ctx = new Context();
				SheetExportConfig.prepareArg(ctx, ec, true);
				DialogTxtConfig.refreshFields(tableFields, getConfig().getOriginalDataStruct(ctx));
			} else if (src == addF) {
				// As in the ctx dialog, a new field row starts with byte 0 in the statistic
				// column.
				tableFields.setValueAt((byte) 0, tableFields.addRow(), DialogTxtConfig.COL_STATISTIC);
			} else if (src == deleteF) {
				tableFields.deleteSelectedRows();
			} else if (src == addP) {
				// Parameter rows start without a value, and getConfig reads column 1 of each row.
				tableParams.addRow();
			} else if (src == deleteP) {
				tableParams.deleteSelectedRows();
			} else if (src == jBOK) {
				if (!DialogTxtConfig.checkFields(existNames, tfName.getText(), tableFields)) {
					return;
				}
				m_option = JOptionPane.OK_OPTION;
				GM.setWindowDimension(this);
				dispose();
			} else {
				// Cancel is the only button left, so every source not matched above closes with
				// CANCEL_OPTION.
				m_option = JOptionPane.CANCEL_OPTION;
				GM.setWindowDimension(this);
				dispose();
			}
		} catch (Exception x) {
			// Failures while reading the structure, for example from the connection or the SQL,
			// are shown and the dialog stays open.
			GM.showException(x);
		}
	}
}
