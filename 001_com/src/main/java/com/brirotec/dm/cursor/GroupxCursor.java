package com.brirotec.dm.cursor;

import com.brirotec.common.RQException;
import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.op.Operation;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.util.HashUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Groups source rows by key into a hash table that holds at most the hash capacity of distinct
 * groups. When it fills, the table is sorted by key and spilled to a temporary binary file. At the
 * end, all sorted parts are merged and regrouped, because one key may appear in several parts.
 */
public class GroupxCursor extends ICursor {
	private ICursor srcCursor; //Source data row cursor
	private Expression[] groupExps; //Grouping key
	private String[] groupNames; //Grouping field name
	private Expression[] gatherExps; //Fields for secondary summary
	private String[] gatherNames; //The field name used for secondary summary
	private Context context;
	private int hashSize; //hash size
	
	private ICursor resultCursor; // result of hashing

	/**
	 * Combine according to fields
	 * @param cs ICursor Source data cursor
	 * @param keys Expression[] aggregate key expression
	 * @param names String[] aggregate field name
	 * @param exps Expression[] aggregate expressions of non-key fields
	 * @param gnames String[] aggregate field names of non-key fields
	 * @param ctx Context
	 * @param hashSize hash size
	 */
	public GroupxCursor(ICursor cs, Expression[] keys, String[] names,
			Expression[] exps, String[] gnames, Context ctx, int hashSize) {
		srcCursor = cs;
		groupExps = keys;
		gatherExps = exps;
		context = ctx;

		int gCount = keys.length;
		int aCount = exps == null ? 0 : exps.length;

		if (names == null) {
			names = new String[gCount];
		}

		// Blank or missing names are taken from the key expression's identifier name. A
		// caller-supplied array is written in place.
		for (int i = 0; i < gCount; ++i) {
			if (names[i] == null || names[i].length() == 0) {
				names[i] = keys[i].getIdentifierName();
			}
		}

		if (gnames == null) {
			gnames = new String[aCount];
		}

		for (int i = 0; i < aCount; ++i) {
			if (gnames[i] == null || gnames[i].length() == 0) {
				gnames[i] = exps[i].getIdentifierName();
			}
		}

		groupNames = names;
		gatherNames = gnames;
		this.hashSize = hashSize;
	}

	// Generate result cursor
	private ICursor buildCursor() {
		HashUtil hashUtil = new HashUtil(hashSize);
		int hashStartSize = hashUtil.getCapacity(); //hash capacity
		
		ICursor cursor = srcCursor;
		Expression[] keyExps = groupExps;
		Expression[] exps = gatherExps;
		Context ctx = context;
		
		int keyCount = keyExps.length;
		int expCount = exps == null ? 0 : exps.length;
		// Result fields are laid out as keys first, then aggregate fields in order.
		String []names = new String[keyCount + expCount];
		System.arraycopy(groupNames, 0, names, 0, keyCount);
		System.arraycopy(gatherNames, 0, names, keyCount, expCount);
		
		ArrayList<ICursor> resultList = new ArrayList<ICursor>(); //Cursors over each sorted part
		Table table = new Table(names, hashStartSize); //Store the data after each grouping operation, waiting to be exported to the bfile

		// Field positions 0..keyCount-1, so sortFields orders by every key in turn. Every part
		// must be sorted this way for the later merge.
		int []opt = new int[keyCount];
		for (int i = 0; i < keyCount; ++i) {
			opt[i] = i;
		}

		int initGroupSize = HashUtil.getInitGroupSize();
		ListBase1[] hashTable = new ListBase1[hashStartSize]; //hash pool
		Object[] vals = new Object[keyCount];
		Gather[] sumMethods = Sequence.prepareGatherMethods(exps, ctx);

		ComputeStack stack = ctx.getComputeStack();
		while (true) {
			// Pop in finally keeps the compute stack balanced if a calculation throws.
			Table data = cursor.fetch(999); //Get some data from the cursor to deal with
			if (data == null || data.length() == 0) {
				break;
			}

			Sequence.Current current = data.new Current();
			stack.push(current);

			try {
				int len = data.length();

				for (int i = 1; i <= len; ++i) {
					current.setCurrent(i);
					for (int k = 0; k < keyCount; ++k) {
						vals[k] = keyExps[k].calculate(ctx);
					}

					Record r;
					int index = hashUtil.hashCode(vals);
					if (hashTable[index] == null) {
						// A spill happens only when a new group is needed and the table already
						// holds hashStartSize groups. The buckets are cleared because they point
						// at records that are no longer in the table.
						if (table.length() == hashStartSize) {
							table.sortFields(opt);
							FileObject fo = FileObject.createTempFileObject();
							fo.exportSeries(table, "b", null);
							resultList.add(new BFileCursor(fo, null, "x")); //b-file exported to a temporary file

							table.clear();
							for (int h = 0, cap = hashTable.length; h < cap; ++h) {
								hashTable[h] = null;
							}
						}

						//Create a linked list and add the first value
						hashTable[index] = new ListBase1(initGroupSize);
						r = table.newLast(vals); //Put the grouped value to the end and return the record for subsequent operations
						hashTable[index].add(r);
					} else {
						// A result below 1 means not found. Its negation is the position that
						// keeps the bucket list sorted.
						int idx = HashUtil.bsearch_r(hashTable[index], vals);
						if (idx < 1) { //There is no such value in the linked list
							if (table.length() == hashStartSize) {
								table.sortFields(opt);
								FileObject fo = FileObject.createTempFileObject();
								fo.exportSeries(table, "b", null);
								resultList.add(new BFileCursor(fo, null, "x"));
								table.clear();
								for (int h = 0, cap = hashTable.length; h < cap; ++h) {
									hashTable[h] = null;
								}

								// Every bucket was just cleared, so this key starts a fresh
								// bucket.
								hashTable[index] = new ListBase1(initGroupSize);
								r = table.newLast(vals);
								hashTable[index].add(r);
							} else {
								r = table.newLast(vals);
								hashTable[index].add(-idx, r);
							}
						} else {
							r = (Record) hashTable[index].get(idx);
						}
					}

					// Aggregate values sit after the keys and are folded into the group record in
					// place.
					for (int e = 0, field = keyCount; e < expCount; ++e, ++field) {
						Object val = r.getNormalFieldValue(field);
						val = sumMethods[e].gather(val, ctx);
						r.setNormalFieldValue(field, val);
					}
				}
			} catch (IOException e) {
				throw new RQException(e.getMessage(), e);
			} finally {
				stack.pop();
			}
		}

		// The last part stays in memory instead of being spilled.
		if (table.length() > 0) {
			table.sortFields(opt);
			resultList.add(new MemoryCursor(table));
		}

		int size = resultList.size();
		// Null means the source was empty; fetch and skip then return nothing.
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return resultList.get(0);
		}

