/*
 * Settings are kept as strings in a LinkedHashMap keyed by XML element name, plus a list of
 * auto-connect data source names. The named getters and setters are thin views over get and set.
 * Loaders and writers work on these same map and list objects rather than on copies.
 */
package com.brirotec.app.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Settings of the engine config file: named text values and the auto-connect data sources. */
public class ConfigBean {
	/** Text settings by element name, in file order. */
	protected LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
	/**
	 * Holds names in the order they were added; the config loader appends to this list directly.
	 */
	protected List<String> autoConnectList = new ArrayList<String>();

	/**
	 * Returns the live map, so changes made through it are seen by get and by the config writer.
	 */
	public java.util.Map<String, String> getProps() {
		return props;
	}

	public String get(String name) {
		return props.get(name);
	}

	/** Sets a text setting; null removes it. */
	public void set(String name, String value) {
		if (value == null) {
			props.remove(name);
		} else {
			props.put(name, value);
		}
	}

	/**
	 * Reads the same "license" key that BrirotecConfig.getRalbetixLicense reads.
	 */
	public String getLicenseFile() {
		return get("license");
	}

	public String getRegCode() {
		return get("regCode");
	}

	public String getLogLevel() {
		return get("logLevel");
	}

	public void setLogLevel(String level) {
		set("logLevel", level);
	}

	public String getCallxParallel() {
		return get("callxParallel");
	}

	public String getNodeParallel() {
		return get("nodeParallel");
	}

	public String getBufSize() {
		return get("bufSize");
	}

	public void setBufSize(String size) {
		set("bufSize", size);
	}

	/** Names of the data sources to connect when a context is made. */
	public List<String> getAutoConnectList() {
		return autoConnectList;
	}

	public void setAutoConnectList(List<String> list) {
		// A null list becomes an empty one, so the getter needs no null check after this setter.
		autoConnectList = list == null ? new ArrayList<String>() : list;
	}
}
