package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.BackGraphConfig;
import com.brirotec.cellset.ExportConfig;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.ByteMap;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import com.brirotec.dm.DmObjectInputStream;
import com.brirotec.dm.DmObjectOutputStream;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.print.PrintSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalcCellSet implements ICellSet {
	private static final long serialVersionUID = 67240192L;

	private DataCalc _$13;
	private String []_$9 = new String[4];
	private Map _$7;
	private Matrix _$12;
	private ByteMap _$8;
	private int _$11;
	private int _$10;
	private transient int _$6 = 0;

	private transient Context _$5 = new Context();
	private transient CalcNormalCell _$4;
	private transient LinkedList _$3 = new LinkedList();
	private transient Pager _$2;
	private transient boolean _$1 = false;

	public CalcCellSet() {}

	//根据行列数创建新格页
	public CalcCellSet(int rowCount, int colCount) {
		Matrix grid = new Matrix(rowCount + 1, colCount + 1);
		_$12 = grid;
		if (rowCount == 1) {
			_$13 = new DataCalc(1, colCount, this);
			RowCell row = (RowCell) _$13.getRowCell(1);
			row.setMasterRow(true);
			grid.set(1, 0, new CalcRowCell(row));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(1, c, new CalcNormalCell(_$13._$7(1, c)));
			}
		} else if (rowCount == 2) {
			_$13 = new DataCalc(2, colCount, this);
			RowCell row = (RowCell) _$13.getRowCell(1);
			row.setMasterRow(true);
			RowCell r2 = (RowCell) _$13.getRowCell(2);
			r2.setMasterRow(true);
			r2.setLevel(1);
			grid.set(1, 0, new CalcRowCell(row));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(1, c, new CalcNormalCell(_$13._$7(1, c)));
			}

			grid.set(2, 0, new CalcRowCell(r2));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(2, c, new CalcNormalCell(_$13._$7(2, c)));
			}
		} else {
			_$13 = new DataCalc(3, colCount, this);
			RowCell row = (RowCell) _$13.getRowCell(1);
			row.setMasterRow(true);
			RowCell r2 = (RowCell) _$13.getRowCell(2);
			r2.setMasterRow(true);
			r2.setLevel(1);
			grid.set(1, 0, new CalcRowCell(row));
			for (int c = 1; c <= colCount; ++c) {
				grid.set(1, c, new CalcNormalCell(_$13._$7(1, c)));
			}

			for (int r = 2; r < rowCount; ++r) {
				CalcRowCell cr = new CalcRowCell(r2);
				cr.setRow(r);
				grid.set(r, 0, cr);
				for (int c = 1; c <= colCount; ++c) {
					CalcNormalCell ncell = new CalcNormalCell(_$13._$7(2, c));
					ncell.setRow(r);
					grid.set(r, c, ncell);
				}
			}

			RowCell r3 = (RowCell) _$13.getRowCell(3);
			CalcRowCell cr = new CalcRowCell(r3);
			cr.setRow(rowCount);
			grid.set(rowCount, 0, cr);
			for (int c = 1; c <= colCount; ++c) {
				CalcNormalCell ncell = new CalcNormalCell(_$13._$7(3, c));
				ncell.setRow(rowCount);
				grid.set(rowCount, c, ncell);
			}
		}

		for (int c = 1; c <= colCount; ++c) {
			ColCell col = (ColCell) _$13.getColCell(c);
			grid.set(0, c, new CalcColCell(col));
		}
	}

	public CalcCellSet(int rowCount, int colCount, Context ctx) {
		this(rowCount, colCount);
		_$5 = ctx;
	}

	public Object deepClone() {
		CalcCellSet cs = new CalcCellSet();
		DataCalc dc = (DataCalc)_$13.deepClone();
		dc.setCalcCellSet(cs);
		cs._$13 = dc;
		
		Matrix oldGrid = _$12;
		int rowCount = oldGrid.getRowSize();
		int colCount = oldGrid.getColSize();
		Matrix newGrid = new Matrix(rowCount, colCount);
		cs._$12 = newGrid;
		for (int r = 1; r < rowCount; ++r) {
			CalcRowCell or = (CalcRowCell) oldGrid.get(r, 0);
			CalcRowCell nr = new CalcRowCell(or);
			nr._$1((RowCell)dc.getRowCell(or.getSourceRow()));
			newGrid.set(r, 0, nr);
		}

		for (int c = 1; c < colCount; ++c) {
			CalcColCell oc = (CalcColCell) oldGrid.get(0, c);
			CalcColCell nc = new CalcColCell(oc);
			nc._$1((ColCell)dc.getColCell(c));
			newGrid.set(0, c, nc);
		}

		for (int r = 1; r < rowCount; ++r) {
			for (int c = 1; c < colCount; ++c) {
				CalcNormalCell ocell = (CalcNormalCell)oldGrid.get(r, c);
				if (ocell != null) {
					CalcNormalCell ncell = new CalcNormalCell(ocell);
					ncell.setSourceCell(dc._$7(ocell.getSourceRow(), c));
					NormalCell np = ncell._$5();
					if (np != null) {
						np.setCellSet(dc);
					}
					
					newGrid.set(r, c, ncell);
				}
			}
		}

		cs._$11 = this._$11;
		cs._$10 = this._$10;
		if (this._$9 != null) {
			cs._$9 = new String[this._$9.length];
			System.arraycopy(this._$9, 0, cs._$9, 0, this._$9.length);
		}

		if (this._$8 != null) {
			cs._$8 = (ByteMap) this._$8.deepClone();
		}

		if (this._$7 != null) {
			cs._$7 = new HashMap(this._$7);
		}

		return cs;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(_$13);
		out.writeObject(_$12);
		out.writeInt(_$11);
		out.writeInt(_$10);
		out.writeObject(_$9);
		out.writeObject(_$8);
		out.writeObject(_$7);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		_$13 = (DataCalc) in.readObject();
		_$12 = (Matrix) in.readObject();
		_$11 = in.readInt();
		_$10 = in.readInt();
		_$9 = (String[]) in.readObject();
		_$8 = (ByteMap) in.readObject();
		_$7 = (Map)in.readObject();
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeRecord(_$13);
		int rowCount = getRowCount();
		int colCount = getColCount();
		out.writeInt(rowCount);
		out.writeInt(colCount);
		for (int r = 1; r <= rowCount; ++r) {
			CalcRowCell row = getCalcRowCell(r);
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

		out.writeInt(_$11);
		out.writeInt(_$10);
		out.writeStrings(_$9);
		out.writeRecord(_$8);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(_$7);
		oos.flush();
		out.writeBytes(bos.toByteArray());

		return out.toByteArray();
	}

	public void fillRecord(byte []bs) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(bs);
		_$13 = new DataCalc();
		_$13.setCalcCellSet(this);
		_$13 = (DataCalc) in.readRecord(_$13);
		int rowCount = in.readInt();
		int colCount = in.readInt();
		int []sourceRows = new int[rowCount+1];
		_$12 = new Matrix(rowCount + 1, colCount + 1);
		for (int r = 1; r <= rowCount; ++r) {
			sourceRows[r] = in.readInt();
			CalcRowCell row = (CalcRowCell) in.readRecord(new CalcRowCell());
			row._$1((RowCell)_$13.getRowCell(sourceRows[r]));
			_$12.set(r, 0, row);
		}

		for (int c = 1; c <= colCount; ++c) {
			CalcColCell col = (CalcColCell) in.readRecord(new CalcColCell());
			col._$1((ColCell)_$13.getColCell(c));
			_$12.set(0, c, col);
		}

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				CalcNormalCell obj = (CalcNormalCell)in.readRecord(new CalcNormalCell());
				if (obj != null) {
					obj.setSourceCell(_$13._$7(sourceRows[r], c));
				}
				
				_$12.set(r, c, obj);
			}
		}

		_$11 = in.readInt();
		_$10 = in.readInt();
		_$9 = in.readStrings();
		_$8 = (ByteMap) in.readRecord(new ByteMap());
		bs = in.readBytes();
		ByteArrayInputStream bis = new ByteArrayInputStream(bs);
		ObjectInputStream ois = new ObjectInputStream(bis);
		_$7 = (Map) ois.readObject();
	}
	
	public void write(DmObjectOutputStream out) throws IOException {
		out.writeByte(1);//版本号
		ByteArrayOutputRecord temp = new ByteArrayOutputRecord();
		temp.writeRecord(_$13);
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

		out.writeInt(_$11);
		out.writeInt(_$10);
		out.writeStrings(_$9);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(_$8);
		oos.writeObject(_$7);
		oos.flush();
		out.writeBytes(bos.toByteArray());
	}

	public int readRowCount(DmObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readByte();
		byte []buf = in.readByteArray();
		ByteArrayInputRecord data = new ByteArrayInputRecord(buf);
		_$13 = new DataCalc();
		_$13.setCalcCellSet(this);
		_$13 = (DataCalc) data.readRecord(_$13);
		int rowCount = in.readInt();
		return rowCount;
	}
	
	public void read(DmObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readByte();
		byte []buf = in.readByteArray();
		ByteArrayInputRecord data = new ByteArrayInputRecord(buf);
		_$13 = new DataCalc();
		_$13.setCalcCellSet(this);
		_$13 = (DataCalc) data.readRecord(_$13);
		int rowCount = in.readInt();
		int colCount = in.readInt();
		int []sourceRows = new int[rowCount+1];
		_$12 = new Matrix(rowCount + 1, colCount + 1);
		for (int r = 1; r <= rowCount; ++r) {
			sourceRows[r] = in.readInt();
			CalcRowCell row = new CalcRowCell();
			row.read(in);
			row.setRow(r);
			row._$1((RowCell)_$13.getRowCell(sourceRows[r]));
			_$12.set(r, 0, row);
		}

		for (int c = 1; c <= colCount; ++c) {
			CalcColCell col = new CalcColCell();
			col.read(in);
			col._$1((ColCell)_$13.getColCell(c));
			_$12.set(0, c, col);
		}

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				CalcNormalCell obj = new CalcNormalCell();
				obj.read(in);
				obj.setRow(r);
				obj.setSourceCell(_$13._$7(sourceRows[r], c));
				_$12.set(r, c, obj);
			}
		}

		_$11 = in.readInt();
		_$10 = in.readInt();
		_$9 = in.readStrings();
		buf = in.readByteArray();
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		ObjectInputStream ois = new ObjectInputStream(bis);
		_$8 = (ByteMap) ois.readObject();
		_$7 = (Map) ois.readObject();
	}
	
	public DataCalc getDataCalc() {
		return _$13;
	}

	public INormalCell getCell(int x, int y) {
		return (INormalCell) _$12.get(x, y);
	}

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
	
	public void setCell(int x, int y, INormalCell cs) {
		cs.setRow(x);
		cs.setCol(y);
		_$12.set(x, y, cs);
	}

	public IRowCell getRowCell(int x) {
		return (IRowCell) _$12.get(x, 0);
	}

	public void setRowCell(int x, IRowCell row) {
		_$12.set(x, 0, row);
	}

	public IColCell getColCell(int y) {
		return (IColCell) _$12.get(0, y);
	}

	public void setColCell(int y, IColCell col) {
		_$12.set(0, y, col);
	}

	public int getRowCount() {
		return _$12.getRowSize() - 1;
	}

	public int getColCount() {
		return _$12.getColSize() - 1;
	}

	public int getColLevel(int c) {
		IColCell col = getColCell(c);
		return col.getLevel();
	}

	public int getRowLevel(int r) {
		IRowCell row = getRowCell(r);
		return row.getLevel();
	}

	public void setGraphList(List list) {
		_$13.setGraphList(list);
	}
	
	public List getGraphList() {
		return _$13.getGraphList();
	}
	
	public void calcCurrentPage(Pager cp) {
		_$2 = cp;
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
		_$2 = cp;
	}
	
	public Pager getPager() {
		return _$2;
	}
	
	public byte getUnit() {
		return _$13.getUnit();
	}
	
	public void setUnit(byte unit) {
		_$13.setUnit(unit);
	}
	
	public int getDispRatio() {
		return _$13.getDispRatio();
	}
	
	public void setDispRatio(int dispRatio) {
		_$13.setDispRatio(dispRatio);
	}
	
	public String getNotes() {
		return _$13.getNotes();
	}

	public void setNotes(String notes) {
		_$13.setNotes(notes);
	}

	public String getTip() {
		return _$13.getTip();
	}
	
	public void setTip(String tip) {
		_$13.setTip(tip);
	}
	
	public ParamList getParamList() {
		return _$13.getParamList();
	}

	public void setParamList(ParamList params) {
		_$13.setParamList(params);
	}
	
	public BackGraphConfig getBackGraphConfig() {
		return _$13.getBackGraphConfig();
	}
	
	public void setBackGraphConfig(BackGraphConfig backGraphConfig) {
		_$13.setBackGraphConfig(backGraphConfig);
	}

	public ExportConfig getExportConfig() {
		return _$13.getExportConfig();
	}
	
	public void setExportConfig(ExportConfig exportConfig) {
		_$13.setExportConfig(exportConfig);
	}
	
	public PrintSetup getPrintSetup() {
		return _$13.getPrintSetup();
	}
	
	public void setPrintSetup(PrintSetup ps) {
		_$13.setPrintSetup(ps);
	}
	
	public CalcNormalCell getCalcCell(int row, int col) {
		return (CalcNormalCell) _$12.get(row, col);
	}
	
	public CalcRowCell getCalcRowCell(int row) {
		return (CalcRowCell) _$12.get(row, 0);
	}
	
	public CalcColCell getCalcColCell(int col) {
		return (CalcColCell) _$12.get(0, col);
	}
	
	public INormalCell getCurrent() {
		return _$4;
	}
	
	void _$1(CalcNormalCell cell) {
		_$4 = cell;
	}
	
	LinkedList _$3() {
		return _$3;
	}

	public Context getContext() {
		if (_$5 == null) {
			_$5 = new Context();
		}

		return _$5;
	}
	
	public void setContext(Context ctx) {
		_$5 = ctx;
	}

	// whether the two cells belong to the same expanded parent band
	public boolean isSameParent(CalcNormalCell rcell, CalcNormalCell mcell) {
		int rxs = rcell.getRow(), mxs = mcell.getRow();
		if (rxs == mxs) {
			return true;
		}

		DataCalc dc = _$13;
		Band band1 = dc.getBand(rcell.getSourceRow());
		Band band2 = dc.getBand(mcell.getSourceRow());
		int m1 = band1.start, n1 = band1.end, m2 = band2.start, n2 = band2.end;
		if (m1 == m2) {
			if (rxs < mxs) {
				for (int r = rxs + 1; r < mxs; ++r) {
					int bnd = _$7(r);
					if (bnd < m1 || bnd > n1) {
						return false;
					}
				}
			} else {
				for (int r = mxs + 1; r < rxs; ++r) {
					int bnd = _$7(r);
					if (bnd < m1 || bnd > n1) {
						return false;
					}
				}
			}

			return true;
		} else {
			if (m2 < m1) {
				if (n2 < n1) {
					return false;
				} else {
					Band band = _$2(mxs, m2, n2);
					return band.start < rxs && band.end >= rxs;
				}
			} else {
				if (n1 < n2) {
					return false;
				} else {
					Band band = _$2(rxs, m1, n1);
					return band.start < mxs && band.end >= mxs;
				}
			}
		}
	}
	
	public CalcNormalCell getCell(NormalCell sret, CalcNormalCell baseCell) {
		int c = sret.getCol();
		int r = sret.getRow();
		int sm = baseCell.getSourceRow();
		int rm = baseCell.getRow();
		if (r == sm) {
			return getCalcCell(rm, c);
		} else if (r < sm) {
			Band band = _$13.getBand(r);
			if (band.end < sm) {
				int smLevel = _$13.getRowLevel(sm);
				int rLevel = smLevel;
				int sr;
				RowCell srow;
				for (sr = sm - 1; sr > band.end; --sr) {
					srow = (RowCell)_$13.getRowCell(sr);
					if (srow.getLevel() < rLevel) {
						rLevel = _$13.getRowLevel(sr);
						if (srow.isMasterRow()) {
							--rLevel;
						}
					}
				}

				int m = 0;
				for (sr = band.start - 1; sr > 0; --sr) {
					if (_$13.getRowLevel(sr) <= rLevel) {
						m = sr;
						break;
					}
				}

				if (m == 0) {
					for (int rr = 1; rr < rm; ++rr) {
						if (_$7(rr) == r) {
							return getCalcCell(rr, c);
						}				
					}
					
					return null;
				} else {
					int curr = -1;
					for (int rr = rm - 1; rr > 0; --rr) {
						int srcR = _$7(rr);
						if (srcR == r) {
							curr = rr;
						} else if (srcR == m){
							return (curr == -1) ? null : getCalcCell(curr, c);
						}
					}

					return null;
				}
			} else {
				for (int rr = rm - 1; rr > 0; --rr) {
					if (_$7(rr) == r) {
						return getCalcCell(rr, c);
					}
				}

				return null;
			}
		} else {
			Band band = _$13.getBand(sm);
			if (band.end >= r) {
				int n = _$12.getRowSize();
				int m1 = band.start;
				int n1 = band.end;

				int tr;
				for (int rr = rm + 1; rr < n; ++rr) {
					tr = _$7(rr);
					if (tr == r) {
						return getCalcCell(rr, c);
					} else if (tr <= m1 || tr > n1) {
						return null;
					}
				}
				
				return null;
			} else {
				int n = _$12.getRowSize();
				for (int rr = rm + 1; rr < n; ++rr) {
					if (_$7(rr) == r) {
						return getCalcCell(rr, c);
					}
				}
				
				return null;
			}
		}
	}

	public CalcNormalCell getCell(NormalCell sret) {
		return getCell(sret, _$4);
	}
}
