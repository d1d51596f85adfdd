/*
 * Collects grouped aggregates. addGroup reads source cursors in batches of 999, evaluates the key
 * expressions per row and folds the aggregate expressions into one record per distinct key.
 * Records live in hash buckets, each kept sorted by key so that lookup is a binary search. The
 * first get or skipOver merges all buckets into one table, sorts it by the key columns unless
 * option u is given, and drops the hash state, so addGroup throws once reading has started. Rows
 * not yet returned stay in resultTable.
 */
package com.brirotec.dm.cursor;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.HashUtil;

/**
 * 对游标的记录进行分组汇总
 *
 */
public class SynGroupsCursor extends ICursor {
	private HashUtil hashUtil; // key哈希值计算
	private ListBase1[] groups; // 多条归并路，每路一条链表，新增key的时候保持链表的有序
	private DataStruct struct; // groups保存的key,fields集合的数据结构
	private int keyCount; // 键的个数
	private String option; // 选项
	private Table resultTable; // get结果表

	/**
	 * 构建对象
	 * @param keyExps String[] 分组字段名称
	 * @param names String[] 新计算字段的名称
	 * @param opt String u: 不排序
	 */
	public SynGroupsCursor(String[] keyExps, String[] names, String opt) {
		keyCount = keyExps.length;
		option = opt;

		int fcount = names == null ? 0 : names.length;
		// Result records hold the key columns first, then one column per aggregate; addGroup
		// checks its expression counts against this layout.
		String[] fields = new String[keyCount + fcount];
		System.arraycopy(keyExps, 0, fields, 0, keyCount);
		if (names != null) System.arraycopy(names, 0, fields, keyCount, fcount);
		struct = new DataStruct(fields);
		struct.setPrimary(keyExps);

		hashUtil = new HashUtil();
		groups = new ListBase1[hashUtil.getCapacity()];
		int size = HashUtil.getInitGroupSize(); // 每条链表的最初长度，也就是预留的节点个数
		for (int i = 0, len = groups.length; i < len; ++i) {
			groups[i] = new ListBase1(size);
		}
	}
	
	/**
	 * The table is built only once; later calls return resultTable, or null once both it and the
	 * groups have been released.
	 */
	private Table buildTable() {
		if (resultTable != null) return resultTable;
		ListBase1[] groups = this.groups;
		if (groups == null) return null;
		
		int size = groups.length;
		Table table = new Table(struct, size);
		ListBase1 mems = table.getMems();
		for (int i = 0; i < size; ++i) {
			mems.addAll(groups[i]);
		}
		
		if (option == null || option.indexOf('u') == -1) { // 缺省要排序
			int len = keyCount;
			int[] ins = new int[len];
			// Sorts on columns 0 to keyCount-1, that is, on the keys in their declared order.
			for (int i = 0; i < len; ++i) {
				ins[i] = i;
			}		
			table.sortFields(ins);
		}
		
		hashUtil = null;
		this.groups = null;
		table.trimToSize();
		return table;
	}

	/**
	 * 取数据入口方法
	 * @param nRecords int 要取的数据条数
	 * @return Table
	 */
	protected Table get(int nRecords) {
		if(nRecords<1) return null;
		
		Table table = buildTable();
		if (table == null) {
			return null;
		} else if (table.length() <= nRecords) {
			close();
			return table;
		}
		
		resultTable = table;
		return table.split(1, nRecords); // 移动范围是从1开始的含尾的
	}

	/**
	 * 跳过指定条数的数据，返回实际跳过的记录数，get和skip方法可以混合使用
	 * @param nRecords int 要跳过的记录数
	 * @return 实际跳过的记录数
	 */
	protected int skipOver(int nRecords) {
		if(nRecords<1) return 0;

		Table table = buildTable();
		if (table == null) {
			return 0;
		} else if (table.length() <= nRecords) {
			close();
			return table.length();
		}
		
		resultTable = table;
		// Skipped rows are deleted from the front of the kept table: with 50 groups and nRecords
		// 20, rows 1 to 20 go and 30 remain.
		table.delete(1, nRecords);
		return nRecords;
	}

	/**
	 * 关闭游标
	 */
	public synchronized void close() {
		// Clearing groups also makes any later addGroup throw.
		hashUtil = null;
		groups = null;
		struct = null;
		resultTable = null;
	}
	
	/**
	 * 把游标的数据分组汇总到当前的分组结果中
	 */
	public void addGroup(ICursor cursor, Expression[] exps, Expression []newExps, Context ctx) {
		if (groups == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("groupx: " + mm.getMessage("engine.synGroupxCursorUsed"));
		}
		
		HashUtil hashUtil = this.hashUtil;
		ListBase1[] groups = this.groups;
		DataStruct ds = this.struct;

		int kCount = exps.length;
		int fCount = newExps == null ? 0 : newExps.length;
		// The caller must give exactly keyCount key expressions, and keys plus aggregates must
		// fill every field of the result structure.
		if (kCount != keyCount || kCount + fCount != ds.getNormalFieldCount()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("groupx: " + mm.getMessage("engine.dsNotMatch"));
		}
		
		Object []curKeyVals = new Object[kCount];
		Gather[] gathers = Sequence.prepareGatherMethods(newExps, ctx);
		ComputeStack stack = ctx.getComputeStack();

		while (true) {
			Table table = cursor.fetch(999);
			if (table == null || table.length() == 0) {
				break;
			}

			Sequence.Current current = table.new Current();
			// Pushing the batch's Current lets the key and aggregate expressions read row r; the
			// pop in finally keeps the compute stack balanced even when a calculation throws.
			stack.push(current);
			try {
				int rcount = table.length();
				for (int r = 1; r <= rcount; ++r) {
					current.setCurrent(r);
		
					for (int i = 0; i < kCount; ++i) {
						curKeyVals[i] = exps[i].calculate(ctx);
					}
		
					// 看第哪路归并对应的链表中找是否有相同的键
					int h = hashUtil.hashCode(curKeyVals);
					
					ListBase1 gather = groups[h];
					// Locks the bucket so that calls on other threads hashing to it cannot
					// interleave the search, insert and update.
					synchronized (gather) {
						int findex = HashUtil.bsearch_r(gather, curKeyVals);
						Record val;
						// A positive result is the position of the matching key; otherwise its
						// negation is the insert position, which keeps the bucket sorted.
						if (findex < 1) { // 新增加一个key
							// 生成一条新记录，前面的列存分组键值，其余列存汇总值
							// 新增加的节点放在查找点的后面
							val = new Record(ds, curKeyVals);
							gather.add(-findex, val);
						} else {
							val = (Record) gather.get(findex);
						}

						// Aggregate g is stored in column kCount+g. For a new key each gather starts
						// from the current row, otherwise it folds the row into the value stored so far.
						for (int g = 0, i = kCount; g < fCount; ++g, ++i) {
							Object oldValue = val.getNormalFieldValue(i);
							Object curValue = findex < 1 ? gathers[g].gather(ctx) : gathers[g].gather(oldValue, ctx);
							val.setNormalFieldValue(i, curValue);
						}		
					}
				}				
			} finally {
				stack.pop();
			}
		}
	}
}
