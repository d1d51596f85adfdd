/*
 * Shows a table's fields as an editable grid inside a split pane and turns the grid back into
 * Field objects. Rows come in through setFieldList, addFields, addRow or the paste button.
 * buildFields reads the visible columns back into a list of Field objects, plus a parallel list of
 * each row's name as loaded. The model column indices 1 to 4 and 9 are fixed by the header order
 * given to fieldTable and are used directly throughout. Subclasses receive fieldChanged after
 * single-row adds, removals and moves, and dataChanged after bulk adds and pastes.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.app.common.Section;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.GCGtm;
import com.brirotec.ide.dfx.query.GMGtm;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.common.GV;
import com.brirotec.ide.dfx.query.common.TypesEx;
import com.brirotec.ide.dfx.query.common.resources.IdeCommonMessage;
import com.brirotec.ide.dfx.query.resources.IdeGtmMessage;
import com.brirotec.ide.dfx.query.swing.JTableEx;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

public abstract class PanelField extends JSplitPane implements IPanelLogic {
  private static final long serialVersionUID = 1L;

  private final byte typeOne = 1;
  private final byte typeTwo = 2;
  private final byte typeThree = 3;
  private final byte typeFour = 4;
  private final byte typeFive = 5;
  private final byte typeSix = 6;
  private final byte typeEight = 8;
  private final byte typeNine = 9;

  /**
   * msg must stay declared above the title fields, since instance initializers run in textual
   * order and those fields call msg.getMessage while they are initialized.
   */
  private MessageManager msg = IdeGtmMessage.get();
  private final String indexTitle = msg.getMessage("tableselectname.index");
  private final String dataSourceTitle = msg.getMessage("panelfield.datasource");
  private final String dimNameTitle = msg.getMessage("panelfield.dimname");

  /**
   * These literal strings serve as header titles, so initUI can hide their columns by title.
   */
  private final String formatTitle = "TITLE_FORMAT";
  private final String levelListTitle = "TITLE_LEVEL_LIST";
  private final String dimTypeTitle = "TITLE_DIM_TYPE";
  private final String oldNameTitle = "TITLE_OLD_NAME";
  private final String pkTitle = msg.getMessage("panelfield.pk");
  private final String dataTypeTitle = msg.getMessage("panelfield.datatype");

  /**
   * The comma-separated header fixes the model column indices: 0 index, 1 name, 2 primary key, 3
   * source, 4 data type, 5 format, 6 dimension name, 7 level list, 8 dimension type, 9 name as
   * loaded.
   */
  JTableEx fieldTable = new JTableEx(indexTitle+","+GCGtm.TITLE_FIELD_TITLE +","+pkTitle+","+
      dataSourceTitle+","+dataTypeTitle
      +","+this.formatTitle
      +","+dimNameTitle+","+levelListTitle
      +","+this.dimTypeTitle+","+this.oldNameTitle) {
    private static final long serialVersionUID = 1L;

    // Returns the row's column 1 name in upper case, or null when the table has no rows or the
    // cell holds no valid string.
    public String getValueName(int row) {
      if (fieldTable.data == null || fieldTable.data.getRowCount() < 1) {
        return null;
      }
      Object obj = fieldTable.data.getValueAt(row, 1);
      if (!StringUtils.isValidString(obj)) {
        return null;
      } else {
        return ((String) obj).toUpperCase();
      }
    }
  };

  private JButton btnCopy = GMGtm.getIconButton((byte) 5);
  private JButton btnPaste = GMGtm.getIconButton((byte) 6);
  /**
   * Set true around programmatic edits to the table and cleared afterwards; several methods clear
   * it in a finally block so an exception does not leave it set.
   */
  private boolean adjusting = false;
  private JTextField filterField = new JTextField();
  private LogicMetaData logicMetaData;
  private Table currentTable;
  /**
   * Filled by buildFields with one entry per built Field, in the same order, so index i gives the
   * loaded name of the i-th returned field.
   */
  private List<String> oldFieldNames = null;

  /**
   * True only while addFields runs; notifyFieldChanged returns early while it is set.
   */
  private boolean addingFields = false;

  public PanelField() {
    this(null);
  }

  public PanelField(LogicMetaData lmd) {
    logicMetaData = lmd;
    initUI();
  }

  public void setLogicMetaData(LogicMetaData lmd) {
    logicMetaData = lmd;
  }

  public abstract Vector getDimNames();

  public abstract void dataChanged();

  public abstract void fieldChanged(List<Field> fieldList, int selectedIndex);

  /**
   * table must not be null. row is the row to select after filling; fillTable falls back to row 0
   * when row is past the end.
   */
  public void setFieldList(Table table, int row) {
    this.currentTable = table;
    fillTable(table.getFieldList(), row);
    List<?> loaded = table.getFieldList();
    // Column 9 is written after filling because fillRow clears it; with 5 loaded fields and 5
    // rows, each row i gets the name of field i.
    adjusting = true;
    for (int i = 0; loaded != null && i < loaded.size() && i < fieldTable.getRowCount(); i++) {
      fieldTable.data.setValueAt(((Field) loaded.get(i)).getName(), i, 9);
    }
    adjusting = false;
  }
 

  private void refreshTable(List<Field> fl) {
    fillTable(fl, -1);
  }
  
  
