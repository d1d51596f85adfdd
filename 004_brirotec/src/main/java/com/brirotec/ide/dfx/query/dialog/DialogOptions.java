/*
 * A modal options dialog that edits the IDE's general settings and the ralbetix engine settings,
 * and writes them back on OK. The constructor builds both tabs in rqInit, fills them from the
 * static ConfigOptions holders, the shared com.brirotec.ide.common.GV.config and Env in load, and
 * then relabels them through resetLangText. On OK, save copies the fields into both ConfigOptions
 * classes and the shared BrirotecConfig, applies and writes the configuration, and then
 * checkLicense re-applies the license or restores the old one. ralbetixSelected keeps the enabled
 * state of the local-setting controls opposite to the "use ralbetix" checkbox. Cancel, window
 * close and a successful OK each end by calling GM.setWindowDimension and dispose.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.dfx.GMDfx;
import com.brirotec.ide.dfx.dialog.DialogExtLibs;
import com.brirotec.ide.dfx.query.GTM;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.dfx.query.common.GC;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.LookAndFeelManager;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;
import com.brirotec.ide.dfx.resources.IdeDfxMessage;
import com.brirotec.ide.manager.DialogScanLicense;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 菜单-》选项
 * 
 */
public class DialogOptions extends JDialog {
	private static final long serialVersionUID = 1L;
	// 按钮面板
	private JPanel jPanelButton = new JPanel();
	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();

	// 选项卡
	private JTabbedPane tabOption = new JTabbedPane();

	// 常规选项卡 *****************************************
	// 常规-》选项卡
	private JCheckBox jCBAutoBackup = new JCheckBox();
	private JLabel jLabel2 = new JLabel();
	private JTextField jTFLogFileName = new JTextField();
	private JSpinner jSFontSize = new JSpinner(new SpinnerNumberModel(12, 1, 36, 1));
	private JCheckBox jCBLogException = new JCheckBox();
	private JCheckBox jCBIdeConsole = new JCheckBox();
	private JCheckBox jCBAutoOpen = new JCheckBox();
	private JCheckBox jCBAutoSpace = new JCheckBox();
	private JCheckBox jCBCheckValid = new JCheckBox();
	private JCheckBox jCBTrimName = new JCheckBox();
	private JCheckBox jCBAutoLogin = new JCheckBox();
	private JButton jBlogfile = new JButton();
	private JLabel jLabel6 = new JLabel();
	private JLabel jLabel22 = new JLabel();
	private VFlowLayout VFlowLayout1 = new VFlowLayout();
	private JPanel panelMid = new JPanel();
	private JPanel jPanel6 = new JPanel();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private JCheckBox jCBWindow = new JCheckBox();
	private JPanel panelNormal = new JPanel();
	private JPanel jPanel2 = new JPanel();
	private GridLayout gridLayout2 = new GridLayout();

	/**
	 * Field initializers run in textual order, so this must stay above the ralbetix-tab fields
	 * whose initializers already call mm.getMessage.
	 */
	private MessageManager mm = IdeCommonMessage.get();

	// 集算器选项卡 *****************************************
	JPanel panelEnv = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	private JPanel panelRalbetix = new JPanel();
	/**
	 * The label is built from a message key that takes the product name, read through the same
	 * message source, as its parameter.
	 */
	JCheckBox jCBUseRalbetix = new JCheckBox(mm.getMessage("dialogoptions.useesproc", mm.getMessage("gv.ralbetix")));
	JButton jBImportRalbetix = new JButton(mm.getMessage("dialogoptions.loadesproc"));
	JLabel labelRalbetix = new JLabel(mm.getMessage("dialogoptions.esprocpath", mm.getMessage("gv.ralbetix")));
	JTextField jTFReportDirectory = new JTextField();
	JTextField jTFRalbetixDirectory = new JTextField();
	JButton jBRalbetix = new JButton(mm.getMessage("dialogoptions.select"));

	private JLabel labelParallelNum = new JLabel("最优并行数");
	private JSpinner jSParallelNum = new JSpinner();
	private JLabel labelNullStrings = new JLabel(IdeCommonMessage.get().getMessage("dialogoptions.nullstrings"));
	private JTextField textNullStrings = new JTextField();

	private JLabel labelRalbetixLic = new JLabel(mm.getMessage("dialogoptions.licensefilename"));
	private JLabel labelPaths = new JLabel(mm.getMessage("dialogoptions.dfxpath"));
	private JLabel labelMainPath = new JLabel(mm.getMessage("dialogoptions.mainpath"));
	private JLabel labelTempPath = new JLabel(mm.getMessage("dialogoptions.temppath"));
	private JLabel labelExtLibsPath = new JLabel(mm.getMessage("dialogoptions.extlibspath"));
	private JTextField jTFRalbetixLicense = new JTextField();
	private JButton bRalbetixLic = new JButton(mm.getMessage("dialogoptions.setlicense"));

	private JTextField jTFPaths = new JTextField();
	private JTextField jTFMainPath = new JTextField();
	private JTextField jTFTempPath = new JTextField();
	private JTextField jTFExtLibsPath = new JTextField();

	private JButton jBPaths = new JButton(mm.getMessage("dialogoptions.select"));
	private JButton jBMainPath = new JButton(mm.getMessage("dialogoptions.select"));
	private JButton jBTempPath = new JButton(mm.getMessage("dialogoptions.edit"));
	private JButton jBExtLibsPath = new JButton(mm.getMessage("dialogoptions.select"));

	private JTextField jTFInitDfx = new JTextField();
	private JButton jBInitDfx = new JButton(IdeCommonMessage.get().getMessage("dialogoptions.select"));
	private JLabel jLInitDfx = new JLabel(IdeCommonMessage.get().getMessage("dialogoptions.initdfx"));

	private JLabel labelFileBuffer = new JLabel(mm.getMessage("dialogoptions.filebuffer"));
	private JTextField textFileBuffer = new JTextField();

