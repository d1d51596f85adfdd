/*
 * Runs the main window of an editor for three document kinds: .glmd logic metadata, .gdct
 * dictionaries and .gvsb visibility files, each shown as an internal frame on a desktop pane. main
 * reads a -license argument and calls check; main0 then applies system config colours, shows a
 * splash image, sets the look and feel and builds the frame, and startAutoRecent opens the
 * auto-open file once the frame is visible. Files open through openSheetFile or the stream variant
 * of openSheet, and both end in openSheet(sheet, isNew), which sizes, maximizes, selects and
 * refreshes the sheet. Closing goes through closeSheet or closeAll, which switch back to the base
 * menu after the last sheet is gone. The frame shares state through static fields of GV and GVGtm
 * (appFrame, appMenu, activeSheet, toolWin, appTool), which the constructor and switchMenu set.
 */
package com.brirotec.ide.dfx.query;

import com.ibm.icu.text.Collator;
import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.ide.dfx.query.base.LogicKeyListener;
import com.brirotec.ide.dfx.query.base.SplashWindow;
import com.brirotec.ide.dfx.query.base.ToolBarWindow;
import com.brirotec.ide.dfx.query.base.ViewConfig;
import com.brirotec.ide.dfx.query.common.AppFrame;
import com.brirotec.ide.dfx.query.common.AppMenu;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.Console;
import com.brirotec.ide.dfx.query.common.GC;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.LookAndFeelManager;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class GTM extends AppFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the current tool bar as its only child; switchMenu empties it and adds the new one.
	 */
	private JPanel barPanel = new JPanel();
	public JSplitPane jSPCenter;
	public static int SPLIT_WIDTH = 6;

	/**
	 * Returns null in four cases: the file is already open (it is only brought to front), the
	 * extension matches none of the three kinds, the file is missing, or any other error occurs.
	 * Errors are shown with GM.showException, not thrown. A name that equals the bare extension,
	 * such as ".glmd", creates an empty document with a generated name instead of reading a file.
	 */
	public JInternalFrame openSheetFile(String fileName) {
		try {
			// An open sheet under the same name is reused, so one file never gets two frames.
			JInternalFrame o = this.getSheet(fileName);
			if (o != null) {
				this.showSheet(o);
				GVGtm.toolWin.refresh();
				return null;
			}
			JInternalFrame sheet = null;
			boolean isNew = false;
			if (fileName.endsWith(".glmd")) {
				LogicMetaData lmd;
				// For ".glmd", the generated name comes from GVGtm.getNewName, whose counter is
				// shared by all three kinds, and isNew keeps the name out of the recent-file list.
				if (fileName.equals(".glmd")) {
					lmd = new LogicMetaData();
					fileName = GVGtm.getNewName(GCGtm.NEW_META_DATA);
					isNew = true;
				} else {
					File f = new File(fileName);
					// A missing file raises an exception carrying the localized "file not found"
					// text, which the catch below then displays.
					if (!f.exists()) {
						String msg = IdeCommonMessage.get().getMessage(
								"public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					lmd = IOUtil.readLogicMetaData(fileName);
				}
				sheet = new SheetMetaData(fileName, lmd);
			} else if (fileName.endsWith(".gdct")) {
				Dictionary dct;
				if (fileName.equals(".gdct")) {
					dct = new Dictionary();
					fileName = GVGtm.getNewName(GCGtm.NEW_DICTIONARY);
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeCommonMessage.get().getMessage(
								"public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					dct = IOUtil.readDictionary(fileName);
				}
				sheet = new SheetDictionary(fileName, dct);
			} else if (fileName.endsWith(".gvsb")) {
				Visibility vsb;
				if (fileName.equals(".gvsb")) {
					vsb = new Visibility();
					// This branch uses the literal prefix "gvsb", so with a fresh counter the name
					// is gvsb0.
					fileName = GVGtm.getNewName("gvsb");
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeCommonMessage.get().getMessage(
								"public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					vsb = IOUtil.readVisibility(fileName);
				}
				sheet = new SheetVisibility(fileName, vsb);
			}
			if (sheet == null) {
				return null;
			}
			return openSheet(sheet, isNew);
		} catch (Exception x) {
			GM.showException(x);
			return null;
		}
	}

	/**
	 * Every sheet passed here must implement ILogicSheet, because it is cast later. A saved window
	 * size from GM.loadWindowSize is used when there is one; otherwise the sheet fills the desk.
	 * If the current sheet is maximized and not iconified, that sheet is restored with resumeSheet
	 * and the new one is maximized instead, so only one sheet is maximized at a time.
	 */
	public JInternalFrame openSheet(JInternalFrame sheet, boolean isNew)
			throws Exception {
		if (sheet == null) {
			return null;
		}
		Dimension d = desk.getSize();
		boolean loadSheet = GM.loadWindowSize(sheet);
		if (!loadSheet) {
			sheet.setBounds(0, 0, d.width, d.height);
		}
		boolean setMax = false;
		if (GVGtm.activeSheet != null && GVGtm.activeSheet.isMaximum()
				&& !GVGtm.activeSheet.isIcon()) {
			GVGtm.activeSheet.resumeSheet();
			if (loadSheet) {
				((ILogicSheet) sheet).setForceMax();
			}
			setMax = true;
		}
		sheet.show();
		desk.add(sheet);
		// The saved size is checked again after the sheet joins the desk, so a sheet without a
		// saved size ends up maximized even if no other sheet was maximized.
		if (setMax || !GM.loadWindowSize(sheet)) {
			sheet.setMaximum(true);
		}
		sheet.setSelected(true);
		// New sheets have generated names with no file behind them, so they are left out of the
		// recent-file list.
		if (!isNew)
			GV.appMenu.refreshRecentFile(sheet.getTitle());
		// The window list reappears on open only when the bViewWinList option is set.
		if (!GVGtm.toolWin.isVisible() && ConfigOptions.bViewWinList) {
			GVGtm.toolWin.setVisible(true);
		}
		GVGtm.toolWin.refresh();
		((ILogicSheet) sheet).resetSheetStyle();
		return sheet;
	}
	
	/**
	 * Reads from the stream when one is given and from the path otherwise; .glmd sheets opened
	 * this way are marked isServerFile. The sheet is passed on with isNew false, so its title goes
	 * into the recent-file list.
	 */
	public JInternalFrame openSheet(InputStream in,String fileName,boolean isNewFile){
		try {
			JInternalFrame o = getSheet(fileName);
			if(o != null){
				this.showSheet(o);
				GVGtm.toolWin.refresh();
				return null;
			}
			JInternalFrame sheet = null;
			boolean isNew = false;
			File f = new File(fileName);
			if (fileName.endsWith(".glmd")){
				if(in!=null){
					sheet = new SheetMetaData(fileName,in);
				}else{
					LogicMetaData lmd = IOUtil.readLogicMetaData(fileName);
					sheet = new SheetMetaData(fileName,lmd);
					
				}
				((SheetMetaData)sheet).isServerFile = true;
			}else if (fileName.endsWith(".gdct")){
				if(in!=null){
					sheet = new SheetDictionary(fileName,in);
				}else{
					Dictionary dct = IOUtil.readDictionary(fileName);
					sheet = new SheetDictionary(fileName,dct);
				}
				
			}else if (fileName.endsWith(".gvsb")){
				if(in!=null){
					sheet = new SheetVisibility(fileName,in);
				}else{
					Visibility vsb = IOUtil.readVisibility(fileName);
					sheet = new SheetVisibility(fileName,vsb);
				}
			}
			if(sheet==null) return null;
			return openSheet(sheet,isNew);
			
			
		} catch (Exception x) {
			GM.showException(x);
			return null;
		}
	}
	/**
	 * Constructor
	 */
	public GTM() {
		// Any Throwable during construction is shown in a dialog and then exit() runs, which saves
		// the configuration and ends the JVM. A failure while loading view configs is only logged.
		try {
			try {
				GMGtm.loadViewConfigs();
			} catch (Throwable ex) {
				GM.writeLog(ex);
			}
			// If loading left viewConfigs null, five empty slots are allocated, one per view named
			// in the inline comment.
			if (GVGtm.viewConfigs == null) {
				GVGtm.viewConfigs = new ViewConfig[5]; // 五个视图，普通，主键，外键，参照键，撤销外键
			}

			setTitle(getFixTitle());
			GV.appFrame = this;
			GVGtm.toolWin = new ToolBarWindow();

			// 初始化菜单与工具条
			barPanel.setLayout(new java.awt.GridLayout());
			// Until a sheet opens, the base menu and tool bar are used; switchMenu also publishes
			// them as GV.appMenu and GVGtm.appTool.
			switchMenu(new MenuBase(), new ToolBarBase());
			getContentPane().add(barPanel, BorderLayout.NORTH);

			// 初始化窗口
			desk = new JDesktopPane();
			// desk, inherited from AppFrame, is read by every sheet method here, so it must exist
			// before any sheet opens. Live drag mode repaints frames while they are dragged.
			desk.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
			desk.revalidate();

			JPanel panelCenter = new JPanel(new BorderLayout());
			// The tool window sits above the desktop inside the centre panel.
			panelCenter.add(GVGtm.toolWin, BorderLayout.NORTH);
			panelCenter.add(desk, BorderLayout.CENTER);

			getContentPane().add(panelCenter, BorderLayout.CENTER);

			// 其它
			ImageIcon ii = GM.getLogoImage(true, false);
			if (ii != null) {
				this.setIconImage(ii.getImage());
			}

			if (ConfigOptions.bIdeConsole) {
				holdConsole();
			}
			pack();
			jbInit();
			GV.allFrames.add(this);
			// 全局监听键盘事件
			Toolkit.getDefaultToolkit().addAWTEventListener(new LogicKeyListener(), AWTEvent.KEY_EVENT_MASK);
		} catch (Throwable e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage());
			exit();
		}
	}

	/**
	 * For example, a fixed title "T" with active sheet "a.glmd" gives "T  [a.glmd]", with two
	 * spaces before the bracket.
	 */
	public void resetTitle() {
		String fixTitle = getFixTitle();
		ILogicSheet sheet = GVGtm.activeSheet;
		if (sheet != null) {
			String sheetTitle = sheet.getSheetTitle();
			fixTitle += "  [" + sheetTitle + "]";
		}
		this.setTitle(fixTitle);
	}

	public void startAutoRecent() {
		try {
			// openSheetFile reports its own errors, so anything thrown here is ignored.
			if (StringUtils.isValidString(GV.autoOpenFileName)) {
				this.openSheetFile(GV.autoOpenFileName);
			}
		} catch (Exception e) {
		}

		// 加入RAQ窗口服务
		try {
			GV.allFrames.add(this);
			// The Thread is used only as a Runnable and is never started. invokeLater runs
			// resetEnv on the event thread after the events already queued.
			SwingUtilities.invokeLater(new Thread() {
				public void run() {
					try {
						if (GVGtm.activeSheet != null) {
							GVGtm.activeSheet.resetEnv();
						}
					} catch (Throwable x) {
						GM.showException(x);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public void switchMenu(AppMenu menu, JToolBar tool) {
		GV.appMenu = menu;
		this.setJMenuBar(menu);
		// tool must be a ToolBarFactory, or this cast throws ClassCastException.
		GVGtm.appTool = (ToolBarFactory) tool;
		barPanel.removeAll();
		barPanel.add(tool);
		this.validate();
		this.repaint();
	}

	/**
	 * Unlike GVGtm.getNewName, this looks at open frames. Each title is reduced to its file name
	 * without directory or extension, and the result is the first prefix+n, counting n up from 1,
	 * that is not taken. Example: open titles "/d/New1.glmd" and "New2.gdct" with prefix "New"
	 * give "New3".
	 */
	public String getNewName(String prefix) {
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames == null) {
			return prefix + 1;
		}
		Section titles = new Section();
		for (int i = 0; i < frames.length; i++) {
			String title = frames[i].getTitle();
			File f = new File(title);
			title = f.getName();
			int index = title.lastIndexOf(".");
			if (index > -1) {
				title = title.substring(0, index);
			}
			titles.addSection(title);
		}
		int index = 1;
		while (titles.containsSection(prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	/**
	 * View configs are saved first, with failures logged, then the options, with failures ignored.
	 * System.exit(0) then ends the JVM, so the returned false is only nominal.
	 */
	public boolean exit() {
		try {
			GMGtm.saveViewConfigs();
		} catch (Throwable ex) {
			GM.writeLog(ex);
		}
		try {
			ConfigOptions.save();
		} catch (Throwable e) {
		}

		GV.allFrames.remove(this);
		System.exit(0);
		return false;
	}

	public boolean closeSheet(String sheetTitle) throws Exception {
		// When no sheet has this title, the null lookup makes the overload return false.
		return closeSheet((ILogicSheet) getSheet(sheetTitle));
	}

	/**
	 * Returns false and changes nothing if the sheet is null or its own close() refuses. Otherwise
	 * it removes the live-menu entry, deselects the sheet and closes it through the desktop
	 * manager. If that leaves no frames, the base menu returns, activeSheet is cleared and the
	 * tool window is hidden; otherwise the selected frame, or else the first one, is shown.
	 */
	public boolean closeSheet(ILogicSheet dataSheet) {
		if(dataSheet == null) return false;
		String sheetTitle = dataSheet.getSheetTitle();
		if(!dataSheet.close()) return false;
		GV.appMenu.removeLiveMenu(sheetTitle);
		try {
			dataSheet.setSelected(false);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		// The default desktop manager removes the frame from the desk here, so getAllFrames below
		// no longer counts it.
		desk.getDesktopManager().closeFrame(dataSheet);

		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length == 0) {
			switchMenu(new MenuBase(), new ToolBarBase());
			GVGtm.activeSheet = null;
			GVGtm.toolWin.setVisible(false);
		}else{
			try{
				if (frames.length > 0) {
					JInternalFrame sheet = GV.appFrame.getActiveSheet();
					if (sheet == null)
						sheet = frames[0];
					super.showSheet(sheet, false);
				}
			} catch (Exception e) { }
		}
		// The title is rebuilt in both cases and loses its bracketed part once activeSheet is
		// null.
		GVGtm.getDataLogic().resetTitle();
		GVGtm.toolWin.refresh();
		return true;
	}

	public JInternalFrame getActiveSheet() {
		return desk.getSelectedFrame();
	}
	
	private void jbInit() throws Exception {
		// DISPOSE_ON_CLOSE is only the starting value; this_windowClosing switches it according to
		// whether every sheet closed.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setEnabled(true);
		this.addComponentListener(new ResizeListener(this));
		this.addWindowListener(new GTM_this_windowAdapter(this));
	}

	static public void main(String[] args) throws Throwable {
		try {
			Collator.getInstance(Locale.getDefault()); // 为了预先加载排序包，不能去掉
			
			ConfigOptions.load();
			if (splash != null) {
				splash.setVisible(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String licenseFile = null;
		// The argument is lowercased, so "-LICENSE" also matches, and the argument after it is
		// taken unchanged as the license file.
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i].toLowerCase();
				if (!arg.equalsIgnoreCase(GTM.class.getName())
						&& arg.startsWith("-license")) {
					i++;
					licenseFile = args[i];
				}
			}
		}
		try{
			// A failure here is only printed, and startup continues to check.
			loadRalbetix();
		}catch(Exception e){
			e.printStackTrace();
		}

		// When check returns false, main returns without building a frame.
		if (!check(licenseFile))
			return;
		
		GTM rf = main0(args);
		rf.setVisible(true);
		// The auto-open file is opened only after the frame is visible.
		rf.startAutoRecent();
		if (splash != null) {
			splash.dispose();
		}
	}

	private static SplashWindow splash = null;

	public static GTM main0(String[] args) throws Throwable {
		resetInstallDirectories();
		String arg = "";
		// A single argument containing spaces is split into words; for example "a b" becomes ["a",
		// "b"].
		if (args.length == 1) {
			arg = args[0];
			if (arg.trim().indexOf(" ") > 0) {
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		String splashFile = null;
		// Values from the system config file set the logo and the file, header and cell colours
		// with their opacities.
		if (sysConfig != null) {
			splashFile = sysConfig.getAttrValue("splashFile");
			GC.logo = sysConfig.getAttrValue("logo");
			ConfigOptions.fileColor = sysConfig.getAttrValue("fileColor");
			ConfigOptions.fileColorOpacity = sysConfig.getAttrValue("fileColorOpacity");
			ConfigOptions.headerColor = sysConfig.getAttrValue("headerColor");
			ConfigOptions.headerColorOpacity = sysConfig.getAttrValue("headerColorOpacity");
			ConfigOptions.cellColor = sysConfig.getAttrValue("cellColor");
			ConfigOptions.cellColorOpacity = sysConfig.getAttrValue("cellColorOpacity");
		}
		// A configured splash path is made absolute. Otherwise a bundled image is used whose name
		// carries the language suffix. A path that exists on disk is loaded directly, and anything
		// else goes through GM.getImageIcon.
		if (StringUtils.isValidString(splashFile)) {
			splashFile = GM.getAbsolutePath(splashFile);
		} else {
			splashFile = "/com/brirotec/ide/dfx/query/common/resources/datalogic"
					+ GM.getLanguageSuffix() + ".png";
		}
		ImageIcon ii = null;
		File f = new File(splashFile);
		if (f.exists()) {
			ii = new ImageIcon(splashFile);
		} else {
			ii = GM.getImageIcon(splashFile);
		}
		if (ii != null) {
			splash = new SplashWindow(ii, splashFile);
			splash.setVisible(true);
		}
		ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
		GV.lastDirectory = ConfigFile.getConfigFile()
				.getAttrValue("fileDirectory");

		UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
		// The Nimbus keys are overridden only when the matching colour is configured.
		if(ConfigOptions.getFileColor() != null){
			UIManager.put("nimbusFocus", ConfigOptions.getFileColor());
			UIManager.put("nimbusSelectionBackground", ConfigOptions.getFileColor());
		}
		if (ConfigOptions.getCellColor() != null){
			UIManager.put("nimbusBase", ConfigOptions.getCellColor());
		}

		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
		// The version strings are compared as text; for example "1.3.1" sorts before "1.4.1", so a
		// dialog is shown and the JVM exits.
		if (sTmp.compareTo("1.4.1") < 0) {
			MessageManager mm = IdeCommonMessage.get();
			String t1 = mm.getMessage("datalogic.jdkversion",
					GV.appFrame.getProductName(), sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2,
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		// The frame is sized to the whole screen and maximized, and then the splash is closed.
		GTM frame = new GTM();
		frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		if (splash != null) {
			splash.dispose();
		}
		return frame;
	}

	/**
	 * Frames close in desktop order, and the method stops at the first refusal, leaving the
	 * earlier ones closed and returning false. Each frame is cast to ILogicSheet. The menu reset
	 * is queued on the event thread, and the last directory is saved only if the config file
	 * exists.
	 */
	public boolean closeAll() {
		JInternalFrame[] frames = desk.getAllFrames();
		try{
			for (int i = 0; i < frames.length; i++) {
				ILogicSheet ids = (ILogicSheet) frames[i];
				if (!closeSheet(ids)) {
					return false;
				}
			}
		} catch (Exception x) {
			GM.showException(x);
			return false;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				switchMenu(new MenuBase(), new ToolBarBase());
				GV.appMenu.removeAllLiveMenu();
			}
		});
		File f = new File(ConfigFile.FILE_PATH());
		if (f.exists()) {
			try {
				ConfigFile.getConfigFile().setConfigNode(
						ConfigFile.NODE_OPTIONS);
				ConfigFile.getConfigFile().setAttrValue("fileDirectory",
						GV.lastDirectory);
			} catch (Throwable x) {
				GM.showException(x);
			}
		}
		return true;
	}

	/**
	 * Cycles to the next frame in getAllFrames order. With three frames: active at 0 gives 1,
	 * active at 2 wraps to 0, and active at 0 with ctrl down jumps to 2. If no frame matches the
	 * active one, index stays at the last frame.
	 */
	public void showNextSheet(boolean isCtrlDown) {
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length <= 1) {
			return;
		}
		JInternalFrame activeSheet = getActiveSheet();
		int size = frames.length;
		int index = size - 1;
		for (int i = 0; i < size; i++) {
			if (frames[i].equals(activeSheet)) {
				if (i == size - 1) {
					index = 0;
				} else if (isCtrlDown) {
					index = size - 1;
				} else {
					index = i + 1;
				}
				break;
			}
		}
		try {
			super.showSheet(frames[index]);
			GVGtm.toolWin.refreshSheet(frames[index]);
		} catch (Exception e) {
		}
	}

	public void switchWinList() {
		// Toggles the option and saves it right away; a failed save is only printed, and the
		// window list still changes.
		ConfigOptions.bViewWinList = new Boolean(!ConfigOptions.bViewWinList
				.booleanValue());
		try {
			ConfigOptions.save();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		GVGtm.toolWin.setVisible(ConfigOptions.bViewWinList);
		if (GVGtm.toolWin.isVisible()) {
			GVGtm.toolWin.refresh();
		}
	}

	/**
	 * File | Exit action performed
	 */
	public boolean quit() {
		// Returns false and leaves the application running if any sheet refuses to close.
		if (closeAll()) {
			exit();
			return true;
		} else {
			return false;
		}
	}

	private static Console console = null;

	public static void holdConsole() {
		// The console is created at most once, however often this is called.
		if (console == null) {
			GV.consoleTextArea = new JTextArea();
			console = new Console(GV.consoleTextArea);
		}
	}

	void this_windowActivated(WindowEvent e) {
		// The most recently activated frame becomes GV.appFrame, and its live menu is rebuilt.
		GV.appFrame = this;
		GV.appMenu.resetLiveMenu();
	}

	void this_windowClosing(WindowEvent e) {
		// The window is repainted before the close prompts. If a sheet refuses to close,
		// DO_NOTHING_ON_CLOSE keeps the window open; otherwise quit() ends the JVM.
		this.update(this.getGraphics());
		if (!closeAll()) {
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		} else {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			quit();
		}
	}
}
