/*
 * A Swing panel that edits one metadata Table: its name, and for type 0 tables also its source
 * expression, storage file, base-table flag and row count. Below these sit tabbed sub-panels for
 * fields, foreign keys, pseudo fields, base tables and level tables. setTable copies a Table into
 * the widgets, isValidData checks them, and save writes them back to the same Table. Row commands
 * go to whichever tab is selected. Each sub-panel is an anonymous subclass that reports edits
 * through setChanged, which stays silent while preventChange is set during construction and
 * loading. Table names, rename handling and node updates come from the abstract callbacks a
 * subclass supplies.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.ForeignKey;
import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.SheetMetaData;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;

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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 维表编辑对话框的主面板
 * 展示表名字段【字段】 【外键】  【伪列】等
 */
public abstract class PanelTable extends JPanel implements IPanelLogic{
    private static final long serialVersionUID = 1L;
    /**
     * Declared before the TITLE_ fields because their initializers call it, and instance
     * initializers run in textual order.
     */
    private MessageManager mm = IdeGtmMessage.get();
    
    private JTabbedPane tabMain = new JTabbedPane();

    private JLabel labelName = new JLabel();
    private JTextField textName = new JTextField();

    private JLabel labelSource = new JLabel();
    private JTextField textSource = new JTextField(); // 表达式
    
    private JLabel labelFileName = new JLabel();
    private JTextField textFileName = new JTextField();//存储文件路径
    /**
     * When checked, textSource is disabled and save stores a null source; setTable checks it
     * exactly when the table's source is null.
     */
    private JCheckBox jCBIsBastTable = new JCheckBox("是否是基表");
    
    private JLabel labelCount = new JLabel("记录数");
    private JTextField textCount = new JTextField();
    private JButton jBUpdateCount = new JButton(); 
    

    /**
     * Tab positions match the order in which init adds the tabs. init sets TAB_FK to -1 when DQL
     * is off and TAB_LEVEL to -2 when level tables are off, so those values never equal a real
     * selected index.
     */
    public byte TAB_FIELD = 0;
    public byte TAB_FK = 1;
    public byte TAB_PF = 2;
    public byte TAB_BASE = 3;
    public byte TAB_LEVEL = 4;

    
    private final String TITLE_FIELD = mm.getMessage("paneltable.normal");
    private final String TITLE_FK =  mm.getMessage("paneltable.fk");	
    private final String TITLE_PF =  mm.getMessage("paneltable.gf");
    private final String TITLE_BASE =  mm.getMessage("paneltable.basetable");
    private final String TITLE_LEVEL =  mm.getMessage("paneltable.leveltable");
    
    
    /**
     * Field tab; its field list is the one the other tabs read for their own field-name lists.
     */
    private PanelField panelField = new PanelField(){
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
        	PanelTable.this.setChanged();
        }

        // Lets the subclass select this table first through selectTab, then brings the fields tab
        // to the front.
        public void selectActiveTab() {
        	PanelTable.this.selectTab();
        	PanelTable.this.tabMain.setSelectedIndex(PanelTable.this.TAB_FIELD);
        }

        public Vector getDimNames() {
            return PanelTable.this.getDNames();
        }

