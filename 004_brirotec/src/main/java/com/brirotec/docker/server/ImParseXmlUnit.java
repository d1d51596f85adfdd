/*
 * Keeps a per-directory index file, fileInfo.xml, that records each .dfx file's name and a
 * modification stamp in FileInfo/infos/info elements. loadFileInfo builds the index once from a
 * directory listing and never rewrites one that exists. An instance made with the index path then
 * calls readXmlDfx to compare a file's current stamp with the stored one. When the stamps differ
 * or the name is absent, readXmlDfx replaces the entry and saves the whole document back through
 * saveXml.
 */
package com.brirotec.docker.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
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

public class ImParseXmlUnit{
	private Logger m_loger;
	private String m_fileName;
	public ImParseXmlUnit(String fileName) {
		m_fileName = fileName;
		m_loger=Logger.getLogger("docker"); 
	}
	
	/**
	 * Writes the whole DOM to the file with indentation and UTF-8 encoding, replacing whatever the
	 * file held before.
	 */
	private void saveXml(Document doc, String fileName) throws Exception {
		TransformerFactory formerFactory = TransformerFactory.newInstance();
		Transformer transformer = formerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "YES");
		transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		File file = new File(fileName);
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}
	/**
	 * Returns at once when userPath already holds fileInfo.xml, so stamps are seeded only the
	 * first time. A missing or non-directory userPath still produces an index with an empty infos
	 * element. Any parse or write failure is printed and swallowed.
	 */
	public void loadFileInfo(String userPath){
		ImParseXmlUnit xml = null;
		String sxml = userPath + File.separator + "fileInfo.xml";
		File file = new File(sxml);
		if(file.exists()){
			return ;
		}
		xml = new ImParseXmlUnit(sxml);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			doc.setXmlStandalone(true);
			Element element = doc.createElement("FileInfo");
			Element elementChild = doc.createElement("infos");
			element.appendChild(elementChild);
			File dir = new File(userPath);
			if(dir != null && dir.exists() && dir.isDirectory()){
				// Only regular files whose names end in ".dfx" (case-sensitive) get an entry;
				// subdirectories and other files are skipped.
				for (File f : dir.listFiles()) {
					if(f.isFile() && f.getName().endsWith(".dfx")){
						long ll=f.lastModified();
						Element sub = doc.createElement("info");
						sub.setAttribute("name", f.getName());
						// last-modified time plus one second
						sub.setAttribute("modify", Long.toString(ll+1000));
						elementChild.appendChild(sub);
					}
				}
			}
			doc.appendChild(element);
			xml.saveXml(doc, sxml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Flattens the element children of every node in nl into pairs of tag name and modify
	 * attribute. Text nodes such as indentation whitespace are skipped, and a child without a
	 * modify attribute yields an empty string, as DOM getAttribute does.
	 */
	public List<String[]> getElemDfx(NodeList nl)
	{
		List<String[]> list = new ArrayList<String[]>();
		for(int i=0; i<nl.getLength(); ++i){
            Node n = nl.item(i);
            NodeList childList = n.getChildNodes();
            for(int x=0;x<childList.getLength();x++){
            	Node childNode = childList.item(x);
            	if (childNode instanceof Element){
            		String childNodeName=childNode.getNodeName();
            		String childNodeValue=((Element)childNode).getAttribute("modify");
            		list.add(new String[]{ childNodeName, childNodeValue});
            	}
            }
		}
		return list;
	}
	
	/**
	 * Removes only the first element whose name attribute matches nodeName, ignoring case, and
	 * returns whether one was removed. An empty list or a null name logs a warning and returns
	 * false.
	 */
	public boolean delElemDfx(NodeList nl, String nodeName){
		boolean bRet = false;
		if(nl.getLength() < 1 ||(nodeName == null)){
			m_loger.warning("no db will deleted");
			return bRet;
		}
		String nodeVal = "";
		for(int i = 0; i < nl.getLength();i++){
			Node n = nl.item(i);
			if (n instanceof Element){
				nodeVal = ((Element)n).getAttribute("name");
				if(nodeVal.equalsIgnoreCase(nodeName)){
					// Stopping right after the removal matters because a list from
					// getElementsByTagName is live and shrinks as nodes leave the document.
					n.getParentNode().removeChild(n);
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}

	  /**
	   * Returns false without touching the file when an entry named nodeName (ignoring case)
	   * already has a modify value equal to val. Otherwise it drops the old entry, appends a fresh
	   * one under the first infos element, saves, and returns true. For example, a stored "6000"
	   * against a val of "9000" rewrites the entry to "9000". The document needs an infos element,
	   * as loadFileInfo writes.
	   */
	  public boolean readXmlDfx(String nodeName, String val) throws Exception {
	    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    Document doc = db.parse(new File(m_fileName));
	    NodeList nlist = doc.getElementsByTagName("info");
	    for(int n=0; n < nlist.getLength(); ++n){
	    	Element node = (Element)nlist.item(n);
	    	String name = node.getAttribute("name");
	    	if (name.equalsIgnoreCase(nodeName)){
	    		String v = node.getAttribute("modify");
	    		if(val.equalsIgnoreCase(v)){// file exists and is not modified , return 
	    			return false;
	    		}
	    		break;
	    	}
	    }
	    nlist = doc.getElementsByTagName("info");
	    getElemDfx(nlist);
	    
	    Element nodeNew = doc.createElement("info");
	    nodeNew.setAttribute("name", nodeName);
	    nodeNew.setAttribute("modify", val);
	    delElemDfx(nlist,nodeName);
	    Element parent = (Element)doc.getElementsByTagName("infos").item(0);
	    parent.appendChild(nodeNew);
	    saveXml(doc, m_fileName);
	    return true;
	  }

	public static void main(String[] args) {
	    try {
	      String sxml = "brirotecConfig.xml";
	      ImParseXmlUnit xml = null;
		  sxml = "fileInfo.xml";
	      xml = new ImParseXmlUnit(sxml);
	
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	}

}
