/*
 * Command that stops an application's web server: it picks the app name as StartWebApp does,
 * updates the items through setButtonState while the process still exists, kills the processes
 * registered as "process__catalina_start_" plus the app name, and clears Common.isTomcatStarted.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

/**
 * 类用途 命令类：关闭应用服务器 TomCat
 * 
 */
public class StopWebApp extends Commander {

	public StopWebApp(HMenuItem item) {
		super(item);
	}

	public StopWebApp(String arg) {
		super(arg);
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
		CommandExecutor.killProcesses("process__catalina_start_" + appname);
		Common.isTomcatStarted = false;
	}

}
