/*
 * Shows a modal dialog where the user enters a registration code, checks it to preview product,
 * edition, serial number, expiry and user information, and then registers it. The check runs on
 * Enter in the code box or on the scan button. It parses the code into the field rcp, fills the
 * labels and enables the register button. Typing a change after the box gained focus disables the
 * register button again, so registering always follows a fresh check of the current text.
 * Registering writes the code through ConfigUtilIde, publishes rcp as RegCodeInfo.rcp, and saves
 * or deletes userInfo.txt under the start.home directory. The remaining buttons open the controls
 * dialog, a buy or policy page, or close the dialog.
 */
package com.brirotec.ide.manager;

import com.brirotec.common.Escape;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.manager.update.UpdateManager;
import com.brirotec.ide.manager.utils.Registery;
import com.brirotec.resources.ManageMsg;
import com.brirotec.util.StringSign;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * 注册对话框界面
 * 
 */
public class DialogRegistry extends JDialog implements ActionListener, FocusListener, KeyListener {
    /**
     * The check, register and settings actions each read this text trimmed, so a box holding only
     * spaces counts as empty.
     */
    private JTextField regBox = new JTextField(); // 授权码输入框
    private JLabel nameLabel = new JLabel(); // 产品名称
    private JLabel editionLabel = new JLabel(); // 产品版本
    private JLabel snLabel = new JLabel(); // 序列号
    private JLabel expirateLabel =  new JLabel(); // 过期时间
    private JButton scanBtn = new JButton(); // 验证按钮
    private JButton fpsBtn = new JButton();  // 设置按钮
    private JButton regBtn = new JButton();  // 注册按钮
    private JButton closeBtn = new JButton(); // 关闭按钮
    private JButton buyBtn = new JButton();
    private JTextArea userInfoBox = new JTextArea(); // 用户信息文本域
  
    /**
     * Holds the last parsed code. Register publishes this same instance as RegCodeInfo.rcp, so a
     * check must have filled it for the current text first.
     */
    private RegCodeParser rcp = new RegCodeParser(); // 授权码解析器
    /**
     * Signed user information fetched by the last check, with its leading 25 characters cut off
     * but not yet unescaped. Null means register deletes userInfo.txt instead of writing it.
     */
    private String gettedUserInfo = null;
    /**
     * Text of the code box when it last gained focus; keyReleased compares against it to decide
     * whether the last check is stale.
     */
    private String oldReg;
    
    /**
     * 构造函数
     */
    public DialogRegistry() {
        super(GV.appFrame, ManageMsg.get().getMessage("dr.title"), true);
        init();
        setSize(470, 280);
        GM.setDialogDefaultButton(this, regBtn, closeBtn); 
        setResizable(false);
        // Preloads the parser from the current registration so the settings action starts from the
        // registered values. A parse failure is swallowed and leaves the parser as newly
        // constructed.
        if (RegCodeInfo.rcp != null) {
            try {
                rcp.parse(RegCodeInfo.getRegCode());
            } catch (Throwable t) {}
        }
    }

