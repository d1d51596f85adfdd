/*
 * Averages non-null values by carrying an AvgValue with running sum and count through gather2,
 * dividing only at the end.
 */
package com.brirotec.expression.function;

import com.brirotec.dm.Context;
import com.brirotec.expression.Expression;
import com.brirotec.expression.Gather;
import com.brirotec.util.Variant;

/**
 * 求平均：汇总时保留和与个数(AvgValue)，空值不计
 */
public class Average extends Gather {
	/** 平均值的中间结果：和与个数 */
	public static class AvgValue extends Number {
		private static final long serialVersionUID = 1L;
		private Object sum;
		private long count;

		public AvgValue() {
		}

		public AvgValue(Object sum, long count) {
			this.sum = sum;
			this.count = count;
		}

		public void add(Object value) {
			// Merging another AvgValue adds both sum and count, which keeps regathered segments
			// exact: (6,2) plus (4,2) gives (10,4), mean 2.5, rather than a mean of means.
			if (value instanceof AvgValue) {
				AvgValue av = (AvgValue)value;
				sum = sum == null ? av.sum : Variant.add(sum, av.sum);
				count += av.count;
			} else if (value != null) {
				sum = sum == null ? value : Variant.add(sum, value);
				count++;
			}
		}

		/** 平均值，没有值时为null */
		public Object getAvgValue() {
			// No counted values, for example all null, gives null instead of dividing by zero.
			return count == 0 ? null : Variant.divide(sum, Long.valueOf(count));
		}

		public double doubleValue() {
			return count == 0 ? 0 : ((Number)sum).doubleValue() / count;
		}

		public float floatValue() {
			return (float)doubleValue();
		}

		public long longValue() {
			return (long)doubleValue();
		}

		public int intValue() {
			return (int)doubleValue();
		}

		public String toString() {
			return String.valueOf(getAvgValue());
		}
	}

	public void prepare(Context ctx) {
	}

	public Object gather2(Object oldValue, Object newValue) {
		AvgValue av = oldValue == null ? new AvgValue() : (AvgValue)oldValue;
		av.add(newValue);
		return av;
	}

	public Expression getRegatherExpression(int id) {
		return new Expression("avg(#" + id + ")");
	}

	public Object calculate(Context ctx) {
		Object av = super.calculate(ctx);
		return av == null ? null : ((AvgValue)av).getAvgValue();
	}
}
