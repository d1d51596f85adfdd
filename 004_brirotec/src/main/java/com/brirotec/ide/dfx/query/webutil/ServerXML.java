/*
 * Static helpers over a parsed JDOM document. The getters return null when the element or the
 * attribute is absent, and the setters add or replace the attribute.
 */
package com.brirotec.ide.dfx.query.webutil;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Reads and writes the settings of a web app's Tomcat-style file web/webapps/&lt;app&gt;.xml: the root's
 * attributes (port = shutdown port), the first Connector's and the first Context's, wherever they are nested.
 */
public class ServerXML extends BaseXML {
	public static String getRootEleAtrributeValue(Document doc, String attr) {
		return doc.getRootElement().getAttributeValue(attr);
	}

	public static void setRootEleAtrributeValue(Document doc, String attr, String value) {
		doc.getRootElement().setAttribute(attr, value);
	}

	public static String getConnectorAtrributeValue(Document doc, String attr) {
		Element e = find(doc, "Connector");
		return e == null ? null : e.getAttributeValue(attr);
	}

	public static void setConnectorAtrributeValue(Document doc, String attr, String value) {
		// The Connector must exist: otherwise find returns null and setAttribute throws
		// NullPointerException, and the same holds for Context.
		find(doc, "Connector").setAttribute(attr, value);
	}

	public static String getContextAtrributeValue(Document doc, String attr) {
		Element e = find(doc, "Context");
		return e == null ? null : e.getAttributeValue(attr);
	}

	public static void setContextAtrributeValue(Document doc, String attr, String value) {
		find(doc, "Context").setAttribute(attr, value);
	}

	private static Element find(Document doc, String name) {
		// getDescendants walks the whole tree in document order, so the first match can sit at any
		// depth, for example a Connector inside a Service.
		Iterator it = doc.getRootElement().getDescendants(new ElementFilter(name));
		return it.hasNext() ? (Element) it.next() : null;
	}
}
