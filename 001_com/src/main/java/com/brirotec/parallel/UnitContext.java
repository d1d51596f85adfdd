/*
 * Loads config.xml and unit.xml from the start home's config directory and decides which
 * configured node this process runs as. The constructor reads config.xml and refuses to go on
 * unless GMDfx.isServerEnabled() is true. It then parses unit.xml, records its Unit entries as
 * UnitInfo objects, and walks them again to take the first entry whose host is a local address and
 * whose port can be bound. That host, port and the entry's task limits go into Env, and root-level
 * timeout and interval values are read last. The static helpers reread unit.xml to list nodes or
 * check the logger file without binding any port.
 */
package com.brirotec.parallel;

import com.brirotec.app.common.AppUtil;
import com.brirotec.app.common.ConfigBean;
import com.brirotec.app.common.ConfigUtil;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.LocalFile;
import com.brirotec.ide.dfx.GMDfx;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Context of a unit
 *
 */
public class UnitContext {
  private String host = null;

  /**
   * Stays -1 only until the constructor picks a node; the constructor throws if none is found, so
   * a built instance always has a host and port.
   */
  private int port = -1;

  // second
  private int tempTimeOut = 0;

  /**
   * Default used unless unit.xml gives a positive interval.
   */
  private int interval = 5;

  private int proxyTimeOut = 0;

  /**
   * Filled on the first isNodeAvailable call and reused for every later Unit entry.
   */
  private String[] allLocalHosts = null;

  private ConfigBean configBean = null;
  
  /**
   * Filling stops at the first entry whose parsing throws, keeping the entries already added.
   */
  private List unitList;

  public ConfigBean getConfigBean() {
    return configBean;
  }

  /**
   * Needs both a host that matches one of this machine's addresses (case-insensitive) and a port
   * that can be bound there right now.
   */
  private boolean isNodeAvailable(String host, int port) throws Exception {
    if (allLocalHosts == null) allLocalHosts = AppUtil.getAllLocalHosts();

    int i = 0;
    for (; i < allLocalHosts.length; i++) {
      if (allLocalHosts[i].equalsIgnoreCase(host)) {
        break;
      }
    }

    if (i >= allLocalHosts.length) {
      return false;
    }

    // Expects dotted IPv4 text; a host with fewer than four parts throws here, outside the try. "&
    // 0xff" keeps the low byte, e.g. "200" becomes (byte)-56, which getByAddress reads back as
    // 200.
    String[] ipStr = host.split("\\.");
    byte[] ipBuf = new byte[4];
    for (int n = 0; n < 4; n++) {
      ipBuf[n] = (byte) (Integer.parseInt(ipStr[n]) & 0xff);
    }

    try {
      InetAddress add = InetAddress.getByAddress(ipBuf);
      // Binding and closing at once only shows the port was free at this moment; any bind failure
      // lands in the catch and yields false.
      ServerSocket ss = new ServerSocket(port, 10, add);
      ss.close();
      return true;
    } catch (Exception e) {
    }

    return false;
  }

  /**
   * Looks under "config/" of the start home first, then through LocalFile, and throws when neither
   * has the file. The caller closes the stream.
   */
  private static InputStream getUnitInputStream(String relativePath) throws Exception {
    relativePath = "config/" + relativePath;
    if (new File(UnitServer.getAbsolutePath(relativePath)).isFile()) {
      return new FileInputStream(UnitServer.getAbsolutePath(relativePath));
    }
    InputStream inputStream = null;
    try {
      // A failure here leaves inputStream null so the next check decides.
      LocalFile lf = new LocalFile(relativePath, "s");
      inputStream = lf.getInputStream();
    } catch (Exception x) {
    }
      // Rechecking the start-home path lets the error message name the absolute path that was
      // expected.
      if (inputStream == null) {
        String serverPath = UnitServer.getAbsolutePath(relativePath);
        File serverFile = new File(serverPath);
        if (serverFile.exists()) {
          inputStream = new FileInputStream(serverPath);
        } else {
          throw new Exception("Config file: " + serverPath
              + " is not specified.");
        }
      }
    return inputStream;
  }

