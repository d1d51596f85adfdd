/*
 * Reads serverConfig.xml from a root directory and sets the static port, backlog, script home,
 * data sources and Env settings from it, then serves every path through DfxHttpHandler. initConfig
 * must run before startServer, because the port and backlog used at creation and the dfxHome the
 * handler resolves scripts against are all set there. Keys that are missing or blank keep their
 * current values; ralbeTixMainPath is the only required one. Because server is static, startServer
 * creates at most one server per JVM.
 */
package com.brirotec.dm.httpserver;

import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSessionFactory;
import com.brirotec.common.DBTypes;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.web.view.IReportConfigManager;
import com.brirotec.web.view.JDBCDsConfigModel;
import com.brirotec.web.view.ReportConfigManagerImpl;
import com.brirotec.web.view.ReportConfigModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class DfxHttpServer {
	/**
	 * Passed to HttpServer.create as the connection backlog.
	 */
	private static int maxLinks = 50;
	private static int port = 8088;

	private static HttpServer server;
	public static String dfxHome;

	/**
	 * A non-numeric port, maxLinks or file buffer size throws NumberFormatException out of this
	 * method.
	 */
	public void initConfig(String ralbeTixRootPath) throws Exception {
		InputStream is = null;
		try {
			// Backslashes become "/" so that the "/" joins below also work on Windows paths.
			ralbeTixRootPath = StringUtils.replace(ralbeTixRootPath, "\\", "/");
			IReportConfigManager rcm = ReportConfigManagerImpl.getInstance();
			is = new FileInputStream(ralbeTixRootPath + "/serverConfig.xml");
			rcm.setInputStream(is);
			String regCode = rcm.getInitParameter("regCode");
			if (regCode != null && regCode.trim().length() > 0) {
				Sequence.setRegCode(regCode);
			}
			String temp;

			temp = rcm.getInitParameter("port");
			if (temp != null && temp.trim().length() > 0) port = Integer.parseInt(temp);

			temp = rcm.getInitParameter("maxLinks");
			if (temp != null && temp.trim().length() > 0) maxLinks = Integer.parseInt(temp);

			temp = rcm.getInitParameter("ralbeTixMainPath");
			if (temp == null || temp.trim().length() == 0) {
				throw new Exception("Please setup ralbeTixMainPath in serverConfig.xml file.");
			}
			temp = StringUtils.replace(temp, "\\", "/");
			// A path that exists is used as is; otherwise it is taken under the root. Example:
			// root "/opt/ralbetix" with "dfx" gives "/opt/ralbetix/dfx".
			if (new File(temp).exists()) {
				dfxHome = temp;
			} else {
				if (!temp.startsWith("/")) temp = "/" + temp;
				dfxHome = ralbeTixRootPath + temp;
			}
			// Env's main path is the same directory that the handler resolves scripts under.
			Env.setMainPath(dfxHome);

			ReportConfigModel rcd = rcm.getReportConfigModel();
			initDataSources(rcd);

			temp = rcm.getInitParameter("ralbeTixDateFormat");
			if (temp != null && temp.trim().length() > 0) Env.setDateFormat(temp);

			temp = rcm.getInitParameter("ralbeTixTimeFormat");
			if (temp != null && temp.trim().length() > 0) Env.setTimeFormat(temp);

			temp = rcm.getInitParameter("ralbeTixDatetimeFormat");
			if (temp != null && temp.trim().length() > 0) Env.setDateTimeFormat(temp);

			temp = rcm.getInitParameter("ralbeTixTempPath");
			if (temp != null && temp.trim().length() > 0) Env.setTempPath(resolvePath(ralbeTixRootPath, temp));

			temp = rcm.getInitParameter("ralbeTixSearchPath");
			if (temp != null && temp.trim().length() > 0) {
				ArgumentTokenizer at = new ArgumentTokenizer(temp, ',');
				// The array is sized from countTokens before any token is consumed, so each token
				// fills one slot.
				String[] paths = new String[at.countTokens()];
				for (int i = 0; at.hasMoreTokens(); ++i) {
					paths[i] = resolvePath(ralbeTixRootPath, at.nextToken());
				}
				Env.setPaths(paths);
			}

			temp = rcm.getInitParameter("ralbeTixFileBufferSize");
			if (temp != null && temp.trim().length() > 0) Env.setFileBufSize(Integer.parseInt(temp));
		} finally {
			// If opening the file failed, is is still null; the exception from close is swallowed,
			// so the original error is what propagates.
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An existing path is used as given; otherwise it is joined under the root with one slash. For
	 * example, root "/opt/r" and "temp" give "/opt/r/temp".
	 */
	private static String resolvePath(String ralbeTixRootPath, String sub) {
		String path;
		if (new File(sub).exists()) {
			path = sub;
		} else {
			path = StringUtils.replace(sub, "\\", "/");
			if (!path.startsWith("/")) path = "/" + path;
			path = ralbeTixRootPath + path;
		}
		return path;
	}

	/**
	 * Registers one DBSessionFactory per non-empty key. If one source fails to build, its stack
	 * trace is printed and the loop moves on to the next.
	 */
	private static void initDataSources(ReportConfigModel rcd) {
		if (rcd == null) return;

		String[] keys = rcd.listDsModelKeys();
		for (int i = 0; i < keys.length; ++i) {
			String key = keys[i];
			if (key == null || "".equals(key)) continue;

			JDBCDsConfigModel dm = rcd.getDsValue(key);
			if (dm == null) continue;

			DBConfig dc = new DBConfig();
			dc.setCaseSentence(parseBool(dm.caseSentence));
			dc.setClientCharset(dm.clientCharset);
			dc.setDBCharset(dm.dbCharset);
			// A numeric dbType such as "5" is used directly. Anything else is looked up by its
			// uppercase name through DBTypes.
			int dbType = 1;
			try {
				dbType = Integer.parseInt(dm.dbType);
			} catch (Exception e) {
				dbType = DBTypes.getDBType(dm.dbType.toUpperCase());
			}
			dc.setDBType(dbType);
			dc.setDriver(dm.driver);
			dc.setName(key);
			dc.setNeedTranContent(parseBool(dm.needTranContent));
			dc.setNeedTranSentence(parseBool(dm.needTranSentence));

			// A null password or user name is passed on as an empty string.
			dc.setPassword(dm.password == null ? "" : dm.password);
			dc.setUrl(dm.url);
			dc.setUser(dm.userName == null ? "" : dm.userName);
			dc.setUseSchema(parseBool(dm.useSchema));
			dc.setAddTilde(parseBool(dm.addTilde));
			try {
				Env.setDBSessionFactory(key, new DBSessionFactory(dc));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "1" and any case of "true" give true; everything else, null included, gives false.
	 */
	private static boolean parseBool(String str) {
		if (str == null) return false;
		if (str.equals("1")) return true;
		if (str.equals("0")) return false;
		if (str.equalsIgnoreCase("true")) return true;
		return false;
	}

	public void startServer() throws Exception {
		// A second call does nothing while a server exists.
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(port), maxLinks);
		server.createContext("/", new DfxHttpHandler());
		// A null executor selects the default one, which runs handlers on the thread that start()
		// creates.
		server.setExecutor(null);
		server.start();
		System.out.println("The dfx httpServer has started on port " + port);
	}

	/**
	 * args[0] is the root directory. A missing argument is caught and printed like any other
	 * startup error.
	 */
	public static void main(String[] args) {
		try {
			DfxHttpServer httpServer = new DfxHttpServer();
			httpServer.initConfig(args[0]);
			httpServer.startServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
