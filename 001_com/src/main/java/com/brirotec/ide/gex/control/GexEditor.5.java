/*
 * Turns editing actions on a grid of calculation cells into lists of atomic commands and passes
 * each list to executeCmd as one batch. AtomicCell commands change one property of one cell;
 * AtomicGex commands carry sheet-level operations such as clearing cells, removing a graph, or
 * adding, removing, duplicating and swapping band rows. The selection is read from selectedRects
 * and getSelectedRect, and cells are read from editControl's cell set, often through
 * CellSetParser. Row-structure commands first map the displayed row to its source row with
 * getCalcRowCell(row).getSourceRow(). Dialogs collect input before any command is built, and a
 * cancelled dialog builds nothing.
 */
package com.brirotec.ide.gex.control;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.BandStruct;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcNormalCell;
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
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.GVGex;
import com.brirotec.ide.gex.SheetGex;
import com.brirotec.ide.gex.dialog.DialogCellProperty;
import com.brirotec.ide.gex.dialog.DialogSearch;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JOptionPane;

/**
 * 单元格编辑器
 *
 */
public class GexEditor {
  /** 编辑组件 */
  private EditControl editControl;

  /** 选择的所有区域 */
  public Vector selectedRects = new Vector();
  /**
   * Source of the localized "gexeditor.*" texts used for dialog titles and warnings.
   */
  private MessageManager messages = IdeGexMessage.get();

  /** 表达式运算的上下文环境 */
  private Context context;

  private transient int mode = 0;
  private final String copyAlignLabel = messages.getMessage(
      "gexeditor.copyalign");
  private transient String alignValue = "1";
  private transient String cachedText = null;

