/*
 * The constructor loads the file or starts a fresh document. Path methods then read and change the
 * document in memory, and save writes the whole document back. Paths start with the root element's
 * name, and setting an attribute creates the elements along its path.
 */
package com.brirotec.ide.common;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML file addressed by paths "A/B/name": elements A, B and attribute name of B. A missing
 * file starts as an empty document with root BRIROTEC.
 */
public class XMLFile {
	private String fileName;
	/**
	 * Package-visible, so classes in this package can use the document directly.
	 */
	Document doc;

	public XMLFile(String fileName) throws Exception {
		this.fileName = fileName;
		File f = new File(fileName);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A directory or missing path starts a new document. A file that does not parse throws out
		// of the constructor.
		if (f.isFile()) {
			doc = dbf.newDocumentBuilder().parse(f);
		} else {
			doc = dbf.newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement("BRIROTEC"));
		}
	}

	/** The element at path (from the root element's name), created when create, else null. */
	Element getElement(String path, boolean create) {
		// For example, "BRIROTEC/A/B" requires the root to be BRIROTEC and then walks to child A
		// and its child B.
		String[] ps = path.split("/");
		Element e = doc.getDocumentElement();
		if (!e.getNodeName().equals(ps[0])) {
			// A wrong root name gives null even when create is true.
			return null;
		}
		for (int i = 1; i < ps.length; i++) {
			Element c = null;
			// Only the first child with the name is followed, so later elements of the same name
			// are never reached.
			for (Node n = e.getFirstChild(); n != null && c == null; n = n.getNextSibling())
				if (n instanceof Element && n.getNodeName().equals(ps[i])) {
					c = (Element) n;
				}
			if (c == null) {
				if (!create) {
					return null;
				}
				c = doc.createElement(ps[i]);
				e.appendChild(c);
			}
			e = c;
		}
		return e;
	}

	public boolean isPathExists(String path) {
		return getElement(path, false) != null;
	}

	/** Adds element name under the element at parentPath. */
	public void newElement(String parentPath, String name) {
		// Always appends, even when an element of that name exists, and paths keep resolving to
		// the first one.
		getElement(parentPath, true).appendChild(doc.createElement(name));
	}

	/** The attribute at path "A/B/name", null if absent. */
	public String getAttribute(String path) {
		// The path needs at least one '/'. For example, "BRIROTEC/A/x" names attribute x of
		// element BRIROTEC/A.
		int i = path.lastIndexOf('/');
		Element e = getElement(path.substring(0, i), false);
		// hasAttribute is checked because DOM getAttribute gives "" for an absent attribute. This
		// keeps absent (null) apart from empty.
		return e == null || !e.hasAttribute(path.substring(i + 1)) ? null : e.getAttribute(path.substring(i + 1));
	}

	public void setAttribute(String path, String value) {
		int i = path.lastIndexOf('/');
		// A null value is stored as "", so reading it back afterwards gives "" rather than null.
		getElement(path.substring(0, i), true).setAttribute(path.substring(i + 1), value == null ? "" : value);
	}

	public void save() throws Exception {
		writeNodeToFile(doc, fileName);
	}

	public static void writeNodeToFile(Document doc, String fileName) throws Exception {
		File f = new File(fileName);
		if (f.getParentFile() != null) {
			// Parent directories are created first, so saving to a new folder works; the result of
			// mkdirs is not checked.
			f.getParentFile().mkdirs();
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// The output is indented and UTF-8 encoded.
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(f));
	}
}
