/*
 * Opens the first value from getParameters, trimmed, with GM.browse, and does nothing when there
 * are no parameters or the first fails StringUtils.isValidString.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

public class BrowseActionListener extends Commander {
	public BrowseActionListener(HMenuItem item) {
		super(item);
	}

	public void run() {
		String[] args = this.getParameters();
		if (args == null || args.length == 0) {
			return;
		}

		String url = args[0];
		if (!StringUtils.isValidString(url)) {
			return;
		}

		try {
			url = url.trim();
			GM.browse(url);
		} catch (Exception e) {
			com.brirotec.ide.dfx.query.common.GM.showException(e);
		}
	}
}
