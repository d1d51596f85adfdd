/*
 * Shows a modal Locate dialog that pairs a PanelCondition, which supplies the locate type, object,
 * expression and symbols, with checkboxes for All, Wrap, Forward and Backward. A caller passes
 * current settings to setConfig, shows the dialog, and after it is disposed reads getOption and
 * then the getters. The options travel as a string of letter flags that setConfig parses and
 * getOpt rebuilds. actionPerformed and selectAllAction keep the direction boxes consistent, and
 * OK, Cancel and the close box all end in close().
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
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 定位
 */
public class DialogLocate extends JDialog implements ActionListener {
  JPanel panelEast = new JPanel();
  VFlowLayout vFlowLayout1 = new VFlowLayout();
  JButton jBOK = new JButton();
  JButton jBCancel = new JButton();
  /**
   * Stays CANCEL_OPTION unless OK is pressed and panelCond accepts its input; Cancel and the close
   * box leave it unchanged.
   */
  private int m_option = JOptionPane.CANCEL_OPTION;
  JPanel panelMain = new JPanel();
  ButtonGroup bgMax = new ButtonGroup();
  private MessageManager mm = IdeGexMessage.get();
  VFlowLayout VFlowLayout2 = new VFlowLayout();
  PanelCondition panelCond = new PanelCondition(true, false);
  private JCheckBox jCBBackward = new JCheckBox();
  private JCheckBox jCBForward = new JCheckBox();
  private JCheckBox jCBAll = new JCheckBox();
  private JCheckBox jCBWrap = new JCheckBox();

  public DialogLocate() {
    // The third argument makes the dialog modal, so showing it blocks the caller until close()
    // disposes it.
    super(GV.appFrame, "Locate", true);
    try {
      this.setSize(550, 270);
      // init() must run before resetLangText(), because init writes fixed button captions that
      // resetLangText then replaces with localized ones.
      init();
      GM.setDialogDefaultButton(this, jBOK, jBCancel);
      resetLangText();
      this.setResizable(true);
    }
    catch (Exception ex) {
      GM.showException(ex);
    }
  }
  
  private void resetLangText() {
    jBOK.setText(mm.getMessage("button.ok"));
    jBCancel.setText(mm.getMessage("button.cancel"));
    String title = mm.getMessage("menu.operation.locate");
    // Drops everything from the first '(' on, so a caption such as "Locate(L)" becomes "Locate"; a
    // caption without '(' is used whole.
    int index = title.indexOf("(");
    if (index > -1) {
      title = title.substring(0, index);
    }
    this.setTitle(title);
  }
  
  public int getOption() {
    return m_option;
  }
  
  /**
   * Each flag is found with indexOf, so letter order and repeats in opt do not matter and other
   * letters are ignored. selectAllAction then resolves conflicts: opt "a" gives All on, Wrap off,
   * and both directions forced on.
   */
  public void setConfig(byte kind, Object obj, String opt, 
      Vector vals, Vector exps, String symbols) {
    panelCond.setConfig(kind, obj, vals, exps, symbols);
    jCBAll.setSelected(opt.indexOf("a") > -1);
    jCBWrap.setSelected(opt.indexOf("w") > -1);
    jCBBackward.setSelected(opt.indexOf("b") > -1);
    jCBForward.setSelected(opt.indexOf("f") > -1);
    selectAllAction();
  }
  
  public byte getLocateType() {
    return panelCond.getType();
  }
  
  /**
   * Emits flags in the fixed order a, w, f, b; continuing the setConfig example, opt "a" comes
   * back as "afb". Wrap is reported from its selected state even while it is disabled.
   */
  public String getOpt() {
    String opt = "";
    if (jCBAll.isSelected()) {
      opt += "a";
    }
    if (jCBWrap.isSelected()) {
      opt += "w";
    }
    if (jCBForward.isSelected()) {
      opt += "f";
    }
    if (jCBBackward.isSelected()) {
      opt += "b";
    }
    return opt;
  }
  
  public Object getObj() {
    return panelCond.getObj();
  }
  
  public String getExp() {
    return panelCond.getExp();
  }
  
  public String getSymbols() {
    return panelCond.getSymbols();
  }
  
