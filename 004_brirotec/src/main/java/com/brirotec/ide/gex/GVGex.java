/*
 * Static state shared across the grid editor, beside what GV holds. GEX fills the toolbar,
 * statistics panel and property table at start-up, while the sheet menu and format toolbar are
 * created on first request and then reused.
 */
package com.brirotec.ide.gex;

import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.base.PanelGexStat;
import com.brirotec.ide.gex.base.TableProperty;
import com.brirotec.ide.gex.control.GexEditor;

import java.util.Map;

/**
 * Global state of the grid editor, beside the IDE's GV (appSheet, appTool, cellSelection...).
 */
public class GVGex extends GV {
	/** editor of the active sheet, null while no sheet is active */
	public static GexEditor gexEditor = null;
	/**
	 * Created in the GEX constructor, which also stores it in GV.toolBarProperty.
	 */
	public static ToolBarProperty toolBarProperty = null;
	/** the toolbar shown (GV.appTool too) */
	public static ToolBarGex appTool = null;
	public static PanelGexStat panelGexStat = null;
	public static TableProperty tableProperty = null;
	/** global code tables, name to definition */
	public static Map codeTableMap = null;
	/** the component a command came from, so that it ignores its own echo */
	public static Object cmdSender = null;
	/** format brush on */
	public static boolean bIsBrushing = false;
	/**
	 * Every caller of getGexMenu receives this same instance.
	 */
	private static MenuGex gexMenu;
	private static ToolBarGex gexTool;

	/** The menu of an active sheet, made once. */
	public static MenuGex getGexMenu() {
		if (gexMenu == null) {
			gexMenu = new MenuGex();
		}
		return gexMenu;
	}

	/** The format toolbar of an active sheet, made once. */
	public static ToolBarGex getGexTool() {
		if (gexTool == null) {
			gexTool = new ToolBarGex();
		}
		return gexTool;
	}
}
