/*
 * Opens a local report in the desktop browser through the default web app's preview pages. run
 * rejects remote files and starts the web app if needed. It then builds a preview URL from the
 * report's path below a report home, the main path and an optional argument file. When
 * isButtonAction is false, a DialogPreview lets the user change these values first, and the chosen
 * home is saved through RecentHome. With no current report, only the app's base URL is opened.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.DialogPreview;
import com.brirotec.ide.dfx.query.webutil.RecentHome;
import com.brirotec.ide.dfx.query.webutil.WebMsg;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

import java.io.File;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

public class BrowsReportInIE extends Commander {
	private HMenuItem item;

	String argument;

	public BrowsReportInIE(HMenuItem item) {
		super(item);
		this.item = item;
	}

	public void run() {
		boolean isRemoteFile = super.isRemoteFile();
		if (isRemoteFile) {
			GM.showException(WebMsg.get().getMessage("cannotPreview"));
			return;
		}

		new DialogInputText(GV.appFrame);

		String defaultApp = Common.getDefaultApp();

		String port = Common.getPort(defaultApp);
		String uri = Common.getURL(defaultApp, port);

		try {
			String currReport = super.getCurrentReportName();

			startWebApp(defaultApp);

			if (currReport == null) {
				if (Common.isWindowOS()) {					
					// On Windows the URL goes to rundll32 url.dll,FileProtocolHandler, which opens
					// it with the system's default handler; elsewhere GM.browse is used.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + uri);
				} else {
					com.brirotec.ide.common.GM.browse(uri);
				}
				return;
			}

			// Backslashes become slashes so the slash searches and the prefix cut below work on
			// Windows paths; a path that still has no slash is treated as an unsaved report.
			currReport = StringUtils.replace(currReport, "\\", "/");
			if (currReport.lastIndexOf("/") < 0) {
				JOptionPane.showMessageDialog(GV.appFrame, WebMsg.get().getMessage("save"));
				return;
			}
			
									
			String rpxHome = ConfigOptions.sRalbetixDirectory;
			rpxHome = StringUtils.replace(rpxHome, "\\", "/");
			// If the configured directory does not occur in the path, the report's own folder is
			// used instead, e.g. D:/rpt/sales.glmd gives D:/rpt.
			if (currReport.indexOf(rpxHome) < 0) {
				int pos = currReport.lastIndexOf("/");
				rpxHome = currReport.substring(0, pos);
			}

			int pos = currReport.lastIndexOf(".");
			// The argument report sits beside the report, with _arg.glmd in place of the
			// extension, e.g. D:/rpt/sales_arg.glmd; it is sent only if that file exists.
			String argRpx = currReport.substring(0, pos) + "_arg.glmd";
			File f = new File(argRpx);
			if (!f.exists()) {
				argRpx = "";
			}

			String dfxHome = Env.getMainPath();

		
			if (!isButtonAction) {
				DialogPreview dp = new DialogPreview(GV.appFrame, currReport, rpxHome, dfxHome, argRpx);
				dp.setVisible(true);

				if (dp.getOption() == JOptionPane.CANCEL_OPTION || dp.getOption() == -1) {
					return;
				}

				rpxHome = dp.getRpxHome();
				rpxHome = StringUtils.replace(rpxHome, "\\", "/");

				dfxHome = dp.getDfxHome();
				if (dfxHome != null)
					dfxHome = StringUtils.replace(dfxHome, "\\", "/");
				argRpx = dp.getArg();
				RecentHome.writeHome(rpxHome);
			}

			if (dfxHome == null) {
				dfxHome = "";
			}

			String reportPath = currReport;
			// The first rpxHome.length() characters are cut off, so D:/rpt/sales.glmd with home
			// D:/rpt becomes /sales.glmd; each query value is URL-encoded as UTF-8.
			currReport = currReport.substring(rpxHome.length());
			if (currReport.endsWith("glmd")) {
				argument = uri + "/brirotec/guide/jsp/previewglmd.jsp?lmd=" + URLEncoder.encode(currReport, "UTF-8") + "&gmtHome="
						+ URLEncoder.encode(rpxHome, "UTF-8") + "&dfxHome=" + URLEncoder.encode(dfxHome, "UTF-8");
			} else if (currReport.endsWith("gdct")) {
				argument = uri + "/brirotec/guide/jsp/previewgdct.jsp?dct=" + URLEncoder.encode(currReport, "UTF-8") + "&gmtHome="
						+ URLEncoder.encode(rpxHome, "UTF-8") + "&dfxHome=" + URLEncoder.encode(dfxHome, "UTF-8");
			} else if (currReport.endsWith("gvsb")) {
				argument = uri + "/brirotec/guide/jsp/previewgvsb.jsp?vsb=" + URLEncoder.encode(currReport, "UTF-8") + "&gmtHome="
						+ URLEncoder.encode(rpxHome, "UTF-8") + "&dfxHome=" + URLEncoder.encode(dfxHome, "UTF-8");
			} else {
				JOptionPane.showMessageDialog(GV.appFrame, "不能WEB预览这种格式的文件！");
				return;
			}

			if (argRpx.length() > 0) {
				argument = argument + "&arg=" + URLEncoder.encode(argRpx, "UTF-8");
			}

			if (Common.isWindowOS()) {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + argument);
			} else {
				com.brirotec.ide.common.GM.browse(argument);
			}

		} catch (Exception e) {
			GM.showException(e);
		}

	}

	private void startWebApp(String appName) throws InterruptedException {
		String commdID = "process__catalina_start_" + appName;
		if (!CommandExecutor.isExistProcess(commdID)) {
			Thread thread = new Thread(new StartWebApp(arg));
			thread.start();

			// The one-second pause gives the start thread a head start; nothing here checks that
			// the server is listening.
			Thread.sleep(1000);
		}
	}
}