  /**
   * 取得某单元格在某个边框被设置时需要执行的原子命令，相邻单元格的对应边框会被清除
   * j=true时，相邻单元格处于合并区域边缘则清除整个合并区域的对应边框
   */
  public Vector getBorderAtomics(
      CalcNormalCell c,
      byte t,
      BorderDefine b,
      boolean j) {
    // Property codes 71 to 74 are the left, right, top and bottom borders, as the getter pairs
    // compared below show. Returned atoms clear the touching border of the neighbour first, and
    // the atom that sets this cell's own border is added last.
    CellSetParser cp = new CellSetParser(editControl.getCellSet());
    Vector result = new Vector();
    int r = c.getRow();
    int col = c.getCol();

    // A border with style 0 counts as no border; it is the value written to clear a neighbour's
    // border.
    BorderDefine emptyB = new BorderDefine();
    emptyB.setStyle((byte) 0);

    CalcNormalCell the = cp.getCell(r, col);
    CalcNormalCell other; // 相关单元格
    Area area = null;
    AtomicCell atom;
    switch (t) {
      case 71:
        // Rows and columns start at 1, so a cell in column 1 has no left neighbour to clear.
        if (col <= 1) {
          break;
        }
        other = cp.getCell(r, col - 1);
        // The neighbour is cleared only if its touching border exists and differs in style, color
        // or width from this cell's current border. Example: for a left border on (3,5), a solid
        // right border on (3,4) that differs from (3,5)'s current left border is cleared.
        if (other.getRBStyle() != 0
            && (the.getLBStyle() != other.getRBStyle()
                || the.getLBColor() != other.getRBColor()
                || the.getLBWidth() != other.getRBWidth())) { // 需要处理
          area = cp.getInMergedArea(r,
                                    col - 1,
                                    editControl.getMergedAreas());
          // When j is true and the neighbour lies on the right edge of a merged area, the whole
          // merged area is cleared with getSetBorder. Otherwise only the single neighbour cell is
          // cleared.
          if (j && area != null && area.getEndCol() == col - 1) {
            result.addAll(this.getSetBorder(emptyB, (byte) 4,
                new CellRect(area),false));
          }
          else { // 不是合并区域的边缘单元格或者不要求处理所有相关单元格，就只处理一个
            atom = new AtomicCell(editControl, (CalcNormalCell) cp.getCell(r,
                col - 1));
            atom.setProperty((byte) 72);
            atom.setValue(emptyB);
            result.add(atom);
          }
        }
        break;
      case 72:
        // The last column has no right neighbour.
        if (col >= cp.getColCount()) {
          break;
        }
        other = cp.getCell(r, col + 1);
        if (other.getLBStyle() != 0
            && (the.getRBStyle() != other.getLBStyle()
                || the.getRBColor() != other.getLBColor()
                || the.getRBWidth() != other.getLBWidth())) { // 需要处理
          area = cp.getInMergedArea(r,
                                    col + 1,
                                    editControl.getMergedAreas());
          if (j && area != null && area.getBeginCol() == col + 1) {
            result.addAll(this.getSetBorder(emptyB, (byte) 3,
                new CellRect(area),false));
          }
          else { // 不是合并区域的边缘单元格或者不要求处理所有相关单元格，就只处理一个
            atom = new AtomicCell(editControl, (CalcNormalCell) cp.getCell(r,
                col + 1));
            atom.setProperty((byte) 71);
            atom.setValue(emptyB);
            result.add(atom);
          }
        }
        break;
      case 73:
        // Row 1 has no neighbour above.
        if (r <= 1) {
          break;
        }
        other = cp.getCell(r - 1, col);
        if (other.getBBStyle() != 0
            && (the.getTBStyle() != other.getBBStyle()
                || the.getTBColor() != other.getBBColor()
                || the.getTBWidth() != other.getBBWidth())) { // 需要处理
          area = cp.getInMergedArea(r - 1,
                                    col,
                                    editControl.getMergedAreas());
          if (j && area != null && area.getEndRow() == r - 1) {
            result.addAll(this.getSetBorder(emptyB, (byte) 2,
                new CellRect(area),false));
          }
          else { // 不是合并区域的边缘单元格或者不要求处理所有相关单元格，就只处理一个
            atom = new AtomicCell(editControl, (CalcNormalCell) cp.getCell(
                r - 1, col));
            atom.setProperty((byte) 74);
            atom.setValue(emptyB);
            result.add(atom);
          }
        }
        break;
      case 74:
        // The last row has no neighbour below.
        if (r >= cp.getRowCount()) {
          break;
        }
        other = cp.getCell(r + 1, col);
        if (other.getTBStyle() != 0
            && (the.getBBStyle() != other.getTBStyle()
                || the.getBBColor() != other.getTBColor()
                || the.getBBWidth() != other.getTBWidth())) { // 需要处理
          area = cp.getInMergedArea(r + 1,
                                    col,
                                    editControl.getMergedAreas());
          if (j && area != null && area.getBeginRow() == r + 1) {
            result.addAll(this.getSetBorder(emptyB, (byte) 1,
                new CellRect(area),false));
          }
          else { // 不是合并区域的边缘单元格或者不要求处理所有相关单元格，就只处理一个
            atom = new AtomicCell(editControl, (CalcNormalCell) cp.getCell(
                r + 1, col));
            atom.setProperty((byte) 73);
            atom.setValue(emptyB);
            result.add(atom);
          }
        }
        break;
    }

    // 设置本单元格的边框
    atom = new AtomicCell(editControl, (CalcNormalCell) cp.getCell(r, col));
    atom.setProperty(t);
    atom.setValue(b);
    result.add(atom);

    return result;
  }

