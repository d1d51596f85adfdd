/*
 * Wraps a ListBase1 whose positions run from 1, adding range-checked access, searching, sorting,
 * grouping, joining and aggregation. Expression-driven methods push a Current onto the context's
 * ComputeStack, move its index to each member in turn and pop it in finally. Most of them then
 * work on the computed value sequences by position. Results are new sequences or tables unless
 * option o asks to change this one. The static licence queries share the class and always refuse,
 * answering false, zero or null, or throwing an RQException.
 */
package com.brirotec.dm;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Comparator;

import com.brirotec.common.RQException;
import com.brirotec.expression.Gather;
import com.brirotec.expression.Expression;
import com.brirotec.dm.comparator.BaseComparator;
import com.brirotec.dm.comparator.DescComparator;
import com.brirotec.dm.comparator.LocaleComparator;
import com.brirotec.util.Variant;
import com.brirotec.resources.EngineMessage;

/**
 * A sequence: an ordered list of values whose first member is at index 1.
 * The licence state of the products is kept here too (static); no licence is ever valid.
 */
public class Sequence implements Serializable, Comparable<Sequence> {
	private static final long serialVersionUID = 1L;
	/**
	 * Members live at positions 1..size(); every loop here runs over that range.
	 */
	protected ListBase1 mems;

	public Sequence() {
		mems = new ListBase1(8);
	}

	public Sequence(int initialCapacity) {
		mems = new ListBase1(initialCapacity);
	}

	public Sequence(Object[] values) {
		mems = new ListBase1(values);
	}

	public Sequence(Sequence seq) {
		mems = new ListBase1(seq.length());
		// A shallow copy: the new sequence holds the same member objects.
		mems.addAll(seq.mems);
	}

	public ListBase1 getMems() {
		return mems;
	}

	public int length() {
		return mems.size();
	}

	/** The member at index (1-based); an index out of 1..length() is an error. */
	public Object get(int index) {
		// Index 0 and length()+1 are both out of range: [a,b] accepts only 1 and 2.
		if (index < 1 || index > mems.size()) {
			throw new RQException(index + EngineMessage.get().getMessage("engine.indexOutofBound"));
		}
		return mems.get(index);
	}

	/** The members at the positions given by a sequence of numbers. */
	public Sequence get(Sequence positions) {
		Sequence result = new Sequence(positions.length());
		for (int i = 1, n = positions.length(); i <= n; ++i) {
			// Each position must be a Number and is range-checked by get: positions [3,1] over
			// [a,b,c] give [c,a].
			result.add(get(((Number)positions.get(i)).intValue()));
		}
		return result;
	}

	public Object getMem(int index) {
		// Unlike get, this makes no range check of its own.
		return mems.get(index);
	}

	/**
	 * The get call is made only for its range check, so setting outside 1..length() throws instead
	 * of growing the list.
	 */
	public void set(int index, Object val) {
		get(index);
		mems.set(index, val);
	}

	public void add(Object val) {
		mems.add(val);
	}

	public void addAll(Sequence seq) {
		if (seq != null) {
			mems.addAll(seq.mems);
		}
	}

	public void addAll(Object[] values) {
		if (values != null) {
			mems.addAll(values);
		}
	}

	/** Inserts val so that it becomes member index (1..length()+1). */
	public void insert(int index, Object val) {
		// length()+1 is allowed so that insert can append: on [a,b], insert(3, x) gives [a,b,x].
		if (index < 1 || index > mems.size() + 1) {
			throw new RQException(index + EngineMessage.get().getMessage("engine.indexOutofBound"));
		}
		mems.add(index, val);
	}

	/**
	 * Range-checked through get before removing, as in set.
	 */
	public Object delete(int index) {
		get(index);
		return mems.remove(index);
	}

	public void clear() {
		mems.clear();
	}

	public void trimToSize() {
		mems.trimToSize();
	}

	public Object[] toArray() {
		return mems.toArray();
	}

	public Object[] toArray(Object[] a) {
		return mems.toArray(a);
	}

	/** Whether val is a member; with isSorted a binary search is used. */
	public boolean contains(Object val, boolean isSorted) {
		if (isSorted) {
			return mems.binarySearch(val) > 0;
		}
		return firstIndexOf(val) > 0;
	}

