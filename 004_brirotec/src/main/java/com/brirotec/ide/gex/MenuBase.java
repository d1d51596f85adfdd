/*
 * Builds the spreadsheet editor's menu bar: a file menu with new, open, an import submenu, recent
 * files and quit, then tools, window and help menus. Items made through newMenuItem get the shared
 * action listener and are stored in menuItems under their command id. A chosen command reaches
 * executeCmd, which passes it to GMGex and shows any exception it throws.
 */
package com.brirotec.ide.gex;

import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.PrjxAppMenu;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuBase extends PrjxAppMenu
{
	public MenuBase(){
		JMenu menu = getCommonMenuItem("file",'F',true);
		menu.add(newCommonMenuItem((short) 5,"file.new",'N',2,true));
		menu.add(newCommonMenuItem((short) 10,"file.open",'O',2,true));
		
		JMenu temp = getPrjxMenuItem(GCGex.IMPORT,'I',false);
		temp.add(newPrjxMenuItem(GCGex.iGEX_IMPORT_TXT_TITLE,GCGex.IMPORT_TXT,'T',64,true));
		temp.add(newPrjxMenuItem(GCGex.iGEX_IMPORT_TXT,GCGex.IMPORT_TXT_NONE,'X',64));
		temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_BIG_TXT,GCGex.IMPORT_BIG_TXT,'B',64,false));
		temp.add(newPrjxMenuItem(GCGex.iGEX_IMPORT_EXCEL_TITLE,GCGex.IMPORT_EXCEL,'E',64,true));
		temp.add(newPrjxMenuItem(GCGex.iGEX_IMPORT_EXCEL,GCGex.IMPORT_EXCEL_NONE,'L',64));
		temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_CSV_TITLE,GCGex.IMPORT_CSV,'C',64,false));
		temp.add(newGexMenuItem(GCGex.iGEX_IMPORT_CSV,GCGex.IMPORT_CSV_NONE,'V',64,false));

		JMenuItem menuTemp = newPrjxMenuItem(GCGex.iGEX_IMPORT_DATALOGIC,GCGex.IMPORT_DATALOGIC,'A',64,true);
		// The data-logic import item is shown only when GMGex.isEnvEnabled() is true.
		menuTemp.setVisible(GMGex.isEnvEnabled());
		temp.add(menuTemp);
		menu.add(temp);
		menu.addSeparator();
		menu.add(getRecentFile());
		// The recent-connections item is still added to the menu but kept hidden.
		menuTemp = getRecentConn();
		menuTemp.setVisible(false);
		menu.add(menuTemp);

		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 50,"file.quit",'X',64,true));
		this.add(menu);
		
		menu = getEnvMenu();
		add(menu);
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		
		setMenuVisible((short) 312,false);
		// getMenuItems returns an empty array, so this call disables nothing as written.
		setEnable(getMenuItems(),false);
		resetLiveMenu();
	}

	/**
	 * The label comes from IdeGexMessage under "menu." plus the id only when a dot appears after
	 * the first character, e.g. "file.importcsv" looks up "menu.file.importcsv"; otherwise the id
	 * itself is the label.
	 */
	private JMenuItem newGexMenuItem(short cmdId,String menuId,char mneKey,int mask,boolean hasIcon){
		String menuText = menuId;
		if(menuText.indexOf('.') > 0)
			menuText = IdeGexMessage.get().getMessage("menu."+menuId);

		return newMenuItem(cmdId,menuId,mneKey,mask,hasIcon,menuText);
	}
	
	private JMenuItem newMenuItem(short cmdId,String menuId,char mneKey,int mask,boolean hasIcon,String menuText){
		JMenuItem mItem = GM.getMenuItem(cmdId,menuId,mneKey,mask,hasIcon,menuText);
		mItem.addActionListener(menuAction);
		menuItems.put(cmdId,mItem);
		return mItem;
	}
	
	private JMenu getEnvMenu()
	{
		JMenu menu = getPrjxMenuItem(GCGex.TOOL,'T',true);
		// The data-source item is added but kept hidden and disabled.
		JMenuItem menuTemp= this.newPrjxMenuItem((short) 2221,"env.datasource",'S',64,true);
		menuTemp.setVisible(false);
		menuTemp.setEnabled(false);
		menu.add(menuTemp);
		
		menuTemp= this.newPrjxMenuItem(GCGex.iGLOBAL_LIST,GCGex.GLOBAL_LIST,'E',64);
		menu.add(menuTemp);
		
		menuTemp = this.newCommonMenuItem((short) 145,"configure.filemanager",'M',64);
		menuTemp.setVisible(GMGex.isEnvEnabled());
		menu.add(menuTemp);
		
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 110,"configure.options",'O',64,true));
		// The console item and its separator are added only when ConfigOptions.bIdeConsole is set.
		if(ConfigOptions.bIdeConsole){
			menu.addSeparator();
			menu.add(newCommonMenuItem((short) 115,"configure.console",'A',64));
		}
		return menu;
	}
	
	public short[] getMenuItems(){
		short[] menus ={
	
		};
		return menus;
	}
	
	public void executeCmd(short cmdId){
		// Any exception from the command is caught here and shown rather than passed on.
		try{
			GMGex.executeCmd(cmdId);
		}catch (Exception e)
		{
			GM.showException(e);
		}
	}
	
	public void dataSourceConnected(){
		return;
	}
	
	public boolean isTestVersion(){
		return GMGex.isTestVersion();
	}
}
