/*
 * Shows and edits the properties of the cells selected in the grid editor as a two-level JTable.
 * Three section header rows (value, display, alignment) can be folded, and each is followed by
 * child rows that carry a property id in column 4 and a type in column 5. refresh pulls values and
 * expressions from two IByteMaps keyed by property id: it writes visible rows straight into the
 * model and rebuilds the cached rows of folded sections. Edits come back through setValueAt, which
 * sends the value property to the cell set as commands and every other property through the
 * editor's setProperty. Which sections are open is kept as a bit mask that
 * saveTableExpandStatement writes to the config file.
 */
package com.brirotec.ide.gex.base;

import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.ConfigFile;
import com.brirotec.ide.common.GM;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.control.JTableImageEditor;
import com.brirotec.ide.common.control.JTableImageRenderer;
import com.brirotec.ide.common.control.PropertyNameRender;
import com.brirotec.ide.common.control.TablePropertyBase;
import com.brirotec.ide.common.dialog.DialogCellFormat;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.ControlUtils;
import com.brirotec.ide.gex.dialog.DialogExpression;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import com.brirotec.util.Variant;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

/**
 * Model columns: 0 is a Byte fold state (0 folded header, 1 open header, 2 child row, 5 last child
 * of a section, and 3 and 4 a folded/open pair that mouseClicked swaps), 1 is the caption, 2 the
 * value, 3 the expression, 4 the property id and 5 the property type; header rows hold ID_TYPE in
 * both 4 and 5.
 */
public class TableProperty extends TablePropertyBase {
  private MessageManager mm = IdeGexMessage.get();
  
  private final String valueCaption = mm.getMessage("tableproperty.value");
  private final String dispCaption = mm.getMessage("tableproperty.disp");
  private final String sectionCaption = mm.getMessage("tableproperty.section");
  
  /**
   * Bit positions in nStatement for the three sections; getSectionType maps a header caption to
   * one of them.
   */
  private final byte valueType = 2;
  private final byte dispType = 3;
  private final byte sectionType = 4;
  
  /**
   * Marks header rows in columns 4 and 5; any row whose column 4 holds this value is a section
   * header, not a property.
   */
  public static final byte ID_TYPE = -1;
  
  //属性名称
  String[] name = new String[]{
      "", 
      mm.getMessage("tableproperty.propname"),
      mm.getMessage("tableproperty.value"),
      mm.getMessage("tableproperty.exp"),
      "PropertyID",
      "PropertyType"
  }; 
  
  //可展开的输入项，每一位对应一个分组的展开状态
  private int nStatement = 0xffff;
  /**
   * Config key under which the fold mask nStatement is read in the constructor and written by
   * saveTableExpandStatement.
   */
  private final String TABLE_STATEMENT = "TABLE_STATEMENT";
  
  /**
   * Maps a section caption to the ArrayList of Object[] child rows kept while that section is
   * folded; insertRowsAt reads it when the section opens and refresh replaces it with freshly
   * filled rows.
   */
  private HashMap cacheRows = new HashMap();
  
  //当前所选择单元的区域
  private byte selectState = 0;
  
  private boolean bSetting = false; //置true时指当前正在刷新单元格，避免循环。

