/*
 * Edits one Table of a LogicMetaData in a Swing panel: a header with name, source, file name and a
 * base-table check box sits above a tabbed pane of field, foreign-key, pseudo-field and base-table
 * sub-panels. setTable copies a table into the widgets and sub-panels, and save copies the edited
 * values back into that same Table object and into the metadata's table list. The sub-panels are
 * anonymous subclasses that send their edit events, tab requests and name lookups back through
 * this class. Its abstract methods let the host supply table names and dimension names and receive
 * change and tab notices. A loading flag is set while widgets are filled by code, so those fills
 * are not reported as user edits.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.SheetMetaData;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class PanelTable extends JPanel implements IPanelLogic {
	private static final long serialVersionUID = 1L;

	public abstract boolean saveTable();

	private MessageManager messages = IdeGtmMessage.get();

	private JTabbedPane tabbedPane = new JTabbedPane();
	private JLabel lblTableName = new JLabel();
	private JTextField tfTableName = new JTextField();

	private JLabel lblTableSource = new JLabel();
	private JTextField tfTableSource = new JTextField();

	private JLabel lblFileName = new JLabel(); // 文件名称
	private JTextField tfFileName = new JTextField();
	
	private JCheckBox chkBaseTable = new JCheckBox("是否是基表"); // 是否是基表
	
	/**
	 * Indices of the tabs in tabbedPane, in the order initComponents adds them. When DQL is
	 * disabled only the field tab exists, and initComponents sets TAB_FK to -1 so that comparisons
	 * against it never match a real tab.
	 */
	public byte TAB_FIELD = 0;
	public byte TAB_FK = 1;
	public byte TAB_PF = 2;
	public byte TAB_BASE = 3;

	private final String tabNormal = messages.getMessage("paneltable.normal");
	private final String tabFk = messages.getMessage("paneltable.fk");
	private final String tabPseudoField = messages.getMessage("paneltable.gf");
	private final String tabBaseTable = messages.getMessage("paneltable.basetable");
	private final String subTableLabel = "子表";
	private final String tabSi = messages.getMessage("paneltable.si");

	/**
	 * Field tab. Edits are reported only outside loading. Each field-list change is written
	 * straight into the current table before the host hears of it through nodeChanged, so the
	 * table's field list changes even before save.
	 */
	private PanelField panelField = new PanelField() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			dataChangedUnlessLoading();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			tabbedPane.setSelectedIndex(TAB_FIELD);
		}
		public Vector getDimNames(){
			return PanelTable.this.getDNames();
		}
		
		public void fieldChanged(List<Field> fieldList, int selectIndex) {
			table.setFieldList(fieldList);
			PanelTable.this.nodeChanged(fieldList, selectIndex);
		}
	};

	/**
	 * Foreign-key tab. It gets the host's table names and the names of the fields now in the field
	 * tab, read live from panelField rather than from the saved table.
	 */
	private PanelFK panelFk = new PanelFK() {

		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			dataChangedUnlessLoading();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			tabbedPane.setSelectedIndex(TAB_FK);
		}

		public com.brirotec.app.common.Section getFieldNames() {
			com.brirotec.app.common.Section fieldNames = new com.brirotec.app.common.Section();
			List<Field> fl = panelField.getFieldList();
			if (fl != null) {
				for (int i = 0; i < fl.size(); i++) {
					fieldNames.addSection(fl.get(i).getName());
				}
			}
			return fieldNames;
		}

		public Vector getTotalTableNames() {
			return PanelTable.this.getTableNames();
		}

	};

	/**
	 * Base-table tab. It reports edits through the same loading filter and draws its table names
	 * from the host.
	 */
	private PanelBaseTable panelBaseTable = new PanelBaseTable() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			dataChangedUnlessLoading();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			tabbedPane.setSelectedIndex(TAB_BASE);
		}

		public Vector getTotalTableNames() {
			return PanelTable.this.getTableNames();
		}
	};

	private PanelPseudoField panelPseudoField = new PanelPseudoField() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			dataChangedUnlessLoading();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			tabbedPane.setSelectedIndex(TAB_PF);
		}

		// Pseudo fields may name both ordinary fields and foreign keys, so this list holds the
		// field tab's names followed by the foreign-key tab's names, both taken from unsaved panel
		// state.
		public Section getFieldNames() {
			Section fieldNames = new Section();
			List<Field> fl = panelField.getFieldList();
			if (fl != null) {
				for (int i = 0; i < fl.size(); i++) {
					fieldNames.addSection(fl.get(i).getName());
				}
			}
			List<ForeignKey> fkList = panelFk.getForeignKeyList();
			if (fkList != null) {
				for (int i = 0; i < fkList.size(); i++) {
					fieldNames.addSection(fkList.get(i).getName());
				}
			}
			return fieldNames;
		}
	};

	/**
	 * True while widgets are filled by code; dataChangedUnlessLoading drops change events while it
	 * is set.
	 */
	private boolean loading = false;

	/**
	 * Names of the other tables in the metadata, rebuilt on each setTable; isValidData rejects a
	 * table name found here.
	 */
	private ArrayList otherTableNames = new ArrayList();

	private Table table;
	/**
	 * Table name as loaded by setTable. save uses it to find the list entry after the name is
	 * overwritten, and updateAutoDimName uses it to spot dimension names built from the old name.
	 */
	private String oldTableName;
	private LogicMetaData logicMetaData;
	private static String dimNameSeparator = "_";
	
	/**
	 * The try/finally keeps loading set while components are built, so listeners added there
	 * report nothing, and clears it even if building throws.
	 */
	public PanelTable() {
		try {
			loading = true;
			initComponents();
			setMinimumSize(new Dimension(0, 0));
			initEnv();
		} finally {
			loading = false;
		}
	}

	/**
	 * logicMetaData is still null when initComponents passes it to the sub-panels, so this must be
	 * called before they use it and before save, which reads the table list from it.
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
		panelField.setLogicMetaData(lmd);
		panelPseudoField.setLogicMetaData(lmd);
	}

	public abstract Vector getTableNames();

	public abstract void dataChanged();

	public abstract void selectTab();

	public abstract Vector getDNames();
	
	public abstract void nodeChanged(List<Field> fieldList, int selectIndex);

	public void setTable(Table t, LogicMetaData lmd) {
		setTable(t, lmd, -1);
	}

	/**
	 * The table is kept by reference, so later edits and save change that same object. index goes
	 * on to the field panel, and the two-argument form passes -1. The finally block re-enables the
	 * table menus and clears loading even if a step throws.
	 */
	public void setTable(Table t, LogicMetaData lmd, int index) {
		this.table = t;
		try {
			oldTableName = t.getName();
			otherTableNames.clear();
			loading = true;
			// Pseudo tables have only fields. Their other tabs are disabled, and the foreign-key,
			// pseudo-field and base-table panels are not reloaded below; save and isValidData also
			// skip those panels for this type.
			boolean pseudType = table.getType() == Table.T_PSEUDO;
			if (GMGtm.isDQLEnabled()) {
				// 伪表时禁用外键、伪字段和基表选项卡
				tabbedPane.setEnabledAt(TAB_FK, !pseudType); //不是伪表
				tabbedPane.setEnabledAt(TAB_PF, !pseudType); //不是伪表
				tabbedPane.setEnabledAt(TAB_BASE, !pseudType); //不是伪表
			}

			// Leaves a tab that was just disabled, e.g. the foreign-key tab was selected when a
			// pseudo table is loaded.
			if (!tabbedPane.isEnabledAt(tabbedPane.getSelectedIndex())) {
				tabbedPane.setSelectedIndex(TAB_FIELD);
			}

			// Source, file name and the base-table box belong only to real tables; for other types
			// they are hidden and their contents left as they were.
			boolean tableType = table.getType() == Table.T_REAL;
			lblTableSource.setVisible(tableType);
			tfTableSource.setVisible(tableType);
			
			lblFileName.setVisible(tableType);
			tfFileName.setVisible(tableType);
			
			chkBaseTable.setVisible(tableType);
			
			if (tableType) {
				tfTableSource.setText(t.getSource());
				tfFileName.setText(t.getFileName());
				// A real table with no source counts as a base table. setSelected fires no
				// ActionEvent, so the check box listener does not run here.
				chkBaseTable.setSelected(t.getSource() == null);
			}
			

			tfTableName.setText(t.getName());
			panelField.setFieldList(t, index);

			if (!pseudType) {
				panelFk.setForeignKeyList(t, lmd);
				panelPseudoField.setPseudoFieldList(t.getPseudoFieldList());
				panelBaseTable.setBaseTableList(t,lmd);
			}

			// Falls back to the field tab if the selected index lies beyond the tabs present.
			if (tabbedPane.getSelectedIndex() >= tabbedPane.getTabCount()) {
				tabbedPane.setSelectedIndex(TAB_FIELD);
			}

			// Other tables are found by object identity, so a different table with the same name
			// still counts as taken.
			List<Table> list = lmd.getTableList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Table tmp = list.get(i);
					if (tmp != t) {
						otherTableNames.add(tmp.getName());
					}
				}
			}
		} finally {
			enableTableMenus();
			loading = false;
		}
	}

	public String getOldTableName() {
		return oldTableName;
	}

	/**
	 * Renames generated dimension names after a table rename. It checks each field flagged primary
	 * but absent from the table's PK list. If the field's dimension name equals the default built
	 * from the old table name and the old field name at the same index, it is reset to the default
	 * for the current names. E.g. old table t1, field id, dimension t1_id becomes t2_id once the
	 * table is named t2. Custom names stay. oldFieldNameList is read by the field list's index, so
	 * the two lists must line up.
	 */
	public void updateAutoDimName() {
		String tableName = table.getName();
		List<Field> fl = table.getFieldList();
		List<String> oldFieldNameList = panelField.getOldFieldNameList();
		for (int i = 0; i < fl.size(); i++) {
			Field f = fl.get(i);
			if (isPkRemoved(table, f)) {
				String dimName = f.getDim().getName();
				if (StringUtils.isValidString(dimName)) {
					String defOldName = getDefaultDimName( oldTableName,
							oldFieldNameList.get(i));
					if (dimName.equals(defOldName)) {
						String defNewName = getDefaultDimName( tableName, f
								.getName());
						f.getDim().setName(defNewName);
					}
				}
			}
		}
	}

	/**
	 * Joins table, separator and field, e.g. orders and id give orders_id. When both names are
	 * equal the table name alone is returned, and a null input gives null.
	 */
	public static String getDefaultDimName(String tableName, String fieldName) {
		if (tableName == null || fieldName == null) {
			return null;
		}
		if (tableName.equals(fieldName)) {
			return tableName;
		}
		return tableName + dimNameSeparator + fieldName;
	}

	/**
	 * True when the field is marked primary while the table's PK list exists and lacks its name; a
	 * null PK list gives false.
	 */
	private boolean isPkRemoved(Table t, Field f) {
		if (f.isPrimary() && t.getPK() != null
				&& !t.getPK().contains(f.getName())) {
			return true;
		}
		return false;
	}

	public synchronized void resetEnv() {
		initEnv();
	}

	public void selectField(String fieldName) {
		panelField.selectField(fieldName);
	}

	private void initEnv() {
	}

	/**
	 * Shows an error and returns false when the trimmed name is empty or no field exists;
	 * otherwise writes everything back and calls dataChanged. The name is set before the field
	 * check, so a failed field check still leaves the new name on the table.
	 */
	public boolean save() {
		String tn = GMGtm.trimName(tfTableName.getText());
		if (!StringUtils.isValidString(tn)) {
			GM.showException("请填写表名后，再进行其它操作！");
			return false;
		}
		table.setName(tn);
		List<Field> fl = panelField.getFieldList();
		if (fl == null || fl.size() < 1) {
			GM.showException("您未添加任何字符，请先添加字段后再进行其它操作！");
			return false;
		}

		table.setFieldList(fl);
		switch (table.getType()) {
		// Only real tables carry a source and a file name.
		case Table.T_REAL:
			// A checked base-table box clears the source, matching the setTable rule that a null
			// source marks a base table.
			if(chkBaseTable.isSelected()) {
				table.setSource(null);
			}else {
				table.setSource(tfTableSource.getText());
			}
			
			table.setFileName(tfFileName.getText());
			break;
		default:
			break;
		}
		if (table.getType() != Table.T_PSEUDO) {
			table.setForeignKeyList(panelFk.getForeignKeyList());
			table.setPseudoFieldList(panelPseudoField.getPseudoFieldList());
			table.setBaseTableList(panelBaseTable.getBaseTableList());
		}

		// The key is replaced only when its membership changed. Lists of equal size where every
		// old column is found in the new list count as unchanged, so old [a, b] against new [b, a]
		// keeps the old list, while [a] against [a, b] differs by size.
		List pks = table.getPK();
		List newPks = panelField.getPks();
		boolean pkChanged = false;
		if (pks == null) {
			if (newPks != null) {
				pkChanged = true;
			}
		} else if (newPks == null) {
			pkChanged = true;
		} else {
			if (pks.size() == newPks.size()) {
				for (int i = 0; i < pks.size(); i++) {
					if (!newPks.contains(pks.get(i))) {
						pkChanged = true;
						break;
					}
				}
			} else {
				pkChanged = true;
			}
		}
		if (pkChanged) {
			table.setPK(newPks);
		}
		// A table already in the list keeps its place. Another entry is looked up by oldTableName
		// because the name was just overwritten above, and replaced at the end.
		// logicMetaData comes only from setLogicMetaData; setTable does not store its lmd
		// argument.
		List<Table> tl = logicMetaData.getTableList();
		if (!tl.contains(table)) {
			Table t = (Table) ListUtils.getListItemByName(tl, oldTableName);
			tl.remove(t);
			tl.add(table);
		}
		dataChanged();
		return true;
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Selects the tab for the error type. For types 9, 1 and 3 that tab's panel is also handed the
	 * error to locate the entry; types 0 and 2 only switch tabs, and other types do nothing.
	 */
	public void switch2ErrorData(ErrorData ed) {
		switch (ed.getType()) {
		case 0:
		case 9:
			if (tabbedPane.getSelectedIndex() != TAB_FIELD) {
				tabbedPane.setSelectedIndex(TAB_FIELD);
			}
			if (ed.getType() == 9) {
				panelField.switch2ErrorData(ed);
			}
			break;
		case 1:
			if (tabbedPane.getSelectedIndex() != TAB_FK) {
				tabbedPane.setSelectedIndex(TAB_FK);
			}
			panelFk.switch2ErrorData(ed);
			break;
		case 2:
			if (tabbedPane.getSelectedIndex() != TAB_PF) {
				tabbedPane.setSelectedIndex(TAB_PF);
			}
			break;
		case 3:
			if (tabbedPane.getSelectedIndex() != TAB_BASE) {
				tabbedPane.setSelectedIndex(TAB_BASE);
			}
			panelBaseTable.switch2ErrorData(ed);
			break;
		default:
			break;
    }
	}

	/**
	 * Row commands go to the panel of the selected tab, found by getCurrentPanel.
	 */
	public boolean addRow() {
		return getCurrentPanel().addRow();
	}

	public boolean removeRow() {
		return getCurrentPanel().removeRow();
	}

	public boolean rowUp() {
		return getCurrentPanel().rowUp();
	}

	public boolean rowDown() {
		return getCurrentPanel().rowDown();
	}

	/**
	 * Checks the header before the tabs and stops at the first failure; the sub-panels show their
	 * own messages. The name is checked untrimmed here, while save trims it.
	 */
	public boolean isValidData() {
		String name = tfTableName.getText();
		if (!StringUtils.isValidString(name)) {
			selectTab();
			JOptionPane.showMessageDialog(GV.appFrame,
					messages.getMessage("paneltable.emptytablename"));
			return false;
		}
		// Exact, case-sensitive match against the names gathered by the last setTable.
		if (otherTableNames.contains(name)) {
			selectTab();
			JOptionPane.showMessageDialog(GV.appFrame,
					messages.getMessage("paneltable.existtablename", name));
			return false;
		}
		if (!panelField.isValidData()) {
			return false;
		}
		if (table.getType() != Table.T_PSEUDO) {
			if (!panelFk.isValidData() || !panelPseudoField.isValidData()||!panelBaseTable.isValidData()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps the selected index onto a tab constant; no match, including -1 when no tab is selected,
	 * returns null.
	 */
	private IPanelLogic getCurrentPanel() {
		int index = tabbedPane.getSelectedIndex();
		if (TAB_FIELD == index) {
			return panelField;
		} else if (TAB_FK == index) {
			return panelFk;
		} else if (TAB_PF == index) {
			return panelPseudoField;
		} else if (TAB_BASE == index) {
			return panelBaseTable;
		} else {
			return null;
		}
	}

	/**
	 * Filter for event-driven changes: forwards to the host's dataChanged only outside
	 * construction and setTable.
	 */
	private void dataChangedUnlessLoading() {
		if (loading) {
			return;
		}
		dataChanged();
	}

	private boolean isExpression(String column) {
		try {
			int len = column.length();
			for (int i = 0; i < len; i++) {
				if (column.regionMatches(false, i, "as ", 0, 3)) {
					return true;
				}
				char ch = column.charAt(i);
				if (ch == '(' || ch == '+' || ch == '-' || ch == '*'
						|| ch == '/' || ch == '\'' || ch == '"') {
					return true;
				}
			}
			double value = Double.parseDouble(column);
			if (value > 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lays out the header in a GridBagLayout with the tab pane below, spanning four columns, and
	 * wires the listeners. The field tab is always added; the other three are added only when DQL
	 * is enabled, in the order the TAB_ constants assume.
	 */
	private void initComponents() {
		lblTableName.setText(GCGtm.TITLE_TABLE_NAME);
		lblTableSource.setText(messages.getMessage("paneltable.tablesource"));
		lblFileName.setText(messages.getMessage("paneltable.filename"));

		this.setLayout(new BorderLayout());
		JPanel panelMain = new JPanel();
		add(panelMain, BorderLayout.CENTER);
		panelMain.setLayout(new GridBagLayout());
		panelMain.add(lblTableName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelMain.add(tfTableName, gbc);
		panelMain.add(lblTableSource, GM.getGBC(1, 3));
		gbc = GM.getGBC(1, 4, true);
		panelMain.add(tfTableSource, gbc);

		gbc = GM.getGBC(2, 1);
		panelMain.add(lblFileName,gbc);
		gbc = GM.getGBC(2, 2,true); 
		// A double-click opens a file chooser at the main path. A chosen existing file is stored
		// relative to that path when it lies under it, e.g. main path /work and file /work/a.ctx
		// give /a.ctx; otherwise its absolute path is stored.
		tfFileName.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					String folder = Env.getMainPath();
					File file = GM.dialogSelectFile("ctx", folder, 
					messages.getMessage("menu.file.open"), "");
					
					if(null != file && file.exists()) {
						String absolutPath = file.getAbsolutePath();
						String path = folder;
						if(absolutPath.startsWith(path)) {
							tfFileName.setText(absolutPath.substring(path.length()));
						}else {
							tfFileName.setText(absolutPath);
						}
						dataChangedUnlessLoading();
					}
				}
			}
		});
		
		panelMain.add(tfFileName, gbc);
		
		gbc = GM.getGBC(2, 3); 
		chkBaseTable.setSelected(false);
		// Checking the box disables the source field, whose text save then ignores. The listener
		// calls dataChanged directly because ActionEvents come from clicks, not from setSelected.
		chkBaseTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean isBT =  chkBaseTable.isSelected();
				if(isBT) {
					tfTableSource.setEnabled(false);
				}else {
					tfTableSource.setEnabled(true);
				}
				
				dataChanged();
			}
		});
		panelMain.add(chkBaseTable,gbc);
		
		gbc = GM.getGBC(5, 1, true, true);
		gbc.gridwidth = 4;
		panelMain.add(tabbedPane, gbc);
		Dimension mDim = new Dimension(1, 60);

		panelField.setLogicMetaData(logicMetaData);
		tabbedPane.add(panelField, tabNormal);
		if (GMGtm.isDQLEnabled()) {
			tabbedPane.add(panelFk, tabFk);
			panelPseudoField.setLogicMetaData(logicMetaData);
			tabbedPane.add(panelPseudoField, tabPseudoField);
			tabbedPane.add(panelBaseTable, tabBaseTable);
			if (GMGtm.isLevelTableEnabled()) {
			}
		} else {
			TAB_FK = -1;
		}
		// Each key release in a header field counts as an edit.
		tfTableName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				dataChangedUnlessLoading();
			}
		});
		tfFileName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				dataChangedUnlessLoading();
			}
		});
		tfTableSource.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				dataChangedUnlessLoading();
			}
		});
		// On every tab switch the table menus are re-enabled, and the foreign-key and base-table
		// panels reload the field list from the field tab so that fields added there show up.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				enableTableMenus();
				int index = tabbedPane.getSelectedIndex();
				if (index == TAB_FK) {
					panelFk.resetFieldList(panelField
							.getFieldList());
				} else if (index == TAB_BASE) {
					panelBaseTable.resetFieldList(panelField.getFieldList());
				}
			}
		});
    }
	
    /**
     * Enables the two menu commands by their ids; called after each load and each tab switch.
     */
    private void enableTableMenus(){
        SheetMetaData.enableMenus(new short[]{5121, 5123},true);
    }
}
