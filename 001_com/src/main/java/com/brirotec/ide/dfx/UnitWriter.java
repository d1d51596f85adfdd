/*
 * Builds a DOM with one Unit element per client, in list order, and writes it indented to the
 * file, making missing parent folders first; an empty list gives an empty UnitList.
 */
package com.brirotec.ide.dfx;

import com.brirotec.parallel.UnitClient;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes the unit list file: {@code <Config><UnitList><Unit Host Port/>...</UnitList></Config>}. */
public class UnitWriter {
	public void writeUnitList(List<UnitClient> units, String file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Config");
		Element list = doc.createElement("UnitList");
		// appendChild returns the node it added, so this chain makes Config the root and UnitList
		// its child.
		doc.appendChild(root).appendChild(list);
		for (UnitClient uc : units) {
			Element u = doc.createElement("Unit");
			u.setAttribute("Host", uc.getHost());
			u.setAttribute("Port", String.valueOf(uc.getPort()));
			list.appendChild(u);
		}
		// file must name a folder too: for a bare name getParentFile is null and this throws.
		new File(file).getParentFile().mkdirs();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(new File(file)));
	}
}