  public TableProperty()
  {
    this.setToolTipText(mm.getMessage("tableproperty.proplist"));
    this.setMinimumSize(new Dimension(0, 0));

    data.setColumnIdentifiers(name);

    selectState = 0;
    // Reads the saved fold mask before any header row is built; if there is no config file or the
    // stored text is not an int, the exception is swallowed and every section starts open with
    // 0xffff.
    try
    {
      if (ConfigFile.getConfigFile() != null)
        nStatement = Integer.parseInt(ConfigFile.getConfigFile().getAttrValue(TABLE_STATEMENT));
    }
    catch (Throwable e)
    {

    }
    
    // Column 0 holds the fold icon, so it is kept narrow and gets image editor and renderer;
    // column 3 edits expressions as plain text.
    TableColumn c = this.getColumn(0);
    c.setMaxWidth(20);
    c.setCellEditor(new JTableImageEditor());
    c.setCellRenderer(new JTableImageRenderer());
    c = this.getColumn(1);
    c.setCellRenderer(new PropertyNameRender());
    c.setPreferredWidth(145);
    c.setMaxWidth(160);
    c = this.getColumn(2);
    c.setCellEditor(new EachRowEditor(this));
    c.setCellRenderer(new EachRowRenderer());
    c = this.getColumn(3);
    c.setCellEditor(this.getDefaultCellEditor(new JTextField(), this));
    c.setCellRenderer(new ExpressionRenderer());
    // Columns 4 and 5 are hidden from view but stay in the model, where every method reads the
    // property id and type from them.
    this.setColumnVisible("PropertyID", false);
    this.setColumnVisible("PropertyType", false); //绑定列用

    this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.setColumnSelectionAllowed(true);
    this.setRowSelectionAllowed(true);
  }
  
  /**
   * Writes the fold mask back as a decimal string, e.g. 0xffff with the display section folded is
   * 0xfff7, stored as "65527"; any failure is ignored.
   */
  public void saveTableExpandStatement()
  {
    try
    {
      if (ConfigFile.getConfigFile() != null)
        ConfigFile.getConfigFile().setAttrValue(TABLE_STATEMENT, String.valueOf(nStatement));
    }
    catch (Throwable e)
    {

    }
  }

  /**
   * 鼠标单击事件
   */
  public void mouseClicked(MouseEvent e) {
    super.mouseClicked(e);
    // Only a left click in column 0 on a row whose state cell is a Byte does anything; child rows
    // hold 2 or 5, which match no case, so their byte is written back unchanged.
    if (e.getButton() != MouseEvent.BUTTON1) return;
    
    int row = this.getSelectedRow(), col = this.getSelectedColumn();
    byte value;
    if(col != 0) return;
    if(data.getValueAt(row, col) == null) return;
    if(!(data.getValueAt(row, col) instanceof Byte)) return;
    value = ((Byte)(data.getValueAt(row, col))).byteValue();
    
    byte realVal = value;

    ArrayList rows = new ArrayList();
    
    String cap = (String)data.getValueAt(row, 1);

    // Commits any open edit before rows are inserted or removed, so the editor does not write into
    // a row that has moved.
    this.acceptText();
    switch(value){
    // States 0 and 3 open the section: its rows, cached ones if present, go right below the header
    // and the section's bit is set.
    case 0:     //展开
    case 3:      
      realVal = 1;
      this.insertRowsAt(cap, row + 1);
      //展开后记录，下次进来时直接展开
      this.setExpand(true, getSectionType(cap));
      break;
    case 1:    //折叠
    case 4:
      realVal = 0;
      //缓存数据
      while(row + 1 < data.getRowCount() &&
          !data.getValueAt(row + 1, 4).equals(new Byte(ID_TYPE))) 
      {
        Object[] rowObj = new Object[data.getColumnCount()];
        for(int i = 0; i < data.getColumnCount(); i++)
          rowObj[i] = data.getValueAt(row + 1, i);
        rows.add(rowObj);
        data.removeRow(row + 1);
      }
      cacheRows.put(cap, rows);
      //折叠后记录，下次进来时直接折叠
      this.setExpand(false, getSectionType(cap));
      break;
    }
    
    // The switch turns 0 into 1 and 1 into 0; the 3/4 pair is swapped here instead, so a click on
    // 3 opens the section and stores 4, and a click on 4 folds it and stores 3.
    if(value == 4) realVal = 3;
    else if(value == 3) realVal = 4;
    //重新设置状态
    data.setValueAt(new Byte(realVal), row, col);
    this.acceptText();
  }
  
