/*
 * Reads and changes settings in an XML file whose root holds config elements, each pairing a name
 * with a value element. getNodeValue and setNodeValue parse the whole file on every call through
 * getDocument and find the value element by name with getNode. setNodeValue writes the changed
 * document back through XMLFile. getAttributeValue and setAttributeValue instead hand path-based
 * attribute access to XMLFile.
 */
package com.brirotec.ide.dfx.query.webutil;

import com.brirotec.ide.common.XMLFile;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ReportConfigUtil {
	
	// 获取指定元素的节点值
	public static String getNodeValue(String xmlFile, String elemantName) {
		Document doc = getDocument(xmlFile);
		Node n = getNode(doc, elemantName);
		// The result is the text of the value element's first child, or null when the value
		// element is empty; the cast expects that child to be text.
		Text t = (Text) n.getFirstChild();
		if (t == null)
			return null;
		else
			return t.getNodeValue();
	}

	// 设置指定元素的节点值
	public static boolean setNodeValue(String xmlFile, String elemantName,
			String nodeValue) {
		Document doc = getDocument(xmlFile);
		Node n = getNode(doc, elemantName);
		if (n == null)
			return false;
		// A null or empty nodeValue leaves the file untouched but still returns true. False comes
		// only when no config has the name, and a failed write is printed while true is still
		// returned.
		if (nodeValue != null && !"".equals(nodeValue)) {
			Text temp = (Text) n.getFirstChild();
			if (temp == null) {
				temp = doc.createTextNode(nodeValue);
				n.appendChild(temp);
			} else {
				temp.setNodeValue(nodeValue);
			}
			try {
				XMLFile.writeNodeToFile(n.getOwnerDocument(), xmlFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Returns null when no builder can be created or the file can't be read or parsed; both cases
	 * print their messages to standard output.
	 */
	public static Document getDocument(String xmlFile) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = null;
		Document doc = null;
		// external entities are not resolved
		try {
			// If the parser rejects these features the error is ignored, and parsing goes on with
			// its defaults.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) {
		}
		dbFactory.setExpandEntityReferences(false);
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			System.out.println("取得DocumentBuilder对象时出错");
			System.out.println(pce);
		}
		try {
			return doc = dBuilder.parse(new FileInputStream(xmlFile));
		} catch (Exception dom) {

			System.out.println("读取XML文件,并转成Document对象时出错,请检查应用下是否存在reportConfig.xml文件");
			dom.printStackTrace();
		}
		return doc;
	}

	/**
	 * 根据元素名,取得节点
	 * 
	 * @param elemantName
	 * @return
	 */
	private static Node getNode(Document doc, String elemantName) {

		// getElementsByTagName searches all descendants. The first config whose name text equals
		// elemantName wins, and its first value element is returned, or null if it has none.
		Element root = doc.getDocumentElement();
		NodeList configs = root.getElementsByTagName("config");// 根节点下所有的config元素

		for (int i = 0; i < configs.getLength(); i++) {// 迭代config元素
			Element temp = (Element) configs.item(i);
			NodeList names = temp.getElementsByTagName("name");// 找到config元素下的name元素

			for (int j = 0; j < names.getLength(); j++) {// 迭代name元素
				Element temp2 = (Element) names.item(j);
				Text t = (Text) temp2.getFirstChild();
				if (elemantName.equals(t.getNodeValue())) {
					NodeList values = temp.getElementsByTagName("value");
					return values.item(0);
				}
			}
		}
		return null;
	}

	public static String getAttributeValue(String xmlFileName,
			String attributePath) throws Throwable {
		XMLFile xmlFile = new XMLFile(xmlFileName);
		return xmlFile.getAttribute(attributePath);
	}

	/**
	 * The file is saved after every single attribute change.
	 */
	public static void setAttributeValue(String xmlFileName,
			String attributePath, String attributeValue) throws Throwable {
		XMLFile xmlFile = new XMLFile(xmlFileName);
		xmlFile.setAttribute(attributePath, attributeValue);
		xmlFile.save();
	}

	public static void main(String[] args) {

	}

}