	/** 1-based position of the first member equal to val, 0 if there is none. */
	public int firstIndexOf(Object val) {
		// Members are compared by Variant.isEquals, the engine's value equality, not
		// Object.equals.
		for (int i = 1, n = mems.size(); i <= n; ++i) {
			if (Variant.isEquals(mems.get(i), val)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Position of val. Without option a: the first position (Integer) or null. With a: a sequence
	 * of all positions. A sequence val is looked for as a run of consecutive members.
	 */
	public Object pos(Object val, String opt) {
		boolean all = opt != null && opt.indexOf('a') != -1;
		// result is filled only with option a; without it the first match returns at once.
		Sequence result = new Sequence();
		int n = mems.size();
		if (val instanceof Sequence) {
			Sequence sub = (Sequence)val;
			int len = sub.length();
			// The bound keeps the whole window inside the sequence. Matches may overlap: [1,1,1]
			// searched for [1,1] with a gives [1,2].
			for (int i = 1; i + len - 1 <= n; ++i) {
				int j = 1;
				while (j <= len && Variant.isEquals(mems.get(i + j - 1), sub.get(j))) {
					++j;
				}
				if (j > len) {
					if (!all) {
						return i;
					}
					result.add(i);
				}
			}
		} else {
			for (int i = 1; i <= n; ++i) {
				if (Variant.isEquals(mems.get(i), val)) {
					if (!all) {
						return i;
					}
					result.add(i);
				}
			}
		}
		// With no match: null without a, an empty sequence with a.
		return all ? result : null;
	}

	/** Members at positions step*k + p for each p of pos (1-based, pos within 1..step). */
	public Sequence step(int step, int[] pos) {
		// A step below 1 is rejected, since base would never advance.
		if (step < 1) {
			throw new RQException("step" + EngineMessage.get().getMessage("function.invalidParam"));
		}
		Sequence result = new Sequence();
		for (int base = 0, n = mems.size(); base < n; base += step) {
			// Example: step 3 with pos {1,3} over 7 members gives members 1,3,4,6,7; position 9 is
			// past the end and skipped.
			for (int p : pos) {
				if (p < 1 || p > step) {
					throw new RQException("step" + EngineMessage.get().getMessage("function.invalidParam"));
				}
				if (base + p <= n) {
					result.add(mems.get(base + p));
				}
			}
		}
		return result;
	}

	/** The members in reverse order. */
	public Sequence rvs() {
		int n = mems.size();
		Sequence result = new Sequence(n);
		for (int i = n; i > 0; --i) {
			result.add(mems.get(i));
		}
		return result;
	}

	/** Sum of the members; nulls are skipped. */
	public Object sum() {
		Object result = null;
		for (int i = 1, n = mems.size(); i <= n; ++i) {
			Object v = mems.get(i);
			if (v != null) {
				// The first non-null member is the start value, so nothing is added to a zero:
				// [1,null,2] gives 3, and an empty or all-null sequence gives null.
				result = result == null ? v : Variant.add(result, v);
			}
		}
		return result;
	}

	/** Sum of the squares of the members. */
	public Object sum2() {
		Object result = null;
		for (int i = 1, n = mems.size(); i <= n; ++i) {
			Object v = mems.get(i);
			if (v != null) {
				// Each non-null member is squared before adding, so [2,null,3] gives 13.
				v = Variant.square(v);
				result = result == null ? v : Variant.add(result, v);
			}
		}
		return result;
	}

	/** The data structure of the records if the first member is a record, else null. */
	public DataStruct dataStruct() {
		// Only the first member is inspected; later members are not checked to be records of the
		// same structure.
		if (mems.size() > 0 && mems.get(1) instanceof Record) {
			return ((Record)mems.get(1)).dataStruct();
		}
		return null;
	}

	/** A comparator of values: by the collation of locale loc if given, else the engine's order. */
	public static Comparator<Object> getComparator(String loc) {
		return loc == null || loc.length() == 0 ? new BaseComparator() : new LocaleComparator(loc);
	}

	/** Sorts by the members' values: see sort(loc, opt). */
	public Sequence sort(String opt) {
		return sort(null, opt);
	}

	/**
	 * Sorts a copy of the sequence; option o sorts this sequence itself and returns it. Option z:
	 * descending. loc: the locale to compare strings.
	 */
	public Sequence sort(String loc, String opt) {
		Comparator<Object> c = getComparator(loc);
		if (opt != null && opt.indexOf('z') != -1) {
			// z wraps whichever comparator was chosen, so locale order and descending combine.
			c = new DescComparator(c);
		}
		if (opt == null || opt.indexOf('o') == -1) {
			return sort(c);
		}
		// Option o sorts in place, so callers holding this sequence see the new order.
		mems.sort(c);
		return this;
	}

	/** Sorts a copy of the sequence by c (stable). */
	public Sequence sort(Comparator<Object> c) {
		// The copy is sorted, leaving this sequence's order unchanged.
		Sequence result = new Sequence(this);
		result.mems.sort(c);
		return result;
	}

	public int compareTo(Sequence seq) {
		// Lexicographic by Variant.compare; on an equal prefix the shorter sequence comes first.
		for (int i = 1, n = Math.min(length(), seq.length()); i <= n; ++i) {
			int c = Variant.compare(mems.get(i), seq.mems.get(i));
			if (c != 0) {
				return c;
			}
		}
		return length() - seq.length();
	}

	/** Text for export: one member a line, records as tab-separated values. */
	public String toExportString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1, n = mems.size(); i <= n; ++i) {
			if (i > 1) {
				sb.append('\n');
			}
			Object v = mems.get(i);
			// Records give tab-separated values without field names; other members give their
			// Variant text.
			sb.append(v instanceof Record ? ((Record)v).toString("t") : Variant.toString(v));
		}
		return sb.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 1, n = mems.size(); i <= n; ++i) {
			if (i > 1) {
				sb.append(',');
			}
			// StringBuilder appends a null member as the text null.
			sb.append(mems.get(i));
		}
		return sb.append(']').toString();
	}

