/*
 * Wraps another cursor and, in each fetched batch, replaces the value of every named field with
 * the matching member of its dimension sequence. The member is found through a hash index on the
 * key, or taken by position when the key expression's home is the current sequence. Field
 * positions and all index tables are resolved on the first batch and reused after that. Without
 * the i option a batch keeps its size, so get switches in place and skipOver delegates to the
 * source. With i, records left with a null switched field are deleted, so fetchSequential and
 * skipOver top up short batches and keep any surplus, already switched, in pendingTable.
 */
package com.brirotec.dm.cursor;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.HashIndexTable;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.CurrentSeq;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;

/**
 * 对游标的记录某字段值进行外键引用
 *
 */
public class SwitchCursor extends ICursor {
	private ICursor cursor; // 取数游标
	private String[] fieldNames; // 要引用的字段名称
	private Sequence[] sequences; // 被引用的维表序列
	private Expression[] expressions; // 维表的键表达式，为null时用维表的索引，为#时按序号关联
	private Context computeContext;

	private Table pendingTable; // 没有取够的数据在缓存表
	/**
	 * Column position of each entry of fieldNames in the source records, filled from the first
	 * fetched table's structure.
	 */
	private int []fieldIndexes;

	private HashIndexTable []indexTables; // 每个维表的哈希索引，按序号关联的为null

	private boolean isSequential; // i选项：删除找不到引用的记录

	/**
	 * 构建对游标字段做外键引用的游标
	 * @param cursor
	 * @param fieldNames
	 * @param sequences
	 * @param expressions
	 * @param opt
	 * @param ctx
	 */
	public SwitchCursor(ICursor cursor, String []fieldNames, Sequence []sequences, Expression []expressions, String opt, Context ctx) {
		this.cursor = cursor;
		this.fieldNames = fieldNames;
		this.sequences = sequences;
		this.expressions = expressions;

		computeContext = ctx.newComputeContext();
		isSequential = opt != null && opt.indexOf('i') != -1;
	}
	
	/**
	 * Builds the index tables for every dimension sequence on the first call, then returns slot i.
	 * A slot stays null when its expression's home is CurrentSeq, and get and switchTable read a
	 * null slot as lookup by position.
	 */
	private HashIndexTable getIndexTable(int i) {
		if (indexTables == null) {
			int size = sequences.length;
			indexTables = new HashIndexTable[size];
			for (int j = 0; j < size; ++j) {
				Sequence sequence = sequences[j];
				Expression exp = null;
				if (expressions != null && expressions.length > j) {
					exp = expressions[j];
				}
				
				if (exp == null || !(exp.getHome() instanceof CurrentSeq)) {
					HashIndexTable indexTable;
					// Without an expression the sequence's own index table is reused if it has
					// one; otherwise one is built on the sequence's key by passing a null
					// expression.
					if (exp == null) {
						indexTable = sequence.getIndexTable();
						if (indexTable == null) {
							indexTable = new HashIndexTable(sequence.length());
							indexTable.create(sequence, exp, computeContext);
						}
					} else {
						indexTable = new HashIndexTable(sequence.length());
						indexTable.create(sequence, exp, computeContext);
					}

					indexTables[j] = indexTable;
				}
			}
		}

		return indexTables[i];
	}
	
	/**
	 * 取指定条数的数据，要求不能比nRecords条更多，返回null表示取不到数据了
	 * @param nRecords int
	 * @return Table
	 */
	protected Table get(int nRecords) {
		if (cursor == null || nRecords < 1) return null;
		if (isSequential) {
			return fetchSequential(nRecords);
		}
		
		Table table = cursor.fetch(nRecords);
		if (table == null || table.length() == 0) {
			close();
			return null;
		}

		int fcount = fieldNames.length;
		// Positions are looked up once, so every later batch is read with the first batch's field
		// layout; an unknown name throws.
		if (fieldIndexes == null) {
			fieldIndexes = new int[fcount];
			DataStruct ds = table.dataStruct();
			for (int f = 0; f < fcount; ++f) {
				fieldIndexes[f] = ds.getNormalFieldIndex(fieldNames[f]);
				if (fieldIndexes[f] == -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(fieldNames[f] + mm.getMessage("ds.fieldNotExist"));
				}
			}
		}

		for (int f = 0; f < fcount; ++f) {
			int findex = fieldIndexes[f];
			HashIndexTable indexTable = getIndexTable(f);
			
			if (indexTable != null) {
				int count = table.length();
				for (int i = 1; i <= count; ++i) {
					Record r = (Record) table.get(i);
					Object obj = r.getNormalFieldValue(findex);
					r.setNormalFieldValue(findex, indexTable.find(obj));
				}
			} else {
				Sequence sequence = sequences[f];
				int seqCount = sequence.length();
				int count = table.length();
				for (int i = 1; i <= count; ++i) {
					Record r = (Record) table.get(i);
					Object obj = r.getNormalFieldValue(findex);
					// Positional example: with five members a value of 3 becomes the third member,
					// 0 or 6 becomes null, and a non-numeric value is left unchanged.
					if (obj instanceof Number) {
						int index = ((Number)obj).intValue();
						if (index > 0 && index <= seqCount) {
							r.setNormalFieldValue(findex, sequence.get(index));
						} else {
							r.setNormalFieldValue(findex, null);
						}
					}
				}
			}
		}

		// 如果元素个数比需要返回的个数（nRecords）小，说明游标已经取空，要提前关闭释放资源
		if (table.length() < nRecords) {
			close();
		}

		return table;
	}
	
