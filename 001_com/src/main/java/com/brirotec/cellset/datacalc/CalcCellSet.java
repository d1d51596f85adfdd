/*
 * Keeps the computed, expanded form of a report grid. cellMatrix holds column header cells in row
 * 0, row header cells in column 0 and calculated cells everywhere else, and each is copied from a
 * template cell in dataCalc, so many matrix rows can come from one template row. sourceRowOf maps
 * a matrix row to its template row. Bands, which are ranges of template rows, define the repeated
 * groups that getCell, move, moves, getCellSeq and getCellCount walk, relative to currentCell.
 * calculate and calcCurrentPage reset cells and then evaluate them in row order. The editing
 * methods reshape cellMatrix, and often dataCalc, together, renumber cells with resetRowNumbers,
 * and return UndoHandler objects that reverse the change.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.BackGraphConfig;
import com.brirotec.cellset.ExportConfig;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.UndoHandler;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MD5;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.DmObjectOutputStream;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.comparator.DescComparator;
import com.brirotec.dm.comparator.PSortComparator;
import com.brirotec.dm.print.PrintSetup;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.ArrayUtil;
import com.brirotec.util.Variant;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Undo handlers record matrix and template row positions at the time of their edit. Their undo()
 * calls therefore only line up when they run in the reverse order of the edits that produced them.
 */
public class CalcCellSet implements ICellSet {
	private static final long serialVersionUID = 67240192L;

	/**
	 * Template grid that every calculated cell is bound to through getSourceCell. Editing methods
	 * often change its rows and columns in step with cellMatrix, and several undo handlers restore
	 * it before they restore the matrix.
	 */
	private DataCalc dataCalc;
	/**
	 * One entry per privilege level, indexed by level. An entry holds the getMD5ofStr result of a
	 * password, or null when that level has no password set.
	 */
	private String []passwordHash = new String[4];
	/**
	 * Written and read as one Java-serialized object in every storage format, after all other
	 * fields.
	 */
	private Map codeTableMap;
	/**
	 * Grid of (rowCount + 1) by (colCount + 1). Index 0 in each direction holds header cells, so
	 * data rows and columns are numbered from 1, and getRowCount and getColCount subtract one.
	 */
	private Matrix cellMatrix;
	private ByteMap customPropMap;
	private int freezeHeaderRow;
	private int freezeHeaderCol;
	/**
	 * Index into passwordHash granted by setCurrentPassword. It is transient, so it is 0 on a new
	 * or deserialized instance until a matching password is given.
	 */
	private transient int currentPasswordLevel = 0;

	/**
	 * Evaluation context for expressions built by enumerate, filter and select. getContext
	 * replaces a null value with a new Context.
	 */
	private transient Context context = new Context();
	/**
	 * Cell being evaluated. The one-argument getCell, move, moves, getCellSeq and getCellCount
	 * resolve references relative to it, so it must be set before they run.
	 */
	private transient CalcNormalCell currentCell;
	private transient LinkedList refStack = new LinkedList();
	/**
	 * Pager last passed to calcCurrentPage or setPager.
	 */
	private transient Pager pager;
	/**
	 * Set by prepareCalculation once parameters are pushed into the context. It is transient, so a
	 * deserialized instance prepares again on its first calculate().
	 */
	private transient boolean paramsPrepared = false;

	/**
	 * Leaves dataCalc and cellMatrix unset; deepClone, readExternal, fillRecord and read fill them
	 * in afterwards.
	 */
	public CalcCellSet() {}

	//根据行列数创建新格页
	public CalcCellSet(int rowCount, int colCount) {
		// The header row and header column add one to each dimension.
		Matrix grid = new Matrix(rowCount + 1, colCount + 1);
		cellMatrix = grid;
		// A one-row sheet needs a single template row, marked as a master row.
		if (rowCount == 1) {
			dataCalc = new DataCalc(1, colCount, this);
			RowCell row = (RowCell) dataCalc.getRowCell(1);
			row.setMasterRow(true);
			grid.set(1, 0, new CalcRowCell(row));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(1, c, new CalcNormalCell(dataCalc.getNormalCell(1, c)));
			}
		} else if (rowCount == 2) {
			// Two rows: the second template row is also a master row, one level deeper than the
			// first.
			dataCalc = new DataCalc(2, colCount, this);
			RowCell row = (RowCell) dataCalc.getRowCell(1);
			row.setMasterRow(true);
			RowCell r2 = (RowCell) dataCalc.getRowCell(2);
			r2.setMasterRow(true);
			r2.setLevel(1);
			grid.set(1, 0, new CalcRowCell(row));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(1, c, new CalcNormalCell(dataCalc.getNormalCell(1, c)));
			}

