/*
 * A Swing form that records a user's information against a registration code. On save, the info
 * text is escaped and signed with StringSign, and the code is parsed with Sequence.parseRegCode.
 * One line is appended in UTF-8 to a file: the value from get(2), a '|' and the signed text. The
 * file is chosen once and reused for the rest of the panel's life.
 */
package com.brirotec.ide.reg;

import com.brirotec.common.Escape;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GM;
import com.brirotec.util.StringSign;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class UserPanel extends JPanel implements ActionListener {
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JTextField regBox = new JTextField();
  JTextArea infoBox = new JTextArea();
  JButton closeBtn = new JButton();
  JButton saveBtn = new JButton();
  private JFrame owner;
  
  /**
   * Absolute path of the first file successfully chosen; null until then.
   */
  private String fileName;

  public UserPanel(JFrame owner) {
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

    JLabel l1 = new JLabel("注册码");
    this.add(l1, createBaseGBC(1, 1, 1, 1));
    this.add(regBox, createBaseGBC(1, 2, 1, 1, true));

    JLabel l2 = new JLabel("用户信息");
    this.add(l2, createBaseGBC(2, 1, 1, 1));
    infoBox.setLineWrap(true);
    JScrollPane jsp = new JScrollPane(infoBox, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    GridBagConstraints gbc = createBaseGBC(2, 2, 1, 1, true);
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    this.add(jsp, gbc);

    JPanel panel = new JPanel();
    saveBtn.setText("保存(S)");
    saveBtn.addActionListener(this);
    saveBtn.setMnemonic('S');
    panel.add(saveBtn);
    closeBtn.setText("关闭(C)");
    closeBtn.addActionListener(this);
    closeBtn.setMnemonic('C');
    panel.add(closeBtn);
    this.add(panel, createBaseGBC(3, 1, 1, 2, true));


  }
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
    if (o.equals(closeBtn)) {
      // Ends the whole JVM.
      System.exit(0);
    } else if (o.equals(saveBtn)) {
      String reg = regBox.getText();
      // Only the trimmed text is tested for emptiness; parseRegCode receives the untrimmed text.
      if (reg.trim().length() == 0) {
        JOptionPane.showMessageDialog(this, "请输入注册码");
        return;
      }
      String info = infoBox.getText();
      // Escaping happens before signing, so the stored signature covers the escaped text.
      info = Escape.add(info);

      String sno = "";
      try {
        // A code that fails to parse shows the error and returns before any file is chosen or
        // written.
        Sequence seq = Sequence.parseRegCode(reg);
        sno = seq.get(2).toString();
      } catch (Throwable t) {
        GM.showException(t, false);
        return;
      }

      // 首次保存时选择文件，之后追加到同一文件
      File f = null;
      if (fileName != null) f = new File(fileName);
      else {
        f = GM.dialogSelectFile("txt", "", "保存", "");
        // Cancelling the first dialog leaves fileName null, so the next save asks again.
        if (f != null) fileName = f.getAbsolutePath();
      }
      if (f == null) return;
      PrintWriter pw = null;
      try {
        // The true flag opens the file in append mode, so each save adds a line instead of
        // replacing the file. UTF-8 is set explicitly instead of the platform charset.
        pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
        pw.println(new StringBuilder(sno).append("|").append(StringSign.sign(info)).toString());
        JOptionPane.showMessageDialog(this, "保存成功!");
      } catch (Throwable t) {
        GM.showException(t, false);
      } finally {
        try {
          // pw is null when opening failed; the resulting exception is swallowed.
          pw.close();
        } catch (Throwable t) {
        }
      }

    }
  }
}
