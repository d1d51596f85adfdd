/*
 * Finds, reads and writes the engine config files below the start home, passing the parsing and
 * writing to ConfigUtil. Reading returns a config object, while writing always goes through
 * GV.config, which is created empty when absent. writeConfig first lets GV.dsModel copy the listed
 * data sources into GV.config, then writes it to config/brirotecConfig.xml. writeNodeConfig
 * instead copies the node options from ConfigOptions into GV.config and writes config/config.xml.
 */
package com.brirotec.ide.common;

import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.app.config.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/** Reads and writes the engine config (config/brirotecConfig.xml) for the desktop tools. */
public class ConfigUtilIde {
	/**
	 * This path is relative; GM.getAbsolutePath resolves it against the start home.
	 */
	public static final String CONFIG_FILE = "config/brirotecConfig.xml";
	public static final String UNIT_CONFIG_FILE = "config/unit.xml";

	/** The config below the start home; an empty one when there is no file. */
	public static BrirotecConfig loadConfig(byte product, boolean check) throws Exception {
		return loadConfig(GM.getStartHome(), product, check);
	}

	public static BrirotecConfig loadConfig(String home, byte product, boolean check) throws Exception {
		File f = new File(home, CONFIG_FILE);
		// A missing file, or a directory at that path, is not an error: callers get a new default
		// config.
		if (!f.isFile()) {
			return new BrirotecConfig();
		}
		// try-with-resources closes the stream even when parsing throws.
		try (InputStream is = new FileInputStream(f)) {
			return loadConfig(is, check, product);
		}
	}

	/** Reads the config file at path and applies it for the engine (product 1), as the embedding call does. */
	public static BrirotecConfig loadConfig(String path) throws Exception {
		return ConfigUtil.load(GM.getAbsolutePath(path), (byte) 1);
	}

	/**
	 * check is not used here; only product is passed on to ConfigUtil.load.
	 */
	public static BrirotecConfig loadConfig(InputStream is, boolean check, byte product) throws Exception {
		return ConfigUtil.load(is, product);
	}

	public static void writeConfig() throws Exception {
		writeConfig(true);
	}

	/** Writes GV.config (and the data sources when withDataSources). */
	public static void writeConfig(boolean withDataSources) throws Exception {
		if (GV.config == null) {
			GV.config = new BrirotecConfig();
		}
		// The data sources are saved first because DataSourceListModel.save rebuilds GV.config's
		// database list. Writing before that would store the old list.
		if (withDataSources && GV.dsModel != null) {
			GV.dsModel.save();
		}
		ConfigUtil.write(GM.getAbsolutePath(CONFIG_FILE), GV.config);
	}

	/** Writes the config with licence file lic. */
	public static void writeConfig(String lic) throws Exception {
		if (GV.config == null) {
			GV.config = new BrirotecConfig();
		}
		// The licence is set on the shared GV.config, so it also stays in memory after the write.
		GV.config.setRalbetixLicense(lic);
		writeConfig();
	}

	/** Records licence file lic for product in the config. */
	public static void updateLic(String lic, byte product) throws Exception {
		// product is not used; the licence is recorded in the same config whatever the product.
		writeConfig(lic);
	}

	/** Writes the node settings to config/unit.xml. */
	public static void writeUnitConfig(UnitConfig uc) throws Exception {
		// uc writes itself; the file path is resolved against the start home.
		uc.write(GM.getAbsolutePath(UNIT_CONFIG_FILE));
	}

	public static final String NODE_CONFIG_FILE = "config/config.xml";

	/**
	 * Writes the node options (ConfigOptions, as the node options dialog sets them) with licence file
	 * lic into GV.config and that into config/config.xml, where the node reads them; blank ones are left out.
	 */
	public static void writeNodeConfig(String lic) throws Exception {
		if (GV.config == null) {
			GV.config = new BrirotecConfig();
		}
		// The options overwrite fields of GV.config itself, so the config in memory changes too.
		// An option that valid rejects sets the matching setting to null.
		BrirotecConfig c = GV.config;
		c.setRalbetixLicense(lic);
		c.setMainPath(valid(ConfigOptions.sMainPath));
		c.setTempPath(valid(ConfigOptions.sTempPath));
		c.setDateFormat(valid(ConfigOptions.sDateFormat));
		c.setTimeFormat(valid(ConfigOptions.sTimeFormat));
		c.setDateTimeFormat(valid(ConfigOptions.sDateTimeFormat));
		c.setCharSet(valid(ConfigOptions.sDefCharsetName));
		c.setLocalHost(valid(ConfigOptions.sLocalHost));
		// The port is kept as a number option, so it is converted to text here; null stays null.
		c.setLocalPort(ConfigOptions.iLocalPort == null ? null : ConfigOptions.iLocalPort.toString());
		c.setBufSize(valid(ConfigOptions.sFileBuffer));
		java.util.List<String> paths = new java.util.ArrayList<String>();
		// Each item between semicolons is kept only if isValidString accepts it, and is then
		// trimmed; for example "d:/a; d:/b" gives d:/a and d:/b. The split uses the untrimmed
		// option text.
		for (String p : valid(ConfigOptions.sPaths) == null ? new String[0] : ConfigOptions.sPaths.split(";")) {
			if (com.brirotec.common.StringUtils.isValidString(p)) {
				paths.add(p.trim());
			}
		}
		c.setDfxPathList(paths);
		ConfigUtil.write(GM.getAbsolutePath(NODE_CONFIG_FILE), c);
	}

	private static String valid(String s) {
		// Text that isValidString rejects becomes null; otherwise the text is trimmed.
		return com.brirotec.common.StringUtils.isValidString(s) ? s.trim() : null;
	}
}