	// ---- computing over the members (the current member is on the ComputeStack) ----

	/** Computes exp over each member; the values in order. */
	public Sequence calc(Expression exp, Context ctx) {
		int len = length();
		Sequence result = new Sequence(len);
		ComputeStack stack = ctx.getComputeStack();
		// One Current object is reused for every member; only its index moves, so exp always sees
		// the member being computed.
		Current current = new Current();
		stack.push(current);
		try {
			for (int i = 1; i <= len; ++i) {
				current.setCurrent(i);
				result.add(exp.calculate(ctx));
			}
		} finally {
			// Popping in finally keeps the stack balanced when exp throws.
			stack.pop();
		}
		return result;
	}

	/** Computes exp over each member for its effect. */
	public void run(Expression exp, Context ctx) {
		// Same traversal as calc; the computed values are discarded.
		calc(exp, ctx);
	}

	/**
	 * The members for which exp is true (all members when exp is null). Option 1: the first such
	 * member, or null.
	 */
	public Object select(Expression exp, String opt, Context ctx) {
		boolean one = opt != null && opt.indexOf('1') != -1;
		if (exp == null) {
			// Without exp: option 1 gives the first member or null, otherwise a shallow copy.
			return one ? (length() > 0 ? getMem(1) : null) : new Sequence(this);
		}
		// exp is computed over every member before any test, even when option 1 stops at the first
		// match.
		Sequence values = calc(exp, ctx), result = new Sequence();
		for (int i = 1, n = length(); i <= n; ++i) {
			if (Variant.isTrue(values.getMem(i))) {
				if (one) {
					return getMem(i);
				}
				result.add(getMem(i));
			}
		}
		return one ? null : result;
	}

	/** The members whose fields[k] equal values[k] for every k. Option 1: the first, or null. */
	public Object select(Expression[] fields, Object[] values, String opt, Context ctx) {
		boolean one = opt != null && opt.indexOf('1') != -1;
		Sequence[] vals = new Sequence[fields.length];
		// Each field expression is computed over all members first; values[k] is then compared at
		// each position, so values needs at least as many entries as fields.
		for (int k = 0; k < fields.length; ++k) {
			vals[k] = calc(fields[k], ctx);
		}
		Sequence result = new Sequence();
		for (int i = 1, n = length(); i <= n; ++i) {
			boolean match = true;
			for (int k = 0; k < fields.length && match; ++k) {
				// The loop stops at the first field that differs.
				match = Variant.isEquals(vals[k].getMem(i), values[k]);
			}
			if (match) {
				if (one) {
					return getMem(i);
				}
				result.add(getMem(i));
			}
		}
		return one ? null : result;
	}

