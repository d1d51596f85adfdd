/*
 * Base for menu commands: each subclass implements run, and process stores the comma-separated
 * argument string before running the command on the event-dispatch thread or on a new thread.
 * Shared static tables map item names to menu items, and class keys to lists of commanders, so
 * getCommander can reuse one instance per handler and setItemEnabled can toggle every item under a
 * key. Static helpers start and stop the web server through StartUtil, and the database through a
 * shell script plus a JDBC shutdown. Report access goes through the instance's ICMHandler by
 * message name, so setICMHandler must run before those helpers, and setFrameMain before frame or
 * toolbar lookups.
 */
package com.brirotec.ide.dfx.query.webutil.command;

import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.IJSONObject;
import com.brirotec.ide.dfx.query.GTM;
import com.brirotec.ide.dfx.query.GVGtm;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.configmenu.ICMHandler;
import com.brirotec.ide.dfx.query.webutil.Common;
import com.brirotec.ide.dfx.query.webutil.StartUtil;
import com.brirotec.ide.dfx.query.webutil.StarterLogger;
import com.brirotec.ide.dfx.query.webutil.menu.HMenuItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * 运行菜单上的命令
 * 
 */
public abstract class Commander implements Runnable {

	/**
	 * 配置菜单IDE
	 */
	private ICMHandler handler;

	/**
	 * 设计器主窗口
	 */
	private static GTM mainFram;

	/**
	 * 命令参数
	 */
	protected String arg;

	/**
	 * 存储菜单ITEM的信息的哈希表
	 */
	protected static Hashtable items = new Hashtable();

	/**
	 * Menu item this command belongs to; stays null when the command is built from an argument
	 * string or with no arguments.
	 */
	protected HMenuItem item = null;

	/**
	 * Used for direct invocation: no item is stored and nothing is registered in the shared
	 * tables.
	 */
	public Commander(String arg) {
		this.arg = arg;
	}

	public Commander() {
	}

	/**
	 * Registers the item under its name, replacing any earlier item with that name, and adds this
	 * instance under its bare class name; getCommander also adds it under the "class[itemName]"
	 * key.
	 */
	public Commander(HMenuItem item) {
		this.item = item;
		items.put(item.getName(), item);
		putCommander(getClass().getName(), this);
	}

	protected boolean isButtonAction = false;

	public void setButtonAction(boolean isButtonAction) {
		this.isButtonAction = isButtonAction;
	}

	/**
	 * @return 返回配置菜单IDE
	 */
	public ICMHandler getICMHandler() {
		return handler;
	}

	public HMenuItem getHMenuItem() {
		return item;
	}

	/**
	 * Lists only grow by append; this class never removes entries.
	 */
	private static Hashtable<String, List<Commander>> commanders = new Hashtable<String, List<Commander>>();
	/**
	 * Maps an application name to a comma-separated argument string that setButtonState prefers
	 * over the command's own arg.
	 */
	public static Hashtable runqianApps = new Hashtable();

	/**
	 * Creates the list on first use; putting back an existing list is harmless.
	 */
	private static void putCommander(String key, Commander commander) {
		List<Commander> commanderList = commanders.get(key);
		if (commanderList == null)
			commanderList = new ArrayList<Commander>();
		commanderList.add(commander);
		commanders.put(key, commanderList);
	}

	/**
	 * Reuses a commander only when class, item name and handler identity all match. Otherwise it
	 * is built reflectively, so every subclass needs a public constructor taking an HMenuItem.
	 * Example key: "com.brirotec.ide.dfx.query.webutil.command.StartWebApp[start1]".
	 */
	public static Commander getCommander(String commanderClass,
			HMenuItem item, ICMHandler handler) throws Exception {
		String key = commanderClass + "[" + item.getName() + "]";
		List<Commander> cmdLists = commanders.get(key);
		if (cmdLists != null) {
			// Handlers are compared by reference, so two equal but distinct handlers get separate
			// commanders.
			for (Commander cmd : cmdLists)
				if (cmd.getICMHandler() == handler)
					return cmd;
		}

		Class[] mainArgType = new Class[] { HMenuItem.class };
		// A missing class, or one without a public constructor taking an HMenuItem, throws here
		// and the exception reaches the caller.
		Constructor constructor = Class.forName(commanderClass).getConstructor(
				mainArgType);
		Object param[] = new Object[1];
		param[0] = item;
		// 调用构造函数构造命令对象
		Commander cmd = (Commander) constructor.newInstance(param);
		// The handler is set only after construction, so subclass constructors cannot use it.
		cmd.setICMHandler(handler);
		putCommander(key, cmd);
		return cmd;
	}

