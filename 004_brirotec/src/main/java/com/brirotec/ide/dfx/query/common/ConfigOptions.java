/*
 * Holds IDE options as public static fields and stores a fixed set of them through ConfigFile
 * under its options node. A static block fills the options map with each registered name and its
 * default value. load reads every registered name from the file into the matching field. save
 * refreshes the map from the fields, writes all entries and saves the file. Both end in
 * applyOptions, which passes the console flag and log level on to the rest of the IDE.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.GTM;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class ConfigOptions {

	/**
	 * Set by save and load before use. loadOption reads through it, so loadOption may only run
	 * after load has pointed it at the options node.
	 */
	private static ConfigFile cf = null;

	/**
	 * Maps each option name to the boxed value captured when putOptions last ran. Loading
	 * reassigns the fields and leaves these entries alone, so the map is stale until putOptions
	 * runs again. Static initialisers run in textual order, so this map exists before the static
	 * block fills it.
	 */
	static HashMap options = new HashMap();

	public static Boolean bNoticeExpiration = Boolean.TRUE;
	public static Boolean bIdeConsole = Boolean.FALSE;

	public static Boolean bAutoOpen = Boolean.FALSE;
	public static Boolean bAutoBackup = Boolean.TRUE;
	public static Boolean bCheckRalbetixLic = Boolean.TRUE;
	public static Boolean bLogException = Boolean.FALSE;
	public static Boolean bWindowSize = Boolean.FALSE;

	/**
	 * Stored and loaded as a number, but narrowed to a byte on load, so a stored 300 becomes 44.
	 */
	public static Byte iLookAndFeel = new Byte((byte) 3);
	public static String sLogFileName = GM.getAbsolutePath("log/gtm.log");
	public static String sLicenseFile = "";
	public static String sRalbetixDirectory = null;
	public static Boolean bViewWinList = Boolean.TRUE;
	public static Boolean bViewError = Boolean.FALSE;
	public static Boolean bCheckValid = Boolean.TRUE;
	public static Boolean bUseRemarks = Boolean.FALSE;
	public static Boolean bTrimName = Boolean.FALSE;
	public static Boolean bUseRalbetix = Boolean.TRUE;
	public static String sBrowseDetail = "http://localhost:6868/demo/brirotec/guide/jsp/detailQuery.jsp";
	
	public static String sBrowseGroup = "http://localhost:6868/demo/brirotec/guide/jsp/groupQuery.jsp";
	public static Boolean bAutoLogin = Boolean.FALSE;
	public static Boolean bRemenberPassword = Boolean.FALSE;



	/**
	 * These color strings and opacities are not in the options map, so save and load never touch
	 * them; only the color getters read them.
	 */
	public static String fileColor;
	public static String fileColorOpacity;
	public static String headerColor;
	public static String headerColorOpacity;
	public static String cellColor;
	public static String cellColorOpacity;



	public static Integer iFileTreeLocation = new Integer(1);
	public static String sFileTreeExpand = "";

	public static String sLogLevel = Logger.INFO;

	// Register the option names with their defaults so load() knows which keys to read
	static {
		putOptions();
	}

	/**
	 * Skips the first character and parses three two-digit hex pairs: '#FF8000' gives r=255,
	 * g=128, b=0. Opacity '0.5' gives alpha round(127.5)=128, and a missing opacity gives 255. Any
	 * length other than 7 returns null, and a non-hex pair throws NumberFormatException. An
	 * opacity outside 0..1 makes the Color constructor throw IllegalArgumentException.
	 */
	public static Color getFileColor() {
		String color = fileColor;
		if (StringUtils.isValidString(color) && color.length() == 7) {
			int r, g, b;
			String ss = color.substring(1, 3);
			r = Integer.parseInt(ss, 16);
			ss = color.substring(3, 5);
			g = Integer.parseInt(ss, 16);
			ss = color.substring(5, 7);
			b = Integer.parseInt(ss, 16);
			int a;
			if (StringUtils.isValidString(fileColorOpacity))	 {
				a = Math.round(255 * Float.parseFloat(fileColorOpacity));
			} else {
				a = 255;
			}
			return new Color(r, g, b, a);
		}
		return null;
	}

	/**
	 * Same parsing as getFileColor, applied to headerColor and headerColorOpacity.
	 */
	public static Color getHeaderColor() {
		String color = headerColor;
		if (StringUtils.isValidString(color) && color.length() == 7) {
			int r, g, b;
			String ss = color.substring(1, 3);
			r = Integer.parseInt(ss, 16);
			ss = color.substring(3, 5);
			g = Integer.parseInt(ss, 16);
			ss = color.substring(5, 7);
			b = Integer.parseInt(ss, 16);
			int a;
			if (StringUtils.isValidString(headerColorOpacity))	 {
				a = Math.round(255 * Float.parseFloat(headerColorOpacity));
			} else {
				a = 255;
			}
			return new Color(r, g, b, a);
		}
		return null;
	}

	/**
	 * Same parsing as getFileColor, applied to cellColor and cellColorOpacity.
	 */
	public static Color getCellColor() {
		String color = cellColor;
		if (StringUtils.isValidString(color) && color.length() == 7) {
			int r, g, b;
			String ss = color.substring(1, 3);
			r = Integer.parseInt(ss, 16);
			ss = color.substring(3, 5);
			g = Integer.parseInt(ss, 16);
			ss = color.substring(5, 7);
			b = Integer.parseInt(ss, 16);
			int a;
			if (StringUtils.isValidString(cellColorOpacity))	 {
				a = Math.round(255 * Float.parseFloat(cellColorOpacity));
			} else {
				a = 255;
			}
			return new Color(r, g, b, a);
		}
		return null;
	}

	/**
	 * Registers 24 names. The first letter of each name picks the parser that loadOption uses, so
	 * a new option needs an entry here and a branch there under the matching prefix.
	 */
	private static void putOptions() {
		options.put("bAutoBackup", bAutoBackup);
		options.put("bAutoLogin", bAutoLogin);
		options.put("bAutoOpen", bAutoOpen);
		options.put("bCheckValid", bCheckValid);
		options.put("bCheckRalbetixLic", bCheckRalbetixLic);
		options.put("bIdeConsole", bIdeConsole);
		options.put("bLogException", bLogException);
		options.put("bNoticeExpiration", bNoticeExpiration);
		options.put("bRemenberPassword", bRemenberPassword);
		options.put("bTrimName", bTrimName);
		options.put("bUseRalbetix", bUseRalbetix);
		options.put("bUseRemarks", bUseRemarks);
		options.put("bViewError", bViewError);
		options.put("bViewWinList", bViewWinList);
		options.put("bWindowSize", bWindowSize);
		options.put("iFileTreeLocation", iFileTreeLocation);
		options.put("iLookAndFeel", iLookAndFeel);
		options.put("sBrowseGroup", sBrowseGroup);
		options.put("sBrowseDetail", sBrowseDetail);
		options.put("sRalbetixDirectory", sRalbetixDirectory);
		options.put("sFileTreeExpand", sFileTreeExpand);
		options.put("sLicenseFile", sLicenseFile);
		options.put("sLogFileName", sLogFileName);
		options.put("sLogLevel", sLogLevel);
	}

	/**
	 * Refreshes the map first so that current field values are written, not the ones captured by
	 * the static block. HashMap order means attributes are written in no fixed order. Always
	 * returns true, because applyOptions does.
	 */
	public static boolean save() throws Throwable {
		putOptions();
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		Iterator it = options.keySet().iterator();
		while (it.hasNext()) {
			String option = (String) it.next();
			Object optionVar = options.get(option);
			cf.setAttrValue(option, optionVar);
		}
		cf.save();
		return applyOptions();
	}

	/**
	 * A missing or empty value leaves its field at its current value. A parse failure in
	 * loadOption propagates out of the loop, so later options stay unread and applyOptions is
	 * skipped.
	 */
	public static void load() throws Throwable {
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		Iterator it = options.keySet().iterator();
		while (it.hasNext()) {
			loadOption((String) it.next());
		}
		applyOptions();
	}

	/**
	 * Returns an empty Vector rather than null when Logger supplies no level names.
	 */
	public static Vector dispLevels() {
		String[] levelNames = Logger.listLevelNames();
		Vector levels = new Vector();
		if (levelNames != null) {
			for (String levelName : levelNames) {
				levels.add(levelName);
			}
			return levels;
		} else {
			return levels;
		}
	}

	/**
	 * GTM.holdConsole runs only when bIdeConsole is true. A valid sLogLevel takes precedence and
	 * is pushed to GV.config. Otherwise the level from GV.config, if one is set, is applied and
	 * copied back into sLogLevel so that a later save stores it.
	 */
	private static boolean applyOptions() {
		if (bIdeConsole==true) {
			GTM.holdConsole();
		}


		if (StringUtils.isValidString(sLogLevel)) {
			Logger.setLevel(sLogLevel);
			if (com.brirotec.ide.common.GV.config != null) {
				com.brirotec.ide.common.GV.config.setLogLevel(sLogLevel);
			}
		} else if (com.brirotec.ide.common.GV.config != null
				&& StringUtils.isValidString(com.brirotec.ide.common.GV.config
						.getLogLevel())) {
			Logger.setLevel(com.brirotec.ide.common.GV.config.getLogLevel());
			sLogLevel = com.brirotec.ide.common.GV.config.getLogLevel();
		}

		return true;
	}

	/**
	 * Compares against getDisplayName(), which is rendered in the JVM's default display locale, so
	 * a name may not match under another default. Returns the first match, or null for null input
	 * or no match.
	 */
	public static Locale getLocaleByName(String dispName) {
		if (dispName == null)
			return null;
		Locale[] locales = Locale.getAvailableLocales();
		if (locales != null) {
			for (int i = 0; i < locales.length; i++) {
				if (dispName.equals(locales[i].getDisplayName())) {
					return locales[i];
				}
			}
			return null;
		} else {
			return null;
		}
	}

	private static void loadOption(String option) {
		String val = cf.getAttrValue(option);
		if (!StringUtils.isValidString(val)) {
			return;
		}
		// The first letter of the name selects the type. 'i' uses Integer.valueOf, which throws on
		// non-numeric text. 'b' uses Boolean.valueOf, so anything but 'true' in any letter case
		// becomes false. Any other prefix is stored as text. Each of the 24 registered names has a
		// branch here, and a name with no branch is ignored.
		String type = option.substring(0, 1);
		if (type.equalsIgnoreCase("i")) {
			Integer parsed = Integer.valueOf(val);
			if (option.equalsIgnoreCase("iLookAndFeel")) {
				iLookAndFeel = new Byte(parsed.byteValue());
			} else if (option.equalsIgnoreCase("iFileTreeLocation")) {
				iFileTreeLocation = parsed;
			}
		} else if (type.equalsIgnoreCase("b")) {
			Boolean parsed = Boolean.valueOf(val);
			if (option.equalsIgnoreCase("bAutoBackup")) {
				bAutoBackup = parsed;
			} else if (option.equalsIgnoreCase("bAutoLogin")) {
				bAutoLogin = parsed;
			} else if (option.equalsIgnoreCase("bAutoOpen")) {
				bAutoOpen = parsed;
			} else if (option.equalsIgnoreCase("bCheckValid")) {
				bCheckValid = parsed;
			} else if (option.equalsIgnoreCase("bCheckRalbetixLic")) {
				bCheckRalbetixLic = parsed;
			} else if (option.equalsIgnoreCase("bIdeConsole")) {
				bIdeConsole = parsed;
			} else if (option.equalsIgnoreCase("bLogException")) {
				bLogException = parsed;
			} else if (option.equalsIgnoreCase("bNoticeExpiration")) {
				bNoticeExpiration = parsed;
			} else if (option.equalsIgnoreCase("bRemenberPassword")) {
				bRemenberPassword = parsed;
			} else if (option.equalsIgnoreCase("bTrimName")) {
				bTrimName = parsed;
			} else if (option.equalsIgnoreCase("bUseRalbetix")) {
				bUseRalbetix = parsed;
			} else if (option.equalsIgnoreCase("bUseRemarks")) {
				bUseRemarks = parsed;
			} else if (option.equalsIgnoreCase("bViewError")) {
				bViewError = parsed;
			} else if (option.equalsIgnoreCase("bViewWinList")) {
				bViewWinList = parsed;
			} else if (option.equalsIgnoreCase("bWindowSize")) {
				bWindowSize = parsed;
			}
		} else {
			if (StringUtils.isValidString(val)) {
					if (option.equalsIgnoreCase("sBrowseDetail")) {
					if (StringUtils.isValidString(val)) {
						sBrowseDetail = val;
					}
				} else if (option.equalsIgnoreCase("sBrowseGroup")) {
					if (StringUtils.isValidString(val)) {
						sBrowseGroup = val;
					}
				} else if (option.equalsIgnoreCase("sRalbetixDirectory")) {
					sRalbetixDirectory = val;
				} else if (option.equalsIgnoreCase("sFileTreeExpand")) {
					sFileTreeExpand = val;
				} else if (option.equalsIgnoreCase("sLicenseFile")) {
					sLicenseFile = val;
				} else if (option.equalsIgnoreCase("sLogFileName")) {

					sLogFileName = val;
				} else if (option.equalsIgnoreCase("sLogLevel")) {
					sLogLevel = val;
				}
			}
		}
	}


}
