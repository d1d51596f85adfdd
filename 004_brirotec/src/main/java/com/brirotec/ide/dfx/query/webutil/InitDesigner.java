/*
 * Installs extra menus into the main frame's Swing menu bar, built from an XML menu configuration
 * file under the start home. init stores the frame and registers it with Commander.
 * buildMenuFromConfig then parses the file through buildDocument and turns each menu element into
 * a JMenu through buildMenu, keeping the top-level menus apart from the entries of the help
 * section. The top-level menus are inserted near the end of the bar, the help entries go to the
 * top of a menu found by a computed index, and ReportListener is attached to the frame last. Any
 * failure is printed, and whatever was added before it stays in place.
 */
package com.brirotec.ide.dfx.query.webutil;

import com.brirotec.ide.dfx.query.GTM;
import com.brirotec.ide.dfx.query.webutil.command.Commander;
import com.brirotec.ide.dfx.query.webutil.menu.HMenu;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;
import com.brirotec.ide.dfx.query.webutil.menu.ReportListener;
import com.brirotec.util.XMLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class InitDesigner
{
    /**
     * These two strings are only keys into the Hashtable returned by buildMenuFromConfig; they are
     * never matched against the XML.
     */
    private static String TOOL_MENU = "tool_meun";
    private static String HELP_MENU = "help_meun";
	/**主框架
	 */

	public GTM mainFrame;
	/**初始化中。完成菜单工具栏的初始化
	 * @param application GM
	 * @throws Exception
	 */
	public void init(GTM application) throws Exception
	{
		initReportDesigner(application);

	}

	/**
	 * Every step works on the bar returned by getJMenuBar; a Throwable at any point is printed,
	 * and menus already inserted remain.
	 */
	private void initReportDesigner(GTM mainFrame)
	{
		try
		{
			this.mainFrame = mainFrame;
			Commander.setFrameMain(mainFrame);
			JMenuBar menuBar = mainFrame.getJMenuBar();
			Hashtable menus = buildMenuFromConfig();
			// When getMenu finds no menu at index componentCount, the count drops by one. With 5
			// components it becomes 4, so tool menus go in at index 2. Each add reuses that same
			// index, so a later list entry lands before an earlier one.
			int componentCount = menuBar.getComponentCount();
			////tool
			if(menuBar.getMenu(componentCount) == null)
				componentCount--;
	        List toollist = (List)menus.get(TOOL_MENU);
	        for(int i=0;i<toollist.size();i++){
	        	menuBar.add((JMenu)toollist.get(i),componentCount-2);
	        }
	        
	        // This is where the menu first at index componentCount ends up once the tool menus
	        // have shifted it. For example, 4 plus 2 inserted menus gives index 6.
	        int orgHelpIndex = componentCount + toollist.size();
	        //help
	        List helplist = (List)menus.get(HELP_MENU);
	        // Help entries are inserted at positions 0, 1, 2 and so on, so they keep their
	        // configuration order ahead of the menu's existing items; objects of any other type
	        // are skipped.
	        if(helplist.size()>0){
		        for(int i=0;i<helplist.size();i++){
		        	Object o = helplist.get(i);
		        	if(o instanceof JMenu)
		        		menuBar.getMenu(orgHelpIndex).add((JMenu)o,i);
		        	else if(o instanceof JMenuItem)
		        		menuBar.getMenu(orgHelpIndex).add((JMenuItem)o,i);
		        	else if(o instanceof JSeparator)
		        		menuBar.getMenu(orgHelpIndex).add((JSeparator)o,i);
		        }
	        }
	        ReportListener.listenFrame(mainFrame);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Both keys are filled in before any parsing, so the caller always gets two lists, which are
	 * empty or partly filled when the home is missing or parsing fails.
	 */
	private  Hashtable buildMenuFromConfig(){
		Hashtable menus = new Hashtable();
		List toolMenus = new ArrayList();
		List helpMenus = new ArrayList();
		menus.put(TOOL_MENU,toolMenus);
		menus.put(HELP_MENU,helpMenus);
		try{
			String startHome = StartUtil.getStartHome();
			if(startHome == null)
				return menus;
			// The file name comes from the webutil bundle key "menuconfig" and is joined to the
			// home with no separator, so any separator has to be part of the configured value.
			String filename = WebMsg.get().getMessage("menuconfig");
			Document doc = buildDocument(startHome+filename);
			Element root = doc.getRootElement();
			// Names are compared case-insensitively. A top-level "menu" goes to the tool list; the
			// "menu", "menuitem" and "separator" children of "help" go to the help list; every
			// other element is ignored.
			List list = root.getChildren();
			for(int i=0;i<list.size();i++){
				Element el = (Element) list.get(i);
				if(el.getName().equalsIgnoreCase("menu")){
					toolMenus.add(buildMenu(el));
				}else if(el.getName().equalsIgnoreCase("help")){
					List helpList = el.getChildren();
					for(int j=0;j<helpList.size();j++){
						el = (Element) helpList.get(j);
						if(el.getName().equalsIgnoreCase("menu")){
							helpMenus.add(buildMenu(el));
						}else if(el.getName().equalsIgnoreCase("menuitem")){
							helpMenus.add(HMenuItem.getNewItem(el));
						}else if(el.getName().equalsIgnoreCase("separator")){
							helpMenus.add(new JSeparator());
						}
					}
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return menus;
	}
	/**
	 * Returns null when the file can't be opened or parsed, because the exception is only printed.
	 * The caller's getRootElement then fails, and its catch leaves the lists empty.
	 */
	private Document buildDocument(String filename) throws IOException{
		Document doc = null;
		InputStream in = null;
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try{
			in = new FileInputStream(filename);
			doc = builder.build(in);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(in != null)
				in.close();
		}
		return doc;
	}
	/**
	 * The menu takes its label from "text" and its component name from "name". Its mnemonic is the
	 * first character of "hotKey", so hotKey="Edit" gives 'E'.
	 */
	private JMenu buildMenu(Element rootEl){
		JMenu menu = new HMenu(rootEl.getAttributeValue("text"));
		menu.setName(rootEl.getAttributeValue("name"));
		if(rootEl.getAttributeValue("hotKey")!= null){
			menu.setMnemonic(rootEl.getAttributeValue("hotKey").charAt(0));
		}
		List list = rootEl.getChildren();
		for(int i=0;i<list.size();i++){
			Element el = (Element) list.get(i);
			el.getName().equalsIgnoreCase("menu");
			// Only Separator and menuitem children are turned into entries; nested menu elements
			// add nothing here.
			if(el.getName().equalsIgnoreCase("Separator")){
				menu.addSeparator();
			}else if(el.getName().equalsIgnoreCase("menuitem")){
				// If building an item fails, the failure is printed and the item is left out, but
				// the id registration below still runs.
				try{
					menu.add(HMenuItem.getNewItem(el));
				}catch(Exception e){
					e.printStackTrace();
				}
				String tmp = null;
				// An item with an id must also have a commanderArgs child; its text is stored in
				// Commander.runqianApps under that id.
				if((tmp = el.getAttributeValue("id"))!=null){
					String commanderArgs = XMLUtil.getChild(el,"commanderArgs").getText();
					Commander.runqianApps.put(tmp,commanderArgs);
				}
			}
		}
		return menu;
	}
}
