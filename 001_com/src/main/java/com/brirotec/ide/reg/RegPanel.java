/*
 * A Swing form that generates batches of registration codes and can load an existing code back
 * into its fields. Choosing a product refreshes the edition list. The feature mask lives only in
 * the fps field: DialogControls edits it, or a scanned code supplies it, and every later save
 * reuses it. Saving builds one RegCode per serial from the start number onward and writes each
 * toCode result on its own line of the chosen file. The close button exits the JVM.
 */
package com.brirotec.ide.reg;

import com.brirotec.common.DateFormatFactory;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.manager.ProductInfo;
import com.brirotec.ide.manager.RegCodeParser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class RegPanel extends JPanel implements ActionListener {
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  /**
   * Its selected item is cast to Byte wherever it is read, so the box has to hold Byte values.
   */
  private JComboBoxEx productBox; //应用产品
  private JComboBoxEx verBox = new JComboBoxEx(); //产品版本
  JSpinner startNo = new JSpinner();
  JSpinner regNum = new JSpinner();
  JTextField expirate = new JTextField();
  JButton dateBtn = new JButton();
  JSpinner bxNum = new JSpinner(new SpinnerNumberModel(1, 1, 255, 1));
  
  JButton funcBtn = new JButton();
  JButton saveBtn = new JButton();
  JButton closeBtn = new JButton();
  JButton scanBtn = new JButton();
  JTextField regBox = new JTextField();

  /**
   * The feature mask carried between events. It starts at 0, is replaced by the dialog on OK or by
   * a scanned code, and is written unchanged into every generated code.
   */
  private short fps = 0;
  private JFrame owner;
  
  /**
   * Errors from init are only printed, so the panel can appear partly built.
   */
  public RegPanel(JFrame owner) {
    this.owner = owner;
    try {
      init();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void init() throws Exception {
    this.setLayout(gridBagLayout1);
    JLabel l1 = new JLabel("产品类型");
    this.add(l1, createBaseGBC(1, 1, 1, 1));
    productBox = ProductInfo.getProductBox();
    productBox.addActionListener(this);
    this.add(productBox, createBaseGBC(1, 2, 1, 2, true));

    JLabel l2 = new JLabel("产品版本");
    this.add(l2, createBaseGBC(2, 1, 1, 1));
    ProductInfo.setEditionBox(verBox, (byte) 1); //版本列表依赖于产品，先按默认产品填充
    this.add(verBox, createBaseGBC(2, 2, 1, 2, true));

    JLabel l3 = new JLabel("起始序列号");
    this.add(l3, createBaseGBC(3, 1, 1, 1));
    startNo.setValue(new Integer(1));
    this.add(startNo, createBaseGBC(3, 2, 1, 2, true));

    JLabel l4 = new JLabel("注册码个数");
    this.add(l4, createBaseGBC(4, 1, 1, 1));
    regNum.setValue(new Integer(1));
    this.add(regNum, createBaseGBC(4, 2, 1, 2, true));
    
    JLabel l51 = new JLabel("并　行　数");
    // Row 5 is left unused; GridBagLayout gives an empty row no height, so no gap appears.
    this.add(l51, createBaseGBC(6, 1, 1, 1));
    bxNum.setValue(new Integer(1));
    this.add(bxNum, createBaseGBC(6, 2, 1, 2, true));

    JLabel l6 = new JLabel("到期日期");
    this.add(l6, createBaseGBC(7, 1, 1, 1));
    this.add(expirate, createBaseGBC(7, 2, 1, 1, true));
    dateBtn.setText("...");
    this.add(dateBtn, createBaseGBC(7, 3, 1, 1));
    dateBtn.addActionListener(this);

    JPanel scanPanel = new JPanel(new GridBagLayout());
    scanPanel.add(new JLabel("注册码"), createBaseGBC(1, 1, 1, 1));
    scanPanel.add(regBox, createBaseGBC(1, 2, 1, 1, true));
    scanBtn.setText("查看(V)");
    scanBtn.addActionListener(this);
    scanBtn.setMnemonic('V');
    scanPanel.add(scanBtn, createBaseGBC(1, 3, 1, 1));
    scanPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "查看注册码", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
    
    this.add(scanPanel, createBaseGBC(8, 1, 1, 3, true));

    JPanel panel = new JPanel();
    funcBtn.setText("功能点(F)");
    funcBtn.addActionListener(this);
    funcBtn.setMnemonic('F');
    panel.add(funcBtn);
    saveBtn.setText("保存(S)");
    saveBtn.addActionListener(this);
    saveBtn.setMnemonic('S');
    panel.add(saveBtn);
    closeBtn.setText("关闭(C)");
    closeBtn.addActionListener(this);
    closeBtn.setMnemonic('C');
    panel.add(closeBtn);
    
    this.add(panel, createBaseGBC(9, 1, 1, 3, true));
    // A weighted empty panel in the last row takes all spare height, keeping the form rows at the
    // top.
    GridBagConstraints gbc = createBaseGBC(10, 1, 1, 3, true);
    gbc.weighty = 1;
    this.add(new JPanel(), gbc);


  }
  /**
   * In these helpers the row comes first and maps to gridy, and the column maps to gridx.
   */
  private GridBagConstraints createBaseGBC(
      int rowIndex, int colIndex, int rowSpan, int colSpan, boolean xExtend) {
    GridBagConstraints gbc = createBaseGBC(rowIndex, colIndex, rowSpan, colSpan);
    if (xExtend) {
      gbc.weightx = 1;
    }
    return gbc;
  }

  private GridBagConstraints createBaseGBC(int rowIndex, int colIndex, int rowSpan, int colSpan) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridx = colIndex;
    gbc.gridy = rowIndex;
    gbc.gridwidth = colSpan;
    gbc.gridheight = rowSpan;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(3,8,3,8);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    return gbc;
  }
  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    if (o.equals(dateBtn)) {
      String date = expirate.getText();
      date = GM.dialogSelectDate(date);
      if (date != null) {
        expirate.setText(date);
      }
    } else if (o.equals(funcBtn)) {
      byte part = ((Byte)productBox.x_getSelectedItem()).byteValue();
      // The dialog starts from the current mask for the selected product. Only OK replaces fps;
      // any other option keeps the old value.
      DialogControls dc = new DialogControls(owner, part, this.fps);
      dc.show();
      if (dc.getOption() == JOptionPane.OK_OPTION) {
        this.fps = dc.getFps();
      }
    } else if (o.equals(saveBtn)) {
      File f = GM.dialogSelectFile("txt", "", "保存", "");
      if (f == null) return;

      // The edition box supplies RegCode.id, and the product box supplies RegCode.product.
      byte id = ((Byte)verBox.x_getSelectedItem()).byteValue();
      byte product = ((Byte)productBox.x_getSelectedItem()).byteValue();
      int start = Integer.parseInt(startNo.getValue().toString());
      int num = Integer.parseInt(regNum.getValue().toString());
      byte bx = Byte.parseByte(bxNum.getValue().toString());
      
      String sdate = expirate.getText();
      Date d = null;
      try {
        // Text starting with '-' is read later as a raw day count, so no date is parsed and d
        // stays null. Other text that fails to parse, including empty text, shows the error and
        // writes nothing.
        if (!sdate.startsWith("-")) {
          d = DateFormatFactory.get().getDateFormat().parse(sdate);
        }
      } catch (Throwable t) {
        GM.showException(t, false);
        return;
      }
     
      PrintWriter pw = null;
      try {
        // FileOutputStream without append replaces any earlier content of f.
        pw = new PrintWriter(new FileOutputStream(f));
        // Serials run from start to start+num-1; for example, start 100 and num 3 write codes for
        // 100, 101 and 102. With num 0 the file is left empty and success is still reported.
        for (int i = 0; i < num; ++i) {
          RegCode code = new RegCode();
          code.setId(id);
          code.setProduct(product);
          code.setSn(start + i);
          code.setFps(fps);
          // 以"-"开头的到期值直接作为天数
          if (sdate.startsWith("-")) code.setExpiration(Short.parseShort(sdate));
          else code.setExpiration(d);
          code.setConc(bx);
          pw.println(code.toCode());
        }
        JOptionPane.showMessageDialog(this, "保存成功!");
      } catch (Throwable t) {
        GM.showException(t, false);
      } finally {
        try {
          // If opening the file failed, pw is null and the exception from close is swallowed here.
          pw.close();
        } catch (Throwable t) {
        }
      }
    } else if (o.equals(scanBtn)) {
      String reg = regBox.getText().trim();
      if (reg.length() == 0) {
        JOptionPane.showMessageDialog(this, "请输入注册码!");
        return;
      }
      RegCodeParser rcp = new RegCodeParser();
      try {
        rcp.parse(reg);
      } catch (Throwable t) {
        GM.showException(t, false);
        return;
      }

      // Copies the parsed fields into the form and into the hidden fps, so the next save
      // regenerates codes with them.
      productBox.x_setSelectedCodeItem(new Byte(rcp.getProductId()));
      verBox.x_setSelectedCodeItem(new Byte(rcp.getEditionId()));
      startNo.setValue(new Integer(rcp.getSerialNo()));
      bxNum.setValue(new Integer(rcp.getParallel()));
      expirate.setText(rcp.getExpirateDate());
      this.fps = rcp.getFps();
    } else if (o.equals(productBox)) {
      ProductInfo.setEditionBox(verBox, ((Byte)productBox.x_getSelectedItem()).byteValue());
    } else if (o.equals(closeBtn)) {
      // Ends the whole JVM, not just this panel's window.
      System.exit(0);
    }
  }
}
