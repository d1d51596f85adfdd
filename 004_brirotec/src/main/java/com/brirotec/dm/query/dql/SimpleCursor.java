/*
 * Joins two cursors through JoinxCursor and turns each joined row into one flat record. The
 * constructor passes both cursors and their key expressions to the parent, with an option derived
 * from the join type, and builds a combined DataStruct of A's field names followed by B's. get(n)
 * reads each joined record, whose fields 0 and 1 hold the A and B records, and copies lenA values
 * and then lenB values into a new record.
 */
package com.brirotec.dm.query.dql;

import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.dm.cursor.JoinxCursor;
import com.brirotec.expression.Expression;

import java.util.ArrayList;
import java.util.List;

public class SimpleCursor extends JoinxCursor {
	private DataStruct ds = null;
	private int lenA = 0, lenB = 0;

	public SimpleCursor(ICursor icurA, Expression[] expsA, String[] namesA, ICursor icurB, Expression[] expsB,
			String[] namesB, int type, Context ctx) {
		super(getCursors(icurA, icurB), getExpressions(expsA, expsB), null, getOpt(type), ctx);
		String[] names = new String[namesA.length + namesB.length];
		lenA = namesA.length;
		lenB = namesB.length;
		for (int i = 0; i < names.length; i++) {
			if (i < namesA.length) {
				names[i] = namesA[i];
			} else {
				names[i] = namesB[i - namesA.length];
			}
		}
		ds = new DataStruct(names);
	}

	public static ICursor[] getCursors(ICursor icurA, ICursor icurB) {
		return new ICursor[] { icurA, icurB };
	}

	public static Expression[][] getExpressions(Expression[] expsA, Expression[] expsB) {
		return new Expression[][] { expsA, expsB };
	}

	/**
	 * LEFTJOIN maps to "1", FULLJOIN to "f" and INNERJOIN to null; any other type throws.
	 */
	public static String getOpt(int type) {
		String opt = null;
		if (type == TableStruct.LEFTJOIN) {
			opt = "1";
		} else if (type == TableStruct.FULLJOIN) {
			opt = "f";
		} else if (type != TableStruct.INNERJOIN) {
			throw new RQException("未知的Join类型");
		}
		return opt;
	}

	// 合成：把连接结果中的两条记录展开为一条扁平记录
	@Override
	protected Sequence get(int n) {
		List<Object> valList = new ArrayList<>();
		// A null result from the parent is returned unchanged.
		Sequence sq = super.get(n);
		if (sq != null) {
			Table tab = new Table(ds);
			int sz = sq.getMems().size();
			for (int i = 1; i <= sz; i++) {
				Record rd = new Record(ds);
				Object obj1 = sq.getMems().get(i);
				if (!(obj1 instanceof Record)) {
					throw new RQException("主子表游标合成所需对象为空");
				}
				Record rd1 = (Record) obj1;
				int y = 2;

				for (int j = 0; j < y; j++) {
					Object obj2 = rd1.getFieldValue(j);
					if (!(obj2 instanceof Record)) {
						if (obj2 != null) {
							throw new RQException("主子表游标合成内部异常");
						} else {
							// A missing side is filled with lenA or lenB nulls so later fields
							// keep their positions; with lenA=2, lenB=3 and no B record, the row
							// becomes a1, a2, null, null, null.
							int z = (j == 0) ? lenA : lenB;
							for (int k = 0; k < z; k++) {
								valList.add(null);
							}
							continue;
						}
					}
					Record rd2 = (Record) obj2;
					int z = (j == 0) ? lenA : lenB;
					for (int k = 0; k < z; k++) {
						valList.add(rd2.getFieldValue(k));
					}
				}

				int len = valList.size();
				for (int m = 0; m < len; m++) {
					rd.set(m, valList.get(m));
				}
				tab.add(rd);
				// Clearing makes the next row start again at position 0.
				valList.clear();
			}
			sq = tab;
			return sq;
		} else {
			return sq;
		}
	}

	@Override
	public DataStruct getDataStruct() {
		return ds;
	}

}
