package com.brirotec.ide.gex.control;

import com.brirotec.app.common.Section;
import com.brirotec.cellset.datacalc.Band;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.common.Area;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.common.GV;
import com.brirotec.ide.common.control.CellRect;
import com.brirotec.ide.gex.AtomicCell;
import com.brirotec.ide.gex.AtomicGex;
import com.brirotec.ide.gex.base.WorkScopeStruct;
import com.brirotec.ide.gex.dialog.DialogCalcExpand;
import com.brirotec.ide.gex.dialog.DialogLocate;
import com.brirotec.ide.gex.resources.IdeGexMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import javax.swing.JOptionPane;

/**
 * 二维表的行列运算控制类，控制二维表的编辑
 *
 */
public class GexEditor {
    /**
     * 父编辑控制器
     */
    private EditControl control;

    /**
     * 用于显示信息的资源文件
     */
    private MessageManager mm = IdeGexMessage.get();

    /**
     * 要求选取同级格子
     */
    private final String SELECT_SAME_LEVEL_BAND = mm.getMessage("gexeditor.grouperror");

    /**
     * 要求粘贴到同级格子
     */
    private final String PASTE_SAME_LEVEL_BAND = mm.getMessage("gexeditor.pastesame");

    /**
     * 设置选中条目的可见性
     */
    public void bandVisible(boolean isVisible) {
        Band band = getSelectedRecordBand();
        Vector cmds = new Vector();
        // Every row of the selected record band gets its own property command carrying the new
        // visibility.
        for (int r = band.getStartRow(); r <= band.getEndRow(); r++) {
            CalcRowCell rc = control.gex.getCalcRowCell(r);
            AtomicCell ac = new AtomicCell(control, rc);
            ac.setProperty((byte) 8);
            ac
                    .setValue(new Boolean(isVisible));
            cmds.add(ac);
        }
        
        // When showing rows, the rows above the selection are also shown if every one of them is
        // hidden, and likewise the rows below.
        if (isVisible) { //显示时，若前面或后面的行全部隐藏，则一并显示
            IntArrayList list = new IntArrayList();
            // The checks use the selected rectangle's rows, not the band's start and end rows.
            int row = getSelectedRect().getBeginRow();
            // Row 1 has nothing above it to check.
            if (row > 1) {
                boolean allHideBefore = true; //之前全部隐藏才需要显示全部上级
                for (int i = 1; i < row; i++) {
                    if (control.isRowVisible(i)) {
                        allHideBefore = false;
                        break;
                    }
                }
                if (allHideBefore) {
                    for (int i = 1; i < row; i++) {
                        list.addInt(i);
                    }
                }
            }
            int endRow = control.gex.getRowCount();
            row = getSelectedRect().getEndRow();
            if (row < endRow) {
                boolean allHideBehind = true; //之后全部隐藏才需要显示全部下级
                for (int i = row + 1; i <= endRow; i++) {
                    if (control.isRowVisible(i)) {
                        allHideBehind = false;
                        break;
                    }
                }
                if (allHideBehind) {
                    for (int i = row + 1; i <= endRow; i++) {
                        list.addInt(i);
                    }
                }
            }
            
            for (int i = 0; i < list.size(); i++) {
                CalcRowCell rc = control.gex.getCalcRowCell(list.getInt(i));
                AtomicCell ac = new AtomicCell(control, rc);
                ac.setProperty((byte) 8);
                ac.setValue(new Boolean(isVisible));
                cmds.add(ac);
            }
        }
        // Band rows and any neighbouring rows are applied together in one executeCmd call.
        executeCmd(cmds);
    }

