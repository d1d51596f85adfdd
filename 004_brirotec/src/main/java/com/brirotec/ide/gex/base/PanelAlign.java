/*
 * Edits a single cell's alignment in a property page: a horizontal combo, a vertical combo and an
 * indent spinner. setProperty loads them from a CalcNormalCell, and getProperty returns them in a
 * ByteMap under keys 36, 37 and 38. Horizontal changes reach jCBHAlign_actionPerformed through the
 * adapter class. There, code 2 forces the indent to zero and disables the spinner, while any other
 * code enables it again. The constructor lays out the widgets before loading combo data, and shows
 * any exception instead of throwing it.
 */
package com.brirotec.ide.gex.base;

import java.awt.event.ActionListener;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 
 * cellSet单格属性表面板中“对齐”属性页面
 *
 */
public class PanelAlign extends JPanel {
	JLabel jLabel1 = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JComboBoxEx jCBHAlign = new JComboBoxEx();
	JLabel jLabel2 = new JLabel();
	JComboBoxEx jCBVAlign = new JComboBoxEx();
	JLabel jLabel3 = new JLabel();
	/**
	 * The indent starts at 0, steps by 1 and has 0 as its lower limit.
	 */
	JSpinner jSIndent = new JSpinner(new SpinnerNumberModel(0,0,Float.MAX_VALUE,1));
	private MessageManager mm = IdeGexMessage.get();

	public PanelAlign() {
		try {
			// rqInit builds labels, listener and layout; init then fills both combos with code and
			// display lists.
			rqInit();
			init();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	private void init() {
		jCBHAlign.x_setData(PropertyMap.codeHAlign(), PropertyMap.dispHAlign());
		jCBVAlign.x_setData(PropertyMap.codeVAlign(), PropertyMap.dispVAlign());
	}

	//设置单格对齐属性数据
	public void setProperty(CalcNormalCell nc) {
		if (nc == null) return;
		// The vertical code is converted through GMGex.getVAlign before selection, while the
		// horizontal code is used as stored.
		byte hAlign = nc.getHAlign(), vAlign = GMGex.getVAlign(nc.getVAlign());
		float indent = nc.getIndent();
		jCBHAlign.x_setSelectedCodeItem(new Byte(hAlign));
		jCBVAlign.x_setSelectedCodeItem(new Byte(vAlign));
		jSIndent.setValue(new Double(indent));
		// This call applies the indent rule to the loaded alignment, so a cell with horizontal
		// code 2 shows a disabled zero indent.
		jCBHAlign_actionPerformed(null);
	}

	//返回单格对齐属性数据
	public IByteMap getProperty() {
		IByteMap bm = new ByteMap();
		// Stores the selected codes, which may be null when nothing is selected.
		bm.put((byte) 36, jCBHAlign.x_getSelectedItem());
		bm.put((byte) 37, jCBVAlign.x_getSelectedItem());
		// The indent object may be Double from setProperty or Float after the code-2 reset.
		bm.put((byte) 38, jSIndent.getValue());
		return bm;
	}

	//界面初始化
	private void rqInit() throws Exception {
		jLabel1.setText(mm.getMessage("tableproperty.halign"));
		this.setLayout(gridBagLayout1);
		jLabel2.setText(mm.getMessage("tableproperty.valign"));
		jLabel3.setText(mm.getMessage("tableproperty.indent"));
		jCBHAlign.addActionListener(new PanelAlign_jCBHAlign_actionAdapter(this));
		this.add(jLabel1, GM.getGBC(1, 1));
		this.add(jCBHAlign, GM.getGBC(1, 2, true));
		this.add(jLabel3, GM.getGBC(2, 1));
		this.add(jSIndent, GM.getGBC(2, 2, true));
		this.add(jLabel2, GM.getGBC(3, 1));
		this.add(jCBVAlign, GM.getGBC(3, 2, true));
		this.add(new JPanel(), GM.getGBC(4, 1, false, true));
	}

	//水平对齐选项改变时动作
	void jCBHAlign_actionPerformed(ActionEvent e) {
		// A combo with no selection leaves the spinner unchanged.
		if (jCBHAlign.x_getSelectedItem() == null) return;
		// the indent is reset and disabled for horizontal alignment code 2
		if (((Byte) jCBHAlign.x_getSelectedItem()).byteValue() == 2) {
			// Setting zero before disabling means getProperty reports no indent for code 2.
			jSIndent.setValue(new Float(0));
			jSIndent.setEnabled(false);
		} else {
			if (!jSIndent.isEnabled()) {
				jSIndent.setEnabled(true);
			}
		}
	}
}

/**
 * Forwards horizontal-combo action events to the panel's handler.
 */
class PanelAlign_jCBHAlign_actionAdapter implements ActionListener {
	private PanelAlign adaptee;

	PanelAlign_jCBHAlign_actionAdapter(PanelAlign adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBHAlign_actionPerformed(e);
	}
}
