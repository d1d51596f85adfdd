/*
 * A modal options dialog that loads the general settings from config.xml and the cluster settings
 * from unit.xml into two tabs, lets the user edit them, and writes them back. The General tab
 * holds paths, formats, charset, log level, buffer size, parallel limits and the local host and
 * port. The Unit tab holds timeouts, a logger properties file, a unit table (host, port, node and
 * callx task counts) and a partition table (name, path). The constructor runs initComponents, then
 * loadSettings, then updateTexts; OK runs verifyInput, then saveSettings, then reads the license
 * file. The unitConfigLoadFailed flag, set while loading, decides whether saving may overwrite
 * unit.xml.
 */
package com.brirotec.ide.dfx.dialog;

import com.brirotec.app.common.ConfigBean;
import com.brirotec.app.common.ConfigUtil;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.Sequence;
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
import com.brirotec.parallel.UnitContext;
import com.brirotec.parallel.UnitServer;
import com.brirotec.parallel.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 配置选项对话框
 *
 */
public class DialogUnitConfig extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Declared before the label fields because field initializers run in textual order, and
	 * several later initializers call messages.getMessage; declared after them, it would still be
	 * null and construction would fail.
	 */
	private MessageManager messages = IdeCommonMessage.get();
	
	private final byte flagOff = 0;
	private final byte flagOn = 1;

	private JTabbedPane tabbedPane = new JTabbedPane();
	private JPanel unitPanel = new JPanel();
	
	private JPanel generalPanel = new JPanel(); // 常规选项面板
	private JPanel buttonPanel = new JPanel(); // 对话框按钮
	private JButton okButton = new JButton(); // 对话框按钮
	private JButton cancelButton = new JButton(); // 对话框按钮
	
	/**
	 * The Chinese texts given here are only initial values; updateTexts replaces them with
	 * localized messages after construction.
	 */
	private JLabel parNumLabel = new JLabel("最优并行数");
	private JSpinner parNumSpinner = new JSpinner();
	private JLabel maxParNumLabel = new JLabel("最大并行数");
	private JSpinner maxParNumSpinner = new JSpinner();
	private JTextField licenseFileField = new JTextField(); // 许可证
	private JButton selectLicenseButton = new JButton(); // 许可证浏览
	private JTextField dfxPathField = new JTextField(); // 程序路径
	private JTextField mainPathField = new JTextField(); //主路径
	private JTextField tempPathField = new JTextField(); //临时目录
	private JButton selectDfxPathButton = new JButton(); // 浏览目录按钮
	private JButton selectMainPathButton = new JButton(); // 浏览目录按钮
	private JButton editTempPathButton = new JButton(); // 编辑临时目录按钮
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
	
	JLabel localHostLabel = new JLabel(messages.getMessage("dialogoptions.labellh"));
	JTextField localHostField = new JTextField();
	JLabel localPortLabel = new JLabel(messages.getMessage("dialogoptions.labellp"));
	JTextField jTextLocalPort = new JTextField();
	
	//////////////////////////////////////////////////////////////////////
	// Unit config panel
	//////////////////////////////////////////////////////////////////////
	
	private JLabel tempTimeoutLabel = new JLabel( messages.getMessage( "dialogunitconfig.temptimeout" ));
	/**
	 * All three Unit-tab spinners accept 0 up to Integer.MAX_VALUE in steps of 1, while
	 * loadUnitConfig stores a file value only when it is greater than 0.
	 */
	private JSpinner tempTimeoutSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
	private JLabel proxyTimeoutLabel = new JLabel( messages.getMessage( "dialogunitconfig.proxytimeout" ));
	private JSpinner proxyTimeoutSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
	private JLabel checkIntervalLabel = new JLabel( messages.getMessage( "dialogunitconfig.checkinterval" ));
	private JSpinner checkIntervalSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
	private JLabel loggerPropLabel = new JLabel( messages.getMessage( "dialogunitconfig.logprop" ));
	private JTextField loggerPropField = new JTextField();
	private JButton loggerPropButton = new JButton("...");
	
	private JButton addUnitButton = new JButton();
	private JButton deleteUnitButton = new JButton();
	/**
	 * Column 0 is the row index column (setIndexCol(0) in initComponents); host, port and the two
	 * task counts follow in columns 1 to 4.
	 */
	private final int unitIndexColumn = 0;
	private final int unitHostColumn = 1;
	private final int unitPortColumn = 2;
	private final int unitNodeTaskColumn = 3;
	private final int unitCallxTaskColumn = 4;
	private final String indexTitle = messages.getMessage( "dialogunitconfig.index" );
	private final String hostTitle = messages.getMessage( "dialogunitconfig.host" );
	private final String portTitle = messages.getMessage( "dialogunitconfig.port" );
	private final String nodeTitle = messages.getMessage( "dialogunitconfig.node" );
	private final String callxTitle = messages.getMessage( "dialogunitconfig.callx" );
	/**
	 * The header order must match the column constants above, since every cell access uses those
	 * indices.
	 */
	private JTableEx unitTable = new JTableEx(new String[]{indexTitle, hostTitle, portTitle, nodeTitle, callxTitle});
	
	private JLabel partListLabel = new JLabel( messages.getMessage( "dialogunitconfig.partlist" ));
	private JButton addPartButton = new JButton();
	private JButton deletePartButton = new JButton();
	/**
	 * The partition table also starts with the index column, so name and path sit in columns 1 and
	 * 2.
	 */
	private final int partNameColumn = 1;
	private final int partPathColumn = 2;
	
	private final String nameTitle = messages.getMessage( "dialogunitconfig.name" );
	private final String pathTitle = messages.getMessage( "dialogunitconfig.path" );
	private JTableEx partTable = new JTableEx(new String[]{indexTitle, nameTitle, pathTitle});
	
	/**
	 * Set while an existing unit.xml is read and cleared once it is shown, so a file that could
	 * not be loaded is not written over with the shown defaults.
	 */
	private boolean unitConfigLoadFailed = false;
	
	/**
	 * Order matters: initComponents creates the tabs, spinner models and combo lists that
	 * loadSettings then fills, and updateTexts renames tabs 0 and 1, which must already exist; any
	 * exception is shown, and the dialog is still built.
	 */
	public DialogUnitConfig() {
		super(GV.appFrame, "选项", true);
		try {
			initComponents();
			loadSettings();
			setSize(700, 600);
			GM.setDialogDefaultButton(this, okButton, cancelButton);
			updateTexts();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * Fills the form in two independent stages, first from config.xml and Env, then from unit.xml,
	 * so a failure in the first stage does not stop the unit tables from loading.
	 */
	private void loadSettings() {
	 	try {
			// loadConfig also stores the result in GV.config, which the temp-path line below reads
			// back.
			ConfigBean config = loadConfig();

			GV.dsModel = new DataSourceListModel();

			if (config != null) {
				// 初始化选项
				
				int limit1 = 1;
				// If getLimit1 throws, limit1 keeps its fallback of 1.
				try {
					limit1 = Sequence.getLimit1( (byte) 1 );
				} catch( Exception e ) {
				}
				
				// The maximum shown is the smaller of the configured node parallel number and
				// getLimit1, forced to at least 1; for example, a configured 8 with a limit of 4
				// shows 4.
				limit1 = Math.min( ConfigOptions.iNodeParallelNum.intValue(), limit1 );
				if( limit1 <= 0 ) {
					limit1 = 1;
				}
				
				// Setting this value fires the change listener registered in initComponents, which
				// rebuilds parNumSpinner's model; the lines below then replace that model again.
				maxParNumSpinner.setValue( new Integer(limit1) );
				
				int limit2 = 1;
				try {
					limit2 = Sequence.getLimit1( (byte) 1 );
				} catch( Exception e ) {
				}
				
				// The optimal number is capped by both the configured callx number and limit1:
				// with callx 6 and limit1 4 it becomes 4, and with callx 2 it stays 2.
				limit2 = Math.min( ConfigOptions.iCallxParallelNum.intValue(), limit2 );
				limit2 = Math.min( limit1, limit2 );
				if( limit2 <= 0 ) {
					limit2 = 1;
				}
				
				// The model's maximum is limit1, so the optimal value can never exceed the maximum
				// shown above.
				parNumSpinner.setModel( new SpinnerNumberModel( 1, 1, limit1, 1 ));
				parNumSpinner.setValue( new Integer(limit2) );
				

				// When a logger properties file is in effect, the combo shows the logger's current
				// level and is locked; saveSettings still reads whatever the combo shows.
				if( UnitContext.existLoggerProperties() ) {
					logLevelCombo.x_setSelectedCodeItem( Logger.getLevelName( Logger.getLevel() ) );
					logLevelCombo.setEnabled( false );
				} else {
					String sLevel = config.getLogLevel();
					logLevelCombo.x_setSelectedCodeItem( sLevel );
				}
				
				licenseFileField.setText( config.getLicenseFile() );
				
				// Search paths are joined with ";", for example {"a", "b"} becomes "a;b", the same
				// separator onSelectDfxPath uses when it appends a directory.
				String[] paths = Env.getPaths();
				if( paths != null ) {
					StringBuffer sb = new StringBuffer();
					for( int i=0; i<paths.length; i++ ) {
						if( i > 0 ) {
							sb.append( ";" );
						}
						sb.append( paths[i] );
					}
					dfxPathField.setText( sb.toString() );
				} else {
					dfxPathField.setText( null );
				}
				mainPathField.setText(Env.getMainPath());
				tempPathField.setText( GV.config.getTempPath() );
				dateFormatCombo.setSelectedItem(Env.getDateFormat());
				timeFormatCombo.setSelectedItem(Env.getTimeFormat());
				dateTimeFormatCombo.setSelectedItem(Env.getDateTimeFormat());
				defCharsetCombo.setSelectedItem(Env.getDefaultCharsetName());
				localHostField.setText(Env.getLocalHost());
				// The int port and buffer size are turned into text by concatenation with "".
				jTextLocalPort.setText( Env.getLocalPort() + "");
				fileBufferField.setText( Env.getFileBufSize() + "");
				
			}
		} catch( Exception e ) {
			// Errors from the general stage are only printed, and the unit stage still runs.
			e.printStackTrace();
		}
		
	 	try {
			UnitConfig uc = loadUnitConfig();
			// If loadUnitConfig returned null because no Server root or UnitList was found, this
			// call throws a NullPointerException, which lands in the catch below with the failure
			// flag still set.
			tempTimeoutSpinner.setValue( new Integer( uc.getTempTimeOutHour() ));
			proxyTimeoutSpinner.setValue( new Integer( uc.getProxyTimeOutHour() ));
			checkIntervalSpinner.setValue( new Integer( uc.getInterval() ));
			loggerPropField.setText( uc.getLoggerProperties() );
			
			List unitList = uc.getUnitList();
			if( unitList != null ) {
				int size = unitList.size();
				for( int i=0; i<size; i++ ) {
					UnitContext.UnitInfo ui = (UnitContext.UnitInfo)unitList.get(i);
					// Cells are stored as strings because verifyInput and saveSettings cast them
					// to String before parsing.
					int row = unitTable.addRow();
					unitTable.data.setValueAt( ui.getHost(), row, unitHostColumn );
					unitTable.data.setValueAt( ui.getPort()+"", row, unitPortColumn );
					unitTable.data.setValueAt( ui.getNodeTask()+"", row, unitNodeTaskColumn );
					unitTable.data.setValueAt( ui.getCallxTask()+"", row, unitCallxTaskColumn );
				}
			}
			
			List partList = uc.getPartList();
			if( partList != null ) {
				int size = partList.size();
				for( int i=0; i<size; i++ ) {
					// Each part entry is the {name, path} pair built by loadUnitConfig.
					String[] namePath = (String[])partList.get(i);
					int row = partTable.addRow();
					partTable.data.setValueAt( namePath[0], row, partNameColumn );
					partTable.data.setValueAt( namePath[1], row, partPathColumn );
				}
			}
			// Cleared only after both tables are filled, so any failure above leaves the flag as
			// loadUnitConfig set it.
			unitConfigLoadFailed = false;
		} catch( Exception e ) {
			e.printStackTrace();
			// The flag is true only if unit.xml was opened and then failed to parse or display, so
			// that case is shown to the user; if the file could not be found, the flag is still
			// false, the error is only printed, and saving later writes a new unit.xml.
			if( unitConfigLoadFailed ) GM.showException( e );
		}
	}
	 
	/**
	 * The stream is closed in the finally block even when loading throws, and the exception
	 * reaches loadSettings.
	 */
	private ConfigBean loadConfig()throws Exception
	{
		InputStream is = null;
		try
		{
			is = this.openConfigStream("config.xml");
			GV.config = ConfigUtilIde.loadConfig(is, true, (byte) 1);
			return GV.config;
		}
		finally
		{
			if(is != null) is.close();
		}
	}
	
	private UnitConfig loadUnitConfig()throws Exception
	{
		// Any value absent from the file keeps the default of this new UnitConfig.
		UnitConfig uc = new UnitConfig();
		
		InputStream is = null;
		try
		{
			is = this.openConfigStream("unit.xml");
			// Set right after the file opens and before parsing, so every later exception or null
			// return leaves it set, which blocks saveSettings from overwriting the file.
			unitConfigLoadFailed = true;
		
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature, which would abort this load with the failure flag set.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// 不加载外部实体
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document xmlDocument = docBuilder.parse(is); 
			// The document's top-level nodes are searched for a "Server" element, compared
			// case-insensitively; if several match, the last one wins.
			NodeList nl = xmlDocument.getChildNodes();
			Node root = null;
			for(int i=0;i<nl.getLength();i++)
			{
				Node n= nl.item(i);
				if(n.getNodeName().equalsIgnoreCase("Server"))
				{
					root = n;
				}
			}
			
			// A null result here makes loadSettings fail when it reads the timeouts, so the form
			// keeps its defaults and unit.xml is not rewritten.
			if(root == null) return null;
			
			Node units = XmlUtil.findSonNode(root, "UnitList");
			if(units == null) return null;
			
			// The logger properties path is opened through openConfigStream with the same lookup
			// order as the config files, and is applied to Logger at once while the dialog loads,
			// not when OK is pressed.
			String buf = XmlUtil.getAttribute(units, "loggerProperties");
			if(StringUtils.isValidString(buf))
			{
				uc.setLoggerProperties(buf);
				Properties p = new Properties();
				InputStream loggerIs = null;
				try
				{
					loggerIs = this.openConfigStream(buf);
					p.load(loggerIs);
				}
				finally
				{
					if(loggerIs != null) loggerIs.close();
				}
				Logger.setPropertyConfig(p);
			}
			// Any parse failure inside this block is passed on to the caller.
			NodeList nodeList = units.getChildNodes();
			
			try
			{
				List unitList = new ArrayList();
				UnitContext.UnitInfo ui;
				Node xmlNode;
				int size = nodeList.getLength();
				for(int i=0; i<size; i++)
				{
					xmlNode = nodeList.item(i);
					
					// Only "Unit" children are read, compared case-insensitively; whitespace text
					// nodes and other elements are skipped.
					if(xmlNode.getNodeName().equalsIgnoreCase("Unit"))
					{
						ui = new UnitContext.UnitInfo();
						buf = XmlUtil.getAttribute(xmlNode, "Host");
						ui.setHost(buf);
						String sport = XmlUtil.getAttribute(xmlNode, "Port");
						// nodeTask and callxTask are read only when Port is present, yet a Unit
						// without a Port is still added with UnitInfo's default values; a
						// non-numeric number throws NumberFormatException out of this method.
						if(StringUtils.isValidString(sport))
						{
							int p = Integer.parseInt(sport);
							ui.setPort( p );
							
							buf = XmlUtil.getAttribute(xmlNode, "nodeTask");
							if(StringUtils.isValidString(buf))
							{
								int nodeTask = Integer.parseInt(buf);
								ui.setNodeTask(nodeTask);
							}
							String threadTask = XmlUtil.getAttribute(xmlNode, "callxTask");
							if(StringUtils.isValidString(threadTask))
							{
								int callxTask = Integer.parseInt(threadTask);
								ui.setCallxTask(callxTask);
							}
						}
						
						unitList.add(ui);
					}
				}
				
				uc.setUnitList(unitList);
			}
			catch(Exception x)
			{
				throw x;
			}
			
			//////////////////////////////////////////////////////////////////////////////
			
			Node subNode = XmlUtil.findSonNode(root, "tempTimeout");
			buf = XmlUtil.getNodeValue(subNode);
			if(StringUtils.isValidString(buf))
			{
				int tempTimeOut = Integer.parseInt( buf );
				if(tempTimeOut > 0) uc.setTempTimeOut( tempTimeOut );				
			}
	
			subNode = XmlUtil.findSonNode(root, "interval");
			buf  = XmlUtil.getNodeValue(subNode);
			if(StringUtils.isValidString(buf))
			{
				int t = Integer.parseInt( buf );
				if(t > 0) uc.setInterval( t );
			}
			
			subNode = XmlUtil.findSonNode(root, "proxyTimeout");
			buf  = XmlUtil.getNodeValue(subNode);
			if(StringUtils.isValidString(buf))
			{
				int proxyTimeOut = Integer.parseInt( buf );
				if(proxyTimeOut > 0) uc.setProxyTimeOut( proxyTimeOut );
			}
			
			// Partitions is optional; without it the part list is left as UnitConfig has it, and
			// loadSettings null-checks it.
			Node partitions = XmlUtil.findSonNode(root, "Partitions");
			if(partitions != null)
			{
				List partList = new ArrayList();
				nodeList = partitions.getChildNodes();
				
				int size = nodeList.getLength();
				for(int i=0; i<size; i++)
				{
					Node xmlNode = nodeList.item(i);
					if(xmlNode.getNodeName().equalsIgnoreCase("Partition"))
					{
						String name = XmlUtil.getAttribute(xmlNode, "name");
						String path = XmlUtil.getAttribute(xmlNode, "path");
						// Stored as {name, path}, the order loadSettings reads back into the name
						// and path columns.
						partList.add(new String[]{name,path});
					}
				}
				
				uc.setPartList(partList);
			}
			
			return uc;
		}
		finally
		{
			if(is != null) is.close();
		}
	}
	
	/**
	 * Lookup order: the path as given, relative to the working directory, is opened only if it is
	 * a readable file. Otherwise "config/" is prefixed and LocalFile is tried. If that finds nothing, the
	 * path is resolved by UnitServer.getAbsolutePath, and the method throws if that file does not
	 * exist.
	 */
	private InputStream openConfigStream( String relativePath ) throws Exception {
		InputStream inputStream = null;
		File f = new File( relativePath );
		// Only a readable regular file qualifies here; a directory with that name falls through to
		// the config lookups.
		if( f.isFile() && f.exists() && f.canRead() ) {
			return new FileInputStream( relativePath );
		}
		// The "config/" prefix applies to both fallback lookups below.
		relativePath = "config/" + relativePath;
		try
		{
			// Any failure from LocalFile is swallowed so the absolute-path fallback can run.
			LocalFile lf = new LocalFile(relativePath, "s");
			inputStream = lf.getInputStream();
		}
		catch( Exception x )
		{
		}
			if(inputStream == null)
			{
				relativePath = UnitServer.getAbsolutePath(relativePath);
				File serverFile = new File(relativePath);
				if (!serverFile.exists())
				{
					throw new Exception("Config file: " + relativePath
							+ " is not specified.");
				}
				inputStream = new FileInputStream(relativePath);
			}
		
		return inputStream;
	}

	private boolean verifyInput() {
		// Commits any cell still being edited, so the checks see the typed value.
		unitTable.acceptText();
		// Host and port must be filled in every row before the numeric checks run.
		if (!unitTable.verifyColumnData(unitHostColumn, hostTitle, false))
			return false;
		if (!unitTable.verifyColumnData(unitPortColumn, portTitle, false))
			return false;
		
		String msg = null;
		Object tmp;
		int count = unitTable.getRowCount();
		// Scanning stops at the first bad number; a row whose port is "abc" yields "Invalid port:
		// abc". Node and callx cells are not checked for emptiness above, so a null cell there
		// yields "Invalid node parallel number: null" through parseInt's NumberFormatException.
		for (int i = 0; i < count; i++) {
			tmp = unitTable.data.getValueAt(i, unitPortColumn);
			try {
				Integer.parseInt((String) tmp);
			} catch (Exception ex) {
				msg = "Invalid port: " + tmp;
				break;
			}
			
			tmp = unitTable.data.getValueAt(i, unitNodeTaskColumn);
			try {
				Integer.parseInt((String) tmp);
			} catch (Exception ex) {
				msg = "Invalid node parallel number: " + tmp;
				break;
			}
			
			tmp = unitTable.data.getValueAt(i, unitCallxTaskColumn);
			try {
				Integer.parseInt((String) tmp);
			} catch (Exception ex) {
				msg = "Invalid callx parallel number: " + tmp;
				break;
			}
		}
		
		// The partition checks run before the numeric message is shown, so a partition error is
		// reported first.
		if (!partTable.verifyColumnData(partNameColumn, nameTitle))
			return false;
		
		if (!partTable.verifyColumnData(partPathColumn, pathTitle))
			return false;
		
		// The deferred unit-number error is shown only after both partition columns pass.
		if(msg != null) {
			JOptionPane.showMessageDialog(this, msg);
			return false;
		}

		return true;
	}
	
	private void saveSettings() throws Throwable {
		// Every form value is copied into the ConfigOptions statics first; applyOptions then
		// applies them all together.
		ConfigOptions.sLogLevel = (String)logLevelCombo.x_getSelectedItem();
		
		ConfigOptions.iCallxParallelNum = (Integer) parNumSpinner.getValue();
		ConfigOptions.iNodeParallelNum = (Integer) maxParNumSpinner.getValue();
		ConfigOptions.sPaths = dfxPathField.getText();
		ConfigOptions.sMainPath = mainPathField.getText();
		ConfigOptions.sTempPath = tempPathField.getText();
		ConfigOptions.sDateFormat = dateFormatCombo.getSelectedItem() == null? null : (String)dateFormatCombo.getSelectedItem();
		ConfigOptions.sTimeFormat = timeFormatCombo.getSelectedItem() == null? null : (String)timeFormatCombo.getSelectedItem();
		ConfigOptions.sDateTimeFormat = dateTimeFormatCombo.getSelectedItem() == null? null : (String)dateTimeFormatCombo.getSelectedItem();
		ConfigOptions.sDefCharsetName = defCharsetCombo.getSelectedItem() == null? null : (String)defCharsetCombo.getSelectedItem();
		ConfigOptions.sLocalHost = localHostField.getText();
		String sPort = jTextLocalPort.getText();
		// A port that does not parse is ignored silently, keeping the previous iLocalPort; the
		// field's InputVerifier normally rejects such text earlier.
		if( StringUtils.isValidString(sPort) ) {
			try {
				ConfigOptions.iLocalPort = new Integer( Integer.parseInt( sPort ));
			} catch( Exception e ) {
			}
		}
		ConfigOptions.sFileBuffer = fileBufferField.getText();
		
		// 选项设置
		ConfigOptions.applyOptions( false );
		// A blank license path is passed on as null.
		String licenseFile = licenseFileField.getText();
		if(!StringUtils.isValidString(licenseFile)) licenseFile = null;
		try {
			// A failure writing the node config is shown, but saving continues with the unit
			// settings.
			ConfigUtilIde.writeNodeConfig(licenseFile);
		}
		catch(Exception e) {
			GM.showException(e);
		}
		
		
		// A fresh UnitConfig is built only from the form, so nothing else from the old unit.xml
		// carries over.
		UnitConfig uc = new UnitConfig();
		uc.setTempTimeOutHour( (Integer)tempTimeoutSpinner.getValue() );
		uc.setProxyTimeOutHour( (Integer)proxyTimeoutSpinner.getValue() );
		uc.setInterval( (Integer)checkIntervalSpinner.getValue() );
		String logProp = loggerPropField.getText();
		if( !StringUtils.isValidString(logProp) ) {
			logProp = null;
		}
		uc.setLoggerProperties( logProp );
		
		List unitList = new ArrayList();
		Object tmp;
		int count = unitTable.getRowCount();
		for (int i = 0; i < count; i++) {
			UnitContext.UnitInfo ui = new UnitContext.UnitInfo();
			tmp = unitTable.data.getValueAt(i, unitHostColumn);
			ui.setHost((String) tmp);
			tmp = unitTable.data.getValueAt(i, unitPortColumn);
			// parseInt is expected to succeed here because verifyInput has already parsed the same
			// cells; a failure propagates to onOk's Throwable handler.
			ui.setPort(Integer.parseInt((String) tmp));
			tmp = unitTable.data.getValueAt(i, unitNodeTaskColumn);
			ui.setNodeTask(Integer.parseInt((String) tmp));
			tmp = unitTable.data.getValueAt(i, unitCallxTaskColumn);
			ui.setCallxTask(Integer.parseInt((String) tmp));
			unitList.add(ui);
		}
		uc.setUnitList(unitList);
		
		List partList = new ArrayList();
		count = partTable.getRowCount();
		for (int i = 0; i < count; i++) {
			String[] namePath = new String[2];
			tmp = partTable.data.getValueAt(i, partNameColumn);
			// Partition cells may be null when a row was added but never filled, and they are kept
			// as null.
			namePath[0] = (tmp == null)? null : (String) tmp;
			tmp = partTable.data.getValueAt(i, partPathColumn);
			namePath[1] = (tmp == null)? null : (String) tmp;
			partList.add(namePath);
		}
		uc.setPartList(partList);
		
		try {
			// When unit.xml was found but could not be loaded, it is left untouched rather than
			// replaced by the defaults the form shows.
			if( !unitConfigLoadFailed ) ConfigUtilIde.writeUnitConfig( uc );
		}
		catch(Exception e) {
			GM.showException(e);
		}
	}
	
	/**
	 * 国际化
	 * 
	 */
	void updateTexts() {
		// Tab indices 0 and 1 rely on initComponents adding the General tab before the Unit tab.
		setTitle(messages.getMessage("dialogoptions.title"));
		okButton.setText(messages.getMessage("button.ok"));
		cancelButton.setText(messages.getMessage("button.cancel"));
		logLevelLabel.setText(messages.getMessage("dialogoptions.loglevel"));
		parNumLabel.setText(messages.getMessage("dialogoptions.parnum"));
		maxParNumLabel.setText(messages.getMessage("dialogoptions.maxparnum"));
		selectDfxPathButton.setText(messages.getMessage("dialogoptions.select"));
		selectLicenseButton.setText(messages.getMessage("dialogoptions.select"));
		selectMainPathButton.setText(messages.getMessage("dialogoptions.select"));
		editTempPathButton.setText(messages.getMessage("dialogoptions.edit"));
		tabbedPane.setTitleAt(0, messages.getMessage("dialogoptions.panel0"));
		tabbedPane.setTitleAt(1, messages.getMessage("dialogunitconfig.tabunit"));
		dateFormatLabel.setText(messages.getMessage("dialogoptions.date"));
		timeFormatLabel.setText(messages.getMessage("dialogoptions.time"));
		dateTimeFormatLabel.setText(messages.getMessage("dialogoptions.datetime"));
	}
	
	/**
	 * 初始化控件
	 * 
	 */
	private void initComponents() throws Exception {
		dfxPathField.setToolTipText(messages.getMessage("dialogoptions.pathtip"));
		mainPathField.setToolTipText(messages.getMessage("dialogoptions.mainpathtip"));
		tempPathField.setToolTipText(messages.getMessage("dialogoptions.temppathtip"));
		
		// These button texts are temporary; updateTexts sets the localized ones.
		selectDfxPathButton.setText("选择");
		selectDfxPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSelectDfxPath(e);
			}
		});
		selectMainPathButton.setText("选择");
		selectMainPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSelectMainPath(e);
			}
		});

		editTempPathButton.setText("选择");
		editTempPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEditTempPath(e);
			}
		});

		logLevelLabel.setText("日志级别");

		buttonPanel.setLayout(new VFlowLayout());
		okButton.setActionCommand("");
		okButton.setText("确定(O)");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
		okButton.setMnemonic('O');
		cancelButton.setActionCommand("");
		cancelButton.setText("取消(C)");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		cancelButton.setMnemonic('C');
		
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		
		// The add and delete icons are loaded from classpath resources, and the buttons carry no
		// text.
		addUnitButton.setIcon( GM.getImageIcon("/com/brirotec/ide/common/resources/b_add.gif"));
		deleteUnitButton.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/b_delete.gif"));
		
		addPartButton.setIcon( GM.getImageIcon("/com/brirotec/ide/common/resources/b_add.gif"));
		deletePartButton.setIcon(GM.getImageIcon("/com/brirotec/ide/common/resources/b_delete.gif"));
		
		selectLicenseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File file = GM.dialogSelectFile( "lic" );
				if (file == null) return;
				licenseFileField.setText(file.getAbsolutePath());
			}
		});
		
		generalPanel.setLayout( new GridBagLayout() );
		generalPanel.add( new JLabel(messages.getMessage("dialogoptions.licensefilename")), GM.getGBC(1,1) );
		GridBagConstraints gbc = GM.getGBC(1,2,true);
		gbc.gridwidth = 1;
		generalPanel.add( licenseFileField, gbc );
		generalPanel.add( selectLicenseButton, GM.getGBC(1,3) );
		
		generalPanel.add( new JLabel(messages.getMessage("dialogoptions.dfxpath")), GM.getGBC(2,1) );
		generalPanel.add( dfxPathField, GM.getGBC(2,2,true) );
		generalPanel.add( selectDfxPathButton, GM.getGBC(2,3) );
		
		generalPanel.add( new JLabel(messages.getMessage("dialogoptions.mainpath")), GM.getGBC(3,1) );
		generalPanel.add( mainPathField, GM.getGBC(3,2,true) );
		generalPanel.add( selectMainPathButton, GM.getGBC(3,3) );
		generalPanel.add( new JLabel(messages.getMessage("dialogoptions.temppath")), GM.getGBC(4,1) );
		generalPanel.add( tempPathField, GM.getGBC(4,2,true) );
		generalPanel.add( editTempPathButton, GM.getGBC(4,3) );
		
		JPanel panelEnv = new JPanel( new GridBagLayout() );
		panelEnv.add( dateFormatLabel, GM.getGBC(1,1) );
		panelEnv.add( dateFormatCombo, GM.getGBC(1,2,true) );
		panelEnv.add( timeFormatLabel, GM.getGBC(1,3) );
		panelEnv.add( timeFormatCombo, GM.getGBC(1,4,true) );
		panelEnv.add( dateTimeFormatLabel, GM.getGBC(2,1) );
		panelEnv.add( dateTimeFormatCombo, GM.getGBC(2,2,true) );
		
		panelEnv.add(new JLabel(messages.getMessage("dialogoptions.defcharset")), GM.getGBC(2, 3));
		panelEnv.add(defCharsetCombo, GM.getGBC(2, 4, true));
		
		panelEnv.add( logLevelLabel, GM.getGBC(3, 1) );
		panelEnv.add( logLevelCombo, GM.getGBC( 3,2,true ) );
		panelEnv.add( new JLabel(messages.getMessage("dialogoptions.filebuffer")), GM.getGBC( 3,3 ) );
		panelEnv.add( fileBufferField, GM.getGBC( 3,4, true ) );
		
		panelEnv.add( parNumLabel, GM.getGBC( 4,1 ) );
		panelEnv.add( parNumSpinner, GM.getGBC(4,2,true) );
		panelEnv.add( maxParNumLabel, GM.getGBC( 4,3 ) );
		panelEnv.add( maxParNumSpinner, GM.getGBC(4,4,true) );
		
		panelEnv.add(localHostLabel, GM.getGBC(5, 1));
		panelEnv.add(localHostField, GM.getGBC(5, 2, true));
		panelEnv.add(localPortLabel, GM.getGBC(5, 3));
		panelEnv.add(jTextLocalPort, GM.getGBC(5, 4, true));
		
		gbc = GM.getGBC(6,1,true,true);
		gbc.gridwidth = 3;
		generalPanel.add( panelEnv, gbc );
		
		generalPanel.add( new JPanel(), GM.getGBC(7,1, false,true) );
		
		unitPanel.setLayout( new GridBagLayout() );
		unitPanel.add( tempTimeoutLabel, GM.getGBC(1,1) );
		unitPanel.add( tempTimeoutSpinner, GM.getGBC(1,2,true) );
		unitPanel.add( proxyTimeoutLabel, GM.getGBC(1,3) );
		unitPanel.add( proxyTimeoutSpinner, GM.getGBC(1,4,true) );
		unitPanel.add( checkIntervalLabel, GM.getGBC(2,1) );
		unitPanel.add( checkIntervalSpinner, GM.getGBC(2,2,true) );
		unitPanel.add( loggerPropLabel, GM.getGBC(2,3) );
		
		JPanel panelLog = new JPanel( new BorderLayout() );
		panelLog.add( loggerPropField, BorderLayout.CENTER );
		panelLog.add( loggerPropButton, BorderLayout.EAST );
		
		unitPanel.add( panelLog, GM.getGBC(2,4,true) );
		
		JPanel panelUnitList = new JPanel( new GridBagLayout() );
		panelUnitList.add( new JLabel( messages.getMessage( "dialogunitconfig.unitlist" )), GM.getGBC(1,1,true) );
		panelUnitList.add( addUnitButton, GM.getGBC(1,2) );
		panelUnitList.add( deleteUnitButton, GM.getGBC(1,3) );
		
		gbc = GM.getGBC(3,1,true);
		gbc.gridwidth = 4;
		unitPanel.add( panelUnitList, gbc );
		
		gbc = GM.getGBC( 4,1,true,true);
		gbc.gridwidth = 4;
		unitPanel.add( new JScrollPane( unitTable ), gbc );
		
		JPanel panelPartList = new JPanel( new GridBagLayout() );
		panelPartList.add( partListLabel, GM.getGBC(1,1,true) );
		panelPartList.add( addPartButton, GM.getGBC(1,2) );
		panelPartList.add( deletePartButton, GM.getGBC(1,3) );
		gbc = GM.getGBC(5,1,true);
		gbc.gridwidth = 4;
		unitPanel.add( panelPartList, gbc );
		
		gbc = GM.getGBC(6,1,true,true);
		gbc.gridwidth = 4;
		unitPanel.add( new JScrollPane( partTable ), gbc );
		
		// The tab order fixes index 0 as General and 1 as Unit, the indices used by updateTexts,
		// onOk and the local-port verifier.
		tabbedPane.add(generalPanel, "General");
		tabbedPane.add(unitPanel, "Unit");
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onWindowClosing(e);
			}
		});

		getContentPane().add( tabbedPane, BorderLayout.CENTER );
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		// With DO_NOTHING_ON_CLOSE, closing the window goes only through onWindowClosing, which
		// saves the window dimension before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setModal(true);
		
		dateFormatCombo.setListData( GC.dateFormats );
		timeFormatCombo.setListData( GC.timeFormats );
		dateTimeFormatCombo.setListData( GC.dateTimeFormats );
		// The same level list serves as both codes and display values; the DEBUG selection is a
		// default that loadSettings overwrites when config.xml loads.
		logLevelCombo.x_setData( ConfigOptions.dispLevels(), ConfigOptions.dispLevels() );
		logLevelCombo.x_setSelectedCodeItem( Logger.DEBUG );
		Vector charsets = new Vector();
		try {
			// availableCharsets returns a SortedMap, so the names are listed in sorted order; the
			// combo is editable so a name outside the list can still be typed.
			SortedMap map = Charset.availableCharsets();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				charsets.add(it.next());
			}
		} catch (Exception e) {
		}
		defCharsetCombo.x_setData( charsets, charsets );
		defCharsetCombo.setEditable( true );
		
		// The maximum spinner's upper bound comes from getLimit1, with 1 as the fallback and the
		// minimum.
		int limit1 = 1;
		try {
			limit1 = Sequence.getLimit1( (byte) 1 );
		} catch( Exception e ) {
		}
		if( limit1 < 1 ) limit1 = 1;
		
		maxParNumSpinner.setModel( new SpinnerNumberModel( 1, 1, limit1, 1 ));

		int limit2 = 1;
		try {
			limit2 = Sequence.getLimit1( (byte) 1 );
		} catch( Exception e ) {
		}
		limit2 = Math.min( limit1, limit2 );
		if( limit2 < 1 ) limit2 = 1;
		
		// 最优并行数不能超过最大并行数
		maxParNumSpinner.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				Object val = maxParNumSpinner.getValue();
				if( val != null && val instanceof Number ){
					Object oldValue = parNumSpinner.getValue();
					int limit = ((Number)val).intValue();
					parNumSpinner.setModel( new SpinnerNumberModel( 1, 1, limit, 1 ));
					if( oldValue != null && oldValue instanceof Number ) {
						int oldNum = ((Number)oldValue).intValue();
						oldNum = Math.min( oldNum, limit );
						parNumSpinner.setValue( new Integer(oldNum) );
					}
				 }
			}
		});
		
		// Empty text is accepted; non-numeric text switches to the General tab, shows a message
		// and returns false, so focus stays in the field.
		jTextLocalPort.setInputVerifier( new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				String sLocalPort = jTextLocalPort.getText();
				if( !StringUtils.isValidString(sLocalPort)) {
					return true;
				}
				try {
					Integer.parseInt( sLocalPort );
					return true;
				} catch( Exception x ) {
					tabbedPane.setSelectedIndex( 0 );
					JOptionPane.showMessageDialog(
						GV.appFrame,
						messages.getMessage("dialogoptions.localport")
					);
					return false;
				}
			}
		});

		fileBufferField.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				// Example: "1000" parses below 4096, so the field is reset to "4096" and focus is
				// held once; the next check passes. Empty and invalid text are reset to the
				// current Env buffer size instead.
				int buffer = ConfigUtil.parseBufferSize(fileBufferField.getText());
				if (buffer == -1) {
					// 空值
					JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("dialogoptions.emptyfilebuffer"));
					fileBufferField.setText(Env.getFileBufSize() + "");
					return false;
				} else if (buffer == -2) {
					// 无效值
					JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("dialogoptions.invalidfilebuffer"));
					fileBufferField.setText(Env.getFileBufSize() + "");
					return false;
				} else if (buffer < 4096) {
					JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("dialogoptions.minfilebuffer"));
					fileBufferField.setText("4096");
					return false;
				} else {
					return true;
				}
			}
		});
		
		// Column 0 of both tables is the index column.
		unitTable.setIndexCol(0);
		unitTable.setRowHeight(20);
		
		partTable.setIndexCol(0);
		partTable.setRowHeight(20);
		
		loggerPropButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				File f = GM.dialogSelectFile( "properties" );
				if( f != null ) {
					String filePath = f.getAbsolutePath();
					// A file chosen under the start.home config directory is stored relative to
					// it: with start.home "/opt/app", choosing "/opt/app/config/log.properties"
					// stores "/log.properties". The prefix test is a plain string comparison.
					String startHome = System.getProperty( "start.home" );
					if( filePath != null && startHome != null ) {
						File pFile = new File( startHome, "/config" );
						String pPath = pFile.getAbsolutePath();
						if( filePath.startsWith(pPath)) {
							filePath = filePath.substring(pPath.length());
						}
					}
					loggerPropField.setText( filePath );
				}
			}
		});
		
		addUnitButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Each add or delete first commits the cell being edited, so the typed text is not
				// lost or written to the wrong row.
				unitTable.acceptText();
				unitTable.addRow();
			}
		});
		
		deleteUnitButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				unitTable.acceptText();
				unitTable.deleteSelectedRows();
			}
		});
		
		addPartButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				partTable.acceptText();
				partTable.addRow();
			}
		});
		
		deletePartButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				partTable.acceptText();
				partTable.deleteSelectedRows();
			}
		});
		
		// Fixing minimum, preferred and maximum size at 22x22 keeps the icon buttons square in the
		// grid layouts.
		Dimension d = new Dimension(22,22);
		addUnitButton.setMaximumSize( d );
		addUnitButton.setMinimumSize( d );
		addUnitButton.setPreferredSize( d );
		deleteUnitButton.setMaximumSize( d );
		deleteUnitButton.setMinimumSize( d );
		deleteUnitButton.setPreferredSize( d );
		
		addPartButton.setMaximumSize( d );
		addPartButton.setMinimumSize( d );
		addPartButton.setPreferredSize( d );
		deletePartButton.setMaximumSize( d );
		deletePartButton.setMinimumSize( d );
		deletePartButton.setPreferredSize( d );
	}

	/**
	 * 处理取消事件
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void onCancel(ActionEvent e) {
		// Nothing from the form is saved, but logger properties applied while loading unit.xml
		// stay in effect.
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 处理OK事件
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void onOk(ActionEvent e) {
		try {
			if( !verifyInput() ) {
				// A failed check selects the Unit tab, because every check concerns the unit or
				// partition tables.
				tabbedPane.setSelectedIndex( 1 );
				return;
			}
			// Settings are saved before the license is read, so if reading the license fails, the
			// changes are already written and the dialog stays open.
			saveSettings(); // 保存用户的修改

			try {
				if( StringUtils.isValidString(licenseFileField.getText()) ) Sequence.readLicense( (byte) 1, licenseFileField.getText() );
			}
			catch(Exception ex) {
				GM.showException( ex );
				return;
			}

			GM.setWindowDimension(this);
			dispose(); // 结束对话框
		} catch( Throwable t ) {
			// Catches Throwable so failures from saveSettings, such as a cell that does not parse,
			// are shown instead of escaping the event handler.
			GM.showException( t );
		}
	}
	
	/**
	 * 选择程序路径
	 * 
	 * @param e
	 */
	void onSelectDfxPath(ActionEvent e) {
		// The chooser starts from the parent of the main path, not of the program path: an
		// existing "/data/main" starts at "/data", and otherwise GV.lastDirectory is used.
		String oldDir = mainPathField.getText();
		if( StringUtils.isValidString( oldDir ) ){
			File f = new File( oldDir );
			if( f != null && f.exists() ) {
				oldDir = f.getParent();
			}
		}
		if( !StringUtils.isValidString( oldDir ) ) {
			oldDir = GV.lastDirectory;
		}
		String newPath = GM.dialogSelectDirectory( oldDir );
		if( StringUtils.isValidString( newPath ) ) {
			String oldPath = dfxPathField.getText();
			// The chosen directory is appended with ";": "a" plus a chosen "b" gives "a;b", and
			// "a;" is not given a second separator.
			if( StringUtils.isValidString( oldPath ) ) {
				if( !oldPath.endsWith( ";" )) {
					oldPath += ";";
				}
				newPath = oldPath + newPath;
			}
			
			dfxPathField.setText( newPath );
		}
	}
	
	void onSelectMainPath(ActionEvent e) {
		String oldDir = mainPathField.getText();
		if( StringUtils.isValidString( oldDir ) ){
			File f = new File( oldDir );
			if( f != null && f.exists() ) {
				oldDir = f.getParent();
			}
		}
		if( !StringUtils.isValidString( oldDir ) ) {
			oldDir = GV.lastDirectory;
		}
		String newPath = GM.dialogSelectDirectory( oldDir );
		// A cancelled chooser leaves the main path unchanged.
		if (newPath != null) mainPathField.setText(newPath);
	}

	/**
	 * 编辑临时目录
	 * 
	 * @param e
	 */
	void onEditTempPath(ActionEvent e) {
		this.showTempPathDialog();
	}

	/**
	 * 对话框编辑临时目录
	 */
	private void showTempPathDialog() {
		DialogInputText dit = new DialogInputText( true );
		dit.setText(tempPathField.getText());
		dit.setVisible(true);
		// The temp path changes only when the input dialog reports OK.
		if (dit.getOption() == JOptionPane.OK_OPTION) {
			tempPathField.setText(dit.getText());
		}
	}

	/**
	 * 关闭窗口事件
	 * 
	 * @param e
	 *            WindowEvent
	 */
	void onWindowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 打开日志文件夹
	 * 
	 * @param e
	 */
	void onOpenLogFolder(ActionEvent e) {
		// 0 为Windows
		if (GM.getOperationSytem() == 0) {
			try {
				// The log folder is opened in Explorer through cmd; a failure to start the process
				// is shown to the user.
				Runtime.getRuntime().exec("cmd /C start explorer.exe " + GM.getAbsolutePath("/log"));
			} catch (Exception x) {
				GM.showException(x);
			}
		}
	}
}
