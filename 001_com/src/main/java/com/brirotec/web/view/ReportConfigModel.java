/*
 * Only the JDBC and JNDI maps have accessors here. The list methods copy their keys into a fresh
 * array in map order, so changing that array leaves the map alone, and the get methods return null
 * for an unknown name.
 */
package com.brirotec.web.view;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server config's parameters and data sources by name, in file order.
 */
public class ReportConfigModel {
	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, JDBCDsConfigModel> jdbc = new LinkedHashMap<String, JDBCDsConfigModel>();
	final Map<String, JNDIDsConfigModel> jndi = new LinkedHashMap<String, JNDIDsConfigModel>();

	public String[] listDsModelKeys() {
		return jdbc.keySet().toArray(new String[0]);
	}

	public JDBCDsConfigModel getDsValue(String key) {
		return jdbc.get(key);
	}

	public String[] listJndiDsModelKeys() {
		return jndi.keySet().toArray(new String[0]);
	}

	public JNDIDsConfigModel getJndiDsValue(String key) {
		return jndi.get(key);
	}
}
