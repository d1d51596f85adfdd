/*
 * Holds one edit on a grid expression report (a CalcCellSet kept in the HTTP session), applies it,
 * and builds the action that reverses it. A caller sets type, value and jmParams, then calls
 * execute. execute switches on type, changes the grid found under the session key, may append a
 * copy to the session's recording list, and returns a GexAction whose type and value undo the
 * change; executing that returned action gives back the forward action. Grid-wide edits keep an
 * UndoHandler inside an UndoConfig or a list, while simple edits swap the old value into the value
 * map. Only the type and a HashMap value are externalized, so a deserialized action must be
 * rebound with setSession before execute.
 */
package com.brirotec.web.view.escalc;

import com.brirotec.cellset.UndoHandler;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.SegmentSet;
import com.brirotec.dm.Table;
import com.brirotec.ide.gex.GMGex;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/** GexAction
 * 保存一个网格表达式报表的操作，可以重做和取消此次操作 */
public class GexAction implements Externalizable {
  private static final long serialVersionUID = 82857881736578L;
  //普通对象属性值设置：单元格号／值
  public static final byte SETCELLVALUE = 1;
  //普通对象计算公式设置：公式
  public static final byte SETCELLEXP = 2;
  /**
   * Each UNDO_ constant is the reverse type of the constant just above it; execute turns one of a
   * pair into the other, so undo and redo alternate.
   */
  public static final byte UNDO_SETCELLEXP = 3;
  //滚动
  public static final byte SCROLL = 4;
  //分组折叠：行号
  public static final byte FOLD = 5;
  //层次展开/收起：层次
  public static final byte LEVELCLICK = 6;
  public static final byte UNDO_LEVELCLICK = 7;
  //列宽调整：列号／列宽
  public static final byte COLWIDTH = 8;
  //排序: 单元格／排序方式
  public static final byte SORT = 9;
  public static final byte UNDO_SORT = 10;
  //筛选：筛选单元格
  public static final byte FILTER = 11;
  public static final byte UNDO_FILTER = 12;
  //分组：分组列
  public static final byte GROUP = 13;
  public static final byte UNDO_GROUP = 14;
  //取消分组
  public static final byte DEGROUP = 15;
  public static final byte UNDO_DEGROUP = 16;
  //追加列
  public static final byte APPENDCOL = 17;
  public static final byte UNDO_APPENDCOL = 18;
  //插入列
  public static final byte INSERTCOL = 19;
  public static final byte UNDO_INSERTCOL = 20;
  //删除列
  public static final byte REMOVECOL = 21;
  public static final byte UNDO_REMOVECOL = 22;
  //组内排号
  public static final byte GROUP1 = 23;
  public static final byte UNDO_GROUP1 = 24;
  //去重
  public static final byte DISTINCT = 25;
  public static final byte UNDO_DISTINCT = 26;
  //对齐
  public static final byte ALIGN = 27;
  public static final byte UNDO_ALIGN = 28;
  //设置格式
  public static final byte FORMAT = 29;
  //左移一列
  public static final byte MOVECOLLEFT = 30;
  public static final byte UNDO_MOVECOLLEFT = 31;
  //撤销操作：上一次执行过的操作
  public static final byte UNDO = 100;
  
  //操作类型
  private byte type;
  //操作值
  private Object value;
  //其他参数
  private HashMap jmParams;
  //网格对象
  private CalcCellSet gex;
  /**
   * Session that holds the grid under key, the previous request parameters under key +
   * "_jmParams", and the recording flags read by recordAction.
   */
  private HttpSession session;
  //网格标识／会话属性名
  private String key;
  /** 默认构造
   */
  public GexAction(){
  }
  
  /**
   * Binds the action to the grid stored under key; getGex throws when that attribute is absent, so
   * construction fails once the session has lost the grid.
   */
  public GexAction(HttpSession session, String key) throws Exception {
    this.session = session;
    this.gex = getGex(session, key);
    this.key = key;
  }
  
