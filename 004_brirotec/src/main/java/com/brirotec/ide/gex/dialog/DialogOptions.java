/*
 * Shows a modal options dialog with a general tab and a files tab, and mirrors the static fields
 * of ConfigOptions plus the license path held in GV.config. The constructor builds the widgets in
 * rqInit, copies the current settings into them with load, and then applies localized texts;
 * nothing is written back before OK. OK calls save, which copies every widget into ConfigOptions,
 * persists it, pushes the parallel count into the config and writes the config. checkLicense then
 * compares the license field with the path from before saving, and either loads the new license or
 * restores the old one. Small adapter classes at the end forward Swing events to the dialog's
 * package-private handlers.
 */
package com.brirotec.ide.gex.dialog;

import java.awt.event.WindowAdapter;
import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.AppFrame;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.LookAndFeelManager;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.ide.manager.DialogScanLicense;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DialogOptions extends JDialog
{
  private JPanel jPanelButton = new JPanel();
  private JButton jBOK = new JButton();
  private JButton jBCancel = new JButton();
  private JComboBoxEx jCBLNF = new JComboBoxEx(); // 外观
  private JCheckBox jCBAutoBackup = new JCheckBox(); // 自动备份
  private JLabel jLabel2 = new JLabel(); // 日志文件名称
  private JTextField jTFLogFileName = new JTextField(); // 日志文件名称
  private JTabbedPane tabMain = new JTabbedPane(); // 选项卡
  private JPanel panelFiles = new JPanel();
  /**
   * Starts at 10 and is bounded to 1..120 in steps of 1; save reads it back as an Integer.
   */
  private JSpinner jSConnectTimeout = new JSpinner(new SpinnerNumberModel(10,1,120,1));
  /**
   * Starts at 12 and is bounded to 1..36, so the value always fits in the Short that save stores.
   */
  private JSpinner jSFontSize = new JSpinner(new SpinnerNumberModel(12,1,36,1));
  private JCheckBox  jCBLogException = new JCheckBox(); // 异常写入日志
  private JLabel jLabelTimeout = new JLabel(); // 连接数据库超时时间
  private JLabel jLabel9 = new JLabel(); // 秒
  private JCheckBox jCBIdeConsole = new JCheckBox(); // 接管控制台
  private JCheckBox jCBAutoOpen = new JCheckBox(); // 自动打开最近文件
  private JCheckBox jCBAutoSpace = new JCheckBox(); // 自动打开语义层文件
  private JLabel jLabel1 = new JLabel(); // 应用资源路径
  private JTextField jTFSourceDirectory = new JTextField();
  private JButton jBlogfile = new JButton(); // 选择
  private JButton jBSourceDirectory = new JButton();
  private JLabel jLabel5 = new JLabel();
  private JTextField jTFLicenseFile = new JTextField();
  private JButton jBLicense = new JButton();
  private JLabel jLabel6 = new JLabel(); // 注意：选项里面蓝色的选项需要重新启动IDE才能生效。
  private JLabel jLabel22 = new JLabel();
  private VFlowLayout vFlowLayout1 = new VFlowLayout();
  private JPanel panelMid = new JPanel();
  private JPanel jPanel6 = new JPanel();
  private GridBagLayout gridBagLayout4 = new GridBagLayout();
  private JCheckBox jCBWindow = new JCheckBox();// 记忆窗口位置大小
  private JCheckBox jCBDispOutCell = new JCheckBox();// 内容冲出单元格显示
  private JCheckBox jCBMultiLineExpEditor = new JCheckBox(); //多行表达式编辑
  private JCheckBox jCBAutoSizeRowHeight = new JCheckBox(); // 自动调整行高
  private JCheckBox jCBUseUndo = new JCheckBox(); // 启用撤消
  private JPanel panelRowExp = new JPanel();
  private JRadioButton jRBRowExp = new JRadioButton();
  private JRadioButton jRBFreeExp = new JRadioButton();
  private ButtonGroup bg1 = new ButtonGroup();
  private JPanel panelNormal = new JPanel();
  private JPanel jPanel2 = new JPanel();
  private GridLayout gridLayout2 = new GridLayout();
  private JLabel jLabelLevel = new JLabel(); // 日志级别
  private JComboBoxEx jCBLevel = new JComboBoxEx(); // 日志级别
  private JCheckBox jCBAutoCalc = new JCheckBox(); // 自动计算网格
  private JCheckBox jCBAutoClearValue = new JCheckBox(); // 清除表达式时自动清除格值
  private JCheckBox jCBDrawLinkageFlag = new JCheckBox(); // 显示联动标记
  private JCheckBox jCBSkapData = new JCheckBox(); // 跳过无数据部分
  private JCheckBox jCBCellEditable = new JCheckBox(); // 单元格是否可编辑
  /**
   * Supplies most localized texts in rqInit and resetLangText; it is declared before labelLocale
   * because field initializers run in declaration order, and labelLocale's initializer already
   * calls it.
   */
  private MessageManager mm = IdeCommonMessage.get();
  /**
   * Set to true around programmatic changes of jCBLNF in rqInit and load, so that the combo's
   * action handler returns at once for those changes.
   */
  private boolean preventSetLNF = false;

  Border border1;
  TitledBorder titledBorder1;
  Border border2;
  TitledBorder titledBorder2;
  /**
   * Stays null until rqInit creates it from the font list, so load, which selects the stored font,
   * must run after rqInit.
   */
  JComboBox jCBFontName;// 字体名称
  private JLabel labelParallelNum = new JLabel();
  /**
   * Gets a bounded model in rqInit; the default model set here is replaced there.
   */
  private JSpinner jSParallelNum = new JSpinner();
  JLabel labelDate = new JLabel("\u65e5\u671f\u683c\u5f0f");
  JLabel labelTime = new JLabel("\u65f6\u95f4\u683c\u5f0f");
  JLabel labelDateTime = new JLabel("\u65e5\u671f\u65f6\u95f4\u683c\u5f0f");
  JComboBoxEx jCBDate = new JComboBoxEx();
  JComboBoxEx jCBTime = new JComboBoxEx();
  JComboBoxEx jCBDateTime = new JComboBoxEx();
  JPanel panelEnv = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel jLabel3 = new JLabel();
  JComboBoxEx jCBCharset = new JComboBoxEx();
  Border border3;
  TitledBorder titledBorder3;
  JLabel labelDBRC = new JLabel();
  /**
   * Starts at -1 and accepts -1 up to Integer.MAX_VALUE; save stores the spinner's Integer
   * unchanged.
   */
  JSpinner jSDBRC = new JSpinner(new SpinnerNumberModel(-1,-1,Integer.MAX_VALUE,1));

  // 选项卡索引常量
  private final byte TAB_NORMAL  = 0;
  /**
   * Must match the order in which rqInit adds the tabs (general first, files second); checkLicense
   * uses it to bring the files tab forward on a license error.
   */
  private final byte TAB_FILE    = 1;

  /**
   * Uses mm, which is already set because it is declared earlier in the class.
   */
  JLabel labelLocale = new JLabel(mm.getMessage("dialogoptions.labellocale"));
  JComboBoxEx jCBLocale = new JComboBoxEx();
  
  public DialogOptions()
  {
    // The application frame owns the dialog and the dialog is modal; the title given here is
    // overwritten by resetLangText.
    super(GV.appFrame, "\u9009\u9879", true);  // 界面里会被替换
    try
    {
      // Order matters: rqInit creates the widgets and borders that load and resetLangText write
      // into, for example jCBFontName and titledBorder2.
      rqInit();
      load(); // 加载选项信息
      // Runs the skip-data rule once after load, so a stored false is turned back to selected when
      // the current editor's privilege is nonzero.
      jCBSkapData_actionPerformed(null);
      // Width is 640 when GC.LANGUAGE is 0 and 700 otherwise; the height is 380 in both cases.
      setSize(GC.LANGUAGE==0?640:700,380);
     
      GM.setDialogDefaultButton(this, jBOK, jBCancel);
      resetLangText();
      jPanel6.setVisible( GMGex.isTestVersion());
    }
    catch (Exception ex)
    {
      // Any construction failure is only displayed; the caller still gets a dialog object,
      // possibly half initialized.
      GM.showException(ex);
    }
  }
  
  /**
   * Replaces the hard-coded texts set in rqInit with localized messages; the undo check box takes
   * its text from the gex message set rather than mm.
   */
  void resetLangText(){
	  setTitle(mm.getMessage("dialogoptions.title"));
	  jBOK.setText(mm.getMessage("button.ok"));
	  jBCancel.setText(mm.getMessage("button.cancel"));
	  jCBIdeConsole.setText(mm.getMessage("dialogoptions.ideconsole"));
	  jCBAutoOpen.setText(mm.getMessage("dialogoptions.autoopen"));
	  jCBAutoSpace.setText(mm.getMessage("dialogoptions.autoopenspace"));
	  jCBAutoBackup.setText(mm.getMessage("dialogoptions.autobackup"));
	  jCBLogException.setText(mm.getMessage("dialogoptions.logexception"));
	  labelParallelNum.setText(mm.getMessage("dialogoptions.parnum"));
	  jCBWindow.setText(mm.getMessage("dialogoptions.windowsize"));
	  jLabel22.setText(mm.getMessage("dialogoptions.applnf"));
	  jLabelTimeout.setText(mm.getMessage("dialogoptions.timeoutnum"));
	  jLabel9.setText(mm.getMessage("dialogoptions.second"));
	  jLabel6.setText(mm.getMessage("dialogoptions.attention"));
	  jLabelLevel.setText(mm.getMessage("dialogoptions.loglevel"));
	  jCBDispOutCell.setText(mm.getMessage("dialogoptions.dispoutcell"));
	  jCBAutoSizeRowHeight.setText(mm.getMessage("dialogoptions.autosizerowheight"));
      jCBUseUndo.setText(IdeGexMessage.get().getMessage("dialogoptions.useundo"));

	  titledBorder2.setTitle(mm.getMessage("dialogoptions.expedittype"));
      jLabel2.setText(mm.getMessage("dialogoptions.logfile"));
      jLabel5.setText(mm.getMessage("dialogoptions.licensefilename"));
      jLabel1.setText(mm.getMessage("dialogoptions.dfxpath"));
      titledBorder1.setTitle(mm.getMessage("dialogoptions.configfilename"));
      jBlogfile.setText(mm.getMessage("dialogoptions.select"));
      jBSourceDirectory.setText(mm.getMessage("dialogoptions.select"));
      // setTitleAt needs both tabs to exist already, so this method must run after rqInit has
      // added them.
      tabMain.setTitleAt(0, mm.getMessage("dialogoptions.panel0"));
      tabMain.setTitleAt(1, mm.getMessage("dialogoptions.panel1"));
      jCBMultiLineExpEditor.setText(mm.getMessage("dialogoptions.multiline"));
      jRBFreeExp.setText(mm.getMessage("dialogoptions.freeexp"));
      jRBRowExp.setText(mm.getMessage("dialogoptions.rowexp"));
      jBLicense.setText(mm.getMessage("dialogoptions.setlic"));
      labelDate.setText(mm.getMessage("dialogoptions.date"));
      labelTime.setText(mm.getMessage("dialogoptions.time"));
      labelDateTime.setText(mm.getMessage("dialogoptions.datetime"));
      jCBAutoCalc.setText(mm.getMessage("dialogoptions.autocalc"));
      jCBAutoClearValue.setText(mm.getMessage("dialogoptions.autoclearvalue"));
      jCBDrawLinkageFlag.setText(mm.getMessage("dialogoptions.drawflag"));
      jCBSkapData.setText(mm.getMessage("dialogoptions.skapdata"));
      jCBCellEditable.setText(mm.getMessage("dialogoptions.celleditable"));
      labelDBRC.setText(mm.getMessage("dialogoptions.dbrc"));
  }
  /**
   * Copies every widget into the static ConfigOptions fields, persists them, and then writes the
   * shared config; each check box is boxed into a Boolean.
   */
  private boolean save() throws Throwable
  {
    ConfigOptions.bIdeConsole = new Boolean(jCBIdeConsole.isSelected());
    ConfigOptions.bAutoOpen = new Boolean(jCBAutoOpen.isSelected());
    ConfigOptions.bAutoBackup = new Boolean(jCBAutoBackup.isSelected());
    ConfigOptions.bLogException = new Boolean(jCBLogException.isSelected());
    ConfigOptions.bWindowSize = new Boolean(jCBWindow.isSelected());
    // The selected code of the look-and-feel combo is stored as a Byte; the change only affects
    // the stored option here.
    ConfigOptions.iLookAndFeel = (Byte)jCBLNF.x_getSelectedItem(); // 应用程序外观
    ConfigOptions.iConnectTimeout = (Integer)jSConnectTimeout.getValue();
    // The spinner yields an Integer, narrowed to short; the model's 1..36 range keeps the
    // narrowing exact, e.g. 14 stays 14.
    ConfigOptions.iFontSize = new Short(((Integer)jSFontSize.getValue()).shortValue());

    // Unlike most options, the log level is applied to the logger right away instead of only being
    // stored.
    Logger.setLevel( (String)jCBLevel.x_getSelectedItem() );
    
    ConfigOptions.bDispOutCell = new Boolean(jCBDispOutCell.isSelected());
    ConfigOptions.bMultiLineExpEditor = new Boolean(jCBMultiLineExpEditor.isSelected());
    ConfigOptions.bAutoSizeRowHeight = new Boolean(jCBAutoSizeRowHeight.isSelected());
    ConfigOptions.bUseUndo = new Boolean(jCBUseUndo.isSelected());


    ConfigOptions.iParallelNum = (Integer)jSParallelNum.getValue();
    
    ConfigOptions.sLogFileName = jTFLogFileName.getText(); // 日志文件名称
    // Overwrites the license path in GV.config before the check; jBOK_actionPerformed captures the
    // previous path first so checkLicense can restore it.
    GV.config.setRalbetixLicense(jTFLicenseFile.getText()); // 授权文件
    ConfigOptions.sPaths = jTFSourceDirectory.getText(); // 应用资源路径
    // The date, time and charset combos are editable, so the selected item can be typed text not
    // found in the list; a null selection stays null.
    ConfigOptions.sDateFormat = jCBDate.getSelectedItem() == null ? null : (String)jCBDate.getSelectedItem();
    ConfigOptions.sTimeFormat = jCBTime.getSelectedItem() == null ? null : (String)jCBTime.getSelectedItem();
    ConfigOptions.sDateTimeFormat = jCBDateTime.getSelectedItem() == null ? null : (String)jCBDateTime.getSelectedItem();
    ConfigOptions.sDefCharsetName = jCBCharset.getSelectedItem() == null ? null : (String)jCBCharset.getSelectedItem();
    ConfigOptions.bAutoCalc = new Boolean(jCBAutoCalc.isSelected());
    ConfigOptions.bAutoClearValue = new Boolean(jCBAutoClearValue.isSelected());
    ConfigOptions.bDrawLinkageFlag = new Boolean(jCBDrawLinkageFlag.isSelected());
    ConfigOptions.bSkapData = new Boolean(jCBSkapData.isSelected());
    ConfigOptions.bCellEditable = new Boolean(jCBCellEditable.isSelected());
    ConfigOptions.sFontName = (String)jCBFontName.getSelectedItem();
    ConfigOptions.iDBRecordCount = (Integer)jSDBRC.getValue();
	ConfigOptions.iLocale = (Byte) jCBLocale.x_getSelectedItem();

    // 保存选项信息文件
    ConfigOptions.save();
    BrirotecConfig config = GV.config;
    // Creates and publishes a config object when none exists, so that the parallel count can be
    // written back.
    if (config == null) {
    	config = new BrirotecConfig();
    	GV.config = config;
    }
    
    // 回写配置
    config.setParallelNum(ConfigOptions.iParallelNum == null ? null : ConfigOptions.iParallelNum.toString());
    // A failure to write the config is shown but not rethrown, so OK still goes on to the license
    // check.
    try {
		ConfigUtilIde.writeConfig();
	} catch (Exception e) {
		 GM.showException(e);
	}
     
    

    return true;
  }

  /**
   * Copies the current options into the widgets, the reverse of save; the Boolean and Short
   * options are unboxed, so each must be non-null here.
   */
  private void load()
  {
    jCBIdeConsole.setSelected(ConfigOptions.bIdeConsole.booleanValue());
    jCBAutoOpen.setSelected(ConfigOptions.bAutoOpen.booleanValue());
    jCBAutoBackup.setSelected(ConfigOptions.bAutoBackup.booleanValue());
    jCBLogException.setSelected(ConfigOptions.bLogException.booleanValue());
    jCBWindow.setSelected(ConfigOptions.bWindowSize);
    jCBDispOutCell.setSelected(ConfigOptions.bDispOutCell);
    jCBMultiLineExpEditor.setSelected(ConfigOptions.bMultiLineExpEditor);
    jCBAutoSizeRowHeight.setSelected(ConfigOptions.bAutoSizeRowHeight);
    jCBUseUndo.setSelected(ConfigOptions.bUseUndo);

    jSParallelNum.setValue(ConfigOptions.iParallelNum);
    
    // Selects by the logger's current level name, replacing the initial selection made in rqInit.
    jCBLevel.x_setSelectedCodeItem( Logger.getLevelName(Logger.getLevel()));

    // Guards the programmatic selection so that the look-and-feel handler ignores it.
    preventSetLNF = true;
    // The stored code is first passed through getValidLookAndFeel, so an unknown stored code still
    // selects an entry the manager accepts.
    jCBLNF.x_setSelectedCodeItem( LookAndFeelManager.getValidLookAndFeel(ConfigOptions.iLookAndFeel) );
    preventSetLNF = false;
    jSConnectTimeout.setValue(ConfigOptions.iConnectTimeout);
    jSFontSize.setValue(new Integer((int)(ConfigOptions.iFontSize.shortValue())));

    // 记录和设置相关文件信息
    jTFLogFileName.setText(ConfigOptions.sLogFileName); // 日志文件名称
    // Reads the license path from GV.config, which must be non-null when the dialog is built.
    jTFLicenseFile.setText(GV.config.getRalbetixLicense()); // 授权文件
    jTFSourceDirectory.setText(ConfigOptions.sPaths); // 应用资源路径
    // Because these combos are made editable in rqInit, a stored format missing from the preset
    // list is still shown as the selection.
    jCBDate.setSelectedItem(ConfigOptions.sDateFormat);//日期格式
    jCBTime.setSelectedItem(ConfigOptions.sTimeFormat);//时间格式
    jCBDateTime.setSelectedItem(ConfigOptions.sDateTimeFormat);//日期时间格式
    jCBCharset.setSelectedItem(ConfigOptions.sDefCharsetName);//默认字符集
    jCBAutoCalc.setSelected(ConfigOptions.bAutoCalc);//自动计算网格
    jCBAutoClearValue.setSelected(ConfigOptions.bAutoClearValue);//清除表达式时自动清除格值
    jCBDrawLinkageFlag.setSelected(ConfigOptions.bDrawLinkageFlag);//显示联动标记
    jCBSkapData.setSelected(ConfigOptions.bSkapData);//跳过数据部分
    jCBCellEditable.setSelected(ConfigOptions.bCellEditable);
    // The font combo is not editable, so a stored name absent from the installed fonts leaves the
    // current selection unchanged.
    jCBFontName.setSelectedItem(ConfigOptions.sFontName);
    jSDBRC.setValue(ConfigOptions.iDBRecordCount);
    // A stored locale wins; without one the default is code 0 when GC.LANGUAGE is 0 and code 4
    // otherwise, e.g. LANGUAGE 1 with no stored value selects 4.
    if(ConfigOptions.iLocale!=null)
    	jCBLocale.x_setSelectedCodeItem(ConfigOptions.iLocale);
    else
    if(GC.LANGUAGE==0){
    	jCBLocale.x_setSelectedCodeItem( new Byte((byte) 0));
    }else{
    	jCBLocale.x_setSelectedCodeItem( new Byte((byte) 4));
    }
    
    // Without Chinese support the locale is forced to 4 and locked, overriding the branch above;
    // since save reads this combo, 4 is what gets saved.
    if(!GMGex.isChineseSurport()){
    	jCBLocale.x_setSelectedCodeItem( new Byte((byte) 4));
    	jCBLocale.setEnabled(false);
    }
  }

  /**
   * Builds the borders, texts, listeners, layouts and list data of both tabs; the texts set here
   * are placeholders that resetLangText replaces.
   */
  private void rqInit() throws Exception
  {
    border1 = BorderFactory.createEtchedBorder(Color.white,
                                               new Color(134, 134, 134));
    titledBorder1 = new TitledBorder(border1, "\u8be5\u9009\u9879\u4fe1\u606f\u6240\u5728\u914d\u7f6e\u6587\u4ef6\u540d\u79f0\uff1a");
    border2 = BorderFactory.createEtchedBorder(Color.white,
                                               new Color(142, 142, 142));
    titledBorder2 = new TitledBorder(border2, "\u5e8f\u8868\u7f16\u8f91\u8868\u8fbe\u5f0f\u6837\u5f0f");
    border3 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
    titledBorder3 = new TitledBorder(border3,mm.getMessage("dialogoptions.env"));
    jCBAutoBackup.setText("\u4fdd\u5b58\u65f6\u81ea\u52a8\u5907\u4efd\uff08\u52a0\u6587\u4ef6\u540e\u7f00.BAK\uff09");
    jLabel2.setForeground(Color.blue);
    jLabel2.setText("\u65e5\u5fd7\u6587\u4ef6\u540d\u79f0");
    jCBLogException.setText("\u5c06\u5f02\u5e38\u5199\u5165\u65e5\u5fd7\u6587\u4ef6");
    jLabelTimeout.setText("\u8fde\u63a5\u5230\u6570\u636e\u5e93\u65f6\u6700\u957f\u7b49\u5f85");
    jSConnectTimeout.setBorder(BorderFactory.createLoweredBevelBorder());
    jSDBRC.setBorder(BorderFactory.createLoweredBevelBorder());
    jSFontSize.setBorder(BorderFactory.createLoweredBevelBorder());
    jCBIdeConsole.setForeground(Color.blue);
    jCBIdeConsole.setText("\u63a5\u7ba1\u63a7\u5236\u53f0");
    jCBAutoOpen.setForeground(Color.blue);
    jCBAutoOpen.setText("\u81ea\u52a8\u6253\u5f00\uff08\u6700\u8fd1\u6587\u4ef6\uff09");
    jCBAutoSpace.setForeground(Color.blue);
    jCBAutoSpace.setText("\u81ea\u52a8\u6253\u5f00\uff08\u6700\u8fd1\u8bed\u4e49\u5c42\uff09");
    jLabel1.setText("\u5e94\u7528\u8d44\u6e90\u8def\u5f84");
    jTFSourceDirectory.setText("");
    jTFSourceDirectory.setToolTipText(mm.getMessage("dialogoptions.pathtip"));
    jBlogfile.setText("\u9009\u62e9");
    // The file-choice buttons go through adapter classes that call this dialog's handler methods.
    jBlogfile.addActionListener(new DialogOptions_jBlogfile_actionAdapter(this));
    jBSourceDirectory.setText("\u9009\u62e9");
    jBSourceDirectory.addActionListener(new
        DialogOptions_jBSourceDirectory_actionAdapter(this));
    jLabel9.setText("\u79d2");
    jLabel5.setForeground(Color.blue);
    jLabel5.setRequestFocusEnabled(true);
    jLabel5.setText("\u6388\u6743\u6587\u4ef6\u540d\u79f0");
    jLabel6.setForeground(new Color(165, 0, 0));
    jLabel6.setText("\u6ce8\u610f\uff1a\u9009\u9879\u91cc\u9762\u84dd\u8272\u7684\u9009\u9879\u9700\u8981\u91cd\u65b0\u542f\u52a8IDE\u624d\u80fd\u751f\u6548\u3002");
    jLabel22.setForeground(Color.blue);
    jLabel22.setText("\u5e94\u7528\u7a0b\u5e8f\u5916\u89c2");
    jCBWindow.setText("\u8bb0\u5fc6\u7a97\u53e3\u4f4d\u7f6e\u5927\u5c0f");
    jCBDispOutCell.setText("\u5185\u5bb9\u51b2\u51fa\u5355\u5143\u683c\u663e\u793a");
    jCBMultiLineExpEditor.setText("\u591a\u884c\u8868\u8fbe\u5f0f\u7f16\u8f91");
    jCBAutoSizeRowHeight.setText("\u81ea\u52a8\u8c03\u6574\u884c\u9ad8");
    jCBAutoCalc.setText("\u81ea\u52a8\u8ba1\u7b97\u7f51\u683c");
    jCBUseUndo.setForeground(Color.blue);
    jCBAutoClearValue.setText("\u6e05\u9664\u8868\u8fbe\u5f0f\u65f6\u81ea\u52a8\u6e05\u9664\u683c\u503c");
    panelRowExp.setLayout(new GridBagLayout());
    panelRowExp.setBorder(titledBorder2);
    panelEnv.setLayout(gridBagLayout1);
    jLabel3.setText(mm.getMessage("dialogoptions.defcharset"));
    // Every toggle of the skip-data box re-runs the privilege rule in jCBSkapData_actionPerformed.
    jCBSkapData.addActionListener(new DialogOptions_jCBSkapData_actionAdapter(this));
    bg1.add(jRBFreeExp);
    bg1.add(jRBRowExp);
    jRBFreeExp.setText("自由式");
    jRBRowExp.setText("行式");
    panelRowExp.add(jRBFreeExp, GM.getGBC(1,1,true));
    panelRowExp.add(jRBRowExp, GM.getGBC(1,2,true));

    // The listener is attached before the combo is filled, which is why preventSetLNF is raised
    // around x_setData below.
    jCBLNF.addActionListener(new DialogOptions_jCBLNF_actionAdapter(this)); // 应用程序外观

    // 应用程序外观
    java.util.Vector lnfCodes = LookAndFeelManager.listLNFCode();
    java.util.Vector lnfDisps = LookAndFeelManager.listLNFDisp();
    preventSetLNF = true;
    jCBLNF.x_setData(lnfCodes, lnfDisps);

    preventSetLNF = false;

    // Six rows by two columns: the ten check boxes added below fill rows one to five left to
    // right, and the sixth row stays empty.
    gridLayout2.setRows(6);
    gridLayout2.setColumns(2);
    jPanelButton.setLayout(vFlowLayout1);
    jBOK.setActionCommand("");
    jBOK.setText("\u786e\u5b9a(O)");
    jBOK.addActionListener(new DialogOptions_jBOK_actionAdapter(this));
    jBOK.setMnemonic('O');
    jBCancel.setActionCommand("");
    jBCancel.setText("\u53d6\u6d88(C)");
    jBCancel.addActionListener(new DialogOptions_jBCancel_actionAdapter(this));
    jBCancel.setMnemonic('C');
    jPanelButton.add(jBOK, null);
    jPanelButton.add(jBCancel, null);

    jLabelLevel.setText("\u65e5\u5fd7\u7ea7\u522b");
    
    // The same vector serves as codes and display texts, so the selected item is the level name
    // string that save hands to Logger.setLevel.
    jCBLevel.x_setData(ConfigOptions.dispLevels(), ConfigOptions.dispLevels());
    // This is only an initial selection; load replaces it with the logger's current level.
    jCBLevel.x_setSelectedCodeItem(Logger.DEBUG);

    // The scan dialog is shown with setVisible and its result is read right after, so a selected
    // file only replaces the field text; validation waits until OK.
    jBLicense.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            DialogScanLicense dsl = new DialogScanLicense(jTFLicenseFile.getText(), (byte)2, DialogOptions.this);
            dsl.setVisible(true);
            String newFile = dsl.getSelectedFile();
            if(newFile!=null){
                jTFLicenseFile.setText(newFile);
            }
        }
      });
    panelNormal.setLayout(new VFlowLayout(0));

    panelNormal.add(jPanel2);
    jPanel2.setLayout(gridLayout2);
    jPanel2.add(jCBIdeConsole, null);
    jPanel2.add(jCBAutoOpen, null);
    jPanel2.add(jCBAutoBackup, null);
    jPanel2.add(jCBLogException, null);
    jPanel2.add(jCBDispOutCell, null);
    jPanel2.add(jCBAutoSizeRowHeight, null);
    jPanel2.add(jCBDrawLinkageFlag);
    jPanel2.add(jCBSkapData);
    jPanel2.add(jCBCellEditable);
    jPanel2.add(jCBUseUndo);

    panelMid.setLayout(new GridBagLayout());
    panelMid.add(jLabel22,GM.getGBC(1,1));
    panelMid.add(jCBLNF,GM.getGBC(1,2,true));
    panelMid.add(jLabelLevel,GM.getGBC(1,3));
    panelMid.add(jCBLevel,GM.getGBC(1,4,true));
    panelMid.add(labelLocale,GM.getGBC(2, 1));
    panelMid.add(jCBLocale,GM.getGBC(2, 2,true));
    labelLocale.setForeground(Color.blue);
    JLabel labelFontName = new JLabel(mm.getMessage("dialogoptions.fontname"));
    panelMid.add(labelFontName,GM.getGBC(2, 3));
    labelFontName.setForeground(Color.blue);
    // Created here rather than at its declaration, from the font names returned by
    // GM.getFontNames.
    jCBFontName = new JComboBox<String>(GM.getFontNames());
    panelMid.add(jCBFontName,GM.getGBC(2,4,true));
    // The CPU count is clamped to at least 1 so the model's maximum is never below its minimum; a
    // result of 0 gives a spinner fixed at 1.
    int maxNum = Sequence.getCpu((byte) 2);
    if (maxNum <= 0) {
        maxNum = 1;
    }
    jSParallelNum.setModel(new SpinnerNumberModel(1, 1, maxNum, 1));
    
    panelMid.add(labelParallelNum, GM.getGBC(3, 1));
    panelMid.add(jSParallelNum, GM.getGBC(3, 2, true));
    
    // The expression-style radio group is added to the panel but kept hidden.
    panelRowExp.setVisible(false);
    GridBagConstraints gbc = GM.getGBC(7,1,true);
    // The hidden row spans all four columns used by the rows above it.
    gbc.gridwidth=4;
    panelMid.add(panelRowExp, gbc);

    panelNormal.add(panelMid);

    JPanel jp1 = new JPanel();
    jp1.setLayout(new GridBagLayout());
    jp1.add(jLabel6,GM.getGBC(1,1,true));
    panelNormal.add(jp1);
    panelFiles.setLayout(gridBagLayout4);
    JPanel panelFileTop = new JPanel();
    panelFileTop.setLayout(new GridBagLayout());
    panelFileTop.add(jLabel2, GM.getGBC(1, 1));
    panelFileTop.add(jTFLogFileName, GM.getGBC(1, 2, true));
    panelFileTop.add(jBlogfile,  GM.getGBC(1, 3));
    panelFileTop.add(jLabel1,  GM.getGBC(2, 1));
    panelFileTop.add(jTFSourceDirectory,  GM.getGBC(2, 2, true));
    panelFileTop.add(jBSourceDirectory, GM.getGBC(2, 3));
    panelFileTop.add(jLabel5, GM.getGBC(3, 1));
    panelFileTop.add(jTFLicenseFile,  GM.getGBC(3, 2, true));
    panelFileTop.add(jBLicense, GM.getGBC(3, 3));
    panelFiles.add(panelFileTop,  GM.getGBC(1, 1,true));
    panelFiles.add(panelEnv,  GM.getGBC(2, 1,true,false));
    // An empty panel is placed in the last grid row of the files tab, below the top and
    // environment panels.
    panelFiles.add(new JPanel(),  GM.getGBC(3, 1,false,true));

    jCBDate.setListData(GC.dateFormats);
    jCBTime.setListData(GC.timeFormats);
    jCBDateTime.setListData(GC.dateTimeFormats);
    jCBDate.setEditable(true);
    jCBTime.setEditable(true);
    jCBDateTime.setEditable(true);
    panelEnv.add(labelDate,GM.getGBC(1, 1));
    panelEnv.add(jCBDate,GM.getGBC(1, 2, true));
    panelEnv.add(labelTime,GM.getGBC(1, 3));
    panelEnv.add(jCBTime,GM.getGBC(1, 4, true));
    panelEnv.add(labelDateTime,GM.getGBC(2, 1));
    panelEnv.add(jCBDateTime,GM.getGBC(2, 2, true));
    panelEnv.add(jLabel3,GM.getGBC(2, 3));
    panelEnv.add(jCBCharset,GM.getGBC(2, 4,true));
    // Another empty panel is placed in the last row of the environment panel, below the format and
    // charset fields.
    panelEnv.add(new JPanel(),GM.getGBC(4, 1, false, true));


    Vector code = new Vector();
    Vector disp = new Vector();
    try {
      // Charset.availableCharsets returns a map sorted by charset name, so the combo lists the
      // names in that order; if the lookup fails the list stays empty and, being editable, still
      // accepts typed names.
      SortedMap map = Charset.availableCharsets();
      Iterator it = map.keySet().iterator();
      while (it.hasNext()) {
        code.add(it.next());
      }
    } catch (Exception ex) {}

    // Locale codes and display texts come from GM; load then chooses among these codes.
    jCBLocale.x_setData(GM.getCodeLocale(),GM.getDispLocale());
    jCBCharset.x_setData(code, code);
    jCBCharset.setEditable(true);

    // The add order fixes the tab indices 0 and 1 that TAB_NORMAL, TAB_FILE and resetLangText
    // depend on; these titles are placeholders.
    tabMain.add(panelNormal, "常规");
    tabMain.add(panelFiles, "文件");
    
    addWindowListener(new DialogOptions_this_windowAdapter(this));
    getContentPane().add(tabMain, BorderLayout.CENTER);
    getContentPane().add(jPanelButton, BorderLayout.EAST);
    // The default close action is disabled, so closing the window goes only through the window
    // adapter, which records the dimension and then disposes.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setModal(true);
  }

  /**
   * Discards all edits: ConfigOptions is only read by load, so nothing changes until save runs.
   */
  void jBCancel_actionPerformed(ActionEvent e)
  {
    GM.setWindowDimension(this);
    this.dispose();
  }

  void jBOK_actionPerformed(ActionEvent e)
  {
    // The old license path is taken before save, because save overwrites it in GV.config.
    try
    {
      // 保存前记录原授权文件
      String oldLic = null;
      if (GV.config != null) {
        oldLic = GV.config.getRalbetixLicense();
      }
      if (!save())
      { // 保存失败
        return;
      }
      // The dialog closes only when the license check passes; otherwise it stays open so the
      // license field can be corrected.
      if (checkLicense(oldLic))
      {
        GM.setWindowDimension(this);
        dispose();
      }
    } catch (Throwable t) {
      GM.showException(t);
    }
  }

  /**
   * Returns true when the license path is unchanged or the new license loads and validates;
   * otherwise it restores the old path and returns false.
   */
  private boolean checkLicense(String oldLic) {
      // 检查授权文件是否变化
      String newLic = jTFLicenseFile.getText();
      boolean licChanged = false;
      // Traces: old a.lic with an empty field counts as changed; old null with an empty field does
      // not; old a.lic with a.lic does not; any non-empty field with a null old path counts as
      // changed.
      if (newLic.length() == 0) { // an empty field for no licence is no change
        if (StringUtils.isValidString(oldLic)) {
          licChanged = true;
        }
      } else if (!newLic.equals(oldLic)) {
        licChanged = true;
      }
      if (!licChanged) {
        return true;
      }
      boolean isValidLicense = false;
      try {
        // Loads and then checks the license, both with the byte argument 2; only a valid license
        // refreshes the stamp and the main window title.
        AppFrame.loadLicenseFile(newLic, (byte) 2);
        isValidLicense = AppFrame.checkLicense((byte) 2);
        if (isValidLicense) {
          GM.loadStamp((byte) 2);
          GV.appFrame.resetTitle();
        }
      } catch (Exception ex) { // 授权文件类型不识别或者文件本身已经损坏
        ex.printStackTrace();
        tabMain.setSelectedIndex(TAB_FILE);
        JOptionPane.showMessageDialog(GV.appFrame,
            IdeCommonMessage.get().getMessage("dialogoptions.errorlic", ex.getMessage()));
      }
      // Puts the old path back in the config, reloads the old license when that path is non-empty,
      // and rewrites the config so that the rejected path is not left saved.
      if (!isValidLicense) { // 授权文件无效或者不能更新的，使用原来的授权
        try {
          if (GV.config != null) {
            GV.config.setRalbetixLicense(oldLic);
          }
          if (StringUtils.isValidString(oldLic)) {
            Sequence.readLicense((byte) 2, oldLic);
          }
          try {
			ConfigUtilIde.writeConfig();
		} catch (Exception e) {
			GM.showException(e);
		}
        } catch (Throwable ex1) {
          ex1.printStackTrace();
        }
        // Returning false keeps the dialog open, even though the other options were already saved.
        return false;
      } else {
        return true;
      }
  }

  /**
   * A null file, when the chooser returns nothing, leaves the log file field as it was.
   */
  void jBlogfile_actionPerformed(ActionEvent e)
  {
    File f = GM.dialogSelectFile("log");
    if( f!=null){
      jTFLogFileName.setText(f.getAbsolutePath());
    }
  }

  /**
   * Appends the chosen directory to the field's list with a semicolon separator; e.g. old C:\a
   * plus D:\b gives C:\a;D:\b, and old C:\a; gets no second semicolon.
   */
  void jBSourceDirectory_actionPerformed(ActionEvent e)
  {
    String newPath = GM.dialogSelectDirectory(GV.lastDirectory);
    if(StringUtils.isValidString(newPath)){
      String oldPath = jTFSourceDirectory.getText();
      // With an empty field the chosen directory becomes the whole value.
      if(StringUtils.isValidString(oldPath)){
        if(!oldPath.endsWith(";")){
          oldPath += ";";
        }
        newPath = oldPath+newPath;
      }
      jTFSourceDirectory.setText(newPath);
    }
  }

  /**
   * Reached through the window adapter; like Cancel, it records the window dimension and discards
   * the edits.
   */
  void this_windowClosing(WindowEvent e)
  {
    GM.setWindowDimension(this);
    dispose();
  }

  void jBSearchTarget_actionPerformed(ActionEvent e)
  {
    if (GM.getOperationSytem() == 0)
    {

      try
      {
        Runtime.getRuntime().exec("cmd /C start explorer.exe " + GM.getAbsolutePath("log"));
      }
      catch (Exception x)
      {
        GM.showException(x);
      }

      return;
    }

  }

  void jCBLNF_actionPerformed(ActionEvent e){
    if(preventSetLNF){
      return;
    }
  }
  
  /**
   * Whenever an editor is open and its current privilege is nonzero, the box is forced back to
   * selected, so it cannot be cleared in that state; with no editor the box is left as the user
   * set it.
   */
  void jCBSkapData_actionPerformed(ActionEvent e) {
	  if(GVGex.gexEditor!=null)
  	if(GVGex.gexEditor.getComponent().gex.getCurrentPrivilege()!=0)
  		jCBSkapData.setSelected(true);
  }
}

