/*
 * The top-level window of the licence editor, showing the registration, product-info and user-info
 * panels as three tabs. Each panel gets this frame as its owner. Closing the window exits the JVM.
 */
package com.brirotec.ide.reg;

import com.brirotec.ide.common.AppFrame;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.LookAndFeelManager;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class LicenseFrame extends JFrame{

	private RegPanel regPanel;
	private PartPanel partPanel;
	private UserPanel userPanel;
	
	public LicenseFrame() {
		super("授权编辑");
		init();
		setSize(500,410);
		GM.centerWindow(this);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}
	
	private void init(){
		JTabbedPane tp = new JTabbedPane();
		regPanel = new RegPanel(this);
		tp.addTab("注册码编辑", regPanel);
		
		partPanel= new PartPanel(this);
		tp.addTab("产品信息编辑", partPanel);

		userPanel= new UserPanel(this);
		tp.addTab("用户信息编辑", userPanel);
		
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(tp);		
	}
	
	/**
	 * Install directories are reset before any panel is built, then the look and feel is set, and
	 * only then is the frame created and shown.
	 */
	public static void main(String[] args) throws Exception {
	    //初始化程序安装目录路径，供各组件使用
	    AppFrame.resetInstallDirectories();
	    
	    LookAndFeelManager.setLookAndFeel((byte) 10);

	    new LicenseFrame().show();  
	}
	
}
