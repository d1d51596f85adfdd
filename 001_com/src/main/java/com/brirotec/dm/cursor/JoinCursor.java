/*
 * Joins fields from one or more dimension tables onto each row of a source cursor. Each dimension
 * is given as a sequence or as a cursor that is read out in full. getIndexTables hashes every
 * dimension once, on first use, and caches the result. For each row and dimension, key expressions
 * are evaluated against the source row, and value expressions are evaluated against the matched
 * dimension record. Without option i, get keeps every source row and leaves unmatched fields null;
 * with option i, fetchJoined keeps only rows matched in every dimension and carries unread source
 * rows between calls in pendingTable and pendingIndex.
 */
package com.brirotec.dm.cursor;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.HashIndexTable;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;

public class JoinCursor extends ICursor {
	/**
	 * Compute context derived through newComputeContext; all key, value and index expressions in
	 * this cursor are evaluated with it.
	 */
	private Context context;
	private ICursor cursor; //Source data row cursor
	/**
	 * One key expression array per dimension; keyExps[i].length must equal the number of index
	 * keys of dimension i, which getIndexTables checks.
	 */
	private Expression[][] keyExps;
	private Object[] sources; //Join the dimension table as sequence or cursor
	private Expression[][] indexKeyExps; //Dimension table index key expressions
	/**
	 * One array per dimension, evaluated with the matched dimension record pushed on the stack;
	 * their results fill that dimension's new fields in order.
	 */
	private Expression[][] valueExps;
	private String[][] fieldNames;
	/**
	 * Built once from the first fetched batch as the source field names followed by every
	 * dimension's fieldNames, so later batches must have the same source fields.
	 */
	private DataStruct dataStruct; //data structure of join result
	private boolean indexOption; //Whether the option with i means using index to join

	private Sequence[] sequences; //Sequences that need to be joined
	private HashIndexTable[] indexTables; //hash index corresponding to sequence

	/**
	 * Source batch partly consumed by fetchJoined, with pendingIndex the 1-based row to resume
	 * from; null when nothing is left over.
	 */
	private Table pendingTable; //Current table
	private int pendingIndex; //The next record to join

	/**
	 * Join the dimension tables to the source data row cursor
	 * @param cs ICursor Source data row cursor
	 * @param keyExps1 Expression[][] Join dimension table key expressions
	 * @param dims Object[] Join dimension table
	 * @param indexKeyExps Expression[][] Dimension table index key expression
	 * @param valueExps Expression[][] is required to join out dimension table fields
	 * @param fieldNames String[][] new field name corresponding to join field
	 * @param option String Options
	 * @param ctx Context
	 */
	public JoinCursor(ICursor cs, Expression[][] keyExps1, Object[] dims, Expression[][] indexKeyExps,
			Expression[][] valueExps, String[][] fieldNames, String option, Context ctx) {
		this.context = ctx.newComputeContext();
		this.cursor = cs;
		this.keyExps = keyExps1;
		this.sources = dims;
		this.indexKeyExps = indexKeyExps;
		this.valueExps = valueExps;
		// Any 'i' in the option string selects the inner-join path through fetchJoined.
		this.indexOption = option != null && option.indexOf('i') != -1;

		// The dimension count is taken from valueExps; blank names default to the value
		// expression's identifier name and are filled in place, so a non-null caller array is
		// modified.
		int dimCount = valueExps.length;
		if (fieldNames == null) {
			fieldNames = new String[dimCount][];
		}
		
		for (int i = 0; i < dimCount; ++i) {
			Expression[] exps = valueExps[i];
			int fieldCount = exps.length;
			if (fieldNames[i] == null) {
				fieldNames[i] = new String[fieldCount];
			}
			
			String[] names = fieldNames[i];
			for (int j = 0; j < fieldCount; ++j) {
				if (names[j] == null || names[j].length() == 0) {
					names[j] = exps[j].getIdentifierName();
				}
			}
		}

		this.fieldNames = fieldNames;
	}