  public void doubleClicked(int selectState, int mode, int row, int col, MouseEvent e) {
    byte type = ((Byte)data.getValueAt(row, 4)).byteValue();
    if(type == ID_TYPE) return ;
    if(col == 0) return ;
    if(!isCellEditable(row, col)) return ;
    
    // In the value column, ids 4, 5, 30, 42, 43 and 44 open no dialog, id 23 opens the cell format
    // dialog seeded with the current text and writes back only on OK, and any other id opens the
    // generic text dialog.
    if(col == 2) {
	    switch (type) {
	      case 4:
	      case 5:
	      case 30:
	      case 42:
	      case 43:
	      case 44:
	        break;
	      case 23:
		      DialogCellFormat df = new DialogCellFormat();
		      df.setFormat((String)this.getValueAt(row, col));
		      df.show();
		      acceptText();
		      if (df.getOption()==JOptionPane.OK_OPTION) {
		        this.setValueAt(df.getFormat(), row, col);
		      }
		      acceptText();
	        break;
	      default:
	        GM.dialogEditTableText(this, row, col);
	    }
    }else if(col == 3){
      String exp = (String)this.getValueAt(row, col);
      DialogExpression diag = new DialogExpression();
      if (exp == null) exp = "";
      diag.setExp("="+ exp);
      diag.setCellSet(GVGex.gexEditor.getComponent().gex);
      diag.show();
      acceptText();
      if (diag.getOption() != JOptionPane.OK_OPTION) return;
      exp = diag.getExp();
      if (exp.length() > 0) exp = exp.substring(1);      
      this.setValueAt(exp, row, col);
      acceptText();
    }
  }
  
  public void keyPressed(KeyEvent e) {
    // Recorded before delegating so setValueAt can tell that an expression was confirmed with
    // Enter.
    lastKeyCode = e.getKeyCode();
    super.keyPressed(e);
  }
  
  // 最后按下的键，用于判断是否按回车确认了表达式。
  private int lastKeyCode = -1;
  
  /**
   * 显示数据，这里主要是属性的显示
   * @param values 属性值
   * @param formats 属性表达式
   */
  public void refresh(IByteMap values, IByteMap formats) {
    // A missing map, a missing editor or an editor select state of 0 empties the table and stops
    // here.
    if (values == null || formats == null) {
      removeAllRows();
      return;
    }
    if (GVGex.gexEditor==null) {
      removeAllRows();
      return;
    }
    selectState = GVGex.gexEditor.getSelectState();
    if (selectState == 0) {
      removeAllRows();
      return;
    }
    //首先生成所有行，这些行都是框架行，与可展开对应
    this.ensureRows();
    bSetting = true;   //防止循环
    
    int rowCnt = getRowCount();
    // The pending edit is stopped while bSetting is true, so setValueAt drops it instead of
    // sending it to the editor.
    this.acceptText();
    
    for (int i = 0; i < rowCnt; i++) {
      byte type = ((Byte) data.getValueAt(i, 4)).byteValue();
      // Only folded headers (state 0 or 3) are handled here: their child rows are rebuilt from
      // getRowsFor and filled by id, replacing the cache, so a section opened later shows current
      // values. Rows of open sections are reached one by one in the else branch.
      if (type == ID_TYPE) {
	        //主行，只刷新折叠分组的缓存行
	        byte v = ((Byte)data.getValueAt(i, 0)).byteValue();
	        if(v != 0 &&
	            v != 3) continue;

	        String cap = (String)data.getValueAt(i, 1);
	        
	        ArrayList rows = this.getRowsFor(cap);
          for (int j = 0; j < rows.size(); j++) {
            Object[] rowObj = (Object[]) rows.get(j);
            byte rowType = ((Byte)rowObj[4]).byteValue();
            rowObj[2] = values.get(rowType);
            rowObj[3] = (formats.get(rowType) == null) ? null : (String)formats.get(rowType);
            rows.set(j, rowObj);
          }
          //设置到缓存
          cacheRows.put(cap, rows); 
      } else {
          // Written to the model rather than through this.setValueAt, so refreshing sends no
          // command; a null expression becomes "".
          Object value = values.get(type);
          this.data.setValueAt(value, i, 2);

          String expr = (String)formats.get(type);
          if (expr == null) expr = "";
          this.data.setValueAt(expr, i, 3);
      }
    }//for
    this.acceptText();
    bSetting = false;
  }
  
