/*
 * Reads and writes one app's settings in the file <webapps>/<appName>.xml through ServerXML: the
 * connector port and URI encoding, the root element's port and the context path. Each setter loads
 * that file, changes one attribute and writes the whole document back. Each getter falls back to a
 * default when the file cannot be read or the value is null, and errors are printed, not thrown.
 * Install-relative paths all start from StartUtil.getStartHome(), and getURL combines a port with
 * the context path read back from the same file.
 */
package com.brirotec.ide.dfx.query.webutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.JDOMException;

public class Common {
	public static boolean isTomcatStarted=false;
	
	public static String getDefaultApp() {
		return "demo";
	}

	public static boolean isDefaultApp(String appName) {
		if (appName == null || "".equals(appName)) {
			return false;
		}
		return appName.equals(getDefaultApp());
	}

	public static String getPort(String appName) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String atrribute = "port";
		String port = null;
		Document doc;
		try {
			doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			// The port comes from a connector attribute, and a failed read or a missing value both
			// end in the default 6001.
			port = com.brirotec.ide.dfx.query.webutil.ServerXML.getConnectorAtrributeValue(doc, atrribute);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		if (port == null) {
			port = "6001";
		}
		return port;
	}

	public static void setPort(String appName, String port) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String attribute = "port";
		try {
			// A null or empty port returns before the file is read, so the file is left untouched.
			if (port == null || "".equals(port)) {
				return;
			}
			Document doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			com.brirotec.ide.dfx.query.webutil.ServerXML.setConnectorAtrributeValue(doc, attribute, port);
			com.brirotec.ide.dfx.query.webutil.ServerXML.out(xmlFile, doc);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static String getShutdownPort(String appName) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String atrribute = "port";
		String port = null;
		Document doc;
		try {
			doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			// Unlike getPort, this reads the port attribute of the root element, with 6005 as the
			// default.
			port = com.brirotec.ide.dfx.query.webutil.ServerXML.getRootEleAtrributeValue(doc, atrribute);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		if (port == null) {
			port = "6005";
		}
		return port;
	}

	public static void setShutdownPort(String appName, String port) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String attribute = "port";
		try {
			if (port == null || "".equals(port)) {
				return;
			}
			Document doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			com.brirotec.ide.dfx.query.webutil.ServerXML.setRootEleAtrributeValue(doc, attribute, port);
			com.brirotec.ide.dfx.query.webutil.ServerXML.out(xmlFile, doc);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static String getURIEncoding(String appName) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String attribute = "URIEncoding";
		Document doc;
		String uriEncoding = null;
		try {
			doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			uriEncoding = com.brirotec.ide.dfx.query.webutil.ServerXML.getConnectorAtrributeValue(doc, attribute);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (uriEncoding == null) {
			uriEncoding = System.getProperty("file.encoding");
		}

		return uriEncoding;
	}

	public static void setURIEncoding(String appName, String uriEncoding) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String attribute = "URIEncoding";
		Document doc;
		try {
			doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);

			// A null or empty encoding is replaced by file.encoding, so the attribute is always
			// written.
			if (uriEncoding != null && !"".equals(uriEncoding)) {
				com.brirotec.ide.dfx.query.webutil.ServerXML.setConnectorAtrributeValue(doc, attribute, uriEncoding);
			} else {
				uriEncoding = System.getProperty("file.encoding");
				com.brirotec.ide.dfx.query.webutil.ServerXML.setConnectorAtrributeValue(doc, attribute, uriEncoding);
			}
			com.brirotec.ide.dfx.query.webutil.ServerXML.out(xmlFile, doc);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	// 将字符串line中oldStr替换为newStr 代替：String.replaceAll
	public static final String replace(String line, String oldString, String newString) {
		if (line == null) {
			return null;
		}
		int i = 0;
		// oldString is matched literally, not as a regex, and with no occurrence the same line is
		// returned. For example, replace("a-b-c", "-", "+") copies "a+" at the first match, then
		// "b+" at the next, then the tail "c", giving "a+b+c".
		if ((i = line.indexOf(oldString, i)) >= 0) {
			char[] lineChars = line.toCharArray();
			char[] newChars = newString.toCharArray();
			int oLength = oldString.length();
			StringBuffer buf = new StringBuffer(lineChars.length);
			buf.append(lineChars, 0, i).append(newChars);
			i += oLength;
			// j marks where copying of unmatched text resumes, just after the last match.
			int j = i;

			while ((i = line.indexOf(oldString, i)) > 0) {
				buf.append(lineChars, j, i - j).append(newChars);
				i += oLength;
				j = i;
			}
			buf.append(lineChars, j, lineChars.length - j);
			return buf.toString();
		}
		return line;
	}

	// 获得app的context参数
	public static String getAppContext(String appName) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String attribute = "path";
		String context = null;
		try {

			Document doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			context = com.brirotec.ide.dfx.query.webutil.ServerXML.getContextAtrributeValue(doc, attribute);
		} catch (Exception ex) {
			return appName;// 如果没有找到则按默认处理
		}
		return context;
	}

	public static void setAppContext(String appName, String context) {
		String xmlFile = getWebappsPath() + File.separator + appName + ".xml";
		String attribute = "path";
		Document doc;
		try {
			if (context == null || "".equals(context)) {
				return;
			}
			doc = com.brirotec.ide.dfx.query.webutil.ServerXML.getDocument(xmlFile);
			com.brirotec.ide.dfx.query.webutil.ServerXML.setContextAtrributeValue(doc, attribute, context);
			com.brirotec.ide.dfx.query.webutil.ServerXML.out(xmlFile, doc);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static String getURL(String appName, String port) {
		String url = "http://localhost";
		if (appName == null || "".equals(appName)) {
			if (port != null && !"".equals(port) && !"80".equals(port)) {
				url += ":" + port;
			}
			return url;
		}
		String appContext = getAppContext(appName);
		if (appContext != null && appContext.indexOf("/") != 0) {
			appContext = "/" + appContext;
		}
		if (port != null && !"".equals(port) && !"80".equals(port)) {
			return url + ":" + port + appContext;
		}
		return url + appContext;
	}

	// 获得doc文件夹的全路径
	public static String getDocsHome() {
		return StartUtil.getStartHome() + File.separator + "doc";
	}

	// 获得webapps文件夹的全路径
	public static String getWebappsPath() {
		// Resolves to <start>/web/webapps, the folder that holds each app directory and its
		// <appName>.xml file.
		return StartUtil.getStartHome() + File.separator + "web" + File.separator + "webapps";
	}

	// 获取webapp路径
	public static String getWebAppPath(String appName) {
		return getWebappsPath() + File.separator + appName;
	}

	// 获取WEB-INF路径
	public static String getWeb_INFPath(String appName) {
		return getWebAppPath(appName) + File.separator + "WEB-INF";
	}

	// 获取WEB-INF下classes路径
	public static String getWebappClassPath(String appName) {
		return getWeb_INFPath(appName) + File.separator + "classes";
	}

	// 获取配置文件的路径
	public static String getConifgPath() {
		return StartUtil.getStartHome() + File.separator + "config" + File.separator + "config.ini";
	}

	// 从config.txt中获得JAVA_HOME的路径
	public static String getJavaHomeFromConfig() throws Exception {
		// Only the first line of bin/config.txt is read, and it must hold '=' before ';'. The
		// trimmed text between them is returned, so "JAVA_HOME= /opt/jdk ;" gives "/opt/jdk". Read
		// errors are thrown to the caller.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
				StartUtil.getStartHome() + File.separator + "bin" + File.separator + "config.txt")));
		String tmp = br.readLine();
		int start = tmp.indexOf("=");
		int end = tmp.indexOf(";");
		return tmp.substring(start + 1, end).trim();
	}

	// 判断字符串是否为null或者是空字符串
	public static boolean isNullOrEmpty(String s) {
		if (s == null || "".equals(s)) {
			return true;
		}
		return false;
	}

	// 判断字符串是整形数据
	public static boolean isIntNumber(String str) {
		try {
			// A leading sign is accepted. Null, blank, decimal or out-of-range text such as
			// "3000000000" returns false.
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	// 判断是否为windows系统
	public static boolean isWindowOS() {
		boolean isWindowsOS = false;
		String osName = System.getProperty("os.name");
		// Upper-casing makes the match on os.name case-insensitive.
		if (osName.toUpperCase().indexOf("WINDOWS") != -1) {
			isWindowsOS = true;
		}
		return isWindowsOS;
	}

}
