package com.brirotec.ide.reg;

import com.brirotec.common.Escape;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.manager.ProductInfo;
import com.brirotec.ide.manager.ProductReader;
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
import javax.swing.ScrollPaneConstants;

public class PartPanel extends JPanel implements ActionListener {
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	
	private JComboBoxEx productBox;
	JTextField verBox = new JTextField();
	JTextField urlBox = new JTextField();
	JTextField uuidUrlBox = new JTextField();
	JTextField forumUrlBox = new JTextField();
	JTextField buyUrlBox = new JTextField();
	JTextField policyUrlBox = new JTextField();
	JTextArea rightBox = new JTextArea();
	JButton closeBtn = new JButton();
	JButton saveBtn = new JButton();
	JButton openBtn = new JButton();
	
	private JFrame owner;
	
	/**
	 * Null until a file is opened successfully; once set, Save writes to it without showing a file
	 * dialog.
	 */
	private String fileName;//产品所在路径
	
	public PartPanel(JFrame owner){
		this.owner = owner;
		try {
            init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void init() throws Exception{
		this.setLayout(gridBagLayout1);
		
		//产品名称
		JLabel l1 = new JLabel("产品名称");
		// createBaseGBC takes the row first and then the column, the reverse of gridx/gridy.
		add(l1, createBaseGBC(1,1,1,1));
		productBox = ProductInfo.getProductBox();
        add(productBox, createBaseGBC(1,2,1,1,true));
		
		//版本号
		JLabel l2 = new JLabel("产品版本");
		add(l2, createBaseGBC(2,1,1,1));
        add(verBox, createBaseGBC(2,2,1,1,true));

		//取用户信息的URL
		JLabel l5 = new JLabel("取用户信息的URL");
		add(l5, createBaseGBC(3,1,1,1));
        add(urlBox, createBaseGBC(3,2,1,1,true));

		//统计试用情况的URL
		JLabel l6 = new JLabel("统计试用情况的URL");
		add(l6, createBaseGBC(4,1,1,1));
        add(uuidUrlBox, createBaseGBC(4,2,1,1,true));

		//产品论坛的URL
		JLabel l7 = new JLabel("产品论坛的URL");
		add(l7, createBaseGBC(5,1,1,1));
        add(forumUrlBox, createBaseGBC(5,2,1,1,true));

		//产品购买的URL
		JLabel l8 = new JLabel("购买产品的URL");
		add(l8, createBaseGBC(6,1,1,1));
		add(buyUrlBox, createBaseGBC(6,2,1,1,true));

		//版本政策的URL
		JLabel l9 = new JLabel("版本政策的URL");
		add(l9, createBaseGBC(7,1,1,1));
		add(policyUrlBox, createBaseGBC(7,2,1,1,true));

		//版权说明
		JLabel l3 = new JLabel("版权说明");
		// Rows 8 and 9 hold no components, so GridBagLayout gives them no height.
		add(l3, createBaseGBC(10,1,1,1));
        rightBox.setLineWrap(true);
        JScrollPane jsp = new JScrollPane(rightBox, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		GridBagConstraints gbc = createBaseGBC(10,2,1,1,true);
		gbc.weighty = 1.0;
	    gbc.fill = GridBagConstraints.BOTH;
        add(jsp, gbc);

        JPanel panel = new JPanel();
        //保存按钮
        saveBtn.setText("保存(S)");
        saveBtn.addActionListener(this);
        saveBtn.setMnemonic('S');
        panel.add(saveBtn);
        //打开按钮
        openBtn.setText("打开(O)");
        openBtn.addActionListener(this);
        openBtn.setMnemonic('O');
        panel.add(openBtn);
        //关闭按钮
        closeBtn.setText("关闭(C)");
        closeBtn.addActionListener(this);
        closeBtn.setMnemonic('C');
        panel.add(closeBtn);
        
        // The button row spans both columns, 1 and 2.
        add(panel,createBaseGBC(11,1,1,2,true));
	}
	
    /**
     * When xExtend is set, weightx 1 makes the field column take the spare width.
     */
    private GridBagConstraints createBaseGBC(int rowIndex,int colIndex,int rowSpan,int colSpan,boolean xExtend){
        GridBagConstraints gbc = createBaseGBC(rowIndex,colIndex,rowSpan,colSpan);
        if (xExtend) {
        	gbc.weightx = 1.0;
        }
        return gbc;
    }

    /**
     * Defaults are a west anchor, horizontal fill, 3px vertical and 8px horizontal insets, and
     * zero weight.
     */
    private GridBagConstraints createBaseGBC(int rowIndex,int colIndex,int rowSpan,int colSpan){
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
	
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o.equals(closeBtn)) {
			// This ends the JVM, not just this tab.
			System.exit(0);
		}else if(o.equals(saveBtn)){
			// The combo's selected item must be a Byte code, otherwise this cast throws.
			byte partId = ((Byte)productBox.x_getSelectedItem()).byteValue();
			String ver = verBox.getText();
			// Only the version is required; empty URLs are written as empty fields.
			if (ver.trim().length() == 0) {
				JOptionPane.showMessageDialog(this, "请输入产品版本");
				return;
			}
			String url = urlBox.getText();
			String uuidUrl = uuidUrlBox.getText();
			String forumUrl = forumUrlBox.getText();
			String buyUrl = buyUrlBox.getText();
			String policyUrl = policyUrlBox.getText();
			String right = rightBox.getText();
			right = Escape.add(right);
			
			String s = partId + "|" + ver + "|" + url + "|" + uuidUrl + "|" + right + "|" + forumUrl + "|" +buyUrl + "|" +policyUrl;
			
			File f = null;
			if (fileName != null) {
				f = new File(fileName);
			}else{
				// If no file was opened, the user is asked for one; a cancelled dialog yields null
				// and nothing is written.
				f = GM.dialogSelectFile("txt","","保存","");
			}
			if(f == null){
				return;
			}
			PrintWriter pw = null;
			try{
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8")); // UTF-8（无BOM）格式
				// The line written is the output of StringSign.sign(s), not s itself.
				String sign = StringSign.sign(s);
				pw.println(sign);
	    	  	JOptionPane.showMessageDialog(this, "保存成功!");
			}catch(Throwable t){
				GM.showException(t,false);
			}finally{
				// pw is still null if opening the stream failed; the resulting exception from
				// close is swallowed here.
				try{pw.close();}catch(Throwable t){}
			}
		}else if(o.equals(openBtn)){
			File f = GM.dialogSelectFile("txt","","打开","");
			if(f == null){
				return;
			}
			
			try{
				ProductReader pr = new ProductReader();
				pr.read(f.getAbsolutePath());
				
				// Wrapping the id as a Byte selects the combo entry with that code.
				productBox.x_setSelectedCodeItem(new Byte(pr.partId));
				verBox.setText(pr.ver);
				urlBox.setText(pr.url);
				uuidUrlBox.setText(pr.uuidUrl);
				
				// The three later URLs may come back null and are shown as empty text, while ver,
				// url, uuidUrl and right are set directly.
				if(pr.forumUrl != null){
					forumUrlBox.setText(pr.forumUrl);
				}else{
					forumUrlBox.setText("");
				}
				
				if(pr.buyUrl != null){
					buyUrlBox.setText(pr.buyUrl);
				}else{
					buyUrlBox.setText("");
				}
				
				if(pr.policyUrl != null){
					policyUrlBox.setText(pr.policyUrl);
				}else{
					policyUrlBox.setText("");
				}
				
				rightBox.setText(pr.right);
				
				// The path is remembered only after a full read; if the read fails partway, fields
				// already set keep their new values and the old fileName stays.
				fileName = f.getAbsolutePath();
			}catch(Throwable t){
				GM.showException(t,false);
			}			
		}
	}


}
