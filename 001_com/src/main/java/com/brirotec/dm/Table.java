package com.brirotec.dm;

import com.brirotec.common.RQException;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;
import com.brirotec.resources.EngineMessage;

/**
 * A table: a sequence of records that share one DataStruct. Rows are 1-based, fields 0-based.
 */
public class Table extends Sequence {
	private static final long serialVersionUID = 1L;
	protected DataStruct ds;

	public Table() {
		this(new DataStruct());
	}

	public Table(DataStruct ds) {
		this.ds = ds;
	}

	public Table(DataStruct ds, int initialCapacity) {
		super(initialCapacity);
		this.ds = ds;
	}

	public Table(String[] fieldNames) {
		this(new DataStruct(fieldNames));
	}

	public Table(String[] fieldNames, int initialCapacity) {
		this(new DataStruct(fieldNames), initialCapacity);
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public Record getRecord(int index) {
		return (Record)get(index);
	}

	/** Appends an empty record and returns it. */
	public Record newLast() {
		Record r = new Record(ds);
		mems.add(r);
		return r;
	}

	/** Appends a record with the given values and returns it. */
	public Record newLast(Object[] values) {
		Record r = new Record(ds, values);
		mems.add(r);
		return r;
	}

	/** Inserts count empty records so that the first becomes row pos. */
	public void insert(int pos, int count) {
		if (pos < 1 || pos > length() + 1) {
			throw new RQException(pos + EngineMessage.get().getMessage("engine.indexOutofBound"));
		}
		mems.ensureCapacity(length() + count);
		for (int i = 0; i < count; ++i) {
			mems.add(pos + i, new Record(ds));
		}
	}

	/** Removes rows from..to (inclusive). */
	public void delete(int from, int to) {
		if (from < 1 || to > length() || from > to + 1) {
			throw new RQException(from + "-" + to + EngineMessage.get().getMessage("engine.indexOutofBound"));
		}
		ListBase1 m = new ListBase1(length() - (to - from + 1));
		for (int i = 1, n = length(); i <= n; ++i) {
			if (i < from || i > to) {
				m.add(mems.get(i));
			}
		}
		mems = m;
	}

	/** Keeps only rows from..to (inclusive). */
	public void reserve(int from, int to) {
		if (to < length()) {
			delete(to + 1, length());
		}
		if (from > 1) {
			delete(1, from - 1);
		}
	}

	/** Removes rows from..to and returns them as a new table of the same structure. */
	public Table split(int from, int to) {
		Table t = new Table(ds, to - from + 1);
		for (int i = from; i <= to; ++i) {
			t.mems.add(mems.get(i));
		}
		delete(from, to);
		return t;
	}

	/** Appends the records of table; a null table adds nothing. */
	public void append(Table table, String opt) {
		if (table != null) {
			mems.addAll(table.mems);
		}
	}

	public void setMems(ListBase1 mems) {
		this.mems = mems;
	}

	/** Renames fields: oldNames[i] becomes newNames[i]; all records take the new structure. */
	public void alter(String[] oldNames, String[] newNames) {
		String[] names = ds.getFieldNames().clone();
		for (int i = 0; i < oldNames.length; ++i) {
			int f = ds.getFieldIndex(oldNames[i]);
			if (f < 0) {
				throw new RQException(oldNames[i] + EngineMessage.get().getMessage("ds.fieldNotExist"));
			}
			names[f] = newNames[i];
		}
		DataStruct nds = new DataStruct(names);
		if (ds.getPrimary() != null) {
			String[] pk = ds.getPrimary().clone();
			for (int i = 0; i < pk.length; ++i) {
				pk[i] = names[ds.getFieldIndex(pk[i])];
			}
			nds.setPrimary(pk);
		}
		ds = nds;
		for (int i = 1, n = length(); i <= n; ++i) {
			((Record)mems.get(i)).setDataStruct(nds);
		}
	}

	/** Removes the records whose field f is null. */
	public void deleteNullFieldRecord(int f) {
		ListBase1 m = new ListBase1(length());
		for (int i = 1, n = length(); i <= n; ++i) {
			Record r = (Record)mems.get(i);
			if (r.getNormalFieldValue(f) != null) {
				m.add(r);
			}
		}
		mems = m;
	}

	/** The values of field f (0-based) of all records. */
	public Sequence fieldValues(int f) {
		Sequence seq = new Sequence(length());
		for (int i = 1, n = length(); i <= n; ++i) {
			seq.add(((Record)mems.get(i)).getNormalFieldValue(f));
		}
		return seq;
	}

	/** Computes exps over row (the current record); the values go to values. */
	public void calc(int row, Expression[] exps, Context ctx, Object[] values) {
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(row);
		stack.push(current);
		try {
			for (int k = 0; k < exps.length; ++k) {
				values[k] = exps[k].calculate(ctx);
			}
		} finally {
			stack.pop();
		}
	}

	/**
	 * For each record: computes exps1 for their effect, then sets each field named by exps3[k]
	 * to the value of exps2[k]. Null arrays are skipped.
	 */
	public void run(Expression[] exps1, Expression[] exps2, Expression[] exps3, Context ctx) {
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current();
		stack.push(current);
		try {
			for (int i = 1, n = length(); i <= n; ++i) {
				current.setCurrent(i);
				if (exps1 != null) {
					for (Expression e : exps1) {
						e.calculate(ctx);
					}
				}
				if (exps2 == null || exps3 == null) {
					continue;
				}
				Record r = (Record)getMem(i);
				for (int k = 0; k < exps2.length; ++k) {
					Object v = exps2[k].calculate(ctx);
					int f = ds.getFieldIndex(exps3[k].getIdentifierName());
					if (f < 0) {
						throw new RQException(exps3[k].getIdentifierName() + EngineMessage.get().getMessage("ds.fieldNotExist"));
					}
					r.setNormalFieldValue(f, v);
				}
			}
		} finally {
			stack.pop();
		}
	}

	/** Sorts the records in place by the fields (0-based) in order, ascending. */
	public void sortFields(int[] fields) {
		mems.sort((a, b) -> {
			Record r1 = (Record)a, r2 = (Record)b;
			for (int f : fields) {
				int c = Variant.compare(r1.getNormalFieldValue(f), r2.getNormalFieldValue(f));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		});
	}

	/** Sorts the records in place by the named fields. */
	public void sortFields(String[] names) {
		int[] fields = new int[names.length];
		for (int i = 0; i < names.length; ++i) {
			fields[i] = ds.getFieldIndex(names[i]);
			if (fields[i] < 0) {
				throw new RQException(names[i] + EngineMessage.get().getMessage("ds.fieldNotExist"));
			}
		}
		sortFields(fields);
	}
}