	/** Sorts a copy by the value of exp over each member. Option z: descending. */
	public Sequence sort(Expression exp, String loc, String opt, Context ctx) {
		return sort(new Expression[] {exp}, new int[] {1}, loc, opt, ctx);
	}

	/**
	 * Sorts a copy by several expressions in turn; orders[k] below 0 sorts by exps[k] descending.
	 * Option z reverses the whole order. Equal members keep their order.
	 */
	public Sequence sort(Expression[] exps, int[] orders, String loc, String opt, Context ctx) {
		int len = length();
		Sequence[] keys = new Sequence[exps.length];
		for (int k = 0; k < exps.length; ++k) {
			keys[k] = calc(exps[k], ctx);
		}
		Comparator<Object> c = getComparator(loc);
		int z = opt != null && opt.indexOf('z') != -1 ? -1 : 1;
		// Positions 1..len are sorted instead of members so each comparison can look up the
		// precomputed keys by original position; Arrays.sort on objects is stable.
		Integer[] index = new Integer[len];
		for (int i = 0; i < len; ++i) {
			index[i] = i + 1;
		}
		java.util.Arrays.sort(index, (a, b) -> {
			for (int k = 0; k < keys.length; ++k) {
				int r = c.compare(keys[k].getMem(a), keys[k].getMem(b));
				if (r != 0) {
					// orders[k] below 0 and option z each flip the sign, so a key with orders -1
					// under option z sorts ascending.
					return orders[k] < 0 ? -r * z : r * z;
				}
			}
			return 0;
		});
		// The result holds the original members in the sorted order; the key sequences are
		// dropped.
		Sequence result = new Sequence(len);
		for (Integer i : index) {
			result.add(getMem(i));
		}
		return result;
	}

	/**
	 * Groups the members by the value of exp: a sequence of groups (sequences), ordered by the
	 * value. Option o: a new group starts wherever the value changes, in the original order.
	 */
	public Sequence group(Expression exp, String opt, Context ctx) {
		Sequence values = calc(exp, ctx);
		int len = length();
		Integer[] index = new Integer[len];
		for (int i = 0; i < len; ++i) {
			index[i] = i + 1;
		}
		if (opt == null || opt.indexOf('o') == -1) {
			// Sorting the positions by value brings equal values together; without it (option o)
			// only adjacent equal values share a group.
			java.util.Arrays.sort(index, (a, b) -> Variant.compare(values.getMem(a), values.getMem(b)));
		}
		Sequence result = new Sequence();
		Sequence group = null;
		Object prev = null;
		for (Integer i : index) {
			Object v = values.getMem(i);
			// The null test opens the first group even when the first value is null, which would
			// otherwise equal the initial prev. Example: values [b,a,b] give [[m2],[m1,m3]], and
			// with option o [[m1],[m2],[m3]].
			if (group == null || !Variant.isEquals(prev, v)) {
				group = new Sequence();
				result.add(group);
				prev = v;
			}
			group.add(getMem(i));
		}
		return result;
	}

	/** A table of the values of exps computed over each member, with the field names given. */
	public Table newTable(String[] names, Expression[] exps, Context ctx) {
		return newTable(new DataStruct(names), exps, ctx);
	}

	public Table newTable(DataStruct ds, Expression[] exps, Context ctx) {
		int len = length();
		Table table = new Table(ds, len);
		Sequence[] vals = new Sequence[exps.length];
		// Every expression is computed over all members before rows are built; element k of each
		// row holds the value of exps[k].
		for (int k = 0; k < exps.length; ++k) {
			vals[k] = calc(exps[k], ctx);
		}
		for (int i = 1; i <= len; ++i) {
			Object[] row = new Object[exps.length];
			for (int k = 0; k < exps.length; ++k) {
				row[k] = vals[k].getMem(i);
			}
			table.newLast(row);
		}
		return table;
	}

	/** The members of this sequence that are also members of seq. */
	public Sequence isect(Sequence seq, boolean isSorted) {
		Sequence result = new Sequence();
		for (int i = 1, n = length(); i <= n; ++i) {
			// Members keep this sequence's order and duplicates: [a,b,a] against [a] gives [a,a].
			if (seq.contains(getMem(i), isSorted)) {
				result.add(getMem(i));
			}
		}
		return result;
	}

