/*
 * Forwards one sheet's internal-frame events to the main frame. Activation chooses the menu and
 * status for the sheet, and closing goes through closeSheet so the sheet may refuse. GV.appFrame
 * must hold a BTX for the casts to succeed.
 */
package com.brirotec.ide.btx;

import com.brirotec.ide.common.GV;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 导出配置页的窗口监听：激活时切换菜单，关闭时由主窗口关闭页面
 */
public class IFAListener extends InternalFrameAdapter {
	JInternalFrame sheet;

	public IFAListener(JInternalFrame sheet) {
		this.sheet = sheet;
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		((BTX) GV.appFrame).sheetActivated(sheet);
	}

	public void internalFrameClosing(InternalFrameEvent e) {
		((BTX) GV.appFrame).closeSheet((IEditSheet) sheet);
	}
}
