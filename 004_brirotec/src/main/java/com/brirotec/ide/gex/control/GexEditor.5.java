package com.brirotec.ide.gex.control;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.BandStruct;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.common.Area;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Context;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.dialog.DialogInputText;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.dialog.DialogCellProperty;
import com.brirotec.ide.gex.dialog.DialogSearch;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JOptionPane;

public class GexEditor {
  private EditControl control;
  public Vector selectedRects = new Vector();
  private MessageManager mm = IdeGexMessage.get();
  private Context context;
  
  /**
   * This relies on mm being set first; field initializers run in textual order, so moving this
   * line above mm would call getMessage on null.
   */
  private final String SELECT_SAME_LEVEL_BAND = mm.getMessage("gexeditor.grouperror");

  /**
   * 变更边框时，需要根据其它格子的边框的显示情况判断是否需要通知其它格子
   * 改变相应的边框样式
   * @param nc CalcNormalCell 进行边框设置的格子
   * @param property byte AtomicCell类里定义的设置属性
   * @param border BorderDefine 当前边框定义
   * @param careMerge boolean 是否需要处理合并
   * @return Vector
   */
  public Vector getBorderAtomics(CalcNormalCell nc, byte property,
                                 BorderDefine border, boolean careMerge) {
    // 71 左边框：设置左边格子的右边线
    // 72 右边框：设置右边格子的左边线
    // 73 上边框：设置上面格子的下边线
    // 74 下边框：设置下面格子的上边线

    CellSetParser parser = new CellSetParser(control.getCellSet());
    Vector cmds = new Vector();
    int row = nc.getRow();
    int col = nc.getCol();
    BorderDefine emptyBd = new BorderDefine();
    emptyBd.setStyle( (byte) 0);
    CalcNormalCell activeCp = parser.getCell(row, col);
    AtomicCell ac;
    switch (property) {
      case 71: //   左边框
        // Rows and columns start at 1, so the first column has no left neighbour and only the
        // cell's own border is set.
        if (col > 1) { // 不是第一列
          CalcNormalCell tmpCp = parser.getCell(row, col - 1);
          if (tmpCp.getRBStyle() != 0) { // 前一个边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getLBStyle() == tmpCp.getRBStyle() &&
                activeCp.getLBColor() == tmpCp.getRBColor() &&
                activeCp.getLBWidth() == tmpCp.getRBWidth()) {
              // The neighbour's edge already matches the new border, so it is left alone.
              break;
            }

            //       不同，将前面的格子的右边框设置为空，

            //       但如果前面是合并格，则需要将这一个合并区域的右边框设置空
            Area area = parser.getInMergedArea(row, col - 1,
                                               control.getMergedAreas());
            // When the neighbour belongs to a merged area whose edge touches this cell, the whole
            // area's edge is cleared instead of one cell's. Otherwise cells further along the
            // merge would keep the old line.
            if (careMerge && area != null) {
              // 如果是合并格的最后一列
              int endCol = area.getEndCol();
              if (endCol == col - 1) {
                cmds.addAll(getSetBorder(emptyBd, (byte) 4,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row, col - 1));
            ac.setProperty((byte) 72);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
      case 72: // 右边框
        if (col < parser.getColCount()) {
          CalcNormalCell tmpCp = parser.getCell(row, col + 1);
          if (tmpCp.getLBStyle() != 0) { // 后一个边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getRBStyle() == tmpCp.getLBStyle() &&
                activeCp.getRBColor() == tmpCp.getLBColor() &&
                activeCp.getRBWidth() == tmpCp.getLBWidth()) {
              break;
            }
            //       不同，将后面的格子的左边框设置为空，
            Area area = parser.getInMergedArea(row, col + 1,
                                               control.getMergedAreas());
            if (careMerge && area != null) {
              int beginCol = area.getBeginCol();
              if (beginCol == col + 1) {
                cmds.addAll(getSetBorder(emptyBd, (byte) 3,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row, col + 1));
            ac.setProperty((byte) 71);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
      case 73: // 上边框
        if (row > 1) {
          CalcNormalCell tmpCp = parser.getCell(row - 1, col);
          if (tmpCp.getBBStyle() != 0) { // 上面格子的下边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getTBStyle() == tmpCp.getBBStyle() &&
                activeCp.getTBColor() == tmpCp.getBBColor() &&
                activeCp.getTBWidth() == tmpCp.getBBWidth()) {
              break;
            }

            //       不同，将上面的格子的下边框设置为空，
            Area area = parser.getInMergedArea(row - 1, col,
                                               control.getMergedAreas());
            if (careMerge && area != null) {
              int endRow = area.getEndRow();
              if (endRow == row - 1) {
                cmds.addAll(getSetBorder(emptyBd,
                                         (byte) 2,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row - 1, col));
            ac.setProperty((byte) 74);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
      case 74: // 下边框
        if (row < parser.getRowCount()) {
          CalcNormalCell tmpCp = parser.getCell(row + 1, col);
          if (tmpCp.getTBStyle() != 0) { // 下面格子的上边框有样式
            //       与当前选择的边框相同，则不再处理
            if (activeCp.getBBStyle() == tmpCp.getTBStyle() &&
                activeCp.getBBColor() == tmpCp.getTBColor() &&
                activeCp.getBBWidth() == tmpCp.getTBWidth()) {
              break;
            }
            //       不同，将下面的格子的上边框设置为空，
            Area area = parser.getInMergedArea(row + 1, col,
                                               control.getMergedAreas());
            if (careMerge && area != null) {
              int beginRow = area.getBeginRow();
              if (beginRow == row + 1) {
                cmds.addAll(getSetBorder(emptyBd, (byte) 1,
                                         new CellRect(area), false));
                break;
              }
            }
            ac = new AtomicCell(control, parser.getCell(row + 1, col));
            ac.setProperty((byte) 73);
            ac.setValue(emptyBd);
            cmds.add(ac);
          }
        }
        break;
    }

    // The cell's own border is always added last, after any command that clears the neighbour's
    // edge. A break in the switch leaves only the switch, so this line runs in every case,
    // including when the neighbour already matches.
    ac = new AtomicCell(control, parser.getCell(row, col));
    ac.setProperty(property);
    ac.setValue(border);
    cmds.add(ac);
    return cmds;
  }

  /**
   * 判断矩形内所有的格子是否都处于合并状态
   * @param rect
   * @return
   */
  public boolean isRectMerged(CellRect rect) {
    CellSetParser parser = new CellSetParser(control.getCellSet());
    // Null cells are skipped, so a rectangle holding only null cells counts as merged.
    for (int r = 0; r < rect.getRowCount(); r++) {
      for (int c = 0; c < rect.getColCount(); c++) {
        CalcNormalCell cell = (CalcNormalCell)control.getCellSet().getCell(r +
            rect.getBeginRow(), c + rect.getBeginCol());
        // Fails on the first cell that is neither a merge origin nor inside a merged area.
        if (cell != null && !parser.isMerged(cell.getRow(), cell.getCol()) &&
            !parser.inMergedArea(cell.getRow(), cell.getCol(), control.getMergedAreas())) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * 判断两个格子是否处于同一个合并区域
   * @param srcRow int
   * @param srcCol int
   * @param tarRow int
   * @param tarCol int
   * @param areas ArrayList
   * @return boolean
   */
  public boolean isInSameMergedArea(int srcRow, int srcCol, int tarRow,
                                    int tarCol, ArrayList areas) {
    // Positions below 1 cannot be cells.
    if (srcRow < 1 || srcCol < 1 || tarRow < 1 || tarCol < 1) {
      return false;
    }
    if (areas == null || areas.isEmpty()) {
      return false;
    }
    // -1 表示不在任何合并区域中
    int srcAreaIndex = -1;
    int tarAreaIndex = -1;
    Area area;
    // Every area is checked. If the areas overlap, the last matching index wins for each cell.
    for (int i = 0; i < areas.size(); i++) {
      area = (Area) areas.get(i);
      if ( (srcRow == area.getBeginRow() && srcCol == area.getBeginCol()) ||
          area.contains(srcRow, srcCol)) {
        srcAreaIndex = i;
      }
      if ( (tarRow == area.getBeginRow() && tarCol == area.getBeginCol()) ||
          area.contains(tarRow, tarCol)) {
        tarAreaIndex = i;
      }
    }
    // Two cells outside every area both stay at -1 and are not treated as the same area.
    if (srcAreaIndex == tarAreaIndex && srcAreaIndex != -1) {
      return true;
    }
    return false;
  }

  /**
   * 判断矩形内所有格子是否与左上角格子处于同一个合并区域
   * @param rect
   * @return
   */
  public boolean isRectEndMerged(CellRect rect) {
    new CellSetParser(control.getCellSet());
    for (int r = 0; r < rect.getRowCount(); r++) {
      for (int c = 0; c < rect.getColCount(); c++) {
        CalcNormalCell cell = (CalcNormalCell)control.getCellSet().getCell(r +
            rect.getBeginRow(), c + rect.getBeginCol());
        if (cell != null && !isInSameMergedArea(rect.getBeginRow(), rect.getBeginCol(),
        		cell.getRow(), rect.getBeginCol(), control.getMergedAreas())) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * 设置当前格子的属性
   */
  public void cellProperty() {
    CalcNormalCell cell = getDisplayCell();
    if (cell == null)return;

    DialogCellProperty dp = new DialogCellProperty(context);
    dp.setProperty(cell);
    dp.setVisible(true);
    if (dp.getOption() == JOptionPane.OK_OPTION) {
      // Properties and borders from one dialog run together as a single command list.
      Vector cmds = getSetProperty(dp.getProperty(), (byte) 1);
      cmds.addAll(getSetCellBorder(dp.getBorderSetting()));
      executeCmd(cmds);
    }
  }
  
  /**
   * 批注
   */
  public void setTip() {
    Vector rects = getSelectedRects();
    if (rects == null)return;

    DialogInputText dit = new DialogInputText(true);
    dit.setText(getDisplayCell().getTip());
    dit.setTitle(mm.getMessage("gexeditor.tip"));
    dit.setVisible(true);
    if (dit.getOption() != JOptionPane.OK_OPTION)return;
    String tips = dit.getText();

    Vector cmds = new Vector();
    for (int i = 0; i < rects.size(); i++) {
      CellRect rect = ( (CellRect) rects.get(i));
      for (int row = rect.getBeginRow(); row <= rect.getEndRow(); row++) {
        // The tip is written to every cell of every selected rectangle, hidden rows included.
        for (int col = rect.getBeginCol(); col <= rect.getEndCol(); col++) {
          INormalCell cell = control.gex.getCell(row, col);
          AtomicCell ac = new AtomicCell(control, cell);
          ac.setProperty((byte) 28);
          ac.setValue(tips);
          cmds.add(ac);
        }
      }
    }
    executeCmd(cmds);
  }

  /**
   * 清除
   * @param clearType byte
   */
  public boolean clear(byte clearType) {
    // With a graph selected, clearing values removes that graph instead and ignores the cell
    // selection.
    if (clearType == 2 && control.isGraphSelected()) {
      //删除插入的图片
      AtomicGex ag = new AtomicGex(control);
      ag.setType((byte) 127);
      ag.setValue(control.getActiveGraph());
      executeCmd(ag);
      control.setActiveGraph(null);
      control.repaint();
      return true;
    }
    
    // A clearType other than 1 or 2 adds no commands.
    if (isNothingSelected())return false;

    Vector cmds = new Vector();
    for (int i = 0; i < selectedRects.size(); i++) {
      CellRect rect = (CellRect)selectedRects.get(i);
      switch (clearType) {
        case 1: // 清除表达式
          cmds.addAll(getClearExpCmds(rect));
          break;
        case 2: // 清除值
          cmds.addAll(getClearValCmds(rect));
          break;
      }
    }
    return executeCmd(cmds);
  }

  /**
   * 清除表达式操作命令集
   * @param rect
   * @return
   */
  private Vector getClearExpCmds(CellRect rect) {
    CalcCellSet cs = control.gex;
    Vector cmds = new Vector();
    for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      // Hidden rows are skipped and keep their expressions.
      if (!control.isRowVisible(r)) continue;
      
      for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
        CalcNormalCell nc = (CalcNormalCell)cs.getCell(r, c);
        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) 121);
        HashMap map = new HashMap();
        map.put("CELL", nc);
        map.put("EXP", null);
        ag.setValue(map);
        cmds.add(ag);
      }
    }
    return cmds;
  }

  /**
   * 获取清除值的命令Vector
   * @param rect CellRect
   * @return Vector
   */
  private Vector getClearValCmds(CellRect rect) {
    CalcCellSet cs = control.gex;
    Vector cmds = new Vector();
    // Privilege 0 is full access. With anything less, linkage-calc cells keep their values.
    boolean notFull = control.gex.getCurrentPrivilege() != 0;
    for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
      if (!control.isRowVisible(r)) continue;
      
      for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
        CalcNormalCell nc = (CalcNormalCell)cs.getCell(r, c);
        if (nc.isLinkageCalc() && notFull) {
          continue;
        }
        AtomicGex ag = new AtomicGex(control);
        ag.setType((byte) 123);
        HashMap map = new HashMap();
        map.put("CELL", nc);
        map.put("VALUE", null);
        ag.setValue(map);
        cmds.add(ag);
      }
    }
    return cmds;
  }

  public void clearHomocellValue() {
    // Only a single rectangle is allowed. Its size and column span are repeated at each sibling of
    // its begin row.
    if (isMultiRectSelected()) {
      JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantclearhomoval"));
      return;
    }

    CellRect rect = getSelectedRect();
    // The selection must stay within one band level before siblings are worked out.
    if (!checkSameBandLevel(rect, control, SELECT_SAME_LEVEL_BAND)) return;

    int beginRow = rect.getBeginRow();
    int beginCol = rect.getBeginCol();
    int[] rows = control.gex.getSiblingRows(beginRow);
    int rowCount = rect.getRowCount();
    int colCount = rect.getColCount();
    Vector cmds = new Vector();

    CellRect cr;
    for (int i = 0; i < rows.length; i++) {
      cr = new CellRect(rows[i], beginCol, rowCount, colCount);
      cmds.addAll(getClearValCmds(cr));
    }
    executeCmd(cmds);
  }

  private DialogSearch searchDialog = null;

  public void dialogSearch(boolean replace) {
    // The dialog is created once and reused, so it keeps its state between calls.
    if (searchDialog != null) {
      searchDialog.setVisible(true);
    }
    else searchDialog = new DialogSearch();

    searchDialog.setControl(this, replace);
    // 只有完全权限时才允许搜索表达式
    searchDialog.setExpEnabled(control.gex.getCurrentPrivilege() == 0);
    searchDialog.setVisible(true);

  }

  //冻结，解冻表头
  public void fixHeader() {
    if (isNothingSelected())return;
    
    CalcNormalCell cell = getDisplayCell();
    int frow = control.gex.getFreezeHeaderRow();
    int fcol = control.gex.getFreezeHeaderCol();
    // Acts as a toggle. Freezing at the rows and columns before the current cell, e.g. a cell at
    // row 3, column 2 gives (2, 1). Doing it again on the same cell resets the freeze to (0, 0).
    if (frow == cell.getRow() - 1 && fcol == cell.getCol() - 1) {
      control.gex.setFreezeHeader(0, 0);
    } else {
      control.gex.setFreezeHeader(cell.getRow() - 1, cell.getCol() - 1);
    }
    resetEditor();
    setDataChanged(true);
    ( (SheetGex) GVGex.appSheet).commandExcuted();
  }

  //添加分支
  public void appendSub() {
    int row = getSelectedRect().getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    int sr = rc.getSourceRow();
    AtomicGex ag = new AtomicGex(control);
    ag.setType((byte) 1);
    // 记录所在的源行号
    ag.setValue(new Integer(sr));
    executeCmd(ag);
  }

  //拆分行级
  public void dismantleMaster() {
    CellSetParser parser = new CellSetParser(control.gex);
    // A max level of 0 means there is no level to split.
    if (parser.getMaxLevel() == 0) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantclearslave"));
        return;
    }
    int row = getSelectedRect().getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    int sr = rc.getSourceRow();
    AtomicGex ag = new AtomicGex(control);
    ag.setType((byte) 3);
    ag.setValue(new Integer(sr));
    executeCmd(ag);
  }

  //插入同级
  public void insertSlave() {
    // Needs a single rectangle; the insert position and count come from it alone.
    if (isMultiRectSelected()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantinsertslave"));
        return;
      }
    CellRect rect = getSelectedRect();
    int row = rect.getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    row = rc.getSourceRow();
    
    int count = rect.getRowCount();
    AtomicGex ag = new AtomicGex(control);
    ag.setType((byte) 7);
    // 记录插入的行号与插入行数
    ag.setValue(new int[]{ row, count });
    executeCmd(ag);
  }

  // 添加同级
  public void addSlave() {
    if (isMultiRectSelected()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantaddslave"));
        return;
      }
    CellRect rect = getSelectedRect();
    int row = rect.getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row);
    row = rc.getSourceRow();
    
    AtomicGex cmd = new AtomicGex(control);
    cmd.setType((byte) 9);
    // The value has the same {source row, row count} form as for inserting.
    cmd.setValue(new int[]{ row, rect.getRowCount() });
    executeCmd(cmd);
  }

  // 删除同级
  public void removeSlave() {
    int[] rows = getSelectedSrcSlaves();
    DataCalc dc = control.gex.getDataCalc();
    IntArrayList allRows = new IntArrayList();
    int end;
    for (int i = 0; i < rows.length; i++) {
      end = dc.getSubEndRow(rows[i]);
      for (int j = rows[i]; j <= end; j++) {
        if (!allRows.containsInt(j)) {
          allRows.addInt(j);
        }
      }
    }
    // Each selected source row counts together with everything up to its sub end row. If that
    // covers every row, the removal is refused, because the sheet would be left with no rows.
    if (allRows.size() == dc.getRowCount()) {
        JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.cantclearslave"));
        return;
    }
    Vector cmds = new Vector();
    AtomicGex ag;
    int count = rows.length;
    // Commands go from the highest source row down. If a removal renumbers the rows below it, the
    // lower rows still pending keep their numbers.
    for (int i = count - 1; i >= 0; i--) {
      ag = new AtomicGex(control);
      ag.setType((byte) 13);
      ag.setValue(new Integer(rows[i]));
      cmds.add(ag);
    }
    executeCmd(cmds);
  }
  
  public void dupSlave() {
    int[] rows = getSelectedSrcSlaves();
    AtomicGex ag;
    int count = rows.length;
    Vector cmds = new Vector();
    // Copies are queued from the highest source row down.
    for (int i = count - 1; i >= 0; i--) {
      ag = new AtomicGex(control);
      ag.setType((byte) 15);
      ag.setValue(new Integer(rows[i]));
      cmds.add(ag);
    }
    executeCmd(cmds);
  }
  
  private int[] getSelectedSrcSlaves() {
    Vector rects = getSelectedRects();
    CellRect rect = getSelectedRect();

    IntArrayList rows = new IntArrayList();
    int br = rect.getBeginRow();
    CellSetParser parser = new CellSetParser(control.gex);
    int level = parser.getRowLevel(br);

    Band band = control.gex.getBand(br);
    int er, r, tmpLevel, srcRow;
    CalcRowCell rc;
    int[] srcRows;
    for (int i = 0; i < rects.size(); i++) {
      rect = (CellRect)rects.get(i);
      // Each rectangle is clipped to the band of the first selected rectangle's begin row. Only
      // visible rows at that row's level are counted.
      br = Math.max(band.getStartRow(), rect.getBeginRow());
      er = Math.min(band.getEndRow(),rect.getEndRow());
      for (r = br; r <= er; r++) {
        if (!control.isRowVisible(r))continue;
        tmpLevel = control.gex.getRowLevel(r);
        if (tmpLevel == level) {
          rc = control.gex.getCalcRowCell(r);
          srcRow = rc.getSourceRow();
          if (!rows.containsInt(srcRow)) rows.addInt(srcRow);
        }
      }
    }
    // The result holds source rows, not display rows, with no duplicates and in ascending order.
    srcRows = rows.toIntArray();
    Arrays.sort(srcRows);
    return srcRows;
  }
  
  /**
   * 在同一组块内，将所选源行与上方或下方最近的同级源行交换位置
   * @param isUp boolean 是否向上交换
   */
  public void slaveExchange(boolean isUp) {
    CellRect rect = getSelectedRect();
    int row1 = rect.getBeginRow();
    CalcRowCell rc = control.gex.getCalcRowCell(row1);
    row1 = rc.getSourceRow();
    
    int[] rows = new int[2];
    int row2 = -1;
    int level1,level2;
    DataCalc dc = control.gex.getDataCalc();
    Band band = dc.getBand(row1);
    level1 = dc.getRowCell(row1).getLevel();
    if (isUp) {
      // The first row has nothing above it.
      if (row1 == 1)return;
      // The search stays inside the band and skips rows at other levels. It takes the nearest row
      // at the same level, or leaves row2 at -1 if there is none.
      for (int i = row1 - 1; i >= band.getStartRow(); i--) {
        level2 = dc.getRowCell(i).getLevel();
        if (level2 == level1) {
          row2 = i;
          break;
        }
      }
    } else {
      if (row1 == control.gex.getRowCount())return;
      for (int i = row1 + 1; i <= band.getEndRow(); i++) {
        level2 = dc.getRowCell(i).getLevel();
        if (level2 == level1) {
          row2 = i;
          break;
        }
      }
    }
    
    if(row2 == -1) {
      JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("gexeditor.slaveexchange"));
      return;
    }
    
    rows[0] = row1;
    rows[1] = row2;
    AtomicGex ag = new AtomicGex(control);
    ag.setRect(getSelectedRect());
    ag.setType((byte) 17);
    // Both entries are source rows: the selected one first, then its same-level neighbour.
    ag.setValue(rows);
    executeCmd(ag);
  }
  
  /**
   * 设定/取消主格
   */
  public void setMasterCell() {
    CalcNormalCell cell = getDisplayCell();
    // Acts as a toggle: a cell that is already the main cell is simply unset.
    if (cell.isMainCell()) { // 取消主格
      AtomicCell ac = new AtomicCell(control, cell);
      ac.setProperty((byte) 21);
      ac.setValue(Boolean.FALSE);
      executeCmd(ac);
      return;
    }
    
    DataCalc dc = control.gex.getDataCalc();
    Vector cmds = new Vector();
    int sr = cell.getSourceRow();
    // A BandStruct is looked up by the band's start row, so the source row is first mapped to that
    // start row.
    sr = dc.getBand(sr).getStartRow();//根据源行找到所属组块
    BandStruct bs = dc.getBandStruct(sr);
    // Each band keeps at most one main cell, so the current one is unset before the new one is
    // set. Both changes go out as one command list.
    if (bs.getMainCell() != null) {
      AtomicCell ac = new AtomicCell(control, bs.getMainCell());
      ac.setProperty((byte) 21);
      ac.setValue(Boolean.FALSE);
      cmds.add(ac);
    }
    AtomicCell ac = new AtomicCell(control, cell);
    ac.setProperty((byte) 21);
    ac.setValue(Boolean.TRUE);
    cmds.add(ac);
    executeCmd(cmds);
  }
  
  public void setIndependentCell() {
    Vector cells = ControlUtils.listSelectedCells(selectedRects);
    Vector cmds = new Vector();
    for (int i = 0; i < cells.size(); i++) {
      CellLocation cl = (CellLocation)cells.get(i);
      CalcNormalCell cell = control.gex.getCalcCell(cl.getRow(), cl.getCol());
      AtomicCell ac = new AtomicCell(control, cell);
      ac.setProperty((byte) 22);
      // Each cell is flipped on its own. A mixed selection stays mixed rather than being made
      // uniform.
      ac.setValue(new Boolean(!cell.isIndependentCell()));
      cmds.add(ac);
    }
    executeCmd(cmds);
  }
}