  /**
   * 判断某个区域中的单元格是否都属于合并块
   * @param r CellRect
   * @return boolean
   */
  public boolean isRectMerged(CellRect r) {
    CellSetParser cp = new CellSetParser(editControl.getCellSet());
    CalcNormalCell cell;

    // Loops over offsets inside the rectangle. Null cells are skipped, and a cell passes if it is
    // merged itself or lies inside one of editControl's merged areas. The method returns false at
    // the first cell that fails, so an empty rectangle returns true.
    for (int row = 0; row < r.getRowCount(); row++) {
      for (int col = 0; col < r.getColCount(); col++) {
        cell = (CalcNormalCell) editControl.getCellSet().getCell(row +
            r.getBeginRow(), col + r.getBeginCol());
        if (cell != null) {
          if (!cp.isMerged(cell.getRow(), cell.getCol())) {
            if (!cp.inMergedArea(cell.getRow(), cell.getCol(), editControl.getMergedAreas())) {
              return false;
            }
            else {
              continue;
            }
          }
          else {
            continue;
          }
        }
        else {
          continue;
        }
      }
    }
    return true;
  }

  public void cellProperty() {
    CalcNormalCell c = getDisplayCell();
    if (c == null)
      return;

    // The dialog is filled from the displayed cell, but the atoms built on OK come from
    // getSetProperty and getSetCellBorder, which take their targets from the current editor state.
    DialogCellProperty dlgCellProperty = new DialogCellProperty(context);

    dlgCellProperty.setProperty(c);
    dlgCellProperty.setVisible(true);

    if (dlgCellProperty.getOption() == JOptionPane.OK_OPTION) {
      Vector atoms = getSetProperty(dlgCellProperty.getProperty(), (byte) 1);
      Vector cells = getSetCellBorder(dlgCellProperty.getBorderSetting());
      // Property and border changes are joined into one list so that a single executeCmd call
      // applies them together.
      atoms.addAll(cells);

      executeCmd(atoms);
    }
  }

  /**
   * 给选中的单元格设置提示
   */
  public void setTip() {
    Vector rects = getSelectedRects();
    if (rects == null) return;
    DialogInputText dlg = new DialogInputText(true);
    // The dialog starts with the displayed cell's current tip. The text entered is then written to
    // every cell of every selected rectangle.
    dlg.setText(getDisplayCell().getTip());
    dlg.setTitle(messages.getMessage("gexeditor.tip"));
    dlg.setVisible(true);
    if (dlg.getOption() != JOptionPane.OK_OPTION)return;
    String t = dlg.getText();

    Vector cells = new Vector();
    for (int ii = 0; ii < rects.size(); ii++) {
      CellRect r = (CellRect)rects.get(ii);
      // Bounds are inclusive. A cell covered by two overlapping rectangles gets two property-28
      // atoms.
      for (int i = r.getBeginRow(); i <= r.getEndRow(); i++) {
        for (int j = r.getBeginCol(); j <= r.getEndCol(); j++) {
          INormalCell cell = editControl.gex.getCell(i, j);
          AtomicCell atom = new AtomicCell(editControl, cell);
          atom.setProperty((byte) 28);
          atom.setValue(t);
          cells.add(atom);
        }
      }
    }
    executeCmd(cells);
  }

  /**
   * 清除操作
   * @param type
   *   1=清除表达式
   *   2=清除计算结果
   */
  public boolean clear(byte type) {
    // When type is 2 and a graph is selected, the graph is cleared instead of cell values, and the
    // method returns true without looking at the cell selection.
    if (type == 2 && editControl.isGraphSelected()) {
      // 清除图形的情况
      AtomicGex atom = new AtomicGex(editControl);
      atom.setType((byte) 127);
      atom.setValue(editControl.getActiveGraph());
      executeCmd(atom);
      editControl.setActiveGraph(null);
      editControl.repaint();
      return true;
    }

    if (isNothingSelected()) return false;
    Vector atoms = new Vector();
    for (int i=0; i<selectedRects.size(); i++) {
      CellRect min = (CellRect)selectedRects.get(i);
      // Any type other than 1 or 2 adds no atoms, so an empty list is passed to executeCmd.
      switch (type) {
        case 1:
          Vector v = buildExpClearCmds(min);
          atoms.addAll(v);
          break;
        case 2:
          v = buildValueClearCmds(min);
          atoms.addAll(v);
          break;
      }
    }

    // The result is whatever executeCmd reports for the combined batch.
    return executeCmd(atoms);
  }

