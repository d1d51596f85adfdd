/*
 * Joins dimension fields onto rows of a source cursor through a Dims object. For each dimension,
 * Dims looks up a whole batch and returns a sequence aligned with the batch rows, with null where
 * nothing matched. initDataStruct builds the result structure once, from the first batch, as the
 * source fields followed by every dimension's fieldNames. Without option i, get keeps every row;
 * with option i, joinAll drops rows unmatched in any dimension and fetchJoined refills up to n
 * rows, holding surplus joined rows in pendingTable.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Dims;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;

public class JoinsCursor extends ICursor {
	private Context context;
	private ICursor cursor; //Source data row cursor
	private Dims dims; //dimension information
	private Expression[][] keyExps;
	private String[] dimNames;
	private String[][] valueNames;
	private String[][] fieldNames;
	private DataStruct dataStruct; //data structure of join result
	private Table pendingTable; //Joined records left over from the last fetch
	private boolean indexOption; //Whether the option with i means using index to join
	
	public JoinsCursor(ICursor cs, Dims dims, Expression[][] keyExps1,
			String []dimNames, String[][] valueNames,
			String[][] fieldNames, String option, Context ctx) {
		this.context = ctx.newComputeContext();
		this.cursor = cs;
		this.dims = dims;
		this.keyExps = keyExps1;
		this.dimNames = dimNames;
		this.valueNames = valueNames;
		this.fieldNames = fieldNames;
		this.indexOption = option != null && option.indexOf('i') != -1;
	}
	
	private void initDataStruct(Table table) {
		if (dataStruct == null) {
			Sequence sequence = new Sequence();
			sequence.addAll(table.dataStruct().getNormalFieldNames());
			
			for (int i = 0; i < fieldNames.length; ++i) {
				sequence.addAll(fieldNames[i]);
			}
			
			String []names = new String[sequence.length()];
			sequence.toArray(names);
			dataStruct = new DataStruct(names);
		}
	}
	
	protected Table get(int n) {
		if (cursor == null || n < 1) {
			return null;
		} else if (indexOption) {
			return fetchJoined(n);
		}
		
		Table table = cursor.fetch(n);
		if (table == null || table.length() == 0) {
			close();
			return null;
		}

		initDataStruct(table);
		int len = table.length();
		Table result = new Table(dataStruct, len);
		
		for (int i = 1; i <= len; ++i) {
			Record r = (Record) table.get(i);
			result.newLast(r.getAllFieldValues());
		}

		// Dimension fields start after the source fields and the offset advances by
		// valueNames[d].length; with 3 source fields and dimensions of 2 and 1 values, writes
		// begin at offsets 3 and 5.
		int dimFieldCount = table.dataStruct().getNormalFieldCount();
		for (int d = 0, dimCount = keyExps.length; d < dimCount; ++d) {
			Sequence sequence = dims.fetch(table, keyExps[d],
					dimNames[d], valueNames[d], fieldNames[d], context);
			// Member i of the returned sequence belongs to source row i; a null member leaves that
			// row's dimension fields empty.
			ListBase1 mems = sequence.getMems();
			for (int i = 1; i <= len; ++i) {
				Record r = (Record) mems.get(i);
				if (r != null) {
					Record rr = (Record) result.get(i);
					rr.setStart(dimFieldCount, r);
				}
			}
			
			dimFieldCount += valueNames[d].length;
		}
		
		if (result.length() < n) {
			close();
		}
		
		return result;
	}

	// Join every dimension, keeping only the records matched in all of them
	private Table joinAll(Table table) {
		// The first dimension both filters and copies: only rows it matches are created in result.
		int dimFieldCount = table.dataStruct().getNormalFieldCount();
		Sequence sequence = dims.fetch(table, keyExps[0],
				dimNames[0], valueNames[0], fieldNames[0], context);
		ListBase1 mems = sequence.getMems();

		int len = table.length();
		Table result = new Table(dataStruct, len);
		for (int i = 1; i <= len; ++i) {
			Record r = (Record) mems.get(i);
			if (r != null) {
				Record rr = (Record) table.get(i);
				rr = result.newLast(rr.getAllFieldValues());
				rr.setStart(dimFieldCount, r);
			}
		}
		
		dimFieldCount += valueNames[0].length;
		for (int d = 1, dimCount = keyExps.length; d < dimCount; ++d) {
			len = result.length();
			// Stops once no row is left, skipping lookups for the remaining dimensions.
			if (len == 0) {
				break;
			}
			
			// Later dimensions look up against the already filtered result, and setMems replaces
			// its members with the rows matched again, so each pass can only shrink the result.
			ListBase1 newMems = new ListBase1(len);
			sequence = dims.fetch(result, keyExps[d],
					dimNames[d], valueNames[d], fieldNames[d], context);
			mems = sequence.getMems();
			for (int i = 1; i <= len; ++i) {
				Record r = (Record) mems.get(i);
				if (r != null) {
					Record rr = (Record) result.get(i);
					rr.setStart(dimFieldCount, r);
					newMems.add(rr);
				}
			}

			result.setMems(newMems);
			dimFieldCount += valueNames[d].length;
		}

		return result;
	}
	
	private Table fetchJoined(int n) {
		Table table = pendingTable;
		// Leftover joined rows from the previous call are used first and the field is cleared so
		// they are not returned twice.
		if (table == null) {
			table = cursor.fetch(n);
			if (table == null || table.length() == 0) {
				close();
				return null;
			}
			
			initDataStruct(table);
			table = joinAll(table);
		} else {
			pendingTable = null;
		}

		if (table.length() == n) {
			return table;
		} else if (table.length() > n) {
			// Rows beyond n are split off into pendingTable and the table itself is returned as
			// the first n; for n = 10 with 14 joined rows, rows 11 to 14 wait.
			pendingTable = table.split(n + 1, table.length());
			return table;
		}

		while (true) {
			// Reads at least 999 source rows per round; since joinAll may drop rows, several
			// rounds can be needed to reach n.
			int need = n - table.length();
			Table newData;
			if (need > 999) {
				newData = cursor.fetch(need);
			} else {
				newData = cursor.fetch(999);
			}
			
			// Source exhausted: returns what has been gathered, which may be fewer than n rows.
			if (newData == null || newData.length() == 0) {
				close();
				return table;
			}
			
			newData = joinAll(newData);
			int len = table.length() + newData.length();
			if (len == n) {
				table.append(newData, null);
				break;
			} else if (len > n) {
				// Example: n = 10, table holds 7 and newData joins to 5 rows; the split starts at
				// 10 - 7 + 1 = 4, so rows 4 and 5 wait in pendingTable and 3 are appended.
				pendingTable = newData.split(n - table.length() + 1, newData.length());
				table.append(newData, null);
				break;
			}
			
			table.append(newData, null);
		}
		
		return table;
	}
	
	protected int skipOver(int n) {
		if (cursor == null || n < 1) {
			return 0;
		} else if (indexOption) {
			// With option i, skipping consumes joined rows, so only rows matched in every
			// dimension are counted.
			Table table = fetchJoined(n);
			return table == null ? 0 : table.length();
		}

		int count = cursor.skip(n);
		if (count < n) {
			close();
		}

		return count;
	}

	public synchronized void close() {
		if(cursor != null) {
			cursor.close();
			cursor = null;
			dims = null;
			keyExps = null;
			dimNames = null;
			valueNames = null;
			fieldNames = null;
			dataStruct = null;
			pendingTable = null;
		}
	}
}
