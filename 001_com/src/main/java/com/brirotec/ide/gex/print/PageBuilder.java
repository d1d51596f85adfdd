/*
 * Splits a calculated grid into printable pages and builds, for each page, a new grid that holds
 * only that page's cells plus the header and footer rows and columns that repeat on it, with
 * graphs moved into page coordinates. createPages measures visible column widths and row heights
 * against the PageFormat's imageable size and records page starts in xPageStarts and yPageStarts.
 * Negative entries are added there for extra pages that cover graphs reaching past the grid. Pages
 * are the cross product of both lists, row bands outermost. getPage sets currentPageIndex, which
 * every current-page query reads, then copies areas cell by cell and relocates graphs. getPage and
 * the current-page queries need pages built first, which getPageCount and getCurrentPageCellValues
 * do lazily.
 */
package com.brirotec.ide.gex.print;

import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.datacalc.CalcCellSet;
import com.brirotec.cellset.datacalc.CalcColCell;
import com.brirotec.cellset.datacalc.CalcNormalCell;
import com.brirotec.cellset.datacalc.CalcRowCell;
import com.brirotec.cellset.datacalc.NormalCell;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.Area;
import com.brirotec.common.IntArrayList;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.print.PageData;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.ide.common.ConfigOptions;
import com.brirotec.ide.common.IntHashTable;
import com.brirotec.ide.gex.GMGex;
import com.brirotec.ide.gex.control.CellSetParser;
import com.brirotec.ide.gex.control.GexControl;

import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 该类在当一些单元以及图表，由于分页而在一页中不能完全看到时，
 * 能够根据当前页的这些单元或图表的片断，重新删改原来的网格实现出仅含有这些单元格的网格，
 * 其中表格中的单元格还是原来的单元格排布情况。
 */
public class PageBuilder extends Pager {
    /**
     * PageData entries, null until createPages reaches its end. They are stored one row band at a
     * time, each band holding every column span, so a page's index is yIndex * getXPageCount() +
     * xIndex.
     */
    private ArrayList pages;
    /**
     * Source grid, read once from control.gex in the constructor; every copy and size lookup reads
     * from it.
     */
    private CalcCellSet cellSet;
    private PageFormat pageFormat;
    private PrintSetup printSetup;
    /**
     * Supplies row visibility and the merged areas used while copying cells.
     */
    private GexControl control;

    /**
     * 每页开始的列，从1开始，图表扩展页的起始位置为负数
     */
    private IntArrayList xPageStarts;

    /**
     * 每页开始的行，从1开始，图表扩展页的起始位置为负数
     */
    private IntArrayList yPageStarts;
    /**
     * Zero-based index into pages, set by getPage. getCurrentXPageNo, getCurrentYPageNo,
     * getCurrentPageRows and getCurrentPageCols all derive their answers from it.
     */
    private int currentPageIndex; //getPage中的值

    /**
     * 源网格中的行列号对应截取出的当前页上的行列号
     */
    private IntHashTable rowIndexMap = new IntHashTable();
    /**
     * Both maps are filled by copyCell while getPage copies a page. They are cleared before each
     * copy, so they describe only the last page built that had a table area; a graph-only page
     * leaves the previous contents in place.
     */
    private IntHashTable colIndexMap = new IntHashTable();

    //单元格的位置和宽高
    private int[][] cellX;
    /**
     * All four arrays are indexed [row][col] from 1, leaving index 0 unused, and hold pixel origin
     * and size at scale 1. getPage rebuilds them on every call when the source has a graph list.
     */
    private int[][] cellY;
    private int[][] cellWidth;
    private int[][] cellHeight;

    /**
     * A null printSetup is replaced first so that a null pageFormat can then be taken from it. No
     * pages are built here.
     */
    public PageBuilder(GexControl control, PrintSetup printSetup,
                       PageFormat pageFormat) {
        this.control = control;
        this.cellSet = this.control.gex;
        this.printSetup = printSetup;
        this.pageFormat = pageFormat;
        if (this.printSetup == null){
            this.printSetup = new PrintSetup();
        }
        if (this.pageFormat == null){
            this.pageFormat = this.printSetup.getPageFormat();
        }
    }

    public GexControl getControl() {
        return control;
    }

    public CalcCellSet getCellSet(){
        return cellSet;
    }

    public PageFormat getPageFormat(){
        return pageFormat;
    }

    public PrintSetup getPrintSetup(){
        return printSetup;
    }

