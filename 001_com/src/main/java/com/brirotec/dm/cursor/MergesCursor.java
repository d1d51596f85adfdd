/*
 * Merges several input cursors into one ordered stream, ordered by the values of the given
 * expressions. The merge stays ordered only if each input is already ordered by those expressions.
 * On the first get or skipOver, init starts one PrefetchReader per input on the shared thread
 * pool, evaluates the expressions on each input's first row and sorts the input numbers into
 * order. Each step emits the current row of the head input, then advance moves that input forward,
 * loading its next batch when needed, and re-sorts it with reposition. tables, values and
 * rowIndexes are indexed by input number and shared by these methods, and close discards them.
 */
package com.brirotec.dm.cursor;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Job;
import com.brirotec.dm.Record;
import com.brirotec.dm.Table;
import com.brirotec.dm.ThreadPool;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 多路有序游标归并
 *
 */
public class MergesCursor extends ICursor {
	private ICursor []cursors;
	private Expression exps[];
	private Context ctx;
	
	private Table []tables; // 对应各路游标取回来的序表
	private Object [][]values; // 对应各路游标取回来序表的计算值
	private int []rowIndexes; // 对应各路游标取回来的序表取到哪条记录了
	/**
	 * Slots of exhausted inputs hold -1 and stay at the tail, so order[0] == -1 means every input
	 * is exhausted.
	 */
	private int []order;  // 依次是值最小的游标号，次小的，第三小的....
	private PrefetchReader[] readers;
	
	public MergesCursor(ICursor []cursors, Expression []exps, Context ctx) {
		this.cursors = cursors;
		this.exps = exps;
		// The expressions are evaluated in a compute context derived from the caller's.
		this.ctx = ctx.newComputeContext();
	}
	
	// 调整取到了哪条记录，并计算出新的游标值
	private boolean advance() {
		int []order = this.order;
		int size = order.length;
		
		// 当前值最小的游标
		int cur = order[0];
		Table table = tables[cur];
		int i = rowIndexes[cur] + 1;
		
		// 如果当前表的所有记录都算完一遍
		if (i > table.length()) {
			// Waits for the batch prefetched in the background; taking it also starts the fetch of
			// the following batch.
			table = readers[cur].getTable();
			// 如果没有后续取到新表说明当前游标的数据吃完了
			if (table == null || table.length() == 0) {
				// 删除cur游标，把后边的向前移动一位，最后一位置为-1，当作不存在
				for (int m = 1; m < size; ++m) {
					order[m - 1] = order[m];
				}
				
				tables[cur] = null;
				values[cur] = null;
				order[size - 1] = -1;
				
				// 所有游标都算完了
				return order[0] == -1 ? false : true;
			} else {
				tables[cur] = table;
				i = 1;
			}
		}
		
		rowIndexes[cur] = i;
		// The new key is computed into the input's existing value array, so reposition sees the
		// head's new value.
		table.calc(i, exps, ctx, values[cur]);
		reposition(values, order);
		return true;
	}
	
	// order中保存的应该是从小到大的顺序，只有头结点的值变大了，order中的值和vals对不上了，所以需要所头结点往后为其找位置。
	private static void reposition(Object[][] values, int[] order) {
		int i = order[0];
		Object[] val = values[i];
		
		// Nothing moves while the head is no larger than the second entry; the search starts at
		// index 2 because the head is already known to exceed order[1].
		if (order[1] != -1 && Variant.compareArrays(val, values[order[1]]) > 0) {
			int start = 2;
			int end = values.length - 1;
			
			// 二分查找在order中找到合适的位置
			while (start <= end) {
				int mid = (start + end) >> 1;
				// A -1 slot counts as larger than any value, so the search moves left past it.
				if (order[mid] == -1) {
					end = mid - 1;
					continue;
				}
				
				int r = Variant.compareArrays(val, values[order[mid]]);
				if (r < 0) {
					end = mid - 1;
				} else if (r > 0) {
					start = mid + 1;
				} else {
					// On an equal key order[1..mid-1] shift left by one and the head lands just
					// before the equal entry.
					System.arraycopy(order, 1, order, 0, mid - 1);
					order[mid - 1] = i;
					return;
				}
			}
			
			// Example: with keys 7,3,5,9 in order, the search ends with start 3, order[1..2] shift
			// left and the head lands at index 2, giving 3,5,7,9.
			System.arraycopy(order, 1, order, 0, start - 1);
			order[start - 1] = i;
		}
	}
	
