/*
 * Modal dialog for ordering a list of cell columns, marking each one ascending or descending, and
 * optionally choosing a locale for string comparison. The caller fills the table with
 * setSortColumns and shows the dialog. It then checks getOption for OK_OPTION before reading
 * results through getSortColumns, getSortAsc, getSortValues, getSortColumnNos and
 * getCollatorLocale. The two-column tableSort holds the shared state: column 0 is the cell name
 * and column 1 is a Boolean where true means ascending. Button and window events reach the handler
 * methods through small adapter classes at the end of the file.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.common.CellLocation;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 排序规则设置
 *
 */
public class DialogCalcSort extends JDialog {

	JPanel jPanel1 = new JPanel();
	JPanel jPanel6 = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JButton jBCancel = new JButton();
	JButton jBOK = new JButton();
	VFlowLayout vFlowLayout1 = new VFlowLayout();
	JScrollPane jSPSelect = new JScrollPane();
	MessageManager mm = IdeCommonMessage.get();
	/**
	 * 升序
	 */
	public static final byte SORT_ASC = 1;
	
	/**
	 * 降序
	 */
	public static final byte SORT_DESC = -1;
	
	/**
	 * 无所谓
	 */
	public static final byte SORT_NOCARE = 0;

	MessageManager mmGex = IdeGexMessage.get();
	/**
	 * Indexes into tableSort's data model: COL_NAME for the cell name and COL_SORT for the
	 * ascending flag.
	 */
	private final byte COL_NAME = 0;
	private final byte COL_SORT = 1;
	JTableEx tableSort = new JTableEx(new String[] {mmGex.getMessage("dialogcalcsort.cell"), mmGex.getMessage("dialogcalcsort.asc")});
	
	JComboBoxEx jCBCollatorLocale = new JComboBoxEx();
	
	/**
	 * Stays CANCEL_OPTION unless OK passes validation, so closing by Cancel or the window leaves
	 * the dialog reporting a cancel.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;
	JButton jBUp = new JButton();
	JButton jBDown = new JButton();
	private JCheckBox jCBUseLocale = new JCheckBox();
	/**
	 * Locales held in the same order as the display names given to jCBCollatorLocale;
	 * setCollatorLocale checks membership here before selecting.
	 */
	private Vector code;

