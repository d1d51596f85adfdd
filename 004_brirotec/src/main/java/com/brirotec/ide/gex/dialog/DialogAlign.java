/*
 * Modal dialog for editing a named alignment table as text, with option checkboxes and an optional
 * minimum-level spinner. Named tables are stored as .txt files under config/TSeq. On construction,
 * init lists those files, sorts the names and loads the first one; picking another entry in the
 * editable combo loads that file instead. OK, Cancel and the window's close box all parse the text
 * through GMGex into table and wholeTable and write wholeTable back to the selected name's file.
 * Only OK with a parseable table sets the OK result, and the preventChange flag stops combo
 * changes made by code from loading files.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.ActionListener;
import com.brirotec.app.common.Section;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

public class DialogAlign extends JDialog {
	JPanel jPanel2 = new JPanel();
	VFlowLayout VFlowLayout1 = new VFlowLayout();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel jPanel4 = new JPanel();

	/**
	 * Stays CANCEL_OPTION unless OK saves successfully; callers read it through getOption after
	 * the modal dialog returns.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;
	
	private MessageManager mm = IdeGexMessage.get();
	
	JPanel panelOpt = new JPanel();
	VFlowLayout vFlowLayout2 = new VFlowLayout();
	JCheckBox jCBRetain = new JCheckBox();
	JCheckBox jCBComplete = new JCheckBox();
	JCheckBox jCBAlign = new JCheckBox();
	JPanel jPanel3 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JPanel panelLevel = new JPanel();
	JCheckBox jCBLevel = new JCheckBox();
	/**
	 * Accepts whole numbers from 0 upward in steps of 1; it is enabled only while jCBLevel is
	 * checked, and getUseLevel reports that enabled state.
	 */
	JSpinner jSLevel = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

	JPanel panelName = new JPanel();
	JLabel jLabel2 = new JLabel();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JScrollPane jSPTable = new JScrollPane();
	JLabel jLabel3 = new JLabel();
	JTextArea textTable = new JTextArea();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JComboBoxEx jCBTable = new JComboBoxEx();
	private Table table; //只含有对齐字段
	private Table wholeTable; //含有对齐字段和纪录字段,如果不设置保留纪录字段需要用内存保存
	/**
	 * While true, jCBTable_actionPerformed ignores combo events, so selections made by the
	 * constructor, setTableName or delete do not load a file.
	 */
	private boolean preventChange = false;
	/**
	 * Ends with a separator so a file name can be appended directly; each saved table is stored
	 * here as its name plus ".txt".
	 */
	private final String FILE_PATH = GM.getAbsolutePath("config") + File.separator + "TSeq" + File.separator;
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	JButton jBDelete = new JButton();
	BorderLayout borderLayout1 = new BorderLayout();

	public DialogAlign() {
		super(GV.appFrame, "对位排序", true);
		try {
			// Raised before rqInit registers the combo listener, so the selection made in init
			// does not trigger a load; the finally block clears it even if setup throws.
			preventChange = true;
			rqInit();
			init();
			this.setSize(500, 350);
			GM.setDialogDefaultButton(this, jBOK, jBCancel); // 设置此对话框的缺省按钮
			// Replaces the hardcoded title with the localized one.
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		} finally {
			preventChange = false;
		}
	}
	
	private void resetLangText() {
		this.setTitle(mm.getMessage("dialogsortalign.title"));
		jLabel2.setText(mm.getMessage("panelalignvalues.alignvalues"));
		jLabel3.setText(mm.getMessage("panelalignvalues.alignname"));
		jBDelete.setText(mm.getMessage("button.delete1"));
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * Selects or types the name without loading its file, because the guard is raised for the
	 * call.
	 */
	public void setTableName(String name) {
		try {
			preventChange = true;
			jCBTable.setSelectedItem(name);
		}finally {
			preventChange = false;
		}
	}

	/**
	 * Keeps the checkbox and the spinner in step, as jCBLevel_actionPerformed does for user
	 * clicks.
	 */
	public void setUseLevel(boolean used) {
		jCBLevel.setSelected(used);
		jSLevel.setEnabled(used);
	}

	public void setMinLevel(int level) {
		jSLevel.setValue(new Integer(level));
	}

	public String getTableName() {
		return jCBTable.getSelectedItem() == null ? null : (String) jCBTable.getSelectedItem();
	}

	public void setTable(Table table) {
		if (table == null) return;
		textTable.setText(GMGex.getTableString(table));
	}
	
	public Table getWholeTable() {
		return wholeTable;
	}
	
	public boolean getUseLevel() {
		return jSLevel.isEnabled();
	}

	public int getMinLevel() {
		return ((Number) jSLevel.getValue()).intValue();
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Inverse of getOpt: a missing "o" or "r" checks align or retain, and an "a" checks complete.
	 * Null gives the same state as an empty string: align and retain checked, complete unchecked.
	 */
	public void setOpt(String opt) {
		if (opt == null) {
			jCBAlign.setSelected(true);
			jCBRetain.setSelected(true);
			jCBComplete.setSelected(false);
		} else {
			jCBAlign.setSelected(opt.indexOf("o") < 0);
			jCBRetain.setSelected(opt.indexOf("r") < 0);
			jCBComplete.setSelected(opt.indexOf("a") > -1);
		}
	}
	
	/**
	 * "o" and "r" mark unchecked boxes and "a" a checked one; for example, align checked, retain
	 * unchecked and complete checked gives "ra", and the default state gives "".
	 */
	public String getOpt() {
		String opt = "";

		if (!jCBAlign.isSelected())
			opt += "o";

		if (!jCBRetain.isSelected())
			opt += "r";

		if (jCBComplete.isSelected())
			opt += "a";

		return opt;
	}

	/**
	 * 将已存的表读出来，添加到下拉框
	 */
	private void init() {
		// Editable, so a new table name can be typed and later used as the save file name.
		jCBTable.setEditable(true);
		// Syncs the spinner's enabled state with the level checkbox before any file is read.
		jCBLevel_actionPerformed(null);

		try {
			File f = new File(FILE_PATH);
			File[] files = f.listFiles();
			Section disps = new Section();
			String filePath = null;
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						String name = files[i].getName();
						if (name.endsWith(".txt")) {
							// Strips the four-character suffix, e.g. "abc.txt" of length 7 becomes
							// substring(0, 3) = "abc".
							name = name.substring(0, name.length() - 1 - "txt".length());
							disps.addSection(name);
							// Marks that a .txt file was found; the first name in sorted order is
							// loaded after the combo is filled.
							if (filePath == null) filePath = files[i].getAbsolutePath();
						}//if_end
					}//if_end
				}//for_end
				String[] names = disps.toStringArray();
				java.util.Arrays.sort(names);
				// Needed because listFiles gives no guaranteed order, so the path found in the
				// loop may not belong to names[0].
				if (filePath != null) filePath = FILE_PATH + names[0] + ".txt";
				jCBTable.setListData(names);
				// preventChange is still true here, so this selection loads nothing; the explicit
				// openFile call below does the loading.
				jCBTable.setSelectedIndex(0);
				if (filePath != null) openFile(filePath);
			}//if_end
		} catch (Exception ex) {
		}
	}

	/**
	 * Lays out OK and Cancel on the east side; the centre stacks the name row, the table text area
	 * and the options panel in GridBag rows 1 to 3, and only the text area grows vertically.
	 */
	private void rqInit() throws Exception {
		jPanel2.setLayout(VFlowLayout1);
		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.addActionListener(new DialogAlign_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel.addActionListener(new DialogAlign_jBCancel_actionAdapter(this));
		// The close box is routed to this_windowClosing, which saves before disposing.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogAlign_this_windowAdapter(this));
		jPanel4.setLayout(gridBagLayout4);
		panelOpt.setLayout(vFlowLayout2);
		jCBRetain.setText(mm.getMessage("dialogalign.optr"));
		jCBComplete.setText(mm.getMessage("dialogalign.opta"));
		jCBAlign.setText(mm.getMessage("dialogalign.opto"));
		jPanel3.setLayout(gridLayout1);
		jPanel3.setDebugGraphicsOptions(0);
		gridLayout1.setColumns(2);
		gridLayout1.setRows(2);
		panelLevel.setLayout(borderLayout1);
		jCBLevel.setText(mm.getMessage("dialogalign.bottomlevel") + " :  ");
		jCBLevel.addActionListener(new DialogAlign_jCBLevel_actionAdapter(this));
		panelName.setLayout(gridBagLayout2);
		jLabel2.setText(mm.getMessage("panelalignvalues.alignvalues"));
		jLabel3.setText(mm.getMessage("panelalignvalues.alignname"));
		jCBTable.addActionListener(new DialogAlign_jCBTable_actionAdapter(this));
		jBDelete.addActionListener(new DialogAlign_jBDelete_actionAdapter(this));
		jPanel3.add(jCBAlign, null);
		jPanel3.add(jCBRetain, null);
		jPanel3.add(jCBComplete, null);
		panelOpt.add(panelLevel, null);
		panelOpt.add(jPanel3, null);
		panelLevel.add(jCBLevel, BorderLayout.WEST);
		panelLevel.add(jSLevel, BorderLayout.CENTER);
		panelName.add(jLabel3, 				GM.getGBC(1, 1));
		panelName.add(jCBTable, 			GM.getGBC(1, 2, true));
		panelName.add(jBDelete, 			GM.getGBC(1, 3));
		panelName.add(jLabel2, 				GM.getGBC(2, 1));
		jPanel4.add(jSPTable, 				GM.getGBC(2, 1, true, true));
		jPanel4.add(panelName, 				GM.getGBC(1, 1, true));
		jSPTable.getViewport().add(textTable, null);
		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		jPanel4.add(panelOpt, 				GM.getGBC(3, 1, true));
		this.getContentPane().add(jPanel4, BorderLayout.CENTER);
	}
	
	private void close() {
		GM.setWindowDimension(this);
		this.dispose();
	}
	
	/**
	 * Parses the text into table, passing the spinner's level when it is enabled and 0 otherwise;
	 * wholeTable is parsed with no level, or is the same object as table when the spinner is off.
	 * Returns false without writing when the text yields no table; otherwise writes wholeTable to
	 * the selected name's file and returns true.
	 */
	private boolean saveTable() {
		int level = ((Number) jSLevel.getValue()).intValue();
		String text = textTable.getText();
		table = GMGex.getStringTable(text, jSLevel.isEnabled() ? level : 0);

		if(table == null) return false;
		
		if(!jSLevel.isEnabled()) {
			wholeTable = table;
		}else {
			wholeTable = GMGex.getStringTable(text);
		}
		saveFile(wholeTable);
		
		return true;
	}

	void this_windowClosing(WindowEvent e) {
		// 关闭窗口也要保存
		saveTable();
		// A failed parse is ignored here, and the result stays CANCEL.
		close();
	}

	/**
	 * Unparseable text keeps the dialog open with a message; only a successful save sets OK.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		if (!saveTable()) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("panelalignvalues.cantempty"));
		} else {
			m_option = JOptionPane.OK_OPTION;
			close();
		}
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		// 取消也要保存
		saveTable();
		// The text is saved, but the result stays CANCEL.
		close();
	}

	/**
	 * Reads the file as a sequence in the default charset and shows it as text; for example, a
	 * file with 3 fields sets the spinner to 3. A null result, or one with no data structure,
	 * leaves the spinner unchanged, and read errors are shown to the user.
	 */
	private void openFile(String filePath) {
		FileObject fo = new FileObject(filePath, Env.getDefaultCharsetName());
		try {
			Sequence t = fo.importSeries(null);
			textTable.setText(GMGex.getTableString(t));
			//获取文件后，默认把可取范围调整到最大
			if(t == null || t.dataStruct() == null) return;
			
			int size = t.dataStruct().getFieldNames().length;
			jSLevel.setValue(new Integer(size));
		} catch (IOException ex) {
			GM.showException(ex);
		}
	}

	/**
	 * Creates the TSeq directory if it is missing (mkdir makes only that last level), then exports
	 * the table to the file named by the combo's current text.
	 */
	private void saveFile(Table table) {
		try {
			File dir = new File(FILE_PATH);
			if (!dir.exists()) {
				dir.mkdir();
			}//if_end

			String filePath = getFilePath(jCBTable.getSelectedItem());
			if (filePath == null) {
				// Nothing is written when the combo text is blank.
				return;
			}//if_end

			FileObject fo = new FileObject(filePath, Env.getDefaultCharsetName());
			fo.exportSeries(table, null, null);
		} catch (Exception ex) {
			// Failures are logged at debug level rather than thrown, so saveTable still returns
			// true.
			Logger.debug(ex);
		}
	}

	/**
	 * Returns null for a value that is not a valid string. A missing extension is appended: "abc"
	 * and "abc." both become "abc.txt", while a name already ending in "txt" is used unchanged.
	 */
	private String getFilePath(Object name) {
		if (!StringUtils.isValidString(name)) {
			return null;
		}//if_end

		String fileName = (String) name;
		if (!fileName.endsWith("txt")) {
			if (!fileName.endsWith(".")) {
				fileName += ".";
			}//if_end
			fileName += "txt";
		}//if_end

		return FILE_PATH + fileName;
	}

	/**
	 * Loads the picked table; the guards skip changes made by code and empty selections.
	 */
	void jCBTable_actionPerformed(ActionEvent e) {
		if (preventChange) return;
		if (jCBTable.getSelectedIndex() < 0) return;
		if (jCBTable.getSelectedItem() == null) return;
		
		String filePath = getFilePath(jCBTable.getSelectedItem());
		if (filePath == null) {
			return;
		}//if_end
		openFile(filePath);
	}

	/**
	 * Deletes the selected table's file, if it exists, and removes its list entry while the guard
	 * is on, so the shrinking list does not load another file; the finally block then clears the
	 * combo text.
	 */
	void jBDelete_actionPerformed(ActionEvent e) {
		preventChange = true;
		try {
			int index = jCBTable.getSelectedIndex();
			if (index < 0) return;
			
			String filePath = getFilePath(jCBTable.getSelectedItem());
			if (filePath != null) {
				File f = new File(filePath);
				if (f.isFile() && f.exists()) {
					f.delete();
				}
			}
			jCBTable.data.removeElementAt(index);
		}finally {
			preventChange = false;
			jCBTable.setSelectedItem("");
		}
	}

	void jCBLevel_actionPerformed(ActionEvent e) {
		jSLevel.setEnabled(jCBLevel.isSelected());
	}
}

