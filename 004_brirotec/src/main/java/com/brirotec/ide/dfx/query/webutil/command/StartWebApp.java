/*
 * Command that starts an application's web server: run takes the app name from the first argument,
 * or the default application when the fourth is "xml", updates the items through setButtonState
 * before starting, sets tomcatStart and then starts the server synchronously.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

/**
 * 类用途 启动应用服务器 TomCat
 * 
 */
public class StartWebApp extends Commander {

	private boolean tomcatStart;
	HMenuItem item ;

	public StartWebApp(HMenuItem item) {
		super(item);
		tomcatStart = false;
		this.item = item;
	}

	public StartWebApp(String args) {
		super(args);
		tomcatStart = false;

	}

	public boolean isTomcatStart() {
		return tomcatStart;
	}

	public void run() {
		String[] args = getParameters();
		if (args == null || args.length == 0) {
			return;
		}
		String appname = args[0];
		if (args.length >= 4 && "xml".equals(args[3])) {
			appname = Common.getDefaultApp();
		}
		setButtonState(appname);
		tomcatStart = true;
		Commander.startTomcatCommand(appname);

	}

}
