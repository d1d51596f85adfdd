/*
 * Holds the query editor's shared static state on top of GV: the active sheet, the current tool
 * bar, view configs, the tool window and an icon map. getDataLogic casts GV.appFrame to GTM, so it
 * works only after a GTM constructor has set appFrame, and only while appFrame is a GTM.
 * getNewName adds a running counter to a prefix.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.ide.dfx.query.base.ToolBarWindow;
import com.brirotec.ide.dfx.query.base.ViewConfig;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.common.dialog.DialogMemory;

import java.util.HashMap;
import java.util.Map;

public class GVGtm extends GV {
	public static ILogicSheet activeSheet = null;
	public static ToolBarFactory appTool = null; // 当前工具条
	public static DialogMemory dialogMemory = null; // 程序配置时使用的内存计算器
	/**
	 * One counter serves every prefix, starting at 0; after 32767 the short wraps round to -32768.
	 */
	private static short newCount = 0;
	public static ViewConfig[] viewConfigs;
	public static Map iconMap = new HashMap();
	public static ToolBarWindow toolWin=null;

	static public GTM getDataLogic() {
		return (GTM) appFrame;
	}

	/**
	 * 取一个新名称
	 * 
	 * @param prefix
	 *            String
	 * @return String
	 */
	public static String getNewName(String prefix) {
		// Post-increment: with a fresh counter, the first call with "X" returns "X0" and the next
		// returns "X1".
		return getNewName(prefix, newCount++);
	}

	private static String getNewName(String prefix, short c) {
		return prefix + c;
	}
}
