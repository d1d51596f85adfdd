/*
 * Wraps JDOM to read an XML file into a Document, find child elements by tag name and text, and
 * write a Document back to a file. Reading and writing take a charset, and the shorter overloads
 * default it to UTF-8. The finders search only direct children and use the parent element's
 * namespace, so children in another namespace are not found.
 */
package com.brirotec.ide.dfx.query.webutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class BaseXML {

	// 查找Docuemnt的下的root element下的tag=elementName的element
	public static Element findElementWithName(Document document, String elementName) {
		Element rootElement = document.getRootElement();
		return findElementWithName(rootElement, elementName);
	}

	// 是得到ele下面的tag=elementName的Element
	public static Element findElementWithName(Element ele, String elementName) {
		Namespace namespace = ele.getNamespace();
		// Returns only the first direct child with that tag, or null if there is none.
		return ele.getChild(elementName, namespace);
	}

	// 查找Document下文本是value的下tag=elementName的element
	public static Element findElementWithValue(Document doc, String elementName, String value) {
		return findElementWithValue(doc.getRootElement(), elementName, value);
	}

	public static Element findElementWithValue(Element ele, String elementName, String value) {
		Element foundElement = null;
		Namespace namespace = ele.getNamespace();
		List list = ele.getChildren(elementName, namespace);
		Iterator iteIterator = list.iterator();
		// Stops at the first child whose trimmed text equals value, and value must not be null.
		while (foundElement == null && iteIterator.hasNext()) {
			Element child = (Element) iteIterator.next();
			if (value.equals(child.getTextTrim())) {
				foundElement = child;
			}
		}
		return foundElement;
	}

	// 返回list中第一个含有文本是value的tag=elementName子元素的element
	public static Element findElementWithValue(List list, String elementName, String value) {
		Element foundElement = null;

		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Element ele = (Element) iterator.next();
			Element child = findElementWithValue(ele, elementName, value);
			if (child != null) {
				foundElement = ele;
				break;
			}
		}
		return foundElement;
	}
	
	
	public static Document getDocument(String xmlFile) throws JDOMException, IOException {
		//默认编码为UTF-8
		return getDocument(xmlFile, "UTF-8");
	}

	public static Document getDocument(File xmlFile) throws JDOMException, IOException {
		// Uses the file's absolute path and the default UTF-8 charset.
		return  getDocument(xmlFile.getAbsolutePath());
	}
	
	public static Document getDocument(String xmlFile, String encoding) throws JDOMException, IOException {
		//文件编码
		InputStreamReader isr = new InputStreamReader(new FileInputStream(xmlFile), encoding);
		SAXBuilder saxbuilder = new SAXBuilder();
		saxbuilder.setEntityResolver(new NoOpEntityResolver());
		Document document = saxbuilder.build(isr);
		isr.close();
		return document;
	}
	
	public static void out(String xmlFile,Document document ) throws IOException{
		//默认编码为UTF-8
		out(xmlFile,document,"UTF-8");
	}
	
	public static void out(String xmlFile, Document document,String encoding) throws IOException {

		//设置xml的输出格式
		XMLOutputter xmloutputter = new XMLOutputter(Format.getPrettyFormat().setEncoding(encoding));
		FileOutputStream fos;
		// An existing file at this path is overwritten.
		fos = new  FileOutputStream(xmlFile);
		xmloutputter.output(document,fos);
		fos.close();

	}
}
