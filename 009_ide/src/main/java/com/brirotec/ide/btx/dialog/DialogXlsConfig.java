/*
 * Modal Swing dialog that edits an Excel data source: its name, file path, one sheet, filter
 * expression, password, a keys-sorted flag and a field table whose check-box column marks key
 * fields. setConfig fills the controls from an XlsConfig, and getConfig builds a fresh XlsConfig
 * from them. Choosing a file, changing the sheet or pressing refresh rebuilds the sheet list and
 * field rows through XlsConfig.listSheetNames and listColNames. OK validates the name and the
 * field count before setting the option to 0, Cancel sets 2, and the result is read through
 * getOption once the modal dialog returns.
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

public class DialogXlsConfig extends JDialog implements ActionListener, ISrcEditor{
	private static final long serialVersionUID = -5914887641723520230L;
	static MessageManager mm = BtxMessage.get();
	/**
	 * When true, refresh overwrites the name with the file name; each key typed in the name field
	 * resets it to whether that field's text is empty.
	 */
	boolean isDefaultName = false;
	/**
	 * Stays -1 when the window is closed through its frame, so only 0 means the edits were
	 * accepted.
	 */
	private int m_option = -1; // 0/2 修改或增加table/取消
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
	JComboBox<String> cbSheet = new JComboBox<String>();
	JLabel labelPwd = new JLabel("密码");
	JPasswordField pfPwd = new JPasswordField();
	
	JCheckBox cbKeysSorted = new JCheckBox("已经按照主键升序排序");
	JButton refresh, add, delete, shiftUp, shiftDown;

	JLabel labelFields = new JLabel("字段");
	/**
	 * Column order of tableFields (index, field name, key check box); setConfig, getConfig and
	 * rqInit all depend on these positions.
	 */
	int COL_INDEX = 0;
	int COL_NAME = 1;
	int COL_KEY = 2;
	JTableEx tableFields = new JTableEx(mm.getMessage("dialogtxtconfig.tablefields"));
	JScrollPane spFields = new JScrollPane(tableFields);
	/**
	 * OK refuses any name found here, so this list must be non-null.
	 */
	ArrayList<String> existNames;
	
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
	 * A null list leaves the combo empty rather than failing.
	 */
	private void loadSheets(List<String> sheets){
		cbSheet.removeAllItems();
		if(sheets == null) return;
		for(String sheetName : sheets){
			cbSheet.addItem(sheetName);
		}
	}
	
	public void setDefaultName(){
		isDefaultName = true;
	}
	
	/**
	 * The sheet list is read from the file on disk; if that fails the error is shown and the
	 * remaining fields are still filled.
	 */
	public void setConfig(SrcConfig sc){
		XlsConfig xc = (XlsConfig)sc;
		tfName.setText(xc.getName());
		tfSelect.setText(xc.getSelect());
		cbKeysSorted.setSelected(xc.isKeysSorted());
		tfFileName.setText(xc.getFileName());
		try{
			loadSheets(XlsConfig.listSheetNames(xc.getFileName()));
		}catch(Exception x){
			GM.showException(x);
		}
		List<String> sheets = xc.getSheets();
		if(sheets != null){
			// Only the first saved sheet is selected. Changing the selection fires the combo's
			// action listener, which runs refresh and rebuilds the rows from the sheet columns, so
			// the saved fields below must be loaded after this step to take effect.
			cbSheet.setSelectedItem(sheets.get(0));
		}
		
		List<String> fields = xc.getFields();
		List<String> keys = xc.getKeys();
		tableFields.removeAllRows();
		if(fields != null){
			for(String field : fields){
				// A row is marked as key when DialogTxtConfig.isKey finds the field in the saved
				// key list.
				tableFields.addRow(new Object[]{
						Integer.valueOf(0),
						field,
						Boolean.valueOf(DialogTxtConfig.isKey(keys, field))
				});
			}
		}
		pfPwd.setText(xc.getPwd());
	}
	
	/**
	 * Builds a new config rather than editing the one passed to setConfig.
	 */
	public SrcConfig getConfig(){
		// Commits a cell still being edited so its text is included in the rows read below.
		tableFields.acceptText();
		XlsConfig xc = new XlsConfig();
		xc.setName(tfName.getText());
		xc.setSelect(tfSelect.getText());
		xc.setKeysSorted(cbKeysSorted.isSelected());
		String tmp = (String)cbSheet.getSelectedItem();
		// Only the selected sheet is stored, as a one-item list; with no valid selection the
		// sheets are left unset.
		if(StringUtils.isValidString(tmp)){
			ArrayList<String> sheets = new ArrayList<String>();
			sheets.add(tmp);
			xc.setSheets(sheets);
		}
		xc.setFileName(tfFileName.getText());
		int rows = tableFields.getRowCount();
		if (rows != 0) {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> keys = new ArrayList<String>();
			// Rows with blank names are skipped. For example, rows "id" (key), "" and "amt" give
			// fields [id, amt] and keys [id].
			for (int r = 0; r < rows; r++) {
				String field = (String)tableFields.getValueAt(r, COL_NAME);
				if(StringUtils.isValidString(field)){
					fields.add(field);
					boolean isKey = false;
					Object KEY = tableFields.getValueAt(r, COL_KEY);
					// An empty check-box cell counts as not a key.
					if(KEY != null) isKey = ((Boolean)KEY).booleanValue();
					if(isKey) keys.add(field);
				}
			}
			xc.setFields(fields);
			xc.setKeys(keys);
		}else{
			// With no rows at all, fields and keys are stored as null rather than as empty lists.
			xc.setFields(null);
			xc.setKeys(null);
		}
		// The password is always stored, as an empty string when the field is blank.
		xc.setPwd(new String(pfPwd.getPassword()));
		return xc;
	}

	/**
	 * Runs after rqInit, so these localized messages replace the hard-coded texts set there.
	 */
	private void resetLangText() {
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
	 * One shared listener, al, serves the tool buttons, the file button and the sheet combo. OK
	 * and Cancel go to the dialog's own actionPerformed.
	 */
	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		this.panelRight.setLayout(new VFlowLayout());
		this.panelRight.setForeground(Color.black);
		this.jBOK.setDefaultCapable(true);
		this.jBOK.setMnemonic('O');
		this.jBOK.setText("确定(O)");
		this.jBOK.addActionListener(this);
		this.jBCancel.setMnemonic('C');
		this.jBCancel.setText("取消(C)");
		this.jBCancel.setDefaultCapable(false);
		this.jBCancel.addActionListener(this);

		// Closing through the frame skips both button handlers, so m_option is not changed.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					Object src = e.getSource();
					if (src == add) {
						tableFields.addRow();
					} else if (src == refresh || src == cbSheet) {
						refresh();
					} else if (src == delete) {
						tableFields.deleteSelectedRows();
					} else if (src == shiftUp) {
						tableFields.shiftUp();
					} else if (src == shiftDown) {
						tableFields.shiftDown();
					}else if (src == btnFileName) {
						// After a file is picked, the sheet list is reloaded first so that refresh
						// reads the columns of the sheet now selected.
						File file = GM.dialogSelectFile("xlsx,xls");
						if(file != null){
							tfFileName.setText(file.getAbsolutePath());
							List<String> sheets = XlsConfig.listSheetNames(file.getAbsolutePath());
							loadSheets(sheets);
							refresh();
						}
					}
				}catch(Exception x){
					GM.showException(x);
				}
			}
		};

		tfName.addKeyListener(new KeyAdapter(){
			public void keyTyped(KeyEvent e){
				// Typing clears the default-name mode, which returns only when the field is empty.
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
		refresh = SheetExportConfig.createButton("Refresh", mm.getMessage("dialogtxtconfig.refresh"), al);
		add = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), al);
		delete = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), al);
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

		this.panelRight.add(jBOK, null);
		this.panelRight.add(jBCancel, null);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_KEY);
		// The combo listener is attached last, after the table columns are set up.
		cbSheet.addActionListener(al);
	}
	
	/**
	 * Existing rows and their key marks are discarded, and every new row starts as a non-key
	 * column of the selected sheet.
	 */
	private void refresh()throws Exception{
		String xlsFile = tfFileName.getText();
		String sheetName = (String)cbSheet.getSelectedItem();
		List<String> fields = XlsConfig.listColNames(xlsFile, sheetName);
		// Commits any open cell edit before the rows are removed.
		tableFields.acceptText();
		tableFields.removeAllRows();
		for(String field : fields){
			tableFields.addRow(new Object[]{
				Integer.valueOf(0),
				field,
				Boolean.FALSE
			});
		}
		
		if(isDefaultName){
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();
			// The name is cut at the first dot, so "sales.q1.xlsx" gives "sales". With dot > 0, a
			// name starting with a dot such as ".data" is kept whole.
			int dot = fileName.indexOf('.');
			if(dot > 0){
				fileName = fileName.substring(0, dot);
			}
			tfName.setText(fileName);
		}
	}

	
	/**
	 * The checks run in order (non-blank name, name not already used, at least one field row), and
	 * the first failure shows a message and keeps the dialog open.
	 */
	void jBOK_actionPerformed() {
		if (!StringUtils.isValidString(tfName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.emptyname"));
			return;
		}
		if (existNames.contains(tfName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.dupname"));
			return;
		}
		// Only the row count is checked, so rows whose names are all blank still pass here, and
		// getConfig then drops them.
		if(tableFields.getRowCount() == 0){
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.nofields"));
			return;
		}

		GM.setWindowDimension(this);
		m_option = 0;
		dispose();
	}

	/**
	 * Code 2 marks cancellation; the dialog is disposed either way.
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = 2;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Only jBOK and jBCancel register this listener, so any source other than OK is handled as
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
