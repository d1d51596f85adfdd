/*
 * Turns the current selection of the edit control into undoable edit commands on its gex: column,
 * cell and band edits, band visibility, moving same-kind cells, and copying cell contents to
 * sibling rows. Each public method reads the selection, checks it, sometimes asks the user through
 * a dialog, then fills one AtomicGex or AtomicCell (or a Vector of them) and hands it to
 * executeCmd. The copy-direction byte is shared between pasteToIndependent and copyToHomocell, so
 * the direction picked in one becomes the default of the next dialog.
 */
package com.brirotec.ide.gex.control;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.Area;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.IAtomicCmd;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogForward;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.JOptionPane;

public class GexEditor {
  /**
   * Edit control whose gex every command reads from and which every built command is bound to.
   */
  private EditControl _$40;
  private MessageManager _$37 = IdeGexMessage.get();

  // 同类格复制方向, 由DialogForward选择
  private transient byte _$32 = 2;
  
  /**
   * Both messages are resolved once, when the editor is built, from the message manager above.
   */
  private final String _$16 = _$37.getMessage("gexeditor.grouperror");
  private final String _$15 = _$37.getMessage("gexeditor.pastesame");

  private transient int _$5 = 0;
  private transient String _$2 = null;
  private Vector _$1;

  // 复合格内, 单元格独立计算
  public void pasteToIndependent() {
    // Runs the same selection checks and dialog as copyToHomocell; only the command built for each
    // sibling cell differs.
    CellRect rect = getSelectedRect();
    int startRow = rect.getBeginRow();
    int level = _$40.gex.getRowLevel(startRow);
    Band band = _$40.gex.getBand(startRow);
    
    String msg = _$16;
    // The selection must lie inside the band of its first row; for example, band rows 5..9 rejects
    // a selection of rows 4..6.
    if(rect.getBeginRow() < band.getStartRow() || rect.getEndRow() > band.getEndRow()) {
      JOptionPane.showMessageDialog(GV.appFrame, msg);
      return;
    }
    
    CellSetParser stu = new CellSetParser(_$40.gex);
    for(int i=rect.getBeginRow(); i<=rect.getEndRow(); ++i) {
      // Hidden rows are skipped, so only visible rows must share the level of the first selected
      // row.
      if(_$40.isRowVisible(i, true) && _$40.gex.getRowLevel(i) != level) {
        JOptionPane.showMessageDialog(GV.appFrame, msg);
        return;
      }
    }

    DialogForward dialog = new DialogForward();
    dialog.setForward(_$32);
    dialog.setVisible(true);
    // Cancelling the dialog leaves the stored direction unchanged.
    if(dialog.getOption() != JOptionPane.OK_OPTION)
      return;
    _$32 = dialog.getForward();
    
    // Without a work-scope band, the limits stay at the whole sheet, rows 1 to getRowCount().
    Band userBand = WorkScopeStruct.getWorkScopeBand(_$40.gex, startRow);
    int startI = 1;
    int endI = _$40.gex.getRowCount();
    if(userBand != null) {
      startI = userBand.getStartRow();
      endI = userBand.getEndRow();
    }
    // Direction 0 keeps sibling rows up to the start row and 1 keeps those from it on; with scope
    // 1..20 and start row 8, case 0 gives 1..8 and case 1 gives 8..20.
    switch(_$32) {
    case 0:
      endI = startRow;
      break;
    case 1:
      startI = startRow;
      break;
    }
    
    Vector cmds = new Vector();
    for(int r=rect.getBeginRow(); r<=rect.getEndRow(); ++r) {
      if(!_$40.isRowVisible(r, true))
        continue;
      
      for(int c=rect.getBeginCol(); c<=rect.getEndCol(); ++c) {
        if(!stu.isColVisible(c))
          continue;
        CalcNormalCell cc = _$40.gex.getCalcCell(r, c);
        
        int []rows = _$40.gex.getSiblingRows(r);
        if(rows != null) {
          for(int k=0; k<rows.length; ++k) {
            if(!_$40.isRowVisible(rows[k], true))
              continue;
            // A sibling is skipped when it is outside the limits or is the source row itself.
            if(rows[k]<startI || rows[k]>endI || rows[k]==r)
              continue;
            
            CalcNormalCell c1 = _$40.gex.getCalcCell(rows[k], c);
            // Only siblings that already hold an independent cell get property 20, set to a deep
            // clone of the source cell's independent cell, so no two cells share one object.
            if(c1.isIndependentCell()) {
              AtomicCell ac = new AtomicCell(_$40, c1);
              ac.setProperty((byte) 20);
              ac.setValue(cc.getIndependentCell().deepClone());
              cmds.add(ac);
            }
          }
        }
      }
    }
    executeCmd(cmds);
  }
  