	/** The member whose key (primary key of a record, else the member itself) equals key; null if none. */
	public Object findByKey(Object key, boolean isSorted) {
		// An index is built over this sequence's members on every call.
		HashIndexTable index = getIndexTable();
		if (index == null) {
			index = new HashIndexTable(length());
			index.create(this, (Expression)null, null);
		}
		return index.find(key);
	}

	/** A hash index on the primary key if the members are records with a primary key, else null. */
	public HashIndexTable getIndexTable() {
		DataStruct ds = dataStruct();
		// Without records carrying a primary key there is no index to return.
		if (ds == null || ds.getPrimary() == null) {
			return null;
		}
		HashIndexTable index = new HashIndexTable(length());
		index.create(this, (Expression)null, null);
		return index;
	}

	/**
	 * Replaces the value of field in every record member by the member of code whose key equals
	 * it (the key is exp over the code member, or its primary key); null when none matches.
	 */
	public void switchFk(String field, Sequence code, Expression exp, String opt, Context ctx) {
		HashIndexTable index = new HashIndexTable(code.length());
		// The index over code is built once; each record's field value is then looked up in it.
		index.create(code, exp, ctx);
		for (int i = 1, n = length(); i <= n; ++i) {
			// Every member must be a Record; the field is looked up in each record's own
			// structure.
			Record r = (Record)getMem(i);
			int f = r.dataStruct().getFieldIndex(field);
			if (f < 0) {
				throw new RQException(field + EngineMessage.get().getMessage("ds.fieldNotExist"));
			}
			r.setNormalFieldValue(f, index.find(r.getNormalFieldValue(f)));
		}
	}

	/**
	 * Joins sequences side by side: record i holds member i of each. A source with a name is one
	 * field of that name; one without gives its records' fields. The length is the shortest one;
	 * option f: the longest (missing members are null), option l: that of the first.
	 */
	public static Table pjoin(Sequence[] seqs, String[] names, String opt) {
		boolean full = opt != null && opt.indexOf('f') != -1, left = opt != null && opt.indexOf('l') != -1;
		// Starting length: l takes the first source's length; f starts at 0 and grows by max;
		// otherwise Integer.MAX_VALUE shrinks by min. Lengths 3 and 5 give 3 by default, 5 with f
		// and 3 with l.
		int len = left ? seqs[0].length() : full ? 0 : Integer.MAX_VALUE;
		java.util.ArrayList<String> fields = new java.util.ArrayList<String>();
		for (int s = 0; s < seqs.length; ++s) {
			if (!left) {
				len = full ? Math.max(len, seqs[s].length()) : Math.min(len, seqs[s].length());
			}
			DataStruct ds = seqs[s].dataStruct();
			if (names[s] == null && ds != null) {
				fields.addAll(java.util.Arrays.asList(ds.getFieldNames()));
			} else {
				// An unnamed source without records is named by its 1-based place, so the second
				// source becomes _2.
				fields.add(names[s] != null ? names[s] : "_" + (s + 1));
			}
		}
		Table result = new Table(fields.toArray(new String[0]), len);
		for (int i = 1; i <= len; ++i) {
			Object[] row = new Object[fields.size()];
			int f = 0;
			for (int s = 0; s < seqs.length; ++s) {
				// Past a shorter source's end the member is null, which happens only with option f
				// or l.
				Object m = i <= seqs[s].length() ? seqs[s].getMem(i) : null;
				if (names[s] == null && seqs[s].dataStruct() != null) {
					// The field count comes from the source's first member, and f advances by it
					// even when this member is null or not a record, leaving those fields null so
					// later fields stay aligned.
					int fc = seqs[s].dataStruct().getFieldCount();
					if (m instanceof Record) {
						System.arraycopy(((Record)m).getFieldValues(), 0, row, f, fc);
					}
					f += fc;
				} else {
					row[f++] = m;
				}
			}
			result.newLast(row);
		}
		return result;
	}

	/** The aggregate functions of exps, prepared for gathering groups. */
	public static Gather[] prepareGatherMethods(Expression[] exps, Context ctx) {
		Gather[] gathers = new Gather[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			// The home of each expression must be a Gather, and each one is prepared once against
			// ctx.
			if (!(exps[i].getHome() instanceof Gather)) {
				throw new RQException(exps[i] + ": not an aggregate function");
			}
			gathers[i] = (Gather)exps[i].getHome();
			gathers[i].prepare(ctx);
		}
		return gathers;
	}