/**
 * Pending cell edits are committed before the rows are removed. An index past the last row becomes
 * 0, or -1 for an empty table, and -1 selects nothing: index 7 with 3 rows selects row 0.
 */
private void fillTable(List<Field> fl, int index) {
    try {
      fieldTable.acceptText();
      fieldTable.removeAllRows();
      adjusting = true;
      if (fl != null) {
        int count = fl.size();
        for (int i = 0; i < count; i++) {
          Field f = fl.get(i);
          int row = fieldTable.addRow();
          fillRow(row, f);
        }
      }
      if (index > fieldTable.getRowCount() - 1) {
        if (fieldTable.getRowCount() > 0) {
          index = 0;
        } else {
          index = -1;
        }
      }
      if (index > -1) {
        fieldTable.selectRow(index);
        GMGtm.scrollTableRowToVisible(fieldTable, index);
      }
      refreshSelection();
    } finally {
      adjusting = false;
    }
  }

  /**
   * With no current table the method returns before writing, so the row keeps whatever values it
   * already had. Key state comes from whether the field name is in the table's key list, not from
   * the Field itself.
   */
  private void fillRow(int row, Field f) {
    if (this.currentTable == null) {
      return;
    }

    @SuppressWarnings("unchecked")
    List<String> pks = this.currentTable.getPK();

    boolean isPk = pks != null && pks.contains(f.getName());

    // Column 9 is hidden and keeps the name as loaded. buildFields reports it through
    // getOldFieldNameList so callers can map renamed fields. setFieldList writes it and sorting
    // carries it over; rows filled here, or created by addRow, addFields or text paste, leave it null.
    fieldTable.data.setValueAt(f.getName(), row, 1);
    fieldTable.data.setValueAt(null, row, 9);

    fieldTable.data.setValueAt(new Boolean(isPk), row, 2);

    fieldTable.data.setValueAt(f.getSource(), row, 3);

    // Column 4 holds the internal byte code; buildFields converts it back to an SQL type through
    // TypesEx.getSQLType.
    byte type = TypesEx.getTypeBySQLType(f.getDataType());
    fieldTable.data.setValueAt(new Byte(type), row, 4);

    // Columns 6 and 8 are written only when the field has a dimension; otherwise they keep their
    // previous values.
    if (f != null && f.getDim() != null) {
      fieldTable.data.setValueAt(f.getDim().getName(), row, 6);
    }

    if (f != null && f.getDim() != null) {
      fieldTable.data.setValueAt(new Integer(f.getDim().getDataType()), row, 8);
    }
  }
  
  public List<Field> getFieldList() {
    fieldTable.acceptText();
    return buildFields(false);
  }

  /**
   * Collects the column 1 names of rows whose key checkbox is ticked, in row order; an empty table
   * yields an empty list.
   */
  public List<String> getPks() {
    fieldTable.acceptText();
    List<String> pks = new ArrayList<>();
    int count = fieldTable.getRowCount();
    if (count < 1) {
      return pks;
    }
    for (int i = 0; i < count; i++) {
      // A row whose column 2 holds no Boolean TRUE counts as not a key.
      boolean isPk = Boolean.TRUE.equals(fieldTable.data.getValueAt(i, 2));
      if (isPk) {
        pks.add((String) fieldTable.data.getValueAt(i, 1));
      }
    }
    return pks;
  }

  /**
   * Builds one Field per row, or per selected row when copySelectedRows is true. In that case it
   * also puts the rows on the clipboard as text, one CRLF-separated line per field. An empty table
   * returns before oldFieldNames is replaced.
   */
  @SuppressWarnings("unused")
  private List<Field> buildFields(boolean copySelectedRows) {
    int count = fieldTable.getRowCount();
    List<Field> list = new ArrayList<>();
    if (count == 0) {
      return list;
    }
    int sel = fieldTable.getSelectedRow();
    Object tmp;
    this.oldFieldNames = new ArrayList<String>();

    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < count; i++) {

      if (copySelectedRows && !fieldTable.isRowSelected(i)) {
        continue;
      }
      Field f = new Field(this.logicMetaData);
      if (buf.length() > 0) {
        buf.append("\r\n");
      }
      tmp = fieldTable.data.getValueAt(i, 1); 
      f.setName(tmp == null ? null : GMGtm.trimName(tmp));
      tmp = fieldTable.data.getValueAt(i, 9); 
      this.oldFieldNames.add(tmp == null ? null : GMGtm.trimName(tmp));
      buf.append(f.getName()+"\t");
      tmp = fieldTable.data.getValueAt(i, 2); 
      f.setPrimary(Boolean.TRUE.equals(tmp));
      buf.append(String.valueOf(f.isPrimary())+"\t");
      tmp = fieldTable.data.getValueAt(i, 3); 
      f.setSource(tmp == null ? null : GMGtm.trimName(tmp));
      buf.append(f.getSource()+"\t");
      tmp = fieldTable.data.getValueAt(i, 4); 
      // The type defaults to VARCHAR. A Byte code maps through TypesEx.getSQLType, a String is
      // first parsed as a byte code, and a parse failure keeps VARCHAR.
      int dataType = Types.VARCHAR;
      if (tmp instanceof Byte) {
        byte type = ((Byte) tmp).byteValue();
        dataType = TypesEx.getSQLType(type);
      } else if (tmp instanceof String) {
        try {
          byte type = Byte.parseByte((String) tmp);
          dataType = TypesEx.getSQLType(type);
        } catch (Exception ex) {}
      }
      f.setDataType(dataType);
      buf.append(f.getDataType()+"\t");

      tmp = fieldTable.data.getValueAt(i, 6);
      // The dimension name and type are copied only when the new Field already has a dimension
      // object; a null column 6 becomes an empty name and a null column 8 becomes type 0.
      if (f!=null && f.getDim()!=null) {
        f.getDim().setName(tmp == null ? "" : GMGtm.trimName(tmp));
      }

      tmp = fieldTable.data.getValueAt(i, 8);
      if (tmp == null) {
        if (f!=null && f.getDim()!=null) {
          f.getDim().setDataType(0);
        }
      } else {
        if (f!=null && f.getDim()!=null) {
          f.getDim().setDataType(((Integer) tmp).intValue());
        }
      }

      list.add(f);
    }
    if (copySelectedRows) {
      GM.clipBoard(buf.toString());
    }
    return list;
  }

  /**
   * Returns the list from the last buildFields call that found rows, or null before any such call,
   * so call getFieldList first when the current names are needed.
   */
  public List<String> getOldFieldNameList() {
    return this.oldFieldNames;
  }

  /**
   * Selects the row whose name equals the failing field's name exactly, case included; if several
   * rows match, the last one stays selected because each match replaces the selection.
   */
  public void switch2ErrorData(ErrorData ed) {
    if (ed == null || ed.getObj() == null) {
      return;
    }
    if (ed.getObj() instanceof Field) {
      Field f = (Field) ed.getObj();
      String fName = f.getName();
      if (!StringUtils.isValidString(fName)) {
        return;
      }
      fieldTable.acceptText();
      for (int i = 0; i < fieldTable.getRowCount(); i++) {
        Object name = fieldTable.data.getValueAt(i, 1);
        if (fName.equals(name)) {
          adjusting = true;
          fieldTable.setRowSelectionInterval(i, i);
          adjusting = false;
        }
      }
    }
  }


  /**
   * Selects the first row whose name equals fieldName exactly; unlike switch2ErrorData, it does
   * not commit pending edits first.
   */
  public void selectField(String fieldName) {
    if (fieldName == null) {
      return;
    }
    int size = fieldTable.getRowCount();
    for (int i = 0; i < size; i++) {
      if (fieldName.equals(fieldTable.data.getValueAt(i, 1))) {
        fieldTable.selectRow(i);
        return;
      }
    }
  }

  /**
   * Rebuilds the whole field list from the grid on every call and passes it, with the selected row
   * index (-1 when none), to fieldChanged.
   */
  private void notifyFieldChanged() {
    if (this.addingFields) {
      return;
    }
    this.fieldChanged(buildFields(false), fieldTable.getSelectedRow());
  }

  private void refreshSelection() {
    int selRow = fieldTable.getSelectedRow();
  }
  
  public void setDataChanged() {
    dataChanged();
  }
  
  /**
   * Appends each name not already in column 1 and uses the name as its source too. New names are
   * not added to oldNames during the loop, so a name repeated within fields is added twice.
   * dataTypes may be null, which gives every new row type code 11; otherwise it must be at least
   * as long as fields. dataChanged runs only when the loop completes without throwing.
   */
  public void addFields(String[] fields, int[] dataTypes) {
    try {
      this.addingFields = true;
      Section oldNames = new Section();
      Object tmp;
      for (int i = 0; i < fieldTable.getRowCount(); i++) {
        tmp = fieldTable.data.getValueAt(i, 1);
        if (StringUtils.isValidString(tmp)) {
          oldNames.addSection((String) tmp);
        }
      }
      int r;
      for (int i = 0; i < fields.length; i++) {
        if (!oldNames.containsSection(fields[i])) {
          r = fieldTable.addRow();
          fieldTable.data.setValueAt(fields[i], r, 1);
          byte type = (dataTypes == null ? (byte) 11
              : TypesEx.getTypeBySQLType(dataTypes[i]));
          fieldTable.data.setValueAt(Boolean.FALSE, r, 2);
          fieldTable.data.setValueAt(new Byte(type), r, 4);
          fieldTable.data.setValueAt(fields[i], r, 3);
        }
      }
    } finally {
      this.addingFields = false;
    }
    dataChanged();
  }

  /**
   * A new row gets a name made unique within column 1 from the field-name title, no key, and type
   * code 11, the same default that addFields and fillRowData use. Always returns true.
   */
  public boolean addRow() {
    String name = GM.getTableUniqueName(fieldTable, 1, GCGtm.TITLE_FIELD_NAME);
    int r = fieldTable.addRow();
    fieldTable.data.setValueAt(name, r, 1);
    fieldTable.data.setValueAt(Boolean.FALSE, r, 2);
    fieldTable.data.setValueAt(new Byte((byte) 11), r, 4);
    GMGtm.scrollTableRowToVisible(fieldTable, r);
    refreshSelection();

    notifyFieldChanged();
     return true;
  }

 
  /**
   * Returns false when nothing is selected, when the answer is anything but yes (a closed dialog
   * included), or when deletion reports no change; fieldChanged is sent only after a successful
   * deletion.
   */
  public boolean removeRow() {
    if (fieldTable.getSelectedRow() < 0) {
      JOptionPane.showMessageDialog(GV.appFrame, "请选择要删除的字段。");
      return false;
    }
    int option = JOptionPane.showOptionDialog(GV.appFrame, "确定要删除字段吗？", "删除", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
    if (option != JOptionPane.YES_OPTION) {
      return false;
    }
    this.adjusting = true;
    boolean removed = fieldTable.deleteSelectedRows();
    this.adjusting = false;
    if (!removed) {
      return false;
    }

    refreshSelection();
    notifyFieldChanged();
    return true;
  }
 
  /**
   * Returns true when the table reports a moved row (an index above -1); fieldChanged is sent
   * either way.
   */
  public boolean rowUp() {
    try {
      this.adjusting = true;
      int index = fieldTable.shiftRowUp(-1);
      notifyFieldChanged();
      return index > -1;
    } finally {
      this.adjusting = false;
    }

  }
 
  public boolean rowDown() {
    try {
      this.adjusting = true;
      int index = fieldTable.shiftRowDown(-1);
      notifyFieldChanged();
      return index > -1;
    } finally {
      this.adjusting = false;
    }
  }

  public abstract void selectActiveTab();

  /**
   * A null column 2 counts as not a key; any other value is cast to Boolean.
   */
  public boolean isPrimaryKey(int row) {
    Object pk = fieldTable.data.getValueAt(row, 2);
    return pk != null && ((Boolean) pk).booleanValue();
  }
  
  /**
   * Fails on the first problem reported for column 1, then on the first case-insensitive duplicate
   * name: with rows "Id" and "ID", the second row triggers the repeat message. Each failure calls
   * selectActiveTab before showing its message. On success the previously selected row is selected
   * again.
   */
  public boolean isValidData() {
    String message = fieldTable.getVerifyColumnMessage(1, GCGtm.TITLE_FIELD_TITLE.toLowerCase(), false);
    if (message != null) {
      selectActiveTab();
      fieldTable.showErrorMessage(message);
      return false;
    }
    Section keys = new Section();
    String key;
    MessageManager mm = IdeCommonMessage.get();
    for (int i = 0; i < fieldTable.getRowCount(); i++) {
      key = (String) fieldTable.data.getValueAt(i, 1);
      for (int j = 0; j < keys.size(); j++) {
        if (keys.getSection(j).equalsIgnoreCase(key)) {
          selectActiveTab();
          fieldTable.showErrorMessage(mm.getMessage("jtableex.repeat") + GCGtm.TITLE_FIELD_TITLE.toLowerCase() + "："
              + key);
          return false;
        }
      }
      keys.addSection(key);
    }

    int row = fieldTable.getSelectedRow();
    for (int i = 0; i < fieldTable.getRowCount(); i++) {
    }
    adjusting = true;
    if (row > -1) {
      fieldTable.setRowSelectionInterval(row, row);
    }
    adjusting = false;
    return true;
  }

  /**
   * Typing searches from the first row; Enter searches from the row after the selection and wraps.
   * With 10 rows and row 7 selected, Enter searches rows 8 and 9, then rows 0 to 8. With the last
   * row selected, the first range is empty and the wrap covers every row.
   */
  private void selectFilterMatch(boolean fromFirstRow) {
    int lastRow = fieldTable.getRowCount() - 1;
    int row;
    if (fromFirstRow) {
      row = findMatchRow(0, lastRow);
    } else {
      int startRow = fieldTable.getSelectedRow();
      if (startRow < 0) {
        startRow = 0;
      } else {
        startRow++;
      }
      row = findMatchRow(startRow, lastRow);
      if (row < 0 && startRow > 0) {
        row = findMatchRow(0, Math.min(startRow, lastRow));
      }
    }
    if (row >= 0) {
      this.adjusting = true;
      fieldTable.selectRow(row);
      this.adjusting = false;
      GMGtm.scrollTableRowToVisible(fieldTable, row);
    }
  }

  /**
   * A case-insensitive prefix match anywhere in the range wins over an earlier pattern match: for
   * filter "id", rows "order_id" then "id" give row 1, not row 0.
   */
  private int findMatchRow(int startRow, int endRow) {
    int row = findMatch(startRow, endRow, true); 
    if (row < 0) {
      row = findMatch(startRow, endRow, false); 
    }
    return row;
  }

  /**
   * The filter is compiled before either pass. So an empty filter, or one that is not a valid
   * regular expression, returns -1 even for the prefix pass: "(" finds nothing even when a name
   * starts with it.
   */
  private int findMatch(int startRow, int endRow, boolean startWith) {
    String filter = filterField.getText();
    if (!StringUtils.isValidString(filter)) {
      return -1;
    }

    Pattern p = null;
    try {
      p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
    } catch (Throwable t) {
      return -1;
    }
    Object o;
    String name;
    Matcher m;
    for (int i = startRow; i <= endRow; i++) {
      o = fieldTable.data.getValueAt(i, 1);
      if (o == null) {
        continue;
      }
      name = (String) o;
      if (startWith) {
        if (name.toLowerCase().startsWith(filter.toLowerCase())) {
          return i;
        }
      } else {
        if (p != null) {
          m = p.matcher(name);
          if (m.find()) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Kept between clicks so that repeated double-clicks on the same column alternate the sort
   * direction.
   */
  private int sortColumn = -1;
  private boolean sortDescending = false;
  /**
   * Static, so a copy made in one panel is seen by the paste button of every instance of this
   * class.
   */
  private static List<Field> clipFields = null;

  /**
   * Old names are captured before sorting, keyed by Field identity so that fields which compare
   * equal stay distinct, because refreshing the table clears column 9 through fillRow. Only
   * columns 1 to 4 sort; any other column returns without changing the sort state. A newly chosen
   * column sorts ascending first, and each repeat double-click flips the direction. After the
   * refresh no row is selected.
   */
  private void sortByColumn(int col) {
    fieldTable.acceptText();
    List<Field> fl = getFieldList();
    List<String> olds = getOldFieldNameList();
    Map<Field, String> oldNameMap = new IdentityHashMap<Field, String>();
    for (int i = 0; i < fl.size(); i++) {
      oldNameMap.put(fl.get(i), olds.get(i));
    }
    byte sortType;
    switch (col) {
      case 1:
        sortType = FieldComparator.TYPE_NAME;
        break;
      case 2:
        sortType = FieldComparator.TYPE_PK;
        break;
      case 3:
        sortType = FieldComparator.TYPE_SRC;
        break;
      case 4:
        sortType = FieldComparator.TYPE_DATA_TYPE;
        break;
      default:
        return;
    }
    if (col != sortColumn) {
      sortDescending = false;
      sortColumn = col;
    }
    Collections.sort(fl, new FieldComparator(sortType, sortDescending));
    refreshTable(fl);
    adjusting = true;
    for (int i = 0; i < fl.size() && i < fieldTable.getRowCount(); i++) {
      fieldTable.data.setValueAt(oldNameMap.get(fl.get(i)), i, 9);
    }
    adjusting = false;
    sortDescending = !sortDescending;
  }

  /**
   * Produces the same text that buildFields puts on the clipboard: name, key flag, source and SQL
   * type, each followed by a tab, with CRLF between fields. Returns null for a null list.
   */
  private String toText(List<Field> fl) {
    if (fl == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer();
    Field f;
    int size = fl.size();
    for (int i = 0; i < size; i++) {
      f = fl.get(i);
      if (i > 0) {
        buf.append("\r\n");
      }
      buf.append(f.getName()+"\t");
      buf.append(String.valueOf(f.isPrimary())+"\t");
      buf.append(f.getSource()+"\t");
      buf.append(f.getDataType()+"\t");
    }
    return buf.toString();
  }

  /**
   * Maps pasted columns to the grid in order: name, key flag, source, data type. A shorter row
   * stops early and leaves the later cells as addRow left them. A key-flag string becomes TRUE
   * only for "true", ignoring case.
   */
  private void fillRowData(int row, Object[] rowData) {
    int len = rowData.length;
    fieldTable.data.setValueAt(rowData[0], row, 1);
    if (len < 2) {
      return;
    }
    Object pk = rowData[1];
    Boolean isPK = Boolean.FALSE;
    if (pk != null) {
      if (pk instanceof String) {
        isPK = Boolean.valueOf(((String) pk));
      } else if (pk instanceof Boolean) {
        isPK = (Boolean) pk;
      }
    }
    fieldTable.data.setValueAt(isPK, row, 2);

    if (len < 3) {
      return;
    }
    fieldTable.data.setValueAt(rowData[2], row, 3);

    if (len < 4) {
      return;
    }
    // A numeric string is read as an SQL type and mapped to a code, so text made by toText
    // converts back correctly. A Number is taken as the code itself, and anything else, or a parse
    // failure, keeps code 11.
    Object oType = rowData[3];
    byte type = 11;
    if (oType != null) {
      if (oType instanceof String) {
        try {
          int iType = Integer.parseInt((String) oType);
          type = TypesEx.getTypeBySQLType(iType);
        } catch (Exception ex) {}
      } else if (oType instanceof Number) {
        type = ((Number) oType).byteValue();
      }
    }
    fieldTable.data.setValueAt(new Byte(type), row, 4);
    if (len < 5) {
      return;
    }
  }

  /**
   * Builds one top pane: a row holding the title, copy and paste buttons, filter label and filter
   * field, with the table below it spanning five grid columns. The later divider calls override
   * the earlier ones.
   */
  private void initUI() {
    this.setOrientation(VERTICAL_SPLIT);
    this.setOneTouchExpandable(true);
    this.setDividerSize(9);
    this.setDividerLocation(SPLIT_POS);
    JPanel panelTop = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = GM.getGBC(1, 1, true);
    panelTop.add(new JLabel(GCGtm.TITLE_FIELD_NAME), gbc);
    gbc = GM.getGBC(1, 2);
    gbc.insets = new Insets(3, 3, 3, 3);
    panelTop.add(btnCopy, gbc);
    gbc = GM.getGBC(1, 3);
    gbc.insets = new Insets(3, 3, 3, 10);
    panelTop.add(btnPaste, gbc);
    panelTop.add(new JLabel(msg.getMessage("panelfield.labelkey")), GM.getGBC(1, 4));
    panelTop.add(filterField, GM.getGBC(1, 5));
    gbc = GM.getGBC(2, 1, true, true);
    gbc.gridwidth = 5;
    if (ConfigOptions.getHeaderColor() != null) {
      fieldTable.setSelectionBackground(ConfigOptions.getHeaderColor());
    }
    panelTop.add(new JScrollPane(fieldTable), gbc);
    this.setTopComponent(panelTop);
    this.setBottomComponent(null);
    this.setOneTouchExpandable(false);
    this.setDividerSize(1);
    fieldTable.setColumnDropDown(4, TypesEx.listCodeTypes(), TypesEx.listDispTypes());
    GMGtm.initTable(fieldTable);
    fieldTable.setColumnCheckBox(2);

    fieldTable.setColumnFixedWidth(2, 80);

    // Columns are hidden by header title, so these title fields must match the text given to the
    // fieldTable header.
    fieldTable.setColumnVisible(this.dimNameTitle, false);
    fieldTable.setColumnVisible(this.formatTitle, false);
    fieldTable.setColumnVisible(this.levelListTitle, false);
    fieldTable.setColumnVisible(this.dimTypeTitle, false);
    fieldTable.setColumnVisible(this.oldNameTitle, false);

    filterField.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        selectFilterMatch(e.getKeyCode() != KeyEvent.VK_ENTER);
      }
    });
    refreshSelection();
    Dimension d = new Dimension(100, 25);
    filterField.setMinimumSize(d);
    filterField.setPreferredSize(d);
    JTableHeader header = fieldTable.getTableHeader();
    header.setToolTipText(msg.getMessage("tablelistview.labelsort"));
    header.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2) {
          return;
        }
        // columnAtPoint gives -1 outside any column, which sortByColumn ignores through its
        // default case.
        int col = fieldTable.columnAtPoint(e.getPoint());
        sortByColumn(col);
      }
    });
    btnCopy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        fieldTable.acceptText();
        // With a selection only the selected rows are copied, otherwise all rows. clipFields keeps
        // the Field objects, so a paste whose clipboard text still matches can refill rows from
        // them instead of parsing text.
        List<Field> fl = buildFields(fieldTable.getSelectedRowCount() > 0);
        String flStr = toText(fl);
        GM.clipBoard(flStr);
        clipFields = fl;
      }
    });

    btnPaste.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        String sysClip = GM.clipBoard();
        if (!StringUtils.isValidString(sysClip)) {
          return;
        }
        try {
          adjusting = true;
          boolean isPaste = false;
          int size = 0;
          // The stored Field objects are reused only when the clipboard text still equals their
          // toText form; otherwise the clipboard is parsed into a matrix. The early returns inside
          // try still clear adjusting in the finally block.
          if (clipFields != null) {
            String flStr = toText(clipFields);
            if (flStr != null && flStr.equals(sysClip)) {
              List<Field> fl = clipFields;
              Field f;
              size = fl.size();
              if (size == 0) {
                return;
              }
              for (int i = 0; i < size; i++) {
                int r = fieldTable.addRow();
                f = fl.get(i);
                fillRow(r, f);
              }
              isPaste = true;
            }
          }
          if (!isPaste) {
            Matrix m = GMGtm.getStringMatrix(sysClip);
            if (m == null) {
              return;
            }
            size = m.getRowSize();
            if (size == 0) {
              return;
            }
            if (m.getColSize() == 0) {
              return;
            }
            for (int i = 0; i < size; i++) {
              int r = fieldTable.addRow();
              Object[] rowData = m.getRow(i);
              fillRowData(r, rowData);
            }
            isPaste = true;
          }
          if (isPaste) {
            // Pasted rows are appended at the end, so they are the last size rows: with 3 existing
            // rows and 2 pasted, rows 3 to 4 are selected.
            int row2 = fieldTable.getRowCount() - 1;
            int row1 = row2 - size + 1;
            fieldTable.setRowSelectionInterval(row1, row2);
            refreshSelection();
            dataChanged();
          }
         } finally {
          adjusting = false;
        }
      }
    });
  }
}