  /**
   * Builds the header rows only when the table is empty, then runs storeSections.
   */
  private void ensureRows(){
    if(data.getRowCount() == 0){
      this.buildSectionHeaders();
    }
    
    storeSections();
  }
  
  /**
   * Adds each header in fixed order, open (1) or folded (0) according to nStatement, with the
   * child rows of an open section appended right after it.
   */
  private void buildSectionHeaders(){
    data.addRow(newRow(isExpanded(valueType) ? (byte) 1 : (byte) 0, valueCaption));
    if(isExpanded(valueType)) appendSectionRows(valueCaption);
    
    data.addRow(newRow(isExpanded(dispType) ? (byte) 1 : (byte) 0, dispCaption));
    if(isExpanded(dispType)) appendSectionRows(dispCaption);
    
    data.addRow(newRow(isExpanded(sectionType) ? (byte) 1 : (byte) 0, sectionCaption));
    if(isExpanded(sectionType)) appendSectionRows(sectionCaption);
  }
  
  /**
   * Inserts the section's fresh rows starting at index 1, directly below the first row.
   */
  private void insertSectionRows(String caption){
    ArrayList rows = getRowsFor(caption);
    for(int i = 0; i < rows.size(); i++){
      data.insertRow(i + 1, (Object[])rows.get(i));
    }
  }
  
  private void appendSectionRows(String caption){
    ArrayList rows = getRowsFor(caption);
    for(int i = 0; i < rows.size(); i++){
      data.addRow((Object[])rows.get(i));
    }
  }

  // 把值分组之前的行移到缓存中
  private void storeSections(){
    // Removes rows from the top until the first row captioned valueCaption. On the way, a state-1
    // row starts a new list for its caption, state-2 rows are copied into it, and a state-5 row is
    // added and closes the list into cacheRows; other states are dropped. A table that starts with
    // the value header loses nothing.
    ArrayList rows = new ArrayList();
    String curHeader = null;
    
    while(!data.getValueAt(0, 1).equals(valueCaption)){
      switch(((Byte)data.getValueAt(0, 0)).byteValue()){
      case 1:
        rows = new ArrayList();
        curHeader = (String)data.getValueAt(0, 1);
        break;
      case 2:
        Object[] rowObj = new Object[data.getColumnCount()];
        for(int i = 0; i < data.getColumnCount(); i++) rowObj[i] = data.getValueAt(0, i);
        rows.add(rowObj);
        break;
      case 5:
        rowObj = new Object[data.getColumnCount()];
        for(int i = 0; i < data.getColumnCount(); i++) rowObj[i] = data.getValueAt(0, i);
        rows.add(rowObj);
        cacheRows.put(curHeader, rows);
        break;
      }

      data.removeRow(0);
    }
  }
  
  /**
   * 判断某单元是否可以编辑
   */
  public boolean isCellEditable(int row, int col){
    // Column 1 (captions) is never editable; column 3 is closed for header rows and the listed
    // property ids; every other cell, including the fold icons in column 0 and all of column 2, is
    // editable.
    byte propertyID = ((Byte)data.getValueAt(row, 4)).byteValue();

    if (col == 1) return false;
    
    if (col == 3) {
      switch (propertyID) {
        case ID_TYPE :
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
        case 24:
        case 26:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 49:
        case 77:
          return false;
      }
    }
    
    return true;
  }
  
