/*
 * readXml parses the whole file with the default DOM builder on every call and returns the trimmed
 * texts of the direct element children of the first matching element.
 */
package com.brirotec.docker.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads docker_server.xml: the texts of the child elements of a named element, in order. */
public class ImParseXml {
	private String m_fileName;

	public ImParseXml(String fileName) {
		m_fileName = fileName;
	}

	public List<String> readXml(String nodeName) throws Exception {
		List<String> list = new ArrayList<String>();
		File f = new File(m_fileName);
		// A missing file gives an empty list, not an error.
		if (!f.exists()) {
			return list;
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		NodeList nl = doc.getElementsByTagName(nodeName);
		if (nl.getLength() == 0) {
			return list;
		}
		// Only the first element with that tag counts; later ones with the same name are ignored.
		NodeList sons = nl.item(0).getChildNodes();
		for (int i = 0; i < sons.getLength(); i++) {
			if (sons.item(i).getNodeType() == Node.ELEMENT_NODE)
				list.add(sons.item(i).getTextContent().trim());
		}
		return list;
	}
}
