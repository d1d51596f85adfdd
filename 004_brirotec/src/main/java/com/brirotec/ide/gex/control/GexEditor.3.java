package com.brirotec.ide.gex.control;

import com.brirotec.cellset.datacalc.BandStruct;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.DataCalc;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IByteMap;
import com.brirotec.common.StringUtils;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.common.swing.BorderDefine;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import java.util.HashMap;
import java.util.Vector;

/**
 * Turns the current selection into command lists for setting cell, row, column and border
 * properties, and reads back the properties and borders the selection shares.
 */
public class GexEditor{
  private EditControl control;

  /**
   * Matched in getProperty: 1 to 4 choose which of the vectors below feed the result.
   */
  public byte selectState = 0;
  public Vector selectedRects = new Vector(); //拥有的是CellRect矩形数组
  public Vector selectedCols = new Vector(); //拥有的是选择的列Col，数组拥有的是Index的Int值
  public Vector selectedRows = new Vector(); //拥有的是选择的行Row，数组拥有的是Index的Int值

  
  /**
   * Builds, without running them, the commands that set one property. Types 1 and 2 act on the
   * cells of selectedRects, type 3 on selectedRows, type 4 on selectedCols; any other type gives
   * an empty list.
   */
  public Vector getSetProperty(byte type, byte property, Object value, boolean isExp) {
    // Null, not an empty list, tells the caller nothing is selected.
    if (isNothingSelected()) {
      return null;
    }

    Vector cmds = new Vector();
    Vector cells = ControlUtils.listSelectedCells(selectedRects);
    CellLocation cp;
    CalcNormalCell nc;
    CellSetParser parser = new CellSetParser(control.getCellSet());
    switch (type) {
      case 1:
      case 2:
        for (int i = 0; i < cells.size(); i++) {
          cp = (CellLocation)cells.get(i);
          // Cells in hidden rows or columns, and empty positions, get no command.
          if (!isCellIgnoreable(parser, cp)) {
            nc = control.gex.getCalcCell(cp.getRow(), cp.getCol());
            switch (property) {
            // Setting property 21 on a cell also sets property 21 to false on its band's main
            // cell, placed before the cell's own command.
            case 21: {
              DataCalc dc = control.gex.getDataCalc();
              BandStruct bc = dc.getBandStruct(nc.getSourceRow());
              if (bc.getMainCell() != null) {
                AtomicCell ac = new AtomicCell(control, bc.getMainCell());
                ac.setProperty((byte) 21);
                ac.setValue(Boolean.FALSE);
                cmds.add(ac);
              }
              break;
            }
            // Property 50 adds a command that sets property 44 to whether value is a valid string.
            case 50: {
              AtomicCell ac = new AtomicCell(control, nc);
              ac.setProperty((byte) 44);
              ac.setValue(new Boolean(StringUtils.isValidString(value)));
              ac.setExp(null);
              cmds.add(ac);
              break;
            }
            default:
              break;
            }
            AtomicCell ac = new AtomicCell(control, nc);
            ac.setProperty(property);
            // With isExp, value must be a String or null; in the value branch the expression is
            // cleared so the cell carries only the literal value.
            if (isExp) {
              ac.setExp(value == null ? null : (String)value);
            }
            else {
              ac.setValue(value);
              ac.setExp(null);
            }
            cmds.add(ac);
          }
        }
        break;
      case 3: //选择了行，那么设置行就行
        for (int r = 0; r < selectedRows.size(); r++) {
          Object cell = control.getCellSet().getCalcRowCell( ( (Integer) selectedRows.get(r)).intValue());
          if (cell != null) {
          AtomicCell ac = new AtomicCell(control, cell);
          ac.setProperty(property);
          if (isExp) {
            ac.setExp(value == null ? null : (String)value);
          }
          else {
            ac.setValue(value);
          }
          cmds.add(ac);
          }
        }
        break;
      case 4:
        for (int c = 0; c < selectedCols.size(); c++) {
          Object cell = control.getCellSet().getColCell( ( (Integer) selectedCols.get(c)).intValue());
          if (cell != null) {
          AtomicCell ac = new AtomicCell(control, cell);
          ac.setProperty(property);
          if (isExp) {
            ac.setExp(value == null ? null : (String)value);
          }
          else {
            ac.setValue(value);
          }
          cmds.add(ac);
          }
        }
        break;
      default:
        break;
    }
    return cmds;
  }

