/*
 * One shared handler answers menu messages about the active sheet in GVGtm. Until listenFrame has
 * been given a frame, getFileName returns null and isRemoteFile returns false.
 */
package com.brirotec.ide.dfx.query.webutil.menu;

import com.brirotec.ide.dfx.query.GTM;
import com.brirotec.ide.dfx.query.GVGtm;
import com.brirotec.ide.dfx.query.ILogicSheet;
import com.brirotec.ide.dfx.query.SheetDictionary;
import com.brirotec.ide.dfx.query.SheetMetaData;
import com.brirotec.ide.dfx.query.SheetVisibility;
import com.brirotec.ide.dfx.query.configmenu.ICMHandler;

/** Answers the menu commands' messages from the designer frame's active sheet. */
public class ReportListener implements ICMHandler {
	private static final ReportListener handler = new ReportListener();
	private static GTM frame;

	public static void listenFrame(GTM f) {
		frame = f;
	}

	public static ICMHandler getHandler() {
		return handler;
	}

	public Object processMessage(String msg, Object arg) {
		ILogicSheet s = frame == null ? null : GVGtm.activeSheet;
		if ("getFileName".equals(msg)) {
			return s == null ? null : s.getSheetTitle();
		}
		if ("isRemoteFile".equals(msg)) {
			// The answer is true only for a metadata, dictionary or visibility sheet flagged
			// isServerFile. Because && binds tighter than ||, each sheet type is tested with its
			// own flag.
			return s instanceof SheetMetaData && ((SheetMetaData) s).isServerFile
					|| s instanceof SheetDictionary && ((SheetDictionary) s).isServerFile ||
							s instanceof SheetVisibility && ((SheetVisibility) s).isServerFile;
		}
		return null;
	}
}
