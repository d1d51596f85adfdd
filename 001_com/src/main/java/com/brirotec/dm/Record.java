/*
 * Stores a row's values in an array sized to its DataStruct's field count, resolving field names
 * through that structure and throwing an RQException for unknown names. getFieldValues returns
 * that array itself, so a caller that changes it changes the record. calc makes the record the
 * current member on the context's compute stack while an expression runs.
 */
package com.brirotec.dm;

import java.io.Serializable;

import com.brirotec.common.RQException;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;
import com.brirotec.resources.EngineMessage;

/**
 * A record: values of the fields of its DataStruct. Field indexes are 0-based.
 */
public class Record implements Serializable, Comparable<Record> {
	private static final long serialVersionUID = 1L;
	protected DataStruct ds;
	protected Object[] values;

	public Record(DataStruct ds) {
		this.ds = ds;
		values = new Object[ds.getFieldCount()];
	}

	public Record(DataStruct ds, Object[] initVals) {
		this(ds);
		// Extra initial values are dropped and missing ones stay null: two values into a
		// three-field record leave the third null.
		System.arraycopy(initVals, 0, values, 0, Math.min(initVals.length, values.length));
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public void setDataStruct(DataStruct ds) {
		this.ds = ds;
		if (values.length != ds.getFieldCount()) {
			// Keeps values matched to the new field count: extra values are cut off, and new
			// fields start as null.
			values = java.util.Arrays.copyOf(values, ds.getFieldCount());
		}
	}

	public int getFieldCount() {
		return values.length;
	}

	public int getNormalFieldCount() {
		return values.length;
	}

	public String[] getFieldNames() {
		return ds.getFieldNames();
	}

	public Object getFieldValue(int index) {
		return values[index];
	}

	public Object getFieldValue(String name) {
		int i = ds.getFieldIndex(name);
		if (i < 0) {
			throw new RQException(name + EngineMessage.get().getMessage("ds.fieldNotExist"));
		}
		return values[i];
	}

	public Object getNormalFieldValue(int index) {
		return values[index];
	}

	public void setNormalFieldValue(int index, Object val) {
		values[index] = val;
	}

	public void set(int index, Object val) {
		values[index] = val;
	}

	public void set(String name, Object val) {
		int i = ds.getFieldIndex(name);
		if (i < 0) {
			throw new RQException(name + EngineMessage.get().getMessage("ds.fieldNotExist"));
		}
		values[i] = val;
	}

	/** Copies the values of r into this record by position. */
	public void set(Record r) {
		System.arraycopy(r.values, 0, values, 0, Math.min(r.values.length, values.length));
	}

	/** Sets the values from field index start on. */
	public void setStart(int start, Object[] vals) {
		// start must lie within 0..field count; values past the end are dropped, so setStart(2,
		// [a,b,c]) on four fields sets only fields 2 and 3.
		System.arraycopy(vals, 0, values, start, Math.min(vals.length, values.length - start));
	}

	public void setStart(int start, Record r) {
		setStart(start, r.values);
	}

	public Object[] getFieldValues() {
		return values;
	}

	public Object[] getAllFieldValues() {
		return values;
	}

	/** The primary key value: one value, or an Object[] of several, or the record itself without a key. */
	public Object getPKValue() {
		// Example: key fields {0,2} over [1,"a",x] give the array {1, x}; with no key the record
		// stands for itself.
		int[] pk = ds.getPKIndex();
		if (pk == null) {
			return this;
		}
		if (pk.length == 1) {
			return values[pk[0]];
		}
		Object[] keys = new Object[pk.length];
		for (int i = 0; i < pk.length; ++i) {
			keys[i] = values[pk[i]];
		}
		return keys;
	}

	public int compareTo(Record r) {
		for (int i = 0, n = Math.min(values.length, r.values.length); i < n; ++i) {
			int c = Variant.compare(values[i], r.values[i]);
			if (c != 0) {
				return c;
			}
		}
		// On an equal common prefix the shorter record sorts first, so [1,2] comes before [1,2,3].
		return values.length - r.values.length;
	}

	/** Computes exp with this record as the current one. */
	public Object calc(Expression exp, Context ctx) {
		Sequence seq = new Sequence(1);
		seq.add(this);
		ComputeStack stack = ctx.getComputeStack();
		// A one-member sequence is built so its Current can point at this record; the pop in
		// finally keeps the stack balanced when the expression throws.
		stack.push(seq.new Current(1));
		try {
			return exp.calculate(ctx);
		} finally {
			stack.pop();
		}
	}

	/**
	 * Text of the record. Option t: values separated by tabs; d: with the field names (name:value).
	 */
	public String toString(String opt) {
		boolean names = opt != null && opt.indexOf('d') != -1;
		String sep = opt != null && opt.indexOf('t') != -1 ? "\t" : ",";
		StringBuilder sb = new StringBuilder();
		String[] fns = ds.getFieldNames();
		for (int i = 0; i < values.length; ++i) {
			if (i > 0) {
				sb.append(sep);
			}
			if (names) {
				// Option "td" on fields id and name gives id:1, a tab, then name:a.
				sb.append(fns[i]).append(':');
			}
			sb.append(Variant.toString(values[i]));
		}
		return sb.toString();
	}

	public String toString() {
		return "[" + toString(null) + "]";
	}
}
