/*
 * Extends ConfigBean with a getter and setter pair for each text setting, each storing a string
 * under the matching element name. It adds three lists: script paths, library names and data
 * source configs. Values stay raw strings here; ConfigUtil.apply resolves the paths and parses the
 * numbers when the config is put into force.
 */
package com.brirotec.app.config;

import java.util.ArrayList;
import java.util.List;

import com.brirotec.app.common.ConfigBean;
import com.brirotec.common.DBConfig;

/** The program config (config/brirotecConfig.xml): paths, formats, licence file, log level and data sources. */
public class BrirotecConfig extends ConfigBean {
	/**
	 * The setters swap in an empty list for null, so these fields are never null.
	 */
	private List<String> dfxPathList = new ArrayList<String>(), importLibs = new ArrayList<String>();
	/**
	 * In apply, each entry becomes a session factory under its name. Whether it auto-connects is
	 * kept in the inherited auto-connect list, not here.
	 */
	private List<DBConfig> dbList = new ArrayList<DBConfig>();

	/**
	 * Shares the "license" key with ConfigBean.getLicenseFile. apply resolves this path against
	 * start.home and reads the licence for the given product.
	 */
	public String getRalbetixLicense() { return get("license"); }
	public void setRalbetixLicense(String s) { set("license", s); }
	public String getReportLicense() { return get("reportLicense"); }
	public void setReportLicense(String s) { set("reportLicense", s); }
	/**
	 * Kept as text here; apply parses it with Integer.parseInt, so a value that is not a number
	 * makes apply throw.
	 */
	public String getParallelNum() { return get("parallelNum"); }
	public void setParallelNum(String s) { set("parallelNum", s); }
	/**
	 * Relative main and dfx paths are resolved against the start.home system property, while the
	 * temp path is resolved against the main path.
	 */
	public String getMainPath() { return get("mainPath"); }
	public void setMainPath(String s) { set("mainPath", s); }
	public String getTempPath() { return get("tempPath"); }
	public void setTempPath(String s) { set("tempPath", s); }
	public String getInitDfx() { return get("initDfx"); }
	public void setInitDfx(String s) { set("initDfx", s); }
	public String getExtLibsPath() { return get("extLibsPath"); }
	public void setExtLibsPath(String s) { set("extLibsPath", s); }
	public String getDateFormat() { return get("dateFormat"); }
	public void setDateFormat(String s) { set("dateFormat", s); }
	public String getTimeFormat() { return get("timeFormat"); }
	public void setTimeFormat(String s) { set("timeFormat", s); }
	public String getDateTimeFormat() { return get("dateTimeFormat"); }
	public void setDateTimeFormat(String s) { set("dateTimeFormat", s); }
	public String getCharSet() { return get("charSet"); }
	public void setCharSet(String s) { set("charSet", s); }
	public String getLocalHost() { return get("localHost"); }
	public void setLocalHost(String s) { set("localHost", s); }
	public String getLocalPort() { return get("localPort"); }
	public void setLocalPort(String s) { set("localPort", s); }
	public String getBlockSize() { return get("blockSize"); }
	public void setBlockSize(String s) { set("blockSize", s); }
	public String getNullStrings() { return get("nullStrings"); }
	public void setNullStrings(String s) { set("nullStrings", s); }

	/**
	 * The live list: load fills it through the setter, and write reads it in order.
	 */
	public List<String> getDfxPathList() { return dfxPathList; }
	public void setDfxPathList(List<String> l) { dfxPathList = l == null ? new ArrayList<String>() : l; }
	/** Names of the external function libraries to load from the ext-libs path. */
	public List<String> getImportLibs() { return importLibs; }
	public void setImportLibs(List<String> l) { importLibs = l == null ? new ArrayList<String>() : l; }
	/**
	 * The live list; load appends each data source it reads to it.
	 */
	public List<DBConfig> getDBList() { return dbList; }
	public void setDBList(List<DBConfig> l) { dbList = l == null ? new ArrayList<DBConfig>() : l; }
}