	public void setItemEnabled(String commanderClass, String itemId,
			boolean enabled) {
		// Only getCommander fills "class[itemId]" keys; an unknown key changes nothing.
		String key = commanderClass + "[" + itemId + "]";
		List<Commander> cmdList = commanders.get(key);
		if (cmdList != null) {
			for (Commander cmd : cmdList)
				cmd.getHMenuItem().setEnabled(enabled);
		} else {
			return;
		}
	}

	private JMenuItem getItem(String itemId) {
		return (JMenuItem) items.get(itemId);
	}

	/**
	 * Replaces arg before scheduling so run sees it through getParameters; in both branches
	 * process returns before run finishes.
	 */
	public void process(String arg) {
		this.arg = arg;
		// 浏览报表的命令在事件派发线程中运行，其他命令在新线程中运行
		if (this instanceof BrowsReportInIE
				|| this instanceof BrowseReportInMobile) {
			SwingUtilities.invokeLater(this);
		} else {
			new Thread(this).start();

		}
	}

	public static void addBTN2ToolBar(JButton btn, int pos) {
		addBTN2ToolBar(btn, pos, GVGtm.appTool);
	}

	public static void addBTN2ToolBar(JButton btn, int pos, JToolBar toolBar) {
		JToolBar jtb = getToolBar();
		jtb = toolBar;
		// A null toolbar makes this a no-op; otherwise the button goes in with zero insets at
		// constraints built from pos + 1.
		if (null != jtb) {
			GridBagConstraints gbc = GM.getGBC(0, pos + 1);
			gbc.insets = new Insets(0, 0, 0, 0);
			jtb.add(btn, gbc);
		}
	}

