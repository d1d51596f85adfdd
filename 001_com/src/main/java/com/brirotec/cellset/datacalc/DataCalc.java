/*
 * Keeps a grid of calculation cells, with row headers in matrix column 0 and column headers in
 * matrix row 0, plus a list of GraphProperty charts whose category, series and value strings refer
 * to cells. It reads the current cell, pager and context from a CalcCellSet that it holds by
 * reference. Structural edits (column inserts, moves and removals within chosen rows, row-area
 * swaps, band copies, column swaps) first move cell objects in cellMatrix and then call a
 * relativeRegulate-style pass. That pass rewrites the cell references in every cell expression and
 * every graph string. Bands are found from row levels and master-row flags. The report is saved in
 * two ways: the ObjectOutput stream methods, and a byte-record form that carries the graphs but
 * not the cell set.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.BaseCell;
import com.brirotec.cellset.BaseReport;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.common.ReportUtil;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.print.PrintSetup;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * A BaseReport whose cells are NormalCell, RowCell and ColCell instances created by the factory
 * methods below. Every grid loop in this class runs rows and columns from 1, because index 0 holds
 * the headers.
 */
public class DataCalc extends BaseReport {
	private static final long serialVersionUID = 67174404L;
	/**
	 * writeExternal writes this byte after the base data. readExternal reads it back only to keep
	 * the stream aligned and does not branch on its value.
	 */
	private static final byte FORMAT_VERSION = 1;

	/**
	 * Shared with its owner rather than owned here: deepClone hands the same instance to the copy,
	 * and getCurrent, getPager and getContext all delegate to it, so it must be set before they
	 * are called.
	 */
	private CalcCellSet calcCellSet;
	/**
	 * Elements are GraphProperty, as every cast in this class assumes. It may be null, and
	 * getGraphCount reports that as 0, so the graph loops then run zero times.
	 */
	private List graphList; // GraphProperty
	
	/**
	 * Used by newReport and for stream deserialization; no cell set is attached, so the delegating
	 * getters fail until setCalcCellSet is called.
	 */
	public DataCalc() {
	}
	
	/**
	 * Sizes the base grid through BaseReport and attaches the cell set that supplies the current
	 * cell, pager and context.
	 */
	public DataCalc(int rowCount, int colCount, CalcCellSet calcCellSet) {
		super(rowCount, colCount);
		this.calcCellSet = calcCellSet;
	}

	public CalcCellSet getCalcCellSet() {
		return calcCellSet;
	}
	
	public void setCalcCellSet(CalcCellSet calcCellSet) {
		this.calcCellSet = calcCellSet;
	}
	
	public INormalCell getCurrent() {
		return calcCellSet.getCurrent();
	}

	// 分页信息在运算格集中
	public Pager getPager() {
		return calcCellSet.getPager();
	}

	/**
	 * Factory hooks that fill the matrix: data cells get a back reference to this report, while
	 * headers only get their index.
	 */
	protected BaseCell newCell(int row, int col) {
		return new NormalCell(this, row, col);
	}
	
	protected IRowCell newRowCell(int row) {
		return new RowCell(row);
	}

	protected IColCell newColCell(int col) {
		return new ColCell(col);
	}
	
	protected BaseReport newReport() {
		return new DataCalc();
	}
	
	/**
	 * Returns the matrix row itself, with index 0 being that row's RowCell.
	 */
	Object[] getCellRow(int row) {
		return cellMatrix.getRow(row);
	}
	
	/**
	 * The ps field is declared in BaseReport with a wider type; this cast assumes only PrintSetup
	 * instances are stored there, as setPrintSetup does.
	 */
	public PrintSetup getPrintSetup() {
		return (PrintSetup)ps;
	}
	
	public void setPrintSetup(PrintSetup ps) {
		this.ps = ps;
	}
	
	public int getGraphCount() {
		return graphList == null ? 0 : graphList.size();
	}
	
	public void setGraphList(List graphs) {
		graphList = graphs;
	}

	public List getGraphList() {
		return graphList;
	}
	
	/**
	 * The base clone copies the grid. The graphs are then copied one by one, so editing a chart in
	 * the clone leaves this report's charts unchanged, while the cell set stays shared.
	 */
	public Object deepClone() {
		DataCalc report = (DataCalc)super.deepClone();
		report.calcCellSet = this.calcCellSet;
		
		// When this report has no graph list, the clone's graphList is left as super.deepClone
		// produced it.
		List list = this.graphList;
		if (list != null) {
			int count = list.size();
			report.graphList = new ArrayList(count);
			for (int i = 0; i < count; ++i) {
				GraphProperty p = (GraphProperty)list.get(i);
				report.graphList.add(p.deepClone());
			}
		}
		
		return report;
	}

	/**
	 * Field order is part of the format: base data, version byte, cell set, graph list.
	 * readExternal must read in exactly this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(FORMAT_VERSION); // 外部格式版本号
		out.writeObject(this.calcCellSet);
		out.writeObject(this.graphList);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The version byte is consumed and dropped; without this read, the next readObject would
		// start one byte early.
		in.readByte();
		this.calcCellSet = (CalcCellSet)in.readObject();
		this.graphList = (List)in.readObject();
	}
	
	/**
	 * Record layout: the base report's bytes as one block, then an int count, then one record per
	 * graph. A null list is written as count 0, so it reads back as no graphs.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord record = new ByteArrayOutputRecord();
		byte[] bytes = super.serialize();
		record.writeBytes(bytes);
		
		List list = this.graphList;
		if (list == null) {
			record.writeInt(0);
		} else {
			int count = list.size();
			record.writeInt(count);
			for (int i = 0; i < count; ++i) {
				GraphProperty p = (GraphProperty)list.get(i);
				record.writeRecord(p);
			}
		}
		
		return record.toByteArray();
	}
	
	/**
	 * Reverses serialize. The base block is handed to BaseReport first, and the graph part is
	 * optional.
	 */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord record = new ByteArrayInputRecord(buf);
		byte[] bytes = record.readBytes();
		super.fillRecord(bytes);
		// A buffer that ends right after the base block is accepted and leaves graphList
		// untouched.
		if (record.available() <= 0) return;

