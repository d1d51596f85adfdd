/*
 * Maps the config XML to a BrirotecConfig and back, and puts a loaded config into force. load
 * reads only one level below the root: list elements go to their lists, and every other element's
 * trimmed text is stored as a named setting. apply then pushes those values into Env, Logger, the
 * data source factories and the licence store, in a fixed order. write rebuilds the same element
 * layout that load reads. The remaining static methods check licence limits, register external
 * function libraries, and resolve paths and buffer sizes.
 */
package com.brirotec.app.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBTypes;
import com.brirotec.common.Logger;
import com.brirotec.common.RQException;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.FunctionLib;
import com.brirotec.resources.AppMessage;

/**
 * Reads and writes the config XML: a Config root whose child elements hold the text settings, plus
 * dfxPathList/dfxPath, importLibs/lib and DBList/DB (attributes) lists; see the shipped config/brirotecConfig.xml.
 */
public class ConfigUtil {
	/**
	 * Attribute names listed in the same order as write's value array. The two arrays must stay
	 * aligned, and autoConnect is written separately from them.
	 */
	private static final String[] DB_ATTRS = { "name", "dbType", "driver", "url", "user", "password", "dbCharset",
			"clientCharset", "needTranContent", "needTranSentence", "useSchema", "caseSentence", "addTilde" };

