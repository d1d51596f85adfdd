/*
 * Filters a source cursor by a condition evaluated on each row. fetchSequence pulls 999-row
 * batches and passes them to select until one yields matching rows, which it keeps in pending,
 * with startIndex as the next unread position. get and skipOver consume pending and refill it as
 * needed. With option c only the first run of consecutive matching rows is returned; hasFound and
 * runEnded carry that run across batch boundaries and end the cursor once it breaks.
 */
package com.brirotec.dm.cursor;

import com.brirotec.dm.ComputeStack;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.Expression;
import com.brirotec.util.Variant;

/**
 * 筛选
 *
 */
public class SelectCursor extends ICursor {
	private Context ctx;
	private ICursor cursor; // 数据源
	private Expression exp; // 过滤条件
	private Sequence pending; // 找到了记录但还未返回来，用于存放已经筛选过的数据
	private int startIndex; // pending中当前未取的下标
	private boolean hasFound; // 是否已经找到过满足条件的记录
	private boolean runEnded; // c选项时连续的一段已经结束
	private String options; // 选项
	
	public SelectCursor(ICursor cursor, Expression exp, String opt, Context ctx) {
		this.cursor = cursor;
		this.exp = exp;
		this.ctx = ctx.newComputeContext();
		this.options = opt;
	}
	
	// 从table中找到满足条件的记录放入seq中
	private Sequence select(Table table, Expression exp, boolean isCursors, Context ctx) {
		Sequence result = new Sequence();
		ComputeStack stack = ctx.getComputeStack();
		Sequence.Current current = table.new Current();
		// Pushing current lets exp see row i as the current record; the finally block pops it even
		// when evaluation throws.
		stack.push(current);
		
		try {
			if (isCursors) {
				// After an earlier match i starts at 0, which skips the search loop, so the run
				// continues from row 1 of this batch.
				int i = hasFound ? 0 : 1;
				// 找到第一条满足条件的记录
				int count = table.length();
				for (; i > 0 && i <= count; ++i) {
					current.setCurrent(i);
					Object r = exp.calculate(ctx);
					if (Variant.isTrue(r)) {
						result.add(current.getCurrent());
						break;
					}
				}
				
				// 继续往后找，开始不满足了就停止
				for (++i; i <= count; ++i) {
					current.setCurrent(i);
					Object r = exp.calculate(ctx);
					if (Variant.isTrue(r)) {
						result.add(current.getCurrent());
					} else {
						break;
					}
				}
				
				// i <= count means a failing row ended the run; reaching the end of the batch
				// leaves the run open for the next batch.
				if (i <= count) {
					runEnded = true;
				}
			} else {
				for (int i = 1, count = table.length(); i <= count; ++i) {
					current.setCurrent(i);
					Object r = exp.calculate(ctx);
					if (Variant.isTrue(r)) {
						result.add(current.getCurrent());
					}
				}
			}
		} finally {
			stack.pop();
		}
		
		return result;
	}
	
	// 找到不为空的序列
	private Sequence fetchSequence() {
		// Unread rows are returned first.
		if (pending != null) {
			return pending;
		}
		
		Context ctx = this.ctx;
		Expression exp = this.exp;
		
		// c选项时只找连续满足条件的一段
		boolean isCursors = (options != null && options.indexOf('c') != -1);
		
		while (true) {
			// runEnded is checked here, so the rows of the batch that ended the run are consumed
			// before closing.
			if (runEnded) {
				close();
				break;
			}
			
			Table table = cursor.fetch(999);
			if (table == null || table.length() == 0) {
				close();
				break;
			} else {
				pending = select(table, exp, isCursors, ctx);
				if (pending == null || pending.length() <= 0) {
					pending = null;
					// 如果找到过且是一个连续的范围就结束，否则继续取数据继续找
					if (hasFound && isCursors) {
						close();
						break;
					} else {
						continue;
					}
				} else {
					hasFound = true;
					startIndex = 1;
					break;
				}
			}
		}
		
		return pending;
	}

	protected Table get(int n) {
		if (cursor == null || n < 1) {
			return null;
		}
		
		// 找到不为空的序列
		Sequence seq = fetchSequence();
		if (seq == null) {
			return null;
		}
		
		// 把找到的都放入结果中
		DataStruct ds = ((Record)seq.get(1)).dataStruct();
		Table result;
		if (n > 99999) {
			result = new Table(ds, 99999);
		} else {
			result = new Table(ds, n);
		}
		
		while (seq != null) {
			int start = startIndex;
			int len = seq.length();
			// With fewer unread rows than needed, all are taken and the next batch is fetched;
			// otherwise n are taken and startIndex keeps the resume point. Example: 5 pending
			// rows, startIndex 2 and n 3 copy rows 2 to 4 and set startIndex to 5.
			if (len - start + 1 < n) {
				while (start <= len) {
					result.newLast(((Record)seq.get(start++)).getAllFieldValues());
					--n;
				}
				
				pending = null;
			} else {
				for (; n > 0; --n) {
					result.newLast(((Record)seq.get(start++)).getAllFieldValues());
				}
				
				if (start > len) {
					pending = null;
				} else {
					startIndex = start;
				}
				
				break;
			}
			
			seq = fetchSequence();
		}

		if (result.length() > 0) {
			result.trimToSize();
			return result;
		} else {
			return null;
		}
	}
	
	protected int skipOver(int n) {
		if (cursor == null || n < 1) {
			return 0;
		}
		
		// 找到不为空的序列
		Sequence seq = fetchSequence();
		if (seq == null) {
			return 0;
		}
		
		int skipCount = 0;
		while (seq != null) {
			int need = n - skipCount;
			// remark counts unread pending rows; e.g. 10 rows from startIndex 4 leave 7, so
			// skipping 5 sets startIndex to 9, while skipping 9 takes all 7 and continues with the
			// next batch.
			int remark = seq.length() - startIndex + 1;
			if (remark > need) {
				skipCount = n;
				startIndex += need;
				break;
			} else if (remark == need) {
				skipCount = n;
				pending = null;
				break;
			} else {
				skipCount += remark;
				pending = null;
			}
			
			seq = fetchSequence();
		}

		return skipCount;
	}

	public synchronized void close() {
		// Because cursor becomes null, later get and skipOver return null and 0.
		if (cursor != null) {
			cursor.close();
			ctx = null;
			cursor = null;
			exp = null;
			pending = null;
		}
	}
}
