/*
 * Modal chooser for a uniqueness operation. Each of four icon buttons records its option letter,
 * sets the OK result and closes at once; Close, or the window's close box, leaves the result at
 * CANCEL. The caller reads getOption and getOpt after the dialog returns, and getOpt adds "c" when
 * the adjacent-only box is checked. setOpt can only preset that box.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * 唯一性
 */
public class DialogCalcDistinct extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	private int m_option = JOptionPane.CANCEL_OPTION;
	private MessageManager mm = IdeGexMessage.get();
	JButton jBClose = new JButton();
	JButton jBMerge = new JButton();
	JButton jBDelete = new JButton();
	JButton jBDistinct = new JButton();
	JButton jBDeleteNot = new JButton();
	JCheckBox jCBAdjacent = new JCheckBox();

	public DialogCalcDistinct() {
		super(GV.appFrame, "唯一性", true);
		try {
			// Width is 310 when GC.LANGUAGE is 0 or 1 and 400 otherwise; height is 130.
			setSize(GC.LANGUAGE == 0 || GC.LANGUAGE == 1 ? 310 : 400, 130);
			rqInit();
			// A new button that is never placed in the dialog fills the OK slot, so jBClose is the
			// only shown button passed to the default-button setup.
			GM.setDialogDefaultButton(this, new JButton(), jBClose); //设置此对话框的缺省按钮
			resetText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	private void resetText() {
		jBClose.setText(mm.getMessage("button.close"));
		setTitle(mm.getMessage("dialogcalcdistinct.title"));
		jBMerge.setText(mm.getMessage("dialogcalcdistinct.merge"));
		jBDelete.setText(mm.getMessage("dialogcalcdistinct.delete"));
		jBDistinct.setText(mm.getMessage("dialogcalcdistinct.distinct"));
		jCBAdjacent.setText(mm.getMessage("dialogcalcdistinct.adjacent"));
		jBDeleteNot.setText(mm.getMessage("dialogcalcdistinct.delunique"));
	}
	
	public int getOption() {
		return m_option;
	}

	public void setOpt(String opt) {
		if (opt == null) return;
		// Only ever checks the box; an option without "c" leaves it as it is.
		if (opt.indexOf("c") > -1) jCBAdjacent.setSelected(true);		
	}

	/**
	 * Holds the letter of the clicked action button and stays empty until one is pressed.
	 */
	private String opt = "";
	public String getOpt() {
		// Appends to the stored letter, e.g. Distinct with the box checked gives "fc"; with the
		// box checked and no action button pressed, the result is "c".
		if (jCBAdjacent.isSelected()) opt += "c";
		
		return opt;
	}

	/**
	 * Puts the four action buttons in a 2 by 2 grid that fills the upper area, with the adjacent
	 * checkbox and Close on one row below. The texts set here are replaced by resetText.
	 */
	private void rqInit() throws Exception {
		jBClose.setMnemonic('C');
		jBClose.setText("关闭(C)");
		jBClose.addActionListener(this);
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogCalcDistinct_this_windowAdapter(this));
		jBMerge.setText("Merge");
		jBDelete.setText("Delete");
		jBDistinct.setText("Distinct");
		jCBAdjacent.setText("Adjacent only");
		jBDelete.setText("Delete unique value");
		
		JPanel panelCenter = new JPanel();
		JPanel panelSouth = new JPanel();
		
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(1, 1, true, true);
		gbc.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(panelCenter, gbc);
		
		gbc = GM.getGBC(2, 1, true);
		gbc.insets = new Insets(0, 5, 5, 5);
		getContentPane().add(panelSouth, gbc);
		
		panelCenter.setLayout(new GridLayout(2, 2, 6, 6));
		
		panelSouth.setLayout(new GridBagLayout());
		gbc = GM.getGBC(1, 1, true);
		gbc.insets = new Insets(0, 0, 0, 0);
		panelSouth.add(jCBAdjacent, gbc);
		
		gbc = GM.getGBC(1, 2);
		gbc.insets = new Insets(0, 0, 0, 0);
		panelSouth.add(jBClose, gbc);
		
		panelCenter.add(jBMerge, null);
		panelCenter.add(jBDistinct, null);
		panelCenter.add(jBDelete, null);
		panelCenter.add(jBDeleteNot, null);
		
		jBMerge.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/distinct1.png"));
		jBDistinct.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/distinct2.png"));
		jBDelete.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/distinct3.png"));
		jBDeleteNot.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/distinct4.png"));
		jBMerge.setHorizontalAlignment(SwingConstants.LEFT);
		jBDistinct.setHorizontalAlignment(SwingConstants.LEFT);
		jBDelete.setHorizontalAlignment(SwingConstants.LEFT);
		jBDeleteNot.setHorizontalAlignment(SwingConstants.LEFT);
		jBMerge.addActionListener(this);
		jBDistinct.addActionListener(this);
		jBDelete.addActionListener(this);
		jBDeleteNot.addActionListener(this);
	}

	/**
	 * 响应按钮事件
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Merge, Distinct, Delete and the fourth button map to "u", "f", "a" and "i"; each sets OK
		// and closes. Close leaves both the result and opt unchanged.
		Object c = e.getSource();

		if (jBMerge == c) {
			this.opt = "u";
			this.m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBDistinct == c) {
			this.opt = "f";
			this.m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBDelete == c) {
			this.opt = "a";
			this.m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBDeleteNot == c) {
			this.opt = "i";
			this.m_option = JOptionPane.OK_OPTION;
			close();
		} else if (jBClose == c) {
			close();
		}
	}

	private void close() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Behaves like Close, so the result stays CANCEL.
	 */
	void this_windowClosing(WindowEvent e) {
		close();
	}
}

/**
 * Forwards the window's close box to the dialog's handler.
 */
class DialogCalcDistinct_this_windowAdapter extends WindowAdapter {
	private DialogCalcDistinct adaptee;

	DialogCalcDistinct_this_windowAdapter(DialogCalcDistinct adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