	public DialogCalcSort() {
		// The hard-coded title is replaced by the localized one in resetText.
		super(GV.appFrame, "排序", true);
		try {
			this.setSize(450, 250);
			// rqInit builds and places the table before init sets its column options. resetText
			// runs last so its localized texts override the placeholder button texts set in
			// rqInit.
			rqInit();
			init();
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			resetText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}
	
	private void resetText(){
		setTitle(mm.getMessage("dialogcolumnsort.title"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBUp.setText(mm.getMessage("dialogcolumnsort.up"));
		jBDown.setText(mm.getMessage("dialogcolumnsort.down"));
		jCBUseLocale.setText(mmGex.getMessage("dialogcalcsort.uselocale"));
	}
	
	public int getOption() {
		return m_option;
	}

	public void setSortColumns(String sortColumns[]) {
		setSortColumns(sortColumns, null);
	}
	
	/**
	 * 设置字段名和升降序
	 * @param sortColumns String[] 字段名
	 * @param sortAsc boolean[] true - 升序
	 */
	public void setSortColumns(String sortColumns[], boolean[] sortAsc) {
		// A null array leaves the table unchanged; otherwise rows are appended after any rows
		// already present.
		if (sortColumns == null)
			return;

		for (int i = 0; i < sortColumns.length; i++) {
			Boolean isAsc = Boolean.TRUE;
			// Without sortAsc every row defaults to ascending; when given, sortAsc needs at least
			// as many entries as sortColumns.
			if (sortAsc != null) {
				isAsc = sortAsc[i];
			}
			this.tableSort.addRow(new Object[] {sortColumns[i],isAsc});
		}
	}
	
	public boolean[] getSortAsc() {
		// Despite the name, each entry is true for ascending, read straight from the check box
		// column.
		boolean isDesc[] = new boolean[tableSort.getRowCount()];
		for (int i = 0; i < tableSort.getRowCount(); i++) {
			Object o = tableSort.data.getValueAt(i, COL_SORT);
			if(o != null){
				isDesc[i] = ((Boolean)o).booleanValue();
			}else{
				// A row whose flag is null is reported as false.
				isDesc[i] = false;
			}
		}
		return isDesc;
	}

	public String[] getSortColumns() {
		String cols[] = new String[tableSort.getRowCount()];
		for (int i = 0; i < tableSort.getRowCount(); i++) {
			String col = (String) tableSort.data.getValueAt(i, COL_NAME);
			cols[i] = col;
		}
		return cols;
	}
	
	/**
	 * 获取排序列及其顺序
	 * @return 正数表示升，负数表示倒
	 */
	public int[] getSortValues() {
		int size = tableSort.getRowCount();
		// An empty table yields null rather than an empty array.
		if(size > 0){
			int[] sortValues = new int[size];
			for (int i = 0; i < size; i++) {
				if(tableSort.data.getValueAt(i, COL_SORT) != null){
					// For example, a checked row gives 1, an unchecked row gives -1, and a row
					// whose flag is null gives 0.
					sortValues[i] = ((Boolean)tableSort.data.getValueAt(i, COL_SORT)).booleanValue()?SORT_ASC:SORT_DESC;
				}else{
					sortValues[i] = SORT_NOCARE;
				}
			}
			return sortValues;
		}else{
			return null;
		}
	}
	
	/**
	 * Maps each row's cell name to a column number through CellLocation.parseCol, keeping table
	 * row order.
	 */
	public int[] getSortColumnNos() {
		int cols[] = new int[tableSort.getRowCount()];
		for (int i = 0; i < tableSort.getRowCount(); i++) {
			String col = (String) tableSort.data.getValueAt(i, COL_NAME);
			cols[i] = (CellLocation.parseCol(col));
		}
		return cols;
	}
	
	public Locale getCollatorLocale(){
		// When the check box is off, no locale is returned whatever the combo shows.
		if(!jCBUseLocale.isSelected()){
			return null;
		}
		return (Locale)jCBCollatorLocale.x_getSelectedItem();
	}
	
	public boolean isUseLocale(){
		return jCBUseLocale.isSelected();
	}
	
	public void setCollatorLocale(Locale locale){
		if(locale == null){
			return;
		}
		// Only locales in the available list are selected; the selection is made by display name,
		// matching the strings given to the combo in rqInit.
		if(code.contains(locale)){
			jCBCollatorLocale.setSelectedItem(locale.getDisplayName());
		}
	}
	
	public void setUseLocale(boolean useLocale){
		jCBUseLocale.setSelected(useLocale);
		// Keeps the combo's enabled state in step with the check box, as the check box listener
		// does on a click.
		jCBCollatorLocale.setEnabled(useLocale);
	}

	private void rqInit() throws Exception {
		jPanel6.setLayout(borderLayout3);
		jBCancel.setMnemonic('C');
		jBCancel.setSelected(false);
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(new DialogCalcSort_jBCancel_actionAdapter(this));
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(new DialogCalcSort_jBOK_actionAdapter(this));
		jPanel1.setLayout(vFlowLayout1);
		// A title-bar close is routed through this_windowClosing so the window size is saved
		// before dispose.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogCalcSort_this_windowAdapter(this));
		jBUp.setMnemonic('U');
		jBUp.setText("上移(U)");
		jBUp.addActionListener(new DialogCalcSort_jBUp_actionAdapter(this));
		jBDown.setMnemonic('W');
		jBDown.setText("下移(W)");
		jBDown.addActionListener(new DialogCalcSort_jBDown_actionAdapter(this));
		this.getContentPane().add(jPanel6, BorderLayout.CENTER);
		jPanel6.add(jPanel1, BorderLayout.EAST);
		jPanel1.add(jBOK, null);
		jPanel1.add(jBCancel, null);
		jPanel1.add(new JPanel(), null);
		jPanel1.add(jBUp, null);
		jPanel1.add(jBDown, null);
		
		// 设置panelMain：字段列表和语言环境
		JPanel panelMain = new JPanel(new BorderLayout());
		JPanel panelCenter = new JPanel(new GridBagLayout());
		// The table's scroll pane spans three grid cells in the first row; the check box and
		// locale combo sit in the row below.
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 3;
		panelCenter.add(jSPSelect, gbc);
		panelCenter.add(jCBUseLocale, GM.getGBC(3, 1));
		panelCenter.add(jCBCollatorLocale, GM.getGBC(3, 2, true));
		panelMain.add(panelCenter, BorderLayout.CENTER);
		jPanel6.add(panelMain, BorderLayout.CENTER);
		
		jSPSelect.getViewport().add(tableSort, null);
		
		// 初始化语言环境表
		jCBUseLocale.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jCBCollatorLocale.setEnabled(jCBUseLocale.isSelected());
			}
		});
		
		code = new Vector();
		Vector disp = new Vector();
    	HashMap localeMap = new HashMap();
    	try {
    		// Builds the locale list sorted by display name. Each name maps back to its Locale,
    		// the names are sorted, and code and disp are filled in that order, so index i of both
    		// refers to the same locale.
    		Locale[] locales = Locale.getAvailableLocales();
    		String[] disps = new String[locales.length];
    		for(int i = 0; i < locales.length; i++){
    			disps[i] = locales[i].getDisplayName();
    			localeMap.put(disps[i], locales[i]);
    		}
    		Arrays.sort(disps);
    		for(int i = 0; i < disps.length; i++){
    			code.add(localeMap.get(disps[i]));
    			disp.add(disps[i]);
    		}
    	} catch (Exception e) {}
    	jCBCollatorLocale.x_setData(code, disp);
    	// Preselects the JVM default locale when it appears in the list.
    	if(code.contains(Locale.getDefault())){
    		jCBCollatorLocale.setSelectedItem(Locale.getDefault().getDisplayName());
    	}
    	
    	// 设置焦点

		List comList = new ArrayList();
		comList.add(jBOK);
		comList.add(tableSort);
		comList.add(jCBUseLocale);
		comList.add(jCBCollatorLocale);
		comList.add(jBCancel);
		comList.add(jBUp);
		comList.add(jBDown);

		GM.setFocusTraversalPolicy(this, comList);
	}
	
