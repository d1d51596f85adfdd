/*
 * Shows one product's registration details in a read-only form and lets the user pick a license
 * file to replace them. The constructor builds a grid of labels and non-editable fields and fills
 * them from `Sequence` for the given product code. It also reads the last-used directory from
 * `lastdir.cfg` in the working directory. `setFileName` parses an xml file with `License` and
 * refills the same fields, then `fps` and the `FuncsPanel`. The open and ok buttons stay hidden
 * until `setFileName` has run. OK accepts the file only when its product code equals the
 * constructor's, stores it in `selectedFile` and hides the owner dialog; Close only hides it.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.DateFormatFactory;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.resources.ManageMsg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

public class RegPanel extends JPanel implements ActionListener {
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    
    /**
     * Never added to the layout: it only holds the current product code, set in `init` and by each
     * file read, which the OK handler compares with `product`.
     */
    private JComboBoxEx productBox;
    JTextField cpmcBox = new JTextField(""); // 产品名称
    private JComboBoxEx typeBox = new JComboBoxEx(); // 版本类型

    JTextField noField = new JTextField(""); // 主 no
    JTextField noField1 = new JTextField(""); // 次 no
    JTextField gysmcField = new JTextField(""); // 供应商名
    JTextField gyswzField = new JTextField(""); // 供应商网址
    JTextField gysdhField = new JTextField(""); // 供应商电话
    JTextField logoField = new JTextField(); // 供应商LOGO
    JTextField jcsmcField = new JTextField(); // 集成商名称
    JTextField khmcField = new JTextField(); // 客户名称
    JTextField xmmcField = new JTextField(); // 项目名称
    JTextField expirate = new JTextField(); // 有效期
    JTextField startField = new JTextField(); // 服务起始日期
    JTextField service = new JTextField(); // 服务期限
    JTextField stamp = new JTextField();
    JTextField zzdate = new JTextField();
    JButton dateBtn = new JButton();
    JButton startBtn = new JButton();
    JButton servBtn = new JButton();
    JTextField ipField = new JTextField(); // IP地址段
    JLabel bfLabel;
    /**
     * Range 1 to `Short.MAX_VALUE` (32767) in steps of 1; it is disabled, so only code sets its
     * value.
     */
    JSpinner bfNum = new JSpinner(new SpinnerNumberModel(1, 1, Short.MAX_VALUE, 1)); // 绑定的 cpu 或 host 数
    JTextField hostField = new JTextField(); // 绑定的 host
    JTextField bqField = new JTextField(); // 版权信息

    JButton okBtn = new JButton();
    JButton closeBtn = new JButton();
    JButton openBtn = new JButton();

    private JDialog owner;

    FuncsPanel funcsPanel;

    /**
     * Stays 0 until `setFileName` reads a license, then holds that license's value, which is also
     * passed to `funcsPanel.reset`.
     */
    public short fps = 0;
    /**
     * Starting directory for the file dialog; loaded from `lastdir.cfg` in the constructor and
     * replaced by the parent of each chosen file.
     */
    String currPath = "";

    /**
     * Remains null until OK is pressed with a matching product; Close never sets it.
     */
    String selectedFile = null;
    /**
     * Set by `setFileName` before the file is read, so it keeps the path even when parsing that
     * file fails.
     */
    String openedFile = null;
    private byte product;

    public RegPanel(JDialog owner, byte product) {
        this.owner = owner;
        this.product = product;
        try {
            // Any exception from building the form is only printed, so the panel can come up
            // partly built.
            init(product);
        } catch (Exception excepthion) {
            excepthion.printStackTrace();
        }
        BufferedReader br = null;
        try {
            File f = new File("lastdir.cfg");
            if (f.exists()) {
                // Only the first line is used; for an empty file `readLine` returns null and
                // `currPath` becomes null.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                currPath = br.readLine();
            }
        } catch (Throwable t) {
        } finally {
            try {
                // When `lastdir.cfg` does not exist, `br` is still null, and the resulting
                // `NullPointerException` is swallowed by the catch below.
                br.close();
            } catch (Throwable t2) {
            }
        }
    }

    /**
     * Overwrites `lastdir.cfg` with the single path line; any I/O failure is ignored and the old
     * content may be lost.
     */
    private void saveCurrPath(String path) {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream("lastdir.cfg"), "UTF-8"));
            pw.println(path);
            pw.flush();
        } catch (Throwable t) {
        } finally {
            try {
                pw.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Order matters here: `bfLabel` and `bfNum` must exist before `productChange` runs.
     * `funcsPanel` is first reset with 0 and then reset again with the `Sequence` value.
     */
    private void init(byte product) throws Exception {
        JPanel panelM = new JPanel();
        panelM.setLayout(gridBagLayout1);

        // ListCellRenderer
        ListCellRenderer renderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                comp.setForeground(Color.BLACK);
                return comp;
            }
        };
        productBox = PVersion.getProductBox();
 
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l2")), createBaseGBC(2, 1, 1, 1));
        panelM.add(cpmcBox, createBaseGBC(2, 2, 1, 2, true));
        cpmcBox.setEditable(false);

        typeBox = PVersion.getTypeBox(false);
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l3")), createBaseGBC(3, 1, 1, 1));
        typeBox.setEnabled(false);
        typeBox.setRenderer(renderer);
        panelM.add(typeBox, createBaseGBC(3, 2, 1, 2, true));

        JLabel l2 = new JLabel(ManageMsg.get().getMessage("dsl.l0"));
        panelM.add(l2, createBaseGBC(4, 1, 1, 1));
        panelM.add(noField, createBaseGBC(4, 2, 1, 2, true));
        noField.setEditable(false);

        JLabel l2_1 = new JLabel(ManageMsg.get().getMessage("dsl.l0_1"));
        panelM.add(l2_1, createBaseGBC(5, 1, 1, 1));
        panelM.add(noField1, createBaseGBC(5, 2, 1, 2, true));
        noField1.setEditable(false);

        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l4")), createBaseGBC(7, 1, 1, 1));
        gysmcField.setEditable(false);
        panelM.add(gysmcField, createBaseGBC(7, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l5")), createBaseGBC(8, 1, 1, 1));
        gyswzField.setEditable(false);
        panelM.add(gyswzField, createBaseGBC(8, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l6")), createBaseGBC(9, 1, 1, 1));
        gysdhField.setEditable(false);
        panelM.add(gysdhField, createBaseGBC(9, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l7")), createBaseGBC(10, 1, 1, 1));
        logoField.setEditable(false);
        panelM.add(logoField, createBaseGBC(10, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l8")), createBaseGBC(11, 1, 1, 1));
        jcsmcField.setEditable(false);
        panelM.add(jcsmcField, createBaseGBC(11, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l9")), createBaseGBC(12, 1, 1, 1));
        khmcField.setEditable(false);
        panelM.add(khmcField, createBaseGBC(12, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l10")), createBaseGBC(13, 1, 1, 1));
        xmmcField.setEditable(false);
        panelM.add(xmmcField, createBaseGBC(13, 2, 1, 2, true));
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l11")), createBaseGBC(14, 1, 1, 1));
        expirate.setEditable(false);
        panelM.add(expirate, createBaseGBC(14, 2, 1, 1, true));
        dateBtn.setText("...");
        panelM.add(dateBtn, createBaseGBC(14, 3, 1, 1));
        dateBtn.setVisible(false);
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l-0")), createBaseGBC(15, 1, 1, 1));
        startField.setEditable(false);
        panelM.add(startField, createBaseGBC(15, 2, 1, 1, true));
        startBtn.setText("...");
        panelM.add(startBtn, createBaseGBC(15, 3, 1, 1));
        startBtn.setVisible(false);
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l-1")), createBaseGBC(16, 1, 1, 1));
        service.setEditable(false);
        panelM.add(service, createBaseGBC(16, 2, 1, 1, true));
        servBtn.setText("...");
        panelM.add(servBtn, createBaseGBC(16, 3, 1, 1));
        servBtn.setVisible(false);
        
        // Grid rows 6 and 17 are left empty, so those positions stay blank in the form.
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l-2")), createBaseGBC(18, 1, 1, 1));
        stamp.setEditable(false);
        panelM.add(stamp, createBaseGBC(18, 2, 1, 2, true));
        
        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l12")), createBaseGBC(19, 1, 1, 1));
        ipField.setEditable(false);
        panelM.add(ipField, createBaseGBC(19, 2, 1, 2, true));
        bfLabel = new JLabel(ManageMsg.get().getMessage("dsl.l13"));
        panelM.add(bfLabel, createBaseGBC(20, 1, 1, 1));
        bfNum.setEnabled(false);
        panelM.add(bfNum, createBaseGBC(20, 2, 1, 2, true));

        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l21")), createBaseGBC(21, 1, 1, 1));
        hostField.setEditable(false);
        panelM.add(hostField, createBaseGBC(21, 2, 1, 2, true));

        panelM.add(new JLabel(ManageMsg.get().getMessage("dsl.l15")), createBaseGBC(22, 1, 1, 1));
        bqField.setEditable(false);
        panelM.add(bqField, createBaseGBC(22, 2, 1, 2, true));

        // Empty filler spanning three columns in the last row; its `weighty` of 1 takes all spare
        // height, so the rows above stay packed at the top.
        GridBagConstraints gbc = createBaseGBC(23, 1, 1, 3, true);
        gbc.weighty = 1; // weighty的作用是使panelM的另一个弹簧尽量在空隙拉长
        panelM.add(new JPanel(), gbc);

        this.setLayout(new BorderLayout());
        this.add(panelM);

        JPanel panel = new JPanel();
        openBtn.setText(ManageMsg.get().getMessage("btn.open"));
        openBtn.addActionListener(this);
        openBtn.setMnemonic('O');
        panel.add(openBtn);

        okBtn.setText(ManageMsg.get().getMessage("btn.ok"));
        okBtn.addActionListener(this);
        okBtn.setMnemonic('K');
        panel.add(okBtn);

        closeBtn.setText(ManageMsg.get().getMessage("btn.close"));
        closeBtn.addActionListener(this);
        closeBtn.setMnemonic('C');
        panel.add(closeBtn);

        this.add(panel, BorderLayout.SOUTH);

        funcsPanel = new FuncsPanel();
        this.add(funcsPanel, BorderLayout.EAST);
        funcsPanel.reset(product, (short) 0);
        productBox.x_setSelectedCodeItem(new Byte(product));
        // Sets which label, if any, the bound-count spinner shows for this product code.
        productChange(product);

        openBtn.setVisible(false);
        okBtn.setVisible(false);

        // If any `Sequence` call throws, the catch below swallows it. The fields after that call
        // stay empty and `funcsPanel` keeps fps 0.
        try {
            cpmcBox.setText(Sequence.getProductName(product)); // 产品名称
            typeBox.x_setSelectedCodeItem(new Byte(Sequence.getType(product))); // 版本类型
            noField.setText(Sequence.getMajorNo(product) + ""); // 主 no
            noField1.setText(Sequence.getMinorNo(product) + ""); // 次 no
            gysmcField.setText(Sequence.getVendor(product)); // 供应商名
            gyswzField.setText(Sequence.getVendorURL(product)); // 供应商网址
            gysdhField.setText(Sequence.getVendorTel(product)); // 供应商电话
            logoField.setText(Sequence.getVendorLogo(product)); // 供应商LOGO
            jcsmcField.setText(Sequence.getISV(product)); // 集成商名称
            khmcField.setText(Sequence.getUser(product)); // 客户名称
            xmmcField.setText(Sequence.getProjectName(product)); // 项目名称
            long ed = Sequence.getExpiration(product); // 有效期
            String edate = Sequence.getExpirationDate(product);
            setExpireTime(ed, edate);
            startField.setText(Sequence.getServiceStartDate(product)); // 服务起始日期
            // Passes the expiration value and text along, so the service field can fall back to
            // them when the service term is unset.
            setServiceTime(Sequence.getServiceExpiration(product), Sequence.getServiceExpirationDate(product), ed,
                    edate);
            stamp.setText(Sequence.getStamp(product));
            ipField.setText(Sequence.getIPRange(product)); // IP地址段
            bfNum.setValue(new Integer(Sequence.getCpu(product))); // 绑定的 cpu 或 host 数
            hostField.setText(Sequence.getHost(product)); // 绑定的 HOST
            bqField.setText(Sequence.getCopyright(product)); // 版权信息
            funcsPanel.reset(product, Sequence.getFps(product));
        } catch (Throwable x) {
        }
    }

    /**
     * Codes 1 and 2 show the spinner under different labels, and codes 3 and 127 hide it. Any
     * other code leaves the previous label and visibility unchanged.
     */
    private void productChange(byte pid) {
        switch(pid) {
        case 0x01:
            bfLabel.setText(ManageMsg.get().getMessage("dsl.l13"));
            bfLabel.setVisible(true);
            bfNum.setVisible(true);
            break;
        case 0x02:
            bfLabel.setText(ManageMsg.get().getMessage("dsl.l16"));
            bfLabel.setVisible(true);
            bfNum.setVisible(true);
            break;
        case 0x03:
        case 127:
            bfLabel.setVisible(false);
            bfNum.setVisible(false);
            break;
        }
    }

    /**
     * With `xExtend` true, `weightx` becomes 1, so that cell takes the extra width when the panel
     * widens.
     */
    private GridBagConstraints createBaseGBC(int rowIndex, int colIndex, int rowSpan, int colSpan, boolean xExtend) {
        GridBagConstraints gbc = createBaseGBC(rowIndex, colIndex, rowSpan, colSpan);
        if (xExtend)
            gbc.weightx = 1;
        return gbc;
    }

    /**
     * Parameters come as row then column, while `gridx` takes the column. Every cell is
     * left-anchored, fills horizontally and has 3-pixel vertical and 8-pixel horizontal insets.
     */
    private GridBagConstraints createBaseGBC(int rowIndex, int colIndex, int rowSpan, int colSpan) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridx = colIndex;
        gbc.gridy = rowIndex;
        gbc.gridwidth = colSpan;
        gbc.gridheight = rowSpan;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(3, 8, 3, 8);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        return gbc;
    }

    /**
     * A non-blank `sdate` is always shown as is. The value 2 with blank text shows the `dsl.l17`
     * message. For other values with blank text, a positive `d` is formatted as epoch milliseconds
     * and zero or less shows `dsl.l17`. For example, d=2 with "" gives the message, not a date 2
     * ms after the epoch.
     */
    private void setExpireTime(long d, String sdate) {
        if (d == 2) {
            if (sdate == null || sdate.trim().length() == 0) sdate = ManageMsg.get().getMessage("dsl.l17");
        } else {
            if (sdate == null || sdate.trim().length() == 0) {
                // This plain number is always overwritten by one of the two branches below.
                sdate = d + "";
                if (d > 0) {
                    Date dt = new Date(d);
                    sdate = DateFormatFactory.get().getDateFormat().format(dt);
                } else {
                    sdate = ManageMsg.get().getMessage("dsl.l17");
                }
            }
        }
        expirate.setText(sdate);
    }

    /**
     * Same rules as `setExpireTime`, except that blank service data falls back to the expiration
     * data.
     */
    private void setServiceTime(long d, String sdate, long expirate, String expirateDate) {
        // With the value 2, only the expiration text is borrowed; the `expirate` number is never
        // used on this path.
        if (d == 2) {
            if (sdate == null || sdate.trim().length() == 0) {
                sdate = expirateDate;
            }
            if (sdate == null || sdate.trim().length() == 0) {
                sdate = ManageMsg.get().getMessage("dsl.l17");
            }
        } else {
            // Falls back only when the service text is blank and `d` is not positive. For example,
            // d=-1, sdate="", expirateDate="" and expirate=5000 make d=5000, which the next block
            // formats as a date. A positive `d` keeps its own value.
            if ((sdate == null || sdate.trim().length() == 0) && d <= 0) {
                sdate = expirateDate;
                d = expirate;
            }
            if (sdate == null || sdate.trim().length() == 0) {
                sdate = d + "";
                if (d > 0) {
                    Date dt = new Date(d);
                    sdate = DateFormatFactory.get().getDateFormat().format(dt);
                } else {
                    sdate = ManageMsg.get().getMessage("dsl.l17");
                }
            }
        }
        service.setText(sdate);
    }

    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        // Sources are matched against the three button fields; events from any other component do
        // nothing.
        if (o.equals(openBtn)) {
            // 选择导入文件
           File f = GM.dialogSelectFile( "xml", currPath, ManageMsg.get().getMessage("dsl.l18"), "", owner, false );
            // A cancelled dialog returns with nothing changed, including the saved directory.
            if (f == null) return;

        	currPath = f.getParent();            	
        	saveCurrPath(currPath);
        	setFileName(f.getAbsolutePath());
        	
          // Each open changes the owner's size to height 680 and a width of 650, or 652 when the
          // width is already 650.
          if (owner.getWidth() == 650) owner.setSize(new Dimension(652, 680));
          else owner.setSize(new Dimension(650, 680));

        } else if (o.equals(okBtn)) {
            // The code is the one set by the last successful file read, or by `init` if no read
            // has succeeded. It is not the code of a file whose read failed.
            byte pid = ((Byte) productBox.x_getSelectedItem()).byteValue();
            if (pid != product) {
                JOptionPane.showMessageDialog(owner,  ManageMsg.get().getMessage("dsl.l19")); // 导入的文件产品类别与当前要注册的产品不相同，不能导入。
                return;
            }
            // `openedFile` is whatever path was last given to `setFileName`, and may be null if
            // none was given.
            selectedFile = openedFile;
            owner.setVisible(false);
        } else if (o.equals(closeBtn)) {
            owner.setVisible(false);
        }
    }

    /**
     * Shows the open and ok buttons and relabels Close as cancel before checking the name, so a
     * blank name still switches the panel into file mode.
     */
    protected void setFileName(String fileName) {
        openBtn.setVisible(true);
        okBtn.setVisible(true);
        closeBtn.setText(ManageMsg.get().getMessage("btn.cancel"));
        if (fileName == null || fileName.trim().length() == 0) return;
        openedFile = fileName;
        File f = new File(fileName);
        License rrl = new License();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            rrl.read(fis);
        } catch (Throwable t) {
            // On a read or parse failure, an error message is shown and all fields keep their
            // previous values, but `openedFile` already points to the failed file.
            GM.showException( ManageMsg.get().getMessage("dsl.ffsq"), false);
            return;
        } finally {
            // If opening the stream threw, `fis` is null; the `NullPointerException` from `close`
            // is swallowed here.
            try { fis.close(); } catch (Throwable e) {}
        }

        // Fills the fields in the same order and with the same date rules as `init`, but takes the
        // values from the parsed license.
        byte pid = rrl.getProduct();
        productBox.x_setSelectedCodeItem(new Byte(pid)); // 产品名称
        productChange(pid);
        cpmcBox.setText(rrl.getProductName()); // 产品名称
        typeBox.x_setSelectedCodeItem(new Byte(rrl.getType())); // 版本类型
        noField.setText(rrl.getMajorNo() + ""); // 主 no
        noField1.setText(rrl.getMinorNo() + ""); // 次 no
        gysmcField.setText(rrl.getVendor()); // 供应商名
        gyswzField.setText(rrl.getVendorURL()); // 供应商网址
        gysdhField.setText(rrl.getVendorTel()); // 供应商电话
        logoField.setText(rrl.getVendorLogo());
        jcsmcField.setText(rrl.getISV()); // 集成商名称
        khmcField.setText(rrl.getUser()); // 客户名称
        xmmcField.setText(rrl.getProjectName()); // 项目名称
        long d = rrl.getExpiration(); // 有效期
        String edate = rrl.getExpirationDate();
        setExpireTime(d, edate);
        startField.setText(rrl.getServiceStartDate()); // 服务起始日期
        long sd = rrl.getServiceExpiration();
        setServiceTime(sd, rrl.getServiceExpirationDate(), d, edate); // Service
        stamp.setText(rrl.getStamp());
        ipField.setText(rrl.getIPRange()); // IP地址段
        bfNum.setValue(new Integer(rrl.getCpu()));
        hostField.setText(rrl.getHost()); // 绑定的 HOST
        bqField.setText(rrl.getCopyright()); // 版权信息
        // Stored in the public field before it is passed on, so code holding this panel can read
        // the loaded value.
        fps = rrl.getFps();
        funcsPanel.reset(rrl.getProduct(), fps);
    }

}