			grid.set(2, 0, new CalcRowCell(r2));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(2, c, new CalcNormalCell(dataCalc.getNormalCell(2, c)));
			}
		} else {
			// Three or more rows always use a three-row template. Matrix row 1 comes from template
			// row 1, rows 2 to rowCount-1 all repeat template row 2, and the last row comes from
			// template row 3. For rowCount 5 the template rows are 1, 2, 2, 2, 3.
			dataCalc = new DataCalc(3, colCount, this);
			RowCell row = (RowCell) dataCalc.getRowCell(1);
			row.setMasterRow(true);
			RowCell r2 = (RowCell) dataCalc.getRowCell(2);
			r2.setMasterRow(true);
			r2.setLevel(1);
			grid.set(1, 0, new CalcRowCell(row));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(1, c, new CalcNormalCell(dataCalc.getNormalCell(1, c)));
			}

			for (int r = 2; r < rowCount; ++r) {
				CalcRowCell cr = new CalcRowCell(r2);
				// Each repeated copy records its own matrix row rather than template row 2, so
				// getRow matches its matrix position.
				cr.setRow(r);
				grid.set(r, 0, cr);
				for (int c = 1; c <= colCount; ++c) {
					CalcNormalCell ncell = new CalcNormalCell(dataCalc.getNormalCell(2, c));
					ncell.setRow(r);
					grid.set(r, c, ncell);
				}
			}

			RowCell r3 = (RowCell) dataCalc.getRowCell(3);
			CalcRowCell cr = new CalcRowCell(r3);
			cr.setRow(rowCount);
			grid.set(rowCount, 0, cr);
			for (int c = 1; c <= colCount; ++c) {
				CalcNormalCell ncell = new CalcNormalCell(dataCalc.getNormalCell(3, c));
				ncell.setRow(rowCount);
				grid.set(rowCount, c, ncell);
			}
		}

		// Column headers are bound to the template's column cells by the same index, after all
		// rows are in place.
		for (int c = 1; c <= colCount; ++c) {
			ColCell col = (ColCell) dataCalc.getColCell(c);
			grid.set(0, c, new CalcColCell(col));
		}
	}

	/**
	 * Delegates the grid build, then swaps in the caller's context for the default one.
	 */
	public CalcCellSet(int rowCount, int colCount, Context ctx) {
		this(rowCount, colCount);
		context = ctx;
	}

	/**
	 * Builds an independent copy. The template DataCalc is cloned and pointed at the new cell set,
	 * then every header and calculated cell is copied with its copy constructor and rebound to the
	 * matching template cell of the clone, so the copy shares no template cells with this one.
	 * Transient state such as currentCell, pager and paramsPrepared starts fresh in the copy.
	 */
	public Object deepClone() {
		CalcCellSet cs = new CalcCellSet();
		DataCalc dc = (DataCalc)dataCalc.deepClone();
		dc.setCalcCellSet(cs);
		cs.dataCalc = dc;
		
		Matrix oldGrid = cellMatrix;
		int rowCount = oldGrid.getRowSize();
		int colCount = oldGrid.getColSize();
		Matrix newGrid = new Matrix(rowCount, colCount);
		cs.cellMatrix = newGrid;
		// Row headers are rebound by their template row. Index 0 is skipped in both loops, so the
		// corner slot stays empty.
		for (int r = 1; r < rowCount; ++r) {
			CalcRowCell or = (CalcRowCell) oldGrid.get(r, 0);
			CalcRowCell nr = new CalcRowCell(or);
			nr.setSourceCell((RowCell)dc.getRowCell(or.getSourceRow()));
			newGrid.set(r, 0, nr);
		}

		// Column headers map one to one onto template columns, so the same index is used.
		for (int c = 1; c < colCount; ++c) {
			CalcColCell oc = (CalcColCell) oldGrid.get(0, c);
			CalcColCell nc = new CalcColCell(oc);
			nc.setSourceCell((ColCell)dc.getColCell(c));
			newGrid.set(0, c, nc);
		}

		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				CalcNormalCell ocell = (CalcNormalCell)oldGrid.get(r, c);
				// A null slot stays null in the copy.
				if (ocell != null) {
					CalcNormalCell ncell = new CalcNormalCell(ocell);
					// The copy is bound to the cloned template cell at the same template row and
					// column.
					ncell.setSourceCell(dc.getNormalCell(ocell.getSourceRow(), c));
					// A cell that carries its own independent template cell has that cell pointed
					// at the cloned DataCalc as well.
					NormalCell np = ncell.getIndependentCell();
					if (np != null) {
						np.setCellSet(dc);
					}
					
					newGrid.set(r, c, ncell);
				}
			}
		}

		cs.freezeHeaderRow = this.freezeHeaderRow;
		cs.freezeHeaderCol = this.freezeHeaderCol;
		// The array is copied, so setPassword on one sheet does not change the other.
		if (this.passwordHash != null) {
			cs.passwordHash = new String[this.passwordHash.length];
			System.arraycopy(this.passwordHash, 0, cs.passwordHash, 0, this.passwordHash.length);
		}

		if (this.customPropMap != null) {
			cs.customPropMap = (ByteMap) this.customPropMap.deepClone();
		}

		// A new HashMap holds the same entries; the keys and values themselves are shared between
		// the two sheets.
		if (this.codeTableMap != null) {
			cs.codeTableMap = new HashMap(this.codeTableMap);
		}

		return cs;
	}

	/**
	 * The leading byte is a format marker that readExternal reads and ignores. The field order
	 * here must match readExternal exactly.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(dataCalc);
		out.writeObject(cellMatrix);
		out.writeInt(freezeHeaderRow);
		out.writeInt(freezeHeaderCol);
		out.writeObject(passwordHash);
		out.writeObject(customPropMap);
		out.writeObject(codeTableMap);
	}

	/**
	 * Reads the fields in writeExternal order. Row and cell numbers are used as stored, with no
	 * rebinding.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		dataCalc = (DataCalc) in.readObject();
		cellMatrix = (Matrix) in.readObject();
		freezeHeaderRow = in.readInt();
		freezeHeaderCol = in.readInt();
		passwordHash = (String[]) in.readObject();
		customPropMap = (ByteMap) in.readObject();
		codeTableMap = (Map)in.readObject();
	}

	/**
	 * Record layout: the DataCalc, the row and column counts, then for each matrix row its
	 * template row followed by its header, then the column headers, then every calculated cell in
	 * row-major order, then freeze settings, passwords, custom properties and finally codeTableMap
	 * as a Java-serialized byte block. fillRecord reads the same sequence.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeRecord(dataCalc);
		int rowCount = getRowCount();
		int colCount = getColCount();
		out.writeInt(rowCount);
		out.writeInt(colCount);
		for (int r = 1; r <= rowCount; ++r) {
			CalcRowCell row = getCalcRowCell(r);
			// The template row is written before each header record, so the reader can bind the
			// header to its template as soon as it is read.
			out.writeInt(row.getSourceRow());
			out.writeRecord(row);
		}

		for (int c = 1; c <= colCount; ++c) {
			out.writeRecord(getColCell(c));
		}

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				out.writeRecord(getCell(r, c));
			}
		}

		out.writeInt(freezeHeaderRow);
		out.writeInt(freezeHeaderCol);
		out.writeStrings(passwordHash);
		out.writeRecord(customPropMap);
		// codeTableMap is not a record type, so it is embedded as standard Java serialization
		// bytes inside the record stream.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(codeTableMap);
		oos.flush();
		out.writeBytes(bos.toByteArray());

		return out.toByteArray();
	}

	/**
	 * Rebuilds the whole sheet from bytes produced by serialize, binding each header and cell to
	 * the freshly read template.
	 */
	public void fillRecord(byte []bs) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(bs);
		// The empty DataCalc is linked to this cell set before reading, so the record reader fills
		// an object that already knows its owner. The object returned by readRecord then replaces
		// it.
		dataCalc = new DataCalc();
		dataCalc.setCalcCellSet(this);
		dataCalc = (DataCalc) in.readRecord(dataCalc);
		int rowCount = in.readInt();
		int colCount = in.readInt();
		// sourceRows[r] keeps each matrix row's template row for the cell pass below; index 0 is
		// unused.
		int []sourceRows = new int[rowCount+1];
		cellMatrix = new Matrix(rowCount + 1, colCount + 1);
		for (int r = 1; r <= rowCount; ++r) {
			sourceRows[r] = in.readInt();
			CalcRowCell row = (CalcRowCell) in.readRecord(new CalcRowCell());
			row.setSourceCell((RowCell)dataCalc.getRowCell(sourceRows[r]));
			cellMatrix.set(r, 0, row);
		}

		for (int c = 1; c <= colCount; ++c) {
			CalcColCell col = (CalcColCell) in.readRecord(new CalcColCell());
			col.setSourceCell((ColCell)dataCalc.getColCell(c));
			cellMatrix.set(0, c, col);
		}

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				CalcNormalCell obj = (CalcNormalCell)in.readRecord(new CalcNormalCell());
				// A null cell record is stored as null without binding.
				if (obj != null) {
					obj.setSourceCell(dataCalc.getNormalCell(sourceRows[r], c));
				}
				
				cellMatrix.set(r, c, obj);
			}
		}

		// The trailing fields come back in the order serialize wrote them.
		freezeHeaderRow = in.readInt();
		freezeHeaderCol = in.readInt();
		passwordHash = in.readStrings();
		customPropMap = (ByteMap) in.readRecord(new ByteMap());
		bs = in.readBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(bs);
		ObjectInputStream ois = new ObjectInputStream(bis);
		codeTableMap = (Map) ois.readObject();
	}
	
	/**
	 * Stream form used with DmObjectOutputStream. The DataCalc goes in as a byte array so
	 * readRowCount can stop right after it. customPropMap and codeTableMap share one
	 * Java-serialized block at the end.
	 */
	public void write(DmObjectOutputStream out) throws IOException {
		out.writeByte(1);//版本号
		ByteArrayOutputRecord temp = new ByteArrayOutputRecord();
		temp.writeRecord(dataCalc);
		out.writeBytes(temp.toByteArray());
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();
		out.writeInt(rowCount);
		out.writeInt(colCount);
		for (int r = 1; r <= rowCount; ++r) {
			CalcRowCell row = getCalcRowCell(r);
			out.writeInt(row.getSourceRow());
			row.write(out);
		}

		for (int c = 1; c <= colCount; ++c) {
			getCalcColCell(c).write(out);
		}

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				getCalcCell(r, c).write(out);
			}
		}

		out.writeInt(freezeHeaderRow);
		out.writeInt(freezeHeaderCol);
		out.writeStrings(passwordHash);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(customPropMap);
		oos.writeObject(codeTableMap);
		oos.flush();
		out.writeBytes(bos.toByteArray());
	}

	/**
	 * Reads only the start of the write format: the version byte, the DataCalc and the row count.
	 * The stream is left just after the row count. dataCalc is replaced as a side effect while
	 * cellMatrix is left as it was.
	 */
	public int readRowCount(DmObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readByte();
		byte []buf = in.readByteArray();
		ByteArrayInputRecord data = new ByteArrayInputRecord(buf);
		dataCalc = new DataCalc();
		dataCalc.setCalcCellSet(this);
		dataCalc = (DataCalc) data.readRecord(dataCalc);
		return in.readInt();
	}
	
	/**
	 * Mirror of write. Unlike fillRecord, each row header and cell is given its matrix row number
	 * as it is placed.
	 */
	public void read(DmObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readByte();
		byte []buf = in.readByteArray();
		ByteArrayInputRecord data = new ByteArrayInputRecord(buf);
		dataCalc = new DataCalc();
		dataCalc.setCalcCellSet(this);
		dataCalc = (DataCalc) data.readRecord(dataCalc);
		int rowCount = in.readInt();
		int colCount = in.readInt();
		int []sourceRows = new int[rowCount+1];
		cellMatrix = new Matrix(rowCount + 1, colCount + 1);
		for (int r = 1; r <= rowCount; ++r) {
			sourceRows[r] = in.readInt();
			CalcRowCell row = new CalcRowCell();
			row.read(in);
			row.setRow(r);
			row.setSourceCell((RowCell)dataCalc.getRowCell(sourceRows[r]));
			cellMatrix.set(r, 0, row);
		}

		for (int c = 1; c <= colCount; ++c) {
			CalcColCell col = new CalcColCell();
			col.read(in);
			col.setSourceCell((ColCell)dataCalc.getColCell(c));
			cellMatrix.set(0, c, col);
		}

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				CalcNormalCell obj = new CalcNormalCell();
				obj.read(in);
				obj.setRow(r);
				obj.setSourceCell(dataCalc.getNormalCell(sourceRows[r], c));
				cellMatrix.set(r, c, obj);
			}
		}

		freezeHeaderRow = in.readInt();
		freezeHeaderCol = in.readInt();
		passwordHash = in.readStrings();
		buf = in.readByteArray();
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		ObjectInputStream ois = new ObjectInputStream(bis);
		customPropMap = (ByteMap) ois.readObject();
		codeTableMap = (Map) ois.readObject();
	}
	
	public DataCalc getDataCalc() {
		return dataCalc;
	}

	/**
	 * x is the matrix row and y the matrix column. No range check is made beyond what Matrix does.
	 */
	public INormalCell getCell(int x, int y) {
		return (INormalCell) cellMatrix.get(x, y);
	}

	/**
	 * Takes a location string parsed by CellLocation. Returns null when the string does not parse
	 * or points outside rows 1..rowCount and columns 1..colCount, so header cells cannot be
	 * reached this way.
	 */
	public INormalCell getCell(String loc) {
		CellLocation cl = CellLocation.parse(loc);
		if (cl != null) {
			int r = cl.getRow();
			int c = cl.getCol();
			if (r > 0 && r <= getRowCount() && c > 0 && c <= getColCount()){
				return getCell(r, c);
			}
		}
		
		return null;
	}
	
	/**
	 * The cell's own row and column are overwritten to match the slot it goes into.
	 */
	public void setCell(int x, int y, INormalCell cs) {
		cs.setRow(x);
		cs.setCol(y);
		cellMatrix.set(x, y, cs);
	}

	public IRowCell getRowCell(int x) {
		return (IRowCell) cellMatrix.get(x, 0);
	}

	public void setRowCell(int x, IRowCell row) {
		cellMatrix.set(x, 0, row);
	}

	public IColCell getColCell(int y) {
		return (IColCell) cellMatrix.get(0, y);
	}

	public void setColCell(int y, IColCell col) {
		cellMatrix.set(0, y, col);
	}

	/**
	 * Excludes the header row.
	 */
	public int getRowCount() {
		return cellMatrix.getRowSize() - 1;
	}

	/**
	 * Excludes the header column.
	 */
	public int getColCount() {
		return cellMatrix.getColSize() - 1;
	}

	/**
	 * Level of the column header cell at c.
	 */
	public int getColLevel(int c) {
		IColCell col = getColCell(c);
		return col.getLevel();
	}

	public int getRowLevel(int r) {
		IRowCell row = getRowCell(r);
		return row.getLevel();
	}

	public void setGraphList(List list) {
		dataCalc.setGraphList(list);
	}
	
	public List getGraphList() {
		return dataCalc.getGraphList();
	}
	
	/**
	 * Evaluates only the cells on the pager's current page. All page cells are reset before any is
	 * calculated, so a cell read while another page cell computes holds nothing left from an
	 * earlier run. The pager's row and column indexes are matrix indexes.
	 */
	public void calcCurrentPage(Pager cp) {
		pager = cp;
		int[] rowIndexes = cp.getCurrentPageRows();
		int[] colIndexes = cp.getCurrentPageCols();
		int rsize = rowIndexes.length;
		int csize = colIndexes.length;
		int r, c;
		int oldRow;

		for (r = 0; r < rsize; ++r) {
			oldRow = rowIndexes[r];
			for (c = 0; c < csize; ++c) {
				getCalcCell(oldRow, colIndexes[c]).reset();
			}
		}

		for (r = 0; r < rsize; ++r) {
			oldRow = rowIndexes[r];
			for (c = 0; c < csize; ++c) {
				getCalcCell(oldRow, colIndexes[c]).calculate();
			}
		}
	}

	public void setPager(Pager cp) {
		pager = cp;
	}
	
	public Pager getPager() {
		return pager;
	}
	
	/**
	 * Unit, display ratio, notes, tip, parameters, background, export and print settings are all
	 * stored on the DataCalc; this sheet only forwards them.
	 */
	public byte getUnit() {
		return dataCalc.getUnit();
	}
	
	public void setUnit(byte unit) {
		dataCalc.setUnit(unit);
	}
	
	public int getDispRatio() {
		return dataCalc.getDispRatio();
	}
	
	public void setDispRatio(int dispRatio) {
		dataCalc.setDispRatio(dispRatio);
	}
	
	public String getNotes() {
		return dataCalc.getNotes();
	}

	public void setNotes(String notes) {
		dataCalc.setNotes(notes);
	}

	public String getTip() {
		return dataCalc.getTip();
	}
	
	public void setTip(String tip) {
		dataCalc.setTip(tip);
	}
	
	public ParamList getParamList() {
		return dataCalc.getParamList();
	}

	public void setParamList(ParamList params) {
		dataCalc.setParamList(params);
	}
	
	public BackGraphConfig getBackGraphConfig() {
		return dataCalc.getBackGraphConfig();
	}
	
	public void setBackGraphConfig(BackGraphConfig backGraphConfig) {
		dataCalc.setBackGraphConfig(backGraphConfig);
	}

	public ExportConfig getExportConfig() {
		return dataCalc.getExportConfig();
	}
	
	public void setExportConfig(ExportConfig exportConfig) {
		dataCalc.setExportConfig(exportConfig);
	}
	
	public PrintSetup getPrintSetup() {
		return dataCalc.getPrintSetup();
	}
	
	public void setPrintSetup(PrintSetup ps) {
		dataCalc.setPrintSetup(ps);
	}
	
	/**
	 * Typed access to a calculated cell. Row 0 and column 0 hold header cells, so callers pass
	 * data indexes from 1.
	 */
	public CalcNormalCell getCalcCell(int row, int col) {
		return (CalcNormalCell) cellMatrix.get(row, col);
	}
	
	public CalcRowCell getCalcRowCell(int row) {
		return (CalcRowCell) cellMatrix.get(row, 0);
	}
	
	public CalcColCell getCalcColCell(int col) {
		return (CalcColCell) cellMatrix.get(0, col);
	}
	
	/**
	 * Returns whatever setCurrentCell or setCurrent last stored.
	 */
	public INormalCell getCurrent() {
		return currentCell;
	}
	
	void setCurrentCell(CalcNormalCell cell) {
		currentCell = cell;
	}
	
	/**
	 * Shared stack handed to classes in this package. This class only stores and returns it.
	 */
	LinkedList refStack() {
		return refStack;
	}

	/**
	 * Created lazily when no context has been set.
	 */
	public Context getContext() {
		if (context == null) {
			context = new Context();
		}

		return context;
	}
	
	public void setContext(Context ctx) {
		context = ctx;
	}

	// whether the two cells belong to the same expanded parent band
	public boolean isSameParent(CalcNormalCell rcell, CalcNormalCell mcell) {
		// Cells on the same matrix row always count as siblings. Otherwise the answer depends on
		// the template bands of both cells.
		int rxs = rcell.getRow(), mxs = mcell.getRow();
		if (rxs == mxs) {
			return true;
		}

		DataCalc dc = dataCalc;
		Band band1 = dc.getBand(rcell.getSourceRow());
		Band band2 = dc.getBand(mcell.getSourceRow());
		int m1 = band1.start, n1 = band1.end, m2 = band2.start, n2 = band2.end;
		// Both cells come from the same template band. They share a parent only if every matrix
		// row strictly between them also maps into that band. For band 3..5 and cells on rows 10
		// and 14, rows 11 to 13 must map to 3, 4 or 5.
		if (m1 == m2) {
			if (rxs < mxs) {
				for (int r = rxs + 1; r < mxs; ++r) {
					int bnd = sourceRowOf(r);
					if (bnd < m1 || bnd > n1) {
						return false;
					}
				}
			} else {
				for (int r = mxs + 1; r < rxs; ++r) {
					int bnd = sourceRowOf(r);
					if (bnd < m1 || bnd > n1) {
						return false;
					}
				}
			}

			return true;
		} else {
			// Different bands: the band that starts earlier must also end no earlier, so that it
			// encloses the other. Then the matrix instance of the outer band holding the outer
			// cell must contain the inner cell's row, after its first row.
			if (m2 < m1) {
				if (n2 < n1) {
					return false;
				} else {
					Band band = findBand(mxs, m2, n2);
					return band.start < rxs && band.end >= rxs;
				}
			} else {
				if (n1 < n2) {
					return false;
				} else {
					Band band = findBand(rxs, m1, n1);
					return band.start < mxs && band.end >= mxs;
				}
			}
		}
	}
	
	/**
	 * Finds the calculated cell expanded from template cell sret that belongs with baseCell. The
	 * search works by template row: the same template row gives baseCell's own matrix row, and
	 * other rows are found by scanning matrix rows up or down from baseCell and comparing
	 * sourceRowOf. Returns null when no suitable instance exists.
	 */
	public CalcNormalCell getCell(NormalCell sret, CalcNormalCell baseCell) {
		int c = sret.getCol();
		int r = sret.getRow();
		int sm = baseCell.getSourceRow();
		int rm = baseCell.getRow();
		// Same template row: the cell sits on baseCell's matrix row, in sret's column.
		if (r == sm) {
			return getCalcCell(rm, c);
		} else if (r < sm) {
			Band band = dataCalc.getBand(r);
			// The target's band ends before baseCell's template row, so the target belongs to an
			// earlier band that does not contain baseCell. The loop lowers rLevel to the
			// shallowest level met between that band and baseCell's row, taking a master row as
			// one level shallower.
			if (band.end < sm) {
				int smLevel = dataCalc.getRowLevel(sm);
				int rLevel = smLevel;
				int sr;
				RowCell srow;
				for (sr = sm - 1; sr > band.end; --sr) {
					srow = (RowCell)dataCalc.getRowCell(sr);
					if (srow.getLevel() < rLevel) {
						rLevel = dataCalc.getRowLevel(sr);
						if (srow.isMasterRow()) {
							--rLevel;
						}
					}
				}

				// m becomes the nearest template row above the target's band whose level is at
				// most rLevel, the row that encloses both cells. 0 means there is no such row.
				int m = 0;
				for (sr = band.start - 1; sr > 0; --sr) {
					if (dataCalc.getRowLevel(sr) <= rLevel) {
						m = sr;
						break;
					}
				}

				// With no enclosing row, the first instance of the target from the top of the
				// matrix is used.
				if (m == 0) {
					for (int rr = 1; rr < rm; ++rr) {
						if (sourceRowOf(rr) == r) {
							return getCalcCell(rr, c);
						}				
					}
					
					return null;
				} else {
					// Scanning upward from baseCell, curr keeps the highest target instance seen
					// so far. Reaching an instance of m ends the search, so the result is the
					// first target instance after that enclosing row, or null when there is none.
					int curr = -1;
					for (int rr = rm - 1; rr > 0; --rr) {
						int srcR = sourceRowOf(rr);
						if (srcR == r) {
							curr = rr;
						} else if (srcR == m){
							return (curr == -1) ? null : getCalcCell(curr, c);
						}
					}

					return null;
				}
			} else {
				// The target's band reaches baseCell's template row, so the nearest instance above
				// baseCell is taken.
				for (int rr = rm - 1; rr > 0; --rr) {
					if (sourceRowOf(rr) == r) {
						return getCalcCell(rr, c);
					}
				}

				return null;
			}
		} else {
			Band band = dataCalc.getBand(sm);
			// The target lies below, inside baseCell's own band. Scan down and stop at the first
			// row that leaves the band, including another instance of the band's first row, which
			// opens a new group.
			if (band.end >= r) {
				int n = cellMatrix.getRowSize();
				int m1 = band.start;
				int n1 = band.end;

				int tr;
				for (int rr = rm + 1; rr < n; ++rr) {
					tr = sourceRowOf(rr);
					if (tr == r) {
						return getCalcCell(rr, c);
					} else if (tr <= m1 || tr > n1) {
						return null;
					}
				}
				
				return null;
			} else {
				// The target lies outside baseCell's band, so the first instance below baseCell is
				// taken wherever it sits.
				int n = cellMatrix.getRowSize();
				for (int rr = rm + 1; rr < n; ++rr) {
					if (sourceRowOf(rr) == r) {
						return getCalcCell(rr, c);
					}
				}
				
				return null;
			}
		}
	}

	/**
	 * Same lookup, relative to the cell currently being calculated.
	 */
	public CalcNormalCell getCell(NormalCell sret) {
		return getCell(sret, currentCell);
	}

		// 标记是否已经准备好参数

	/**
	 * 根据相对单元格取得当前单元格
	 * @param curr 相对单元格
	 */
	public CalcNormalCell move(NormalCell curr, int count) {
		// Returns the expansion of curr reached by moving count instances of curr's source row
		// forward (positive) or back (negative) from the matching cell. For example, count = 2
		// returns the second later row expanded from the same source row. The result is taken from
		// curr's column.
		CalcNormalCell center = getCell(curr, currentCell);
		// count == 0 returns center even when it is null. The fallback to the current cell below
		// applies only to non-zero moves.
		if (count == 0) return center;
		if (center == null) center = currentCell;
		
		// Instances are counted only on matrix rows whose template row equals curr's; other rows
		// are stepped over. The scan is not limited to a group: forward it runs to the last row,
		// backward to row 1, and null is returned when fewer than |count| instances exist. count =
		// -1 gives the nearest earlier instance.
		int sourceRow = curr.getRow();
		int col = curr.getCol();
		if (count > 0) {
			int rowCount = cellMatrix.getRowSize();
			for (int r = center.getRow() + 1; r < rowCount; ++r) {
				if (sourceRowOf(r) == sourceRow) {
					count--;
					if (count == 0) {
						return (CalcNormalCell)cellMatrix.get(r, col);
					}
				}
			}
		} else {
			for (int r = center.getRow() - 1; r > 0; --r) {
				if (sourceRowOf(r) == sourceRow) {
					count++;
					if (count == 0) {
						return (CalcNormalCell)cellMatrix.get(r, col);
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * 根据相对单元格取得当前单元格
	 * 相对单元格是self所在组的父格或者是比self小的同组的格子
	 * @param self self报表坐标同self一致
	 * @param curr 相对单元格
	 */
	public CalcNormalCell move(CalcNormalCell self, NormalCell curr) {
		// self's template cell fixes the group whose instances are counted.
		NormalCell cell = self.getSourceCell();
		int sourceRow = cell.getRow();
		int currRow = curr.getRow();
		// When curr sits at a shallower level than self's source row, only a cell on the same axis
		// can be reached. That cell is self itself, or nothing.
		if (dataCalc.getRowLevel(currRow) < dataCalc.getRowLevel(sourceRow)) {
			// 只能访问同轴的格
			if (isSameParent(self, getCell(curr))) {
				return self;
			}
			return null;
		}
		
		// Reached only when curr's row is at least as deep as self's template row.
		CalcNormalCell center = getCell(curr);
		if (center == null) {
			return null;
		}
		
		// Converts center's position within self's group into a 1-based index, then walks to that
		// index.
		return getSubCell(self, curr, getCellSeq(center, cell));
	}

	/**
	 * 根据相对单元格取得当前单元格
	 * 相对单元格是self所在组的父格或者是比self小的同组的格子
	 * @param self self报表坐标同self一致
	 * @param curr 相对单元格
	 * @param count 距离相对单元格的计算号，依据顺序表规则
	 */
	public CalcNormalCell move(CalcNormalCell self, NormalCell curr, int count) {
		// center is curr's instance relative to the current cell, not to self.
		CalcNormalCell center = getCell(curr);
		if (center == null) {
			return null;
		}
		
		// 先找出相对格center在顺序列表中的位置，相对于该位置count
		int seq = getCellSeq(center, self.getSourceCell());	// 相对顺序位置
		return getSubCell(self, curr, seq + count);
	}

	
	/**
	 * 根据角标访问子格
	 * @param self 起始格
	 * @param curr 相对格
	 * @param cell 角标，从1开始
	 * @return
	 */
	public CalcNormalCell getSubCell(CalcNormalCell self, NormalCell curr, int cell) {
		// The index is 1-based, so 0 or a negative index never matches.
		if (cell < 1) return null;
		
		int sourceRow = curr.getRow();
		int currRow = self.getSourceRow();
		// The band is taken from self's template row, and curr's template row is then checked
		// against it.
		Band band = dataCalc.getBand(currRow);
		int startRow = band.start;
		int endRow = band.end;
		// curr's source row must lie strictly after the band head and no later than the band end.
		// Otherwise it is not a member of self's group.
		if (sourceRow <= startRow || sourceRow > endRow) {
			// 需要依赖同一组中的父行的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}

		// If curr's source row is below self's, scan downward and return null at the first row
		// outside the band. Otherwise scan upward and return null at the band head.
		if (currRow < sourceRow) {
			// 比当前格大
			int rowCount = getRowCount();
			// cell counts down once per instance passed, so cell = 2 returns the second instance
			// below self's row.
			for (int r = self.getRow() + 1; r <= rowCount; ++r) {
				int row = sourceRowOf(r);
				if (row == sourceRow) {
					if (cell == 1) {
						return getCalcCell(r, curr.getCol());
					} else {
						cell--;
					}
				} else if (row <= startRow || row > endRow) {
					return null;
				}
			}

		} else {
			// 比当前格小
			for (int r = self.getRow() - 1; r > 0; --r) {
				// Upward scan: each instance of curr's row passed counts once, and reaching the
				// band head instance ends the group.
				int row = sourceRowOf(r);
				if (row == sourceRow) {
					if (cell == 1) {
						return getCalcCell(r, curr.getCol());
					} else {
						cell--;
					}
				} else if (row == startRow) {
					return null;
				}
			}
		}
		
		return null;
	}

	
	/**
	 * 取全部格子的值，不管在不在当前组中
	 * @param cell 
	 * @return
	 */
	public Sequence getAllCellValues(NormalCell cell) {
		// Every matrix row must hold a cell in this column, since each one is asked for its
		// template cell.
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		for (int r = 1; r < rowCount; ++r) {
			CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
			// The match uses object identity with the source cell, so only expansions of exactly
			// this template cell are collected.
			if (current.getSourceCell() == cell) {
				sequence.add(current.getValue());
			}
		}
		
		return sequence;
	}

	/**
	 * 取全部格子，不管在不在当前组中
	 * @param cell 
	 * @return
	 */
	public Sequence getAllCells(NormalCell cell) {
		// Same scan as getAllCellValues, collecting the cells instead of their values.
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		for (int r = 1; r < rowCount; ++r) {
			CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
			if (current.getSourceCell() == cell) {
				sequence.add(current);
			}
		}
		
		return sequence;
	}

	
	/**
	 * 取当前组中的格子的值序列
	 * @param cell
	 * @return
	 */
	public Sequence getCurrentCellValues(NormalCell cell) {
		// The group is chosen from the current cell, so currentCell must be set.
		int currRow = cell.getRow();
		int sourceRow = currentCell.getSourceRow();
		Band band;
		// If curr lies inside the current cell's band, that band is the group. Otherwise the group
		// is the parent band just above curr's band.
		if (isParent(sourceRow, currRow)) {
			band = dataCalc.getBand(sourceRow);			// 当前组
		} else {
			int startRow = dataCalc.getBandStartRow(currRow);
			// A band starting at row 1 has no parent band, so the whole column is returned.
			if (startRow == 1) {
				// 如果在第一行，则取全部格值
				return getAllCellValues(cell);
			}
			band = dataCalc.getBand(startRow - 1);		// 父组
		}

		// The band head instance nearest the current cell is found through the head's column-1
		// template cell. The scan starts on the row after it.
		NormalCell bandCell = dataCalc.getNormalCell(band.start, 1);
		CalcNormalCell bandCalcCell = getCell(bandCell);
		
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		int bandStartRow = band.start;
		int bandEndRow = band.end;
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		// Scanning starts after the band head's expanded row. It skips other rows of the band and
		// stops at the first row outside it.
		for (int r = bandCalcCell.getRow() + 1; r < rowCount; ++r) {
			int row = sourceRowOf(r);
			if (row == currRow) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				sequence.add(current.getValue());
			} else if (row > bandStartRow && row <= bandEndRow) {
				continue;
			} else {
				return sequence;
			}
		}

		return sequence;
	}

	/**
	 * 取当前组中的格子的引用序列
	 * @param cell
	 * @return
	 */
	public Sequence getCurrentCells(NormalCell cell) {
		// Same group choice and scan as getCurrentCellValues, returning the cells rather than
		// their values.
		int currRow = cell.getRow();
		int sourceRow = currentCell.getSourceRow();
		Band band;
		if (isParent(sourceRow, currRow)) {
			band = dataCalc.getBand(sourceRow);			// 当前组
		} else {
			int startRow = dataCalc.getBandStartRow(currRow);
			if (startRow == 1) {
				// 如果在第一行，则取全部格子
				return getAllCells(cell);
			}
			band = dataCalc.getBand(startRow - 1);		// 父组
		}

		NormalCell bandCell = dataCalc.getNormalCell(band.start, 1);
		CalcNormalCell bandCalcCell = getCell(bandCell);
		
		Sequence sequence = new Sequence();
		int col = cell.getCol();
		int bandStartRow = band.start;
		int bandEndRow = band.end;
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		for (int r = bandCalcCell.getRow() + 1; r < rowCount; ++r) {
			int row = sourceRowOf(r);
			if (row == currRow) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				sequence.add(current);
			} else if (row > bandStartRow && row <= bandEndRow) {
				continue;
			} else {
				return sequence;
			}
		}

		return sequence;
	}

	/**
	 * 取从当前格向上至父格（不是父行）所在行的同轴格的值序列
	 * @param cell 起始格，给出该格所在轴
	 * @param initCell 当前格，下起始格最近的父格
	 * @return
	 */
	public Sequence getCellValues(NormalCell cell, CalcNormalCell initCell) {
		int currRow = cell.getRow();
		int sourceRow = initCell.getSourceRow();
		// curr must belong to initCell's band; otherwise the reference needs a parent cell and an
		// exception is thrown.
		if (!isParent(sourceRow, currRow)) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		Matrix cells = cellMatrix;
		int col = cell.getCol();
		Band bandx = dataCalc.getBand(sourceRow);
		int startRow = bandx.start;			// 当前组中的父行
		Sequence sequence = new Sequence();
		// A target row at or above initCell's template row is gathered upward until the band head
		// instance. A later target row is gathered downward, skipping other rows of the band and
		// stopping at the first row outside it.
		if (sourceRow >= currRow) {
			// 比当前格小的格
			for (int r = initCell.getRow() - 1; r > 0; --r) {
				int row = sourceRowOf(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current.getValue());
				} else if (row == startRow) {
					break;
				}
			}
			
			// The upward scan collects cells in bottom-to-top order. rvs() restores top-to-bottom
			// order.
			return sequence.rvs();
			
		} else {
			// 比当前格大的格
			int endRow = bandx.end;				// 当前组的结束行
			int rowCount = cells.getRowSize();
			for (int r = initCell.getRow() + 1; r < rowCount; ++r) {
				int row = sourceRowOf(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current.getValue());
				} else if (row > startRow && row <= endRow) {
					continue;
				} else {
					break;
				}
			}
	
			return sequence;
		}
	}

	/**
	 * 取从当前格向上至父格（不是父行）所在行的同轴格序列
	 * @param cell 起始格，给出该格所在轴
	 * @param initCell 当前格，下起始格最近的父格
	 * @return
	 */
	public Sequence getCells(NormalCell cell, CalcNormalCell initCell) {
		// Same checks and scans as the NormalCell form of getCellValues, returning cells.
		int currRow = cell.getRow();
		int sourceRow = initCell.getSourceRow();
		if (!isParent(sourceRow, currRow)) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		Matrix cells = cellMatrix;
		int col = cell.getCol();
		Band bandx = dataCalc.getBand(sourceRow);
		int startRow = bandx.start;			// 当前组中的父行
		Sequence sequence = new Sequence();
		if (sourceRow >= currRow) {
			// 比当前格小的格
			for (int r = initCell.getRow() - 1; r > 0; --r) {
				int row = sourceRowOf(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current);
				} else if (row == startRow) {
					break;
				}
			}
			
			return sequence.rvs();
			
		} else {
			// 比当前格大的格
			int endRow = bandx.end;				// 当前组的结束行
			int rowCount = cells.getRowSize();
			for (int r = initCell.getRow() + 1; r < rowCount; ++r) {
				int row = sourceRowOf(r);
				if (row == currRow) {
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current);
				} else if (row > startRow && row <= endRow) {
					continue;
				} else {
					break;
				}
			}
	
			return sequence;
		}
	}

	/**
	 * 取得当前单元格相对偏移count到count1之间的格的序列
	 * @param curr 相对的格子
	 * @param count 起始的偏移值，为null表示从当前组的第一个格子开始
	 * @param count1 结束的偏移值，为null表示到当前组的最后
	 * @param val true：返回格子序列，false：返回值序列
	 * @return
	 */
	public Sequence moves(NormalCell curr, Number count, Number count1, boolean val) {
		// center is curr's instance relative to the current cell. When there is none the whole
		// result is null.
		CalcNormalCell center = getCell(curr, currentCell);
		if (center == null) return null;

		int currRow = curr.getRow();
		int sourceRow = currentCell.getSourceRow();
		Band bandx;
		// The group is chosen as in getCurrentCellValues: the current cell's band when it contains
		// curr, otherwise the band enclosing curr's band.
		if (isParent(sourceRow, currRow)) {
			bandx = dataCalc.getBand(sourceRow);			// 当前组
		} else {
			// 父组
			int startRow = dataCalc.getBandStartRow(currRow);
			// In the first band, only a zero or null start offset yields a result: a one-element
			// sequence holding center. Any other count returns null, and count1 is not consulted.
			if (startRow == 1) {
				// 当前组是第一组
				if (count == null || count.intValue() == 0) {
					Sequence sequence = new Sequence(1);
					if (val) {
						sequence.add(center);
					} else {
						sequence.add(center.getValue());
					}
					return sequence;
				} else {
					return null;
				}
			} else {
				bandx = dataCalc.getBand(startRow - 1);
			}
		}
		
		int bandStartRow = bandx.start;
		int bandEndRow = bandx.end;

		// Offsets count instances of curr's template row away from this matrix row.
		int begCursor = center.getRow();			// 中心位置
		
		// 计算开始和结尾的坐标，-1，-2, 1, 2
		int begin;
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		// A null start begins at the band head instance above center. If no head is found, it
		// begins at row 1.
		if (count == null) {
			// 从当前组的组头开始
			begin = 1;
			for (int r = begCursor - 1; r > 0; --r) {
				int row = sourceRowOf(r);
				if (row == bandStartRow) {
					begin = r;
					break;
				}
			}
		} else {
			// sourceRow is reused here as the remaining-step counter and no longer holds the
			// source row.
			sourceRow = count.intValue();
			// A positive start walks down the group counting instances; the scan stops at the
			// first row that leaves the band.
			if (sourceRow > 0) {
				begin = rowCount;
				for (int r = begCursor + 1; r < rowCount; ++r) {
					int row = sourceRowOf(r);
					if (row == currRow) {
						sourceRow--;
						if (sourceRow == 0) {
							begin = r;
							break;
						}
					} else if (row > bandStartRow && row <= bandEndRow) {
						continue;
					} else {
						break;
					}
				}
				
				// A positive start offset past the last instance in the group returns null.
				if (begin == rowCount) {
					return null;
				}
			} else if (sourceRow < 0) {
				// A negative start offset that runs out of earlier instances stops at the earliest
				// one found instead of failing. For example, -5 with only two earlier instances
				// begins at the second one back.
				begin = begCursor;
				for (int r = begCursor - 1; r > 0; --r) {
					int row = sourceRowOf(r);
					if (row == currRow) {
						begin = r;
						sourceRow++;
						if (sourceRow == 0) break;
					} else if (row == bandStartRow) {
						break;
					}
				}
			} else {
				begin = begCursor;
			}
		}
		
		// 计算结尾cursor的坐标
		int end;
		// A null end runs to the first row outside the band below center, or to the last matrix
		// row. That boundary row falls inside the range, but the identity filter below drops it.
		if (count1 == null) {
			end = rowCount - 1;
			for (int r = begCursor + 1; r < rowCount; ++r) {
				int row = sourceRowOf(r);
				if (row > bandStartRow && row <= bandEndRow) {
					continue;
				} else {
					end = r;
					break;
				}
			}
		} else {
			sourceRow = count1.intValue();
			// A positive end counts instances down the group. end keeps the last instance reached,
			// so running out of instances clamps the range instead of failing.
			if (sourceRow > 0) {
				// 从前向后数
				end = begCursor;
				for (int r = begCursor + 1; r < rowCount; ++r) {
					int row = sourceRowOf(r);
					if (row == currRow) {
						end = r;
						sourceRow--;
						if (sourceRow == 0) break;
					} else if (row > bandStartRow && row <= bandEndRow) {
						continue;
					} else {
						break;
					}
				}
			} else if (sourceRow < 0) {
				// A negative end offset with too few earlier instances returns null. A positive
				// end offset is clamped to the last instance instead.
				end = 0;
				for (int r = begCursor - 1; r > 0; --r) {
					int row = sourceRowOf(r);
					if (row == currRow) {
						sourceRow++;
						if (sourceRow == 0) {
							end = r;
							break;
						}
					} else if (row == bandStartRow) {
						break;
					}
				}
				
				if (end == 0) {
					return null;
				}
			} else {
				end = begCursor;
			}
		}

		// The row range may include band heads or other source rows. The identity filter on the
		// source cell keeps only expansions of curr. Example: count = -2 and count1 = 1 collect
		// two earlier instances, center and one later instance.
		Sequence sequence = new Sequence();
		int col = curr.getCol();
		if (val) {
			// 返回单元格序列
			for (int r = begin; r <= end; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				if (current.getSourceCell() == curr) {
					sequence.add(current);
				}
			}
		} else {
			// 返回值序列
			for (int r = begin; r <= end; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
				if (current.getSourceCell() == curr) {
					sequence.add(current.getValue());
				}
			}
		}
		
		return sequence;
	}

	
	/**
	 * 取得父格initCell所在组中，与curr偏移count ~ count1之间的格的序列
	 * @param curr 基准格
	 * @param count 起始的偏移值
	 * @param count1 结束的偏移值
	 * @param initCell curr所在组的父格
	 * @param val true：返回格子序列，false：返回值序列
	 * @return
	 */
	public Sequence moves(NormalCell curr, Number count, Number count1, CalcNormalCell initCell, boolean val) {
		// Unlike the other moves, offsets here are positions inside initCell's group. curr must
		// lie in initCell's band or the reference is rejected.
		int currRow = curr.getRow();
		int sourceRow = initCell.getSourceRow();
		if (!isParent(sourceRow, currRow)) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		// 中心seq
		CalcNormalCell center = getCell(curr, currentCell);		// 相对当前格的curr
		if (center == null) return null;
		// Offsets here are 1-based positions within initCell's group, not row distances from
		// center.
		int centerSeq = getCellSeq(center, initCell.getSourceCell());
		
		// 计算count起始位置
		int begin;
		if (count == null) {
			// 从第一个开始
			begin = 1;
		} else {
			// For example, centerSeq 3 with count -1 begins at the second instance.
			begin = centerSeq + count.intValue();
			// A start before the first instance is clamped to position 1.
			if (begin < 1) {
				// 第一个
				begin = 1;
			}
		}
		
		// 计算count1结束位置
		int end;
		if (count1 == null) {
			// A null end offset means no upper bound; the scan then ends at the band boundary.
			end = Integer.MAX_VALUE;		// 最后一个
		} else {
			end = centerSeq + count1.intValue();
			// An empty range yields null, not an empty sequence.
			if (end < begin) 
				return null;
		}
		
		Band bandx = dataCalc.getBand(sourceRow);
		int bandStartRow = bandx.start;
		int bandEndRow = bandx.end;
		
		// 开始行
		int startRow;
		// When initCell's template row is above curr's, instances follow initCell directly.
		// Otherwise counting starts after the band head instance found above initCell.
		if (sourceRow < currRow) {
			startRow = initCell.getRow() + 1;
		} else {
			startRow = findBandStart(initCell.getRow(), bandStartRow, bandEndRow) + 1;
		}
		
		// 找出{begspan,begspan+1,.., centerSeq, .., endspan-1,endspan}的序列
		int currCount = 0;				// 当前行循环到的格子的位置
		Sequence sequence = new Sequence();
		int col = curr.getCol();
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		if (val) {
			// 返回单元格序列
			for (int r = startRow; r < rowCount; ++r) {
				int row = sourceRowOf(r);
				if (row == currRow) {
					// currCount numbers each instance of curr's row as it is met. Positions before
					// begin are skipped, and the scan stops once past end.
					if (++currCount < begin) continue;
					if (currCount > end) {
						return sequence;
					}
					
					sequence.add(cells.get(r, col));
				} else if (row > bandStartRow && row <= bandEndRow) {
					continue;
				} else {
					return sequence;
				}
			}
		} else {
			// 返回值序列
			for (int r = startRow; r < rowCount; ++r) {
				int row = sourceRowOf(r);
				if (row == currRow) {
					if (++currCount < begin) continue;
					if (currCount > end) {
						return sequence;
					}
					
					CalcNormalCell current = (CalcNormalCell)cells.get(r, col);
					sequence.add(current.getValue());
				} else if (row > bandStartRow && row <= bandEndRow) {
					continue;
				} else {
					return sequence;
				}
			}
		}

		return sequence;
	}

	
	/**
	 * 取从起始格到当前格的值序列
	 * @param beginCell 起始格
	 * @param initCell 当前格，相对起始格的位置
	 * @return
	 */
	public Sequence getCellValues(CalcNormalCell beginCell, CalcNormalCell initCell) {
		int sourceRow1 = beginCell.getSourceRow();
		int sourceRow2 = initCell.getSourceRow();
		
		int currCol;
		int ssRow;
		// Values come from the column and source row of whichever cell is nested deeper. The range
		// is inclusive of both ends, and the order follows the direction from beginCell to
		// initCell.
		if (dataCalc.getRowLevel(sourceRow1) < dataCalc.getRowLevel(sourceRow2)) {
			ssRow = sourceRow2;					// 层次较深的格子的源行
			currCol = initCell.getCol();
		} else {
			ssRow = sourceRow1;
			currCol = beginCell.getCol();
		}
		
		Matrix cells = cellMatrix;
		Sequence sequence = new Sequence();
		int row0 = beginCell.getRow();
		int row = initCell.getRow();
		// When beginCell is above initCell, values are collected top-down, otherwise bottom-up, so
		// the sequence always starts at beginCell's end.
		if (row0 < row) {
			for (int r = row0; r <= row; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current.getValue());
				}
			}
		} else {
			for (int r = row0; r >= row; --r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current.getValue());
				}
			}
		}
		
		return sequence;
	}

	
	/**
	 * 取从起始格到当前格的序列
	 * @param beginCell 起始格
	 * @param initCell 当前格，相对起始格的位置
	 * @return 单元格序列
	 */
	public Sequence getCells(CalcNormalCell beginCell, CalcNormalCell initCell) {
		int sourceRow1 = beginCell.getSourceRow();
		int sourceRow2 = initCell.getSourceRow();
		
		int currCol;
		int ssRow;
		// Same choice of column and template row as the value form; the cells themselves are
		// returned.
		if (dataCalc.getRowLevel(sourceRow1) < dataCalc.getRowLevel(sourceRow2)) {
			ssRow = sourceRow2;					// 层次较深的格子的源行
			currCol = initCell.getCol();
		} else {
			ssRow = sourceRow1;
			currCol = beginCell.getCol();
		}
		
		Matrix cells = cellMatrix;
		Sequence sequence = new Sequence();
		int row0 = beginCell.getRow();
		int row = initCell.getRow();
		if (row0 < row) {
			for (int r = row0; r <= row; ++r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current);
				}
			}
		} else {
			for (int r = row0; r >= row; --r) {
				CalcNormalCell current = (CalcNormalCell)cells.get(r, currCol);
				if (current.getSourceRow() == ssRow) {
					sequence.add(current);
				}
			}
		}
		
		return sequence;
	}

	
	/**
	 * 得到顺序位置，依据顺序表规则，第一格为1，一次类推
	 * @param source 需要计算的格
	 * @param curr 当前格，可以使null
	 * @return
	 */
	public int getCellSeq(CalcNormalCell source, NormalCell curr) {
		// A null curr falls back to grouping by the current cell.
		if (curr == null) {
			return getCellSeq(source);
		}
		
		// The group is the band of curr's template row.
		Band band = dataCalc.getBand(curr.getRow());

		int sourceRow = source.getSourceRow(); 
		int bandStartRow = band.start;	// 当前组的父格
		// source must belong to curr's band, otherwise an exception is thrown.
		if (sourceRow <= bandStartRow || sourceRow > band.end) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		// The position is 1 plus the number of earlier instances found after the band head. For
		// example, two earlier instances give 3.
		int seq = 1;

		// 比当前格小的格
		for (int r = source.getRow() - 1; r > 0; --r) {
			int row = sourceRowOf(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				// 遇到当前组的组头就停止了
				return seq;
			}
		}
		
		// Reached only if the scan passes row 1 without meeting the band head.
		throw new RuntimeException();
	}

	
	/**
	 * 根据格子取到当前行同组的所有格子中的顺序
	 * @param cell
	 * @return
	 */
	public int getCellSeq(CalcNormalCell cell) {
		// Position of cell among the instances of its template row, counted back from cell to the
		// group boundary.
		int sourceRow = cell.getSourceRow(); 
		int seq = 1;
		
		int currSourceRow = currentCell.getSourceRow();
		
		// 取出当前行同组的父行
		int bandStartRow;
		// If the current cell's band contains cell, stop at that band's start row. Otherwise stop
		// at the row just before cell's own band start. Unlike the two-argument form, a missing
		// stop row just counts up to row 1.
		if (isParent(currSourceRow, sourceRow)) {
			bandStartRow = dataCalc.getBandStartRow(currSourceRow);
		} else {
			bandStartRow = dataCalc.getBandStartRow(sourceRow) - 1;
		}
				
		// 比当前格小的格
		for (int r = cell.getRow() - 1; r > 0; --r) {
			int row = sourceRowOf(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				break;
			}
		}
		
		return seq;
	}

	
	/**
	 * 得到包含格子cell的同组中总共的格子数量
	 * @param cell 需要计算的格
	 * @param curr 当前格，可以为null
	 * @return
	 */
	public int getCellCount(CalcNormalCell cell, NormalCell curr) {
		// A null curr falls back to the group chosen from the current cell.
		if (curr == null) {
			return getCellCount(cell);
		}
		
		Band band = dataCalc.getBand(curr.getRow());

		int sourceRow = cell.getSourceRow(); 
		int bandStartRow = band.start;	// 当前组的父格
		int bandEndRow = band.end;
		if (sourceRow <= bandStartRow || sourceRow > bandEndRow) {
			// 需要依赖同一组中的父格的引用
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needParentCell"));
		}
		
		// Counts cell itself, the earlier instances back to the band head instance, and the later
		// ones until the band ends. For instances on rows 5, 8 and 11 of one group, any of the
		// three gives 3.
		int seq = 1;

		// 比当前格小的格
		int row0 = cell.getRow();
		for (int r = row0 - 1; r > 0; --r) {
			int row = sourceRowOf(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				// 遇到当前组的组头就停止了
				break;
			}
		}

		// 比当前格大的格
		int rowCount = getRowCount();
		// Later rows of the same band that come from other source rows are passed over. The count
		// stops at the first row outside the band.
		for (int r = row0 + 1; r <= rowCount; ++r) {
			int row = sourceRowOf(r);
			if (row == sourceRow) {
				seq++;
			} else if (row > bandStartRow && row <= bandEndRow) {
			
			} else {
				break;
			}
		}
		
		return seq;
	}

	
	/**
	 * 根据格子取到当前行同组的所有格子的数量
	 * @param cell
	 * @return
	 */
	public int getCellCount(CalcNormalCell cell) {
		// Same count as the two-argument form, with the group chosen from the current cell as in
		// getCellSeq(CalcNormalCell).
		int sourceRow = cell.getSourceRow(); 

		int currSourceRow = currentCell.getSourceRow();
		
		// 取出当前行同组的父行
		Band band;
		if (isParent(currSourceRow, sourceRow)) {
			band = dataCalc.getBand(currSourceRow);
		} else {
			int bandStart = dataCalc.getBandStartRow(sourceRow);
			// A cell in the first band has no enclosing parent group and counts as 1.
			if (bandStart == 1) {
				return 1;
			}
			band = dataCalc.getBand(bandStart - 1);
		}
	
		int bandStartRow = band.start;
		int bandEndRow = band.end;
				
		int seq = 1;

		// 比当前格小的格
		int row0 = cell.getRow();
		for (int r = row0 - 1; r > 0; --r) {
			int row = sourceRowOf(r);
			if (row == sourceRow) {
				seq++;
			} else if (row == bandStartRow) {
				break;
			}
		}
		
		// 比当前格大的格
		int rowCount = getRowCount();
		for (int r = row0 + 1; r <= rowCount; ++r) {
			int row = sourceRowOf(r);
			if (row == sourceRow) {
				seq++;
			} else if (row > bandStartRow && row <= bandEndRow) {
			
			} else {
				break;
			}
		}
		
		return seq;
	}

	/**
	 * 取与指定行源行相同的所有行的行号
	 * @param row 行号
	 * @return 行号数组
	 */
	public int[] getSiblingRows(int row) {
		// The result includes row itself, in ascending order, and spans the whole matrix rather
		// than one group.
		int sourceRow = sourceRowOf(row);
		IntArrayList list = new IntArrayList();
		int rowCount =getRowCount();
		for (int i = 1; i <= rowCount; ++i) {
			if (sourceRowOf(i) == sourceRow) {
				list.addInt(i);
			}
		}
		return list.toIntArray();
	}

	

	// 重置所有单元格
	private void resetCells() {
		// Resets only calculated cells; header cells are left alone.
		int rowCount = getRowCount();
		int colCount = getColCount();
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				getCalcCell(r, c).reset();
			}
		}
	}

	
	// 计算前的准备，只做一次
	private void prepareCalculation() {
		// Parameters are put into the context only once per instance, even across repeated
		// calculate() calls. The flag is set last, so if either step throws, the next call
		// retries.
		if (paramsPrepared) return;
		
		// 把参数和变量设置到上下文中
		dataCalc.setParamToContext();
		
		dataCalc.prepareCalculate();
		
		paramsPrepared = true;
	}

	
	/**
	 * 执行计算
	 */
	public void calculate() {
		prepareCalculation();
		// Every cell is reset before any cell is calculated, so no value from an earlier run is
		// left when cells compute.
		resetCells();

		int rowCount = getRowCount();
		int colCount = getColCount();
		// Cells are calculated row by row, left to right within each row.
		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				getCalcCell(r, c).calculate();
			}
		}
	}

	
	// 取行对应的源行号
	int sourceRowOf(int row) {
		// row must be a data row from 1 to getRowCount(). Column 0 of that row holds the
		// CalcRowCell that knows its template row.
		return ((CalcRowCell)getRowCell(row)).getSourceRow();
	}

	
	// 从startRow开始重设行单元格和普通单元格的行号
	private void resetRowNumbers(int startRow) {
		Matrix cells = cellMatrix;
		int rowCount = cells.getRowSize();
		int colCount = cells.getColSize();
		// Column 0 holds the row cell and columns from 1 hold normal cells. Both get the matrix
		// row number, starting at startRow.
		for (int r = startRow; r < rowCount; ++r) {
			((IRowCell)cells.get(r, 0)).setRow(r);
			for (int c = 1; c < colCount; ++c) {
				((INormalCell)cells.get(r, c)).setRow(r);
			}
		}
	}

	/**
	 * Holds template row numbers of the DataCalc, not matrix rows. undo shows the rows that were
	 * hidden and hides the rows that were shown, so it is correct only while those template rows
	 * keep their positions.
	 */
	private class SetVisibleUndoHandler implements UndoHandler {
		private int[] hideRows;
		private int[] showRows;

		public void setHideSrcRows(int[] rows) {
			hideRows = rows;
		}

		public void setShowSrcRows(int[] rows) {
			showRows = rows;
		}

		public void undo() {
			if (hideRows != null) {
				int count = hideRows.length;
				for (int i = 0; i < count; i++) {
					RowCell rowCell = (RowCell) dataCalc.getRowCell(hideRows[i]);
					rowCell.setVisible(true);
				}
			}

			if (showRows != null) {
				int count = showRows.length;
				for (int i = 0; i < count; i++) {
					RowCell rowCell = (RowCell) dataCalc.getRowCell(showRows[i]);
					rowCell.setVisible(false);
				}
			}
		}
	}

	private class InsertDataUndoHandler implements UndoHandler {
		/**
		 * Matrix rows of the inserted bands, in the order they were built.
		 */
		private int[] rowSeqs;

		public void setRowSeqs(int[] seqs) {
			this.rowSeqs = seqs;
		}

		/**
		 * rowSeqs are final positions, read after renumbering. Renumbering restarts at the first
		 * deleted row.
		 */
		public void undo() {
			if (rowSeqs != null && rowSeqs.length > 0) {
				cellMatrix.deleteRows(rowSeqs);
				resetRowNumbers(rowSeqs[0]);
			}
		}
	}

	/**
	 * 重置行号
	 * 
	 * @param startRow
	 * @param endRow
	 */
	private void resetRowNumbers(int startRow, int endRow) {
		// Renumbers only rows startRow..endRow inclusive, for edits that leave rows outside that
		// window in place.
		Matrix m = cellMatrix;
		int colSize = m.getColSize();

		for (int i = startRow; i <= endRow; i++) {
			IRowCell rowCell = (IRowCell) m.get(i, 0);
			rowCell.setRow(i);

			for (int c = 1; c < colSize; c++) {
				INormalCell cell = (INormalCell) m.get(i, c);
				cell.setRow(i);
			}
		}
	}

	// Inserts count copies of the source band rows firstColRow..lastColRow at insertRow
	private void insertBands(int insertRow, int firstColRow, int lastColRow, int count) {
		if (count < 1)
			return;

		// Rows needed for count copies of the template band; band 4..6 inserted twice needs 6
		// rows.
		int bandRowCount = (lastColRow - firstColRow + 1) * count;
		Matrix m = cellMatrix;
		DataCalc dc = dataCalc;
		m.insertRows(insertRow, bandRowCount);
		int colSize = m.getColSize();

		int targetRow = insertRow;
		for (int i = 0; i < count; i++) {
			for (int r = firstColRow; r <= lastColRow; r++, targetRow++) {
				// Each inserted row is built from its template row rather than copied from an
				// existing calculated row.
				CalcRowCell rowCell = new CalcRowCell((RowCell) dc.getRowCell(r));
				rowCell.setRow(targetRow);
				m.set(targetRow, 0, rowCell);

				for (int c = 1; c < colSize; c++) {
					CalcNormalCell cell = new CalcNormalCell(dc.getNormalCell(r, c));
					cell.setRow(targetRow);
					m.set(targetRow, c, cell);
				}
			}
		}

		// The inserted rows were numbered in the loop, so renumbering starts after them.
		resetRowNumbers(insertRow + bandRowCount);
	}

	// Copies the rows firstRow..lastRow to the position targetRow
	private void copyRows(int firstRow, int lastRow, int targetRow) {
		Matrix m = cellMatrix;
		int rowCount = lastRow - firstRow + 1;

		// Source rows are cloned, not removed.
		m.insertRows(targetRow, rowCount);
		// Inserting at or above the source pushes it down. Example: rows 5..6 copied to 2 are read
		// from 7..8.
		if (targetRow <= firstRow) {
			firstRow += rowCount;
			lastRow += rowCount;
		}

		int colSize = m.getColSize();
		// Copies are made with the copy constructors and get no new template binding here.
		for (int sr = firstRow; sr <= lastRow; ++sr, ++targetRow) {
			CalcRowCell rowCall = (CalcRowCell) m.get(sr, 0);
			rowCall = new CalcRowCell(rowCall);
			rowCall.setRow(targetRow);
			m.set(targetRow, 0, rowCall);

			for (int c = 1; c < colSize; c++) {
				CalcNormalCell cell = (CalcNormalCell) m.get(sr, c);
				cell = new CalcNormalCell(cell);
				cell.setRow(targetRow);
				m.set(targetRow, c, cell);
			}
		}

		// targetRow now points just past the copies.
		resetRowNumbers(targetRow);
	}

	/**
	 * Inserts one fresh row built from template row firstColRow before each position in rows.
	 * Positions refer to the matrix before the insert and must be ascending for the shift below to
	 * hold.
	 */
	private void insertSlaveRows(int[] rows, int firstColRow) {
		int count = rows.length;
		if (count == 0)
			return;

		Matrix m = cellMatrix;
		// Each earlier insertion shifts later positions by one. Example: rows {3,7} put the copies
		// at 3 and 8.
		m.insertRows(rows);

		int colSize = m.getColSize();
		RowCell srcRowCell = (RowCell) dataCalc.getRowCell(firstColRow);
		// Template cells are looked up once and reused for every inserted row; index 0 stays null.
		NormalCell[] srcCells = new NormalCell[colSize];
		for (int c = 1; c < colSize; c++) {
			srcCells[c] = dataCalc.getNormalCell(firstColRow, c);
		}

		for (int i = 0; i < count; i++) {
			int r = rows[i] + i;
			m.set(r, 0, new CalcRowCell(srcRowCell));
			for (int c = 1; c < colSize; c++) {
				NormalCell srcCell = srcCells[c];
				m.set(r, c, new CalcNormalCell(srcCell));
			}
		}

		// The new rows got no row number above. Renumbering from the first position covers them
		// and every row they pushed down.
		resetRowNumbers(rows[0]);
	}

	/**
	 * rows must be ascending positions in the current matrix. Each band goes before its row.
	 */
	private void insertSlaveRows(int[] rows, int firstColRow, int lastColRow) {
		if (firstColRow == lastColRow) {
			insertSlaveRows(rows, firstColRow);
			return;
		}

		int rCount = rows.length;
		if (rCount == 0)
			return;

		int bandRowCount = lastColRow - firstColRow + 1;
		DataCalc dc = dataCalc;

		Matrix m = cellMatrix;
		int rowSize = m.getRowSize();
		int colSize = m.getColSize();
		// A new matrix is filled instead of inserting in place. Untouched rows move over as whole
		// row arrays, keeping their cell objects.
		Matrix newMatrix = new Matrix(rowSize + rCount * bandRowCount, colSize);

		int srow = 0;
		int trow = 0;
		for (int i = 0; i < rCount; i++) {
			int row = rows[i];
			// Copies the untouched rows up to the insertion point. Example: rows {3,7} with a
			// 2-row band give old 0..2, band, old 3..6, band, old 7..end.
			for (int r = srow; r < row; r++, trow++) {
				newMatrix.setRow(trow, m.getRow(r));
			}
			for (int r = firstColRow; r <= lastColRow; r++, trow++) {
				CalcRowCell rowCell = new CalcRowCell((RowCell) dc.getRowCell(r));
				newMatrix.set(trow, 0, rowCell);

				for (int c = 1; c < colSize; c++) {
					CalcNormalCell cell = new CalcNormalCell(dc.getNormalCell(r, c));
					newMatrix.set(trow, c, cell);
				}
			}

			// The row at rows[i] is copied after its band, not skipped.
			srow = rows[i];
		}

		for (int r = srow; r < rowSize; r++, trow++) {
			newMatrix.setRow(trow, m.getRow(r));
		}

		cellMatrix = newMatrix;
		// Every inserted band lies at or after rows[0], so renumbering from there gives all new
		// cells their positions.
		resetRowNumbers(rows[0]);
	}

	/**
	 * Same layout as insertSlaveRows, but it also records where each new row ends up so undo can
	 * delete them.
	 */
	public UndoHandler insertDataBands(int[] rows, int firstColRow, int lastColRow) {
		// An empty rows array yields a handler with nothing to delete.
		int rCount = rows.length;
		if (rCount == 0)
			return new InsertDataUndoHandler();

		int bandRowCount = lastColRow - firstColRow + 1;
		DataCalc dc = dataCalc;

		Matrix m = cellMatrix;
		int rowSize = m.getRowSize();
		int colSize = m.getColSize();
		Matrix newMatrix = new Matrix(rowSize + rCount * bandRowCount, colSize);

		int srow = 0;
		int trow = 0;
		ArrayList rownew = new ArrayList();
		for (int i = 0; i < rCount; i++) {
			int row = rows[i];
			for (int r = srow; r < row; r++, trow++) {
				newMatrix.setRow(trow, m.getRow(r));
			}
			for (int r = firstColRow; r <= lastColRow; r++, trow++) {
				CalcRowCell rowCell = new CalcRowCell((RowCell) dc.getRowCell(r));
				newMatrix.set(trow, 0, rowCell);
				// Each new row header is kept so that its final position can be read after
				// renumbering.
				rownew.add(rowCell);

				for (int c = 1; c < colSize; c++) {
					CalcNormalCell cell = new CalcNormalCell(dc.getNormalCell(r, c));
					newMatrix.set(trow, c, cell);
				}
			}

			srow = rows[i];
		}

		for (int r = srow; r < rowSize; r++, trow++) {
			newMatrix.setRow(trow, m.getRow(r));
		}

		// The new matrix replaces the old one as a whole.
		cellMatrix = newMatrix;
		resetRowNumbers(rows[0]);

		// Positions are read after resetRowNumbers, so they match the new matrix.
		int[] rowSeqs = new int[rownew.size()];
		for (int i = 0; i < rowSeqs.length; i++) {
			IRowCell row = (IRowCell) rownew.get(i);
			rowSeqs[i] = row.getRow();
		}
		InsertDataUndoHandler handler = new InsertDataUndoHandler();
		handler.setRowSeqs(rowSeqs);
		return handler;
	}

	/**
	 * Writes the records of seq across columns from startCol into the matrix rows between firstRow
	 * and lastRow that come from firstRow's template row, one record per such row in order.
	 * Records left over get new band instances after the last filled one. The handler removes
	 * added columns and rows and puts back the overwritten cells and template cells.
	 */
	public UndoHandler pasteData(Sequence seq, int firstRow, int lastRow, int startCol, boolean isInsert,
			boolean isForceIn, boolean dynamicExp) {
		// An empty sequence changes nothing.
		int len = seq.length();
		if (len == 0)
			return new NullUndoHandler();

		// Only a sequence with a data structure can be pasted; anything else raises
		// engine.needPurePmt.
		DataStruct ds = seq.dataStruct();
		if (ds == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.needPurePmt"));
		}

		// Column 0 holds row cells, so data starts at column 1 or later.
		if (startCol < 1)
			startCol = 1;

		int endCol = getColCount();
		// Only normal fields count; field i goes to column startCol + i.
		int fieldCount = ds.getNormalFieldCount();
		int availableColCount = endCol - startCol + 1;
		ImportDataUndoHandler handler = new ImportDataUndoHandler();

		// Fields that do not fit either get new columns (isInsert) or are dropped. If startCol is
		// past the last column, nothing is pasted.
		if (fieldCount > availableColCount) {
			if (isInsert) {
				addCol(fieldCount - availableColCount);
				handler.setColAddCount(fieldCount - availableColCount);
			} else {
				if (availableColCount < 1)
					return new NullUndoHandler();

				fieldCount = availableColCount;
			}
		}

		// The template row of firstRow decides which matrix rows receive records.
		int firstColRow = sourceRowOf(firstRow);
		// endCol was read before addCol, so the clone and undo copies cover only the original
		// columns.
		NormalCell[] srcCells = new NormalCell[endCol - startCol + 1];
		handler.setSrcCloneCells(srcCells);

		// Deep clones of this template row's cells, from startCol to the original last column, let
		// undo write the templates back.
		for (int c = startCol, i = 0; c <= endCol; c++, i++) {
			srcCells[i] = (NormalCell) dataCalc.getNormalCell(firstColRow, c).deepClone();
		}

		// seqNo is the 1-based index of the next record to write.
		int seqNo = 1;
		// last row that received a record
		int row = firstRow;
		Matrix m = cellMatrix;
		ArrayList list = new ArrayList();
		// lastRow is clamped to the row count.
		if (lastRow > this.getRowCount()) {
			lastRow = this.getRowCount();
		}

		// isForceIn also overwrites linkage-calc cells. Otherwise those cells keep their values.
		if (isForceIn) {
			for (int curRow = firstRow; curRow <= lastRow; curRow++) {
				CalcRowCell calcRowCell = (CalcRowCell) m.get(curRow, 0);
				// Only one row per band receives a record: the one built from firstColRow.
				if (calcRowCell.getSourceRow() != firstColRow)
					continue;

				Record r = (Record) seq.get(seqNo);
				for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(curRow, c);
					// A copy of the cell taken before writing is kept for undo. Cells in columns
					// added above are not saved, because undo removes those columns.
					if (c <= endCol)
						list.add(new CalcNormalCell(cell));
					Object obj = r.getFieldValue(i);
					// With dynamicExp, a string starting with "=" becomes an expression without
					// the "=". Example: "=A1+1" is stored as "A1+1".
					if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
						cell.setExpString(((String) obj).substring(1));
					} else {
						cell.setRealValue(obj);
					}
				}

				seqNo++;
				row = curRow;
				// Stops once every record has been used.
				if (seqNo > len)
					break;
			}
		} else {
			for (int curRow = firstRow; curRow <= lastRow; curRow++) {
				CalcRowCell calcRowCell = (CalcRowCell) m.get(curRow, 0);
				if (calcRowCell.getSourceRow() != firstColRow)
					continue;

				Record r = (Record) seq.get(seqNo);
				for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(curRow, c);
					// Linkage-calc cells are neither overwritten nor saved for undo.
					if (!cell.isLinkageCalc()) {
						if (c <= endCol)
							list.add(new CalcNormalCell(cell));
						Object obj = r.getFieldValue(i);
						if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
							cell.setExpString(((String) obj).substring(1));
						} else {
							cell.setRealValue(obj);
						}
					}
				}

				seqNo++;
				row = curRow;
				if (seqNo > len)
					break;
			}
		}

		// Records left over get new bands inserted after the band holding the last filled row.
		if (seqNo <= len) {
			// Leftover records need new band instances, so the band containing firstColRow is
			// repeated once per record.
			Band band = dataCalc.getBand(firstColRow);
			int startRow = band.start;
			int endRow = band.end;
			int bandRowCount = endRow - startRow + 1;

			// findBandEnd gives the last row of the instance holding the last filled row, so the
			// new bands follow that instance.
			int insRow = findBandEnd(row, startRow, endRow) + 1;
			int insertRowCount = len - seqNo + 1;
			insertBands(insRow, startRow, endRow, insertRowCount);
			handler.setRowInsertInfo(insRow, bandRowCount * insertRowCount);

			if (isForceIn) {
				// s is the data row inside each new band. Example: band 4..6, firstColRow 5,
				// insRow 10 puts records at rows 11, 14, 17.
				for (int r = seqNo, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
					Record record = (Record) seq.get(r);
					for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
						CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
						Object obj = record.getFieldValue(i);
						if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
							cell.setExpString(((String) obj).substring(1));
						} else {
							cell.setRealValue(obj);
						}
					}
				}
			} else {
				for (int r = seqNo, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
					Record record = (Record) seq.get(r);
					for (int i = 0, c = startCol; i < fieldCount; i++, c++) {
						CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
						if (cell.isLinkageCalc())
							continue;
						Object obj = record.getFieldValue(i);
						if (dynamicExp && obj instanceof String && ((String) obj).startsWith("=")) {
							cell.setExpString(((String) obj).substring(1));
						} else {
							cell.setRealValue(obj);
						}
					}
				}
			}
		}

		int calsize = list.size();
		if (calsize > 0) {
			CalcNormalCell[] modifycells = new CalcNormalCell[calsize];
			list.toArray(modifycells);
			handler.setModifyCells(modifycells);
		}

		return handler;
	}

	/**
	 * Every record goes into a newly inserted band. Existing rows are never overwritten, and
	 * strings are stored as plain values.
	 */
	public UndoHandler importData(Sequence seq, int currRow, int firstCol, boolean isInsert, boolean isForceIn) {
		int len = seq.length();
		if (len == 0)
			return new NullUndoHandler();

		DataStruct ds = seq.dataStruct();
		if (ds == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.needPurePmt"));
		}

		if (firstCol < 1)
			firstCol = 1;

		int endCol = getColCount();
		int fieldCount = ds.getNormalFieldCount();
		int availableColCount = endCol - firstCol + 1;
		ImportDataUndoHandler handler = new ImportDataUndoHandler();

		if (fieldCount > availableColCount) {
			if (isInsert) {
				addCol(fieldCount - availableColCount);
				handler.setColAddCount(fieldCount - availableColCount);
			} else {
				if (availableColCount < 1)
					return new NullUndoHandler();

				fieldCount = availableColCount;
			}
		}

		// Records go into bands built from the template band that contains currRow's template row.
		int firstColRow = sourceRowOf(currRow);
		NormalCell[] srcCells = new NormalCell[endCol - firstCol + 1];
		handler.setSrcCloneCells(srcCells);

		for (int c = firstCol, i = 0; c <= endCol; c++, i++) {
			srcCells[i] = (NormalCell) dataCalc.getNormalCell(firstColRow, c).deepClone();
		}

		Band band = dataCalc.getBand(firstColRow);
		int startRow = band.start;
		int endRow = band.end;
		int bandRowCount = endRow - startRow + 1;

		int insRow = -1;
		// Walks up from currRow to the nearest row whose band starts at startRow. New bands are
		// inserted before it.
		for (int i = currRow; i > 0; i--) {
			if (sourceRowOf(i) == startRow) {
				insRow = i;
				break;
			}
		}

		Matrix m = cellMatrix;
		// len bands are inserted, one per record, starting at insRow.
		insertBands(insRow, startRow, endRow, len);
		handler.setRowInsertInfo(insRow, bandRowCount * len);
		if (isForceIn) {
			// s is the data row inside each new band, found with the same offset arithmetic as in
			// pasteData.
			for (int r = 1, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
				Record record = (Record) seq.get(r);
				for (int i = 0, c = firstCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
					cell.setRealValue(record.getFieldValue(i));
				}
			}
		} else {
			for (int r = 1, s = insRow + firstColRow - startRow; r <= len; r++, s += bandRowCount) {
				Record record = (Record) seq.get(r);
				for (int i = 0, c = firstCol; i < fieldCount; i++, c++) {
					CalcNormalCell cell = (CalcNormalCell) m.get(s, c);
					if (cell.isLinkageCalc())
						continue;
					cell.setRealValue(record.getFieldValue(i));
				}
			}
		}

		return handler;
	}

	/**
	 * Row 1 supplies the field names as text. Rows 2 and up become records.
	 */
	public Table toTable() {
		int rowCount = this.getRowCount();
		int colCount = this.getColCount();

		// Field names come from the values on row 1, turned into text by Variant.toString.
		String[] fields = new String[colCount];
		for (int i = 1; i <= colCount; ++i) {
			Object value = getCell(1, i).getValue();
			fields[i - 1] = Variant.toString(value);
		}

		// The records for rows 2 and up are added below with newLast.
		Table table = new Table(fields, rowCount - 1);

		for (int i = 2; i <= rowCount; ++i) {
			Record r = table.newLast();
			for (int j = 1; j <= colCount; ++j) {
				INormalCell cell = getCell(i, j);
				r.setNormalFieldValue(j - 1, cell.getValue());
			}
		}

		return table;
	}

	/**
	 * Rows deeper than level are hidden and all others are shown. Only rows whose state changed
	 * are recorded, so undo reverses exactly those.
	 */
	public UndoHandler hideSub(int level) {
		// Works on the template row cells of the DataCalc, so visibility changes apply per
		// template row rather than per matrix row.
		DataCalc dc = dataCalc;
		IntArrayList hideRows = new IntArrayList();
		IntArrayList showRows = new IntArrayList();
		int rowCount = dc.getRowCount();
		for (int i = 1; i <= rowCount; i++) {
			RowCell rowCell = (RowCell) dc.getRowCell(i);
			int rowLevel = rowCell.getLevel();
			if (rowLevel > level) {
				if (rowCell.isVisible()) {
					rowCell.setVisible(false);
					hideRows.addInt(i);
				}
			} else {
				if (!rowCell.isVisible()) {
					rowCell.setVisible(true);
					showRows.addInt(i);
				}
			}
		}

		SetVisibleUndoHandler handler = new SetVisibleUndoHandler();
		handler.setHideSrcRows(hideRows.toIntArray());
		handler.setShowSrcRows(showRows.toIntArray());
		return handler;
	}

	/**
	 * Only non-master rows at exactly this level are affected.
	 */
	public UndoHandler hideSlave(int level) {
		DataCalc dc = dataCalc;
		IntArrayList hideRows = new IntArrayList();
		int rowCount = dc.getRowCount();

		for (int i = 1; i <= rowCount; i++) {
			RowCell rowCell = (RowCell) dc.getRowCell(i);
			if (rowCell.getLevel() == level && !rowCell.isMasterRow()) {
				if (rowCell.isVisible()) {
					rowCell.setVisible(false);
					hideRows.addInt(i);
				}
			}
		}

		SetVisibleUndoHandler handler = new SetVisibleUndoHandler();
		handler.setHideSrcRows(hideRows.toIntArray());
		return handler;
	}

	/**
	 * Counterpart of hideSlave. It shows the non-master rows at exactly this level that were
	 * hidden, and the handler hides them again on undo.
	 */
	public UndoHandler showSlave(int level) {
		DataCalc dc = dataCalc;
		IntArrayList showRows = new IntArrayList();
		int rowCount = dc.getRowCount();

		for (int i = 1; i <= rowCount; i++) {
			RowCell rowCell = (RowCell) dc.getRowCell(i);
			if (rowCell.getLevel() == level && !rowCell.isMasterRow()) {
				if (!rowCell.isVisible()) {
					rowCell.setVisible(true);
					showRows.addInt(i);
				}
			}
		}

		SetVisibleUndoHandler handler = new SetVisibleUndoHandler();
		handler.setShowSrcRows(showRows.toIntArray());
		return handler;
	}

	/**
	 * Calc rows built from insertBefore are collected before the insert, while their positions
	 * still match the current matrix. Row 0 is skipped.
	 */
	public UndoHandler insertSlaveBeforeRow(int row, int count) {
		// level is read before the insert because the new rows take insertBefore's place and must
		// share its level.
		RowCell insertBefore = (RowCell) dataCalc.getRowCell(row);
		int level = insertBefore.getLevel();

		Matrix m = cellMatrix;
		IntArrayList rowList = new IntArrayList();
		int rowSize = m.getRowSize();
		for (int i = 1; i < rowSize; i++) {
			CalcRowCell rowCell = (CalcRowCell) m.get(i, 0);
			// Compares by identity, so only copies of this exact source row match.
			if (rowCell.getSourceCell() == insertBefore) {
				rowList.addInt(i);
			}
		}

		// After the insert the new template rows occupy row..row+count-1, so getRowCell(row)
		// returns the first new row and insertBefore has moved down by count.
		dataCalc.insertRow(row, count);
		InsertSlavesUndoHandler handler = new InsertSlavesUndoHandler();
		RowCell firstRowCell = (RowCell) dataCalc.getRowCell(row);
		firstRowCell.setLevel(level);
		// The master flag moves to the first new row, so the master stays first in the group.
		if (insertBefore.isMasterRow()) {
			insertBefore.setMasterRow(false);
			firstRowCell.setMasterRow(true);
			// Once undo removes the new rows, insertBefore is back at index row, so undo restores
			// the master flag there.
			handler.setOldMainRow(row);
		}

		for (int i = 1; i < count; i++) {
			RowCell rowCell = (RowCell) dataCalc.getRowCell(row + i);
			rowCell.setLevel(level);
		}
		// Row-merged cells that end just above the insert point are widened to cover the new rows.
		adjustRowMerge(row, count);
		int endRow = row + count - 1;

		// Slave bands go before every calc copy of insertBefore.
		insertSlaveRows(rowList.toIntArray(), row, endRow);
		handler.setInsertInfo(row, endRow);
		return handler;
	}

	/**
	 * Adds count template rows right after template row r at r's level, and one fresh block of
	 * them after every matrix row built from r.
	 */
	public UndoHandler insertSlaveAfterRow(int r, int count) {
		Matrix m = cellMatrix;
		RowCell slave = (RowCell)dataCalc.getRowCell(r);
		int level = slave.getLevel();

		// 记录源行为此行的所有方格行的下一行
		int rowSize = m.getRowSize();
		IntArrayList list = new IntArrayList();
		// Row 0 is skipped; column 0 of each later row holds the row cell.
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceCell() == slave) {
				// i + 1 is the matrix row just after each copy of r, which is where the new rows
				// go.
				list.addInt(i + 1);
			}
		}

		// 在数据核中插入行
		int insertStart = r + 1;
		dataCalc.insertRow(insertStart, count);

		// 根据插入的数据核子行设置层数
		for (int i = 0; i < count; ++i) {
			slave = (RowCell)dataCalc.getRowCell(insertStart + i);
			slave.setLevel(level);
		}
		
		// 替换插入行的替换标记以及插入行的方格
		adjustRowMerge(insertStart, count);
		
		// 在记录的各位置插入新行对应的方格
		int insertEnd = insertStart + count - 1;
		insertSlaveRows(list.toIntArray(), insertStart, insertEnd);
		
		// 记录得到回退信息
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		undo.setInsertInfo(insertStart, insertEnd);
		return undo;
	}

	/**
	 * Appends count template rows at the end of the band containing r, at the level of the band's
	 * first row, and inserts matching matrix rows after every instance of that band.
	 */
	public UndoHandler insertSlaveAfterSub(int r, int count) {
		// 源行所在的子表指定在数据核中的范围
		Band band = dataCalc.getBand(r);
		int bandStart = band.start;
		int bandEnd = band.end;

		// 新的子行插入到此子集的尾部
		int insertStart = bandEnd + 1;

		// 在数据核中插入的行的层数由源行的层数决定
		int level = dataCalc.getRowLevel(bandStart);

		// 记录同属此子集的所有区域的尾行的下一行
		Matrix m = cellMatrix;
		int rowSize = m.getRowSize();
		IntArrayList list = new IntArrayList();
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceRow() == bandStart) {
				// 跳到此区域的尾行
				i = findBandEnd(i, bandStart, bandEnd);
				
				// The position recorded is the row after the region's last row, so new rows land
				// just below each region.
				list.addInt(i + 1);
			}
		}

		// 在数据核中插入行
		dataCalc.insertRow(insertStart, count);

		// 根据插入的子行设置层数
		for (int i = 0; i < count; ++i) {
			RowCell slave = (RowCell)dataCalc.getRowCell(insertStart + i);
			slave.setLevel(level);
		}

		// 替换插入行的替换标记以及插入行的方格
		adjustRowMerge(insertStart, count);

		// 在记录的各位置插入新行对应的方格
		int insertEnd = bandEnd + count;
		// insertEnd equals insertStart + count - 1.
		insertSlaveRows(list.toIntArray(), insertStart, insertEnd);

		// 记录得到回退信息
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		undo.setInsertInfo(insertStart, insertEnd);
		return undo;
	}

	/**
	 * 复制记录（行）
	 * @param r int
	 * @return UndoHandler
	 */
	private UndoHandler duplicateRow(int r) {
		// Inserts a copy of template row r below it, and a copy of each matrix row built from r
		// right below that row, keeping the values of the original calculated row.
		Matrix m = cellMatrix;
		RowCell rowCell = (RowCell)dataCalc.getRowCell(r);
		
		// 记录源行为此行的所有方格行的下一行
		IntArrayList list = new IntArrayList();
		int rowSize = m.getRowSize();
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceCell() == rowCell) {
				list.addInt(i + 1);
			}
		}

		int[] insertList = list.toIntArray();
		int insertCount = insertList.length;
		// No grid row is sourced from r, so nothing is copied.
		if (insertCount == 0) {
			return new NullUndoHandler();
		}

		// 在数据核中插入行
		DataCalc dc = this.dataCalc;
		// The DataCalc places the duplicate of template row r at r + 1.
		dc.duplicateRowBand(r, r);

		// 替换插入行的替换标记以及插入行的方格
		int insertStart = r + 1;
		adjustRowMerge(r, 1);

		// 记录插入行需要关联的数据核方格
		int colSize = m.getColSize();
		rowCell = (RowCell)dc.getRowCell(insertStart);
		NormalCell[] cells = new NormalCell[colSize];
		// Column 0 is left null because it holds the row cell, not a normal cell.
		for (int i = 1; i < colSize; ++i) {
			cells[i] = dc.getNormalCell(insertStart, i);
		}

		// 复制相同内容行信息到所有插入行
		m.insertRows(insertList);
		for (int i = 0; i < insertCount; ++i) {
			// Each earlier insertion pushes later recorded positions down by one, so the i-th
			// position moves by i. For example, recorded positions {3, 7} receive new rows at 3
			// and 8, copied from rows 2 and 7.
			int dstRow = insertList[i] + i;
			int srcRow = dstRow - 1;

			CalcRowCell destRowCell = (CalcRowCell)m.get(srcRow, 0);
			CalcRowCell rowCalcCell = new CalcRowCell(destRowCell);
			// The new matrix row keeps the values of the row above it but is rebound to the
			// duplicated template row.
			rowCalcCell.setSourceCell(rowCell);
			m.set(dstRow, 0, rowCalcCell);

			for (int j = 1; j < colSize; ++j) {
				CalcNormalCell c = (CalcNormalCell)m.get(srcRow, j);
				CalcNormalCell calcCell = new CalcNormalCell(c);
				calcCell.setSourceCell(cells[j]);
				m.set(dstRow, j, calcCell);
			}
		}

		resetRowNumbers(insertList[0]);

		// 记录得到回退信息
		InsertSlaveUndoHandler slaveUndo = new InsertSlaveUndoHandler();
		slaveUndo.setInsertSrcRow(insertStart);
		// Undo removes every matrix row built from insertStart, then that template row.
		return slaveUndo;
	}

	/**
	 * 复制区域（子行及其下层行）
	 * @param bStart int
	 * @param bEnd int
	 * @return UndoHandler
	 */
	private UndoHandler duplicateRegion(int bStart, int bEnd) {
		// Duplicates template rows bStart..bEnd below bEnd, and copies every matrix instance of
		// that region right after itself, rebinding the copies to the duplicated template rows.
		Matrix m = cellMatrix;
		int oldRowSize = m.getRowSize();
		int colSize = m.getColSize();
		
		// 计算插入行数
		int insertRowCount = 0;
		List sections = new ArrayList();
		for (int i = 1; i < oldRowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			// Each instance begins at a row built from bStart and ends where findBandEnd stops.
			if (cell.getSourceRow() == bStart) {
				int end = findBandEnd(i, bStart, bEnd);
				sections.add(new Band(i, end));

				// 插入行数
				insertRowCount += end - i + 1;

				// 跳到此区域的尾行
				i = end;
			}
		}

		if (insertRowCount == 0) {
			return new NullUndoHandler();
		}

		// 记录要复制的区域
		int secSize = sections.size();
		Band[] bands = new Band[secSize];
		sections.toArray(bands);

		// 在数据核中插入行
		DataCalc dc = this.dataCalc;
		dc.duplicateRowBand(bStart, bEnd);

		// 替换插入行的替换标记以及插入行的方格
		adjustRowMerge(bStart, bEnd - bStart + 1);

		// 准备空的方格矩阵
		Matrix newMatrix = new Matrix(oldRowSize + insertRowCount, colSize);

		// 复制前部老的记录
		int oldRow = 0, newRow = 0;
		int rr = 0;
		for (int i = 0; i < secSize; ++i) {
			Band band = bands[i];
			// Old rows up to and including this section's last row are carried over. The copy is
			// placed directly after them.
			for (int r = rr; r <= band.end; ++r) {
				newMatrix.setRow(newRow++, m.getRow(oldRow++));
			}

			// 创建复制的子区域
			int rInc = bEnd - bStart + 1;
			for (int r = band.start; r <= band.end; ++r, ++newRow) {
				// 根据原源行创建新的源行
				CalcRowCell cell = (CalcRowCell)m.get(r, 0);
				CalcRowCell newCell = new CalcRowCell(cell);
				// The duplicated template rows follow bEnd, so each copy's template row is its
				// original plus the region height. For region 4..6, row 5 maps to 8.
				int srcRow = cell.getSourceRow() + rInc;
				newCell.setSourceCell((RowCell)dc.getRowCell(srcRow));
				newMatrix.set(newRow, 0, newCell);
				
				// 复制对应的方格
				for (int c = 1; c < colSize; ++c) {
					CalcNormalCell calcCell = (CalcNormalCell)m.get(r, c);
					CalcNormalCell newCalcCell = new CalcNormalCell(calcCell);
					newCalcCell.setSourceCell(dc.getNormalCell(srcRow, c));
					newMatrix.set(newRow, c, newCalcCell);
				}
			}
			
			rr = band.end + 1;
		}

		// 复制末节老的记录
		for (int r = rr; r < oldRowSize; ++r) {
			newMatrix.setRow(newRow++, m.getRow(oldRow++));
		}
		cellMatrix = newMatrix;

		// 重设无效的替换标记
		resetRowNumbers(bands[0].end + 1);

		// 记录得到回退信息
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		// The inserted data rows follow bEnd and are as many as the region has. For example, 4..6
		// yields the range 7..9.
		undo.setInsertInfo(bEnd + 1, bEnd + bEnd - bStart + 1);
		return undo;
	}

	public UndoHandler duplicatePiece(int r) {
		int end = dataCalc.getSubEndRow(r);
		// A row with no deeper rows beneath it is copied alone. Otherwise its whole region is
		// copied.
		if (r == end) {
			return duplicateRow(r);
		} else {
			return duplicateRegion(r, end);
		}
	}

	
	/**
	 * 取得指定区域的结束行
	 * @param r int
	 * @return int
	 */
	public int getSubEndRow(int r) {
		// The region ends just before the next row whose level is not deeper than r's level, or at
		// the last row. For example, levels 1,2,2,1 starting at a level-1 row give an end two rows
		// down.
		int level = getRowLevel(r);
		int rowCount = getRowCount();
		for (int i = r + 1; i <= rowCount; ++i) {
			if (getRowLevel(i) <= level) {
				return i - 1;
			}
		}

		return rowCount;
	}

	/**
	 * 复制到根行
	 * @param bandFirstRow int
	 * @param bandSecondRow int
	 * @return UndoHandler
	 */
	public UndoHandler copyRecordToRoot(int bandFirstRow, int bandSecondRow) {
		// Copies matrix rows bandFirstRow..bandSecondRow to the end of the sheet, or before its
		// last row when that row is at root level, together with a copy of the template rows they
		// use.
		int rowCount = getRowCount();
		int insertRow, insertDataRow;
		// Append after the last row when the band reaches the end or the last row is not root
		// level. Otherwise insert at the last row's position.
		if (bandSecondRow == rowCount || getRowLevel(rowCount) > 0) {
			insertRow = rowCount + 1;
			insertDataRow = dataCalc.getRowCount() + 1;
		} else {
			insertRow = rowCount;
			insertDataRow = sourceRowOf(insertRow);
		}
		
		// bStart is the template row of the first copied matrix row. Later rows may extend the
		// region only within that band.
		int bStart = sourceRowOf(bandFirstRow);
		Band band = dataCalc.getBand(bStart);

		// 首行要作为替换标记的源行
		int bEnd = bStart;
		// The first row fixes bStart, and later rows only extend bEnd. A data row outside the
		// first row's band, or before bStart, makes the whole copy a no-op.
		for (int i = bandFirstRow + 1; i <= bandSecondRow; ++i) {
			int dRow = sourceRowOf(i);
			if (dRow > bEnd) {
				// 检查是否跨子集了
				if (dRow > band.end) {
					return new NullUndoHandler();
				}
				
				bEnd = dRow;
			} else if (dRow < bStart) {
				// 检查是否跨子集了
				return new NullUndoHandler();
			}
		}

		// 在数据核中插入行
		DataCalc dc = this.dataCalc;
		// The DataCalc places copies of template rows bStart..bEnd at insertDataRow; the undo
		// range set below removes exactly those rows.
		dc.moveRowBand(bStart, bEnd, insertDataRow);

		// 如果在源区域前面插入的行，那么源区域相应后移了
		if (bStart > insertDataRow) {
			int regionRowCount = bEnd - bStart + 1;
			bStart += regionRowCount;
			bEnd += regionRowCount;
		}

		// 插入行相对源行的偏移
		int rowInc = insertDataRow - bStart;

		Matrix m = cellMatrix;
		int colSize = m.getColSize();
		int regionRowCount = bandSecondRow - bandFirstRow + 1;
		// The copies go into matrix rows opened at insertRow.
		m.insertRows(insertRow, regionRowCount);
		// 如果在源区域前面插入的行，那么源区域相应后移了
		if (bandFirstRow > insertRow) {
			bandFirstRow += regionRowCount;
			bandSecondRow += regionRowCount;
		}

		// 复制所有行和方格信息到所有插入行
		for (int i = bandFirstRow, dstRow = insertRow; i <= bandSecondRow; ++i, ++dstRow) {
			CalcRowCell srcRowCell = (CalcRowCell)m.get(i, 0);
			CalcRowCell destRowCell = new CalcRowCell(srcRowCell);
			// rowInc moves each copied row's template row onto its duplicate; bStart 4 copied to
			// 10 gives an offset of 6.
			int srcRow = srcRowCell.getSourceRow() + rowInc;
			destRowCell.setSourceCell((RowCell)dc.getRowCell(srcRow));
			m.set(dstRow, 0, destRowCell);
			
			// 复制对应的方格
			for (int j = 1; j < colSize; ++j) {
				CalcNormalCell c = (CalcNormalCell)m.get(i, j);
				CalcNormalCell calcCell = new CalcNormalCell(c);
				calcCell.setSourceCell(dc.getNormalCell(srcRow, j));
				m.set(dstRow, j, calcCell);
			}
		}

		resetRowNumbers(insertRow);
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		// The undo range spans exactly the inserted data rows, bEnd-bStart+1 of them.
		undo.setInsertInfo(insertDataRow, insertDataRow + bEnd - bStart);
		return undo;
	}

	/**
	 * 交换两个区域的内容
	 * @param r1 第一个区域的首行行号
	 * @param end1 第一个区域的尾行行号
	 * @param r2 第二个区域的首行行号
	 * @param end2 第二个区域的尾行行号
	 */
	private UndoHandler exchangeBands(int r1, int end1, int r2, int end2) {
		// Swaps the matrix instances of template regions r1..end1 and r2..end2 wherever an
		// instance of the first is followed by one of the second. After all matrix pairs are
		// swapped, the template regions themselves are swapped once.
		Matrix m = cellMatrix;
		int rowSize = m.getRowSize();
		for (int i = 1; i < rowSize; ++i) {
			CalcRowCell cell = (CalcRowCell)m.get(i, 0);
			if (cell.getSourceRow() == r1) {
				int bStart1 = i;
				int bEnd1 = findBandEnd(i, r1, end1);

				// Search for the second region only after the first ends. Setting i to bEnd2 lets
				// the outer loop continue past the exchanged pair, so every matching pair is
				// swapped.
				for (i = bEnd1 + 1; i < rowSize; ++i) {
					cell = (CalcRowCell)m.get(i, 0);
					if (cell.getSourceRow() == r2) {
						int bStart2 = i;
						int bEnd2 = findBandEnd(i, r2, end2);
						i = bEnd2;

						// Regions of different height shift the rows between them. That is why
						// marks are readjusted over the whole span bStart1..bEnd2.
						m.exchangeArea(bStart1, bEnd1, bStart2, bEnd2);

						// 调整不正确的方格替换标记
						resetRowNumbers(bStart1, bEnd2);
						break;
					}
				}
			}
		}

		// 交换数据核中的内容
		dataCalc.exchangeRowArea(r1, end1, r2, end2);
		
		ExchangeBandUndoHandler undo = new ExchangeBandUndoHandler();
		undo.setBandInfo(r1, end1, r2, end2);
		return undo;
	}

	/**
	 * 交换两个同级的子行
	 * @param r1 第一个子行的行号
	 * @param r2 第二个子行的行号
	 */
	public UndoHandler exchangeSlave(int r1, int r2) {
		// An identical row, or rows at different levels, cannot be exchanged, and returns an undo
		// that does nothing.
		if (r1 == r2) {
			return new NullUndoHandler();
		}
		
		// 同级判断
		if (dataCalc.getRowLevel(r1) != dataCalc.getRowLevel(r2)) {
			return new NullUndoHandler();
		}
		
		// 保证r1 < r2
		if (r1 > r2) {
			int t = r1;
			r1 = r2;
			r2 = t;
		}

		// 取得这两个子集的结束行
		int end1 = dataCalc.getSubEndRow(r1);
		int end2 = dataCalc.getSubEndRow(r2);

		return exchangeBands(r1, end1, r2, end2);
	}

	/**
	 * 插入相同的内容格
	 */
	public UndoHandler insertHomocell(CalcNormalCell[] cells, int row) {
		// Adds one band instance after the last row at or above row that belongs to the selected
		// cells' band, then shifts the selected cells' values down by one instance of their
		// template row, leaving the first selected cells empty. All cells must share one band and
		// level.
		int count = cells.length;
		int[] cols = new int[count];
		int[] rows = new int[count];
		int[] srcRows = new int[count];
		
		// 先检查是否是同一子表内的
		Band band = dataCalc.getBand(cells[0].getSourceRow());
		int bStart = band.start;
		int bEnd = band.end;
		int level = dataCalc.getRowLevel(bStart);
		for (int i = 0; i < count; ++i) {
			srcRows[i] = cells[i].getSourceRow();

			// 判断是否在同一子表范围内
			if (srcRows[i] < bStart || srcRows[i] > bEnd || dataCalc.getRowLevel(srcRows[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
			
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getRow();
		}
		
		Matrix m = cellMatrix;

		// 向上找到最近的属于此区域的行，在其后插入
		int r = row;
		int insertStart = -1;
		// Searches upward from row. If no row above has its source in the band, insertStart stays
		// -1.
		for (; r > 0; --r) {
			CalcRowCell rowCell = (CalcRowCell)m.get(r, 0);
			int sourceRow = rowCell.getSourceRow();
			if (sourceRow <= bEnd && sourceRow >= bStart) {
				insertStart = r + 1;
				break;
			}
		}

		// 插入一组区域行
		insertBands(insertStart, bStart, bEnd, 1);
		
		// 记录得到回退信息
		InsertHomocellUndoHandler undo = new InsertHomocellUndoHandler();
		undo.setRowInsertInfo(insertStart, bEnd - bStart + 1);
		undo.setCellInfo(rows, cols);

		// 将值依次下移到后一个相同源格
		CalcNormalCell[] cs = new CalcNormalCell[count];
		for (int i = 0; i < count; ++i) {
			// The inserted group mirrors the band row by row, so a source row's cell lies at the
			// same offset from insertStart. For example, with bStart=10 and source row 12, it is
			// insertStart+2.
			cs[i] = (CalcNormalCell)m.get(insertStart + srcRows[i] - bStart, cols[i]);
			// The fresh copies in the new group are marked calculated before they receive shifted
			// values.
			cs[i].setCalculated(true);
		}

		int rowStart = cells[0].getRow();
		// Walk upward from the new group to the first selected cell's row. Each value moves to the
		// next same-source cell below it, and cs[i] then becomes the cell that receives the
		// following value.
		for (; r >= rowStart; --r) {
			CalcRowCell rowCell = (CalcRowCell)m.get(r, 0);
			int sourceRow = rowCell.getSourceRow();
			for (int i = 0; i < count; ++i) {
				if (sourceRow == srcRows[i]) {
					CalcNormalCell c = (CalcNormalCell)m.get(r, cols[i]);
					cs[i].setValueOnly(c.getValue(false));
					cs[i] = c;
				}
			}
		}

		// 清除原来相同源格的值
		for (int i = 0; i < count; ++i) {
			// The earliest same-source cells are emptied once their values have moved down.
			cells[i].setValueOnly(null);
		}
		
		return undo;
	}

	
	/**
	 * 删除相同内容格
	 * @param cells
	 */
	public UndoHandler removeHomocell(CalcNormalCell[] cells, int row) {
		// Reverse of insertHomocell. Each selected cell takes the value of the next instance
		// below, from the instance after the first cell's band down to row, and the last instance
		// is cleared. The removed values are kept for undo.
		int count = cells.length;
		int[] cols = new int[count];
		int[] rows = new int[count];
		int[] srcRows = new int[count];
		Object[] values = new Object[count];
		
		// 先检查是否是同一子表内的
		Band band = dataCalc.getBand(cells[0].getSourceRow());
		int bStart = band.start;
		int bEnd = band.end;
		int level = dataCalc.getRowLevel(bStart);
		for (int i = 0; i < count; ++i) {
			srcRows[i] = cells[i].getSourceRow();
			
			// 判断是否在同一子表范围内
			if (srcRows[i] < bStart || srcRows[i] > bEnd || dataCalc.getRowLevel(srcRows[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
			
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getRow();
			// The values are kept for the undo handler before any are overwritten.
			values[i] = cells[i].getValue(false);
		}

		// 复制新的源格备用
		CalcNormalCell[] cs = new CalcNormalCell[count];
		// This works on a separate array so that advancing cs[i] leaves the caller's array
		// untouched.
		System.arraycopy(cells, 0, cs, 0, count);

		Matrix m = cellMatrix;

		// 将值依次上移到前一个相同源格
		for (int r = findBandEnd(rows[0], bStart, bEnd) + 1; r <= row; ++r) {
			CalcRowCell rowCell = (CalcRowCell)m.get(r, 0);
			int sourceRow = rowCell.getSourceRow();
			for (int i = 0; i < count; ++i) {
				if (sourceRow == srcRows[i]) {
					CalcNormalCell c = (CalcNormalCell)m.get(r, cols[i]);
					cs[i].setValueOnly(c.getValue(false));
					cs[i] = c;
				}
			}
		}
		
		// 清除最后一个相同源格的值
		for (int i = 0; i < count; ++i) {
			cs[i].setValueOnly(null);
		}

		// 记录得到回退信息
		RemoveHomocellUndoHandler undo = new RemoveHomocellUndoHandler();
		undo.setCellInfo(rows, cols, values);
		undo.setEndRow(row);
		return undo;
	}

	/**
	 * Inserts count fresh instances of the template band containing beginRow's template row,
	 * before or after the instance that holds beginRow.
	 */
	public UndoHandler insertData(int beginRow, int count, boolean insertBefore) {
		// 关联到数据核，确定插入行到某个子表中
		Band band = dataCalc.getBand(sourceRowOf(beginRow));
		int bStart = band.start;
		int bEnd = band.end;

		// 在插入子表一行或上或下插入
		band = findBand(beginRow, bStart, bEnd);
		
		// insertBefore puts the new instances before the instance's first row; otherwise they go
		// after its last row.
		int insertPos = insertBefore ? band.start : band.end + 1;
		insertBands(insertPos, bStart, bEnd, count);
		
		// 记录得到回退信息
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		// Each inserted group repeats the whole band. For example, a 3-row band inserted twice
		// adds 6 rows.
		undo.setRowInsertInfo(insertPos, (bEnd - bStart + 1) * count);
		return undo;
	}

	/**
	 * 复制指定区域的数据
	 * @param bandFirstRow int
	 * @param bandSecondRow int
	 * @param insertBeginRow int
	 * @param insertBefore boolean
	 * @return UndoHandler
	 */
	public UndoHandler copyDataTo(int bandFirstRow, int bandSecondRow, int insertBeginRow, boolean insertBefore) {
		// 获取源行在数据核中的映射
		int bStart = sourceRowOf(bandFirstRow);
		// 数据核中被插入的区域
		int dStart = sourceRowOf(insertBeginRow);

		// 不同子表且结构不同时不能插入
		int dataBStart = dataCalc.getBandStartRow(dStart);
		// bsTo describes the band that holds insertBeginRow's template row.
		BandStruct bsTo = dataCalc.getBandStruct(dataBStart);
		// Copying within the same band needs no structure check. Across bands, the structures must
		// be homostructural.
		if (bStart != dataBStart && !dataCalc.getBandStruct(bStart).isHomostruct(bsTo)) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
		}
		
		// 在目标子表中插入行
		Band band = findBand(insertBeginRow, dataBStart, bsTo.endRow);
		// The copy goes before or after the target instance that contains insertBeginRow.
		int insertPos = insertBefore ? band.start : band.end + 1;
		if (bStart == dataBStart) {
			// 同一子表复制
			copyRows(bandFirstRow, bandSecondRow, insertPos);
		} else {
			// 非同一子表，直接复制方格及数据核映射
			int offset = dataBStart - bStart;
			// offset shifts template rows from the copied band onto the target band; a copied band
			// starting at 4 with a target at 10 gives 6.
			copyRowsWithOffset(bandFirstRow, bandSecondRow, insertPos, offset);
		}

		// 记录得到回退信息
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		undo.setRowInsertInfo(insertPos, bandSecondRow - bandFirstRow + 1);
		return undo;
	}

	/**
	 * 将源方格区域插入到指定位置，只复制方格，而数据核行不变
	 * @param bRow int
	 * @param eRow int
	 * @param insertPos int
	 * @param offset 源行在数据核中的偏移
	 */
	private void copyRowsWithOffset(int bRow, int eRow, int insertPos, int offset) {
		// The copied rows keep their values and are rebound to template row sourceRowOf + offset,
		// so they belong to a different band of the same shape.
		Matrix m = cellMatrix;
		DataCalc dc = this.dataCalc;
		
		// 在方格矩阵中插入行
		int insertCount = eRow - bRow + 1;
		m.insertRows(insertPos, insertCount);
		
		// 如果在源区域前面插入的行，那么源区域相应后移了
		if (insertPos <= bRow) {
			bRow += insertCount;
			eRow += insertCount;
		}

		// 复制所有行和方格信息到所有插入行
		int colSize = m.getColSize();
		for (int i = bRow, dstRow = insertPos; i <= eRow; ++i, ++dstRow) {
			int srcRow = sourceRowOf(i) + offset;
			CalcRowCell srcRowCell = (CalcRowCell)m.get(i, 0);
			CalcRowCell destRowCell = new CalcRowCell(srcRowCell);
			destRowCell.setSourceCell((RowCell)dc.getRowCell(srcRow));
			// Copied cells are given their new row number explicitly.
			destRowCell.setRow(dstRow);
			
			m.set(dstRow, 0, destRowCell);
			
			// 复制对应的方格
			for (int j = 1; j < colSize; ++j) {
				CalcNormalCell calcCell = (CalcNormalCell)m.get(i, j);
				CalcNormalCell newCalcCell = new CalcNormalCell(calcCell);
				newCalcCell.setSourceCell(dc.getNormalCell(srcRow, j));
				newCalcCell.setRow(dstRow);
				
				m.set(dstRow, j, newCalcCell);
			}
		}

		// 重设无效的替换标记
		resetRowNumbers(insertPos + insertCount);
	}

	/**
	 * 从另一个网格复制数据
	 * @param destCells CalcCellSet 源网格
	 * @param bandFirstRow int
	 * @param bandSecondRow int
	 * @param destBeginRow int
	 * @param insertBefore boolean
	 * @return UndoHandler
	 */
	public UndoHandler copyDataTo(CalcCellSet destCells, int bandFirstRow, int bandSecondRow, int destBeginRow, boolean insertBefore) {
		// Copying within one cell set goes through the single-set path.
		if (destCells == this) {
			return copyDataTo(bandFirstRow, bandSecondRow, destBeginRow, insertBefore);
		}

		// 获取源行在数据核中的映射
		int bStart = destCells.sourceRowOf(bandFirstRow);
		// 数据核中被插入的区域
		int dStart = sourceRowOf(destBeginRow);

		// 两边子表结构不同时不能插入
		int dataBStart = dataCalc.getBandStartRow(dStart);
		BandStruct bsSrc = destCells.dataCalc.getBandStruct(bStart);
		BandStruct bsTo = dataCalc.getBandStruct(dataBStart);
		// The source and target bands must have the same structure, even when both start at the
		// same template row.
		if (!bsSrc.isHomostruct(bsTo)) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
		}

		// 在目标子表中确定插入位置
		Band band = findBand(destBeginRow, dataBStart, bsTo.endRow);
		int insertPos = insertBefore ? band.start : band.end + 1;
		
		// 复制源网格的区域
		int offset = dataBStart - bStart;
		copyRowsWithOffset(destCells, bandFirstRow, bandSecondRow, insertPos, offset);

		// 记录得到回退信息
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		undo.setRowInsertInfo(insertPos, bandSecondRow - bandFirstRow + 1);
		return undo;
	}

	
	private class ExchangeBandUndoHandler implements UndoHandler {
		private int bandStart1;
		private int bandEnd1;
		private int bandStart2;
		private int bandEnd2;

		private ExchangeBandUndoHandler() {
		}

		public void setBandInfo(int start1, int end1, int start2, int end2) {
			bandStart1 = start1;
			bandEnd1 = end1;
			bandStart2 = start2;
			bandEnd2 = end2;
		}

		/**
		 * 将交换后的两个区域再交换回来
		 */
		public void undo() {
			// After the exchange the second region starts at bandStart1, and the first region ends
			// at bandEnd2. For example, 2..3 swapped with 4..7 leaves the old second region at
			// 2..5 and the first at 6..7, so exchanging 2..5 with 6..7 restores the original
			// order.
			int pos2 = bandStart1 + bandEnd2 - bandStart2;
			int pos1 = bandEnd2 - bandEnd1 + bandStart1;
			CalcCellSet.this.exchangeBands(bandStart1, pos2, pos1, bandEnd2);
		}
	}

	/**
	 * Undo for duplicateRow. It removes the matrix rows built from the duplicated template row,
	 * then that template row. oldMainRow stays 0 unless set, and 0 restores no master flag.
	 */
	private class InsertSlaveUndoHandler implements UndoHandler {
		private int insertedRow;
		private int oldMainRow;

		private InsertSlaveUndoHandler() {
		}

		public void setInsertSrcRow(int row) {
			insertedRow = row;
		}

		public void setOldMainRow(int row) {
			oldMainRow = row;
		}

		public void undo() {
			removeCalcRows(insertedRow);
			dataCalc.removeRow(insertedRow);

			if (oldMainRow > 0) {
				((RowCell)dataCalc.getRowCell(oldMainRow)).setMasterRow(true);
			}
		}
	}

	private class InsertHomocellUndoHandler implements UndoHandler {
		private int rowStart;
		private int rowCount;
		private int[] cellRows;
		private int[] cellCols;

		private InsertHomocellUndoHandler() {
		}

		public void setRowInsertInfo(int rn, int count) {
			rowStart = rn;
			rowCount = count;
		}

		public void setCellInfo(int[] rows, int[] cols) {
			cellRows = rows;
			cellCols = cols;
		}

		public void undo() {
			int count = cellRows.length;
			CalcNormalCell[] sourceCalcCells = new CalcNormalCell[count];
			for (int i = 0; i < count; ++i) {
				sourceCalcCells[i] = getCalcCell(cellRows[i], cellCols[i]);
			}

			// Values must be shifted back while the inserted rows still exist. Only after that can
			// the rows be deleted.
			removeHomocell(sourceCalcCells, rowStart + rowCount - 1);
			cellMatrix.deleteRows(rowStart, rowCount);
			resetRowNumbers(rowStart);
		}
	}

	/**
	 * 什么也不做的回退处理
	 */
	private class NullUndoHandler implements UndoHandler {
		private NullUndoHandler() {
		}

		public void undo() {
		}
	}

	// Copies the calc rows startRow..endRow of another cell set to row, binding them to source rows shifted by offset
	private void copyRowsWithOffset(CalcCellSet from, int startRow, int endRow,
							   int row, int offset) {
		Matrix matrix = this.cellMatrix;
		Matrix srcMatrix = from.cellMatrix;
		DataCalc calc = this.dataCalc;
		int width = srcMatrix.getColSize();
		int newCount = endRow - startRow + 1;
		matrix.insertRows(row, newCount);
		int height = matrix.getColSize();
		// When this matrix has more columns than the source, the extra columns get fresh cells
		// built from the calc's source cells. After that, the copy below only covers the shared
		// columns.
		if (height > width) {
			int r = startRow, cr = row;
			while (r <= endRow) {
				int sr = from.sourceRowOf(r);
				sr += offset;
				for (int c = width; c < height; ++c) {
					CalcNormalCell cell = new CalcNormalCell(calc.getNormalCell(sr, c));
					cell.setRow(cr);
					matrix.set(cr, c, cell);
				}
				r++;
				cr++;
			}
			height = width;
		}
		int r = startRow, cr = row;
		while (r <= endRow) {
			int c, sr = from.sourceRowOf(r);
			sr += offset;
			CalcRowCell rowCell = new CalcRowCell(
					 (CalcRowCell) srcMatrix.get(r, 0));
			// Row headers are copied from the other sheet and rebound to this sheet's template row
			// shifted by offset.
			rowCell.setSourceCell( (RowCell) calc.getRowCell(sr));
			rowCell.setRow(cr);
			matrix.set(cr, 0, rowCell);
			for (c = 1; c < height; ++c) {
				CalcNormalCell cell = new CalcNormalCell(
					(CalcNormalCell) srcMatrix.get(r, c));
				cell.setSourceCell(calc.getNormalCell(sr, c));
				cell.setRow(cr);				
				matrix.set(cr, c, cell);
			}
			++r;
			++cr;
		}
		this.resetRowNumbers(row + newCount);
	}

	public UndoHandler copySlaveTo(CalcCellSet cellset, int start, int end,
								   int row) {
		// Copies template rows start..end of cellset's DataCalc in as new template rows after row
		// of this DataCalc, adjusting levels and cell references. It then adds a fresh block of
		// them after every matrix row built from row.
		DataCalc srcCalc = cellset.dataCalc;
		DataCalc calc = this.dataCalc;
		int count = end - start + 1;
		// Read before insertRow, which shifts the rows below row.
		boolean isMain = (calc.getBandMainCell(row) != null);
		RowCell cell = (RowCell) calc.getRowCell(row);
		int level1 = cell.getLevel();
		int level2 = srcCalc.getRowLevel(start);
		// levelDiff moves the copied rows to the target's depth. A target at level 2 with a source
		// start at level 1 puts each copied row one level deeper.
		int levelDiff = level1 - level2;
		
		Matrix matrix = this.cellMatrix;
		IntArrayList list = new IntArrayList();
		int height = matrix.getRowSize();
		// Collected before the insert. Row 0 holds column headers, so the scan starts at 1.
		for (int i=1; i<height; ++i) {
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceCell() == cell) {
				list.addInt(i+1);
			}
		}

		int oldRow = row + 1;
		calc.insertRow(oldRow, count);
		
		// Inserting into the same calc pushes source rows after row down by count. Example: row=4,
		// count=2, start=7 becomes 9.
		if(srcCalc == calc && start > row){
			start += count;
			end += count;
		}
		// Offset used to shift cell references. It is zero only when the copied rows land where
		// they came from.
		int deltaRow = oldRow - start;
		
		int colCount = matrix.getColSize();
		// Between different calcs, only the columns both matrices have are copied.
		if (srcCalc != calc && colCount > cellset.cellMatrix.getColSize()) {
			colCount = cellset.cellMatrix.getColSize();
		}
		
		for (int r = start, cr = oldRow; r <= end; ++r, ++cr) {
			RowCell srcRc = (RowCell) srcCalc.getRowCell(r);
			RowCell rowCell = (RowCell)calc.getRowCell(cr);
			int level = srcRc.getLevel() + levelDiff;
			// The template row takes the source row's settings, then gets its shifted level and
			// its own position.
			rowCell.set(srcRc);
			rowCell.setLevel(level);
			rowCell.setRow(cr);
			
			if (r == start) {
				// The first copied row becomes a slave of the existing band and loses its
				// master-row flag.
				rowCell.setMasterRow(false);
			}

			for (int c = 1; c < colCount; ++c) {
				NormalCell srcCell = srcCalc.getNormalCell(r, c);	
				NormalCell cell1 = calc.getNormalCell(cr, c);
				cell1.set(srcCell);
				// When the target row is a band main row, copied cells at its level drop the
				// main-cell flag.
				if (isMain && level1 == level && cell1.isMainCell()) {
					cell1.setMainCell(false);	
				}
				// Cells from another DataCalc are rebound to this one and prepared before use.
				if (calc != srcCalc) {
					cell1.setCellSet(calc);
					cell1.prepareCalculate();
				}
				// adjustCell shifts the copied cell's references by deltaRow rows, after its row
				// number is set to its new place.
				if (deltaRow != 0) {
					cell1.setRow(cr);
					calc.adjustCell(cell1, deltaRow, 0);
				}
			}
		}
		
		adjustRowMerge(oldRow, count);
		insertSlaveRows(list.toIntArray(), oldRow, oldRow + count - 1);
		
		InsertSlavesUndoHandler undo = new InsertSlavesUndoHandler();
		undo.setInsertInfo(oldRow, oldRow + count - 1);
		return undo;
	}

	public UndoHandler insertSubData(int row) {
		int sr = this.sourceRowOf(row);
		int endRow = dataCalc.getSubEndRow(sr);
		// The source row has no sub rows, so nothing is inserted. Otherwise endRow - sr rows are
		// added: sr=5, endRow=8 gives 3.
		if (endRow == sr) {
			return new NullUndoHandler();
		}

		this.insertBands(row + 1, sr + 1, endRow, 1);
		ImportDataUndoHandler undoHandler = new ImportDataUndoHandler();
		undoHandler.setRowInsertInfo(row + 1, endRow - sr);
		return undoHandler;
	}

	public UndoHandler moveDataUp(int startRow, int endRow) {
		// Moves matrix rows startRow..endRow upward past the instance above it, or across their
		// parent row into the previous group.
		int startRow2 = this.sourceRowOf(startRow);
		Band band = dataCalc.getBand(startRow2);		
		boolean hasMaster = false;
		// Walks upward. The first calc row mapped to band.start-1 only sets hasMaster. The second
		// one, or a band.start row seen after it, decides where the block goes. Finding neither
		// returns a no-op handler.
		for (int r=startRow-1; r>0; --r) {
			int r2 = this.sourceRowOf(r);
			// Another instance above with no parent row in between: the block moves to that
			// instance's start, ahead of it.
			if (r2 == band.start) {
				// The block has already crossed its own parent row, so it goes after the last
				// instance under the previous parent.
				if (hasMaster) {
					int tr = findBandEnd(r, band.start, band.end);
					++tr;
					cellMatrix.moveRows(startRow, endRow, tr);
					resetRowNumbers(tr, endRow);
					MoveDataUndoHandler undo = new MoveDataUndoHandler();
					undo.setMoveInfo(startRow, endRow, tr);
					return undo;
				}
				else {
					cellMatrix.moveRows(startRow, endRow, r);
					resetRowNumbers(r, endRow);
					MoveDataUndoHandler undo = new MoveDataUndoHandler();
					undo.setMoveInfo(startRow, endRow, r);
					return undo;
				}
			}
			else if (r2 == band.start - 1) {
				// Two parent rows with no instance between them: the block becomes the only entry
				// just below the upper parent row.
				if (hasMaster) {
					cellMatrix.moveRows(startRow, endRow, r + 1);
					resetRowNumbers(r + 1, endRow);
					MoveDataUndoHandler undo = new MoveDataUndoHandler();
					undo.setMoveInfo(startRow, endRow, r + 1);
					return undo;
				}
				else {
					hasMaster = true;
				}
			}
		}
		return new NullUndoHandler();
	}

	public UndoHandler moveDataDown(int startRow, int endRow) {
		// Moves matrix rows startRow..endRow downward past the next instance, or into the next
		// parent's group.
		int startRow2 = this.sourceRowOf(startRow);
		Band band = dataCalc.getBand(startRow2);		
		int r2, rowCount = this.getRowCount();
		// Moves the block below the next instance of the band, or below the next row mapped to
		// band.start-1, whichever comes first.
		for (int r=endRow+1; r<=rowCount; ++r) {
			r2 = this.sourceRowOf(r);
			if (r2 == band.start) {
				// Another instance below: the block ends at that instance's last row, so it lands
				// after it.
				band = findBand(r, band.start, band.end);
				cellMatrix.moveRows(startRow, endRow, band.end);
				resetRowNumbers(startRow, band.end);
				MoveDataUndoHandler undo = new MoveDataUndoHandler();
				undo.setMoveInfo(startRow, endRow, band.end);
				return undo;
			}
			else if (r2 == band.start - 1) {
				// A parent row reached first: the block ends at that parent row's position, so it
				// becomes the first entry under that parent.
				cellMatrix.moveRows(startRow, endRow, r);
				resetRowNumbers(startRow, r);
				MoveDataUndoHandler undo = new MoveDataUndoHandler();
				undo.setMoveInfo(startRow, endRow, r);
				return undo;
			}
		}
		return new NullUndoHandler();
	}

	/**
	 * Each row is taken before any deletion, so indexes stay valid.
	 */
	private Object[][] getRows(int [] rows) {
		Matrix matrix = this.cellMatrix;
		int count = rows.length;
		Object [][] undoData = new Object[count][];
		for (int i=0; i<count; ++i) {
			int r = rows[i];
			undoData[i] = matrix.getRow(r);
		}
		return undoData;
	}

	/**
	 * Inclusive range, returned in row order.
	 */
	private Object[][] getRows(int startRow, int endRow) {
		Matrix matrix = this.cellMatrix;
		Object [][] undoData = new Object[endRow - startRow + 1][];
		int count = 0;
		for (int i=startRow; i<=endRow; ++i) {
			undoData[count++] = matrix.getRow(i);
		}
		return undoData;
	}

	/**
	 * Deletes every matrix row built from one template row and returns their arrays for
	 * restoreRows.
	 */
	private Object[][] removeCalcRows(int sourceRow) {
		IntArrayList list = new IntArrayList();
		Matrix matrix = this.cellMatrix;
		int rowCount = matrix.getRowSize();
		for (int r=1; r<rowCount; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			// At least one calc row must map to sourceRow, since rows[0] is read unconditionally.
			if (cell.getSourceRow() == sourceRow) {
				list.addInt(r);
			}
		}

		int [] rows = list.toIntArray();
		Object [][] undoData = getRows(rows);
		matrix.deleteRows(rows);
		this.resetRowNumbers(rows[0]);
		return undoData;
	}

	private Object[][] removeCalcRows(int startRow, int endRow) {
		// A single-row range is handled by the exact-match variant.
		if (startRow == endRow) {
			return removeCalcRows(startRow);
		}
		
		IntArrayList list = new IntArrayList();
		Matrix matrix = this.cellMatrix;
		int rowCount = matrix.getRowSize();
		for (int r=1; r<rowCount; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			int sr = cell.getSourceRow();
			if (sr >= startRow && sr <= endRow) { 
				list.addInt(r);
			}
		}

		int [] rows = list.toIntArray();
		Object [][] undoData = getRows(rows);
		matrix.deleteRows(rows);
		this.resetRowNumbers(rows[0]);
		return undoData;
	}

	private void restoreCols(Object[][] data) {
		Matrix matrix = this.cellMatrix;
		// data is column-major. The first entry of each column is its header cell, and its
		// getCol() gives where the block goes back in.
		int startCol = ((IColCell)data[0][0]).getCol();
		int colCount = data.length;
		int rowCount = matrix.getRowSize();
		matrix.insertCols(startCol, colCount);
	
		for (int i=0, col=startCol; i<colCount; ++i, ++col) {
			Object []colData = data[i];
			matrix.set(0, col, colData[0]);
			for (int r=1; r<rowCount; ++r) {
				matrix.set(r, col, colData[r]);
			}
		}
	}

	
	private void restoreRows(Object [][] data, boolean withInterval) {
		Matrix matrix = this.cellMatrix;
		int rowCount = data.length;
		int colCount = matrix.getColSize();
		if (withInterval) {
			int startRow = ((IRowCell)data[0][0]).getRow();
			matrix.insertRows(startRow, rowCount);
			int row = startRow;
			for (int i=0; i<rowCount; ++i, ++row) {
				Object []rowData = data[i];
				matrix.set(row, 0, rowData[0]);
				for (int c=1; c<colCount; ++c) {
					matrix.set(row, c, rowData[c]);
				}
			}
			resetRowNumbers(row);
		}
		else {
			int []rows = new int[rowCount];
			for (int i=0; i<rowCount; ++i) {
				// Turns each row's original number into its insert position in the matrix without
				// the deleted rows. Rows must be in ascending order: rows 3, 5, 6 give 3, 4, 4.
				// Each row is then set back at its own original number.
				rows[i] = ((IRowCell)data[i][0]).getRow() - i;
			}
			matrix.insertRows(rows);
			for (int i=0; i<rowCount; ++i) {
				Object []rowData = data[i];
				int row = ((IRowCell)rowData[0]).getRow();
				matrix.set(row, 0, rowData[0]);
				for (int c=1; c<colCount; ++c) {
					matrix.set(row, c, rowData[c]);
				}
			}
			resetRowNumbers(rows[0]);
		}
	}

	
	private Object[][] removeCalcCols(int startCol, int colCount) {
		Matrix matrix = this.cellMatrix;
		int rowCount = matrix.getRowSize();
		int endCol = startCol + colCount;
		Object [][] data = new Object[colCount][];
		for (int c=startCol, i=0; c<endCol; ++c, ++i) {
			// Stored column-major, in the layout restoreCols(Object[][]) expects.
			Object [] rowData = new Object[rowCount];
			data[i] = rowData;
			rowData[0] = matrix.get(0, c);
			for (int r=1; r<rowCount; ++r) {
				rowData[r] = matrix.get(r, c);
			}
		}
		matrix.deleteCols(startCol, colCount);
		return data;
	}

	
	private Object[][] removeCalcRows(int [] sourceRows) {
		IntArrayList list = new IntArrayList();
		Matrix matrix = this.cellMatrix;
		int rowCount = matrix.getRowSize();
		for (int r=1; r<rowCount; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			int sr = cell.getSourceRow();
			// binarySearch needs sourceRows sorted ascending. removeLevel builds them in ascending
			// order.
			int idx = Arrays.binarySearch(sourceRows, sr);
			if (idx >= 0) {
				list.addInt(r);
			}
		}

		int [] rows = list.toIntArray();
		Object [][] undoData = getRows(rows);
		matrix.deleteRows(rows);
		resetRowNumbers(rows[0]);
		return undoData;
	}

	
	/**
	 * Deletes matrix rows only. The template band is removed as well when no matrix row built from
	 * its first row remains.
	 */
	public UndoHandler removeDataBands(int [] bandRows, boolean withInterval) {
		RemoveDataUndoHandler undoHandler = new RemoveDataUndoHandler();
		if (bandRows.length == 0) return undoHandler;

		// Reads the source row before deleting, because bandRows[0] points at a different calc row
		// afterwards.
		int startRow = this.sourceRowOf(bandRows[0]);
		Matrix matrix = this.cellMatrix;
		if (withInterval) {
			// With an interval, bandRows[0] and bandRows[1] are an inclusive calc-row range.
			// Otherwise bandRows lists single calc rows.
			int startRow2 = bandRows[0];
			int endRow2 = bandRows[1];
			// Each row is snapshotted before deleteRows so the undo handler can put the same cell
			// objects back.
			Object [][] data = getRows(startRow2, endRow2);			
			matrix.deleteRows(startRow2, endRow2 - startRow2 + 1);
			undoHandler.setDeletedRows(data);
			undoHandler.setInterval(true);
		}
		else {
			Object [][] deletedRows = getRows(bandRows);
			matrix.deleteRows(bandRows);
			undoHandler.setDeletedRows(deletedRows);
		}
		this.resetRowNumbers(bandRows[0]);
		
		Band band = dataCalc.getBand(startRow);
		undoHandler.checkBandData(band.start, band.end);
		return undoHandler;
	}

	/**
	 * Deletes the given matrix rows and keeps them for undo. They should be ascending, because
	 * restoreRows works out insert positions from that order. Callers decide whether to call
	 * checkBandData.
	 */
	private RemoveDataUndoHandler removeDataRows(int [] rows) {
		RemoveDataUndoHandler undoHandler = new RemoveDataUndoHandler();
		if (rows.length == 0) return undoHandler;

		Object [][] deletedRows = getRows(rows);
		cellMatrix.deleteRows(rows);
		undoHandler.setDeletedRows(deletedRows);
		this.resetRowNumbers(rows[0]);
		return undoHandler;
	}

	
	/**
	 * Uses the visibility flag on each CalcRowCell, so only these matrix rows are hidden, not the
	 * template row.
	 */
	private UndoHandler hideDataRows(int [] rows) {
		int count = rows.length;
		IntArrayList list = new IntArrayList(count);
		Matrix matrix = this.cellMatrix;
		for (int i=0; i<count; ++i) {
			CalcRowCell cell = (CalcRowCell)matrix.get(rows[i], 0);
			// Only rows that were visible are recorded, so undo does not reveal rows that were
			// hidden before.
			if (cell.isVisible1()) {
				cell.setVisible1(false);
				list.addInt(rows[i]);
			}
		}
		HideDataUndoHandler undo = new HideDataUndoHandler();
		undo.setHideDataRows(list.toIntArray());
		return undo;
	}

	public UndoHandler removeSlave(int row) {
		// Removes template row row, the deeper rows right below it, and every matrix row built
		// from them.
		Band band = dataCalc.getBand(row);
		int startRow = band.start;
		int endRow = band.end;
		int level = dataCalc.getRowLevel(row);
		RemoveSlaveUndoHandler undoHandler = new RemoveSlaveUndoHandler();

		IntArrayList list = new IntArrayList();
		list.addInt(row);
		// Collects row plus every following deeper-level row, stopping at the first row at the
		// same or a shallower level.
		if (row < endRow) {
			RowCell rowCell = (RowCell)dataCalc.getRowCell(row + 1);
			if (rowCell.getLevel() != level) {
				list.addInt(row + 1);
				for (int i=row+2; i<=endRow; ++i) {
					if (dataCalc.getRowLevel(i) > level) {
						list.addInt(i);
					} else {
						// Removing the band's first row promotes the next surviving row to master,
						// and undo clears that flag again.
						if (row == startRow) {
							rowCell = (RowCell)dataCalc.getRowCell(i);
							rowCell.setMasterRow(true);
							undoHandler.setNewMaiRow(i);
						}
						break;
					}
				}
			}
			else {
				if (row == startRow) {
					rowCell.setMasterRow(true);
					undoHandler.setNewMaiRow(row + 1);
				}
			}
		}

		int [] rows = list.toIntArray();
		int endRow2 = rows[rows.length - 1];
		// Calc rows are captured and deleted before the source rows are removed.
		Object [][] deletedRows = removeCalcRows(row, endRow2);
		// The DataCalc removes the same number of template rows from row. Its own undo handler is
		// kept, so the template rows come back before the matrix rows.
		undoHandler.setSrcRemoveUndoHandler(dataCalc.removeRow(row, rows.length));
		undoHandler.setDeletedRows(deletedRows);
		return undoHandler;
	}

	
	public UndoHandler removeBand(int row) {
		// Removes the whole template band containing row, together with every matrix row built
		// from it.
		Band band = dataCalc.getBand(row);
		int startRow = band.start;
		int endRow = band.end;
		int count = endRow - startRow + 1;
		Object [][] deletedRows = removeCalcRows(startRow, endRow);
		UndoHandler undoHandler = dataCalc.removeRow(startRow, count);
		RemoveSlaveUndoHandler undo = new RemoveSlaveUndoHandler();
		undo.setSrcRemoveUndoHandler(undoHandler);
		undo.setDeletedRows(deletedRows);
		return undo;
	}

	public UndoHandler removeLevel(int row) {
		// Deletes every template row at row's level inside its band, together with their matrix
		// rows.
		DataCalc calc = dataCalc;
		Band band = calc.getBand(row);
		int level = calc.getRowLevel(row);
		IntArrayList list = new IntArrayList();
		ArrayList subRowsList = new ArrayList();
		for (int r=band.start; r<=band.end; ++r) {
			IRowCell rc = calc.getRowCell(r);
			int l = rc.getLevel();
			// Rows at this level are removed. Deeper rows in the band move up one level, and undo
			// moves them back down.
			if (l == level) {
				list.addInt(r);
			}
			else if (l > level) {
				rc.setLevel(l - 1);
				subRowsList.add(rc);
			}
		}
		
		int [] deleteRows = list.toIntArray();
		Object [][] deletedRows = removeCalcRows(deleteRows);
		
		// removeRows gets the same ascending list that was used for the matrix.
		UndoHandler undo = calc.removeRows(deleteRows);
		
		RemoveLevelUndoHandler undoHandler = new RemoveLevelUndoHandler();		
		undoHandler.setSrcRemoveUndoHandler(undo);
		undoHandler.setDeletedRows(deletedRows);
		
		if (subRowsList.size() > 0) {
			IRowCell[] subRows = new IRowCell[subRowsList.size()];
			subRowsList.toArray(subRows);
			undoHandler.setSubRows(subRows);
		}
		return undoHandler;
	}

	public UndoHandler addChild(int row) {
		// Adds a master template row one level deeper right after row, makes it the parent of the
		// deeper rows that were below row, and inserts a fresh matrix row after every instance of
		// row.
		DataCalc calc = this.dataCalc;
		RowCell parent = (RowCell)calc.getRowCell(row);
		int level = parent.getLevel();
		int insertRow = row + 1;
		int rowCount = calc.getRowCount();
		for (int r=insertRow; r<=rowCount; ++r) {
			IRowCell rowCell = calc.getRowCell(r);
			int l = rowCell.getLevel();
			// Existing deeper rows below the parent go one level deeper, so they sit under the new
			// child at level+1.
			if (l > level) {
				rowCell.setLevel(l + 1);
			}
			else {
				break;
			}
		}
		
		Matrix matrix = this.cellMatrix;
		IntArrayList list = new IntArrayList();
		int rowCount2 = matrix.getRowSize();
		for (int r=1; r<rowCount2; ++r) {
			CalcRowCell cell = (CalcRowCell)matrix.get(r, 0);
			// Recorded before insertRow shifts the source rows.
			if (cell.getSourceCell() == parent) {
				list.addInt(r+1);
			}
		}		
		// The new template row is placed at insertRow.
		calc.insertRow(insertRow);
		
		RowCell cell = (RowCell)calc.getRowCell(insertRow);
		cell.setLevel(level + 1);
		cell.setMasterRow(true);
		
		adjustRowMerge(insertRow, 1);
		// One fresh matrix row from the new template goes before each recorded position, the row
		// after each instance of the parent.
		insertSlaveRows(list.toIntArray(), insertRow);
		
		AddChildUndoHandler undoHandler = new AddChildUndoHandler();
		undoHandler.setInsertSrcRow(insertRow);
		return undoHandler;
	}

	// Walks up from row to the calc row whose source row is startRow
	private int findBandStart(int row, int startRow, int endRow) {
		int r = row;
		// A calc row mapped to startRow must exist at or above row, or the loop runs past row 1.
		while (this.sourceRowOf(r) != startRow) {
			--r;
		}
		return r;
	}

	

	/**
	 * Returns the matrix range of the band instance containing row. Its start is the nearest row
	 * at or above row built from startRow, and its end is the last row after row whose template
	 * row lies in (startRow, endRow]. For band 4..6 with rows mapping to 4, 5, 6, 4, row 2 gives
	 * 1..3.
	 */
	private Band findBand(int row, int startRow, int endRow) {
		int r = row;
		while (this.sourceRowOf(r) != startRow) {
			--r;
		}
		int rowCount = this.getRowCount();
		for (int i=row+1; i<=rowCount; ++i) {
			int sr = this.sourceRowOf(i);
			if (sr > startRow && sr <= endRow) {
				continue;
			}
			return new Band(r, i - 1);
		}
		return new Band(r, rowCount);
	}

	/**
	 * Makes visible again only the matrix rows that hideDataRows actually hid.
	 */
	private class HideDataUndoHandler implements UndoHandler {
		private int []hiddenRows;

		private HideDataUndoHandler() {
		}
		
		public void setHideDataRows(int []rows) {
			hiddenRows = rows;
		}
		
		public void undo() {
			int count = hiddenRows.length;
			for (int i=0; i<count; ++i) {
				CalcRowCell rownCell = getCalcRowCell(hiddenRows[i]);
				rownCell.setVisible1(true);
			}
		}
	}

	/**
	 * Undo deletes the matrix rows built from template rows startRow..endRow, then those template
	 * rows.
	 */
	private class InsertSlavesUndoHandler implements UndoHandler {
		private int startRow, endRow;
		private int oldMainRow;

		private InsertSlavesUndoHandler() {
		}

		public void setInsertInfo(int startRow, int endRow) {
			this.startRow = startRow;
			this.endRow = endRow;
		}

		public void setOldMainRow(int mainRow) {
			this.oldMainRow = mainRow;
		}

		public void undo() {			
			removeCalcRows(startRow, endRow);
			dataCalc.removeRow(startRow, endRow - startRow + 1);
			// Zero means no master row has to be restored.
			if (oldMainRow > 0) {
				RowCell mainRow = (RowCell)dataCalc.getRowCell(oldMainRow);
				mainRow.setMasterRow(true);
			}
		}
	}

	private class MoveDataUndoHandler implements UndoHandler {
		private int start, end, dest;

		private MoveDataUndoHandler() {
		}
		
		public void setMoveInfo(int start, int end, int dest) {
			this.start = start;
			this.end = end;
			this.dest = dest;
		}
		
		public void undo() {
			if(start>dest){
				// The block was moved up and now sits at dest..dest+(end-start); it moves back to
				// end. Example: start=6, end=7, dest=2 puts it at 2..3 and moves it back.
				cellMatrix.moveRows(dest, dest + end - start, end); 
				resetRowNumbers(dest, end);
			}else{
				// The block was moved down and now ends at dest. Example: start=3, end=4, dest=8
				// puts it at 7..8 and moves it back to 3.
				cellMatrix.moveRows(dest-end+start, dest, start); 
				resetRowNumbers(start, dest);
			}
		}
	}

	private class RemoveLevelUndoHandler implements UndoHandler {
		private UndoHandler srcHandler;
		private Object [][] deletedRows;
		private IRowCell [] subRows;

		private RemoveLevelUndoHandler() {
		}

		public void setSubRows(IRowCell []subRows) {
			this.subRows = subRows;
		}

		public void setSrcRemoveUndoHandler(UndoHandler srcHandler) {
			this.srcHandler = srcHandler;
		}

		public void setDeletedRows(Object [][] rows) {
			deletedRows = rows;
		}

		public void undo() {
			if (subRows != null) {
				for (int i=0, count=subRows.length; i<count; ++i) {
					subRows[i].setLevel(subRows[i].getLevel() + 1);
				}
			}
			// Levels are restored first, then the source rows. The calc is re-prepared before the
			// calc rows go back.
			srcHandler.undo();
			dataCalc.prepareCalculate();
			restoreRows(deletedRows, false);
		}
	}

	private class RemoveSlaveUndoHandler implements UndoHandler {
		private UndoHandler srcHandler;
		private int newMasterRow;
		private Object [][] deletedRows;

		private RemoveSlaveUndoHandler() {
		}

		public void setSrcRemoveUndoHandler(UndoHandler srcHandler) {
			this.srcHandler = srcHandler;
		}

		public void setNewMaiRow(int row) {
			this.newMasterRow = row;
		}

		public void setDeletedRows(Object [][] rows) {
			this.deletedRows = rows;
		}

		public void undo() {
			srcHandler.undo();
			dataCalc.prepareCalculate();
			// Zero means removeSlave promoted no row.
			if (newMasterRow > 0) {
				((RowCell)dataCalc.getRowCell(newMasterRow)).setMasterRow(false);
			}
			restoreRows(deletedRows, false);
		}
	}

	private class RemoveColUndoHandler implements UndoHandler {
		private UndoHandler srcHandler;
		private Object [][]deletedCols;

		public void setSrcRemoveUndoHandler(UndoHandler srcHandler) {
			this.srcHandler = srcHandler;
		}

		public void setDeletedCols(Object [][]deletedCols) {
			this.deletedCols = deletedCols;
		}

		/**
		 * The source columns are restored and prepared for calculation before the saved values are
		 * put back.
		 */
		public void undo() {
			srcHandler.undo();
			dataCalc.prepareCalculate();
			restoreCols(deletedCols);
		}
	}

	private class InsertColUndoHandler implements UndoHandler {
		private int insertIndex;
		private int insertCount;

		public void setInsertInfo(int index, int count) {
			insertIndex = index;
			insertCount = count;
		}

		/**
		 * Columns are removed from the DataCalc first, then from the matrix, at the same index and
		 * count.
		 */
		public void undo() {
			dataCalc.removeCol(insertIndex, insertCount);
			cellMatrix.deleteCols(insertIndex, insertCount);
		}
	}

	private class AddColUndoHandler implements UndoHandler {
		private int addCount;

		public void setAddCount(int addCount) {
			this.addCount = addCount;
		}

		public void undo() {
			// This assumes the column count has not changed since the add. Example: 5 columns
			// after adding 2 removes columns 4 and 5.
			int startCol = getColCount() - addCount + 1;
			dataCalc.getCellMatrix().deleteCols(startCol, addCount);
			cellMatrix.deleteCols(startCol, addCount);
		}
	}

	private int findBandEnd(int startRow, int sourceStartRow, int sourceEndRow) {
		int rows = getRowCount();
		// The band grows while the next row's sourceRowOf value is above sourceStartRow and at most
		// sourceEndRow; startRow itself is not tested. With no stopping row the band runs to the
		// last row.
		for (int r = startRow + 1; r <= rows; ++r) {
			int sr = sourceRowOf(r);
			if (sr <= sourceStartRow || sr > sourceEndRow) {
				return r - 1;
			}
		}
		
		return rows;
	}

	/**
	 * Returns the matrix range of the band instance starting at startRow plus the cell in col that
	 * came from sourceRow.
	 */
	private BandCell getBandCell(int startRow, int sourceStartRow,
		int sourceEndRow, int sourceRow, int col) {
		CalcNormalCell c = null;
		int rows = getRowCount();
	
		// When sourceRow is the band's start, the cell comes from startRow. Otherwise the last
		// matching row inside the band wins, and c stays null if none matches.
		if (sourceStartRow == sourceRow) {
			c = (CalcNormalCell)cellMatrix.get(startRow, col);
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = sourceRowOf(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandCell(startRow, r - 1, c);
				}
			}
		} else {
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = sourceRowOf(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandCell(startRow, r - 1, c);
				}
	
				if (sr == sourceRow) {
					c = (CalcNormalCell)cellMatrix.get(r, col);
				}
			}
		}
	
		return new BandCell(startRow, rows, c);
	}

	/**
	 * This is the per-column form: cols[i] takes its cell from the last row inside the band whose
	 * sourceRowOf value equals sourceRows[i].
	 */
	private BandCells getBandCells(int startRow, int sourceStartRow, int sourceEndRow, int []sourceRows, int []cols) {
		int colCount = cols.length;
		CalcNormalCell []cells = new CalcNormalCell[colCount];
		for (int i = 0; i < colCount; ++i) {
			if (sourceStartRow == sourceRows[i]) {
				cells[i] = (CalcNormalCell)cellMatrix.get(startRow, cols[i]);
			}
		}
	
		int rows = getRowCount();
		for (int r = startRow + 1; r <= rows; ++r) {
			int sr = sourceRowOf(r);
			if (sr <= sourceStartRow || sr > sourceEndRow) {
				return new BandCells(startRow, r - 1, cells);
			}
	
			for (int i = 0; i < colCount; ++i) {
				if (sr == sourceRows[i]) {
					cells[i] = (CalcNormalCell)cellMatrix.get(r, cols[i]);
				}
			}
		}
	
		return new BandCells(startRow, rows, cells);
	}

	/**
	 * Same walk as getBandCell, returning the cell's value instead. If sourceRow appears several
	 * times in the instance, the last one wins.
	 */
	private BandValue getBandValue(int startRow, int sourceStartRow, int sourceEndRow, int sourceRow, int col) {
		Object val = null;
		int rows = getRowCount();

		if (sourceStartRow == sourceRow) {
			val = ((CalcNormalCell)cellMatrix.get(startRow, col)).getValue();
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = sourceRowOf(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
			}
		} else {
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = sourceRowOf(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
	
				if (sr == sourceRow) {
					val = ((CalcNormalCell)cellMatrix.get(r, col)).getValue();
				}
			}
		}
	
		return new BandValue(startRow, rows, val);
	}

	/**
	 * Like the plain value form, but it evaluates exp in each matching cell and keeps only the
	 * last result.
	 */
	private BandValue getBandValue(int startRow, int sourceStartRow, int sourceEndRow, int sourceRow, int col, Expression exp) {
		Object val = null;
		int rows = getRowCount();

		if (sourceStartRow == sourceRow) {
			val = ((CalcNormalCell)cellMatrix.get(startRow, col)).calculate(exp);
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = sourceRowOf(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
			}
		} else {
			for (int r = startRow + 1; r <= rows; ++r) {
				int sr = sourceRowOf(r);
				if (sr <= sourceStartRow || sr > sourceEndRow) {
					return new BandValue(startRow, r - 1, val);
				}
	
				if (sr == sourceRow) {
					val = ((CalcNormalCell)cellMatrix.get(r, col)).calculate(exp);
				}
			}
		}
	
		return new BandValue(startRow, rows, val);
	}

	/**
	 * Collects consecutive bands from firstRow while each band's first row has sourceRowOf equal to
	 * startLevel. Row 0 holds column headers, so the last data row is getRowSize()-1.
	 */
	private BandValue[] collectBandValues(int firstRow, int startLevel, int endLevel, int holdLevel, int col) {
		Matrix mtx = cellMatrix;
		int rows = mtx.getRowSize() - 1;
		ArrayList <BandValue> list = new ArrayList<BandValue>();
		int r = firstRow;
	
		while (r <= rows && sourceRowOf(r) == startLevel) {
			BandValue band = new BandValue(r, rows, null);
			list.add(band);
		
			// When the held row is the band's first row, the value is read straight from r;
			// otherwise the inner scan picks it up.
			if (startLevel == holdLevel) {
				band.val = ((CalcNormalCell)mtx.get(r, col)).getValue();
			}
		
			r++;
			// A band with no stopping row keeps end = rows. r then points past the end or at a row
			// whose level is not startLevel, which ends the outer loop.
			for (int next = r; next <= rows; ++next) {
				int sr = ((CalcRowCell)mtx.get(next, 0)).getSourceCell().getRow();
				if (sr <= startLevel || sr > endLevel) {
					band.end = next - 1;
					r = next;
					break;
				}
			
				if (sr == holdLevel) {
					band.val = ((CalcNormalCell)mtx.get(next, col)).getValue();
				}
			}
		}

		BandValue []result = new BandValue[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Per-column form of getBandValue: values[i] comes from the last row in the instance built
	 * from sourceRows[i].
	 */
	private BandValues getBandValues(int startRow, int sourceStartRow, int sourceEndRow, int []sourceRows, int []cols) {
		int colCount = cols.length;
		Object []values = new Object[colCount];
		for (int i = 0; i < colCount; ++i) {
			if (sourceStartRow == sourceRows[i]) {
				values[i] = ((CalcNormalCell)cellMatrix.get(startRow, cols[i])).getValue();
			}
		}
	
		int rows = getRowCount();
		for (int r = startRow + 1; r <= rows; ++r) {
			int sr = sourceRowOf(r);
			if (sr <= sourceStartRow || sr > sourceEndRow) {
				return new BandValues(startRow, r - 1, values);
			}
	
			for (int i = 0; i < colCount; ++i) {
				if (sr == sourceRows[i]) {
					values[i] = ((CalcNormalCell)cellMatrix.get(r, cols[i])).getValue();
				}
			}
		}
	
		return new BandValues(startRow, rows, values);
	}

	/**
	 * Maps a matrix row to the matrix range of its band instance.
	 */
	public Band getBand(int row) {
		Band band = dataCalc.getBand(sourceRowOf(row));
		return findBand(row, band.start, band.end);
	}

	
	/**
	 * r1 is a parent only if its level is strictly lower and r2 lies after r1's band start, up to
	 * its end.
	 */
	public boolean isParent(int r1, int r2) {
		if (dataCalc.getRowLevel(r1) >= dataCalc.getRowLevel(r2)) {
			return false;
		}
		
		Band band = dataCalc.getBand(r1);
		return r2 > band.start && r2 <= band.end;
	}

	
	public UndoHandler removeData(int startRow, int endRow) {
		// The band and the deleted row data are taken while startRow is still in the matrix. The
		// undo handler checks the band range found here.
		Band band = dataCalc.getBand(sourceRowOf(startRow));
		Object [][]deletedRows = getRows(startRow, endRow);
		cellMatrix.deleteRows(startRow, endRow - startRow + 1);
		resetRowNumbers(startRow);
		
		RemoveDataUndoHandler handler = new RemoveDataUndoHandler();
		handler.setDeletedRows(deletedRows);
		handler.setInterval(true);
		handler.checkBandData(band.start, band.end);
		return handler;
	}

	
	/**
	 * Appends one column.
	 */
	public UndoHandler addCol() {
		return addCol(1);
	}

	public UndoHandler addCol(int colCount) {
		// A count of 0 is taken as 1.
		if (colCount == 0) {
			colCount = 1;
		}
		
		DataCalc dc = dataCalc;
		// The first new column is the old count + 1. Example: 3 columns plus 2 gives matrix size 6
		// and new columns 4 and 5.
		int curCol = dc.getColCount() + 1;

		// The DataCalc grows first, so template cells exist when the new calculated cells are
		// built below.
		dc.addCol(colCount);
		
		Matrix mtx = cellMatrix;
		mtx.addCols(colCount);
		int rows = mtx.getRowSize();
		int cols = mtx.getColSize();

		// 设置新列的列头
		for (int c = curCol; c < cols; ++c) {
			ColCell col = (ColCell)dc.getColCell(c);
			mtx.set(0, c, new CalcColCell(col));
		}

		// 为新列添加单元格
		for (int r = 1; r < rows; ++r) {
			// Each new cell copies the template cell of its row's template row.
			int sr = sourceRowOf(r);
			for (int c = curCol; c < cols; ++c) {
				CalcNormalCell cc = new CalcNormalCell(dc.getNormalCell(sr, c));
				cc.setRow(r);
				mtx.set(r, c, cc);
			}
		}
		
		AddColUndoHandler handler = new AddColUndoHandler();
		handler.setAddCount(colCount);
		return handler;
	}

	public UndoHandler insertCol(int targetCol) {
		return insertCol(targetCol, 1);
	}

	public UndoHandler insertCol(int targetCol, int colCount) {
		if (colCount == 0) {
			colCount = 1;
		}
	
		int cols = getColCount();
		// A target past the last column appends instead, and the returned handler is then the one
		// for added columns.
		if (targetCol < 0) {
			targetCol = 1;
		} else if (targetCol > cols) {
			return addCol(colCount);
		}
	
		DataCalc dc = dataCalc;
		// The DataCalc inserts first, so template cells exist for the new columns.
		dc.insertCol(targetCol, colCount);
		
		Matrix mtx = cellMatrix;
		mtx.insertCols(targetCol, colCount);
		int rows = mtx.getRowSize();

		// 设置新列的列头
		for (int c = targetCol, endCol = targetCol + colCount; c < endCol; ++c) {
			ColCell col = (ColCell)dc.getColCell(c);
			mtx.set(0, c, new CalcColCell(col));
		}

		// 为新列添加单元格
		for (int r = 1; r < rows; ++r) {
			int sr = sourceRowOf(r);
			for (int c = targetCol, endCol = targetCol + colCount; c < endCol; ++c) {
				CalcNormalCell cc = new CalcNormalCell(dc.getNormalCell(sr, c));
				cc.setRow(r);
				mtx.set(r, c, cc);
			}
		}

		InsertColUndoHandler handler = new InsertColUndoHandler();
		handler.setInsertInfo(targetCol, colCount);
		return handler;
	}

	public UndoHandler removeCol(int col) {
		return removeCol(col, 1);
	}

	public UndoHandler removeCol(int startCol, int colCount) {
		// Cell values are saved before the DataCalc removes the columns.
		Object [][]cellValues = removeCalcCols(startCol, colCount);
	
		DataCalc dc = dataCalc;
		UndoHandler urh = dc.removeCol(startCol, colCount);

		RemoveColUndoHandler undoHandler = new RemoveColUndoHandler();
		undoHandler.setSrcRemoveUndoHandler(urh);
		undoHandler.setDeletedCols(cellValues);
		return undoHandler;
	}

	// 源行末列为空时把末列移到目标列，否则在目标列插入新列
	public UndoHandler insertColInRow(int []rows, int targetCol) {
		int rowCount = rows.length;
		// Collects the distinct template rows of the given matrix rows.
		IntArrayList sourceRowList = new IntArrayList(rowCount);
		
		for (int i = 0; i < rowCount; ++i) {
			int sr = sourceRowOf(rows[i]);
			if (!sourceRowList.containsInt(sr)) {
				sourceRowList.addInt(sr);
			}
		}
	
		int []sourceRows = sourceRowList.toIntArray();
		// The array is sorted because the later binarySearch calls need ascending order.
		Arrays.sort(sourceRows);
	
		boolean isRowLevel = true;
		int len = sourceRows.length;
		// cols is the last column, the one that would be moved.
		int cols = getColCount();
		DataCalc dc = dataCalc;
	
		// A move in place is allowed only when the last column of every chosen source row has no
		// expression and no computed value in any of its rows. Otherwise one whole column is
		// inserted.
		for (int i = 0; i < len; ++i) {
			if (dc.getNormalCell(sourceRows[i], cols).getExpString() != null) {
				isRowLevel = false;
				break;
			}
		}
		
		if (isRowLevel) {
			Matrix mtx = cellMatrix;
			rowCount = mtx.getRowSize();
			for (int r = 1; r < rowCount; ++r) {
				int sr = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
				if (Arrays.binarySearch(sourceRows, sr) >= 0) {
					Object val = ((CalcNormalCell)mtx.get(r, cols)).getValue();
					if (val != null) {
						isRowLevel = false;
						break;
					}
				}
			}
		}

		if (isRowLevel) {
			// 执行移列操作
			return moveColInSourceRows(sourceRows, targetCol);
		} else {
			// 在目标列处插入列
			return insertColInSourceRows(sourceRows, targetCol, 1);
		}
	}

	// 在指定源行的目标列处插入列，其余行补齐新增的末尾列
	private UndoHandler insertColInSourceRows(int []sourceRows, int targetCol, int colCount) {
		Matrix mtx = cellMatrix;
		// The old matrix width is the index of the first column that addCols appends.
		int cols = mtx.getColSize();

		// The DataCalc inserts the columns inside the chosen template rows only and grows the
		// whole sheet by colCount.
		dataCalc.insertColInRow(sourceRows, targetCol, colCount);
		mtx.addCols(colCount);

		// 添加新列的列头
		int allCols = dataCalc.getColCount();
		int firstCol = targetCol + colCount; // 被移动的单元格从该列开始
		for (int c = cols; c <= allCols; ++c) {
			ColCell col = (ColCell)dataCalc.getColCell(c);
			mtx.set(0, c, new CalcColCell(col));
		}

		// 处理要操作的行和列
		int rows = mtx.getRowSize();
		for (int r = 1; r < rows; ++r) {
			int sourceRow = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
			if (Arrays.binarySearch(sourceRows, sourceRow) < 0) {
				// 该行不需要插入列，那么需要添加新来的列到该行
				for (int c = cols; c <= allCols; ++c) {
					CalcNormalCell cc = new CalcNormalCell(dataCalc.getNormalCell(sourceRow, c));
					cc.setRow(r);
					mtx.set(r, c, cc);
				}
			} else {
				// 该行需要插入列，先把目标列之后的单元格右移
				for (int c = allCols; c >= firstCol; --c) {
					// The loop goes right to left so that no cell is overwritten before it is
					// copied.
					mtx.set(r, c, mtx.get(r, c - colCount));
				}

				// 执行插入操作
				for (int c = targetCol, endCol = targetCol + colCount; c < endCol; ++c) {
					CalcNormalCell cc = new CalcNormalCell(dataCalc.getNormalCell(sourceRow, c));
					cc.setRow(r);
					mtx.set(r, c, cc);
				}
			}
		}

		// 添加undohandler
		InsertColInRowUndoHandler undoHandler = new InsertColInRowUndoHandler();
		undoHandler.setSourceRows(sourceRows);
		undoHandler.setColIndex(targetCol);
		undoHandler.setColCount(colCount);
		return undoHandler;
	}

	private UndoHandler moveColInSourceRows(int []sourceRows, int targetCol) {
		Matrix mtx = cellMatrix;
		// This is the index of the last column. Each chosen row drops this cell, which is saved in
		// removeCells for undo, and the rest shift one place right.
		int cols = mtx.getColSize() - 1;
		// The DataCalc does the same move on the template rows and returns what it removed, for
		// undo.
		List removeSrcCells = dataCalc.moveColInRow(sourceRows, targetCol);

		ArrayList removeCells = new ArrayList(removeSrcCells.size()*10);
		int rows = mtx.getRowSize();
		for (int r = 1; r < rows; ++r) {
			int sr = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
			if (Arrays.binarySearch(sourceRows, sr) >= 0) {
				removeCells.add(getCell(r, cols));
				for (int c = cols; c > targetCol; --c) {
					mtx.set(r, c, mtx.get(r, c - 1));
				}

				// 目标列重新创建单元格
				CalcNormalCell cc = new CalcNormalCell(dataCalc.getNormalCell(sr, targetCol));
				cc.setRow(r);
				mtx.set(r, targetCol, cc);
			}
		}

		removeCells.trimToSize();

		// 添加undohandler
		MoveColInRowUndoHandler undoHandler = new MoveColInRowUndoHandler();
		undoHandler.setSourceRows(sourceRows);
		undoHandler.setColIndex(targetCol);
		undoHandler.setRemoveSrcCells(removeSrcCells);
		undoHandler.setRemoveCells(removeCells);
		return undoHandler;
	}

	public UndoHandler removeColInRow(int []rows, int col) {
		return removeColInRow(rows, col, 1);
	}

	
	/**
	 * Removes colCount cells from column col in the chosen template rows and in every matrix row
	 * built from them. Cells to the right shift left and fresh cells fill the freed columns at the
	 * end, so the sheet keeps its width.
	 */
	public UndoHandler removeColInRow(int []rows, int col, int colCount) {
		int rowCount = rows.length;
		IntArrayList sourceRowList = new IntArrayList(rowCount);
		for (int i = 0; i < rowCount; ++i) {
			int sr = sourceRowOf(rows[i]);
			if (!sourceRowList.containsInt(sr)) {
				sourceRowList.addInt(sr);
			}
		}
	
		int []sourceRows = sourceRowList.toIntArray(); // rows对应的源行
		int len = sourceRows.length;
		Arrays.sort(sourceRows);

		List removedSrcCells = new ArrayList(colCount*len);
		List removedCells = new ArrayList();
		int allColCount = dataCalc.getColCount();
		int endCol = col + colCount;
	
		// 先保存被移除的源单元格
		DataCalc dc = dataCalc;
		// Source cells are saved before the DataCalc removes them.
		for (int i = 0; i < len; ++i) {
			int sr = sourceRows[i];
			for (int c = col; c < endCol; ++c) {
				removedSrcCells.add(dc.getCell(sr, c));
			}
		}
	
		// The DataCalc returns the cells whose references broke; the undo handler gets them back.
		List errorRefCells = dc.removeColInRow(sourceRows, col, colCount);

		Matrix mtx = cellMatrix;
		rowCount = mtx.getRowSize();
		for (int r = 1; r < rowCount; ++r) {
			int sr = ((CalcRowCell)mtx.get(r, 0)).getSourceRow();
			if (Arrays.binarySearch(sourceRows, sr) >= 0) {
				// 需要保存被移除的单元格
				for (int c = col; c < endCol; ++c) {
					removedCells.add(mtx.get(r, c));
				}
			
				// 移动该行的列
				for (int c = endCol; c <= allColCount; ++c) {
					// Example: with 6 columns, removing 2 from column 2 moves columns 4..6 to
					// 2..4, and fresh cells fill 5 and 6.
					mtx.set(r, c - colCount, mtx.get(r, c));
				}
			
				// 为末尾空出的列创建新单元格
				for (int c = allColCount - colCount + 1; c <= allColCount; ++c) {
					CalcNormalCell cc = new CalcNormalCell(dataCalc.getNormalCell(sr, c));
					cc.setRow(r);
					mtx.set(r, c, cc);
				}
			}
		}

		// 保存undo信息
		NormalCell []srcCellArray = new NormalCell[removedSrcCells.size()];
		CalcNormalCell []cellArray = new CalcNormalCell[removedCells.size()];
		removedSrcCells.toArray(srcCellArray);
		removedCells.toArray(cellArray);

		RemoveColInRowUndoHandler undoHandler = new RemoveColInRowUndoHandler();
		undoHandler.setErrorRefCells(errorRefCells);
		undoHandler.setRemoveSourceCells(srcCellArray);
		undoHandler.setRemoveCells(cellArray);
		undoHandler.setSourceRows(sourceRows);
		undoHandler.setColIndex(col);
		undoHandler.setColCount(colCount);
		return undoHandler;
	}

	// 将单元格的序列值展开成多个行块，返回新增的块数
	private int expandBlock(int firstRow, int lastRow, CalcNormalCell cell, List oldCells, ArrayList newCells) {
		// Only a Sequence value expands, and its clone goes to oldCells before any change. An
		// empty sequence becomes null and a one-member sequence becomes that member, both without
		// new rows. newCells receives only the copied row header cells.
		Object val = cell.getValue();
		if (!(val instanceof Sequence)) {
			return 0;
		}
	
		oldCells.add(cell.deepClone());
		Sequence seq = (Sequence)val;
		int len = seq.length();
		if (len == 0) {
			cell.setRealValue(null);
			return 0;
		} else if (len == 1) {
			cell.setRealValue(seq.get(1));
			return 0;
		}
	
		Matrix mtx = cellMatrix;
		int blockRowCount = lastRow - firstRow + 1;
		// The block is copied len-1 times right below itself. Example: block rows 5..6 (2 rows)
		// and a length-3 sequence insert 4 rows, 7..10.
		mtx.insertRows(lastRow + 1, blockRowCount * (len - 1));
		int colCount = mtx.getColSize();

		// 复制行首格和单元格
		int newFirstRow = lastRow + 1;
		for (int i = 1; i < len; ++i) {
			for (int r = firstRow; r <= lastRow; ++r, ++newFirstRow) {
				CalcRowCell expRow = (CalcRowCell)mtx.get(r, 0);
				expRow = new CalcRowCell(expRow);
				expRow.setRow(newFirstRow);
				mtx.set(newFirstRow, 0, expRow);
				newCells.add(expRow);
			
				for (int c = 1; c < colCount; ++c) {
					CalcNormalCell expCell = (CalcNormalCell)mtx.get(r, c);
					expCell = new CalcNormalCell(expCell);
					expCell.setRow(newFirstRow);
					mtx.set(newFirstRow, c, expCell);
				}
			}
		}

		// 设置值
		int startRow = cell.getRow();
		int col = cell.getCol();
		// Member i+1 (Sequence is 1-based) lands blockRowCount*i rows below the cell, so the cell
		// must lie in the original block. With the example above, a cell on row 5 gets members on
		// rows 5, 7 and 9.
		for (int i = 0; i < len; ++i, startRow += blockRowCount) {
			CalcNormalCell expCell = (CalcNormalCell)mtx.get(startRow, col);
			expCell.setRealValue(seq.get(i + 1));
		}
	
		resetRowNumbers(firstRow + blockRowCount * len);
		return len - 1;
	}

	// 将多个单元格的序列值展开成多个行块，order决定块数的取法，返回新增的块数
	private int expandBlock(int firstRow, int lastRow, CalcNormalCell[] cells, List oldCells, ArrayList newCells, int order) {
		// Cells without a Sequence value stay null in seqs and count as length 0. Only the
		// Sequence cells are cloned into oldCells.
		int colCount = cells.length;
		Sequence[] seqs = new Sequence[colCount];
		int[] cellSizes = new int[colCount];

		for (int i = 0; i < colCount; ++i) {
			Object val = cells[i].getValue();
			if (val instanceof Sequence) {
				oldCells.add(cells[i].deepClone());
				seqs[i] = (Sequence) val;
				cellSizes[i] = seqs[i].length();
			}
		}
	
		int sizes = 0;
		// Because a cell without a Sequence counts as 0, order 0 with one such cell gives 0 blocks
		// and nothing expands.
		if (order == 0) {
			// 取最小长度
			sizes = Integer.MAX_VALUE;
			for (int i = 0; i < colCount; ++i) {
				if (cellSizes[i] < sizes) {
					sizes = cellSizes[i];
				}
			}
		} else if (order == 1) {
			// 取第一个的
			sizes = cellSizes[0];
		} else {
			// 取最大长度
			for (int i = 0; i < colCount; ++i) {
				if (cellSizes[i] > sizes) {
					sizes = cellSizes[i];
				}
			}
		}

		// Below two blocks no rows are inserted. Cells with members take their first member, empty
		// sequences become null, and cells without a Sequence keep their value.
		if (sizes < 2) {
			for (int i = 0; i < colCount; ++i) {
				if (cellSizes[i] > 0) {
					cells[i].setRealValue(seqs[i].get(1));
				} else if (seqs[i] != null) {
					cells[i].setRealValue(null);
				}
			}

			return 0;
		}
	
		Matrix mtx = cellMatrix;
		int blockRowCount = lastRow - firstRow + 1;
		mtx.insertRows(lastRow + 1, blockRowCount * (sizes - 1));
		int colSize = mtx.getColSize();

		// 复制行首格和单元格
		int newFirstRow = lastRow + 1;
		for (int i = 1; i < sizes; ++i) {
			for (int r = firstRow; r <= lastRow; ++r, ++newFirstRow) {
				CalcRowCell expRow = (CalcRowCell)mtx.get(r, 0);
				expRow = new CalcRowCell(expRow);
				expRow.setRow(newFirstRow);
				mtx.set(newFirstRow, 0, expRow);
				newCells.add(expRow);
			
				for (int c = 1; c < colSize; ++c) {
					CalcNormalCell expCell = (CalcNormalCell)mtx.get(r, c);
					expCell = new CalcNormalCell(expCell);
					expCell.setRow(newFirstRow);
					mtx.set(newFirstRow, c, expCell);
				}
			}
		}

		int startRow = 0;
		int []rows = new int[colCount];
		int []cols = new int[colCount];
		for (int i = 0; i < colCount; ++i) {
			rows[i] = cells[i].getRow();
			cols[i] = cells[i].getCol();
		}

		// 设置值
		for (int i = 1; i <= sizes; ++i, startRow += blockRowCount) {
			for (int c = 0; c < colCount; ++c) {
				// In block i a sequence shorter than i gives null. Cells that had no Sequence keep
				// the value copied from the first block.
				if (cellSizes[c] >= i) {
					CalcNormalCell expCell = (CalcNormalCell) mtx.get(rows[c] + startRow, cols[c]);
					expCell.setRealValue(seqs[c].get(i));
				} else if (seqs[c] != null) {
					CalcNormalCell expCell = (CalcNormalCell) mtx.get(rows[c] + startRow, cols[c]);
					expCell.setRealValue(null);
				}
			}
		}
	
		resetRowNumbers(firstRow + blockRowCount * sizes);
		return sizes - 1;
	}

	/**
	 * Expands the Sequence values of cell's template column, in every band instance between start
	 * and end, into repeated blocks, one block per member.
	 */
	public UndoHandler expand(CalcNormalCell cell, int start, int end) {
		ExpandUndoHandler handler = new ExpandUndoHandler();
		// A linkage template cell is recorded so undo can call setLinkage on it.
		if (cell.getSourceCell().isLinkage()) {
			handler.setModifySrcCells(new NormalCell []{cell.getSourceCell()});
		}
		int c = cell.getCol();
		int r = cell.getSourceRow();
		Band band = dataCalc.getBand(r);
		int startRow = band.start;
		int endRow = band.end;
		List modifiedCellList = new ArrayList();
		ArrayList rowList = new ArrayList();
		Matrix cellMatrix = this.cellMatrix;
		int row;
		// A one-row band expands each instance row alone; otherwise each instance, from its first
		// row to its end, is the block.
		if (startRow == endRow) {
			// Only rows whose source row is the band start begin an instance. Rows are visited
			// from end back to start.
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) cellMatrix.get(row, 0)).getSourceRow() == startRow) {
					expandBlock(row, row, (CalcNormalCell) cellMatrix.get(row, c), modifiedCellList, rowList);
				}
			}
		} else {
			// Walking upward means rows inserted below an instance never move the instances still
			// to be visited.
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) cellMatrix.get(row, 0)).getSourceRow() == startRow) {
					BandCell bandCell = getBandCell(row, startRow, endRow, r, c);
					expandBlock(row, bandCell.end, bandCell.cell, modifiedCellList, rowList);
				}
			}
		}
		
		CalcNormalCell [] cells = new CalcNormalCell[modifiedCellList.size()];
		modifiedCellList.toArray(cells);
		handler.setModifyCells(cells);
		int rowCount = rowList.size();
		// Positions are read after all expansions, once resetRowNumbers has settled every added
		// row.
		if (rowCount > 0) { // need to adjust the row order
			int []seqs = new int[rowCount];
			for (row = 0; row < rowCount; ++row) {
				IRowCell rc = (IRowCell) rowList.get(row);
				seqs[row] = rc.getRow();
			}
			handler.setRowSeqs(seqs);
		}
		return handler;
	}

	
	public UndoHandler expand(CalcNormalCell []cells, int start, int end, String option) {
		int colCount = cells.length;
		if (colCount == 0) {
			return new NullUndoHandler();
		} else if (colCount == 1) {
			return expand(cells[0], start, end);
		}
		
		ExpandUndoHandler handler = new ExpandUndoHandler();
		ArrayList colList = new ArrayList(colCount);
		for (int i = 0; i < colCount; ++i) {
			NormalCell cell = cells[i].getSourceCell();
			if (cell.isLinkage()) {
				colList.add(cell);
			}
		}
		
		if (colList.size() > 0) {
			NormalCell []srcCells = new NormalCell[colList.size()];
			colList.toArray(srcCells);
			handler.setModifySrcCells(srcCells);
		}
		
		// Option '1' gives mode 1 and 'f' gives mode 2. Both together raise engine.optConflict,
		// and neither gives mode 0.
		int interactiveMode = 0;
		if (option != null) {
			if (option.indexOf('1') != -1) {
				if (option.indexOf('f') != -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(option + mm.getMessage("engine.optConflict"));
				}

				interactiveMode = 1;
			} else if (option.indexOf('f') != -1) {
				interactiveMode = 2;
			}
		}
		
		int []rows = new int[colCount];
		int []cols = new int[colCount];
		
		rows[0] = cells[0].getSourceRow();
		cols[0] = cells[0].getCol();
		Band band = dataCalc.getBand(rows[0]);
		int startRow = band.start;
		int endRow = band.end;
		int level = dataCalc.getRowLevel(rows[0]);

		// Every cell must lie in the first cell's band and at the same row level, or
		// dc.needSameBandCell is raised.
		for (int i = 1; i < colCount; ++i) {
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getSourceRow();            
			if (rows[i] < startRow || rows[i] > endRow || dataCalc.getRowLevel(rows[i]) != (level)) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
		}
		
		List modifiedCellList = new ArrayList();
		ArrayList rowList = new ArrayList();
		Matrix cellMatrix = this.cellMatrix;
		int row;
		// The same upward walk as the single-cell form, with all selected cells expanded together
		// under the block-count rule chosen by the option.
		if (startRow == endRow) {
			CalcNormalCell []modifyCells = new CalcNormalCell[colCount];
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) cellMatrix.get(row, 0)).getSourceRow() == startRow) {
					for (int i = 0; i < colCount; ++i) {
						modifyCells[i] = (CalcNormalCell) cellMatrix.get(row, cols[i]);
					}
					
					expandBlock(row, row, modifyCells, modifiedCellList, rowList, interactiveMode);
				}
			}
		} else {
			for (row = end; row >= start; --row) {
				if (((CalcRowCell) cellMatrix.get(row, 0)).getSourceRow() == startRow) {
					BandCells bandCells = getBandCells(row, startRow, endRow, rows, cols);
					expandBlock(row, bandCells.end, bandCells.cells, modifiedCellList, rowList, interactiveMode);
				}
			}
		}
		
		CalcNormalCell [] cells2 = new CalcNormalCell[modifiedCellList.size()];
		modifiedCellList.toArray(cells2);
		handler.setModifyCells(cells2);
		int rowCount = rowList.size();
		if (rowCount > 0) { 
			int []seqs = new int[rowCount];
			for (row = 0; row < rowCount; ++row) {
				IRowCell rc = (IRowCell) rowList.get(row);
				seqs[row] = rc.getRow();
			}
			
			handler.setRowSeqs(seqs);
		}
		
		return handler;
	}

	
	private class SortUndoHandler implements UndoHandler {
		private int[] rowSeqs;
		
		public void setRowSeqs(int []seqs) {
			this.rowSeqs = seqs;
		}
		public void undo() {
			int[] seqs = rowSeqs;
			int count = seqs.length;
			int[] undoSeqs = new int[count];
			// Undo inverts the permutation. seqs[i] is the old row placed at position i, so old
			// row seqs[i] is sent back to i. Row 0 never moves. Example: seqs {0,3,1,2} gives
			// undoSeqs {0,2,3,1}.
			for (int i = 1; i < count; ++i) {
				undoSeqs[ seqs[i] ] = i;
			}
			undoSeqs[0] = 0;
			cellMatrix.changeRowOrder(undoSeqs);
			resetRowNumbers(1);
		}
		
	}

	/**
	 * The handler keeps this same seqs array for undo, so the array must not be changed
	 * afterwards.
	 */
	private SortUndoHandler reorderRows(int []seqs) {
		this.cellMatrix.changeRowOrder(seqs);
		resetRowNumbers(1);
		SortUndoHandler handler = new SortUndoHandler();
		handler.setRowSeqs(seqs);
		return handler;
	}

	
	/**
	 * Reorders sibling band instances between start and end by the value of cell's template cell
	 * in each instance. Instances move only among siblings under the same parent row.
	 */
	public UndoHandler sort(CalcNormalCell cell, int start, int end, boolean desc, String option) {
		int r = cell.getSourceRow();
		Band band = dataCalc.getBand(r);
		int startRow = band.start;
		int endRow = band.end;
		int parentRow = startRow - 1;
		int row,r2;
		Matrix cellMatrix = this.cellMatrix;
		int rowCount = cellMatrix.getRowSize();
		// seqs[i] is the row that moves to position i. It starts as identity, seqs[0] stays 0, and
		// rows outside a sorted run keep their place.
		int []seqs = new int[rowCount]; // sort order
		for (row = 1; row < rowCount; ++row) {
			seqs[row] = row;
		}
		
		int c = cell.getCol();
		List valList = new ArrayList();
		Object obj;

		// option picks the comparator and desc reverses it. PSortComparator compares items by
		// their stored value.
		Comparator cp = Sequence.getComparator(option);
		if (desc) cp = new DescComparator(cp);
		PSortComparator psc = new PSortComparator(cp);

		for (row = start; row <= end; ++row) {
			r2 = ((CalcRowCell) cellMatrix.get(row, 0)).getSourceRow();
			if (r2 == startRow) { 
				// bv holds the instance's range and the value of cell's template cell in it.
				BandValue bv = getBandValue(row, startRow, endRow, r, c);
				// Skip to the last row of this band instance so its inner rows are not scanned
				// again.
				row = bv.end;
				valList.add(bv);
			}

			// A run of sibling band instances ends at a row of the parent band (startRow - 1) or
			// at end. Only that run is reordered, so a band never moves to another parent.
			if (r2 == parentRow  || row == end) {
				int valCount = valList.size();
				if (valCount == 0) continue; 
	
				BandValue []values = new BandValue[valCount];
				valList.toArray(values);
				valList.clear();
				PSortComparator.Item[] items = new PSortComparator.Item[valCount];
				for (int i = 0; i < valCount; ++i) {
					obj = values[i].val;
					// Each item keeps its index into values, so the sorted order maps back to band
					// ranges.
					items[i] = new PSortComparator.Item(i, obj);
				}
	
				// ArrayUtil.sort orders the items with the PSortComparator built above.
				ArrayUtil.sort(items, psc);
				// Sorted bands are written back into the slots their siblings held, starting at
				// the first sibling's start row, so the siblings must be contiguous. Example:
				// bands at rows 3-4 and 5-7, sorted second-first, give seqs[3..7] = 5,6,7,3,4.
				int prevSeq = values[0].start;
				for (int i = 0; i < valCount; ++i) {
					BandValue value = values[ items[i].index ];
					for (int seq = value.start, seq2 = value.end; seq <= seq2; ++seq) {
						seqs[prevSeq++] = seq;
					}
				}
			}
		}
		
		return reorderRows(seqs);
	}

	/**
	 * Multi-key form: cells give the keys in priority order, each with its own direction from
	 * desc.
	 */
	public UndoHandler sort(CalcNormalCell []cells, int start, int end, boolean[] desc, String option) {
		int fieldCount = cells.length;
		if (fieldCount == 0) {
			return new NullUndoHandler();
		} else if (fieldCount == 1) {
			return sort(cells[0], start, end, desc[0], option);
		}
		
		
		int []rows = new int[fieldCount];
		int []cols = new int[fieldCount];
		rows[0] = cells[0].getSourceRow();
		cols[0] = cells[0].getCol();
		Band band = dataCalc.getBand(rows[0]);
		int bandStartRow = band.start;
		int bandEndRow = band.end;
		int parentRow = bandStartRow - 1;
		int level = dataCalc.getRowLevel(rows[0]);

		for (int i = 1; i < fieldCount; ++i) {
			cols[i] = cells[i].getCol();
			rows[i] = cells[i].getSourceRow();            
			if (rows[i] < bandStartRow || rows[i] > bandEndRow || dataCalc.getRowLevel(rows[i]) != (level)) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
		}
		
		Matrix cellMatrix = this.cellMatrix;
		int rowCount = cellMatrix.getRowSize();
		int []seqs = new int[rowCount]; // sort order
		for (int i = 1; i < rowCount; ++i) {
			seqs[i] = i;
		}
		
		Comparator []cps = new Comparator[fieldCount];
		Comparator cp = Sequence.getComparator(option);
		
		// The ascending and descending comparators are shared by all fields. Each field picks one
		// by desc[i], so desc needs an entry per cell.
		PSortComparator psc1 = new PSortComparator(cp);
		PSortComparator psc2 = new PSortComparator(new DescComparator(cp));
		for (int i = 0; i < fieldCount; ++i) {
			cps[i] = desc[i] ? psc2 : psc1;
		}
		
		List valList = new ArrayList();

		for (int r2, r3 = start; r3 <= end; ++r3) {
			r2 = ((CalcRowCell) cellMatrix.get(r3, 0)).getSourceRow();
			if (r2 == bandStartRow) { 
				BandValues bvs = getBandValues(r3, bandStartRow, bandEndRow, rows, cols);
				r3 = bvs.end;
				valList.add(bvs);
			}

			if (r2 == parentRow  || r3 == end) {
				int valCount = valList.size();
				if (valCount == 0) continue; 
	
				Object[] values;
				BandValues []bvs = new BandValues[valCount];
				valList.toArray(bvs);
				valList.clear();
				Object [][]valArray = new Object[fieldCount][];
				for (int i = 0; i < fieldCount; ++i) {
					values = new Object[valCount];
					valArray[i] = values;
					for (int k = 0; k  < valCount; ++k) {
						values[k] = bvs[k].vals[i];
					}
				}
				
				// Items start out holding field 0 values; sortLevels swaps in later fields for
				// tied runs.
				Object []vals = valArray[0];
				PSortComparator.Item[] items = new PSortComparator.Item[valCount];
				for (int i = 0; i < valCount; ++i) {
					items[i] = new PSortComparator.Item(i, vals[i]);
				}
	
				// Items equal on one field are sorted by the next field only within their run of
				// equal items.
				sortLevels(items, valArray, cps, 0, 0, valCount);
				int prevSeq = bvs[0].start;
				for (int i = 0; i < valCount; ++i) {
					BandValues bv = bvs[ items[i].index ];
					for (int k = bv.start, k2 = bv.end; k <= k2; ++k) {
						seqs[prevSeq++] = k;
					}
				}
			}
		}
		
		return reorderRows(seqs);
	}

	
	// sorts items[start, end) by the given level, then each run of equal items by the next levels
	private static void sortLevels(PSortComparator.Item[] items, 
			Object [][]valArray, Comparator[] cps, int level, int start, int end) {
		Comparator cp = cps[level];
		ArrayUtil.sort(items, start, end, cp);
		int nextLevel = level + 1;
		if (nextLevel == valArray.length) {
			return;
		}
		
		Object []nvals = valArray[nextLevel];
		int headStart = start;
		PSortComparator.Item item1 = items[headStart];
		for (int i = start + 1; i < end; ++i) {
			// item1 is the first item of the current run of equal values. The run ends at the
			// first item that compares unequal to it.
			if (cp.compare(item1, items[i]) != 0) {
				if (i - headStart > 1) {
					for (int j = headStart; j < i; ++j) {
						// Before recursing, each tied item's compared value is replaced by its
						// next-field value, looked up by its original index. Example: field 0
						// {A,A,B} and field 1 {2,1,5}: the two A items are re-sorted by 2 and 1,
						// and B stays alone.
						items[j].value = nvals[ items[j].index ];
					}
					sortLevels(items, valArray, cps, nextLevel, headStart, i);
				}
				
				headStart = i;
				item1 = items[headStart];
			}
		}
		
		if (end - headStart > 1) {
			for (int j = headStart; j < end; ++j) {
				items[j].value = nvals[ items[j].index ];
			}
			sortLevels(items, valArray, cps, nextLevel, headStart, end);
		}
	}

	
	/**
	 * Reorders, drops or adds band instances so that nested groups follow the groups of table,
	 * with field 0 matching the outermost band. A single-field table goes to the value form of
	 * align.
	 */
	public UndoHandler align(Table table, CalcNormalCell cell, int start, int end, String option) {
		int fieldCount = table.dataStruct().getNormalFieldCount();
		if (fieldCount == 1) {
			return align(table.fieldValues(0).toArray(), cell, start, end, option);
		}
		
		// 'o' keeps the current order of band instances instead of the data order. 'r' drops
		// existing instances that match no group. 'a' builds new instances for groups that match
		// none.
		boolean isAll = true, isReuse = false, isFill = false;
		if (option != null) {
			if (option.indexOf('o') != -1) isAll = false;
			if (option.indexOf('r') != -1) isReuse = true;
			if (option.indexOf('a') != -1) isFill = true; 
		}
		
		if (!isAll && !isReuse && !isFill) { // no operation required
			return new NullUndoHandler();
		}
		
		NormalCell alignStartCell = cell.getSourceCell();
		int r = alignStartCell.getRow();
		// Climb fieldCount - 1 levels so the first field maps to the outermost band and the last
		// to the band of the given cell. -1 means there are too few nested levels.
		r = dataCalc.getParent(r, fieldCount - 1);
		if (r == -1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.alignCountNotMatch"));
		}
		
		// startRow is the first template row of the outermost band on the path.
		int startRow = dataCalc.getBandStartRow(r);
		BandStruct bs = dataCalc.getBandStruct(startRow);
		// The path follows the nested bands from the outer band down to the one holding the given
		// cell.
		BandPath bp = buildBandPath(bs, fieldCount, alignStartCell.getRow());
		bp.checkMainCell(false);
		
		ArrayList srcCells = new ArrayList(fieldCount);
		BandPath leafBp = bp;
		while (leafBp.sub != null) {
			// Linkage main cells along the path are collected for undo before the innermost main
			// cell is replaced.
			NormalCell mainCell = leafBp.bs.mainCell;
			if (mainCell.isLinkage()) {
				srcCells.add(mainCell);
			}

			leafBp = leafBp.sub;
		}

		// The innermost band always takes the given cell as its main cell.
		leafBp.bs.mainCell = alignStartCell;
		if (alignStartCell.isLinkage()) {
			srcCells.add(alignStartCell);
		}
		
		Matrix cellMatrix = this.cellMatrix;
		ArrayList rowList = new ArrayList(end - start);
		for (int i = start; i <= end; ++i) {
			if (((CalcRowCell)cellMatrix.get(i, 0)).getSourceRow() == startRow) {
				BandPathInfo []infos = getBandPathInfos(i, bp);
				// Jump to the last row of this band instance. If that row lies past end, end is
				// widened so the replaced range covers the whole band.
				i = infos[infos.length - 1].end;
				if (i > end) end = i;
				// The rebuilt rows for this instance go into rowList in place of its original
				// rows.
				appendInfosRows(bp, infos, table, 0, isAll, isFill, isReuse, rowList);
			} else {
				rowList.add(cellMatrix.getRow(i));
			}
		}
		
		// The old rows are copied before replace so undo can restore them.
		Object [][]deletedRows = getRows(start, end);
		int rowCount = rowList.size();
		Object [][]newRows = new Object [rowCount][];
		rowList.toArray(newRows);
		// replace swaps the range start..end for the rebuilt rows, whose count may differ.
		cellMatrix.replace(start, end, newRows);
		resetRowNumbers(start);
		
		ReplaceUndoHandler handler = new ReplaceUndoHandler();
		if (srcCells.size() > 0) {
			NormalCell[] cells = new NormalCell[srcCells.size()];
			srcCells.toArray(cells);
			handler.setModifySrcCells(cells);
		}
		
		handler.setDeletedRows(deletedRows);
		handler.setAddInfo(start, rowCount);
		if (rowCount == 0) {
			handler.checkBandData(startRow, bs.endRow);
		}
		
		return handler;
	}

	
	/**
	 * Builds one new band instance for a group from the rows of newRowArray. The group's key, the
	 * level field of its first record, is put into the main cell, and every sub-group gets its own
	 * inner band.
	 */
	private void appendGroupRows(BandPath bp, Sequence group, int level, ArrayList rowList) {
		BandPath sub = bp.sub;
		boolean hasSub = sub != null;
		BandStruct bs = bp.bs;
		int start = bs.startRow;
		int end = bs.endRow;
		int r = bs.mainCell.getRow();
		int c = bs.mainCell.getCol();
		// The group's key is read from its first record.
		Object obj = ((Record)group.get(1)).getFieldValue(level);

		if (hasSub) {
			int subSt = sub.bs.startRow;
			for (int i = start; i < subSt; ++i) {
				Object []vals = newRowArray(i);
				rowList.add(vals);
				if (i == r) {
					((CalcNormalCell)vals[c]).setRealValue(obj);
				}
			}
			
			// The inner level has no existing instances to match, so it is always built with fill
			// on and reuse off.
			appendInfosRows(sub, null, group, level + 1, true, true, false, rowList);
			for (int i = sub.bs.endRow + 1; i <= end; ++i) {
				Object []vals = newRowArray(i);
				rowList.add(vals);
				if (i == r) {
					((CalcNormalCell)vals[c]).setRealValue(obj);
				}
			}
		} else  {
			for (int i = start; i <= end; ++i) {
				Object []vals = newRowArray(i);
				rowList.add(vals);
				if (i == r) {
					((CalcNormalCell)vals[c]).setRealValue(obj);
				}
			}
		}
	}

	
	/**
	 * Copies an existing band instance into rowList and rebuilds its inner band from the group's
	 * records.
	 */
	private void appendInfoRows(BandPath bp, BandPathInfo info, 
			Sequence seq, int level, boolean isAll, boolean isFill, boolean isReused, ArrayList rowList) {
		BandPath sub = bp.sub;
		
		if (sub == null) { // bottom-layer group
			int start = info.start;
			int end = info.end;
			for (int i = start; i <= end; ++i) {
				rowList.add(cellMatrix.getRow(i));
			}
		} else {
			BandPathInfo []subs = info.subs;
			if (subs != null) {
				int start = info.start;
				int subSt = subs[0].start;
				for (int i = start; i < subSt; ++i) {
					rowList.add(cellMatrix.getRow(i));
				}
				
				appendInfosRows(sub, subs, seq, level + 1, isAll, isFill, isReused, rowList);
				
				int subEnd = subs[subs.length - 1].end;
				int end = info.end;
				for (int i = subEnd + 1; i <= end; ++i) {
					rowList.add(cellMatrix.getRow(i));
				}
			} else {
				// With no inner instances, rows are copied up to the first row whose band starts
				// past the inner band's start. The inner band is then built from the data, which
				// only happens when filling, and the rest of the rows are copied.
				int start = info.start;
				int end = info.end;
				int subStart = sub.bs.startRow;
				
				int i;
				for (i = start; i <= end; ++i) {
					if (sourceRowOf(i) > subStart)	{
						break;
					}
					
					rowList.add(cellMatrix.getRow(i));
				}
				
				appendInfosRows(sub, subs, seq, level + 1, isAll, isFill, isReused, rowList);
				
				for (; i <= end; ++i) {
					rowList.add(cellMatrix.getRow(i));
				}
			}
		}
	}

	
	private void appendInfosRows(BandPath bp, BandPathInfo[] infos, 
			Sequence seq, int level, boolean isAll, boolean isFill, boolean isReused, ArrayList rowList) {
		// Field numbers in the expression are 1-based, so "#" + (level + 1) groups by the same
		// field that getFieldValue(level) reads as each group's key.
		Sequence group = seq.group(new Expression("#" + (level + 1)), "o", context);
		int groupCount = group.length();
		int infoCount;
		// With no existing instances at this level, rows are built only when filling. Otherwise
		// nothing is added.
		if (infos == null) {
			if (isFill) {
				for (int j = 1; j <= groupCount; ++j) {
					Sequence g = (Sequence)group.get(j);
					appendGroupRows(bp, g, level, rowList);
				}
			}
			
			return;
		} else {
			infoCount = infos.length;
		}
		
		// Data order: groups are visited in order, and each existing instance is used at most
		// once. A group may take several instances with an equal value.
		if (isAll) {
			boolean []matchFlags = new boolean[infoCount];
			for (int i = 0; i < groupCount; ++i) {
				boolean hasNew = false;
				Sequence g = (Sequence)group.get(i + 1);
				Object obj = ((Record)g.get(1)).getFieldValue(level);
				for (int j = 0; j < infoCount; ++j) {
					BandPathInfo info = infos[j];
					if (matchFlags[j] || !Variant.isEquals(obj, info.val)) {
						continue;
					}

					matchFlags[j] = true;
					hasNew = true;
					appendInfoRows(bp, info, g, level, isAll, isFill, isReused, rowList);
				}
				
				// A group that matched no instance gets a fresh band built from the template rows.
				if (isFill && !hasNew) {
					appendGroupRows(bp, g, level, rowList);
				}
			}

			// Instances that no group matched are appended after all matched ones, unless 'r' was
			// given.
			if (!isReused) {
				for (int j = 0; j < infoCount; ++j) {
					if (matchFlags[j]) {
						continue;
					}

					BandPathInfo info = infos[j];
					for (int i = info.start, end = info.end; i <= end; ++i) {
						rowList.add(cellMatrix.getRow(i));
					}
				}
			}
		} else {
			// Band order: each instance keeps its place and takes the first group with an equal
			// value. Unmatched instances stay unless 'r' is given, and unmatched groups go to the
			// end when filling.
			boolean []matchFlags = new boolean[groupCount];
			for (int j = 0, i; j < infoCount; ++j) {
				BandPathInfo info = infos[j];
				Object val = info.val;
				for (i = 0; i < groupCount; ++i) {
					Sequence g = (Sequence)group.get(i + 1);
					Object obj = ((Record)g.get(1)).getFieldValue(level);
					if (Variant.isEquals(val, obj)) {
						matchFlags[i] = true;
						appendInfoRows(bp, info, g, level, isAll, isFill, isReused, rowList);
						break;
					}
				}
				
				if (i == groupCount && !isReused) {
					for (int k = info.start, end = info.end; k <= end; ++k) {
						rowList.add(cellMatrix.getRow(k));
					}
				}
			}
			
			if (isFill) {
				for (int i = 0; i < groupCount; ++i) {
					if (!matchFlags[i]) {
						Sequence g = (Sequence)group.get(i + 1);
						appendGroupRows(bp, g, level, rowList);
					}
				}
			}
		}
	}

	/**
	 * 对齐方式调整记录
	 */
	public UndoHandler align(Object[] values, CalcNormalCell cell, int startRow,
			int endRow, String type) {
		// Each letter in type is an independent flag. 'o' keeps the existing group order, 'r'
		// drops groups that match no value, and 'a' builds a new group for a value that has none.
		boolean toValue = true, remove = false, create = false;
		if (type != null) {
			if (type.indexOf('o') != -1) {
				toValue = false;
			}
			if (type.indexOf('r') != -1) {
				remove = true;
			}
			if (type.indexOf('a') != -1) {
				create = true;
			}
		}

		if (!toValue && !remove && !create) {
			return new NullUndoHandler(); // 不做事件
		}

		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		if (cell.getSourceCell().isLinkage()) {
			undoHandler
					.setModifySrcCells(new NormalCell[] { cell
							.getSourceCell() });
		}

		// The aligning cell's template fixes the band and the row whose value is compared.
		NormalCell aligningCell = cell.getSourceCell();
		int row = aligningCell.getRow();
		Band band = dataCalc.getBand(row);
		int bandStart = band.start;
		int bandEnd = band.end;
		Matrix data = cellMatrix;
		int col = cell.getCol();

		// 把原来所有行放在一起分组，统计出分组值，再按分出来的组对数据行进行重新排序
		ArrayList newRows = new ArrayList(endRow - startRow);
		for (int r = startRow; r <= endRow; r++) { // 这儿endRow有可能会增加
			CalcRowCell rowCell = (CalcRowCell) data.get(r, 0);
			int srcRow = rowCell.getSourceRow();
			if (srcRow == bandStart) {
				// Each band instance under one parent becomes a BandValue holding its range and
				// aligning value.
				BandValue[] bandValues = collectBandValues(r, bandStart, bandEnd,
						row, col);
				// Skip past every group of this band instance. The loop's r++ then resumes on the
				// first row after it. If the band ran beyond endRow, endRow grows so that the
				// replace below covers every row already consumed.
				r = bandValues[bandValues.length - 1].end;
				if (r > endRow) {
					endRow = r;
				}

				appendAlignedRows(band, aligningCell, bandValues, values,
						toValue, create, remove, newRows);
			} else {
				newRows.add(data.getRow(r));
			}
		}

		// The old rows must be captured before the replace so that undo can put them back.
		Object[][] deletedRows = getRows(startRow, endRow);
		int newCount = newRows.size();
		Object[][] addRows = new Object[newCount][];
		newRows.toArray(addRows);
		data.replace(startRow, endRow, addRows);
		resetRowNumbers(startRow);
		undoHandler.setDeletedRows(deletedRows);
		undoHandler.setAddInfo(startRow, newCount);

		// 有可能后面的行完全消失了
		if (newCount == 0) {
			undoHandler.checkBandData(bandStart, bandEnd);
		}
		return undoHandler;
	}

	/**
	 * 将一个分好组的频带进行数据重组和调整<br>
	 * 按照调整的值是在值里，还是不在值里；要不要生成新的调整项来进行分组<br>
	 * 调整的结果会直接保存在newRows中
	 */
	private void appendAlignedRows(Band band, NormalCell aligningCell,
			BandValue[] bandValues, Object[] values, boolean toValue,
			boolean newGroup, boolean removeRest, ArrayList newRows) {
		int bandStart = band.start;
		int bandEnd = band.end;
		int row = aligningCell.getRow();
		int col = aligningCell.getCol();
		int valueCount = values.length;
		int groupCount = bandValues.length;

		if (toValue) {
			// With 'o' absent, output follows the order of values. A group can match more than one
			// equal value, but it is emitted only once because of hasValues. Every group whose
			// value is equal is emitted, not only the first one.
			boolean[] hasValues = new boolean[groupCount];
			for (int i = 0; i < valueCount; i++) {
				boolean hasValue = false;
				for (int v = 0; v < groupCount; v++) {
					if (!hasValues[v] && Variant.isEquals(values[i], bandValues[v].val)) {
						hasValues[v] = hasValue = true;
						int start = bandValues[v].start;
						int end = bandValues[v].end;
						for (; start <= end; start++) {
							newRows.add(cellMatrix.getRow(start));
						}
					}
				}
				if (newGroup && !hasValue) {
					// 新增了一个分组，直接生成一个新的分组
					for (int r = bandStart; r <= bandEnd; r++) {
						Object[] src = newRowArray(r);
						newRows.add(src);
						if (r == row) {
							((CalcNormalCell) src[col]).setRealValue(values[i]);
						}
					}
				}
			}

			if (!removeRest) {
				for (int v = 0; v < groupCount; v++) {
					if (!hasValues[v]) {
						// 虽然没有找到调整值与请求值相匹配，但为了数
						// 据完整性不能丢其他数据
						int start = bandValues[v].start;
						int end = bandValues[v].end;
						for (; start <= end; start++) {
							newRows.add(cellMatrix.getRow(start));
						}
					}
				}
			}
		} else {
			// With 'o' set, groups keep their order. Each group is matched to the first equal
			// value only. Unmatched requested values are appended as new groups at the end.
			boolean[] hasValues = new boolean[valueCount];
			for (int v = 0; v < groupCount; v++) {
				Object value = bandValues[v].val;
				boolean hasValue = false;
				for (int i = 0; i < valueCount; i++) {
					if (Variant.isEquals(value, values[i])) {
						hasValues[i] = hasValue = true;
						int start = bandValues[v].start;
						int end = bandValues[v].end;
						for (; start <= end; start++) {
							newRows.add(cellMatrix.getRow(start));
						}

						break;
					}
				}
				
				if (!removeRest && !hasValue) {
					int start = bandValues[v].start;
					int end = bandValues[v].end;
					for (; start <= end; start++) {
						newRows.add(cellMatrix.getRow(start));
					}
				}
			}

			if (newGroup) {
				// 对于请求值与调整项不相匹配，生成一个新的分组
				for (int i = 0; i < valueCount; i++) {
					if (!hasValues[i]) {
						for (int r = bandStart; r <= bandEnd; r++) {
							Object[] src = newRowArray(r);
							newRows.add(src);
							if (r == row) {
								((CalcNormalCell) src[col]).setRealValue(values[i]);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * 在频带前插入一个分组行，并在给定的位置生成对应的数据行
	 * @param destRow 插入的源行
	 * @param insertRows 生成数据行的位置
	 */
	private UndoHandler insertGroupRow(int destRow, int[] insertRows) {
		RowCell destRowCell = (RowCell) dataCalc.getRowCell(destRow);
		int destLevel = destRowCell.getLevel();
		// Rows that follow and are deeper, or are non-master rows at the same level, go down one
		// level. The scan stops at the first master row at the same level or at any shallower row.
		// AddChildUndoHandler relies on this boundary to reverse it.
		destRowCell.setLevel(destLevel + 1);
		int rowCount = dataCalc.getRowCount();
		for (int r = destRow + 1; r <= rowCount; r++) {
			RowCell rowCell = (RowCell) dataCalc.getRowCell(r);
			int level = rowCell.getLevel();
			if (level > destLevel) {
				rowCell.setLevel(level + 1);
			} else if (level == destLevel) {
				if (!rowCell.isMasterRow()) {
					rowCell.setLevel(level + 1);
				} else {
					break;
				}
			} else {
				break;
			}
		}
		// The new row takes destRow's old position and level and becomes the master. The rows it
		// pushed down now sit at destLevel + 1 or deeper.
		dataCalc.insertRow(destRow);
		RowCell rc = (RowCell) dataCalc.getRowCell(destRow);
		rc.setLevel(destLevel);
		rc.setMasterRow(true);
		adjustRowMerge(destRow, 1);
		// insertRows must be ascending positions in the current matrix; each gets one fresh row of
		// the new template row.
		insertSlaveRows(insertRows, destRow);

		// 生成删除该行的对应操作
		AddChildUndoHandler uhandler = new AddChildUndoHandler();
		uhandler.setInsertSrcRow(destRow);
		return uhandler;
	}

	/**
	 * 对一个格子进行分组
	 */
	public UndoHandler group(CalcNormalCell group) {
		// Adds a master template row in front of the cell's band and inserts a matrix row built
		// from it wherever the cell's value changes, including at the first instance after each
		// parent row. Column c of each new row holds the value that starts its group.
		int row = group.getSourceRow();
		int bandStart = dataCalc.getBand(row).start;
		int pos = bandStart - 1;
		Matrix src = cellMatrix;
		int rowCount = src.getRowSize();
		int c = group.getCol();
		int insertPos = -1;
		Object oldValue = null;
		boolean hasMain = true;
		IntArrayList insertList = new IntArrayList();
		List tmpArray = new ArrayList();

		// Row 0 of the data is skipped. insertPos tracks the most recent data row that starts a
		// band instance. A group row is recorded each time the value changes, and again after each
		// upper-level row.
		for (int r = 1; r < rowCount; r++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
			int srcRow = rowCell.getSourceRow();
			if (srcRow == bandStart) {
				insertPos = r;
			}
			if (srcRow == row) {
				CalcNormalCell cell = (CalcNormalCell) src.get(r, c);
				if (hasMain) {
					// 第一个值
					hasMain = false;
					oldValue = cell.getValue();
					// insertPos is the start of the instance holding this value, so the group row
					// goes in front of that instance.
					insertList.addInt(insertPos);
					tmpArray.add(oldValue);
				} else {
					Object v = cell.getValue();
					if (!Variant.isEquals(oldValue, v)) {
						oldValue = v;
						insertList.addInt(insertPos);
						tmpArray.add(v);
					}
				}
			} else if (srcRow == pos) { // 上层格子之后重新开始取第一个值
				hasMain = true;
			}
		}
		int[] insertRows = insertList.toIntArray();
	
		UndoHandler undoHandler = insertGroupRow(bandStart, insertRows);
		// The new template row now sits at bandStart, and its cell in column c becomes the band's
		// main cell.
		dataCalc.getNormalCell(bandStart, c).setMainCell(true);

		int count = insertRows.length;
		for (int i = 0; i < count; i++) {
			// Each earlier insertion shifts later rows down by one, so the i-th position moves by
			// i. For example, insertRows {3, 7} puts the group rows at 3 and 8.
			CalcNormalCell cell = getCalcCell(insertRows[i] + i, c);
			cell.setRealValue(tmpArray.get(i));
		}

		return undoHandler;
	}

	/**
	 * 对多个格子进行分组
	 */
	public UndoHandler group(CalcNormalCell[] groups) {
		// Multi-cell form: at most one group row per instance, added at the first instance after a
		// parent row or where a selected cell differs from the value last seen for it.
		int count = groups.length;
		if (count == 0) return new NullUndoHandler();
		if (count == 1) return group(groups[0]);

		int[] srcRow = new int[count];
		int[] cols = new int[count];
		srcRow[0] = groups[0].getSourceRow();
		cols[0] = groups[0].getCol();

		Band band = dataCalc.getBand(srcRow[0]);
		int bandStart = band.start;
		int bandEnd = band.end;
		int pos = bandStart - 1;
		int level = dataCalc.getRowLevel(srcRow[0]);

		boolean hasSameCol = false;
		for (int i = 1; i < count; i++) {
			cols[i] = groups[i].getCol();
			srcRow[i] = groups[i].getSourceRow();
			// Every cell must be in the same band and at the same level as the first cell.
			// Otherwise dc.needSameBandCell is thrown.
			if (srcRow[i] < bandStart || srcRow[i] > bandEnd
					|| dataCalc.getRowLevel(srcRow[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
			if (!hasSameCol) {
				for (int f = 0; f < i; f++) {
					if (cols[f] == cols[i]) {
						hasSameCol = true;
						break;
					}
				}
			}
		}

		Matrix src = cellMatrix;
		int rowCount = src.getRowSize();
		int insertPos = -1;
		Object[] oldValues = new Object[count];
		// canInsert allows at most one group row per band instance and is reset at each band
		// start. A later change in any cell's value inside the same instance only updates
		// oldValues.
		boolean canInsert = true;
		boolean isFirst = true;
		CalcNormalCell cell = null;
		Object v = null;
		IntArrayList insertList = new IntArrayList();

		for (int r = 1; r < rowCount; r++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
			int current = rowCell.getSourceRow();

			if (current == bandStart) {
				insertPos = r;
				canInsert = true;
			}
			
			for (int c = 0; c < count; c++) {
				if (current == srcRow[c]) {
					cell = (CalcNormalCell) src.get(r, cols[c]);
					if (isFirst) {
						// 第一个值
						canInsert = false;
						isFirst = false;
						oldValues[c] = cell.getValue();
						insertList.addInt(insertPos);
					} else if (canInsert) {
						v = cell.getValue();
						if (!Variant.isEquals(oldValues[c], v)) {
							oldValues[c] = v;
							canInsert = false;
							insertList.addInt(insertPos);
						}
					} else {
						oldValues[c] = cell.getValue();
					}
				}
			}
			if (current == pos) {
				isFirst = true; // 上层格子之后重新开始取第一个值
			}
		}
		int[] insertRows = insertList.toIntArray();

		UndoHandler undoHandler = insertGroupRow(bandStart, insertRows);

		// 把每组第一条数据的值填到新插入的分组行上
		if (!hasSameCol) {
			// Filled only when no two selected cells share a column. Each group row takes, per
			// cell, the value from the first matching row below it at the new level.
			int newRowCount = src.getRowSize();
			final int newLevel = level + 1;
			for (int i = 0; i < count; i++) {
				// The group row inserted at bandStart shifts every source row of the band down by
				// one.
				srcRow[i] += 1;
			}
			int insertCount = insertRows.length;
			for (int i = 0; i < insertCount; i++) {
				int srow = insertRows[i] + i;
				int modifyCount = 0;
				// The value copied for each cell comes from the first following row at the new
				// level with a matching source row. The scan stops once all cells are filled or a
				// shallower row is reached.
				rowLoop: for (int r = srow + 1; r < newRowCount; r++) {
					int rowLevel = getRowLevel(r);
					if (rowLevel == newLevel) {
						CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
						int currentRow = rowCell.getSourceRow();
						for (int j = 0; j < count; j++) {
							if (srcRow[j] == currentRow) {
								((CalcNormalCell) src.get(srow, cols[j]))
										.setRealValue(((CalcNormalCell) src.get(
												r, cols[j])).getValue());
								if (++modifyCount == count) {
									break rowLoop;
								}
							}
						}
					} else if (rowLevel < newLevel) {
						break;
					}
				}
			}
		}

		return undoHandler;
	}

	/**
	 * 对一个频带进行排序分组，基本描述就是指定按哪个格子的哪些值进行分组<br>
	 * 这个排序分组不同于group，会将频带中所有数据行都调整顺序放到分组中<br>
	 * 
	 * type含1时不插入分组行，同值的后续分组被删除<BR>
	 * type含n时保留没有对应值的分组
	 */
	public UndoHandler group(Object[] values, CalcNormalCell cell, String type) {
		int count = values.length;
		boolean keepOrder = false, newGroup = false;
		if (type != null) {
			if (type.indexOf('1') != -1) {
				keepOrder = true;
			}
			if (type.indexOf('n') != -1) {
				newGroup = true;
			}
		}
		
		int row = cell.getSourceRow();
		Band band = dataCalc.getBand(row);
		int bandStart = band.start;
		int bandEnd = band.end;
		int pos = bandStart - 1; // 上层格子
		Matrix src = cellMatrix;
		int rowCount = src.getRowSize();

		// 所有行序号排列，并在这个基础上进行排序
		int newRowCount = rowCount - 1;
		// Index 0 is unused. The rest starts as the identity permutation and is rearranged in
		// place.
		int[] order = new int[rowCount];
		for (int i = 1; i < rowCount; i++) {
			order[i] = i;
		}

		int col = cell.getCol();
		// 每个值的起始行，结束行
		List bandValues = new ArrayList();
		// 需要删除的行
		IntArrayList removeList = new IntArrayList();
		// 插入分组行的位置及对应的分组值
		IntArrayList insertList = new IntArrayList();
		ArrayList insertVList = new ArrayList();

		int pos2 = 0;
		// Instances under one parent are collected, then laid out in the order of values. Each
		// requested value gets a group row slot unless '1' is given, followed by all unused
		// instances equal to it.
		for (int r = 1; r < rowCount; r++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(r, 0);
			int current = rowCell.getSourceRow();
			if (current == bandStart) {
				BandValue bandValue = getBandValue(r, bandStart, bandEnd, row,
						col);
				r = bandValue.end; // 下次循环的时候从下一行继续
				bandValues.add(bandValue);
			}
			// An upper-level row, or reaching the last row, closes the current set of band
			// instances. r may equal newRowCount here because it was moved to a band's end.
			if (current == pos || r == newRowCount) {
				// 遇到上层格子或到最后一行时，对收集到的频带进行调整
				int bandCount = bandValues.size();
				if (bandCount == 0) {
					continue;
				}
				boolean[] used = new boolean[bandCount];
				BandValue[] values2 = new BandValue[bandCount];
				bandValues.toArray(values2);
				bandValues.clear();
				// pos2 is the next slot in order to fill, starting at the first collected
				// instance.
				pos2 = values2[0].start;

				for (int i = 0; i < count; i++) {
					boolean hasValue = false;
					if (!keepOrder) {
						// 无论有无相同型值的分组补上相应型值的位
						insertList.addInt(pos2 - removeList.size());
						insertVList.add(values[i]);
					}

					for (int j = 0; j < bandCount; j++) {
						if (used[j]) {
							continue;
						}
						if (Variant.isEquals(values[i], values2[j].val)) {
							int start, end;
							// With '1', only the first matching instance per value stays; later
							// ones are placed in order but marked for removal.
							if (keepOrder && hasValue) {
								start = values2[j].start;
								end = values2[j].end;
								for (; start <= end; start++, pos2++) {
									order[pos2] = start;
									removeList.addInt(pos2);
								}
							} else {
								start = values2[j].start;
								end = values2[j].end;
								for (; start <= end; start++, pos2++) {
									order[pos2] = start;
								}

							}
							hasValue = true;
							used[j] = true;
						}
					}
				}

				// True only when some groups matched no requested value. Without 'n' their rows
				// are still placed in order but are all marked for removal.
				if (pos2 <= values2[bandCount - 1].end) {
					if (newGroup) { // 保留没值的组
						boolean hasValue = false;
						if (!keepOrder) {
							insertList.addInt(pos2 - removeList.size());
							insertVList.add(null);
						}
						
						for (int i = 0; i < bandCount; i++) {
							if (!used[i]) {
								int start, end;
								if (keepOrder && hasValue) {
									start = values2[i].start;
									end = values2[i].end;
									for (; start <= end; pos2++, start++) {
										order[pos2] = start;
										removeList.addInt(pos2);
									}
								} else {
									start = values2[i].start;
									end = values2[i].end;
									for (; start <= end; pos2++, start++) {
										order[pos2] = start;
									}

								}
								hasValue = true;
							}
						}
					} else { // 不保留没值的组时删除这些行
						for (int i = 0; i < bandCount; i++) {
							if (!used[i]) {
								int start = values2[i].start;
								int end = values2[i].end;
								for (; start <= end; pos2++, start++) {
									order[pos2] = start;
									removeList.addInt(pos2);
								}
							}
						}

					}
				} else {
					// Every group matched. With 'n' an empty group row, valued null, is still
					// added for the leftover slot.
					if (newGroup && !keepOrder) {
						insertList.addInt(pos2 - removeList.size());
						insertVList.add(null);
					}
				}
			}
		}

		// The reorder runs first, then removals, then group rows; the handler undoes them in
		// reverse.
		GroupUndoHandler undoHandler = new GroupUndoHandler();

		// 按序排序
		UndoHandler subHandler = reorderRows(order);
		undoHandler.setSortUndoHandler(subHandler);

		if (removeList.size() > 0) { // 有要删除的行
			RemoveDataUndoHandler rduh = removeDataRows(removeList.toIntArray());
			rduh.checkBandData(bandStart, bandEnd);
			undoHandler.setRemoveDataUndoHandler(rduh);
		}

		if (insertList.size() > 0) { // 有新插入值
			int[] insertRows = insertList.toIntArray();
			subHandler = insertGroupRow(bandStart, insertRows);
			undoHandler.setAddGroupUndoHandler(subHandler);
			dataCalc.getNormalCell(bandStart, col).setMainCell(true);

			int insertCount = insertRows.length;
			for (int i = 0; i < insertCount; i++) {
				// The + i accounts for group rows inserted earlier in the same call.
				CalcNormalCell calcCell = getCalcCell(insertRows[i] + i, col);
				calcCell.setRealValue(insertVList.get(i));
			}
		}

		return undoHandler;
	}

	/**
	 * 对一个频带按给定格子的值在上层频带下重新分组<br>
	 * 分组值不同的相邻数据会放到复制出来的新的上层分组中<br>
	 * 
	 * @param cells 分组格
	 * @param startRow 开始行
	 * @param endRow 结束行 含
	 * @param ordered 是否对分组值排序
	 * @return undo信息，是一个行替换
	 */
	public UndoHandler regroup(CalcNormalCell[] cells, int startRow,
			int endRow, boolean ordered) {
		int count = cells.length;
		if (count == 0) return new NullUndoHandler();

		int[] srcRow = new int[count];
		int[] cols = new int[count];
		srcRow[0] = cells[0].getSourceRow();

		int level = dataCalc.getRowLevel(srcRow[0]);
		cols[0] = cells[0].getCol();

		Band band = dataCalc.getBand(srcRow[0]);
		int bandStart = band.start;
		int bandEnd = band.end;
		if (bandStart == 1) {
			return new NullUndoHandler(); // 没有上层频带，不需要重新分组
		}
		Band band2 = dataCalc.getBand(bandStart - 1);
		int afterBandStart = band2.start;
		int afterBandEnd = band2.end;

		for (int i = 1; i < count; i++) {
			cols[i] = cells[i].getCol();
			srcRow[i] = cells[i].getSourceRow();
			if (srcRow[i] < bandStart || srcRow[i] > bandEnd
					|| dataCalc.getRowLevel(srcRow[i]) != level) {
				MessageManager mm = ReportMessage.get();
				throw new RQException(mm.getMessage("dc.needSameBandCell"));
			}
		}
		
		Comparator cmp = new Comparator() {
			public int compare(Object r1, Object r2) {
				// Used only when ordered is true. BandValues must then be mutually Comparable, or
				// the sort throws ClassCastException.
				return ((Comparable)r1).compareTo(r2);
			}
		};

		Matrix src = cellMatrix;
		int rowCount = src.getRowSize();
		List order = new ArrayList(rowCount);
		List values = new ArrayList();
		// Runs of instances between parent rows are collected, and a row outside the parent band
		// flushes them.
		for (int f = startRow; f <= endRow; f++) {
			CalcRowCell rowCell = (CalcRowCell) src.get(f, 0);
			int current = rowCell.getSourceRow();
			if (current == bandStart) {
				BandValues bandValues = getBandValues(f, bandStart, bandEnd,
						srcRow, cols);
				f = bandValues.end;
				values.add(bandValues);
			} else if (current < afterBandStart || current > afterBandEnd) {
				int size = values.size();
				if (size > 0) {
					BandValues[] tmp = new BandValues[size];
					values.toArray(tmp);
					values.clear();

					if (ordered) {
						ArrayUtil.sort(tmp, cmp);
					}

					// 复制上层频带中本频带之前的行
					for (int i = afterBandStart; i < bandStart; i++) {
						order.add(newRowArray(i));
					}
					int start = tmp[0].start;
					int end = tmp[0].end;
					for (; start <= end; start++) {
						order.add(src.getRow(start));
					}

					for (int i = 1; i < size; i++) {
						// Sorting puts equal groups next to each other. Each change of value
						// closes the current copy of the upper band and opens a new one.
						if (!tmp[i].equals(tmp[i - 1])) {
							// 分组值不同时结束上一个上层分组并开始新的
							for (int j = bandEnd + 1; j <= afterBandEnd; j++) {
								order.add(newRowArray(j));
							}
							for (int j = afterBandStart; j < bandStart; j++) {
								order.add(newRowArray(j));
							}
						}

						start = tmp[i].start;
						end = tmp[i].end;
						for (; start <= end; start++) {
							order.add(src.getRow(start));
						}
					}
					for (int i = bandEnd + 1; i <= afterBandEnd; i++) {
						order.add(newRowArray(i));
					}
				}
				// The closing row is added after the flushed groups so that it stays below them.
				order.add(src.getRow(f));
			}
		}

		// This flushes a run that reaches endRow without a closing row. It must stay in step with
		// the loop body above.
		int size = values.size();
		if (size > 0) {
			BandValues[] tmp = new BandValues[size];
			values.toArray(tmp);
			values.clear();

			if (ordered) {
				ArrayUtil.sort(tmp, cmp);
			}

			// 复制上层频带中本频带之前的行
			for (int i = afterBandStart; i < bandStart; i++) {
				order.add(newRowArray(i));
			}
			int start = tmp[0].start;
			int end = tmp[0].end;
			for (; start <= end; start++) {
				order.add(src.getRow(start));
			}

			for (int i = 1; i < size; i++) {
				if (!tmp[i].equals(tmp[i - 1])) {
					// 分组值不同时结束上一个上层分组并开始新的
					for (int j = bandEnd + 1; j <= afterBandEnd; j++) {
						order.add(newRowArray(j));
					}
					for (int j = afterBandStart; j < bandStart; j++) {
						order.add(newRowArray(j));
					}
				}

				start = tmp[i].start;
				end = tmp[i].end;
				for (; start <= end; start++) {
					order.add(src.getRow(start));
				}
			}

			for (int i = bandEnd + 1; i <= afterBandEnd; i++) {
				order.add(newRowArray(i));
			}
		}
		
		Object[][] deletedRows = getRows(startRow, endRow);
		int newCount = order.size();
		Object[][] addRows = new Object[newCount][];
		order.toArray(addRows);
		src.replace(startRow, endRow, addRows);
		resetRowNumbers(startRow);
		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		undoHandler.setDeletedRows(deletedRows);
		undoHandler.setAddInfo(startRow, newCount);
		return undoHandler;
	}

	/**
	 * 复合操作的logger
	 *
	 */
	private class GroupUndoHandler implements UndoHandler {
		private UndoHandler sortHandler;
		private UndoHandler removeHandler;
		private UndoHandler addHandler;

		public void setSortUndoHandler(UndoHandler sortHandler) {
			this.sortHandler = sortHandler;
		}

		public void setRemoveDataUndoHandler(UndoHandler removeHandler) {
			this.removeHandler = removeHandler;
		}

		public void setAddGroupUndoHandler(UndoHandler addHandler) {
			this.addHandler = addHandler;
		}

		/**
		 * Reverse of the order in which group applied them. sortHandler is always set by group, so
		 * it is not null-checked.
		 */
		public void undo() {
			if (addHandler != null) {
				addHandler.undo();
			}
			if (removeHandler != null) {
				removeHandler.undo();
			}
			sortHandler.undo();
		}
	}

	/**
	 * 枚举字段值并生成相应的分组
	 * @param fieldExps 字段表达式数组
	 * @param labels 每个字段的分组标签
	 * @param field 当前字段单元格
	 * @param opt 选项
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler enumerate(String[] fieldExps, String[] labels, CalcNormalCell field, String opt)
	{
		boolean isNewLabel = false;
		boolean hasOtherwise = false;
		int fcount = fieldExps.length; //字段个数
		if (opt != null){
			if (opt.indexOf('1') != -1)
				isNewLabel = true;
			if (opt.indexOf('n') != -1)
				hasOtherwise = true;
		}

		Expression[] exps = new Expression[fcount]; //字段表达式
		Context ctx = getContext(); //上下文
		for(int f = 0; f < fcount; f++){
			// Each field expression is converted from display form and bound to this DataCalc and
			// context.
			exps[f] = new Expression(dataCalc, ctx, field.dispExpToCalcExp(fieldExps[f]));
		}

		int r = field.getSourceRow();
		Band band = dataCalc.getBand(r);
		int start = band.start, end = band.end;
		// The row just above the band start separates one run of bands from the next.
		int dataStart = start - 1;
		Matrix matrix = cellMatrix;
		
		int size = matrix.getRowSize();
		int maxIndex = size - 1;
		// A permutation of matrix rows. Slot 0 keeps 0 and is never reordered.
		int []newRows = new int[size];
		for (int i = 1; i < size; ++i)
		{
			newRows[i] = i;
		}

		int col = field.getCol();
		List list = new ArrayList();
		IntArrayList newLabelRows = new IntArrayList();
		List newLabels = new ArrayList();
		IntArrayList moveRows = new IntArrayList();

		for (int i = 1; i < size; ++i)
		{
			CalcRowCell cell = (CalcRowCell)matrix.get(i, 0);
			int sr = cell.getSourceRow();
			if (sr == start)
			{
				// Each instance is paired with its cell in field's column from field's template
				// row.
				BandCell bc = getBandCell(i, start, end, r, col);
				i = bc.end;
				list.add(bc);
			}

			// A run of bands ends at the row before the band start, or at the last matrix row.
			if (sr == dataStart || i == maxIndex)
			{
				int bsize = list.size();
				if (bsize == 0) continue;

				boolean []flags = new boolean[bsize]; //是否分组的标记数组
				BandCell []bcells = new BandCell[bsize];
				list.toArray(bcells);
				list.clear();

				int index = bcells[0].start;
				for (int f = 0; f < fcount; ++f)
				{
					boolean neww = false;
					if (!isNewLabel){
						// Each label's insert position is counted as if the rows in moveRows were
						// already removed. The removal runs before the labels are added.
						newLabelRows.addInt(index - moveRows.size());
						newLabels.add(labels[f]);
					}
					for (int line = 0; line < bsize; ++line)
					{
						// A band joins only the first field expression it satisfies, so field
						// order sets the priority.
						if (flags[line]){
							continue;
						}
						Object fieldObj = bcells[line].cell.calculate(exps[f]);
						if(!Variant.isTrue(fieldObj)){
							continue;
						}
						// With option '1' no label rows are added. Every band after the first
						// match of a field is placed in order but recorded for removal, keeping
						// one band per field.
						if (isNewLabel && neww){
							int endr = bcells[line].end;
							for (int jj = bcells[line].start; jj <= endr; jj++){
								newRows[index] = jj;
								moveRows.addInt(index);
								index++;
							}
						}else{
							int endr = bcells[line].end;
							for (int jj = bcells[line].start; jj <= endr; jj++){
								newRows[index++] = jj;
							}
						}
						neww = true;
						flags[line] = true;
					}
				}
				// Some bands matched no field. With 'n' they form an extra group labelled
				// labels[fcount], so labels needs fcount + 1 entries. Without 'n' they go to the
				// end and are removed.
				if (index <= bcells[bsize - 1].end){
					if (hasOtherwise){
						boolean neww = false;
						if (!isNewLabel){
							newLabelRows.addInt(index - moveRows.size());
							newLabels.add(labels[fcount]);
						}
						for (int line = 0; line < bsize; ++line){
							if (flags[line]){
								continue;
							}
							if (isNewLabel && neww){
								int endr = bcells[line].end;
								for (int jj = bcells[line].start; jj <= endr; jj++){
									newRows[index] = jj;
									moveRows.addInt(index);
									index++;
								}
							}else{
								int endr = bcells[line].end;
								for (int jj = bcells[line].start; jj <= endr; jj++){
									newRows[index++] = jj;
								}
							}
							neww = true;
						}
					}else{
						for (int line = 0; line < bsize; ++line)
						{
							if (flags[line]) continue;
							int endr = bcells[line].end;
							for (int jj = bcells[line].start; jj <= endr; jj++){
								newRows[index] = jj;
								moveRows.addInt(index);
								index++;
							}
						}
					}
					
				}
				else
				{
					if (hasOtherwise && !isNewLabel){
						newLabelRows.addInt(index - moveRows.size());
						newLabels.add(labels[fcount]);
					}
				}
			}
		}

		GroupUndoHandler undoHandler = new GroupUndoHandler();
		// The sort runs first. Removal and label insertion work on the reordered rows.
		undoHandler.setSortUndoHandler(reorderRows(newRows));
		if (moveRows.size() > 0)
		{
			RemoveDataUndoHandler removeHandler = removeDataRows(moveRows.toIntArray());
			removeHandler.checkBandData(start, end);
			undoHandler.setRemoveDataUndoHandler(removeHandler);
		}
		//insert data row
		if (newLabelRows.size() > 0)
		{
			int [] newLabelIndexes = newLabelRows.toIntArray();
			undoHandler.setAddGroupUndoHandler(insertGroupRow(start, newLabelIndexes));
			int len = newLabelIndexes.length;
			for (int i = 0; i < len; ++i)
			{
				// Each label inserted earlier pushes later ones down one row, hence the + i. For
				// example, recorded positions 3 and 7 end up at rows 3 and 8. Column 1 of the
				// inserted row holds the label text.
				CalcNormalCell newLabel = (CalcNormalCell)matrix.get(newLabelIndexes[i] + i, 1);
				newLabel.setRealValue(newLabels.get(i));
			}

		}

		return undoHandler;
	}

	/**
	 * 取匹配的行
	 * @param field 当前字段单元格
	 * @param startRow 查找开始行号
	 * @param endRow 查找结束行号
	 * @param key 字段值
	 * @param opt 选项
	 * @return int[] 匹配的行集合
	 */
	public int[] select(CalcNormalCell field, int startRow, int endRow, Object key, boolean opt)
	{
		// Returns the matrix rows of band instances whose value in field's cell equals key when
		// opt is true, or differs when opt is false.
		int r = field.getSourceRow();
		Band band = dataCalc.getBand(r);
		int start = band.start, end = band.end;
		int col = field.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = cellMatrix;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == start)
			{
				BandValue bc = getBandValue(i, start, end, r, col);
				// Skipping to the band end tests each band once, and a match selects all of its
				// rows.
				i = bc.end;

				boolean isMatched = Variant.isEquals(key, bc.val);
				// opt true selects the bands equal to key; false selects the rest.
				if (isMatched == opt)
				{
					for (int index = bc.start; index <= i; ++index)
					{
						list.addInt(index);
					}
				}
			}
		}

		return list.toIntArray();
	}

	/**
	 * 过滤数据行
	 * @param field 当前字段单元格
	 * @param exp 过滤表达式
	 * @param startRow 查找开始行号
	 * @param endRow 查找结束行号
	 * @param isUndoRemove 选项
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler filter(CalcNormalCell field, String exp, int startRow, int endRow, boolean isUndoRemove)
	{
		// A null or empty exp builds no expression.
		Expression expObj = null;
		if (exp != null && exp.length() > 0)
		{
			expObj = new Expression(dataCalc, context,
								field.dispExpToCalcExp(exp));
		}

		int r = field.getSourceRow();
		Band band = dataCalc.getBand(r);
		int start = band.start, end = band.end;
		int col = field.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = cellMatrix;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == start)
			{
				BandValue bc = null;

				if (expObj == null)
				{
					bc = getBandValue(i, start, end, r, col);
				}
				else
				{
					bc = getBandValue(i, start, end, r, col, expObj);
				}
				i = bc.end;

				// Bands whose value or expression result is false are removed. An empty exp tests
				// the field's own value.
				if (Variant.isFalse(bc.val))
				{
					for (int index = bc.start; index <= i; ++index)
					{
						list.addInt(index);
					}
				}
			}
		}

		int []delIndex = list.toIntArray();
		// isUndoRemove hides the rows instead of deleting them.
		if (isUndoRemove)
		{
			return hideDataRows(delIndex);
		}
		else
		{
			RemoveDataUndoHandler removeDataHandler = removeDataRows(delIndex);
			removeDataHandler.checkBandData(start, end);
			return removeDataHandler;
		}
	}

	/**
	 * 取匹配的行集合
	 * @param field 当前字段单元格
	 * @param exp 过滤表达式
	 * @param startRow 查找开始行号
	 * @param endRow 查找结束行号
	 * @return int[] 匹配的行集合
	 */
	public int[] select(CalcNormalCell field, String exp, int startRow, int endRow)
	{
		Expression expObj = null;
		if (exp != null && exp.length() > 0)
		{
			expObj = new Expression(dataCalc, context,
					field.dispExpToCalcExp(exp));
		}

		int r = field.getSourceRow();
		int col = field.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = cellMatrix;
		for (int i = startRow; i <= endRow; ++i)
		{
			// Only rows generated from the field's source row are tested. Each match adds one row
			// index.
			if (sourceRowOf(i) == r)
			{
				CalcNormalCell rc = (CalcNormalCell)matrix.get(i, col);
				Object value = null;
				if (expObj == null)
				{
					value = rc.getValue();
				}
				else
				{
					value = rc.calculate(expObj);
				}

				if (Variant.isTrue(value))
				{
					list.addInt(i);
				}
			}
		}

		return list.toIntArray();
	}

	/**
	 * 查找最值
	 * @param text 字段单元格
	 * @param startRow 开始行号
	 * @param endRow 结束行号
	 * @param isMax 是否最大值
	 * @return int[] 行集合
	 */
	public int[] selectMax(CalcNormalCell text, int startRow, int endRow, boolean isMax)
	{
		// Returns the rows of the field's template row holding the largest value, or the smallest
		// when isMax is false; ties all appear.
		int r = text.getSourceRow();
		int col = text.getCol();

		IntArrayList list = new IntArrayList();
		Matrix matrix = cellMatrix;
		Object val = null;
		for (int i = startRow; i <= endRow; ++i)
		{
			if (sourceRowOf(i) == r)
			{
				CalcNormalCell rc = (CalcNormalCell)matrix.get(i, col);
				Object value = rc.getValue();
				
				// Null values are skipped, so the result is empty when every value is null.
				if (value == null)
				{
					continue;
				}
				else if (val == null)
				{
					list.addInt(i);
					val = value;
				}
				else
				{
					// A value that beats the current best clears the list. For values 3, 7, 7 with
					// isMax, the rows of both 7s are returned.
					int result = Variant.compare(value, val);
					if (result == 0)
					{
						list.addInt(i);
					}
					else if (result < 0 ? !isMax : isMax)
					{
						list.clear();
						val = value;
						list.addInt(i);
					}
				}
			}
		}
		return list.toIntArray();
	}

	
	/**
	 * 数据块内部分组，保留第一组
	 * @param row 数据块内任一行号
	 * @param startRow 删除范围开始行号
	 * @param endRow 删除范围结束行号
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler trimToOne(int row, int startRow, int endRow)
	{
		int r = sourceRowOf(row);
		Band band = dataCalc.getBand(r);
		int start = band.start, end = band.end;

		int dataStart = start - 1;
		boolean firstGroup = true;
		boolean startDelete = false;
		IntArrayList delRows = new IntArrayList(); //需要删除的数据行
		Matrix matrix = cellMatrix;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			int currentRow = rc.getSourceRow();
			if (currentRow == start)
			{
				// Within each run the first band survives. Every later band start and its inner
				// rows are deleted.
				if (firstGroup)
				{
					firstGroup = false;
				}
				else
				{
					startDelete = true;
					delRows.addInt(i);
				}
			}
			else if (currentRow > start && currentRow <= end && startDelete)
			{
				delRows.addInt(i);
			}
			
			// The separator row starts a new run, whose first band is kept again.
			if (currentRow == dataStart)
			{
				firstGroup = true;
				startDelete = false;
			}
		}
		
		int []delRowsIndex = delRows.toIntArray();
		// Rows are passed one by one, not as an interval.
		return removeDataBands(delRowsIndex, false);
	}

	
	/**
	 * 分组去重
	 * @param field 去重字段
	 * @param startRow 开始行号
	 * @param endRow 结束行号
	 * @param opt 选项
	 * @return UndoHandler 撤消对象
	 */
	private UndoHandler distinctGroups(CalcNormalCell field, int startRow, int endRow, String opt)
	{
		boolean isDelRowData = false; // 是否删除没有重复的分组
		if (opt.indexOf('i') != -1){
			isDelRowData = true;
		}
		boolean keepConsecutive = opt.indexOf('c') != -1;  // 连续相同保留一个
		
		// mainRow is the band's first template row.
		int mainRow = dataCalc.getBandStartRow(field.getSourceRow());
		BandStruct bs = dataCalc.getBandStruct(mainRow);
		// This writes the field's cell onto the shared band structure, so the collected band info
		// carries that cell's value for comparison.
		bs.mainCell = field.getSourceCell();
		
		BandStruct []subs = bs.subs;
		ArrayList curRows = new ArrayList();
		ArrayList delSubRows = new ArrayList();
		Matrix matrix = cellMatrix;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == mainRow)
			{
				// bis covers consecutive instances of the band from row i.
				BandInfo []bis = getBandInfos(i, endRow, bs);
				int size = bis.length;
				i = bis[size - 1].end;
				// The last band may run past endRow, and the replaced range grows to cover it.
				if (i > endRow) endRow = i;
				int []flags = markDuplicates(bis, keepConsecutive);
				for (int k = 0; k < size; ++k)
				{
					// A band whose value occurs once is kept unless option 'i' asks to drop it.
					if (flags[k] == -1)
					{
						if (isDelRowData) continue;
						int start = bis[k].start;
						int end = bis[k].end;
						for (int j = start; j <= end; ++j)
						{
							curRows.add(matrix.getRow(j));
						}
					}
					else if (flags[k] == -2)
					{
						// Without sub-bands only the first of the repeated bands is kept. Later
						// duplicates are never added, so they drop out.
						if (subs == null)
						{
							int start = bis[k].start;
							int end = bis[k].end;
							for (int j = start; j <= end; ++j)
							{
								curRows.add(matrix.getRow(j));
							}
							continue;
						}
						
						// The first band and all its duplicates are collected so their sub-bands
						// can be combined into one.
						delSubRows.add(bis[k]);
						
						for (int j = k + 1; j < size; ++j)
						{
							if (flags[j] == k)
							{
								delSubRows.add(bis[j]);
							}
						}
						
						BandInfo []subBis = new BandInfo[delSubRows.size()];
						delSubRows.toArray(subBis);
						// The first band's rows carry the merged sub-bands of itself and all its
						// duplicates.
						appendMergedRows(subs, subBis, curRows);
						delSubRows.clear();
					}
				}
			}
			else
			{
				// Rows outside the main band are copied through unchanged.
				curRows.add(matrix.getRow(i));
			}
		}
		
		// The old rows must be captured before replace so undo can restore them.
		Object [][]deletedRows = getRows(startRow, endRow);
		
		int size = curRows.size();
		Object [][]newRows = new Object[size][];
		curRows.toArray(newRows);
		matrix.replace(startRow, endRow, newRows);
		resetRowNumbers(startRow);
		ReplaceUndoHandler replaceUndoHandler = new ReplaceUndoHandler();
		replaceUndoHandler.setDeletedRows(deletedRows);
		replaceUndoHandler.setAddInfo(startRow, size);
		
		if (isDelRowData)
		{
			replaceUndoHandler.checkBandData(mainRow, bs.endRow);
		}
		return replaceUndoHandler;
	}

	/**
	 * 根据指定单元格去重
	 * @param field 去重字段
	 * @param startRow 开始行号
	 * @param endRow 结束行号
	 * @param opt 选项
	 * @return UndoHandler 撤消对象
	 */
	public UndoHandler distinct(CalcNormalCell field, int startRow, int endRow, String opt)
	{
		// A null option, or one without u, f, a or i, changes nothing.
		if (opt == null)
		{
			return new NullUndoHandler();
		}
		
		if (opt.indexOf('u') != -1)
		{
			return distinctGroups(field, startRow, endRow, opt);
		}

		boolean isKeepFirst = opt.indexOf('f') != -1; // 重复值只保留第一个
		boolean isDelAllRepeat = opt.indexOf('a') != -1; // 删除所有重复值
		boolean isDelRowData = opt.indexOf('i') != -1; // 删除没有重复的数据
		boolean keepConsecutive = opt.indexOf('c') != -1; // 连续相同保留一个
		
		if (!isKeepFirst && !isDelAllRepeat && !isDelRowData)
		{
			return new NullUndoHandler();
		}

		int r = field.getSourceRow();
		int col = field.getCol();
		Band band = dataCalc.getBand(r);
		int start = band.start, end = band.end;
		
		IntArrayList list = new IntArrayList();
		Matrix matrix = cellMatrix;
		for (int i = startRow; i <= endRow; ++i)
		{
			CalcRowCell rc = (CalcRowCell)matrix.get(i, 0);
			if (rc.getSourceRow() == start)
			{
				BandValue[] bvs = collectBandValues(i, start, end, r, col);
				int size = bvs.length;
				i = bvs[size - 1].end;

				int []flags = markDuplicates(bvs, keepConsecutive);
				for (int k = 0; k < size; ++k){
					// Unique values are removed only with 'i', the first of repeats only with 'a',
					// and later repeats with 'f' or 'a'.
					if (flags[k] == -1){
						if (isDelRowData){
							for (int j = bvs[k].start; j <= bvs[k].end; ++j){
								list.addInt(j);
							}
						}
					}else if (flags[k] == -2){
						if (isDelAllRepeat){
							for (int j = bvs[k].start; j <= bvs[k].end; ++j){
								list.addInt(j);
							}
						}
					}else{
						if (isKeepFirst || isDelAllRepeat){
							for (int j = bvs[k].start; j <= bvs[k].end; ++j){
								list.addInt(j);
							}
						}
					}
				}
			}
		}

		RemoveDataUndoHandler removeHandler = removeDataRows(list.toIntArray());
		// The band data check runs only when every value in a band could be removed.
		if (isDelAllRepeat && isDelRowData)
		{
			removeHandler.checkBandData(start, end);
		}
		return removeHandler;
	}

	/**
	 * 标记重复值
	 * @param bvs 数据项集合
	 * @param keepConsecutive 是否连续相同保留一个
	 * @return int[] 标记集合。-1：唯一值，-2：第一个重复值；其他：第一个的索引
	 */
	private int[] markDuplicates(BandValue[] bvs, boolean keepConsecutive)
	{
		int size = bvs.length;
		int []flags = new int[size];
		for(int f = 0; f < size; f++){
			flags[f] = -1;
		}
		
		if (keepConsecutive){
			for (int k = 0; k < size; ++k){
				if (flags[k] != -1) continue;
				
				Object key = bvs[k].val;

				boolean endMark = false;
				for (int j = k + 1; j < size; ++j){
					if (Variant.isEquals(key, bvs[j].val)){
						// Flag codes: -1 means the value occurs once, -2 marks the first of a
						// repeated value, and any other number is the index of that first entry.
						// Example: values A A B A give [-2,0,-1,-1] with keepConsecutive, and
						// [-2,0,-1,0] without it.
						flags[k] = -2; // 第一个重复
						flags[j] = k;
					}else{
						// Ends the run. The outer ++k resumes at j, the first differing entry, so
						// k always lands on the start of a new run.
						k = j - 1;
						endMark = true;
						break;
					}
				}
				
				// The run reached the last entry, so nothing is left to compare.
				if (!endMark) break;
			}
		}else{
			for (int k = 0; k < size; ++k){
				if (flags[k] == -1){
					Object key = bvs[k].val;
					
					for (int j = k + 1; j < size; ++j){
						if (flags[j] == -1 && Variant.isEquals(key, bvs[j].val)){
							flags[k] = -2; // 第一个重复
							flags[j] = k;
						}
					}
				}
			}
		}
		
		return flags;
	}

	
	/**
	 * 取开始行号为startRow的结构在arry中的下标
	 * @param arry 结构数组
	 * @param startRow 开始行号
	 * @return 下标
	 */
	private int getSubIndex(BandStruct []arry, int startRow) {
		for (int i = 0; i < arry.length; ++i)
		{
			if (arry[i].startRow == startRow)
			{
				return i;
			}
		}
		// Every sub-structure must start at a row that some structure in arry starts at.
		throw new RQException("getSub error");
	}

	
	/**
	 * 收集行路径的结构信息
	 * @param r 数据块开始行号
	 * @param bp 路径信息
	 * @return BandPathInfo[] 数据块结构信息集合
	 */
	private BandPathInfo[] getBandPathInfos(int r, BandPath bp){
		BandStruct bs = bp.bs;
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		BandPath sub = bp.sub;
		int subStartRow = sub == null ? -1 : sub.bs.startRow;
		
		int mainRow = -1;
		int mainCol = -1;
		// Without a main cell, mainRow stays -1 and no value is read.
		if(bs.mainCell!=null){
			mainRow = bs.mainCell.getRow();
			mainCol = bs.mainCell.getCol();
		}
		
		Matrix matrix = cellMatrix;
		int size = matrix.getRowSize();
		int maxIndex = size - 1;

		ArrayList list = new ArrayList();

		// Only consecutive instances of the same band are collected; any other row stops the scan.
		while (r <= maxIndex)
		{
			if (sourceRowOf(r) == startRow)
			{
				// The end defaults to the last matrix row when the band runs to the end of the
				// matrix.
				BandPathInfo bi = new BandPathInfo(r, maxIndex, bp); //数据块结构信息
				list.add(bi);
				
				if (startRow == mainRow){
					bi.val = ( (CalcNormalCell) matrix.get(r, mainCol)).getValue(); //取主格的值
				}
				
				int i = r + 1;
				r = i;
				while (i <= maxIndex){
					RowCell row = ( (CalcRowCell) matrix.get(i, 0)).getSourceCell();
					int sr = row.getRow();
					// A row at or above the band start, or below the band end, closes the current
					// band instance.
					if (sr <= startRow || sr > endRow){
						bi.end = i - 1;
						r = i;
						break;
					}
					else{
						if (sr == mainRow){ //主格
							bi.val = ( (CalcNormalCell) matrix.get(i, mainCol)).getValue(); //取主格的值
						}else if (sr == subStartRow){ //子格的第一行
							// Nested sub-band instances are collected recursively, and the scan
							// resumes after the last one.
							BandPathInfo []subs = this.getBandPathInfos(i, sub);
							bi.subs = subs;
							i = subs[subs.length - 1].end;
						}
					}
					i++;
				}
			}
			else{
				break;
			}
		}
		BandPathInfo[] biArr = new BandPathInfo[list.size()];
		list.toArray(biArr); //数据块结构信息数组
		return biArr;
	}

	
	/**
	 * 收集行路径的结构信息
	 * @param r 数据块开始行号
	 * @param end 数据块结束行号
	 * @param bp 路径信息
	 * @return BandPathInfo[] 数据块结构信息集合
	 */
	private BandPathInfo[] getBandPathInfos(int r, int end, BandPath bp){
		BandStruct bs = bp.bs;
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		BandPath sub = bp.sub;
		int subStartRow = sub == null ? -1 : sub.bs.startRow;
		
		int mainRow = -1;
		int mainCol = -1;
		if(bs.mainCell!=null){
			mainRow = bs.mainCell.getRow();
			mainCol = bs.mainCell.getCol();
		}
		
		Matrix matrix = cellMatrix;
		ArrayList list = new ArrayList();

		// Same walk as above, but bounded by end instead of the last matrix row.
		while (r <= end){
			if (sourceRowOf(r) == startRow){
				BandPathInfo bi = new BandPathInfo(r, end, bp); //数据块结构信息
				list.add(bi);
				
				if (startRow == mainRow){
					bi.val = ( (CalcNormalCell) matrix.get(r, mainCol)).getValue(); //取主格的值
				}
				
				int i = r + 1;
				r = i;
				while (i <= end){
					RowCell row = ( (CalcRowCell) matrix.get(i, 0)).getSourceCell();
					int sr = row.getRow();
					if (sr <= startRow || sr > endRow){
						bi.end = i - 1;
						r = i;
						break;
					}
					else{
						if (sr == mainRow){ //主格
							bi.val = ( (CalcNormalCell) matrix.get(i, mainCol)).getValue(); //取主格的值
						}
						else if (sr == subStartRow){ //子格的第一行
							BandPathInfo []subs = this.getBandPathInfos(i, sub);
							bi.subs = subs;
							i = subs[subs.length - 1].end;
						}
					}
					i++;
				}
			}
			else{
				break;
			}
		}
		
		BandPathInfo[] biArr = new BandPathInfo[list.size()];
		list.toArray(biArr); //数据块结构信息数组
		return biArr;
	}

	
	/**
	 * 收集数据块的结构信息
	 * @param r 数据块开始行号
	 * @param bs 数据块结构
	 * @return BandInfo[] 数据块结构信息集合
	 */
	private BandInfo[] getBandInfos(int r, BandStruct bs){
		// Like getBandPathInfos, but every sub-structure of bs gets its own slot in bi.subs, found
		// by getSubIndex, and the scan runs to the last matrix row.
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		BandStruct []subs = bs.subs;

		// level is the band's depth; only deeper rows can open a sub-band.
		int level = dataCalc.getRowLevel(startRow);
		
		int mainRow = -1;
		int mainCol = -1;
		if(bs.mainCell!=null){
			mainRow = bs.mainCell.getRow();
			mainCol = bs.mainCell.getCol();
		}
		
		Matrix matrix = cellMatrix;
		int size = matrix.getRowSize();
		int maxIndex = size - 1;

		ArrayList list = new ArrayList();
		while (r <= maxIndex){
			if (sourceRowOf(r) == startRow){
				BandInfo bi = new BandInfo(r, maxIndex, bs); //数据块结构信息
				list.add(bi);
				if (subs != null){
					bi.subs = new BandInfo[subs.length][];
				}
				
				if(startRow==mainRow){
					bi.val = ((CalcNormalCell)matrix.get(r, mainCol)).getValue(); //取主格的值
				}
				
				int i = r + 1;
				r = i;
				while (i <= maxIndex){
					RowCell row = ((CalcRowCell)matrix.get(i, 0)).getSourceCell();
					int sr = row.getRow();
					if (sr <= startRow || sr > endRow){
						bi.end = i - 1;
						r = i;
						break;
					}else{
						if(sr==mainRow){ //主格
							bi.val = ((CalcNormalCell)matrix.get(i, mainCol)).getValue(); //取主格的值
						}else{
							int subLevel = row.getLevel(); //子格所在的行层
							// Only rows at a deeper level start a sub-band. Other rows inside the
							// band are passed over.
							if (subLevel > level){
								int subIndex = getSubIndex(subs, sr);
								BandInfo []subArr = getBandInfos(i, subs[subIndex]);
								bi.subs[subIndex] = subArr;
								i = subArr[subArr.length - 1].end;
							}
						}
					}
					i++;
				}
			}else{
				break;
			}
		}
		
		BandInfo []bis = new BandInfo[list.size()];
		list.toArray(bis); //数据块结构信息数组
		return bis;
	}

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
        baseRow = sourceRowOf(baseRow) + 1;
        int othSourceRow = othRowSet.sourceRowOf(othRowSetRow) + 1;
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
        BandInfo[] othBandInfos = othRowSet.getBandInfos(othRowSetRow + 1, bsOthMerge); // 在合并之前获取其他格子集的数据区信息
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

        Matrix cellMatrix = this.cellMatrix;
        // Taken before the matrix is changed, so the undo handler can restore the original rows.
        Object[][] delRows = getRows(startRow, endRow); // 原始的要替换的行
        ArrayList listRows = new ArrayList(endRow - startRow);

        for (int r = startRow; r <= endRow; ++r) { // 从前向后（自顶向下）对齐
            CalcRowCell rc = (CalcRowCell) cellMatrix.get(r, 0);
            int sr = rc.getSourceRow();

            if (sr == baseRow) { // 基准组
                BandInfo[] bis = getBandInfos(r, bsBase);
                // Jumps to the last row of this group; the loop's ++r then continues with the row
                // after it.
                r = bis[bis.length - 1].end;
                // 合并当前组和其他格子集的数据区信息
                BandInfo[] mbis = mergeBandInfos(bsBase, bis, othBandInfos, mainLevel, isDelete, isReplace);
                // The merged infos are turned back into rows, reusing existing rows and building
                // new ones for added bands.
                appendBandRows(mbis, listRows);
            } else {
                listRows.add(cellMatrix.getRow(r));
            }
        }

        // 用合并后的行数组替换掉原来的块，记录撤消信息
        int modifyRows = listRows.size();
        Object[][] newRows = new Object[modifyRows][];
        listRows.toArray(newRows);
        cellMatrix.replace(startRow, endRow, newRows);
        // The number of rows may have changed, so rows from startRow onward are renumbered.
        resetRowNumbers(startRow);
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
        // Unlike the full align, no row is inserted or reordered. Base bands whose value has no
        // equal among the other set's bands are deleted, level by level.
        int bsBaseRow = bsBase.startRow;
        IntArrayList delIndexes = new IntArrayList();
        Matrix cellMatrix = this.cellMatrix;

        for (int r = startRow; r <= endRow; ++r) {
            CalcRowCell rc = (CalcRowCell) cellMatrix.get(r, 0);
            int sr = rc.getSourceRow();

            if (sr == bsBaseRow) { // 基准组
                BandInfo[] bis = getBandInfos(r, bsBase);
                r = bis[bis.length - 1].end;
                collectDiffRows(bis, othBandInfos, mainLevel, delIndexes);
            }
        }

        if (delIndexes.size() > 0) {
            RemoveDataUndoHandler handler = removeDataRows(delIndexes.toIntArray());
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
        int colCount = this.cellMatrix.getColSize();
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
        // Unlike newRowArray, the current row's cells are copied with their values through the
        // copy constructors, so setRealValue on the copies does not touch the cells still in the
        // matrix.
        Matrix cellMatrix = this.cellMatrix;
        int colCount = cellMatrix.getColSize();
        Object[] row = new Object[colCount];
        CalcRowCell calcRc = (CalcRowCell) cellMatrix.get(r, 0);
        row[0] = new CalcRowCell(calcRc);

        for (int c = 1; c < colCount; ++c) {
            row[c] = new CalcNormalCell((CalcNormalCell) cellMatrix.get(r, c));
        }

        return row;
    }

    // 把新增的数据区信息映射成行
    private void appendAddedRows(BandInfo bi, ArrayList listRows) {
        // Builds rows from templates for a band added from the other set: template rows in order,
        // the main cell taking the band's value, and each sub-structure's rows produced from its
        // merged infos.
        BandInfo[][] bands = bi.subs;
        BandStruct bs = bi.bs;
        BandStruct[] subs = bs.subs;
        // 为数据区内所有行生成新行并填写主格值
        int r1 = bs.startRow;
        int r2 = bs.endRow;
        // The band must have a main cell; its row and column receive bi.val.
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

                // r skips the sub-structure's template rows, since appendBandRows produces those.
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
        Matrix cellMatrix = this.cellMatrix;

        if (subs == null) {
            // 直接加入数据区的所有行
            for (int r = r1; r <= r2; ++r) {
                listRows.add(cellMatrix.getRow(r));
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
                    CalcRowCell calcRc = (CalcRowCell) cellMatrix.get(r, 0);
                    RowCell rc = calcRc.getSourceCell();

                    // Stops at the first row whose source row reaches the next sub band, leaving r
                    // there for the next iteration.
                    if (rc.getRow() >= startRow) {
                        break;
                    }

                    // 要判断行是不是当前数据区的
                    if (rc.getLevel() == level) {
                        listRows.add(cellMatrix.getRow(r));
                    }
                }

                // 子数据区记录
                appendBandRows(bands[i], listRows);
            }

            // 加上末尾行
            for (; r <= r2; ++r) {
                CalcRowCell calcRc = (CalcRowCell) cellMatrix.get(r, 0);
                RowCell rc = calcRc.getSourceCell();

                // 要判断行是不是当前数据区的
                if (rc.getLevel() == level) {
                    listRows.add(cellMatrix.getRow(r));
                }
            }
        }
    }

    // 把合并后的数据区信息映射成行
    private void appendBandRows(BandInfo[] infos, ArrayList listRows) {
        if (infos == null) {
            return;
        }

        // Added bands are built from templates; existing ones reuse their matrix rows.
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
        int tar = sourceRowOf(r);
        int ret = r;

        // Walks upward past rows with a larger source index and returns the highest row with the
        // same index seen before a smaller one appears. For example, with indexes 3, 4, 4 on rows
        // 8, 9 and 10, starting from row 10 gives row 9.
        while (--r > 0) {
            int level = sourceRowOf(r);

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
        // All joined cells come from one other cell set, taken from the first cell.
        CalcCellSet othCellSet = cells[0].getCalcCellSet();
        DataCalc othDataCalc = othCellSet.dataCalc;
        int othRow = cells[0].getSourceRow();
        int othMainRow = othCellSet.sourceRowOf(mainRow);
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
        int tarRowSource = sourceRowOf(tarRow);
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

        // temp holds the other sheet's template cells, one per copied column.
        for (int i = 0; i < count; ++i) {
            temp[i] = cells[i].getSourceCell();
            NormalCell src = mainDataCalc.getNormalCell(startRow, startCol + i);
            // Editable source cells whose values change are collected so the undo handler receives
            // them.
            if (src.isLinkage()) {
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
            if (src.isLinkage()) {
                editableCells.add(src);
            }
        }

        // Base instances are gathered from tarRow to the end of their run; join instances only
        // between mainRow and endRow of the other sheet.
        BandPathInfo[] baseBandInfos = getBandPathInfos(tarRow, pathBase);
        BandPathInfo[] joinBandInfos = othCellSet.getBandPathInfos(mainRow, endRow, pathJoin);

        // The replaced range runs to the end of the last base band, not to the endRow passed in.
        endRow = baseBandInfos[baseBandInfos.length - 1].end;
        Object[][] delRows = getRows(tarRow, endRow);
        // Mode 1, the default, keeps base bands with no match. 'f' gives mode 2, which also adds
        // join bands with no match. 'h' gives mode 0, which keeps only matched bands.
        int joinMode = 1;

        if (option != null && option.indexOf('f') != -1) {
            joinMode = 2;
        } else if (option != null && option.indexOf('h') != -1) { // inner join: bands with no match drop
            joinMode = 0;
        }

        ArrayList listRows = new ArrayList();
        appendJoinedRange(pathBase, baseBandInfos, joinBandInfos, mainCell, temp, joinMode, listRows);
        int modifyRows = listRows.size();
        Object[][] newRows = new Object[modifyRows][];
        listRows.toArray(newRows);
        cellMatrix.replace(tarRow, endRow, newRows);
        resetRowNumbers(tarRow);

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
        // Reads from the other sheet, within pathJoin's rows, the value of each template cell in
        // cells on a matching row at cells[0]'s level. A later match overwrites an earlier one,
        // and a cell with no match gives null.
        int count = cells.length;
        Object[] values = new Object[count];

        CalcCellSet othCellSet = cells[0].getCalcCellSet();
        DataCalc othDataCalc = othCellSet.dataCalc;

        int level = othDataCalc.getRowLevel(cells[0].getRow());
        int startOthRow = pathJoin.start;
        int endOthRow = pathJoin.end;
        int othRow;

        for (int r = startOthRow; r <= endOthRow; ++r) {
            othRow = othCellSet.sourceRowOf(r);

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
        // Builds rows for join-side bands with no base partner: template rows of the base band
        // with the main cell set to the band's value, and at the bottom level the collected values
        // written from mainCell's column on mainCell's template row.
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
        Matrix cellMatrix = this.cellMatrix;
        int startRow = mainCell.getRow();
        int mainCol = mainCell.getCol();
        int count = cells.length;
        BandPath subPath = pathBase.sub;

        if (subPath == null) {
            // 最底层，把源行为startRow的行复制一份并填入关联值
            Object[] values = collectCellValues(joinBi, cells);

            for (int r = baseBi.start; r <= baseBi.end; ++r) {
                int br = sourceRowOf(r);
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
                    listRows.add(cellMatrix.getRow(r));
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
                    listRows.add(cellMatrix.getRow(r));
                }

                // 递归子数据区
                appendJoinedRange(subPath, subInfos1, subInfos2, mainCell, cells, joinMode, listRows);

                // 数据区的末尾行
                int lastSubEndRow = subInfos1[subInfos1.length - 1].end;
                r1 = lastSubEndRow + 1;
                r2 = baseBi.end;

                for (int r = r1; r <= r2; ++r) {
                    listRows.add(cellMatrix.getRow(r));
                }
            } else {
                int startOfBand = subPath.bs.startRow;
                int seq = baseBi.start;
                int endSeq = baseBi.end;

                for (; seq <= endSeq; ++seq) {
                    // 源行超过子数据区的起始行则停止
                    int sourceRow = sourceRowOf(seq);
                    // Rows are taken from the head of the band until a source row passes the sub
                    // band's start row.
                    if (sourceRow > startOfBand) {
                        break;
                    }

                    listRows.add(cellMatrix.getRow(seq));
                }

                appendJoinedRange(subPath, null, subInfos2, mainCell, cells, joinMode, listRows);

                for (; seq <= endSeq; ++seq) {
                    listRows.add(cellMatrix.getRow(seq));
                }
            }
        }
    }

    // 从start行开始构造bs结构的各组数据区信息，到end行为止
    private BandInfo[] getBandInfos(int start, int end, BandStruct bs) {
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

        Matrix m = this.cellMatrix;
        ArrayList bsInfos = new ArrayList();

        while (start <= end) {
            // 每组数据区从源行为bsStart的行开始
            int sourceRow = sourceRowOf(start);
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
                        int subBandIndex = getSubIndex(subs, row);
                        BandInfo[] subInfo = getBandInfos(r, subs[subBandIndex]);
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

	
	/**
	 * Pairs base bands src with join bands dst by main value. option 0 keeps only pairs, 1 also
	 * keeps unmatched base bands, and 2 also adds unmatched join bands as new rows. A join band
	 * can pair with several base bands, because matched ones are not skipped in the inner loop.
	 */
	private void appendJoinedRange(BandPath path, BandPathInfo[] src, BandPathInfo[] dst,
			NormalCell refCell, NormalCell[] groupCells, int option,
			ArrayList result) {
		if (src == null) { // 源报表格子不够
			if (option == 2) {
				appendJoinedBand(path, dst, refCell, groupCells, result);
			}
		} else if (dst == null) { // 目标报表格子不够
			if (option != 0) {
				Matrix m = cellMatrix;
				int r1 = src[0].start;
				int r2 = src[src.length - 1].end;
				for (int r = r1; r <= r2; ++r) {
					result.add(m.getRow(r));
				}
			}
		} else {
			Matrix m = cellMatrix;
			int len1 = src.length;
			int len2 = dst.length;
			boolean[] matches = new boolean[len2]; // 目标报表有没被匹配过的格子
			
			for (int i = 0; i < len1; i++) {
				BandPathInfo info1 = src[i];
				Object val1 = info1.val;

				int next = 0;
				for (int j = 0; j < len2; j++) {
					BandPathInfo info2 = dst[j];
					if (!Variant.isEquals(val1, info2.val)) {
						continue;
					}

					// src和dst两个格子匹配
					appendJoinedRange(path, info1, info2, refCell, groupCells, option, result);
					matches[j] = true;
					next = 1;
					break;
				}

				// 源报表格子匹配不上
				if (next != 1 && option != 0) {
					int r1 = info1.start;
					int r2 = info1.end;
					for (int r = r1; r <= r2; ++r) {
						result.add(m.getRow(r));
					}
				}
			}
			
			if (option == 2) { // 把目标报表里在源报表里不存在的格子添加上
				ArrayList list2 = new ArrayList(); // 没有匹配过的目标格子
				for (int i = 0; i < len2; ++i) {
					if (!matches[i]) {
						list2.add(dst[i]);
					}
				}
				
				if (list2.size() > 0) {
					BandPathInfo []infos = new BandPathInfo[list2.size()];
					list2.toArray(infos);
					appendJoinedBand(path, infos, refCell, groupCells, result);
				}
			}
		}
	}

	
	/**
	 * 用另一个表达式单元格序列合并
	 * @param row 本报表的合并行号
	 * @param other 其他报表
	 * @param otherTopRow 其他报表的合并运算最顶端行号
	 * @param otherRow 其他报表的合并行号
	 * @param otherEndRow 其他报表取路径信息时用的第二个行号
	 * @param option u：更新
	 */
	public UndoHandler merge(int row, CalcCellSet other, int otherTopRow, int otherRow,
			int otherEndRow, String option) {
		// Merges the other sheet's band instances into this one under the matching parent
		// instance. Bands match by main value at each level and unmatched ones from either side
		// are kept; option 'u' adds, at the bottom level, only other bands whose value is not here
		// yet.
		DataCalc sdc = other.dataCalc;
		DataCalc dc = dataCalc;
		int absRow = sourceRowOf(row);
		int otherAbsTopRow = other.sourceRowOf(otherTopRow);
		BandStruct bs1 = dc.getBandStruct(dc.getBandStartRow(absRow));
		BandStruct bs2 = sdc.getBandStruct(sdc.getBandStartRow(otherAbsTopRow));
		int otherAbsRow = other.sourceRowOf(otherRow);
		// level is how many levels the other sheet's merge row lies below its top row; the parent
		// here is that many levels above row.
		int level = sdc.getRowLevel(otherAbsTopRow) - sdc.getRowLevel(otherAbsRow);
		
		// 找到要合并的那个父格子
		int masterRow = getMasterRow(row, level);
		// 两张报表同构时才能合并
		if (masterRow < 1 || !bs1.isHomostruct(bs2)) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("dc.needHomostructCellSet"));
		}
		int startRow = findBandTopRow(masterRow);
		
		int topRow = sourceRowOf(startRow);
		BandStruct otherBS = sdc.getBandStruct(otherAbsRow);
		BandStruct bs = dc.getBandStruct(topRow);
		int colCount = dc.getColCount();
		ArrayList refList = new ArrayList(); // 收集要待修改的链条源格子

		// Linkage template cells of the band are collected so undo can call setLinkage on them.
		for (int r = bs.startRow; r <= bs.endRow; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				NormalCell cell = dc.getNormalCell(r, c);
				if (cell.isLinkage()) {
					refList.add(cell);
				}
			}
		}

		// 'u' switches the bottom level to fill-blank matching.
		boolean isFillblank = option != null && option.indexOf('u') != -1;
		// 表达式单元格序列建路径树
		BandPath path1 = buildBandPath(bs, level + 1, absRow);
		BandPath path2 = buildBandPath(otherBS, level + 1, otherAbsTopRow);
		path1.checkMainCell(isFillblank);
		path2.checkMainCell(isFillblank);
		
		// 求Path对应的Bands
		BandPathInfo[] info1 = getBandPathInfos(startRow, path1);
		BandPathInfo[] info2 = other.getBandPathInfos(otherRow, otherEndRow, path2);

		// The replaced range runs to the end of the last instance found.
		int endRow = info1[info1.length - 1].end;
		Object[][] rows = getRows(startRow, endRow); // 需要记录被替换掉的格子行对象
		ArrayList result = new ArrayList();

		// 进行合并
		matchBands(path1, info1, info2, other, isFillblank, result);

		// 用合并结果替换原来的行
		int newRow = result.size();
		Object[][] newRows = new Object[newRow][];
		result.toArray(newRows);
		cellMatrix.replace(startRow, endRow, newRows);
		resetRowNumbers(startRow);
		
		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		
		// 下面要修改链条源格子的链条关系
		if (refList.size() > 0) {
			NormalCell []cells = new NormalCell[refList.size()];
			refList.toArray(cells);
			undoHandler.setModifySrcCells(cells);
		}
		
		undoHandler.setDeletedRows(rows);
		undoHandler.setAddInfo(startRow, newRow);
		return undoHandler;
	}

	
	// 拷贝本层数据，递归调用
	private void copyBands(BandPath path, BandPathInfo[] infos, CalcCellSet other, ArrayList result) {
		// Adds the other sheet's bands as new rows of this sheet. Template rows come from this
		// DataCalc, and at the bottom level values are copied from the other sheet over the
		// columns both sheets have.
		if (infos == null) {
			return;
		}

		int count = infos.length;
		BandPath subPath = path.sub;
		BandStruct bs = path.bs;
		BandStruct sbs = infos[0].bp.bs;
		int startRow = bs.startRow;
		int endRow = bs.endRow;
		// offset maps the other sheet's template rows onto this band; another band at 3 with this
		// one at 5 gives +2.
		int offset = startRow - sbs.startRow; // 行偏移量
		int colCount = getColCount();
		int otherColCount = other.getColCount();

		// 仅拷贝有重合的列
		int loopCount = colCount > otherColCount ? otherColCount : colCount;

		if (subPath == null) {
			for (int i = 0; i < count; ++i) {
				int r1 = infos[i].start;
				int r2 = infos[i].end;

				for (; r1 <= r2; ++r1) {
					Object[] row = newRowArray(other.sourceRowOf(r1) + offset);
					result.add(row);

					for (int c = 1; c <= loopCount; ++c) {
						CalcNormalCell colCell = other.getCalcCell(r1, c);
						((CalcNormalCell) row[c]).setRealValue(colCell.getValue());
					}
				}
			}
		} else {
			// With a sub path, parent rows come from templates and only their main cell is filled.
			int catRow = bs.mainCell.getRow();
			int catCol = bs.mainCell.getCol();
			BandStruct subBS = subPath.bs;
			int bandStart = subBS.startRow;
			int bandEnd = subBS.endRow + 1;

			for (int i = 0; i < count; ++i) {
				BandPathInfo info = infos[i];

				// 取出首行
				for (int r = startRow; r < bandStart; ++r) {
					Object[] row = newRowArray(r);
					result.add(row);

					if (r == catRow) {
						((CalcNormalCell) row[catCol]).setRealValue(info.val);
					}
				}
				
				// 取出中间内嵌的band
				copyBands(subPath, info.subs, other, result);

				// 取出末行
				for (int r = bandEnd; r <= endRow; ++r) {
					Object[] row = newRowArray(r);
					result.add(row);

					if (r == catRow) {
						((CalcNormalCell) row[catCol]).setRealValue(info.val);
					}
				}
			}
		}
	}

	// 处理递归匹配
	private void matchSubBands(BandPath path, BandPathInfo info1, BandPathInfo info2,
			CalcCellSet other, boolean isFillblank, ArrayList result) {
		// Keeps a matched base instance's own rows and merges its sub-band instances with those of
		// the matched other instance.
		Matrix m = cellMatrix;
		BandPath subPath = path.sub;
		BandPathInfo[] subInfo1 = info1.subs;
		BandPathInfo[] subInfo2 = info2.subs;

		if (subInfo1 != null) {
			// 取出首行
			int r1 = info1.start;
			int topRow = subInfo1[0].start;
			for (; r1 < topRow; ++r1) {
				result.add(m.getRow(r1));
			}

			// 递归
			matchBands(subPath, subInfo1, subInfo2, other, isFillblank, result);

			// 取出末行
			r1 = subInfo1[subInfo1.length - 1].end + 1;
			int endRow = info1.end;
			for (; r1 <= endRow; ++r1) {
				result.add(m.getRow(r1));
			}
		} else {
			int r1 = info1.start;
			int endRow = info1.end;
			int bandStart = subPath.bs.startRow;
			// With no sub instances, rows are kept until a row's template passes the sub-band
			// start; then the sub-bands are merged in and the remaining rows follow.
			for (; r1 <= endRow; ++r1) {
				// 截止到bs的首行
				if (sourceRowOf(r1) > bandStart) {
					break;
				}
				result.add(m.getRow(r1));
			}

			matchBands(subPath, subInfo1, subInfo2, other, isFillblank, result);

			for (; r1 <= endRow; ++r1) {
				result.add(m.getRow(r1));
			}
		}
	}

	// 递归匹配Band
	private void matchBands(BandPath path, BandPathInfo[] src, BandPathInfo[] dst,
			CalcCellSet other, boolean isFillblank, ArrayList result) {
		// At the bottom level all base rows stay; without 'u' every other band is appended, with
		// 'u' only those matching no base band. Higher levels pair instances by value, recurse
		// into each pair, keep unmatched base instances and append unmatched other ones.
		if (src == null) { // 源报表格子不够
			copyBands(path, dst, other, result);
		} else if (dst == null) { // 目标报表格子不够
			Matrix m = cellMatrix;
			int r1 = src[0].start;
			int r2 = src[src.length - 1].end;
			for (int r = r1; r <= r2; ++r) {
				result.add(m.getRow(r));
			}
		} else {
			Matrix m = cellMatrix;
			int len1 = src.length;
			int len2 = dst.length;

			// 无嵌套band，即最底层
			if (path.sub == null) {
				int r1 = src[0].start;
				int r2 = src[src.length - 1].end;
				for (int r = r1; r <= r2; ++r) { // 将源数据全部添加到结果中去
					result.add(m.getRow(r));
				}

				if (isFillblank) {
					boolean []matches = new boolean[len1]; // 源报表有没被匹配过的格子
					ArrayList list2 = new ArrayList(); // 在源报表里找不到的目标格子
					
					for (int i = 0; i < len2; ++i) {
						BandPathInfo info2 = dst[i];
						Object val2 = info2.val;

						int next = 0;
						for (int j = 0; j < len1; j++) {
							if (matches[j]) {
								continue;
							}
							
							BandPathInfo info1 = src[j];
							if (!Variant.isEquals(val2, info1.val)) {
								continue;
							}

							// src和dst两个格子匹配
							matches[j] = true;
							next = 1;
							break;
						}
						
						if (next != 1) { // dst的这个格子在src里找不到
							list2.add(info2);
						}
					}
					
					if (list2.size() > 0) {
						BandPathInfo []infos = new BandPathInfo[list2.size()];
						list2.toArray(infos);
						copyBands(path, infos, other, result);
					}
				} else { // 把目标报表里的格子全部添加上
					copyBands(path, dst, other, result);
				}
			} else {
				// 记录dst里匹配过的格子
				boolean[] matches = new boolean[len2];

				for (int i = 0; i < len1; i++) {
					BandPathInfo info1 = src[i];
					Object val1 = info1.val;

					int next = 0;
					for (int j = 0; j < len2; j++) {
						if (matches[j]) {
							continue;
						}
						
						BandPathInfo info2 = dst[j];
						if (!Variant.isEquals(val1, info2.val)) {
							continue;
						}

						// src和dst两个格子匹配
						matchSubBands(path, info1, info2, other, isFillblank, result);
						matches[j] = true;
						next = 1;
						break;
					}

					// 源报表格子匹配不上
					if (next != 1) {
						int r1 = info1.start;
						int r2 = info1.end;
						for (int r = r1; r <= r2; ++r) {
							result.add(m.getRow(r));
						}
					}
				}
				
				ArrayList list2 = new ArrayList(); // 没有匹配过的目标格子
				for (int i = 0; i < len2; ++i) {
					if (!matches[i]) {
						list2.add(dst[i]);
					}
				}
				
				if (list2.size() > 0) {
					BandPathInfo []infos = new BandPathInfo[list2.size()];
					list2.toArray(infos);
					copyBands(path, infos, other, result);
				}
			}
		}
	}

	
	// 以structs中记录的Band为准，把各行收集到list中去
	private void appendMergedRows(BandStruct[] structs, BandInfo[] bands, ArrayList list) {
		// Merges several instances into the first one: its own rows up to each sub-structure's
		// start are kept, followed by that structure's sub-band rows from every instance in order.
		int bandLen = bands.length;
		int r1 = bands[0].start;
		int endRow = bands[0].end;
		for (int i = 0; i < structs.length; ++i) {
			int bandStart = structs[i].startRow;
			// 截止到bs的首行
			for (; r1 <= endRow && ((CalcRowCell) cellMatrix.get(r1, 0)).getSourceCell().getRow() < bandStart; ++r1) {
				list.add(cellMatrix.getRow(r1));
			}
			
			for (int r = 0; r < bandLen; ++r) {
				BandInfo []subs = bands[r].subs[i];
				if (subs != null) {
					int s1 = subs[0].start;
					int s2 = subs[subs.length - 1].end;
					for (; s1 <= s2; ++s1) {
						list.add(cellMatrix.getRow(s1));
					}
				}
			}
		}
	}

	/**
	 * Merges the instances of row's band found from row into one. A single instance needs nothing.
	 */
	public UndoHandler mergeData(int row, int rowLevel) {
		// BandStruct整个band结构
		BandStruct stru = dataCalc.getBandStruct(sourceRowOf(row));
		BandInfo[] infos = getBandInfos(row, rowLevel, stru);
		int bandLen = infos.length;
		if (bandLen == 1) { // 本层没有要消除的记录
			return new NullUndoHandler();
		}
		
		int end = infos[bandLen - 1].end;

		BandStruct[] subs = stru.subs;
		if (subs == null) { // 没有下层，直接整行删除
			// Without sub-structures, the later instances are simply deleted.
			return removeData(infos[1].start, end);
		}

		Object[][] oldRows = getRows(row, end);
		ArrayList newRows = new ArrayList(end - row + 1);
		appendMergedRows(subs, infos, newRows);
		
		int newCount = newRows.size();
		Object[][] rows = new Object[newCount][];
		newRows.toArray(rows);
		cellMatrix.replace(row, end, rows);
		resetRowNumbers(row);
		ReplaceUndoHandler undoHandler = new ReplaceUndoHandler();
		undoHandler.setDeletedRows(oldRows);
		undoHandler.setAddInfo(row, newCount);
		return undoHandler;
	}

	// 行合并
	private void adjustRowMerge(int row, int rowOffset) {
		// The scan starts two rows above row, so for rows below 3 there is nothing to extend.
		if (row < 3) {
			return;
		}

		DataCalc dc = dataCalc;
		int testRow = row - 2;
		int maxCol = getColCount();

		// For each column, the nearest cell above row - 1 with a row merge is examined. A merge
		// whose last row is row - 1 grows by rowOffset when its first row's level differs from
		// that of row - 1 and is shallower than row's, so the new rows join it. A cell on row 2
		// merging 3 rows, with row 5, becomes 3 + rowOffset.
		for (int c = 1; c <= maxCol; ++c) {
			for (int r = testRow; r > 0;) {
				NormalCell cell = dc.getNormalCell(r, c);
				int rowMergeCount = cell.getRowMergedCount();

				if (rowMergeCount <= 1) {
					--r;
					continue;
				}

				// mergeEnd is the first row after the merged block.
				int mergeEnd = r + rowMergeCount;
				if (mergeEnd == row) {
					int level1 = dc.getRowLevel(r);
					
					if (level1 != dc.getRowLevel(row - 1) && level1 < dc.getRowLevel(row)) {
						cell.setRowMergedCount(rowMergeCount + rowOffset);
					}
					// 跳过合并格占据的列
					c += cell.getColMergedCount() - 1;
				} else if (mergeEnd > row) {
					// 跳过合并格占据的列
					c += cell.getColMergedCount() - 1;
				}
				break;
			}
		}
	}

	
	/**
	 * 设置冻结表头
	 */
	public void setFreezeHeader(int row, int col) {
		this.freezeHeaderRow = row;
		this.freezeHeaderCol = col;
	}

	
	public int getFreezeHeaderRow() {
		return freezeHeaderRow;
	}

	
	public int getFreezeHeaderCol() {
		return freezeHeaderCol;
	}

	
	/**
	 * 获取自定义属性表，用于保存各种自由定义的对象
	 */
	public ByteMap getCustomPropMap() {
		return customPropMap;
	}

	
	/**
	 * 设置自定义属性表
	 */
	public void setCustomPropMap(ByteMap map) {
		customPropMap = map;
	}

	
	/**
	 * 获取编码表
	 */
	public Map getCodeTableMap() {
		return codeTableMap;
	}

	
	/**
	 * 设置编码表
	 */
	public void setCodeTableMap(Map map) {
		codeTableMap = map;
	}

	
	/**
	 * 设置当前报表的操作密码，可以用来获得权限等级
	 * @param pseMd5Str 操作密码
	 */
	public void setCurrentPassword(String pseMd5Str) {
		// A password that matches no level leaves the current level as it was.
		int index = getPasswordIndex(passwordHash, pseMd5Str);
		if (index >= 0) {
			currentPasswordLevel = index;
		}
	}

	
	/**
	 * 判断给定密码是否正确
	 * @param level 要判断的密码级别
	 * @param pseMd5Str 密码
	 * @return 输入密码为空时，根据情况（不存在该等级密码）返回true或false
	 */
	public boolean isCorrectPassword(int level, String pseMd5Str) {
		// level must index passwordHash. An empty input is correct only when that level has no
		// password.
		String md5 = passwordHash[level];
		if (pseMd5Str == null || pseMd5Str.length() == 0) {
			return md5 == null;
		}

		if (md5 == null) {
			return false;
		}

		// The input is hashed with getMD5ofStr and compared with the stored hash as a string.
		MD5 jm = new MD5();
		String tmp = jm.getMD5ofStr(pseMd5Str);
		return tmp.equals(md5);
	}

	
	/**
	 * 根据输入密码获取密码的级别，如果没有适合的密码则返回-1
	 * @param passwords 密码MD5表
	 * @param pseMd5Str 输入的密码
	 * @return 密码级别，没有匹配时返回-1
	 */
	public static int getPasswordIndex(String []passwords, String pseMd5Str) {
		if (pseMd5Str == null || pseMd5Str.length() == 0) { // 输入空密码
			// An empty input matches the first level that has no password.
			for (int i = 0; i < passwords.length; ++i) {
				if (passwords[i] == null) {
					return i;
				}
			}
		} else {
			MD5 jm = new MD5();
			String tmp = jm.getMD5ofStr(pseMd5Str);
			// Otherwise the first level whose stored hash equals the input's hash is returned.
			for (int i = 0; i < passwords.length; ++i) {
				if (tmp.equals(passwords[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * 获取当前报表密码级别
	 */
	public int getCurrentPasswordLevel() {
		return currentPasswordLevel;
	}

	/**
	 * 把to的密码设置成和from的相同
	 */
	public void copyPassword(int from, int to) {
		if (currentPasswordLevel > to) {
			// 只能在密码权限以下修改密码
			return;
		}
		
		passwordHash[to] = passwordHash[from];
	}

	
	/**
	 * 判断指定等级是否设置有密码
	 * @param level 密码级别
	 * @return 设置了密码返回true
	 */
	public boolean isPasswordSet(int level) {
		return passwordHash[level] != null;
	}

	
	/**
	 * 设置指定的密码
	 * @param level 密码级别
	 * @param pseMd5Str 要保存的密码
	 */
	public void setPassword(int level, String pseMd5Str) {
		if (level < currentPasswordLevel) {
			// 只能在密码权限以下修改密码
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.setHighPswError"));
		}
		
		if (pseMd5Str == null || pseMd5Str.length() == 0) { // 密码可以清空
			passwordHash[level] = null;
		} else {
			MD5 jm = new MD5(); // 保存MD5加密以后的值
			passwordHash[level] = jm.getMD5ofStr(pseMd5Str);
		}
	}

	public String[] getPasswordHash() {
		// Returns the array itself, so changes made by the caller change this sheet.
		return passwordHash;
	}

	
	/**
	 * 根据传入的cellId获得对应的formula cell的cellId
	 * 
	 * @param cellId 在源报表上获得的cellId
	 */
	public String sourceCelltoCalcCell(String cellId) {
		// Returns the id of the first calculated cell, from the top, expanded from the template
		// named cellId; null when the id names no template cell or nothing was expanded from it.
		NormalCell cell = (NormalCell) dataCalc.getCell(cellId);
		if (cell == null) {
			return null;
		}
		
		int col = cell.getCol();
		Matrix m = cellMatrix;
		int maxRow = m.getRowSize();
		
		for (int r = 1; r < maxRow; ++r) {
			CalcNormalCell tmp = (CalcNormalCell) m.get(r, col);
			if (tmp.getSourceCell() == cell) {
				return tmp.getCellId();
			}
		}
		
		return null;
	}

	
	public Table getGraphValues(GraphProperty gp) {
		// Builds category, series and value records, one per calculated cell expanded from the
		// value template, resolving the category and series cells relative to each value cell with
		// getCell. Any missing template or related cell makes the whole result null.
		String catStr = gp.getCategory();
		String serStr = gp.getSeries();
		String valStr = gp.getValue();
		
		NormalCell catCell = (NormalCell) dataCalc.getCell(catStr);
		if (catCell == null) {
			return null;
		}
		
		NormalCell serCell = null;
		if (serStr != null) {
			serCell = (NormalCell) dataCalc.getCell(serStr);
			if (serCell == null) {
				return null;
			}
		}
		
		NormalCell valCell = (NormalCell) dataCalc.getCell(valStr);
		if (valCell == null) {
			return null;
		}
		
		int col = valCell.getCol();
		String fname[] = new String[]{"category", "series", "value"};
		Table table = new Table(fname, 100);
		Matrix m = cellMatrix;
		int maxRow = m.getRowSize();
		
		for (int r = 1; r < maxRow; ++r) {
			CalcNormalCell tmp = (CalcNormalCell) m.get(r, col);
			if (tmp.getSourceCell() != valCell) {
				continue;
			}
			
			// 获取分类的元素值
			CalcNormalCell c1 = getCell(catCell, tmp);
			if (c1 == null) {
				return null;
			}

			Record record = table.newLast();
			record.setNormalFieldValue(0, c1.getValue());
			record.setNormalFieldValue(2, tmp.getValue());
			
			// Field 1 stays unset when there is no series cell.
			if (serCell != null) {
				c1 = getCell(serCell, tmp);
				if (c1 == null) {
					return null;
				}

				record.setNormalFieldValue(1, c1.getValue());
			}
		}
		
		return table;
	}

	
	/**
	 * 以下是各种移动对象的方法
	 */
	
	/**
	 * 取出左移指定列操作的撤消句柄
	 * @param col
	 * @return
	 */
	public UndoHandler moveColLeft(int col) {
		if (col < 2) { // 第1列不能左移
			return null;
		}

		// Column col swaps with col - 1 in the DataCalc and in the matrix. For the first column
		// the method returns null rather than a handler.
		dataCalc.moveColLeft(col);
		cellMatrix.exchangeCol(col - 1, col);
		return new MoveColLeftUndoHandler(col);
	}

	
	private class MoveColLeftUndoHandler implements UndoHandler {
		private int col; // 表达式被移动列

		public MoveColLeftUndoHandler() {
		}

		public MoveColLeftUndoHandler(int col) {
			this.col = col;
		}

		public int getCol() {
			return col;
		}

		public void setCol(int col) {
			this.col = col;
		}

		/**
		 * Swapping the same pair again restores the original order.
		 */
		public void undo() {
			CalcCellSet.this.moveColLeft(col);
		}
	}

	
	/**
	 * Undo for the edits that replace a matrix row range with newly built rows, such as align,
	 * join, merge, regroup and mergeData.
	 */
	private class ReplaceUndoHandler implements UndoHandler {
		private Object[][] deletedRows; // 被删除的行
		private int addStart; // 替换开始行
		private int addCount; // 替换的行数
		private UndoHandler removeHandler; // 独立移除数据行的撤消句柄
		private NormalCell []modifySrcCells; // 需要修改链条信息的源头单元格

		private ReplaceUndoHandler() {
		}

		public void setModifySrcCells(NormalCell []cells) {
			this.modifySrcCells = cells;
		}
		
		public void setDeletedRows(Object[][] rows) {
			this.deletedRows = rows;
		}
		
		public void setAddInfo(int start, int count) {
			this.addStart = start;
			this.addCount = count;
		}
		
		/**
		 * 检查是否需要独立移除数据行
		 * @param startRow 本次非合并独立部分的起始行号
		 * @param endRow 本次非合并独立部分的结束行号
		 */
		public void checkBandData(int startRow, int endRow) {
			// Removes template rows startRow..endRow when no matrix row built from startRow
			// remains, and keeps the DataCalc handler for undo.
			int rowCount = getRowCount();
			
			for (int r = 1; r <= rowCount; ++r) {
				if (sourceRowOf(r) == startRow) {
					// 仍有行引用该源行，不需要移除
					return;
				}
			}
			
			removeHandler = dataCalc.removeRow(startRow, endRow - startRow + 1);
		}
		
		public void undo() {
			if (removeHandler != null) {
				removeHandler.undo(); // 恢复独立移除的数据行
				dataCalc.prepareCalculate();
			}
			
			if (modifySrcCells != null) {
				int len = modifySrcCells.length;
				for (int i = 0; i < len; ++i) {
					modifySrcCells[i].setLinkage();
				}
			}
			
			// The added rows addStart..addStart+addCount-1 are swapped back for the original rows,
			// which are then renumbered.
			cellMatrix.replace(addStart, addStart + addCount - 1, deletedRows);
			resetRowNumbers(addStart);
		}
	}

    /**
     * Undo for pasteData, importData, insertData, copyDataTo, insertSubData and annexCellSet. Each
     * part acts only if its setter was called.
     */
    private class ImportDataUndoHandler implements UndoHandler
    {
        private int colAddCount;
        private int insertRow, insertCount;
        private CalcNormalCell[] modifyCells;
        private NormalCell[] srcCloneCells;

        private ImportDataUndoHandler() {
        }

        public void setColAddCount(int count)
        {
            colAddCount = count;
        }

        public void setRowInsertInfo(int startRow, int rowCount)
        {
            insertRow = startRow;
            insertCount = rowCount;
        }

        public void setModifyCells(CalcNormalCell[] cells)
        {
            modifyCells = cells;
        }

        public void setSrcCloneCells(NormalCell[] cells)
        {
            srcCloneCells = cells;
        }

        public void undo()
        {
            // Read before removal, so col is the first added column. Example: 10 columns with 3
            // added gives 8, removing 8..10. Columns go first, then rows, then cell contents.
            if (colAddCount > 0) {
                int col = CalcCellSet.this.getColCount() - colAddCount + 1;
                CalcCellSet.this.removeCol(col, colAddCount);
            }
            if (insertCount > 0) {
                CalcCellSet.this.cellMatrix.deleteRows(insertRow, insertCount);
                CalcCellSet.this.resetRowNumbers(insertRow);
            }
            if (modifyCells != null) {
                int count = modifyCells.length;
                for (int i = 0; i < count; i++) {
                    CalcNormalCell cs = modifyCells[i];
                    // Each saved cell goes back to the position it still records.
                    CalcCellSet.this.cellMatrix.set(cs.getRow(), cs.getCol(), cs);
                }
            }
            if (srcCloneCells != null) {
                int count = srcCloneCells.length;
                for (int i = 0; i < count; i++) {
                    NormalCell nc = srcCloneCells[i];
                    CalcCellSet.this.dataCalc.getNormalCell(nc.getRow(), nc.getCol()).set(nc);
                }
            }
        }
    }

    private class RemoveDataUndoHandler implements UndoHandler
    {
        private UndoHandler rowUndoHandler;
        private Object[][] deletedRows;
        private boolean interval = false;

        private RemoveDataUndoHandler() {
        }

        /**
         * leftRow..rightRow is inclusive. Example: 4..6 removes 3 rows. If a computed row still
         * maps to leftRow, rowUndoHandler stays null and undo restores only the computed rows.
         */
        public void checkBandData(int leftRow, int rightRow)
        {
            //计算格中仍有行来自该源行时，不删除源行
            for (int k = 1, rcnt = CalcCellSet.this.getRowCount(); k <= rcnt; k++) {
                int sourceRow = CalcCellSet.this.sourceRowOf(k);
                if (sourceRow == leftRow) {
                    return;
                }
            }
            rowUndoHandler = CalcCellSet.this.dataCalc.removeRow(leftRow, rightRow - leftRow + 1);
        }

        public void setDeletedRows(Object[][] deletedRows)
        {
            this.deletedRows = deletedRows;
        }

        public void setInterval(boolean interval)
        {
            this.interval = interval;
        }

        public void undo()
        {
            // Source rows are restored only if checkBandData removed them.
            if (rowUndoHandler != null) {
                rowUndoHandler.undo();
                CalcCellSet.this.dataCalc.prepareCalculate();
            }
            if (deletedRows != null) {
                CalcCellSet.this.restoreRows(deletedRows, interval);
            }
        }
    }

    private class InsertColInRowUndoHandler implements UndoHandler
    {
        private int[] sourceRows; //改变cell的行，所以需要保存源行
        private int colIndex;
        private int colCount;

        private InsertColInRowUndoHandler() {
        }

        public void setSourceRows(int[] sourceRows)
        {
            this.sourceRows = sourceRows;
        }

        public void setColIndex(int colIndex)
        {
            this.colIndex = colIndex;
        }

        public void setColCount(int colCount)
        {
            this.colCount = colCount;
        }

        public void undo()
        {
            CalcCellSet.this.dataCalc.undoInsertColInRow(sourceRows, colIndex, colCount);
            Matrix matrix = CalcCellSet.this.cellMatrix;
            int colSize = matrix.getColSize();
            // First column after the inserted ones. Example: colIndex 3, colCount 2 gives 5, so
            // the cell at 5 moves to 3.
            int afterAdd = colIndex + colCount;
            int len = matrix.getRowSize();
            //把插入列之后的单元格左移，再删除末尾多出的列
            for (int i = 1; i < len; i++) {
                CalcRowCell rc = (CalcRowCell) matrix.get(i, 0);
                int sourceRow = rc.getSourceRow();
                if (Arrays.binarySearch(sourceRows, sourceRow) < 0) {
                    continue;
                }
                for (int j = afterAdd; j < colSize; j++) {
                    Object o = matrix.get(i, j);
                    matrix.set(i, j - colCount, o);
                }
            }
            // The last colCount columns are deleted from every row, not only from rows in
            // sourceRows.
            matrix.deleteCols(colSize - colCount, colCount);
        }
    }

    private class MoveColInRowUndoHandler implements UndoHandler
    {
        private int[] sourceRows; //改变cell的行，所以需要保存源行
        private int colIndex;
        private List removeSrcCells; //删除的cellset中的Cell，撤销时需要再插入
        private List removeCells;

        private MoveColInRowUndoHandler() {
        }

        public void setSourceRows(int[] sourceRows)
        {
            this.sourceRows = sourceRows;
        }

        public void setColIndex(int colIndex)
        {
            this.colIndex = colIndex;
        }

        public void setRemoveSrcCells(List removeSrcCells)
        {
            this.removeSrcCells = removeSrcCells;
        }

        public void setRemoveCells(List removeCells)
        {
            this.removeCells = removeCells;
        }

        public void undo()
        {
            CalcCellSet.this.dataCalc.undoMoveColInRow(sourceRows, colIndex, removeSrcCells);
            Matrix matrix = CalcCellSet.this.cellMatrix;
            // Cells from colIndex on are pulled left by one column, only in rows whose source row
            // is in the sorted sourceRows.
            int preColCount = matrix.getColSize() - 1;
            int len = matrix.getRowSize();
            for (int i = 1; i < len; i++) {
                CalcRowCell rc = (CalcRowCell) matrix.get(i, 0);
                int sourceRow = rc.getSourceRow();
                if (Arrays.binarySearch(sourceRows, sourceRow) < 0) {
                    continue;
                }
                for (int j = colIndex; j < preColCount; j++) {
                    matrix.set(i, j, matrix.get(i, j + 1));
                }
            }
            //插入被删除的有单元格
            int count = removeCells.size();
            for (int i = 0; i < count; i++) {
                INormalCell ccs = (INormalCell) removeCells.get(i);
                matrix.set(ccs.getRow(), ccs.getCol(), ccs);
            }
        }
    }

    private class RemoveColInRowUndoHandler implements UndoHandler
    {
        private int[] sourceRows; //改变cell的行，所以需要保存源行
        private int colIndex;
        private int colCount; //被删除的列

        private List errorRefCells;
        private NormalCell[] removeSourceCells;
        private CalcNormalCell[] removeCells;

        private RemoveColInRowUndoHandler() {
        }

        public void setErrorRefCells(List errorRefCells)
        {
            this.errorRefCells = errorRefCells;
        }

        public void setRemoveSourceCells(NormalCell[] removeSourceCells)
        {
            this.removeSourceCells = removeSourceCells;
        }

        public void setRemoveCells(CalcNormalCell[] removeCells)
        {
            this.removeCells = removeCells;
        }

        public void setSourceRows(int[] sourceRows)
        {
            this.sourceRows = sourceRows;
        }

        public void setColIndex(int colIndex)
        {
            this.colIndex = colIndex;
        }

        public void setColCount(int colCount)
        {
            this.colCount = colCount;
        }

        public void undo()
        {
            // The source columns go back first, and prepareCalculate runs before the computed
            // matrix is shifted.
            CalcCellSet.this.dataCalc.undoRemoveColInRow(sourceRows, colIndex, colCount, errorRefCells,
                removeSourceCells);
            CalcCellSet.this.dataCalc.prepareCalculate();
            //填补删除列
            int preColCount = CalcCellSet.this.dataCalc.getColCount();
            int afterAdd = colIndex + colCount;
            Matrix matrix = CalcCellSet.this.cellMatrix;
            int len = matrix.getRowSize();
            // Row 0 is skipped and column 0 holds each row's CalcRowCell. sourceRows must be
            // sorted ascending for binarySearch.
            for (int i = 1; i < len; i++) {
                CalcRowCell rc = (CalcRowCell) matrix.get(i, 0);
                int sourceRow = rc.getSourceRow();
                if (Arrays.binarySearch(sourceRows, sourceRow) < 0) {
                    continue;
                }
                // Runs from right to left so each cell is read before its slot is overwritten by
                // the shift of colCount to the right.
                for (int j = preColCount; j >= afterAdd; j--) {
                    matrix.set(i, j, matrix.get(i, j - colCount));
                }
            }
            //插入被删除的有单元格
            for (CalcNormalCell ccs : removeCells) {
                matrix.set(ccs.getRow(), ccs.getCol(), ccs);
            }
        }
    }

    private class AddChildUndoHandler implements UndoHandler
    {
        private int insertSrcRow;

        private AddChildUndoHandler() {
        }

        public void setInsertSrcRow(int row)
        {
            insertSrcRow = row;
        }

        public void undo()
        {
            // Every following row deeper than the parent is promoted by one level. The walk stops
            // at the first row at or above the parent's level.
            IRowCell rc = CalcCellSet.this.dataCalc.getRowCell(insertSrcRow);
            int startRow = insertSrcRow + 1;
            int level = rc.getLevel();
            int end = CalcCellSet.this.dataCalc.getRowCount();
            for (int r = startRow; r <= end; r++) {
                rc = CalcCellSet.this.dataCalc.getRowCell(r);
                int opLevel = rc.getLevel();
                if (opLevel > level) {
                    rc.setLevel(opLevel - 1);
                } else {
                    break;
                }
            }
            // Levels are adjusted while insertSrcRow still points at the inserted row, then that
            // row is removed.
            CalcCellSet.this.removeCalcRows(insertSrcRow);
            CalcCellSet.this.dataCalc.removeRow(insertSrcRow);
        }
    }

    private class RemoveHomocellUndoHandler implements UndoHandler
    {
        private int[] rows, cols;
        private Object[] values;
        private int endRow; //重复列删除之前最后一行

        private RemoveHomocellUndoHandler() {
        }

        public void setEndRow(int endRow)
        {
            this.endRow = endRow;
        }

        public void setCellInfo(int[] rows, int[] cols, Object[] values)
        {
            this.rows = rows;
            this.cols = cols;
            this.values = values;
        }

        public void undo()
        {
            int count = rows.length;
            Matrix matrix = CalcCellSet.this.cellMatrix;
            CalcNormalCell[] ccs = new CalcNormalCell[count];
            int []SourceRows = new int[count];
            // Cells and their source rows are read at the current positions before any value is
            // moved.
            for (int i = 0; i < count; i++) {
                ccs[i] = (CalcNormalCell) matrix.get(rows[i], cols[i]);
                SourceRows[i] = ccs[i].getSourceRow();
            }
            CalcNormalCell[] ocs = new CalcNormalCell[count];
            int bandStartRow = CalcCellSet.this.dataCalc.getBandStartRow(SourceRows[0]);
            //从末行向上找到分组起始行，记下各列最后的单元格
            int r = endRow;
            // Walks up from endRow and stops at the first row whose source row is the band start.
            // ocs[i] ends up holding, per column, the matching cell nearest that row. A column
            // with no match leaves ocs[i] null, and the next loop then fails.
            for (; r > 0; r--) {
                CalcRowCell rc = (CalcRowCell) matrix.get(r, 0);
                int rowSeq = rc.getSourceRow();
                for (int i = 0; i < count; i++) {
                    if(rowSeq == SourceRows[i]){
                        ocs[i] = (CalcNormalCell) matrix.get(r, cols[i]);
                    }
                }
                if(rowSeq == bandStartRow)
                {
                    break;
                }
            }
            //值逐行下移
            int srcRow = rows[0];
            // Continues upward from the row above the stop point down to rows[0]. Each cell passes
            // its value to the matching cell below it, so every value moves down one occurrence.
            // rows[0] must be the topmost of the restored rows.
            for (r--; r >= srcRow; r--){
                CalcRowCell rc = (CalcRowCell) matrix.get(r, 0);
                int rowSeq = rc.getSourceRow();
                for (int i = 0; i < count; i++) {
                    if(rowSeq == SourceRows[i]){
                        CalcNormalCell ccc = (CalcNormalCell) matrix.get(r, cols[i]);
                        ocs[i].setValueOnly(ccc.getValue(false));
                        ocs[i] = ccc;
                    }
                }
            }
            // The cells at rows/cols, freed by the shift, take back the values saved when they
            // were removed.
            for (int i = 0; i < count; i++) {
                ccs[i].setValueOnly(values[i]);
            }
        }
    }

	/**
	 * Undo for expand.
	 */
	private class ExpandUndoHandler implements UndoHandler {
		private NormalCell []modifySrcCells;
		private CalcNormalCell []modifyCells;
		private int []rowSeqs; // 展开时新增的行

		public void setModifySrcCells(NormalCell []cells) {
			modifySrcCells = cells;
		}

		public void setModifyCells(CalcNormalCell []cells) {
			modifyCells = cells;
		}

		public void setRowSeqs(int []seqs) {
			rowSeqs = seqs;
		}

		public void undo() {
			if (rowSeqs != null) {
				// Sorting a copy leaves the stored array as recorded and gives deleteRows
				// ascending positions, with rows[0] the first row to renumber.
				int []rows = rowSeqs.clone();
				Arrays.sort(rows);
				cellMatrix.deleteRows(rows);
				resetRowNumbers(rows[0]);
			}

			// 展开前的格子克隆记着原来的位置
			if (modifyCells != null) {
				for (CalcNormalCell cell : modifyCells) {
					// Each clone goes back to the position recorded in it, replacing the cell that
					// received a sequence member.
					cellMatrix.set(cell.getRow(), cell.getCol(), cell);
				}
			}

			if (modifySrcCells != null) {
				for (NormalCell cell : modifySrcCells) {
					cell.setLinkage();
				}
			}
		}
	}

	public int getCurrentPrivilege() {
		return getCurrentPasswordLevel();
	}

	public void setCurrent(CalcNormalCell cell) {
		setCurrentCell(cell);
	}

	public LinkedList getRefStack() {
		return refStack;
	}

	public int getSourceRow(int row) {
		return sourceRowOf(row);
	}

	/** 功能点受授权控制，没有授权时都不可用 */
	public static boolean getFunctionPoint(int point) {
		return false;
	}

	/**
	 * 复制出只含start到end行的格子集
	 */
	public CalcCellSet fileDuplicate(int start, int end) {
		// Clones the whole sheet, then trims the rows after end and before start. start 3 and end
		// 5 of 10 rows delete rows 6 to 10, then 1 and 2, leaving three rows renumbered from 1.
		CalcCellSet cs = (CalcCellSet)deepClone();
		cs.cellMatrix.deleteRows(end + 1, getRowCount() - end);
		cs.cellMatrix.deleteRows(1, start - 1);
		cs.resetRowNumbers(1);
		return cs;
	}

	/**
	 * 把start到end行移到pos行之前
	 */
	public UndoHandler moveDataTo(int start, int end, int pos) {
		// pos is the row the block should precede. Moving down, taking the block out shifts pos up
		// by one, hence pos - 1: for rows 2..3 and pos 6, dest 5 leaves the block on rows 4..5,
		// just above the old row 6.
		int dest = pos < start ? pos : pos - 1;
		cellMatrix.moveRows(start, end, dest);
		// Only rows between the block's old and new places move, so renumbering is limited to
		// them.
		resetRowNumbers(Math.min(start, dest), Math.max(end, dest));
		MoveDataUndoHandler undo = new MoveDataUndoHandler();
		undo.setMoveInfo(start, end, dest);
		return undo;
	}

	/**
	 * 删除start到end行中普通格的值都为空的数据区实例
	 */
	public UndoHandler removeEmptyBand(int start, int end) {
		// Instances are taken from the band of start's template row.
		Band band = dataCalc.getBand(sourceRowOf(start));
		IntArrayList list = new IntArrayList();
		for (int r = start; r <= end; ++r) {
			if (sourceRowOf(r) != band.start) continue;
			int e = findBandEnd(r, band.start, band.end);
			boolean empty = true;
			// An instance counts as empty when every cell in every one of its rows holds null or
			// an empty string, read with getValue(false).
			for (int i = r; i <= e && empty; ++i) {
				for (int c = 1; c <= getColCount() && empty; ++c) {
					Object v = getCalcCell(i, c).getValue(false);
					empty = v == null || "".equals(v);
				}
			}

			for (int i = r; empty && i <= e; ++i) list.addInt(i);
			r = e;
		}

		RemoveDataUndoHandler handler = removeDataRows(list.toIntArray());
		// The template band goes too when no instance of it remains.
		handler.checkBandData(band.start, band.end);
		return handler;
	}

	/**
	 * 交换两个源格的内容，位置不变
	 */
	public UndoHandler exchangeCell(final NormalCell a, final NormalCell b) {
		int r1 = a.getRow(), c1 = a.getCol(), r2 = b.getRow(), c2 = b.getCol();
		// The copy keeps a's content while b is written into a. Row and column are restored after
		// each set, so both cells stay where they were.
		NormalCell tmp = new NormalCell(a);
		a.set(b);
		a.setRow(r1);
		a.setCol(c1);
		b.set(tmp);
		b.setRow(r2);
		b.setCol(c2);
		return new UndoHandler() {
			public void undo() {
				// The swap is its own inverse.
				exchangeCell(a, b);
			}
		};
	}

	/**
	 * 把其他同构格子集中rows各行的数据接在本格子集中同一数据区的最后一个实例之后
	 */
	public UndoHandler annexCellSet(CalcCellSet other, int []rows) {
		if (rows.length == 0) return new NullUndoHandler();
		// The other sheet's template rows are read as rows of this DataCalc, so both sheets must
		// share the same template layout.
		Band band = dataCalc.getBand(other.sourceRowOf(rows[0]));
		int pos = getRowCount() + 1;
		// The rows go after the last matrix row whose template row lies in the band; when there is
		// none, they go at the end.
		for (int r = getRowCount(); r > 0; --r) {
			int sr = sourceRowOf(r);
			if (sr >= band.start && sr <= band.end) {
				pos = r + 1;
				break;
			}
		}

		int colCount = Math.min(getColCount(), other.getColCount());
		cellMatrix.insertRows(pos, rows.length);
		for (int i = 0; i < rows.length; ++i) {
			int sr = other.sourceRowOf(rows[i]);
			cellMatrix.set(pos + i, 0, new CalcRowCell((RowCell)dataCalc.getRowCell(sr)));
			for (int c = 1; c <= getColCount(); ++c) {
				CalcNormalCell cell = new CalcNormalCell(dataCalc.getNormalCell(sr, c));
				// Values are copied over the columns both sheets have and marked calculated;
				// further columns keep fresh template cells.
				if (c <= colCount) {
					cell.setValueOnly(other.getCalcCell(rows[i], c).getValue(false));
					cell.setCalculated(true);
				}

				cellMatrix.set(pos + i, c, cell);
			}
		}

		resetRowNumbers(pos);
		ImportDataUndoHandler undo = new ImportDataUndoHandler();
		undo.setRowInsertInfo(pos, rows.length);
		return undo;
	}

	/**
	 * 与复制来的同构格子集的rows行合并，见merge
	 */
	public UndoHandler mergeCellSet(int row, CalcCellSet other, int []rows) {
		if (rows.length == 0) return new NullUndoHandler();
		// The first selected row serves as both the other sheet's top row and its merge row.
		return merge(row, other, rows[0], rows[0], rows[rows.length - 1], null);
	}

	/**
	 * 合并其他格子集中选出的格子，见merge
	 */
	public UndoHandler unionCellSet(CalcNormalCell cell, CalcNormalCell [][]cells, String opt) {
		CalcCellSet other = cells[0][0].getCalcCellSet();
		int top = cells[0][0].getRow();
		return merge(cell.getRow(), other, top, top, cells[cells.length - 1][0].getRow(), opt == null ? "u" : opt); // the dialog's union (null) adds only records not yet here
	}

	/**
	 * 把其他格子集中选出的格子按主格值关联过来，见join
	 */
	public UndoHandler joinCellSet(CalcNormalCell cell, CalcNormalCell [][]cells, String opt) {
		// cells[0] supplies the joined cells, and the join range runs from the first to the last
		// selected row.
		return join(cell, cells[0], cells[0][0].getRow(), cells[cells.length - 1][0].getRow(), opt);
	}
}