	/**
	 * The current member while an expression is computed over a sequence: pushed on the
	 * ComputeStack, so that field names and ~ refer to it.
	 */
	public class Current {
		/**
		 * 0 means there is no current member, in which case getCurrent returns null.
		 */
		private int curIndex;

		public Current() {
		}

		public Current(int index) {
			curIndex = index;
		}

		public Sequence getSequence() {
			return Sequence.this;
		}

		public Object get(int index) {
			// Positions are range-checked through the outer get.
			return Sequence.this.get(index);
		}

		public int length() {
			return Sequence.this.length();
		}

		public Object getCurrent() {
			return curIndex > 0 ? mems.get(curIndex) : null;
		}

		public int getCurrentIndex() {
			return curIndex;
		}

		public void setCurrent(int index) {
			curIndex = index;
		}
	}

	// ---- licence state: nothing is licensed here and no key is made ----
	private static final String INVALID_LICENSE = "invalid license";

	/** Reading a licence file always fails. */
	public static void readLicense(byte product, String file) {
		// Every refusal here throws an RQException with the same fixed message.
		throw new RQException(INVALID_LICENSE);
	}

	/** Reading a licence stream always fails. */
	public static void readLicense(byte product, InputStream is) {
		throw new RQException(INVALID_LICENSE);
	}

	/** A registration code is never accepted. */
	public static void setRegCode(String code) {
		throw new RQException(INVALID_LICENSE);
	}

	public static Sequence parseRegCode(String code) {
		// Parsing a code fails the same way as setting one.
		throw new RQException(INVALID_LICENSE);
	}

	/** Every function point is off. */
	public static boolean getFunctionPoint(int point) {
		return false;
	}

	public static boolean getFunctionPoint(byte product, int point) {
		return false;
	}

	public static long getFps(byte product) {
		// No function points are ever reported: zero, matching getFunctionPoint's false.
		return 0;
	}

	/** Expiry checks report expired; the licence's type and expiry dates cannot be read. */
	public static boolean checkExpiration() {
		return false;
	}

	public static boolean checkNA(byte product) {
		return false;
	}

	public static long getExpiration(byte product) {
		// Licence dates and type throw rather than return a value, while the text getters below
		// return null and the number getters 0.
		throw new RQException(INVALID_LICENSE);
	}

	public static long getServiceExpiration(byte product) {
		throw new RQException(INVALID_LICENSE);
	}

	public static String getExpirationDate(byte product) {
		return null;
	}

	public static String getServiceExpirationDate(byte product) {
		return null;
	}

	public static String getServiceStartDate(byte product) {
		return null;
	}

	public static byte getType(byte product) {
		throw new RQException(INVALID_LICENSE);
	}

	public static int getCpu(byte product) {
		return 0;
	}

	public static int getLimit1(byte product) {
		return 0;
	}

	public static int getMajorNo(byte product) {
		return 0;
	}

	public static int getMinorNo(byte product) {
		return 0;
	}

	public static String getProductName(byte product) {
		return null;
	}

	public static String getSerialNo(byte product) {
		return null;
	}

	public static String getUser(byte product) {
		return null;
	}

	public static String getHost(byte product) {
		return null;
	}

	public static String getIPRange(byte product) {
		return null;
	}

	public static String getVendor(byte product) {
		return null;
	}

	public static String getVendorURL(byte product) {
		return null;
	}

	public static String getVendorTel(byte product) {
		return null;
	}

	public static String getVendorLogo(byte product) {
		return null;
	}

	public static String getISV(byte product) {
		return null;
	}

	public static String getProjectName(byte product) {
		return null;
	}

	public static String getCopyright(byte product) {
		return null;
	}

	public static String getStamp(byte product) {
		return null;
	}

	/** Key-making and signing primitives always refuse. */
	public static byte[] encReg(byte[] data) {
		throw new RQException(INVALID_LICENSE);
	}

	public static byte[] decReg(byte[] data) {
		throw new RQException(INVALID_LICENSE);
	}

	public static byte[] lock(byte[] data) {
		throw new RQException(INVALID_LICENSE);
	}

	public static byte[] decrypt(byte[] data) {
		throw new RQException(INVALID_LICENSE);
	}

	public static byte[] decSig(byte[] data) {
		throw new RQException(INVALID_LICENSE);
	}
}
