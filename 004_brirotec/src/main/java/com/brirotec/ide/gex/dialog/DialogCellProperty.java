/*
 * Modal cell format dialog with four tabs for font, border, alignment and number format.
 * setProperty loads a CalcNormalCell into the tabs and reads the current borders of the editor's
 * selected rectangle. After OK, getProperty merges the font, alignment and format settings into
 * one IByteMap, while getBorderSetting returns the border panel's settings separately. Every close
 * path saves the window size and disposes the dialog; only OK sets m_option to OK_OPTION.
 */
package com.brirotec.ide.gex.dialog;

import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.IByteMap;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.PanelCellFormat;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.base.PanelAlign;
import com.brirotec.ide.gex.base.PanelBorder;
import com.brirotec.ide.gex.base.PanelFont;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * <p>Title: 单元格格式窗口（"字体"、"边框"、"对齐"、"格式"4个面板）</p>
 *
 */
public class DialogCellProperty extends JDialog {
	JPanel jPanel2 = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	VFlowLayout vFlowLayout1 = new VFlowLayout();
	JPanel jPanel3 = new JPanel();
	private int m_option = JOptionPane.CANCEL_OPTION;
	JTabbedPane tabMain = new JTabbedPane();
	PanelAlign panelAlign = new PanelAlign();
	/**
	 * Created in the constructor, together with panelBorder, because both need the Context passed
	 * to it.
	 */
	PanelFont panelFont;
	PanelBorder panelBorder;
	/**
	 * The format panel's formatSelected hook is overridden to do nothing in this dialog.
	 */
	PanelCellFormat panelFormat = new PanelCellFormat(){
		public void formatSelected() {
		}
	};

	private MessageManager mm = IdeGexMessage.get();

	public DialogCellProperty(Context ctx) {
		super(GV.appFrame, "单元格格式", true);
		try {
			// Both panels must exist before rqInit adds them as tabs.
			panelFont = new PanelFont(ctx);
			panelBorder = new PanelBorder(ctx);
			rqInit();
			this.setSize(540, 360);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			resetText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}
	
	private void resetText(){
		this.setTitle(mm.getMessage("dialogcellproperty.title"));
	}

	public int getOption() {
		return m_option;
	}

	public void setProperty(CalcNormalCell nc) {
		panelAlign.setProperty(nc);
		panelFont.setProperty(nc);
		// Border state comes from the editor's current selection rather than from nc; the demo is
		// redrawn once all the border codes are loaded.
		setInitBorder();
		this.panelBorder.redrawDemo();
		panelFormat.setFormat(nc.getFormat());
	}

	public IByteMap getProperty() {
		// The font map is the base: alignment entries are added to it, and the format string is
		// stored under key 23.
		IByteMap bm = panelFont.getProperty();
		bm.addAll(panelAlign.getProperty());
		bm.add((byte) 23, panelFormat.getFormat());
		return bm;
	}

	public HashMap getBorderSetting() {
		return panelBorder.getBorderSetting();
	}
	
	private void setInitBorder(){
		// Loads each of the listed border codes in turn into the border panel.
		setInitBorder((byte) 1);
		setInitBorder((byte) 2);
		setInitBorder((byte) 3);
		setInitBorder((byte) 4);
		setInitBorder((byte) 5);
		setInitBorder((byte) 6);
		setInitBorder((byte) 10);
	}
	
	private void setInitBorder(byte border) {
		// When the editor returns no BorderDefine for a code, that border in the panel is left as
		// it was.
		BorderDefine bd = GVGex.gexEditor.getRectBorder(GVGex.gexEditor.getSelectedRect(), border);
		if (bd != null) {
			panelBorder.setInitBorder(border, bd);
		}
	}

	private void rqInit() throws Exception {
		this.getContentPane().add(jPanel2, BorderLayout.EAST);
		jPanel2.setLayout(vFlowLayout1);
		jPanel2.add(jBOK, null);
		jPanel2.add(jBCancel, null);
		jPanel2.add(jPanel3, null);
		this.getContentPane().add(tabMain, BorderLayout.CENTER);
		tabMain.add(panelFont, mm.getMessage("tableproperty.fontname")); //"字体"
		tabMain.add(panelBorder, mm.getMessage("dialogcellproperty.border"));
		tabMain.add(panelAlign, mm.getMessage("dialogcellproperty.align")); //"对齐"
		tabMain.add(panelFormat, mm.getMessage("dialogcellproperty.format")); //"格式"

		jBOK.setMnemonic('O');
		jBOK.setText(mm.getMessage("button.ok"));
		jBOK.addActionListener(new DialogCellProperty_jBOK_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBCancel.addActionListener(new DialogCellProperty_jBCancel_actionAdapter(this));
		// The window listener sends a title-bar close through close so the window size is saved.
		this.addWindowListener(new DialogCellProperty_this_windowAdapter(this));
	}

	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.OK_OPTION;
		close();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		close();
	}

}

/**
 * Forwards OK clicks to the dialog; the two adapters below do the same for Cancel and window
 * closing.
 */
class DialogCellProperty_jBOK_actionAdapter implements java.awt.event.ActionListener {
	DialogCellProperty adaptee;

	DialogCellProperty_jBOK_actionAdapter(DialogCellProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogCellProperty_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	DialogCellProperty adaptee;

	DialogCellProperty_jBCancel_actionAdapter(DialogCellProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogCellProperty_this_windowAdapter extends java.awt.event.WindowAdapter {
	DialogCellProperty adaptee;

	DialogCellProperty_this_windowAdapter(DialogCellProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
