/*
 * Looks up dimension-table records for a sequence of key values and spreads the lookups over a set
 * of hosts. fetch first turns the input into keys, either directly or through one or more
 * expressions. It then keeps one node per distinct key in a hash table of sorted buckets and
 * evaluates the table's registered group expression to give each node a group number from 1 to the
 * host count. Each group's keys go to JobUtil.fetch, and the returned records are mapped back onto
 * every original position. addDim must register a table's group method before fetch is called with
 * that table name.
 */
package com.brirotec.dm;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.HashUtil;

import java.util.ArrayList;

/**
 * 管理分区表空间，包括分区属性、以及分区表读取功能
 *
 */
public class Dims {
	/**
	 * The length of hosts sets the number of groups; when hosts is null there is a single group.
	 */
	private String []hosts;
	private int []ports;
	/**
	 * Defaults to -1 and is only stored and returned here.
	 */
	private int timeout = -1;
	private String spaceId; // 表空间ID
	
	/**
	 * dimNames and dimGroupMethods are parallel lists: the same index holds a table name and its
	 * group method, and addDim appends to both so they stay aligned.
	 */
	private ArrayList dimNames = new ArrayList(); // 维表名
	private ArrayList dimGroupMethods = new ArrayList(); // 维表分区方式
	
	public Dims(String []hosts, int []ports, String spaceId) {
		this.hosts = hosts;
		this.ports = ports;
		this.spaceId = spaceId;
	}
	
	/**
	 * For example, three hosts give groups 1..3, and null hosts give group 1 only.
	 */
	private int dimCount() {
		return hosts == null ? 1 : hosts.length;
	}
	
	public String [] getHosts() {
		return hosts;
	}
	
	public int [] getPorts() {
		return ports;
	}
	