  /**
   * 把map中的每个属性都设置给单元格，返回命令集；map为空时返回空的命令集
   * @param cell CalcNormalCell
   * @param bm IByteMap
   * @param isExp boolean
   * @return Vector
   */
  private Vector getSetProperty(CalcNormalCell cell, IByteMap bm, boolean
                                             isExp) {
    Vector cmds = new Vector();
    // A null map yields an empty list, never null.
    if (bm == null) {
      return cmds;
    }

    AtomicGex ag;
    HashMap map;
    for (int i = 0; i < bm.size(); i++) {
      //请空本格
      ag = new AtomicGex(control);
      ag.setType((byte) 121);
      map = new HashMap();
      map.put("CELL", cell);
      map.put("EXP", null);
      ag.setValue(map);
      cmds.add(ag);

      //清除本格值
      ag = new AtomicGex(control);
      ag.setType((byte) 123);
      map = new HashMap();
      map.put("CELL", cell);
      map.put("VALUE", null);
      ag.setValue(map);
      cmds.add(ag);

      //设置要设置的新值
      Vector temp = getSetProperty(cell, bm.getKey(i), bm.getValue(i), isExp);
      if (temp != null) {
        cmds.addAll(temp);
      }
    }
    return cmds;
  }

  /**
   * Single-cell form of the cell branch above: same extra commands for 21 and 50, then the
   * property command itself.
   */
  public Vector getSetProperty(CalcNormalCell cell, byte property, Object value,
                                                 boolean isExp) {
    Vector cmds = new Vector();

    switch (property) {
    case 21: {
      DataCalc dc = control.gex.getDataCalc();
      BandStruct bc = dc.getBandStruct(cell.getSourceRow());
      if (bc.getMainCell() != null) {
        AtomicCell ac = new AtomicCell(control, bc.getMainCell());
        ac.setProperty((byte) 21);
        ac.setValue(Boolean.FALSE);
        cmds.add(ac);
      }
      break;
    }
    case 50: {
      AtomicCell ac = new AtomicCell(control, cell);
      ac.setProperty((byte) 44);
      ac.setValue(new Boolean(StringUtils.isValidString(value)));
      ac.setExp(null);
      cmds.add(ac);
      break;
    }
    default:
      break;
    }

    AtomicCell ac = new AtomicCell(control, cell);
    ac.setProperty(property);
    if (isExp) {
      ac.setExp(value == null ? null : (String)value);
    }
    else {
      ac.setValue(value);
      ac.setExp(null);
    }
    cmds.add(ac);

    return cmds;
  }

  /**
   * Returns cell objects for the rect, where getRectPositions returns their positions.
   */
  public Vector getRectCells(CellRect rect, byte setting) {
    return getLineCells(rect, setting, true);
  }

