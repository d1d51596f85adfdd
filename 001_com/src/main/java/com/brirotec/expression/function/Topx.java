/*
 * Aggregates the N smallest values of an expression over a group, keeping them in an ascending
 * Sequence. prepare must run first to read the expression, N and the option. gather then evaluates
 * the expression for each row and hands the value to gather2, which inserts it in order and trims
 * the set to N. With the s option, a Sequence value is taken as an already sorted partial top-N
 * and merged. getRegatherExpression builds such a @s call so that partial results can be combined,
 * and calculate rejects any use outside aggregation.
 */
package com.brirotec.expression.function;

import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.ListBase1;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.expression.IParam;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

/**
 * 求前N个最小的数据
 * topx(x;N), topx@s(x;N)
 * 
 *
 */
public class Topx extends Gather {
	private Expression expression;
	private int topCount;
	private boolean distinct;
	
	public void prepare(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("topx" + mm.getMessage("function.invalidParam"));
		} else if (param.isLeaf()) {
			expression = param.getLeafExpression();
		} else {
			// Besides a lone expression, only the two-part form x;N is accepted; without N,
			// topCount stays 0.
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("topx" + mm.getMessage("function.invalidParam"));
			}
			
			IParam sub = param.getSub(0);
			if (sub == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("topx" + mm.getMessage("function.invalidParam"));
			}
			
			expression = sub.getLeafExpression();
			sub = param.getSub(1);
			if (sub != null) {
				// N is evaluated once here and fractional numbers are truncated; a null N also
				// leaves topCount at 0.
				Object obj = sub.getLeafExpression().calculate(ctx);
				if (obj instanceof Number) {
					topCount = ((Number)obj).intValue();
					if (topCount < 1) {
					}
				} else if (obj != null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("topx" + mm.getMessage("function.paramTypeError"));
				}
			}
		}
		
		distinct = (option == null || option.indexOf('s') == -1);
	}
	
	public Object calcCurrentValue(Context ctx) {
		return expression.calculate(ctx);
	}

	public Object gather2(Object oldVal, Object newVal) {
		Sequence topSet;
		if (oldVal != null) {
			topSet = (Sequence)oldVal;
		} else {
			// A new set gets room for N+1 members, since an insert briefly exceeds N before the
			// trim.
			topSet = new Sequence(topCount + 1);
		}
		
		int top = topCount;
		ListBase1 topMems = topSet.getMems();
		
		if (distinct || !(newVal instanceof Sequence)) {
			int index = topMems.binarySearch(newVal);
			if (index < 1) {
				index = -index;
			}

			// Values whose position falls after N are dropped; otherwise the insert can push the
			// size to N+1, and the member at N+1, the largest, is removed.
			if (index <= top) {
				topMems.add(index, newVal);
				if (topMems.size() > top) {
					topMems.remove(top + 1);
				}
			}
		} else {
			// 归并两个有序的前N序列
			Sequence other = (Sequence)newVal;
			ListBase1 otherMems = other.getMems();
			int left = 1;
			int leftSize = topMems.size();
			if (leftSize == 0) {
				return other;
			}

			int right = 1;
			int rightSize = otherMems.size();
			if (rightSize == 0) {
				return topSet;
			}

			Sequence result = new Sequence(top);
			ListBase1 resultMems = result.getMems();

			// Two-way merge of ascending lists that takes at most N members, with ties taking the
			// left member first. E.g. N=3, left [1,5,9] and right [2,3] yield 1, 2, 3, after which
			// right is used up and the loop stops.
			for (int i = 0; i < top; ++i) {
				Object obj1 = topMems.get(left);
				Object obj2 = otherMems.get(right);

				if (Variant.compare(obj1, obj2, true) > 0) {
					resultMems.add(obj2);
					++right;
					if (right > rightSize) {
						// Once one side is used up, the rest is filled from the other side until
						// there are N members or that side also ends.
						++i;
						while (i < top) {
							if (left > leftSize) {
								return result;
							}

							resultMems.add(topMems.get(left));
							++left;
							++i;
						}

						break;
					}
				} else {
					resultMems.add(obj1);
					++left;
					if (left > leftSize) {
						++i;
						while (i < top) {
							if (right > rightSize) {
								return result;
							}

							resultMems.add(otherMems.get(right));
							++right;
							++i;
						}

						break;
					}
				}
			}
			
			return result;
		}
		
		return topSet;
	}
	
	public Object gather(Object oldVal, Context ctx) {
		Object val = expression.calculate(ctx);
		return gather2(oldVal, val);
	}

	public Expression getRegatherExpression(int id) {
		// E.g. id 2 and N 10 give topx@s(#2;10).
		String src = "topx@s(#" + id + ";" + topCount + ")";
		return new Expression(src);
	}

	public Object calculate(Context ctx) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("Expression.unknownFunction") + "topx");
	}
}