  private void init() throws Exception {
    panelEast.setLayout(vFlowLayout1);
    jBOK.setMnemonic('O');
    jBOK.setText("确定(O)");
    jBCancel.setMnemonic('C');
    jBCancel.setText("取消(C)");
    jBOK.addActionListener(this);
    jBCancel.addActionListener(this);
    // The close box is left to the window adapter, which routes it through close() like Cancel.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new DialogLocate_this_windowAdapter(this));
    getContentPane().add(panelEast, BorderLayout.EAST);
    getContentPane().add(panelMain, BorderLayout.CENTER);
    panelEast.add(jBOK, null);
    panelEast.add(jBCancel, null);
   
    panelMain.setLayout(VFlowLayout2);
    panelMain.add(panelCond, null);
    
    JPanel panelDirect = new JPanel(new GridLayout(2, 1));
    panelDirect.add(jCBForward);
    panelDirect.add(jCBBackward);
    panelDirect.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,
        Color.white,new Color(142, 142, 142)),
        mm.getMessage("dialoglocate.direct")));
    JPanel panelOpt = new JPanel(new GridLayout(2, 1));
    panelOpt.add(jCBAll);
    panelOpt.add(jCBWrap);
    panelOpt.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,
        Color.white,new Color(142, 142, 142)),
        mm.getMessage("dialoglocate.options")));
    JPanel panelOther = new JPanel(new GridLayout(1, 2));
    panelOther.add(panelOpt);
    panelOther.add(panelDirect);
    panelMain.add(panelOther);
    
    jCBBackward.setText(mm.getMessage("dialoglocate.up"));
    jCBForward.setText(mm.getMessage("dialoglocate.down"));
    jCBForward.setSelected(true);
    jCBAll.setText(mm.getMessage("dialoglocate.all"));
    jCBWrap.setText(mm.getMessage("dialoglocate.wrap"));
    jCBWrap.setSelected(true);
    
    jCBAll.addActionListener(this);
    jCBForward.addActionListener(this);
    jCBBackward.addActionListener(this);
  }

  private void close() {
    GM.setWindowDimension(this);
    dispose();
  }

  void this_windowClosing(WindowEvent e) {
    close();
  }

  /**
   * With All on, both directions are forced on; with All off and both on, Backward is cleared and
   * Forward kept, so "fb" leaves only Forward. Wrap is disabled whenever All is checked.
   */
  private void selectAllAction() {
    if (jCBAll.isSelected()) {
      jCBBackward.setSelected(true);
      jCBForward.setSelected(true);
    }
    else {
      if (jCBBackward.isSelected() && jCBForward.isSelected()) {
        jCBBackward.setSelected(false);
        jCBForward.setSelected(true);
      }
    }
    jCBWrap.setEnabled(!jCBAll.isSelected());
  }
  
  public void actionPerformed(ActionEvent e) {
    Object c = e.getSource();
    if (c == jBOK) {
      // An invalid condition keeps the dialog open and m_option unchanged.
      if (!panelCond.checkValid()) {
        return;
      }
      m_option = JOptionPane.YES_OPTION;
      close();
    }
    else if (c == jBCancel) {
      close();
    }
    else if (c == jCBAll) {
      selectAllAction();
    }
    else if (c == jCBBackward) {
      if (jCBBackward.isSelected()) {
        if (!jCBAll.isSelected()) {
          jCBForward.setSelected(false);
        }
      }
      else {
        if (!jCBForward.isSelected()) {
          jCBForward.setSelected(true);
        }
      }
    }
    else if (c == jCBForward) {
      if (jCBForward.isSelected()) {
        if (!jCBAll.isSelected()) {
          jCBBackward.setSelected(false);
        }
      }
      else {
        if (!jCBBackward.isSelected()) {
          jCBBackward.setSelected(true);
        }
      }
    }
  }
}

/**
 * Forwards the close request to the dialog, since DO_NOTHING_ON_CLOSE leaves closing to it.
 */
class DialogLocate_this_windowAdapter extends WindowAdapter {
	private DialogLocate adaptee;

	DialogLocate_this_windowAdapter(DialogLocate adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