  /**
   * 得到所选区域内设置各边边框的命令集
   * @param setDefine HashMap
   * @return Vector
   */
  public Vector getSetCellBorder(HashMap setDefine) {
    Vector cmds = new Vector();

    for (int i = 0; i < selectedRects.size(); i++) {
      CellRect rect = (CellRect) selectedRects.get(i);

      BorderDefine bd = (BorderDefine) setDefine.get("BT");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 1, rect));
      bd = (BorderDefine) setDefine.get("BB");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 2, rect));
      bd = (BorderDefine) setDefine.get("BL");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 3, rect));
      bd = (BorderDefine) setDefine.get("BR");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 4, rect));
      bd = (BorderDefine) setDefine.get("BH");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 5, rect));
      bd = (BorderDefine) setDefine.get("BV");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 6, rect));
      bd = (BorderDefine) setDefine.get("BD");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 10, rect));
    }
    return cmds;
  }

  /**
   * Setting 0 always returns a style-0 border, whatever was requested.
   */
  public BorderDefine getRectSetBorder(BorderDefine settingBorder, CellRect rect,
                                        byte setting) {
    BorderDefine noneBorder = new BorderDefine();
    noneBorder.setStyle((byte) 0);

    if (setting == 0) {
      return noneBorder;
    }

    // A null here means the edge cells differ from one another, so the requested border is applied
    // as is.
    BorderDefine publicBorder = getRectBorder(rect, setting);
    if (publicBorder == null) {
      return settingBorder;
    }

    // When every cell on the chosen edge already has exactly the requested border, a style-0
    // border is returned. Applying the same border twice therefore clears it; any mismatch returns
    // the requested border.
    if (settingBorder.equals(publicBorder)) {
      return noneBorder;
    }

    return settingBorder;
  }

  /**
   * 设置区域内各边边框样式
   * @param setDefine HashMap
   * @return boolean
   */
  public boolean setCellBorder(HashMap setDefine) {
    Vector cmds = new Vector();

    for (int i = 0; i < selectedRects.size(); i++) {
      CellRect rect = (CellRect) selectedRects.get(i);

      BorderDefine bd = (BorderDefine) setDefine.get("BT");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 1, rect));
      bd = (BorderDefine) setDefine.get("BB");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 2, rect));
      bd = (BorderDefine) setDefine.get("BL");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 3, rect));
      bd = (BorderDefine) setDefine.get("BR");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 4, rect));
      bd = (BorderDefine) setDefine.get("BH");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 5, rect));
      bd = (BorderDefine) setDefine.get("BV");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 6, rect));
      bd = (BorderDefine) setDefine.get("BD");
      cmds.addAll( (Vector) getSetBorder(bd, (byte) 10, rect));
    }
    return executeCmd(cmds);
  }


  /**
   * Returns the border shared by every cell on the edge chosen by setting, or null as soon as one
   * cell differs. The result is a clone, so callers may change it without touching the cell.
   */
  public BorderDefine getRectBorder(CellRect rect, byte setting) {
    if (rect == null) {
      return null;
    }

    BorderDefine border = null;
    switch (setting) {
      case 1:
        border = getTopBorder(rect.getLeftTopPos());
        for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
          BorderDefine TB = getTopBorder(rect.getBeginRow(), C);
          if (!TB.equals(border)) {
            return null;
          }
        }
        break;
        case 2:
          border = getBottomBorder(rect.getLeftBottomPos());
          for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
            BorderDefine BB = getBottomBorder(rect.getEndRow(), C);
            if (!BB.equals(border)) {
              return null;
            }
          }
          break;
        case 3:
          border = getLeftBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            BorderDefine LB = getLeftBorder(R, rect.getBeginCol());
            if (!LB.equals(border)) {
              return null;
            }
          }
          break;
        case 4:
          border = getRightBorder(rect.getRightTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            BorderDefine RB = getRightBorder(R, rect.getEndCol());
            if (!RB.equals(border)) {
              return null;
            }
          }
          break;
        // Compares the bottom borders of every row but the last, the lines between rows. For a
        // one-row rect the loop never runs and the top-left cell's bottom border is returned.
        case 5:
          border = getBottomBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R < rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
              BorderDefine BB = getBottomBorder(R, C);
              if (!BB.equals(border)) {
                return null;
              }
            }
          }
          break;
        // Compares the right borders of every column but the last, the lines between columns.
        case 6:
          border = getRightBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C < rect.getEndCol(); C++) {
              BorderDefine RB = getRightBorder(R, C);
              if (!RB.equals(border)) {
                return null;
              }
            }
          }
          break;
        // All four outer edges must each be uniform and equal to one another; the top edge's
        // border is the result.
        case 8:
          border = getTopBorder(rect.getLeftTopPos());

          BorderDefine TB = getRectBorder(rect, (byte) 1);
          border = TB;
          if (TB == null) {
            return null;
          }
          BorderDefine BB = getRectBorder(rect, (byte) 2);
          if (BB == null || !BB.equals(TB)) {
            return null;
          }
          BorderDefine LB = getRectBorder(rect, (byte) 3);
          if (LB == null || !LB.equals(BB)) {
            return null;
          }
          BorderDefine RB = getRectBorder(rect, (byte) 4);
          if (RB == null || !RB.equals(LB)) {
            return null;
          }
          break;
        // Every side of every cell must equal the top-left cell's top border.
        case 9:
          border = getTopBorder(rect.getLeftTopPos());

          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
              TB = getTopBorder(R, C);
              if (!TB.equals(border)) {
                return null;
              }
              BB = getBottomBorder(R, C);
              if (!BB.equals(border)) {
                return null;
              }
              LB = getLeftBorder(R, C);
              if (!LB.equals(border)) {
                return null;
              }
              RB = getRightBorder(R, C);
              if (!RB.equals(border)) {
                return null;
              }
            }
          }
          break;
        case 10:
          border = getDiagonalBorder(rect.getLeftTopPos());
          for (int R = rect.getBeginRow(); R <= rect.getEndRow(); R++) {
            for (int C = rect.getBeginCol(); C <= rect.getEndCol(); C++) {
              TB = getDiagonalBorder(R, C);
              if (!TB.equals(border)) {
                return null;
              }
            }
          }
          break;
        default:
          break;
        }

        return (BorderDefine) (border.clone());
      }

      private BorderDefine getDiagonalBorder(CellLocation cp) {
        return getDiagonalBorder(cp.getRow(), cp.getCol());
      }

      /**
       * An empty position yields a default border rather than null.
       */
      private BorderDefine getDiagonalBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell nc = (CalcNormalCell) control.gex.getCell(r, c);
        if (nc != null) {
          bd.setColor(nc.getDiagonalColor());
          bd.setStyle(nc.getDiagonalStyle());
          bd.setWidth(nc.getDiagonalWidth());
        }
        return bd;
      }

      private BorderDefine getBottomBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell nc = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(nc.getBBColor());
        bd.setStyle(nc.getBBStyle());
        bd.setWidth(nc.getBBWidth());
        return bd;
      }

      private BorderDefine getBottomBorder(CellLocation cp) {
        return getBottomBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getLeftBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell cp = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(cp.getLBColor());
        bd.setStyle(cp.getLBStyle());
        bd.setWidth(cp.getLBWidth());
        return bd;
      }

      private BorderDefine getLeftBorder(CellLocation cp) {
        return getLeftBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getRightBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell cp = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(cp.getRBColor());
        bd.setStyle(cp.getRBStyle());
        bd.setWidth(cp.getRBWidth());
        return bd;
      }

      private BorderDefine getRightBorder(CellLocation cp) {
        return getRightBorder(cp.getRow(), cp.getCol());
      }

      private BorderDefine getTopBorder(int r, int c) {
        BorderDefine bd = new BorderDefine();
        CalcNormalCell cp = (CalcNormalCell) control.gex.getCell(r, c);
        bd.setColor(cp.getTBColor());
        bd.setStyle(cp.getTBStyle());
        bd.setWidth(cp.getTBWidth());
        return bd;
      }

      private BorderDefine getTopBorder(CellLocation cp) {
        return getTopBorder(cp.getRow(), cp.getCol());
      }

      public boolean isCellIgnoreable(CellSetParser parser, CellLocation cp) {
        return isCellIgnoreable(parser, cp.getRow(), cp.getCol());
      }

      /**
       * A cell is ignored when its row is hidden per the control, its column is hidden per the
       * parser, or no cell is stored there.
       */
      public boolean isCellIgnoreable(CellSetParser parser, int row, int col) {
        if (!control.isRowVisible(row) || !parser.isColVisible(col)) {
          return true;
        }

        CalcNormalCell cell = (CalcNormalCell) control.getCellSet().getCell(row,
            col);
        if (cell == null) {
          return true;
        }

        return false;
      }

      /**
       * Uses careMerge true.
       */
      public Vector getSetBorder(BorderDefine border, byte setting, CellRect rect) {
        return getSetBorder(border, setting, rect, true);
      }

      public Vector getSetBorder(BorderDefine border, byte setting, CellRect rect,
                                 boolean careMerge) {
        Vector cmds = new Vector();
        if (border.getStyle() == -11) {
          return null;
        }

        //忽略不显示的单元格，不设置其属性
        CalcNormalCell bc;
        CellSetParser parser = new CellSetParser(control.getCellSet());

        CellLocation cp;
        // 边框属性：73上，74下，71左，72右
        switch (setting) {
          // Settings 0 and 9 write all four borders of every cell in the rect.
          case 0:
          case 9:
            Vector poss = getRectPositions(rect, setting);
            for (int i = 0; i < poss.size(); i++) {
              cp = (CellLocation) poss.get(i);
              if (!isCellIgnoreable(parser, cp)) {
                bc = parser.getCell(cp.getRow(), cp.getCol());
                cmds.addAll(getBorderAtomics(bc, (byte) 73, border,
                                             careMerge));
                cmds.addAll(getBorderAtomics(bc, (byte) 74, border,
                                             careMerge));
                cmds.addAll(getBorderAtomics(bc, (byte) 71, border,
                                             careMerge));
                cmds.addAll(getBorderAtomics(bc, (byte) 72, border,
                                             careMerge));
              }
            }
            break;

          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            poss = getRectPositions(rect, setting);
            // A null rect gives no positions, and an empty command list is returned.
            if (poss == null) {
              return cmds;
            }

            // Per the property comment above: setting 1 sets the top, 3 the left, 2 and 5 the
            // bottom, 4 and 6 the right border of each listed cell.
            byte setType = 0;
            if (setting == 1) {
              setType = 73;
            }
            if (setting == 2 ||
                setting == 5) {
              setType = 74;
            }
            if (setting == 3) {
              setType = 71;
            }
            if (setting == 4 ||
                setting == 6) {
              setType = 72;
            }

            for (int i = 0; i < poss.size(); i++) {
              cp = (CellLocation) poss.get(i);
              if (!isCellIgnoreable(parser, cp)) {
                cmds.addAll(getBorderAtomics(parser.getCell(cp.getRow(), cp.getCol()),
                                             setType, border, careMerge));
              }
            }
            break;

          // Setting 8 is built from the four outer-edge settings, top, bottom, left, right in that
          // order.
          case 8:
            Vector cmd = getSetBorder(border, (byte) 1, rect);
            cmds.addAll(cmd);
            cmd = getSetBorder(border, (byte) 2, rect);
            cmds.addAll(cmd);
            cmd = getSetBorder(border, (byte) 3, rect);
            cmds.addAll(cmd);
            cmd = getSetBorder(border, (byte) 4, rect);
            cmds.addAll(cmd);
            break;
          default:
            break;
        }
        return cmds;
      }

      /**
       * Same as getProperty(false), but property 21 is dropped.
       */
      public IByteMap getDisplayProperty() {
        IByteMap bm = getProperty(false);
        bm.remove((byte) 21);
        return bm;
      }

      private Vector getRectPositions(CellRect rect, byte setting) {
        return getLineCells(rect, setting, false);
      }

      /**
       * Return the cell or the Point(Row, Column) in the selection Rect by the selection type
       * @param rect CellRect
       * @param setting byte
       * @param bGetCell boolean
       * @return Vector
       */
      private Vector getLineCells(CellRect rect, byte setting, boolean bGetCell) {
        if (rect == null) {
          return null;
        }

        Vector srcCells = new Vector();
        Vector cells = new Vector();
        Vector poss = new Vector();

        int RB = rect.getBeginRow();
        int RE = rect.getEndRow();
        int CB = rect.getBeginCol();
        int CE = rect.getEndCol();
        // The setting narrows the scan. For rows 2..5 and cols 1..3, setting 5 scans rows 2..4,
        // setting 6 scans cols 1..2, setting 1 scans only row 2 and setting 4 only col 3. Other
        // settings scan the whole rect.
        if (setting == 5) {
          RE = rect.getEndRow() - 1;
        }
        else if (setting == 6) {
          CE = rect.getEndCol() - 1;
        }
        else if (setting == 1) {
          RE = rect.getBeginRow();
        }
        else if (setting == 2) {
          RB = rect.getEndRow();
        }
        else if (setting == 3) {
          CE = rect.getBeginCol();
        }
        else if (setting == 4) {
          CB = rect.getEndCol();
        }

        for (int R = RB; R <= RE; R++) {
          for (int C = CB; C <= CE; C++) {
            CellLocation cp = new CellLocation(R, C);
            CalcNormalCell nc = (CalcNormalCell)control.gex.getCell(R, C);
            NormalCell srcNc = nc.getSourceCell();
            // A non-independent cell whose cell object or source cell was already collected is
            // skipped, so a merged area yields one entry, at its first (top-left) scanned
            // position.
            if (!nc.isIndependentCell() &&
               (cells.contains(nc) || srcCells.contains(srcNc))) {
              continue;
            }
            if ((setting == 5 ||
                 setting == 6) &&
                nc == null) {
              continue;
            }

            cells.add(nc);
            srcCells.add(srcNc);
            poss.add(cp);
          }
        }

        // cells and poss are filled in step, so index i of one matches index i of the other.
        return bGetCell ? cells : poss;
      }

      /**
       * selectState picks what is merged. 1 gives cell properties only, 2 adds row and column
       * properties, 3 adds row, 4 adds column; any other state returns null.
       */
      public IByteMap getProperty(boolean isExp) {
        IByteMap bm = null;
        switch (selectState) {
        case 1:
          // The cell map is deep-cloned before putAll merges into it, so the map getCellByteMap
          // returns is left unchanged. On a duplicate key, row or column entries overwrite cell
          // entries.
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          break;
        case 2:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          if (bm != null) {
            bm.putAll(getCellByteMap((byte) 3, isExp));
            bm.putAll(getCellByteMap((byte) 4, isExp));
          }
          break;
        case 3:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          if (bm != null) {
            bm.putAll(getCellByteMap((byte) 3, isExp));
          }
          break;
        case 4:
          bm = cloneAMap(getCellByteMap((byte) 1, isExp));
          if (bm != null) {
            bm.putAll(getCellByteMap((byte) 4, isExp));
          }
          break;
        default:
          break;
        }
        return bm;
      }

      private IByteMap cloneAMap(IByteMap aMap) {
        if (aMap == null) {
          return null;
        }
        return (IByteMap)(aMap.deepClone());
      }
}