	/**
	 * 根据菜单名称查找菜单组件
	 * 
	 * @param menuName
	 * @return 存在返回该菜单，否则返回null
	 */
	public JMenuItem findMenuItem(String menuName) {

		// Throws NullPointerException if setFrameMain has not been called.
		JMenuBar menuBar = mainFram.getJMenuBar();
		JMenuItem mi = null;
		// Top-level menus are searched in order and the first match wins, so a duplicate name in a
		// later menu is shadowed.
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			JMenu menu = menuBar.getMenu(i);
			mi = findMenuItem(menu, menuName);
			if (mi != null)
				break;
		}
		return mi;
	}

	/**
	 * 根据菜单名称查找其子菜单组件中存在的菜单
	 * 
	 * @param menuName
	 * @return 存在返回该菜单，否则返回null
	 */
	public JMenuItem findMenuItem(JMenu menu, String menuName) {

		// Depth-first: a submenu is searched fully before its later siblings, and submenus
		// themselves are never matched, only leaf items.
		for (int i = 0; i < menu.getMenuComponentCount(); i++) {
			Object obj = menu.getMenuComponent(i);
			if (obj instanceof JMenu) {
				JMenuItem found = findMenuItem((JMenu) obj, menuName);
				if (found != null)
					return found;
				continue;
			}
			if (obj instanceof JMenuItem) {
				JMenuItem jmi = (JMenuItem) obj;
				// Items without a name are skipped rather than compared.
				if (jmi.getName() != null && jmi.getName().equals(menuName))
					return jmi;
			}
		}
		return null;
	}

	/**
	 * 获取主窗口引用
	 * 
	 * @return JFrame
	 */
	public JFrame getFrame() {
		return mainFram;
	}

	/**
	 * 设置主窗口引用
	 * 
	 * @param theMainFram
	 *            主窗口
	 */
	public static void setFrameMain(GTM theMainFram) {
		mainFram = theMainFram;
	}

	/**
	 * 设置配置菜单IDE
	 * 
	 * @param handler
	 *            配置菜单IDE
	 */
	public void setICMHandler(ICMHandler handler) {
		this.handler = handler;
	}

	public static void startTomcatCommand(String appname) {
		// A null or blank name falls back to "demo"; the call runs synchronously and any Throwable
		// is only printed, so the end log line is always written.
		if (appname == null || appname.trim().length() == 0) {
			appname = "demo";
		}
		String[] args = { "com.brirotec.ide.dfx.query.webutil.starter.EmbededTomcatProcessor",
				"start", appname, "true" };
		try {
			StartUtil.start(args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		StarterLogger.log("startTomcatCommand end run...");
	}

	public static void stopTomcatCommand(String appname) {
		// Same flow as startTomcatCommand with the "stop" action.
		if (appname == null || appname.trim().length() == 0) {
			appname = "demo";
		}
		StarterLogger.log("StopTomcatCommand start run...");
		String[] args = { "com.brirotec.ide.dfx.query.webutil.starter.EmbededTomcatProcessor",
				"stop", appname, "true" };
		try {
			StartUtil.start(args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		StarterLogger.log("StopTomcatCommand end run...");
	}

	/**
	 * Script process from the last startDataBase; cleared by stopDataBase or the shutdown hook.
	 */
	private static Process dbProcess = null;

	public static void startDataBase() {
		StarterLogger.log(" start database ...");
		try {
			String runqianHome = StartUtil.getStartHome();
			// Example: a home of C:\app gives the command C:/app/bin/startDataBase.bat on Windows.
			runqianHome = StringUtils.replace(runqianHome, "\\", "/");
			String cmd = runqianHome + "/bin/startDataBase";
			String[] cmds = null;
			// Windows runs the .bat through cmd.exe /c; elsewhere the .sh is passed to sh.
			if (Common.isWindowOS()) {
				cmds = new String[3];
				cmd += ".bat";
				cmds[0] = "cmd.exe";
				cmds[1] = "/c";
				cmds[2] = cmd;
			} else {
				cmds = new String[2];
				cmd += ".sh";
				cmds[0] = "sh";
				cmds[1] = cmd;
			}
			dbProcess = Runtime.getRuntime().exec(cmds);
			// Reading the script's output keeps the child from blocking on a full output pipe.
			WatchThread wt = new WatchThread(dbProcess);
			wt.start();
			// Blocks until the script exits, so the started log line is not written before then;
			// StartDataBase reaches this through process on its own thread.
			dbProcess.waitFor();
			wt.setOver(true);
			// The hook is added only after waitFor returns, and each call adds another hook.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					if (dbProcess != null) {
						try {
							dbProcess.destroy();
						} catch (Throwable t) {
						}
						dbProcess = null;
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
		StarterLogger.log(" database started ...");
		System.out.println("数据库已启动......");
	}

	/**
	 * Echoes each non-blank output line of the process and stops once the stream has ended and
	 * setOver(true) has been called.
	 */
	private static class WatchThread extends Thread {
		Process proc;
		boolean over;

		public WatchThread(Process proc) {
			this.proc = proc;
			over = false;
		}

		public void run() {
			if (proc == null)
				return;
			Scanner br = null;
			try {
				br = new Scanner(proc.getInputStream());
				while (proc != null) {
					if (over)
						break;
					while (br.hasNextLine()) {
						String tempStream = br.nextLine();
						if (!(tempStream.trim() == null || tempStream.trim()
								.equals(""))) {
							System.out.println(tempStream);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					br.close();
				}
			}
		}

		public void setOver(boolean over) {
			this.over = over;
		}

	}

	/**
	 * Sends SHUTDOWN to two HSQLDB databases on localhost, demo and dqldemo, as user sa, each in
	 * its own try so a failure on the first still attempts the second.
	 */
	public static void stopDataBase() {
		Connection con = null;
		Statement stmt = null;
		try {
			// 关闭
			Class.forName("org.hsqldb.jdbcDriver");
			con = DriverManager.getConnection(
					"jdbc:hsqldb:hsql://127.0.0.1/demo", "sa", "");
			stmt = con.createStatement();
			stmt.execute("shutdown");
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Close calls are wrapped because stmt or con is still null when connecting failed.
			try {
				stmt.close();
			} catch (Throwable t) {
			}
			try {
				con.close();
			} catch (Throwable t) {
			}
		}

		// 关闭dql server
		try {
			con = DriverManager.getConnection(
					"jdbc:hsqldb:hsql://127.0.0.1/dqldemo", "sa", "");
			stmt = con.createStatement();
			stmt.execute("shutdown");
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				stmt.close();
			} catch (Throwable t) {
			}
			try {
				con.close();
			} catch (Throwable t) {
			}
		}
		// Runs after both SQL shutdowns, even when both failed.
		if (dbProcess != null) {
			try {
				dbProcess.destroy();
			} catch (Throwable t) {
			}
			dbProcess = null;
		}
		System.out.println("数据库已停止......");
	}

	/**
	 * 获取arg。
	 * 
	 * @return
	 */
	protected String[] getParameters() {
		// StringTokenizer drops empty fields: "a,,b" yields {"a","b"}, and a null or empty arg
		// yields an empty array, never null.
		List list = new ArrayList();
		if (arg != null) {
			StringTokenizer st = new StringTokenizer(arg, ",");
			while (st.hasMoreElements()) {
				list.add(st.nextElement());
			}
		}

		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * 返回application的工具栏
	 * 
	 * @return
	 */
	public static JToolBar getToolBar() {
		// Null until setFrameMain has been called.
		if (mainFram == null)
			return null;
		return getToolBar(mainFram.getContentPane());
	}

	/**
	 * Depth-first search: each child is tested as a toolbar before its own children are searched,
	 * and the first found is returned.
	 */
	private static JToolBar getToolBar(Container cp) {
		int cnt = cp.getComponentCount();
		JToolBar bar = null;
		for (int i = 0; i < cnt; i++) {
			Component cop = cp.getComponent(i);
			if (cop instanceof JToolBar) {
				bar = (JToolBar) cop;
				break;
			}
			if (cop instanceof Container) {
				bar = getToolBar((Container) cop);
				if (bar != null)
					break;
			}
		}
		return bar;
	}

	/**
	 * 获得itemid对应的itemca中paramName的值
	 * 
	 * @param itemid
	 * @param paramName
	 * @return
	 */
	public String getParamValue(String itemid, String paramName) {
		// Throws NullPointerException when no item is registered under itemid.
		HMenuItem item = (HMenuItem) items.get(itemid);
		return item.getParamValue(paramName);
	}

	/**
	 * 获取当前报表对象名字
	 * 
	 * @return
	 */
	protected String getCurrentReportName() {
		// Throws NullPointerException if no handler is set; any non-null answer is returned
		// through toString.
		Object rpt = handler.processMessage("getFileName", null);
		if (rpt != null) {
			return rpt.toString();
		} else {
			return null;
		}
	}

	/**
	 * 设置当前报表对象名字
	 * 
	 * @return
	 */
	protected String setCurrentReportName(String curreportPath) {
		Object rpt = handler.processMessage("changeFileName", curreportPath);
		if (rpt != null) {
			return rpt.toString();
		} else {
			return null;
		}
	}

	/**
	 * 设置当前报表对象
	 * 
	 * @param report
	 */
	protected void setCurrentReport(IJSONObject report) {
		handler.processMessage("HttpSave", report);
	}

	protected InputStream getFileInputStream() {
		// The cast throws ClassCastException if the handler answers with something other than an
		// InputStream.
		return (InputStream) handler.processMessage("getRaqInputStream", null);
	}

	/**
	 * 获取当前报表设计对象
	 * 
	 * @return JSON对象
	 */
	protected IJSONObject getCurrentReport() {
		return (IJSONObject) handler.processMessage("getReport", null);
	}

	/**
	 * 打开一个报表文件
	 * 
	 * @param rptName
	 * @param in
	 * @throws java.io.UnsupportedEncodingException
	 */
	@SuppressWarnings("unchecked")
	protected void showReportDifine(String rptName, InputStream in)
			throws UnsupportedEncodingException {
		HashMap hm = new HashMap();
		// The stream is handed to the handler open; this method does not close it.
		hm.put("stream", in);
		hm.put("filename", rptName);
		handler.processMessage("httpopen", hm);
	}

	/**
	 * 打开一个报表文件
	 * 
	 * @param rptName
	 * @param reportStr
	 *            JSON格式的String
	 * @throws java.io.UnsupportedEncodingException
	 */
	@SuppressWarnings("unchecked")
	protected void showReportDifine(String rptName, String reportStr)
			throws UnsupportedEncodingException {
		// The JSON text is encoded as GBK bytes, so the handler must decode it as GBK; getBytes
		// throws UnsupportedEncodingException if the JVM lacks that charset.
		InputStream in = new ByteArrayInputStream(reportStr.getBytes("GBK"));
		HashMap hm = new HashMap();
		hm.put("Stream", in);
		hm.put("FileName", rptName);
		handler.processMessage("HttpOpen", hm);
	}

	/**
	 * With fewer than three arguments nothing changes; when the server process for appName exists,
	 * start is enabled and stop disabled, otherwise the reverse, and the toggles run on the
	 * event-dispatch thread.
	 */
	public void setButtonState(final String appName) {
		String[] args = getParameters();
		String commdID = "process__catalina_start_" + appName;
		String commonderArgs = (String) runqianApps.get(appName);
		// A runqianApps entry wins over the command's own arg: "demo,start1,stop1" gives start id
		// start1 and stop id stop1.
		if (commonderArgs != null && !"".equals(commonderArgs)) {
			args = commonderArgs.split(",");
		}
		if (args.length >= 3) {
			final String startitemid = args[1];
			final String stopitemid = args[2];
			if (CommandExecutor.isExistProcess(commdID)) {
				// The Thread is used only as a Runnable; invokeLater runs it on the event-dispatch
				// thread without starting it.
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						setItemEnabled(
								"com.brirotec.ide.dfx.query.webutil.command.StartWebApp",
								startitemid, true);
						setItemEnabled(
								"com.brirotec.ide.dfx.query.webutil.command.StopWebApp",
								stopitemid, false);
					}
				});
			} else {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						setItemEnabled(
								"com.brirotec.ide.dfx.query.webutil.command.StartWebApp",
								startitemid, false);
						setItemEnabled(
								"com.brirotec.ide.dfx.query.webutil.command.StopWebApp",
								stopitemid, true);
					}
				});
			}
		}
	}

	/**
	 * 判断当前的报表是本地报表，还是远程报表
	 * 
	 * @return true为远程文件，false为本地文件 
	 */
	protected Boolean isRemoteFile(){
		// A null answer from the handler is returned as null, not defaulted to false.
		return (Boolean) handler.processMessage("isRemoteFile", null);
	}
}
