/*
 * A modal Swing dialog that edits one table data source: its name, database connection, table,
 * filter, quoting options, parameter values, and a field list with key and statistic columns. The
 * constructor builds the widgets and lists the tables of the first connection. A caller then loads
 * a TableConfig with setConfig, shows the dialog, checks getOption and reads the result back with
 * getConfig. While the dialog is open, picking a connection refills the table combo, and picking a
 * table refills the field rows. When isDefaultName is set, picking a table also copies its name
 * into the name field.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.btx.BTX;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TableConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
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
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogTableConfig extends JDialog implements ActionListener,ISrcEditor {
	private static final long serialVersionUID = -5914887641723520230L;
	/**
	 * Shared message source for every label and button text in the dialog.
	 */
	static MessageManager mm = BtxMessage.get();
	/**
	 * Stays CLOSED_OPTION when the window is closed from its title bar, because windowClose never
	 * assigns it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	/**
	 * When true, refreshFields copies the chosen table name into tfName and setConfig skips
	 * restoring the connection and table; the name field's key listener resets it.
	 */
	boolean isDefaultName = false;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelDB = new JLabel("数据连接");
	JComboBox cbDB = new JComboBox();
	JLabel labelTable = new JLabel("数据表");
	JComboBox cbTable = new JComboBox();

	JLabel labelWhere = new JLabel("过滤");
	JTextField tfWhere = new JTextField();
	
	JCheckBox cbAddQuote = new JCheckBox("表名加上引号");
	JLabel labelQuote = new JLabel("引号类型");
	JComboBoxEx cbQuote = new JComboBoxEx();
	JCheckBox cbKeysSorted = new JCheckBox("已经按照主键升序排序");
	
	JButton addP;
	JButton deleteP;
	JButton refresh;
	JButton addF;
	JButton deleteF;
	JButton shiftUp;
	JButton shiftDown;

	JLabel labelParams = new JLabel("参数");
	/**
	 * Columns of the parameter grid: column 0 is the index column and column 1 holds the value
	 * text.
	 */
	int COL_INDEX = 0,COL_VALUE = 1;
	JTableEx tableParams = new JTableEx(mm.getMessage("dialogtableconfig.tableparams"));
	JScrollPane spParams = new JScrollPane(tableParams);

	JLabel labelFields = new JLabel("字段");
	/**
	 * Columns of the field grid after the shared index column 0: field name, key check box,
	 * statistic drop-down.
	 */
	int COL_NAME = 1,COL_KEY = 2,COL_STATISTIC = 3;
	JTableEx tableFields = new JTableEx(mm.getMessage("dialogtxtconfig.tablefields"));
	JScrollPane spFields = new JScrollPane(tableFields);

	/**
	 * Guards refreshTables and refreshFields so the combo events raised while rqInit fills cbDB do
	 * not query tables or fields.
	 */
	private boolean isIniting = false;
	ArrayList<String> existNames;
	/**
	 * existNames is handed to DialogTxtConfig.checkFields when OK is pressed. Any exception is
	 * only shown, not rethrown, so the dialog may be left partly built.
	 */
	public DialogTableConfig(ArrayList<String> existNames) {
		super(GV.appFrame,"数据表", true);
		try {
			this.existNames = existNames;
			isIniting = true;
			rqInit();
			isIniting = false;
			refreshTables();
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this,jBOK,jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}
	
	/**
	 * OK_OPTION only after the OK button passes validation, CANCEL_OPTION after Cancel, otherwise
	 * CLOSED_OPTION.
	 */
	public int getOption() {
		return m_option;
	}
	
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * Casts straight to TableConfig, so any other SrcConfig subtype throws ClassCastException.
	 */
	public void setConfig(SrcConfig sc) {
		TableConfig tc = (TableConfig)sc;
		tfName.setText(tc.getName());
		cbAddQuote.setSelected(tc.isAddQuote());
		cbKeysSorted.setSelected(tc.isKeysSorted());
		// The quote char is wrapped as a one-character string so it matches the code items ' " and
		// ` set up in rqInit.
		cbQuote.x_setSelectedCodeItem(new String(new char[] {tc.getQuote()}));
		
		// Selecting the connection and table fires the combo listener, which refills the tables
		// and field rows. The field rows are then cleared and reloaded below, so the stored fields
		// replace whatever the lookup added.
		if(!isDefaultName) {
		cbDB.setSelectedItem(tc.getDB());
		cbTable.setSelectedItem(tc.getTable());
		Logger.debug("set Table："+tc.getTable());
		}
		tfWhere.setText(tc.getWhere());

		tableParams.removeAllRows();
		List<String> pValues = tc.getParamValues();
		if (pValues != null) {
			for (int i=0; i<pValues.size(); i++) {
				String value = pValues.get(i);
				tableParams.addRow(new Object[] { 0, value });
			}
		}

		tableFields.removeAllRows();
		List<String> fields = tc.getFields();
		List<Byte> statistics = tc.getStatistics();
		List<String> keys = tc.getKeys();
		if (fields != null) {
			for (int i=0; i<fields.size(); i++) {
				String field = fields.get(i);
				// Assumes statistics is non-null and at least as long as fields; a shorter list
				// throws at get(i).
				byte statistic = (statistics.get(i)).byteValue();
				tableFields.addRow(new Object[]{0, field, DialogTxtConfig.isKey(keys, field), statistic});
			}
		}
	}

	public TableConfig getConfig() {
		// Commits any cell still being edited so its typed value is included in the rows read
		// below.
		tableParams.acceptText();
		tableFields.acceptText();

		TableConfig tc = new TableConfig();
		tc.setName(tfName.getText());
		tc.setAddQuote(cbAddQuote.isSelected());
		tc.setKeysSorted(cbKeysSorted.isSelected());
		
		// The quote is set only when a non-empty code is selected; otherwise TableConfig keeps its
		// own default.
		String tmp = (String)cbQuote.x_getSelectedItem();
		if(StringUtils.isValidString(tmp)) {
			tc.setQuote(tmp.charAt(0));
		}
		tc.setDB((String)cbDB.getSelectedItem());
		tc.setTable((String)cbTable.getSelectedItem());
		tc.setWhere(tfWhere.getText());
		int rows = tableParams.getRowCount();
		// With no parameter rows, setParamValues is never called.
		if (rows > 0) {
			List<String> values = new ArrayList<String>();
			for (int r=0; r<rows; r++) {
				String value = (String)tableParams.getValueAt(r, COL_VALUE);
				values.add(value);
			}
			tc.setParamValues(values);
		}

		rows = tableFields.getRowCount();
		// An empty field grid yields null fields, statistics and keys rather than empty lists.
		if (rows == 0) {
			tc.setFields(null);
			tc.setStatistics(null);
			tc.setKeys(null);
			return tc;
		}
		
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Byte> statistics = new ArrayList<Byte>();
		ArrayList<String> keys = new ArrayList<String>();
		for (int r=0; r<rows; r++) {
			String field = (String)tableFields.getValueAt(r, COL_NAME);
			// Rows with a blank name are skipped before anything is added, which keeps fields and
			// statistics the same length and index-aligned.
			if (!StringUtils.isValidString(field)) {
				continue;
			}
			fields.add(field);
			byte statistic = DialogTxtConfig.getStatistic(tableFields, r);
			statistics.add(statistic);
			
			boolean isKey = false;
			Object KEY = tableFields.getValueAt(r, COL_KEY);
			if (KEY != null) {
				isKey = ((Boolean)KEY).booleanValue();
			}
			// Keys keep grid order. For rows a(key), b, c(key), keys becomes [a, c] while fields
			// is [a, b, c].
			if (isKey)
				keys.add(field);
		}

		tc.setFields(fields);
		tc.setStatistics(statistics);
		tc.setKeys(keys);
		return tc;
	}

	/**
	 * Replaces the hard-coded labels set at construction with localized messages; it runs after
	 * rqInit, so these texts win.
	 */
	private void resetLangText() {
		this.setTitle(mm.getMessage("dstype.table"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelDB.setText(mm.getMessage("label.DB"));
		labelTable.setText(mm.getMessage("label.table"));
		labelWhere.setText(mm.getMessage("label.where"));
		cbAddQuote.setText(mm.getMessage("label.addquote"));
		labelFields.setText(mm.getMessage("label.field"));
		labelQuote.setText(mm.getMessage("label.quote"));
		labelParams.setText(mm.getMessage("label.params"));
		cbKeysSorted.setText(mm.getMessage("label.keyssorted"));
	}

	/**
	 * Builds a grid of label/editor pairs with the field and parameter grids side by side, plus OK
	 * and Cancel on the right.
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
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// One listener routes all the grid buttons and both combo boxes by event source.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == addP) {
					tableParams.addRow();
				} else if (src == refresh) {
					refreshFields();
				} else if (src == deleteP) {
					tableParams.deleteSelectedRows();
				} else if (src == addF) {
					tableFields.addRow();
				} else if (src == deleteF) {
					tableFields.deleteSelectedRows();
				} else if (src == shiftUp) {
					tableFields.shiftUp();
				} else if (src == shiftDown) {
					tableFields.shiftDown();
				} else if (src == cbDB) {
					refreshTables();
				} else if (src == cbTable) {
					refreshFields();
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));
		panelCenter.add(labelDB, GM.getGBC(1, 3));
		panelCenter.add(cbDB, GM.getGBC(1, 4, true));
		panelCenter.add(labelTable, GM.getGBC(2, 1));
		panelCenter.add(cbTable, GM.getGBC(2, 2,true));

		tfName.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				// Runs on every typed key and sets the flag from whether tfName is empty at that
				// moment.
				isDefaultName = tfName.getText().isEmpty();
			}
		});

		// The quote check box spans two grid columns so it lines up with the quote label and combo
		// on the row below.
		GridBagConstraints gbc = GM.getGBC(2, 3,true);
		gbc.gridwidth = 2;
		panelCenter.add(cbAddQuote,gbc);
		panelCenter.add(labelWhere, GM.getGBC(3,1));
		gbc = GM.getGBC(3, 2, true);
		panelCenter.add(tfWhere, gbc);
		panelCenter.add(labelQuote, GM.getGBC(3, 3));
		panelCenter.add(cbQuote, GM.getGBC(3, 4, true));
		gbc = GM.getGBC(4, 1,true);gbc.gridwidth = 2;
		panelCenter.add(cbKeysSorted,gbc);
		
		panelCenter.add(labelFields, GM.getGBC(5, 1));
		refresh = SheetExportConfig.createButton("Refresh", mm.getMessage("dialogtxtconfig.refresh"), al);
		addF = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), al);
		deleteF = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), al);
		String msg = mm.getMessage("button.shiftup");
		shiftUp = SheetExportConfig.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = SheetExportConfig.createButton("Down", msg, al);

		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(refresh, GM.getGBC(1, 2,false,false,3,3));
		tmp.add(addF, GM.getGBC(1, 3,false,false,3,3));
		tmp.add(deleteF, GM.getGBC(1, 4,false,false,3,3));
		tmp.add(shiftUp, GM.getGBC(1, 5,false,false,3,3));
		tmp.add(shiftDown, GM.getGBC(1, 6,false,false,3,3));

		gbc = GM.getGBC(5, 2, true);
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelParams, GM.getGBC(5, 3));
		addP = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), al);
		deleteP = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), al);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(addP, GM.getGBC(1, 2,false,false,3,3));
		tmp.add(deleteP, GM.getGBC(1, 3,false,false,3,3));
		panelCenter.add(tmp, GM.getGBC(5, 4, true));

		gbc = GM.getGBC(6, 1, true, true);gbc.gridwidth = 2;
		panelCenter.add(spFields, gbc);
		
		gbc = GM.getGBC(6, 3, true, true);gbc.gridwidth = 2;
		panelCenter.add(spParams, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);

		// Fills the connection combo from the registered data source names and selects the first
		// one.
		Vector dbNames = GV.dsModel.listNames();
		for (int i=0; i<dbNames.size(); i++) {
			cbDB.addItem(dbNames.get(i));
		}
		if (cbDB.getItemCount() > 0) {
			cbDB.setSelectedIndex(0);
		}
		// The listeners are attached only after the first connection is selected, so that
		// selection does not trigger a refresh.
		cbDB.addActionListener(al);
		cbTable.addActionListener(al);
		// An editable table combo lets the user type a table name that is not listed;
		// refreshFields then looks up that name.
		cbTable.setEditable(true);
		
		tableParams.setIndexCol(COL_INDEX);
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnWidth(COL_NAME, 120);
		tableFields.setColumnCheckBox(COL_KEY);
		// The statistic column stores a code while showing its display text, both taken from
		// SrcConfig.
		Vector codeItems = SrcConfig.statisticCodes();
		Vector dispItems = SrcConfig.statisticDisps();
		tableFields.setColumnDropDown(COL_STATISTIC, codeItems, dispItems);

		Vector<String> scodes = new Vector<String>();
		Vector<String> sdisps = new Vector<String>();
		scodes.add("'");sdisps.add(mm.getMessage("label.singlequote"));
		scodes.add("\"");sdisps.add(mm.getMessage("label.doublequote"));
		// The backtick option is shown under a product label instead of a localized name.
		scodes.add("`");sdisps.add("MySQL");
		cbQuote.x_setData(scodes, sdisps);
	}

	/**
	 * Clears the table combo and refills it from the tables of the selected connection.
	 */
	private void refreshTables() {
		if (isIniting)
			return;
		String db = (String)cbDB.getSelectedItem();
		cbTable.removeAllItems();
		String[] tableNames = ((BTX)GV.appFrame).listDBTables(db);
		for (int i=0; i<tableNames.length; i++) {
			cbTable.addItem(tableNames[i]);
		}
	}
	
	/**
	 * Does nothing for a blank table name. Otherwise it replaces every field row with the table's
	 * columns, each unkeyed with statistic code 0.
	 */
	private void refreshFields() {
		if(isIniting) return;
		String table = (String)cbTable.getSelectedItem();
		if (!StringUtils.isValidString(table))
			return;
		if(isDefaultName) tfName.setText(table);
        
	    try {
	        String db = (String)cbDB.getSelectedItem();
			String[] cols = ((BTX)GV.appFrame).listTableFields(db, table);
			// A null column list leaves the current rows untouched.
			if (cols == null)
				return;
			tableFields.acceptText();
			tableFields.removeAllRows();
			for (int i=0; i<cols.length; i++) {
				tableFields.addRow(new Object[]{0, cols[i], false, (byte)0});
			}
	    } catch (Throwable x) {
	      x.printStackTrace();
	    }
	}
	
	void jBOK_actionPerformed() {
		// checkFields validates the name against existNames and the field grid; on failure the
		// dialog stays open with m_option unchanged.
		if (!DialogTxtConfig.checkFields(existNames, tfName.getText(), tableFields)) {
			return;
		}
		// Saves the window size before closing; every close path does this.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Only jBOK and jBCancel register this listener, so any other source is treated as Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton)e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}
}