  /**
   * Builds one type-121 atom for each cell, each holding a map with the cell under "CELL" and null
   * under "EXP".
   */
  private Vector buildExpClearCmds(CellRect min) {
    CalcCellSet cs = editControl.gex;
    CalcNormalCell c;
    Vector atoms = new Vector();
    for (int i=min.getBeginRow(); i<=min.getEndRow(); i++) {
      for(int j=min.getBeginCol(); j<=min.getEndCol(); j++) {
        c = (CalcNormalCell)cs.getCell(i, j);
        AtomicGex atom = new AtomicGex(editControl);
        atom.setType((byte) 121);
        HashMap h = new HashMap();
        h.put("CELL", c);
        h.put("EXP", null);
        atom.setValue(h);
        atoms.add(atom);
      }
    }
    return atoms;
  }

  /**
   * Builds type-123 atoms with null under "VALUE". When the sheet's password level is non-zero,
   * linkage-calc cells are skipped and keep their values.
   */
  private Vector buildValueClearCmds(CellRect min) {
    CalcCellSet cs = editControl.gex;
    CalcNormalCell c;
    Vector atoms = new Vector();
    int p = GMGex.getPasswordLevel(cs);
    for (int i=min.getBeginRow(); i<=min.getEndRow(); i++) {
      for(int j=min.getBeginCol(); j<=min.getEndCol(); j++) {
        c = (CalcNormalCell)cs.getCell(i, j);
        if (c.isLinkageCalc() && p != 0) continue;
        AtomicGex atom = new AtomicGex(editControl);
        atom.setType((byte) 123);
        HashMap h = new HashMap();
        h.put("CELL", c);
        h.put("VALUE", null);
        atom.setValue(h);
        atoms.add(atom);
      }
    }
    return atoms;
  }

  public void dialogSearch(boolean replace) {
    DialogSearch dlgSearch = new DialogSearch();
    dlgSearch.setControl(this, replace);
    // Expression search is offered only when the sheet's password level is 0.
    dlgSearch.setExpEnabled(GMGex.getPasswordLevel(editControl.gex) == 0);
    dlgSearch.setVisible(true);
  }

  public void fixHeader() {
    if (isNothingSelected()) return;
    CalcNormalCell cell = getDisplayCell();
    int oldRow = editControl.gex.getFreezeHeaderRow();
    int oldcol = editControl.gex.getFreezeHeaderCol();
    // Works as a toggle. The freeze point is the row and column just before the displayed cell, so
    // cell (3,2) freezes at (2,1). Pressing again on the same cell resets the freeze to (0,0).
    if (oldRow == cell.getRow()-1 && oldcol == cell.getCol()-1) {
      editControl.gex.setFreezeHeader(0, 0);
    } else {
      editControl.gex.setFreezeHeader(cell.getRow()-1, cell.getCol()-1);
    }
    // The freeze header is changed directly rather than through a command, so the editor is reset,
    // the data is marked changed, and the sheet is notified by hand.
    resetEditor();
    setDataChanged(true);
    ((SheetGex) GVGex.appSheet).commandExcuted();
  }

  public void appendSub() {
    int row = getSelectedRect().getBeginRow();
    // Band commands take source rows, so the displayed first row of the selection is mapped back
    // first.
    row = editControl.gex.getCalcRowCell(row).getSourceRow();
    AtomicGex atom = new AtomicGex(editControl);
    atom.setType((byte) 1);
    atom.setValue(new Integer(row));
    executeCmd(atom);
  }

  public void dismantleMaster() {
    CellSetParser cp = new CellSetParser(editControl.gex);
    // A maximum level of 0 means no band has child rows, so there is nothing to dismantle.
    if (cp.getMaxLevel() == 0) { // 不存在子格
      JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("gexeditor.cantclearslave"));
      return;
    }
    int row = getSelectedRect().getBeginRow();
    row = editControl.gex.getCalcRowCell(row).getSourceRow();