  /**
   * 在值中设置值时的处理
   */
  public void setValueAt(Object val, int row, int col) {
    if (bSetting) return;   //这些是操作JTable操作的，忽略
    byte id = ((Byte)data.getValueAt(row, 4)).byteValue();
    boolean bCircualFlag = false; //回车确认表达式时，即使未改变也要重新设置
    if (col == 3 && id == AtomicGex.CELL_VALUE && this.lastKeyCode == KeyEvent.VK_ENTER) {
      bCircualFlag = true;
    }
    // For a single selected cell, an unchanged value is skipped unless Enter forced it; a String
    // is parsed with Variant.parseCellValue before the comparison. Selections of several cells
    // always go through.
    CellRect cs = GVGex.gexEditor.getSelectedRect();
    if (cs!=null) {
        if (cs.getRowCount() == 1 && cs.getColCount() == 1 && !isItemDataChanged(row, col, (val instanceof String)?Variant.parseCellValue((String)val):val ) && !bCircualFlag) return;
    }
    byte type = ((Byte)data.getValueAt(row, 5)).byteValue();
    if(col == 2){
      switch (id) {
	    case 6:
	      // 只有层次为0的行才能设置
      	  int rnormal = GVGex.gexEditor.getDisplayCell().getRow();
	      if (GVGex.gexEditor.getComponent().gex.getRowLevel(rnormal)!=0) {
	        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("tableproperty.reppage"));
	        return;
	      }
      }
    }
    