    /**
     * 创建对话框界面元素
     */
    private void init() {
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        JLabel l1 = new JLabel(ManageMsg.get().getMessage("dr.l1"));
        JLabel l2 = new JLabel(ManageMsg.get().getMessage("dr.l2"));
        JLabel l3 = new JLabel(ManageMsg.get().getMessage("dr.l3"));
        JLabel l4 = new JLabel(ManageMsg.get().getMessage("dr.l4"));
        JLabel l5 = new JLabel(ManageMsg.get().getMessage("dr.l5"));
        JLabel l7 = new JLabel(ManageMsg.get().getMessage("dr.l7"));
        // 添加授权码输入框
        pane.add(l1, createBaseGBC(1, 1, 1, 1));
        pane.add(regBox, createBaseGBC(1, 2, 1, 1, true));
        // Starts with the code that is currently registered, so pressing check at once re-shows
        // its details.
        regBox.setText(RegCodeInfo.getRegCode());
        regBox.addActionListener(this);
        regBox.addFocusListener(this);
        regBox.addKeyListener(this);
        
        JPanel panel4 = new JPanel(new GridBagLayout());
        
        // 添加验证按钮
        scanBtn.setText(ManageMsg.get().getMessage("dr.scan"));
        scanBtn.addActionListener(this);
        scanBtn.setMnemonic('S');
        panel4.add(scanBtn, createBaseGBC(1, 1, 1, 1));
        
        // 添加注册按钮
        regBtn.setText(ManageMsg.get().getMessage("dr.reg"));
        regBtn.addActionListener(this);
        regBtn.setMnemonic('R');
        // Stays disabled until a check runs, because register relies on rcp and gettedUserInfo set
        // by that check.
        regBtn.setEnabled(false);
        panel4.add(regBtn, createBaseGBC(2, 1, 1, 1));
        
        // 添加设置按钮
        fpsBtn.setText(ManageMsg.get().getMessage("dr.fps"));
        fpsBtn.addActionListener(this);
        fpsBtn.setMnemonic('P');
        panel4.add(fpsBtn, createBaseGBC(3, 1, 1, 1));
        
        // 添加关闭按钮
        closeBtn.setText(ManageMsg.get().getMessage("btn.close"));
        closeBtn.addActionListener(this);
        closeBtn.setMnemonic('C');
        panel4.add(closeBtn, createBaseGBC(4, 1, 1, 1));
        
        // Without a readable licence the check refuses; the refusal is shown in the user information box.
        String refusal = null;
        boolean connect = false;
        // If this throws, connect stays false, so the red buy button is never created and only the
        // policy branch below can add buyBtn.
        try {
            connect = UpdateManager.willConnectWebsite(ProductInfo.getPartId());
        } catch (RuntimeException x) {
            refusal = x.getMessage();
        }
        // The red foreground set here is how actionPerformed later tells buy mode from policy
        // mode, so the colour must stay distinct from the policy branch.
        if (connect) {
	        // 添加购买按钮
	        buyBtn.setText(ManageMsg.get().getMessage("btn.buy"));
	        buyBtn.setForeground(Color.red);
	        Font font = closeBtn.getFont();
	        buyBtn.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
	        buyBtn.addActionListener(this);
	        buyBtn.setMnemonic('B');
	        panel4.add(buyBtn, createBaseGBC(5, 1, 1, 1));
        } else {
        	// With a blank or null policy URL, buyBtn is neither added nor given a listener, so
        	// the dialog shows no fifth button.
        	if (ProductInfo.getPolicyUrl() != null && ProductInfo.getPolicyUrl().trim().length() > 0) { // 非联网版显示使用权
                buyBtn.setText(ManageMsg.get().getMessage("btn.policy"));
                buyBtn.setForeground(Color.blue);
		        buyBtn.addActionListener(this);
		        buyBtn.setMnemonic('M');
		        panel4.add(buyBtn, createBaseGBC(5, 1, 1, 1));
        	}
        }
        
        // Arguments are row first, so this puts the button panel at gridx 3, gridy 1, seven rows
        // tall, to the right of the fields. Inside the panel each button has row 1 to 5 in column
        // 1, so the buttons stack vertically.
        GridBagConstraints gbc4 = createBaseGBC(1, 3, 7, 1);
        gbc4.insets = new Insets(0, 3, 3, 3);
        pane.add(panel4, gbc4);

        // 添加产品信息
        pane.add(l2, createBaseGBC(2, 1, 1, 1));
        nameLabel.setText(RegCodeInfo.getProductName());
        pane.add(nameLabel, createBaseGBC(2, 2, 1, 1, true));
        pane.add(l3, createBaseGBC(3, 1, 1, 1));
        editionLabel.setText(RegCodeInfo.getEdition());
        pane.add(editionLabel, createBaseGBC(3, 2, 1, 1, true));
        pane.add(l4, createBaseGBC(4, 1, 1, 1));
        // Appending "" turns the serial number into text for the label.
        snLabel.setText(RegCodeInfo.getSerialNo() + "");
        pane.add(snLabel, createBaseGBC(4, 2, 1, 1, true));
        pane.add(l5, createBaseGBC(5, 1, 1, 1));
        expirateLabel.setText(RegCodeInfo.getExpirateDate());
        pane.add(expirateLabel, createBaseGBC(5, 2, 1, 2, true));
        
        // 添加空白区
        pane.add(new JLabel(" "), createBaseGBC(6, 1, 1, 2, true));
        
        // 添加用户信息
        pane.add(l7, createBaseGBC(7, 1, 1, 2, true));
        userInfoBox.setLineWrap(true);
        // A refusal message from the website check replaces the stored user information in the
        // same box.
        userInfoBox.setText(refusal == null ? UserInfo.getUserInfo() : refusal);
        userInfoBox.setEditable(false);
        JScrollPane jsp = new JScrollPane(userInfoBox,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Row 9, spanning three columns, with weighty 1 and fill BOTH, so the user information
        // area takes all spare height of the fixed-size dialog.
        GridBagConstraints gbc = createBaseGBC(9, 1, 1, 3, true);
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        pane.add(jsp, gbc);
    }

    /**
     * 创建用于布局的GridBagConstraints的实例
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @param rowSpan 横跨行数
     * @param colSpan 横跨列数
     * @param xExtend true：横向布满 false：不布满
     * @return
     */
    private GridBagConstraints createBaseGBC(int rowIndex, int colIndex,
            int rowSpan, int colSpan, boolean xExtend) {
        // weightx 1 lets the component take spare width. Without xExtend, weightx stays 0 from the
        // base method.
        GridBagConstraints gbc = createBaseGBC(rowIndex, colIndex, rowSpan,
                colSpan);
        if (xExtend) {
            gbc.weightx = 1;
        }
        return gbc;
    }

    /**
     * 创建用于布局的GridBagConstraints的实例
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @param rowSpan 横跨行数
     * @param colSpan 横跨列数
     * @return
     */
    private GridBagConstraints createBaseGBC(int rowIndex, int colIndex,
            int rowSpan, int colSpan) {
        // Maps rowIndex to gridy and colIndex to gridx; e.g. createBaseGBC(4, 2, 1, 1) gives gridx
        // 2, gridy 4, width 1, height 1, with 3/8 pixel insets and horizontal fill.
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

    /***************************************************************************
     * 事件 
     ***************************************************************************
     */
    public void actionPerformed(ActionEvent e) {
        // Every failure in the handlers, including the validation messages thrown as Exception
        // below, ends in GM.showException and stops the rest of that action.
        try {
	        Object o = e.getSource();
	        // Enter in the code box and the scan button both run the same check.
	        if (o.equals(regBox) || o.equals(scanBtn)) {
	            String code = regBox.getText().trim();
	            if (code.length() > 0) {
	                rcp.parse(code);
	                nameLabel.setText(ProductInfo.getNameById(rcp.getProductId()));
	                editionLabel.setText(ProductInfo.getEditionByCode(rcp.getProductId(), rcp.getEditionId()));
	                snLabel.setText(rcp.getSerialNo() + "");
	                expirateLabel.setText(rcp.getExpirateDate());
	                // Cleared first so user information from an earlier code is never written for
	                // this one.
	                gettedUserInfo = null;
	                regBtn.setEnabled(true);
	                String s = "";
	                // When the lowest bit of getFps() is 0, no user information is fetched and the
	                // "user.anyone" text is shown. For example, fps 6 takes this branch and fps 5
	                // takes the fetch branch.
	                if ((rcp.getFps() & 1) == 0) {
	                    s = ManageMsg.get().getMessage("user.anyone");
	                } else {
	                    try {
	                        String userUrl = ProductInfo.getUserInfoUrl();
	                        if (userUrl != null && userUrl.trim().length() > 0) {
	                            // Appends the serial number as the id query parameter. With a
	                            // blank URL nothing is fetched, s stays empty, and the signature
	                            // check below decides.
	                            s = UrlReader.getContent(
	                                    userUrl + "?id="+ rcp.getSerialNo(), false);
	                        }
	                    } catch (Throwable tt) {
	                        // Any fetch failure is reported with the dr.prompt1 message instead of
	                        // the underlying error.
	                        throw new Exception(ManageMsg.get().getMessage("dr.prompt1"));
	                    }
	                    // Fetched content is used only when StringSign.validate accepts it;
	                    // otherwise the check ends with the dr.prompt3 message.
	                    if (!StringSign.validate(s)) {
	                        throw new Exception(ManageMsg.get().getMessage("dr.prompt3"));
	                    }
	                    // The leading 25 characters are dropped. The still-escaped text is kept
	                    // for the file, and only the copy shown in the box has Escape.remove
	                    // applied.
	                    s = s.substring(25);
	                    gettedUserInfo = s;
	                    s = Escape.remove(s);
	                }
	                userInfoBox.setText(s);
	            } else {
	                // With an empty box, RegCodeInfo.rcp is set to null only while its getters
	                // fill the labels, then restored. The preview reflects no code without
	                // changing the global registration before register is pressed.
	                RegCodeParser rcp = RegCodeInfo.rcp;
	                RegCodeInfo.rcp = null;
	                nameLabel.setText(ProductInfo.getName());
	                editionLabel.setText(RegCodeInfo.getEdition());
	                snLabel.setText(RegCodeInfo.getSerialNo() + "");
	                expirateLabel.setText(RegCodeInfo.getExpirateDate());
	                RegCodeInfo.rcp = rcp;
	
	                regBtn.setEnabled(true);
	                userInfoBox.setText(ManageMsg.get().getMessage("user.free"));
	            }
	        } else if (o.equals(regBtn)) {
	            String code = regBox.getText().trim();
	            // The install directory comes from the start.home property, with backslashes
	            // turned into forward slashes for the path joins below.
	            String installPath = System.getProperty("start.home");
	            installPath = com.brirotec.common.StringUtils.replace(installPath, "\\", "/");
	            if (code.length() > 0) {
	                // Rejects a code for another product before anything is written; e.g. a parsed
	                // product id of 2 on an installation whose part id is 1 fails here.
	                if (rcp.getProductId() != ProductInfo.getPartId()) {
	                    throw new Exception(ManageMsg.get().getMessage("dr.prompt2", rcp.getRegCode(), ProductInfo.getName()));
	                }

	                // The config is written first; the in-memory registration and the user file
	                // are updated only if this call returns.
	                ConfigUtilIde.writeConfig(code);
	                RegCodeInfo.rcp = rcp;
	                if (gettedUserInfo != null) { // 需要写入到本地用户信息文件中
	                    PrintWriter pw = null;
	                    try {
	                        // Overwrites userInfo.txt in UTF-8 with the escaped text kept by the
	                        // last check.
	                        pw = new PrintWriter(new OutputStreamWriter(
	                                new FileOutputStream(installPath + "/userInfo.txt"), "UTF-8"));
	                        pw.println(gettedUserInfo);
	                    } finally {
	                        try { pw.close(); } catch (Exception e1) {}
	                    }                   
	                } else {
	                    // No user information came with this code, so any file left from an
	                    // earlier registration is removed.
	                    new File(installPath + "/userInfo.txt").delete();
	                }
	            } else {
	                // An empty box unregisters: blank config, no parser, no user file.
	                ConfigUtilIde.writeConfig("");
	                RegCodeInfo.rcp = null;
	                new File(installPath + "/userInfo.txt").delete();
	            }
	            JOptionPane.showMessageDialog(this, ManageMsg.get().getMessage("dr.prompt4"));
	        } else if (o.equals(fpsBtn)) {
	            String code = regBox.getText().trim();
	            // The controls dialog starts from the parallel count and fps of the last parsed
	            // code. With an empty box it gets 1 and 0 instead.
	            int bx = rcp.getParallel();
	            short fps = rcp.getFps();
	            if (code.length() == 0) {
	                bx = 1;
	                fps = 0;
	            }
	
	            DialogControls dc = new DialogControls(GV.appFrame, rcp.getProductId(), fps, bx);
	            dc.show();
	        } else if (o.equals(buyBtn)) {
	        	// Red marks buy mode as set up in init; any other colour means the policy button.
	        	if (buyBtn.getForeground().equals(Color.red)) {
		            // 先从注册表读取购买地址
		            String path = "HKEY_LOCAL_MACHINE\\\\Software\\Digital River\\SoftwarePassport\\Brirotec\\"+ ProductInfo.getName() +" IDE\\0";
		            String key = "buyurl";
		            String buyUrl = null;
		            try {
		            	buyUrl = Registery.getKeyValue(path, key);
		            } catch (Throwable t) {
		            	
		            }
		            if (buyUrl == null || buyUrl.trim().length() == 0) {
		            	path = "HKEY_CURRENT_USER\\\\Software\\Digital River\\SoftwarePassport\\Brirotec\\"+ ProductInfo.getName() +" IDE\\0";
		            	try {
			            	buyUrl = Registery.getKeyValue(path, key);
			            } catch (Throwable t) {
			            	
			            }
		            }
		            if (buyUrl == null || buyUrl.trim().length() == 0) {
	            		buyUrl = ProductInfo.getBuyUrl();
		            }
		            try {
		            	// Opens the address through the Windows shell start command; a failure is
		            	// only printed, and the dialog still closes.
		            	Runtime.getRuntime().exec("cmd.exe /c start " + buyUrl);
		            } catch (Exception e1) {
		            	e1.printStackTrace();
		            }		    
	        	} else { // 非联网版
	        		try {
	                    Runtime.getRuntime().exec("cmd.exe /c start " + ProductInfo.getPolicyUrl());
	                } catch (Exception e1) {
	                	e1.printStackTrace();
	                }
	        	}
	        	
	            // Both buy and policy actions close the dialog after launching the page.
	            this.hide();
	            this.dispose();
	        } else if (o.equals(closeBtn)) {
	            this.hide();
	            this.dispose();
	        }      
        } catch (Throwable e1) {
        	GM.showException(e1, false);
        }
    }

    public void focusGained(FocusEvent e) {
        // Records the text at focus time so only real edits disable registering.
        oldReg = regBox.getText();
    }

    public void focusLost(FocusEvent e) {}

    public void keyPressed(KeyEvent e) {}

    /**
     * Compares text, not keys, so arrow or modifier keys leave the button enabled. Any key that
     * changes the text disables it until the next check.
     */
    public void keyReleased(KeyEvent e) {
        String reg = regBox.getText();
        if (!reg.equals(oldReg)) regBtn.setEnabled(false);        
    }

    public void keyTyped(KeyEvent e) {}

}
