/*
 * Edits the properties of one row in a modal dialog. setProperty copies level, height, type,
 * visibility, page break, repeat-per-page and notes from a CalcRowCell into the widgets; after OK,
 * getProperty packs the edited values into an IByteMap keyed by small byte codes for the caller to
 * apply. Construction builds the layout in rqInit, then init fills the type list and hides the
 * level row. getOption tells whether OK was pressed.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.ActionListener;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.base.PropertyMap;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class DialogRowProperty extends JDialog {
  /**
   * Height accepts 0 to 10000 in steps of 1 and is held as a Double; getProperty narrows it to
   * Float.
   */
  JSpinner jSPHeight = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 10000.0,
      1.0)); //高度是浮点类型
  JComboBoxEx jCBType = new JComboBoxEx();
  JLabel labelHeight = new JLabel();
  JLabel labelType = new JLabel();
  JCheckBox jCBVisible = new JCheckBox();
  JCheckBox jCBRowBreakPage = new JCheckBox();
  JPanel pCB = new JPanel();
  JPanel pContent = new JPanel();
  JPanel pButton = new JPanel();
  JButton jBOK = new JButton();
  JButton jBCancel = new JButton();
  JLabel labelLevel = new JLabel();
  /**
   * Level accepts any non-negative int; init hides it and getProperty does not read it.
   */
  JSpinner jSPLevel = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
  GridLayout gridLayout1 = new GridLayout();
  JCheckBox jCBRepeat = new JCheckBox();
  JLabel labelNotes = new JLabel();
  JTextField textNotes = new JTextField();
  private MessageManager mm = IdeGexMessage.get();
  /**
   * CANCEL_OPTION until OK is pressed; Cancel sets it back and the close box leaves it as is.
   */
  private int m_option = JOptionPane.CANCEL_OPTION;

  public DialogRowProperty() {
    super(GV.appFrame, "行属性编辑", true);
    try {
      // rqInit must come first: it places the components that init then fills and hides.
      rqInit();
      init();
      this.setSize(400, 230);
      resetText();
      GM.setDialogDefaultButton(this, jBOK, jBCancel);
    }
    catch (Exception e) {
      GM.showException(e);
    }
  }

  private void resetText() {
    this.setTitle(mm.getMessage("dialogrowproperty.title"));
  }

  public int getOption() {
    return m_option;
  }

  /**
   * 根据行格设置界面上的各属性
   * 
   * @param rc
   *            行格
   */
  public void setProperty(CalcRowCell rc) {
    // Values are boxed to match the spinner models, an Integer for level and a Double for height,
    // and the type is selected through its Byte code, matching the code list init loads.
    jSPLevel.setValue(new Integer(rc.getLevel()));
    jSPHeight.setValue(new Double(rc.getHeight()));
    jCBType.x_setSelectedCodeItem(new Byte(rc.getType()));
    jCBVisible.setSelected(rc.isVisible());
    jCBRowBreakPage.setSelected(rc.isBreakPage());
    jCBRepeat.setSelected(rc.isRepeatPerPage());
    textNotes.setText(rc.getNotes());
  }

  /**
   * Builds a fresh map on each call: keys 2 to 7 hold height as Float, the selected type item, the
   * Visible, page-break and Repeat states as Boolean, and the notes text; level gets no entry. For
   * example height 25.5 with only Visible checked maps 2 to 25.5f, 4 to true, 5 and 6 to false,
   * plus the type and notes.
   */
  public IByteMap getProperty() {
    IByteMap bm = new ByteMap();
    bm.put((byte) 2, new Float(((Number) jSPHeight.getValue()).floatValue()));
    bm.put((byte) 3, jCBType.x_getSelectedItem());
    bm.put((byte) 4, new Boolean(jCBVisible.isSelected()));
    bm.put((byte) 5, new Boolean(jCBRowBreakPage.isSelected()));
    bm.put((byte) 6, new Boolean(jCBRepeat.isSelected()));
    bm.put((byte) 7, textNotes.getText());
    if (bm.isEmpty()) {
      return null;
    }
    else {
      return bm;
    }
  }

  private void init() {
     
    // The combo box receives parallel lists of row-type codes and display names from PropertyMap,
    // which is why setProperty selects by code.
    jCBType.x_setData(PropertyMap.codeRowTypes(), PropertyMap.dispRowTypes());

    //level属性隐藏掉
    labelLevel.setVisible(false);
    jSPLevel.setVisible(false);

  }

  private void rqInit() throws Exception {
     
    pContent.setLayout(new GridBagLayout());
    pButton.setLayout(new VFlowLayout());
    labelHeight.setText(mm.getMessage("tableproperty.rowheight"));
    labelType.setText(mm.getMessage("tableproperty.rowtype"));
    jCBVisible.setText(mm.getMessage("dialogrowproperty.visible"));
    jCBRowBreakPage.setText(mm.getMessage("tableproperty.rowbreak"));
    // The close box is handled only by the window adapter registered next.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new DialogRowProperty_this_windowAdapter(this));
    jBOK.setText(mm.getMessage("button.ok"));
    jBOK.setMnemonic('O');
    jBOK.addActionListener(new DialogRowProperty_jBOK_actionAdapter(this));
    jBCancel.setText(mm.getMessage("button.cancel"));
    jBCancel.setMnemonic('C');
    jBCancel.addActionListener(new DialogRowProperty_jBCancel_actionAdapter(this));
    jCBType.setEnabled(true);
    jCBType.setDoubleBuffered(false);
    labelLevel.setText("Level");
    pCB.setLayout(gridLayout1);
    gridLayout1.setColumns(2);
    gridLayout1.setRows(2);
    jCBRepeat.setText(mm.getMessage("tableproperty.rowrepeat"));
    labelNotes.setText(mm.getMessage("tableproperty.notes"));
    pButton.add(jBOK);
    pButton.add(jBCancel);
    this.getContentPane().add(pContent, BorderLayout.CENTER);
    this.getContentPane().add(pButton, BorderLayout.EAST);

    pContent.add(labelLevel, GM.getGBC(1, 1));
    pContent.add(jSPLevel, GM.getGBC(1, 2, true));
    pContent.add(labelHeight, GM.getGBC(2, 1));
    pContent.add(jSPHeight, GM.getGBC(2, 2, true));
    pContent.add(labelType, GM.getGBC(3, 1));
    pContent.add(jCBType, GM.getGBC(3, 2, true));
    pContent.add(labelNotes, GM.getGBC(4, 1));
    pContent.add(textNotes, GM.getGBC(4, 2, true));
    // gridwidth 2 lets the page-break checkbox span two cells instead of one.
    GridBagConstraints gbc = GM.getGBC(5, 1, true);
    gbc.gridwidth = 2;
    pContent.add(jCBRowBreakPage, gbc);
    pCB.add(jCBVisible);
    pCB.add(jCBRepeat);
    // The Visible and Repeat checkboxes share pCB, a 2 by 2 grid that spans two cells like the
    // checkbox above.
    GridBagConstraints gbcCB = GM.getGBC(6, 1, true);
    gbcCB.gridwidth = 2;
    pContent.add(pCB, gbcCB);

    pContent.add(new JPanel(), GM.getGBC(7, 1, false, true));
  }

  /**
   * Disposing ends the caller's modal wait, so m_option must be set before dispose for the caller
   * to read YES_OPTION.
   */
  void jBOK_actionPerformed(ActionEvent e) {
    GM.setWindowDimension(this);
    m_option = JOptionPane.YES_OPTION;
    dispose();
  }

  void jBCancel_actionPerformed(ActionEvent e) {
    GM.setWindowDimension(this);
    m_option = JOptionPane.CANCEL_OPTION;
    dispose();
  }

  /**
   * Unlike Cancel, this does not write m_option, so the caller sees whatever value it already
   * held.
   */
  void this_windowClosing(WindowEvent e) {
    GM.setWindowDimension(this);
    dispose();
  }
}

/**
 * Each adapter here forwards a button press or close request to the dialog's package-private
 * handler of the matching name.
 */
class DialogRowProperty_jBCancel_actionAdapter implements ActionListener {
	private DialogRowProperty adaptee;

	DialogRowProperty_jBCancel_actionAdapter(DialogRowProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogRowProperty_jBOK_actionAdapter implements ActionListener {
	private DialogRowProperty adaptee;

	DialogRowProperty_jBOK_actionAdapter(DialogRowProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogRowProperty_this_windowAdapter extends WindowAdapter {
	private DialogRowProperty adaptee;

	DialogRowProperty_this_windowAdapter(DialogRowProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
