/*
 * Shows a modal paste-options dialog holding one checkbox. A caller sets its state with setAddCol,
 * shows the dialog, and once it is disposed reads getOption, which is YES_OPTION only after OK,
 * and isAddCol for the checkbox. Each button and the close box reach the dialog through a small
 * adapter class that calls the matching package-private handler.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.ActionListener;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialogPasteOpt extends JDialog {
  JPanel jPanel1 = new JPanel();
  JPanel jPanel2 = new JPanel();
  VFlowLayout VFlowLayout1 = new VFlowLayout();
  JButton jBOK = new JButton();
  JButton jBCancel = new JButton();
  /**
   * Only jBOK_actionPerformed changes this; Cancel and the close box leave it at CANCEL_OPTION.
   */
  private int m_option = JOptionPane.CANCEL_OPTION;
  private MessageManager mmGex = IdeGexMessage.get();
  JCheckBox jCBAddCol = new JCheckBox();
  VFlowLayout VFlowLayout2 = new VFlowLayout();

  public DialogPasteOpt() {
    // Modal, so the caller's setVisible blocks until close() disposes the dialog; the fixed title
    // is replaced by resetLangText.
    super(GV.appFrame, "粘贴选项", true);
    try {
      rqInit();
      this.setSize(400, 110);

      GM.setDialogDefaultButton(this, jBOK, jBCancel);
      
      // Applies the localized title after layout; the button captions it sets match those rqInit
      // already wrote.
      resetLangText();
    }
    catch (Exception ex) {
      GM.showException(ex);
    }
  }
  
  public void setAddCol(boolean addCol) {
    jCBAddCol.setSelected(addCol);
  }
  
  private void resetLangText() {
    this.setTitle(mmGex.getMessage("dialogpasteopt.title"));

    jBOK.setText(mmGex.getMessage("button.ok"));
    jBCancel.setText(mmGex.getMessage("button.cancel"));
  }
  
  public int getOption() {
    return m_option;
  }
  
  public boolean isAddCol() {
    return jCBAddCol.isSelected();
  }
  
  private void rqInit() throws Exception {
    jPanel2.setLayout(VFlowLayout1);
    jPanel1.setLayout(VFlowLayout2);
    jBOK.setMnemonic('O');
    jBOK.setText(mmGex.getMessage("button.ok"));
    jBOK.addActionListener(new DialogPasteOpt_jBOK_actionAdapter(this));
    jBCancel.setMnemonic('C');
    jBCancel.setText(mmGex.getMessage("button.cancel"));
    jBCancel.addActionListener(new DialogPasteOpt_jBCancel_actionAdapter(this));
    // The close box is handled only by the window adapter, which routes it through close().
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new DialogPasteOpt_this_windowAdapter(this));
    jCBAddCol.setText(mmGex.getMessage("dialogpasteopt.addcol"));
    getContentPane().add(jPanel1, BorderLayout.CENTER);
    getContentPane().add(jPanel2, BorderLayout.EAST);
    jPanel2.add(jBOK, null);
    jPanel2.add(jBCancel, null);
    jPanel1.add(jCBAddCol, null);
  }

  /**
   * Shared by OK, Cancel and the close box, so each hands the dialog to GM.setWindowDimension
   * before it is disposed.
   */
  private void close() {
    GM.setWindowDimension(this);
    dispose();
  }

  void this_windowClosing(WindowEvent e) {
    close();
  }

  /**
   * YES_OPTION must be set before close(): the caller blocked on the modal dialog resumes once it
   * is disposed and reads the option then.
   */
  void jBOK_actionPerformed(ActionEvent e) {
    m_option = JOptionPane.YES_OPTION;
    close();
  }

  void jBCancel_actionPerformed(ActionEvent e) {
    close();
  }
}

class DialogPasteOpt_jBCancel_actionAdapter implements ActionListener {
	private DialogPasteOpt adaptee;

	DialogPasteOpt_jBCancel_actionAdapter(DialogPasteOpt adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogPasteOpt_jBOK_actionAdapter implements ActionListener {
	private DialogPasteOpt adaptee;

	DialogPasteOpt_jBOK_actionAdapter(DialogPasteOpt adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogPasteOpt_this_windowAdapter extends WindowAdapter {
	private DialogPasteOpt adaptee;

	DialogPasteOpt_this_windowAdapter(DialogPasteOpt adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
