package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.ICellSet;
import com.brirotec.common.ByteMap;
import com.brirotec.common.IByteMap;
import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 报表引擎中的行对象
 *
 */
public class RowCellEngine implements Externalizable {
	private static final long serialVersionUID = 0x4020012L;

	private ICellSet cs;
	// 源对象
	private RowCell sourceCell;
	// 运算过程使用的属性
	private IByteMap propMap;
	private IByteMap pagePropMap;

	/**
	 * Not serialized: after readExternal it stays null until prepareCalculate runs.
	 */
	private transient Expression[] expandExps;

	public RowCellEngine() {
	}

	public RowCellEngine(ICellSet cs, RowCell rowCell) {
		this.cs = cs;
		this.sourceCell = rowCell;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(cs);
		out.writeObject(sourceCell);

		// Each map is written as a short count, then per entry the key byte and the expression
		// text. A null map is written as count 0.
		if (propMap == null) {
			out.writeShort(0);
		} else {
			short size = propMap.size();
			out.writeShort(size);
			for (short i = 0; i < size; ++i) {
				out.writeByte(propMap.getKey(i));
				Expression exp = (Expression) propMap.getValue(i);
				// Only the text is stored; readExternal parses it again against the cell set and
				// its context.
				out.writeObject(exp.toString());
			}
		}

		if (pagePropMap == null) {
			out.writeShort(0);
		} else {
			short size = pagePropMap.size();
			out.writeShort(size);
			for (short i = 0; i < size; ++i) {
				out.writeByte(pagePropMap.getKey(i));
				Expression exp = (Expression) pagePropMap.getValue(i);
				out.writeObject(exp.toString());
			}
		}
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte(); // version
		// The cell set must be read before the maps, since their expressions are rebuilt with it
		// and its context.
		cs = (SheetEngine) in.readObject();
		sourceCell = (RowCell) in.readObject();

		Context ctx;
		short size = in.readShort();
		// A count of 0 leaves the map null, matching a null map on write.
		if (size > 0) {
			ctx = cs.getContext();
			propMap = new ByteMap(size);
			for (short i = 0; i < size; ++i) {
				byte pos = in.readByte();
				String exp = (String) in.readObject();
				propMap.add(pos, new Expression(cs, ctx, exp));
			}
		}

		size = in.readShort();
		if (size > 0) {
			ctx = cs.getContext();
			pagePropMap = new ByteMap(size);
			for (short i = 0; i < size; ++i) {
				byte pos = in.readByte();
				String exp = (String) in.readObject();
				pagePropMap.add(pos, new Expression(cs, ctx, exp));
			}
		}
	}

	public ICellSet getCellSet() {
		return cs;
	}

	public void setCellSet(ICellSet cs) {
		this.cs = cs;
	}
	
	public RowCell getSourceCell() {
		return sourceCell;
	}

	public Expression[] getExpandExps() {
		return expandExps;
	}

	/**
	 * 是否是扩展行
	 * @return boolean
	 */
	public boolean isExtendRow() {
		// Any extend mode other than 0 counts, including the default -1.
		return sourceCell.getSeriesExps() != null
				&& sourceCell.getExtendMode() != 0;
	}

	/**
	 * 是否是多级表头
	 */
	public boolean isMasterRow() {
		return sourceCell.getSeriesExps() != null;
	}

	public IByteMap getPropMap() {
		return propMap;
	}

	public IByteMap getPagePropMap() {
		return pagePropMap;
	}

	public void setPagePropMap(IByteMap pagePropMap) {
		this.pagePropMap = pagePropMap;
	}

	/**
	 * 计算之前的准备工作
	 */
	public void prepareCalculate() {
		Context ctx = this.cs.getContext();
		// 准备扩展行表达式
		String[] exps = sourceCell.getSeriesExps();
		if (exps != null && exps.length != 0) {
			int size = exps.length;
			expandExps = new Expression[size];
			for (int i = 0; i < size; ++i) {
				expandExps[i] = new Expression(cs, ctx, exps[i]);
			}
		}
		// 准备属性计算表达式
		IByteMap propExpMap = sourceCell.getPropExpMap();
		// When the source cell has no property expressions, propMap is not reset and keeps any
		// earlier value. pagePropMap is never touched here.
		if (propExpMap != null && propExpMap.size() != 0) {
			short size = propExpMap.size();
			propMap = new ByteMap(size);
			for (short i = 0; i < size; ++i) {
				byte key = propExpMap.getKey(i);
				Expression exp = new Expression(cs, ctx, (String) propExpMap
						.getValue(i));
				propMap.add(key, exp);
			}
		}
	}

}