    AtomicGex atom = new AtomicGex(editControl);
    atom.setType((byte) 3);
    atom.setValue(new Integer(row));
    executeCmd(atom);
  }

  public void insertSlave() {
    if (isSlaveBlocked()) {
      JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("gexeditor.cantinsertslave"));
      return;
    }

    CellRect min = getSelectedRect();
    int row = min.getBeginRow();
    row = editControl.gex.getCalcRowCell(row).getSourceRow();
    // The count is the number of rows in the main selected rectangle, sent together with the
    // source row as {row, count}.
    int count = min.getRowCount();

    AtomicGex atom = new AtomicGex(editControl);
    atom.setType((byte) 7);
    atom.setValue(new int[]{row, count});
    executeCmd(atom);
  }

  public void addSlave() {
    if (isSlaveBlocked()) {
      JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("gexeditor.cantaddslave"));
      return;
    }

    CellRect min = getSelectedRect();
    int row = min.getBeginRow();
    row = editControl.gex.getCalcRowCell(row).getSourceRow();
    int count = min.getRowCount();

    AtomicGex atom = new AtomicGex(editControl);
    atom.setType((byte) 9);
    atom.setValue(new int[]{row, count});
    executeCmd(atom);
  }

  /**
   * 删除区域 BAND
   */
  public void removeSlave() {
    int[] rows = getSlaveSourceRows();

    DataCalc dc = this.editControl.gex.getDataCalc();
    IntArrayList l = new IntArrayList();
    for (int i = 0; i < rows.length; i++) {
      // Each chosen source row covers itself and its child rows up to getSubEndRow. The list is
      // deduplicated so that overlapping ranges are counted once.
      int sub = dc.getSubEndRow(rows[i]);
      for (int j = rows[i]; j <= sub; j++) {
        if (!l.containsInt(j)) {
          l.addInt(j);
        }
      }
    }
    // If the rows to remove would cover every row of the data calc, the removal is refused and a
    // warning is shown.
    if (l.size() == dc.getRowCount()) { // 全部band
      JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("gexeditor.cantclearslave"));
      return;
    }

    Vector cmds = new Vector();
    // The rows are sorted in ascending order, so looping backward issues the highest row first. If
    // a removal shifts the rows after it, the lower row numbers still to be handled stay valid.
    for (int i = rows.length - 1; i >= 0; i--) {
      AtomicGex atom = new AtomicGex(editControl);
      atom.setType((byte) 13);
      atom.setValue(new Integer(rows[i]));
      cmds.add(atom);
    }
    executeCmd(cmds);
  }

  public void dupSlave() {
    int[] rows = getSlaveSourceRows();
    int count = rows.length;

    Vector cmds = new Vector();
    // Loops from the highest source row down, in the same order removeSlave uses.
    for (int i=count-1; i>=0; i--) {
      AtomicGex atom = new AtomicGex(editControl);
      atom.setType((byte) 15);
      atom.setValue(new Integer(rows[i]));
      cmds.add(atom);
    }
    executeCmd(cmds);
  }

  /**
   * 取得选中区域内与当前行同层次的可见行对应的源行号，升序排列
   */
  private int[] getSlaveSourceRows() {
    Vector v = getSelectedRects();
    CellRect main = getSelectedRect();
    IntArrayList rows = new IntArrayList();
    int row = main.getBeginRow();
    CellSetParser cp = new CellSetParser(editControl.gex);
    int level = cp.getRowLevel(row);
    int start, end;
    CellRect area;
    Band band = editControl.gex.getBand(row);
    for (int i=0; i<v.size(); i++) {
      area = (CellRect)v.get(i);
      start = Math.max(band.getStartRow(), area.getBeginRow());
      end = Math.min(band.getEndRow(), area.getEndRow());
      // Hidden rows and rows at other levels are skipped, so duplicating or removing affects only
      // siblings of the current row.
      for (row = start; row <= end; row++) {
        if (editControl.isRowVisible(row)) {
          if (editControl.gex.getRowLevel(row) == level) {
            int r = editControl.gex.getCalcRowCell(row).getSourceRow();
            if (!rows.containsInt(r)) rows.addInt(r);
          }
        }
      }
    }
    int[] irows = rows.toIntArray();
    Arrays.sort(irows);
    return irows;
  }

  public void slaveExchange(boolean up) {
    int row = getSelectedRect().getBeginRow();
    row = editControl.gex.getCalcRowCell(row).getSourceRow();
    int[] rows = new int[2];
    rows[0] = row;

    int adj = -1;
    DataCalc dc = this.editControl.gex.getDataCalc();
    Band band = dc.getBand(row);
    int level = dc.getRowCell(row).getLevel();
    if (up) {
      // The first and last rows have no neighbour in that direction, so the method returns without
      // a message.
      if (row == 1) return;
      // Searches only inside the current band for the nearest row at the same level. Example: at
      // level 1 in row 5, rows 4 and 3 are checked in that order, and the first one at level 1
      // becomes the swap partner.
      for (int r=row-1; r>=band.getStartRow(); r--) {
        if (dc.getRowCell(r).getLevel() == level) {
          adj = r;
          break;
        }
      }
    } else {
      if (row == this.editControl.gex.getRowCount()) return;
      for (int r=row+1; r<=band.getEndRow(); r++) {
        if (dc.getRowCell(r).getLevel() == level) {
          adj = r;
          break;
        }
      }
    }
    // No sibling was found inside the band, so a warning is shown and no command is built.
    if (adj == -1) {
      JOptionPane.showMessageDialog(GV.appFrame, messages.getMessage("gexeditor.slaveexchange"));
      return;
    }
    rows[1] = adj;

    AtomicGex atom = new AtomicGex(editControl);
    atom.setRect(getSelectedRect());
    atom.setType((byte) 17);
    atom.setValue(rows);
    executeCmd(atom);
  }

  public void setMasterCell() {
    CalcNormalCell cell = getDisplayCell();
    // Works as a toggle. If the displayed cell is already the main cell, it loses that flag.
    if (cell.isMainCell()) {
      AtomicCell atom = new AtomicCell(editControl, cell);
      atom.setProperty((byte) 21);
      atom.setValue(Boolean.FALSE);

      executeCmd(atom);
    } else {
      DataCalc dc = editControl.gex.getDataCalc();
      Vector cmds = new Vector();
      // Each band keeps one main cell, found through the BandStruct of the band's start row. That
      // main cell is cleared before the new one is set, within the same batch.
      BandStruct bs = dc.getBandStruct(dc.getBand(cell.getSourceRow()).getStartRow());
      if (bs.getMainCell() != null) {
        AtomicCell atom = new AtomicCell(editControl, bs.getMainCell());
        atom.setProperty((byte) 21);
        atom.setValue(Boolean.FALSE);
        cmds.add(atom);
      }

      AtomicCell atom = new AtomicCell(editControl, cell);
      atom.setProperty((byte) 21);
      atom.setValue(Boolean.TRUE);
      cmds.add(atom);

      executeCmd(cmds);
    }
  }

  public void setIndependentCell() {
    Vector cellList = ControlUtils.listSelectedCells(selectedRects);
    Vector cmds = new Vector();
    for (int i = 0; i < cellList.size(); i++) {
      CellLocation cl = (CellLocation) cellList.get(i);
      CalcNormalCell c = editControl.gex.getCalcCell(cl.getRow(), cl.getCol());
      AtomicCell atom = new AtomicCell(editControl, c);
      atom.setProperty((byte) 22);
      // Each cell's independent flag is flipped on its own, so a selection with mixed flags stays
      // mixed but reversed.
      atom.setValue(new Boolean(!c.isIndependentCell()));
      cmds.add(atom);
    }
    executeCmd(cmds);
  }

}