  public void insertCol() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantinsertcol"));
      return;
    }
    
    executeCmd(_$2(getSelectedRect()));
  }
  
  /**
   * Builds the type-31 command that insertCol executes over the given rectangle.
   */
  private IAtomicCmd _$2(CellRect rect) {
    AtomicGex cmd = new AtomicGex(_$40);
    cmd.setRect(rect);
    cmd.setType((byte) 31);
    return cmd;
  }

  public void appendCol() {
    AtomicGex cmd = new AtomicGex(_$40);
    cmd.setRect(getSelectedRect());
    cmd.setType((byte) 33);
    executeCmd(cmd);
  }
  
  public void removeCol() {
    CellRect rect = getSelectedRect();
    int c1 = _$40.gex.getColCount();
    // Rejects a selection that spans every column, so at least one column remains.
    if(rect.getColCount() == c1) {
      JOptionPane.showMessageDialog(GV.appFrame, // 不能删除全部列
          _$37.getMessage("gexeditor.cantclearcol"));
      return;
    }

    executeCmd(_$1(rect));
  }
  
  private IAtomicCmd _$1(CellRect rect) {
    AtomicGex cmd = new AtomicGex(_$40);
    cmd.setRect(rect);
    cmd.setType((byte) 35);
    return cmd;
  }

  public void moveCol(boolean left) {
    CellRect rect = getSelectedRect();
    // Holds the selection's first column; a left move from column 1 or a right move from the last
    // column returns without a command.
    int startRow = rect.getBeginCol();

    if(left && startRow == 1)
      return;
    if(!left && startRow == _$40.gex.getColCount())
      return;
    
    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(rect);
    agex.setType((byte) 37);
    agex.setValue(new Boolean(left));
    executeCmd(agex);
  }
  
  public void insertCell() {
    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(getSelectedRect());
    agex.setType((byte) 41);
    executeCmd(agex);
  }
  
  public void removeCell() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame,
          _$37.getMessage("gexeditor.cantremovepeercol"));
      return;
    }
    
    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(getSelectedRect());
    agex.setType((byte) 43);

    executeCmd(agex);
  }

  public void insertRightCell() {
    CellRect rect = getSelectedRect();
    int col = rect.getBeginCol();
    if(col == _$40.gex.getColCount())
      return;
    
    // New cells go one column right of the selection's first column, for the selected rows and one
    // column wide; nothing happens when that column is the last one.
    CellRect r0 = new CellRect(rect.getBeginRow(), col + 1, rect.getRowCount(), 1);
    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(r0);
    agex.setType((byte) 41);
    executeCmd(agex);
  }
  
  public void removeLeftCell() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame,
          _$37.getMessage("gexeditor.cantremovepeercol"));
      return;
    }

    CellRect rect = getSelectedRect();
    int c = rect.getBeginCol();
    if(c == 1)
      return;
    
    int row = rect.getBeginRow();
    CellSetParser stu = new CellSetParser(_$40.gex);
    // area1 is the merged area covering the cell left of the selection, area2 the one at the
    // selected cell.
    Area area1 = stu.getInMergedArea(row, c-1, _$40.getMergedAreas());
    Area area2 = stu.getMergedArea(row, c);
    boolean b = true;
    Vector cmds = new Vector();
    if(area1 != null) {
      // With no merge on the right, removal is allowed only if the left merge spans a single row;
      // otherwise both merges must span the same rows.
      if(area2 == null)
        b = area1.getEndRow() == area1.getBeginRow();
      else
        b = (area2.getBeginRow() == area1.getBeginRow() && area2.getEndRow() == area1.getEndRow());
      
      if(b) {
        // 左侧合并区缩小一列
        int count = area1.getEndCol() - area1.getBeginCol() + 1;
        // A merge wider than one column is shrunk by one column with property 76 and a {rowSpan,
        // colSpan} pair; rows 3..3 and columns 2..4 give count 3 and the value {1, 2}.
        if(count > 1) {
          AtomicCell ac = new AtomicCell(_$40, stu.getCell(area1.getBeginRow(), area1.getBeginCol()));
          ac.setProperty((byte) 76);
          ac.setValue(new int []{area1.getEndRow() - area1.getBeginRow() + 1, count-1});
          cmds.add(ac);
        }
      }
    }
    if(!b) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantmoveleft"));
      return;
    }
    
    // Removes the cells in the column left of the selection, for the selected row count; this
    // command follows the merge shrink in the same Vector.
    CellRect r = new CellRect(row, c-1, rect.getRowCount(), 1);
    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(r);
    agex.setType((byte) 43);
    cmds.add(agex);
    
    executeCmd(cmds);
  }
  
  public void addSubBand() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.insertsubband"));
      return;
    }
    
    CellRect rect = getSelectedRect();
    int startRow = rect.getBeginRow();
    
    AtomicGex agex = new AtomicGex(_$40);
    agex.setType((byte) 53);
    // The sub band is placed by the selection's first row, passed as the command value; no
    // rectangle is set.
    agex.setValue(new Integer(startRow));
    executeCmd(agex);
  }
  
  public void insertBand() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantinsertband"));
      return;
    }
    
    int []rows = _$1();
    // Inserts before the band of the first selected record row, with a count equal to the number
    // of selected record rows.
    int row = _$40.gex.getBand(rows[0]).getStartRow();
    executeCmd(_$2(row, rows.length));
  }
  
  /**
   * Lists the record rows found by CellSetParser between the selection's first and last rows;
   * callers read its first and last entries.
   */
  private int []_$1() {
    CellRect rect = getSelectedRect();

    CellSetParser stu = new CellSetParser(_$40.gex);
    return stu.getSelectedRecordRows(_$40, rect.getBeginRow(), rect.getEndRow());
  }

  /**
   * Value layout {row, count}, the same as the type-57 command below.
   */
  private IAtomicCmd _$2(int row, int count) {
    AtomicGex cmd = new AtomicGex(_$40);
    cmd.setType((byte) 55);
    cmd.setValue(new int[]{row, count});
    return cmd;
  }

  public void appendBand() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantaddband"));
      return;
    }

    int []rows = _$1();
    
    int row = rows[rows.length-1]; //选中区域的最后一行
    // Appends by the start row of the last selected row's band, with the selected record row
    // count.
    int row1 = _$40.gex.getBand(row).getStartRow();
    executeCmd(_$1(row1, rows.length));
  }
  
  private IAtomicCmd _$1(int row, int count) {
    AtomicGex cmd = new AtomicGex(_$40);
    cmd.setType((byte) 57);
    cmd.setValue(new int []{row, count});
    return cmd;
  }

  public void dupBand() {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantcloneband"));
      return;
    }

    int []rows = _$1();
    
    int row = _$40.gex.getBand(rows[0]).getStartRow();
    int row1 = rows[rows.length-1]; // 选中区域的最后一行
    int row2 = _$40.gex.getBand(row1).getEndRow();
    
    AtomicGex cmd = new AtomicGex(_$40);
    cmd.setType((byte) 67);
    // Value {start of the first selected band, end of the last selected row's band, last selected
    // row}.
    cmd.setValue(new int []{row, row2, row1});
    executeCmd(cmd);
  }

  /**
   * 返回当前选中区域所在的数据领域, 未选中时返回null
   * @return Band
   */
  public Band getSelectedRecordBand() {
    CellRect rect = getSelectedRect();
    if(rect == null)
      return null;
    
    CellSetParser stu = new CellSetParser(_$40.gex);
    return stu.getSelectedRecordBand(_$40, rect.getBeginRow(), rect.getEndRow());
  }
  
  public void removeBand() {
    // Removal and merge both target the start and end rows of the record band found for the
    // selection.
    Band band = getSelectedRecordBand();

    AtomicGex agex = new AtomicGex(_$40);
    agex.setType((byte) 59);
    agex.setValue(new int []{band.getStartRow(), band.getEndRow()});
    executeCmd(agex);
  }

  public void mergeBand() {
    Band band = getSelectedRecordBand();

    AtomicGex agex = new AtomicGex(_$40);
    agex.setType((byte) 61);
    agex.setValue(new int []{band.getStartRow(), band.getEndRow()});
    executeCmd(agex);
  }
  
  public void exchangeBand(boolean up) {
    if(_$5()) {
      JOptionPane.showMessageDialog(GV.appFrame, _$37.getMessage("gexeditor.cantupband"));
      return;
    }
    
    CellRect rect = getSelectedRect();
    Band r2 = getSelectedRecordBand();
    
    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(rect);
    // Type 63 moves the band up and 65 moves it down; the selection rectangle and the band's row
    // range go with the command.
    agex.setType(up ? (byte) 63 : (byte) 65);
    agex.setValue(new int []{r2.getStartRow(), r2.getEndRow()});
    executeCmd(agex);
  }

  // 设置数据领域是否可见
  public void bandVisible(boolean visible) {
    Band band = getSelectedRecordBand();
    
    Vector cmds = new Vector();
    // Each row of the record band gets its own property-8 command, so the change is applied one
    // row at a time.
    for(int i=band.getStartRow(); i<=band.getEndRow(); ++i) {
      CalcRowCell cell = _$40.gex.getCalcRowCell(i);
      AtomicCell ac = new AtomicCell(_$40, cell);
      ac.setProperty((byte) 8);
      ac.setValue(new Boolean(visible));
      cmds.add(ac);
    }
    if(visible) { // 领域上方或下方的行全部隐藏时, 一并显示
      IntArrayList list = new IntArrayList();
      int n = getSelectedRect().getBeginRow();
      // Rows above the selection are added only when every one of them is hidden; with selection
      // rows 4..6 and rows 1..3 all hidden, rows 1, 2 and 3 are shown too.
      if(n > 1) {
        boolean visible1 = true;
        for(int i=1; i<n; ++i) {
          boolean b = _$40.isRowVisible(i);
          if(b) {
            visible1 = false;
            break;
          }
        }
        if(visible1) {
          for(int i=1; i<n; ++i) {
            list.addInt(i);
          }
        }
      }
      
      int m = _$40.gex.getRowCount();
      n = getSelectedRect().getEndRow();
      // The same check runs for the rows below the selection's last row, up to getRowCount().
      if(n < m) {
        boolean b = true;
        for(int i=n+1; i<=m; ++i) {
          boolean b1 = _$40.isRowVisible(i);
          if(b1) {
            b = false;
            break;
          }
        }
        
        if(b) {
          for(int i=n+1; i<=m; ++i) {
            list.addInt(i);
          }
        }
      }
      
      for(int i=0; i<list.size(); ++i) {        
        CalcRowCell cell = _$40.gex.getCalcRowCell(list.getInt(i));
        AtomicCell ac = new AtomicCell(_$40, cell);
        ac.setProperty((byte) 8);
        ac.setValue(new Boolean(visible));
        cmds.add(ac);
      }
    }
    executeCmd(cmds);
  }
  
  
  /**
   * 按照当前选择的区域移动同类单元格
   */
  public void homocellMove(boolean b) {
    if(isNothingSelected())
      return;

    CellRect rect = getSelectedRect();
    if(!_$1(rect, _$40, _$15))
      return;

    int rows = rect.getRowCount();
    int cols = rect.getColCount();
    // Cells are stored row by row; in a 2×3 selection, the cell in the second row and third column
    // lands at index 1*3+2 = 5.
    CalcNormalCell []cells = new CalcNormalCell[rows*cols];
    int n = 0;
    for(int i=rect.getBeginRow(); i<=rect.getEndRow(); ++i) {
      int m = 0;
      for(int c=rect.getBeginCol(); c<=rect.getEndCol(); ++c) {
        CalcNormalCell c1 = _$40.gex.getCalcCell(i, c);
        cells[n*cols+m] = c1;
        ++m;
      }
      ++n;
    }

    AtomicGex agex = new AtomicGex(_$40);
    agex.setRect(rect);
    // true selects type 73 and false type 75.
    if(b)
      agex.setType((byte) 73);
    else
      agex.setType((byte) 75);
    
    Map map = new HashMap();
    map.put("CELL", cells);
    CellSetParser stu = new CellSetParser(_$40.gex);
    // The move is bounded by the end of the work-scope band, or by the last sheet row when there
    // is none.
    Band b2 = WorkScopeStruct.getWorkScopeBand(_$40.gex, rect.getBeginRow());
    int endRow = _$40.gex.getRowCount();
    if(b2 != null)
      endRow = b2.getEndRow();
    
    map.put("END_ROW", new Integer(endRow));
    agex.setValue(map);
    executeCmd(agex);
  }
  
  /**
   * 复制到同类单元格
   */
  public boolean copyToHomocell() {
    CellRect rect = getSelectedRect();
    int startRow = rect.getBeginRow();
    int level = _$40.gex.getRowLevel(startRow);
    Band band = _$40.gex.getBand(startRow);
    
    // The band and level checks below are the same as in pasteToIndependent and return false on
    // rejection.
    String msg = _$16;
    if(rect.getBeginRow() < band.getStartRow() || rect.getEndRow() > band.getEndRow()) {
      JOptionPane.showMessageDialog(GV.appFrame, msg);
      return false;
    }
    
    CellSetParser stu = new CellSetParser(_$40.gex);
    for(int i=rect.getBeginRow(); i<=rect.getEndRow(); ++i) {
      if(_$40.isRowVisible(i, true) && _$40.gex.getRowLevel(i) != level) {
        JOptionPane.showMessageDialog(GV.appFrame, msg);
        return false;
      }
    }

    DialogForward dialog = new DialogForward();
    dialog.setForward(_$32);
    dialog.setVisible(true);
    if(dialog.getOption() != JOptionPane.OK_OPTION)
      return false;
    _$32 = dialog.getForward();
    
    Band userBand = WorkScopeStruct.getWorkScopeBand(_$40.gex, startRow);
    int startI = 1;
    int endI = _$40.gex.getRowCount();
    if(userBand != null) {
      startI = userBand.getStartRow();
      endI = userBand.getEndRow();
    }
    switch(_$32) {
    case 0:
      endI = startRow;
      break;
    case 1:
      startI = startRow;
      break;
    }
    
    Vector cmds = new Vector();
    _$40.gex.getCurrentPasswordLevel();
    for(int r=rect.getBeginRow(); r<=rect.getEndRow(); ++r) {
      if(!_$40.isRowVisible(r, true))
        continue;
      
      for(int c=rect.getBeginCol(); c<=rect.getEndCol(); ++c) {
        if(!stu.isColVisible(c))
          continue;
        CalcNormalCell cc = _$40.gex.getCalcCell(r, c);
        // Cells with linkage calculation are copied only when the first row's level is 0.
        if(cc.isLinkageCalc() && level != 0)
          continue;
        
        // The value is read once per source cell and shared by every sibling command built from
        // it.
        Object value = cc.getValue(false);
        
        int []rows = _$40.gex.getSiblingRows(r);
        if(rows != null) {
          for(int k=0; k<rows.length; ++k) {
            if(!_$40.isRowVisible(rows[k], true))
              continue;
            if(rows[k]<startI || rows[k]>endI || rows[k]==r)
              continue;
            
            CalcNormalCell c1 = _$40.gex.getCalcCell(rows[k], c);
            // Each sibling cell gets its own type-123 command whose map holds the target under
            // CELL and the value under VALUE.
            AtomicGex agex = new AtomicGex(_$40);
            agex.setType((byte) 123);
            HashMap map = new HashMap();
            map.put("CELL", c1);
            map.put("VALUE", value);
            agex.setValue(map);
            cmds.add(agex);
          }
        }
      }
    }
    // Returns whatever executeCmd reports for the collected commands; the early exits above return
    // false.
    return executeCmd(cmds);
  }

}
