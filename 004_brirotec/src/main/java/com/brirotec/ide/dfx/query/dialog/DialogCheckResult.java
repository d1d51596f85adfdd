/*
 * Shows the results of a metadata check in two tabs and lets the user jump to the offending item.
 * The first tab lists tables whose source file or table was not found, with a one-based index,
 * name and file name. The second tab pairs a list of table names with the fields of the selected
 * table. Edit passes the selected table, or table and field, to the abstract showTable or
 * showTableField and then closes with OK_OPTION. Cancel and the window close button dispose
 * without setting OK. Three small adapter classes forward button and window events to the dialog's
 * package-private handlers.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JListEx;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class DialogCheckResult extends JDialog {
	private static final long serialVersionUID = 1L;
	private MessageManager mm = IdeGtmMessage.get();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JTabbedPane tabMain = new JTabbedPane();
	/**
	 * These indexes match the order in which init adds the two tabs. jBOK_actionPerformed compares
	 * them with the selected tab index.
	 */
	private int TAB_TABLE = 0;
	private int TAB_FIELD = 1;
	private String TAB_TABLE_TITLE = "表错误";
	private String TAB_FIELD_TITLE = "字段错误";
	JPanel panelCenter = new JPanel();
	private JPanel panelEast = new JPanel();

	private JListEx listTable = new JListEx();
	private JListEx listField = new JListEx();
	private VFlowLayout verticalFlowLayout1 = new VFlowLayout();

	private JPanel panelTable = new JPanel();
	private JTableEx tableError;
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private String TITLE_NAME = "表名";
	private String TITLE_CTX = "所属组表文件";

	private int m_option = JOptionPane.CANCEL_OPTION;
	/**
	 * Tables with missing-source fields, as produced by the check. Positions in this list line up
	 * with the rows of listTable.
	 */
	private List<Table> tsList;
	private List<Table> errorTsList;
	
	
	public DialogCheckResult(List<Table> tsList, List<Table> errorTsList) {
		super(GV.appFrame, "检查结果", true);
		try {
			// preventChange is set before init so that selecting the first row during setup does
			// not trigger the listener. init calls showTableField itself instead.
			this.preventChange = true;
			this.tsList = tsList;
			this.errorTsList = errorTsList;
			init();
			this.setTitle(mm.getMessage("dialogcheckresult.title"));
			this.setSize(700, 500);
			this.setResizable(true);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		}
		catch (Exception e) {
			GM.showException(e);
			return;
		} finally {
			this.preventChange = false;
		}
	}

	
	private void init() throws Exception {
		jBOK.setMnemonic('E');
		jBOK.setText(mm.getMessage("button.edit"));
		jBOK.addActionListener(new DialogCheckResult_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.close"));
		jBCancel.addActionListener(new DialogCheckResult_jBCancel_actionAdapter(this));
		panelEast.setLayout(verticalFlowLayout1);
		// DO_NOTHING_ON_CLOSE leaves closing entirely to the window adapter, which saves the
		// window size before disposing.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogCheckResult_this_windowAdapter(this));
		getContentPane().add(tabMain, java.awt.BorderLayout.CENTER);
		getContentPane().add(panelEast, java.awt.BorderLayout.EAST);
		//Center
		this.panelCenter.setLayout(new GridLayout(1, 2));
		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JLabel(GCGtm.TITLE_TABLE_NAME), GM.getGBC(1, 1));
		panelLeft.add(new JScrollPane(this.listTable), GM.getGBC(2, 1, true, true));
		JPanel panelRight = new JPanel(new GridBagLayout());
		panelRight.add(new JLabel(mm.getMessage("dialogcheckresult.notexistfield")), GM.getGBC(1, 1));
		panelRight.add(new JScrollPane(this.listField), GM.getGBC(2, 1, true, true));
		panelCenter.add(panelLeft);
		panelCenter.add(panelRight);
		//East
		panelEast.add(jBOK, null);
		panelEast.add(jBCancel, null);
		this.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.listField.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Table names are copied in tsList order, so a selected index in listTable is also the
		// index into tsList.
		if(this.tsList != null){
			int size = tsList.size();
			String[] tableNames = new String[size];
			for(int i = 0; i < size; i++){
				tableNames[i] = tsList.get(i).getName();
			}
			this.listTable.setListData(tableNames);
		}else{
			this.listTable.setListData(new Vector<String>());
		}
		this.listTable.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if(preventChange) {
					return;
				}
				showTableField();
			}
		});
		// Pre-selecting the first table fills the field list when the dialog opens.
		if(this.listTable.data.size()>0){
			this.listTable.setSelectedIndex(0);
		}
		showTableField();
		
		tableError = new JTableEx(TITLE_INDEX + "," 
							   + TITLE_NAME + "," 
							   + TITLE_CTX);
		if(errorTsList!=null) {
			int size = errorTsList.size();
			for (int i = 0; i < size; i++) {
				Table t = errorTsList.get(i);
				// Null entries get no row, but the index column still counts them: for [A, null,
				// B] the rows are 1 A and 3 B.
				if (t != null) {
					tableError.addRow(new Object[] { 
							new Integer((i + 1)), 
							t.getName(),
							t.getFileName() });
				}
			}
		}
		JScrollPane jsp = new JScrollPane(panelTable);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		this.panelTable.setLayout(new GridBagLayout());
		this.panelTable.add(new JLabel("问题表，指通过查询表中设置的组表文件路径，未找到组表文件或者找到组表文件但未找到相应的表"), GM.getGBC(0, 1));
		this.panelTable.add(new JScrollPane(this.tableError), GM.getGBC(1, 1, true, true));
		tabMain.addTab(TAB_TABLE_TITLE, jsp);
		tabMain.addTab(TAB_FIELD_TITLE, panelCenter);
	}

	private void showTableField() {
		// With no selection, for example when tsList was null or empty, the field list keeps its
		// current content.
		int index = this.listTable.getSelectedIndex();
		if(index < 0){
			return;
		}
		Table ts = this.tsList.get(index);
		List<Field> fl = ts.getFieldList();
		if(fl != null){
			int size = fl.size();
			String[] fieldNames = new String[size];
			for(int i = 0; i < size; i++){
				fieldNames[i] = fl.get(i).getName(); 
			}
			this.listField.setListData(fieldNames);
		}else{
			this.listField.setListData(new Vector<String>());
		}
	}
	
	private boolean preventChange = false;

	public int getOption(){
		return this.m_option;
	}

	public abstract void showTableField(String tn, String fn);
	public abstract void showTable(String tableName, String fileName);

	void jBOK_actionPerformed(ActionEvent e) {
		// On the table tab, a click with no row selected does not call showTable but still closes
		// with OK_OPTION.
		int tab = tabMain.getSelectedIndex();
		if(tab == TAB_TABLE){
			if(tableError.getRowCount()>0){
				int s=tableError.getSelectedRow();
				if(s>-1){
					// Columns 1 and 2 of the model hold the table name and file name, as built in
					// init.
					String tableName = (String) tableError.data.getValueAt(s, 1);
					String fileName = (String) tableError.data.getValueAt(s, 2);
					showTable(tableName,fileName);
				}
			}
		}else if(tab == TAB_FIELD){
			// On the field tab, an empty table selection returns without closing. A missing field
			// selection passes a null field name.
			if(listTable.isSelectionEmpty()){
				return;
			}
			String tableName = (String) listTable.getSelectedValue();
			String fieldName = listField.getSelectedValue()==null?null:(String) listField.getSelectedValue();
			showTableField(tableName, fieldName);
		}
		GM.setWindowDimension(this);
		this.m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		this.m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * Closing by the window leaves m_option at its current value, which is CANCEL_OPTION unless
	 * Edit already set it.
	 */
	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		this.dispose();
	}
}

class DialogCheckResult_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	private DialogCheckResult adaptee;

	DialogCheckResult_jBCancel_actionAdapter(DialogCheckResult adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCheckResult_jBOK_actionAdapter implements java.awt.event.ActionListener {
	private DialogCheckResult adaptee;

	DialogCheckResult_jBOK_actionAdapter(DialogCheckResult adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogCheckResult_this_windowAdapter extends java.awt.event.WindowAdapter {
	private DialogCheckResult adaptee;

	DialogCheckResult_this_windowAdapter(DialogCheckResult adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(java.awt.event.WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
