/*
 * A modal two-tab dialog that edits general environment options and the list of cluster units. It
 * builds the widgets in initComponents, fills them in loadSettings from config/config.xml and
 * config/unit.xml, and then sets the labels with updateTexts. Both files are opened through
 * openConfigStream, which falls back to the server's absolute path. On OK, validateUnitTable
 * checks the unit table, and saveSettings copies every widget value into ConfigOptions' static
 * fields, applies them, and passes both configurations to ConfigUtilIde for writing. Cancel and
 * window closing dispose the dialog without saving. The small listener classes at the end each
 * forward one Swing event to a package-private handler of the dialog.
 */
package com.brirotec.ide.dfx.dialog;

import com.brirotec.app.common.ConfigBean;
import com.brirotec.app.common.ConfigUtil;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.LocalFile;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.ConfigUtilIde;
import com.brirotec.ide.common.DataSourceListModel;
import com.brirotec.ide.common.GC;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.UnitConfig;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.resources.IdeCommonMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.common.swing.JTableEx;
import com.brirotec.ide.common.swing.VFlowLayout;
import com.brirotec.parallel.UnitContext.UnitInfo;
import com.brirotec.parallel.UnitServer;
import com.brirotec.parallel.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DialogUnitConfig extends JDialog {
  private static final long serialVersionUID = 1L;

  /**
   * Declared before the fields below because Java runs instance initializers in textual order; the
   * labels and table headers call mm.getMessage while they are built, and they would see null if
   * this came later.
   */
  private MessageManager mm = IdeCommonMessage.get();
  private final byte BYTE_ZERO = 0;
  private final byte BYTE_ONE = 1;


  private JTabbedPane tabbedPane = new JTabbedPane();
  private JPanel unitPanel = new JPanel();
  private JPanel generalPanel = new JPanel();

  private JPanel buttonPanel = new JPanel();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();

  /**
   * These Chinese texts are only initial values; updateTexts overwrites them with mm.getMessage
   * texts in the constructor.
   */
  private JLabel callxParallelLabel = new JLabel("最优并行数");
  private JSpinner callxParallelSpinner = new JSpinner();
  private JLabel nodeParallelLabel = new JLabel("最大并行数");
  private JSpinner nodeParallelSpinner = new JSpinner();

  /**
   * A blank registration code is passed to ConfigUtilIde.writeConfig as null rather than as an
   * empty string.
   */
  private JTextField regCodeField = new JTextField();

  private JTextField dfxPathField = new JTextField();
  private JTextField mainPathField = new JTextField();
  private JTextField tempPathField = new JTextField();
  private JButton selectDfxPathButton = new JButton();
  private JButton selectMainPathButton = new JButton();
  private JButton editTempPathButton = new JButton();
  private JTextField fileBufferField = new JTextField();
  
  private JLabel logLevelLabel = new JLabel();
  private JComboBoxEx logLevelCombo = new JComboBoxEx();

  private JLabel dateFormatLabel = new JLabel("日期格式");
  private JLabel timeFormatLabel = new JLabel("时间格式");
  private JLabel dateTimeFormatLabel = new JLabel("日期时间格式");

  private JComboBoxEx dateFormatCombo = new JComboBoxEx();
  private JComboBoxEx timeFormatCombo = new JComboBoxEx();
  private JComboBoxEx dateTimeFormatCombo = new JComboBoxEx();
  
  JComboBoxEx defCharsetCombo = new JComboBoxEx();
  
  JLabel localHostLabel = new JLabel(mm.getMessage("dialogoptions.labellh"));
  JTextField localHostField = new JTextField();

  JLabel localPortLabel = new JLabel(mm.getMessage("dialogoptions.labellp"));
  JTextField localPortField = new JTextField();

  private JLabel tempTimeoutLabel = new JLabel(mm.getMessage("dialogunitconfig.temptimeout"));
  /**
   * The timeout and interval spinners start at 0 and accept 0 up to Integer.MAX_VALUE in steps of
   * 1; loadSettings replaces the start value with what unit.xml held.
   */
  private JSpinner tempTimeoutSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
  private JLabel proxyTimeoutLabel = new JLabel(mm.getMessage("dialogunitconfig.proxytimeout"));
  private JSpinner proxyTimeoutSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
  private JLabel checkIntervalLabel = new JLabel(mm.getMessage("dialogunitconfig.checkinterval"));
  private JSpinner checkIntervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
  private JLabel logPropLabel = new JLabel(mm.getMessage("dialogunitconfig.logprop"));
  private JTextField logPropField = new JTextField();
  private JButton selectLogPropButton = new JButton("...");
  
  private JButton addUnitButton = new JButton();
  private JButton deleteUnitButton = new JButton();
  
  /**
   * Column positions in unitTable; they must match the order of the header array passed at
   * construction. Cells hold Strings, which validateUnitTable and saveSettings cast and parse.
   */
  private final int COL_INDEX = 0;
  private final int COL_HOST = 1;
  private final int COL_PORT = 2;
  private final int COL_NODE = 3;
  private final int COL_CALLX = 4;
  private final String indexHeader = mm.getMessage("dialogunitconfig.index");
  private final String hostHeader = mm.getMessage("dialogunitconfig.host");
  private final String portHeader = mm.getMessage("dialogunitconfig.port");
  private final String nodeHeader = mm.getMessage("dialogunitconfig.node");
  private final String callxHeader = mm.getMessage("dialogunitconfig.callx");
  /**
   * Column order: index, host, port, node parallel, callx parallel, matching COL_INDEX to
   * COL_CALLX above.
   */
  private JTableEx unitTable = new JTableEx(new String[]{indexHeader, hostHeader, portHeader, nodeHeader, callxHeader});

  /**
   * The order of steps matters. initComponents must run before loadSettings because loadSettings
   * selects items in combos that only have their lists after initComponents. updateTexts must come
   * last because it renames tabs 0 and 1, which initComponents adds. Any exception is passed to
   * GM.showException, so the dialog can still appear partly filled.
   */
  public DialogUnitConfig() {
    super(GV.appFrame, "选项", true);
    try {
      initComponents();
      loadSettings();
      this.setSize(650, 400);
      GM.setDialogDefaultButton(this, okButton, cancelButton);
      updateTexts();
    } catch (Exception e) {
      GM.showException(e);
    }
  }

  /**
   * Two independent try blocks, so a failure reading config.xml does not stop the Unit tab from
   * loading, and the reverse also holds. Errors are only printed. GV.dsModel is replaced with a
   * fresh DataSourceListModel as a side effect. If readConfigBean returns null, the General tab
   * keeps the defaults set in initComponents.
   */
  private void loadSettings() {
    try {
      ConfigBean cb = readConfigBean();
      GV.dsModel = new DataSourceListModel();
      if (cb != null) {
        // A blank value falls back to the number Env currently uses. A non-numeric value makes new
        // Integer throw, which skips the rest of this block via the catch below.
        if (StringUtils.isValidString(cb.getCallxParallel())) {
          callxParallelSpinner.setValue(new Integer(cb.getCallxParallel()));
        } else {
          callxParallelSpinner.setValue(new Integer(Env.getCallxParallelNum()));
        }
        if (StringUtils.isValidString(cb.getNodeParallel())) {
          nodeParallelSpinner.setValue(new Integer(cb.getNodeParallel()));
        } else {
          nodeParallelSpinner.setValue(new Integer(Env.getNodeParallelNum()));
        }

        // A result of -1 leaves ConfigOptions.iLevel as it was, so the combo then shows the
        // previous level.
        byte b = ConfigUtil.getLevelByString(cb.getLogLevel());
        if (b != -1) ConfigOptions.iLevel = new Byte(b);
        logLevelCombo.x_setSelectedCodeItem(ConfigOptions.iLevel);

        regCodeField.setText(cb.getRegCode());  
        
        // The search paths are joined with ';'; for example {"a", "b"} becomes "a;b".
        // onSelectDfxPath appends with the same separator, and saveSettings stores the text
        // unchanged in ConfigOptions.sPaths.
        String[] paths = Env.getPaths();
        if (paths != null) {
          StringBuffer buf = new StringBuffer();
          for (int i = 0; i < paths.length; i++) {
            if (i > 0) buf.append(';');
            buf.append(paths[i]);
          }
          dfxPathField.setText(buf.toString());
        } else {
          dfxPathField.setText(null);
        }
        // Apart from the log level, parallel numbers and registration code, these fields are read
        // from Env and ConfigOptions rather than from cb, so they show the values currently in
        // effect.
        mainPathField.setText(Env.getMainPath());
        tempPathField.setText(ConfigOptions.sTempPath);

        dateFormatCombo.setSelectedItem(Env.getDateFormat());
        timeFormatCombo.setSelectedItem(Env.getTimeFormat());
        dateTimeFormatCombo.setSelectedItem(Env.getDateTimeFormat());
        defCharsetCombo.setSelectedItem(Env.getDefaultCharsetName());
        localHostField.setText(Env.getLocalHost());
        localPortField.setText(Env.getLocalPort() + "");

        fileBufferField.setText(Env.getFileBufSize() + "");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try {
      // When readUnitConfig returns null (no Server root or no UnitList), the next call throws and
      // the catch below leaves the Unit tab at its defaults.
      UnitConfig uc = readUnitConfig();
      tempTimeoutSpinner.setValue(new Integer(uc.getTempTimeOutHour()));
      proxyTimeoutSpinner.setValue(new Integer(uc.getProxyTimeOutHour()));
      checkIntervalSpinner.setValue(new Integer(uc.getInterval()));
      logPropField.setText(uc.getLoggerProperties());
      List list = uc.getUnitList();
      if (list != null) {
        int size = list.size();
        for (int i = 0; i < size; ++i) {
          UnitInfo ui = (UnitInfo)list.get(i);
          // Each unit becomes one table row. The numbers are stored as Strings because the
          // validation and saving code casts cells to String before parsing.
          int row = unitTable.addRow();
          unitTable.data.setValueAt(ui.getHost(), row, COL_HOST);
          unitTable.data.setValueAt(ui.getPort() + "", row, COL_PORT);
          unitTable.data.setValueAt(ui.getNodeTask() + "", row, COL_NODE);
          unitTable.data.setValueAt(ui.getCallxTask() + "", row, COL_CALLX);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Stores the parsed configuration in GV.config and also returns it. The stream is closed in
   * finally even when parsing throws, and the exception then reaches loadSettings.
   */
  private ConfigBean readConfigBean() throws Exception {
    InputStream in = null;
    try {
      in = openConfigStream("config.xml");
      GV.config = ConfigUtilIde.loadConfig(in);
    } finally {
      if (in != null) in.close();
    }
    return GV.config;
  }
  
  /**
   * Parses unit.xml into a UnitConfig. The method looks for a top-level Server element, then its
   * UnitList child, then the Unit children and the timeout nodes under Server. It returns null
   * when Server or UnitList is absent. Parse errors and non-numeric timeout texts propagate to the
   * caller, and the input stream is closed in finally in every case.
   */
  private UnitConfig readUnitConfig() throws Exception {
    UnitConfig cfg = new UnitConfig();
    InputStream in = null;
    try {
      in = openConfigStream("unit.xml");
      
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(in);

      Node rootNode = null;
      NodeList cs = document.getChildNodes();
      // The name match ignores case, and if several top-level nodes match, the last one wins.
      for (int i = 0; i < cs.getLength(); i++) {
        Node n = cs.item(i);
        if (n.getNodeName().equalsIgnoreCase("Server")) {
          rootNode = n;
        }
      }
      if (rootNode == null) {
        return null;
      }
      
      // The loggerProperties attribute and the Unit elements are both read from this UnitList
      // node, not from Server.
      Node n = XmlUtil.findSonNode(rootNode, "UnitList");
      if (n == null) {
        return null;
      }
      
      // A relative logger properties path goes through openConfigStream, so it gets the "config/"
      // prefix; an absolute one is opened as is. It is applied to Logger right away, while the
      // dialog is only loading.
      String logPropPath = XmlUtil.getAttribute(n, "loggerProperties");
      if (StringUtils.isValidString(logPropPath)) {
        cfg.setLoggerProperties(logPropPath);
        Properties cfg2 = new Properties();
        InputStream in2 = null;
        try {
          // isAbsolute decides the route. For example, "log.properties" is opened as
          // config/log.properties, while "/etc/log.properties" is read directly from disk.
          in2 = new File(logPropPath).isAbsolute() ? new FileInputStream(logPropPath) : openConfigStream(logPropPath);
          cfg2.load(in2);
        } finally {
          if (in2 != null) in2.close();
        }
        Logger.setPropertyConfig(cfg2);
      }

      // The node list cs is reused to hold UnitList's children. That list also contains text and
      // comment nodes, which the name check below skips.
      cs = n.getChildNodes();
      // A Unit with a non-numeric number is left out; the other units and the timeouts below are
      // still read.
      List list = new ArrayList();
      int len = cs.getLength();
      for (int i = 0; i < len; i++) {
        n = cs.item(i);
        if (!n.getNodeName().equalsIgnoreCase("Unit")) continue; 
        
        try {
          UnitInfo ui = new UnitInfo();
          String text = XmlUtil.getAttribute(n, "Host");
          ui.setHost(text);
          // Node and callx task counts are only read when Port is present. For example, <Unit
          // Host="h" nodeTask="2"/> still adds a unit with host h, but its nodeTask attribute is
          // ignored and UnitInfo's own defaults stay.
          text = XmlUtil.getAttribute(n, "Port");
          if (StringUtils.isValidString(text)) {
            ui.setPort(Integer.parseInt(text));
            text = XmlUtil.getAttribute(n, "nodeTask");
            if (StringUtils.isValidString(text)) {
              ui.setNodeTask(Integer.parseInt(text));
            }
            text = XmlUtil.getAttribute(n, "callxTask");
            if (StringUtils.isValidString(text)) {
              ui.setCallxTask(Integer.parseInt(text));
            }
          }
          list.add(ui);
        } catch (Exception e) {}
      }
      cfg.setUnitList(list);
      
      // Only a positive value is stored; 0 or a negative number leaves the UnitConfig default. A
      // non-numeric text throws out of the whole method, unlike a bad Unit.
      n = XmlUtil.findSonNode(rootNode, "tempTimeout");
      String text = XmlUtil.getNodeValue(n);
      if (StringUtils.isValidString(text)) {
        int h = Integer.parseInt(text);
        if (h > 0) {
          cfg.setTempTimeOut(h);
        }
      }

      // Same rule as tempTimeout: a positive value replaces the default, and other numbers are
      // ignored.
      n = XmlUtil.findSonNode(rootNode, "interval");
      text = XmlUtil.getNodeValue(n);
      if (StringUtils.isValidString(text)) {
        int m = Integer.parseInt(text);
        if (m > 0) {
          cfg.setInterval(m);
        }
      }
      
      n = XmlUtil.findSonNode(rootNode, "proxyTimeout");
      text = XmlUtil.getNodeValue(n);
      if (StringUtils.isValidString(text)) {
        int h = Integer.parseInt(text);
        if (h > 0) {
          cfg.setProxyTimeOut(h);
        }
      }
      
      return cfg;
    } finally {
      if (in != null) in.close();
    }
  }
  
  // Opens config/<path>; falls back to the server's absolute path if the local file can't be read.
  private InputStream openConfigStream(String path) throws Exception {
	// Every caller's path gets this prefix; for example, "unit.xml" becomes "config/unit.xml".
	path =  "config/" + path;
    InputStream in = null;
    try {
      in = new LocalFile(path, "s").getInputStream();
    } catch(Exception e) {
      if (in == null) {
        String adjustedPath = UnitServer.getAbsolutePath(path);
        File f = new File(adjustedPath);
        if (!f.exists()) {
          // The exception from LocalFile is dropped; only a missing fallback file produces an
          // error, and its message names the absolute path that was tried.
          throw new Exception("Config file: " + adjustedPath + " is not specified.");
        }
        in = new FileInputStream(adjustedPath);
      }
    }
    // The caller owns the returned stream and must close it, as readConfigBean and readUnitConfig
    // do in finally.
    return in;
  }

  /**
   * acceptText commits a cell still being edited, so the typed value is the one checked. After the
   * host and port column checks, each row's port, node and callx cells must parse as int. A null
   * cell, a non-String value or text such as "8x" stops the loop at the first failing row, shows
   * its message, and returns false.
   */
  private boolean validateUnitTable() {
    unitTable.acceptText();
    if (!unitTable.verifyColumnData(COL_HOST, hostHeader, false)) return false;
    if (!unitTable.verifyColumnData(COL_PORT, portHeader, false)) return false;
    
    String errMsg = null;
    int len = unitTable.getRowCount();
    for (int i = 0; i < len; ++i) {
      Object obj = unitTable.data.getValueAt(i, COL_PORT);
      try {
        Integer.parseInt((String)obj);
      } catch (Exception e) {
        errMsg = "Invalid port: " + obj;
        break;
      }
      
      obj = unitTable.data.getValueAt(i, COL_NODE);
      try {
        Integer.parseInt((String)obj);
      } catch (Exception e) {
        errMsg = "Invalid node parallel number: " + obj;
        break;
      }
      
      obj = unitTable.data.getValueAt(i, COL_CALLX);
      try {
        Integer.parseInt((String)obj);
      } catch (Exception e) {
        errMsg = "Invalid callx parallel number: " + obj;
        break;
      }
    }
    
    if (errMsg != null) {
      JOptionPane.showMessageDialog(this, errMsg);
      return false;
    }
    
    return true;
  }
  
  /**
   * Requires validateUnitTable to have passed, because the row loop parses the cells without
   * catching errors. The steps run in order: the ConfigOptions statics are set,
   * applyOptions(false) runs, config.xml is written, and then the unit configuration is built and
   * written. A failure in a later step leaves the earlier steps done. Throwables go to onOk, which
   * keeps the dialog open.
   */
  private void saveSettings() throws Throwable {
    ConfigOptions.iLevel = (Byte) logLevelCombo.x_getSelectedItem();
    
    ConfigOptions.iCallxParallelNum = (Integer)callxParallelSpinner.getValue();
    ConfigOptions.iNodeParallelNum = (Integer)nodeParallelSpinner.getValue();
    ConfigOptions.sPaths = dfxPathField.getText();
    ConfigOptions.sMainPath = mainPathField.getText();
    ConfigOptions.sTempPath = tempPathField.getText();

    // A null selection stays null. Otherwise the item is cast to String; the editable charset
    // combo lets a typed name through this way.
    ConfigOptions.sDateFormat = dateFormatCombo.getSelectedItem() == null ? null : (String) dateFormatCombo.getSelectedItem();
    ConfigOptions.sTimeFormat = timeFormatCombo.getSelectedItem() == null ? null : (String) timeFormatCombo.getSelectedItem();
    ConfigOptions.sDateTimeFormat = dateTimeFormatCombo.getSelectedItem() == null? null : (String) dateTimeFormatCombo.getSelectedItem();
    ConfigOptions.sDefCharsetName = defCharsetCombo.getSelectedItem() == null ? null : (String) defCharsetCombo.getSelectedItem();
    
    ConfigOptions.sLocalHost = localHostField.getText();

    // Text that does not parse leaves ConfigOptions.iLocalPort unchanged. The field's input
    // verifier normally rejects such text before focus leaves the field.
    String strPort = localPortField.getText();
    if (StringUtils.isValidString(strPort)) {
      try {
        ConfigOptions.iLocalPort = new Integer(Integer.parseInt(strPort));
      } catch (Exception x) {}
    }

    ConfigOptions.sFileBuffer = fileBufferField.getText();

    ConfigOptions.applyOptions(false);

    String regCode = regCodeField.getText();
    if (!StringUtils.isValidString(regCode)) {
      regCode = null;
    }
    ConfigUtilIde.writeConfig(regCode);
    
    UnitConfig cfg = new UnitConfig();
    cfg.setTempTimeOutHour(((Integer)tempTimeoutSpinner.getValue()).intValue());
    cfg.setProxyTimeOutHour(((Integer)proxyTimeoutSpinner.getValue()).intValue());
    cfg.setInterval(((Integer)checkIntervalSpinner.getValue()).intValue());
    // A blank path is stored as null, the same way the registration code is handled.
    String logPropPath = logPropField.getText();
    if (!StringUtils.isValidString(logPropPath)) {
      logPropPath = null;
    }
    cfg.setLoggerProperties(logPropPath);
    List list = new ArrayList();
    int len = unitTable.getRowCount();
    // Each table row becomes one UnitInfo, in table order. For example, the row ("h", "8281", "4",
    // "2") gives port 8281, nodeTask 4 and callxTask 2.
    for (int i = 0; i < len; ++i) {
      UnitInfo ui = new UnitInfo();
      ui.setHost((String)unitTable.data.getValueAt(i, COL_HOST));
      ui.setPort(Integer.parseInt((String)unitTable.data.getValueAt(i, COL_PORT)));
      ui.setNodeTask(Integer.parseInt((String)unitTable.data.getValueAt(i, COL_NODE)));
      ui.setCallxTask(Integer.parseInt((String)unitTable.data.getValueAt(i, COL_CALLX)));
      list.add(ui);
    }
    cfg.setUnitList(list);
    ConfigUtilIde.writeUnitConfig(cfg);
  }

  /**
   * Renames tabs 0 and 1, so it must run after initComponents has added both tabs, as the
   * constructor does.
   */
  void updateTexts() {
    setTitle(mm.getMessage("dialogoptions.title"));

    okButton.setText(mm.getMessage("button.ok"));
    cancelButton.setText(mm.getMessage("button.cancel"));

    logLevelLabel.setText(mm.getMessage("dialogoptions.loglevel"));
    callxParallelLabel.setText(mm.getMessage("dialogoptions.parnum"));
    nodeParallelLabel.setText(mm.getMessage("dialogoptions.maxparnum"));
    selectDfxPathButton.setText(mm.getMessage("dialogoptions.select"));
    selectMainPathButton.setText(mm.getMessage("dialogoptions.select"));
    editTempPathButton.setText(mm.getMessage("dialogoptions.edit"));

    tabbedPane.setTitleAt(0, mm.getMessage("dialogoptions.panel0"));
    tabbedPane.setTitleAt(1, mm.getMessage("dialogunitconfig.tabunit"));
    
    dateFormatLabel.setText(mm.getMessage("dialogoptions.date"));
    timeFormatLabel.setText(mm.getMessage("dialogoptions.time"));
    dateTimeFormatLabel.setText(mm.getMessage("dialogoptions.datetime"));
  }

  /**
   * The General tab is added first at index 0 and the Unit tab second at index 1. The local port
   * verifier and onOk select tabs by these indices. DO_NOTHING_ON_CLOSE means closing the window
   * only goes through DialogUnitConfig_this_windowAdapter to onWindowClosing. Combo lists, spinner
   * models and verifiers are set here, before loadSettings assigns any values.
   */
  private void initComponents() throws Exception {
    dfxPathField.setToolTipText(mm.getMessage("dialogoptions.pathtip"));
    mainPathField.setToolTipText(mm.getMessage("dialogoptions.mainpathtip"));
    tempPathField.setToolTipText(mm.getMessage("dialogoptions.temppathtip"));

    selectDfxPathButton.setText("选择");
    selectDfxPathButton.addActionListener(new SelectDfxPathListener(this));
    selectMainPathButton.setText("选择");
    selectMainPathButton.addActionListener(new SelectMainPathListener(this));
    editTempPathButton.setText("选择");
    editTempPathButton.addActionListener(new EditTempPathListener(this));
    logLevelLabel.setText("日志级别");

    buttonPanel.setLayout(new VFlowLayout());

    okButton.setActionCommand("");
    okButton.setText("确定(O)");
    okButton.addActionListener(new DialogUnitConfig_okButton_actionAdapter(this));
    okButton.setMnemonic('O');
    cancelButton.setActionCommand("");
    cancelButton.setText("取消(C)");
    cancelButton.addActionListener(new DialogUnitConfig_cancelButton_actionAdapter(this));
    cancelButton.setMnemonic('C');
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    
    addUnitButton.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/b_add.gif"));
    deleteUnitButton.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/b_delete.gif"));

    generalPanel.setLayout(new GridBagLayout());
    
    generalPanel.add(new JLabel(mm.getMessage("dialogunitconfig.regcode")), GM.getGBC(
        1, 1));
    GridBagConstraints gbc = GM.getGBC(1, 2, true);
    gbc.gridwidth = 2;
    generalPanel.add(regCodeField, gbc);
    
    generalPanel.add(new JLabel(mm.getMessage("dialogoptions.dfxpath")), GM.getGBC(
        2, 1));
    generalPanel.add(dfxPathField, GM.getGBC(2, 2, true));
    generalPanel.add(selectDfxPathButton, GM.getGBC(2, 3));    
    
    generalPanel.add(new JLabel(mm.getMessage("dialogoptions.mainpath")), GM.getGBC(
        3, 1));
    generalPanel.add(mainPathField, GM.getGBC(3, 2, true));
    generalPanel.add(selectMainPathButton, GM.getGBC(3, 3));
    
    generalPanel.add(new JLabel(mm.getMessage("dialogoptions.temppath")), GM.getGBC(
        4, 1));
    generalPanel.add(tempPathField, GM.getGBC(4, 2, true));
    generalPanel.add(editTempPathButton, GM.getGBC(4, 3));

    // options ******************************
    JPanel subPanel = new JPanel(new GridBagLayout());
    
    subPanel.add(dateFormatLabel, GM.getGBC(BYTE_ONE, 1));
    subPanel.add(dateFormatCombo, GM.getGBC(BYTE_ONE, 2, true));

    subPanel.add(timeFormatLabel, GM.getGBC(BYTE_ONE, 3));
    subPanel.add(timeFormatCombo, GM.getGBC(BYTE_ONE, 4, true));

    subPanel.add(dateTimeFormatLabel, GM.getGBC(2, 1));
    subPanel.add(dateTimeFormatCombo, GM.getGBC(2, 2, true));
    
    subPanel.add(new JLabel(mm.getMessage("dialogoptions.defcharset")),
              GM.getGBC(2, 3));
    subPanel.add(defCharsetCombo, GM.getGBC(2, 4, true));

    subPanel.add(logLevelLabel, GM.getGBC(3, 1));
    subPanel.add(logLevelCombo, GM.getGBC(3, 2, true));
    
    subPanel.add(new JLabel(mm.getMessage("dialogoptions.filebuffer")), GM
              .getGBC(3, 3));
    subPanel.add(fileBufferField, GM.getGBC(3, 4, true));

    subPanel.add(callxParallelLabel, GM.getGBC(4, 1));
    subPanel.add(callxParallelSpinner, GM.getGBC(4, 2, true));
    subPanel.add(nodeParallelLabel, GM.getGBC(4, 3));
    subPanel.add(nodeParallelSpinner, GM.getGBC(4, 4, true));
    
    subPanel.add(localHostLabel, GM.getGBC(5, 1));
    subPanel.add(localHostField, GM.getGBC(5, 2, true));

    subPanel.add(localPortLabel, GM.getGBC(5, 3));
    subPanel.add(localPortField, GM.getGBC(5, 4, true));

    // The options sub-panel spans three columns, and the empty panel added under it takes the
    // remaining vertical space.
    gbc = GM.getGBC(6, 1, true, true);
    gbc.gridwidth = 3;
    generalPanel.add(subPanel, gbc);

    generalPanel.add(new JPanel(), GM.getGBC(7, 1, false, true));    
    
    unitPanel.setLayout(new GridBagLayout());
    unitPanel.add(tempTimeoutLabel, GM.getGBC(1, 1));
    unitPanel.add(tempTimeoutSpinner, GM.getGBC(1, 2, true));
    unitPanel.add(proxyTimeoutLabel, GM.getGBC(1, 3));
    unitPanel.add(proxyTimeoutSpinner, GM.getGBC(1, 4, true));
    
    unitPanel.add(checkIntervalLabel, GM.getGBC(2, 1));
    unitPanel.add(checkIntervalSpinner, GM.getGBC(2, 2, true));
    unitPanel.add(logPropLabel, GM.getGBC(2, 3));
    JPanel tmpPanel = new JPanel(new BorderLayout());
    tmpPanel.add(logPropField, BorderLayout.CENTER);
    tmpPanel.add(selectLogPropButton, BorderLayout.EAST);
    unitPanel.add(tmpPanel, GM.getGBC(2, 4, true));

    JPanel unitListPanel = new JPanel(new GridBagLayout());
    JLabel unitListLabel = new JLabel(mm.getMessage("dialogunitconfig.unitlist"));
    unitListPanel.add(unitListLabel, GM.getGBC(1, 1, true));
    unitListPanel.add(addUnitButton, GM.getGBC(1, 2));
    unitListPanel.add(deleteUnitButton, GM.getGBC(1, 3));

    gbc = GM.getGBC(3, 1, true);
    gbc.gridwidth = 4;
    unitPanel.add(unitListPanel, gbc);
    
    gbc = GM.getGBC(4, 1, true, true);
    gbc.gridwidth = 4;
    unitPanel.add(new JScrollPane(unitTable), gbc);
    
    tabbedPane.add(generalPanel, "General"); 
    tabbedPane.add(unitPanel, "Unit");

    addWindowListener(new DialogUnitConfig_this_windowAdapter(this));
    this.getContentPane().add(tabbedPane, BorderLayout.CENTER);
    this.getContentPane().add(buttonPanel, BorderLayout.EAST);
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.setModal(true);

    dateFormatCombo.setListData(GC.dateFormats);
    timeFormatCombo.setListData(GC.timeFormats);
    dateTimeFormatCombo.setListData(GC.dateTimeFormats);

    logLevelCombo.x_setData(ConfigOptions.codeLevels(), ConfigOptions
        .dispLevels());
    // Code 5 is only the initial selection; loadSettings replaces it with ConfigOptions.iLevel
    // when config.xml was read.
    logLevelCombo.x_setSelectedCodeItem(new Byte((byte) 5));

    // The list holds every charset name the JVM reports. A failure while listing leaves the list
    // empty, and because the combo is editable, a name can still be typed.
    Vector vector = new Vector();
    try {
      for (Object chName : Charset.availableCharsets().keySet()) {
        vector.add(chName);
      }
    } catch (Exception x) {
    }
    defCharsetCombo.x_setData(vector, vector);
    defCharsetCombo.setEditable(true);

    // Both parallel spinners start at 1, with a minimum of 1, no practical maximum and a step of
    // 1.
    callxParallelSpinner.setModel(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    nodeParallelSpinner.setModel(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));

    // Empty text passes, and saveSettings then keeps the previous port. Any text that
    // Integer.parseInt accepts passes, including "-1". Otherwise the verifier switches to the
    // General tab, shows the message, and returns false, which keeps focus in the field.
    localPortField.setInputVerifier(new InputVerifier() {
      public boolean verify(JComponent input) {
        String text = localPortField.getText();
        if (!StringUtils.isValidString(text)) {
          return true;
        } else {
          try {
            Integer.parseInt(text);
            return true;
          } catch (Exception x) {
          }
        }

        tabbedPane.setSelectedIndex(0);
        javax.swing.JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogoptions.localport"));
        return false;
      }
    });

    // Empty text passes. Otherwise ConfigUtil.parseBufferSize decides: a result of 0 shows the
    // empty-buffer message, a negative result shows the invalid-buffer message, and both return
    // false. Only a positive result passes.
    fileBufferField.setInputVerifier(new InputVerifier() {
      public boolean verify(JComponent input) {
        if (!StringUtils.isValidString(fileBufferField.getText())) return true;
        int bufSize = ConfigUtil.parseBufferSize(fileBufferField.getText());
        if (bufSize == 0) {
          javax.swing.JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogoptions.emptyfilebuffer"));
          return false;
        } else if (bufSize < 0) {
          javax.swing.JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogoptions.invalidfilebuffer"));
          return false;
        }
        return true;
      }
    });
    
    unitTable.setIndexCol(COL_INDEX);
    unitTable.setRowHeight(20);
    selectLogPropButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File file = GM.dialogSelectFile("xml");
        if (file != null) {
          logPropField.setText(file.getAbsolutePath());
        }
      }
    });
    // acceptText commits a pending cell edit before rows are added or removed, so the typed text
    // lands in the row it was typed in.
    addUnitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        unitTable.acceptText();
        unitTable.addRow();
      }
    });
    deleteUnitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        unitTable.acceptText();
        unitTable.deleteSelectedRows();
      }
    });
    
    // Gives the two icon buttons a fixed 22 by 22 size in the unit list header.
    Dimension dim = new Dimension(22, 22);
    addUnitButton.setMaximumSize(dim);
    addUnitButton.setMinimumSize(dim);
    addUnitButton.setPreferredSize(dim);
    deleteUnitButton.setMaximumSize(dim);
    deleteUnitButton.setMinimumSize(dim);
    deleteUnitButton.setPreferredSize(dim);
  }

  /**
   * Nothing entered in the dialog is saved. Note that loadSettings has already set GV.config,
   * GV.dsModel and possibly the Logger properties while opening.
   */
  void onCancel(ActionEvent e) {
    GM.setWindowDimension(this);
    this.dispose();
  }

  /**
   * If validation fails, the dialog switches to the Unit tab and stays open. Any Throwable from
   * saving goes to GM.showException, and the dialog also stays open, so the user can correct the
   * values and try again.
   */
  void onOk(ActionEvent e) {
    try {
      if (!validateUnitTable()) {
        tabbedPane.setSelectedIndex(1);
        return;
      }
      saveSettings();
      GM.setWindowDimension(this);
      this.dispose();
    } catch (Throwable x) {
      GM.showException(x);
    }
  }

  /**
   * The chooser starts in the parent of the main path when that path exists. If the field is
   * blank, it starts in GV.lastDirectory. A blank choice is ignored. Otherwise the chosen
   * directory is appended after a ';'; for example, "a" plus "b" gives "a;b", "a;" plus "b" gives
   * "a;b", and an empty field gives just "b".
   */
  void onSelectDfxPath(ActionEvent e) {
    String initDir = mainPathField.getText();
    if (StringUtils.isValidString(initDir)) {
      File f = new File(initDir);
      if (f != null && f.exists()) {
        initDir = f.getParent();
      }
    }
    if (!StringUtils.isValidString(initDir)) {
      initDir = GV.lastDirectory;
    }
    String path = GM.dialogSelectDirectory(initDir);
    if (!StringUtils.isValidString(path)) return;
    String cur = dfxPathField.getText();
    if (StringUtils.isValidString(cur)) {
      if (!cur.endsWith(";")) {
        cur += ';';
      }
      path = cur + path;
    }
    dfxPathField.setText(path);
  }

  /**
   * Uses the same starting directory rule as onSelectDfxPath. Only a null result leaves the field
   * as it was; any other result replaces its text.
   */
  void onSelectMainPath(ActionEvent e) {
    String initDir = mainPathField.getText();
    if (StringUtils.isValidString(initDir)) {
      File f = new File(initDir);
      if (f != null && f.exists()) {
        initDir = f.getParent();
      }
    }
    if (!StringUtils.isValidString(initDir)) {
      initDir = GV.lastDirectory;
    }
    String path = GM.dialogSelectDirectory(initDir);
    if (path != null) mainPathField.setText(path);
  }

  void onEditTempPath(ActionEvent e) {
    editTempPath();
  }

  /**
   * The edited text is copied back only when the input dialog reports OK_OPTION; any other way of
   * closing keeps the old temp path.
   */
  private void editTempPath() {
    DialogInputText dlg = new DialogInputText(true);
    dlg.setText(tempPathField.getText());

    dlg.setVisible(true);
    if (dlg.getOption() == JOptionPane.OK_OPTION) {
      tempPathField.setText(dlg.getText());
    }
  }

  /**
   * Reached through the window adapter because the default close operation does nothing. It
   * behaves like onCancel.
   */
  void onWindowClosing(WindowEvent e) {
    GM.setWindowDimension(this);
    this.dispose();
  }

  /**
   * Acts only when GM.getOperationSytem() returns 0. It starts explorer.exe through cmd on the
   * path that GM.getAbsolutePath gives for "/log", and a failure to start the process is passed to
   * GM.showException.
   */
  void openLogDirectory(ActionEvent e) {
    if (GM.getOperationSytem() == 0) {
      try {
        Runtime.getRuntime().exec("cmd /C start explorer.exe " + GM.getAbsolutePath("/log"));
      } catch (Exception x) {
        GM.showException(x);
      }
    }
  }
}

