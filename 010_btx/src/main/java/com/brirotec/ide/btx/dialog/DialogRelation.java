/*
 * Modal dialog that edits one join between a chosen source table and a fixed target table of an
 * export definition. The constructor builds the layout, fills the source combo from the
 * definition's relation source names, selects inner join, then swaps the hard-coded captions for
 * localized ones. Changing the source combo rebuilds the field drop-downs; setRelation loads an
 * existing relation into the controls and getRelation builds a new one from them. The caller reads
 * getOption after the modal dialog returns and should only use getRelation when it is OK_OPTION.
 */
package com.brirotec.ide.btx.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.btx.SheetExportConfig;
import com.brirotec.ide.btx.meta.ExportDefine;
import com.brirotec.ide.btx.meta.Relation;
import com.brirotec.ide.btx.meta.SrcConfig;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogRelation extends JDialog {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	/**
	 * Stays DEFAULT_OPTION when the window is closed from its title bar; only the OK and Cancel
	 * handlers change it.
	 */
	private int m_option = JOptionPane.DEFAULT_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelSrc = new JLabel("源表");
	JComboBoxEx cbSrc = new JComboBoxEx();
	JLabel labelTarget = new JLabel("目标表");
	JTextField tfTarget = new JTextField();
	JLabel labelJoinType = new JLabel("连接方式");
	JRadioButton jRBInner = new JRadioButton("内连接");
	JRadioButton jRBLeft = new JRadioButton("左连接");
	ButtonGroup joinGroup = new ButtonGroup();
	JLabel labelFields = new JLabel("连接字段");
	
	JCheckBox cbAutoAdjustDestKey = new JCheckBox("去掉目标字段的重复键");
	
	JButton add;
	JButton delete;
	/**
	 * Column positions in tableFields; getFields, the drop-downs and validation all address
	 * columns through these values.
	 */
	int COL_INDEX = 0;
	int COL_SRCFIELD = 1;
	int COL_DSTFIELD = 2;
	JTableEx tableFields = new JTableEx(mm.getMessage("dialogrelation.tablefields"));
	JScrollPane spFields = new JScrollPane(tableFields);
	ExportDefine ed;
	/**
	 * Code name of the target table; when null no target drop-down is built and no target display
	 * name is proposed.
	 */
	String destName;
	/**
	 * Display names of all relation sources, used by the OK handler to reject a target display
	 * name that is already taken.
	 */
	List<String> dispSrcNames;
	
	public DialogRelation(ExportDefine ed) {
		this(null, ed);
	}

	/**
	 * Any exception during setup is shown to the user rather than thrown, so the dialog can still
	 * open partly built.
	 */
	public DialogRelation(String destName, ExportDefine ed) {
		super(GV.appFrame, "关系编辑", true);
		try {
			this.ed = ed;
			this.destName = destName;
			init();
			rqInit();
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, this.jBOK, this.jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}
	
	public void setRelation(Relation relation) {
		this.tfTarget.setText(relation.getDispName());
		this.destName = relation.getDestName();
		
		// The code list and display list are parallel, so removing the same index from both keeps
		// them aligned; e.g. display names [A, B, C] with the edited relation shown as B removes
		// position 1 from each list, and the edited name must be present in the display list.
		List<String> srcNames = ed.listRelationSrcNames(false); //用来取代码
		dispSrcNames = ed.listRelationSrcNames(true);
		
		//源定义中去掉当前编辑的连接
		int index = dispSrcNames.indexOf(relation.getDispName());
		dispSrcNames.remove(index);
		srcNames.remove(index);
		Vector dispData = new Vector();
		dispData.addAll(dispSrcNames);
		Vector codeData = new Vector();
		codeData.addAll(srcNames);
		this.cbSrc.x_setData(codeData, dispData);
		
		refreshDropColumns();
		this.cbSrc.setSelectedItem(relation.getSrcName());
		// Join type 0 means left join; any other value keeps the inner join that rqInit selected.
		if (relation.getJoinType() == 0) {
			this.jRBLeft.setSelected(true);
		}
		this.cbAutoAdjustDestKey.setSelected(relation.isAutoAdjustDestKey());
		
		// Source and target fields are paired by position, so the target list must have at least
		// as many entries as the source list.
		ArrayList<String> srcFields = relation.getSrcFields();
		ArrayList<String> dstFields = relation.getDestFields();
		int c = srcFields.size();
		for (int i = 0; i < c; i++) {
			this.tableFields.addRow(new Object[] { 
					Integer.valueOf(0), srcFields.get(i), dstFields.get(i)});
		}
	}
	
	/**
	 * Values are read in row order, so the source and target lists built by getRelation pair up
	 * row by row.
	 */
	private ArrayList<String> getFields(int col) {
		ArrayList<String> fields = new ArrayList<String>();
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String field = (String)tableFields.getValueAt(r, col);
			fields.add(field);
		}
		return fields;
	}
	
	public Relation getRelation() {
		Relation relation = new Relation();
		relation.setSrcName((String)cbSrc.x_getSelectedItem()); //编码
		relation.setSrcFields(getFields(COL_SRCFIELD));
		relation.setDestName(destName); //编码
		relation.setDispName(tfTarget.getText());
		relation.setDestFields(getFields(COL_DSTFIELD));
		
		// 1 is inner join and 0 is left join, the same encoding setRelation reads.
		int joinType = 1;
		if (jRBLeft.isSelected()) {
			joinType = 0;
		} 
		relation.setAutoAdjustDestKey(this.cbAutoAdjustDestKey.isSelected());
		relation.setJoinType(joinType);
			
		return relation;
	}

	private void resetLangText() {
		this.setTitle(mm.getMessage("dialogrelation.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		labelSrc.setText(mm.getMessage("label.srctable"));
		labelTarget.setText(mm.getMessage("label.tartable"));
		labelJoinType.setText(mm.getMessage("label.jointype"));
		labelFields.setText(mm.getMessage("label.field"));
		jRBInner.setText(mm.getMessage("label.innerjoin"));
		jRBLeft.setText(mm.getMessage("label.leftjoin"));
		labelFields.setText(mm.getMessage("label.joinfields"));
		this.cbAutoAdjustDestKey.setText(mm.getMessage("dialogrelation.removedupkeys"));
	}

	private void init() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		// One listener serves all four buttons and tells them apart by identity; add and delete
		// are assigned below, before any click can happen.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton btn = (JButton) e.getSource();
				if (btn == add) {
					tableFields.addRow();
				} else if (btn == delete) {
					tableFields.deleteSelectedRows();
				} else if (btn == jBOK) {
					jBOK_actionPerformed();
				} else if (btn == jBCancel) {
					jBCancel_actionPerformed();
				}
			}
		};
		add = SheetExportConfig.createButton("Add", mm.getMessage("button.add"), al);
		delete = SheetExportConfig.createButton("Delete", mm.getMessage("button.delete"), al);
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
		// Closing the window disposes it without touching m_option.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		
		panelCenter.add(labelSrc, GM.getGBC(1, 1));
		panelCenter.add(cbSrc, GM.getGBC(1, 2, true));
		panelCenter.add(labelTarget, GM.getGBC(1, 3));
		panelCenter.add(tfTarget, GM.getGBC(1, 4, true));
		
		panelCenter.add(labelJoinType, GM.getGBC(2, 1));
		// The target name is derived from destName, so it is shown read-only.
		tfTarget.setEditable(false);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(jRBInner, GM.getGBC(1, 1, true));
		tmp.add(jRBLeft, GM.getGBC(1, 2, true));
		panelCenter.add(tmp, GM.getGBC(2, 2, true));
		GridBagConstraints gbc = GM.getGBC(2, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbAutoAdjustDestKey, gbc);
		
		panelCenter.add(labelFields, GM.getGBC(3, 1));
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		gbc = GM.getGBC(3, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(spFields, gbc);
		
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}
	
	/**
	 * Pending cell edits are committed first so they are not lost when the drop-downs are
	 * replaced. The source column offers every field of the selected source; the target column
	 * offers the target's keys, or all of its fields when it has no keys. For example, a target
	 * with keys [id] only offers id.
	 */
	private void refreshDropColumns() {
		tableFields.acceptText();
		Object codeItem = cbSrc.x_getSelectedItem();
		String srcName = (String)codeItem;
		SrcConfig sc = ed.getSrcConfig(srcName);
		Vector codeItems = new Vector();
		List<String> fNames = sc.getFieldNames();
		codeItems.addAll(fNames);
		tableFields.setColumnDropDown(COL_SRCFIELD, codeItems, codeItems);
		
		// Without a target code there is no configuration to read, so only the source column gets
		// a drop-down.
		if (destName == null) {
			return;
		}
		codeItems = new Vector();
		sc = ed.getSrcConfig(destName);
		List<String> keys = sc.getKeys();
		if (keys == null || keys.isEmpty()) {
			codeItems.addAll(sc.getFieldNames());
		} else {
			codeItems.addAll(keys);
		}
		tableFields.setColumnDropDown(COL_DSTFIELD, codeItems, codeItems); //目标字段从主键中选
	}

	private void rqInit() {
		this.jRBInner.setSelected(true);
		// Grouping the radio buttons makes inner and left join mutually exclusive.
		joinGroup.add(jRBInner);
		joinGroup.add(jRBLeft);
		List<String> srcNames = ed.listRelationSrcNames(false); //用来取代码
		
		Vector codeData = new Vector();
		codeData.addAll(srcNames);
		dispSrcNames = ed.listRelationSrcNames(true);
		Vector dispData = new Vector();
		dispData.addAll(dispSrcNames);
		cbSrc.x_setData(codeData, dispData);
		cbSrc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshDropColumns();
			}
		});
		if (destName != null) {
			// The proposed target display name is computed from destName and the existing display
			// names.
			tfTarget.setText(SheetExportConfig.getUniqueName(destName, dispSrcNames, false));
		}
		tableFields.setIndexCol(COL_INDEX);
		//同一目标已有关系时，沿用其目标字段且不允许修改
		Relation sameRelation = getSameDestRelation();
		if (sameRelation != null) {
			List<String> dstFields = sameRelation.getDestFields();
			// Rows are prefilled with an empty source field and the inherited target field. Add
			// and delete are disabled so the row count keeps matching the inherited target fields,
			// and the user only picks source fields.
			if (dstFields != null) {
				for (String dstField : dstFields) {
					this.tableFields.addRow(new Object[] { 
							Integer.valueOf(0), "", dstField});
				}
				tableFields.setColumnEnable(COL_DSTFIELD, false);
				this.add.setEnabled(false);
				this.delete.setEnabled(false);
				this.add.setToolTipText(mm.getMessage("dialogrelation.addtip"));
			}
		}
		// Runs after the prefill so both columns offer choices for the currently selected source.
		refreshDropColumns();
	}
	
	/**
	 * Returns the first relation whose target equals destName, or null when there is none; a null
	 * destName matches no relation.
	 */
	private Relation getSameDestRelation() {
		List<Relation> joins = ed.getRelations();
		for (Relation relation : joins) {
			if (relation.getDestName().equals(destName)) {
				return relation;
			}
		}
		return null;
	}

	/**
	 * Checks run in order: duplicate target name, empty table, then each field column. Any failure
	 * leaves the dialog open with m_option unchanged.
	 */
	void jBOK_actionPerformed() {
		String dstDisp = tfTarget.getText();
		if (dispSrcNames.contains(dstDisp)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.dupname"));
			return;
		}
		int rows = tableFields.getRowCount();
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogrelation.emptyjoin"));
			return;
		}
		if (!tableFields.verifyColumnData(COL_SRCFIELD, mm.getMessage("label.srcfield"))) return;
		if (!tableFields.verifyColumnData(COL_DSTFIELD, mm.getMessage("label.tarfield"))) return;
		
		// The window size is saved before dispose on all three exit paths.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}
}
