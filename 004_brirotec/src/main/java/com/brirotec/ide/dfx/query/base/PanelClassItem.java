/*
 * Edits a list of ClassItem entries inside a vertical split pane. The top table shows each class
 * item by name and keeps the ClassItem object itself in a hidden column. The bottom tabs let the
 * user check table items, the fields (data items) of the current table, and dim items. A focus
 * change in the class table saves the old row and then shows the new one, and a focus change in
 * the table-item table does the same for fields. activeTableItemList holds deep copies of the
 * current class's table items, which are written back only as a fresh ClassItem. The preventChange
 * flag stops these cascades while the panel rearranges rows itself.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.ClassItem;
import com.brirotec.dm.query.metadata.DataItem;
import com.brirotec.dm.query.metadata.DimItem;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.TableItem;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.util.ListUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public abstract class PanelClassItem extends JSplitPane implements IPanelLogic  {
  private static final long serialVersionUID = 1L;
	/**
	 * While true, the overridden setValueAt and rowfocusChanged skip dataChanged and the save/show
	 * pair, so loading, deleting or moving rows does not save a row that is being replaced.
	 */
	private boolean preventChange = false;

  private MessageManager mm = IdeGtmMessage.get();
  final String TITLE_NAME = mm.getMessage("panelclassitem.classitemname");
  /**
   * Header of the hidden third column that stores each row's ClassItem; init hides the column by
   * this exact string, so it is used as a key and not shown as a label.
   */
  final String TITLE_CLASS_ITEM = "TITLE_CLASS_ITEM";
  private final String TITLE_INDEX = mm.getMessage("tableselectname.index");

  /**
   * Column indexes into tableClass: column 0 is the index column, 1 the editable name, 2 the
   * hidden ClassItem.
   */
  final byte COL_NAME = 1;
  final byte COL_CLASS_ITEM = 2;

  JTableEx tableClass = new JTableEx(TITLE_INDEX + "," + TITLE_NAME + "," + TITLE_CLASS_ITEM) {
    private static final long serialVersionUID = 1L;

    public void setValueAt(Object aValue, int row, int column) {
      // A value equal to the current one returns early, so re-entering the same text neither
      // writes nor fires dataChanged.
      if (!isItemDataChanged(row, column, aValue))
        return;
      super.setValueAt(aValue, row, column);
      // Checked after the write, so bulk loads still store the value and only the change
      // notification is suppressed.
      if (preventChange)
        return;
      dataChanged();
    }

    public void rowfocusChanged(int oldRow, int newRow) {
      if (preventChange)
        return;

      // The old row must be saved first, because showClassItem reloads the bottom tables and would
      // overwrite the selections not yet stored in column 2.
      saveClassItem(oldRow);
      showClassItem(newRow);
    }
  };
  private JTabbedPane tabClass = new JTabbedPane();
  private TableSelectName tableTable = new TableSelectName(mm.getMessage("panelclassitem.tableitemname")) {
    private static final long serialVersionUID = 1L;

    @Override
    protected void setDataChanged() {
      dataChanged();
    }

    @Override
    public void rowChanged(int oldRow, int newRow) {
      // Same order for fields: the old table's checked fields go into activeTableItemList before
      // tableField is reloaded for the new table.
      saveTableItem(oldRow);
      showTableItem(newRow);
    }

    // Selecting all deep-clones every item of til, as rowSelectedChanged does.
    @Override
    public void allRowsSelected(boolean allSelected) {
      if (allSelected) {
        activeTableItemList = new ArrayList<TableItem>();
        for (TableItem srcItem : til) {
          activeTableItemList.add((TableItem) srcItem.deepClone());
        }
      } else {
        activeTableItemList = null;
      }
    }

    @Override
    public void rowSelectedChanged(int row, boolean selected) {
      // Column 1 of a TableSelectName holds the item name used for all lookups by name.
      String tName = (String) tableTable.getValueAt(row, 1);
      if (selected) {
        TableItem srcItem = (TableItem) ListUtils.getListItemByName(til, tName);
        // The copy comes from the full source list til, so checking a table starts from all its
        // source properties; a name missing from til gives a blank TableItem instead.
        TableItem tableItem = srcItem == null ? null : (TableItem) srcItem.deepClone();
        if (tableItem == null)
          tableItem = new TableItem();
        if (activeTableItemList == null) {
          activeTableItemList = new ArrayList<TableItem>();
        }
        activeTableItemList.add(tableItem);
      } else {
        if (activeTableItemList == null) {
          return;
        }
        // Only the first working copy with that name is removed.
        for (int i = 0; i < activeTableItemList.size(); i++) {
          if (activeTableItemList.get(i).getName().equals(tName)) {
            activeTableItemList.remove(i);
            break;
          }
        }
      }
    }
  };
  private TableSelectName tableField = new TableSelectName(mm.getMessage("panelclassitem.fielditemname")) {
    private static final long serialVersionUID = 1L;

    @Override
    protected void setDataChanged() {
      dataChanged();
    }

    @Override
    public void allRowsSelected(boolean allSelected) {
      if (allSelected) {
        // Checking all fields also checks the table row they belong to, so saveClassItem keeps
        // those fields.
        int row = tableTable.getSelectedRow();
        if (!tableTable.isRowSelected(row)) {
          tableTable.setRowSelected(row, true);
        }
      }
    }

    @Override
    public void rowSelectedChanged(int row, boolean selected) {
      if (selected) {
        int tr = tableTable.getSelectedRow();
        if (!tableTable.isRowSelected(tr)) {
          tableTable.setRowSelected(tr, true);
        }
      }
    }
  };
  private TableSelectName tableDim = new TableSelectName(mm.getMessage("panelclassitem.dimitemname")) {
    private static final long serialVersionUID = 1L;

    @Override
    protected void setDataChanged() {
      dataChanged();
    }
  };
  private JTextField textTableFilter = new JTextField();
  private JTextField textFieldFilter = new JTextField();
  private JTextField textDimFilter = new JTextField();

  /**
   * Working copies for the class row on display; null means no table chosen. showClassItem
   * rebuilds it and saveClassItem reads it.
   */
  private List<TableItem> activeTableItemList = null;

  /**
   * Full source list of table items, read by allRowsSelected, rowSelectedChanged and
   * getDataItemNameList.
   */
  private List<TableItem> til;
  private LogicMetaData lmd;
  /**
   * Names offered in tableTable and tableDim; the filter listeners reuse them to refill after each
   * keystroke.
   */
  private Vector tableItemNames = new Vector();
  private Vector dimItemNames = new Vector();

  public PanelClassItem() {
    this(null);
  }

  public PanelClassItem(LogicMetaData lmd) {
    this.lmd = lmd;
    init();
  }

  public void setLogicMetaData(LogicMetaData lmd) {
    this.lmd = lmd;
  }

  public abstract void dataChanged();
  public abstract void selectActiveTab();
  
  public void setClassItemList(List<ClassItem> list, List<TableItem> til, List<DimItem> dil) {
    this.til = til;
    try {
      // Set before any row change so adding rows and selecting row 0 do not save a previous row or
      // report a change.
      preventChange = true;

      // Commits any open cell edit before the rows are removed.
      tableClass.acceptText();
      tableClass.removeAllRows();
      if (list != null) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
          tableClass.addRow();
          ClassItem ci = list.get(i);
          tableClass.data.setValueAt(ci.getName(), i, COL_NAME);
          tableClass.data.setValueAt(ci, i, COL_CLASS_ITEM);
        }
      }

      if (tableClass.getRowCount() > 0)
        tableClass.setRowSelectionInterval(0, 0);
      // Resets the divider to 200 on every load, overriding the SPLIT_POS set in init.
      setDividerLocation(200);

      tableItemNames.clear();
      if (til != null) {
        int count = til.size();
        for (int i = 0; i < count; i++) {
          TableItem ti = til.get(i);
          tableItemNames.add(ti.getName());
        }
      }
      dimItemNames.clear();
      if (dil != null) {
        int count = dil.size();
        for (int i = 0; i < count; i++) {
          DimItem di = dil.get(i);
          dimItemNames.add(di.getName());
        }
      }

      showClassItem(tableClass.getSelectedRow());
      enableBottom();
    } finally {
      preventChange = false;
    }
  }

  public List<ClassItem> getClassItemList() {
    // Returns null, not an empty list, when there are no rows. Column 2 reflects the current row's
    // bottom selections only after saveClassItem has run, which isValidData and row focus changes
    // trigger.
    tableClass.acceptText();
    int count = tableClass.getRowCount();
    if (count == 0)
      return null;
    List<ClassItem> list = new ArrayList<ClassItem>();
    for (int i = 0; i < count; i++) {
      ClassItem ci = (ClassItem) tableClass.data.getValueAt(i, COL_CLASS_ITEM);
      if (ci == null)
        ci = new ClassItem();
      // The name column wins over any name stored in the ClassItem, and rows never saved get a new
      // empty ClassItem.
      ci.setName(GMGtm.trimName(tableClass.data.getValueAt(i, COL_NAME)));
      list.add(ci);
    }
    return list;
  }
  
  public boolean addRow() {
    int row = tableClass.addRow();
    // The name is unique within the name column and built from a localized base text.
    String newName = GM.getTableUniqueName(tableClass, COL_NAME, mm.getMessage("panelclassitem.class"));
    tableClass.data.setValueAt(newName, row, COL_NAME);
    GMGtm.scrollTableRowToVisible(tableClass, row);
    enableBottom();
    return true;
  }
  
  /**
   * Any answer other than Yes cancels, so closing the dialog does not delete.
   */
  public boolean removeRow() {
    int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除分类项吗？", "删除", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
    if (option != JOptionPane.YES_OPTION)
      return false;

    // Guarded so the focus change caused by deletion does not save the deleted row. Afterwards the
    // bottom shows whichever row ends up selected.
    preventChange = true;
    boolean removed = tableClass.deleteSelectedRows();
    preventChange = false;
    if (!removed)
      return false;

    showClassItem(tableClass.getSelectedRow());
    enableBottom();
    return true;
  }
  
  public boolean rowUp() {
    try {
      preventChange = true;
      // The ClassItem moves with its row in column 2, so no save or show is needed; a result of -1
      // means nothing moved.
      int index = tableClass.shiftRowUp(-1);
      return index > -1;
    } finally {
      preventChange = false;
    }
  }
  
  public boolean rowDown() {
    try {
      preventChange = true;
      int index = tableClass.shiftRowDown(-1);
      return index > -1;
    } finally {
      preventChange = false;
    }
  }

  public boolean isValidData() {
    // 名称列要求输入数据
    String message = tableClass.getVerifyColumnMessage(COL_NAME, TITLE_NAME.toLowerCase());
    if (message != null) {
      selectActiveTab();
      tableClass.showErrorMessage(message);
      return false;
    }
    // Stores the current row's bottom selections into column 2 so a following getClassItemList
    // sees them.
    saveClassItem(tableClass.getSelectedRow());

    return true;
  }

  private void saveTableItem() {
    saveTableItem(tableTable.getSelectedRow());
  }

  /**
   * Finds or creates the working copy named by the table row, then replaces its data items with
   * the checked fields; no checked field gives a null list.
   */
  private void saveTableItem(int row) {
    if (row < 0)
      return;

    String tName = (String) tableTable.getValueAt(row, 1);

    if (activeTableItemList == null) {
      activeTableItemList = new ArrayList<TableItem>();
    }
    TableItem ti = (TableItem) ListUtils.getListItemByName(activeTableItemList, tName);
    if (activeTableItemList != null && activeTableItemList.size() > 0) {
      for (Iterator iterator = activeTableItemList.iterator(); iterator.hasNext();) {
        TableItem tableItem = (TableItem) iterator.next();
        if (tName.equals(tableItem.getName())) {
          ti = tableItem;
          break;
        }
      }
    }
    
    // A table whose fields were checked before the table itself was added gets a new named entry
    // here.
    if (ti == null) {
      ti= new TableItem();
      ti.setName(tName);
      activeTableItemList.add(ti);
    }

    String[] dataItemNames = tableField.getSelectedNames(null);
    List<DataItem> dil = null;
    if (dataItemNames != null && dataItemNames.length > 0) {
      dil = new ArrayList<DataItem>();
      for (int i = 0; i < dataItemNames.length; i++) {
        DataItem di = new DataItem();
        di.setName(dataItemNames[i]);
        dil.add(di);
      }
    }
    // The saved DataItems carry only a name, not the other properties of the source data items.
    ti.setDataItemList(dil);
  }

  private void showTableItem() {
    showTableItem(tableTable.getSelectedRow());
  }

  private void showTableItem(int row) {
    // With no table row, the field list is emptied.
    if (row < 0) { // -1
      tableField.setNames(new Vector());
      tableField.selectAll(false);
      return;
    }

    String tName = (String) tableTable.getValueAt(row, 1);

    if (activeTableItemList == null) {
      activeTableItemList = new ArrayList<TableItem>();
    }
    TableItem ti = (TableItem) ListUtils.getListItemByName(activeTableItemList, tName);

    Vector selectedFields = new Vector();
    if (ti != null) {
      List<DataItem> dil = ti.getDataItemList();
      if (dil != null) {
        int size = dil.size();
        for (int i = 0; i < size; i++) {
          selectedFields.add(dil.get(i).getName());
        }
      }
    }

    // The checked set comes from the working copy and the offered names come from the source list
    // til for that table.
    tableField.setExistNames(selectedFields);
    tableField.setNames(getDataItemNameList(tName), false, true);
  }

  /**
   * Builds a fresh ClassItem each time, so only the table items and dim names set here survive;
   * getClassItemList sets the name later.
   */
  private void saveClassItem(int row) {
    if (row < 0)
      return;

    ClassItem ci = new ClassItem();

    // Saves the current table's field checks first, so the last edit reaches activeTableItemList
    // before it is read.
    saveTableItem();
    String[] tableItemNames = tableTable.getSelectedNames(null);
    List<TableItem> til = null;
    if (activeTableItemList != null && tableItemNames != null && tableItemNames.length > 0) {
      til = new ArrayList<TableItem>();
      for (int i = 0; i < tableItemNames.length; i++) {
        // Only checked tables are kept, looked up by name, so working copies of unchecked tables
        // are dropped.
        TableItem ti = (TableItem) ListUtils.getListItemByName(activeTableItemList, tableItemNames[i]);
        til.add(ti);
      }
    }
    ci.setTableItemList(til);

    String[] dimItemNames = tableDim.getSelectedNames(null);
    // Dim items are stored as plain names.
    List dList = null;
    if (dimItemNames != null && dimItemNames.length > 0) {
      dList = new ArrayList();
      for (int i = 0; i < dimItemNames.length; i++) {
        dList.add(dimItemNames[i]);
      }
    }
    ci.setDimItemNameList(dList);

    tableClass.data.setValueAt(ci, row, COL_CLASS_ITEM);
  }

  private void showClassItem(int row) {
    // No selected class: drop the working copies and empty all bottom tables.
    if (row < 0) { // -1
      activeTableItemList = null;
      tableTable.setNames(new Vector());
      tableDim.setNames(new Vector());
      tableTable.selectAll(false);
      tableDim.selectAll(false);
      showTableItem();
      return;
    }

    ClassItem ci = (ClassItem) tableClass.data.getValueAt(row, COL_CLASS_ITEM);
    Vector selectedTables = new Vector();
    Vector selectedDims = new Vector();
    if (ci != null) {
      if (ci.getTableItemList() != null) {
        // Deep copies keep edits away from the stored ClassItem until saveClassItem replaces it.
        activeTableItemList = new ArrayList<TableItem>();
        List tList =  new ArrayList();
        for (Iterator iterator = ci.getTableItemList().iterator(); iterator.hasNext();) {
          TableItem ti = (TableItem) iterator.next();
          activeTableItemList.add((TableItem) ti.deepClone());
          tList.add(ti.getName());
        }
        
        if (tList != null) {
          for (int i = 0; i < tList.size(); i++) {
            selectedTables.add(tList.get(i));
          }
        }
      } else {
        // A class with no table list leaves nothing selected and no working copies.
        activeTableItemList = null;
      }

      List dList = ci.getDimItemNameList();
      if (dList != null) {
        for (int i = 0; i < dList.size(); i++) {
          selectedDims.add(dList.get(i));
        }
      }
    }
    
    tableTable.setExistNames(selectedTables);
    tableTable.setNames(tableItemNames, false, true);

    tableDim.setExistNames(selectedDims);
    tableDim.setNames(dimItemNames, false, true);

    // Reloads the fields for whichever table row is now selected in tableTable.
    showTableItem();
  }

  /**
   * Returns the data item names of the named table in til; empty when til is null, the name is
   * absent or the table has no data items. Both showTableItem and the field filter use it.
   */
  private Vector getDataItemNameList(String tableItemName) {
    Vector names = new Vector();
    if (til != null) {
      TableItem ti = (TableItem) ListUtils.getListItemByName(til, tableItemName);
      if (ti != null) {
        List<DataItem> dil = ti.getDataItemList();
        if (dil != null) {
          int size = dil.size();
          for (int i = 0; i < size; i++) {
            DataItem di = dil.get(i);
            names.add(di.getName());
          }
        } else {
          return names;
        }
      }
    }
    return names;
  }

  private void enableBottom() {
    int row = tableClass.getSelectedRow();
    // The bottom tables are usable only while a class row is selected.
    boolean enabled = row > -1;

    tableTable.setEnabled(enabled);
    tableDim.setEnabled(enabled);
  }

  private void init() {
    // 组件声明
    JPanel panelTop = new JPanel();
    JLabel jLabel1 = new JLabel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel labelTableFilter = new JLabel(mm.getMessage("panelclassitem.classkey"));
    JLabel labelFieldFilter = new JLabel(mm.getMessage("panelclassitem.fieldkey") );
    JLabel labelDimFilter = new JLabel(mm.getMessage("panelclassitem.dimkey"));
    JPanel panelTable = new JPanel(new GridLayout(1, 2));

    this.setOrientation(JSplitPane.VERTICAL_SPLIT);
    panelTop.setLayout(gridBagLayout2);

    jLabel1.setText(GCGtm.TITLE_CLASS_ITEM);

    final JPanel panelLeft = new JPanel(new GridBagLayout());
    final JPanel panelRight = new JPanel(new BorderLayout());
    panelTable.add(panelLeft);
    panelTable.add(panelRight);
    final JPanel panelDim = new JPanel(new GridBagLayout());

    tabClass.addTab(GCGtm.TITLE_TABLE_ITEM, panelTable);
    // The dim tab is added only when DQL is enabled, yet tableDim still exists and its checks are
    // still saved.
    if (GMGtm.isDQLEnabled()) {
      tabClass.addTab(GCGtm.TITLE_DIM_ITEM, panelDim);
    }

    // 左边基表选择
    GridBagConstraints gbc = GM.getGBC(1, 1);
    panelLeft.add(labelTableFilter, gbc);
    gbc = GM.getGBC(1, 2, true);
    panelLeft.add(textTableFilter, gbc);
    gbc = GM.getGBC(2, 1, true, true);
    gbc.gridwidth = 2;
    panelLeft.add(tableTable, gbc);

    // 右边字段选择
    JPanel panelField = new JPanel(new GridBagLayout());
    gbc = GM.getGBC(1, 1);
    panelField.add(labelFieldFilter, gbc);
    gbc = GM.getGBC(1, 2, true);
    panelField.add(textFieldFilter, gbc);
    gbc = GM.getGBC(2, 1, true, true);
    gbc.gridwidth = 2;
    panelField.add(tableField, gbc);
    panelRight.add(panelField, BorderLayout.CENTER);

    // 维选择
    panelDim.add(labelDimFilter, GM.getGBC(1, 1));
    gbc = GM.getGBC(1, 2, true);
    panelDim.add(textDimFilter, gbc);
    gbc = GM.getGBC(2, 1, true, true);
    gbc.gridwidth = 2;
    panelDim.add(tableDim, gbc);

    // 本面板
    add(panelTop, JSplitPane.TOP);
    add(tabClass, JSplitPane.BOTTOM);

    // panelTop
    panelTop.add(jLabel1, GM.getGBC(1, 1, true));
    // Uses the configured header color for the selection when one is set.
    if(ConfigOptions.getHeaderColor() != null){
        tableClass.setSelectionBackground(ConfigOptions.getHeaderColor() );
    }
    
    panelTop.add(new JScrollPane(tableClass), GM.getGBC(2, 1, true, true));
    GMGtm.initTable(tableClass);

    setOneTouchExpandable(true);
    setDividerSize(9);
    setDividerLocation(SPLIT_POS);

    // Hides the ClassItem column by its header key; the object stays reachable through
    // tableClass.data.
    tableClass.setColumnVisible(TITLE_CLASS_ITEM, false);

    textTableFilter.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        String filter = textTableFilter.getText();
        // Text that StringUtils.isValidString rejects becomes a null filter, which removes the
        // filtering.
        if (!StringUtils.isValidString(filter))
          filter = null;
        tableTable.setFilter(filter);
        // Refills from the full name vector with the filter applied.
        tableTable.setNames(tableItemNames, true);
      }
    });
    textFieldFilter.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        String filter = textFieldFilter.getText();
        if (!StringUtils.isValidString(filter))
          filter = null;
        tableField.setFilter(filter);
        // Filters the fields of the table row currently selected in tableTable.
        String tName = (String) tableTable.getValueAt(tableTable.getSelectedRow(), 1);
        tableField.setNames(getDataItemNameList(tName), true);
      }
    });
    textDimFilter.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        String filter = textDimFilter.getText();
        if (!StringUtils.isValidString(filter))
          filter = null;
        tableDim.setFilter(filter);
        tableDim.setNames(dimItemNames, true);
      }
    });

    // The exist color is turned off in all three selection tables.
    tableTable.setExistColor(false);
    tableDim.setExistColor(false);
    tableField.setExistColor(false);

    // Starts with the bottom tables disabled, since no class row exists yet.
    enableBottom();
  }

}