	// 文件块大小
	private JLabel labelBlockSize = new JLabel(IdeDfxMessage.get().getMessage("dialogoptions.stbs"));
	private JTextField textBlockSize = new JTextField();

	private JLabel jLabelLevel = new JLabel();
	/**
	 * Filled with ConfigOptions.dispLevels() as both codes and display texts, so the selected item
	 * is the level string that save passes to Logger.setLevel and the config.
	 */
	private JComboBoxEx jCBLevel = new JComboBoxEx();

	// 日期时间格式
	private JLabel labelDate = new JLabel("日期格式");
	private JLabel labelTime = new JLabel("时间格式");
	private JLabel labelDateTime = new JLabel("日期时间格式");
	private JComboBoxEx jCBDate = new JComboBoxEx();
	private JComboBoxEx jCBTime = new JComboBoxEx();
	private JComboBoxEx jCBDateTime = new JComboBoxEx();

	// 字符集
	JLabel labelCharset = new JLabel(mm.getMessage("dialogoptions.defcharset"));
	JComboBoxEx jCBCharset = new JComboBoxEx();

	// 本地服务器地址
	JLabel jLabelLocalHost = new JLabel(mm.getMessage("dialogoptions.labellh"));
	JTextField jTextLocalHost = new JTextField();
	// 本地服务器端口
	JLabel jLabelLocalPort = new JLabel(mm.getMessage("dialogoptions.labellp"));
	JTextField jTextLocalPort = new JTextField();

	JLabel labelColorConfig = new JLabel("使用配色方案");
	/**
	 * Stays null unless something assigns it; rqInit neither creates nor places it.
	 */
	private JComboBox colorConfigBox;

	private JLabel labelPathNote = new JLabel(mm.getMessage("dialogoptions.pathnote"));