    // The table cell is updated first, then this table is recorded as the sender of the commands
    // that follow.
    super.setValueAt(val, row, col);
    GVGex.cmdSender = this;
    if(id == AtomicGex.CELL_VALUE){
      // The value property goes to the cell set as commands. Each selected cell the editor does not
      // ignore gets one AtomicGex, typed CELL_VALUE for a value and CELL_EXP for an expression, plus a height
      // command when GMGex returns one. All commands run through a single executeCmd call.
      Vector sels = ControlUtils.listSelectedCells(GVGex.gexEditor.getSelectedRects());
      CalcCellSet gex = GVGex.gexEditor.getComponent().gex;
      CellSetParser parser = new CellSetParser(gex);

      //只需要记录单元公式就可以了。
      Vector cmds = new Vector();
      for (int i = 0; i < sels.size(); i++) {
      	CellLocation cl = (CellLocation) sels.get(i);
      	if(GVGex.gexEditor.isCellIgnoreable(parser, cl)) continue;
      	
      	CalcNormalCell cell = gex.getCalcCell(cl.getRow(), cl.getCol());
        AtomicGex cmd = new AtomicGex(GVGex.gexEditor.getComponent());
        if(col == 2) cmd.setType(AtomicGex.CELL_VALUE);
        else cmd.setType(AtomicGex.CELL_EXP);
        
        HashMap hm = new HashMap();
        hm.put("CELL", cell);
        if(col == 2) hm.put("VALUE", val);
        else hm.put("EXP", (String)val );
        cmd.setValue(hm);
        
        cmds.add(cmd);
        
        //无论是否可以成功设置要设置值，也要设置规格。
        AtomicCell acmd = GMGex.getCellHeightCmd(GVGex.gexEditor.getComponent(), cl.getRow(), cl.getCol(), (val == null)?null:(String)val);
        if(acmd != null) cmds.add(acmd);        
      }
      
      GVGex.gexEditor.executeCmd(cmds);
    }
    else{
      // Every other property goes to the editor with its type and id; the last argument is true
      // for an expression from column 3 and false for a value from column 2.
      if(col == 2)
        GVGex.gexEditor.setProperty(type, id, val, false);
      else if(col == 3)
        GVGex.gexEditor.setProperty(type, id, val, true);
    }
  }  
  
  /**
   * Returns -1 for a caption that names no section, in which case getRowsFor returns null.
   */
  private byte getSectionType(String caption){
    if(caption.equals(valueCaption)) return valueType;
    if(caption.equals(dispCaption)) return dispType;
    if(caption.equals(sectionCaption)) return sectionType;
    
    return -1;
  }

  /**
   * Tests bit pos of nStatement; e.g. dispType 3 tests mask 8.
   */
  private boolean isExpanded(byte pos) {
    if ((nStatement & (1 << pos)) != 0) return true;
    return false;
  }
  
  /**
   * Sets or clears that bit; with the default 0xffff all three sections start open.
   */
  public void setExpand(boolean expand, byte pos){
    if(expand) nStatement |= (1 << pos);
    else nStatement = nStatement & (~(1 << pos));
  }
  
  //主行
  private Object[] newRow(byte rowHeaderType, String rowCaption){
    // Header row: empty value and expression, and ID_TYPE in both hidden columns.
    return new Object[]{new Byte(rowHeaderType), rowCaption, "", "", new Byte(ID_TYPE), new Byte(ID_TYPE)};
  }
  
  //子行
  private Object[] newRow(byte rowHeaderType, String rowCaption, byte rowID, byte rowType){
    // Child row; rowHeaderType is 2 for a middle row and 5 for the last row of a section.
    return new Object[]{new Byte(rowHeaderType), rowCaption, "", "", new Byte(rowID), new Byte(rowType)};
  }
  
  /**
   * Uses the section's cached rows when present, otherwise fresh empty ones, inserted in order
   * from pos; the cache entry is left in place.
   */
  private void insertRowsAt(String parentCaption, int pos){
    Object[] rowObj;
    
    ArrayList rows = null;
    if(cacheRows.get(parentCaption) == null) rows = this.getRowsFor(parentCaption);
    else rows = (ArrayList)cacheRows.get(parentCaption);
    
    for(int j = 0; j < rows.size(); j++){
      data.insertRow(pos + j, (Object[])rows.get(j));
    }
  }
  
  private ArrayList getRowsFor(String parentCaption){
    switch(getSectionType(parentCaption)){
    case valueType:
      return getValueRows();
    case dispType:
      return getFormatRows();
    case sectionType:
      return getAlignRows();
    }
    
    return null;
  }
  
  /**
   * Each section list ends with a state-5 row, which storeSections uses to close the list for that
   * caption.
   */
  private ArrayList getValueRows(){
    ArrayList rows = new ArrayList();
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.value"), AtomicGex.CELL_VALUE, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.format"), AtomicCell.CELL_FORMAT, (byte)1));    
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.hyperlinks"), AtomicCell.CELL_LINK, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.validition"), AtomicCell.CELL_VALID, (byte)1));
    rows.add(newRow((byte)5, mm.getMessage("dialogcodetable.codetable"), AtomicCell.CELL_CODE_TABLE, (byte)1));
    
    return rows;
  }

  private ArrayList getFormatRows(){
    ArrayList rows = new ArrayList();
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.forecolor"), AtomicCell.CELL_FORECOLOR, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.backcolor"), AtomicCell.CELL_BACKCOLOR, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.fontname"), AtomicCell.CELL_FONTNAME, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.fontsize"), AtomicCell.CELL_FONTSIZE, (byte)1));

    rows.add(newRow((byte)2, mm.getMessage("tableproperty.bold"), AtomicCell.CELL_BOLD, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.italic"), AtomicCell.CELL_ITALIC, (byte)1));
    rows.add(newRow((byte)5, mm.getMessage("tableproperty.underline"), AtomicCell.CELL_UNDERLINE, (byte)1));
    return rows;
  }

  private ArrayList getAlignRows(){
    ArrayList rows = new ArrayList();
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.textwrap"), AtomicCell.CELL_TEXTWRAP, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.halign"), AtomicCell.CELL_HALIGN, (byte)1));
    rows.add(newRow((byte)2, mm.getMessage("tableproperty.valign"), AtomicCell.CELL_VALIGN, (byte)1));
    rows.add(newRow((byte)5, mm.getMessage("tableproperty.indent"), AtomicCell.CELL_INDENT, (byte)1));
    return rows;
  }
  
  /**
   * Single-row list for the hyperlink property, marked as the last row of its group.
   */
  private ArrayList getLinkRows(){
    ArrayList rows = new ArrayList();
    rows.add(newRow((byte)5, mm.getMessage("tableproperty.hyperlinks"), AtomicCell.CELL_LINK, (byte)1));
  
    return rows;
  }
  
  /**
   * Stopping an active edit writes the editor text through setValueAt; nothing happens when no
   * cell is being edited.
   */
  public void acceptText(){
    if(isEditing()) getCellEditor().stopCellEditing();
  }

}