    /**
     * 在同级格子间移动选中的区域，范围为当前条目所在的工作范围
     *
     * @param insert boolean true:插入方式 false:移动方式
     */
    public void homocellMove(boolean insert) {
        if (isNothingSelected()) {
            return;
        }
        CellRect rect = getSelectedRect();
        if (!checkSameBandLevel(rect, control, PASTE_SAME_LEVEL_BAND)) {
            return;
        }
        int rc = rect.getRowCount();
        int cc = rect.getColCount();
        // Cells are stored row by row at index i * cc + j. For example, in a 2 by 3 selection the
        // cell in row 2, column 3 is at 1 * 3 + 2 = 5.
        CalcNormalCell[] cells = new CalcNormalCell[rc * cc];
        int i = 0, j;
        for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++, i++) {
            j = 0;
            for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++, j++) {
                cells[i * cc + j] = control.gex.getCalcCell(r, c);
            }
        }
        AtomicGex cmd = new AtomicGex(control);
        cmd.setRect(rect);
        
        // Insert mode and move mode differ only in the command type.
        if (insert) {
            cmd.setType((byte) 73);
        } else {
            cmd.setType((byte) 75);
        }
        
        Map map = new HashMap();
        map.put("CELL", cells);
        CellSetParser parser = new CellSetParser(control.gex);
        // END_ROW is the end of the work scope holding the first selected row, or the sheet's last
        // row when there is no such band.
        Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, rect
                .getBeginRow());
        int endRow = control.gex.getRowCount();
        if (optBand != null) {
            endRow = optBand.getEndRow();
        }
        map.put("END_ROW", new Integer(endRow));
        cmd.setValue(map);
        executeCmd(cmd);
    }

    private transient byte forward = 2;

    //向下或向上
    /**
     * 同级拷贝往上或往下选中的数据，相应当前条目所在工作范围。
     *
     * @param isUp boolean true:向上拷贝数据
     * @return boolean 是否成功地执行了拷贝动作
     */
    public boolean copyToHomocell(boolean isUp) {
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        // The selection must lie inside the band of its first row; otherwise the same-level
        // message is shown and nothing is copied.
        if (rect.getBeginRow() >= band.getStartRow()
                && rect.getEndRow() <= band.getEndRow()) {
            CellSetParser parser = new CellSetParser(control.gex);
            // Only visible rows must share the first row's level; hidden rows are ignored in this
            // check.
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                if (control.gex.getRowLevel(r) != level) {
                    JOptionPane.showMessageDialog(GV.appFrame,
                            SELECT_SAME_LEVEL_BAND);
                    return false;
                }
            }
            // Without a work scope band, the whole sheet (row 1 to the last row) is the allowed
            // range.
            Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            int br = 1;
            int er = control.gex.getRowCount();
            if (optBand != null) {
                br = optBand.getStartRow();
                er = optBand.getEndRow();
            }
            // Copying up limits targets to rows from the scope start to the first selected row;
            // copying down limits them to rows from that row to the scope end. For example, scope
            // 5 to 20 with selection at row 9 copying up gives 5 to 9.
            if (isUp) {
                er = row;
            } else {
                br = row;
            }
            
            Vector cmds = new Vector();
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
                    if (!parser.isColVisible(c)) {
                        continue;
                    }
                    CalcNormalCell cell = control.gex.getCalcCell(r, c);
                    //非顶级的联动计算格，直接跳过
                    if (cell.isLinkageCalc() && level != 0) {
                        continue;
                    }
                    // The source value is read once and written to every sibling in range.
                    Object val = cell.getValue(false);

                    // A row with no sibling rows contributes nothing.
                    int[] sibRows = control.gex.getSiblingRows(r);
                    if (sibRows == null) {
                        continue;
                    }
                    for (int i = 0; i < sibRows.length; i++) {
                        if (!control.isRowVisible(sibRows[i], true)) {

                            continue;
                        }
                        // Siblings outside the allowed range are skipped, as is the source row
                        // itself.
                        if (sibRows[i] < br || sibRows[i] > er) {

                            continue;
                        }
                        if (sibRows[i] == r) {
                            continue;
                        }
                        cell = control.gex.getCalcCell(sibRows[i], c);
                        AtomicGex cmd = new AtomicGex(control);
                        cmd.setType((byte) 123);
                        HashMap map = new HashMap();
                        map.put("CELL", cell);
                        map.put("VALUE", val);
                        cmd.setValue(map);
                        cmds.add(cmd);
                    }
                }
            }
            // All copy commands for the selection go through a single executeCmd call.
            return executeCmd(cmds);
        }
        JOptionPane.showMessageDialog(GV.appFrame, SELECT_SAME_LEVEL_BAND);
        return false;
    }

    /**
     * 拷贝往上到同源二维条目
     *
     * @return boolean 是否成功地执行了拷贝动作
     */
    public boolean copyHomocellUp() {
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        if (rect.getBeginRow() >= band.getStartRow()
                && rect.getEndRow() <= band.getEndRow()) {
            CellSetParser parser = new CellSetParser(control.gex);
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                if (control.gex.getRowLevel(r) != level) {
                    JOptionPane.showMessageDialog(GV.appFrame,
                            SELECT_SAME_LEVEL_BAND);
                    return false;
                }
            }
            Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            int br = 1;
            int er = control.gex.getRowCount();
            if (optBand != null) {
                br = optBand.getStartRow();
                er = optBand.getEndRow();
            }
            Vector cmds = new Vector();
            int preRow = -1;
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                // The target is looked up again for every selected row, because each row may have
                // a different source row.
                preRow = -1;
                int sr = control.gex.getCalcRowCell(r).getSourceRow();
                // The search starts just above the first selected row, goes up to the work scope
                // start, and takes the nearest visible row with the same source row.
                for (int homoRow = row - 1; homoRow >= br; homoRow--) {
                    if (!control.isRowVisible(homoRow)) {
                        continue;
                    }
                    if (control.gex.getCalcRowCell(homoRow).getSourceRow() == sr) {
                        preRow = homoRow;
                        break;
                    }
                }
                // If any visible selected row has no same-source row above it, the whole copy is
                // abandoned: nothing is executed and no message is shown.
                if (preRow == -1) {
                    return false;
                }
                for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
                    if (!parser.isColVisible(c)) {
                        continue;
                    }
                    CalcNormalCell cell = control.gex.getCalcCell(r, c);
                    //非顶级的联动计算格，直接跳过
                    if (cell.isLinkageCalc() && level != 0) {
                        continue;
                    }
                    Object val = cell.getValue(false);
                    cell = control.gex.getCalcCell(preRow, c);
                    AtomicGex cmd = new AtomicGex(control);
                    cmd.setType((byte) 123);
                    HashMap map = new HashMap();
                    map.put("CELL", cell);
                    map.put("VALUE", val);
                    cmd.setValue(map);
                    cmds.add(cmd);
                }
            }

            AtomicGex lastCmd = (AtomicGex) cmds.get(cmds.size() - 1);
            Vector newAreas = new Vector();
            // The new selection ends at the target row of the last visible selected row and is as
            // tall as the original selection. For example, a 3-row selection whose last target is
            // row 7 gives rows 5 to 7.
            Area newArea = new Area(preRow - rect.getRowCount() + 1, rect
                    .getBeginCol(), preRow, rect.getEndCol());
            newAreas.add(newArea);
            lastCmd.setSelectedAreas(newAreas);

            return executeCmd(cmds);
        }
        JOptionPane.showMessageDialog(GV.appFrame, SELECT_SAME_LEVEL_BAND);
        return false;
    }

    /**
     * 拷贝往下到同源二维条目
     *
     * @return boolean 是否成功地执行了拷贝动作
     */
    public boolean copyHomocellDown() {
        CellRect rect = getSelectedRect();
        int row = rect.getBeginRow();
        int level = control.gex.getRowLevel(row);
        Band band = control.gex.getBand(row);
        if (rect.getBeginRow() >= band.getStartRow()
                && rect.getEndRow() <= band.getEndRow()) {
            CellSetParser parser = new CellSetParser(control.gex);
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                if (control.gex.getRowLevel(r) != level) {
                    JOptionPane.showMessageDialog(GV.appFrame,
                            SELECT_SAME_LEVEL_BAND);
                    return false;
                }
            }
            Band optBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            int br = 1;
            int er = control.gex.getRowCount();
            if (optBand != null) {
                br = optBand.getStartRow();
                er = optBand.getEndRow();
            }
            Vector cmds = new Vector();
            int nextRow = -1;
            for (int r = rect.getBeginRow(); r <= rect.getEndRow(); r++) {
                if (!control.isRowVisible(r, true)) {
                    continue;
                }
                nextRow = -1;
                int sr = control.gex.getCalcRowCell(r).getSourceRow();
                // The search starts just below the selection and goes down to the work scope end.
                for (int homoRow = rect.getEndRow() + 1; homoRow <= er; homoRow++) {
                    if (!control.isRowVisible(homoRow)) {
                        continue;
                    }
                    if (control.gex.getCalcRowCell(homoRow).getSourceRow() == sr) {
                        nextRow = homoRow;
                        break;
                    }
                }
                if (nextRow == -1) {
                    return false;
                }
                for (int c = rect.getBeginCol(); c <= rect.getEndCol(); c++) {
                    if (!parser.isColVisible(c)) {
                        continue;
                    }
                    CalcNormalCell cell = control.gex.getCalcCell(r, c);
                    //非顶级的联动计算格，直接跳过
                    if (cell.isLinkageCalc() && level != 0) {
                        continue;
                    }
                    Object val = cell.getValue(false);
                    cell = control.gex.getCalcCell(nextRow, c);
                    AtomicGex cmd = new AtomicGex(control);
                    cmd.setType((byte) 123);
                    HashMap map = new HashMap();
                    map.put("CELL", cell);
                    map.put("VALUE", val);
                    cmd.setValue(map);
                    cmds.add(cmd);
                }
            }
            AtomicGex lastCmd = (AtomicGex) cmds.get(cmds.size() - 1);
            Vector newAreas = new Vector();
            // The new selection ends at the target row of the last visible selected row. For
            // example, selection rows 10 to 12 with last target 15 gives rows 13 to 15.
            Area newArea = new Area(nextRow - rect.getRowCount() + 1, rect
                    .getBeginCol(), nextRow, rect.getEndCol());
            newAreas.add(newArea);
            lastCmd.setSelectedAreas(newAreas);

            return executeCmd(cmds);
        }
        JOptionPane.showMessageDialog(GV.appFrame, SELECT_SAME_LEVEL_BAND);
        return false;
    }

    /**
     * The expand option is kept between calls so the dialog reopens with the last one used.
     */
    private transient String expandOpt = null;

    /**
     * 扩展表达式
     */
    public void expand() {
        CellRect rect = getSelectedRect();
        if (rect == null) {
            return;
        }
        AtomicGex cmd = new AtomicGex(control);
        cmd.setType((byte) 85);
        int rowCount = rect.getRowCount();
        int colCount = rect.getColCount();
        ArrayList list = new ArrayList();
        CellSetParser parser = new CellSetParser(control.gex);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                int row = rect.getBeginRow() + i;
                int col = rect.getBeginCol() + j;
                CalcNormalCell tmp = control.gex.getCalcCell(row, col);
                // Cells inside merged areas are not expanded. If every selected cell is merged,
                // nothing happens.
                if (parser.inMergedArea(row, col, control.getMergedAreas())) {
                    continue;
                }
                list.add(tmp);
            }
        }
        int count = list.size();
        if (count == 0) {
            return;
        }
        CalcNormalCell[] cells = new CalcNormalCell[count];
        for (int i = 0; i < count; i++) {
            cells[i] = (CalcNormalCell) list.get(i);
        }
        if (count > 1) {
            DialogCalcExpand dce = new DialogCalcExpand();
            Section ids = new Section();
            // Ids are collected for every cell of the rectangle, including cells that were skipped
            // above as merged.
            for (int i = 0; i < rect.getRowCount(); i++) {
                for (int j = 0; j < rect.getColCount(); j++) {
                    ids.addSection(control.gex.getCell(rect.getBeginRow()
                            + i, rect.getBeginCol() + j).getCellId());
                }
            }
            dce.setCells(ids.toStringArray());
            // The last expand option is offered again as the default and saved only when the
            // dialog is confirmed.
            dce.setOpt(expandOpt);
            dce.setVisible(true);
            if (dce.getOption() != JOptionPane.OK_OPTION) {
                return;
            }
            expandOpt = dce.getOpt();
            String cellId = dce.getSelectedCell();
            // The chosen cell goes to index 0 and the others keep their order around it. For
            // example, A,B,C,D with C chosen becomes C,A,B,D. Index 0 is what decides the work
            // scope band below.
            CalcNormalCell[] newCells = new CalcNormalCell[cells.length];
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].getCellId().equals(cellId)) {
                    newCells[0] = cells[i];
                    if (i > 0) {
                        System.arraycopy(cells, 0, newCells, 1, i);
                    }
                    if (i < cells.length - 1) {
                        System.arraycopy(cells, i + 1, newCells, i + 1,
                                cells.length - i - 1);
                    }
                    break;
                }
            }

            cells = newCells;
        }

        // The work scope comes from the chosen cell's row, because it is now first in the array.
        Band band = WorkScopeStruct.getWorkScopeBand(control.gex, cells[0]
                .getRow());
        HashMap map = new HashMap();
        map.put("PARENT_BAND", band);
        map.put("OPT", expandOpt);
        map.put("CELL", cells);
        cmd.setValue(map);
        executeCmd(cmd);
    }

    private transient byte locateType = 2; //0:最大， 1：最小 2：表达式
    private transient Object locateObj = null;
    private transient String locateOpt = "wf"; //a:全部 f:向前b:向后 w:循环
    private transient String locateExp = null;
    private transient Vector locateExps = new Vector();
    private transient String locateSymbols = "==";

    /**
     * 表达式定位
     */
    public void locate() {
        locate(true);
    }

    /**
     * 快速表达式定位
     */
    public void quickLocate() {
        locate(false);
    }

    /**
     * 表达式定位
     *
     * @param showDialog boolean true：显示定位对话框 false:根据记录的信息快速定位
     */
    private void locate(boolean showDialog) {
        CalcNormalCell cell = getDisplayCell();
        if (cell == null) {
            return;
        }
        CellSetParser parser = new CellSetParser(control.gex);
        int row = cell.getRow();
        int col = cell.getCol();

        // Sibling values are needed only to fill the dialog, so quick locate skips collecting
        // them.
        Vector vals = null;
        if (showDialog) {
            vals = getHomocellValues(parser, row, col);
        }

        if (showDialog) {
            DialogLocate dl = new DialogLocate();
            dl.setConfig(locateType, locateObj, locateOpt, vals, locateExps,
                    locateSymbols);
            dl.setVisible(true);
            if (dl.getOption() != JOptionPane.OK_OPTION) {
                return;
            }
            locateType = dl.getLocateType();
            locateOpt = dl.getOpt();
            locateObj = dl.getObj();
            locateExp = dl.getExp();
            locateSymbols = dl.getSymbols();
            // The newest expression goes to the front of the history, and an expression already in
            // the history is not added again.
            if (!locateExps.contains(locateExp)) {
                locateExps.add(0, locateExp);
            }
        }
        if (locateType == 2) { //表达式定位
            if (locateObj == "@") {
                String activeVal = editStr2ExpString(parser.getEditingText1(row, col), parser.getCell(row, col));
                locateExp = "@" + locateSymbols + activeVal;
            } else {
                // The expression is "@" followed by the remembered operator and the converted
                // value. With the default "==" it starts with "@==".
                locateExp = "@" + locateSymbols
                        + editStr2ExpString(locateObj, parser.getCell(row, col));
            }
        }
        AtomicGex cmd = new AtomicGex(control);
        cmd.setType((byte) 85);

        // The search range defaults to the work scope of the current row.
        Band sBand = getActionScope(row); //操作区域
        int br = sBand.getStartRow();
        int er = sBand.getEndRow();
        // With "a", a missing "f" cuts the range to end at the current row, and "f" without "b"
        // makes it start there. For example, with scope rows 1 to 50, current row 20 and option
        // "ab", rows 1 to 20 are searched.
        boolean selectAll = locateOpt.indexOf("a") > -1;
        boolean isForward = locateOpt.indexOf("f") > -1;
        boolean isBackward = locateOpt.indexOf("b") > -1;
        if (selectAll) {
            if (!isForward) {
                er = row;
            } else if (!isBackward) {
                br = row;
            }
        }
        int[] rows = null;
        switch (locateType) {
        case 0:
        case 1: //找最大值和最小值，不一定是同源行
            rows = control.gex.selectMax(cell, br, er,
                    locateType == 0);
            break;
        default:
            rows = control.gex.select(control.gex.getCalcCell(row, col),
                    locateExp, br, er);
        }
        String msg = mm.getMessage("gexeditor.strnotfind");
        if (rows == null || rows.length == 0) {
            JOptionPane.showMessageDialog(GV.appFrame, msg);
            return;
        }
        Vector areas = new Vector();
        // Matches are sorted ascending because the next/previous search below assumes ascending
        // order.
        Arrays.sort(rows);

        if (selectAll) {
            Area a;
            boolean isMerged = false;
            // Whether to select merged areas is decided once, from the first match or the current
            // cell, and then applied to every matched row.
            if (parser.inMergedArea(rows[0], col, control
                    .getMergedAreas())) {
                isMerged = true;
            } else if (cell.isMerged()) {
                isMerged = true;
            }
            for (int i = 0; i < rows.length; i++) {
                if (isMerged) {
                    a = parser.getInMergedArea(rows[i], col, control
                            .getMergedAreas());
                } else {
                    a = new Area(rows[i], col, rows[i], col);
                }
                areas.add(a);
            }
        } else {
            int tarRow; //选中行号
            boolean isWrap = locateOpt.indexOf("w") > -1;
            // With a single match and wrapping on, that match is always taken. Without wrapping it
            // is rejected when it lies on the side opposite the search direction.
            if (rows.length == 1) {
                tarRow = rows[0];
                if (isWrap) {
                } else if (isForward && tarRow < row) {
                    JOptionPane.showMessageDialog(GV.appFrame, msg);
                    return;
                } else if (isBackward && tarRow > row) {
                    JOptionPane.showMessageDialog(GV.appFrame, msg);
                    return;
                }
            } else {
                // The scan stops on the current row or on the first match after it. Forward steps
                // one past the current row and backward steps one before it. For example, with
                // matches [3, 8, 15] and current row 8, forward gives index 2 (row 15) and
                // backward gives index 0 (row 3). With current row 10, backward stops at 15 and
                // steps back to 8.
                int index = 0;
                for (; index < rows.length; index++) {
                    if (row == rows[index]) {
                        if (isForward) {
                            index++;
                            break;
                        } else {
                            index--;
                            break;
                        }
                    }
                    if (row < rows[index]) {
                        if (isBackward) {
                            index--;
                        }
                        break;
                    }
                }
                if (isForward) {
                    // Running past the last match wraps to the first only when "w" is set;
                    // otherwise nothing is found.
                    if (index == rows.length && isWrap) {
                        tarRow = rows[0];
                    } else if (index == rows.length) {
                        JOptionPane.showMessageDialog(GV.appFrame, msg);
                        return;
                    } else {
                        tarRow = rows[index];
                    }
                } else {
                    if (index == rows.length) { //当前行在所有匹配行之后
                        index--;
                    }
                    // A negative index means no match before the current row, so wrapping goes to
                    // the last match.
                    if (index < 0 && isWrap) {
                        tarRow = rows[rows.length - 1];
                    } else if (index < 0) {
                        JOptionPane.showMessageDialog(GV.appFrame, msg);
                        return;
                    } else {
                        tarRow = rows[index];
                    }
                }
            }
            // The target cell is widened to its merged area when it lies in one.
            Area a = parser.getInMergedArea(tarRow, col, control
                    .getMergedAreas());
            if (a == null) {
                a = new Area(tarRow, col, tarRow, col);
            }
            areas.add(a);
        }
        selectAreas(areas, new IntArrayList(), !selectAll); //选中
    }

    /**
     * 取得同级格子中的值，数值取计算值，其他取编辑文本，排序后返回
     *
     * @param parser CellSetParser 解析器
     * @param row int 行号
     * @param col int 列号
     * @return Vector 排序后的同级格子的值
     */
    private Vector getHomocellValues(CellSetParser parser, int row, int col) {
        int[] rows = control.gex.getSiblingRows(row);
        HashSet vals = new HashSet();
        if (rows != null) {
            // Collection stops once the set grows past 10000 distinct values, so at most 10001 are
            // kept.
            int maxSize = 10000;
            Band pBand = WorkScopeStruct.getWorkScopeBand(control.gex, row);
            for (int i = 0; i < rows.length; i++) {
                // Siblings outside the current row's work scope are left out.
                if (rows[i] < pBand.getStartRow()
                        || rows[i] > pBand.getEndRow()) {
                    continue;
                }
                Object val = parser.getCell(rows[i], col).getValue(false);
                if (val == null) {
                    continue;
                }
                // Numbers are kept by value and anything else by its editing text. Null values and
                // null texts are dropped, and the set removes duplicates.
                if (val instanceof Number) {
                    vals.add(val);
                    if (vals.size() > maxSize) {
                        break;
                    }
                } else {
                    String exp = parser.getEditingText1(rows[i], col);
                    if (exp != null) {
                        vals.add(exp);
                        if (vals.size() > maxSize) {
                            break;
                        }
                    }
                }
            }
        }
        Object[] objs = vals.toArray();
        Vector orderVals = new Vector();
        if (objs != null) {
            Sequence seq = new Sequence(objs);
            // If sorting throws, the unsorted sequence is kept and returned.
            try {
                seq = seq.sort(null);
            } catch (Throwable e) {
            }
            int len = seq.length();
            // Sequence positions run from 1 to length.
            for (int i = 1; i <= len; i++) {
                orderVals.add(seq.get(i));
            }
            return orderVals;
        }
        return orderVals;
    }

}