    /**
     * Budget for a page is the imageable width and height, compared against accumulated column
     * widths and row heights. Any graph overflow turns into trailing page starts stored as
     * negative pixel offsets.
     */
    public void createPages() throws Exception {
        double pageImageWidth = pageFormat.getImageableWidth();
        double pageImageHeight = pageFormat.getImageableHeight();
        /**************************构建垂直页分页xPageStarts*************************/
        IntArrayList colHeaderCols = getColHeaderCols();
        IntArrayList colFooterCols = getColFooterCols();
        int colFooterWidth = getColsWidth(colFooterCols);
        // after is the width repeated on every page that is neither first nor last: the header
        // columns plus the footer columns.
        int after = getColsWidth(colHeaderCols) + colFooterWidth;
        // The first x page repeats no header columns but does repeat the footer columns, so its
        // budget starts at the footer width.
        double x = colFooterWidth;
        xPageStarts = new IntArrayList();
        // The first horizontal page always starts at column 1.
        xPageStarts.addInt(1);
        CellSetParser parser = new CellSetParser(cellSet);
        //图表超出网格的部分需要额外的页，这些页的起始位置以负数记录
        int extendXAxisPage = -1;
        int extendYAxisPage = -1;
        List list = cellSet.getGraphList();
        int colCount = cellSet.getColCount();
        int rowCount = cellSet.getRowCount();
        int currentX = 0; //可见列的总宽度
        int currentY = 0; //可见行的总高度
        //处理图表
        if (list != null && list.size() > 0) {
            int xReverse = 0;
            int yReverse = 0;
            // Finds the farthest right and bottom edges reached by any graph.
            for (int i = 0; i < list.size(); i++) {
                GraphProperty gp = (GraphProperty) list.get(i);
                xReverse = Math.max(gp.getX() + gp.getW(), xReverse);
                yReverse = Math.max(gp.getY() + gp.getH(), yReverse);
            }
            //计算图表超出网格的部分
            for (int i = 1; i <= colCount; i++) {
                if (parser.isColVisible(i)) {
                    currentX += cellSet.getColCell(i).getWidth();
                }
            }
            for (int i = 1; i <= rowCount; i++) {
                if (control.isRowVisible(i)) {
                    currentY += cellSet.getCalcRowCell(i).getHeight();
                }
            }
            // Example: a graph ending at pixel 1200 on a grid 1000 wide gives 200; zero or
            // negative means the graphs fit.
            extendXAxisPage = xReverse - currentX;
            extendYAxisPage = yReverse - currentY;
        }
        //处理表格区
        for (int i = 1; i <= colCount; i++) {
            if (parser.isColVisible(i)) {
                CalcColCell cell = (CalcColCell) cellSet.getColCell(i);
                boolean reset = false;
                // A page break flag on the previous column makes this column start a new page, so
                // the flagged column is the last one on its page.
                if (i > 1) {
                    CalcColCell preCell = (CalcColCell) cellSet.getColCell(i - 1);
                    reset = preCell.isBreakPage();
                }
                if (x + cell.getWidth() > pageImageWidth || reset) {
                    // When exactly the footer columns remain, counting hidden ones, no new page is
                    // started and the loop ends. Example: 10 columns with footer columns 9 and 10
                    // stop at i = 9, since 10 - 9 + 1 = 2.
                    if ((colCount - i + 1) == colFooterCols.size()) { break; }
                    xPageStarts.addInt(i);
                    // The new page already carries this column plus the repeated header and footer
                    // widths.
                    x = (double) cell.getWidth() + after; //超出后第一列前面总有表头部分
                } else {
                    x += cell.getWidth();
                }
            }
        }
        // The terminal entry colCount + 1 lets page k span xPageStarts[k] through xPageStarts[k+1]
        // - 1. The number of x pages is the list size minus one.
        xPageStarts.addInt(cellSet.getColCount() + 1); //最后的虚拟列
        //处理表格区向右侧扩展部分的页
        int restX = (int) (pageImageWidth - x);
        if (extendXAxisPage > restX) {
            extendXAxisPage = extendXAxisPage - restX;
            // Ceiling division of the overflow by the page width. Example: overflow 1500, restX
            // 100 and width 600 give 1400 / 600 = 2, remainder 200, so 3 pages.
            int xCount = (int) (extendXAxisPage / pageImageWidth);
            double mode = extendXAxisPage % pageImageWidth;
            if (mode != 0) {
                xCount++;
            }
            for (int i = 0; i < xCount; i++) {
                //需要添加页，该页的起始位置为网格宽度+最后一页剩余宽度+图纸宽度的倍数
                int xColPostion = (int) (currentX + restX +
                                         i * pageImageWidth);
                // Each start is stored negated. The page that begins at the terminal entry, and
                // each later one except the last, gets an endCol of minus its own pixel offset
                // minus 1. With grid width 1000 and restX 100, the first extension page has endCol
                // -1101. getPage reads a negative end as a page without table cells.
                xPageStarts.addInt( -xColPostion);
            }
        }
        /**************************构建水平页分页yPageStarts同上*************************/
        IntArrayList rowHeader = getRowHeaderRows();
        IntArrayList rowFooter = getRowFooterRows();
        int rowFooterWidth = getRowsHeight(rowFooter);
        int rowWidth = getRowsHeight(rowHeader) + rowFooterWidth;
        double y = rowFooterWidth;
        yPageStarts = new IntArrayList();
        yPageStarts.addInt(1);
        for (int i = 1; i <= rowCount; i++) {
            CalcRowCell cell = cellSet.getCalcRowCell(i);
            if (control.isRowVisible(i)) {
                boolean reset = false;
                if (i > 1) {
                    CalcRowCell preRow = cellSet.getCalcRowCell(i - 1);
                    reset = preRow.isBreakPage();
                }
                //如果增长超过了最大高度，就需要另开一页
                //如果当前行是设置了换页的那种行，另开一页
                if (y + cell.getHeight() > pageImageHeight || reset) {
                    // Same footer rule as for columns: when exactly the footer rows remain, they
                    // stay on the current last page.
                    if ((rowCount - i + 1) == rowFooter.size()) { break; }
                    yPageStarts.addInt(i);
                    // A new y page starts with this row's height plus the repeated header and
                    // footer rows.
                    y = (double) cell.getHeight() + rowWidth; //如果另开一页，开始就肯定有字段表头
                } else {
                    y += cell.getHeight();
                }
            }
        }
        // The terminal entry rowCount + 1 closes the last table row band.
        yPageStarts.addInt(cellSet.getRowCount() + 1);
        //处理表格区向下方扩展部分的页，方法同上
        int restY = (int) (pageImageHeight - y);
        if (extendYAxisPage > restY) {
            extendYAxisPage = extendYAxisPage - restY;
            // Ceiling division, as for the horizontal extension pages.
            int yCount = (int) (extendYAxisPage / pageImageHeight);
            double mode = extendYAxisPage % pageImageHeight;
            if (mode != 0) {
                yCount++;
            }
            for (int i = 0; i < yCount; i++) {
                //需要添加页，该页的起始位置为网格高度+最后一页剩余高度+图纸高度的倍数
                int yRowPostion = (int) (currentY + restY +
                                         i * pageImageHeight);
                yPageStarts.addInt( -yRowPostion);
            }
        }
        // The outer loop runs over row bands and the inner loop over column spans, producing the
        // index layout that getCurrentXPageNo and getCurrentYPageNo invert.
        pages = new ArrayList();
        for (int y2 = 0; y2 < yPageStarts.size() - 1; y2++) {
            for (int x2 = 0; x2 < xPageStarts.size() - 1; x2++) {
                PageData p = new PageData();
                p.startCol = xPageStarts.getInt(x2);
                p.startRow = yPageStarts.getInt(y2);
                p.endCol = xPageStarts.getInt(x2 + 1) - 1;
                p.endRow = yPageStarts.getInt(y2 + 1) - 1;
                pages.add(p);
            }
        }
    }

