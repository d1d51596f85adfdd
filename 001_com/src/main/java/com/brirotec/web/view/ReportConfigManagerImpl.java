/*
 * Parses the server config XML into a ReportConfigModel held by one shared instance.
 * setInputStream builds a fresh model and swaps it in only at the end, so a parse failure leaves
 * the previous model in place. getInitParameter and getReportConfigModel read whatever model was
 * last stored. Data source elements are mapped onto the public fields of JDBCDsConfigModel or
 * JNDIDsConfigModel by reflection on each child element's name.
 */
package com.brirotec.web.view;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads serverConfig.xml:
 * <pre>
 * &lt;config&gt;
 *   &lt;init-param&gt;&lt;name&gt;port&lt;/name&gt;&lt;value&gt;8088&lt;/value&gt;&lt;/init-param&gt; ...
 *   &lt;jdbc-ds-configs&gt;&lt;jdbc-ds-config&gt;&lt;name&gt;demo&lt;/name&gt;&lt;dbType&gt;HSQL&lt;/dbType&gt;
 *     &lt;url&gt;..&lt;/url&gt; ...&lt;/jdbc-ds-config&gt;&lt;/jdbc-ds-configs&gt;
 *   &lt;jndi-ds-configs&gt;&lt;jndi-prefix&gt;java:comp/env/&lt;/jndi-prefix&gt;
 *     &lt;jndi-ds-config&gt;...&lt;/jndi-ds-config&gt;&lt;/jndi-ds-configs&gt;
 * &lt;/config&gt;
 * </pre>
 * A data source's child elements fill the model fields of the same names.
 */
public class ReportConfigManagerImpl implements IReportConfigManager {
	private static final ReportConfigManagerImpl instance = new ReportConfigManagerImpl();
	private ReportConfigModel model = new ReportConfigModel();

	public static IReportConfigManager getInstance() {
		return instance;
	}

	public synchronized void setInputStream(InputStream is) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// With this Xerces feature set, any document containing a DOCTYPE declaration is rejected
		// with an exception.
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = f.newDocumentBuilder().parse(is).getDocumentElement();
		ReportConfigModel m = new ReportConfigModel();
		for (Element e : children(root)) {
			String tag = e.getNodeName();
			if (tag.equals("init-param")) {
				m.params.put(text(e, "name"), text(e, "value"));
			} else if (tag.equals("jdbc-ds-configs") || tag.equals("jndi-ds-configs")) {
				// jndi-prefix is read for both groups but applied only to JNDI sources.
				String prefix = text(e, "jndi-prefix");
				for (Element ds : children(e)) {
					if (!ds.getNodeName().endsWith("-ds-config")) {
						continue;
					}
					Object o = tag.startsWith("jdbc") ? new JDBCDsConfigModel() : new JNDIDsConfigModel();
					for (Element p : children(ds)) {
						try {
							// Each child element sets the public field of the same name to its
							// trimmed text, and names with no such field, such as name itself, are
							// skipped.
							o.getClass().getField(p.getNodeName()).set(o, p.getTextContent().trim());
						} catch (NoSuchFieldException ex) {
						}
					}
					if (o instanceof JDBCDsConfigModel) {
						m.jdbc.put(text(ds, "name"), (JDBCDsConfigModel) o);
					} else {
						// A prefix of java:comp/env becomes java:comp/env/, and without a
						// jndi-prefix element the empty default stays.
						if (prefix != null) {
							((JNDIDsConfigModel) o).jndiPrefix = prefix.endsWith("/") ? prefix : prefix + "/";
						}
						m.jndi.put(text(ds, "name"), (JNDIDsConfigModel) o);
					}
				}
			}
		}
		model = m;
	}

	public String getInitParameter(String name) {
		return model.params.get(name);
	}

	public ReportConfigModel getReportConfigModel() {
		return model;
	}

	private static java.util.List<Element> children(Element e) {
		java.util.List<Element> list = new java.util.ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	private static String text(Element e, String tag) {
		for (Element c : children(e)) {
			if (c.getNodeName().equals(tag)) {
				// Only the first child with the tag counts, and the result is null when there is
				// none.
				return c.getTextContent().trim();
			}
		}
		return null;
	}
}
