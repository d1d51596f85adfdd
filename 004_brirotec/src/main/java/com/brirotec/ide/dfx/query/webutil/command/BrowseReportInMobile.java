/*
 * Shows a QR code for previewing a local report on a mobile device over the local network. run
 * rejects remote files and swaps localhost in the default app's URL for an IPv4 address from
 * getWifiIp. It starts the web app when no process exists under its id, then builds a mb-preview
 * page URL from the report's path below its home, the main path and an optional argument file.
 * There is no preview dialog, so the configured or derived homes are used as they are, and
 * DialogQrcode displays the result.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.dialog.DialogQrcode;
import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.WebMsg;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.swing.JOptionPane;

public class BrowseReportInMobile extends Commander {
	private HMenuItem item;

	String argument;

	public BrowseReportInMobile(HMenuItem item) {
		super(item);
		this.item = item;
	}

	public void run() {		
		boolean isRemoteFile = super.isRemoteFile();
		if (isRemoteFile) {
			GM.showException(WebMsg.get().getMessage("cannotPreview1"));
			return;
		}
		
		String defaultApp = Common.getDefaultApp();

		String port = Common.getPort(defaultApp);
		String uri = Common.getURL(defaultApp, port);

		try {
			String ip = getWifiIp();
			uri = StringUtils.replace(uri, "localhost", ip);

			String currReport = super.getCurrentReportName();

			startWebApp(defaultApp);

			if (currReport == null) {
				// With no open report, the QR code points at the web app's own page instead of a
				// preview.
				argument = uri + "/esprocdql?action=52";
				DialogQrcode dq = new DialogQrcode();
				dq.setURL(argument);
				dq.setVisible(true);
				return;
			}

			currReport = StringUtils.replace(currReport, "\\", "/");
			if (currReport.lastIndexOf("/") < 0) {
				JOptionPane.showMessageDialog(GV.appFrame, WebMsg.get().getMessage("save"));
				return;
			}
			
									
			String rpxHome = ConfigOptions.sRalbetixDirectory;
			rpxHome = StringUtils.replace(rpxHome, "\\", "/");
			// When the configured directory is absent from the path, the report's folder becomes
			// the home, so the relative part below is just /name.ext.
			if (currReport.indexOf(rpxHome) < 0) {
				int pos = currReport.lastIndexOf("/");
				rpxHome = currReport.substring(0, pos);
			}

			int pos = currReport.lastIndexOf(".");
			// Same naming rule as the desktop command: sales.glmd looks for sales_arg.glmd in the
			// same folder, and the value is cleared if that file is missing.
			String argRpx = currReport.substring(0, pos) + "_arg.glmd";
			File f = new File(argRpx);
			if (!f.exists()) {
				argRpx = "";
			}

			String dfxHome = Env.getMainPath();

			if (dfxHome == null) {
				dfxHome = "";
			}

			String reportPath = currReport;
			// Cutting rpxHome.length() characters leaves the report's path below its home; the
			// page receives it together with the home and the main path, each URL-encoded as
			// UTF-8.
			currReport = currReport.substring(rpxHome.length());
			if (currReport.endsWith("glmd")) {
				argument = uri + "/brirotec/guide/jsp/mb-previewglmd.jsp?lmd=" + URLEncoder.encode(currReport, "UTF-8") + "&gmtHome="
						+ URLEncoder.encode(rpxHome, "UTF-8") + "&dfxHome=" + URLEncoder.encode(dfxHome, "UTF-8");
			} else if (currReport.endsWith("gdct")) {
				argument = uri + "/brirotec/guide/jsp/mb-previewgdct.jsp?dct=" + URLEncoder.encode(currReport, "UTF-8") + "&gmtHome="
						+ URLEncoder.encode(rpxHome, "UTF-8") + "&dfxHome=" + URLEncoder.encode(dfxHome, "UTF-8");
			} else if (currReport.endsWith("gvsb")) {
				argument = uri + "/brirotec/guide/jsp/mb-previewgvsb.jsp?vsb=" + URLEncoder.encode(currReport, "UTF-8") + "&gmtHome="
						+ URLEncoder.encode(rpxHome, "UTF-8") + "&dfxHome=" + URLEncoder.encode(dfxHome, "UTF-8");

			} else {
				JOptionPane.showMessageDialog(GV.appFrame, "不能WEB预览这种格式的文件！");
				return;
			}

			if (argRpx.length() > 0) {
				argument = argument + "&arg=" + URLEncoder.encode(argRpx, "UTF-8");
			}

			DialogQrcode dq = new DialogQrcode();
			dq.setURL(argument);
			dq.setVisible(true);

		} catch (Exception e) {
			GM.showException(e);
		}

	}

	private void startWebApp(String appName) throws InterruptedException {
		String commdID = "process__catalina_start_" + appName;
		// The id matches the one used by the desktop command, so a server started by either is not
		// started again; the one-second sleep does not wait for readiness.
		if (!CommandExecutor.isExistProcess(commdID)) {
			Thread thread = new Thread(new StartWebApp(arg));
			thread.start();

			Thread.sleep(1000);
		}
	}

	/**
	 * Walks interfaces in enumeration order and returns the first IPv4 address on the first
	 * interface that isWifi accepts; IPv6 addresses are skipped.
	 */
	private static String getWifiIp() throws Exception {
		Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
		while (nifs.hasMoreElements()) {
			NetworkInterface nif = nifs.nextElement();
			Enumeration<InetAddress> addresses = nif.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress addr = addresses.nextElement();
				if (addr instanceof Inet4Address && isWifi(nif))
					return addr.getHostAddress();
			}
		}
		throw new Exception(WebMsg.get().getMessage("nowifi"));
	}

	private static boolean isWifi(NetworkInterface ni) throws Exception {
		// Any interface that is up and has a 6-byte hardware address counts.
		byte[] mac = ni.getHardwareAddress();
		if (ni.isUp() && mac != null && mac.length == 6)
			return true;
		return false;
	}

}
