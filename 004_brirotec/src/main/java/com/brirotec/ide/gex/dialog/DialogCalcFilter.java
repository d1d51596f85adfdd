/*
 * Shows a modal dialog where the user edits a filter condition in an embedded PanelCondition and
 * picks one of four outcomes: remove, hide, show or new. A caller fills the panel through
 * setConfig, shows the dialog, and after it closes reads getOption, getAction and the condition
 * getters. All of these except getAction read the panel's current state. Each action button
 * records its code, sets the option to OK and closes. The Close button and the window's close box
 * leave the option at CANCEL, and every path ends in close, which saves the window size before
 * disposing.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.base.PanelCondition;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class DialogCalcFilter extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JButton jBClose = new JButton();

	private JButton jBRemove = new JButton();

	private JButton jBHide = new JButton();

	private JButton jBShow = new JButton();

	private JButton jBNew = new JButton();

	/**
	 * Stays CANCEL_OPTION unless one of the four action buttons is pressed, so closing with the
	 * Close button or the window frame reports a cancel.
	 */
	private int m_option = JOptionPane.CANCEL_OPTION;

	private MessageManager mm = IdeGexMessage.get();

	PanelCondition panelCond = new PanelCondition(false, true);

	/**
	 * Codes that actionPerformed stores in action, one for each action button.
	 */
	public static final byte ACTION_REMOVE = 0;
	public static final byte ACTION_HIDE = 1;
	public static final byte ACTION_SHOW = 2;
	public static final byte ACTION_NEW = 3;

	/**
	 * Starts at 0, which equals ACTION_REMOVE, so getAction reports remove even after a cancel;
	 * check getOption for OK before relying on it.
	 */
	private byte action;

	public DialogCalcFilter() {
		super(GV.appFrame, "过滤", true);
		try {
			setSize(550, 230);
			init();
			// A fresh button that is never added to the dialog goes where the other dialogs pass
			// their OK button, so none of the four action buttons takes that role; jBClose takes
			// the cancel position.
			GM.setDialogDefaultButton(this, new JButton(), jBClose);
			// Runs after init so the localized texts replace the literal title passed to super.
			resetLangText();
			setResizable(true);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	private void resetLangText() {
		jBClose.setText(mm.getMessage("button.close"));
		setTitle(mm.getMessage("dialogcalcfilter.title"));
		jBShow.setText(mm.getMessage("button.show"));
		jBHide.setText(mm.getMessage("dialogcalcfilter.hide"));
		jBRemove.setText(mm.getMessage("dialogcalcfilter.remove"));
		jBNew.setText(mm.getMessage("dialogcalcfilter.new"));
	}

	public int getOption() {
		return m_option;
	}

	public void setConfig(byte kind, byte action, Object obj,
			Vector vals, Vector exps, String symbols) {
		panelCond.setConfig(kind, obj, vals, exps, symbols);
	}

	public byte getCalcType() {
		return panelCond.getType();
	}

	public Object  getObj() {
		return panelCond.getObj();
	}

	public String getExp() {
		return panelCond.getExp();
	}
	
	public byte getAction() {
		return action;
	}

	public String getSymbols() {
		return panelCond.getSymbols();
	}

	private void init() throws Exception {
		// The close box does nothing by itself; the adapter added next routes it to close, so the
		// size is saved the same way as for the buttons.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this
				.addWindowListener(new DialogCalcFilter_this_windowAdapter(
						this));
		TitledBorder titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(), mm.getMessage("dialogcalcfilter.condition"));
		JPanel panelMain = new JPanel();
		JPanel panelEast = new JPanel();
		panelEast.setLayout(new VFlowLayout());
		jBClose.setMnemonic('C');
		jBShow.setMnemonic('S');
		jBRemove.setMnemonic('D');
		jBHide.setMnemonic('H');
		jBNew.setMnemonic('N');
		panelMain.setLayout(new VFlowLayout());
		panelEast.add(jBClose, null);
		// The empty panel puts space between the Close button and the action buttons in the
		// vertical flow.
		panelEast.add(new JPanel(), null);
		panelEast.add(jBRemove, null);
		panelEast.add(jBHide, null);
		panelEast.add(jBShow, null);
		panelEast.add(jBNew, null);
		this.getContentPane().add(panelEast, BorderLayout.EAST);
		this.getContentPane().add(panelMain, BorderLayout.CENTER);
		panelMain.add(panelCond, null);
		panelCond.setBorder(titledBorder1);
		panelMain.add(new JLabel(mm.getMessage("dialogcalcfilter.label1")), null);
		panelMain.add(new JLabel(mm.getMessage("dialogcalcfilter.label2")), null);
		jBClose.addActionListener(this);
		jBRemove.addActionListener(this);
		jBHide.addActionListener(this);
		jBShow.addActionListener(this);
		jBNew.addActionListener(this);
	}

	private void close() {
		// Saves the dialog's dimensions through GM before dispose releases the window.
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		// Matches the event source by identity. Every branch ends in close, and only the four
		// action branches set action and OK_OPTION.
		if (jBClose == c) {
			close();
		} else if (jBRemove == c) {
			action = ACTION_REMOVE;
			m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBHide == c) {
			action = ACTION_HIDE;
			m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBShow == c) {
			action = ACTION_SHOW;
			m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBNew == c) {
			action = ACTION_NEW;
			m_option = JOptionPane.OK_OPTION;
			close();
		}
	}

}

/**
 * Forwards windowClosing to the dialog's package-private handler so the close box also ends in
 * close.
 */
class DialogCalcFilter_this_windowAdapter extends WindowAdapter {
	private DialogCalcFilter adaptee;

	DialogCalcFilter_this_windowAdapter(DialogCalcFilter adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
