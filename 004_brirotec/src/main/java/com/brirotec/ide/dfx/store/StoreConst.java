/*
 * Constants for the store tree panels: localized titles read once from the message bundle when the
 * class loads, byte codes that identify menu actions, entry names for the unit config file, and
 * table layout values.
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;

import java.io.File;

public class StoreConst {
	/**
	 * Must stay above the titles: static fields initialize in textual order, so a title declared
	 * before mm would call getMessage on null and make class loading fail.
	 */
	private static MessageManager mm = IdeDfxMessage.get();
	/**
	 * Each title is looked up once and kept, so it does not follow a later change in the message
	 * source.
	 */
	final static String TITLE_NEW_NODE = mm.getMessage("storeconst.addunit");
	final static String TITLE_EDIT_NODE = mm.getMessage("storeconst.editunit");
	final static String TITLE_REMOVE_NODE = mm
			.getMessage("storeconst.deleteunit");
	final static String TITLE_SHUTDOWN = mm.getMessage("storeconst.stopunit");

	final static String TITLE_NEW_FOLDER = mm.getMessage("nodetree.newfolder");
	final static String TITLE_UPLOAD = mm.getMessage("storeconst.upload");
	final static String TITLE_SYNCHRONIZE_FROM = mm
			.getMessage("storeconst.syncfrom");
	final static String TITLE_SYNCHRONIZE_TO = mm
			.getMessage("storeconst.syncto");
	final static String TITLE_REMOVE_FILE = mm.getMessage("filetable.delete");
	final static String TITLE_CUT = mm.getMessage("storeconst.cut");
	final static String TITLE_COPY = mm.getMessage("storeconst.copy");
	final static String TITLE_PASTE = mm.getMessage("nodetree.paste");
	final static String TITLE_REFRESH = mm.getMessage("storeconst.refresh");

	final static String TITLE_SEARCH_NODE = mm
			.getMessage("storeconst.searchnode");
	final static String TITLE_START = mm.getMessage("storeconst.start");
	final static String TITLE_START_ALL = mm.getMessage("storeconst.startall");
	final static String TITLE_SHUTDOWN_ALL = mm
			.getMessage("storeconst.shutdownall");
	final static String TITLE_SORT = mm.getMessage("storeconst.sort");
	final static String TITLE_BY_NAME = mm.getMessage("storeconst.byname");
	final static String TITLE_BY_DATE = mm.getMessage("storeconst.bydate");

	/**
	 * Action codes are stored in menu item names and parsed back with Byte.parseByte, so each must
	 * be distinct and fit in a byte. They are compile-time constants, which the switch in
	 * PartitionTree's listener needs for its case labels.
	 */
	final static byte NEW_NODE = 0;
	final static byte EDIT_NODE = 1;
	final static byte REMOVE_NODE = 2;
	final static byte SHUTDOWN = 3;

	final static byte NEW_FOLDER = 4;
	final static byte UPLOAD = 5;
	final static byte SYNCHRONIZE_FROM = 6;
	final static byte SYNCHRONIZE_TO = 7;
	final static byte REMOVE_FILE = 8;
	final static byte CUT = 10;
	final static byte COPY = 11;
	final static byte PASTE = 12;
	final static byte REFRESH = 13;

	final static byte SEARCH_NODE = 14;
	final static byte START = 15;
	final static byte START_ALL = 16;
	final static byte SHUTDOWN_ALL = 17;
	// 置顶
	final static byte TOTOP = 20;
	final static byte CANCELTOP = 21;

	// 排序操作
	final static byte BY_NAME = 30;
	final static byte BY_DATE = 31;

	// 树根节点

	public final static String TITLE_PART = mm.getMessage("storeconst.part");
	public final static String TITLE_FILE = mm.getMessage("storeconst.file");
	public final static String TITLE_NODE = mm.getMessage("storeconst.unitserver");
	public final static String TITLE_TASK = IdeDfxMessage.get().getMessage("unitconsole.tasklist");
	public final static String TITLE_PARAM = IdeDfxMessage.get().getMessage("unitconsole.paramlist");

	/* 节点配置文件 */

	public final static String CONFIG_FILE = "config" + File.separator
			+ "unitconfig.xml";
	/**
	 * Entry names for the file at CONFIG_FILE, whose path is built with the platform's
	 * File.separator.
	 */
	public final static String NODE_CONFIG = "Config";
	public final static String NODE_UNIT_LIST = "UnitList";
	public final static String NODE_UNIT = "Unit";
	public final static String NODE_HOST = "Host";
	public final static String NODE_PORT = "Port";

	public static final int ROW_HEIGHT = 23;
	public static final String TITLE_IMAGE = " ";
	/**
	 * Column headings, like the titles, are resolved once when the class loads.
	 */
	public static final String TITLE_NAME = mm.getMessage("storeconst.name");
	public static final String TITLE_DATE = mm.getMessage("storeconst.modified");
}
