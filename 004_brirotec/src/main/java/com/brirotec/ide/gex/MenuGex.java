package com.brirotec.ide.gex;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.common.resources.IdePrjxMessage;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuGex extends PrjxAppMenu {
	private static final long serialVersionUID = 1L;

	//// 多语言
	private MessageManager mm = IdeGexMessage.get();

	private JMenu menuRowCol;
	private JMenuItem menuClear;
	private JMenuItem pswMenuItem;

	public MenuGex() {
		// In a non-test version the TSX export item and command 309 are hidden.
		boolean isTest = GMGex.isTestVersion();

		JMenu menu, temp;
		JMenuItem menuTemp;
		// ////////////////////////////////////////////////////////////////////////////////
		// /////////////////////// 文件菜单//////////////////////////////////////////////
		// ////////////////////////////////////////////////////////////////////////////////
		menu = getCommonMenuItem("file", 'F', true);
		menu.add(newCommonMenuItem((short) 5, "file.new", 'N',
				2, true));
		menu.add(newCommonMenuItem((short) 10, "file.open", 'O',
				2, true));
		// One flag controls both Excel import items and Excel export.
		boolean isExcelEnabled = GMGex.isExcelEnabled();
		// 文本文件处理
		temp = getGexMenuItem("file.import", 'I', false);
			temp.add(newGexMenuItem((short) 6031,
					"file.importtxt", 'T', 64, true));
			temp.add(newGexMenuItem((short) 6032, "file.importtxtnone",
					'X', 64));
			
			JMenuItem bigTxt = newGexMenuItem((short) 6041, 
					"file.importbigtxt", 'B', 64);
			temp.add(bigTxt);
			
			JMenuItem importExcelT = newGexMenuItem((short) 6033,
					"file.importexcel", 'E', 64, true);
			importExcelT.setVisible(isExcelEnabled);
			importExcelT.setEnabled(isExcelEnabled);
			temp.add(importExcelT);
			
			JMenuItem importExcel = newGexMenuItem((short) 6034,
					"file.importexcelnone", 'L', 64);
			importExcel.setVisible(isExcelEnabled);
			importExcel.setEnabled(isExcelEnabled);
			temp.add(importExcel);
			temp.add(newGexMenuItem((short) 6039,
					"file.importcsv", 'C', 64));
			temp.add(newGexMenuItem((short) 6040,
					"file.importcsvnone", 'V', 64));
			
			JMenuItem menuTemp6 = newGexMenuItem((short) 6036,
					"file.importdatalogic", 'A', 64, true);
			// Only visibility is set here. The item stays enabled even when hidden.
			menuTemp6.setVisible(GMGex.isEnvEnabled());
			temp.add(menuTemp6);
			

			menu.add(temp);
		
		menu.add(newPrjxMenuItem((short) 2005, "file.close", 'W',
				2));
		// This is a second, hidden "file.close" entry under a different command id (2006), so that
		// id is also registered.
		JMenuItem mClose = newPrjxMenuItem((short) 2006, "file.close", 's',
				2);
		mClose.setVisible(false);
		menu.add(mClose);
		menu.add(newPrjxMenuItem((short) 2007,
				"file.closeall", 'C', 64));
		menu.addSeparator();
		// This flag gates save, save as, save all, the export submenu, and cut, copy and copy
		// peer. Paste and paste peer stay available either way.
		boolean canOutput = GMGex.isOutputEnabled();
		JMenuItem save = newPrjxMenuItem((short) 2011, "file.save", 'S',
				2, true);
		save.setVisible(canOutput);
		save.setEnabled(canOutput);
		menu.add(save);
		JMenuItem saveAs = newPrjxMenuItem((short) 2013, "file.saveas",
				'A', 64, true);
		saveAs.setVisible(canOutput);
		saveAs.setEnabled(canOutput);
		menu.add(saveAs);
			// 导出
			temp = getGexMenuItem("file.export", 'E', false);
			// Hiding the export submenu also hides every item inside it, whatever their own flags.
			temp.setVisible(canOutput);
			temp.setEnabled(canOutput);
			temp.add(newGexMenuItem((short) 6011,
					"file.export.text", 'T', 64, true));
			JMenuItem exportExcel = newGexMenuItem((short) 6013,
					"file.export.excel", 'E', 64, true);
			exportExcel.setVisible(isExcelEnabled);
			exportExcel.setEnabled(isExcelEnabled);
			temp.add(exportExcel);
			temp.add(newGexMenuItem((short) 6019,
					"file.exporthtml", 'H', 64, true));
			menuTemp = newGexMenuItem((short) 6017,
					"file.exporttsx", 'C', 64, true);
			// As with 6036, only visibility is tied to the flag.
			menuTemp.setVisible(isTest);
			temp.add(menuTemp);
			menu.add(temp);

		menuTemp = newPrjxMenuItem((short) 2015, "file.saveall",
				'V', 64, true);
		menuTemp.setVisible(canOutput);
		menuTemp.setEnabled(canOutput);
		menu.add(menuTemp);
		// The separator follows the visibility of the save group above it. This way an edition
		// without output does not show two separators in a row.
		if (canOutput)
			menu.addSeparator();
		// 打印
		menuTemp = newGexMenuItem((short) 6021,
				"file.printsetup", 'T', 64, true);
		menu.add(menuTemp);
		
		boolean isPrintEnabled = GMGex.isPrintEnabled(); 
		menuTemp = newGexMenuItem((short) 6023,
				"file.print", 'P', 2, true);

		menuTemp.setVisible(isPrintEnabled);
		menuTemp.setEnabled(isPrintEnabled);
		menu.add(menuTemp);
		// Same rule as above: the separator appears only when the print item is shown.
		if (isPrintEnabled)
			menu.addSeparator();

		menu.add(getRecentFile());
		getRecentConn();
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 50, "file.quit", 'X',
				64, true));
		add(menu);
		// //////////////////////////////////////////////////////////////////////
		// ////////////////编辑菜单//////////////////////////////////////////////////
		boolean isUIEnabled = GMGex.isAppearanceEnabled();
		menu = getGexMenuItem("edit", 'E', true);
			// 撤销、重做
			menuTemp = newGexMenuItem((short) 6101,
					"edit.undo", 'Z', 2, true);
			menuTemp.setVisible(ConfigOptions.bUseUndo);
			menuTemp.setEnabled(ConfigOptions.bUseUndo);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6103,
					"edit.redo", 'Y', 2, true);
			menuTemp.setVisible(ConfigOptions.bUseUndo);
			menuTemp.setEnabled(ConfigOptions.bUseUndo);
			menu.add(menuTemp);
			// The separator is added only when undo and redo are visible.
			if (ConfigOptions.bUseUndo) {
				menu.addSeparator();
			}

		// Hidden and disabled, but still created so that command 6401 is registered. It is also
		// listed in getOptMenuItems and getMenuItems.
		menuTemp = newGexMenuItem((short) 6401,
				"operation.setparent", 'O', 64, true);
		menuTemp.setEnabled(false);
		menuTemp.setVisible(false);
		menu.add(menuTemp);

		menu.add(newGexMenuItem((short) 6111,
				"edit.selecthomoall", 'H', 2));
		menu.add(newGexMenuItem((short) 6113,
				"edit.selecthomoabove", 'A', 64));
		menu.add(newGexMenuItem((short) 6115,
				"edit.selecthomobelow", 'B', 64));
		menu.addSeparator();
			// 复制-粘贴
			temp = getGexMenuItem("edit.copypaste", 'C', false);
			//cut
			JMenuItem cutMi = newGexMenuItem((short) 6150,
					"edit.cut", 'X', 2, true);
			cutMi.setVisible(canOutput);
			cutMi.setEnabled(canOutput);
			temp.add(cutMi);
			//copy
			JMenuItem copy = newGexMenuItem((short) 6151,
					"edit.copy", 'C', 2, true);
			copy.setVisible(canOutput);
			copy.setEnabled(canOutput);
			temp.add(copy);
			//copy peer
			JMenuItem copyPeer = newGexMenuItem((short) 6152,
					"edit.copypeer", 'C', 10);
			copyPeer.setVisible(canOutput);
			copyPeer.setEnabled(canOutput);
			temp.add(copyPeer);
			//paste
			temp.add(newGexMenuItem((short) 6153,
					"edit.paste", 'V', 2, true));
			//paste peer
			temp.add(newGexMenuItem((short) 6154,
					"edit.pastepeer", 'V', 10));
			// Both cross-paste items are created hidden and disabled. Their ids 6156 and 6157
			// still appear in getMenuItems.
			JMenuItem miCross = newGexMenuItem((short) 6156,
					"edit.pastecross", 'O', 64);
			miCross.setVisible(false);
			miCross.setEnabled(false);
			temp.add(miCross);
			miCross = newGexMenuItem((short) 6157,
					"edit.pastecrossreverse", 'R', 64);
			miCross.setVisible(false);
			miCross.setEnabled(false);
			temp.add(miCross);

			//paste row
			temp.add(newGexMenuItem((short) 6155,
					"edit.pasterow", 'B', 10));
			menu.add(temp);
			menu.addSeparator();

			// 行列操作
			menuRowCol = getGexMenuItem("edit.rowcol", 'O', false);
			menuRowCol.add(newGexMenuItem((short) 6161,
					"edit.rowprop", 'P', 64, true));
			menuRowCol.add(newGexMenuItem((short) 6163,
					"edit.rowadjust", 'A', 64, false));
			menuRowCol.add(newGexMenuItem((short) 6165,
					"edit.rowhide", 'H', 64, false));
			menuRowCol.add(newGexMenuItem((short) 6167,
					"edit.rowvisible", 'S', 64, false));
			menuRowCol.add(newGexMenuItem((short) 6171,
					"edit.colprop", 'P', 64, true));
			menuRowCol.add(newGexMenuItem((short) 6173,
					"edit.coladjust", 'A', 64, false));
			menuRowCol.add(newGexMenuItem((short) 6175,
					"edit.colhide", 'H', 64, false));
			menuRowCol.add(newGexMenuItem((short) 6177,
					"edit.colvisible", 'S', 64, false));

			menu.add(menuRowCol);
			menu.addSeparator();
			// 合并
			menu.add(newGexMenuItem((short) 6181,
					"edit.merge", 'M', 64, true));
			JMenuItem cp = newGexMenuItem((short) 6183,
					"edit.cellprop", 'F', 64);
			cp.setVisible(isUIEnabled);
			cp.setEnabled(isUIEnabled);
			menu.add(cp);

			menuTemp = newPrjxMenuItem((short) 2101, "edit.tips",
					'T', 64);
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
			menu.add(menuTemp);

			// Kept in a field so that resetClearMenuText can relabel it.
			menuClear = newGexMenuItem((short) 6159,
					"edit.clearvalue", '\u007f', 0, true);
			menu.add(menuClear);
			menuTemp = newGexMenuItem((short) 6187,
					"edit.clear", '\u007f', 8);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6189,
					"edit.delhomoval", '\u007f', 9);
			menu.add(menuTemp);

		menu.addSeparator();
		menu.add(newGexMenuItem((short) 6191,
				"edit.search", 'F', 2, true));
		menu.add(newGexMenuItem((short) 6193,
				"edit.replace", 'R', 2, true));
		menu.addSeparator();
		menu.add(newGexMenuItem((short) 6261,
				"struct.freezeheader", 'F', 64, true));
		
			menu.add(newGexMenuItem((short) 6511, "tool.zoom",
					'Z', 64));
		// 统计图
		boolean isGraph = GMGex.isGraphEnabled();

		// The separator before the graph items appears only when those items are shown.
		if(isGraph)
			menu.addSeparator();

		menuTemp = newGexMenuItem((short) 6335, "data.insertgraph", 'H', 64, true);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		menuTemp = newGexMenuItem((short) 6338, "data.graphproperty", 'P', 64);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		menuTemp = newGexMenuItem((short) 6336, "data.graphtotop", 'T', 64);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		menuTemp = newGexMenuItem((short) 6337, "data.graphtobottom", 'K', 64);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		
		add(menu);
		
		// ///////////////////////////////////////////////////////////////////////////
		// ////////////////二维结构/////////////////////////////////////////////////////
		menu = getGexMenuItem("struct", 'S', true);
			menuTemp = newGexMenuItem((short) 6201, "struct.addchild", 'S', 64, true);
			menu.add(menuTemp);

			menuTemp = newGexMenuItem((short) 6203, "struct.splitmaster",'G', 64);
			menu.add(menuTemp);


			// 插入、增加、删除从格、上移、下移
			menuTemp = newGexMenuItem((short) 6211, "struct.insertslave", 'I', 64);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6213, "struct.addslave", 'A', 64, true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6217, "struct.removeslave", 'R', 64);
			menu.add(menuTemp);
			menu.addSeparator();
			menuTemp = newGexMenuItem((short) 6221, "struct.cloneslave", 'D', 64, true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6223, "struct.slaveup", 'U', 64);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6225, "struct.slavedown", 'W', 64);
			menu.add(menuTemp);

			// 主格
			menu.addSeparator();
			menuTemp = newGexMenuItem((short) 6231,
					"struct.maincell", 'M', 2, true);
			menu.add(menuTemp);

			menuTemp = newGexMenuItem((short) 6233,
					"struct.independentcell", 'D', 2);
			menu.add(menuTemp);

			// Kept hidden. Command 6324 is still registered because getDataMenuItems and
			// getMenuItems list it.
			menuTemp = newGexMenuItem((short) 6324,
					"data.pastetoi", 'Y',  64);
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
			menu.add(menuTemp);

			menu.addSeparator();
			// 插入、增加、删除列、向左右移动列
			menu.add(newGexMenuItem((short) 6241,
					"struct.insertcol", '\u009b', 
					3, true));
			menu.add(newGexMenuItem((short) 6243,
					"struct.addcol", '\u009b', 
					9, true));
			menu.add(newGexMenuItem((short) 6245,
					"struct.removecol", '\u007f', 
					3));			
			menuTemp = newGexMenuItem((short) 6247,
					"struct.movecolleft", '%', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6249,
					"struct.movecolright", '\'', 10);
			menu.add(menuTemp);

			// 插入、增加、删除格、向左右移动、向上下移动
			menu.addSeparator();
			menu.add(newGexMenuItem((short) 6251,
					"struct.insertcell", '\u009b', 
					2, true));
			menu.add(newGexMenuItem((short) 6253,
					"struct.insertrightcell", '\u009b', 8));
			menu.add(newGexMenuItem((short) 6255,
					"struct.removecell", '\u007f', 2));
			menu.add(newGexMenuItem((short) 6256, 
					"struct.removeleftcell", '\b', 2));

			menu.addSeparator();
			menu.add(newGexMenuItem((short) 6257,
					"struct.movecellleft", '%', 
					8, true));
			menu.add(newGexMenuItem((short) 6258,
					"struct.movecellright", '\'', 
					8, true));
			menu.add(newGexMenuItem((short) 6259,
					"struct.movecellup", 'P', 64,	true));
			menu.add(newGexMenuItem((short) 6260,
					"struct.movecelldown", 'O', 64,
					true));

		add(menu);
		// //////////////////////////////////////////////////////////
		// ////////////////数据菜单/////////////////////////////////
		// //////////////////////////////////////////////////////////
		menu = getGexMenuItem("data", 'D', true);
		// 增加子带、插入、增加带
		menuTemp = newGexMenuItem((short) 6301, "data.addsubband", '\n', 9, true);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem((short) 6303, "data.insertband", '\n', 2);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem((short) 6305, "data.addband", '\n', 8);
		menu.add(menuTemp);

		menuTemp = newGexMenuItem((short) 6307, "data.cloneband", '\n', 10);
		menu.add(menuTemp);
		// 删除带
		menuTemp = newGexMenuItem((short) 6308, "data.removeband", '\u007f', 1);
		menu.add(menuTemp);
		// 合并带
		menuTemp = newGexMenuItem((short) 6309, "data.mergeband",'M', 64);
		menu.add(menuTemp);
		//删除空带
		menuTemp = newGexMenuItem((short) 6341, "data.delemptyband",'D', 64);
		menu.add(menuTemp);
		
			// 上提、下沉、隐藏带
			menu.addSeparator();
			menuTemp = newGexMenuItem((short) 6311, "data.bandup", '&', 8, true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6313, "data.banddown", '(', 8,true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6315, "data.bandhide",'H', 64);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6316, "data.bandvisible",'O', 64);
			menu.add(menuTemp);
	
			// 同层数据插入/删除
			menuTemp = newGexMenuItem((short) 6318, "data.homocellinsert", '\n', 9);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6319, "data.homocelldelete", '\b', 9);
			menu.add(menuTemp);
		menu.addSeparator();
			// 粘贴主页面、向上下粘贴
			menuTemp = newGexMenuItem((short) 6321, "data.pastehomepageup", '!', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6322, "data.pastehomepagedown", '"', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6326, "data.pastehomoup", '&', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem((short) 6327,"data.pastehomodown",'(',10);
			menu.add(menuTemp);

			// 数据重算
			menuTemp = newGexMenuItem((short) 6331, "data.recalc",'x', 0, true);
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
			menu.add(menuTemp);

		add(menu);
		// //////////////////////////////////////////////////////////////////
		// ///////////////////////报表运算////////////////////////////////////
		menu = getGexMenuItem("operation", 'O', true);

		menu.add(newGexMenuItem((short) 6005,
				"file.duplicate", 'D', 10));
		menu.add(newGexMenuItem((short) 6405,
				"operation.expand", 'X', 10, true));
		menu.add(newGexMenuItem((short) 6461,
				"operation.locate", 'L', 10));
		menuTemp = newGexMenuItem((short) 6462,
				"operation.locate", 'r', 0);
		menuTemp.setVisible(false);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem((short) 6463,
				"operation.select", 'T', 64);
		menuTemp.setVisible(false);
		menu.add(menuTemp);
		menu.add(newGexMenuItem((short) 6407,
				 "operation.filter", 'F', 10));
		menu.add(newGexMenuItem((short) 6409,
				"operation.distinct", 'I', 10));
		menu.add(newGexMenuItem((short) 6411,
				"operation.sort", 'S', 10, true));
		menu.add(newGexMenuItem((short) 6421,
				"operation.group", 'G', 10));
		menuTemp = newGexMenuItem((short) 6413,
				"operation.sortalign", 'A', 10);
		menu.add(menuTemp);

		menu.addSeparator();
		
		menuTemp = newGexMenuItem((short) 6451,
				"operation.join", 'J', 10, true);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem((short) 6453,
				"operation.union", 'U', 10);
		menu.add(menuTemp);

		menuTemp = newGexMenuItem((short) 6465,
				"operation.mergecellset", 'M', 10);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem((short) 6333,
				"data.pasteroot",'N', 10);
		menu.add(menuTemp);


		add(menu);
		//////////////////////////////////////////////////////
		menu = getPrjxMenuItem("tool", 'T', true);
		menuTemp = newCommonMenuItem((short) 130,
				"edit.property1", 'D', 64);
		menu.add(menuTemp);

			// Kept in a field so that resetPasswordMenu can relabel it after construction.
			pswMenuItem = newPrjxMenuItem((short) 2041,
					"file.password", 'W', 64, true);
			boolean isPasswordEnabled = GMGex.isPasswordEnabled();
			pswMenuItem.setVisible(isPasswordEnabled);
			pswMenuItem.setEnabled(isPasswordEnabled);
			menu.add(pswMenuItem);

		menu.add(newGexMenuItem((short) 6501, "tool.localconst", 'N', 64));
		menu.add(newGexMenuItem((short) 6503, "tool.locallist", 'L', 64));

		menu.addSeparator();

		// Hidden. The data source command stays registered under 2221.
		menuTemp = newPrjxMenuItem((short) 2221, "env.datasource", 'S', 64,true);
		menuTemp.setVisible(false);
		menuTemp.setEnabled(false);
		menu.add(menuTemp);

		menu.add(newPrjxMenuItem((short) 6521, "tool.globallist", 'E', 64));

		menuTemp = newCommonMenuItem((short) 145, "configure.filemanager", 'M', 64);
		menuTemp.setVisible(false);
		menu.add(menuTemp);

		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 110,
				"configure.options", 'O', 64, true));
		
		if (ConfigOptions.bIdeConsole) {
			menu.addSeparator();
			menu.add(newCommonMenuItem((short) 115,
					"configure.console", 'A', 64));
		}

		add(menu);

		// The window menu is kept in tmpLiveMenu so that resetLiveMenu can refresh it.
		tmpLiveMenu = getWindowMenu(false);
		
		add(tmpLiveMenu);
		add(getHelpMenu());

		// Command 312 is hidden in every edition. 309 stays visible only in the test version.
		setMenuVisible((short) 312, false);
		
		if (!isTest)
			setMenuVisible((short) 309, false);
		
		// This runs after every item has been built, so all ids in getMenuItems are already
		// registered. Every listed item starts disabled, and resetLiveMenu then rebuilds the
		// window menu state.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	/** A copy of item cmdId that runs listener instead of the menu command. */
	public JMenuItem cloneMenuItem(short cmdId, ActionListener listener) {
		JMenuItem mi = cloneMenuItem(cmdId);
		for (ActionListener l : mi.getActionListeners()) mi.removeActionListener(l);
		mi.addActionListener(listener);
		return mi;
	}

	public void setMenuEnabled(short[] cmdIds, boolean enabled) {
		setEnable(cmdIds, enabled);
	}

	public void resetPasswordMenu(boolean isFull){
		String menuId = isFull ? "file.password" : "file.password2"; 
		// The password item was built by newPrjxMenuItem, so its text comes from the
		// IdePrjxMessage bundle, not from mm. The key is "menu.file.password" or
		// "menu.file.password2".
		pswMenuItem.setText(IdePrjxMessage.get().getMessage("menu."+menuId));
	}
	
	public void setMenuRowColEnabled(boolean isEnabled){
		menuRowCol.setEnabled(isEnabled);
	}
	
	public void resetClearMenuText(boolean isGraph){
		String newText;
		if(isGraph)
		newText= mm.getMessage("menu.edit.cleargraph");
		else
		newText= mm.getMessage("menu.edit.clearvalue");	
		// Only the label changes. The item keeps command 6159 whether it shows the graph or the
		// value wording.
		menuClear.setText(newText);
	}

	/**
	 * Submenu titles come from this class's own resource bundle, under "menu." + menuId.
	 */
	public JMenu getGexMenuItem(String menuId, char mneKey, boolean isMain) {
		return GM.getMenuItem(mm.getMessage("menu." + menuId), mneKey, isMain);
	}

	/**
	 * The command id travels in the item's name and is parsed back here. A name that is not a
	 * valid short throws NumberFormatException. That, like any failure inside the command, is
	 * shown through GM.showException and never leaves the listener.
	 */
	private ActionListener menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String menuId = "";
			try {
				JMenuItem mi = ((JMenuItem) e.getSource());
				menuId = mi.getName();
				short cmdId = Short.parseShort(menuId);
				GMGex.executeCmd(cmdId);
			} catch (Exception ex) {
				GM.showException(ex);
			}
		}
	};

	/**
	 * Shortcut for an item without an icon.
	 */
	private JMenuItem newGexMenuItem(short cmdId, String menuId, char mneKey,
	int mask) {
		return newGexMenuItem(cmdId, menuId, mneKey, mask, false);
	}

	private JMenuItem newGexMenuItem(short cmdId, String menuId, char mneKey,
			int mask, boolean hasIcon) {
		String menuText = menuId;
		// Only an id with a dot after its first character is treated as a resource key and looked
		// up as "menu." + id. Anything else is used verbatim as the label.
		if (menuText.indexOf('.') > 0) {
			menuText = mm.getMessage("menu." + menuId);
		}
		return newMenuItem(cmdId, menuId, mneKey, mask, hasIcon, menuText);
	}

	/**
	 * Every item built here shares menuAction. Clicking it runs GMGex.executeCmd with cmdId.
	 */
	private JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			int mask, boolean hasIcon, String menuText)
	{
		JMenuItem mItem = GM.getMenuItem(cmdId, menuId, mneKey, mask, hasIcon,
				menuText);
		mItem.addActionListener(menuAction);
		// Items are registered by cmdId, and later lookups by id (setEnable, setMenuVisible, the
		// id arrays below) go through this registration. Each id should therefore be given to only
		// one item.
		menuItems.put(cmdId, mItem);
		return mItem;
	}

	/**
	 * Ids for the structure menu, plus 6261 (freeze header) and 6335 (insert graph) from the edit
	 * menu.
	 */
	public short[] getSturctMenuItems() {
		return new short[] { 6201, 6203, 6211, 6213, 6217, 6221, 6223, 6225,
				6241, 6243, 6245, 6247, 6249, 6251, 6253, 6255, 6256, 6261,
				6231, 6233, 6257, 6258, 6259, 6260, 6335 };
	}

	/**
	 * Ids for the data menu. It also includes 6189 and the graph commands 6335 to 6338 from the
	 * edit menu, and 6465 from the operation menu.
	 */
	public short[] getDataMenuItems() {
		return new short[] { 6301, 6303, 6305, 6307, 6308, 6309, 6341, 6311,
				6313, 6315, 6316, 6318, 6319, 6321, 6322, 6326, 6327, 6189,
				6324, 6331, 6333, 6335, 6336, 6337, 6338, 6465 };
	}

	/**
	 * 6333 and 6465 appear both here and in getDataMenuItems, so both groups contain them.
	 */
	public short[] getOptMenuItems() {
		return new short[] { 6401, 6405, 6461, 6462, 6463, 6407, 6409, 6411,
				6413, 6421, 6451, 6453, 6333, 6465 };
	}

	/**
	 * These items start disabled in the constructor. The list also holds 2011 (save), built by
	 * newPrjxMenuItem, and leaves out file commands such as open and close.
	 */
	public short[] getMenuItems() {
		short[] menus = { 2011, 6023, 6021, 6101, 6103, 6111, 6113, 6115,
				6150, 6151, 6152, 6153, 6154, 6155, 6156, 6157, 6159,
				6161, 6163, 6165, 6167, 6171, 6173, 6175, 6177,
				6181, 6183, 6159, 6187, 6189, 6191, 6193,
				6201, 6203, 6211, 6213, 6217, 6221, 6223, 6225,
				6241, 6243, 6245, 6247, 6249, 6251, 6253, 6255, 6256,
				6261, 6231, 6233, 6257, 6258, 6259, 6260,
				6335, 6511,
				6301, 6303, 6305, 6307, 6308, 6309, 6341, 6311, 6313,
				6315, 6316, 6318, 6319, 6321, 6322, 6324, 6326, 6327,
				6331, 6333, 6335, 6465, 6336, 6337, 6338,
				6501, 6503,
				6005, 6401, 6405, 6461, 6462, 6463, 6407, 6409, 6411,
				6413, 6421, 6451, 6453,
		};

		return menus;
	}

	/**
	 * Errors are reported to the user and not passed to the caller.
	 */
	public void executeCmd(short cmdId) {
		try {
			GMGex.executeCmd(cmdId);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	public void dataSourceConnected() {
	}

	/**
	 * This delegates to GMGex, the same flag the constructor uses to hide test-only items.
	 */
	public boolean isTestVersion() {
		return GMGex.isTestVersion();
	}

}