	/**
	 * 取表空间ID
	 * @return
	 */
	public String getSpaceId() {
		return spaceId;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Duplicate names are not rejected, and getDimGroupMethod returns the first match.
	 */
	public void addDim(String dimName, String groupMethod) {
		dimNames.add(dimName);
		dimGroupMethods.add(groupMethod);
	}
	
	/**
	 * A linear scan by index over the parallel lists; a null dimName throws NullPointerException
	 * from equals.
	 */
	public String getDimGroupMethod(String dimName) {
		for (int i = 0, size = dimNames.size(); i < size; ++i) {
			if (dimName.equals(dimNames.get(i))) {
				return (String)dimGroupMethods.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * 根据分区字段值取分区表中对应的记录
	 * @param seq 分区字段序列
	 * @param exps 分区表达式，未指定使用分区字段值作为分区值
	 * @param dimName 分区表名
	 * @param mkeys 参数名
	 * @param opts 取出记录的字段名
	 * @param ctx 计算上下文
	 * @return 与分区字段序列成员一一对应的记录序列
	 */
	public Sequence fetch(Sequence seq, Expression []exps, String dimName, String []mkeys, String []opts, Context ctx) {
		// Null or empty input returns null rather than an empty sequence.
		if (seq == null || seq.length() == 0) return null;
		
		// 计算分区字段值
		seq = calcDimValues(seq, exps, ctx);
		
		String groupMethod = getDimGroupMethod(dimName);
		if (groupMethod == null) {
			throw new RQException("Unknown dimension table: " + dimName);
		}

		Expression group = new Expression(ctx, groupMethod);
		// Only the first element is checked: arrays come from calcDimValues with two or more
		// expressions, so all elements are assumed to share that shape.
		if (seq.get(1) instanceof Object[]) {
			return fetchByMultiKey(seq, dimName, group, mkeys, opts, ctx);
		} else {
			return fetchByKey(seq, dimName, group, mkeys, opts, ctx);
		}
	}
	
	/**
	 * 计算分组字段，分成多组（每组一个分机）
	 * @param seq 每个元素第一个成员是分组字段值，第二个成员用于存放记录
	 * @param group 分组表达式
	 * @param ctx
	 * @return
	 */
	private Sequence[] splitByDim(Sequence seq, Expression group, Context ctx) {
		// Each element is an Object[2] node. The node itself, not just its key, is put into the
		// group, so when fetchByKey later fills val[1], the same object held in the hash bucket
		// sees the record.
		ListBase1 mems = seq.getMems();
		int len = mems.size();
		int dimCount = dimCount();
		Sequence[] results = new Sequence[dimCount];
		
		// For example, 100 nodes over 4 groups gives 25 + 10 = 35.
		int initCapacity = len / dimCount + 10; // 允许有一定的偏差
		for (int i = 0; i < dimCount; ++i) {
			results[i] = new Sequence(initCapacity);
		}
		
		// The one-member sequence is pushed as the argument, so the group expression reads the
		// current key from member 1.
		Sequence current = new Sequence(1);
		current.add(null);
		ComputeStack stack = ctx.getComputeStack();
		stack.pushArg(current);
		try {
			ListBase1 curMems = current.getMems();
			for (int i = 1; i <= len; ++i) {
				// 第一个成员是需要计算的字段值，第二个成员在最终给出结果时使用
				Object[] val = (Object[])mems.get(i);
				curMems.set(1, val[0]);
				Object o = group.calculate(ctx);
				if (!(o instanceof Number)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("Dimension function: " + mm.getMessage("engine.needIntExp"));
				}
				
				int dim = ((Number)o).intValue();
				// With 3 hosts, a value of 2 goes to results[1]; 0, 4 or a non-number stops the
				// whole fetch with an exception.
				if (dim < 1 || dim > dimCount) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(dim + mm.getMessage("engine.indexOutofBound"));
				}
				
				results[dim - 1].add(val);
			}
		} finally {
			stack.popArg();
		}
		
		return results;
	}

	/**
	 * 计算分组字段，分成多组（每组一个分机）
	 * @param seq 每个元素前面是分组字段值，最后一个成员用于存放记录
	 * @param keyCount 分组字段数
	 * @param group 分组表达式
	 * @param ctx
	 * @return
	 */
	private Sequence[] splitByDimMulti(Sequence seq, int keyCount, Expression group, Context ctx) {
		ListBase1 mems = seq.getMems();
		int len = mems.size();
		int dimCount = dimCount();
		Sequence[] results = new Sequence[dimCount];
		
		int initCapacity = len / dimCount + 10; // 允许有一定的偏差
		for (int i = 0; i < dimCount; ++i) {
			results[i] = new Sequence(initCapacity);
		}
		
		// One slot per key field, so the group expression sees field k as member k+1.
		Sequence current = new Sequence(keyCount);
		for (int i = 0; i < keyCount; ++i) {
			current.add(null);
		}
		
		ComputeStack stack = ctx.getComputeStack();
		stack.pushArg(current);
		try {
			ListBase1 curMems = current.getMems();
			for (int i = 1; i <= len; ++i) {
				// 前面的成员是需要计算的字段值，最后一个成员在最终给出结果时使用
				Object[] val = (Object[])mems.get(i);
				for (int k = 0; k < keyCount; ++k) {
					curMems.set(k + 1, val[k]);
				}
				
				Object o = group.calculate(ctx);
				if (!(o instanceof Number)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("Dimension function: " + mm.getMessage("engine.needIntExp"));
				}
				
				int dim = ((Number)o).intValue();
				if (dim < 1 || dim > dimCount) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(dim + mm.getMessage("engine.indexOutofBound"));
				}
				
				results[dim - 1].add(val);
			}
		} finally {
			stack.popArg();
		}
		
		return results;
	}

	/**
	 * 单个分组字段根据分组字段值，分别取出对应的记录
	 * @param seq 分组字段值序列
	 * @param dimName 分区表名
	 * @param group 分组表达式
	 * @param mkeys 参数名
	 * @param opts 取出记录的字段名
	 * @param ctx
	 * @return
	 */
	private Sequence fetchByKey(Sequence seq, String dimName, Expression group, String []mkeys, String []opts, Context ctx) {
		// 按哈希分组，分组字段值相同的只保留1个
		int initGroupSize = HashUtil.getInitGroupSize();
		// result is indexed by hash code, and each bucket is a list kept sorted by key. bsearch_a
		// returns a position of at least 1 when the key is found; otherwise -r is the insertion
		// point that keeps the bucket sorted.
		HashUtil hashUtil = new HashUtil();
		ListBase1 []result = new ListBase1[hashUtil.getCapacity()];
		
		// Holds each distinct key's node once, in first-seen order; this is the list that gets
		// split into groups.
		Sequence keySequence = new Sequence(hashUtil.getCapacity());
		ListBase1 mems = seq.getMems();
		int len = mems.size();
		for (int i = 1; i <= len; ++i) {
			Object member = mems.get(i);
			int code = hashUtil.hashCode(member);
			if (result[code] == null) {
				Object []node = new Object[2];
				// 第一个成员是需要计算的字段值，第二个成员是数据记录，在最终给出结果时使用
				node[0] = member;
				keySequence.add(node);
				
				result[code] = new ListBase1(initGroupSize);
				result[code].add(node);
			} else {
				int r = HashUtil.bsearch_a(result[code], member);
				if (r < 1) { // 该字段值不存在
					Object []node = new Object[2];
					// 第一个成员是需要计算的字段值，第二个成员是数据记录，在最终给出结果时使用
					node[0] = member;
					keySequence.add(node);
					
					result[code].add(-r, node);
				}
			}
		}

		// 计算分区字段，分成多组（每组一个分机）
		Sequence []dimSequences = splitByDim(keySequence, group, ctx);
		int dimCount = dimSequences.length;
		
		Sequence []subSequences = new Sequence[dimCount];
		// Extracts the keys in the same order as the nodes in each group, so position q in
		// subSequences[i], datas[i] and dimSequences[i] refers to the same key.
		for (int i = 0; i < dimCount; ++i) {
			Sequence dim = dimSequences[i];
			mems = dim.getMems();
			int size = mems.size();
			Sequence sub = new Sequence(size);
			subSequences[i] = sub;
			for (int q = 1; q <= size; ++q) {
				sub.add(((Object[])mems.get(q))[0]);
			}
		}
		
		Sequence []datas = JobUtil.fetch(this, subSequences, dimName, mkeys, opts);
		// One DataStruct built from opts is shared by every returned record.
		DataStruct ds = new DataStruct(opts);

		// 填写分区字段序列每个元素的第二个成员，即数据记录
		for (int i = 0; i < dimCount; ++i) {
			Sequence dim = dimSequences[i];
			mems = dim.getMems();
			int size = mems.size();
			Sequence data = datas[i];
			
			for (int q = 1; q <= size; ++q) {
				Object []val = (Object[])mems.get(q);
				// A null record is stored as null and later yields null at every input position
				// with that key.
				Record r = (Record)data.get(q);
				val[1] = r;
				if (r != null) {
					r.setDataStruct(ds);
				}
			}
		}
		
		// 根据原始分区字段序列中分区字段值取出对应的数据记录
		int q = 1;
		Sequence dimValues = new Sequence(len);
		mems = seq.getMems();
		for (int i = 1; i <= len; ++i) {
			Object member = mems.get(i);
			int code = hashUtil.hashCode(member);
			q = HashUtil.bsearch_a(result[code], member);
			Object val = ((Object[])result[code].get(q))[1];
			dimValues.add(val);
		}
		
		return dimValues;
	}

	/**
	 * 多个分组字段根据分组字段值，分别取出对应的记录
	 * @param seq 每个元素是分组字段值组成的数组
	 * @param dimName 分区表名
	 * @param group 分组表达式
	 * @param mkeys 参数名
	 * @param opts 取出记录的字段名
	 * @param ctx
	 * @return
	 */
	private Sequence fetchByMultiKey(Sequence seq, String dimName, Expression group, String []mkeys, String []opts, Context ctx) {
		// 按哈希分组，分组字段值相同的只保留1个
		int initGroupSize = HashUtil.getInitGroupSize();
		HashUtil hashUtil = new HashUtil();
		ListBase1 []result = new ListBase1[hashUtil.getCapacity()];
		
		ListBase1 mems = seq.getMems();
		// The key count is read from the first element; every element must be an array at least
		// this long.
		Object[] firstKey = (Object[])mems.get(1);
		int keyCount = firstKey.length;
		int valCount = keyCount + 1;
		
		Sequence keySequence = new Sequence(hashUtil.getCapacity());
		int len = mems.size();
		for (int i = 1; i <= len; ++i) {
			Object []member = (Object[])mems.get(i);
			int code = hashUtil.hashCode(member);
			if (result[code] == null) {
				Object []node = new Object[valCount];
				// Node layout is the key fields followed by one slot. The slot first holds the
				// whole key array, which is what gets sent for lookup, and is later overwritten by
				// the record.
				System.arraycopy(member, 0, node, 0, keyCount);
				// 先放分组字段值数组，取到数据记录后再替换
				node[keyCount] = member;
				keySequence.add(node);
				
				result[code] = new ListBase1(initGroupSize);
				result[code].add(node);
			} else {
				// Compares only the first keyCount fields, which match the copied key fields of
				// each node.
				int r = HashUtil.bsearch_a(result[code], member, keyCount);
				if (r < 1) { // 该字段值不存在
					Object []node = new Object[valCount];
					System.arraycopy(member, 0, node, 0, keyCount);
					// 先放分组字段值数组，取到数据记录后再替换
					node[keyCount] = member;
					keySequence.add(node);
					
					result[code].add(-r, node);
				}
			}
		}

		// 计算分区字段，分成多组（每组一个分机）
		Sequence []dimSequences = splitByDimMulti(keySequence, keyCount, group, ctx);
		int dimCount = dimSequences.length;
		
		Sequence []subSequences = new Sequence[dimCount];
		for (int i = 0; i < dimCount; ++i) {
			Sequence dim = dimSequences[i];
			mems = dim.getMems();
			int size = mems.size();
			Sequence sub = new Sequence(size);
			subSequences[i] = sub;
			for (int q = 1; q <= size; ++q) {
				// At this point node[keyCount] still holds the original key array, not a record.
				sub.add(((Object[])mems.get(q))[keyCount]);
			}
		}
		
		Sequence []datas = JobUtil.fetch(this, subSequences, dimName, mkeys, opts);
		DataStruct ds = new DataStruct(opts);
		
		// 填写数据记录
		for (int i = 0; i < dimCount; ++i) {
			Sequence dim = dimSequences[i];
			mems = dim.getMems();
			int size = mems.size();
			Sequence data = datas[i];
			
			for (int q = 1; q <= size; ++q) {
				Object []val = (Object[])mems.get(q);
				Record r = (Record)data.get(q);
				// Replacing the key array with the record is what the final loop reads back.
				val[keyCount] = r;
				if (r != null) {
					r.setDataStruct(ds);
				}
			}
		}
		
		// 根据原始分区字段序列中分区字段值取出对应的数据记录
		int q = 1;
		Sequence dimValues = new Sequence(len);
		mems = seq.getMems();
		for (int i = 1; i <= len; ++i) {
			Object []member = (Object[])mems.get(i);
			int code = hashUtil.hashCode(member);
			q = HashUtil.bsearch_a(result[code], member, keyCount);
			Object val = ((Object[])result[code].get(q))[keyCount];
			dimValues.add(val);
		}
		
		return dimValues;
	}

	/**
	 * 计算表达式值
	 * @param seq
	 * @param exps
	 * @param ctx
	 * @return
	 */
	private Sequence calcDimValues(Sequence seq, Expression []exps, Context ctx) {
		// With no expressions, the members of seq are themselves the keys.
		if (exps == null || exps.length == 0) {
			return seq;
		} else if (exps.length == 1) {
			// A single expression yields one plain value per member, which sends fetch down the
			// single-key path.
			return seq.calc(exps[0], ctx);
		} else {
			// 分区字段有多个
			int keyCount = exps.length;
			int size = seq.length();
			Sequence keySequence = new Sequence(size);
			ComputeStack stack = ctx.getComputeStack();
			// Pushing Current makes each expression evaluate against member i. The key array is
			// added before its fields are computed, but it is filled in place, so the sequence
			// ends up complete.
			Sequence.Current current = seq.new Current();
			stack.push(current);
			
			try {
				for (int i = 1; i <= size; ++i) {
					current.setCurrent(i);
					Object []key = new Object[keyCount];
					keySequence.add(key);
					for (int k = 0; k < keyCount; ++k) {
						Expression exp = exps[k];
						key[k] = exp.calculate(ctx);
					}
				}
			} finally {
				// Popped in finally so an expression error does not leave Current on the stack.
				stack.pop();
			}
			
			return keySequence;
		}
	}
}
