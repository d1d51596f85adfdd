/*
 * Builds the menu bar of the Gex editor and routes menu picks to Gex commands. The constructor
 * fills the File, Edit, Struct, Data, Operation and Tool menus in that order, then adds the window
 * and help menus. Each GMGex feature flag and ConfigOptions switch is read once, at construction,
 * to decide which items are visible, so a later flag change does not alter a menu that is already
 * built. Items made by newGexMenuItem share one listener that turns the item's name into a command
 * id for GMGex.executeCmd. The short-array getters return command-id groups that setMenuEnabled
 * can switch as a block, and the constructor ends by disabling the largest group.
 */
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

/**
 * Command ids come from two places: literal shorts for items built through the inherited common
 * and prjx factories, and GCGex constants for the Gex items. Some ids, such as 2011 for Save,
 * appear in both the construction code and getMenuItems, so the two must stay in step.
 */
public class MenuGex extends PrjxAppMenu {
	private static final long serialVersionUID = 1L;

	//// 多语言
	private MessageManager mm = IdeGexMessage.get();

	/**
	 * Kept after construction so setMenuRowColEnabled can switch the whole row/column submenu at
	 * once, without touching its eight items one by one.
	 */
	private JMenu menuRowCol;
	/**
	 * The clear-value item, kept so resetClearMenuText can retitle it.
	 */
	private JMenuItem menuClear;
	/**
	 * Password item, kept so resetPasswordMenu can change its label; assigned in the constructor,
	 * so it is set before any other method can run.
	 */
	private JMenuItem pswMenuItem;

