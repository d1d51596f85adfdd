package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.BaseCell;
import com.brirotec.cellset.BaseReport;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.common.ReportUtil;
import com.brirotec.cellset.series.ISeriesConfig;
import com.brirotec.common.IByteMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * 数表：由SheetEngine按行列的序列扩展计算；还带有数据集和数据更新的设置
 */
public class DataSheet extends BaseReport {
	private static final long serialVersionUID = 0x4020003L;

	private ISeriesConfig []seriesConfigs;
	private DataUpdate []dataUpdates;

	public DataSheet() {
	}

	public DataSheet(int rowCount, int colCount) {
		super(rowCount, colCount);
	}

	public ISeriesConfig[] getSeriesConfigs() { return seriesConfigs; }
	public void setSeriesConfigs(ISeriesConfig []configs) { seriesConfigs = configs; }
	public DataUpdate[] getDataUpdates() { return dataUpdates; }
	public void setDataUpdates(DataUpdate []updates) { dataUpdates = updates; }

	public NormalCell getNormalCell(int row, int col) {
		return (NormalCell)getCell(row, col);
	}

	// 主行连同其下层的行数，即按序列扩展时一起复制的行数
	public int getMasterRowSpan(int row) {
		int level = getRowLevel(row), n = getRowCount(), r = row + 1;
		while (r <= n && getRowLevel(r) > level) {
			++r;
		}
		return r - row;
	}

	public int getMasterColSpan(int col) {
		int level = getColLevel(col), n = getColCount(), c = col + 1;
		while (c <= n && getColLevel(c) > level) {
			++c;
		}
		return c - col;
	}

	protected BaseReport newReport() {
		return new DataSheet();
	}

	protected BaseCell newCell(int row, int col) {
		return new NormalCell(this, row, col);
	}

	protected IRowCell newRowCell(int row) {
		return new RowCell(row);
	}

	protected IColCell newColCell(int col) {
		return new ColCell(col);
	}

	protected void relativeRegulate(int row, int rowChange, int col, int colChange,
			int oldRowCount, int oldColCount, List changeCellList) {
		boolean []modified = new boolean[1];
		regulate(exp -> ReportUtil.relativeRegulateString(exp, row, rowChange, col, colChange,
				oldRowCount, oldColCount, modified), modified, changeCellList);
	}

	protected void relativeRegulate(int []rowSeqs, boolean isInsert, int oldRowCount, List changeCellList) {
		boolean []modified = new boolean[1];
		int cols = getColCount();
		regulate(exp -> ReportUtil.relativeRegulateString(exp, rowSeqs, isInsert, oldRowCount, cols, modified),
				modified, changeCellList);
	}

	// 改写各格的属性表达式（含值表达式），改动前的格子加到changeCellList中以便撤消
	private void regulate(UnaryOperator<String> op, boolean []modified, List changeCellList) {
		for (int r = 1, rows = getRowCount(); r <= rows; ++r) {
			for (int c = 1, cols = getColCount(); c <= cols; ++c) {
				NormalCell cell = getNormalCell(r, c);
				IByteMap map = cell == null ? null : cell.getPropExpMap();
				if (map == null) {
					continue;
				}
				NormalCell old = (NormalCell)cell.deepClone();
				boolean changed = false;
				for (int i = 0; i < map.size(); ++i) {
					map.put(map.getKey(i), op.apply((String)map.getValue(i)));
					changed |= modified[0];
				}

				if (changed) {
					changeCellList.add(old);
				}
			}
		}
	}

	public Object deepClone() {
		DataSheet ds = (DataSheet)super.deepClone();
		ds.seriesConfigs = seriesConfigs;
		ds.dataUpdates = dataUpdates;
		return ds;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(seriesConfigs);
		out.writeObject(dataUpdates);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		seriesConfigs = (ISeriesConfig[])in.readObject();
		dataUpdates = (DataUpdate[])in.readObject();
	}
}