	/**
	 * Returns exactly nRecords switched records unless the source runs out. Rows in pendingTable
	 * were switched when they were fetched, so they are used as they are.
	 */
	private Table fetchSequential(int nRecords) {
		Table table = pendingTable;
		if (table == null) {
			table = cursor.fetch(nRecords);
			if (table == null || table.length() == 0) {
				close();
				return null;
			}
			switchTable(table);
		} else {
			pendingTable = null;
		}
		
		if (table.length() == nRecords) {
			return table;
		} else if (table.length() > nRecords) {
			// split removes rows nRecords+1 to the end from table and returns them: with nRecords
			// 10 and 14 surviving rows, rows 11 to 14 are kept for the next call.
			pendingTable = table.split(nRecords + 1, table.length());
			return table;
		}
		
		Table nextTable = null;
		while (true) {
			// len is how many rows are still missing; at least 999 are fetched at a time because
			// deletions can make a batch come back short.
			int len = nRecords - table.length();
			if (len > 999) {
				nextTable = cursor.fetch(len);
			} else {
				nextTable = cursor.fetch(999);
			}
			if (nextTable == null || nextTable.length() == 0) {
				close();
				break;
			}
			
			switchTable(nextTable);
			int nLen = table.length() + nextTable.length();
			
			if (nLen == nRecords) {
				table.append(nextTable, null);
				break;
			} else if (nLen > nRecords) {
				// Example: 6 rows held and 10 wanted gives len 4; if 900 rows survive in
				// nextTable, rows 5 to 900 go to pendingTable and 4 are appended, giving exactly
				// 10.
				pendingTable = nextTable.split(len + 1, nextTable.length());
				table.append(nextTable, null);
				break;
			}
			
			table.append(nextTable, null);
		}
				
		return table;
	}
	
	private void switchTable(Table table) {
		int fcount = fieldNames.length;
		if (fieldIndexes == null) {
			fieldIndexes = new int[fcount];
			DataStruct ds = table.dataStruct();
			for (int f = 0; f < fcount; ++f) {
				fieldIndexes[f] = ds.getNormalFieldIndex(fieldNames[f]);
				if (fieldIndexes[f] == -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(fieldNames[f] + mm.getMessage("ds.fieldNotExist"));
				}
			}
		}

		for (int f = 0; f < fcount; ++f) {
			int findex = fieldIndexes[f];
			HashIndexTable indexTable = getIndexTable(f);
			
			if (indexTable != null) {
				int count = table.length();
				for (int i = 1; i <= count; ++i) {
					Record r = (Record) table.get(i);
					Object obj = r.getNormalFieldValue(findex);
					r.setNormalFieldValue(findex, indexTable.find(obj));
				}
			} else {
				Sequence sequence = sequences[f];
				int seqCount = sequence.length();
				int count = table.length();
				for (int i = 1; i <= count; ++i) {
					Record r = (Record) table.get(i);
					Object obj = r.getNormalFieldValue(findex);
					if (obj instanceof Number) {
						int index = ((Number)obj).intValue();
						if (index > 0 && index <= seqCount) {
							r.setNormalFieldValue(findex, sequence.get(index));
						} else {
							r.setNormalFieldValue(findex, null);
						}
					}
				}
			}

			// Runs after each field is switched, so a record is dropped when any one of its
			// switched fields is null.
			table.deleteNullFieldRecord(findex);
		}
	}
	
	/**
	 * 跳过指定条数的数据，要求不能比nRecords条更多，skip和get可以混合使用
	 * @param nRecords int
	 * @return 跳过记录的条数，0表示取不到数据了
	 */
	protected int skipOver(int nRecords) {
		if (cursor == null || nRecords < 1) return 0;
		// Without i, switching never changes the record count, so the source can skip records
		// without looking them up.
		if (!isSequential) {
			return cursor.skip(nRecords);
		}
		
		// With i, records must be fetched and switched to know how many survive; survivors are
		// counted and dropped, and surplus goes to pendingTable as in fetchSequential.
		Table table = pendingTable;
		if (table == null) {
			table = cursor.fetch(nRecords);
			if (table == null || table.length() == 0) {
				close();
				return 0;
			}
			switchTable(table);
		} else {
			pendingTable = null;
		}
		
		int curLen = table.length();
		if (curLen == nRecords) {
			return nRecords;
		} else if (curLen > nRecords) {
			pendingTable = table.split(nRecords + 1, curLen);
			return nRecords;
		}
		
		Table nextTable = null;
		while (true) {
			int len = nRecords - curLen;
			if (len > 999) {
				nextTable = cursor.fetch(len);
			} else {
				nextTable = cursor.fetch(999);
			}
			if (nextTable == null || nextTable.length() == 0) {
				close();
				// The source is exhausted, so the number actually skipped, less than nRecords, is
				// returned.
				return curLen;
			}
			
			switchTable(nextTable);
			curLen += nextTable.length();
			
			if (curLen == nRecords) {
				return nRecords;
			}

			if (curLen > nRecords) {
				pendingTable = nextTable.split(len + 1, nextTable.length());
				break;
			}
		}
				
		return nRecords;
	}

	/**
	 * 关闭游标
	 */
	public synchronized void close() {
		// Only the first call does any work; with cursor null, get returns null and skipOver
		// returns 0 from then on.
		if (cursor != null) {
			cursor.close();

			// 释放资源
			cursor = null;
			fieldNames = null;
			sequences = null;
			expressions = null;
			computeContext = null;
			indexTables = null;
			pendingTable = null;
		}
	}
}