	/**
	 * Items are added in the order they appear on screen, so moving a call moves the item; each
	 * conditional separator is tied to the flag of the group above it.
	 */
	public MenuGex() {
		// Read once and used twice: to hide the text-file export item and, near the end, to hide
		// command 309 outside test builds.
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
		// Shared by the Excel import items and the Excel export item, so one flag controls both
		// directions.
		boolean isExcelEnabled = GMGex.isExcelEnabled();
		// 文本文件处理
		temp = getGexMenuItem("file.import", 'I', false);
			// Items in this submenu are registered under their GCGex ids like any other, so an
			// import command can also be run through executeCmd.
			temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_TXT_TITLE,
					"file.importtxt", 'T', 64, true));
			temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_TXT, "file.importtxtnone",
					'X', 64));
			
			JMenuItem bigTxt = newGexMenuItem(GCGex.iGEX_IMPORT_BIG_TXT, 
					"file.importbigtxt", 'B', 64);
			temp.add(bigTxt);
			
			JMenuItem importExcelT = newGexMenuItem(GCGex.iGEX_IMPORT_EXCEL_TITLE,
					"file.importexcel", 'E', 64, true);
			// Disabled as well as hidden: a disabled JMenuItem fires no action, so the command
			// cannot run through this item, not even by its accelerator.
			importExcelT.setVisible(isExcelEnabled);
			importExcelT.setEnabled(isExcelEnabled);
			temp.add(importExcelT);
			
			JMenuItem importExcel = newGexMenuItem(GCGex.iGEX_IMPORT_EXCEL,
					"file.importexcelnone", 'L', 64);
			importExcel.setVisible(isExcelEnabled);
			importExcel.setEnabled(isExcelEnabled);
			temp.add(importExcel);
			temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_CSV_TITLE,
					"file.importcsv", 'C', 64));
			temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_CSV,
					"file.importcsvnone", 'V', 64));
			
			JMenuItem menuTemp6 = newGexMenuItem(GCGex.iGEX_IMPORT_DATALOGIC,
					"file.importdatalogic", 'A', 64, true);
			// Only hidden, not disabled, unlike the Excel items above; its state otherwise follows
			// whatever the item factory sets.
			menuTemp6.setVisible(GMGex.isEnvEnabled());
			temp.add(menuTemp6);
			

			menu.add(temp);
		
		menu.add(newPrjxMenuItem((short) 2005, "file.close", 'W',
				2));
		// A second close entry under command 2006, with the same label as 2005, that is added to
		// the menu but never shown.
		JMenuItem mClose = newPrjxMenuItem((short) 2006, "file.close", 's',
				2);
		mClose.setVisible(false);
		menu.add(mClose);
		menu.add(newPrjxMenuItem((short) 2007,
				"file.closeall", 'C', 64));
		menu.addSeparator();
		// One flag governs Save, Save As, the Export submenu, Save All, and Cut, Copy and Copy
		// Peer in the Edit menu; Paste stays visible either way.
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
			// Hiding the submenu hides all its children, but each child keeps its own flags, for
			// example the Excel export item also follows isExcelEnabled.
			temp.setVisible(canOutput);
			temp.setEnabled(canOutput);
			temp.add(newGexMenuItem(GCGex.iEXPORT_TXT,
					"file.export.text", 'T', 64, true));
			JMenuItem exportExcel = newGexMenuItem(GCGex.iEXPORT_EXCEL,
					"file.export.excel", 'E', 64, true);
			exportExcel.setVisible(isExcelEnabled);
			exportExcel.setEnabled(isExcelEnabled);
			temp.add(exportExcel);
			temp.add(newGexMenuItem(GCGex.iEXPORT_HTML,
					"file.exporthtml", 'H', 64, true));
			menuTemp = newGexMenuItem(GCGex.iEXPORT_TSX,
					"file.exporttsx", 'C', 64, true);
			// Visible only in test builds, but never disabled here.
			menuTemp.setVisible(isTest);
			temp.add(menuTemp);
			menu.add(temp);

		menuTemp = newPrjxMenuItem((short) 2015, "file.saveall",
				'V', 64, true);
		menuTemp.setVisible(canOutput);
		menuTemp.setEnabled(canOutput);
		menu.add(menuTemp);
		// The separator is added only when the save group is shown, so a hidden group leaves no
		// doubled separator; the print and undo blocks below follow the same rule.
		if (canOutput)
			menu.addSeparator();
		// 打印
		menuTemp = newGexMenuItem(GCGex.iFILE_PRINTSETUP,
				"file.printsetup", 'T', 64, true);
		menu.add(menuTemp);
		
		// Print setup above is always visible; only the print item itself depends on this flag.
		boolean isPrintEnabled = GMGex.isPrintEnabled(); 
		menuTemp = newGexMenuItem(GCGex.iFILE_PRINT,
				"file.print", 'P', 2, true);

		menuTemp.setVisible(isPrintEnabled);
		menuTemp.setEnabled(isPrintEnabled);
		menu.add(menuTemp);
		if (isPrintEnabled)
			menu.addSeparator();

		// Adds the recent-files submenu; the getRecentConn result on the next line is not added to
		// this menu.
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
			menuTemp = newGexMenuItem(GCGex.iUNDO,
					"edit.undo", 'Z', 2, true);
			// ConfigOptions.bUseUndo is read here only, so turning undo on or off later does not
			// show or hide these items until the menu is rebuilt.
			menuTemp.setVisible(ConfigOptions.bUseUndo);
			menuTemp.setEnabled(ConfigOptions.bUseUndo);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iREDO,
					"edit.redo", 'Y', 2, true);
			menuTemp.setVisible(ConfigOptions.bUseUndo);
			menuTemp.setEnabled(ConfigOptions.bUseUndo);
			menu.add(menuTemp);
			if (ConfigOptions.bUseUndo) {
				menu.addSeparator();
			}

		// Built hidden and disabled, yet listed in getOptMenuItems and getMenuItems, so a block
		// enable through setMenuEnabled can enable it while it stays invisible.
		menuTemp = newGexMenuItem(GCGex.iSET_PARENT,
				"operation.setparent", 'O', 64, true);
		menuTemp.setEnabled(false);
		menuTemp.setVisible(false);
		menu.add(menuTemp);

		menu.add(newGexMenuItem(GCGex.iSELECT_HOMOCELL_ALL,
				"edit.selecthomoall", 'H', 2));
		menu.add(newGexMenuItem(GCGex.iSELECT_HOMOCELL_ABOVE,
				"edit.selecthomoabove", 'A', 64));
		menu.add(newGexMenuItem(GCGex.iSELECT_HOMOCELL_BELOW,
				"edit.selecthomobelow", 'B', 64));
		menu.addSeparator();
			// 复制-粘贴
			temp = getGexMenuItem("edit.copypaste", 'C', false);
			//cut
			JMenuItem cutMi = newGexMenuItem(GCGex.iCUT,
					"edit.cut", 'X', 2, true);
			cutMi.setVisible(canOutput);
			cutMi.setEnabled(canOutput);
			temp.add(cutMi);
			//copy
			JMenuItem copy = newGexMenuItem(GCGex.iCOPY,
					"edit.copy", 'C', 2, true);
			copy.setVisible(canOutput);
			copy.setEnabled(canOutput);
			temp.add(copy);
			//copy peer
			JMenuItem copyPeer = newGexMenuItem(GCGex.iCOPY_PEER,
					"edit.copypeer", 'C', 10);
			copyPeer.setVisible(canOutput);
			copyPeer.setEnabled(canOutput);
			temp.add(copyPeer);
			//paste
			temp.add(newGexMenuItem(GCGex.iPASTE,
					"edit.paste", 'V', 2, true));
			//paste peer
			temp.add(newGexMenuItem(GCGex.iPASTE_PEER,
					"edit.pastepeer", 'V', 10));
			// miCross is reused for the reverse variant; each item stays registered under its own
			// id even though the local variable is overwritten.
			JMenuItem miCross = newGexMenuItem(GCGex.iPASTE_CROSS,
					"edit.pastecross", 'O', 64);
			miCross.setVisible(false);
			miCross.setEnabled(false);
			temp.add(miCross);
			miCross = newGexMenuItem(GCGex.iPASTE_CROSS_REVERSE,
					"edit.pastecrossreverse", 'R', 64);
			miCross.setVisible(false);
			miCross.setEnabled(false);
			temp.add(miCross);

			//paste row
			temp.add(newGexMenuItem(GCGex.iPASTE_BAND,
					"edit.pasterow", 'B', 10));
			menu.add(temp);
			menu.addSeparator();

			// 行列操作
			menuRowCol = getGexMenuItem("edit.rowcol", 'O', false);
			// Row items come first, then column items with matching labels; only the two property
			// entries carry icons.
			menuRowCol.add(newGexMenuItem(GCGex.iROW_PROPERTY,
					"edit.rowprop", 'P', 64, true));
			menuRowCol.add(newGexMenuItem(GCGex.iROW_ADJUST,
					"edit.rowadjust", 'A', 64, false));
			menuRowCol.add(newGexMenuItem(GCGex.iROW_HIDE,
					"edit.rowhide", 'H', 64, false));
			menuRowCol.add(newGexMenuItem(GCGex.iROW_VISIBLE,
					"edit.rowvisible", 'S', 64, false));
			menuRowCol.add(newGexMenuItem(GCGex.iCOL_PROPERTY,
					"edit.colprop", 'P', 64, true));
			menuRowCol.add(newGexMenuItem(GCGex.iCOL_ADJUST,
					"edit.coladjust", 'A', 64, false));
			menuRowCol.add(newGexMenuItem(GCGex.iCOL_HIDE,
					"edit.colhide", 'H', 64, false));
			menuRowCol.add(newGexMenuItem(GCGex.iCOL_VISIBLE,
					"edit.colvisible", 'S', 64, false));

			menu.add(menuRowCol);
			menu.addSeparator();
			// 合并
			menu.add(newGexMenuItem(GCGex.iMERGE,
					"edit.merge", 'M', 64, true));
			// Cell properties follow the appearance flag read just before the Edit menu was
			// started.
			JMenuItem cp = newGexMenuItem(GCGex.iCELL_PROPERTY,
					"edit.cellprop", 'F', 64);
			cp.setVisible(isUIEnabled);
			cp.setEnabled(isUIEnabled);
			menu.add(cp);

			// A prjx command built hidden and disabled; it is not in getMenuItems, so the final
			// disable pass never touches it.
			menuTemp = newPrjxMenuItem((short) 2101, "edit.tips",
					'T', 64);
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
			menu.add(menuTemp);

			// The clear-value, clear-expression and clear-homo-value items share the same key
			// character and differ only by mask.
			menuClear = newGexMenuItem(GCGex.iCLEAR_VALUE,
					"edit.clearvalue", '\u007f', 0, true);
			menu.add(menuClear);
			menuTemp = newGexMenuItem(GCGex.iCLEAR_EXP,
					"edit.clear", '\u007f', 8);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iCLEAR_HOMO_VALUE,
					"edit.delhomoval", '\u007f', 9);
			menu.add(menuTemp);

		menu.addSeparator();
		menu.add(newGexMenuItem(GCGex.iSEARCH,
				"edit.search", 'F', 2, true));
		menu.add(newGexMenuItem(GCGex.iREPLACE,
				"edit.replace", 'R', 2, true));
		menu.addSeparator();
		menu.add(newGexMenuItem(GCGex.iBAND_HEADER,
				"struct.freezeheader", 'F', 64, true));
		
			menu.add(newGexMenuItem(GCGex.iZOOM, "tool.zoom",
					'Z', 64));
		// 统计图
		boolean isGraph = GMGex.isGraphEnabled();

		// The graph separator and the four graph items all follow isGraph, so with graphs off this
		// menu ends at the zoom item.
		if(isGraph)
			menu.addSeparator();

		menuTemp = newGexMenuItem(GCGex.iINSERT_GRAPH, "data.insertgraph", 'H', 64, true);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		menuTemp = newGexMenuItem(GCGex.iGRAPH_PROPERTY, "data.graphproperty", 'P', 64);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		menuTemp = newGexMenuItem(GCGex.iGRAPH_TOTOP, "data.graphtotop", 'T', 64);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		menuTemp = newGexMenuItem(GCGex.iGRAPH_TOBOTTOM, "data.graphtobottom", 'K', 64);
		menuTemp.setVisible(isGraph);
		menuTemp.setEnabled(isGraph);
		menu.add(menuTemp);
		
		
		add(menu);
		
		// ///////////////////////////////////////////////////////////////////////////
		// ////////////////二维结构/////////////////////////////////////////////////////
		menu = getGexMenuItem("struct", 'S', true);
			// Structure items; most of their ids are also returned by getSturctMenuItems so they
			// can be switched together.
			menuTemp = newGexMenuItem(GCGex.iADD_CHILD, "struct.addchild", 'S', 64, true);
			menu.add(menuTemp);

			menuTemp = newGexMenuItem(GCGex.iSPLIT_MASTER, "struct.splitmaster",'G', 64);
			menu.add(menuTemp);


			// 插入、增加、删除从格、上移、下移
			menuTemp = newGexMenuItem(GCGex.iINSERT_SLAVE, "struct.insertslave", 'I', 64);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iADD_SLAVE, "struct.addslave", 'A', 64, true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iREMOVE_SLAVE, "struct.removeslave", 'R', 64);
			menu.add(menuTemp);
			menu.addSeparator();
			menuTemp = newGexMenuItem(GCGex.iCLONE_SLAVE, "struct.cloneslave", 'D', 64, true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iSLAVE_UP, "struct.slaveup", 'U', 64);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iSLAVE_DOWN, "struct.slavedown", 'W', 64);
			menu.add(menuTemp);

			// 主格
			menu.addSeparator();
			menuTemp = newGexMenuItem(GCGex.iMAIN_CELL,
					"struct.maincell", 'M', 2, true);
			menu.add(menuTemp);

			menuTemp = newGexMenuItem(GCGex.iINDEPENDENT_CELL,
					"struct.independentcell", 'D', 2);
			menu.add(menuTemp);

			// Hidden paste-to-independent command; it still counts in getDataMenuItems and
			// getMenuItems.
			menuTemp = newGexMenuItem(GCGex.iPASTE_TO_INDEPENDENT,
					"data.pastetoi", 'Y',  64);
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
			menu.add(menuTemp);

			menu.addSeparator();
			// 插入、增加、删除列、向左右移动列
			menu.add(newGexMenuItem(GCGex.iINSERT_COL,
					"struct.insertcol", '\u009b', 
					3, true));
			menu.add(newGexMenuItem(GCGex.iADD_COL,
					"struct.addcol", '\u009b', 
					9, true));
			menu.add(newGexMenuItem(GCGex.iREMOVE_COL,
					"struct.removecol", '\u007f', 
					3));			
			menuTemp = newGexMenuItem(GCGex.iMOVE_COL_LEFT,
					"struct.movecolleft", '%', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iMOVE_COL_RIGHT,
					"struct.movecolright", '\'', 10);
			menu.add(menuTemp);

			// 插入、增加、删除格、向左右移动、向上下移动
			menu.addSeparator();
			menu.add(newGexMenuItem(GCGex.iINSERT_CELL,
					"struct.insertcell", '\u009b', 
					2, true));
			menu.add(newGexMenuItem(GCGex.iINSERT_RIGHT_CELL,
					"struct.insertrightcell", '\u009b', 8));
			menu.add(newGexMenuItem(GCGex.iREMOVE_CELL,
					"struct.removecell", '\u007f', 2));
			menu.add(newGexMenuItem(GCGex.iREMOVE_LEFT_CELL, 
					"struct.removeleftcell", '\b', 2));

			menu.addSeparator();
			menu.add(newGexMenuItem(GCGex.iMOVE_CELL_LEFT,
					"struct.movecellleft", '%', 
					8, true));
			menu.add(newGexMenuItem(GCGex.iMOVE_CELL_RIGHT,
					"struct.movecellright", '\'', 
					8, true));
			menu.add(newGexMenuItem(GCGex.iMOVE_CELL_UP,
					"struct.movecellup", 'P', 64,	true));
			menu.add(newGexMenuItem(GCGex.iMOVE_CELL_DOWN,
					"struct.movecelldown", 'O', 64,
					true));

		add(menu);
		// //////////////////////////////////////////////////////////
		// ////////////////数据菜单/////////////////////////////////
		// //////////////////////////////////////////////////////////
		menu = getGexMenuItem("data", 'D', true);
		// 增加子带、插入、增加带
		menuTemp = newGexMenuItem(GCGex.iINSERT_SUB_BAND, "data.addsubband", '\n', 9, true);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem(GCGex.iINSERT_BAND, "data.insertband", '\n', 2);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem(GCGex.iADD_BAND, "data.addband", '\n', 8);
		menu.add(menuTemp);

		menuTemp = newGexMenuItem(GCGex.iCLONE_BAND, "data.cloneband", '\n', 10);
		menu.add(menuTemp);
		// 删除带
		menuTemp = newGexMenuItem(GCGex.iREMOVE_BAND, "data.removeband", '\u007f', 1);
		menu.add(menuTemp);
		// 合并带
		menuTemp = newGexMenuItem(GCGex.iMERGE_BAND, "data.mergeband",'M', 64);
		menu.add(menuTemp);
		//删除空带
		menuTemp = newGexMenuItem(GCGex.iDELETE_EMPTY_BAND, "data.delemptyband",'D', 64);
		menu.add(menuTemp);
		
			// 上提、下沉、隐藏带
			menu.addSeparator();
			menuTemp = newGexMenuItem(GCGex.iBAND_UP, "data.bandup", '&', 8, true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iBAND_DOWN, "data.banddown", '(', 8,true);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iBAND_HIDE, "data.bandhide",'H', 64);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iBAND_VISIBLE, "data.bandvisible",'O', 64);
			menu.add(menuTemp);
	
			// 同层数据插入/删除
			menuTemp = newGexMenuItem(GCGex.iHOMOCELL_INSERT, "data.homocellinsert", '\n', 9);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iHOMOCELL_DELETE, "data.homocelldelete", '\b', 9);
			menu.add(menuTemp);
		menu.addSeparator();
			// 粘贴主页面、向上下粘贴
			menuTemp = newGexMenuItem(GCGex.iPASTE_HOMOCELL_PAGEUP, "data.pastehomepageup", '!', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iPASTE_HOMOCELL_PAGEDOWN, "data.pastehomepagedown", '"', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iPASTE_HOMOCELL_UP, "data.pastehomoup", '&', 10);
			menu.add(menuTemp);
			menuTemp = newGexMenuItem(GCGex.iPASTE_HOMOCELL_DOWN,"data.pastehomodown",'(',10);
			menu.add(menuTemp);

			// 数据重算
			menuTemp = newGexMenuItem(GCGex.iRECALC, "data.recalc",'x', 0, true);
			// Recalculate is built with icon and mask 0 but kept hidden and disabled.
			menuTemp.setVisible(false);
			menuTemp.setEnabled(false);
			menu.add(menuTemp);

		add(menu);
		// //////////////////////////////////////////////////////////////////
		// ///////////////////////报表运算////////////////////////////////////
		menu = getGexMenuItem("operation", 'O', true);

		menu.add(newGexMenuItem(GCGex.iDUPLICATE,
				"file.duplicate", 'D', 10));
		menu.add(newGexMenuItem(GCGex.iEXPAND,
				"operation.expand", 'X', 10, true));
		menu.add(newGexMenuItem(GCGex.iLOCATE,
				"operation.locate", 'L', 10));
		// Same label key as the visible locate item above but a separate command id; hidden only,
		// so it stays in the registry for id-based calls.
		menuTemp = newGexMenuItem(GCGex.iLOCATE_QUICK,
				"operation.locate", 'r', 0);
		menuTemp.setVisible(false);
		menu.add(menuTemp);
		// Hidden select command, also included in both the operation and full id lists.
		menuTemp = newGexMenuItem(GCGex.iSELECT,
				"operation.select", 'T', 64);
		menuTemp.setVisible(false);
		menu.add(menuTemp);
		menu.add(newGexMenuItem(GCGex.iFILTER,
				 "operation.filter", 'F', 10));
		menu.add(newGexMenuItem(GCGex.iDISTINCT,
				"operation.distinct", 'I', 10));
		menu.add(newGexMenuItem(GCGex.iSORT,
				"operation.sort", 'S', 10, true));
		menu.add(newGexMenuItem(GCGex.iGROUP,
				"operation.group", 'G', 10));
		menuTemp = newGexMenuItem(GCGex.iSORT_ALIGN,
				"operation.sortalign", 'A', 10);
		menu.add(menuTemp);

		menu.addSeparator();
		
		menuTemp = newGexMenuItem(GCGex.iJOIN,
				"operation.join", 'J', 10, true);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem(GCGex.iUNION,
				"operation.union", 'U', 10);
		menu.add(menuTemp);

		menuTemp = newGexMenuItem(GCGex.iMERGE_CELLSET,
				"operation.mergecellset", 'M', 10);
		menu.add(menuTemp);
		menuTemp = newGexMenuItem(GCGex.iPASTE_ROOT,
				"data.pasteroot",'N', 10);
		menu.add(menuTemp);


		add(menu);
		//////////////////////////////////////////////////////
		menu = getPrjxMenuItem("tool", 'T', true);
		// The Tool menu starts with the prjx top-level menu rather than the Gex one, so its title
		// comes from the prjx messages.
		menuTemp = newCommonMenuItem((short) 130,
				"edit.property1", 'D', 64);
		menu.add(menuTemp);

			// Created with the full-password label; resetPasswordMenu may switch it to the short
			// variant later.
			pswMenuItem = newPrjxMenuItem((short) 2041,
					"file.password", 'W', 64, true);
			boolean isPasswordEnabled = GMGex.isPasswordEnabled();
			pswMenuItem.setVisible(isPasswordEnabled);
			pswMenuItem.setEnabled(isPasswordEnabled);
			menu.add(pswMenuItem);

		menu.add(newGexMenuItem(GCGex.iLOCAL_CONST, "tool.localconst", 'N', 64));
		menu.add(newGexMenuItem(GCGex.iLOCAL_LIST, "tool.locallist", 'L', 64));

		menu.addSeparator();

		// Data-source command built hidden and disabled; dataSourceConnected below does nothing
		// with it.
		menuTemp = newPrjxMenuItem((short) 2221, "env.datasource", 'S', 64,true);
		menuTemp.setVisible(false);
		menuTemp.setEnabled(false);
		menu.add(menuTemp);

		menu.add(newPrjxMenuItem(GCGex.iGLOBAL_LIST, "tool.globallist", 'E', 64));

		// Only hidden; its enabled state is left as the common factory made it.
		menuTemp = newCommonMenuItem((short) 145, "configure.filemanager", 'M', 64);
		menuTemp.setVisible(false);
		menu.add(menuTemp);

		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 110,
				"configure.options", 'O', 64, true));
		
		// The console entry exists only when bIdeConsole was set at construction; otherwise the
		// item is never created.
		if (ConfigOptions.bIdeConsole) {
			menu.addSeparator();
			menu.add(newCommonMenuItem((short) 115,
					"configure.console", 'A', 64));
		}

		add(menu);

		// The window menu is stored in the inherited tmpLiveMenu field before being added, because
		// resetLiveMenu at the end works with that menu.
		tmpLiveMenu = getWindowMenu(false);
		
		add(tmpLiveMenu);
		add(getHelpMenu());

		// Command 312 is always hidden; 309 is hidden unless this is a test build.
		setMenuVisible((short) 312, false);
		
		if (!isTest)
			setMenuVisible((short) 309, false);
		
		// Every id in getMenuItems starts disabled, so the editing commands remain off until a
		// caller enables them; file, window and help items not in that list keep their factory
		// state.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	/** A copy of item cmdId that runs listener instead of the menu command. */
	public JMenuItem cloneMenuItem(short cmdId, ActionListener listener) {
		// The copy comes from the inherited cloneMenuItem, so the original item in this bar keeps
		// its own listeners.
		JMenuItem mi = cloneMenuItem(cmdId);
		// getActionListeners returns an array, so removing while looping is sound; every listener
		// on the copy, menuAction included, is dropped, and only the given one runs.
		for (ActionListener l : mi.getActionListeners()) mi.removeActionListener(l);
		mi.addActionListener(listener);
		return mi;
	}

	/**
	 * Thin public wrapper over the inherited setEnable, meant for the id groups returned by the
	 * getters below.
	 */
	public void setMenuEnabled(short[] cmdIds, boolean enabled) {
		setEnable(cmdIds, enabled);
	}

	public void resetPasswordMenu(boolean isFull){
		// For example, isFull true looks up "menu.file.password" and false looks up
		// "menu.file.password2", both in the IdePrjxMessage bundle rather than mm.
		String menuId = isFull ? "file.password" : "file.password2"; 
		pswMenuItem.setText(IdePrjxMessage.get().getMessage("menu."+menuId));
	}
	
	/**
	 * Changes only the submenu itself; the state of its items is left as it was.
	 */
	public void setMenuRowColEnabled(boolean isEnabled){
		menuRowCol.setEnabled(isEnabled);
	}
	
	public void resetClearMenuText(boolean isGraph){
		String newText;
		// The graph wording is used when isGraph is true, otherwise the plain clear-value wording;
		// only the label changes, and the item keeps its command id iCLEAR_VALUE.
		if(isGraph)
		newText= mm.getMessage("menu.edit.cleargraph");
		else
		newText= mm.getMessage("menu.edit.clearvalue");	
		menuClear.setText(newText);
	}

	/**
	 * Builds a submenu or top-level menu, depending on isMain, whose title is the mm text for
	 * "menu." plus menuId; e.g. "edit.rowcol" looks up "menu.edit.rowcol".
	 */
	public JMenu getGexMenuItem(String menuId, char mneKey, boolean isMain) {
		return GM.getMenuItem(mm.getMessage("menu." + menuId), mneKey, isMain);
	}

	/**
	 * Shared by every item made through newMenuItem. It needs the item's name to hold the command
	 * id as a decimal string; for example, a name of "2011" runs command 2011.
	 */
	private ActionListener menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String menuId = "";
			try {
				// The source is cast to JMenuItem, so this listener only works on menu items; any
				// other source throws, and the catch below reports it.
				JMenuItem mi = ((JMenuItem) e.getSource());
				menuId = mi.getName();
				// A null or non-numeric name, or a value outside the short range, makes parseShort
				// throw NumberFormatException, which is then reported, not run.
				short cmdId = Short.parseShort(menuId);
				GMGex.executeCmd(cmdId);
			} catch (Exception ex) {
				// Any failure, including one raised inside the command, is shown to the user
				// instead of escaping into the Swing event thread.
				GM.showException(ex);
			}
		}
	};

	/**
	 * Convenience form for items with no icon.
	 */
	private JMenuItem newGexMenuItem(short cmdId, String menuId, char mneKey,
	int mask) {
		return newGexMenuItem(cmdId, menuId, mneKey, mask, false);
	}

	/**
	 * Gex items get their text from mm, while the inherited prjx and common factories use their
	 * own bundles.
	 */
	private JMenuItem newGexMenuItem(short cmdId, String menuId, char mneKey,
			int mask, boolean hasIcon) {
		String menuText = menuId;
		// Only ids with a dot after the first character are looked up; "edit.cut" becomes key
		// "menu.edit.cut", while an id with no dot, or one that starts with a dot, is used as the
		// text itself.
		if (menuText.indexOf('.') > 0) {
			menuText = mm.getMessage("menu." + menuId);
		}
		// menuId is passed through as well as the resolved text, so the item factory receives
		// both.
		return newMenuItem(cmdId, menuId, mneKey, mask, hasIcon, menuText);
	}

	/**
	 * The one place where Gex items get their listener and registration, so any new Gex item
	 * should come through here or it will not respond.
	 */
	private JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			int mask, boolean hasIcon, String menuText)
	{
		JMenuItem mItem = GM.getMenuItem(cmdId, menuId, mneKey, mask, hasIcon,
				menuText);
		// This listener is what routes a pick to GMGex.executeCmd; it is also the listener that
		// the two-argument cloneMenuItem strips from its copy.
		mItem.addActionListener(menuAction);
		// Registers the item in the inherited menuItems table under cmdId, the key that the
		// id-based helpers such as setEnable and setMenuVisible use.
		menuItems.put(cmdId, mItem);
		return mItem;
	}

	/**
	 * Groups by command, not by menu: iBAND_HEADER and iINSERT_GRAPH sit in the Edit menu but are
	 * listed here. A new array is returned on each call, so callers may change it freely.
	 */
	public short[] getSturctMenuItems() {
		return new short[] { GCGex.iADD_CHILD, GCGex.iSPLIT_MASTER, GCGex.iINSERT_SLAVE, GCGex.iADD_SLAVE, GCGex.iREMOVE_SLAVE, GCGex.iCLONE_SLAVE, GCGex.iSLAVE_UP, GCGex.iSLAVE_DOWN,
				GCGex.iINSERT_COL, GCGex.iADD_COL, GCGex.iREMOVE_COL, GCGex.iMOVE_COL_LEFT, GCGex.iMOVE_COL_RIGHT, GCGex.iINSERT_CELL, GCGex.iINSERT_RIGHT_CELL, GCGex.iREMOVE_CELL, GCGex.iREMOVE_LEFT_CELL, GCGex.iBAND_HEADER,
				GCGex.iMAIN_CELL, GCGex.iINDEPENDENT_CELL, GCGex.iMOVE_CELL_LEFT, GCGex.iMOVE_CELL_RIGHT, GCGex.iMOVE_CELL_UP, GCGex.iMOVE_CELL_DOWN, GCGex.iINSERT_GRAPH };
	}

	/**
	 * Mixes items from several menus, for example iCLEAR_HOMO_VALUE and the graph items from Edit,
	 * iPASTE_TO_INDEPENDENT from Struct, and iPASTE_ROOT and iMERGE_CELLSET from Operation.
	 */
	public short[] getDataMenuItems() {
		return new short[] { GCGex.iINSERT_SUB_BAND, GCGex.iINSERT_BAND, GCGex.iADD_BAND, GCGex.iCLONE_BAND, GCGex.iREMOVE_BAND, GCGex.iMERGE_BAND, GCGex.iDELETE_EMPTY_BAND, GCGex.iBAND_UP,
				GCGex.iBAND_DOWN, GCGex.iBAND_HIDE, GCGex.iBAND_VISIBLE, GCGex.iHOMOCELL_INSERT, GCGex.iHOMOCELL_DELETE, GCGex.iPASTE_HOMOCELL_PAGEUP, GCGex.iPASTE_HOMOCELL_PAGEDOWN, GCGex.iPASTE_HOMOCELL_UP, GCGex.iPASTE_HOMOCELL_DOWN, GCGex.iCLEAR_HOMO_VALUE,
				GCGex.iPASTE_TO_INDEPENDENT, GCGex.iRECALC, GCGex.iPASTE_ROOT, GCGex.iINSERT_GRAPH, GCGex.iGRAPH_TOTOP, GCGex.iGRAPH_TOBOTTOM, GCGex.iGRAPH_PROPERTY, GCGex.iMERGE_CELLSET };
	}

	/**
	 * Includes iSET_PARENT, which is built hidden in the Edit menu, along with the hidden
	 * iLOCATE_QUICK and iSELECT.
	 */
	public short[] getOptMenuItems() {
		return new short[] { GCGex.iSET_PARENT, GCGex.iEXPAND, GCGex.iLOCATE, GCGex.iLOCATE_QUICK, GCGex.iSELECT, GCGex.iFILTER, GCGex.iDISTINCT, GCGex.iSORT,
				GCGex.iSORT_ALIGN, GCGex.iGROUP, GCGex.iJOIN, GCGex.iUNION, GCGex.iPASTE_ROOT, GCGex.iMERGE_CELLSET };
	}

	/**
	 * The set the constructor disables at the end. It leaves out new, open, import, export, close,
	 * the global list and options, so those keep their initial state.
	 */
	public short[] getMenuItems() {
		// 2011 is the literal id given to the Save item in the constructor; some ids, such as
		// iCLEAR_VALUE and iINSERT_GRAPH, appear more than once in this list.
		short[] menus = { 2011, GCGex.iFILE_PRINT, GCGex.iFILE_PRINTSETUP, GCGex.iUNDO, GCGex.iREDO, GCGex.iSELECT_HOMOCELL_ALL, GCGex.iSELECT_HOMOCELL_ABOVE, GCGex.iSELECT_HOMOCELL_BELOW,
				GCGex.iCUT, GCGex.iCOPY, GCGex.iCOPY_PEER, GCGex.iPASTE, GCGex.iPASTE_PEER, GCGex.iPASTE_BAND, GCGex.iPASTE_CROSS, GCGex.iPASTE_CROSS_REVERSE, GCGex.iCLEAR_VALUE,
				GCGex.iROW_PROPERTY, GCGex.iROW_ADJUST, GCGex.iROW_HIDE, GCGex.iROW_VISIBLE, GCGex.iCOL_PROPERTY, GCGex.iCOL_ADJUST, GCGex.iCOL_HIDE, GCGex.iCOL_VISIBLE,
				GCGex.iMERGE, GCGex.iCELL_PROPERTY, GCGex.iCLEAR_VALUE, GCGex.iCLEAR_EXP, GCGex.iCLEAR_HOMO_VALUE, GCGex.iSEARCH, GCGex.iREPLACE,
				GCGex.iADD_CHILD, GCGex.iSPLIT_MASTER, GCGex.iINSERT_SLAVE, GCGex.iADD_SLAVE, GCGex.iREMOVE_SLAVE, GCGex.iCLONE_SLAVE, GCGex.iSLAVE_UP, GCGex.iSLAVE_DOWN,
				GCGex.iINSERT_COL, GCGex.iADD_COL, GCGex.iREMOVE_COL, GCGex.iMOVE_COL_LEFT, GCGex.iMOVE_COL_RIGHT, GCGex.iINSERT_CELL, GCGex.iINSERT_RIGHT_CELL, GCGex.iREMOVE_CELL, GCGex.iREMOVE_LEFT_CELL,
				GCGex.iBAND_HEADER, GCGex.iMAIN_CELL, GCGex.iINDEPENDENT_CELL, GCGex.iMOVE_CELL_LEFT, GCGex.iMOVE_CELL_RIGHT, GCGex.iMOVE_CELL_UP, GCGex.iMOVE_CELL_DOWN,
				GCGex.iINSERT_GRAPH, GCGex.iZOOM,
				GCGex.iINSERT_SUB_BAND, GCGex.iINSERT_BAND, GCGex.iADD_BAND, GCGex.iCLONE_BAND, GCGex.iREMOVE_BAND, GCGex.iMERGE_BAND, GCGex.iDELETE_EMPTY_BAND, GCGex.iBAND_UP, GCGex.iBAND_DOWN,
				GCGex.iBAND_HIDE, GCGex.iBAND_VISIBLE, GCGex.iHOMOCELL_INSERT, GCGex.iHOMOCELL_DELETE, GCGex.iPASTE_HOMOCELL_PAGEUP, GCGex.iPASTE_HOMOCELL_PAGEDOWN, GCGex.iPASTE_TO_INDEPENDENT, GCGex.iPASTE_HOMOCELL_UP, GCGex.iPASTE_HOMOCELL_DOWN,
				GCGex.iRECALC, GCGex.iPASTE_ROOT, GCGex.iINSERT_GRAPH, GCGex.iMERGE_CELLSET, GCGex.iGRAPH_TOTOP, GCGex.iGRAPH_TOBOTTOM, GCGex.iGRAPH_PROPERTY,
				GCGex.iLOCAL_CONST, GCGex.iLOCAL_LIST,
				GCGex.iDUPLICATE, GCGex.iSET_PARENT, GCGex.iEXPAND, GCGex.iLOCATE, GCGex.iLOCATE_QUICK, GCGex.iSELECT, GCGex.iFILTER, GCGex.iDISTINCT, GCGex.iSORT,
				GCGex.iSORT_ALIGN, GCGex.iGROUP, GCGex.iJOIN, GCGex.iUNION,
		};

		return menus;
	}

	/**
	 * Runs a command by id without a menu item, with the same error display as menuAction.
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
	 * Delegates to the same GMGex check the constructor used to hide the test-only items.
	 */
	public boolean isTestVersion() {
		return GMGex.isTestVersion();
	}

}
