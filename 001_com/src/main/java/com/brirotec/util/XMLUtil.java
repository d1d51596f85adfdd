/*
 * Converts between a table and XML text. toXml nests the records under wrapper elements named by
 * the path, with one element per field, and parseXml walks the same path back down and rebuilds a
 * table from the element texts. String values are written in quotes because parseXml reads every
 * field through Variant.parse, so the quotes make them come back as strings rather than numbers or
 * dates.
 */
package com.brirotec.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Table;

/** Tables as XML: the elements of path (such as Config/License) are the records, their children the fields. */
public class XMLUtil {
	public static String toXml(Table t, String charset, String path) {
		// With "Config/License", Config wraps the whole output and each record becomes a License
		// element, while a path with no slash gives records with no wrapper at all.
		String[] levels = path.split("/");
		String[] names = t.dataStruct().getFieldNames();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>\n");
		for (int i = 0; i < levels.length - 1; i++) {
			sb.append('<').append(levels[i]).append(">\n");
		}
		String rec = levels[levels.length - 1];
		for (int r = 1; r <= t.length(); r++) {
			Record record = t.getRecord(r);
			sb.append('<').append(rec).append(">\n");
			for (int f = 0; f < names.length; f++) {
				Object v = record.getNormalFieldValue(f);
				// Only &, < and > are escaped in the text, and field names are used as tag names
				// as they are.
				sb.append("  <").append(names[f]).append('>').append(escape(v instanceof String ? "\"" + v + "\"" :
						Variant.toString(v)))
						.append("</").append(names[f]).append(">\n");
			}
			sb.append("</").append(rec).append(">\n");
		}
		for (int i = levels.length - 2; i >= 0; i--) {
			sb.append("</").append(levels[i]).append(">\n");
		}
		return sb.toString();
	}

	/** The record at path (a table when there are several, null when none); field texts are parsed as constants. */
	public static Object parseXml(String xml, String path) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		List<Node> nodes = new ArrayList<Node>();
		nodes.add(doc);
		// The walk starts at the document node, so the first level is matched against the root
		// element.
		for (String level : path.split("/")) {
			List<Node> next = new ArrayList<Node>();
			for (Node n : nodes) {
				for (Node c : children(n)) {
					if (c.getNodeName().equals(level)) {
						next.add(c);
					}
				}
			}
			nodes = next;
		}
		if (nodes.isEmpty()) {
			return null;
		}
		// Field names come from the first matched element only, so children of later elements with
		// other names are dropped and missing fields stay null.
		List<Node> fields = children(nodes.get(0));
		String[] names = new String[fields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields.get(i).getNodeName();
		}
		Table t = new Table(new DataStruct(names));
		for (Node n : nodes) {
			Object[] vals = new Object[names.length];
			for (Node c : children(n)) {
				int i = java.util.Arrays.asList(names).indexOf(c.getNodeName());
				if (i >= 0) {
					vals[i] = Variant.parse(c.getTextContent().trim());
				}
			}
			t.newLast(vals);
		}
		// A single match comes back as one record rather than a one-row table.
		return t.length() == 1 ? t.getRecord(1) : t;
	}

	/** The first child element of the name. */
	public static org.jdom.Element getChild(org.jdom.Element e, String name) {
		return e.getChild(name);
	}

	private static List<Node> children(Node n) {
		List<Node> l = new ArrayList<Node>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				l.add(c);
			}
		}
		return l;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
