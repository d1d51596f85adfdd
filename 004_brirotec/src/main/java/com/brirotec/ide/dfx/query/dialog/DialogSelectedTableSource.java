/*
 * Shows a modal dialog where the user picks a data file and gets back a Table that describes it.
 * The constructor lays out the widgets and loads the last-used file defaults from ConfigFile into
 * a FileDefaultConfig. Select builds a new FileSetConfig, enables the option widgets that fit the
 * file's suffix, preselects the saved defaults and calls loadFileField. For txt and csv files this
 * reads a sample through GMGtm.loadFile and passes its column names to the TableColumnSet. On OK,
 * getTable2 builds the Table, and callers then read getOption, getTable and getFileSetConfig.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.SheetMetaData;
import com.brirotec.ide.dfx.query.base.TableColumnSet;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.common.swing.JComboBoxEx;
import com.brirotec.ide.dfx.query.swing.VFlowLayout;
import com.brirotec.ide.dfx.query.usermodel.FileDefaultConfig;
import com.brirotec.ide.dfx.query.usermodel.FileSetConfig;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 设置新增和修改数据库表中选中文本文件的选项
 */
public class DialogSelectedTableSource extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	//提示信息
	private MessageManager mm = IdeGtmMessage.get();
	//确定和取消按钮
	JButton jBOK = new JButton("确定(O)");
	JButton jBCancel = new JButton("取消(C)");
	//选择文件路径：标签、输入框、选择按钮
	JLabel labelFile = new JLabel("选择文件");
	JTextField textFile = new JTextField();
	JButton jBSelect = new JButton("选择");
	//文件第一行是否为列名
	JCheckBox jCBHaveTitle = new JCheckBox("是否有标题");
	//表字段设置
	TableColumnSet tcs;
	//文件设置：标签、下拉框、字符集、分隔符
	JLabel labelSheet = new JLabel("工作表");
	JComboBoxEx jCBBSheet;//excel
	JTextField textSheet;//excel
	JLabel labelChartset = new JLabel("字符集");
	JComboBoxEx jCBBChartset;
	/**
	 * Parallel lists for the charset combo: the code at index i is shown with the display text at
	 * the same index.
	 */
	private Vector codeData = new Vector();
	private Vector dispData = new Vector();
	JLabel labelSeperator = new JLabel("分隔符");
	JComboBoxEx jCBBSeperator;
	/**
	 * Parallel lists for the separator combo; tab and space are shown as SEP_TAB and SEP_SPACE
	 * instead of as the raw characters.
	 */
	private Vector codes = new Vector();
	private Vector disps = new Vector();
	private final String SEP_SPACE = mm.getMessage("public.space");
	private final String SEP_TAB = "TAB";
	//基表
	private LogicMetaData lmd;
	private boolean preventChange = false;
	/**
	 * Set only when OK is pressed, so it stays null after Cancel.
	 */
	private Table table;
	//操作：确定还是取消
	private int m_option = JOptionPane.CANCEL_OPTION;
	
	/**
	 * Last-used defaults read in init, used to preselect the combo boxes once a file is chosen.
	 */
	private FileDefaultConfig fdc;
	/**
	 * Replaced on each accepted pick from Select, so it is null until a file is chosen.
	 */
	private FileSetConfig fsc;

	public int getOption(){
		return m_option;
	}

	public DialogSelectedTableSource(LogicMetaData lmd) {
		super(GV.appFrame, "导入文件", true);
		try {
			this.lmd = lmd;//传入基本信息
			preventChange = true;//阻止事件变更
			init();//初始化
			resetText();//定义功能文字
			setSize(600,500);
			setResizable(false);//不可调整大小
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		}catch(Exception e){
			GM.showException(e);
		}finally{
			preventChange = false;//阻止事件变更结束
		}
	}
	
	private void resetText(){
		setTitle(mm.getMessage("dialogselectedtablesource.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
	
		labelFile.setText(mm.getMessage("dialogselectedtablesource.filepath"));
		jBSelect.setText(mm.getMessage("DialogAddTableSelectFile.select"));
		jCBHaveTitle.setText(mm.getMessage("DialogAddTableSelectFile.hastitle"));
		
		labelSheet.setText(mm.getMessage("DialogAddTableSelectFile.sheet"));
	    	
		labelSeperator.setText(mm.getMessage("DialogAddTableSelectFile.seperator"));

	}
	
	private void init(){
		this.getContentPane().setLayout(new BorderLayout());
		//设置确定和取消按钮
		JPanel panelButton = new JPanel();
		panelButton.setLayout(new VFlowLayout(0));
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		panelButton.add(new JPanel());
		jCBHaveTitle.setSelected(true);//默认有标题
		jCBHaveTitle.setEnabled(false);//不可调整
		panelButton.add(jCBHaveTitle);
		
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		jBOK.setText("确定(O)");
		jBOK.setMnemonic('O');
		jBCancel.setText("取消(C)");
		jBCancel.setMnemonic('C');
		this.getContentPane().add(panelButton, BorderLayout.EAST);
		//设置文件选择
		JPanel panelSelect = new JPanel(new GridBagLayout());
		panelSelect.add(labelFile, GM.getGBC(1,1));
		panelSelect.add(textFile, GM.getGBC(1,2,true));
		panelSelect.add(jBSelect, GM.getGBC(1,3));//文件路径
		jBSelect.addActionListener(this);
		JPanel panelCenter = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(1,1,true);
		gbc.gridwidth = 3;
		panelCenter.add(panelSelect, gbc);
		//设置表字段
		tcs = new TableColumnSet(lmd);
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 3;
		panelCenter.add(tcs, gbc);//添加字段
		jCBHaveTitle.addActionListener(this);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		//设置文件选项格式
		JPanel panelFileSet = new JPanel(new GridBagLayout());
		panelFileSet.add(labelSheet, GM.getGBC(1,1));
		jCBBSheet = new JComboBoxEx();
		textSheet = new JTextField();
		panelFileSet.add(textSheet, GM.getGBC(1,2,true));//excel
		
		panelFileSet.add(labelChartset, GM.getGBC(2,1));
		codeData.add("GBK"); codeData.add("UTF8");
		dispData.add("GBK"); dispData.add("UTF8");
		jCBBChartset = new JComboBoxEx();
		jCBBChartset.x_setData(codeData, dispData);
		panelFileSet.add(jCBBChartset, GM.getGBC(2,2,true));//字符集
		
		panelFileSet.add(labelSeperator, GM.getGBC(3,1));
		codes.add("\t"); codes.add(","); codes.add(" ");codes.add("|");codes.add("-");codes.add("_");
		disps.add(SEP_TAB); disps.add(","); disps.add(SEP_SPACE);disps.add("|");disps.add("-");disps.add("_");
		jCBBSeperator = new JComboBoxEx();
		jCBBSeperator.x_setData(codes, disps);
		panelFileSet.add(jCBBSeperator, GM.getGBC(3,2,true));//分隔符
		
		panelFileSet.setBorder(BorderFactory.createTitledBorder("选中文件选项设置"));
		
		// All file options start disabled, and the Select handler enables only the ones that fit
		// the chosen suffix.
		jCBBSheet.setEnabled(false);
		textSheet.setEnabled(false);
		jCBBChartset.setEnabled(false);
		jCBBSeperator.setEnabled(false);
		jCBBChartset.addActionListener(this);
		jCBBSeperator.addActionListener(this);
		this.getContentPane().add(panelFileSet, BorderLayout.SOUTH);
		//读取上一次的选择
		fdc = new FileDefaultConfig();
		try{
	    		ConfigFile config = ConfigFile.getConfigFile();
	    		//定位到文件默认设置节点
	    		config.setConfigNode(FileDefaultConfig.NODE);
	    		// A stored deal type is parsed as a byte, and an empty value falls back to 0. A
	    		// non-numeric value throws, is caught below, and leaves the later defaults unset.
	    		String dealType = config.getAttrValue(FileDefaultConfig.SAMENAMEFILE_NODE);
	    		fdc.setDealType(StringUtils.isValidString(dealType)?Byte.valueOf(dealType).byteValue():(byte) 0);
	    		String isSave = config.getAttrValue(FileDefaultConfig.ISSAVE_NODE);
	    		fdc.setSave("true".equalsIgnoreCase(isSave));
	    		String charset = config.getAttrValue(FileDefaultConfig.CHARSET_NODE);//字符集之前的选择
	    		// A saved value is kept only if it is one of the offered choices. For example, a
	    		// stored separator ';' is not in codes and falls back to tab, while ',' is kept.
	    		fdc.setCharset(codeData.contains(charset)?charset:"GBK");
	    		String seperator = config.getAttrValue(FileDefaultConfig.SEPERATOR_NODE);//分隔符之前的选择
	    		fdc.setSeperator(codes.contains(seperator)?seperator:"\t");
	    		fdc.setSheetIndex(config.getAttrValue(FileDefaultConfig.SHEETINDEX_NODE));//excel
	    }catch (Throwable e1) {
	    		GM.showException(e1);
	    }
	}
	
	/**
	 * Null until a file has been chosen with Select.
	 */
	public FileSetConfig getFileSetConfig(){
		if(fsc == null)
			return null;
		else
			return fsc;
	}
	
	/**
	 * Null until OK is pressed, and still null if the path field was empty at that moment.
	 */
	public Table getTable(){
		if(table == null)
			return null;		
		else
			return table;
	}
	
	/**
	 * The name is the text between the last '/' or '\' and the last '.'. For example, "/data/sales.txt"
	 * gives "sales". A path with no separator starts the name at index 0. A name with no '.'
	 * is used whole.
	 */
	private Table getTable2(){
		String source = textFile.getText();
		// An empty path yields null, but actionPerformed still records OK_OPTION, so callers
		// should check getTable for null.
		if(!StringUtils.isValidString(source))
			return null;
		Table table = new Table(lmd);
		table.setType(Table.T_REAL);//设置文件类型
		int start = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'))+1;
		int end = source.lastIndexOf('.');
		// The end>start check also handles a dot in a directory name. For '/a.b/data', start is 5
		// and end is 2, so the whole 'data' is used.
		String fileName = end>start ? source.substring(start,end) : source.substring(start);
		table.setFileName(fileName);
		table.setName(fileName);
		table.setSource(source);
		//获取字段
		List<Field> fieldList = tcs.getFields();
		table.setFieldList(fieldList);
		//设置主键
		List<String> pks = tcs.getPKs();
		table.setPK(pks);
		return table;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if(o==jBOK){
			// The table is built before close so that getTable can still return it after the
			// dialog is disposed.
			table = this.getTable2();
			m_option = JOptionPane.OK_OPTION;
			close();
		}else if(o==jBCancel)
			close();
		else if(o==jBSelect){
			File file = GM.dialogSelectFile("txt,csv,xls,xlsx,btx,ctx",true);
			if(file!=null&&file.exists()){
				String filePath = file.getAbsolutePath();
				// The suffix is the text after the last dot. With no dot, lastIndexOf gives -1, so
				// the whole path becomes the suffix and checkFileType decides whether it is
				// accepted.
				String suffix = filePath.substring(filePath.lastIndexOf('.')+1);
				// fsc is replaced before the suffix check, so it describes the newest existing
				// file picked, accepted or not.
				fsc = new FileSetConfig();
				fsc.setFileName(file.getName());
				fsc.setSource(filePath);
				fsc.setFileSuffix(suffix);
				// Only an accepted suffix updates the path field and triggers column loading.
				if(SheetMetaData.checkFileType(suffix)){
					textFile.setText(filePath);
					// Text files enable charset and separator, preselect the saved defaults, and
					// copy the resulting selections into fsc.
					if("txt".equalsIgnoreCase(suffix)){
						jCBBChartset.setEnabled(true);
						jCBBSeperator.setEnabled(true);
						jCBBSheet.setEnabled(false);
						textSheet.setEnabled(false);
						jCBBChartset.setSelectedItem(fdc.getCharset());
						jCBBSeperator.setSelectedItem(fdc.getSeperator());
						fsc.setChartset((String) jCBBChartset.x_getSelectedItem());
						fsc.setSeperator((String) jCBBSeperator.x_getSelectedItem());
					}
					else if("csv".equalsIgnoreCase(suffix)){
						jCBBChartset.setEnabled(true);
						jCBBSeperator.setEnabled(true);
						jCBBSheet.setEnabled(false);
						textSheet.setEnabled(false);
						jCBBChartset.setSelectedItem(fdc.getCharset());
						jCBBSeperator.setSelectedItem(fdc.getSeperator());
						fsc.setChartset((String) jCBBChartset.x_getSelectedItem());
						fsc.setSeperator((String) jCBBSeperator.x_getSelectedItem());
					}
					else if("xls".equalsIgnoreCase(suffix)||"xlsx".equalsIgnoreCase(suffix)){
						jCBBChartset.setEnabled(true);
						jCBBSeperator.setEnabled(true);
						jCBBSheet.setEnabled(true);
						textSheet.setEnabled(true);
						jCBBSheet.setSelectedItem(fdc.getSheetIndex());
						fsc.setSheet((String) jCBBSheet.x_getSelectedItem());
					}
					else if("btx".equalsIgnoreCase(suffix)){
						jCBBChartset.setEnabled(false);
						jCBBSeperator.setEnabled(false);
						jCBBSheet.setEnabled(false);
						textSheet.setEnabled(false);
					}
					else if("ctx".equalsIgnoreCase(suffix)){
						jCBBChartset.setEnabled(false);
						jCBBSeperator.setEnabled(false);
						jCBBSheet.setEnabled(false);
						textSheet.setEnabled(false);
					}
					// Runs after the widgets are set, so the column load sees the preselected
					// charset and separator.
					loadFileField();
				}
			}
		}else if(o==jCBHaveTitle)
			loadFileField();
		else if(o==jCBBChartset)
			loadFileField();
		else if(o==jCBBSeperator)
			loadFileField();
		else if(o==jCBBSheet)
			loadFileField();
	}
	//文件字段Table的列名
	private void loadFileField(){
		String source = textFile.getText();
		if(!StringUtils.isValidString(source))
			return ;
		// The suffix is taken again from the path text, so a path edited by hand is dispatched on
		// its own extension.
		String suffix = source.substring(source.lastIndexOf('.')+1);
		if(SheetMetaData.checkFileType(suffix)){
			if("txt".equalsIgnoreCase(suffix)||"csv".equalsIgnoreCase(suffix))
				loadTxtAndCsvField();
			else if("xls".equalsIgnoreCase(suffix)||"xlsx".equalsIgnoreCase(suffix)){
				boolean isXlsx = "xlsx".equalsIgnoreCase(suffix);
				loadExcelField(isXlsx);
			}else if("btx".equalsIgnoreCase(suffix))
				loadBtxField();
			else if("ctx".equalsIgnoreCase(suffix))
				loadCtxField();
		}
	}
	
	private void loadCtxField() {}
	private void loadBtxField() {}
	private void loadExcelField(boolean isXlsx){
		
	}
	//txt和csv封装成一个方法
	private void loadTxtAndCsvField() {
		// fsc is refreshed from the current combo values before loading, so a changed charset or
		// separator takes effect. Only a "txt" or "csv" suffix is loaded here.
		String source = textFile.getText();
		if(StringUtils.isValidString(source)){
			String suffix = source.substring(source.lastIndexOf('.')+1);
			if("txt".equalsIgnoreCase(suffix)||"csv".equalsIgnoreCase(suffix)){
				File file = new File(source);
				fsc.setSource(source);
				fsc.setFileSuffix(suffix);
				fsc.setFileName(file.getName());
				fsc.setChartset((String) jCBBChartset.x_getSelectedItem());
				fsc.setSeperator((String) jCBBSeperator.x_getSelectedItem());
				ICursor cursor = GMGtm.loadFile(source, fsc, lmd);
				// Fetches a two-record sample, and resetTableTitle uses only its data structure to
				// get the column names.
				Sequence s = cursor.fetch(2);
				resetTableTitle(s);
			}
		}
	}
	
	/**
	 * A null sample, or one with no data structure, clears the column names. Otherwise the names
	 * from getColNames replace them, or an empty list does if it returns null.
	 */
	private void resetTableTitle(Sequence seq) {
		if(seq==null||seq.dataStruct()==null){
			tcs.setNames(null);
			return;
		}
		Vector names = getColNames(seq);
		if(names==null) names = new Vector();
		tcs.setNames(names);
	}
	
	/**
	 * Copies the field names into a Vector in order, so fields id and name give [id, name]. It
	 * returns null when there is no structure or no names, and in the no-names case it has already
	 * set the TableColumnSet to an empty list.
	 */
	private Vector getColNames(Sequence seq) {
		Vector names = new Vector();
		if(seq.dataStruct()==null)
			return null;
		String[] colNames = seq.dataStruct().getFieldNames();
		if(colNames==null||colNames.length==0) {
			tcs.setNames(names);
			return null;
		}

		for(int i=0;i<colNames.length;i++){
			names.add(colNames[i]);
		}
		return names;
	}
	
	/**
	 * OK and Cancel both end here, so OK must set m_option and table before calling it.
	 */
	private void close() {
		GM.setWindowDimension(this);
		dispose();
	}

}
