/*
 * A modal dialog that edits a 16-bit feature mask, with bit i of the short passed in shown as
 * check box i. The labels come from one of three comma-separated "index:label" tables, chosen by
 * the part number. Pressing OK rebuilds the mask from the box states. Callers read getOption() and
 * then getFps() once the modal dialog returns.
 */
package com.brirotec.ide.reg;

import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialogControls extends JDialog implements ActionListener {
	private short fps;
	private byte part;
	/**
	 * Each entry is "bit:label". This table is the default for any part other than 2 or 4.
	 */
	private final static String programCtrl = "0:无须官网连接,1:CMD,2:64位,3:不检查冲突,4:IDE,5:SERVER,6:第6位,7:第7位,8:第8位,9:第9位,10:第10位,11:第11位,12:集群缓存,13:性能优化,14:报表功能,15:内部测试版";
    private final static String gexcelCtrl = "0:无须官网连接,1:打印,2:64位,3:不检查冲突,4:第4位,5:第5位,6:第6位,7:第7位,8:第8位,9:第9位,10:第10位,11:第11位,12:第12位,13:第13位,14:第14位,15:内部测试版";
	
	private final static String logicCtrl = "0:无须官网连接,1:可分发保存,2:高级功能,3:允许广告隐藏,4:权限控制,5:透明化,6:搜索引擎,7:中间表,8:第8位,9:第9位,10:第10位,11:第11位,12:第12位,13:第13位,14:第14位,15:内部测试版";
	
	private int boxNums;
	private String[] boxLabels;
	private ArrayList boxList; 
	
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	/**
	 * Stays CANCEL_OPTION unless OK is pressed, so closing the window counts as cancel.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;
	private JPanel jPanel2 = new JPanel();
	private VFlowLayout verticalFlowLayout1 = new VFlowLayout();
	JPanel jPanel1 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();

	public DialogControls(JFrame p,byte part,short fps) {
		super(p, "功能点编辑", true);
		this.part = part;
		this.fps = fps;
		try {
			jbInit();
			pack();
			GM.setDialogDefaultButton(this,jBOK,jBCancel); 
		} catch (Exception e) {
			GM.showException(e, false);
		}
	}

	private void jbInit() throws Exception {
		// 按钮
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(this);
		// 多选框
		jPanel2.setLayout(verticalFlowLayout1);
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jPanel1.setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		gridLayout1.setRows(0);
		gridLayout1.setVgap(8);
		gridLayout1.setHgap(10);

		String cfgs = programCtrl;
    	switch (part) {
		case 2:
			cfgs = gexcelCtrl;
			break;
		case 4:
			cfgs = logicCtrl;
			break;
		}
    	
		ArgumentTokenizer at = new ArgumentTokenizer(cfgs, ',');
		// The array always has 16 slots. An entry with a bit above 15 or without a colon throws,
		// and the constructor's handler shows that exception.
		boxNums = 16;// 0到15位
		boxLabels = new String[boxNums];
		while(at.hasMoreTokens()){
			String s = at.nextToken();
			int pos = s.indexOf(":");
			String s1 = s.substring(0,pos);
			int index = Integer.parseInt(s1);
			boxLabels[index] = s.substring(pos+1).trim();
		}
		addCheckBox();
		getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		getContentPane().add(jPanel1, BorderLayout.CENTER);
	}
	
	private void addCheckBox() {
		boxList = new ArrayList();
		for (int i = 0; i < boxNums; i++) {
			JCheckBox box = new JCheckBox();
			box.setText(boxLabels[i]);
			// For example, fps = 5 (binary 101) selects boxes 0 and 2.
			box.setSelected((fps >> i & 1) == 1);
			// An unlabelled box stays hidden but keeps the state it read from fps.
			if (boxLabels[i] != null) {// 标签不为空才加
				jPanel1.add(box);
			}
			// Every box is listed, even a hidden one, so list index i always matches bit i and
			// hidden bits survive OK unchanged.
			boxList.add(box);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o.equals(jBOK)) {
			m_option = JOptionPane.OK_OPTION;
			/**
			 * 利用二进制存储数据，fps中0～15位，每位代表一个多选框的选择，“1”为选中，“0”为未选择
			 */
			fps = 0;
			for (int i = 0; i < boxNums; i++) {
				JCheckBox box = (JCheckBox) boxList.get(i);
				if (box.isSelected()) {
					// Setting bit 15 means 1 << 15 = 32768, which casts to a negative short;
					// getFps returns that raw value.
					fps = (short) (fps | (1 << i));
				}
			}

		} else {
			if (o.equals(jBCancel)) {
				m_option = JOptionPane.CANCEL_OPTION;
			}

		}
		dispose();
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * This is the rebuilt mask only after OK; otherwise it is the value given to the constructor.
	 */
	public short getFps() {
		return fps;
	}

}
