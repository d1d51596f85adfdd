/*
 * Modal Swing dialog that edits an Excel data source: its name, workbook file, filter expression,
 * one sheet, password, a keys-sorted flag and a field table of column name, key flag and statistic
 * code. setConfig fills the form from an XlsConfig, and getConfig builds a new XlsConfig from
 * whatever the form holds. Choosing a file or changing the sheet reads sheet and column names from
 * the workbook through XlsConfig's static helpers, and refresh rebuilds the field table from them.
 * After the modal dialog closes, the caller reads getOption to learn whether OK was accepted.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.XlsConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogXlsConfig extends JDialog implements ActionListener, ISrcEditor {
	private static final long serialVersionUID = -5914887641723520230L;
	static MessageManager mm = BtxMessage.get();
	
	/**
	 * When true, refresh overwrites the name field with the workbook's base file name. Set by
	 * setDefaultName and recomputed from the name field's text on each typed key.
	 */
	boolean isDefaultName = false;
	/**
	 * True while setConfig fills the sheet list, so sheet selection events do not run refresh().
	 */
	boolean isLoading = false;
	/**
	 * Only OK and Cancel change this, so closing the window with its close box leaves it at
	 * CLOSED_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelFileName = new JLabel("文件名称");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");
	JLabel labelSelect = new JLabel("过滤表达式");
	JTextField tfSelect = new JTextField();
	JLabel labelSheet = new JLabel("页面");
	JComboBox cbSheet = new JComboBox();
	JLabel labelPwd = new JLabel("密码");
	JPasswordField pfPwd = new JPasswordField();
	JCheckBox cbKeysSorted = new JCheckBox("已经按照主键升序排序");

	JButton refresh, add, delete, shiftUp, shiftDown;
	JLabel labelFields = new JLabel("字段");
	/**
	 * Column indices into tableFields: a row-number column, the field name, a key checkbox and a
	 * statistic dropdown, all configured at the end of rqInit.
	 */
	int COL_INDEX = 0, COL_NAME = 1, COL_KEY = 2, COL_STATISTIC = 3;
	JTableEx tableFields = new JTableEx(mm.getMessage("dialogtxtconfig.tablefields"));
	JScrollPane spFields = new JScrollPane(tableFields);
	
	/**
	 * Names already in use, handed to DialogTxtConfig.checkFields when OK is pressed.
	 */
	ArrayList<String> existNames;

	/**
	 * Any exception while building the form is shown to the user and not rethrown, so the dialog
	 * is still created.
	 */
	public DialogXlsConfig(ArrayList<String> existNames) {
		super(GV.appFrame, "Excel数据源", true);
		try {
			this.existNames = existNames;
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}
	
	/**
	 * Clears the combo first, so a null list leaves it empty and no earlier sheet names remain.
	 */
	private void loadSheets(List<String> sheets) {
		cbSheet.removeAllItems();
		if (sheets == null) return;
		
		for (String sheetName : sheets) {
			cbSheet.addItem(sheetName);
		}
	}

	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * Sheet names are listed from the config's file before tfFileName is set, and isLoading keeps
	 * the resulting selection changes from rebuilding the field table.
	 */
	public void setConfig(SrcConfig sc)
	{
		XlsConfig xc = (XlsConfig) sc;
		tfName.setText(xc.getName());
		tfSelect.setText(xc.getSelect());
		cbKeysSorted.setSelected(xc.isKeysSorted());
		isLoading = true;
		try {
			loadSheets(XlsConfig.listSheetNames(xc.getFileName()));
		} catch (Exception x) {
			GM.showException(x);
		}
		List<String> sheets = xc.getSheets();
		// Only the first sheet of the stored list is selected, because the dialog edits a single
		// sheet.
		if (sheets != null) cbSheet.setSelectedItem(sheets.get(0));
		isLoading = false;
		tfFileName.setText(xc.getFileName());
		String field;
		byte statistic;
		List<String> fields = xc.getFields();
		List<Byte> statistics = xc.getStatistics();
		List<String> keys = xc.getKeys();
		// Rows are appended without clearing the table, and statistics is read at the same index
		// as fields, so it needs at least as many entries.
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				field = fields.get(i);
				statistic = statistics.get(i);
				tableFields.addRow(new Object[]{0, field, DialogTxtConfig.isKey(keys, field), statistic});
			}
		}
		pfPwd.setText(xc.getPwd());
	}

	/**
	 * acceptText first commits any cell still being edited, so the typed value is included in the
	 * result.
	 */
	public SrcConfig getConfig()
	{
		tableFields.acceptText();
		XlsConfig xc = new XlsConfig();
		xc.setName(tfName.getText());
		xc.setSelect(tfSelect.getText());
		xc.setKeysSorted(cbKeysSorted.isSelected());
		String tmp = (String) cbSheet.getSelectedItem();
		// A blank sheet selection leaves the config's sheet list unset; otherwise it holds exactly
		// the selected sheet.
		if (StringUtils.isValidString(tmp)) {
			ArrayList<String> sheets = new ArrayList<String>();
			sheets.add(tmp);
			xc.setSheets(sheets);
		}
		xc.setFileName(tfFileName.getText());
		
		int rows = tableFields.getRowCount();
		// An empty table yields null lists, while a table whose names are all blank yields empty
		// lists.
		if (rows != 0) {
			String field;
			byte statistic;
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<Byte> statistics = new ArrayList<Byte>();
			ArrayList<String> keys = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				field = (String) tableFields.getValueAt(r, COL_NAME);
				// Rows with a blank name are skipped together with their statistic and key,
				// keeping the lists aligned: rows "id" (key), "" and "amt" give fields [id, amt]
				// and keys [id].
				if (StringUtils.isValidString(field)) {
					fields.add(field);
					
					statistic = DialogTxtConfig.getStatistic(tableFields, r);
					statistics.add(statistic);

					boolean isKey = false;
					Object KEY = tableFields.getValueAt(r, COL_KEY);
					// A key cell that was never set counts as not a key.
					if (KEY != null) {
						isKey = ((Boolean) KEY).booleanValue();
					}
					if (isKey) keys.add(field);
				}
			}
			xc.setFields(fields);
			xc.setStatistics(statistics);
			xc.setKeys(keys);
		} else {
			xc.setFields(null);
			xc.setStatistics(null);
			xc.setKeys(null);
		}
		// The password is read from the field's char array and stored as a String.
		xc.setPwd(new String(pfPwd.getPassword()));
		return xc;
	}

	/**
	 * Runs after rqInit, replacing the hard-coded Chinese texts set there with localized messages.
	 */
	private void resetLangText()
	{
		setTitle(mm.getMessage("dstype.xls"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelSelect.setText(mm.getMessage("label.filterexp"));
		labelFields.setText(mm.getMessage("label.field"));
		labelSheet.setText(mm.getMessage("label.sheet"));
		labelPwd.setText(mm.getMessage("label.pwd"));
		cbKeysSorted.setText(mm.getMessage("label.keyssorted"));
	}

	/**
	 * OK and Cancel report to the dialog's own actionPerformed. One shared listener, al,
	 * dispatches by event source for the table buttons, the file button and the sheet combo.
	 */
	private void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object src = e.getSource();
					if (src == add) {
						tableFields.addRow();
					} else if (src == refresh || (src == cbSheet && !isLoading)) {
						refresh();
					} else if (src == delete) {
						tableFields.deleteSelectedRows();
					} else if (src == shiftUp) {
						tableFields.shiftUp();
					} else if (src == shiftDown) {
						tableFields.shiftDown();
					} else if (src == btnFileName) {
						// The path is stored before the sheets are loaded, so refresh reads the
						// newly chosen file.
						File file = GM.dialogSelectFile("xlsx,xls");
						if (file != null) {
							tfFileName.setText(file.getAbsolutePath());
							List<String> sheets = XlsConfig.listSheetNames(file.getAbsolutePath());
							loadSheets(sheets);
							refresh();
						}
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};
		
		tfName.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				isDefaultName = tfName.getText().isEmpty();
			}
		});
		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tfName, gbc);

		panelCenter.add(labelFileName, GM.getGBC(2, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		btnFileName.addActionListener(al);
		tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelSelect, GM.getGBC(3, 1));
		panelCenter.add(tfSelect, GM.getGBC(3, 2, true));

		panelCenter.add(labelSheet, GM.getGBC(3, 3));
		panelCenter.add(cbSheet, GM.getGBC(3, 4, true));
		
		panelCenter.add(labelPwd, GM.getGBC(4, 1));
		panelCenter.add(pfPwd, GM.getGBC(4, 2, true));
		
		gbc = GM.getGBC(4, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbKeysSorted, gbc);

		panelCenter.add(labelFields, GM.getGBC(5, 1));
		refresh = SheetExportConfig.createButton("Refresh", mm
				.getMessage("dialogtxtconfig.refresh"), al);
		add = SheetExportConfig.createButton("Add", mm
				.getMessage("button.add"), al);
		delete = SheetExportConfig.createButton("Delete", mm
				.getMessage("button.delete"), al);
		String msg = mm.getMessage("button.shiftup");
		shiftUp = SheetExportConfig.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = SheetExportConfig.createButton("Down", msg, al);

		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(refresh, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(add, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 5, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 6, false, false, 3, 3));
		gbc = GM.getGBC(5, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);
		gbc = GM.getGBC(6, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(spFields, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
		// The statistic dropdown pairs codes with display texts; DialogTxtConfig.getStatistic
		// reads back the code for a row.
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_KEY);
		tableFields.setColumnWidth(COL_NAME, 200);
		Vector codeItems = SrcConfig.statisticCodes();
		Vector dispItems = SrcConfig.statisticDisps();
		tableFields.setColumnDropDown(COL_STATISTIC, codeItems, dispItems);
		
		// Registered last, so building the form does not trigger it. Afterwards, outside setConfig,
		// adding the first sheet to an empty list or changing the selection fires this event, which runs refresh()
		// and rebuilds the field table from the workbook.
		cbSheet.addActionListener(al);
	}
	
	/**
	 * Replaces every row with the column names of the current file and sheet, each with key false
	 * and statistic 0, so earlier edits to the table are lost.
	 */
	private void refresh() throws Exception {
		String xlsFile = tfFileName.getText();
		String sheetName = (String)cbSheet.getSelectedItem();
		List<String> fields = XlsConfig.listColNames(xlsFile, sheetName);
		// Ends any active cell edit before the rows are removed, so a pending edit is not written
		// into the new rows.
		tableFields.acceptText();
		tableFields.removeAllRows();
		for (String field : fields) {
			tableFields.addRow(new Object[] { 0, field, false, (byte) 0 });
		}

		if (isDefaultName) {
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();
			// The name is cut at the first dot, so "sales.q1.xlsx" becomes "sales"; with dot > 0,
			// a name starting with a dot such as ".xlsx" is kept whole.
			int dot = fileName.indexOf('.');
			if (dot > 0) {
				fileName = fileName.substring(0, dot);
			}
			tfName.setText(fileName);
		}
	}

	void jBOK_actionPerformed() {
		// If checkFields rejects the name or the fields, the dialog stays open and m_option is
		// unchanged.
		if (!DialogTxtConfig.checkFields(existNames, tfName.getText(), tableFields)) {
			return;
		}
		// Saves the dialog's size before it is disposed.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * Leaves m_option untouched, so getOption still returns CLOSED_OPTION.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Only jBOK and jBCancel register this listener, so any source other than jBOK is handled as
	 * Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}
}
