/*
 * Splits a calculated cell set into printable pages and builds a separate cell set for each page.
 * createPages adds up visible column widths and row heights against the imageable size of the
 * PageFormat. It records where each horizontal and vertical page starts in colPoints and
 * rowPoints, then crosses those bands into a list of PageData ranges. getPage copies one range,
 * plus any repeated header and footer rows and columns, into a new CalcCellSet through moveArea
 * and moveCell, and it moves the graphs that fall on that page. Call createPages or getPageCount
 * before getPage, and call getPage before the current-page queries.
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

public class PageBuilder extends Pager {
	/**
	 * 已排版的各页数据范围列表，元素类型为PageData
	 */
	private ArrayList pages;
	/**
	 * Source cell set, taken from the control's gex field in the constructor; every page is copied
	 * out of it.
	 */
	private CalcCellSet cs;
	/**
	 * Its imageable width and height are the page limits used both for splitting and for placing
	 * graphs.
	 */
	private PageFormat pf;
	private PrintSetup setup;
	private GexControl control;
	//每处页首单元格列的集合，如两页，表格共10列，列宽分别为（3，2，4，5，6，7，3，4，2，4），
	//当页宽为20时，该集合为（1，6,11）。在重复页首行列的情况下，该集合的台大小会相应变化。
	private IntArrayList colPoints;
	//每处页首单元格行的集合，如两页，表格共10行，行高分别为（1，1，1，1，1，1，1，1，1，1），
	//当页高为5时，该集合为（1，6,11)。在重复页首行列的情况下，该集合的台大小会相应变化。
	private IntArrayList rowPoints;
	//0-based
	private int currentPageNo;
	/**
	 * Pixel x, y, width and height of each cell of the source grid, indexed by 1-based row and
	 * column with index 0 unused; getPage fills them only when the cell set has a graph list, and
	 * uses them to place graphs.
	 */
	private int[][]cellX, cellY, cellW,cellH;
	
	/**
	 * Falls back to a default PrintSetup when setup is null, and to that setup's PageFormat when
	 * pf is null.
	 */
	public PageBuilder(GexControl con, PrintSetup setup, PageFormat pf){
		this.control = con;
		this.cs = control.gex;
		this.setup = setup;
		this.pf = pf;
		
		if(this.setup==null){
			this.setup = new PrintSetup();
		}
		
		if(pf==null){
			this.pf = this.setup.getPageFormat();
		}
	}
	
	public GexControl getControl(){
		return this.control;
	}
	
	public CalcCellSet getCellSet(){
		return this.cs;
	}
	
	public PageFormat getPageFormat(){
		return this.pf;
	}
	
	public PrintSetup getPrintSetup(){
		return this.setup;
	}
	
	/**
	 * 1.处理页首列、页尾列
	 * 2.不包括表格属性中的重复页首行
	 * @throws Exception
	 */
	public void createPages()throws Exception{
		//可打印页面的宽、高（单位点，1/72英寸，72点PIXEL）
		double pageW = pf.getImageableWidth();
		double pageH = pf.getImageableHeight();
		//当前页的已用空间
		double curr = 0;
		IntArrayList headCols = this.getHeaderCols();//处理页首列
		IntArrayList footCols = this.getFooterCols();//处理页尾列
		
		// The first page reserves only the footer width, because its header columns are already
		// part of its own body; each later page reserves header plus footer width (repWidth) for
		// the repeated columns.
		int footerWidth = getColsWidth(footCols);
		int repWidth = getColsWidth(headCols) + footerWidth;
		curr = footerWidth;
		colPoints = new IntArrayList();
		colPoints.addInt(1);
		CellSetParser parser = new CellSetParser(cs);
		List gl = cs.getGraphList();
		int graphPlusWidth = -1;
		int graphPlusHeight = -1;
		int colCount = this.cs.getColCount();
		int rowCount = this.cs.getRowCount();
		int csWidth = 0;
		int csHeight = 0;
		// How far the graphs reach beyond the total width and height of the visible columns and
		// rows; a positive value means graphs extend past the table.
		if(gl!=null&&gl.size()>0){
			int graphMaxX = 0;
			int graphMaxY = 0;
			for(int i=0; i<gl.size(); i++){
				GraphProperty gp = (GraphProperty)gl.get(i);
				graphMaxX = Math.max(gp.getX()+gp.getW(), graphMaxX);
				graphMaxY = Math.max(gp.getY()+gp.getH(), graphMaxY);
			}
			for(int i=1; i<=colCount; i++){
				if(parser.isColVisible(i))csWidth += cs.getColCell(i).getWidth();
			}
			for(int i=1; i<=rowCount; i++){
				if(control.isRowVisible(i))csHeight += cs.getCalcRowCell(i).getHeight();
			}
			graphPlusWidth = graphMaxX-csWidth;
			graphPlusHeight = graphMaxY-csHeight;
		}
		
		// A visible column starts a new horizontal page when it would overrun the page or when the
		// column before it carries a page break. Example with pageW 20, no repeated columns and
		// widths 8, 8, 8: curr goes 8, then 16, then 24 > 20, so column 3 starts a page with curr
		// 8; with the closing entry colPoints is (1, 3, 4), giving pages of columns 1-2 and column
		// 3.
		for(int i=1; i<=colCount; i++){
			if(parser.isColVisible(i)){
				CalcColCell cc = (CalcColCell)cs.getColCell(i);				
				boolean isBreakPage = false;
				if(i>1){
					isBreakPage = ((CalcColCell)cs.getColCell(i-1)).isBreakPage();
				}
				if(curr+cc.getWidth()>pageW||isBreakPage){
					// Stops splitting once only footer columns remain, so they are not pushed onto
					// a page of their own.
					if(colCount-i+1==footCols.size()){//剩下的全是页尾列,不必再进行分页了
						break;
					}else{
						colPoints.addInt(i);
						//将空间降低为只容纳处理了页首列的列
						curr = cc.getWidth();//还要加上当前的列宽
						curr+=repWidth;
					}
				}else{
					curr += cc.getWidth();
				}
			}
		}
		//必须是最后一个列
		colPoints.addInt(this.cs.getColCount()+1);
		// Space left on the last column page. If graphs reach further, extra graph-only pages are
		// added, each marked by minus its pixel offset. Example: csWidth 24, curr 8 and pageW 20
		// give pageRemain 12; graphs reaching x 60 give graphPlusWidth 36, less 12 is 24, so
		// plusCount is 2 (24/20 rounded up) and entries -36 and -56 are added.
		int pageRemain = (int)(pageW-curr);//当前页还剩余的空间
		if(graphPlusWidth>pageRemain){
			graphPlusWidth -= pageRemain;
			int plusCount = (int)(graphPlusWidth/pageW);
			if(graphPlusWidth%pageW!=0)plusCount++;
			for(int i=0; i<plusCount; i++){
				colPoints.addInt((int)-(csWidth+pageRemain+i*pageW));
			}
		}
		// Rows are split the same way as columns, using visible row heights, the page-break flag
		// of the row before, and the repeated header and footer rows.
		IntArrayList headRows = this.getHeaderRows();//处理页首行
		IntArrayList footRows = this.getFooterRows();//处理页尾行
		int footerHeight = this.getRowsHeight(footRows);
		int repHeight = this.getRowsHeight(headRows)+footerHeight;
		curr = footerHeight;
		rowPoints = new IntArrayList();
		rowPoints.addInt(1);
		for(int i=1; i<=rowCount; i++){
			CalcRowCell rc = this.cs.getCalcRowCell(i);
			if(control.isRowVisible(i)){
				boolean isBreakPage = false;
				if(i>1){
					isBreakPage = this.cs.getCalcRowCell(i-1).isBreakPage();
				}
				if(curr+rc.getHeight()>pageH||isBreakPage){
					if(rowCount-i+1==footRows.size()){
						break;
					}else{
						rowPoints.addInt(i);
						curr = rc.getHeight();//还要加上当前行
						curr+=repHeight;
					}
				}else{
					curr += rc.getHeight();
				}
			}
		}
		//必须是最后一个行
		rowPoints.addInt(this.cs.getRowCount()+1);
		// Same graph overflow step as for columns, measured against the page height.
		pageRemain = (int)(pageH-curr);//当前页还剩余的空间
		if(graphPlusHeight>pageRemain){
			graphPlusHeight -= pageRemain;
			int plusCount = (int)(graphPlusHeight/pageH);
			if(graphPlusHeight%pageH!=0)plusCount++;
			for(int i=0; i<plusCount; i++){
				rowPoints.addInt((int)-(csHeight+pageRemain+i*pageH));
			}
		}
		
		// Pages are stored band by band, top to bottom, and each band lists its column pages left
		// to right; getCurrentXPageNo and getCurrentYPageNo decode this order. A range that ends
		// at a negative point gets a negative end index (next point -36 gives end -37), and
		// getPage treats it as a graph-only page.
		pages = new ArrayList();
		//将求得的rowPoints、colPoints转换成每页的数据范围
		for(int i=0; i<rowPoints.size()-1; i++){
			for(int j=0; j<colPoints.size()-1; j++){
				PageData pd = new PageData();
				pd.startCol = colPoints.getInt(j);
				pd.startRow = rowPoints.getInt(i);
				pd.endCol = colPoints.getInt(j+1)-1;
				pd.endRow = rowPoints.getInt(i+1)-1;				
				pages.add(pd);
			}
		}
	}
	
	/**
	 * Header rows are rows 1 through the parser's row header setting; a setting of 0 gives an
	 * empty list.
	 */
	private IntArrayList getHeaderRows(){
		CellSetParser parser = new CellSetParser(this.cs);
		int endRow = parser.getRowHeader();
		IntArrayList rows = new IntArrayList();
		if(endRow==0)return rows;
		for(int j=1; j<=endRow; j++){
			rows.addInt(j);
		}
		return rows;
	}
	
	/**
	 * Footer rows run from the parser's row footer setting to the last row; a setting of 0 gives
	 * an empty list.
	 */
	private IntArrayList getFooterRows(){
		CellSetParser parser = new CellSetParser(this.cs);
		int startRow = parser.getRowFooter();
		IntArrayList rows = new IntArrayList();
		if(startRow==0)return rows;
		for(int j=startRow; j<=parser.getRowCount(); j++){
			rows.addInt(j);
		}
		return rows;
	}
	
	/**
	 * Adds up the heights of the visible rows in the list; a null list gives 0.
	 */
	private int getRowsHeight(IntArrayList rows){
		int height = 0;
		if(rows!=null){
			for(int i=0; i<rows.size(); i++){
				if(control.isRowVisible(rows.getInt(i))){
					height += cs.getCalcRowCell(rows.getInt(i)).getHeight();
				}
			}
			return height;
		}else{
			return height;
		}
	}
	
	/**
	 * Header columns are columns 1 through the parser's column header setting; a setting of 0
	 * gives an empty list.
	 */
	private IntArrayList getHeaderCols(){
		CellSetParser parser = new CellSetParser(this.cs);
		int endCol = parser.getColHeader();
		IntArrayList cols = new IntArrayList();
		if(endCol==0)return cols;
		for(int j=1; j<=endCol; j++){
			cols.addInt(j);
		}
		return cols;
	}
	
	/**
	 * Footer columns run from the parser's column footer setting to the last column; a setting of
	 * 0 gives an empty list.
	 */
	private IntArrayList getFooterCols(){
		CellSetParser parser = new CellSetParser(this.cs);
		int startCol = parser.getColFooter();
		IntArrayList cols = new IntArrayList();
		if(startCol==0)return cols;
		for(int j=startCol; j<=parser.getColCount(); j++){
			cols.addInt(j);
		}
		return cols;
	}
	
	/**
	 * 注意“cols”可能为null，assert:cols不含重复数据
	 */
	private int getColsWidth(IntArrayList cols){
		int width = 0;
		if(cols!=null){
			CellSetParser parser = new CellSetParser(cs);
			for(int i=0; i<cols.size(); i++){
				// Widths come from the parser at scale 1.0 and, unlike getRowsHeight, are not
				// checked for visibility here.
				width += parser.getColWidth(cols.getInt(i), 1.0f);
			}
			return width;
		}else{
			return width;
		}
	}
	
	/**
	 * Builds the pages on the first call; if layout throws, the stack trace is printed and 0 is
	 * returned.
	 */
	public int getPageCount(){
		try{
			if(pages==null){
				this.createPages();
			}
			return this.pages.size();
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Needs pages already built. The page index is stored first, before cs.calcCurrentPage(this)
	 * runs and before the X and Y page numbers below are read from it.
	 */
	public CalcCellSet getPage(int pageNo){
		this.currentPageNo = pageNo;
		cs.calcCurrentPage(this);//计算显示数据...
		
		PageData pd = (PageData)pages.get(pageNo);
		IntArrayList headRows = new IntArrayList();
		IntArrayList footRows = new IntArrayList();
		IntArrayList headCols = new IntArrayList();
		IntArrayList footCols = new IntArrayList();
		
		CellSetParser parser = new CellSetParser(cs);
		
		CalcCellSet cse = null;
		// A normal page has a non-negative end row and end column; any other page holds only
		// graphs and gets a 1x1 cell set.
		if(pd.endRow>=0&&pd.endCol>=0){
			int headRowCount = 0;
			// Header rows repeat on every vertical page except the first, and footer rows on every
			// one except the last; columns follow the same rule across pages.
			if(this.getCurrentYPageNo()!=1){
				headRows = this.getHeaderRows();
				headRowCount = headRows.size();
			}
			int footRowCount = 0;
			if(this.getCurrentYPageNo()!=this.getYPageCount()){
				footRows = this.getFooterRows();
				footRowCount = footRows.size();
			}
			
			int headColCount = 0;
			if(this.getCurrentXPageNo()!=1){
				headCols = this.getHeaderCols();
				headColCount = headCols.size();
			}
			int footColCount = 0;
			if(this.getCurrentXPageNo()!=this.getXPageCount()){
				footCols = this.getFooterCols();
				footColCount = footCols.size();
			}
			//当前页数据原始行数
			int rowCount = headRowCount+pd.endRow-pd.startRow+footRowCount+1;
			//有的行不打印
			for(int r=pd.startRow; r<=pd.endRow; r++){
				// Hidden body rows take no space; header and footer rows are counted as listed.
				// Example: 2 header rows and body rows 10-19 with one hidden, no footer:
				// 2+19-10+0+1 = 12, less 1 gives 11.
				if(!control.isRowVisible(r))rowCount--;
			}
			//当前页数据原始列数
			int colCount = headColCount+pd.endCol-pd.startCol+footColCount+1;
			//有的列不打印
			for(int c=pd.startCol; c<=pd.endCol; c++){
				if(!parser.isColVisible(c))colCount--;
			}
			// A cell set with more than two rows starts with two rows, and the rest are inserted
			// after row 2.
			if(rowCount<=2){
				cse = new CalcCellSet(rowCount,colCount);
			}else{
				cse = new CalcCellSet(2,colCount);
				cse.insertSlaveAfterRow(2, rowCount-2);
			}
			// rowMap and colMap record where each source row and column was copied on the page
			// being built; clearing them drops the entries of the previous page.
			rowMap.clear();
			colMap.clear();
			//将页首行数据移入表格单元集
			if(headRowCount>0&&headColCount>0){
				PageData targetArea = new PageData();
				targetArea.startCol = 1;
				targetArea.startRow = 1;
				targetArea.endCol = headColCount;
				targetArea.endRow = headRowCount;
				PageData originArea = new PageData();
				originArea.startCol = 1;
				originArea.startRow = 1;
				originArea.endCol = headColCount;
				originArea.endRow = headRowCount;
				this.moveArea(cse, targetArea, cs, originArea);
			}
			//将页尾行数据移入表格单元集
			if(footRowCount>0&&headColCount>0){
				PageData targetArea = new PageData();
				targetArea.startCol = 1;
				targetArea.startRow = rowCount-footRowCount+1;
				targetArea.endCol = headColCount;
				targetArea.endRow = rowCount;
				PageData originArea = new PageData();
				originArea.startCol = 1;
				originArea.startRow = parser.getRowCount()-footRowCount+1;
				originArea.endCol = headColCount;
				originArea.endRow = parser.getRowCount();
				this.moveArea(cse, targetArea, cs, originArea);
			}
			if(headRowCount>0&&footColCount>0){
				PageData targetArea = new PageData();
				targetArea.startCol = colCount-footColCount+1;
				targetArea.startRow = 1;
				targetArea.endCol = colCount;
				targetArea.endRow = headRowCount;
				PageData originArea = new PageData();
				originArea.startCol = parser.getColCount()-footColCount+1;
				originArea.startRow = 1;
				originArea.endCol = parser.getColCount();
				originArea.endRow = headRowCount;
				this.moveArea(cse, targetArea, cs, originArea);
			}
			if(footRowCount>0&&footColCount>0){
				PageData targetArea = new PageData();
				targetArea.startCol = colCount-footColCount+1;
				targetArea.startRow = rowCount-footRowCount+1;
				targetArea.endCol = colCount;
				targetArea.endRow = rowCount;
				PageData originArea = new PageData();
				originArea.startCol = parser.getColCount()-footColCount+1;
				originArea.startRow = parser.getRowCount()-footRowCount+1;
				originArea.endCol = parser.getColCount();
				originArea.endRow = parser.getRowCount();
				this.moveArea(cse, targetArea, cs, originArea);
			}
			// Each header row is copied across this page's body columns, into target row i+1
			// between the header and footer column blocks.
			if(headRowCount>0){
				for(int i=0; i<headRows.size(); i++){
					int row = headRows.getInt(i);
					PageData targetArea = new PageData();
					targetArea.startCol = headColCount+1;
					targetArea.startRow = 1+i;
					targetArea.endCol = colCount-footColCount;
					targetArea.endRow = targetArea.startRow;
					PageData originArea = new PageData();
					originArea.startCol = pd.startCol;
					originArea.startRow = row;
					originArea.endCol = pd.endCol;
					originArea.endRow = row;
					this.moveArea(cse, targetArea, cs, originArea);
				}
			}
			// moveArea reads only the start of targetArea and moves the target row forward itself,
			// so this one-cell target still receives the whole body range of the header column.
			if(headColCount>0){
				for(int i=0; i<headCols.size(); i++){
					int col = headCols.getInt(i);
					PageData targetArea = new PageData();
					targetArea.startCol = 1+i;
					targetArea.startRow = headRowCount+1;
					targetArea.endCol = 1+i;
					targetArea.endRow = targetArea.startRow;
					PageData originArea = new PageData();
					originArea.startCol = col;
					originArea.startRow = pd.startRow;
					originArea.endCol = col;
					originArea.endRow = pd.endRow;
					this.moveArea(cse, targetArea, cs, originArea);
				}
			}
			// Footer rows go into the bottom rows of the page, across the body columns.
			if(footRowCount>0){
				for(int i=0; i<footRows.size(); i++){
					int row = footRows.getInt(i);
					PageData targetArea = new PageData();
					targetArea.startCol = headColCount+1;
					targetArea.startRow = rowCount-footRowCount+1+i;
					targetArea.endCol = colCount-footColCount;
					targetArea.endRow = targetArea.startRow;
					PageData originArea = new PageData();
					originArea.startCol = pd.startCol;
					originArea.startRow = row;
					originArea.endCol = pd.endCol;
					originArea.endRow = row;
					this.moveArea(cse, targetArea, cs, originArea);
				}
			}
			// Footer columns go into the rightmost columns of the page, down the body rows.
			if(footColCount>0){
				for(int i=0; i<footCols.size(); i++){
					int col = footCols.getInt(i);
					PageData targetArea = new PageData();
					targetArea.startCol = colCount-footColCount+1+i;
					targetArea.startRow = headRowCount+1;
					targetArea.endCol = colCount;
					targetArea.endRow = rowCount-footRowCount;
					PageData originArea = new PageData();
					originArea.startCol = col;
					originArea.startRow = pd.startRow;
					originArea.endCol = col;
					originArea.endRow = pd.endRow;
					this.moveArea(cse, targetArea, cs, originArea);
				}
			}
			// The page's body range fills the space left between the repeated blocks.
			PageData targetArea = new PageData();
			targetArea.startCol = headColCount+1;
			targetArea.startRow = headRowCount+1;
			targetArea.endCol = colCount-footColCount;
			targetArea.endRow = rowCount-footRowCount;
			moveArea(cse, targetArea, cs, pd);
			//以上移动过程中并没有处理复杂表格中合并行列数的问题
			for(int r=1; r<=rowCount; r++){
				for(int c=1; c<=colCount; c++){
					CalcNormalCell cell = cse.getCalcCell(r, c);
					if(r+cell.getRowMergedCount()-1>rowCount){
						cell.setRowMergedCount(rowCount-r+1);
					}
					if(c+cell.getColMergedCount()-1>colCount){
						cell.setColMergedCount(colCount-c+1);
					}
				}
			}
			cse.setCodeTableMap(cs.getCodeTableMap());
		}else{//空白页
			cse = new CalcCellSet(1,1);
		}
		
		List gl = cs.getGraphList();
		if(gl!=null){
			int rows = cs.getRowCount()+1;//原表格属性中的总行、列数
			int cols = cs.getColCount()+1;
			cellX = new int[rows][cols];
			cellW = new int[rows][cols];
			cellY = new int[rows][cols];
			cellH = new int[rows][cols];
			int w = 0;
			int h = 0;
			// Builds running pixel positions at scale 1.0: a cell's x is the sum of the widths of
			// the columns before it, and its y is the sum of the heights of the rows above; every
			// row uses the same column widths.
			for(int r=1; r<rows; r++){
				int rh = parser.getRowHeight(r, 1.0f);
				w = 0;
				for(int c=1; c<cols; c++){
					int cw = parser.getColWidth(c, 1.0f);
					cellX[r][c] = w;
					cellY[r][c] = h;
					cellW[r][c] = cw;
					cellH[r][c] = rh;					
					w+=cw;					
				}
				h += rh;				
			}
			// Both are 0 on the first horizontal or vertical page, because the header lists stay
			// empty there.
			int headerWidth = getColsWidth(headCols);
			int headerHeight = getRowsHeight(headRows);
			double pageW = pf.getImageableWidth();
			double pageH = pf.getImageableHeight();
			Area a1 = null;
			int dx = 0;
			int dy = 0;
			Area a2;
			// a1 is the pixel rectangle of the page body, and dx and dy move its top-left corner
			// to just past the repeated header block. Example: a body starting at x 300 with
			// header columns 80 wide gives dx 220, so a graph at x 310 is drawn at 90.
			if(pd.endRow>=0&&pd.endCol>=0){
				int x1 = cellX[pd.startRow][pd.startCol];
				int y1 = cellY[pd.startRow][pd.startCol];
				int x2 = cellX[pd.endRow][pd.endCol]+cellW[pd.endRow][pd.endCol];
				int y2 = cellY[pd.endRow][pd.endCol]+cellH[pd.endRow][pd.endCol];
				a1  = new Area(x1,y1,x2,y2);
				dx = x1-headerWidth;
				dy = y1-headerHeight;
			}
			List newList = new ArrayList();
			for(int i=0; i<gl.size(); i++){
				GraphProperty gp = (GraphProperty)gl.get(i);
				a2 = new Area(gp.getX(),gp.getY(),gp.getX()+gp.getW(),gp.getY()+gp.getH());
				int newX;
				int newY;
				boolean drawGraph;
				if(pd.endRow>=0&&pd.endCol>=0){//普通页
					newX = gp.getX();
					newY = gp.getY();									
					drawGraph = isJoinArea(a1,a2);
					if(drawGraph){//如果与本页数据范围有相交之处，则将坐标需要平移
						newX = gp.getX()-dx;
						newY = gp.getY()-dy;
					}
					// A graph that misses the body can still fall in the header area on a page
					// that repeats the header rows or columns. Footers are checked the same way on
					// pages that repeat them.
					if(!drawGraph){
						// When both header blocks repeat, the header corner keeps its source
						// coordinates, so no shift is applied. With only header rows, the header
						// band uses the body's x range and shifts in x only. With only header
						// columns, it shifts in y only.
						if(headRows.size()>0&&headCols.size()>0&&this.getCurrentYPageNo()!=1&&this.getCurrentXPageNo()!=1){
							a1 = new Area(0,0,headerWidth,headerHeight);
							drawGraph = isJoinArea(a1,a2);
						}else if(headRows.size()>0&&this.getCurrentYPageNo()!=1){
							a1 = new Area(dx,0,headerWidth+dx,headerHeight);
							drawGraph = isJoinArea(a1,a2);
							if(drawGraph){//如果与本页数据范围有相交之处，则将坐标需要平移
								newX = gp.getX()-dx;
							}
						}else if(headCols.size()>0&&this.getCurrentXPageNo()!=1){
							a1 = new Area(0,dy,headerWidth,headerHeight+dy);
							drawGraph = isJoinArea(a1,a2);
							if(drawGraph){
								newY = gp.getY()-dy;
							}
						}
					}
					// The footer area runs from the first footer row and column (or from the body
					// start when there are none) to the start of the last source cell; the shifts
					// follow the same pattern as the header checks.
					if(!drawGraph){
						int fRow; 
						if(footRows.size()>0){
							fRow = footRows.getInt(0);
						}else{
							fRow = pd.startRow;
						}
						int fCol;
						if(footCols.size()>0){
							fCol = footCols.getInt(0);
						}else{
							fCol = pd.startCol;
						}
						int fx1 = cellX[fRow][fCol];
						int fy1 = cellY[fRow][fCol];
						int fx2 = cellX[rows-1][cols-1];
						int fy2 = cellY[rows-1][cols-1];
						if(footRows.size()>0&&footCols.size()>0&&this.getCurrentYPageNo()!=this.getYPageCount()&&this.getCurrentXPageNo()!=this.getXPageCount()){
							a1 = new Area(fx1,fy1,fx2,fy2);
							drawGraph = isJoinArea(a1,a2);
						}else if(footRows.size()>0&&this.getCurrentYPageNo()!=this.getYPageCount()){
							a1 = new Area(fx1-dx,fy1,fx2-dx,fy2);
							drawGraph = isJoinArea(a1,a2);
							if(drawGraph){
								newX = gp.getX()-dx;
							}
						}else if(footCols.size()>0&&this.getCurrentXPageNo()!=this.getXPageCount()){
							a1 = new Area(fx1,fy1-dy,fx2,fy2-dy);
							drawGraph = isJoinArea(a1,a2);
							if(drawGraph){
								newY = gp.getY()-dy;
							}
						}
					}
					// A graph that starts right of or below the whole table is tested against one
					// page-sized area beyond that edge, and is moved by the body offset when it
					// falls inside.
					boolean xplus = gp.getX()>cellX[rows-1][cols-1]+cellW[rows-1][cols-1];
					boolean yplus = gp.getY()>cellY[rows-1][cols-1]+cellH[rows-1][cols-1];
					if(xplus||yplus){
						int ox1;
						if(xplus){
							ox1 = cellX[rows-1][cols-1]+cellW[rows-1][cols-1];
						}else{
							ox1 = 0;
						}
						int oy1;
						if(yplus){
							oy1 = cellY[rows-1][cols-1]+cellH[rows-1][cols-1];
						}else{
							oy1 = 0;
						}
						Area oa = new Area(ox1,oy1,(int)(ox1+pageW),(int)(oy1+pageH));
						drawGraph = isJoinArea(oa,a2);
						if(drawGraph){
							newX = gp.getX()-dx;
							newY = gp.getY()-dy;
						}
					}
					// A graph is deep-cloned before its position changes, so the source graph list
					// keeps its own coordinates.
					if(drawGraph){
						gp = (GraphProperty)gp.deepClone();
						gp.setX(newX);
						gp.setY(newY);
						newList.add(gp);
					}
				}else{//空白页
					// On a graph-only page, a negative end's absolute value is taken as the pixel
					// offset. A non-negative end means the page still lines up with a table band,
					// so the offset is that band's start less the header size. The test area is
					// one page less the header size.
					int oy1, ody;
					if(pd.endRow<0){
						oy1 = Math.abs(pd.endRow);
						ody = oy1;
					}else{
						oy1 = cellY[pd.startRow][1];
						ody = oy1-headerHeight;
					}
					int ox1,odx;
					if(pd.endCol<0){
						ox1 = Math.abs(pd.endCol);
						odx = ox1;
					}else{
						ox1 = cellX[1][pd.startCol];
						odx = ox1-headerWidth;
					}
					Area oa = new Area(ox1,oy1,(int)(ox1+pageW-headerWidth),(int)(oy1+pageH-headerHeight));
					drawGraph = isJoinArea(oa,a2);
					if(drawGraph){
						gp = (GraphProperty)gp.deepClone();
						gp.setX(gp.getX()-odx);
						gp.setY(gp.getY()-ody);
						newList.add(gp);
					}
				}
			}
			cse.setGraphList(newList);
		}
		return cse;
	}
	
	/**
	 * Overlap test on both axes that includes the edges, so rectangles that only touch count as
	 * joined.
	 */
	private boolean isJoinArea(Area a1, Area a2){		
		if((a1.getEndRow()>=a2.getBeginRow())&&
			(a1.getEndCol()>=a2.getBeginCol())&&
			(a1.getBeginRow()<=a2.getEndRow())&&
			(a1.getBeginCol()<=a2.getEndCol())&&
			(a2.getEndRow()>=a1.getBeginRow())&&
			(a2.getEndCol()>=a1.getBeginCol())&&
			(a2.getBeginRow()<=a1.getEndRow())&&
			(a2.getBeginCol()<=a1.getEndCol())){
			return true;
		}
		return false;
			
	}
	
	/**
	 * Copies the visible rows and columns of originArea into targetCs, starting at the top-left of
	 * targetArea, so hidden rows and columns close up. Row properties are set for each copied row,
	 * while column width and type are set only during the first visible row. Each target row is
	 * forced to expanded.
	 */
	private void moveArea(CalcCellSet targetCs, PageData targetArea, CalcCellSet originCs, PageData originArea){
		CellSetParser parser = new CellSetParser(originCs);
		int tarRow = targetArea.startRow;
		boolean setColProp = true;
		for(int r=originArea.startRow; r<=originArea.endRow; r++){
			if(this.control.isRowVisible(r)){//隐藏掉的行不移动
				CalcRowCell srcRc = originCs.getCalcRowCell(r);
				CalcRowCell tarRc = targetCs.getCalcRowCell(tarRow);
				tarRc.setHeight(srcRc.getHeight());
				tarRc.setLevel(srcRc.getLevel());
				tarRc.setType(srcRc.getType());
				tarRc.setExpand(true);
				int tarCol = targetArea.startCol;
				for(int c=originArea.startCol; c<=originArea.endCol; c++){
					if(parser.isColVisible(c)){//隐藏掉的列不移动
						if(setColProp){//设置列属性
							CalcColCell tarCc = (CalcColCell)targetCs.getColCell(tarCol);
							CalcColCell srcCc = (CalcColCell)originCs.getColCell(c);
							tarCc.setWidth(srcCc.getWidth());
							tarCc.setType(srcCc.getType());						
						}
						moveCell(parser, targetCs, tarRow, tarCol, originCs, r, c, originArea, targetArea);
						tarCol++;
					}
				}
				setColProp = false;
				tarRow++;
			}
		}
	}
	
	/**
	 * assert:行号、列号都是按照原表格从1开始计算
	 */
	private IntHashTable rowMap = new IntHashTable();
	private IntHashTable colMap = new IntHashTable();
	/**
	 * Puts a PrintCell wrapping a clone of the source cell at the target position and fixes its
	 * merge counts for the copied range; it also records the row and column mapping.
	 */
	private void moveCell(CellSetParser parser, CalcCellSet tarCs, int tarRow, int tarCol, CalcCellSet srcCs, int srcRow, int srcCol, PageData srcArea, PageData tarArea){
		rowMap.put(srcRow, new Integer(tarRow));
		colMap.put(srcCol, new Integer(tarCol));
		CalcNormalCell srcCell = srcCs.getCalcCell(srcRow, srcCol);
		int rmc,cmc;
		CalcNormalCell newCell;
		rmc = cmc = 0;
		boolean hideMainCell = false;
		Area area = null;
		int hRow = 0;
		int hCol = 0;
		// A cell whose merge starts above or left of the copied range stands in for the cut-off
		// merge when it is the first cell of that merge inside the range; it then takes a clone of
		// the merge's top-left cell.
		if(parser.inMergedArea(srcRow, srcCol, control.getMergedAreas())){
			area = parser.getInMergedArea(srcRow, srcCol, control.getMergedAreas());
			if(area!=null){
				hRow = area.getBeginRow();
				hCol = area.getBeginCol();
				if((hRow<srcArea.startRow||hCol<srcArea.startCol)
					&&((srcRow==hRow)||(hRow<srcArea.startRow&&srcRow==srcArea.startRow))
					&&((srcCol==hCol)||(hCol<srcArea.startCol&&srcCol==srcArea.startCol))){
					hideMainCell = true;
				}
			}
		}
		if(hideMainCell){//如果被隐藏的单元格是合并区域的主表格，则需要处理
			CalcNormalCell mainCell = parser.getCell(area.getBeginRow(), area.getBeginCol());
			rmc = mainCell.getRowMergedCount();
			cmc = mainCell.getColMergedCount();
			newCell = new PrintCell(cs, GMGex.cloneCell(mainCell));
			rmc = mainCell.getRowMergedCount();
			cmc = mainCell.getColMergedCount();
			// Visible rows from the merge head down to this cell leave the span. Example: a merge
			// starting at row 3 over 4 rows, with the range starting at row 5 and all rows
			// visible, leaves 4 - 2 = 2, covering rows 5 and 6.
			if(rmc>1){
				int mc = 0;
				for(int r=hRow; r<srcRow; r++){
					if(control.isRowVisible(r))mc++;
				}
				rmc -= mc;
				newCell.setRowMergedCount(rmc);
			}
			if(cmc>1){
				int mc = 0;
				for(int c=hCol; c<srcCol; c++){
					if(parser.isColVisible(c))mc++;
				}
				cmc -= mc;
				newCell.setColMergedCount(cmc);
			}
		}else{
			rmc = srcCell.getRowMergedCount();
			cmc = srcCell.getColMergedCount();
			newCell = new PrintCell(cs, GMGex.cloneCell(srcCell));
		}
		// Rows inside the span that are hidden or lie before the range start are dropped from the
		// count; columns are handled the same way below.
		if(rmc>1){
			int hideCount = 0;
			int r = srcRow;
			for(int i=0; i<rmc; i++){
				if((!control.isRowVisible(r))||r<srcArea.startRow){
					hideCount++;
				}
				r++;
			}
			rmc -= hideCount;
			newCell.setRowMergedCount(rmc);
		}
		if(cmc>1){
			int hideCount = 0;
			int c = srcCol;
			for(int i=0; i<cmc; i++){
				if((!parser.isColVisible(c))||c<srcArea.startCol){
					hideCount++;
				}
				c++;
			}
			cmc -= hideCount;
			newCell.setColMergedCount(cmc);
		}
		tarCs.setCell(tarRow, tarCol, newCell);		
	}
	
	/**
	 * Returns header columns (left out on the first horizontal page), then footer columns (left
	 * out on the last), then the body columns. This order differs from the on-page order, and
	 * hidden columns are kept.
	 */
	public int[] getCurrentPageCols(){
		PageData pd = (PageData)pages.get(this.currentPageNo);
		IntArrayList repCols;
		if(this.getCurrentXPageNo()!=1){
			repCols = this.getHeaderCols();
		}else{
			repCols = new IntArrayList();
		}
		if(this.getCurrentXPageNo()!=this.getXPageCount()){
			repCols.addAll(this.getFooterCols());
		}
		for(int i=pd.startCol; i<=pd.endCol; i++){
			repCols.addInt(i);
		}
		return repCols.toIntArray();
	}
	
	/**
	 * currentPageNo is 0-based; this returns it 1-based.
	 */
	public int getCurrentPageNo(){
		return this.currentPageNo+1;
	}
	
	/**
	 * Same order as getCurrentPageCols: header rows, then footer rows, then body rows, with hidden
	 * rows kept.
	 */
	public int[] getCurrentPageRows(){
		PageData pd = (PageData)pages.get(this.currentPageNo);
		IntArrayList repRows;
		if(this.getCurrentYPageNo()!=1){
			repRows = this.getHeaderRows();
		}else{
			repRows = new IntArrayList();
		}
		if(this.getCurrentYPageNo()!=this.getYPageCount()){
			repRows.addAll(this.getFooterRows());
		}
		for(int i=pd.startRow; i<=pd.endRow; i++){
			repRows.addInt(i);
		}
		return repRows.toIntArray();
	}
	
	/**
	 * Example with 3 column pages: page index 4 is horizontal page 2 (4 % 3 + 1) and vertical page
	 * 2 (4 / 3 + 1).
	 */
	public int getCurrentXPageNo(){
		return this.currentPageNo%this.getXPageCount()+1;
	}
	
	public int getCurrentYPageNo(){
		return this.currentPageNo/this.getXPageCount()+1;
	}
	
	/**
	 * colPoints holds one entry more than there are horizontal pages, because of its closing
	 * entry.
	 */
	public int getXPageCount(){
		return colPoints.size()-1;
	}
	
	public int getYPageCount(){
		return rowPoints.size()-1;
	}
	
	/**
	 * 目前是通过原主格与本页所有的单元格进行比较看是否能找到相同基础主格，计算量较大
	 * 能建立页首列页尾列、首行尾行后可以优化
	 * 位置与原表格顺序相同
	 */
	public Sequence getCurrentPageCellValues(INormalCell cell){
		// Builds the pages if needed; on failure the trace is printed and null is returned.
		if(pages == null){
			try{
				createPages();
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}
		// A cell matches when its source cell is the same object as the given cell's. Values are
		// collected with rows outer and columns inner, in the order of getCurrentPageRows and
		// getCurrentPageCols, and are read with the auto-calc option.
		CalcNormalCell nc =(CalcNormalCell)cell;
		NormalCell sc = nc.getSourceCell();
		int[] rows = this.getCurrentPageRows();
		int[] cols = this.getCurrentPageCols();
		Sequence seq = new Sequence();
		CalcNormalCell tmpCell;
		for(int i=0; i<rows.length; i++){
			for(int j=0; j<cols.length; j++){
				tmpCell = cs.getCalcCell(rows[i], cols[j]);
				if(tmpCell.getSourceCell()==sc){//主格相同，说明是相同性质的单元格
					seq.add(tmpCell.getValue(ConfigOptions.bAutoCalc.booleanValue()));
				}				
			}
		}
		return seq;
	}
	
}