    /**
     * Returns rows 1 through the parser's header row; the list is empty when that is 0.
     */
    private IntArrayList getRowHeaderRows() {
        CellSetParser parser = new CellSetParser(cellSet);
        int row = parser.getRowHeader();
        IntArrayList headers = new IntArrayList();
        if (row == 0) {
            return headers;
        }
        for (int i = 1; i <= row; i++) {
            headers.addInt(i);
        }
        return headers;
    }

    /**
     * Returns the rows from the parser's footer row through the last row, so footers are always a
     * trailing block. The list is empty when the footer row is 0.
     */
    private IntArrayList getRowFooterRows() {
        CellSetParser parser = new CellSetParser(cellSet);
        int row = parser.getRowFooter();
        IntArrayList footer = new IntArrayList();
        if (row == 0) {
            return footer;
        }
        for (int i = row; i <= parser.getRowCount(); i++) {
            footer.addInt(i);
        }
        return footer;
    }

    /**
     * Adds heights of visible rows only. A null list gives 0.
     */
    private int getRowsHeight(IntArrayList rows) {
        int length = 0;
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (control.isRowVisible(rows.getInt(i))) {
                    length += cellSet.getRowCell(rows.getInt(i)).getHeight();
                }
            }
        }
        return length;
    }

    /**
     * Returns columns 1 through the parser's header column; the list is empty when that is 0.
     */
    private IntArrayList getColHeaderCols() {
        CellSetParser parser = new CellSetParser(cellSet);
        int colHeader = parser.getColHeader();
        IntArrayList colHeaders = new IntArrayList();
        if (colHeader == 0) {
            return colHeaders;
        }
        for (int i = 1; i <= colHeader; i++) {
            colHeaders.addInt(i);
        }
        return colHeaders;
    }

    /**
     * Returns the columns from the parser's footer column through the last column; the list is
     * empty when the footer column is 0.
     */
    private IntArrayList getColFooterCols() {
        CellSetParser parser = new CellSetParser(cellSet);
        int col = parser.getColFooter();
        IntArrayList footers = new IntArrayList();
        if (col == 0) {
            return footers;
        }
        for (int i = col; i <= parser.getColCount(); i++) {
            footers.addInt(i);
        }
        return footers;
    }

    /**
     * Adds parser.getColWidth at scale 1f for each listed column. A null list gives 0.
     */
    private int getColsWidth(IntArrayList colHeader) {
        int length = 0;
        if (colHeader != null) {
            CellSetParser parser = new CellSetParser(cellSet);
            for (int i = 0; i < colHeader.size(); i++) {
                length += parser.getColWidth(colHeader.getInt(i), 1f);
            }
        }
        return length;
    }

    @Override
    public int getPageCount() {
        // If createPages throws, pages stays null, so the count is 0 and a later call tries again.
        try {
            if (pages == null) {
                createPages();
            }
            return pages.size();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * 获得格式化后的新网格
     * @param pageNo int
     * @return CalcCellSet
     */
    public CalcCellSet getPage(int pageNo) {
        // Set before anything else, since the header and footer choices below go through
        // getCurrentXPageNo and getCurrentYPageNo, which read this index. Pages must already be
        // built, as by getPageCount.
        currentPageIndex = pageNo;
        cellSet.calcCurrentPage(this);
        PageData pd = (PageData) pages.get(pageNo);
        //当前页上需要重复的表头表底行列
        IntArrayList newRowHeader = new IntArrayList();
        IntArrayList newRowFooter = new IntArrayList();
        IntArrayList newColHeader = new IntArrayList();
        IntArrayList newColFooter = new IntArrayList();
        CalcCellSet pageSet;
        CellSetParser parser = new CellSetParser(cellSet);
        // A negative end marks a graph-only extension page. It gets a 1x1 grid, and the header and
        // footer lists stay empty.
        if (pd.endRow < 0 || pd.endCol < 0) {
            //如果当前页上没有表格区只生成默认行列的空白网格
            pageSet = new CalcCellSet(1, 1);
        } else {
            /****************截取出当前页上的表格区**********************/
            int rowHeaderRows = 0; //当前页是否需要重复表头行
            // Header rows repeat on every y page except the first; footer rows on every y page
            // except the last. This matches the budgets used in createPages.
            if (getCurrentYPageNo() != 1) {
                newRowHeader = getRowHeaderRows();
                rowHeaderRows = newRowHeader.size();
            }
            int rowFooterRows = 0; //当前页是否需要重复表底行
            if (getCurrentYPageNo() != getYPageCount()) {
                newRowFooter = getRowFooterRows();
                rowFooterRows = newRowFooter.size();
            }
            int colHeaderCols = 0;
            if (getCurrentXPageNo() != 1) { //不是第一页需要固定列
                newColHeader = getColHeaderCols();
                colHeaderCols = newColHeader.size();
            }
            int colFooterCols = 0;
            if (getCurrentXPageNo() != getXPageCount()) { //不是最后一页需要固定列
                newColFooter = getColFooterCols();
                colFooterCols = newColFooter.size();
            }
            //当前页的行数为表格区的行数加上表头区和表底区的行数
            int currentPageRowCount = rowHeaderRows + pd.endRow - pd.startRow +
                                   rowFooterRows + 1;
            //计算当前页的总行数时需要去掉隐藏的行
            for (int i = pd.startRow; i <= pd.endRow; i++) {
                if (!control.isRowVisible(i)) {
                    --currentPageRowCount;
                }
            }
            int currentPageColCount = colHeaderCols + pd.endCol - pd.startCol +
                                   colFooterCols + 1;
            for (int i = pd.startCol; i <= pd.endCol; i++) {
                if (!parser.isColVisible(i)) {
                    --currentPageColCount;
                }
            }
            //如果当前页上存在表格区，首先生成原始空白表格
            if (currentPageRowCount <= 2) {
                pageSet = new CalcCellSet(currentPageRowCount,
                                      currentPageColCount);
            } else {
                //在第2行后面插入其余的行
                pageSet = new CalcCellSet(2, currentPageColCount);
                pageSet.insertSlaveAfterRow(2, currentPageRowCount - 2);
            }
            // Cleared here so the maps hold only this page's row and column positions.
            rowIndexMap.clear();
            colIndexMap.clear();

            /***************依次处理各个区**************************/
            //将左上表头区的数据填入
            if (rowHeaderRows > 0 && colHeaderCols > 0) {
                PageData toPage = new PageData(); //新网格上的区域
                toPage.startCol = 1;
                toPage.startRow = 1;
                toPage.endCol = colHeaderCols;
                toPage.endRow = rowHeaderRows;
                PageData fromPage = new PageData(); //原始网格上的区域
                fromPage.startCol = 1;
                fromPage.startRow = 1;
                fromPage.endCol = colHeaderCols;
                fromPage.endRow = rowHeaderRows;
                this.copyArea(pageSet, toPage, this.cellSet, fromPage);
            }
            //将左下表底区的数据填入
            if (rowFooterRows > 0 && colHeaderCols > 0) {
                PageData toPage = new PageData(); //新网格上的区域
                toPage.startCol = 1;
                toPage.startRow = currentPageRowCount - rowFooterRows + 1;
                toPage.endCol = colHeaderCols;
                toPage.endRow = currentPageRowCount;
                PageData fromPage = new PageData(); //原始网格上的区域
                fromPage.startCol = 1;
                // The source footer rows are taken as the last rowFooterRows rows of the source
                // grid.
                fromPage.startRow = parser.getRowCount() - rowFooterRows + 1;
                fromPage.endCol = colHeaderCols;
                fromPage.endRow = parser.getRowCount();
                this.copyArea(pageSet, toPage, this.cellSet, fromPage);
            }
            //将右上表头区的数据填入
            if (rowHeaderRows > 0 && colFooterCols > 0) {
                PageData toPage = new PageData(); //新网格上的区域
                toPage.startCol = currentPageColCount - colFooterCols + 1;
                toPage.startRow = 1;
                toPage.endCol = currentPageColCount;
                toPage.endRow = rowHeaderRows;
                PageData fromPage = new PageData(); //原始网格上的区域
                fromPage.startCol = parser.getColCount() - colFooterCols + 1;
                fromPage.startRow = 1;
                fromPage.endCol = parser.getColCount();
                fromPage.endRow = rowHeaderRows;
                this.copyArea(pageSet, toPage, this.cellSet, fromPage);
            }
            //将右下表底区的数据填入
            if (rowFooterRows > 0 && colFooterCols > 0) {
                PageData toPage = new PageData(); //新网格上的区域
                toPage.startCol = currentPageColCount - colFooterCols + 1;
                toPage.startRow = currentPageRowCount - rowFooterRows + 1;
                toPage.endCol = currentPageColCount;
                toPage.endRow = currentPageRowCount;
                PageData fromPage = new PageData(); //原始网格上的区域
                fromPage.startCol = parser.getColCount() - colFooterCols + 1;
                fromPage.startRow = parser.getRowCount() - rowFooterRows + 1;
                fromPage.endCol = parser.getColCount();
                fromPage.endRow = parser.getRowCount();
                this.copyArea(pageSet, toPage, this.cellSet, fromPage);
            }
            //行表头区(该行需要被重复)
            if (rowHeaderRows > 0) {
                for (int i = 0; i < newRowHeader.size(); i++) {
                    int fromRow = newRowHeader.getInt(i);
                    PageData toPage = new PageData(); //新网格上的区域
                    toPage.startCol = colHeaderCols + 1;
                    toPage.startRow = 1 + i;
                    toPage.endCol = currentPageColCount - colFooterCols;
                    toPage.endRow = toPage.startRow;
                    PageData fromPage = new PageData(); //原始网格上的区域
                    fromPage.startCol = pd.startCol;
                    fromPage.startRow = fromRow;
                    fromPage.endCol = pd.endCol;
                    fromPage.endRow = fromRow;
                    this.copyArea(pageSet, toPage, this.cellSet, fromPage);
                }
            }
            //列表头区(该列需要被重复)
            if (colHeaderCols > 0) {
                for (int i = 0; i < newColHeader.size(); i++) {
                    int fromCol = newColHeader.getInt(i);
                    PageData toPage = new PageData(); //新网格上的区域
                    toPage.startCol = 1 + i;
                    toPage.startRow = rowHeaderRows + 1;
                    toPage.endCol = 1 + i;
                    toPage.endRow = toPage.startRow;
                    PageData fromPage = new PageData(); //原始网格上的区域
                    fromPage.startCol = fromCol;
                    fromPage.startRow = pd.startRow;
                    fromPage.endCol = fromCol;
                    fromPage.endRow = pd.endRow;
                    this.copyArea(pageSet, toPage, this.cellSet, fromPage);
                }
            }
            //行表底区
            if (rowFooterRows > 0) {
                for (int i = 0; i < newRowFooter.size(); i++) {
                    int fromRow = newRowFooter.getInt(i);
                    PageData toPage = new PageData(); //新网格上的区域
                    toPage.startCol = colHeaderCols + 1;
                    toPage.startRow = currentPageRowCount - rowFooterRows + 1 +
                                        i;
                    toPage.endCol = currentPageColCount - colFooterCols;
                    toPage.endRow = toPage.startRow;
                    PageData fromPage = new PageData(); //原始网格上的区域
                    fromPage.startCol = pd.startCol;
                    fromPage.startRow = fromRow;
                    fromPage.endCol = pd.endCol;
                    fromPage.endRow = fromRow;
                    this.copyArea(pageSet, toPage, this.cellSet, fromPage);
                }
            }
            //列表底区
            if (colFooterCols > 0) {
                for (int i = 0; i < newColFooter.size(); i++) {
                    int fromCol = newColFooter.getInt(i);
                    PageData toPage = new PageData(); //新网格上的区域
                    toPage.startCol = currentPageColCount - colFooterCols + 1 +
                                        i;
                    toPage.startRow = rowHeaderRows + 1;
                    toPage.endCol = currentPageColCount;
                    toPage.endRow = currentPageRowCount - rowFooterRows;
                    PageData fromPage = new PageData(); //原始网格上的区域
                    fromPage.startCol = fromCol;
                    fromPage.startRow = pd.startRow;
                    fromPage.endCol = fromCol;
                    fromPage.endRow = pd.endRow;
                    this.copyArea(pageSet, toPage, this.cellSet, fromPage);
                }
            }
            //普通表格区
            PageData toPage = new PageData(); //新网格上的区域
            toPage.startCol = colHeaderCols + 1;
            toPage.startRow = rowHeaderRows + 1;
            toPage.endCol = currentPageColCount - colFooterCols;
            toPage.endRow = currentPageRowCount - rowFooterRows;
            this.copyArea(pageSet, toPage, this.cellSet, pd);

            //截断超出当前页范围的合并格
            for (int i = 1; i <= currentPageRowCount; i++) {
                for (int j = 1; j <= currentPageColCount; j++) {
                    CalcNormalCell cell = pageSet.getCalcCell(i, j);
                    if (i + cell.getRowMergedCount() - 1 >
                        currentPageRowCount) {
                        cell.setRowMergedCount(currentPageRowCount - i + 1);
                    }
                    if (j + cell.getColMergedCount() - 1 >
                        currentPageColCount) {
                        cell.setColMergedCount(currentPageColCount - j + 1);
                    }
                }
            }
            // The page grid shares the source's code table map.
            pageSet.setCodeTableMap(cellSet.getCodeTableMap());
        }
        //***************对图表中的位置和长宽范围计算重新赋值*****************//
        List list = cellSet.getGraphList();
        // Without a graph list, the page grid is returned with no graph list set.
        if (list == null) {
            return pageSet;
        }
        // Arrays are sized count + 1 so that source rows and columns can index them from 1.
        int rowLength = cellSet.getRowCount() + 1;
        int colLength = cellSet.getColCount() + 1;
        cellX = new int[rowLength][colLength];
        cellY = new int[rowLength][colLength];
        cellWidth = new int[rowLength][colLength];
        cellHeight = new int[rowLength][colLength];
        int currentY = 0;
        // cellX[i][j] is the sum of column widths before j, and cellY[i][j] the sum of row heights
        // before i, at scale 1. Example: widths 50 and 80 give cellX[i][2] = 50.
        for (int i = 1; i < rowLength; i++) {
            int h = parser.getRowHeight(i, 1f);
            int w = 0;
            for (int j = 1; j < colLength; j++) {
                int width = parser.getColWidth(j, 1f);
                cellX[i][j] = w;
                cellY[i][j] = currentY;
                cellWidth[i][j] = width;
                cellHeight[i][j] = h;
                w += width;
            }
            currentY += h;
        }
        // Both are 0 on pages that repeat no headers, because the header lists stay empty there.
        int headerWidth = getColsWidth(newColHeader);
        int headerHeight = getRowsHeight(newRowHeader);
        double width = pageFormat.getImageableWidth();
        double height = pageFormat.getImageableHeight();
        Area pageArea1;
        //每一页纸张的偏移量
        int xPageFix = 0;
        int yPageFix = 0;
        // The page area runs from the pixel origin of the page's first cell to the far edge of its
        // last cell. xPageFix is that origin minus the repeated header width. Example: origin 600
        // and header width 100 give 500, so a graph at 650 lands at 150.
        if (pd.endRow >= 0 && pd.endCol >= 0) { //仅当表格区在当前页上存在时
            int pageX = cellX[pd.startRow][pd.startCol];
            int pageY = cellY[pd.startRow][pd.startCol];
            int width1 = cellX[pd.endRow][pd.endCol] +
                         cellWidth[pd.endRow][pd.endCol];
            int height1 = cellY[pd.endRow][pd.endCol] +
                          cellHeight[pd.endRow][pd.endCol];
            pageArea1 = new Area(pageX, pageY, width1, height1);
            xPageFix = pageX - headerWidth;
            yPageFix = pageY - headerHeight;
        } else {
            pageArea1 = null;
        }
        List newGraphList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            GraphProperty gp = (GraphProperty) list.get(i);
            // The graph's rectangle runs from its origin to its origin plus its width and height.
            Area graphArea = new Area(gp.getX(), gp.getY(),
                                      gp.getX() + gp.getW(),
                                      gp.getY() + gp.getH());
            if (pd.endRow >= 0 && pd.endCol >= 0) { //仅当表格区在当前页上存在时
                int xx = gp.getX();
                int yy = gp.getY();
                // A graph overlapping the page's own cells is moved by both offsets.
                boolean maps = isIntersect(pageArea1, graphArea); //如果图表在当前页上的表格区中，位置需要减去偏移量
                if (maps) {
                    xx = gp.getX() - xPageFix;
                    yy = gp.getY() - yPageFix;
                }
                // Otherwise the graph is tested against the repeated header regions, each only on
                // pages that repeat that header. A graph in the header row band moves only
                // horizontally, and one in the header column band only vertically.
                if (!maps) {
                    //当在其他特定区域分割页中
                    if (newRowHeader.size() > 0 && newColHeader.size() > 0 &&
                        getCurrentYPageNo() != 1 && getCurrentXPageNo() != 1) {
                        // On pages that repeat both headers the header corner starts at pixel
                        // 0, so its graphs need no shift.
                        pageArea1 = new Area(0, 0, headerWidth, headerHeight);
                        maps = isIntersect(pageArea1, graphArea);
                    } else if (newRowHeader.size() > 0 && getCurrentYPageNo() != 1) {
                        pageArea1 = new Area(xPageFix, 0,
                                             headerWidth + xPageFix,
                                             headerHeight);
                        maps = isIntersect(pageArea1, graphArea);
                        if (maps) {
                            xx = gp.getX() - xPageFix;
                        }
                    } else if (newColHeader.size() > 0 && getCurrentXPageNo() != 1) {
                        pageArea1 = new Area(0, yPageFix, headerWidth,
                                             headerHeight + yPageFix);
                        maps = isIntersect(pageArea1, graphArea);
                        if (maps) {
                            yy = gp.getY() - yPageFix;
                        }
                    }
                }
                // Footer regions are tested next. x2 and y2 are the origin of the first footer row
                // and column, or of the page start when there is none. width2 and height2 are the
                // pixel origin of the grid's last cell.
                if (!maps) {
                    int rowX = newRowFooter.size() > 0 ?
                                        newRowFooter.getInt(0) : pd.startRow;
                    int colY = newColFooter.size() > 0 ?
                                        newColFooter.getInt(0) : pd.startCol;
                    int x2 = cellX[rowX][colY];
                    int y2 = cellY[rowX][colY];
                    int width2 = cellX[rowLength - 1][colLength - 1];
                    int height2 = cellY[rowLength - 1][colLength - 1];
                    if (newRowFooter.size() > 0 && newColFooter.size() > 0 &&
                        getCurrentYPageNo() != getYPageCount() &&
                        getCurrentXPageNo() != getXPageCount()) {
                        pageArea1 = new Area(x2, y2, width2, height2);
                        maps = isIntersect(pageArea1, graphArea);
                    } else if (newRowFooter.size() > 0 && getCurrentYPageNo() != getYPageCount()) {
                        pageArea1 = new Area(x2 - xPageFix, y2, width2 -
                                             xPageFix, height2);
                        maps = isIntersect(pageArea1, graphArea);
                        if (maps) {
                            xx = gp.getX() - xPageFix;
                        }
                    } else if (newColFooter.size() > 0 && getCurrentXPageNo() !=
                               getXPageCount()) {
                        pageArea1 = new Area(x2, y2 - yPageFix, width2,
                                             height2 - yPageFix);
                        maps = isIntersect(pageArea1, graphArea);
                        if (maps) {
                            yy = gp.getY() - yPageFix;
                        }
                    }
                }
                //图表位于网格范围之外时
                boolean insideX = gp.getX() >
                                  (cellX[rowLength - 1][colLength - 1] +
                                   cellWidth[rowLength - 1][colLength - 1]);
                boolean insideY = gp.getY() >
                                  (cellY[rowLength - 1][colLength - 1] +
                                   cellHeight[rowLength - 1][colLength - 1]);
                if (insideX || insideY) {
                    int widthPlus = insideX ?
                                    (cellX[rowLength - 1][colLength - 1] +
                                     cellWidth[rowLength - 1][colLength - 1]) : 0;
                    int heightPlus = insideY ?
                                     (cellY[rowLength - 1][colLength - 1] +
                                      cellHeight[rowLength - 1][colLength - 1]) : 0;
                    pageArea1 = new Area(widthPlus, heightPlus,
                                         (int) (widthPlus + width),
                                         (int) (heightPlus + height));
                    maps = isIntersect(pageArea1, graphArea);
                    if (maps) {
                        xx = gp.getX() - xPageFix;
                        yy = gp.getY() - yPageFix;
                    }
                }
                // The clone keeps the source graph untouched; only the position changes and the
                // size is kept.
                if (maps) { //拷贝新图表对象，并且修改其位置，大小按原来的
                    GraphProperty newGp = (GraphProperty) gp.deepClone();
                    newGp.setX(xx);
                    newGp.setY(yy);
                    newGraphList.add(newGp);
                }
            } else {
                //当前页上没有表格区时，按页的起始位置平移图表
                int yStart = 0;
                int yCmp = 0;
                if (pd.endRow < 0) {
                    yStart = Math.abs(pd.endRow);
                    yCmp = yStart;
                } else {
                    yStart = cellY[pd.startRow][1];
                    yCmp = yStart - headerHeight;
                }
                int xStart = 0;
                int xCmp = 0;
                if (pd.endCol < 0) {
                    xStart = Math.abs(pd.endCol);
                    xCmp = xStart;
                } else {
                    xStart = cellX[1][pd.startCol];
                    xCmp = xStart - headerWidth;
                }
                // The region is one page minus the header size, starting at the page's pixel
                // start.
                pageArea1 = new Area(xStart, yStart,
                                     (int) (xStart + width - headerWidth),
                                     (int) (yStart + height - headerHeight));
                if (isIntersect(pageArea1, graphArea)) {
                    GraphProperty newGp = (GraphProperty) gp.deepClone();
                    newGp.setX(newGp.getX() - xCmp);
                    newGp.setY(newGp.getY() - yCmp);
                    newGraphList.add(newGp);
                }
            }
        }
        // The page grid gets a new graph list, possibly empty; the source list is not changed.
        pageSet.setGraphList(newGraphList);
        return pageSet;
    }

    /**
     * True when the begin-to-end row ranges of both areas overlap and their column ranges overlap.
     * Touching edges count as overlapping.
     */
    private boolean isIntersect(Area pageArea1, Area graphArea) {
        if (pageArea1.getEndRow() >= graphArea.getBeginRow() &&
            pageArea1.getEndCol() >= graphArea.getBeginCol() &&
            pageArea1.getBeginRow() <= graphArea.getEndRow() &&
            pageArea1.getBeginCol() <= graphArea.getEndCol() &&
            graphArea.getEndRow() >= pageArea1.getBeginRow() &&
            graphArea.getEndCol() >= pageArea1.getBeginCol() &&
            graphArea.getBeginRow() <= pageArea1.getEndRow() &&
            graphArea.getBeginCol() <= pageArea1.getEndCol()) {
            return true;
        }
        return false;
    }

    /**
     * Copies visible source rows and columns, skipping hidden ones, into consecutive destination
     * rows and columns from destPage's start. The destination's size therefore comes from the
     * visible source count; destPage's end fields are not read.
     */
    private void copyArea(CalcCellSet dest, PageData destPage,
                          CalcCellSet src, PageData srcPage) {
        CellSetParser parser = new CellSetParser(src);
        int newRow = destPage.startRow; //新的行号
        // Column width and type are copied only while the first visible row is processed, so each
        // destination column is set once per call.
        boolean firstVisible = true;
        for (int i = srcPage.startRow; i <= srcPage.endRow; i++) {
            if (!control.isRowVisible(i)) {
                continue;
            }
            int newCol = destPage.startCol;
            CalcRowCell rowCell = src.getCalcRowCell(i);
            CalcRowCell newRowCell = dest.getCalcRowCell(newRow);
            // Height, level and type come from the source row.
            newRowCell.setHeight(rowCell.getHeight());
            newRowCell.setLevel(rowCell.getLevel());
            newRowCell.setType(rowCell.getType());
            newRowCell.setExpand(true); //默认该行展开

            for (int j = srcPage.startCol; j <= srcPage.endCol; j++) {
                if (!parser.isColVisible(j)) {
                    continue;
                }
                if (firstVisible) { //第一行设置列宽
                    CalcColCell colCell = (CalcColCell) dest.getColCell(newCol);
                    CalcColCell srcCol = (CalcColCell) src.getColCell(j);
                    colCell.setWidth(srcCol.getWidth());
                    colCell.setType(srcCol.getType()); //复制类型
                }
                this.copyCell(parser, dest, newRow, newCol, src, i, j, srcPage,
                              destPage);
                newCol++;
            }
            firstVisible = false;
            newRow++;
        }
    }

    /**
     * Records the source-to-page row and column mapping, then places a PrintCell wrapping a clone
     * of the source cell. Merge counts are shrunk to drop rows and columns that are hidden or lie
     * before the copied area.
     */
    private void copyCell(CellSetParser parser, CalcCellSet dest, int destRow,
                          int destCol, CalcCellSet src, int srcRow, int srcCol,
                          PageData srcPage, PageData destPage) {
        rowIndexMap.put(srcRow, new Integer(destRow));
        colIndexMap.put(srcCol, new Integer(destCol));
        CalcNormalCell srcCell = src.getCalcCell(srcRow, srcCol);
        int rowMerged = 0;
        int colMerged = 0;
        CalcNormalCell newCell;
        /**
         * 合并区域的起始格在截取区域之外时，用起始格的内容在截取区域的第一格上重建合并格
         */
        int beginRow = 0;
        int beginCol = 0;
        Area cell = null;
        boolean mergeError = false;
        // mergeError marks the first copied cell of a merged area whose origin lies above or left
        // of the copied area. That cell is rebuilt from the origin cell's content, so the clipped
        // merge still shows it.
        if (parser.inMergedArea(srcRow, srcCol, control.getMergedAreas())) {
            cell = parser.getInMergedArea(srcRow, srcCol,
                                          control.getMergedAreas());
            if (cell != null) {
                beginRow = cell.getBeginRow();
                beginCol = cell.getBeginCol();
                if (beginRow < srcPage.startRow || beginCol < srcPage.startCol) {
                    if (((srcRow == beginRow || (beginRow < srcPage.startRow &&
                                                 srcRow ==
                                                 srcPage.startRow)) &&
                         (srcCol == beginCol || (beginCol < srcPage.startCol &&
                                                 srcCol ==
                                                 srcPage.startCol)))) {
                        mergeError = true;
                    }
                }
            }
        }
        if (mergeError) {
            CalcNormalCell ctl = parser.getCell(cell.getBeginRow(),
                                                cell.getBeginCol());
            newCell = new PrintCell(this.cellSet, GMGex.cloneCell(ctl));
            rowMerged = ctl.getRowMergedCount();
            colMerged = ctl.getColMergedCount();
            // The visible rows between the origin and this cell are removed from the span.
            // Example: origin row 8 merged over 5 rows, with this cell at row 10 and rows 8 and 9
            // visible, gives 5 - 2 = 3.
            if (rowMerged > 1) {
                int mergeRows = 0;
                for (int i = beginRow; i < srcRow; i++) {
                    if (!control.isRowVisible(i)) {
                        continue;
                    }
                    ++mergeRows;
                }
                rowMerged -= mergeRows;
                newCell.setRowMergedCount(rowMerged);
            }
            if (colMerged > 1) {
                int mergeCols = 0;
                for (int i = beginCol; i < srcCol; i++) {
                    if (!parser.isColVisible(i)) {
                        continue;
                    }
                    ++mergeCols;
                }
                colMerged -= mergeCols;
                newCell.setColMergedCount(colMerged);
            }
        }
        else {
            rowMerged = srcCell.getRowMergedCount();
            colMerged = srcCell.getColMergedCount();
            newCell = new PrintCell(this.cellSet, GMGex.cloneCell(srcCell));
        }
        // Within rowMerged rows starting at this cell, rows that are hidden or above the copied
        // area are counted and subtracted. Example: 3 rows with one hidden give 2.
        if (rowMerged > 1) {
            int mergeRows = 0;
            int row = srcRow;
            for (int i = 0; i < rowMerged; i++) {
                if (!control.isRowVisible(row) || row < srcPage.startRow) {
                    ++mergeRows;
                }
                row++;
            }
            newCell.setRowMergedCount(rowMerged - mergeRows);
        }
        // Columns get the same adjustment as rows.
        if (colMerged > 1) {
            int mergeCols = 0;
            int col = srcCol;
            for (int i = 0; i < colMerged; i++) {
                if (!parser.isColVisible(col) || col < srcPage.startCol) {
                    ++mergeCols;
                }
                col++;
            }
            newCell.setColMergedCount(colMerged - mergeCols);
        }
        dest.setCell(destRow, destCol, newCell);
    }

    /**
     * 获取当前页对应的列索引，并精确匹配
     * @return int[]
     */
    @Override
    public int[] getCurrentPageCols() {
        PageData pd = (PageData) pages.get(currentPageIndex);
        IntArrayList array;
        if (getCurrentXPageNo() != 1) {
            array = getColHeaderCols();
        }
        else {
            array = new IntArrayList();
        }
        if (getCurrentXPageNo() != getXPageCount()) {
            array.addAll(getColFooterCols());
        }
        for (int i = pd.startCol; i <= pd.endCol; i++) {
            array.addInt(i);
        }
        return array.toIntArray();

    }

    /**
     * 从1开始
     * @return int
     */
    @Override
    public int getCurrentPageNo() {
        return currentPageIndex + 1;
    }

    /**
     * 获取当前页面的行索引，并精确匹配
     * 处理表头表格表底区对应源表格区行号。
     * @return int[]
     */
    @Override
    public int[] getCurrentPageRows() {
        PageData pd = (PageData) pages.get(currentPageIndex);
        IntArrayList array;
        if (getCurrentYPageNo() != 1) {
            array = getRowHeaderRows();
        }
        else {
            array = new IntArrayList();
        }
        if (getCurrentYPageNo() != getYPageCount()) {
            array.addAll(getRowFooterRows());
        }
        for (int i = pd.startRow; i <= pd.endRow; i++) {
            array.addInt(i);
        }
        return array.toIntArray();
    }

    /**
     * 获得当前页在水平方向的页号，实时计算
     * @return int
     */
    @Override
    public int getCurrentXPageNo() {
        // Example: with 3 horizontal pages, index 4 gives 4 % 3 + 1 = 2; the y number is 4 / 3 + 1
        // = 2.
        return currentPageIndex % getXPageCount() + 1;
    }

    /**
     * 获取当前页在垂直方向的页号，实时计算
     * @return int
     */
    @Override
    public int getCurrentYPageNo() {
        return currentPageIndex / getXPageCount() + 1;
    }

    /**
     * 获取水平方向有多少页
     * @return int
     */
    @Override
    public int getXPageCount() {
        // The terminal entry of xPageStarts is not a page, so it is not counted.
        return xPageStarts.size() - 1;
    }

    /**
     * 获取垂直方向有多少页
     * @return int
     */
    @Override
    public int getYPageCount() {
        // The terminal entry of yPageStarts is not a page, so it is not counted.
        return yPageStarts.size() - 1;
    }

    /**
     * 取得源单元格在当前页对应单元格的值序列
     * @param sourceCell INormalCell
     * @return Sequence
     */
    @Override
    public Sequence getCurrentPageCellValues(INormalCell sourceCell) {
        // Builds pages if needed and returns null if that fails. It then collects, row by row, the
        // values of current-page cells whose source cell is the same object as sourceCell's. A
        // source row or column listed twice yields its value twice. sourceCell must be a
        // CalcNormalCell.
        if (pages == null){
            try {
                createPages();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        NormalCell cell = ((CalcNormalCell) sourceCell).getSourceCell();
        int[] rows = getCurrentPageRows();
        int[] cols = getCurrentPageCols();
        Sequence values = new Sequence();
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < cols.length; j++) {
                CalcNormalCell newCell = cellSet.getCalcCell(rows[i], cols[j]);
                if (newCell.getSourceCell() == cell) {
                    values.add(newCell.getValue(ConfigOptions.bAutoCalc.booleanValue()));
                }
            }
        }
        return values;
    }

}