		int count = record.readInt();
		// A zero or negative count also leaves graphList as it was, rather than setting it to an
		// empty list.
		if (count <= 0) return;

		graphList = new ArrayList(count);
		for (int i = 0; i < count; ++i) {
			GraphProperty p = new GraphProperty();
			graphList.add(record.readRecord(p));
		}
	}

	public Context getContext() {
		return calcCellSet.getContext();
	}

	/**
	 * Copies the report's parameters into the cell set's context by name. A name already present
	 * in the context keeps its existing Param, so calling this twice adds nothing new. Each added
	 * parameter is a new Param built from the report's one, not the same object.
	 */
	public void setParamToContext() {
		Context ctx = getContext();
		ParamList pl = getParamList();
		if (pl != null) {
			for (int i = 0, count = pl.count(); i < count; ++i) {
				Param param = pl.get(i);
				Param newParam = ctx.getParam(param.getName());
				if (newParam == null) {
					ctx.addParam(new Param(param));
				}
			}
		}
	}

	/**
	 * Shifts references inside the block bounded by fromRow..toRow and fromCol..toCol by rowOff
	 * and colOff, across every cell expression and every graph string. For each non-null cell, a
	 * deep clone taken before any edit goes into undo if at least one expression changed. Graph
	 * edits are never recorded in undo.
	 */
	protected void relativeRegulate(int fromRow, int toRow, int fromCol, int toCol, 
			int rowOff, int colOff, List undo) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		boolean[] modified = new boolean[1];
		
		for (int i = 1; i <= rowCount; ++i) {
			for (int j = 1; j <= colCount; ++j) {
				NormalCell cell = getNormalCell(i, j);
				if (cell == null) continue;
				// The snapshot must be taken before the first setter below, so that undo holds the
				// cell exactly as it was.
				NormalCell redo = (NormalCell)cell.deepClone();
				boolean r = false;
				
				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(
							cell.getExpString(), 
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff, 
							modified));
					// One shared flag array is reused for every expression; its value after each
					// call is folded into r, so a single changed expression is enough to record
					// the cell.
					if (modified[0]) r = true;
				}
				
				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(
							cell.getFormatExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(
							cell.getIndentExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(
							cell.getVisibleExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(
							cell.getBoldExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(
							cell.getItalicExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(
							cell.getUnderlineExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(
							cell.getForeColorExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(
							cell.getBackColorExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(
							cell.getFontNameExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(
							cell.getFontSizeExp(),
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(
							cell.getTipExp(), 
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff,
							modified));
					if (modified[0]) r = true;
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(
							cell.getLinkExp(), 
							fromRow, toRow, fromCol, toCol, 
							rowOff, colOff, 
							modified));
					if (modified[0]) r = true;
				}
				
				// Unchanged cells are not added, so undo lists only cells whose text differs.
				if (r) {
					undo.add(redo);
				}
			}
		}
		
		// The graph strings pass through the same regulation, but the flag result is ignored here.
		int count = this.getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.relativeRegulateString(c, fromRow, toRow, fromCol, toCol, rowOff, colOff,
					modified);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.relativeRegulateString(s, fromRow, toRow, fromCol, toCol, rowOff, colOff,
					modified);
			graph.setSeries(s);

			String v = graph.getValue();
			v = ReportUtil.relativeRegulateString(v, fromRow, toRow, fromCol, toCol, rowOff, colOff,
					modified);
			graph.setValue(v);
		}
	}

	/**
	 * Column-shift variant limited to the row numbers in rows: references to columns from start up
	 * to end move by offset. insertColInRow and removeColInRow pass col, num or -num, and the old
	 * last column. Undo handling matches the range variant above: only changed cells are
	 * snapshotted, and graphs are not.
	 */
	protected void relativeRegulate(int []rows, int start, int offset, int end, List undo) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		boolean[] modified = new boolean[1];
		
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) continue;
				NormalCell redo = (NormalCell)cell.deepClone();
				boolean m = false;
				
				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(cell.getExpString(), 
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(cell.getFormatExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(cell.getIndentExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(cell.getVisibleExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(cell.getBoldExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(cell.getItalicExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(cell.getUnderlineExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(cell.getForeColorExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(cell.getBackColorExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(cell.getFontNameExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(cell.getFontSizeExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(cell.getTipExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(cell.getLinkExp(),
							rows, start, offset, end, modified));
					if (modified[0]) m = true;
				}
				
				if (m) {
					undo.add(redo);
				}
			}
		}
		
		int count = this.getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.relativeRegulateString(c, rows, start, offset, end, modified);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.relativeRegulateString(s, rows, start, offset, end, modified);
			graph.setSeries(s);

			String v = graph.getValue();
			v = ReportUtil.relativeRegulateString(v, rows, start, offset, end, modified);
			graph.setValue(v);
		}
	}

	/**
	 * Rewrites references so that columns start and end trade places in every cell expression and
	 * graph string; moveColLeft calls this after it has swapped the matrix columns. No undo list
	 * is kept.
	 */
	protected void exchangeCol(int start, int end) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = this.getNormalCell(r, c);
				if (cell == null) continue;
				NormalCell redo = (NormalCell)cell.deepClone();
				boolean m = false;
				
				if (cell.getExpString() != null) {
					String str = ReportUtil.exchangeColString(cell.getExpString(), 
							start, end, rowCount);
					cell.setExpString(str);
				}
				
				if (cell.getFormatExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getFormatExp(), 
							start, end, rowCount);
					cell.setFormatExp(str);
				}
				
				if (cell.getIndentExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getIndentExp(), 
							start, end, rowCount);
					cell.setIndentExp(str);
				}
				
				if (cell.getVisibleExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getVisibleExp(), 
							start, end, rowCount);
					cell.setVisibleExp(str);
				}
				
				if (cell.getBoldExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getBoldExp(), 
							start, end, rowCount);
					cell.setBoldExp(str);
				}
				
				if (cell.getItalicExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getItalicExp(), 
							start, end, rowCount);
					cell.setItalicExp(str);
				}
				
				if (cell.getUnderlineExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getUnderlineExp(), 
							start, end, rowCount);
					cell.setUnderlineExp(str);
				}
				
				if (cell.getForeColorExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getForeColorExp(), 
							start, end, rowCount);
					cell.setForeColorExp(str);
				}
				
				if (cell.getBackColorExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getBackColorExp(),
							start, end, rowCount);
					cell.setBackColorExp(str);
				}
				
				if (cell.getFontNameExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getFontNameExp(),
							start, end, rowCount);
					cell.setFontNameExp(str);
				}
				
				if (cell.getFontSizeExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getFontSizeExp(),
							start, end, rowCount);
					cell.setFontSizeExp(str);
				}
				
				if (cell.getTipExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getTipExp(),
							start, end, rowCount);
					cell.setTipExp(str);
				}
				
				if (cell.getLinkExp() != null) {
					String str = ReportUtil.exchangeColString(cell.getLinkExp(),
							start, end, rowCount);
					cell.setLinkExp(str);
				}
			}
		}
		
		int count = getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.exchangeColString(c, start, end, rowCount);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.exchangeColString(s, start, end, rowCount);
			graph.setSeries(s);

			String v = graph.getValue();
			v = ReportUtil.exchangeColString(v, start, end, rowCount);
			graph.setValue(v);
		}
	}
	
	/**
	 * 按行列偏移调整单格各表达式中的格间引用
	 * @param cell 要调整的单格
	 * @param rows 行偏移
	 * @param cols 列偏移
	 */
	public void adjustCell(NormalCell cell, int rows, int cols) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		// adjustCell changes only this one cell and leaves graphs alone. duplicateRowBand and
		// moveRowBand call it on each copied cell with the row distance between source and copy.
		boolean[] modified = new boolean[1];
		
		if (cell.getExpString() != null) {
			cell.setExpString(ReportUtil.relativeRegulateString(cell.getExpString(), 
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getFormatExp() != null) {
			cell.setFormatExp(ReportUtil.relativeRegulateString(cell.getFormatExp(),
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getIndentExp() != null) {
			cell.setIndentExp(ReportUtil.relativeRegulateString(cell.getIndentExp(),
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getVisibleExp() != null) {
			cell.setVisibleExp(ReportUtil.relativeRegulateString(cell.getVisibleExp(),
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getBoldExp() != null) {
			cell.setBoldExp(ReportUtil.relativeRegulateString(cell.getBoldExp(),
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getItalicExp() != null) {
			cell.setItalicExp(ReportUtil.relativeRegulateString(cell.getItalicExp(), 
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getUnderlineExp() != null) {
			cell.setUnderlineExp(ReportUtil.relativeRegulateString(cell.getUnderlineExp(),
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getForeColorExp() != null) {
			cell.setForeColorExp(ReportUtil.relativeRegulateString(cell.getForeColorExp(), 
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getBackColorExp() != null) {
			cell.setBackColorExp(ReportUtil.relativeRegulateString(cell.getBackColorExp(),
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getFontNameExp() != null) {
			cell.setFontNameExp(ReportUtil.relativeRegulateString(cell.getFontNameExp(), 
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getFontSizeExp() != null) {
			cell.setFontSizeExp(ReportUtil.relativeRegulateString(cell.getFontSizeExp(), 
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getTipExp() != null) {
			cell.setTipExp(ReportUtil.relativeRegulateString(cell.getTipExp(), 
					rows, cols, rowCount, colCount, modified));
		}
		
		if (cell.getLinkExp() != null) {
			cell.setLinkExp(ReportUtil.relativeRegulateString(cell.getLinkExp(), 
					rows, cols, rowCount, colCount, modified));
		}
	}

	/**
	 * Retargets references from one cell location to another in all cell expressions and all graph
	 * strings, with no undo record.
	 */
	public void adjustReference(CellLocation fromLoc, CellLocation toLoc) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) continue;
				
				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(cell.getExpString(), 
							fromLoc, toLoc));
				}
				
				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(cell.getFormatExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(cell.getIndentExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(cell.getVisibleExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(cell.getBoldExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(cell.getItalicExp(), 
							fromLoc, toLoc));
				}
				
				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(cell.getUnderlineExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(cell.getForeColorExp(), 
							fromLoc, toLoc));
				}
				
				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(cell.getBackColorExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(cell.getFontNameExp(),
							fromLoc, toLoc));
				}
				
				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(cell.getFontSizeExp(), 
							fromLoc, toLoc));
				}
				
				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(cell.getTipExp(), 
							fromLoc, toLoc));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(cell.getLinkExp(), 
							fromLoc, toLoc));
				}
			}
		}
		
		int count = this.getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.relativeRegulateString(c, fromLoc, toLoc);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.relativeRegulateString(s, fromLoc, toLoc);
			graph.setSeries(s);
			
			String v = graph.getValue();
			v = ReportUtil.relativeRegulateString(v, fromLoc, toLoc);
			graph.setValue(v);
		}
	}
	
	/**
	 * Same as adjustReference, but for a whole row: references to fromRow become references to
	 * toRow; colCount is passed along with the rows.
	 */
	public void adjustRowReference(int fromRow, int toRow) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) continue;

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(cell.getExpString(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(cell.getFormatExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(cell.getIndentExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(cell.getVisibleExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(cell.getBoldExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(cell.getItalicExp(), 
							fromRow, toRow, colCount));
				}
				
				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(cell.getUnderlineExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(cell.getForeColorExp(), 
							fromRow, toRow, colCount));
				}
				
				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(cell.getBackColorExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(cell.getFontNameExp(),
							fromRow, toRow, colCount));
				}
				
				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(cell.getFontSizeExp(), 
							fromRow, toRow, colCount));
				}
				
				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(cell.getTipExp(), 
							fromRow, toRow, colCount));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(cell.getLinkExp(), 
							fromRow, toRow, colCount));
				}
			}
		}
		
		int count = this.getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.relativeRegulateString(c, fromRow, toRow, colCount);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.relativeRegulateString(s, fromRow, toRow, colCount);
			graph.setSeries(s);
			
			String v = graph.getValue();
			v = ReportUtil.relativeRegulateString(v, fromRow, toRow, colCount);
			graph.setValue(v);
		}
	}
	
	/**
	 * rowMap is indexed by old row number and holds the new row number for rows that moved;
	 * exchangeRowArea builds it sized rowCount + 1. Rows it never set remain 0 in the array.
	 */
	private void relativeRegulateRows(int []rowMap) {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) continue;
				
				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateRowString(cell.getExpString(), 
							rowMap, colCount));
				}
				
				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateRowString(cell.getFormatExp(),
							rowMap, colCount));
				}
				
				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateRowString(cell.getIndentExp(),
							rowMap, colCount));
				}
				
				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateRowString(cell.getVisibleExp(),
							rowMap, colCount));
				}
				
				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateRowString(cell.getBoldExp(),
							rowMap, colCount));
				}
				
				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateRowString(cell.getItalicExp(), 
							rowMap, colCount));
				}
				
				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateRowString(cell.getUnderlineExp(),
							rowMap, colCount));
				}
				
				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateRowString(cell.getForeColorExp(), 
							rowMap, colCount));
				}
				
				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateRowString(cell.getBackColorExp(),
							rowMap, colCount));
				}
				
				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateRowString(cell.getFontNameExp(),
							rowMap, colCount));
				}
				
				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateRowString(cell.getFontSizeExp(), 
							rowMap, colCount));
				}
				
				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateRowString(cell.getTipExp(), 
							rowMap, colCount));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateRowString(cell.getLinkExp(), 
							rowMap, colCount));
				}
			}
		}
		
		int count = this.getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.relativeRegulateRowString(c, rowMap, colCount);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.relativeRegulateRowString(s, rowMap, colCount);
			graph.setSeries(s);
			
			String v = graph.getValue();
			v = ReportUtil.relativeRegulateRowString(v, rowMap, colCount);
			graph.setValue(v);
		}
	}
	
	/**
	 * Variant for a set of inserted or deleted rows: insertRows lists the rows, isInsert selects
	 * direction, and rowCount is the number of rows, while the grid's column count is passed as
	 * cols. Undo handling matches the other relativeRegulate variants.
	 */
	protected void relativeRegulate(int[] insertRows, boolean isInsert, int rowCount, List undo) {
		int rows = this.getRowCount();
		int cols = this.getColCount();
		boolean[] modified = new boolean[1];
		
		for (int r = 1; r <= rows; ++r) {
			for (int c = 1; c <= cols; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) continue;
				NormalCell redo = (NormalCell)cell.deepClone();
				boolean m = false;
				
				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(cell.getExpString(), 
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(cell.getFormatExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(cell.getIndentExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(cell.getVisibleExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(cell.getBoldExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(cell.getItalicExp(), 
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(cell.getUnderlineExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(cell.getForeColorExp(), 
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(cell.getBackColorExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(cell.getFontNameExp(),
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(cell.getFontSizeExp(), 
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(cell.getTipExp(), 
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(cell.getLinkExp(), 
							insertRows, isInsert, rowCount, cols, modified));
					if (modified[0]) m = true;
				}
				
				if (m) {
					undo.add(redo);
				}
			}
		}
		
		int count = this.getGraphCount();
		for (int i = 0; i < count; ++i) {
			GraphProperty graph = (GraphProperty)graphList.get(i);
			String c = graph.getCategory();
			c = ReportUtil.relativeRegulateString(c, insertRows, isInsert, rowCount, cols, modified);
			graph.setCategory(c);
			
			String s = graph.getSeries();
			s = ReportUtil.relativeRegulateString(s, insertRows, isInsert, rowCount, cols, modified);
			graph.setSeries(s);
			
			String v = graph.getValue();
			v = ReportUtil.relativeRegulateString(v, insertRows, isInsert, rowCount, cols, modified);
			graph.setValue(v);
		}
	}
	
	/**
	 * Valid only for row and column 1 or more; index 0 holds header cells, which the cast would
	 * reject.
	 */
	NormalCell getNormalCell(int row, int col) {
		return (NormalCell)cellMatrix.get(row, col);
	}
	
	/**
	 * Finds the nearest row above whose level is `level` steps shallower than this row's. For
	 * example, if row 8 has level 3 and level is 1, it returns the closest row above with level 2.
	 * A level of 0 returns the row itself, and -1 means no such row exists above.
	 */
	public int getParent(int row, int level) {
		if (level == 0) {
			return row;
		}
		
		// From here on, level holds the target level, not the step count.
		level = ((RowCell)getRowCell(row)).getLevel() - level;
		for (int i = row - 1; i > 0; --i) {
			if (((RowCell)getRowCell(i)).getLevel() == level) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Extends the band in both directions from a one-row band at row. Upward, it stops at a
	 * shallower row, or at a same-level master row, which becomes the start. Downward, it takes
	 * deeper child rows and same-level non-master rows. For example, with levels
	 * 1(master),2,1,1(master) at rows 3..6, getBand(5) gives 3..5.
	 */
	public Band getBand(int row) {
		Band band = new Band(row, row);
		RowCell cell = (RowCell)getRowCell(row);
		int level = cell.getLevel();
		// A master row already begins its band, so only non-master rows search upward.
		if (!cell.isMasterRow()) {
			for (int i = row - 1; i > 0; --i) {
				cell = (RowCell)getRowCell(i);
				int curLevel = cell.getLevel();
				if (curLevel < level) break;
				if (curLevel == level) {
					band.start = i;
					if (cell.isMasterRow()) break;
				}
			}
		}
		
		// The downward scan runs for master rows too, so a master row's band still covers its
		// following rows.
		int rowCount = getRowCount();
		for (int i = row + 1; i <= rowCount; ++i) {
			cell = (RowCell)getRowCell(i);
			int curLevel = cell.getLevel();
			if (curLevel < level || (curLevel == level && cell.isMasterRow())) {
				break;
			}
			band.end = i;
		}
		
		return band;
	}
	
	/**
	 * 获取包含row的band的起始行号
	 * @param row
	 * @return
	 */
	public int getBandStartRow(int row) {
		// Uses the same upward rule as getBand: same-level rows move the start up until a master
		// row is reached, and a shallower row stops the scan.
		RowCell cell = (RowCell)getRowCell(row);
		if (!cell.isMasterRow()) {
			int level = cell.getLevel();
			for (int i = row - 1; i > 0; --i) {
				cell = (RowCell)getRowCell(i);
				int curLevel = cell.getLevel();
				if (curLevel < level) break;
				if (curLevel == level) {
					row = i;
					if (cell.isMasterRow()) break;
				}
			}
		}
		
		return row;
	}
	
	/**
	 * 获取从start行开始的子节点结束行行号
	 * @param start 起始行号
	 */
	public int getSubEndRow(int start) {
		// Returns the last row of the contiguous run of deeper rows right after start. With levels
		// 1,2,2,1 at rows 4..7, getSubEndRow(4) is 6. If the next row is not deeper, the result is
		// start itself, and a run reaching the bottom returns rowCount.
		int level = getRowLevel(start);
		int rowCount = getRowCount();
		for (int r = start + 1; r <= rowCount; ++r) {
			if (getRowLevel(r) <= level) return r - 1;
		}

		return rowCount;
	}
	
	/**
	 * Builds the band tree recursively: the band starting at or above row, its main cell, and one
	 * child BandStruct for each run of deeper rows. Every cell scanned for a main cell is expected
	 * to be non-null.
	 */
	public BandStruct getBandStruct(int row) {
		row = getBandStartRow(row);
		RowCell cell = (RowCell)getRowCell(row);
		int rowCount = getRowCount();
		int colCount = getColCount();
		int level = cell.getLevel();
		// Created with rowCount, so a band that runs to the last row gets no endRow assignment in
		// the loop below.
		BandStruct bs = new BandStruct(row, rowCount);
		ArrayList subs = new ArrayList();
		
		// 查找起始行的主格
		for (int c = 1; c <= colCount; ++c) {
			NormalCell curCell = getNormalCell(row, c);
			if (curCell.isMainCell()) {
				bs.mainCell = curCell;
				break;
			}
		}
		
		// A shallower row, or a same-level master row, ends the band. Same-level non-master rows
		// only supply the main cell if none has been found yet.
		for (int r = row + 1; r <= rowCount; ++r) {
			cell = (RowCell)getRowCell(r);
			int curLevel = cell.getLevel();
			if (curLevel < level) {
				bs.endRow = r - 1;
				break;
			}

			if (curLevel == level) {
				// 同级的主行，即下一个band的起始行
				if (cell.isMasterRow()) {
					bs.endRow = r - 1;
					break;
				} else {
					if (bs.mainCell == null) {
						// 在同一band的其它行中查找主格
						for (int c = 1; c <= colCount; ++c) {
							NormalCell curCell = getNormalCell(r, c);
							if (curCell.isMainCell()) {
								bs.mainCell = curCell;
								break;
							}
						}
					}
				}
			} else {
				// 子记录
				BandStruct sub = getBandStruct(r);
				subs.add(sub);
				// Jumps to the child's last row, so the for-increment resumes just after the child
				// and its rows are not scanned again at this level.
				r = sub.endRow;
			}
		}
		
		if (subs.size() > 0) {
			BandStruct[] bsa = new BandStruct[subs.size()];
			subs.toArray(bsa);
			bs.subs = bsa;
		}
		
		return bs;
	}
	
	/**
	 * Searches the band containing row for a main cell. The upward scan checks row itself and
	 * same-level rows above it, stopping after a master row or at a shallower row. The downward
	 * scan checks same-level non-master rows. Deeper child rows are never checked, and null means
	 * the band has no main cell.
	 */
	public NormalCell getBandMainCell(int row) {
		RowCell rc = (RowCell)getRowCell(row);
		int level = rc.getLevel();
		int colCount = this.getColCount();
		
		for (int r = row; r > 0; --r) {
			rc = (RowCell)getRowCell(r);
			int curLevel = rc.getLevel();
			if (curLevel == level) {
				for (int c = 1; c <= colCount; ++c) {
					NormalCell cell = getNormalCell(r, c);
					if (cell.isMainCell()) {
						return cell;
					}
				}
				
				if (rc.isMasterRow()) break;
			} else if (curLevel < level) break;
		}
		
		// A same-level master row below starts the next band, so the search stops there.
		int rowCount = getRowCount();
		for (int r = row + 1; r <= rowCount; ++r) {
			rc = (RowCell)getRowCell(r);
			int curLevel = rc.getLevel();
			if (curLevel == level) {
				if (rc.isMasterRow()) break;
				
				for (int c = 1; c <= colCount; ++c) {
					NormalCell cell = getNormalCell(r, c);
					if (cell.isMainCell()) {
						return cell;
					}
				}
			} else if (curLevel < level) break;
		}
		
		return null;
	}
	
	/**
	 * 将一组行复制到其后
	 * @param start 起始行
	 * @param end 结束行
	 */
	void duplicateRowBand(int start, int end) {
		// Example: start 3, end 5 gives rowCount 3, and the copies go to rows 6..8. The rows are
		// inserted after end, so the source rows keep their numbers.
		int rowCount = end - start + 1;
		int sRow = end + 1; // 目标起始行
		int eRow = sRow + end - start; // 目标结束行
		// colCount comes from the matrix size, which counts header column 0, so the inner loop's c
		// < colCount still covers every data column.
		insertRow(sRow, rowCount);
		Matrix matrix = cellMatrix;
		int colCount = matrix.getColSize();
		
		int row2 = start;
		for (int r = sRow; r <= eRow; ++r, ++row2) {
			RowCell rc = (RowCell)matrix.get(r, 0);
			rc.set((RowCell)matrix.get(row2, 0));
			rc.setRow(r);
			// Making the first copy non-master places it in the source band rather than starting a
			// new one.
			if (r == sRow) {
				rc.setMasterRow(false);
			}
			
			for (int c = 1; c < colCount; ++c) {
				NormalCell cell = (NormalCell)matrix.get(r, c);
				cell.set((NormalCell)matrix.get(row2, c));
				cell.setRow(r);
				// References are shifted by the copy distance (rowCount rows down) so they point
				// into the copy.
				adjustCell(cell, rowCount, 0);
			}
		}
	}
	
	/**
	 * 将一组行复制到目标行处，行级别按首行级别降低
	 * @param start 起始行
	 * @param end 结束行
	 * @param target 目标行
	 */
	void moveRowBand(int start, int end, int target) {
		// Copies rows start..end into newly inserted rows at target and leaves the source rows in
		// place. Copied levels are reduced by the first row's level, so the copy starts at level
		// 0.
		int rowCount = end - start + 1;
		insertRow(target, rowCount);
		// 源行在插入位置之后时，插入后已被下移
		if (start > target) {
			start += rowCount;
			end += rowCount;
		}
		
		// rowOffset is measured from the possibly shifted start. For example, start 10, end 12,
		// target 4 inserts 3 rows, moving the source to 13..15, so rowOffset is -9.
		int firstLevel = this.getRowLevel(start);
		int rowOffset = target - start;
		Matrix matrix = this.cellMatrix;
		int colCount = matrix.getColSize();
		
		int row2 = start;
		for (int r = target; row2 <= end; ++r, ++row2) {
			RowCell rc = (RowCell)matrix.get(r, 0);
			rc.set((RowCell)matrix.get(row2, 0));
			rc.setRow(r);
			// Subtracting firstLevel keeps relative nesting: source levels 2,3,3 become 0,1,1.
			int curLevel = rc.getLevel() - firstLevel;
			rc.setLevel(curLevel);
			if (r == target) {
				rc.setMasterRow(false);
			}
			
			for (int c = 1; c < colCount; ++c) {
				NormalCell cell = (NormalCell)matrix.get(r, c);
				cell.set((NormalCell)matrix.get(row2, c));
				cell.setRow(r);
				adjustCell(cell, rowOffset, 0);
				// Cells in copied rows that end up at level 0 lose their main-cell flag.
				if (curLevel == 0 && cell.isMainCell()) {
					cell.setMainCell(false);
				}
			}
		}
	}
	
	/**
	 * 交换行区域，s1、s2为第一个区域，t1、t2为第二个区域
	 * @param s1 第一个区域起始行
	 * @param s2 第一个区域结束行
	 * @param t1 第二个区域起始行
	 * @param t2 第二个区域结束行
	 */
	void exchangeRowArea(int s1, int s2, int t1, int t2) {
		// 首先调整合并格的值和属性
		int colCount = getColCount();
		for (int c = 1; c <= colCount; ++c) {
			NormalCell tmp = getNormalCell(s1, c);
			int r = tmp.getRowMergedCount();
			// 当前区域的合并格是否合并到另一区域，仅对左上角单格进行检测
			if (r > 1 && s1 + r > t2) {
				// This runs when the merge at row s1 spans rows up to t2 or beyond, for example s1
				// 2, span 6, t2 7. The span is moved from row s1's cell to row t1's cell in that
				// column, and c skips the columns covered by the merge.
				int colMerged = tmp.getColMergedCount();
				tmp.setRowMergedCount(1);
				tmp.setColMergedCount(1);
				tmp = getNormalCell(t1, c);
				tmp.setRowMergedCount(r);
				tmp.setColMergedCount(colMerged);
				c += colMerged - 1;
			}
		}
		
		// The header object of the original first row is kept so its master flag can be handed to
		// whichever row sits at s1 after the swap.
		RowCell rc = (RowCell)getRowCell(s1);
		cellMatrix.exchangeArea(s1, s2, t1, t2);
		this.adjustRow(s1);
		// This keeps the band's master flag on its first row position rather than letting it
		// travel with the moved row.
		if (rc.isMasterRow()) {
			rc.setMasterRow(false);
			((RowCell)getRowCell(s1)).setMasterRow(true);
		}
		
		// 修正格间引用
		int []rows = new int[getRowCount() + 1];
		int s = s1;
		for (int t = t1; t <= t2; ++t, ++s) {
			rows[t] = s;
		}
		// When both areas have the same height, the rows between them keep their positions, so
		// they get no mapping. s is then set to t1, where the first area now begins.
		if (s2 - s1 == t2 - t1) {
			s = t1;
		} else {
			for (int r = s2 + 1; r < t1; ++r, ++s) {
				rows[r] = s;
			}
		}
		
		for (int r = s1; r <= s2; ++r, ++s) {
			rows[r] = s;
		}
		
		this.relativeRegulateRows(rows);
	}
	
	/**
	 * 两个报表是否行级别相同
	 */
	boolean isSameRowLevels(DataCalc rptTarget) {
		// Compares the sequences of row levels of two reports, ignoring leading and trailing
		// level-0 rows. For example, levels 0,1,2,0 and 1,2 match. A report made only of level-0
		// rows matches only another such report.
		Matrix m1 = this.cellMatrix;
		Matrix m2 = rptTarget.cellMatrix;
		int r1 = 1;
		int r2 = 1;
		// Row 0 of the matrix holds headers, so getRowSize() - 1 is the last data row.
		int rc1 = m1.getRowSize() - 1;
		int rc2 = m2.getRowSize() - 1;
		
		// 跳过末尾零级别的行
		while (rc1 > 0 && this.getRowLevel(rc1) == 0) {
			--rc1;
		}
		while (rc2 > 0 && rptTarget.getRowLevel(rc2) == 0) {
			--rc2;
		}
		
		// The first report has no non-zero levels, so the result depends only on whether the
		// second also has none.
		if (rc1 < 1) {
			return rc2 < 1;
		}
		if (rc2 < 1) {
			return false;
		}
		
		// 行内容均至少有一有非零行级别的行
		while (r1 < rc1 && this.getRowLevel(r1) == 0) {
			++r1;
		}
		while (r2 < rc2 && rptTarget.getRowLevel(r2) == 0) {
			++r2;
		}
		
		// The trimmed spans must have the same length before the rows are compared pair by pair.
		if (rc1 - r1 != rc2 - r2) {
			return false;
		}
		
		while (r1 <= rc1) {
			if (this.getRowLevel(r1) != rptTarget.getRowLevel(r2)) {
				return false;
			}
			
			++r1;
			++r2;
		}
		
		return true;
	}

	/**
	 * 在指定的行插入列
	 * @param rows 要插入的行数组
	 * @param col 插入位置列号
	 * @param num 要插入列数
	 */
	public void insertColInRow(int []rows, int col, int num) {
		// Widens the whole matrix by num columns but shifts cells only in the listed rows, which
		// must be in ascending order for the gap-filling loops to reach every other row.
		// References are adjusted afterwards, and the undo list is discarded.
		if (num < 1) {
			return;
		}
		
		int rowCount = rows.length;
		int oldColCount = cellMatrix.getColSize();
		int oldLastCol = oldColCount - 1;
		int newLastCol = oldLastCol + num;
		cellMatrix.addCols(num);
		
		// 补列头
		for (int c = oldColCount; c <= newLastCol; ++c) {
			cellMatrix.set(0, c, newColCell(c));
		}
		
		// lastRow tracks the last listed row handled, so the rows between listed rows get filler
		// cells in the new trailing columns.
		int lastRow = 0;
		// Example: with 5 data columns, col 2 and num 2, newLastCol is 7. A listed row moves cells
		// 5..2 to 7..4, and new cells fill columns 2..3.
		int lastColToCopy = col + num;
		for (int i = 0; i < rowCount; ++i) {
			int r = rows[i];
			// 不在指定行中的行，为新增列补新单元格
			for (int ri = lastRow + 1; ri < r; ++ri) {
				for (int ci = oldColCount; ci <= newLastCol; ++ci) {
					BaseCell c = newCell(ri, ci);
					cellMatrix.set(ri, ci, c);
				}
			}
			
			// 将该行插入位置之后的单元格右移
			for (int ci = newLastCol; ci >= lastColToCopy; --ci) {
				INormalCell c = this.getCell(r, ci - num);
				c.setCol(ci);
				cellMatrix.set(r, ci, c);
			}
			
			// 新单元格
			for (int ci = col; ci < lastColToCopy; ++ci) {
				BaseCell c = newCell(r, ci);
				cellMatrix.set(r, ci, c);
			}
			
			lastRow = r;
		}
		
		// 其余行补新单元格
		int rowSize = cellMatrix.getRowSize();
		for (int ri = lastRow + 1; ri < rowSize; ++ri) {
			for (int ci = oldColCount; ci <= newLastCol; ++ci) {
				BaseCell c = newCell(ri, ci);
				cellMatrix.set(ri, ci, c);
			}
		}
		
		// oldLastCol is the last column before widening, giving the range whose references shift
		// right by num.
		relativeRegulate(rows, col, num, oldLastCol, new ArrayList());
	}
	
	/**
	 * 撤消在指定的行插入列
	 * @param rows 原先插入的行数组
	 * @param col 插入位置列号
	 * @param num 原先插入列数
	 */
	public void undoInsertColInRow(int []rows, int col, int num) {
		// colCount includes the num columns added by insertColInRow, so this must run on the
		// widened grid with the same rows, col and num.
		int colCount = this.getColCount();
		int lastColToCopy = col + num;

		// 复制要删除的列之后的区域
		for (int r : rows) {
			for (int c = lastColToCopy; c <= colCount; ++c) {
				INormalCell cell = this.getCell(r, c);
				cell.setCol(c - num);
				cellMatrix.set(r, c - num, cell);
			}
		}

		// The last num columns are removed for all rows, which takes away the filler cells that
		// the insert added to rows not in the list.
		cellMatrix.deleteCols(colCount - num + 1, num);
		
		// The negative offset reverses the reference shift made by the insert.
		relativeRegulate(rows, col, -num, colCount, new ArrayList());
	}
	
	/**
	 * 在指定的行移动列
	 * @param rows 要移动的行数组
	 * @param target 插入新单格的列号
	 * @return 各行被移出的末列单格
	 */
	public List moveColInRow(int []rows, int target) {
		// For each listed row, pushes the last column's cell out, shifts cells from target onward
		// right by one, and puts a new cell at target. The grid width does not change.
		Matrix m = cellMatrix;
		int rowCount = rows.length;
		int colCount = this.getColCount();
		List old = new ArrayList(rowCount);
		
		for (int i = 0; i < rowCount; ++i) {
			int r = rows[i];
			// The pushed-out cell keeps its row and column values, which undoMoveColInRow uses to
			// put it back.
			INormalCell cell = this.getCell(r, colCount);
			old.add(cell);
			
			// 将目标列及其后的单元格右移一列
			for (int c = colCount; c > target; --c) {
				cell = this.getCell(r, c - 1);
				cell.setCol(c);
				m.set(r, c, cell);
			}
			
			BaseCell c = newCell(r, target);
			m.set(r, target, c);
		}
		
		// References from target to the last column move right by one within the listed rows.
		relativeRegulate(rows, target, 1, colCount, new ArrayList());
		return old;
	}
	
	/**
	 * 撤消在指定的行移动列，带修正引用
	 * @param rows 原先移动的行数组
	 * @param col 原先目标位置列号
	 * @param old 原先被移出的单格列表
	 */
	public void undoMoveColInRow(int []rows, int col, List old) {
		// Reverses moveColInRow: the cell at col is moved to the last column, and the cells after
		// it shift left. References are moved back, and then the saved cells overwrite their
		// recorded positions, replacing the inserted cell at the end.
		Matrix m = cellMatrix;
		int colCount = this.getColCount();

		// 将目标列之后的单元格左移一列
		for (int r : rows) {
			// The cell that moveColInRow inserted at col is parked in the last column, where the
			// restore loop below overwrites it.
			INormalCell cell = this.getCell(r, col);
			for (int c = col; c < colCount; ++c) {
				INormalCell c2 = this.getCell(r, c + 1);
				c2.setCol(c);
				m.set(r, c, c2);
			}
			
			cell.setCol(colCount);
			m.set(r, colCount, cell);
		}

		relativeRegulate(rows, col, -1, colCount, new ArrayList());

		// This must run after the shift, since each saved cell returns to the last column that the
		// shift has just filled.
		int count = old.size();
		for (int i = 0; i < count; ++i) {
			INormalCell cell = (INormalCell)old.get(i);
			m.set(cell.getRow(), cell.getCol(), cell);
		}
	}
	
	/**
	 * 删除指定单格，成功则处理全表的相对地址修改
	 * @param rows 要删除的行数组
	 * @param col 删除位置列号
	 * @param num 要删除的列数
	 * @return 修改前的单格列表，num小于1时返回null
	 */
	public List removeColInRow(int []rows, int col, int num) {
		// Shifts cells left by num from col + num in the listed rows and puts fresh cells in the
		// last num columns. The grid width stays the same. The removed cells themselves are not
		// returned, so the caller must keep them for undoRemoveColInRow.
		if (num < 1) {
			return null;
		}
		
		Matrix m = cellMatrix;
		int rowCount = rows.length;
		int colCount = this.getColCount();
		int colToCopy = col + num;
		
		for (int i = 0; i < rowCount; ++i) {
			int r = rows[i];
			for (int c = colToCopy; c <= colCount; ++c) {
				INormalCell cell = this.getCell(r, c);
				cell.setCol(c - num);
				m.set(r, c - num, cell);
			}
			
			for (int c = colCount - num + 1; c <= colCount; ++c) {
				BaseCell cell = newCell(r, c);
				m.set(r, c, cell);
			}
		}
		
		// The returned list holds pre-edit snapshots of cells whose references changed, taken
		// after the cells were shifted, so their row and column values are the post-removal
		// positions.
		ArrayList old = new ArrayList();
		relativeRegulate(rows, col, -num, colCount, old);
		return old;
	}
	
	/**
	 * 撤消删除指定单格，成功则处理全表的相对地址修改
	 * @param rows 原先删除的行数组
	 * @param col 删除位置列号
	 * @param num 原先删除的列数
	 * @param modified 原先修改单格列表，可为null
	 * @param old 要恢复的目标单格
	 */
	public void undoRemoveColInRow(int []rows, int col, int num, List modified, INormalCell []old) {
		// Steps run in a fixed order: references are moved back, the snapshots are reapplied,
		// cells are shifted right, and then the removed cells are put back.
		Matrix m = cellMatrix;
		int colCount = this.getColCount();
		int lastColToCopy = col + num;
		
		// References are shifted back first, so the snapshot restore below overwrites this result
		// for the cells it covers.
		relativeRegulate(rows, col, num, colCount, new ArrayList());

		// 先修正引用，再恢复原先修改过的单格
		if (modified != null) {
			int count = modified.size();
			for (int i = 0; i < count; ++i) {
				NormalCell cell = (NormalCell)modified.get(i);
				getNormalCell(cell.getRow(), cell.getCol()).set(cell);
			}
		}

		// The snapshots were applied at post-removal positions, so this right shift must come
		// after them; otherwise they would land on the wrong cells.
		for (int r : rows) {
			for (int c = colCount; c >= lastColToCopy; --c) {
				INormalCell cell = this.getCell(r, c - num);
				cell.setCol(c);
				m.set(r, c, cell);
			}
		}

		// The removed cells return to the positions they recorded, filling the num columns that
		// start at col in the listed rows.
		for (INormalCell cell : old) {
			m.set(cell.getRow(), cell.getCol(), cell);
		}
	}
	
	public Matrix getCellMatrix() {
		return cellMatrix;
	}
	
	/**
	 * Calls prepareCalculate on every data cell. Unlike the reference loops, there is no null
	 * check, so every position must hold a cell.
	 */
	public void prepareCalculate() {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = getNormalCell(r, c);
				cell.prepareCalculate();
			}
		}
	}
	
	/**
	 * 将col列和他前一列交换
	 * @param col 左移列号
	 */
	public void moveColLeft(int col) {
		// Swaps column col with the one to its left, header included, and renumbers both columns'
		// cells. col must be at least 2, since column 0 holds the row headers.
		Matrix m = this.cellMatrix;
		int leftCol = col - 1;
		
		// 调整列头
		m.exchangeCol(leftCol, col);
		((IColCell)m.get(0, leftCol)).setCol(leftCol);
		((IColCell)m.get(0, col)).setCol(col);
		
		// 调整数据
		int rowSize = m.getRowSize();
		for (int r = 1; r < rowSize; ++r) {
			((INormalCell)m.get(r, leftCol)).setCol(leftCol);
			((INormalCell)m.get(r, col)).setCol(col);
		}
		
		// The matrix swap moves cells only; this call rewrites references in expressions and
		// graphs so they follow the swapped columns.
		this.exchangeCol(leftCol, col);
	}
}