	public DialogOptions() {
		// Passing GV.appFrame as owner together with true makes the dialog modal over the main
		// frame, so setVisible blocks the caller until dispose.
		super(GV.appFrame, "选项", true); // 设参照窗口并设置为模态窗口
		try {
			// rqInit must run before load: load selects items in combo lists that rqInit fills,
			// and it replaces the spinner model that rqInit installs.
			rqInit();
			load();
			// The width is 620 when GC.LANGUAGE is 0 and 700 for any other value; the height is
			// always 600.
			setSize(GC.LANGUAGE == 0 ? 620 : 700, 600);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);

			// Runs last so that its message-key texts replace the fixed texts rqInit set on the
			// same components.
			resetLangText();
		} catch (Exception ex) {
			// Any exception during construction is only shown, so the dialog object still exists,
			// possibly half built.
			GM.showException(ex);
		}
	}

	/**
	 * Covers only the general-tab widgets and the two buttons. The ralbetix-tab labels get their
	 * message texts in their field initializers, and a few labels keep the fixed texts from rqInit
	 * or their initializers.
	 */
	void resetLangText() {
		setTitle(mm.getMessage("dialogoptions.title"));

		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		jCBIdeConsole.setText(mm.getMessage("dialogoptions.ideconsole"));
		jCBAutoOpen.setText(mm.getMessage("dialogoptions.autoopen"));
		jCBAutoSpace.setText(mm.getMessage("dialogoptions.autoopenspace"));
		jCBAutoBackup.setText(mm.getMessage("dialogoptions.autobackup"));
		jCBLogException.setText(mm.getMessage("dialogoptions.logexception"));
		jCBWindow.setText(mm.getMessage("dialogoptions.windowsize"));
		jLabel22.setText(mm.getMessage("dialogoptions.applnf"));
		jLabel6.setText(mm.getMessage("dialogoptions.attention"));
		jLabelLevel.setText(mm.getMessage("dialogoptions.loglevel"));
		jCBCheckValid.setText(IdeGtmMessage.get().getMessage("dialogoptions.checkvalid"));
		jCBTrimName.setText(mm.getMessage("dialogoptions.trimname"));
		jCBAutoLogin.setText(mm.getMessage("dialogoptions.autologin"));
		jLabel2.setText(mm.getMessage("dialogoptions.logfile"));
		jBlogfile.setText(mm.getMessage("dialogoptions.select"));
	}


	/**
	 * 保存设置
	 */
	private boolean save() throws Throwable {
		// 常规
		ConfigOptions.bIdeConsole = new Boolean(jCBIdeConsole.isSelected());
		// Copies every field, general tab first, into the static ConfigOptions holders and the
		// shared config. It returns false only when ConfigOptions.save() fails, and then the
		// general settings already assigned above stay in memory.
		ConfigOptions.bAutoOpen = new Boolean(jCBAutoOpen.isSelected());
		ConfigOptions.bAutoBackup = new Boolean(jCBAutoBackup.isSelected());
		ConfigOptions.bLogException = new Boolean(jCBLogException.isSelected());
		ConfigOptions.bWindowSize = new Boolean(jCBWindow.isSelected());
		ConfigOptions.bCheckValid = new Boolean(jCBCheckValid.isSelected());
		ConfigOptions.bTrimName = new Boolean(jCBTrimName.isSelected());
		ConfigOptions.bAutoLogin = new Boolean(jCBAutoLogin.isSelected());
		// The log level takes effect in Logger immediately, before anything is written.
		ConfigOptions.sLogLevel = (String) jCBLevel.x_getSelectedItem();
		Logger.setLevel((String) jCBLevel.x_getSelectedItem());
		ConfigOptions.sLogFileName = jTFLogFileName.getText();

		// 集算器
		ConfigOptions.bUseRalbetix = new Boolean(jCBUseRalbetix.isSelected());
		// The directory is stored even when the checkbox is off, so it survives a later switch.
		ConfigOptions.sRalbetixDirectory = jTFRalbetixDirectory.getText();
		boolean useRalbetix = jCBUseRalbetix.isSelected();
		ConfigOptions.bUseRalbetix = useRalbetix;
		ConfigOptions.sLicenseFile = jTFRalbetixLicense.getText();

		// Creates and publishes a config when none exists yet, so that every setter below has a
		// target; load returns early in that same no-config case.
		BrirotecConfig config = com.brirotec.ide.common.GV.config;
		if (config == null) {
			config = new BrirotecConfig();
			com.brirotec.ide.common.GV.config = config;
		}

		// Writes through GV.config, which at this point is the same object as the local config.
		com.brirotec.ide.common.GV.config.setLogLevel((String) jCBLevel.x_getSelectedItem());
		// A failed save here stops before the config file is touched. jBOK_actionPerformed then
		// returns and the dialog stays open.
		if (!ConfigOptions.save()) {
			return false;
		}

		config.setRalbetixLicense(jTFRalbetixLicense.getText());

		com.brirotec.ide.common.ConfigOptions.sMainPath = jTFMainPath.getText();
		config.setMainPath(jTFMainPath.getText());
		// Env gets the new main path at once, before applyOptions and writeConfig run.
		Env.setMainPath(jTFMainPath.getText());

		config.setLogLevel((String) jCBLevel.x_getSelectedItem());

		com.brirotec.ide.common.ConfigOptions.sPaths = jTFPaths.getText();
		// Null when the text is blank, so the config then receives a null path list.
		List<String> dfxPathList = getPaths();
		config.setDfxPathList(dfxPathList);

		com.brirotec.ide.common.ConfigOptions.sTempPath = jTFTempPath.getText();
		config.setTempPath(jTFTempPath.getText());
		com.brirotec.ide.common.ConfigOptions.sInitDfx = jTFInitDfx.getText();
		config.setInitDfx(jTFInitDfx.getText());
		com.brirotec.ide.common.ConfigOptions.sExtLibsPath = jTFExtLibsPath.getText();
		config.setExtLibsPath(jTFExtLibsPath.getText());
		// Uses the list kept by selectExtLibsPath or setRalbetixConfig, not anything parsed from
		// the text field.
		config.setImportLibs(extLibs);

		com.brirotec.ide.common.ConfigOptions.sDateFormat = (String) jCBDate.getSelectedItem();
		config.setDateFormat((String) jCBDate.getSelectedItem());
		com.brirotec.ide.common.ConfigOptions.sTimeFormat = (String) jCBTime.getSelectedItem();
		config.setTimeFormat((String) jCBTime.getSelectedItem());
		com.brirotec.ide.common.ConfigOptions.sDateTimeFormat = (String) jCBDateTime.getSelectedItem();
		config.setDateTimeFormat((String) jCBDateTime.getSelectedItem());
		// The null check keeps an empty charset combo from failing the String cast path, and null
		// is stored as is.
		com.brirotec.ide.common.ConfigOptions.sDefCharsetName = jCBCharset
				.getSelectedItem() == null ? null : (String) jCBCharset.getSelectedItem();
		config.setCharSet((String) jCBCharset.getSelectedItem());

		com.brirotec.ide.common.ConfigOptions.sFileBuffer = textFileBuffer.getText();
		config.setBufSize(textFileBuffer.getText());

		com.brirotec.ide.common.ConfigOptions.sBlockSize = textBlockSize.getText();
		config.setBlockSize(textBlockSize.getText());

		// The cast holds because every model installed on this spinner is a SpinnerNumberModel
		// built from int values, so it yields Integer.
		com.brirotec.ide.common.ConfigOptions.iParallelNum = (Integer) jSParallelNum.getValue();
		config.setParallelNum(jSParallelNum.getValue().toString());
		com.brirotec.ide.common.ConfigOptions.sNullStrings = textNullStrings.getText();
		config.setNullStrings(textNullStrings.getText());

		com.brirotec.ide.common.ConfigOptions.sLocalHost = jTextLocalHost.getText();
		config.setLocalHost(jTextLocalHost.getText());
		// Blank text stores port 0. Text that does not parse, such as "80a", is swallowed and
		// leaves the earlier iLocalPort in place, so "80" followed by "80a" keeps 80.
		String sPort = jTextLocalPort.getText();
		if (StringUtils.isValidString(sPort)) {
			try {
				com.brirotec.ide.common.ConfigOptions.iLocalPort = new Integer(Integer.parseInt(sPort));
			} catch (Exception ex) {
			}
		} else {
			com.brirotec.ide.common.ConfigOptions.iLocalPort = new Integer(0);
		}
		config.setLocalPort(com.brirotec.ide.common.ConfigOptions.iLocalPort == null ? null
				: com.brirotec.ide.common.ConfigOptions.iLocalPort.toString());

		// A failure while applying or writing is shown but does not make save return false, so OK
		// still goes on to checkLicense.
		try {
			com.brirotec.ide.common.ConfigOptions.applyOptions(false);
			ConfigUtilIde.writeConfig();
		} catch (Exception x) {
			GM.showException(x);
		}
		// Passes the license path that was just read from the field, and this happens whether or
		// not the write above succeeded.
		ConfigUtilIde.updateLic(ConfigOptions.sLicenseFile, (byte) 1);
		return true;
	}

	/**
	 * Splits the path field on ";" with String.split, so "a;b" gives [a, b], "a;;b" gives [a, "",
	 * b], and a trailing ";" is dropped. Blank text returns null instead of an empty list.
	 */
	private List<String> getPaths() {
		String sPaths = jTFPaths.getText();
		if (StringUtils.isValidString(sPaths)) {
			List<String> paths = new ArrayList<String>();
			String[] aPaths = sPaths.split(";");
			if (aPaths != null) {
				for (String p : aPaths) {
					paths.add(p);
				}
				return paths;
			}
		}
		return null;
	}

	/**
	 * 加载配置文件的内容
	 */
	private void load() {
		// 常规
		jCBIdeConsole.setSelected(ConfigOptions.bIdeConsole);
		// Fills the general tab from the query ConfigOptions holders first. The ralbetix tab is
		// filled only when a shared config exists.
		jCBAutoOpen.setSelected(ConfigOptions.bAutoOpen);
		jCBAutoBackup.setSelected(ConfigOptions.bAutoBackup);
		jCBLogException.setSelected(ConfigOptions.bLogException);
		jCBWindow.setSelected(ConfigOptions.bWindowSize);
		jCBCheckValid.setSelected(ConfigOptions.bCheckValid);
		jCBTrimName.setSelected(ConfigOptions.bTrimName);
		jCBAutoLogin.setSelected(ConfigOptions.bAutoLogin);
		// When a level was saved, it is applied to Logger, and the combo shows the level name read
		// back from Logger rather than the raw string.
		if (ConfigOptions.sLogLevel != null) {
			Logger.setLevel(ConfigOptions.sLogLevel);
			jCBLevel.x_setSelectedCodeItem(Logger.getLevelName(Logger.getLevel()));
		}
		jTFLogFileName.setText(ConfigOptions.sLogFileName);

		// 集算器
		boolean useRalbetix = ConfigOptions.bUseRalbetix;
		jCBUseRalbetix.setSelected(useRalbetix);
		// Syncs the enabled state with the checkbox value just loaded. rqInit's earlier call ran
		// while the box was still unchecked.
		ralbetixSelected();

		String ralbetixDir = ConfigOptions.sRalbetixDirectory;
		jTFRalbetixDirectory.setText(ConfigOptions.sRalbetixDirectory);

		// Without a shared config, every ralbetix-tab field keeps its rqInit state, including the
		// unbounded parallel-number model.
		BrirotecConfig config = com.brirotec.ide.common.GV.config;
		if (config == null) {
			return;
		}

		if (config != null) {
			jTFRalbetixLicense.setText(config.getRalbetixLicense());

			jTFPaths.setText(com.brirotec.ide.common.ConfigOptions.sPaths);

			// The main path comes from Env, not from ConfigOptions.sMainPath, so the field shows
			// the path actually in effect.
			jTFMainPath.setText(Env.getMainPath());
			jTFTempPath.setText(com.brirotec.ide.common.ConfigOptions.sTempPath);

			jTFInitDfx.setText(com.brirotec.ide.common.ConfigOptions.sInitDfx);

			jTFExtLibsPath.setText(com.brirotec.ide.common.ConfigOptions.sExtLibsPath);
			jCBDate.setSelectedItem(Env.getDateFormat());
			jCBTime.setSelectedItem(Env.getTimeFormat());
			jCBDateTime.setSelectedItem(Env.getDateTimeFormat());
			jCBCharset.setSelectedItem(Env.getDefaultCharsetName());

			textFileBuffer.setText(com.brirotec.ide.common.ConfigOptions.sFileBuffer);
			textBlockSize.setText(com.brirotec.ide.common.ConfigOptions.sBlockSize);

			// The parallel number is capped by the CPU count from Sequence.getCpu, or by 1 if that
			// call throws. With 8 CPUs the spinner range is 1..8: a config value of "4" shows 4,
			// "16" shows 8, and "x" is ignored and shows 8.
			int limit = 1;
			try {
				limit = Sequence.getCpu((byte) 1);
			} catch (Exception ex) {
			}
			jSParallelNum.setModel(new SpinnerNumberModel(1, 1, Math.max(limit, 1), 1));
			if (StringUtils.isValidString(config.getParallelNum())) {
				try {
					int configNum = (new Integer(config.getParallelNum())).intValue();
					limit = Math.min(configNum, limit);
				} catch (Exception ex) {
				}
			}
			// Covers a config value of "0" or less: min(0, 8) is 0, which is raised to the spinner
			// minimum of 1.
			if (limit <= 0) {
				limit = 1;
			}
			jSParallelNum.setValue(new Integer(limit));
			textNullStrings.setText(com.brirotec.ide.common.ConfigOptions.sNullStrings);

			jTextLocalHost.setText(Env.getLocalHost());
			// Concatenation turns the port into its decimal text, and save parses it back.
			jTextLocalPort.setText(Env.getLocalPort() + "");
		}
	}

	/**
	 * 授权文件变更时更新授权，失败则恢复原授权文件
	 */
	private boolean checkLicense(String oldReportLic) {
		// Counts the license as changed when exactly one of the old and new values is null, or
		// when their texts differ; null against null counts as unchanged. Returns false only after
		// the restore path has run.
		String newLic = jTFRalbetixLicense.getText();
		boolean licChanged = false;

		if (newLic == null) {
			if (oldReportLic != null) {
				licChanged = true;
			}
		} else {
			if (!newLic.equals(oldReportLic)) {
				licChanged = true;
			}
		}

		if (licChanged) {
			try {
				// A failing updateLic is shown but caught here, so it never reaches the outer
				// catch and never triggers the restore.
				try {
					ConfigUtilIde.updateLic(newLic, (byte) 1);
				} catch (Exception x) {
					GM.showException(x);
				}
				// Requires the app frame to be a GTM. A ClassCastException or a failing resetTitle
				// falls into the outer catch and rolls back to the old license.
				GTM gtm = (GTM) GV.appFrame;
				gtm.resetTitle();
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(GV.appFrame,
						IdeCommonMessage.get().getMessage("dialogoptions.errorlic", ex.getMessage()));
				try {
					// Puts back the in-memory path that save overwrote, rereads the old license,
					// and re-applies it; any error here is only printed.
					ConfigOptions.sLicenseFile = oldReportLic;
					Sequence.readLicense((byte) 1, oldReportLic);
					try {
						ConfigUtilIde.updateLic(oldReportLic, (byte) 1);
					} catch (Exception x) {
						GM.showException(x);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * 初始化
	 * 
	 * @throws java.lang.Exception
	 */
	private void rqInit() throws Exception {
		// Builds both tabs and wires their listeners. The fixed Chinese texts set here on
		// general-tab widgets are replaced later by resetLangText.
		jCBAutoBackup.setText("保存时自动备份（加文件后缀.BAK）");
		jLabel2.setForeground(Color.blue);
		jLabel2.setText("日志文件名称");

		jCBLogException.setText("将异常写入日志文件");
		jSFontSize.setBorder(BorderFactory.createLoweredBevelBorder());
		jCBIdeConsole.setForeground(Color.blue);
		jCBIdeConsole.setText("接管控制台");
		jCBAutoOpen.setForeground(Color.blue);
		jCBAutoOpen.setText("自动打开（最近文件）");
		jCBAutoSpace.setForeground(Color.blue);
		jCBAutoSpace.setText("自动打开（最近语义层）");
		jTFMainPath.setText("");
		jTFMainPath.setToolTipText(mm.getMessage("dialogoptions.pathtip"));
		jBlogfile.setText("选择");
		// The logfile chooser goes through an adapter class, while the ralbetix-tab buttons use
		// anonymous listeners.
		jBlogfile.addActionListener(new DialogOptions_jBlogfile_actionAdapter(this));

		// 注意
		jLabel6.setForeground(new Color(165, 0, 0));
		jLabel6.setText("注意：选项里面蓝色的选项需要重新启动IDE才能生效。");
		// 应用程序外观
		jLabel22.setForeground(Color.blue);
		jLabel22.setText("应用程序外观");
		jCBWindow.setText("记忆窗口位置大小");
		this.panelEnv.setLayout(gridBagLayout1);

		LookAndFeelManager.listLNFCode();
		LookAndFeelManager.listLNFDisp();

		gridLayout2.setColumns(2);
		// With rows set to a non-zero value, GridLayout ignores the column count and derives it: 8
		// checkboxes in 5 rows give ceil(8/5) = 2 columns.
		gridLayout2.setRows(5); // 行数为5

		jPanelButton.setLayout(VFlowLayout1);
		jBOK.setActionCommand("");
		jBOK.setText("确定(O)");
		jBOK.addActionListener(new DialogOptions_jBOK_actionAdapter(this));
		// The mnemonics stay after resetLangText replaces these button texts.
		jBOK.setMnemonic('O');
		jBCancel.setActionCommand("");
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(new DialogOptions_jBCancel_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jPanelButton.add(jBOK, null);
		jPanelButton.add(jBCancel, null);

		jLabelLevel.setText("日志级别");
		jCBLevel.x_setData(ConfigOptions.dispLevels(), ConfigOptions.dispLevels());

		jCBLevel.x_setSelectedCodeItem(Logger.DEBUG);

		// 设置常规标签的初始值
		panelNormal.setLayout(new VFlowLayout(0));
		// 左边的复选框
		this.panelNormal.add(jPanel2);
		jPanel2.setLayout(gridLayout2);
		jPanel2.add(jCBIdeConsole, null);
		jPanel2.add(jCBAutoOpen, null);
		jPanel2.add(jCBAutoBackup, null);
		jPanel2.add(jCBLogException, null);
		jPanel2.add(jCBWindow, null);
		jPanel2.add(jCBCheckValid, null);
		jPanel2.add(jCBTrimName, null);
		jPanel2.add(jCBAutoLogin, null);
		// 中间的日志Panel
		panelMid.setLayout(gridBagLayout3);
		panelMid.add(jLabel2, GM.getGBC(2, 1));
		panelMid.add(jTFLogFileName, GM.getGBC(2, 2, true));
		panelMid.add(jBlogfile, GM.getGBC(2, 3));

		jPanel6.setLayout(new BorderLayout());
		JPanel panelMidOpt = new JPanel(new GridLayout(1, 2));
		JPanel panelMidOpt2 = new JPanel(new GridBagLayout());
		panelMidOpt2.add(jLabelLevel, GM.getGBC(1, 1));
		panelMidOpt2.add(jCBLevel, GM.getGBC(1, 2, true));
		panelMidOpt.add(panelMidOpt2);
		panelMidOpt.add(jPanel6);
		GridBagConstraints gbc = GM.getGBC(6, 1, true);
		// Lets the level row span all three columns of the log panel above it.
		gbc.gridwidth = 3;
		panelMid.add(panelMidOpt, gbc);

		panelNormal.add(panelMid);

		JPanel jp1 = new JPanel();
		jp1.setLayout(new GridBagLayout());
		jp1.add(jLabel6, GM.getGBC(1, 1, true));

		// 最下下面的Panel
		panelNormal.add(jp1);

		panelNormal.setBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)));
		// Works together with DO_NOTHING_ON_CLOSE below, so the title-bar close only takes effect
		// through this_windowClosing, which disposes the dialog.
		this.addWindowListener(new DialogOptions_this_windowAdapter(this));
		JPanel jp = new JPanel(new BorderLayout());

		tabOption.addTab("常规", panelNormal);
		tabOption.addTab("集算器选项", panelRalbetix);

		panelRalbetix.setLayout(new GridBagLayout());
		gbc = GM.getGBC(1, 1, true);
		gbc.gridwidth = 2;
		// Re-runs the enable toggle on every click, so controls change as soon as the checkbox
		// changes.
		jCBUseRalbetix.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ralbetixSelected();
			}
		});
		jBImportRalbetix.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importRalbetixConfig();
			}
		});
		panelRalbetix.add(jCBUseRalbetix, gbc);
		panelRalbetix.setForeground(Color.blue);
		panelRalbetix.add(jBImportRalbetix, GM.getGBC(1, 3));
		jBRalbetix.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null result leaves the directory field unchanged.
				String dir = GM.dialogSelectDirectory("");
				if (dir != null) {
					jTFRalbetixDirectory.setText(dir);
				}
			}
		});
		panelRalbetix.add(labelRalbetix, GM.getGBC(2, 1));
		panelRalbetix.add(jTFRalbetixDirectory, GM.getGBC(2, 2, true));
		panelRalbetix.add(jBRalbetix, GM.getGBC(2, 3));

		bRalbetixLic.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				scanLicense();
			}
		});
		panelRalbetix.add(labelRalbetixLic, GM.getGBC(3, 1));
		gbc = GM.getGBC(3, 2, true);
		panelRalbetix.add(jTFRalbetixLicense, gbc);
		panelRalbetix.add(bRalbetixLic, GM.getGBC(3, 3));

		jBPaths.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Appends the chosen directory with ";", in the format getPaths splits. With "/a"
				// already present, picking "/b" gives "/a;/b". An empty field just gets the new
				// directory.
				String dir = jTFPaths.getText();
				String newDir = GM.dialogSelectDirectory("");
				if (newDir == null) {
					return;
				}
				if (StringUtils.isValidString(dir)) {
					newDir = dir + ";" + newDir;
				}
				jTFPaths.setText(newDir);
			}
		});
		panelRalbetix.add(labelPaths, GM.getGBC(4, 1));
		panelRalbetix.add(jTFPaths, GM.getGBC(4, 2, true));
		panelRalbetix.add(jBPaths, GM.getGBC(4, 3));

		jBMainPath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String dir = GM.dialogSelectDirectory(jTFMainPath.getText());
				if (dir != null) {
					jTFMainPath.setText(dir);
				}
			}
		});
		panelRalbetix.add(labelMainPath, GM.getGBC(5, 1));
		panelRalbetix.add(jTFMainPath, GM.getGBC(5, 2, true));
		panelRalbetix.add(jBMainPath, GM.getGBC(5, 3));

		gbc = GM.getGBC(6, 1, true);
		gbc.gridwidth = 3;
		panelRalbetix.add(labelPathNote, gbc);

		jBTempPath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The temp path is typed as text, not chosen, and it replaces the field only when
				// the input dialog returns OK_OPTION.
				DialogInputText input = new DialogInputText(true);
				input.setVisible(true);
				if (input.getOption() == JOptionPane.OK_OPTION) {
					String tempPath = input.getText();
					jTFTempPath.setText(tempPath);
				}
			}
		});
		panelRalbetix.add(labelTempPath, GM.getGBC(7, 1));
		panelRalbetix.add(jTFTempPath, GM.getGBC(7, 2, true));
		panelRalbetix.add(jBTempPath, GM.getGBC(7, 3));

		jBInitDfx.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null result leaves the init dfx field unchanged; otherwise the file's path, as
				// returned, is shown.
				File dfx = GM.dialogSelectFile("dfx");
				if (dfx != null) {
					jTFInitDfx.setText(dfx.getPath());
				}
			}
		});
		panelRalbetix.add(jLInitDfx, GM.getGBC(8, 1));
		panelRalbetix.add(jTFInitDfx, GM.getGBC(8, 2, true));
		panelRalbetix.add(jBInitDfx, GM.getGBC(8, 3));

		jBExtLibsPath.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectExtLibsPath();
			}
		});
		// A left-button double click on the text field opens the same selector as the button
		// beside it.
		jTFExtLibsPath.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (e.getClickCount() == 2) {
						selectExtLibsPath();
					}
				}
			}
		});
		labelExtLibsPath.setForeground(Color.BLUE);
		panelRalbetix.add(labelExtLibsPath, GM.getGBC(9, 1));
		panelRalbetix.add(jTFExtLibsPath, GM.getGBC(9, 2, true));
		panelRalbetix.add(jBExtLibsPath, GM.getGBC(9, 3));

		// This local panel, not the field of the same name, is the one placed on the ralbetix tab.
		JPanel panelEnv = new JPanel(new GridBagLayout());
		panelEnv.add(labelDate, GM.getGBC(1, 1));
		panelEnv.add(jCBDate, GM.getGBC(1, 2, true));
		panelEnv.add(labelTime, GM.getGBC(1, 3));
		panelEnv.add(jCBTime, GM.getGBC(1, 4, true));
		panelEnv.add(labelDateTime, GM.getGBC(2, 1));
		panelEnv.add(jCBDateTime, GM.getGBC(2, 2, true));
		panelEnv.add(labelCharset, GM.getGBC(2, 3));
		panelEnv.add(jCBCharset, GM.getGBC(2, 4, true));

		panelEnv.add(labelFileBuffer, GM.getGBC(3, 1));
		panelEnv.add(textFileBuffer, GM.getGBC(3, 2, true));
		// When block size is disabled, its label and field are not placed, yet load,
		// setRalbetixConfig and save still read and write textBlockSize.
		if (GMDfx.isBlockSizeEnabled()) {
			panelEnv.add(labelBlockSize, GM.getGBC(3, 3));
			panelEnv.add(textBlockSize, GM.getGBC(3, 4, true));
		}
		panelEnv.add(labelParallelNum, GM.getGBC(4, 1));
		panelEnv.add(jSParallelNum, GM.getGBC(4, 2, true));
		panelEnv.add(labelNullStrings, GM.getGBC(4, 3));
		panelEnv.add(textNullStrings, GM.getGBC(4, 4, true));

		panelEnv.add(jLabelLocalHost, GM.getGBC(5, 1));
		panelEnv.add(jTextLocalHost, GM.getGBC(5, 2, true));
		panelEnv.add(jLabelLocalPort, GM.getGBC(5, 3));
		panelEnv.add(jTextLocalPort, GM.getGBC(5, 4, true));

		gbc = GM.getGBC(10, 1, true, true);
		gbc.gridwidth = 3;
		panelRalbetix.add(panelEnv, gbc);
		panelRalbetix.add(new JPanel(), GM.getGBC(11, 1, false, true));
		// The three format combos are editable, so a format not in the preset list can be typed in
		// and is saved as entered.
		jCBDate.setListData(com.brirotec.ide.common.GC.dateFormats);
		jCBTime.setListData(com.brirotec.ide.common.GC.timeFormats);
		jCBDateTime.setListData(com.brirotec.ide.common.GC.dateTimeFormats);
		jCBDate.setEditable(true);
		jCBTime.setEditable(true);
		jCBDateTime.setEditable(true);

		// Replaces the level data set earlier. The saved level is selected only when it is a
		// non-blank string.
		jCBLevel.x_setData(com.brirotec.ide.common.ConfigOptions.dispLevels(),
				com.brirotec.ide.common.ConfigOptions.dispLevels());
		if (StringUtils.isValidString(ConfigOptions.sLogLevel)) {
			jCBLevel.x_setSelectedCodeItem(ConfigOptions.sLogLevel);
		}
		// Unbounded placeholder until load or setRalbetixConfig installs the CPU-bounded model. When
		// there is no shared config, load returns early and this model stays.
		jSParallelNum.setModel(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

		// Charset names come from the keys of Charset.availableCharsets, in its sorted order. Any
		// failure leaves the list empty, and the combo stays editable, so a name can still be
		// typed.
		Vector charsets = new Vector();
		try {
			SortedMap map = Charset.availableCharsets();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				charsets.add(it.next());
			}
		} catch (Exception ex) {
		}
		jCBCharset.x_setData(charsets, charsets);
		jCBCharset.setEditable(true);

		// Applies the disabled state for the unchecked default; load calls this again once the
		// checkbox reflects the stored setting.
		ralbetixSelected();

		this.getContentPane().add(tabOption, BorderLayout.CENTER);
		getContentPane().add(jPanelButton, BorderLayout.EAST);

		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Repeats the modality already requested in the constructor's super call.
		setModal(true);
	}

	protected void scanLicense() {
		// The scan dialog starts from the current field text. Only a non-null selection replaces
		// the field, and the license is applied only later, on OK.
		DialogScanLicense dsl = new DialogScanLicense(jTFRalbetixLicense.getText(), (byte) 1,
				this);
		dsl.setVisible(true);
		String file = dsl.getSelectedFile();
		if (file != null) {
			jTFRalbetixLicense.setText(file);
		}
	}

	/**
	 * Needs a non-blank ralbetix directory. Loads that installation's config into the fields;
	 * nothing is saved until OK.
	 */
	private void importRalbetixConfig() {
		String ralbetixHome = jTFRalbetixDirectory.getText();
		if (!StringUtils.isValidString(ralbetixHome)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogoptions.emptyesproc"));
			return;
		}

		try {
			// If loading throws, the error is shown and setRalbetixConfig is not called, so no
			// field changes.
			BrirotecConfig config = ConfigUtilIde.loadConfig(ralbetixHome, (byte) 1, false);
			setRalbetixConfig(config);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * Import libraries passed to the config on save. Replaced only by selectExtLibsPath on OK or
	 * by setRalbetixConfig.
	 */
	private List<String> extLibs = new ArrayList<String>();

	private void selectExtLibsPath() {
		// The shared config, the current path text and the current list go to DialogExtLibs. Only
		// OK_OPTION replaces the text and the list kept for save.
		DialogExtLibs dialog = new DialogExtLibs(com.brirotec.ide.common.GV.config, GV.appFrame,
				jTFExtLibsPath.getText(), extLibs);
		dialog.setVisible(true);
		if (dialog.getOption() == JOptionPane.OK_OPTION) {
			jTFExtLibsPath.setText(dialog.getExtLibsPath());
			extLibs = dialog.getExtLibs();
		}
	}

	/**
	 * Fills the ralbetix-tab fields from an imported config. It also changes Env's main and temp
	 * paths immediately, before OK is pressed. A null config changes nothing, and any error is
	 * only printed.
	 */
	private void setRalbetixConfig(BrirotecConfig config) {
		if (config == null) {
			return;
		}

		try {
			// Same CPU-capped clamp as in load. With 4 CPUs and an imported "6", the spinner range
			// is 1..4 and its value is 4.
			int limit = 1;
			try {
				limit = Sequence.getCpu((byte) 1);
			} catch (Exception ex) {
			}
			jSParallelNum.setModel(new SpinnerNumberModel(1, 1, Math.max(limit, 1), 1));
			if (StringUtils.isValidString(config.getParallelNum())) {
				try {
					int configNum = (new Integer(config.getParallelNum())).intValue();
					limit = Math.min(configNum, limit);
				} catch (Exception ex) {
				}
			}
			if (limit <= 0) {
				limit = 1;
			}
			jSParallelNum.setValue(new Integer(limit));

			jTFRalbetixLicense.setText(config.getRalbetixLicense());
			// Joins the path list with ";" in the format getPaths splits, so [a, b] becomes "a;b".
			// A null or empty list sets the field to null, which leaves it empty.
			List<String> dfxList = config.getDfxPathList();
			StringBuffer paths = null;
			if (dfxList != null && !dfxList.isEmpty()) {
				paths = new StringBuffer();
				for (int i = 0; i < dfxList.size(); i++) {
					if (i > 0) {
						paths.append(";");
					}

					paths.append(dfxList.get(i));
				}
			}
			jTFPaths.setText(paths == null ? null : paths.toString());

			String mainPath = config.getMainPath();
			String tempPath = config.getTempPath();
			if (mainPath != null) {
				// The main path is resolved against the start.home system property before it goes
				// to Env.
				mainPath = ConfigUtil.getPath(System.getProperty("start.home"), mainPath);
				Env.setMainPath(mainPath);
				if (tempPath != null && tempPath.trim().length() > 0) {
					// Strips a leading main path from the temp path, so main "/opt/m" and temp
					// "/opt/m/tmp" give "/tmp", and new File("/opt/m", "/tmp") becomes
					// "/opt/m/tmp". A temp path equal to the main path is left whole.
					if (tempPath.startsWith(mainPath) && tempPath.length() > mainPath.length()) {
						tempPath = tempPath.substring(mainPath.length());
					}

					File f = new File(mainPath, tempPath);
					Env.setTempPath(f.getAbsolutePath());
				}
			}
			// When the imported main path is null, Env is not touched, but both fields still show
			// the values from the config.
			jTFMainPath.setText(mainPath);
			jTFTempPath.setText(tempPath);

			// The import list is replaced by the config's list, which may be null; save passes
			// that value to setImportLibs.
			extLibs = config.getImportLibs();
			jTFExtLibsPath.setText(config.getExtLibsPath());

			jCBDate.setSelectedItem(config.getDateFormat());
			jCBTime.setSelectedItem(config.getTimeFormat());
			jCBDateTime.setSelectedItem(config.getDateTimeFormat());
			jCBCharset.setSelectedItem(config.getCharSet());
			jTextLocalHost.setText(config.getLocalHost());
			jTextLocalPort.setText(config.getLocalPort());
			textFileBuffer.setText(config.getBufSize());
			textBlockSize.setText(config.getBlockSize());

			textNullStrings.setText(config.getNullStrings());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * While the external ralbetix is in use, only its directory and import controls are enabled, and
	 * every local setting is disabled. Disabled fields are still saved by save().
	 */
	private void ralbetixSelected() {
		// Besides the checkbox listener, rqInit and load call this too, so the enabled state
		// always follows the checkbox value at that moment.
		boolean useRalbetix = jCBUseRalbetix.isSelected();
		jBImportRalbetix.setEnabled(useRalbetix);
		labelRalbetix.setEnabled(useRalbetix);
		jTFRalbetixDirectory.setEnabled(useRalbetix);
		jBRalbetix.setEnabled(useRalbetix);

		labelParallelNum.setEnabled(!useRalbetix);
		jSParallelNum.setEnabled(!useRalbetix);
		labelNullStrings.setEnabled(!useRalbetix);
		textNullStrings.setEnabled(!useRalbetix);

		labelRalbetixLic.setEnabled(!useRalbetix);
		bRalbetixLic.setEnabled(!useRalbetix);
		labelPaths.setEnabled(!useRalbetix);

		labelMainPath.setEnabled(!useRalbetix);
		labelTempPath.setEnabled(!useRalbetix);
		labelExtLibsPath.setEnabled(!useRalbetix);

		jTFRalbetixLicense.setEnabled(!useRalbetix);
		jTFPaths.setEnabled(!useRalbetix);
		jTFMainPath.setEnabled(!useRalbetix);
		jTFTempPath.setEnabled(!useRalbetix);
		jTFExtLibsPath.setEnabled(!useRalbetix);

		jBPaths.setEnabled(!useRalbetix);
		jBMainPath.setEnabled(!useRalbetix);
		jBTempPath.setEnabled(!useRalbetix);
		jBExtLibsPath.setEnabled(!useRalbetix);

		jLInitDfx.setEnabled(!useRalbetix);
		jTFInitDfx.setEnabled(!useRalbetix);
		jBInitDfx.setEnabled(!useRalbetix);

		labelFileBuffer.setEnabled(!useRalbetix);
		textFileBuffer.setEnabled(!useRalbetix);
		labelBlockSize.setEnabled(!useRalbetix);
		textBlockSize.setEnabled(!useRalbetix);

		labelDate.setEnabled(!useRalbetix);
		labelTime.setEnabled(!useRalbetix);
		labelDateTime.setEnabled(!useRalbetix);
		jCBDate.setEnabled(!useRalbetix);
		jCBTime.setEnabled(!useRalbetix);
		jCBDateTime.setEnabled(!useRalbetix);

		labelCharset.setEnabled(!useRalbetix);
		jCBCharset.setEnabled(!useRalbetix);

		jLabelLocalHost.setEnabled(!useRalbetix);
		jTextLocalHost.setEnabled(!useRalbetix);
		jLabelLocalPort.setEnabled(!useRalbetix);
		jTextLocalPort.setEnabled(!useRalbetix);
	}

	/**
	 * 取消按钮事件监听
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBCancel_actionPerformed(ActionEvent e) {
		// Cancel discards the edits on screen, but it cannot undo changes already made to Env by
		// setRalbetixConfig.
		GM.setWindowDimension(this);
		dispose();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		try {
			// Read before save, because save overwrites ConfigOptions.sLicenseFile with the field
			// text.
			String oldReportLic = ConfigOptions.sLicenseFile;

			// When save or checkLicense fails, the dialog stays open; only the success path
			// disposes it.
			if (!save()) {
				return;
			}
			if (checkLicense(oldReportLic)) {
				ConfigUtilIde.updateLic(ConfigOptions.sLicenseFile, (byte) 1);
				GM.setWindowDimension(this);
				dispose();

			} else {
				return;
			}
		} catch (Throwable t) {
			// Anything thrown by save or by the final updateLic is shown, and the dialog is left
			// open.
			GM.showException(t);
		}
	}

	/**
	 * 文本选择器事件监听
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBlogfile_actionPerformed(ActionEvent e) {
		// A null result from the chooser leaves the log file name unchanged; otherwise the
		// absolute path is shown.
		File f = GM.dialogSelectFile("log");
		if (f != null) {
			jTFLogFileName.setText(f.getAbsolutePath());
		}
	}

	/**
	 * 通过标题标上的×关闭窗口
	 * 
	 * @param e
	 *            WindowEvent
	 */
	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 查看本地日志
	 * 
	 * @param e
	 */
	void jBSearchTarget_actionPerformed(ActionEvent e) {
		// The command runs only when GM.getOperationSytem() returns 0; every other value does
		// nothing.
		if (GM.getOperationSytem() == 0) {
			try {
				Runtime.getRuntime().exec("cmd /C start explorer.exe " + GM.getAbsolutePath("log"));
			} catch (Exception x) {
				GM.showException(x);
			}
		}

	}

}

/**
 * Forwards Cancel clicks to the package-private handler in DialogOptions.
 */
class DialogOptions_jBCancel_actionAdapter implements java.awt.event.ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBCancel_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

/**
 * Forwards OK clicks to jBOK_actionPerformed.
 */
class DialogOptions_jBOK_actionAdapter implements java.awt.event.ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBOK_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

/**
 * Forwards clicks on the log file select button to jBlogfile_actionPerformed.
 */
class DialogOptions_jBlogfile_actionAdapter implements java.awt.event.ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBlogfile_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(java.awt.event.ActionEvent e) {
		adaptee.jBlogfile_actionPerformed(e);
	}
}

/**
 * Routes the title-bar close to this_windowClosing. Because the dialog uses DO_NOTHING_ON_CLOSE,
 * that handler is what disposes it.
 */
class DialogOptions_this_windowAdapter extends java.awt.event.WindowAdapter {
	private DialogOptions adaptee;

	DialogOptions_this_windowAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(java.awt.event.WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
