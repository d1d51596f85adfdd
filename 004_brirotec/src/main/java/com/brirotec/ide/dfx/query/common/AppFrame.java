/*
 * Base Swing main window for the IDE: a desktop pane of internal frames ("sheets") plus static
 * start-up routines for configuration and licensing. resetInstallDirectories and loadRalbetix fill
 * shared state, namely the IDE-wide config object, ConfigOptions fields and system properties.
 * check depends on that config already being loaded, because checkLicense reads it directly. Once
 * a license passes, isLicenseLoaded stays true and later calls to check return at once. The
 * instance methods arrange, find, list and show sheets through desk, which subclasses must assign
 * before any of them runs.
 */
package com.brirotec.ide.dfx.query.common;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.dialog.DialogLicenseWizard;
import com.brirotec.ide.common.dialog.DialogNotice;
import com.brirotec.ide.dfx.query.GVGtm;
import com.brirotec.ide.dfx.query.ILogicSheet;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

public abstract class AppFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	protected JDesktopPane desk;

	public AppFrame() {
		super("");
		// The input-method style is set in the constructor, so it is already in place when
		// subclasses build their components; "on-the-spot" makes text composition appear inside
		// the component being edited.
		System.setProperty("java.awt.im.style", "on-the-spot");
	}

	public abstract boolean exit();

	public abstract JInternalFrame openSheetFile(String sheetFile);

	/**
	 * reset the install directories, create the new one if it's empty.
	 */
	public static void resetInstallDirectories() {
		// gtm.home comes from the start home when that is a valid string and from the user's home
		// directory otherwise.
		String startHome = GM.getStartHome();
		if (!StringUtils.isValidString(startHome)) {
			System.setProperty("gtm.home", System.getProperty("user.home"));
		} else
			System.setProperty("gtm.home", startHome);

		// Each relative name is resolved through GM.getAbsolutePath, and the directory is created
		// together with any missing parents only when it does not exist yet.
		String[] path = new String[] { "config", "logo", "log" };

		for (int i = 0; i < path.length; i++) {
			File f = new File(GM.getAbsolutePath(path[i]));
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	}

	/**
	 * 初始化esproc的lic、自定义函数加载入内存<br/>
	 * 参见esproc
	 * 
	 * @throws Exception
	 */
	public static BrirotecConfig loadRalbetix() throws Exception {
		// 记录此时找不找到配置文件，以决定是否要有预先设置的系统属性。
		boolean existConfigFile = false;
		try {
			// The IDE config is loaded first; if loading fails, the error is printed and the
			// shared config keeps its previous value, which may be null.
			com.brirotec.ide.common.GV.config = ConfigUtilIde.loadConfig((byte) 1, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String ralbetixHome = ConfigOptions.sRalbetixDirectory;
		// The separate directory is used only when the option is on and a directory is set;
		// brirotec.home is set before that directory's config is loaded.
		if (ConfigOptions.bUseRalbetix && ralbetixHome != null) {
			System.setProperty("brirotec.home", ralbetixHome);
			try {
				// Only the fields copied in setRalbetixConfig are taken from this config. All other
				// settings stay as loaded from the IDE config.
				BrirotecConfig config = ConfigUtilIde.loadConfig(ralbetixHome, (byte) 1, false);
				// 仅用配置文件中的有效部分替换掉当前配置中的
				setRalbetixConfig(config);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (com.brirotec.ide.common.GV.config != null) {
			com.brirotec.ide.common.ConfigOptions.applyOptions(false);
			existConfigFile = true;
		}

		if (com.brirotec.ide.common.GV.config != null) {
			// A configured license path that is relative or not an existing file is resolved
			// through GM.getAbsolutePath; read errors on this branch leave the method as
			// exceptions.
			if (StringUtils.isValidString(com.brirotec.ide.common.GV.config.getRalbetixLicense())) {
				String licFile = com.brirotec.ide.common.GV.config.getRalbetixLicense();
				File f = new File(licFile);
				if (!f.isAbsolute() || !f.isFile()) {
					licFile = GM.getAbsolutePath(licFile);
				}
				Sequence.readLicense((byte) 1, licFile);
			} else {
				// Without a configured license, the built-in license name is tried first and then
				// a fixed file name; if both fail, only the first exception is printed and
				// start-up continues.
				try {
					Sequence.readLicense((byte) 1,
							ConfigUtil.getBuiltinLicenseFileName((byte) 2));
				} catch (Exception ex) {
					try {
						Sequence.readLicense((byte) 1, "ralbetix4report.xml");
					} catch (Throwable t) {
						ex.printStackTrace();
					}
				}
			}
			ConfigUtil.loadExtLibs(System.getProperty("start.home"), com.brirotec.ide.common.GV.config);
		}

		// Runs only when a config was loaded, and copies its license path and log level into
		// ConfigOptions.
		if (existConfigFile) {
			setConfigOptions(com.brirotec.ide.common.GV.config);
		}

		// 如果没有指定日志级别，则读取配置文件中的设置
		if (StringUtils.isValidString(ConfigOptions.sLogLevel)) {
			Logger.setLevel(ConfigOptions.sLogLevel);
			if (com.brirotec.ide.common.GV.config != null)
				com.brirotec.ide.common.GV.config.setLogLevel(ConfigOptions.sLogLevel);
		} else if (com.brirotec.ide.common.GV.config != null
				&& StringUtils.isValidString(com.brirotec.ide.common.GV.config.getLogLevel())) {
			Logger.setLevel(com.brirotec.ide.common.GV.config.getLogLevel());
			ConfigOptions.sLogLevel = com.brirotec.ide.common.GV.config.getLogLevel();
		}
		return com.brirotec.ide.common.GV.config;
	}

	/**
	 * 用指定配置中的有效项替换当前配置中的对应项
	 */
	private static void setRalbetixConfig(BrirotecConfig config) {
		// A null config leaves the current config unchanged.
		if (config == null) {
			return;
		}
		// Fields are copied one by one in this order, so an exception part-way leaves the earlier
		// fields copied and the later ones untouched; if the shared config is null, the first
		// setter throws and nothing is copied.
		try {
			com.brirotec.ide.common.GV.config.setParallelNum(config.getParallelNum());
			com.brirotec.ide.common.GV.config.setRalbetixLicense(config.getRalbetixLicense());
			com.brirotec.ide.common.GV.config.setDfxPathList(config.getDfxPathList());
			com.brirotec.ide.common.GV.config.setMainPath(config.getMainPath());
			com.brirotec.ide.common.GV.config.setTempPath(config.getTempPath());
			com.brirotec.ide.common.GV.config.setExtLibsPath(config.getExtLibsPath());
			com.brirotec.ide.common.GV.config.setDateFormat(config.getDateFormat());
			com.brirotec.ide.common.GV.config.setTimeFormat(config.getTimeFormat());
			com.brirotec.ide.common.GV.config.setDateTimeFormat(config.getDateTimeFormat());
			com.brirotec.ide.common.GV.config.setCharSet(config.getCharSet());
			com.brirotec.ide.common.GV.config.setLocalHost(config.getLocalHost());
			com.brirotec.ide.common.GV.config.setLocalPort(config.getLocalPort());
			com.brirotec.ide.common.GV.config.setBufSize(config.getBufSize());
			com.brirotec.ide.common.GV.config.setBlockSize(config.getBlockSize());
			com.brirotec.ide.common.GV.config.setNullStrings(config.getNullStrings());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 从配置中读取授权文件和日志级别
	 * 
	 * @param config
	 */
	public static void setConfigOptions(BrirotecConfig config) {
		// Both fields are overwritten even when the config holds null or empty values for them.
		if (config == null) {
			return;
		}
		ConfigOptions.sLicenseFile = config.getRalbetixLicense();
		ConfigOptions.sLogLevel = config.getLogLevel();
	}

	/**
	 * Set only at the end of a successful check; while it is true, check skips loading and
	 * validation.
	 */
	private static boolean isLicenseLoaded = false;

	/**
	 * 检查license
	 * 
	 * @return boolean true - 检查成功; false - 检查失败
	 */
	protected static boolean check(String licenseFile) {
		if (isLicenseLoaded) {
			return true;
		}

		// A non-null message means the last load or validation failed and drives the wizard loop
		// below.
		String message = null;
		File file = null;
		try {
			loadRalbetixLicense(licenseFile);
			checkLicense();
		} catch (Exception ex) {
			message = ex.getMessage();
		}

		// The wizard repeats until a license loads and validates. Option 2 or -1 exits, and option
		// 0 lets the user pick an XML license file, which is read and checked. Any other option
		// exits. If the picked file fails, its exception message becomes the new message and the
		// dialog shows again.
		while (message != null) {
			try {
				DialogLicenseWizard dlw = new DialogLicenseWizard((byte) 3, GM.getLogoImage(false, false),
						IdeCommonMessage.get().getMessage("appframe.nolic", message), false);
				dlw.setTitle(IdeCommonMessage.get().getMessage("appframe.warmquery"));
				dlw.setVisible(true);
				file = dlw.getDownloadFile();
				if (dlw.getOption() == 2 || dlw.getOption() == -1) {
					System.exit(0);
				}
				String filePath = null;
				if (dlw.getOption() == 0) {
					file = GM.dialogSelectFile("xml", false);
					if (file == null) {
						System.exit(0);
						return false;
					}
					filePath = file.getAbsolutePath();
					Sequence.readLicense((byte) 1, filePath);
					checkLicense();
					message = null;
				} else {
					System.exit(0);
					return false;
				}
			} catch (Throwable ex) {
				message = ex.getMessage();
			}
		}

		try {
			// file is non-null here only when the wizard supplied the license, so the stored
			// license path changes only then; errors from updateLic are ignored.
			if (file != null) {
				ConfigUtilIde.updateLic(file.getAbsolutePath(), (byte) 1);
			}
		} catch (Exception ex) {
		}

		// 获取设备标识
		com.brirotec.ide.common.GM.loadStamp((byte) 3);
		isLicenseLoaded = true;
		// The chosen file also becomes ConfigOptions.sLicenseFile and is saved, so it is used on
		// the next start.
		if (file != null) {
			ConfigOptions.sLicenseFile = file.getAbsolutePath();
			try {
				ConfigOptions.save();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * The license source is chosen in this order: the argument, then the license named in the
	 * config, then the built-in license name, then a fixed file name. The last failure is logged
	 * and rethrown. A relative path such as "lic/a.xml" is resolved through GM.getAbsolutePath.
	 */
	public static void loadRalbetixLicense(String licFile) throws Exception{
		if (StringUtils.isValidString(licFile)) {
			File f = new File(licFile);
			if (!f.isAbsolute() || !f.isFile()) {
				licFile = GM.getAbsolutePath(licFile);
			}
			Sequence.readLicense((byte) 1, licFile);
		} else if (com.brirotec.ide.common.GV.config != null
				&& StringUtils.isValidString(com.brirotec.ide.common.GV.config.getRalbetixLicense())) {
			licFile = com.brirotec.ide.common.GV.config.getRalbetixLicense();
			File f = new File(licFile);
			if (!f.isAbsolute() || !f.isFile() || !f.exists()) {
				licFile = GM.getAbsolutePath(licFile);
			}
			Sequence.readLicense((byte) 1, licFile);
		} else {
			try {
				Sequence.readLicense((byte) 1,
						ConfigUtil.getBuiltinLicenseFileName((byte) 1)); // 使用内置配置
			} catch (Exception ex) {
				try {
					Sequence.readLicense((byte) 1, "esprocbuiltin.xml"); // 使用内置配置
				} catch (Exception t) {
					Logger.warn(IdeCommonMessage.get().getMessage("appframe.noinesproclic"));
					throw t;
				}
			}
		}
	}

	private static void checkLicense() {
		// When the config names no license, validation failures are shown in a notice dialog only
		// while bCheckRalbetixLic is true. The user's choice in that dialog is written back to the
		// flag, so it can turn off later notices. With a configured license, failures are only
		// printed.
		if (!StringUtils.isValidString(com.brirotec.ide.common.GV.config.getRalbetixLicense())) {
			if (!ConfigOptions.bCheckRalbetixLic) {
				return;
			}
			try {
				checkAppRalbetixLicense();
			} catch (Throwable t) {
				DialogNotice dn = new DialogNotice(GV.appFrame, t.getMessage());
				ImageIcon ii = GM.getLogoImage(false, false);
				if (ii != null) {
					dn.setIconImage(ii.getImage());
				}
				dn.setNotice(ConfigOptions.bCheckRalbetixLic);
				dn.setVisible(true);
				ConfigOptions.bCheckRalbetixLic = dn.isNotice();
			}
		} else {
			try {
				checkAppRalbetixLicense();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expiration is checked before IP and host count, and the first failure stops the check.
	 */
	private static void checkAppRalbetixLicense() throws Exception {
		// 检查是否在有效期内
		ConfigUtil.checkRalbetixExpiration();
		// 检查应用ip以及计算机数量
		ConfigUtil.checkIPAndHosts((byte) 1);
	}

	/**
	 * 将所有窗口排列
	 * 
	 * @param cmd
	 *            排列方式
	 */
	public void arrangeSheet(short cmd) throws Exception {
		// An empty desktop returns before any layout or repaint.
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length == 0) {
			return;
		}

		// Command codes: 205 cascades, 210 places frames side by side, 215 stacks them top to
		// bottom, and 220 maximizes the selected frame. Iconified frames are skipped and keep
		// their place. Any other code changes no bounds but still repaints the desk.
		int x = 0, y = 0, w = 450, h = 280;
		switch (cmd) {
		case 205: // 层叠
			// Each visible frame gets 450x280 and is shifted 20 px from the last one; the third
			// frame lands at (40,40). setMaximum(false) comes first so the new bounds apply to a
			// frame that was maximized. setMaximum and setSelected can throw
			// PropertyVetoException, which is why the method declares Exception.
			for (int i = 0; i < frames.length; i++) {
				if (!frames[i].isIcon()) {

					frames[i].setMaximum(false);
					frames[i].setBounds(x, y, w, h);
					frames[i].setSelected(true);
					x += 20;
					y += 20;
				}
			}
			break;
		case 210: // 水平平铺
			int deskWidth = desk.getWidth();
			int noIconSize = 0;
			for (int i = 0; i < frames.length; i++) {
				if (!frames[i].isIcon()) {
					noIconSize++;
				}
			}
			if (noIconSize == 0) {
				break;
			}
			// Integer division: a 900 px wide desk with 3 visible frames gives columns 300 px wide
			// at x = 0, 300 and 600, each as tall as the desk. Remainder pixels stay uncovered.
			w = deskWidth / noIconSize;
			h = desk.getHeight();

			for (int i = 0; i < frames.length; i++) {
				if (!frames[i].isIcon()) {

					frames[i].setMaximum(false);
					frames[i].setBounds(x, y, w, h);
					x += w;
					frames[i].update(frames[i].getGraphics());
				}
			}
			break;
		case 215: // 垂直平铺
			int deskHeight = desk.getHeight();
			noIconSize = 0;
			for (int i = 0; i < frames.length; i++) {
				if (!frames[i].isIcon()) {
					noIconSize++;
				}
			}
			if (noIconSize == 0) {
				break;
			}
			// Same split as the side-by-side case, but by height: a 600 px tall desk with 4 frames
			// gives rows 150 px high at y = 0, 150, 300 and 450.
			h = deskHeight / noIconSize;
			w = desk.getWidth();

			for (int i = 0; i < frames.length; i++) {
				if (!frames[i].isIcon()) {

					frames[i].setMaximum(false);
					frames[i].setBounds(x, y, w, h);
					y += h;
					frames[i].update(frames[i].getGraphics());
				}
			}
			break;
		case 220: { // 最大化

			// Only the selected frame is maximized; with no selection, nothing changes.
			JInternalFrame f = desk.getSelectedFrame();
			if (f != null) {
				f.setMaximum(true);
				f.setBounds(0, 0, desk.getWidth(), desk.getHeight());
			}

			break;
		}
		}
		desk.invalidate();
		desk.update(desk.getGraphics());
	}

	private String productName = "Group Table Metadata";

	public String getProductName() {
		// The literal is a non-empty string, so each call replaces the field's initial value with
		// it.
		String name = "\u7ec4\u8868\u5143\u6570\u636e";
		if (StringUtils.isValidString(name)) {
			productName = name;
		}
		return productName;
	}

	/**
	 * Uses the productName field, which keeps its initial value until getProductName has run. With
	 * a user name, the result looks like "name - [user]"; with a stamp as well, " (stamp)" is
	 * added at the end. If reading the user fails, the fixed literal title is kept.
	 */
	public String getFixTitle() {
		String title = "\u7ec4\u8868\u5143\u6570\u636e\u7f16\u8f91\u5668";
		String user = null;
		try {
			// 显示客户名
			user = Sequence.getUser((byte) 1);
			if (StringUtils.isValidString(user)) {
				title = productName + " - [" + user + "]";
			}
		} catch (Exception e) {
		}
		if (StringUtils.isValidString(com.brirotec.ide.common.GV.STAMP)) {
			// 显示设备名
			title += " (" + com.brirotec.ide.common.GV.STAMP + ")";
		}
		return title;
	}

	/**
	 * get sheet by its title.
	 * 
	 * @param title
	 *            
	 * @return
	 */
	public JInternalFrame getSheet(String title) {
		// Titles are compared without regard to case; the first match in getAllFrames order is
		// returned, and null is returned when no title matches.
		JInternalFrame[] frames = desk.getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].getTitle().equalsIgnoreCase(title))
				return frames[i];
		}
		return null;
	}

	/**
	 * show sheet.
	 * 
	 * @param s
	 *            
	 * @throws Exception
	 */
	public void showSheet(JInternalFrame s) throws Exception {
		// Shows the sheet and also restores it from an icon.
		showSheet(s, true);
	}

	/**
	 * show sheet.
	 * 
	 * @param s
	 *            
	 * @param showIcon
	 *            
	 * @throws Exception
	 */
	public void showSheet(JInternalFrame s, boolean showIcon) throws Exception {
		if (s == null) {
			return;
		}

		boolean setMax = false;
		// If the current active sheet is maximized and not iconified, it is restored first and the
		// new sheet is forced to maximum, so the maximized view carries over. In that case s must
		// implement ILogicSheet because of the cast below.
		if (GVGtm.activeSheet != null && GVGtm.activeSheet.isMaximum() && !GVGtm.activeSheet.isIcon()) {
			setMax = true;
			GVGtm.activeSheet.resumeSheet(); // 重置原活动工作簿
			if ((!s.isMaximum()) || (s.isIcon() && s.isMaximum())) {
				((ILogicSheet) s).setForceMax();
			}
		}

		// The sheet is brought to the front, shown and selected before it is de-iconified;
		// maximizing comes last so that it applies to the restored frame.
		s.toFront();
		s.show();
		s.setSelected(true);
		if (showIcon && s.isIcon()) {
			s.setIcon(false);
		}

		if (setMax) {
			s.setMaximum(true);
		}
	}

	/**
	 * get the active sheet.
	 * 
	 * @return
	 */
	public JInternalFrame getActiveSheet() {

		return desk.getSelectedFrame();
	}

	/**
	 * return all sheets.
	 * 
	 * @return sheets.
	 */
	public JInternalFrame[] getAllSheets() {

		return desk.getAllFrames();
	}

	/**
	 * 得到所有窗口的标题
	 * 
	 * @return
	 */
	public List<String> getSheetNameList() {
		// The titles follow getAllFrames order, and duplicate titles are kept.
		List<String> sheetNameList = new ArrayList<String>();
		JInternalFrame[] frames = desk.getAllFrames();
		for (JInternalFrame jInternalFrame : frames) {
			sheetNameList.add(jInternalFrame.getTitle());
		}
		return sheetNameList;
	}
}
