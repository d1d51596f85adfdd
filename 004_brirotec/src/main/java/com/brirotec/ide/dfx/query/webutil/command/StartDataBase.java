/*
 * Command that starts the database through Commander.startDataBase, which blocks until the script
 * exits, then disables the start item and enables the stop item; its argument reads
 * "app,startItemId,stopItemId".
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

/**
 * 启动数据库
 * 
 */
public class StartDataBase extends Commander {
	public StartDataBase(HMenuItem item) {
		super(item);
	}

	public void run() {
		String[] args = getParameters();
		if (args == null || args.length == 0) {
			return;
		}
		String appname = args[0];
		final String startitemid = args[1];
		final String stopitemid = args[2];
		Commander.startDataBase();

		setItemEnabled("com.brirotec.ide.dfx.query.webutil.command.StartDataBase",
				startitemid, false);
		setItemEnabled("com.brirotec.ide.dfx.query.webutil.command.StopDataBase",
				stopitemid, true);
	}
}