		// Merge some cursors
		ICursor[] cursors = new ICursor[size];
		resultList.toArray(cursors);
		// Merge on the first keyCount fields by position, "#1".."#n", which matches the sort order
		// of every part.
		Expression[] mergeExps = new Expression[keyCount];
		for (int i = 0, n = 1; i < keyCount; ++i, ++n) {
			mergeExps[i] = new Expression(ctx, "#" + n);
		}

		MergesCursor xCursor = new MergesCursor(cursors, mergeExps, ctx);

		exps = new Expression[expCount];
		// Field references are 1-based: with 2 keys, the aggregates are regathered from #3 and #4.
		for (int e = 0, field = keyCount + 1; e < expCount; ++e, ++field) {
			exps[e] = sumMethods[e].getRegatherExpression(field);
		}

		return new GroupmCursor(xCursor, mergeExps, groupNames, exps, gatherNames, ctx);
	}

	public Table fetch() {
		return fetch(2147483646);
	}

	// Not used: fetch and skip are overridden
	protected Table get(int n) {
		throw new AbstractMethodError();
	}

	public synchronized Table fetch(int n) {
		if (srcCursor == null || n < 1) {
			return null;
		}

		//Generate result cursor on first access
		if (resultCursor == null) {
			// Built lazily on the first fetch or skip. This consumes the whole source cursor.
			resultCursor = buildCursor();
			// operations added to this cursor apply to the result it hands on
			if (resultCursor != null && opList != null) for (Operation op : opList) resultCursor.addOperation(op, ctx);
			if (resultCursor == null) {
				return null;
			}
		}

		Table table = resultCursor.fetch(n);
		// Fewer rows than requested means the result is exhausted.
		if (table == null || table.length() < n) {
			close();
		}

		return table;
	}

	protected int skipOver(int n) {
		throw new AbstractMethodError();
	}

	public synchronized int skip(int n) {
		if (srcCursor == null || n < 1) {
			return 0;
		}

		if (resultCursor == null) {
			resultCursor = buildCursor();
			// operations added to this cursor apply to the result it hands on
			if (resultCursor != null && opList != null) for (Operation op : opList) resultCursor.addOperation(op, ctx);
			if (resultCursor == null) {
				return 0;
			}
		}

		return resultCursor.skip(n);
	}

	public synchronized void close() {
		if (srcCursor != null) {
			srcCursor.close();
			srcCursor = null;
			groupExps = null;
			groupNames = null;
			gatherExps = null;
			gatherNames = null;
			context = null;
			if (resultCursor != null) {
				resultCursor.close();
				resultCursor = null;
			}
		}
	}
}
