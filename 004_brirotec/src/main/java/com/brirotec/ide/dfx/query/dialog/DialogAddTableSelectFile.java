/*
 * A modal dialog for choosing files to import: the user picks a directory, can narrow the list by
 * a file-name keyword and include subdirectories, and ticks files in a FileSelect list. For the
 * highlighted file, the bottom panel edits charset and separator for txt/csv files, or the sheet
 * for xls/xlsx files. When the highlighted row changes, the widgets are saved into the old row's
 * FileSetConfig before the new row's values are shown. Defaults are read from the config file into
 * a FileDefaultConfig during init, and the Options button can replace them. After the dialog
 * closes, callers read getOption, getSelectTables, existOpt and isStop.
 */
package com.brirotec.ide.dfx.query.dialog;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.base.FileSelect;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogAddTableSelectFile extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	private MessageManager mm = IdeGtmMessage.get();
	
	// 构件
	JButton jBOK = new JButton("确定(O)"); // 确定按钮
	JButton jBCancel = new JButton("取消(C)"); // 取消按钮
	JButton jBSet = new JButton("选项(S)"); // 选项
	JLabel labelDirectory = new JLabel("导入目录"); // 文件目录
	JTextField textDirectory = new JTextField(); // 文件目录
	JButton jBSelect = new JButton("选择"); // 目录选择按钮

	/**
	 * List whose row-change callback keeps the option widgets in step with the highlighted file.
	 * Saving must run before showing, or showConfig would overwrite the widgets before the old
	 * row's edits were stored. Events are ignored while preventChange is set, which is during
	 * construction.
	 */
	FileSelect fileSelect = new FileSelect() {
		private static final long serialVersionUID = 1L;

		public void rowChanged(int oldRow, int newRow) {
			if (preventChange)
				return;

			DialogAddTableSelectFile.this.saveConfig(oldRow);
			DialogAddTableSelectFile.this.showConfig(newRow);
		}
	};

	JLabel labelFileKey = new JLabel("文件名关键词"); // 文件关键词
	JTextField textFileKey = new JTextField(); // 文件关键字
	JCheckBox jCBHaveTitle = new JCheckBox("是否有标题"); // 是否有标题
	JCheckBox jCBDefault = new JCheckBox("是否使用默认选项");// 是否修改默认值
	JCheckBox jCBSubDir = new JCheckBox("是否取子目录下文件"); // 是否取子目录下的文件

	JLabel labelSheet = new JLabel("工作表");
	JTextField textSheet;
	JLabel labelChartset = new JLabel("字符集");
	JComboBoxEx jCBBChartset;
	/**
	 * Parallel lists by index: codeData holds the values used for the charset, dispData the labels
	 * shown in the combo.
	 */
	private Vector codeData = new Vector();
	private Vector dispData = new Vector();

	JLabel labelSeperator = new JLabel("分隔符");
	JComboBoxEx jCBBSeperator;
	/**
	 * Parallel separator lists: index 0 stores a tab character shown as "TAB", and index 2 stores
	 * a space shown with the localized space text.
	 */
	private Vector codes = new Vector();
	private Vector disps = new Vector();
	private final String SEP_SPACE = mm.getMessage("public.space");
	private final String SEP_TAB = "TAB";

	private LogicMetaData lmd;
	// 已存在文件名集合
	private Vector existNames;
	// 表格改变标志
	private boolean preventChange = false;

	/**
	 * Filled only when OK is pressed, so after a cancel it stays empty and getSelectTables returns
	 * null.
	 */
	private Map<String, FileSetConfig> selectTables = new HashMap<String, FileSetConfig>();
	// 选项
	private int m_option = JOptionPane.CANCEL_OPTION;

	private FileDefaultConfig fdc;
	
	public int getOption() {
		return m_option;
	}

	/**
	 * preventChange is cleared in finally, so row changes are handled after construction even if
	 * init threw. Exceptions are only shown to the user, and the dialog is still built.
	 */
	public DialogAddTableSelectFile(Vector existNames, LogicMetaData lmd) {
		super(GV.appFrame, "导入文件", true);
		try {
			this.lmd = lmd;
			this.existNames = existNames;
			preventChange = true;
			init();
			// Must run after init, because init sets literal button captions and these localized
			// texts must replace them. The mnemonics set in init are kept.
			resetText();
			this.setSize(600, 500);
			this.setResizable(false);
			// 设置页面的默认按钮
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception e) {
			GM.showException(e);
		} finally {
			preventChange = false;
		}
	}
	
	private void resetText() {
		this.setTitle(mm.getMessage("DialogAddTableSelectFile.importfile"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBSet.setText(mm.getMessage("DialogAddTableSelectFile.options"));
		labelDirectory.setText(mm.getMessage("DialogAddTableSelectFile.importdir"));
		jBSelect.setText(mm.getMessage("DialogAddTableSelectFile.select"));
		labelFileKey.setText(mm.getMessage("DialogAddTableSelectFile.filenamekey"));
		jCBHaveTitle.setText(mm.getMessage("DialogAddTableSelectFile.hastitle"));
		jCBDefault.setText(mm.getMessage("DialogAddTableSelectFile.defaultoptions"));
		jCBDefault.setToolTipText(mm.getMessage("DialogAddTableSelectFile.clickrighttoset"));
		jCBSubDir.setText(mm.getMessage("DialogAddTableSelectFile.getsubdirfile"));
		labelSheet.setText(mm.getMessage("DialogAddTableSelectFile.sheet"));
		labelSeperator.setText(mm.getMessage("DialogAddTableSelectFile.seperator"));
	}

	private void init() {
		this.getContentPane().setLayout(new BorderLayout());
		// 右侧按钮
		JPanel panelButton = new JPanel();
		panelButton.setLayout(new VFlowLayout(0));
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		panelButton.add(jBSet);
		panelButton.add(new JPanel());
		// 是否有标题
		jCBHaveTitle.setSelected(true);
		// Title row is always assumed: the box stays ticked and the user cannot change it.
		jCBHaveTitle.setEnabled(false);
		panelButton.add(jCBHaveTitle);
		// 是否取子目录下文件
		panelButton.add(jCBSubDir);
		// 是否采用默认配置
		jCBDefault.setSelected(true);
		panelButton.add(jCBDefault);
		jBOK.addActionListener(this);
		jBCancel.addActionListener(this);
		jBSet.addActionListener(this);

		jBOK.setText("确定(O)");
		jBOK.setMnemonic('O');
		jBCancel.setText("取消(C)");
		jBCancel.setMnemonic('C');
		jBSet.setText("选项(S)");
		jBSet.setMnemonic('S');

		this.getContentPane().add(panelButton, BorderLayout.EAST);

		// 导入目录
		JPanel panelSelect = new JPanel(new GridBagLayout());
		panelSelect.add(labelDirectory, GM.getGBC(1, 1));
		panelSelect.add(textDirectory, GM.getGBC(1, 2, true));
		panelSelect.add(jBSelect, GM.getGBC(1, 3));
		jBSelect.addActionListener(this);

		JPanel panelCenter = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GM.getGBC(1, 1, true);
		gbc.gridwidth = 3;
		panelCenter.add(panelSelect, gbc);
		// 文件列表
		gbc = GM.getGBC(3, 1, true, true);
		gbc.gridwidth = 3;
		fileSelect.setExistNames(existNames);
		panelCenter.add(fileSelect, gbc);

		// 文件筛选关键字
		JPanel panelFileKey = new JPanel(new GridBagLayout());
		panelFileKey.add(labelFileKey, GM.getGBC(1, 1));
		panelFileKey.add(textFileKey, GM.getGBC(1, 2, true));
		// A blank keyword becomes null, which is passed to setFilter as the filter. The current
		// directory is then listed again, so the list follows each keystroke.
		textFileKey.addKeyListener(new KeyAdapter() {// 键盘释放事件
					public void keyReleased(KeyEvent e) {
						String key = textFileKey.getText();
						if (!StringUtils.isValidString(key))
							key = null;
						fileSelect.setFilter(key);
						String dir = textDirectory.getText();
						fileSelect.setDirectory(dir, false, true);
					}
				});
		gbc = GM.getGBC(2, 1, true);
		gbc.gridwidth = 3;
		panelCenter.add(panelFileKey, gbc);

		jCBHaveTitle.addActionListener(this);
		jCBDefault.addActionListener(this);
		jCBSubDir.addActionListener(this);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);

		// 当前选中文件的设置项
		JPanel panelFileSet = new JPanel(new GridBagLayout());
		panelFileSet.add(labelSheet, GM.getGBC(1, 1));
		textSheet = new JTextField();
		// Each keystroke stores the sheet text into the highlighted row's config, so the edit
		// survives a later row change.
		textSheet.addKeyListener(new KeyAdapter() {// 键盘释放事件
					public void keyReleased(KeyEvent e) {
						int row = fileSelect.getSelectedRow();
						saveConfig(row);
					}
				});
		panelFileSet.add(textSheet, GM.getGBC(1, 2, true));

		panelFileSet.add(labelChartset, GM.getGBC(2, 1));
		// codeData:SPL接口字符编码 dispData:IDE显示编码
		codeData.add("GBK");
		codeData.add("UTF8");
		dispData.add("GBK");
		dispData.add("UTF8");
		jCBBChartset = new JComboBoxEx();
		jCBBChartset.x_setData(codeData, dispData);
		panelFileSet.add(jCBBChartset, GM.getGBC(2, 2, true));

		panelFileSet.add(labelSeperator, GM.getGBC(3, 1));
		// codes:SPL接口分隔符 disps:IDE显示分隔符
		codes.add("\t");
		codes.add(",");
		codes.add(" ");
		codes.add("|");
		codes.add("-");
		codes.add("_");
		disps.add(SEP_TAB);
		disps.add(",");
		disps.add(SEP_SPACE);
		disps.add("|");
		disps.add("-");
		disps.add("_");
		jCBBSeperator = new JComboBoxEx();
		jCBBSeperator.x_setData(codes, disps);
		panelFileSet.add(jCBBSeperator, GM.getGBC(3, 2, true));
		// 使用TitledBorder类创建一个有标题样式的边框
		panelFileSet.setBorder(BorderFactory.createTitledBorder("选中文件选项设置"));
		// 初始不可设置
		textSheet.setEnabled(false);
		jCBBChartset.setEnabled(false);
		jCBBSeperator.setEnabled(false);
		// Any selection change, including those made by showConfig, writes both combos into the
		// highlighted row.
		jCBBChartset.addActionListener(this);
		jCBBSeperator.addActionListener(this);
		// 文件选项区域放在窗口的最下面
		this.getContentPane().add(panelFileSet, BorderLayout.SOUTH);

		// Created before the try, so fdc is not null even if reading the config fails part way.
		fdc = new FileDefaultConfig();
		try {
			ConfigFile config = ConfigFile.getConfigFile();
			config.setConfigNode(FileDefaultConfig.NODE);
			String dealType = config.getAttrValue(FileDefaultConfig.SAMENAMEFILE_NODE);
			// An empty or missing value gives deal type 0. A non-numeric value makes Byte.valueOf
			// throw, which skips the remaining defaults and leaves them unset.
			fdc.setDealType(StringUtils.isValidString(dealType) ? Byte.valueOf(dealType) : (byte) 0);
			
			String isSave = config.getAttrValue(FileDefaultConfig.ISSAVE_NODE);
			// Only the text "true", in any case, turns saving on. Anything else, including a
			// missing value, gives false.
			fdc.setSave("true".equalsIgnoreCase(isSave));
			// 默认字符集
			String charset = config.getAttrValue(FileDefaultConfig.CHARSET_NODE);
			// Only values listed in codeData are accepted. For example, a stored "UTF-8" is not in
			// the list, so the default falls back to GBK.
			fdc.setCharset(codeData.contains(charset) ? charset : "GBK");
			// 默认分隔符
			String seperator = config.getAttrValue(FileDefaultConfig.SEPERATOR_NODE);
			fdc.setSeperator(codes.contains(seperator) ? seperator : "\t");
			fdc.setSheetIndex(config.getAttrValue(FileDefaultConfig.SHEETINDEX_NODE));
		} catch (Throwable e) {
			GM.showException(e);
		}
	}

	/**
	 * A negative row means no row is highlighted, so the widgets are left as they are. For types
	 * other than txt, csv, xls or xlsx, all three option widgets are disabled.
	 */
	private void showConfig(int newRow) {
		if (newRow < 0)
			return;
		FileSetConfig fsc = fileSelect.getConfig(newRow);
		if (fileSelect.isTxt(newRow) || fileSelect.isCsv(newRow)) {
			jCBBChartset.setEnabled(true);
			jCBBSeperator.setEnabled(true);
			textSheet.setEnabled(false);

			String sep = fsc.getSeperator();
			// Read before either combo is set: each selection saves both combos into this row.
			String charset = fsc.getChartset();
			// A file with no stored charset or separator shows index 0, the GBK or tab entry.
			if (charset == null) {
				jCBBChartset.setSelectedIndex(0);
			} else {
				jCBBChartset.x_setSelectedCodeItem(charset);
			}
			if (sep == null) {
				jCBBSeperator.setSelectedIndex(0);
			} else {
				jCBBSeperator.x_setSelectedCodeItem(sep);
			}
		} else if (fileSelect.isXls(newRow) || fileSelect.isXlsx(newRow)) {
			jCBBChartset.setEnabled(false);
			jCBBSeperator.setEnabled(false);
			textSheet.setEnabled(true);

			Object sheet = fsc.getSheet();
			if (sheet == null) {
				textSheet.setText("");
			} else {
				textSheet.setText(String.valueOf(sheet));
			}
		} else {
			jCBBChartset.setEnabled(false);
			jCBBSeperator.setEnabled(false);
			textSheet.setEnabled(false);
		}
	}

	/**
	 * Copies the widgets into the row's config: the combo selections for txt/csv, the sheet text
	 * for xls/xlsx. For other types, the config is written back unchanged.
	 */
	private void saveConfig(int oldRow) {
		if (oldRow < 0)
			return;
		FileSetConfig fsc = fileSelect.getConfig(oldRow);
		if (fileSelect.isTxt(oldRow) || fileSelect.isCsv(oldRow)) {
			fsc.setChartset((String) jCBBChartset.x_getSelectedItem());
			fsc.setSeperator((String) jCBBSeperator.x_getSelectedItem());
		} else if (fileSelect.isXls(oldRow) || fileSelect.isXlsx(oldRow)) {
			fsc.setSheet(textSheet.getText());
		}
		fileSelect.setConfig(fsc, oldRow);
	}

	/**
	 * Returns null instead of an empty map when nothing was selected or the dialog was cancelled.
	 */
	public Map<String, FileSetConfig> getSelectTables() {
		if (selectTables != null && selectTables.size() > 0)
			return selectTables;
		else
			return null;
	}

	/**
	 * 响应对话框中的确认，取消，选项
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == jBOK) {
			// 获得所有选中的表格
			int[] selectedRows = fileSelect.getSelectedIndexes();
			// With a null selection the dialog stays open. An empty array still closes it with OK.
			if (selectedRows == null) {
				return;
			}
			int count = selectedRows.length;
			// With "use defaults" ticked, the defaults overwrite any per-file edits. A csv file
			// always gets a tab separator: with a default separator of ",", a txt file gets ","
			// but a csv file still gets "\t". btx and ctx files keep their settings but are still
			// written back.
			if (count > 0 && jCBDefault.isSelected() && fdc != null) {
				for (int i = 0; i < count; i++) {
					FileSetConfig fsc = fileSelect.getConfig(selectedRows[i]);
					String suffix = fsc.getFileSuffix();
					if ("txt".equalsIgnoreCase(suffix)) {
						fsc.setChartset(fdc.getCharset());
						fsc.setSeperator(fdc.getSeperator());
					} else if ("csv".equalsIgnoreCase(suffix)) {
						fsc.setChartset(fdc.getCharset());
						fsc.setSeperator("\t");
					} else if ("xls".equalsIgnoreCase(suffix)) {
						fsc.setSheet(fdc.getSheetIndex());
					} else if ("xlsx".equalsIgnoreCase(suffix)) {
						fsc.setSheet(fdc.getSheetIndex());
					} else if ("btx".equalsIgnoreCase(suffix)) {
					} else if ("ctx".equalsIgnoreCase(suffix)) {
					}
					fileSelect.setConfig(fsc, selectedRows[i]);
				}
			}
			// Read after the defaults are applied, so the returned configs contain them.
			selectTables = fileSelect.getSelectedTables();
			m_option = JOptionPane.OK_OPTION;
			close();
		} else if (o == jBCancel) {
			close();
		} else if (o == jBSet) {
			DialogFileOptions dfo = new DialogFileOptions();
			dfo.setVisible(true);
			// The defaults are replaced only when the options dialog ends with OK.
			if (dfo.getOption() == JOptionPane.OK_OPTION) {
				fdc = dfo.getFileDefaultConfig();
			}
		} else if (o == jBSelect) {
			String dir = GM.dialogSelectDirectory(textDirectory.getText(), mm.getMessage("DialogAddTableSelectFile.selectdir"), 
					mm.getMessage("DialogAddTableSelectFile.selectdir"), this);
			textDirectory.setText(dir);
			// The subdirectory flag is set before listing, so the new directory is read according
			// to the checkbox.
			fileSelect.setSubDir(jCBSubDir.isSelected());
			fileSelect.setDirectory(dir, true, false);
		} else if (o == jCBSubDir) {
			fileSelect.setSubDir(jCBSubDir.isSelected());
			// Toggling subdirectories lists the current directory again, with the same flags as
			// the keyword filter uses.
			fileSelect.setDirectory(textDirectory.getText(), false, true);
		} else if (o == jCBDefault || o == jCBHaveTitle) {
		} else if (o == jCBBChartset) {
			// 获得当前选中的行
			int row = fileSelect.getSelectedRow();
			// Stores the new charset choice into the highlighted row straight away.
			saveConfig(row);
		} else if (o == jCBBSeperator) {
			int row = fileSelect.getSelectedRow();
			saveConfig(row);
		}
	}
	
	// 同名文件存在时的处理方式
	public byte existOpt() {
		// The same-name handling read from the config file, or 0 when none was stored, unless the
		// Options dialog replaced the defaults.
		return fdc.getDealType();
	}
	
	/**
	 * Returns the default config's save flag, which is true only when the stored value was "true".
	 */
	public boolean isStop() {
		return fdc.isSave();
	}

	private void close() {
		// Records the window's size through GM before the dialog is disposed.
		GM.setWindowDimension(this);
		this.dispose();
	}
}
