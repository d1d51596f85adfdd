/*
 * Provides a modal editor for a list of class items, with all editing delegated to an embedded
 * PanelClassItem. A caller loads items with setClassItemList, shows the dialog, then reads
 * getOption and getClassItemList. The east column of buttons routes Add, Delete, Up and Down to
 * the panel's row operations. OK closes only after the panel validates its data. Cancel and the
 * window close button save the window size and dispose without changing the option.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.dm.query.metadata.ClassItem;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.ide.dfx.query.base.PanelClassItem;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialogClassItem extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	JPanel jPanel2 = new JPanel();
	VFlowLayout verticalFlowLayout1 = new VFlowLayout();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	/**
	 * The panel's selectActiveTab and dataChanged callbacks are overridden to do nothing in this
	 * dialog.
	 */
	PanelClassItem panelClassItem = new PanelClassItem(){
		@Override
		public void selectActiveTab() {}
		@Override
		public void dataChanged() {}
	};
	private int m_option = JOptionPane.CANCEL_OPTION;
	private JButton jBAdd = new JButton();
	private JButton jBDelete = new JButton();
	private JButton jBUp = new JButton();
	private JButton jBDown = new JButton();

	public DialogClassItem() {
		super(GV.appFrame, "分类项定义", true);
		try {
			init();
			GM.setWindowToolSize(this);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			this.setResizable(true);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	
	private void init() throws Exception {
		jPanel2.setLayout(verticalFlowLayout1);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(this);
		jBAdd.setMnemonic('A');
		jBAdd.setText("增加(A)");
		jBAdd.addActionListener(this);
		jBDelete.setMnemonic('D');
		jBDelete.setText("删除(D)");
		jBDelete.addActionListener(this);
		jBUp.setMnemonic('U');
		jBUp.setText("上移(U)");
		jBUp.addActionListener(this);
		jBDown.setMnemonic('W');
		jBDown.setText("下移(W)");
		jBDown.addActionListener(this);
		
		this.addWindowListener(new DialogClassItem_this_windowAdapter(this));
		getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		// An empty panel separates the OK and Cancel buttons from the row-editing buttons.
		jPanel2.add(new JPanel(),null);
		jPanel2.add(jBAdd, null);
		jPanel2.add(jBDelete, null);
		jPanel2.add(jBUp, null);
		jPanel2.add(jBDown, null);
		
		
		
		getContentPane().add(panelClassItem, BorderLayout.CENTER);
	}

	public void setClassItemList(List<ClassItem> list, Dictionary dict) {
		// When dict is null, the panel receives null for both the table item list and the dim item
		// list.
		panelClassItem.setClassItemList(list, dict==null?null:dict.getTableItemList(),dict==null?null:dict.getDimItemList());
	}

	public int getOption() {
		return this.m_option;
	}

	public List<ClassItem> getClassItemList() {
		return panelClassItem.getClassItemList();
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		this.dispose();
	}
	
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if(s==null){
			return;
		}
		if(s.equals(jBOK)){
			// Invalid data keeps the dialog open with m_option unchanged, so callers see OK_OPTION
			// only after validation passes.
			if(!this.panelClassItem.isValidData()){
				return;
			}
			this.m_option = JOptionPane.OK_OPTION;
			GM.setWindowDimension(this);
			this.dispose();
		}else if(s.equals(jBCancel)){
			GM.setWindowDimension(this);
			this.dispose();
		}else if(s.equals(jBAdd)){
			this.panelClassItem.addRow();
		}else if(s.equals(jBDelete)){
			this.panelClassItem.removeRow();
		}else if(s.equals(jBUp)){
			this.panelClassItem.rowUp();
		}else if(s.equals(jBDown)){
			this.panelClassItem.rowDown();
		}
	}
}

class DialogClassItem_this_windowAdapter extends java.awt.event.WindowAdapter {
	private DialogClassItem adaptee;

	DialogClassItem_this_windowAdapter(DialogClassItem adaptee) {
		this.adaptee = adaptee;
	}

	/**
	 * Forwards the window close to the dialog, which saves its size and disposes, leaving the
	 * option at CANCEL_OPTION.
	 */
	public void windowClosing(java.awt.event.WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