	/** Reads a config without applying it. */
	public static BrirotecConfig load(InputStream is) throws Exception {
		// Uses a DOM parser with default factory settings; a malformed stream throws before any
		// setting is read.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		BrirotecConfig cfg = new BrirotecConfig();
		// Only direct children of the root are read, and text and comment nodes between them are
		// skipped.
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) nl.item(i);
			String n = e.getTagName();
			// A list element replaces the whole list, so a second dfxPathList wins over the first.
			if (n.equals("dfxPathList")) {
				cfg.setDfxPathList(texts(e));
			} else if (n.equals("importLibs")) {
				cfg.setImportLibs(texts(e));
			} else if (n.equals("DBList")) {
				// Every element child of DBList is read as a data source, whatever its tag name.
				for (Element db : children(e)) {
					DBConfig dc = new DBConfig();
					dc.setName(db.getAttribute("name"));
					String t = db.getAttribute("dbType");
					// A dbType made of digits is taken as the type number; any other text is
					// looked up as a name after upper-casing, so the name may be written in any
					// case.
					dc.setDBType(t.matches("\\d+") ? Integer.parseInt(t) : DBTypes.getDBType(t.toUpperCase()));
					// getAttribute returns an empty string, not null, for an absent attribute.
					dc.setDriver(db.getAttribute("driver"));
					dc.setUrl(db.getAttribute("url"));
					dc.setUser(db.getAttribute("user"));
					dc.setPassword(db.getAttribute("password"));
					// The charsets are read with attr, so an absent attribute leaves them null
					// instead of empty.
					dc.setDBCharset(attr(db, "dbCharset"));
					dc.setClientCharset(attr(db, "clientCharset"));
					// Only the exact text "true" turns a flag on; "TRUE", "yes" or a missing
					// attribute leave it off.
					dc.setNeedTranContent("true".equals(db.getAttribute("needTranContent")));
					dc.setNeedTranSentence("true".equals(db.getAttribute("needTranSentence")));
					dc.setUseSchema("true".equals(db.getAttribute("useSchema")));
					dc.setCaseSentence("true".equals(db.getAttribute("caseSentence")));
					dc.setAddTilde("true".equals(db.getAttribute("addTilde")));
					cfg.getDBList().add(dc);
					// Auto-connect names are added in DBList order, after the data source itself
					// has been added.
					if ("true".equals(db.getAttribute("autoConnect"))) {
						cfg.getAutoConnectList().add(dc.getName());
					}
				}
			} else {
				// Any other tag becomes a setting holding its trimmed text. A repeated tag
				// overwrites the earlier value but keeps that value's place in the map order.
				cfg.set(n, e.getTextContent().trim());
			}
		}
		return cfg;
	}

	/** Reads a config and applies it (see apply). */
	public static BrirotecConfig load(InputStream is, byte product) throws Exception {
		BrirotecConfig cfg = load(is);
		apply(cfg, product);
		return cfg;
	}

	public static BrirotecConfig load(String file, byte product) throws Exception {
		// The stream is closed whether load and apply succeed or throw.
		try (InputStream is = new FileInputStream(file)) {
			return load(is, product);
		}
	}

	/**
	 * Puts the config into force: log level, Env paths, formats and sizes, a session factory per data
	 * source, then the licence file of product (a licence that cannot be read leaves everything unlicensed).
	 */
	public static void apply(BrirotecConfig cfg, byte product) throws Exception {
		// Relative paths are resolved against this system property. When it is not set, getPath
		// returns them as written.
		String home = System.getProperty("start.home");
		// The log level is set first, so the licence warning at the end is already filtered by the
		// configured level.
		if (StringUtils.isValidString(cfg.getLogLevel())) {
			Logger.setLevel(cfg.getLogLevel());
		}
		if (StringUtils.isValidString(cfg.getMainPath())) {
			Env.setMainPath(getPath(home, cfg.getMainPath()));
		}
		// An empty list leaves the Env search paths as they were.
		if (!cfg.getDfxPathList().isEmpty()) {
			String[] ps = new String[cfg.getDfxPathList().size()];
			for (int i = 0; i < ps.length; i++) {
				ps[i] = getPath(home, cfg.getDfxPathList().get(i));
			}
			Env.setPaths(ps);
		}
		if (StringUtils.isValidString(cfg.getTempPath())) {
			// The temp path is resolved against Env.getMainPath(), not start.home, so this step
			// must follow the main path step. If getMainPath returns null, the temp path stays as
			// written.
			Env.setTempPath(getPath(Env.getMainPath(), cfg.getTempPath()));
		}
		if (StringUtils.isValidString(cfg.getCharSet())) {
			Env.setDefaultCharsetName(cfg.getCharSet());
		}
		if (StringUtils.isValidString(cfg.getDateFormat())) {
			Env.setDateFormat(cfg.getDateFormat());
		}
		if (StringUtils.isValidString(cfg.getTimeFormat())) {
			Env.setTimeFormat(cfg.getTimeFormat());
		}
		if (StringUtils.isValidString(cfg.getDateTimeFormat())) {
			Env.setDateTimeFormat(cfg.getDateTimeFormat());
		}
		if (StringUtils.isValidString(cfg.getLocalHost())) {
			Env.setLocalHost(cfg.getLocalHost());
		}
		if (StringUtils.isValidString(cfg.getLocalPort())) {
			// Integer.parseInt throws on text such as "80a", which stops apply before the data
			// sources and the licence are handled.
			Env.setLocalPort(Integer.parseInt(cfg.getLocalPort().trim()));
		}
		if (StringUtils.isValidString(cfg.getParallelNum())) {
			Env.setParallelNum(Integer.parseInt(cfg.getParallelNum().trim()));
		}
		if (StringUtils.isValidString(cfg.getBufSize())) {
			int n = parseBufferSize(cfg.getBufSize());
			// The error codes -1 and -2, and a size of 0, all fail this test, so a bad buffer size
			// is ignored without notice.
			if (n > 0) {
				Env.setFileBufSize(n);
			}
		}
		// Creates one factory per data source, in list order. An exception from
		// createSessionFactory stops apply before the licence step.
		for (DBConfig db : cfg.getDBList()) {
			Env.setDBSessionFactory(db.getName(), db.createSessionFactory());
		}
		String lic = cfg.getRalbetixLicense();
		if (StringUtils.isValidString(lic)) {
			try {
				Sequence.readLicense(product, getPath(home, lic));
			} catch (Exception e) {
				Logger.warn(e.getMessage());
			}
		}
	}

	public static void write(String file, BrirotecConfig cfg) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Config");
		doc.appendChild(root);
		// Settings are written first, in map order, each as an element named by its key. A key
		// that is not a valid XML name makes createElement throw.
		for (Map.Entry<String, String> e : cfg.getProps().entrySet()) {
			add(doc, root, e.getKey()).setTextContent(e.getValue());
		}
		// The three list elements are always written, even when empty, and load then reads them
		// back as empty lists.
		Element l = add(doc, root, "dfxPathList");
		for (String s : cfg.getDfxPathList()) {
			add(doc, l, "dfxPath").setTextContent(s);
		}
		l = add(doc, root, "importLibs");
		for (String s : cfg.getImportLibs()) {
			add(doc, l, "lib").setTextContent(s);
		}
		l = add(doc, root, "DBList");
		for (DBConfig dc : cfg.getDBList()) {
			Element db = add(doc, l, "DB");
			// Kept in the same order as DB_ATTRS; the type is written by its name from
			// DBTypes.getDBTypeName.
			String[] vs = { dc.getName(), DBTypes.getDBTypeName(dc.getDBType()), dc.getDriver(), dc.getUrl(), dc.getUser(),
					dc.getPassword(), dc.getDBCharset(), dc.getClientCharset(), "" + dc.getNeedTranContent(),
					"" + dc.getNeedTranSentence(), "" + dc.isUseSchema(), "" + dc.isCaseSentence(), "" + dc.isAddTilde() };
			for (int i = 0; i < vs.length; i++) {
				// Null values are left out. On reload, name, driver, url, user and password
				// therefore come back as empty strings, while the two charsets come back null.
				if (vs[i] != null) {
					db.setAttribute(DB_ATTRS[i], vs[i]);
				}
			}
			// Written for every data source as "true" or "false", depending on whether its name is
			// in the auto-connect list.
			db.setAttribute("autoConnect", "" + cfg.getAutoConnectList().contains(dc.getName()));
		}
		File f = new File(file);
		// A bare file name has no parent, so no folders are made for it.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets a two-space indent. The key is namespace-qualified, so a transformer that does not
		// support it need not reject it.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		// An existing file is truncated and overwritten.
		try (OutputStream os = new FileOutputStream(f)) {
			t.transform(new DOMSource(doc), new StreamResult(os));
		}
	}

	/** path itself when absolute or blank, else path under home. */
	public static String getPath(String home, String path) {
		// Blank paths are also returned unchanged. With home "/opt/app", "data" becomes
		// "/opt/app/data", and "../data" becomes "/opt/data" after normalize.
		if (!StringUtils.isValidString(path) || new File(path).isAbsolute() || home == null) {
			return path;
		}
		return new File(home, path).getAbsoluteFile().toPath().normalize().toString();
	}

	/** Bytes of a size such as 65536, 64k or 1m: -1 when blank, -2 when not a size. */
	public static int parseBufferSize(String s) {
		if (!StringUtils.isValidString(s)) {
			return -1;
		}
		s = s.trim().toLowerCase();
		// Only one trailing unit letter is taken, in either case because the text was lower-cased
		// first. "64K" is 64 * 1024 = 65536, and "1m" is 1048576.
		int mul = s.endsWith("k") ? 1024 : s.endsWith("m") ? 1 << 20 : s.endsWith("g") ? 1 << 30 : 1;
		if (mul > 1) {
			s = s.substring(0, s.length() - 1).trim();
		}
		try {
			// Multiplying in long keeps "3g" (3221225472) from wrapping, so the range test below
			// can reject it.
			long n = Long.parseLong(s) * mul;
			// Negative sizes and sizes above Integer.MAX_VALUE give -2, as does text such as
			// "1.5m" that Long.parseLong rejects.
			return n < 0 || n > Integer.MAX_VALUE ? -2 : (int) n;
		} catch (NumberFormatException e) {
			return -2;
		}
	}

	/** Name of the licence file that may ship inside the program for product. */
	public static String getBuiltinLicenseFileName(byte product) {
		// Product 1 gives "/config/license1.xml"; the byte is written in decimal.
		return "/config/license" + product + ".xml";
	}

	/** Refuses (throws) when the engine licence is expired or missing. */
	public static void checkRalbetixExpiration() {
		if (!Sequence.checkExpiration()) {
			throw new RQException(AppMessage.get().getMessage("license.expired"));
		}
	}

	/** Refuses (throws) when the licence of product 2 is expired or missing. */
	public static void checkEscalcExpiration() {
		// Compares the expiration, in milliseconds, with the current time; an expiration equal to
		// now still passes.
		if (Sequence.getExpiration((byte) 2) < System.currentTimeMillis()) {
			throw new RQException(AppMessage.get().getMessage("license.expired"));
		}
	}

	/** Refuses (throws) when the licence of product limits hosts or IPs and this machine is not among them. */
	public static void checkIPAndHosts(byte product) throws Exception {
		// A non-blank IP range takes precedence, and the host list is then never checked.
		String ips = Sequence.getIPRange(product);
		if (StringUtils.isValidString(ips)) {
			String ip = java.net.InetAddress.getLocalHost().getHostAddress();
			for (String s : ips.split(",")) {
				if (s.trim().equals(ip)) {
					return;
				}
			}
			throw new RQException(AppMessage.get().getMessage("host.notvalid"));
		}
		// Without an IP range, the licence's host list decides, through StringUtils.checkHosts.
		if (!StringUtils.checkHosts(Sequence.getHost(product))) {
			throw new RQException(AppMessage.get().getMessage("host.notvalid"));
		}
	}

	/**
	 * Registers the functions of each imported library: the folder extLibsPath/lib (under home) holds a
	 * functions.properties of name=class lines; the classes must be on the class path.
	 */
	public static void loadExtLibs(String home, BrirotecConfig cfg) {
		// Without an ext-libs path no library is loaded, even when importLibs lists some.
		if (cfg == null || !StringUtils.isValidString(cfg.getExtLibsPath())) {
			return;
		}
		for (String lib : cfg.getImportLibs()) {
			// For example, lib "chart" under ext-libs path "ext" gives
			// ext/chart/functions.properties, with "ext" first resolved against home.
			File f = new File(new File(getPath(home, cfg.getExtLibsPath()), lib), "functions.properties");
			try (InputStream is = new FileInputStream(f)) {
				Properties p = new Properties();
				p.load(is);
				// Each property name is registered with its trimmed value as the class name. The
				// order in which property names are visited is not defined.
				for (String name : p.stringPropertyNames()) {
					FunctionLib.addFunction(name, p.getProperty(name).trim());
				}
			} catch (Exception e) {
				Logger.warn("ext lib " + lib + ": " + e.getMessage());
			}
		}
	}

	private static Element add(Document doc, Element parent, String name) {
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Returns element children only, in document order.
	 */
	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				l.add((Element) n);
			}
		}
		return l;
	}

	/**
	 * Returns one trimmed text per child element. The child's tag is not checked, so the dfxPath
	 * and lib names are not enforced.
	 */
	private static List<String> texts(Element e) {
		List<String> l = new ArrayList<String>();
		for (Element c : children(e)) {
			l.add(c.getTextContent().trim());
		}
		return l;
	}
}
