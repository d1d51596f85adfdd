/*
 * The same listener as IFAListener, with a constructor that accepts only a SheetBrowser.
 */
package com.brirotec.ide.btx;

/**
 * 浏览页的窗口监听，与导出配置页相同
 */
public class Listener extends IFAListener {
	public Listener(SheetBrowser sheet) {
		super(sheet);
	}
}