	//Get the corresponding index table according to the info list
	private HashIndexTable[] getIndexTables() {
		// Index tables are built once per cursor and the cached array is reused for every later
		// batch.
		if (indexTables != null) {
			return indexTables;
		}

		Object[] dims = sources;
		int dimCount = dims.length;
		sequences = new Sequence[dimCount];
		indexTables = new HashIndexTable[dimCount];

		for (int i = 0; i < dimCount; ++i) {
			if (dims[i] instanceof Sequence) {
				sequences[i] = (Sequence) dims[i];
			} else if (dims[i] instanceof ICursor) {
				// A cursor dimension is read out completely with fetch() so it can be hashed in
				// memory.
				sequences[i] = ((ICursor) dims[i]).fetch();
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("join" + mm.getMessage("function.paramTypeError"));
			}

			Sequence sequence = sequences[i];
			// An empty or null dimension raises an error instead of simply yielding no matches.
			if (sequence == null || sequence.length() == 0) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("join" + mm.getMessage("function.paramValNull"));
			}

			Expression[] exps = indexKeyExps[i];
			HashIndexTable index;
			// Without index key expressions, an index the sequence already holds is reused;
			// otherwise one is built over the primary key of the first record's data structure.
			if (exps == null) { //Search index table
				index = sequence.getIndexTable();
				if (index == null) { //Create a temporary addressing table
					Object obj = sequence.get(1);
					if (!(obj instanceof Record)) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("join: " + mm.getMessage("engine.needPmt"));
					}

					String []keys = ((Record) obj).dataStruct().getPrimary();
					int keyCount = keys.length;
					if (keyExps[i].length != keyCount) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("join" + mm.getMessage("function.invalidParam"));
					}

					// For a composite primary key, expressions naming each key field are created
					// and stored back into indexKeyExps; a single key leaves exps null when passed
					// to index.create.
					if (keyCount > 1) {
						exps = new Expression[keyCount];
						indexKeyExps[i] = exps;
						for (int k = 0; k < keyCount; ++k) {
							exps[k] = new Expression(context, keys[k]);
						}
					}

					index = new HashIndexTable(sequence.length());
					index.create(sequence, exps, context);
				}
			} else { //Create index table according to the key
				// Both sides must have the same key count, because find receives one value per
				// source key expression.
				if (keyExps[i].length != exps.length) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("join" + mm.getMessage("function.invalidParam"));
				}

				index = new HashIndexTable(sequence.length());
				index.create(sequence, exps, context);
			}

			indexTables[i] = index;
		}

		return indexTables;
	}
	
	protected Table get(int n) {
		if (cursor == null || n < 1) {
			return null;
		} else if (indexOption) {
			return fetchJoined(n);
		}

		Table data = cursor.fetch(n); //Source data
		if (data == null || data.length() == 0) {
			close();
			return null;
		}

		Expression[][] keyExps1 = keyExps;
		Expression[][] valueExps1 = valueExps;
		int keyCount = keyExps1.length;
		DataStruct ds = data.dataStruct();

		// Example: source fields (id, amt) with dimensions named (name) and (city, zip) give the
		// structure (id, amt, name, city, zip).
		if (dataStruct == null) {
			Sequence sequence = new Sequence();
			sequence.addAll(ds.getNormalFieldNames());
			for (int i = 0; i < keyCount; ++i) {
				sequence.addAll(fieldNames[i]);
			}
			
			String []names = new String[sequence.length()];
			sequence.toArray(names);
			dataStruct = new DataStruct(names);
		}

		int len = data.length();
		// Source records are copied into the wider structure; the extra fields stay empty for rows
		// without a match.
		Table table = new Table(dataStruct, len);
		for (int i = 1; i <= len; ++i) {
			Record r = (Record) data.get(i);
			table.newLast(r.getAllFieldValues());
		}

		HashIndexTable[] indexTables = getIndexTables();
		int seqFieldCount = ds.getNormalFieldCount();
		ComputeStack stack = context.getComputeStack();
		// The source batch is pushed as the current sequence, so key expressions read the row
		// chosen by setCurrent.
		Sequence.Current current = data.new Current();
		stack.push(current);

		try {
			// Dimensions are handled one after another over all rows; seqFieldCount grows by each
			// dimension's value count, so dimension i writes right after the fields of dimension
			// i-1.
			for (int i = 0; i < keyCount; ++i) {
				Expression[] keyExps = keyExps1[i];
				Expression[] valExps = valueExps1[i];
				HashIndexTable indexTable = indexTables[i];
				
				int kc = keyExps.length;
				int vc = valExps.length;
				Object []keys = new Object[kc];
				
				for (int j = 1; j <= len; ++j) {
					current.setCurrent(j);
					for (int k = 0; k < kc; ++k) {
						keys[k] = keyExps[k].calculate(context);
					}
					
					// A null result means no match; the row is still kept with empty fields,
					// giving a left join.
					Object obj = indexTable.find(keys);
					if (obj != null) {
						Record r = (Record) table.get(j);
						try {
							// The matched record is pushed above the current row so value
							// expressions resolve against it; the finally pop keeps the stack
							// balanced even if an expression throws.
							stack.push(obj);
							for (int k = 0; k < vc; ++k) {
								Object val = valExps[k].calculate(context);
								r.setNormalFieldValue(seqFieldCount + k, val);
							}
						} finally {
							stack.pop();
						}
					}
				}

				seqFieldCount += vc;
			}
		} finally {
			stack.pop();
		}
		
		// A short batch means the source is exhausted, so resources are released at once.
		if (table.length() < n) {
			close();
		}

		return table;
	}

	private Table fetchJoined(int n) {
		// Resumes from the previous call's leftover rows; a local copy of pendingIndex is advanced
		// and written back only at the end.
		Table table = pendingTable;
		int pendingIndex = this.pendingIndex;
		if (table == null || table.length() == 0) {
			table = cursor.fetch(n);
			if (table == null || table.length() == 0) {
				close();
				return null;
			}
			
			pendingIndex = 1;
		}

		Expression[][] keyExps1 = this.keyExps;
		Expression[][] valueExps1 = this.valueExps;
		int keyCount = keyExps1.length;
		
		DataStruct ds = table.dataStruct();
		int seqFieldCount = ds.getNormalFieldCount();
		if (dataStruct == null) { // Create data structure only once
			Sequence sequence = new Sequence();
			sequence.addAll(ds.getNormalFieldNames());
			for (int i = 0; i < keyCount; ++i) {
				sequence.addAll(fieldNames[i]);
			}
			
			String []names = new String[sequence.length()];
			sequence.toArray(names);
			dataStruct = new DataStruct(names);
		}

		Table result;
		// Initial capacity is capped at 99999 so a very large n does not preallocate a huge table.
		if (n > 99999) {
			result = new Table(dataStruct, 99999);
		} else {
			result = new Table(dataStruct, n);
		}

		HashIndexTable[] indexTables = getIndexTables();
		Object []objs = new Object[keyCount];
		// Key buffers are allocated once per call and reused for every row.
		Object[][] keys = new Object[keyCount][];
		for (int i = 0; i < keyCount; ++i) {
			keys[i] = new Object[keyExps1[i].length];
		}

		ComputeStack stack = context.getComputeStack();
		fetchLoop:
		while (true) {
			Sequence.Current current = table.new Current();
			stack.push(current);

			try {
				int count = table.length();
				for (; pendingIndex <= count; ++pendingIndex) {
					current.setCurrent(pendingIndex);
					boolean con = true;

					// A row is kept only if every dimension finds a match; the first miss stops
					// the remaining lookups for that row, giving an inner join.
					for (int k = 0; k < keyCount; ++k) {
						Expression[] keyExps = keyExps1[k];
						Object []key = keys[k];
						
						int kc = keyExps.length;
						for (int j = 0; j < kc; ++j) {
							key[j] = keyExps[j].calculate(context);
						}
						
						Object obj = indexTables[k].find(key);
						if (obj == null) { //No match
							con = false;
							break;
						} else {
							objs[k] = obj;
						}
					}

					if (con) { //Successfully linked
						// Value expressions run only after all lookups succeed, using the records
						// saved in objs, so nothing is evaluated for rejected rows.
						Record r = result.newLast(((Record)table.get(pendingIndex)).getAllFieldValues());

						for (int k = 0, fieldCount = seqFieldCount; k < keyCount; ++k) {
							Expression[] valExps = valueExps1[k];
							int fc = valExps.length;

							try {
								stack.push(objs[k]);
								for (int j = 0; j < fc; ++j) {
									Object val = valExps[j].calculate(context);
									r.setNormalFieldValue(fieldCount + j, val);
								}
							} finally {
								stack.pop();
							}

							fieldCount += fc;
						}

						// Leaving here keeps pendingIndex on the row just added; it is advanced
						// after the loop.
						if (result.length() == n) {
							break fetchLoop;
						}
					}
				}
			} finally {
				stack.pop();
			}
			
			//Fetch more source data
			if ((n - result.length()) > 999) {
				table = cursor.fetch(n - result.length());
			} else {
				table = cursor.fetch(999);
			}

			if (table == null || table.length() == 0) {
				break;
			}

			pendingIndex = 1;
		}
		
		if (result.length() == 0) {
			close();
			return null;
		}
		
		// When the loop stopped because result filled, pendingIndex still names the last row
		// consumed. Example: n = 2 over a batch of 5 rows where rows 1 and 3 match: the loop stops
		// at row 3, pendingIndex becomes 4, and the next call resumes there; if row 5 had been the
		// last match, pendingTable would be cleared.
		if (table != null) {
			pendingIndex++;
			if (pendingIndex > table.length()) { //Complete joining
				pendingTable = null;
			} else { //Not finished joining
				pendingTable = table;
				this.pendingIndex = pendingIndex;
			}
		}

		// Drops spare capacity left by the preallocation.
		result.trimToSize();
		// Fewer than n rows means the source ran out before result filled.
		if (result.length() < n) {
			close();
		}

		return result;
	}

	/**
	 * Skips source rows directly, with no dimension lookup. With option i, matched rows are
	 * skipped through fetchJoined, starting with the pending rows.
	 */
	protected int skipOver(int n) {
		if (cursor == null || n < 1) {
			return 0;
		} else if (indexOption) {
			Table data = fetchJoined(n);
			return data == null ? 0 : data.length();
		}

		int count = cursor.skip(n);
		if (count < n) {
			close();
		}

		return count;
	}

	/**
	 * Guarded by cursor, so repeated calls do nothing; pendingTable is cleared but pendingIndex is
	 * not reset.
	 */
	public synchronized void close() {
		if(cursor != null) {
			cursor.close();
			cursor = null;
			keyExps = null;
			sources = null;
			indexKeyExps = null;
			valueExps = null;
			fieldNames = null;
			dataStruct = null;
			sequences = null;
			indexTables = null;
			pendingTable = null;
		}
	}
}