  /**
   * Rebinds an action made by the default constructor or by readExternal, neither of which sets
   * session, grid or key; execute needs this first.
   */
  public void setSession(HttpSession session, String key) throws Exception{
    this.session = session;
    this.gex = getGex(session, key);
    this.key = key;
  }
  
  /** 设置类型
   */
  public void setType(byte type){
    this.type = type;
  }
  /** 获得类型
   * @return
   */
  public byte getType(){
    return type;
  }
  
  /** 设置值
   */
  public void setValue(Object value){
    this.value = value;
  }
  /** 获得值
   * @return
   */
  public Object getValue(){
    return value;
  }
  
  /** 设置其他参数
   */
  public void setJmParams(HashMap jmParams){
    this.jmParams = jmParams;
  }
  /** 获得其他参数
   * @return
   */
  public HashMap getJmParams(){
    return jmParams;
  }
  
  /** 获得上次的Request信息
   */
  private HashMap getPrevJmParams(){
    // A map stored under key + "_jmParams" is used when present; otherwise one is built from the
    // current jmParams, which must then be set, with currH taken from entry "0". The built map is
    // not stored back in the session.
    HashMap prevJm = (HashMap)session.getAttribute(key + "_jmParams");
    if (prevJm == null){
      prevJm = new HashMap();
      prevJm.put("name", jmParams.get("name"));
      prevJm.put("w", jmParams.get("w"));
      prevJm.put("h", jmParams.get("h"));
      prevJm.put("lcw", jmParams.get("lcw"));
      prevJm.put("hh", jmParams.get("hh"));
      prevJm.put("border", jmParams.get("border"));
      prevJm.put("viewH", jmParams.get("viewH"));
      prevJm.put("currH", jmParams.get("0"));
    }
    return prevJm;
  }
  
  /** 复制自己
   * @return GexAction
   * @throws Exception 
   */
  public GexAction copy() throws Exception{
    // Fetches the grid from the session again, so it throws if the grid is gone; value and
    // jmParams are shared with the copy by reference.
    GexAction ga = new GexAction(session, key);
    ga.setType(type);
    ga.setValue(value);
    ga.setJmParams(jmParams);
    return ga;
  }
  