	// 首次取数据，初始化
	private void init() {
		// Runs once, because tables is non-null after the first call.
		if (tables != null) {
			return;
		}
		
		ICursor []cursors = this.cursors;
		Expression []exps = this.exps;
		Context ctx = this.ctx;
		int size = cursors.length;
		tables = new Table[size];
		values = new Object[size][];
		rowIndexes = new int[size];
		order = new int[size];
		
		PrefetchReader[] readers = new PrefetchReader[size];
		this.readers = readers;
		ThreadPool pool = ThreadPool.instance();
		
		// Each reader submits itself to the pool when built, so all inputs start fetching
		// together.
		for (int i = 0; i < size; ++i) {
			readers[i] = new PrefetchReader(pool, cursors[i]);
		}
		
		DataStruct ds = null;
		for (int i = 0; i < size; ++i) {
			Table table = readers[i].getTable();
			// 只有游标上有数据才把指针放入order中
			if (table == null || table.length() <= 0) {
				order[i] = -1;
				continue;
			} else if (ds == null) {
				ds = table.dataStruct();
			} else if (ds.getNormalFieldCount() != table.dataStruct().getNormalFieldCount()) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.dsNotMatch"));
			}
			
			Object []value = new Object[exps.length];
			table.calc(1, exps, ctx, value);
			tables[i] = table;
			values[i] = value;
			// 该游标已算到序表第1条，下次取的是该游标的第2条数据
			rowIndexes[i] = 1;
			
			// Insertion sort: the new input goes before the first entry with a strictly larger
			// key, or into the first -1 slot, so ties keep input order. Example: first keys 5,
			// empty, 3 give order 0, then 0,-1, then 2,0,-1.
			order[i] = i;
			for (int m = 0; m < i; ++m) {
				if (order[m] == -1) {
					// 有-1封尾
					order[m] = i;
					order[i] = -1;
					break;
				}
				
				if (Variant.compareArrays(value, values[order[m]]) < 0) {
					for (int j = i; j > m; --j) {
						order[j] = order[j - 1];
					}
					
					order[m] = i;
					break;
				}
			}
		}
	}
	
	protected Table get(int n) {
		if (cursors == null || n < 1) {
			return null;
		}
		
		init();
		int []order = this.order;
		if (order[0] == -1) {
			close();
			return null;
		}
		
		Table []tables = this.tables;
		int []rowIndexes = this.rowIndexes;
		
		Table result;
		// Only the initial capacity is capped at 99999; the loop still asks for n rows.
		if (n > 99999) {
			result = new Table(tables[order[0]].dataStruct(), 99999);
		} else {
			result = new Table(tables[order[0]].dataStruct(), n);
		}
		
		// 每次取出当前值最小的记录放入result
		for (int i = 0; i < n; ++i) {
			int index = order[0];
			// rowIndexes is 1-based, matching the row numbers passed to calc.
			Record r = (Record)tables[index].get(rowIndexes[index]);
			result.newLast(r.getAllFieldValues());
			// False means every input is exhausted; the rows collected so far are still returned.
			if (!advance()) {
				close();
				break;
			}
		}
		
		result.trimToSize();
		return result;
	}

	protected int skipOver(int n) {
		if (cursors == null || n < 1) {
			return 0;
		}
		
		init();
		if (order[0] == -1) {
			close();
			return 0;
		}

		// Each advance drops the current smallest row without copying it.
		for (int i = 0; i < n; ++i) {
			if (!advance()) {
				close();
				return i + 1;
			}
		}
		
		return n;
	}
	
	public synchronized void close() {
		// Clearing cursors makes later get and skipOver return null and 0.
		if (cursors != null) {
			for (int i = 0, size = cursors.length; i < size; ++i) {
				cursors[i].close();
			}
			cursors = null;
			exps = null;
			tables = null;
			values = null;
			rowIndexes = null;
			order = null;			
		}
	}
	
	private class Reader extends Job {
		private ThreadPool pool;
		private ICursor cursor;
		private Table table;
		
		public Reader(ThreadPool pool, ICursor cursor) {
			this.pool = pool;
			this.cursor = cursor;
			pool.submit(this);
		}
		
		public void run() {
			table = cursor.fetch(999);
		}
		
		public Table getTable() {
			try {
				join();
			} catch (InterruptedException e) {
				throw new RQException(e);
			}
			
			if (table != null) {
				Table result = table;
				table = null;
				pool.submit(this);
				return result;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Keeps one batch of an input ready: run fetches up to 999 rows in the background, and
	 * getTable waits for that fetch, hands over its table and resubmits the job, so the next batch
	 * loads while the current one is merged. A null fetch is returned as null and no further fetch
	 * is submitted.
	 */
	private class PrefetchReader extends Job {
		private ThreadPool pool;
		private ICursor cursor;
		private Table table; 
		
		public PrefetchReader(ThreadPool pool, ICursor cursor) {
			this.pool = pool;
			this.cursor = cursor;
			pool.submit(this);
		}
		
		public void run() {
			table = cursor.fetch(999);
		}
		
		public Table getTable() {
			try {
				join();
			} catch (InterruptedException e) {
				throw new RQException(e);
			}
			
			if (table != null) {
				Table result = table;
				table = null;
				pool.submit(this);
				return result;
			} else {
				return null;
			}
		}
	}
}