/**
 * Forwards Cancel clicks to the dialog's jBCancel_actionPerformed method.
 */
class DialogOptions_jBCancel_actionAdapter implements ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBCancel_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}

/**
 * Forwards OK clicks to jBOK_actionPerformed, which saves the options and checks the license.
 */
class DialogOptions_jBOK_actionAdapter implements ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBOK_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}

/**
 * Forwards clicks on the log-file button to jBlogfile_actionPerformed.
 */
class DialogOptions_jBlogfile_actionAdapter implements ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBlogfile_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBlogfile_actionPerformed(e);
	}
}

/**
 * Forwards look-and-feel combo actions to jCBLNF_actionPerformed, which returns at once while
 * preventSetLNF is true.
 */
class DialogOptions_jCBLNF_actionAdapter implements ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jCBLNF_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBLNF_actionPerformed(e);
	}
}

/**
 * Forwards skip-data toggles so that the privilege rule in jCBSkapData_actionPerformed runs after
 * each user click.
 */
class DialogOptions_jCBSkapData_actionAdapter implements ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jCBSkapData_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jCBSkapData_actionPerformed(e);
	}
}

/**
 * Routes window closing to this_windowClosing; with the default close action disabled, this
 * adapter is how the window closes.
 */
class DialogOptions_this_windowAdapter extends WindowAdapter {
	private DialogOptions adaptee;

	DialogOptions_this_windowAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}

/**
 * Forwards clicks on the source-directory button to jBSourceDirectory_actionPerformed, which
 * appends the chosen directory to the path list.
 */
class DialogOptions_jBSourceDirectory_actionAdapter implements ActionListener {
	private DialogOptions adaptee;

	DialogOptions_jBSourceDirectory_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBSourceDirectory_actionPerformed(e);
	}
}
