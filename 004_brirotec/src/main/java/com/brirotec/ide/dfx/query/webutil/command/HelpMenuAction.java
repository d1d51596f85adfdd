/*
 * Help menu command that builds a target from the documentation home and the first argument, then
 * acts on Windows only, by the menu element's type attribute: web opens the argument as given,
 * feedback appends the configured startTimes value, and help runs the quoted documentation path.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

import java.io.IOException;

import org.jdom.Element;

public class HelpMenuAction extends Commander {
	HMenuItem item = null;

	public HelpMenuAction(HMenuItem item) {
		super(item);
		this.item = item;
	}

	public void run() {

		try {
			String[] args = getParameters();
			String docsHome = Common.getDocsHome();
			docsHome = Common.replace(docsHome, "\\", "/");
			// Example: docs home C:\docs\ and argument a.htm give "C:/docs/a.htm"; an empty
			// argument list throws ArrayIndexOutOfBoundsException here.
			String open = "\"" + docsHome + args[0] + "\"";
			Element e = item.getElement();
			// A missing element or type attribute means nothing is opened.
			if (e == null)
				return;
			String type = e.getAttributeValue("type");

			if (Common.isNullOrEmpty(type))
				return;
			if ("web".equals(type)) {
				open = args[0];
				if (Common.isWindowOS())
					Runtime.getRuntime().exec("cmd /c start " + open);
			}
			if ("feedback".equals(type)) {
				try {
					ConfigFile cfile = ConfigFile.getConfigFile();
					String times = cfile.getAttrValue("startTimes");
					open = args[0] + times;
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
				if (Common.isWindowOS())
					Runtime.getRuntime().exec("cmd /c start " + open);
			}
			if ("help".equals(type)) {
				if (Common.isWindowOS())
					Runtime.getRuntime().exec("cmd /c " + open);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