        /**
         * 字段列表发生变化，，可能是删除了字段
         * 此时，需要
         * 1. 更新Table的字段列表
         * 2. 通知节点发生变化，并选择指定的字段
         */
        public void fieldChanged(List<Field> fieldList, int selectIndex) {
            // Writes the list to the Table at once, before save, so the node update in nodeChanged
            // sees the new fields.
            PanelTable.this.table.setFieldList(fieldList);
            PanelTable.this.nodeChanged(fieldList, selectIndex);
        }
    };
    private PanelFK panelFK = new PanelFK(){
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
            PanelTable.this.setChanged();
        }
        
        public void selectActiveTab() {
        	PanelTable.this.selectTab();
        	PanelTable.this.tabMain.setSelectedIndex(PanelTable.this.TAB_FK);
        }

        // Built from panelField's current list rather than from the Table, so fields added but not
        // yet saved are offered; a null list gives an empty Section.
        public Section getFieldNames() {
        	Section fieldNames = new Section();
            List<Field> fl = PanelTable.this.panelField.getFieldList();
            if( fl != null ){
            	for (int i = 0; i < fl.size(); i++) {
					fieldNames.addSection( fl.get(i).getName());
				}
            }
            return fieldNames;
        }

        /**
         * 外键中用到表格名称的地方，都需要更新
         */
        public Vector getTotalTableNames() {
            return PanelTable.this.getTableNames();// 获得所有表的名称
        }
    };
    private PanelBaseTable panelBase = new PanelBaseTable(){
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
            PanelTable.this.setChanged();
        }
        
        public void selectActiveTab() {
        	PanelTable.this.selectTab();
        	PanelTable.this.tabMain.setSelectedIndex(PanelTable.this.TAB_BASE);
        }
        
        /**
         * 基表中用到表格名称的地方，都需要更新
         */
        public Vector getTotalTableNames() {
            return PanelTable.this.getTableNames();// 获得所有表的名称
        }
    };
    
    private PanelLevelTable panelLevel = new PanelLevelTable(){
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
            PanelTable.this.setChanged();
        }
        
        public void selectActiveTab() {
        	PanelTable.this.selectTab();
        	PanelTable.this.tabMain.setSelectedIndex(PanelTable.this.TAB_LEVEL);
        }
        
        /**
         * 层表中用到表格名称的地方，都需要更新
         */
        public Vector getTotalTableNames() {
            return PanelTable.this.getTableNames();// 获得所有表的名称
        }
    };
    
    private PanelPseudoField panelPF = new PanelPseudoField(){
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
            PanelTable.this.setChanged();
        }
        public void selectActiveTab() {
        	PanelTable.this.selectTab();
        	PanelTable.this.tabMain.setSelectedIndex(PanelTable.this.TAB_PF);
        }
        // Pseudo fields may refer to plain fields or foreign keys, so field names come first, then
        // the foreign key names from panelFK's unsaved list.
        public Section getFieldNames() {
            Section fieldNames = new Section();
            List<Field> fl = PanelTable.this.panelField.getFieldList();
            if(fl != null){
            	for (int i = 0; i < fl.size(); i++) {
            		fieldNames.addSection( fl.get(i).getName() );
				}
            }
            List<ForeignKey> fkList = PanelTable.this.panelFK.getForeignKeyList();
            if( fkList != null ){
            	for (int i = 0; i < fkList.size(); i++) {
					fieldNames.addSection( fkList.get(i).getName() );
				}
            }
            return fieldNames;
        }
    };
    
    /**
     * While true, setChanged drops change notices, so filling widgets programmatically does not
     * mark the table dirty.
     */
    private boolean preventChange = false;
    /**
     * Names of every other table in the metadata, rebuilt by setTable; isValidData rejects a table
     * name found here.
     */
    private ArrayList usedNames = new ArrayList();

    private Table table;
    /**
     * Name the table had when setTable loaded it. The name key listener overwrites table's name on
     * each keystroke, so this is the only record of the loaded name, and updateAutoDimName reads
     * it.
     */
    private String oldTableName;
    private LogicMetaData lmd;
    
    /**
     * Only the field and pseudo field panels get the metadata here; the foreign key, base and
     * level panels receive it through setTable.
     */
    public void setLogicMetaData(LogicMetaData lmd){
    	this.lmd = lmd;
    	panelField.setLogicMetaData(lmd);
    	panelPF.setLogicMetaData(lmd);
    }
    
    public LogicMetaData getLogicMetaData(){
    	return lmd;
    }

    ////////////////////////////////////////////////////////////
    // Call Back define //
    ////////////////////////////////////////////////////////////
    public abstract Vector getTableNames();//获得所有表的名称

    public abstract void dataChanged();

    /**
     * 更改了表名
     * @return true - 更改成功
     *         false - 更改失败，，可能是要修改得不合法，此时需要将表名恢复
     */
    public abstract boolean changeTableName();

    public abstract void selectTab();

    public abstract Vector getDNames();

    public abstract void nodeChanged(List<Field> fieldList, int selectIndex);

    public abstract boolean saveTable();

    /**
     * 默认构造函数
     */
    public PanelTable() {
        // preventChange is raised around init so listeners fired while the widgets are built
        // report no change; finally lowers it even if init throws.
        try {
            preventChange = true;
            init();
            setMinimumSize(new Dimension(0, 0));
            resetButtonText();
        } finally {
            preventChange = false;
        }
    }

    ////////////////////////////////////////////////////////////
    // public methods区域
    ////////////////////////////////////////////////////////////
    /**
     * 设置数据到界面上
     * @param t
     */
    public void setTable(Table t, LogicMetaData lmd) {
    	// Loads the table with -1 as the field selection index handed to panelField.setFieldList.
    	setTable(t, lmd, -1);
    }
    
    /**
     * Type 1 tables disable the foreign key, pseudo field, base and level tabs and skip loading
     * them; type 0 tables show the source, file and count widgets. Example: a type 0 table with a
     * null source checks the base-table box and greys out the source field.
     */
    public void setTable(Table t, LogicMetaData lmd, int index){
        table = t;
        try {
            oldTableName = t.getName();
            usedNames.clear();
            preventChange = true;
            
            // update tab
            boolean pseudType = ( table.getType()==1 );
			// The extra tabs exist only when DQL is enabled, so their state is set only then;
			// TAB_LEVEL may be negative when level tables are off.
			if (GMGtm.isDQLEnabled()) {
				tabMain.setEnabledAt(TAB_FK, !pseudType);
				tabMain.setEnabledAt(TAB_PF, !pseudType);
				tabMain.setEnabledAt(TAB_BASE, !pseudType);
				if( TAB_LEVEL>-1 ){
				    tabMain.setEnabledAt(TAB_LEVEL, !pseudType);
				}
			}
			// If the tab left selected by the previous table is now disabled, fall back to the
			// fields tab.
			if( !tabMain.isEnabledAt( tabMain.getSelectedIndex() ) ){
				tabMain.setSelectedIndex(TAB_FIELD);
			}
			boolean tableType = table.getType() == 0;
			
			labelSource.setVisible(tableType);
			textSource.setVisible(tableType);
			
			labelFileName.setVisible(tableType);
			textFileName.setVisible(tableType);
			jCBIsBastTable.setVisible(tableType);
			labelCount.setVisible(tableType);
			textCount.setVisible(tableType);
			jBUpdateCount.setVisible(tableType);
			
			if( tableType ){
				textSource.setText( t.getSource() );
				
				textFileName.setText( t.getFileName() );
				
				jCBIsBastTable.setSelected( t.getSource()==null );
				textSource.setEnabled( ! jCBIsBastTable.isSelected() );
				
				// A failing row count read is shown as 0 instead of aborting the load.
				long rowCount = 0;
				try{
					rowCount = t.getRowCount();
				}catch(Exception e){
					rowCount = 0;
				}
				
				textCount.setText( String.valueOf(rowCount) );
			}
			
			
            textName.setText(t.getName());

            // update table
            panelField.setFieldList(t, index);
            
            // For type 1 tables these panels keep whatever they held before; save also skips them
            // for type 1, so that content is not written back.
            if (!pseudType) {
                panelFK.setForeignKeyList(t, lmd);// 设置该表的外键列表
                panelPF.setPseudoFieldList(t.getPseudoFieldList());// 设置该表的虚字段列表
                panelBase.setBaseTableList(t, lmd);
                panelLevel.setLevelTableList(t, lmd);
            }
            if (tabMain.getSelectedIndex() >= tabMain.getTabCount()) {
                tabMain.setSelectedIndex(TAB_FIELD);
            }

            // used names
            List<Table> list = lmd.getTableList();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    Table tmp = (Table) list.get(i);
                    if (tmp != t) {
                        usedNames.add(tmp.getName());
                    }
                }
            }
        } finally { 
            // Runs even when loading throws, so the menus are restored and change notices resume.
            resetMenu(); 
            preventChange = false; 
        }
    }

    /**
     * 获得原来的表名称
     * @return String
     */
    public String getOldTableName() {
        return oldTableName;
    }
    
    /**
     * 更新自动生成的维名
     */
    public void updateAutoDimName(){
    	String tableName = table.getName();
    	
    	List<Field> fl = table.getFieldList();
    	// Matched to fl by position, so it needs an entry for each index of the table's field
    	// list.
    	List<String> oldFieldNameList = panelField.getOldFieldNameList();
    	
    	Field f;
    	String dimName, defOldName, defNewName;
    	for (int i = 0; i < fl.size(); i++) {
    		f = fl.get(i);
    		if (isDimField(table, f)){
    			dimName = f.getDim().getName();
    			
    			if(StringUtils.isValidString(dimName)){
    				// The default is rebuilt from the loaded table name and the field's old name,
    				// so a field renamed in the same edit is still recognised.
    				defOldName = getDefaultDimName(oldTableName, oldFieldNameList.get(i));
    				if (dimName.equals(defOldName) ){
    					defNewName = getDefaultDimName(tableName, f.getName());
    					f.getDim().setName(defNewName);
    				}
    			}
    		}
    	}
    }
    
    private static String SEP_DIM_NAME = "_"; //维名=表名_字段名
    /**
     * 生成默认的维名
     * @param tableName
     * @param fieldName
     * @return
     */
    public static String getDefaultDimName(String tableName, String fieldName){
        if (tableName != null && fieldName != null) {
            if (tableName.equals(fieldName) ) {
                return tableName;
            } else {
                return tableName + SEP_DIM_NAME + fieldName;
            }
        } else {
            return null;
        }
    }
    
    /**
     * A dimension field is one flagged primary whose name is absent from the table's PK list. A
     * null PK list, or a field not flagged primary, gives false.
     */
    private boolean isDimField(Table t, Field f){
    	if ( f.isPrimary() ) {
            // 标记为主键但不在表的主键列表中的字段，作为维字段
            if (t.getPK() != null && !t.getPK().contains(f.getName())) {
                return true;
            }
        }
    	return false;
    }

    /**
     * Refreshes the three panels that list table names.
     */
    public synchronized void resetEnv() {
        panelFK.resetEnv();
        panelBase.resetEnv();
        panelLevel.resetEnv();

        resetButtonText();
    }
    
    /**
     * 选择指定字段名的字段
     * @param fieldName
     */
    public void selectField(String fieldName) {
        panelField.selectField(fieldName);//在PanelField上选择字段
    }

    private void resetButtonText(){
    }
    
    /**
     * 将界面的数据修改到Table上
     */
    public boolean save() {
        // 先保存表名称，如果表名称不合法，那么结束
        String tn = GMGtm.trimName(textName.getText());
        if(StringUtils.isValidString(tn)){
        	table.setName(tn);
        } else {
        	GM.showException("请填写表名后，再进行其它操作！");
        	return false;
        }
        
        // 判断是否有字段
        List<Field> fl = panelField.getFieldList();
        // A table with no fields is refused; the message tells the user to add fields first.
        if (fl == null || fl.size() < 1) {
            GM.showException("您未添加任何字段，请先添加字段后再进行其它操作！");
            return false;
        }
        // set field list
        table.setFieldList(fl);
        // Only type 0 tables carry a source expression, file name and row count.
        switch (table.getType()) {
        case 0:
            // 表达式、文件名、记录数
        	if( jCBIsBastTable.isSelected() ) table.setSource(null);
        	else table.setSource(textSource.getText());
        	table.setFileName(textFileName.getText());
        	// Surrounding blanks are trimmed; text that does not parse as a long leaves the stored
        	// row count as it was.
        	String count = textCount.getText();
        	if( count != null ) {
        		try {
        			table.setRowCount( Long.valueOf(count.trim()) );
        		} catch (NumberFormatException e) {
        			// 非数字的记录数不保存
        		}
        	}
            break;
        default:
            break;
        }
        if (table.getType() != 1) {// 设置该表的外键列表（如果不是其引用表）
            table.setForeignKeyList(panelFK.getForeignKeyList());
            table.setPseudoFieldList(panelPF.getPseudoFieldList());
            table.setBaseTableList(panelBase.getBaseTableList());
            // The level list is cleared and refilled in place, so the Table must already hold a
            // non-null list.
            List<LevelTable> lt = table.getLevelTableList();
            lt.clear();
            lt.addAll(panelLevel.getLevelTableList());
        }
        // set pk
        List pks = table.getPK();
        List newPks = panelField.getPks();
        boolean pkChanged = false;
        // 检测两个List是否相同
        if (pks == null) {
            if (newPks != null) {
                pkChanged = true;
            }
        } else {
            if (newPks == null) {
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
        }
        if (pkChanged) {
            table.setPK(newPks);
            // Called directly rather than through setChanged, so a PK change is always reported.
            dataChanged();
        }
        
        //保存成功！
        return true;
    }

    /**
     * 获取当前相关联的表
     * @return Table
     */
    public Table getTable() {
        return table;
    }

    /**
     * 定位至出错信息，包含Tab切换以及Field选择
     * @param ed
     */
    public void switch2ErrorData(ErrorData ed) {
        // Maps an error type to its tab: 0 and 9 go to fields, 1 to foreign keys, 2 to pseudo
        // fields, 3 to base tables, 4 to level tables. Only types 9, 1 and 3 are also passed to
        // the panel to pick the offending row; other types do nothing.
        switch (ed.getType()) {
        case 0:
        case 9:
            if (tabMain.getSelectedIndex() != TAB_FIELD) {
                tabMain.setSelectedIndex(TAB_FIELD);
            }

            if (ed.getType() == 9) {
                panelField.switch2ErrorData(ed);
            }

            break;
        case 1:
            if (tabMain.getSelectedIndex() != TAB_FK) {
                tabMain.setSelectedIndex(TAB_FK);
            }

            panelFK.switch2ErrorData(ed);

            break;
        case 2:
            if (tabMain.getSelectedIndex() != TAB_PF) {
                tabMain.setSelectedIndex(TAB_PF);
            }
            break;
        case 3:
            if (tabMain.getSelectedIndex() != TAB_BASE) {
                tabMain.setSelectedIndex(TAB_BASE);
            }
            panelBase.switch2ErrorData(ed);
            break;
        case 4:
            if (tabMain.getSelectedIndex() != TAB_LEVEL) {
            	tabMain.setSelectedIndex(TAB_LEVEL);
            }
            break;
        default:
        	break;
        }
    }

    ////////////////////////////////////////////////////////////
    // 接口区域
    ////////////////////////////////////////////////////////////
    public boolean addRow() {
        // Row commands act on whichever sub-panel getActivePanel picks for the selected tab.
        return getActivePanel().addRow();
    }

    public boolean removeRow() {
        return getActivePanel().removeRow();
    }

    public boolean rowUp() {
        return getActivePanel().rowUp();
    }

    public boolean rowDown() {
        return getActivePanel().rowDown();
    }

    /**
     * Checks the raw name text, not trimmed as save trims it, against emptiness and against
     * usedNames. It then checks the field panel, and the other four panels unless the table is
     * type 1, stopping at the first invalid one.
     */
    public boolean isValidData() {
        // 检测表名称合法性
        String name = textName.getText();
        if (!StringUtils.isValidString(name)) {
            selectTab();
            JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("paneltable.emptytablename"));
            return false;
        }
        if (usedNames.contains(name)) {
            selectTab();
            JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("paneltable.existtablename", name));
            return false;
        }
        // 每个子集检测
        if (!panelField.isValidData()) {
            return false;
        }
        if (table.getType() != 1) {
        	if (!panelFK.isValidData() || !panelPF.isValidData() || !panelBase.isValidData() || !panelLevel.isValidData()) {
        		return false;
        	}
        }

        return true;
    }

    /**
     * Because disabled tabs have negative TAB_ values, only tabs that exist can match; any other
     * index yields null.
     */
    private IPanelLogic getActivePanel() {
        int index = tabMain.getSelectedIndex();
        if (TAB_FIELD == index) {
            return panelField;
        } else if (TAB_FK == index) {
            return panelFK;
        } else if (TAB_PF == index) {
            return panelPF;
        } else if (TAB_BASE == index) {
            return panelBase;
        } else if (TAB_LEVEL == index) {
            return panelLevel;
        } else {
            return null;
        }
    }

    /**
     * Single gate for sub-panel and key-listener change notices; dropped while preventChange is
     * true.
     */
    private void setChanged() {
        if (preventChange)
            return;
        dataChanged();
    }

    /**
     * True when the text contains the lowercase sequence "as " anywhere, contains one of ( + - * /
     * ' ", or parses as a number above zero. Example: a+b and 12 give true, 0 and name give false.
     * A null column or any exception gives false.
     */
    private boolean isComputeColumn(String column) {
        try {
            int len = column.length();
            for (int i = 0; i < len; i++) {
                if (column.regionMatches(false, i, "as ", 0, 3)) {
                    return true;
                }
                char ch = column.charAt(i);
                if (ch == '(' || ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '\'' || ch == '"') {
                    return true;
                }
            }
            if (Double.parseDouble(column) > 0) {
                return true;
            }
            return false;
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * 初始化Table窗口
     */
    private void init() {
    	labelName.setText(GCGtm.TITLE_TABLE_NAME);//表名
    	labelSource.setText(mm.getMessage("paneltable.tablesource"));//表达式
    	labelFileName.setText(mm.getMessage("paneltable.filename"));//文件名
    	
        // 主界面添加各子Tab
        this.setLayout(new BorderLayout());
        JPanel panelMain = new JPanel();
        this.add(panelMain, BorderLayout.CENTER);
        panelMain.setLayout(new GridBagLayout());
        
        // 表名以及表达式 ==============================
        GridBagConstraints gbc = GM.getGBC(1, 1);
        panelMain.add(labelName, gbc);

        gbc = GM.getGBC(1, 2, true);
        panelMain.add(textName, gbc);

        gbc = GM.getGBC(1, 3);
        panelMain.add(labelSource, gbc);

        gbc = GM.getGBC(1, 4, true);
        panelMain.add(textSource, gbc);
        
        
        // 文件名 ==============================
        gbc = GM.getGBC(2, 1);
        panelMain.add(labelFileName, gbc);

        gbc = GM.getGBC(2, 2, true);
        // A double-click opens a file chooser. A path under Env's main path is stored relative to
        // it: main path /data with file /data/t/a.ctx stores /t/a.ctx, and other paths are stored
        // whole.
        textFileName.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
            	if( e.getClickCount()==2 ){
            		String mainPath = Env.getMainPath();
            		
            		File file = GM.dialogSelectFile("ctx", GV.lastDirectory, mm.getMessage("menu.file.open"), "");
            		if( file!=null && file.exists() ){
            			String ap = file.getAbsolutePath();
            			String sp = mainPath;
            			if(ap.startsWith(sp)){
            				textFileName.setText(ap.substring(sp.length()));
            			}else{
            				textFileName.setText(ap);
            			}
            		}
            	}
            }
          });		
        panelMain.add(textFileName, gbc);
        
        
        gbc = GM.getGBC(2, 3);
        jCBIsBastTable.setSelected(false);
        
        // Toggling enables the source field only for non-base tables and reports the change
        // through dataChanged directly, without the preventChange gate.
        jCBIsBastTable.addActionListener( new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		boolean isBT = jCBIsBastTable.isSelected();
        		if( isBT ){
        			textSource.setEnabled(false);
        		}else{
        			textSource.setEnabled(true);
        		}
                dataChanged();
			}
        });
        panelMain.add(jCBIsBastTable, gbc);
        

        // 记录数
        gbc = GM.getGBC(3, 1);
        panelMain.add(labelCount, gbc);

        gbc = GM.getGBC(3, 2, true);
        textCount.setText("0");
        panelMain.add(textCount, gbc);
        
        
        jBUpdateCount.setIcon(GM.getImageIcon("/com/brirotec/ide/dfx/query/common/resources/m_refresh.gif"));
        jBUpdateCount.setToolTipText("刷新记录数");//刷新记录数
        // Counts rows from the values currently in the widgets, not from the saved Table, and
        // shows the result without writing it to the Table.
        jBUpdateCount.addActionListener( new ActionListener(){
        	
        	public void actionPerformed(ActionEvent e) {
        		String filePath = textFileName.getText();
				String source = textSource.getText();
				boolean isBastTable =  jCBIsBastTable.isSelected();
				
				long rowCount = GMGtm.calcuteRowCount( filePath, source, isBastTable );

				textCount.setText( String.valueOf(rowCount) );
			}
        });
        gbc = GM.getGBC(3, 3);
        panelMain.add(jBUpdateCount, gbc);
        
        // 主Tab ================================
        gbc = GM.getGBC(5, 1, true, true);
        gbc.gridwidth = 4;
        panelMain.add(tabMain, gbc);
        new Dimension(1, 60);
        // 添加子Tab
        // 普通字段
        panelField.setLogicMetaData(lmd);
        tabMain.add(panelField, TITLE_FIELD);
        
        
        // Tabs are added in the order fields, foreign keys, pseudo fields, base tables, level
        // tables, matching the default indices 0 to 4. Without DQL only the fields tab exists.
        if (GMGtm.isDQLEnabled()) {
	        // 普通外键
        	tabMain.add(panelFK, TITLE_FK);
        	
	        // 虚拟字段
        	panelPF.setLogicMetaData(lmd);
        	tabMain.add(panelPF, TITLE_PF);
        	
	        // 基表
	        tabMain.add(panelBase, TITLE_BASE);
	        
	        if( GMGtm.isLevelTableEnabled() ){
		        // 层表
		        tabMain.add(panelLevel,  TITLE_LEVEL);
	        }else{
	        	TAB_LEVEL = -2;
	        }
        } else {
        	TAB_FK = -1;
        }

        // 加入监听器
        textName.addKeyListener(new KeyAdapter() {
            // On every key release the typed text is written to the table before changeTableName
            // is called. oldTableName keeps the name the table was loaded with.
            public void keyReleased(KeyEvent e) {
            	String t = textName.getText();

                table.setName(t);

                changeTableName();

                // Goes through setChanged, so edits are not reported while a table is being
                // loaded.
                setChanged();
            }
        });
        textSource.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                setChanged();
            }
        });
        
        // On each tab switch the menus are re-enabled, and the foreign key and base panels take
        // panelField's current fields so fields added since the last visit can be chosen there.
        tabMain.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	resetMenu();
                int index = tabMain.getSelectedIndex();
                if (index == TAB_FK) {
                    panelFK.resetFieldList(panelField.getFieldList());
                } else if (index == TAB_BASE) {
                    panelBase.resetFieldList(panelField.getFieldList());
                }
            }
        });
    }
    
    /**
     * Enables two menu entries by their numeric ids through SheetMetaData.
     */
    private void resetMenu() {
        // 设置资料表编辑状态下的菜单栏状态 
        SheetMetaData.enableMenus(new short[]{5121, 5123}, true);
    }
    
    /**
     * 将文件名输入框设为可获得焦点，并定位到开头
     * @param fileName	文件名称
     */
    public void selectCtxPath(String fileName){
    	// Makes the file name box focusable and puts the start of its selection at position 0.
    	textFileName.setFocusable(true);
    	textFileName.setSelectionStart(0);
    }
}