/**
 * Forwards Cancel clicks to the dialog; the adapters below do the same for their own buttons.
 */
class DialogAlign_jBCancel_actionAdapter implements ActionListener {
	private DialogAlign adaptee;

	DialogAlign_jBCancel_actionAdapter(DialogAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogAlign_jBDelete_actionAdapter implements ActionListener {
	private DialogAlign adaptee;

	DialogAlign_jBDelete_actionAdapter(DialogAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDelete_actionPerformed(e);
	}
}

class DialogAlign_jBOK_actionAdapter implements ActionListener {
	private DialogAlign adaptee;

	DialogAlign_jBOK_actionAdapter(DialogAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogAlign_jCBLevel_actionAdapter implements ActionListener {
	private DialogAlign adaptee;

	DialogAlign_jCBLevel_actionAdapter(DialogAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBLevel_actionPerformed(e);
	}
}

class DialogAlign_jCBTable_actionAdapter implements ActionListener {
	private DialogAlign adaptee;

	DialogAlign_jCBTable_actionAdapter(DialogAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBTable_actionPerformed(e);
	}
}

/**
 * Sends the window's close box to this_windowClosing, which saves and then disposes.
 */
class DialogAlign_this_windowAdapter extends WindowAdapter {
	private DialogAlign adaptee;

	DialogAlign_this_windowAdapter(DialogAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