  /** 执行此操作，返回反向操作
   * @throws Exception 
   */
  public GexAction execute() throws Exception{
    // The reverse starts as a same-type copy; each case below changes its type and/or value so
    // that executing it restores the earlier state.
    GexAction reverseCmd = copy();
    Object oldValue = null;
    String cellId = null;
    try {
      // Only map values carry a cellId; for a String or list value the cast fails, the exception
      // is swallowed and cellId stays null.
      cellId = (String)((HashMap)value).get("cellId");
    } catch (Exception x) {
    }
    // Marker recorded after an undo in place of the undo itself; recordAction stores it as is, and
    // it carries no value.
    GexAction undoGa = new GexAction();
    undoGa.setType(GexAction.UNDO);
    
    switch (type) {
      //设置格子值
      case SETCELLVALUE:
        CalcNormalCell ntcNew = getCell(cellId);
        oldValue = ntcNew.getValue();
        ntcNew.setValue(((HashMap)value).get("value"));
        // Recording happens before the map is overwritten: cloneMe copies the entries, so the
        // recording keeps the new value, while reverseCmd, which shares this map, ends up with the
        // old one. Example: a cell going from 5 to 8 records 8 and returns a SETCELLVALUE reverse
        // holding 5.
        recordAction(this);
        ((HashMap)value).put("value", oldValue);
        return reverseCmd;
      //设置格子计算公式
      case SETCELLEXP:
        CalcNormalCell ntc = getCell(cellId);
        oldValue = setCellExp(ntc, (String)((HashMap)value).get("exp"));
        recordAction(this);
        reverseCmd.setType(GexAction.UNDO_SETCELLEXP);
        break;
      // The value is the list of saved cells; undoSetCellExp restores them and returns clones of
      // what they replaced, so the reverse keeps this same type and undo and redo just swap the
      // two lists.
      case UNDO_SETCELLEXP:
        ArrayList cells = (ArrayList)value;
        oldValue = undoSetCellExp(cells);
        reverseCmd.setType(GexAction.UNDO_SETCELLEXP);
        recordAction(undoGa);
        break;
      //滚动
      case SCROLL: 
        // Scrolling changes nothing in the grid; the reverse only carries the previous display
        // parameters.
        reverseCmd.setJmParams(getPrevJmParams());
        return reverseCmd;
      case FOLD: //分组折叠
        // The reverse is the same FOLD on the same row, because toggling the flag twice restores
        // it.
        int rowNo = Integer.parseInt((String)value);
        CalcRowCell crc = gex.getCalcRowCell(rowNo);
        crc.setExpand(!crc.isExpand());
        return reverseCmd;
      case LEVELCLICK: //层次
        int level = Integer.parseInt((String)value);
        //设置层次展开/折叠
        HashMap hm = new HashMap();
        // levelClick returns only the rows whose expand flag it changed, with their old flags,
        // which is all that UNDO_LEVELCLICK needs.
        hm.put("rowStatus", levelClick(level));
        hm.put("level", value);
        reverseCmd.setValue(hm);
        reverseCmd.setJmParams(getPrevJmParams());
        reverseCmd.setType(GexAction.UNDO_LEVELCLICK);
        return reverseCmd;
      case UNDO_LEVELCLICK:
        // The level becomes the redo value through reverseCmd.setValue after the switch.
        oldValue = ((HashMap)value).get("level");
        String rowStatus = (String)((HashMap)value).get("rowStatus");
        undoLevelClick(rowStatus);
        reverseCmd.setType(LEVELCLICK);
        reverseCmd.setJmParams(getPrevJmParams());
        break;

      case COLWIDTH: //列宽调整
        // Both entries arrive as strings; the old width is written back into the same map after
        // recording, so the reverse is a COLWIDTH carrying the previous width.
        int colNo = Integer.parseInt((String)((HashMap)value).get("colNo"));
        float colW = Float.parseFloat((String)((HashMap)value).get("colW"));
        float oldW = gex.getCalcColCell(colNo).getWidth();
        gex.getCalcColCell(colNo).setWidth(colW);
        recordAction(this);
        ((HashMap)value).put("colNo", colNo + "");
        ((HashMap)value).put("colW", oldW + "");
        reverseCmd.setJmParams(getPrevJmParams());
        return reverseCmd;
      case SORT: //排序
        ntc = getCell(cellId);
        String order = (String)((HashMap)value).get("order");
        // Rows 1 through getRowCount are sorted on the cell, descending only when order is "d";
        // UndoConfig keeps the handler for undo and the original value for redo.
        UndoHandler uh = gex.sort(ntc, 1, gex.getRowCount(), "d".equals(order), null);
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_SORT);
        break;
      case UNDO_SORT:
        // Undo cases follow one pattern: call the stored handler, record an UNDO marker, and
        // return the original value with the forward type so that redo reapplies the operation.
        UndoConfig uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(SORT);
        break;
      case FILTER: //筛选
        ntc = getCell(cellId);
        // Rows chosen by select against the cell's current value (getValue(true)) go to
        // removeDataBands, whose handler can put them back.
        int[] selected = gex.select(ntc, 1, gex.getRowCount(), ntc.getValue(true), false);
        uh = gex.removeDataBands(selected, false);
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_FILTER);
        break;
      case UNDO_FILTER:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(FILTER);
        break;
      case GROUP: //分组
        ntc = getCell(cellId);
        // Grouping sorts ascending first; the list holds the original value at 0, the sort handler
        // at 1 and the group handler at 2.
        UndoHandler uh1 = gex.sort(ntc, 1, gex.getRowCount(), false, null);
        UndoHandler uh2 = gex.group(ntc);
        recordAction(this);
        oldValue = new ArrayList();
        ((List)oldValue).add(value);
        ((List)oldValue).add(uh1);
        ((List)oldValue).add(uh2);
        reverseCmd.setType(UNDO_GROUP);
        break;
      // Handlers are undone in the reverse order of application, group before sort, so each undo
      // starts from the state its own change left.
      case UNDO_GROUP:
        ((UndoHandler) ((List) value).get(2)).undo();
        ((UndoHandler) ((List) value).get(1)).undo();
        recordAction(undoGa);
        oldValue = ((List) value).get(0);
        reverseCmd.setType(GROUP);
        break;
      case DEGROUP: //取消分组
        ntc = getCell(cellId);
        // When no removable level is found, getUngroupRow gives -1 and execute returns null,
        // records nothing and offers no reverse.
        int ur = getUngroupRow(ntc.getRow());
        uh = null;
        if (ur > 0) {
          uh = gex.removeLevel(gex.getCalcRowCell(ur).getSourceRow());
          recordAction(this);
          oldValue = new UndoConfig(uh, value);
          reverseCmd.setType(UNDO_DEGROUP);
          break;
        } else {
          return null;
        }
      case UNDO_DEGROUP:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(DEGROUP);
        break;
      case APPENDCOL: //追加列
        uh = gex.addCol(1);
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_APPENDCOL);
        break;
      case UNDO_APPENDCOL:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(APPENDCOL);
        break;
      case INSERTCOL: //插入列
        ntc = getCell(cellId);
        uh = gex.insertCol(ntc.getCol());
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_INSERTCOL);
        break;
      case UNDO_INSERTCOL:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(INSERTCOL);
        break;
      case REMOVECOL: //删除列
        ntc = getCell(cellId);
        uh = gex.removeCol(ntc.getCol());
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_REMOVECOL);
        break;
      case UNDO_REMOVECOL:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(REMOVECOL);
        break;
      case GROUP1: //组内排号
        ntc = getCell(cellId);
        uh = gex.group(ntc);
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_GROUP1);
        break;
      case UNDO_GROUP1:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(GROUP1);
        break;
      case DISTINCT: //去重
        ntc = getCell(cellId);
        String distinctOpt = "u";
        // Option "u" is used unless the map entry "xl" is "1", which selects "uc".
        if ("1".equals((String)((HashMap)value).get("xl"))){
          distinctOpt = "uc";
        }
        uh = gex.distinct(ntc, 1, gex.getRowCount(), distinctOpt);
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_DISTINCT);
        break;
      case UNDO_DISTINCT:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(DISTINCT);
        break;
      case ALIGN: //对齐
        ntc = getCell(cellId);
        // The value must be a map carrying a Table under "table"; alignment covers rows 1 through
        // getRowCount with an empty option string.
        Table tbl = (Table) ((Map)value).get("table");
        uh = gex.align(tbl, ntc, 1, gex.getRowCount(), "");
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_ALIGN);
        break;
      case UNDO_ALIGN:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(ALIGN);
        break;
      case FORMAT: //设置格式
        ntc = getCell(cellId);
        // Same swap as COLWIDTH: the old format goes into the shared map after recording, so the
        // reverse is a FORMAT restoring it.
        String format = (String)((HashMap)value).get("format");
        String oldFormat = ntc.getFormat();
        ntc.setFormat(format);
        recordAction(this);
        ((HashMap)value).put("format", oldFormat);
        reverseCmd.setJmParams(getPrevJmParams());
        return reverseCmd;
      case MOVECOLLEFT:
        // The column key here is lowercase "colno", unlike the "colNo" read by COLWIDTH.
        int colno = Integer.parseInt((String)((HashMap)value).get("colno"));
        uh = gex.moveColLeft(colno);
        recordAction(this);
        oldValue = new UndoConfig(uh, value);
        reverseCmd.setType(UNDO_MOVECOLLEFT);
        break;
      case UNDO_MOVECOLLEFT:
        uc = (UndoConfig) value;
        uc.handler.undo();
        recordAction(undoGa);
        oldValue = uc.value;
        reverseCmd.setType(MOVECOLLEFT);
        break;
    }
    // Cases that break rather than return end here; a type with no case, such as UNDO, leaves
    // oldValue null.
    reverseCmd.setValue(oldValue);
    return reverseCmd;
  }
  
  /** 设置单元格计算公式，返回原单元格信息
   */
  private ArrayList setCellExp(CalcNormalCell nc, String exp){
    // Clones cells in the same column on the sibling rows of the target before changing it, so the
    // returned list holds the state before the edit.
    int rows[] = gex.getSiblingRows(nc.getRow());//所有相同格
    ArrayList cells = new ArrayList();
    for (int i = 0; i < rows.length; i++){
      CalcNormalCell tmp = gex.getCalcCell(rows[i], nc.getCol());
      //当前格或者非独立格需要保存
      if (tmp == nc || !tmp.isIndependentCell()){
        tmp = GMGex.cloneCell(tmp);
        cells.add(tmp); 
      }
    }
    nc.setExpString(exp);
    return cells;
  }
  
  /** 取消表达式设置，返回原单元格信息
   */
  private ArrayList undoSetCellExp(ArrayList cells){
    ArrayList oldCells = new ArrayList();
    for (int i = 0; i < cells.size(); i++){
      CalcNormalCell tmp = (CalcNormalCell)cells.get(i);
      // Every current cell is cloned before any is restored, so the redo list shows the state
      // before this undo even if restoring one cell changes another.
      tmp = GMGex.cloneCell(gex.getCalcCell(tmp.getRow(), tmp.getCol()));
      oldCells.add(tmp); 
    }
    for (int i = 0; i < cells.size(); i++){
      CalcNormalCell tmp = (CalcNormalCell)cells.get(i);
      // Copies each saved clone back into the live cell at the same row and column.
      gex.getCalcCell(tmp.getRow(), tmp.getCol()).set(tmp, true);
    }
    return oldCells;
  }
  
  /** 进行层次展开/折叠点击
   * @param level 层次
   * @return 之前的展开状态
   */
  private String levelClick(int level){
    StringBuffer sb = new StringBuffer();
    boolean expand = false;
    // A row is expanded exactly when its level is below the clicked one. Example: clicking level 2
    // while row 4, at level 1, is collapsed expands it and adds "4=0"; rows already in their
    // target state add nothing, and entries are joined by ";".
    for (int r = 1; r <= gex.getRowCount(); r++){
      int tmpLevel = gex.getRowLevel(r);
      expand = tmpLevel < level;
      CalcRowCell crc = gex.getCalcRowCell(r);
      if (crc.isExpand() != expand){
        if (sb.length() > 0){
          sb.append(";");
        }
        sb.append(r).append("=").append(crc.isExpand()?"1":"0");
      }
      crc.setExpand(expand);
    }
    return sb.toString();
  }
  
  /** 层次撤销
   * @param s 之前的展开状态
   */
  private void undoLevelClick(String s){
    // Reads the levelClick string as row keys with flag "1" or "0" and sets each listed row back;
    // unlisted rows were not changed and are left alone.
    SegmentSet set = new SegmentSet(s);
    Iterator it = set.keySet().iterator();
    while (it.hasNext()){
      String key = (String)it.next();
      int row = Integer.parseInt(key);
      CalcRowCell crc = gex.getCalcRowCell(row);
      String expand = set.get(key);
      crc.setExpand("1".equals(expand));
    }
  }
  
  /** 获得一个单元格
   */
  private CalcNormalCell getCell(String cellId) throws Exception{
    // Exceptions from parsing cellId propagate unchanged, while any Throwable from the grid lookup
    // becomes an Exception saying the cell does not exist.
    CellLocation cl = new CellLocation(cellId);
    CalcNormalCell cell = null;
    try {
      cell = gex.getCalcCell(cl.getRow(), cl.getCol());
    } catch (Throwable t) {
      throw new Exception("单元格" + cellId + "不存在");
    }
    return cell;
  }
  
  /**
   * Returns the start row of the band whose level DEGROUP removes, or -1. If the row's own band
   * has no sub-band, the nearest band above with a sub-band that is not hasXuHang is chosen; a
   * band with a sub-band is taken only when row is its start row and it is not hasXuHang.
   */
  private int getUngroupRow(int row) {
    Band band = gex.getBand(row);
    EsCalcParser parser = new EsCalcParser(gex);
    if (!parser.hasSubBand(band)) {
      for (int r = row - 1; r >= 1; r--) {
        Band band1 = gex.getBand(r);
        if (parser.hasSubBand(band1)) {
          if (hasXuHang(band1)) {
            continue;
          } else {
            return band1.getStartRow();
          }
        }
      }

      return -1;
    }
    if ((row != band.getStartRow()) || hasXuHang(band)) {
      return -1;
    } else {
      return row;
    }
  }
  
  /** 是否是序号分组
   */
  private boolean hasXuHang(Band band){
    // True when some later row inside the band has the same level as its start row.
    int level = gex.getRowLevel(band.getStartRow());
    for (int r = band.getStartRow() + 1; r <= band.getEndRow(); r++){
      if (gex.getRowLevel(r) == level) return true;
    }
    return false;
  }

  
  /** 如果正在录制，录制本次操作
   */
  private void recordAction(GexAction ga){
    // Nothing is recorded without a session or unless the attribute "recording" equals "1"; in
    // that case the session must also hold "recordActions".
    if (session == null) return;
    //是否在录制，无录制标识则返回
    String recording = (String)session.getAttribute("recording");
    if (!"1".equals(recording)) return;
    RecordActions al = (RecordActions)session.getAttribute("recordActions");
    // Forward actions are stored through cloneMe, so later writes into this action's value map do
    // not reach the recording; UNDO markers are stored as they are.
    if (ga.getType() != UNDO){
      al.add(ga.cloneMe());
    }else{
      al.add(ga);
    }
  }
  
  /** 写出对象
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Writes the type byte, then a count and key/value pairs for a HashMap value, or a zero count
    // for any other value; keys must be Strings, and values must be serializable.
    out.writeByte(type);
    if (value instanceof HashMap){
      HashMap map = (HashMap)value;
      out.writeInt(map.size());
      Iterator it = map.keySet().iterator();
      while (it.hasNext()){
        String key = (String)it.next();
        out.writeObject(key);
        out.writeObject(map.get(key));
      }
    }else{
      out.writeInt(0);
    }
  }
  
  /** 读入对象
   */
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    type = in.readByte();
    int count = in.readInt();
    // With a count of zero, value stays null, which is how every non-map value reads back.
    if (count > 0){
      value = new HashMap();
      for (int i = 0; i < count; i++){
        ((HashMap)value).put(in.readObject(), in.readObject());
      }
    }
  }
  
  /** 复制自己
   */
  private GexAction cloneMe(){
    // Makes a new map holding the same entries, not copies of the values; a non-map value is
    // dropped and comes out as null.
    GexAction ga = new GexAction();
    ga.setType(type);
    if (value instanceof HashMap){
      HashMap map = (HashMap)value;
      HashMap map1 = new HashMap();
      Iterator it = map.keySet().iterator();
      while (it.hasNext()){
        String key = (String)it.next();
        map1.put(key, map.get(key));
      }
      ga.setValue(map1);
    }
    return ga;
  }
  
  private CalcCellSet getGex(HttpSession session, String key) throws Exception{
    // A missing grid is reported as a session timeout.
    CalcCellSet gex = (CalcCellSet)session.getAttribute(key);
    if (gex == null){
      throw new Exception("Session timeout!");
    }
    return gex;
  }
  
  /**
   * Pairs the handler that undoes a grid operation with the action's original value, which the
   * undo case returns so that redo can repeat the operation.
   */
  class UndoConfig {
    UndoHandler handler;
    Object value;
    public UndoConfig(UndoHandler handler, Object value) {
      this.handler = handler;
      this.value = value;
    }
  }
}
