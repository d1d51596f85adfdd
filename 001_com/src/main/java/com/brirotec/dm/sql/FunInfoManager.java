/*
 * Static registry of SQL function descriptions, filled from XML function files. addFrom parses a
 * file into FixedParamFunInfo or AnyParamFunInfo objects and registers each one through add, and
 * getAllFunInfo hands them back in insertion order. The methods that touch the map directly lock
 * on the class.
 */
package com.brirotec.dm.sql;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.brirotec.common.RQException;

/**
 * The SQL functions known, read from function files:
 * STANDARD / FUNCTIONS type=FixParam|AnyParam / FUNCTION name paramcount classname / INFO dbtype value.
 */
public class FunInfoManager {
	/**
	 * The key is the lower-cased name, a slash and the parameter count, e.g. "Left" with 2 becomes
	 * "left/2", so one name can have several counts. AnyParam entries end in "/-1".
	 */
	private static final LinkedHashMap<String, FunInfo> funs = new LinkedHashMap<String, FunInfo>();

	public static synchronized Collection<FunInfo> getAllFunInfo() {
		// Returns the map's live values view, not a copy, so it reflects later add and clear
		// calls.
		return funs.values();
	}

	public static synchronized void clear() {
		funs.clear();
	}

	public static synchronized void add(FunInfo fi) {
		// An entry with the same key replaces the earlier one, which keeps its place in the
		// insertion order. The name must be set before this call, since a null name throws here.
		funs.put(fi.getName().toLowerCase() + "/" + fi.getParamCount(), fi);
	}

	/** Adds the functions of a function file; type is the kind of file (0: the standard functions). */
	public static void addFrom(InputStream is, int type) {
		try {
			// The stream is parsed whole and is not closed here. getElementsByTagName searches all
			// descendants, so the nesting depth of FUNCTIONS and FUNCTION elements does not
			// matter.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
			NodeList groups = root.getElementsByTagName("FUNCTIONS");
			for (int g = 0; g < groups.getLength(); ++g) {
				Element group = (Element)groups.item(g);
				// Any type attribute other than exactly FixParam, a missing one included, makes
				// the group AnyParam.
				boolean fixed = "FixParam".equals(group.getAttribute("type"));
				NodeList fs = group.getElementsByTagName("FUNCTION");
				for (int i = 0; i < fs.getLength(); ++i) {
					Element e = (Element)fs.item(i);
					FunInfo fi;
					if (fixed) {
						FixedParamFunInfo ff = new FixedParamFunInfo();
						// A missing or non-numeric paramcount throws NumberFormatException, which
						// is wrapped below as an RQException.
						ff.setParamCount(Integer.parseInt(e.getAttribute("paramcount")));
						NodeList infos = e.getElementsByTagName("INFO");
						for (int k = 0; k < infos.getLength(); ++k) {
							Element info = (Element)infos.item(k);
							// A missing or empty value attribute is stored as null, which marks
							// the function as unsupported for that database type.
							ff.setInfo(Integer.parseInt(info.getAttribute("dbtype")),
								info.hasAttribute("value") && info.getAttribute("value").length() > 0 ?
										info.getAttribute("value") : null);
						}
						fi = ff;
					} else {
						AnyParamFunInfo af = new AnyParamFunInfo();
						af.setInfo(e.getAttribute("classname"));
						fi = af;
					}
					// The name is set before add because add builds the key from it; a missing
					// name attribute gives the empty string.
					fi.setName(e.getAttribute("name"));
					add(fi);
				}
			}
		} catch (Exception e) {
			// Every failure, from XML parsing to number parsing, becomes an RQException with the
			// original as its cause. Functions added before the failure stay registered.
			throw new RQException(e.getMessage(), e);
		}
	}
}
