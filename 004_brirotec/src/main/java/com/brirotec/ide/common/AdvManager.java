/*
 * Fetches a dialog description from a remote server during construction and shows it over the
 * owner frame. The constructor calls connect inline, which builds a query string from product and
 * runtime details and parses the reply as JSON. Unless the reply reports an error, connect
 * schedules a DialogAdv on the Swing event thread. closeDialog disposes that dialog once it
 * exists. Failures are logged, printed or swallowed rather than thrown to the caller.
 */
package com.brirotec.ide.common;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.dialog.DialogAdv;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

public class AdvManager {
	private static final String CHARSET = "UTF-8";
	public static final String ADV_URL = "http://ad.example/server?";
	private Frame owner;
	/**
	 * This is set only inside connect's event-thread runnable. It stays null if the fetch failed
	 * or that runnable has not run yet, so closeDialog then does nothing.
	 */
	private DialogAdv da;

	public AdvManager(Frame owner, byte product) {
		this.owner = owner;
		connect(product);
	}

	/**
	 * The constructing thread blocks for the whole network read, because getURLContent runs
	 * inline.
	 */
	private void connect(final byte product) {
		try {
			String result = getURLContent(ADV_URL + getAdvParam(product));
			// An empty reply, which getURLContent also returns after a failure, ends quietly.
			if (!StringUtils.isValidString(result))
				return;
			JSONObject jo = new JSONObject(result);
			// A missing error key makes getString throw, and the empty catch treats that as no
			// error and continues.
			try {
				String error = jo.getString("error");
				if (StringUtils.isValidString(error)) {
					Logger.error(error);
					return;
				}
			} catch (Throwable t) {
			}

			// A missing url, w, h or closable throws to the outer catch, so no dialog appears.
			final String url = jo.getString("url");
			final int w = jo.getInt("w");
			final int h = jo.getInt("h");
			final boolean closable = jo.getBoolean("closable");
			SwingUtilities.invokeLater(new Thread() {
				public void run() {
					da = new DialogAdv(owner, w, h, closable);
					// The second argument is the y coordinate of the owner's bottom edge. For
					// example, a frame at y 100 with height 600 passes 700.
					da.setURL(url, owner.getLocation().y + owner.getHeight());
					da.setVisible(true);
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void closeDialog() {
		if (da != null)
			da.dispose();
	}

	/**
	 * Product codes 1, 2, 3 and 127 map to fixed names, and any other code keeps the name used for
	 * code 1. Every value is URL-encoded except the locale.
	 */
	public String getAdvParam(byte product) {
		StringBuffer buf = new StringBuffer();
		String pname = "ralbetix";
		if (product == 1) {
			pname = "ralbetix";
		}
		if (product == 2) {
			pname = "escalc";
		}
		if (product == 127) {
			pname = "mining";
		}
		if (product == 3) {
			pname = "report";
		}

		buf.append("product=" + encode(pname));
		buf.append("&productName=" + encode(Sequence.getProductName(product)));
		buf.append("&serialNo=" + encode(Sequence.getSerialNo(product)));
		buf.append("&type=" + encode(Sequence.getType(product)));
		buf.append("&javaversion=" + encode(System.getProperty("java.version")));
		buf.append("&javavendor=" + encode(System.getProperty("java.vendor")));
		buf.append("&osname=" + encode(System.getProperty("os.name")));
		buf.append("&locale=" + Locale.getDefault().toString());
		return buf.toString();
	}

	/**
	 * Lines are joined without separators, which suits single-object JSON. Any exception stops the
	 * read and returns whatever was read so far, usually an empty string.
	 */
	public static String getURLContent(String urlStr) {
		URL url = null;
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();
		try {
			url = new URL(urlStr);
			in = new BufferedReader(new InputStreamReader(url.openStream(),
					CHARSET));
			String str = null;
			while ((str = in.readLine()) != null) {
				sb.append(str);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}
		}
		return sb.toString();
	}

	// 不抛出异常
	private String encode(Object val) {
		if (val == null)
			return null;
		try {
			return URLEncoder.encode(val.toString(), CHARSET);
		} catch (UnsupportedEncodingException e) {
			return val.toString();
		}
	}
}