/**
 * Forwards OK button clicks to onOk on the dialog it was constructed with.
 */
class DialogUnitConfig_okButton_actionAdapter implements
    java.awt.event.ActionListener {
  DialogUnitConfig adaptee;

  DialogUnitConfig_okButton_actionAdapter(DialogUnitConfig adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onOk(e);
  }
}

/**
 * Forwards Cancel button clicks to onCancel on the dialog it was constructed with.
 */
class DialogUnitConfig_cancelButton_actionAdapter implements
    java.awt.event.ActionListener {
  DialogUnitConfig adaptee;

  DialogUnitConfig_cancelButton_actionAdapter(DialogUnitConfig adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }
}

/**
 * Forwards clicks on the search path select button to onSelectDfxPath.
 */
class SelectDfxPathListener implements ActionListener {
  DialogUnitConfig adaptee;

  public SelectDfxPathListener(DialogUnitConfig adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onSelectDfxPath(e);
  }
}

/**
 * Forwards clicks on the main path select button to onSelectMainPath.
 */
class SelectMainPathListener implements ActionListener {
  DialogUnitConfig adaptee;

  public SelectMainPathListener(DialogUnitConfig adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onSelectMainPath(e);
  }
}

/**
 * Forwards clicks on the temp path button to onEditTempPath.
 */
class EditTempPathListener implements ActionListener {
  DialogUnitConfig adaptee;

  public EditTempPathListener(DialogUnitConfig adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onEditTempPath(e);
  }
}

/**
 * Routes the window close request to onWindowClosing. Without it, the DO_NOTHING_ON_CLOSE setting
 * would leave the close button with no effect.
 */
class DialogUnitConfig_this_windowAdapter extends java.awt.event.WindowAdapter {
  DialogUnitConfig adaptee;

  DialogUnitConfig_this_windowAdapter(DialogUnitConfig adaptee) {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e) {
    adaptee.onWindowClosing(e);
  }
}
