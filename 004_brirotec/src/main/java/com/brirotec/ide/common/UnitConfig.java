/*
 * Keeps a node's unit, partition, logger and timing settings in memory and writes them to an XML
 * file; it does no reading. The timeouts are stored in seconds, and the hour accessors convert
 * with 3600 per hour.
 */
package com.brirotec.ide.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A cluster node's unit.xml: units (UnitContext.UnitInfo), partitions ({name, path}), logger
 * properties file, check interval, and the temp-file and proxy timeouts (kept in seconds).
 */
public class UnitConfig {
	/**
	 * Raw lists: unitList items need public getters getHost, getPort, getNodeTask and
	 * getCallxTask, and partList items must be String arrays of at least two entries.
	 */
	private List unitList = new ArrayList(), partList = new ArrayList();
	private String loggerProperties;
	/**
	 * Both timeouts default to 12 hours, that is 43200 seconds.
	 */
	private int interval = 5, tempTimeOut = 12 * 3600, proxyTimeOut = 12 * 3600;

	public List getUnitList() { return unitList; }
	public void setUnitList(List l) { unitList = l; }
	public List getPartList() { return partList; }
	public void setPartList(List l) { partList = l; }
	public String getLoggerProperties() { return loggerProperties; }
	public void setLoggerProperties(String s) { loggerProperties = s; }
	public int getInterval() { return interval; }
	public void setInterval(int i) { interval = i; }
	public void setTempTimeOut(int seconds) { tempTimeOut = seconds; }
	public void setProxyTimeOut(int seconds) { proxyTimeOut = seconds; }
	/**
	 * Integer division truncates, so 5400 seconds reads as 1 hour.
	 */
	public int getTempTimeOutHour() { return tempTimeOut / 3600; }
	/**
	 * h is unboxed, so it must not be null.
	 */
	public void setTempTimeOutHour(Integer h) { tempTimeOut = h * 3600; }
	public int getProxyTimeOutHour() { return proxyTimeOut / 3600; }
	public void setProxyTimeOutHour(Integer h) { proxyTimeOut = h * 3600; }

	/** Writes the file in the form the node reads (root Server). */
	public void write(String file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Server");
		doc.appendChild(root);
		Element units = doc.createElement("UnitList");
		// Without logger properties the attribute is left out.
		if (loggerProperties != null) {
			units.setAttribute("loggerProperties", loggerProperties);
		}
		root.appendChild(units);
		for (Object ui : unitList) { // UnitContext.UnitInfo, read through its getters
			Element u = doc.createElement("Unit");
			// Each attribute name gets its first letter upper-cased and "get" in front, so
			// "nodeTask" calls getNodeTask(). A missing getter makes write throw, and a null
			// result is written as "null".
			for (String a : new String[] { "Host", "Port", "nodeTask", "callxTask" })
				u.setAttribute(a, String.valueOf(ui.getClass().getMethod("get" + Character.toUpperCase(a.charAt(0)) +
						a.substring(1)).invoke(ui)));
			units.appendChild(u);
		}
		// These elements come after UnitList and before Partitions, in this order.
		String[][] vals = { { "tempTimeout", "" + tempTimeOut }, { "interval", "" + interval },
				{ "proxyTimeout", "" + proxyTimeOut } };
		for (String[] v : vals) {
			Element e = doc.createElement(v[0]);
			e.setTextContent(v[1]);
			root.appendChild(e);
		}
		Element parts = doc.createElement("Partitions");
		root.appendChild(parts);
		for (Object o : partList) {
			// An item that is not a String array throws ClassCastException. A null name or path
			// leaves its attribute out.
			String[] np = (String[]) o;
			Element p = doc.createElement("Partition");
			if (np[0] != null) {
				p.setAttribute("name", np[0]);
			}
			if (np[1] != null) {
				p.setAttribute("path", np[1]);
			}
			parts.appendChild(p);
		}
		XMLFile.writeNodeToFile(doc, file);
	}
}
