/*
 * Runs the main window of a desktop editor for .glmd, .gdct and .gvsb files, each shown as an
 * internal frame on a JDesktopPane. main loads configuration, and main0 shows a splash, sets the
 * look and feel and builds the frame; startAutoRecent then opens an auto-open file and connects a
 * data source. Opening goes through openSheetFile or the stream variant into openSheet, which
 * sizes and selects the frame; closing goes through closeSheet, closeAll, quit and exit. State is
 * shared through static fields of GV and GVGtm, such as the app frame, menu, active sheet and tool
 * window, so the constructor must run before any sheet opens.
 */
package com.brirotec.ide.dfx.query;

import com.ibm.icu.text.Collator;
import com.brirotec.app.common.Section;
import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.query.metadata.Dictionary;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Visibility;
import com.brirotec.dm.query.utils.IOUtil;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.custom.IResourceTree;
import com.brirotec.ide.dfx.query.base.FileTree;
import com.brirotec.ide.dfx.query.base.LogicKeyListener;
import com.brirotec.ide.dfx.query.base.SplashWindow;
import com.brirotec.ide.dfx.query.base.ToolBarWindow;
import com.brirotec.ide.dfx.query.base.ViewConfig;
import com.brirotec.ide.dfx.query.common.AppFrame;
import com.brirotec.ide.dfx.query.common.AppMenu;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.Console;
import com.brirotec.ide.dfx.query.common.DataSource;
import com.brirotec.ide.dfx.query.common.DataSourceListModel;
import com.brirotec.ide.dfx.query.common.GC;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.LookAndFeelManager;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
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
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class GTM extends AppFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the current toolbar. switchMenu empties and refills it, and the constructor docks it
	 * at the top of the content pane.
	 */
	private JPanel toolBarPanel = new JPanel();

	public JTabbedPane tabWest = new JTabbedPane();

	/**
	 * Assigned only in the constructor's GV.useReportCenter branch, which also creates jSPCenter,
	 * so exit can read the divider whenever this is a FileTree.
	 */
	public IResourceTree fileTree;

	public JSplitPane jSPCenter;

	/**
	 * Initial divider position of jSPCenter. The constructor resets it to -1 unless
	 * ConfigOptions.iFileTreeLocation holds 0 or more.
	 */
	public static int SPLIT_WIDTH = 6;

	/**
	 * 根据文件名打开Sheet文件
	 * 
	 * @param fileName
	 * @return JInternalFrame
	 */
	@Override
	public JInternalFrame openSheetFile(String fileName) {
		try {
			// If a sheet with this name is already open, it is brought to front and null is
			// returned instead of a second frame.
			JInternalFrame o = getSheet(fileName);
			if (o != null) {
				showSheet(o);
				GVGtm.toolWin.refresh();
				return null;
			}

			JInternalFrame sheet = null;
			File f;
			boolean isNew = false;
			if (fileName.endsWith(".glmd")) {
				LogicMetaData lmd;
				// A name that is exactly the extension, such as ".glmd", means a new untitled
				// sheet. It gets a generated name and isNew is true, so it is kept out of the
				// recent-file list.
				if (fileName.equals(".glmd")) {
					lmd = new LogicMetaData();
					fileName = GVGtm.getNewName(GCGtm.NEW_META_DATA);
					isNew = true;
				} else {
					f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeCommonMessage.get().getMessage(
								"public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					// Only the metadata branch reads the file here; the dictionary and visibility
					// branches only check that the file exists before building the sheet.
					lmd = IOUtil.readLogicMetaData(GM.getStartHome(), fileName);
				}

				sheet = new SheetMetaData(fileName, lmd);

			} else if (fileName.endsWith(".gdct")) {
				Dictionary dict = null;
				if (fileName.equals(".gdct")) {
					dict = new Dictionary(new LogicMetaData());
					fileName = GVGtm.getNewName(GCGtm.NEW_DICTIONARY);
					isNew = true;
				} else {
					f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeCommonMessage.get().getMessage(
								"public.filenotexist", f.getName());
						throw new Exception(msg);
					}
				}
				sheet = new SheetDictionary(fileName, dict);
			} else if (fileName.endsWith(".gvsb")) {
				if (!GMGtm.isVisibleEnabled()) {
					JOptionPane.showMessageDialog(GV.appFrame, "当前版本没有权限组件的功能点。");
				}
				Visibility vis = null;
				if (fileName.equals(".gvsb")) {
					vis = new Visibility(new LogicMetaData());
					fileName = GVGtm.getNewName(GCGtm.NEW_VISIBILITY);
					isNew = true;
				} else {
					f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeCommonMessage.get().getMessage(
								"public.filenotexist", f.getName());
						throw new Exception(msg);
					}
				}
				sheet = new SheetVisibility(fileName, vis);
			}
			// An extension matching none of the three branches leaves sheet null, so nothing
			// opens.
			if (sheet == null)
				return null;
			return openSheet(sheet, isNew);
		} catch (Exception x) {
			// Any failure, including the missing-file message built above, is shown to the user
			// and yields null rather than propagating.
			GM.showException(x);
			return null;
		}
	}

	/**
	 * 打开文件表格
	 * 
	 * @param sheet
	 *            JInternalFrame
	 * @param isNew
	 *            boolean
	 * @return JInternalFrame
	 */
	public JInternalFrame openSheet(JInternalFrame sheet, boolean isNew)
			throws Exception {
		if (sheet == null)
			return null;
		Dimension d = desk.getSize();
		// A saved window size, if one exists, takes the place of the default bounds that fill the
		// whole desk.
		boolean loadSheet = GM.loadWindowSize(sheet);
		if (!loadSheet) {
			sheet.setBounds(0, 0, d.width, d.height);
		}
		boolean setMax = false;
		// When the current sheet is maximized and not iconified, it is restored first and the new
		// sheet is maximized instead, so only one frame stays maximized.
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

		// loadWindowSize is asked again after the frame has joined the desk; without a saved size,
		// the new sheet is maximized.
		if (setMax || !GM.loadWindowSize(sheet)) {
			sheet.setMaximum(true);
		}
		sheet.setSelected(true);
		if (!isNew) {
			GV.appMenu.refreshRecentFile(sheet.getTitle());
		}
		// The window list reappears only when the option to view it is on.
		if (!GVGtm.toolWin.isVisible() && ConfigOptions.bViewWinList) {
			GVGtm.toolWin.setVisible(true);
		}
		GVGtm.toolWin.refresh();

		((ILogicSheet) sheet).resetSheetStyle();
		return sheet;
	}

	/**
	 * 从服务器打开表及流
	 * 
	 * @return JInternalFrame
	 */
	public JInternalFrame openSheet(InputStream in, String fileName, boolean b) {
		try {
			JInternalFrame o = getSheet(fileName);
			if (o != null) {
				showSheet(o);
				GVGtm.toolWin.refresh();
				return null;
			}

			JInternalFrame sheet = null;
			File f;
			boolean isNew = false;
			// A local copy on disk takes precedence; only when no file exists at this path is the
			// sheet built from the stream. Either way it is flagged as a server file.
			if (fileName.endsWith(".glmd")) {
				f = new File(fileName);
				if (!f.exists()) {
					sheet = new SheetMetaData(fileName, in);
				} else {
					LogicMetaData lmd = IOUtil.readLogicMetaData(
							GM.getStartHome(), fileName);
					sheet = new SheetMetaData(fileName, lmd);
				}
				((SheetMetaData) sheet).isServerFile = true;
			} else if (fileName.endsWith(".gdct")) {
				Dictionary dict = null;
				f = new File(fileName);
				if (!f.exists()) {
					sheet = new SheetDictionary(fileName, in);
				} else {
					sheet = new SheetDictionary(fileName, dict);
				}
				((SheetDictionary) sheet).isServerFile = true;
			} else if (fileName.endsWith(".gvsb")) {
				// 添加控制是否启用权限组件
				if (!GMGtm.isVisibleEnabled()) {
					JOptionPane.showMessageDialog(GV.appFrame, "当前版本没有权限组件的功能点。");
				}
				Visibility vis = null;
				f = new File(fileName);
				if (!f.exists()) {
					sheet = new SheetVisibility(fileName, in);
				} else {
					sheet = new SheetVisibility(fileName, vis);
				}
				((SheetVisibility) sheet).isServerFile = true;
			}
			if (sheet == null)
				return null;
			// isNew stays false here, so sheets opened from a stream are always added to recent
			// files.
			return openSheet(sheet, isNew);
		} catch (Exception x) {
			GM.showException(x);
			return null;
		}
	}

	/**
	 * Construct the frame
	 */
	public GTM() {
		try {
			// A failure to load view configurations is only logged. A default array of five empty
			// entries is then used so later code has a non-null array.
			try
			{
				GMGtm.loadViewConfigs();
			}
			catch(Throwable ex)
			{
				GM.writeLog( ex ); 
			}
			if(GVGtm.viewConfigs==null){
				GVGtm.viewConfigs=new ViewConfig[5];
			}
			
			setTitle(getFixTitle());

			// GV.appFrame must point to this frame before the menus and tool window are built.
			GV.appFrame = this;
			if (GV.dsModel == null)
				GV.dsModel = new DataSourceListModel();

			GVGtm.toolWin = new ToolBarWindow();

			toolBarPanel.setLayout(new GridLayout());

			// Starts with the base menu and toolbar; closeSheet and closeAll return to these when
			// no sheets remain.
			switchMenu(new MenuBase(), new ToolBarBase());

			getContentPane().add(toolBarPanel, BorderLayout.NORTH);

			desk = new JDesktopPane();
			desk.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
			desk.revalidate();

			JPanel panelCenter = new JPanel(new BorderLayout());
			panelCenter.add(GVGtm.toolWin, BorderLayout.NORTH);
			// With the report center, the desk sits on the right of a split pane and the file tree
			// tab on the left; otherwise the desk fills the center alone.
			if (GV.useReportCenter) {
				if (GV.useReportCenter) {
					if (GV.fileTree == null) {
						fileTree = new FileTree();
						GV.fileTree = fileTree;
					} else {
						fileTree = GV.fileTree;
					}
					tabWest.add(IdeCommonMessage.get().getMessage(
							"public.file"), new JScrollPane(fileTree
							.getComponent()));
				}
				tabWest.setMinimumSize(new Dimension(1, 1));

				jSPCenter = new JSplitPane();
				jSPCenter.setOneTouchExpandable(true);
				double width = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
				SPLIT_WIDTH = -1;
				if(ConfigOptions.iFileTreeLocation!=null && ConfigOptions.iFileTreeLocation.intValue()>-1){
					SPLIT_WIDTH = ConfigOptions.iFileTreeLocation;
				}
				// A value of -1 lets JSplitPane pick the divider position from the preferred sizes
				// of its children.
				jSPCenter.setDividerLocation(SPLIT_WIDTH);
				jSPCenter.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				jSPCenter.add(tabWest, JSplitPane.LEFT);// 这里是左边
				jSPCenter.add(desk, JSplitPane.RIGHT); // 这里是右边

				panelCenter.add(jSPCenter, BorderLayout.CENTER);
			} else {
				panelCenter.add(desk, BorderLayout.CENTER);
			}
			getContentPane().add(panelCenter, BorderLayout.CENTER);

			ImageIcon ii = GM.getLogoImage(true, false);
			if (ii != null)
				setIconImage(ii.getImage());

			if (ConfigOptions.bIdeConsole) {
				holdConsole();
			}

			pack();
			initListeners();
			
			GV.allFrames.add(this);
			// Registers a key listener for the whole application, so LogicKeyListener sees key
			// events of every window, not just this frame.
			Toolkit.getDefaultToolkit().addAWTEventListener(
					new LogicKeyListener(), AWTEvent.KEY_EVENT_MASK);

		} catch (Throwable e) {
			// Any failure while the frame is built is shown and ends the program through exit.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage());
			exit();
		}
	}

	public void resetTitle() {
		String fixTitle = getFixTitle();
		ILogicSheet sheet = GVGtm.activeSheet;
		if (sheet != null) {
			String sheetTitle = sheet.getSheetTitle();
			// For example, with an active sheet titled "a.glmd", the title becomes the fixed title
			// followed by "  [a.glmd]".
			fixTitle += "  [" + sheetTitle + "]";
		}
		setTitle(fixTitle);
	}

	public void startAutoRecent() {
		// A failure while opening the auto-open file is ignored so that the data source step still
		// runs.
		try {
			if (StringUtils.isValidString(GV.autoOpenFileName)) {
				openSheetFile(GV.autoOpenFileName);
			}
		} catch (Exception x) {
		}

		try {
			GV.allFrames.add(this);
			DataSource ds = null;
			// An already active data source wins; otherwise the one named by GV.autoConnectDSName
			// is looked up in the list model.
			if (GV.dsActive != null) {
				ds = GV.dsActive;
			} else if (StringUtils.isValidString(GV.autoConnectDSName)) {
				ds = GV.dsModel.getDataSource(GV.autoConnectDSName);
			}

			final DataSource ds1 = ds;
			// The Thread object only serves as a Runnable; invokeLater runs its run method on the
			// event thread and never starts a separate thread.
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					try {
						if (ds1 == null)
							return;
						// getDBSession is called first, so GV.dsActive changes only when the
						// connection is made; a failure is shown and leaves it as before.
						ds1.getDBSession();
						GV.dsActive = ds1;
						if (GVGtm.activeSheet != null) {
							GVGtm.activeSheet.resetEnv();
						}
					} catch (Throwable x) {
						GM.showException(x);
					}
				}
			});
		} catch (Exception x) {
		}
	}

	/**
	 * 更换工具条及菜单
	 * 
	 * @param menu
	 *            AppMenu
	 * @param tool
	 *            JToolBar
	 */
	public void switchMenu(AppMenu menu, JToolBar tool) {
		GV.appMenu = menu;
		setJMenuBar(menu);
		// The toolbar must be a ToolBarFactory, or this cast throws ClassCastException.
		GVGtm.appTool = (ToolBarFactory) tool;
		toolBarPanel.removeAll();
		toolBarPanel.add(tool);
		// validate and repaint are needed because the toolbar panel's children changed after the
		// frame was shown.
		validate();
		repaint();
	}

	/**
	 * 获得新的文件名 方案1
	 * 
	 * @param prefix
	 *            String
	 * @return String
	 */
	public String getNewName(String prefix) {
		JInternalFrame frames[] = desk.getAllFrames();
		if (frames == null)
			return prefix + 1;
		// Collects the base names of all open frames, with directories and extensions removed, so
		// a title like "dir/new2.glmd" counts as "new2".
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
		int index;
		// Tries prefix+1, prefix+2 and so on until one is unused: with "new1" and "new2" open and
		// prefix "new", the result is "new3".
		for (index = 1; titles.containsSection(prefix + index); index++)
			;
		return prefix + index;
	}

	/**
	 * Overriden so we can exit when window is closed
	 */
	@Override
	public boolean exit() {
		try
		{
			// Each save step catches its own errors so that a failure cannot stop the program from
			// exiting.
			GMGtm.saveViewConfigs();
		}
		catch(Throwable ex)
		{
			GM.writeLog( ex ); 
		}
		
		try {
			ConfigOptions.save();
		} catch (Throwable t) {
		}
		if (fileTree != null && fileTree instanceof FileTree) {
			((FileTree) fileTree).saveExpandState(jSPCenter.getDividerLocation());
		}
		GV.allFrames.remove(this);
		// System.exit does not return normally, so the return false after it is only there for the
		// compiler.
		System.exit(0);
		return false;
	}

	public boolean closeSheet(String sheetTitle) throws Exception {
		return closeSheet((ILogicSheet) getSheet(sheetTitle));
	}

	/**
	 * 关闭文件表格
	 * 
	 * @param dataSheet
	 *            ILogicSheet
	 * @return boolean
	 */
	public boolean closeSheet(ILogicSheet dataSheet) {
		if (dataSheet == null)
			return false;
		String sheetTitle = dataSheet.getSheetTitle();

		// A sheet may refuse to close; false is then returned and the sheet stays open, with menus
		// untouched.
		if (!dataSheet.close()) {
			return false;
		}

		GV.appMenu.removeLiveMenu(sheetTitle);

		try {
			dataSheet.setSelected(false);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		} 

		desk.getDesktopManager().closeFrame(dataSheet);
		
		JInternalFrame[] frames = desk.getAllFrames();
		// With no frames left, the base menu comes back, the active sheet is cleared and the
		// window list is hidden.
		if (frames.length == 0) { // 最后一个, 恢复到初始菜单
			switchMenu(new MenuBase(), new ToolBarBase());
			GVGtm.activeSheet = null;
			GVGtm.toolWin.setVisible(false);
		} else {
			try {
				if (frames.length > 0) {
					JInternalFrame sheet = GV.appFrame.getActiveSheet();
					// Falls back to the first frame when the desk has none selected after the
					// close.
					if (sheet == null) sheet = frames[0] ;
					super.showSheet(sheet, false);
				}
			} catch (Exception x) {
			}
		}
		// Runs in both cases so the frame title drops the closed sheet's name.
		GVGtm.getDataLogic().resetTitle();

		GVGtm.toolWin.refresh();
		return true;
	}

	/**
	 * 激活当前窗口
	 * 
	 * @return JInternalFrame
	 */
	@Override
	public JInternalFrame getActiveSheet() {
		return desk.getSelectedFrame();
	}

	private void initListeners() throws Exception {
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setEnabled(true);
		this.addComponentListener(new GTMComponentAdapter(this));
		this.addWindowListener(new GTMWindowAdapter(this));
	}

	/**
	 * datalogic程序入口
	 * 
	 * @param args
	 *            String[]
	 */
	public static void main(String[] args) throws Throwable {
		try
		{
			// Creates a collator for the default locale; the result is held only in a local
			// variable.
			Collator compare = Collator.getInstance(Locale.getDefault());
			// Falls back to a default BrirotecConfig when loading returns null; otherwise the
			// license file and the first auto-connect name come from the loaded config.
			com.brirotec.ide.common.GV.config = ConfigUtilIde.loadConfig((byte)3, true);
			if(com.brirotec.ide.common.GV.config==null){
				com.brirotec.ide.common.GV.config = new BrirotecConfig();
			}else{
				ConfigOptions.sLicenseFile = com.brirotec.ide.common.GV.config.getReportLicense();
				// startAutoRecent connects the config's auto-connect source and makes it the active one
				if (!GV.config.getAutoConnectList().isEmpty()) {
					GV.autoConnectDSName = GV.config.getAutoConnectList().get(0);
				}
			}
			Env.setMainPath( com.brirotec.ide.common.GV.config.getMainPath() );
			ConfigOptions.load();
			if (splashWindow != null) {
				splashWindow.setVisible(true);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The frame is made visible before startAutoRecent, so auto-opened sheets and the
		// connection happen on a showing window.
		GTM frame = main0(args);
		new com.brirotec.ide.dfx.query.webutil.InitDesigner().init(frame);
		frame.setVisible(true);
		frame.startAutoRecent();
		if (splashWindow != null) {
			splashWindow.dispose();
		}

	}

	private static SplashWindow splashWindow = null;

	/**
	 * datalogic程序入口
	 * 
	 * @param args
	 *            String[]
	 */
	public static GTM main0(String[] args) throws Throwable {

		resetInstallDirectories();
		String arg = "";
		// A single argument with an inner space, such as "a b", is split on spaces into separate
		// arguments.
		if (args.length == 1) {
			arg = args[0];
			if (arg.trim().indexOf(" ") > 0) {
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		String splashFile = null;
		// Appearance options and the report-center switch come from the system config file; a
		// non-empty Server attribute turns on GV.useReportCenter.
		if (sysConfig != null) {
			splashFile = sysConfig.getAttrValue("splashFile");
			GC.logo = sysConfig.getAttrValue("logo");
			ConfigOptions.fileColor = sysConfig.getAttrValue("fileColor");
			ConfigOptions.fileColorOpacity = sysConfig.getAttrValue("fileColorOpacity");
			ConfigOptions.headerColor = sysConfig.getAttrValue("headerColor");
			ConfigOptions.headerColorOpacity = sysConfig.getAttrValue("headerColorOpacity");
			ConfigOptions.cellColor = sysConfig.getAttrValue("cellColor");
			ConfigOptions.cellColorOpacity = sysConfig.getAttrValue("cellColorOpacity");
			String serverClass = sysConfig.getAttrValue("Server");
			if (StringUtils.isValidString(serverClass)){
				GV.useReportCenter = true;
			}
			String fileTreeClass = sysConfig.getAttrValue("IResourceTree");
			if(StringUtils.isValidString(fileTreeClass)){
				try
				{
					// A custom file tree class named in the config is created by reflection; each
					// failure is reported and leaves GV.fileTree unchanged, so the constructor
					// makes a FileTree instead.
					GV.fileTree = (IResourceTree) Class.forName(fileTreeClass)
                           .newInstance();
				}
				catch (InstantiationException e)
				{
					GM.showException(e.toString() + "\r\n"
							+ IdeCommonMessage.get().getMessage(
									"error.customclassinstantiationexception")
									+ fileTreeClass);
				}
				catch (IllegalAccessException e)
				{
					GM.showException(e.toString() + "\r\n"
							+ IdeCommonMessage.get().getMessage(
									"error.customclassillegalaccessexception")
									+ fileTreeClass);
				}
				catch (ClassNotFoundException e)
				{
					GM.showException(e.toString() + "\r\n"
							+ IdeCommonMessage.get().getMessage(
									"error.notfoundcustomclass")
									+ fileTreeClass);
				}
			}
		}
		// A configured splash path is made absolute; otherwise a bundled image with a language
		// suffix is used.
		if (StringUtils.isValidString(splashFile)) {
			splashFile = GM.getAbsolutePath(splashFile);
		} else {
			splashFile = "/com/brirotec/ide/dfx/query/common/resources/datalogic"
					+ GM.getLanguageSuffix() + ".png";
		}
		ImageIcon ii = null;
		File f = new File(splashFile);
		// An existing file on disk is loaded directly; any other path is handed to
		// GM.getImageIcon.
		if (f.exists())
			ii = new ImageIcon(splashFile);
		else
			ii = GM.getImageIcon(splashFile);
		if (ii != null) {
			splashWindow = new SplashWindow(ii, splashFile);
			splashWindow.setVisible(true);
		}

		GV.lastDirectory = ConfigFile.getConfigFile().getAttrValue(
				"fileDirectory");

		javax.swing.UIManager.setLookAndFeel(LookAndFeelManager
				.getLookAndFeelName());
		// Custom colors override Nimbus UI defaults only when configured, and after the look and
		// feel is set so they are not replaced.
		if (ConfigOptions.getFileColor() != null) {
			UIManager.put("nimbusFocus", ConfigOptions.getFileColor());
			UIManager.put("nimbusSelectionBackground",
					ConfigOptions.getFileColor());
		}
		if (ConfigOptions.getCellColor() != null) {
			UIManager.put("nimbusBase", ConfigOptions.getCellColor());
		}
		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
		// This is a string comparison, not a numeric one; for example "1.8.0" sorts after "1.4.1"
		// and passes, while "1.3.1" fails and ends the program.
		if (sTmp.compareTo("1.4.1") < 0) {
			MessageManager mm = IdeCommonMessage.get();
			String t1 = mm.getMessage("datalogic.jdkversion",
					GV.appFrame.getProductName(), sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2, JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		 // The frame is sized to the whole screen and maximized before the splash closes.
		 GTM frame = new GTM();
		 frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		 frame.setExtendedState(GTM.MAXIMIZED_BOTH);
		
		if (splashWindow != null)
			splashWindow.dispose();
		return frame;
	}

	/**
	 * 关闭全部表格
	 * 
	 * @return boolean
	 */
	public boolean closeAll() {
		JInternalFrame frames[] = desk.getAllFrames();
		ILogicSheet ids;
		try {
			// Stops at the first sheet that refuses to close and returns false; sheets closed
			// before it stay closed.
			for (int i = 0; i < frames.length; i++) {
				ids = (ILogicSheet) frames[i];
				if (!closeSheet(ids))
					return false;
			}
		} catch (Exception x) {
			GM.showException(x);
			return false;
		}
		// Resetting the menus is deferred to the event thread so it runs after the close work now
		// in progress.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				switchMenu(new MenuBase(), new ToolBarBase());
				GV.appMenu.removeAllLiveMenu();
			}
		});
		// Last directory and data sources are saved only when the config file already exists.
		File f = new File(ConfigFile.FILE_PATH());
		if (f.exists()) {
			try {
				ConfigFile.getConfigFile().setAttrValue("fileDirectory",
						GV.lastDirectory);
				GV.dsModel.save();
			} catch (Throwable x) {
				GM.showException(x);
			}
		}
		return true;
	}

	/**
	 * 显示下一个表格,按Ctrl+Tab
	 * 
	 * @param isCtrlDown
	 *            boolean
	 */
	public void showNextSheet(boolean isCtrlDown) {
		JInternalFrame[] frames = desk.getAllFrames();
		// With zero or one frame there is nothing to switch to.
		if (frames.length <= 1)
			return;
		JInternalFrame activeSheet = getActiveSheet();
		int size = frames.length;
		// Stays at the last frame if the active sheet is not found. Otherwise the last frame wraps
		// to 0 and others go to i+1; with Ctrl down the target is the last frame. For example,
		// with 3 frames and the active one at 0, the result is 1 without Ctrl and 2 with it.
		int index = size - 1;
		for (int i = 0; i < size; i++) {
			if (!frames[i].equals(activeSheet))
				continue;
			if (i == size - 1) {
				index = 0;
			} else if (isCtrlDown) {
				index = size - 1;
			} else {
				index = i + 1;
			}
			break;
		}
		try {
			super.showSheet(frames[index]);
			GVGtm.toolWin.refreshSheet(frames[index]);
		} catch (Exception x) {
		}
	}

	/**
	 * 开关右侧的表格列表
	 */
	public void switchWinList() {
		// Flips the window-list option, saves it at once and shows or hides the tool window to
		// match.
		ConfigOptions.bViewWinList = new Boolean(
				!ConfigOptions.bViewWinList.booleanValue());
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
	 * 退出程序
	 * 
	 * @return boolean
	 */
	public boolean quit() {
		// Exits only when every sheet agreed to close.
		if (closeAll()) {
			exit();
			return true;
		}
		return false;
	}

	private static Console console = null;

	/**
	 * 捕获控制台
	 */
	public static void holdConsole() {
		// The console is created once and kept in a static field; later calls keep the same text
		// area.
		if (console == null) {
			GV.consoleTextArea = new JTextArea();
			console = new Console(GV.consoleTextArea);
		}
	}

	void onWindowActivated(WindowEvent e) {
		// Makes this frame the one GV refers to each time it gains focus, then rebuilds the live
		// menu.
		GV.appFrame = this;
		GV.appMenu.resetLiveMenu();
	}

	void onWindowClosing(WindowEvent e) {
		update(getGraphics());
		// If a sheet refuses to close, DO_NOTHING_ON_CLOSE keeps the frame from being disposed by
		// this close request.
		if (!closeAll()) {
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			return;
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// quit runs closeAll again on the now empty desk and then exits the program.
		quit();
	}
}