  /**
   * Order matters: config.xml loads before the server check, and unit.xml stays open until the end
   * of the constructor.
   */
  public UnitContext() throws Exception {
    InputStream inputStream = getUnitInputStream("config.xml");
    configBean = ConfigUtil.load(inputStream);
    inputStream.close();

    if(!GMDfx.isServerEnabled()){
    	throw new Exception("Current registration code does not support Server Version.");
    }
    
    inputStream = getUnitInputStream("unit.xml");

    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
        .newInstance();
    // Do not resolve external entities or DTDs
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    docBuilderFactory.setExpandEntityReferences(false);
    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    Document xmlDocument = docBuilder.parse(inputStream);
    NodeList nl = xmlDocument.getChildNodes();
    Node root = null;
    // Only a top-level node named Server (any case) counts; if several match, the last wins.
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeName().equalsIgnoreCase("Server")) {
        root = n;
      }
    }
    if (root == null) {
      throw new Exception(
          "The root node name is not 'Server', incorrect structure in unit.xml");
    }

    // UnitList is used without a null check, so unit.xml must contain it.
    Node units = XmlUtil.findSonNode(root, "UnitList");
    String buf = XmlUtil.getAttribute(units, "loggerProperties");
    if (StringUtils.isValidString(buf)) {
      Properties p = new Properties();
      // The logger properties path is resolved like the other files, under config/.
      InputStream loggerIs = getUnitInputStream(buf);
      p.load(loggerIs);
      loggerIs.close();
      Logger.setPropertyConfig(p);
    }

    NodeList nodeList = units.getChildNodes();
    
    try {
        // First pass: collects every Unit entry for getUnitList, whether or not it can be started.
        unitList = new ArrayList();
        int size = nodeList.getLength();
        for (int i = 0; i < size; i++) {
          Node xmlNode = nodeList.item(i);
          if (xmlNode.getNodeName().equalsIgnoreCase("Unit")) {
	          UnitInfo ui = new UnitInfo();
	          buf = XmlUtil.getAttribute(xmlNode, "Host");
	          ui.setHost(buf);
	          String sport = XmlUtil.getAttribute(xmlNode, "Port");
	          // Port and task limits are read only when Host is set; an entry without Host is
	          // still added, with port 0.
	          if (StringUtils.isValidString(buf)) {
	            int p = Integer.parseInt(sport);
	            ui.setPort(p);
	            buf = XmlUtil.getAttribute(xmlNode, "nodeTask");
	            if (StringUtils.isValidString(buf)) {
	              int nodeTask = Integer.parseInt(buf);
	              ui.setNodeTask(nodeTask);
	            }
	
	            String threadTask = XmlUtil.getAttribute(xmlNode, "callxTask");
	            if (StringUtils.isValidString(threadTask)) {
	              int callxTask = Integer.parseInt(threadTask);
	              ui.setCallxTask(callxTask);
	            }
	          }
	          unitList.add(ui);
          }
        }
    } catch(Exception ex) {
    	
    }
    
    // Second pass: the first entry that passes isNodeAvailable becomes this node and the loop
    // stops, so later entries are never probed.
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node xmlNode = nodeList.item(i);
      if (xmlNode.getNodeName().equalsIgnoreCase("Unit")) {
        buf = XmlUtil.getAttribute(xmlNode, "Host");
        String sport = XmlUtil.getAttribute(xmlNode, "Port");

        if (StringUtils.isValidString(buf)) {
          int p = Integer.parseInt(sport);
          if (isNodeAvailable(buf, p)) {
            host = buf;
            port = p;
            buf = XmlUtil.getAttribute(xmlNode, "nodeTask");
            if (StringUtils.isValidString(buf)) {
              int maxTaskNum = Integer.parseInt(buf);
              // Env's parallel limits come only from the chosen entry; other entries' limits are
              // not applied.
              Env.setNodeParallelNum(maxTaskNum);
            }

            String threadTask = XmlUtil.getAttribute(xmlNode, "callxTask");
            if (StringUtils.isValidString(threadTask)) {
              int threadTaskNum = Integer.parseInt(threadTask);
              Env.setCallxParallelNum(threadTaskNum);
            }
            break;
          }
        }
      }
    }

    // Reached when no entry matched a local address with a free port.
    if (host == null) {
      throw new Exception("No available host and port can be started.");
    }

    Env.setLocalHost(host);
    Env.setLocalPort(port);

    Node subNode = XmlUtil.findSonNode(root, "tempTimeout");
    buf = XmlUtil.getNodeValue(subNode);
    if (StringUtils.isValidString(buf)) {
      // Seconds; the debug line shows whole hours, e.g. 7200 logs "2 hour(s)" and 5400 logs "1".
      tempTimeOut = Integer.parseInt(buf);
      if (tempTimeOut > 0) {
        Logger.debug("Using TempTimeOut=" + (tempTimeOut / 3600) + " hour(s).");
      }
    }

    subNode = XmlUtil.findSonNode(root, "interval");
    buf = XmlUtil.getNodeValue(subNode);
    if (StringUtils.isValidString(buf)) {
      int t = Integer.parseInt(buf);
      // Zero or a negative value keeps the default of 5.
      if (t > 0) interval = t;
    }

    subNode = XmlUtil.findSonNode(root, "proxyTimeout");
    buf = XmlUtil.getNodeValue(subNode);
    if (StringUtils.isValidString(buf)) {
      proxyTimeOut = Integer.parseInt(buf);
      if (proxyTimeOut > 0) {
        Logger.debug("Using ProxyTimeOut=" + (proxyTimeOut / 3600) + " hour(s).");
      }
    }

    Logger.debug("Env.getCallxParallelNum()=" + Env.getCallxParallelNum());
    inputStream.close();
  }

  /** The Unit entries of config/unit.xml (host and port), read without starting a node. */
  public static ArrayList<UnitInfo> listNodes() throws Exception {
    ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
    NodeList nl = readUnitXml().getElementsByTagName("Unit");
    for (int i = 0; i < nl.getLength(); i++) {
      UnitInfo ui = new UnitInfo();
      ui.setHost(XmlUtil.getAttribute(nl.item(i), "Host"));
      ui.setPort(Integer.parseInt(XmlUtil.getAttribute(nl.item(i), "Port")));
      list.add(ui);
    }
    return list;
  }

  /** True when unit.xml names a logger properties file that can be found. */
  public static boolean existLoggerProperties() {
    // Any failure, from reading unit.xml to opening the named file, returns false.
    try {
      NodeList nl = readUnitXml().getElementsByTagName("UnitList");
      // Only the first UnitList element is consulted.
      String buf = XmlUtil.getAttribute(nl.item(0), "loggerProperties");
      if (!StringUtils.isValidString(buf)) return false;
      // The stream is opened only to prove the file can be found, then closed at once.
      getUnitInputStream(buf).close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static Document readUnitXml() throws Exception {
    // try-with-resources closes the stream after parsing, including when parse throws.
    try (InputStream is = getUnitInputStream("unit.xml")) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
    }
  }

  public int getTimeOut() {
    return tempTimeOut;
  }

  public int getTimeOutHour() {
    // Integer division drops the remainder, e.g. 5400 seconds gives 1.
    return tempTimeOut / 3600;
  }

  public int getInterval() {
    return interval;
  }

  public int getProxyTimeOut() {
    return proxyTimeOut;
  }

  public int getProxyTimeOutHour() {
    // Same rounding down as getTimeOutHour.
    return proxyTimeOut / 3600;
  }

  public String getLocalHost() {
    return host;
  }

  public int getLocalPort() {
    return port;
  }
  
  public List getUnitList() {
	  // Null only if the constructor failed before the first pass; a constructor that returns
	  // normally always sets it.
	  return unitList;
  }

  public String toString() {
    return host + ":" + port;
  }
  
  /**
   * One Unit entry from unit.xml; nodeTask and callxTask stay 0 when their attributes are absent.
   */
  public static class UnitInfo {
	  private String host;
	  private int port;
	  private int nodeTask;
	  private int callxTask;
	  
	  public String getHost() {
		return host;
	}
	

	public void setHost(String host) {
		this.host = host;
	}
	

	public int getPort() {
		return port;
	}
	

	public void setPort(int port) {
		this.port = port;
	}
	

	public int getNodeTask() {
		return nodeTask;
	}
	

	public void setNodeTask(int nodeTask) {
		this.nodeTask = nodeTask;
	}
	

	public int getCallxTask() {
		return callxTask;
	}
	

	public void setCallxTask(int callxTask) {
		this.callxTask = callxTask;
	}
  }
}
