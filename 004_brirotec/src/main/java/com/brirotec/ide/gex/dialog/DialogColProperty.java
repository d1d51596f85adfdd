/*
 * Edits one CalcColCell's type, width, notes, visibility, page-break and repeat-per-page flags in
 * a modal dialog. setProperty loads a cell's values into the controls. OK records YES_OPTION and
 * disposes, while Cancel or closing the window leaves CANCEL_OPTION. The caller then checks
 * getOption and reads getProperty, which packs the current control values into a ByteMap under
 * fixed byte keys. No method here writes back to the cell.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.ActionListener;
import com.brirotec.cellset.datacalc.CalcColCell;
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

public class DialogColProperty extends JDialog {
  /**
   * A double model that starts at 1.0 and allows 0 to 10000 in steps of 1; setProperty replaces
   * the starting value.
   */
  JSpinner jSPWidth = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 10000.0, 1.0));
  JComboBoxEx jCBType = new JComboBoxEx();
  JLabel labelWidth = new JLabel();
  JLabel labelType = new JLabel();
  JCheckBox jCBVisible = new JCheckBox();
  JCheckBox jCBColBreakPage = new JCheckBox();
  JPanel pCB = new JPanel();
  JPanel pContent = new JPanel();
  JPanel pButton = new JPanel();
  JButton jBOK = new JButton();
  JButton jBCancel = new JButton();
  GridLayout gridLayout1 = new GridLayout();
  JCheckBox jCBRepeat = new JCheckBox();
  JLabel labelNotes = new JLabel();
  JTextField textNotes = new JTextField();

  /**
   * Stays CANCEL_OPTION unless OK is pressed.
   */
  private int m_option = JOptionPane.CANCEL_OPTION;
  private MessageManager mm = IdeGexMessage.get();

  /**
   * Builds the layout, fills the type list, sizes the window and applies the localized title,
   * which replaces the one given to super. Any exception is shown, not thrown.
   */
  public DialogColProperty() {
    super(GV.appFrame, "列属性编辑", true);
    try {
      rqInit();
      init();
      this.setSize(400, 230);
      GM.setDialogDefaultButton(this, jBOK, jBCancel);
      resetText();
    } catch (Exception e) {
      GM.showException(e);
    }

  }

  private void resetText() {
    this.setTitle(mm.getMessage("dialogcolproperty.title"));
  }

  public int getOption() {
    return m_option;
  }

  /**
   * cc must not be null. The width is wrapped as a Double to suit the spinner's double model. The
   * type byte is matched against the codes loaded in init, which the constructor has already run.
   */
  public void setProperty(CalcColCell cc) {
    this.jSPWidth.setValue(new Double(cc.getWidth()));
    this.jCBType.x_setSelectedCodeItem(new Byte(cc.getType()));
    this.jCBVisible.setSelected(cc.isVisible());
    this.jCBColBreakPage.setSelected(cc.isBreakPage());
    this.jCBRepeat.setSelected(cc.isRepeatPerPage());
    this.textNotes.setText(cc.getNotes());
  }

  /**
   * Reads every control at call time, so it returns the current state whether or not OK was
   * pressed. The width leaves as a Float though the spinner holds a Double; the type goes as the
   * combo's selected value, the three flags as Booleans and the notes as the raw field text.
   */
  public IByteMap getProperty() {
    IByteMap bm = new ByteMap();
    bm.put((byte) 11, new Float(((Number) this.jSPWidth.getValue())
        .floatValue()));
    bm.put((byte) 12, this.jCBType.x_getSelectedItem());
    bm.put((byte) 13, new Boolean(this.jCBVisible.isSelected()));
    bm.put((byte) 14, new Boolean(this.jCBColBreakPage
        .isSelected()));
    bm.put((byte) 15, new Boolean(this.jCBRepeat
        .isSelected()));
    bm.put((byte) 17, this.textNotes.getText());
    if (bm.isEmpty())
      return null;
    return bm;
  }

  private void init() {
    // Type choices are PropertyMap's codes with their display texts; setProperty selects among
    // them by code.
    jCBType.x_setData(PropertyMap.codeColTypes(), PropertyMap.dispColTypes());
  }

  /**
   * The default close action is disabled, so closing the window goes only through
   * DialogColProperty_this_windowAdapter.
   */
  private void rqInit() throws Exception {
    this.pContent.setLayout(new GridBagLayout());
    this.pButton.setLayout(new VFlowLayout());
    this.labelWidth.setText(mm.getMessage("tableproperty.colwidth"));
    this.labelType.setText(mm.getMessage("tableproperty.coltype"));
    this.jCBVisible.setText(mm.getMessage("dialogcolproperty.visible"));
    this.jCBColBreakPage.setText(mm.getMessage("tableproperty.colbreak"));
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this
        .addWindowListener(new DialogColProperty_this_windowAdapter(this));
    this.jBOK.setText(mm.getMessage("button.ok"));
    this.jBOK.setMnemonic('O');
    this.jBOK
        .addActionListener(new DialogColProperty_jBOK_actionAdapter(this));
    this.jBCancel.setText(mm.getMessage("button.cancel"));
    this.jBCancel.setMnemonic('C');
    this.jBCancel
        .addActionListener(new DialogColProperty_jBCancel_actionAdapter(this));
    this.jCBType.setEnabled(true);
    this.jCBType.setDoubleBuffered(false);
    // With rows set to 2, GridLayout ignores the column count: for the two boxes added, columns =
    // (2 + 2 - 1) / 2 = 1, so visible and repeat stack in one column.
    this.pCB.setLayout(gridLayout1);
    this.gridLayout1.setColumns(2);
    this.gridLayout1.setRows(2);
    this.jCBRepeat.setText(mm.getMessage("tableproperty.rowrepeat"));
    this.labelNotes.setText(mm.getMessage("tableproperty.notes"));

    pButton.add(jBOK);
    pButton.add(jBCancel);
    this.getContentPane().add(pContent, BorderLayout.CENTER);
    this.getContentPane().add(pButton, BorderLayout.EAST);
    // Rows 1 to 3 put each label in column 1 and its control in column 2. The checkbox panel and
    // the page-break box span both columns in rows 4 and 5, and an empty panel takes row 6.
    pContent.add(labelType, GM.getGBC(1, 1));
    pContent.add(jCBType, GM.getGBC(1, 2, true));
    pContent.add(labelWidth, GM.getGBC(2, 1));
    pContent.add(jSPWidth, GM.getGBC(2, 2, true));
    pContent.add(labelNotes, GM.getGBC(3, 1));
    pContent.add(textNotes, GM.getGBC(3, 2, true));
    pCB.add(jCBVisible);
    pCB.add(jCBRepeat);
    GridBagConstraints gbcCB = GM.getGBC(4, 1, true);
    gbcCB.gridwidth = 2;
    pContent.add(pCB, gbcCB);

    GridBagConstraints gbc = GM.getGBC(5, 1, true);
    gbc.gridwidth = 2;
    pContent.add(jCBColBreakPage, gbc);
    pContent.add(new JPanel(), GM.getGBC(6, 1, false, true));

  }

  /**
   * Stores the window dimension and records YES_OPTION before disposing.
   */
  void jBOK_actionPerformed(ActionEvent e) {
    GM.setWindowDimension(this);
    m_option = JOptionPane.YES_OPTION;
    this.dispose();
  }

  /**
   * Sets CANCEL_OPTION explicitly, the same as its initial value.
   */
  void jBCancel_actionPerformed(ActionEvent e) {
    GM.setWindowDimension(this);
    m_option = JOptionPane.CANCEL_OPTION;
    this.dispose();
  }

  /**
   * Leaves m_option untouched, so a close without OK reports CANCEL_OPTION.
   */
  void this_windowClosing(WindowEvent e) {
    GM.setWindowDimension(this);
    this.dispose();
  }

}

/**
 * This adapter and the two after it each forward their event to the dialog's matching handler.
 */
class DialogColProperty_jBCancel_actionAdapter implements ActionListener {
	private DialogColProperty adaptee;

	DialogColProperty_jBCancel_actionAdapter(DialogColProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

class DialogColProperty_jBOK_actionAdapter implements ActionListener {
	private DialogColProperty adaptee;

	DialogColProperty_jBOK_actionAdapter(DialogColProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

class DialogColProperty_this_windowAdapter extends WindowAdapter {
	private DialogColProperty adaptee;

	DialogColProperty_this_windowAdapter(DialogColProperty adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
