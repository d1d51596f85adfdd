/*
 * Lazily opens one shared user config and one shared system config, both resolved against the
 * start home. Attributes are read and written under BRIROTEC/<node>/<name> paths in the XML. A
 * failed open is logged and yields null, so callers of getConfigFile must handle null, and a later
 * call tries again.
 */
package com.brirotec.ide.common;

/**
 * The desktop tools' own settings, config/userconfig.xml under the start home: attributes of the
 * current node BRIROTEC/&lt;node&gt;. The system config (config/systemconfig.xml) holds fixed
 * settings such as the splash and logo.
 */
public class ConfigFile {
	public static final String NODE_OPTIONS = "OPTIONS";
	public static final String USER_CONFIG = "config/userconfig.xml", SYSTEM_CONFIG = "config/systemconfig.xml";
	private static ConfigFile configFile, systemFile;
	private XMLFile xml;
	private String node = NODE_OPTIONS;

	public ConfigFile(String fileName) throws Exception {
		xml = new XMLFile(fileName);
	}

	/** Full path of the user config. */
	public static String FILE_PATH() {
		return GM.getAbsolutePath(USER_CONFIG);
	}

	public static ConfigFile getConfigFile() {
		if (configFile == null) {
			configFile = open(USER_CONFIG);
		}
		return configFile;
	}

	public static ConfigFile getSystemConfigFile() {
		if (systemFile == null) {
			systemFile = open(SYSTEM_CONFIG);
		}
		return systemFile;
	}

	/** Drops the loaded files, so the next getConfigFile reads them again. */
	public static void reset() {
		configFile = systemFile = null;
	}

	private static ConfigFile open(String name) {
		try {
			return new ConfigFile(GM.getAbsolutePath(name));
		} catch (Exception e) {
			GM.writeLog(e);
			return null;
		}
	}

	public XMLFile xmlFile() {
		return xml;
	}

	public void setConfigNode(String node) {
		this.node = node;
	}

	public String getConfigNode() {
		return node;
	}

	public String getAttrValue(String name) {
		// Reads from the current node, which is OPTIONS unless setConfigNode changed it.
		return xml.getAttribute("BRIROTEC/" + node + "/" + name);
	}

	public void setAttrValue(String name, String value) {
		xml.setAttribute("BRIROTEC/" + node + "/" + name, value);
	}

	public void setAttrValue(String name, Object value) {
		// null is stored as an empty string; any other value is stored as its toString, so 5
		// becomes "5".
		setAttrValue(name, value == null ? "" : value.toString());
	}

	/** Attribute name of node, leaving the current node as it is. */
	public String getAttrValue(String node, String name) {
		return xml.getAttribute("BRIROTEC/" + node + "/" + name);
	}

	public void setAttrValue(String node, String name, String value) {
		xml.setAttribute("BRIROTEC/" + node + "/" + name, value);
	}

	public void save() throws Exception {
		// Nothing in this class saves on its own; callers call save after setting attributes.
		xml.save();
	}
}
