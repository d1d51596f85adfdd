/*
 * Holds the desktop tools' options as public static fields and moves them, by reflection, between
 * those fields and the OPTIONS node of the config file. save writes each field as text, saves the
 * file, then applies the options with save true. load reads each stored text back, converts it to
 * the field's wrapper type, then applies with save false. applyOptions pushes the log level to the
 * Logger and GV.config, and pushes the formats and charset into GV.config only when saving. A new
 * option needs only a new public static field that is a Boolean, Byte, Short, Integer or String.
 */
package com.brirotec.ide.common;

import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * The desktop tools' options. Every public static field is one option, saved under its name in
 * the OPTIONS node of the config file; the first letter of the name gives the kind (b Boolean,
 * i number, s String).
 */
public class ConfigOptions {
	/**
	 * These are the defaults until load finds a stored value. Being wrappers rather than
	 * primitives, each can hold null, which save writes as empty text.
	 */
	public static Boolean bIdeConsole = Boolean.FALSE, bAutoOpen = Boolean.FALSE, bAutoBackup = Boolean.TRUE,
			bLogException = Boolean.FALSE, bWindowSize = Boolean.FALSE, bUseUndo = Boolean.TRUE, bAutoCalc = Boolean.TRUE,
			bDispOutCell = Boolean.TRUE, bSkapData = Boolean.FALSE, bAutoClearValue = Boolean.FALSE,
			bAutoSizeRowHeight = Boolean.FALSE, bCellEditable = Boolean.TRUE, bDrawLinkageFlag = Boolean.TRUE,
			bMultiLineExpEditor = Boolean.FALSE, bSortUseLocale = Boolean.FALSE;
	/**
	 * iLocale and iLocalPort start as null. load keeps a null non-String option null, because it
	 * skips empty stored texts for such fields.
	 */
	public static Byte iLookAndFeel = new Byte((byte) 0), iLocale = null;
	public static Short iFontSize = new Short((short) 12);
	public static Integer iRowCount = new Integer(20), iColCount = new Integer(6), iDBRecordCount = new Integer(1000),
			iConnectTimeout = new Integer(10), iParallelNum = new Integer(1), iCallxParallelNum = new Integer(1),
			iNodeParallelNum = new Integer(4), iLocalPort = null;
	/**
	 * sLogFileName is resolved once, when the class loads, against the start home; for example
	 * log/ide.log ends up below the start.home property.
	 */
	public static String sFontName = "Dialog", sLogFileName = GM.getAbsolutePath("log/ide.log"), sDateFormat = "yyyy-MM-dd",
			sTimeFormat = "HH:mm:ss", sDateTimeFormat = "yyyy-MM-dd HH:mm:ss", sDefCharsetName = "UTF-8", sPaths = null,
			sMainPath = null, sTempPath = null, sLocalHost = null, sFileBuffer = null, sBlockSize = null, sExtLibsPath = null,
			sInitDfx = null, sNullStrings = "nan,null,n/a", sSortLocaleName = null, sLogLevel = Logger.INFO;

	/**
	 * Class.getFields returns only public fields, inherited ones included, so the filter keeps the
	 * public static ones. Their order follows reflection and is not fixed.
	 */
	private static Field[] options() {
		Vector<Field> v = new Vector<Field>();
		for (Field f : ConfigOptions.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				v.add(f);
			}
		}
		return v.toArray(new Field[v.size()]);
	}

	public static void save() throws Throwable {
		ConfigFile cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		for (Field f : options()) {
			// Static fields are read with a null target. A null value becomes empty text, which
			// load later turns back into null for Strings and skips for the other types.
			Object v = f.get(null);
			cf.setAttrValue(f.getName(), v == null ? "" : v.toString());
		}
		// The file is saved before the options are applied, so if saving fails it throws before
		// any option takes effect.
		cf.save();
		applyOptions(true);
	}

	/** Reads every option found in the config file; an unreadable value keeps its default. */
	public static void load() throws Throwable {
		ConfigFile cf = ConfigFile.getConfigFile();
		// Without a config file, every option keeps its current value and nothing is applied.
		if (cf == null) {
			return;
		}
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		for (Field f : options()) {
			String val = cf.getAttrValue(f.getName());
			// A missing key keeps the default. Empty text only matters for String options, where
			// it becomes null below; for example, iRowCount stored as "" is skipped and stays 20.
			if (val == null || (val.length() == 0 && f.getType() != String.class)) {
				continue;
			}
			try {
				Class t = f.getType();
				// The conversion is chosen by the field's declared type. Any other type receives
				// the text, so "abc" stored for an Integer throws NumberFormatException, is logged
				// at debug level and leaves the old value.
				f.set(null, t == Boolean.class ? Boolean.valueOf(val) : t == Byte.class ? Byte.valueOf(val)
						: t == Short.class ? Short.valueOf(val) : t == Integer.class ? Integer.valueOf(val) :
								val.length() == 0 ? null : val);
			} catch (Exception e) {
				Logger.debug(e);
			}
		}
		// save is false here, so loading does not overwrite the formats and charset that GV.config
		// already holds.
		applyOptions(false);
	}

	/** Puts the options into effect: the log level, and into GV.config when save. */
	public static void applyOptions(boolean save) {
		// The Logger level is set even when GV.config is absent.
		if (StringUtils.isValidString(sLogLevel)) {
			Logger.setLevel(sLogLevel);
		}
		if (GV.config == null) {
			return;
		}
		GV.config.setLogLevel(sLogLevel);
		if (save) {
			GV.config.setDateFormat(sDateFormat);
			GV.config.setTimeFormat(sTimeFormat);
			GV.config.setDateTimeFormat(sDateTimeFormat);
			GV.config.setCharSet(sDefCharsetName);
		}
	}

	/** The log level names. */
	public static Vector dispLevels() {
		// Builds a new Vector on each call, so callers may change it freely.
		Vector v = new Vector();
		for (String s : Logger.listLevelNames()) {
			v.add(s);
		}
		return v;
	}
}