	private void init(){
		tableSort.setRowHeight(22);
		// Both columns are marked not editable before column 1 is set up as a check box column.
		tableSort.setColumnEditable(0, false);
		tableSort.setColumnEditable(1, false);
	    tableSort.setColumnCheckBox(1);
		
		tableSort.getColumn(1).setPreferredWidth(40);
		tableSort.getColumn(1).setMaxWidth(60);
		tableSort.getColumn(1).setMinWidth(30);
	}

	void jBOK_actionPerformed(ActionEvent e) {
		// Pressing OK with no rows shows a message and keeps the dialog open.
		if (tableSort.getRowCount() == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mmGex.getMessage("dialogcalcsort.emptycell"));
			return;
		}
		
		// 校验单元格列数据
		if(!tableSort.verifyColumnData(COL_NAME, mmGex.getMessage("dialogcalcsort.cell"))){
			return;
		}

		m_option = JOptionPane.OK_OPTION;
		GM.setWindowDimension(this);
		dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	void jBUp_actionPerformed(ActionEvent e) {
		// getSelectedRow returns -1 when nothing is selected, which triggers the prompt.
		int row = tableSort.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, mmGex.getMessage("dialogcalcsort.moveup"));
		}
		tableSort.shiftRowUp(row);
	}

	void jBDown_actionPerformed(ActionEvent e) {
		int row = tableSort.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, mmGex.getMessage("dialogcalcsort.movedown"));
		}
		tableSort.shiftRowDown(row);
	}

}

/**
 * Forwards Cancel clicks to the dialog's handler; the adapters below do the same for OK, window
 * closing and the move buttons.
 */
class DialogCalcSort_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	DialogCalcSort adaptee;

	DialogCalcSort_jBCancel_actionAdapter(DialogCalcSort adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCalcSort_jBOK_actionAdapter implements java.awt.event.ActionListener {
	DialogCalcSort adaptee;

	DialogCalcSort_jBOK_actionAdapter(DialogCalcSort adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogCalcSort_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogCalcSort adaptee;

	DialogCalcSort_this_windowAdapter(DialogCalcSort adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

class DialogCalcSort_jBUp_actionAdapter implements java.awt.event.ActionListener {
	DialogCalcSort adaptee;

	DialogCalcSort_jBUp_actionAdapter(DialogCalcSort adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBUp_actionPerformed(e);
	}
}

class DialogCalcSort_jBDown_actionAdapter implements java.awt.event.ActionListener {
	DialogCalcSort adaptee;

	DialogCalcSort_jBDown_actionAdapter(DialogCalcSort adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDown_actionPerformed(e);
	}
}
