/*
 * Builds a modal dialog for configuring a text-file data source and converts between its inputs
 * and a TxtConfig. setConfig fills the name, option, file, filter, separator, charset and field
 * rows from a config, and getConfig reads them back into a new TxtConfig. Choosing a file or
 * pressing Refresh calls getConfig, asks the resulting config for its original DataStruct, and
 * rebuilds the field table from that structure. OK runs checkFields before the dialog closes, and
 * getOption tells the caller how it closed. The static helpers share the same four-column
 * field-table layout with other source dialogs.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.SrcConfig;
import com.brirotec.ide.btx.meta.TxtConfig;
import com.brirotec.ide.btx.resources.BtxMessage;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogTxtConfig extends JDialog implements ActionListener,
		ISrcEditor {
	private static final long serialVersionUID = 1L;

	static MessageManager mm = BtxMessage.get();

	/**
	 * When true, refresh replaces the name field with the chosen file's base name; setDefaultName
	 * turns it on and each typed key in the name field resets it to whether that field is empty.
	 */
	boolean isDefaultName = false;

	/**
	 * Stays CLOSED_OPTION when the window is closed from its frame, because windowClose disposes
	 * without assigning it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION; // 0:确定 2:取消

	public int getOption() {
		return m_option;
	}

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();

	JLabel labelOption = new JLabel("文件选项");
	JTextField tfOption = new JTextField("t");

	JLabel labelFileName = new JLabel("文件名称");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");

	JLabel labelSelect = new JLabel("过滤表达式");
	JTextField tfSelect = new JTextField();

	JCheckBox cbKeysSorted = new JCheckBox("已经按照主键升序排序");

	JLabel labelSeperator = new JLabel("分隔符号");
	JLabel labelCharset = new JLabel("字符集");
	/**
	 * Codes are the separator characters themselves, so getConfig can take the first character of
	 * the selected code.
	 */
	JComboBoxEx cbSeperator = getSeperatorComboBox(false);
	String strDefault = mm.getMessage("label.default");
	/**
	 * The first entry is the strDefault object itself; getConfig relies on this identity to map
	 * the default choice to a null charset.
	 */
	Object[] charset = { strDefault, "UTF-8", "GBK", "iso-8859-1" };
	JComboBox jCBCharset = new JComboBox(charset);

	JButton refresh, add, delete, shiftUp, shiftDown;
	JLabel labelFields = new JLabel("字段");

	/**
	 * Column layout of the field table: row index, field name, key check box and statistic
	 * drop-down. The static helpers below use these same positions.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	static int COL_KEY = 2;
	static int COL_STATISTIC = 3;
	JTableEx tableFields = new JTableEx(
			mm.getMessage("dialogtxtconfig.tablefields"));
	JScrollPane spFields = new JScrollPane(tableFields);

	ArrayList<String> existNames;

	/**
	 * Exceptions during construction are shown to the user instead of thrown, so a caller can
	 * receive a dialog that was only partly built.
	 */
	public DialogTxtConfig(ArrayList<String> existNames) {
		super(GV.appFrame, "文本数据源", true);
		try {
			this.existNames = existNames;

			rqInit();
			// Must run after rqInit, because it overwrites the hard-coded labels and button texts
			// that rqInit sets with localized messages.
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);

		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Matches by exact string equality, so a null or empty key list yields false for every field.
	 */
	public static boolean isKey(List<String> keys, String field) {
		if (keys != null && !keys.isEmpty()) {
			for (String key : keys) {
				if (key.equals(field))
					return true;
			}
		}
		return false;
	}

	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * Precondition: when fields is non-null, statistics must hold at least as many entries,
	 * because each field's statistic is fetched by the same index. Rows are appended without
	 * clearing the table, so this expects a fresh dialog.
	 */
	public void setConfig(SrcConfig sc) {
		TxtConfig tc = (TxtConfig) sc;
		tfName.setText(tc.getName());
		tfOption.setText(tc.getOption());
		tfSelect.setText(tc.getSelect());
		cbKeysSorted.setSelected(tc.isKeysSorted());
		char s = tc.getSeperator();
		// The stored separator char is turned into a one-character code so that it matches an
		// entry of the separator combo box.
		cbSeperator.x_setSelectedCodeItem(new String(new char[] { s }));
		tfFileName.setText(tc.getFileName());
		String charset = tc.getCharset();
		if (charset != null) {
			jCBCharset.setSelectedItem(charset);
		} else {
			jCBCharset.setSelectedItem(strDefault);
		}

		List<String> fields = tc.getFields();
		List<Byte> statistics = tc.getStatistics();
		List<String> keys = tc.getKeys();
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				String field = fields.get(i);
				byte statistic = statistics.get(i);
				tableFields
						.addRow(new Object[] { 0, field, isKey(keys, field),
								statistic });
			}
		}
	}

	public SrcConfig getConfig() {
		// Commits any cell still being edited, so a value typed into the table is included in the
		// result.
		tableFields.acceptText();

		TxtConfig tc = new TxtConfig();
		tc.setName(tfName.getText());
		tc.setOption(tfOption.getText());
		tc.setSelect(tfSelect.getText());
		tc.setKeysSorted(cbKeysSorted.isSelected());
		
		// 分隔符号
		String tmp = (String) cbSeperator.x_getSelectedItem();
		// When no separator is selected, the TxtConfig keeps whatever separator it starts with.
		if (StringUtils.isValidString(tmp))
			tc.setSeperator(tmp.charAt(0));
		String charset = (String) jCBCharset.getSelectedItem();
		
		if (charset == strDefault) {
			tc.setCharset(null);
		} else {
			tc.setCharset(charset);
		}
		tc.setFileName(tfFileName.getText());

		// 字段
		int rows = tableFields.getRowCount();
		// The three lists are set to null only when the table has no rows at all; rows that exist
		// but have blank names produce empty lists instead.
		if (rows == 0) {
			tc.setFields(null);
			tc.setKeys(null);
			tc.setStatistics(null);
			return tc;
		}
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Byte> statistics = new ArrayList<Byte>();
		ArrayList<String> keys = new ArrayList<String>();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_NAME);
			if (StringUtils.isValidString(field)) {
				fields.add(field);
				byte statistic = getStatistic(tableFields, r);
				statistics.add(statistic);
				boolean isKey = false;
				// A missing check-box value counts as not a key.
				Object KEY = tableFields.getValueAt(r, COL_KEY);
				if (KEY != null)
					isKey = (Boolean) KEY;
				if (isKey) {
					keys.add(field);
				}
			}
		}

		tc.setFields(fields);
		tc.setStatistics(statistics);
		tc.setKeys(keys);
		return tc;
	}

	private void resetLangText() {
		setTitle(mm.getMessage("dstype.txt"));
		this.jBOK.setText(mm.getMessage("button.ok"));
		this.jBCancel.setText(mm.getMessage("button.cancel"));
		this.labelName.setText(mm.getMessage("label.name"));
		labelOption.setText(mm.getMessage("label.option"));
		this.labelFileName.setText(mm.getMessage("label.filename"));
		this.labelSelect.setText(mm.getMessage("label.filterexp"));
		this.cbKeysSorted.setText(mm.getMessage("label.keyssorted"));
		this.labelSeperator.setText(mm.getMessage("label.seperator"));
		this.labelFields.setText(mm.getMessage("label.field"));
		this.labelCharset.setText(mm.getMessage("label.charset"));
	}

	/**
	 * Lays out the form, wires the buttons and sets up the field table columns. One shared
	 * listener, al, serves the file button and the five table buttons by comparing the event
	 * source.
	 */
	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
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

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					JButton btn = (JButton) e.getSource();
					if (btn == add) {
						int r = tableFields.addRow();
						// Giving a new row an explicit byte 0 keeps the later Byte cast in
						// getStatistic valid and makes the row count as a normal field in
						// isExistNormalField.
						tableFields.setValueAt((byte) 0, r, COL_STATISTIC);
					} else if (btn == refresh) {
						refresh();
					} else if (btn == delete) {
						tableFields.deleteSelectedRows();
					} else if (btn == shiftUp) {
						tableFields.shiftUp();
					} else if (btn == shiftDown) {
						tableFields.shiftDown();
					} else if (btn == btnFileName) {
						File file = GM.dialogSelectFile("txt,csv");
						if (file != null) {
							String sFile = file.getAbsolutePath();
							tfFileName.setText(sFile);
							// A name ending in csv selects the comma separator, and any other file
							// selects tab. refresh then reloads the fields using that separator.
							if (sFile.toLowerCase().endsWith("csv")) {
								cbSeperator.x_setSelectedCodeItem(",");
							} else {
								cbSeperator.x_setSelectedCodeItem("\t");
							}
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
				// An emptied name field re-enables naming from the file, while any typed text
				// stops it.
				isDefaultName = tfName.getText().isEmpty();
			}
		});

		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));
		panelCenter.add(labelOption, GM.getGBC(1, 3));
		panelCenter.add(tfOption, GM.getGBC(1, 4, true));
		panelCenter.add(labelFileName, GM.getGBC(2, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		btnFileName.addActionListener(al);
		tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
		GridBagConstraints gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelCharset, GM.getGBC(3, 1));
		panelCenter.add(jCBCharset, GM.getGBC(3, 2, true));

		panelCenter.add(labelSeperator, GM.getGBC(3, 3));
		panelCenter.add(cbSeperator, GM.getGBC(3, 4, true));
		panelCenter.add(labelSelect, GM.getGBC(4, 1));
		panelCenter.add(tfSelect, GM.getGBC(4, 2, true));
		gbc = GM.getGBC(4, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbKeysSorted, gbc);

		panelCenter.add(labelFields, GM.getGBC(5, 1));
		String msg = mm.getMessage("dialogtxtconfig.refresh");
		refresh = SheetExportConfig.createButton("Refresh", msg, al);
		msg = mm.getMessage("button.add");
		add = SheetExportConfig.createButton("Add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = SheetExportConfig.createButton("Delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = SheetExportConfig.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = SheetExportConfig.createButton("Down", msg, al);
		tmp = new JPanel(new GridBagLayout());
		// The empty, horizontally growing label fills the space on the left so the table buttons
		// sit at the right edge.
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));// 占位，用于改变sp列宽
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

		panelRight.add(jBOK, null);
		panelRight.add(jBCancel, null);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		this.setResizable(true);

		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_KEY);
		tableFields.setColumnWidth(COL_NAME, 200);

		// The statistic column shows display texts while storing the matching codes from
		// SrcConfig.
		Vector codeItems = SrcConfig.statisticCodes();
		Vector dispItems = SrcConfig.statisticDisps();
		tableFields.setColumnDropDown(COL_STATISTIC, codeItems, dispItems);

		msg = mm.getMessage("dialogtxtconfig.optiontip");
		tfOption.setToolTipText(msg);
		labelOption.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		labelOption.setForeground(Color.blue);
		String docUrl = "http://docs.example/func/fimport.html";
		labelOption.setToolTipText(docUrl);
		labelOption.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int b = e.getButton();
				// Only the primary mouse button opens the help page; other buttons are ignored.
				if (b != MouseEvent.BUTTON1)
					return;

				// 仅在Windows下打开帮助文档
				if (GM.getOperationSytem() == 0) {
					try {
						Runtime.getRuntime().exec(
								"cmd /C start " + docUrl);
					} catch (Exception x) {
						GM.showException(x);
					}
				}
			}
		});
	}

	/**
	 * Returns a combo box whose stored codes are the separator characters and whose shown texts
	 * match them one to one. Tab is shown as TAB and space as a localized word. With allowEmpty,
	 * an empty code and text come first.
	 */
	public static JComboBoxEx getSeperatorComboBox(boolean allowEmpty) {
		String msg = mm.getMessage("dialogtxtconfig.space");
		String SEP_SPACE = msg;
		String SEP_TAB = "TAB";
		Vector scodes = new Vector();
		Vector sdisps = new Vector();
		if (allowEmpty) {
			scodes.add("");
			sdisps.add("");
		}
		scodes.add("\t");
		scodes.add(",");
		scodes.add(" ");
		scodes.add("|");
		scodes.add("-");
		scodes.add("_");
		sdisps.add(SEP_TAB);
		sdisps.add(",");
		sdisps.add(SEP_SPACE);
		sdisps.add("|");
		sdisps.add("-");
		sdisps.add("_");
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(scodes, sdisps);
		return combo;
	}

	/**
	 * Rebuilds the field rows from the structure reported by the current inputs. If no structure
	 * comes back, the existing rows are kept, while a name set from the file stays changed.
	 */
	private void refresh() throws Exception {
		if (isDefaultName) {
			// 如果采用的默认名称，则根据文件名自动设定表名
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName(); // 只取文件名，剔除路径信息
			// Only the part before the first dot is kept, so orders.v2.txt gives orders. A name
			// whose only dot is at position 0 is kept whole.
			int dot = fileName.indexOf('.');
			if (dot > 0)
				fileName = fileName.substring(0, dot);
			tfName.setText(fileName);
		}

		tableFields.acceptText();
		// The config is taken from the live dialog inputs, so the file name, separator and charset
		// chosen just before refresh decide the structure that is read.
		SrcConfig sc = getConfig();
		DataStruct ds = sc.getOriginalDataStruct(new Context());
		if (ds == null)
			return;
		int cc = ds.getFieldCount();
		// Every old row is dropped, including key marks and statistics the user set. New rows get
		// primary-key marks from the structure and a statistic of 0.
		tableFields.removeAllRows();
		int[] keyIndex = ds.getPKIndex();
		for (int i = 0; i < cc; i++) {
			tableFields.addRow(new Object[] { 0, ds.getFieldName(i),
					isKey(keyIndex, i), (byte) 0 });
		}
	}

	/**
	 * Returns whether k occurs in keyIndex; a null array means there are no keys.
	 */
	public static boolean isKey(int[] keyIndex, int k) {
		if (keyIndex == null)
			return false;
		for (int i = 0; i < keyIndex.length; i++) {
			if (keyIndex[i] == k)
				return true;
		}
		return false;
	}

	/**
	 * An empty cell reads as 0. A non-null cell must hold a Byte, or the cast fails.
	 */
	public static byte getStatistic(JTableEx tableFields, int row) {
		byte type = 0;
		Object obj = tableFields.getValueAt(row, COL_STATISTIC);
		if (obj != null)
			type = (Byte) obj;
		return type;
	}

	/**
	 * 判断是否至少存在一个非统计字段
	 * 
	 * @param tableFields
	 * @return
	 */
	static boolean isExistNormalField(JTableEx tableFields) {
		// An empty table returns false, so checkFields reports missing fields before this test is
		// reached.
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			byte type = getStatistic(tableFields, r);
			if (type == 0)
				return true;
		}
		return false;
	}

	/**
	 * 字段不能与表的名称同名
	 * 
	 * @param tableFields
	 * @param dsName
	 * @return
	 */
	static boolean isExistSameFieldName(JTableEx tableFields, String dsName) {
		// Compares with the exact table name and is case-sensitive; rows with no name never match
		// because dsName is non-null here.
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String fieldName = (String) tableFields.getValueAt(r, COL_NAME);
			if (dsName.equals(fieldName))
				return true;
		}
		return false;
	}

	public static boolean checkFields(ArrayList<String> existNames,
			String dsName, JTableEx tableFields) {
		return checkFields(existNames, dsName, tableFields, true);
	}

	/**
	 * Runs the checks in a fixed order: blank name, name already in existNames, a field sharing
	 * the name, no rows, and, when checkStatistic is set, no row with statistic 0. The first
	 * failure shows its message and returns false. existNames must not be null.
	 */
	public static boolean checkFields(ArrayList<String> existNames,
			String dsName, JTableEx tableFields, boolean checkStatistic) {
		if (!StringUtils.isValidString(dsName)) {
			// 提示：表名为空白！
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}
		if (existNames.contains(dsName)) {
			// 输入的名称已存在，请重新配置
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.dupname"));
			return false;
		}
		if (isExistSameFieldName(tableFields, dsName)) {
			// "与字段同名", "错误提示"
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.dupFieldName"));
			return false;
		}
		// 至少设置一个字段信息
		if (tableFields.getRowCount() == 0) {
			// 提示：表字段未定义！
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.nofields"));
			return false;
		}

		if (checkStatistic && !isExistNormalField(tableFields)) {
			// 提示：必须存在一个非统计字段
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.nonormalfields"));
			return false;
		}
		return true;
	}

	void jBOK_actionPerformed() {
		// The dialog stays open while the checks fail, so m_option changes only when they pass.
		if (!checkFields(existNames, tfName.getText(), tableFields))
			return;

		// The window size is saved on each of the three ways the dialog closes.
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
	 * Only jBOK and jBCancel register this listener, so any source other than jBOK is handled as
	 * cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * Shared by the other source dialogs: fills the field table (index, name, key, statistic) from
	 * the config, and reads it back without the rows that have no name.
	 */
	static void setFields(JTableEx tableFields, SrcConfig sc) {
		// The same precondition as setConfig applies: getStatistics must be non-null and at least
		// as long as getFields. Unlike setConfig, old rows are cleared first.
		tableFields.removeAllRows();
		List<String> fields = sc.getFields();
		if (fields == null) return;
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			tableFields.addRow(new Object[] { 0, field, isKey(sc.getKeys(), field), sc.getStatistics().get(i) });
		}
	}

	static void getFields(JTableEx tableFields, SrcConfig sc) {
		tableFields.acceptText();
		// Unlike getConfig, all three lists become null whenever no row has a valid name, not just
		// when the table is empty.
		ArrayList<String> fields = new ArrayList<String>(), keys = new ArrayList<String>();
		ArrayList<Byte> statistics = new ArrayList<Byte>();
		for (int r = 0; r < tableFields.getRowCount(); r++) {
			String field = (String) tableFields.getValueAt(r, COL_NAME);
			if (!StringUtils.isValidString(field)) continue;
			fields.add(field);
			statistics.add(getStatistic(tableFields, r));
			// Boolean.TRUE.equals treats an empty or non-Boolean key cell as false without a cast.
			if (Boolean.TRUE.equals(tableFields.getValueAt(r, COL_KEY))) keys.add(field);
		}
		sc.setFields(fields.isEmpty() ? null : fields);
		sc.setStatistics(fields.isEmpty() ? null : statistics);
		sc.setKeys(fields.isEmpty() ? null : keys);
	}

	/** Replaces the field rows with the fields of the source's structure. */
	static void refreshFields(JTableEx tableFields, DataStruct ds) {
		// A null structure leaves the table as it is, and any cell being edited is not committed.
		if (ds == null) return;
		tableFields.acceptText();
		tableFields.removeAllRows();
		int[] keyIndex = ds.getPKIndex();
		for (int i = 0; i < ds.getFieldCount(); i++) {
			tableFields.addRow(new Object[] { 0, ds.getFieldName(i), isKey(keyIndex, i), (byte) 0 });
		}
	}

	/**
	 * Applies the same column setup as rqInit does for tableFields, so tables built here work with
	 * the static helpers above.
	 */
	static JTableEx newFieldTable() {
		JTableEx t = new JTableEx(mm.getMessage("dialogtxtconfig.tablefields"));
		t.setIndexCol(COL_INDEX);
		t.setColumnCheckBox(COL_KEY);
		t.setColumnWidth(COL_NAME, 200);
		t.setColumnDropDown(COL_STATISTIC, SrcConfig.statisticCodes(), SrcConfig.statisticDisps());
		return t;
	}
}
