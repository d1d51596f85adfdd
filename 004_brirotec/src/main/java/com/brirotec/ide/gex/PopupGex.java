/*
 * Builds right-click popup menus for a grid editor, choosing the set of items from a
 * selection-status byte. Each item is cloned from the application menu in GV.appMenu, and grouped
 * items go into titled submenus made by private helpers. The quick submenu's items carry a numeric
 * name that popListener parses to call quick filter, sort or group methods on GVGex.gexEditor. A
 * listener given through addPopupMenuListener is attached to each menu built after it is set.
 */
package com.brirotec.ide.gex;

import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.gex.dialog.DialogCalcFilter;
import com.brirotec.ide.gex.resources.IdeGexMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuListener;

public class PopupGex {
	
	/**
	 * Holds a single listener, so a later call to addPopupMenuListener replaces the earlier one
	 * rather than adding to it.
	 */
	PopupMenuListener listener = null;

	private MessageManager mm = IdeGexMessage.get();

	
	public PopupGex(){		
	}

	public void addPopupMenuListener(PopupMenuListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A fresh menu is built on every call. Statuses 0, 1, 3 and 4 have layouts; any other value,
	 * including 2, returns null before the listener is attached, so callers must handle null.
	 */
	public JPopupMenu getGexPop(byte selectStatus){
		MenuGex mg = (MenuGex)GV.appMenu;
		
		JPopupMenu pm = new JPopupMenu();
		switch(selectStatus) {
		// Status 0 gets only four flat items and no submenus.
		case 0:
			pm.add(mg.cloneMenuItem(GCGex.iGRAPH_TOTOP));
			pm.add(mg.cloneMenuItem(GCGex.iGRAPH_TOBOTTOM));
			pm.add(mg.cloneMenuItem(GCGex.iCLEAR_VALUE));
			pm.add(mg.cloneMenuItem(GCGex.iGRAPH_PROPERTY));
			break;
		// Status 1 is the fullest layout: selection items, clipboard items, then the cell,
		// homocell, structure, band, operation and quick submenus.
		case 1: {
			pm.add(mg.cloneMenuItem(GCGex.iSET_PARENT));//立刻查询
			
			pm.add(mg.cloneMenuItem(GCGex.iSELECT_HOMOCELL_ALL));//保存
			pm.add(mg.cloneMenuItem(GCGex.iSELECT_HOMOCELL_ABOVE));//另存为
			pm.add(mg.cloneMenuItem(GCGex.iSELECT_HOMOCELL_BELOW));//保留在服务器
			
			
			pm.addSeparator();
			
			pm.add(mg.cloneMenuItem(GCGex.iCUT));
			pm.add(mg.cloneMenuItem(GCGex.iCOPY));
			pm.add(mg.cloneMenuItem(GCGex.iCOPY_PEER));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE_PEER));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE_CROSS));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE_CROSS_REVERSE));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE_BAND));
			pm.addSeparator();
			
			pm.add(getCellMenu());
			pm.add(getHomocellMenu());
	
			JMenu menuTmp = getStructureMenu();
			if(menuTmp !=null){
				pm.add(menuTmp);
			}

			pm.add(getBandMenu());
			pm.add(getOperationMenu());
			pm.add(getQuickMenu());
			break;
		}
		// Status 3 mirrors status 1 but swaps the cell and homocell submenus for row items and has
		// no operation or quick submenu.
		case 3: {
			// The item is still added but hidden and disabled, so it can neither be seen nor
			// triggered from this menu.
			JMenuItem mi = mg.cloneMenuItem(GCGex.iSET_PARENT);//立刻查询
			mi.setVisible(false);
			mi.setEnabled(false);
			pm.add(mi);
			
			pm.add(mg.cloneMenuItem(GCGex.iSELECT_HOMOCELL_ALL));//保存
			pm.add(mg.cloneMenuItem(GCGex.iSELECT_HOMOCELL_ABOVE));//另存为
			
			pm.add(mg.cloneMenuItem(GCGex.iSELECT_HOMOCELL_BELOW));//保留在服务器
	
			pm.addSeparator();
			
			pm.add(mg.cloneMenuItem(GCGex.iCUT));
			pm.add(mg.cloneMenuItem(GCGex.iCOPY));
			pm.add(mg.cloneMenuItem(GCGex.iCOPY_PEER));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE_PEER));
			mi = mg.cloneMenuItem(GCGex.iPASTE_CROSS);
			mi.setVisible(false);
			mi.setEnabled(false);
			pm.add(mi);
			mi = mg.cloneMenuItem(GCGex.iPASTE_CROSS_REVERSE);
			mi.setVisible(false);
			mi.setEnabled(false);
			pm.add(mi);
			pm.add(mg.cloneMenuItem(GCGex.iPASTE_BAND));
	
			pm.addSeparator();
			
			pm.add(mg.cloneMenuItem(GCGex.iROW_PROPERTY));
			pm.add(mg.cloneMenuItem(GCGex.iROW_ADJUST));
			pm.add(mg.cloneMenuItem(GCGex.iROW_HIDE));
			pm.add(mg.cloneMenuItem(GCGex.iROW_VISIBLE));
			
			pm.addSeparator();
	
			JMenu menuTmp = getStructureMenu();
			if(menuTmp !=null){
				pm.add(menuTmp);
			}

			pm.add(getBandMenu());
			break;
		}
		// Status 4 holds column commands and only cut, copy and plain paste from the clipboard
		// group.
		case 4:
			pm.add(mg.cloneMenuItem(GCGex.iCUT));
			pm.add(mg.cloneMenuItem(GCGex.iCOPY));
			pm.add(mg.cloneMenuItem(GCGex.iPASTE));
	
			pm.addSeparator();
			
			pm.add(mg.cloneMenuItem(GCGex.iCOL_PROPERTY));
			pm.add(mg.cloneMenuItem(GCGex.iCOL_ADJUST));
			pm.add(mg.cloneMenuItem(GCGex.iCOL_HIDE));
			pm.add(mg.cloneMenuItem(GCGex.iCOL_VISIBLE));

			pm.addSeparator();
	
			pm.add(mg.cloneMenuItem(GCGex.iINSERT_COL));
			pm.add(mg.cloneMenuItem(GCGex.iADD_COL));
			pm.add(mg.cloneMenuItem(GCGex.iREMOVE_COL));
			pm.add(mg.cloneMenuItem(GCGex.iMOVE_COL_LEFT));
			pm.add(mg.cloneMenuItem(GCGex.iMOVE_COL_RIGHT));
			break;
		default:	
			return null;
		}

		if (listener != null) {
			pm.addPopupMenuListener(listener);
		}

		return pm;
	}

	/**
	 * The submenu title is looked up through the message manager each call, so every popup gets
	 * its own submenu instance.
	 */
	private JMenu getCellMenu() {
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenu menu = GM.getMenuItem(mm.getMessage("popupgex.cell"), ' ', false);
		menu.add(mg.cloneMenuItem(GCGex.iCLEAR_VALUE));		//删除内容
		menu.add(mg.cloneMenuItem(GCGex.iCLEAR_EXP));//合并
		menu.add(mg.cloneMenuItem(GCGex.iCLEAR_HOMO_VALUE));//取消合并
		menu.add(mg.cloneMenuItem(GCGex.iMAIN_CELL));//分组显示
		JMenuItem mi = mg.cloneMenuItem(GCGex.iINDEPENDENT_CELL);//取消分组显示
		menu.add(mi);
		
		menu.addSeparator();
		menu.add(mg.cloneMenuItem(GCGex.iINSERT_CELL));//单元格格式
		menu.add(mg.cloneMenuItem(GCGex.iINSERT_RIGHT_CELL));//计算格式
		menu.add(mg.cloneMenuItem(GCGex.iREMOVE_CELL));//超链接
		menu.add(mg.cloneMenuItem(GCGex.iREMOVE_LEFT_CELL));//嵌入图片
		return menu;
	}
	private JMenu getHomocellMenu() {
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenu menu = GM.getMenuItem(mm.getMessage("popupgex.homocell"), ' ', false);
		menu.add(mg.cloneMenuItem(GCGex.iHOMOCELL_INSERT));	//同类格选区
		menu.add(mg.cloneMenuItem(GCGex.iHOMOCELL_DELETE));	//添加到区块
		menu.add(mg.cloneMenuItem(GCGex.iPASTE_HOMOCELL_PAGEUP));	//带区
		menu.add(mg.cloneMenuItem(GCGex.iPASTE_HOMOCELL_PAGEDOWN));	//带区中的区块
		menu.add(mg.cloneMenuItem(GCGex.iPASTE_HOMOCELL_UP));	//分组区
		menu.add(mg.cloneMenuItem(GCGex.iPASTE_HOMOCELL_DOWN));	//分组区中的区块
		JMenuItem miClear = mg.cloneMenuItem(GCGex.iPASTE_TO_INDEPENDENT); //取消同类格
		miClear.setVisible(false);
		miClear.setEnabled(false);
		menu.add(miClear); 
		
		menu.addSeparator();
		menu.add(mg.cloneMenuItem(GCGex.iMOVE_CELL_LEFT));//添加超链接
		menu.add(mg.cloneMenuItem(GCGex.iMOVE_CELL_RIGHT));//编辑超链接
		menu.add(mg.cloneMenuItem(GCGex.iMOVE_CELL_UP));//删除超链接
		menu.add(mg.cloneMenuItem(GCGex.iMOVE_CELL_DOWN));//删除计算格式
		return menu;
	}
	private JMenu getStructureMenu() {
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenu menu =GM.getMenuItem(mm.getMessage("popupgex.structure"), ' ', false);
		menu.add(mg.cloneMenuItem(GCGex.iADD_CHILD));	//添加行标题
		menu.add(mg.cloneMenuItem(GCGex.iSPLIT_MASTER));	//添加列标题
		menu.add(mg.cloneMenuItem(GCGex.iINSERT_SLAVE));	//横向轴别名
		menu.add(mg.cloneMenuItem(GCGex.iADD_SLAVE));	//竖向轴别名
		menu.add(mg.cloneMenuItem(GCGex.iREMOVE_SLAVE));		//自动筛选
		
		// The three items are cloned before they are added so their visibility can decide the
		// separator, which is added only when at least one of them is visible.
		JMenuItem miClone = mg.cloneMenuItem(GCGex.iCLONE_SLAVE);
		JMenuItem miUp = mg.cloneMenuItem(GCGex.iSLAVE_UP);
		JMenuItem miDown = mg.cloneMenuItem(GCGex.iSLAVE_DOWN);
		if(miClone.isVisible() || miUp.isVisible() || miDown.isVisible()){
			menu.addSeparator();
		}
		menu.add(miClone);
		menu.add(miUp);
		menu.add(miDown);
		return menu;
	}
	
	private JMenu getBandMenu() {		
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenu menu =GM.getMenuItem(mm.getMessage("popupgex.band"), ' ', false);
		menu.add(mg.cloneMenuItem(GCGex.iINSERT_SUB_BAND));		//编辑带区
		menu.add(mg.cloneMenuItem(GCGex.iINSERT_BAND));	//添加表头单元格
		menu.add(mg.cloneMenuItem(GCGex.iADD_BAND));		//添加表尾单元格
		menu.add(mg.cloneMenuItem(GCGex.iCLONE_BAND));	//添加横向头带区
		menu.add(mg.cloneMenuItem(GCGex.iREMOVE_BAND));	//添加横向尾带区
		
		menu.addSeparator();
		menu.add(mg.cloneMenuItem(GCGex.iBAND_UP));	//删除引用单元格
		menu.add(mg.cloneMenuItem(GCGex.iBAND_DOWN));	//删除表头单元格
		menu.add(mg.cloneMenuItem(GCGex.iBAND_HIDE));	//删除表尾单元格
		menu.add(mg.cloneMenuItem(GCGex.iBAND_VISIBLE));	//删除当前带区
		return menu;
	}
	private JMenu getOperationMenu() {
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenu menu = GM.getMenuItem(mm.getMessage("popupgex.operation"), ' ', false);
		menu.add(mg.cloneMenuItem(GCGex.iEXPAND));
		menu.add(mg.cloneMenuItem(GCGex.iLOCATE));
		menu.add(mg.cloneMenuItem(GCGex.iSELECT));
		menu.add(mg.cloneMenuItem(GCGex.iFILTER));	//筛选
		menu.add(mg.cloneMenuItem(GCGex.iDISTINCT));
		menu.add(mg.cloneMenuItem(GCGex.iSORT));	//排序
		menu.add(mg.cloneMenuItem(GCGex.iGROUP));	//分组
		menu.add(mg.cloneMenuItem(GCGex.iSORT_ALIGN));
		// The separator depends only on the join item's visibility, even though union and the
		// later items follow it as well.
		JMenuItem joinMi = mg.cloneMenuItem(GCGex.iJOIN);
		if(joinMi.isVisible()){
			menu.addSeparator();
		}
		menu.add(joinMi);
		
		menu.add(mg.cloneMenuItem(GCGex.iUNION));
		menu.add(mg.cloneMenuItem(GCGex.iMERGE_CELLSET));
		menu.add(mg.cloneMenuItem(GCGex.iPASTE_ROOT));
		return menu;
	}
	
	/**
	 * Filter and group are cloned with popListener, whose switch dispatches on GCGex.iFILTER and
	 * GCGex.iGROUP, so their names must parse to those ids; the other entries reuse a base command
	 * but get a local id from 1 to 5 as their name and their own text.
	 */
	private JMenu getQuickMenu() {
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenu menu = GM.getMenuItem(mm.getMessage("popupgex.quick"), ' ', false);
		menu.add(mg.cloneMenuItem(GCGex.iLOCATE_QUICK));
		menu.add(mg.cloneMenuItem(GCGex.iFILTER,popListener));			//筛选
		menu.add(getMenuItem(GCGex.iFILTER, iHIDE,HIDE));
		menu.add(getMenuItem(GCGex.iFILTER, iSHOW,SHOW));
		menu.add(getMenuItem(GCGex.iSORT, iASC,ASC));
		menu.add(getMenuItem(GCGex.iSORT, iDESC,DESC,false));
		menu.add(mg.cloneMenuItem(GCGex.iGROUP, popListener)); //分组
		menu.add(getMenuItem(GCGex.iGROUP, iGROUP_WITHOUT_SORT,GROUP_WITHOUT_SORT,false));
		return menu;
	}
	/**
	 * Keeps the cloned item's icon by passing setIcon as true.
	 */
	private JMenuItem getMenuItem(short cmdId,short newId, String text){
		return getMenuItem(cmdId, newId, text, true);
	}
	/**
	 * The name is the decimal string of newId, e.g. iASC 3 gives "3", which popListener parses
	 * back. With setIcon false, the icon is replaced by the one GM returns for "blank".
	 */
	private JMenuItem getMenuItem(short cmdId,short newId, String text,boolean setIcon){
		MenuGex mg = (MenuGex) GV.appMenu;
		JMenuItem mItem = mg.cloneMenuItem(cmdId,popListener);
		mItem.setName(newId+"");
		mItem.setText(text);
		if(!setIcon){
			mItem.setIcon(GM.getMenuImageIcon("blank"));
		}		
		return mItem;
	}
	/**
	 * Dispatches on the source item's name parsed as a short; a null or non-numeric name throws,
	 * and the exception is shown through GM.showException. Unmatched ids do nothing. Ascending
	 * passes false to quickSort and descending true; grouping passes true, and grouping without
	 * sort passes false.
	 */
	private ActionListener popListener = new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			String  menuId = "";
			try {
				JMenuItem mi = (JMenuItem)e.getSource();
				menuId = mi.getName();
				short cmdId = Short.parseShort(menuId);
				switch (cmdId){
				case GCGex.iFILTER:
					GVGex.gexEditor.quickFilter(DialogCalcFilter.ACTION_REMOVE);
					break;
	
				case iHIDE:
					GVGex.gexEditor.quickFilter(DialogCalcFilter.ACTION_HIDE);
					break;
				case iSHOW:
					GVGex.gexEditor.quickFilter(DialogCalcFilter.ACTION_SHOW);
					break;
				case iASC :
					GVGex.gexEditor.quickSort(false);
					break;
				case iDESC :
					GVGex.gexEditor.quickSort(true);
					break;
				case GCGex.iGROUP :
					GVGex.gexEditor.quickGroup(true);
					break;
				case iGROUP_WITHOUT_SORT :
					GVGex.gexEditor.quickGroup(false);
					break;				
				}
				
			} catch (Exception ex) {
				GM.showException(ex);
			}
			
		}
	};

	/**
	 * Local ids shared with GCGex ids in one switch; Java rejects duplicate case labels, so
	 * GCGex.iFILTER and GCGex.iGROUP must differ from 1 to 5.
	 */
	private final short iHIDE =1,iSHOW=2,iASC=3,iDESC=4,iGROUP_WITHOUT_SORT=5;
	/**
	 * These initializers call mm, which works because mm's initializer appears earlier in the
	 * class and so runs first.
	 */
	private final String HIDE = mm.getMessage("popupgex.hide"),SHOW= mm.getMessage("popupgex.show"),ASC= mm.getMessage("popupgex.asc"),DESC= mm.getMessage("popupgex.desc"),GROUP_WITHOUT_SORT = mm.getMessage("popupgex.groupwithoutsort");
}
