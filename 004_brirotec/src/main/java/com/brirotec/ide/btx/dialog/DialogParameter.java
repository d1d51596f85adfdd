/*
 * Shows a modal dialog for editing a list of named parameters in a three-column table of index,
 * name and value. A caller may preload name/value pairs with setParameters, show the dialog, then
 * check getOption for OK_OPTION before reading the edited lists with getParameters. One shared
 * listener routes the add, delete, OK and cancel buttons by comparing the event source. OK
 * succeeds only when the name column passes the table's check, and only OK and cancel set the
 * result option.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.ide.btx.SheetExportConfig;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 输入参数对话框
 *
 */
public class DialogParameter extends JDialog{
	
	private static final long serialVersionUID = -5914887641723520230L;

	/**
	 * Stays DEFAULT_OPTION when the window is closed from its title bar, because windowClose does
	 * not change it.
	 */
	private int m_option = JOptionPane.DEFAULT_OPTION; // 显示选择的按钮项
	
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	
	JButton add;
	JButton delete;
	
	JLabel labelParams = new JLabel("参数");
	/**
	 * Column positions matching the "序号,名称,数值" header given to the table.
	 */
	int COL_INDEX = 0;
	int COL_NAME = 1;
	int COL_VALUE = 2;
	JTableEx tableParams = new JTableEx("序号,名称,数值");
	JScrollPane spParams = new JScrollPane(tableParams);

	/**
	 * 构造函数
	 */
	public DialogParameter() {
		super(GV.appFrame, "参数设置", true);		
		try {
			rqInit();
			this.resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption(){
		return this.m_option;
	}
	
	/*
	 * 赋初始值
	 */
	public void setParameters(ArrayList<String> names, ArrayList<String> values){
		 // Pairs names and values by position and stops at the first name without a value; for
		 // example, 3 names and 2 values add 2 rows. Values must be non-null whenever names is
		 // non-null.
		 if(names != null) {
			 for (int i = 0; i < names.size(); i++) {
				 String name = names.get(i);
				 if(i > values.size() - 1) {
					 return;
				 }
				 String value = values.get(i);
				 tableParams.addRow(new Object[]{0, name, value});
			 }
		 }
	}
	
	/**
	 * 取得输入参数和参数值
	 * @return 参数名列表和参数值列表，无参数时返回null
	 */
	public Object[] getParameters(){		
		// Commits any cell still being edited so that its text is included in the read below.
		tableParams.acceptText();
		int rows = tableParams.getRowCount();
		if(rows>0){
			ArrayList<String> pNames = new ArrayList<String>();
			ArrayList<String> pValues = new ArrayList<String>();
			for(int r=0; r<rows; r++){
				// The casts require the name and value cells to hold Strings.
				String name = (String)tableParams.getValueAt(r, this.COL_NAME);
				String value = (String)tableParams.getValueAt(r, this.COL_VALUE);
				pNames.add(name);
				pValues.add(value);
			}
			// Index 0 holds the names and index 1 the values, both in table row order.
			return new Object[]{pNames,pValues};
		}
		else{
			return null;
		}
	}
	
	private void resetLangText(){
	}

	private void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		
		// The buttons are told apart by object identity, so add and delete must be assigned before
		// any click arrives.
		ActionListener al = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object src = e.getSource();
				if(src==add){
					tableParams.addRow();
				}
				else if(src==delete){
					tableParams.deleteSelectedRows();
				}
				else if(src==jBOK){
					jBOK_actionPerformed();
				}
				else if(src==jBCancel){
					jBCancel_actionPerformed();
				}
			}
		};
		
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		panelCenter.add(labelParams, GM.getGBC(1, 1));
		add = SheetExportConfig.createButton("Add", "增加",al);
		delete = SheetExportConfig.createButton("Delete", "删除",al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2,false,false,3,3));
		tmp.add(delete, GM.getGBC(1, 3,false,false,3,3));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spParams, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
		
		tableParams.setIndexCol(COL_INDEX);
	}

	void jBOK_actionPerformed() {
		// When the name column fails the table's check, the dialog stays open and the option is
		// left unchanged.
		if(!tableParams.checkColumnData(this.COL_NAME, "参数名")){
			return;
		}
		GM.setWindowDimension(this);
		this.m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		this.m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	void windowClose(){
		GM.setWindowDimension(this);
		dispose();
	}
	
	/**
	 * Casts the source to JButton; the OK button takes the OK path and any other button is treated
	 * as cancel.
	 */
	public void actionPerformed(ActionEvent e){
		JButton btn = (JButton)e.getSource();
		if(btn == this.jBOK){
			jBOK_actionPerformed();
		}
		else{
			jBCancel_actionPerformed();
		}
	}
}
