package com.brirotec.cellset.datacalc;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.Variant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class CalcCellSet implements ICellSet {
    private DataCalc dataCalc;

    private Matrix matrix;
    private Map rowMap;
    private transient int changeCount = 0;
    private transient Context context = new Context();
    private transient CalcNormalCell lastCell;
    private transient LinkedList pending = new LinkedList();
    private transient Pager pager;
    private transient boolean modified = false;

    /**
     * 用其他格子集中的数据区对齐本格子集中的数据区，返回撤消信息
     *
     * @param startRow     要处理的起始行号
     * @param endRow       要处理的结束行号
     * @param baseRow      基准行
     * @param level        对齐的层次，-1表示不指定
     * @param othRowSet    用来对齐的其他格子集
     * @param othRowSetRow 其他格子集中的基准行
     * @param option       选项，a表示增加缺少的数据区，r表示保留没有匹配上的数据区，n表示只删除有差异的数据区
     * @return
     */
    public UndoHandler align(int startRow, int endRow, int baseRow, int level, CalcCellSet othRowSet,
                             int othRowSetRow, String option) {
        // The +1 puts the base row into the same numbering as getSourceRow(), which it is compared
        // with at the group test below.
        baseRow = getSourceRowIndex(baseRow) + 1;
        int othSourceRow = othRowSet.getSourceRowIndex(othRowSetRow) + 1;
        BandStruct bsBase = dataCalc.getBandStruct(baseRow);
        BandStruct bsOthMerge = othRowSet.dataCalc.getBandStruct(othSourceRow);
        int mainLevel = -1;

        if (level != -1) {
            // Turns the absolute level into a depth counted from the base band. 1 compares only
            // the base band's main cell, 2 also its direct sub bands, and so on. For example, a
            // base row at level 2 with level 3 gives 3 - 2 + 1 = 2. A level above the base row
            // gives less than 1 and is rejected. With -1, the depth only decreases and never
            // reaches 1, so every nested level is compared.
            mainLevel = level - dataCalc.getRowLevel(baseRow) + 1;
            if (mainLevel < 1) {
                MessageManager mm = EngineMessage.get();
                throw new RQException(mm.getMessage("function.invalidParam"));
            }
        }

        if (!bsBase.isHomoband(bsOthMerge, mainLevel)) {
            MessageManager mm = ReportMessage.get();
            throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
        }

        bsBase.checkMainCell(mainLevel); // 检查主格
        bsOthMerge.checkMainCell(mainLevel);
        BandInfo[] othBandInfos = othRowSet.buildBandInfos(othRowSetRow + 1, bsOthMerge); // 在合并之前获取其他格子集的数据区信息
        boolean isDelete = false;
        boolean isReplace = true;

        if (option != null) {
            // isDelete is set by 'a'. It makes mergeBandInfos add the other set's bands that have
            // no match.
            if (option.indexOf('a') != -1) {
                isDelete = true;
            }

            if (option.indexOf('r') != -1) {
                isReplace = false;
            }

            // This option returns before any rows are inserted, so the 'a' and 'r' flags have no
            // effect when 'n' is present.
            if (option.indexOf('n') != -1) { // 不插行，只删除有差异的数据区
                return alignHomoBands(startRow, endRow, bsBase, bsOthMerge, othBandInfos, mainLevel);
            }
        }

        Matrix matrix = this.matrix;
        // Taken before the matrix is changed, so the undo handler can restore the original rows.
        Object[][] delRows = getRowsCopy(startRow, endRow); // 原始的要替换的行
        ArrayList listRows = new ArrayList(endRow - startRow);

        for (int r = startRow; r <= endRow; ++r) { // 从前向后（自顶向下）对齐
            CalcRowCell rc = (CalcRowCell) matrix.get(r, 0);
            int sr = rc.getSourceRow();

            if (sr == baseRow) { // 基准组
                BandInfo[] bis = buildBandInfos(r, bsBase);
                // Jumps to the last row of this group; the loop's ++r then continues with the row
                // after it.
                r = bis[bis.length - 1].end;
                // 合并当前组和其他格子集的数据区信息
                BandInfo[] mbis = mergeBandInfos(bsBase, bis, othBandInfos, mainLevel, isDelete, isReplace);
                appendBandRows(mbis, listRows);
            } else {
                listRows.add(matrix.getRow(r));
            }
        }

        // 用合并后的行数组替换掉原来的块，记录撤消信息
        int modifyRows = listRows.size();
        Object[][] newRows = new Object[modifyRows][];
        listRows.toArray(newRows);
        matrix.replace(startRow, endRow, newRows);
        // The number of rows may have changed, so rows from startRow onward are renumbered.
        updateRowsFrom(startRow);
        ReplaceUndoHandler handler = new ReplaceUndoHandler();
        handler.setDeletedRows(delRows);
        handler.setAddInfo(startRow, modifyRows);

        // 有可能导致所有组的基准组都没有了
        if (modifyRows == 0) {
            handler.checkBandData(baseRow, bsBase.endRow);
        }

        return handler;
    }

    // 删除与其他格子集主格值有差异的数据区，并记录撤消信息
    private UndoHandler alignHomoBands(int startRow, int endRow, BandStruct bsBase,
                                       BandStruct bsOthMerge, BandInfo[] othBandInfos, int mainLevel) {
        int bsBaseRow = bsBase.startRow;
        IntArrayList delIndexes = new IntArrayList();
        Matrix matrix = this.matrix;

        for (int r = startRow; r <= endRow; ++r) {
            CalcRowCell rc = (CalcRowCell) matrix.get(r, 0);
            int sr = rc.getSourceRow();

            if (sr == bsBaseRow) { // 基准组
                BandInfo[] bis = buildBandInfos(r, bsBase);
                r = bis[bis.length - 1].end;
                collectDiffRows(bis, othBandInfos, mainLevel, delIndexes);
            }
        }

        if (delIndexes.size() > 0) {
            RemoveDataUndoHandler handler = buildRemoveHandler(delIndexes.toIntArray());
            handler.checkBandData(bsBaseRow, bsBase.endRow);
            return handler;
        } else {
            // Returned when nothing is deleted, so callers always get a handler they can call undo
            // on.
            return new NullUndoHandler();
        }
    }

    // 找出应该删除的行，即主格值在othInfos中找不到的数据区
    private void collectDiffRows(BandInfo[] bis, BandInfo[] othInfos, int mainLevel, IntArrayList delIndexes) {
        if (bis == null) {
            return;
        }

        // 没有可比较的数据区则删除全部
        if (othInfos == null) {
            // With nothing to compare against, every row of every band at this level is marked for
            // deletion.
            for (BandInfo bi : bis) {
                for (int r = bi.start; r <= bi.end; ++r) {
                    delIndexes.addInt(r);
                }
            }

            return;
        }

        int nextLevel = mainLevel - 1;
        int othLen = othInfos.length;
        int len = bis.length;

        for (int i = 0; i < len; ++i) {
            BandInfo bi = bis[i];
            BandInfo[][] bands = bi.subs;
            Object v = bi.val;
            boolean isSame = false;

            for (int j = 0; j < othLen; ++j) {
                BandInfo differBi = othInfos[j];

                // Any equal main value in othInfos counts as a match, so several base bands may
                // match the same other band. The index k assumes both sides have the same sub band
                // layout, which isHomoband checked before this is called.
                if (Variant.isEquals(v, differBi.val)) {
                    isSame = true;

                    // 继续比较子数据区
                    if (mainLevel != 1 && bands != null) {
                        BandInfo[][] differBands = differBi.subs;

                        for (int k = 0, subCount = bands.length; k < subCount; ++k) {
                            collectDiffRows(bands[k], differBands[k], nextLevel, delIndexes);
                        }
                    }

                    break;
                }
            }

            // An unmatched band is removed whole, from its first row to its last, including the
            // rows of its sub bands.
            if (!isSame) {
                for (int r = bi.start; r <= bi.end; ++r) {
                    delIndexes.addInt(r);
                }
            }
        }
    }

    // 按数据区结构构造一个新增的数据区信息，主格值取自oth
    private BandInfo copyBandInfo(BandStruct bs, BandInfo oth, int mainLevelOfBase) {
        BandInfo bi = new BandInfo();
        bi.bs = bs;
        bi.val = oth.val;
        bi.setAdded();
        BandStruct[] subs = bs.subs;

        if (subs == null) {
            return bi;
        }

        int count = subs.length;
        bi.subs = new BandInfo[count][];

        if (mainLevelOfBase != 1) {
            int nextLevel = mainLevelOfBase - 1;

            for (int i = 0; i < count; ++i) {
                // Sub bands of an added band are built from the other band with no base, adding
                // everything and keeping nothing. At depth 1 the sub entries stay null, so the
                // added band produces only its own rows and none for its sub bands.
                bi.subs[i] = mergeBandInfos(subs[i], null, oth.subs[i], nextLevel, true, false);
            }
        }

        return bi;
    }

    // 按主格值合并同一层的数据区信息
    private BandInfo[] mergeBandInfos(BandStruct bs, BandInfo[] bis, BandInfo[] othInfos,
                                      int mainLevelOfBase, boolean isDelete, boolean isReplace) {
        // With no base bands at this level, the result is either copies of all other bands (when
        // isDelete is set) or nothing.
        if (bis == null) {
            if (isDelete && othInfos != null) {
                int othCount = othInfos.length;
                BandInfo[] newInfos = new BandInfo[othCount];

                for (int i = 0; i < othCount; ++i) {
                    newInfos[i] = copyBandInfo(bs, othInfos[i], mainLevelOfBase);
                }

                return newInfos;
            }

            return null;
        }

        if (othInfos == null) {
            // With nothing to match against, every base band is dropped unless unmatched bands are
            // to be kept.
            return isReplace ? null : bis;
        }

        BandStruct[] subs = bs.subs;
        int nextLevel = mainLevelOfBase - 1;
        int count = bis.length;
        int othCount = othInfos.length;
        boolean[] isMatched = new boolean[count];
        ArrayList newDataInfos = new ArrayList(count);

        for (int i = 0; i < othCount; ++i) {
            BandInfo othBandInfo = othInfos[i];
            Object v = othBandInfo.val;
            boolean isFind = false;

            for (int j = 0; j < count; ++j) {
                BandInfo bi = bis[j];

                // Each base band can be matched only once. When main values repeat on both sides,
                // they pair in order, the first unmatched base band with the next other band. The
                // result follows the order of othInfos. Base bands kept because isReplace is false
                // go after all the matched ones.
                if (!isMatched[j] && Variant.isEquals(v, bi.val)) {
                    isMatched[j] = true;
                    isFind = true;

                    // 继续合并子数据区
                    if (mainLevelOfBase != 1 && subs != null) {
                        for (int k = 0; k < subs.length; ++k) {
                            bi.subs[k] = mergeBandInfos(subs[k], bi.subs[k], othBandInfo.subs[k],
                                    nextLevel, isDelete, isReplace);
                        }
                    }

                    newDataInfos.add(bi);
                    break;
                }
            }

            // 没找到相同的并且要增加则构造新的数据区
            if (!isFind && isDelete) {
                BandInfo newBandInfo = copyBandInfo(bs, othBandInfo, mainLevelOfBase);
                newDataInfos.add(newBandInfo);
            }
        }

        // 保留没有匹配上的
        if (!isReplace) {
            for (int j = 0; j < count; ++j) {
                if (!isMatched[j]) {
                    newDataInfos.add(bis[j]);
                }
            }
        }

        // Returns null rather than an empty array, so that appendBandRows emits no rows for this
        // level.
        if (newDataInfos.size() == 0) {
            return null;
        }

        BandInfo[] infos = new BandInfo[newDataInfos.size()];
        newDataInfos.toArray(infos);
        return infos;
    }

    // 按源格子集的第r行创建一个新行
    private Object[] newRowArray(int r) {
        DataCalc calc = this.dataCalc;
        int colCount = this.matrix.getColSize();
        Object[] row = new Object[colCount];

        // Column 0 holds the row cell and the other columns hold normal cells, all created fresh
        // from the source template row r.
        row[0] = new CalcRowCell((RowCell) calc.getRowCell(r));

        for (int c = 1; c < colCount; ++c) {
            row[c] = new CalcNormalCell(calc.getNormalCell(r, c));
        }

        return row;
    }

    // 复制matrix中的第r行
    private Object[] copyRowArray(int r) {
        Matrix matrix = this.matrix;
        int colCount = matrix.getColSize();
        Object[] row = new Object[colCount];
        CalcRowCell calcRc = (CalcRowCell) matrix.get(r, 0);
        row[0] = new CalcRowCell(calcRc);

        for (int c = 1; c < colCount; ++c) {
            row[c] = new CalcNormalCell((CalcNormalCell) matrix.get(r, c));
        }

        return row;
    }

    // 把新增的数据区信息映射成行
    private void appendAddedRows(BandInfo bi, ArrayList listRows) {
        BandInfo[][] bands = bi.subs;
        BandStruct bs = bi.bs;
        BandStruct[] subs = bs.subs;
        // 为数据区内所有行生成新行并填写主格值
        int r1 = bs.startRow;
        int r2 = bs.endRow;
        int mainRow = bs.mainCell.getRow();
        int mainCol = bs.mainCell.getCol();

        if (subs == null) {
            for (int r = r1; r <= r2; ++r) {
                Object[] row = newRowArray(r);
                listRows.add(row);

                if (r == mainRow) {
                    CalcNormalCell main = (CalcNormalCell) row[mainCol];
                    main.setRealValue(bi.val);
                }
            }
        } else {
            // 先生成子数据区之前的行，再构造子数据区的行
            int count = subs.length;
            int r = r1;

            for (int i = 0; i < count; ++i) {
                BandStruct subBs = subs[i];

                for (int sr = r; sr < subBs.startRow; ++sr) {
                    Object[] row = newRowArray(sr);
                    listRows.add(row);

                    if (sr == mainRow) {
                        CalcNormalCell main = (CalcNormalCell) row[mainCol];
                        main.setRealValue(bi.val);
                    }
                }

                r = subBs.endRow + 1;
                appendBandRows(bands[i], listRows);
            }

            // 末尾行
            for (int sr = r; sr <= r2; ++sr) {
                Object[] row = newRowArray(sr);
                listRows.add(row);

                if (sr == mainRow) {
                    CalcNormalCell main = (CalcNormalCell) row[mainCol];
                    main.setRealValue(bi.val);
                }
            }
        }
    }

    // 把已有数据区信息映射成行
    private void appendExistingRows(BandInfo bi, ArrayList listRows) {
        BandInfo[][] bands = bi.subs;
        BandStruct bs = bi.bs;
        BandStruct[] subs = bs.subs;
        int r1 = bi.start;
        int r2 = bi.end;
        Matrix matrix = this.matrix;

        if (subs == null) {
            // 直接加入数据区的所有行
            for (int r = r1; r <= r2; ++r) {
                listRows.add(matrix.getRow(r));
            }
        } else {
            int level = dataCalc.getRowLevel(bs.startRow);
            int count = subs.length;
            // 在各子数据区之间加入本数据区的行，并构造子数据区的行
            int r = r1;

            for (int i = 0; i < count; ++i) {
                BandStruct subBs = subs[i];
                int startRow = subBs.startRow;

                for (; r <= r2; ++r) {
                    CalcRowCell calcRc = (CalcRowCell) matrix.get(r, 0);
                    RowCell rc = calcRc.getSourceCell();

                    // Stops at the first row whose source row reaches the next sub band, leaving r
                    // there for the next iteration.
                    if (rc.getRow() >= startRow) {
                        break;
                    }

                    // 要判断行是不是当前数据区的
                    if (rc.getLevel() == level) {
                        listRows.add(matrix.getRow(r));
                    }
                }

                // 子数据区记录
                appendBandRows(bands[i], listRows);
            }

            // 加上末尾行
            for (; r <= r2; ++r) {
                CalcRowCell calcRc = (CalcRowCell) matrix.get(r, 0);
                RowCell rc = calcRc.getSourceCell();

                // 要判断行是不是当前数据区的
                if (rc.getLevel() == level) {
                    listRows.add(matrix.getRow(r));
                }
            }
        }
    }

    // 把合并后的数据区信息映射成行
    private void appendBandRows(BandInfo[] infos, ArrayList listRows) {
        if (infos == null) {
            return;
        }

        for (BandInfo bi : infos) {
            if (bi.isAdded()) {
                appendAddedRows(bi, listRows);
            } else {
                appendExistingRows(bi, listRows);
            }
        }
    }

    // 从第r行向上找比r行低backLevel层的主行
    public int getMasterRow(int r, int backLevel) {
        // The target is backLevel levels above row r. The scan includes r itself, stops before row
        // 0, and returns -1 if no master row at that level is found.
        int tarLevel = ((CalcRowCell) getRowCell(r)).getLevel() - backLevel;

        for (; r > 0; --r) {
            RowCell rc1 = ((CalcRowCell) getRowCell(r)).getSourceCell();

            if (rc1.getLevel() == tarLevel && rc1.isMasterRow()) {
                return r;
            }
        }

        return -1;
    }

    // 构造从bs到r所在子数据区的levelCount层数据区路径
    private static BandPath buildBandPath(BandStruct bs, int levelCount, int r) {
        if (levelCount < 1) {
            return null;
        }

        BandPath path = new BandPath();
        path.bs = bs;

        // Descends into the sub band that contains r. If no sub band contains r, the path ends
        // early and is shorter than levelCount.
        if (levelCount > 1) {
            BandStruct[] subs = bs.subs;

            for (int i = 0; i < subs.length; i++) {
                BandStruct next = subs[i];
                if (r >= next.startRow && r <= next.endRow) {
                    path.sub = buildBandPath(next, levelCount - 1, r);
                    return path;
                }
            }

            return path;
        }

        return path;
    }

    // 找r所在数据区的开始行
    private int findBandTopRow(int r) {
        int tar = getSourceRowIndex(r);
        int ret = r;

        // Walks upward past rows with a larger source index and returns the highest row with the
        // same index seen before a smaller one appears. For example, with indexes 3, 4, 4 on rows
        // 8, 9 and 10, starting from row 10 gives row 9.
        while (--r > 0) {
            int level = getSourceRowIndex(r);

            if (level == tar) {
                ret = r;
            } else if (level < tar) {
                return ret;
            }
        }

        return ret;
    }

    public UndoHandler join(CalcNormalCell mainCalcCell,
                            CalcNormalCell[] cells, int mainRow, int endRow, String option) {
        CalcCellSet othCellSet = cells[0].getCalcCellSet();
        DataCalc othDataCalc = othCellSet.dataCalc;
        int othRow = cells[0].getSourceRow();
        int othMainRow = othCellSet.getSourceRowIndex(mainRow);
        // Number of levels between the joined cells' row and the main row in the other cell set.
        // tarRow is the master row that many levels above the main cell here.
        int backLevels = othDataCalc.getRowLevel(othRow) - othDataCalc.getRowLevel(othMainRow);
        int tarRow = getMasterRow(mainCalcCell.getRow(), backLevels);

        // 找不到对应的主行则结构不同
        if (tarRow < 1) {
            MessageManager mm = ReportMessage.get();
            throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
        }

        // 找到目标数据区的开始行
        tarRow = findBandTopRow(tarRow);
        int tarRowSource = getSourceRowIndex(tarRow);
        DataCalc mainDataCalc = this.dataCalc;
        BandStruct bsJoin = othDataCalc.getBandStruct(othMainRow);
        BandStruct bsBase = mainDataCalc.getBandStruct(tarRowSource);
        NormalCell mainCell = mainCalcCell.getSourceCell();
        int startRow = mainCell.getRow();
        int startCol = mainCell.getCol(); // 复制开始单元格的列
        int count = cells.length;

        // Clips the copied width to the columns that exist. For example, with 10 columns, startCol
        // 8 and 5 cells, count becomes 3.
        if (count + startCol - 1 > this.getColCount()) {
            count = this.getColCount() - startCol + 1;
        }

        ArrayList editableCells = new ArrayList();
        NormalCell[] temp = new NormalCell[count];

        for (int i = 0; i < count; ++i) {
            temp[i] = cells[i].getSourceCell();
            NormalCell src = mainDataCalc.getNormalCell(startRow, startCol + i);
            // Editable source cells whose values change are collected so the undo handler receives
            // them.
            if (src.isEditable()) {
                editableCells.add(src);
            }
        }

        // The path covers the target band plus one level for each level stepped back. For example,
        // backLevels 1 builds a path two bands deep.
        int baseLevels = backLevels + 1; // 需要构造的数据区深度
        BandPath pathBase = buildBandPath(bsBase, baseLevels, startRow);
        BandPath pathJoin = buildBandPath(bsJoin, baseLevels, othRow);
        pathBase.checkMainCell();
        pathJoin.checkMainCell();

        for (BandPath path = pathBase; path != null; path = path.sub) {
            NormalCell src = path.bs.mainCell;
            if (src.isEditable()) {
                editableCells.add(src);
            }
        }

        BandPathInfo[] baseBandInfos = buildBandPathInfos(tarRow, pathBase);
        BandPathInfo[] joinBandInfos = othCellSet.buildBandPathInfos(mainRow, endRow, pathJoin);

        // The replaced range runs to the end of the last base band, not to the endRow passed in.
        endRow = baseBandInfos[baseBandInfos.length - 1].end;
        Object[][] delRows = getRowsCopy(tarRow, endRow);
        int joinMode = 1;

        if (option != null && option.indexOf('f') != -1) {
            joinMode = 2;
        }

        ArrayList listRows = new ArrayList();
        appendJoinedRange(pathBase, baseBandInfos, joinBandInfos, mainCell, temp, joinMode, listRows);
        int modifyRows = listRows.size();
        Object[][] newRows = new Object[modifyRows][];
        listRows.toArray(newRows);
        matrix.replace(tarRow, endRow, newRows);
        updateRowsFrom(tarRow);

        // 保存撤消信息
        ReplaceUndoHandler handler = new ReplaceUndoHandler();

        if (editableCells.size() > 0) {
            NormalCell[] mcells = new NormalCell[editableCells.size()];
            editableCells.toArray(mcells);
            handler.setModifySrcCells(mcells);
        }

        handler.setDeletedRows(delRows);
        handler.setAddInfo(tarRow, modifyRows);
        return handler;
    }

    // 在pathJoin的行范围内取出cells[]各格对应的值
    private static Object[] collectCellValues(BandPathInfo pathJoin, NormalCell[] cells) {
        int count = cells.length;
        Object[] values = new Object[count];

        CalcCellSet othCellSet = cells[0].getCalcCellSet();
        DataCalc othDataCalc = othCellSet.dataCalc;

        int level = othDataCalc.getRowLevel(cells[0].getRow());
        int startOthRow = pathJoin.start;
        int endOthRow = pathJoin.end;
        int othRow;

        for (int r = startOthRow; r <= endOthRow; ++r) {
            othRow = othCellSet.getSourceRowIndex(r);

            // 只取同样层级的行
            if (othDataCalc.getRowLevel(othRow) == level) {
                for (int i = 0; i < count; ++i) {
                    if (othRow == cells[i].getRow()) {
                        CalcNormalCell othCell = othCellSet.getCalcCell(r, cells[i].getCol());
                        values[i] = othCell.getValue();
                    }
                }
            }
        }

        return values;
    }

    // 为新增的数据区生成新行，填写主格值和关联值
    private void appendJoinedBand(BandPath pathBase, BandPathInfo[] bis,
                                  NormalCell mainCell, NormalCell[] cells, ArrayList listRows) {
        if (bis == null) {
            return;
        }

        int count = bis.length;
        BandStruct bs = pathBase.bs;
        int r1 = bs.startRow;
        int r2 = bs.endRow;
        int mainRow = bs.mainCell.getRow();
        int mainCol = bs.mainCell.getCol();
        BandPath subPath = pathBase.sub;

        if (subPath == null) {
            // 最底层，生成数据区的所有行并填入关联值
            int cellsCount = cells.length;
            int startRow = mainCell.getRow();
            int startCol = mainCell.getCol();

            for (int i = 0; i < count; ++i) {
                BandPathInfo bi = bis[i];
                Object[] values = collectCellValues(bi, cells);

                for (int sr = r1; sr <= r2; ++sr) {
                    Object[] newRow = newRowArray(sr);
                    listRows.add(newRow);

                    // 有主格则设置上
                    if (sr == mainRow) {
                        CalcNormalCell main = (CalcNormalCell) newRow[mainCol];
                        main.setRealValue(bi.val);
                    }

                    // 检查需要加值的行号
                    if (sr == startRow) {
                        for (int j = 0; j < cellsCount; ++j) {
                            CalcNormalCell newCell = (CalcNormalCell) newRow[startCol + j];
                            newCell.setRealValue(values[j]);
                        }
                    }
                }
            }
        } else {
            // 先生成子数据区之前的行，再构造子数据区的行
            BandStruct subBs = subPath.bs;
            int cellsCount = subBs.startRow;
            int sr = subBs.endRow + 1;

            for (int i = 0; i < count; ++i) {
                BandPathInfo bi = bis[i];

                for (int r = r1; r < cellsCount; ++r) {
                    Object[] newRow = newRowArray(r);
                    listRows.add(newRow);

                    if (r == mainRow) {
                        CalcNormalCell main = (CalcNormalCell) newRow[mainCol];
                        main.setRealValue(bi.val);
                    }
                }

                appendJoinedBand(subPath, bi.subs, mainCell, cells, listRows);

                // 子数据区之后的末尾行
                for (int r = sr; r <= r2; ++r) {
                    Object[] newRow = newRowArray(r);
                    listRows.add(newRow);

                    if (r == mainRow) {
                        CalcNormalCell main = (CalcNormalCell) newRow[mainCol];
                        main.setRealValue(bi.val);
                    }
                }
            }
        }
    }

    // 按基准数据区和关联数据区搜集行，源行为mainCell所在行的行复制后填入关联值
    private void appendJoinedRange(BandPath pathBase, BandPathInfo baseBi, BandPathInfo joinBi,
                                   NormalCell mainCell, NormalCell[] cells, int joinMode, ArrayList listRows) {
        Matrix matrix = this.matrix;
        int startRow = mainCell.getRow();
        int mainCol = mainCell.getCol();
        int count = cells.length;
        BandPath subPath = pathBase.sub;

        if (subPath == null) {
            // 最底层，把源行为startRow的行复制一份并填入关联值
            Object[] values = collectCellValues(joinBi, cells);

            for (int r = baseBi.start; r <= baseBi.end; ++r) {
                int br = getSourceRowIndex(r);
                if (br == startRow) {
                    // The row is copied before values are written, so the values go into a new row
                    // rather than into the row object already in the matrix. Values go into
                    // columns mainCol to mainCol + count - 1.
                    Object[] row = copyRowArray(r);
                    listRows.add(row);

                    for (int c = 0; c < count; ++c) {
                        CalcNormalCell main = (CalcNormalCell) row[mainCol + c];
                        main.setRealValue(values[c]);
                    }
                } else {
                    listRows.add(matrix.getRow(r));
                }
            }
        } else {
            BandPathInfo[] subInfos1 = baseBi.subs;
            BandPathInfo[] subInfos2 = joinBi.subs;

            if (subInfos1 != null) {
                int r1 = baseBi.start;
                int r2 = subInfos1[0].start;

                // 首部行
                for (int r = r1; r < r2; ++r) {
                    listRows.add(matrix.getRow(r));
                }

                // 递归子数据区
                appendJoinedRange(subPath, subInfos1, subInfos2, mainCell, cells, joinMode, listRows);

                // 数据区的末尾行
                int lastSubEndRow = subInfos1[subInfos1.length - 1].end;
                r1 = lastSubEndRow + 1;
                r2 = baseBi.end;

                for (int r = r1; r <= r2; ++r) {
                    listRows.add(matrix.getRow(r));
                }
            } else {
                int startOfBand = subPath.bs.startRow;
                int seq = baseBi.start;
                int endSeq = baseBi.end;

                for (; seq <= endSeq; ++seq) {
                    // 源行超过子数据区的起始行则停止
                    int sourceRow = getSourceRowIndex(seq);
                    // Rows are taken from the head of the band until a source row passes the sub
                    // band's start row.
                    if (sourceRow > startOfBand) {
                        break;
                    }

                    listRows.add(matrix.getRow(seq));
                }

                appendJoinedRange(subPath, null, subInfos2, mainCell, cells, joinMode, listRows);

                for (; seq <= endSeq; ++seq) {
                    listRows.add(matrix.getRow(seq));
                }
            }
        }
    }

    private class NullUndoHandler implements UndoHandler {
        public void undo() {
        }
    }

    // 从start行开始构造bs结构的各组数据区信息，到end行为止
    private BandInfo[] buildBandInfos(int start, int end, BandStruct bs) {
        int bsStart = bs.startRow;
        int bsEnd = bs.endRow;
        BandStruct subs[] = bs.subs;
        int levelOfRow = dataCalc.getRowLevel(bsStart);
        int mainCellRow = -1;
        int mainCellCol = -1;

        if (bs.mainCell != null) {
            mainCellRow = bs.mainCell.getRow();
            mainCellCol = bs.mainCell.getCol();
        }

        Matrix m = this.matrix;
        ArrayList bsInfos = new ArrayList();

        while (start <= end) {
            // 每组数据区从源行为bsStart的行开始
            int sourceRow = getSourceRowIndex(start);
            // Each group starts at a row whose source row is the band's first row. The first row
            // that does not match ends the scan.
            if (sourceRow != bsStart) {
                break;
            }

            BandInfo bi = new BandInfo(start, end, bs);
            bsInfos.add(bi);

            if (subs != null) {
                bi.subs = new BandInfo[subs.length][];
            }

            // The main cell's value comes from the group's first row when the main cell is on that
            // row. Otherwise it is read from the later row that holds the main cell.
            if (bsStart == mainCellRow) {
                CalcNormalCell mainCalcCell = (CalcNormalCell) m.get(start, mainCellCol);
                bi.val = mainCalcCell.getValue();
            }

            ++start;
            for (int r = start; r <= end; ++r) {
                CalcRowCell calcRc = (CalcRowCell) m.get(r, 0);
                RowCell rc = calcRc.getSourceCell();
                int row = rc.getRow();

                // 行仍在本数据区内
                if (row > bsStart && row <= bsEnd) {
                    if (row == mainCellRow) {
                        CalcNormalCell mainCalcCell = (CalcNormalCell) m.get(r, mainCellCol);
                        bi.val = mainCalcCell.getValue();
                    } else if (rc.getLevel() > levelOfRow) {
                        // 子数据区递归处理
                        int subBandIndex = findSubIndex(subs, row);
                        BandInfo[] subInfo = buildBandInfos(r, subs[subBandIndex]);
                        bi.subs[subBandIndex] = subInfo;
                        r = subInfo[subInfo.length - 1].end;
                    }
                } else {
                    // The first row outside this band closes the group and becomes the start of
                    // the next one.
                    bi.end = r - 1;
                    start = r;
                    break;
                }
            }
        }

        BandInfo[] bis = new BandInfo[bsInfos.size()];
        bsInfos.toArray(bis);
        return bis;
    }
}
