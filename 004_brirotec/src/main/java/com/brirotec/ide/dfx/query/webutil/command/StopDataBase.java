/*
 * Command that shuts the databases down through Commander.stopDataBase, then disables the stop
 * item and enables the start item; unlike StartDataBase its argument lists the stop id first,
 * "app,stopItemId,startItemId". main runs the shutdown alone, with no menus.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

/**
 * 停止数据库
 * 
 */
public class StopDataBase extends Commander {

	public StopDataBase(HMenuItem item) {
		super(item);
	}

	public void run() {
		String[] args = getParameters();
		if (args == null || args.length == 0) {
			return;
		}
		String appname = args[0];
		final String stopitemid = args[1];
		final String startitemid = args[2];
		Commander.stopDataBase();
		setItemEnabled("com.brirotec.ide.dfx.query.webutil.command.StopDataBase",
				stopitemid, false);
		setItemEnabled("com.brirotec.ide.dfx.query.webutil.command.StartDataBase",
				startitemid, true);
	}

	public static void main(String[] args) {
		try {
			Commander.stopDataBase();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
