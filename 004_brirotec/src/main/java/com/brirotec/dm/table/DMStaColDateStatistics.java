/*
 * Computes date-column statistics on the millisecond values returned by getTime. The first pass
 * tracks max, min and a long sum, and collects each value, keeping null as null. statisticsFirst
 * turns max, min, the average and the three sorted-position values back into dates. The second
 * pass sums squared and cubed deviations, so standard deviation and skewness come out in
 * milliseconds.
 */
package com.brirotec.dm.table;

import com.brirotec.dm.Sequence;

// Date field data analysis
public class DMStaColDateStatistics extends DMStaColStatistics {
	Sequence colData = new Sequence();
	long max = Long.MIN_VALUE, min = Long.MAX_VALUE;
	long total;
	long avg;
	double sdTotal, skTotal;

	public DMStaColDateStatistics(DMStaColumn c) {
		super(c);
	}

	protected void initValue() {
		super.initValue();
		colData.clear();
		max = Long.MIN_VALUE;
		min = Long.MAX_VALUE;
		total = 0;
		sdTotal = 0;
		skTotal = 0;
	}

	 protected void statisticsMaxMinAvg(Object obj) {
		if (obj == null) return;

		java.util.Date date = (java.util.Date) obj;
		Long data = date.getTime();
		if (data > max) {
			max = data;
		}
		if (data < min) {
			min = data;
		}
		total += data;
	}

	protected void statisticsPoint(Object obj) {
		if (obj == null) {
			colData.add(null); // a missing value keeps its position, as in the other types
			return;
		}
		java.util.Date date = (java.util.Date) obj;
		Long data = date.getTime();
			colData.add(data);
	}

	protected void statisticsSdSk(Object obj) {
		if (obj == null) return;

		java.util.Date date = (java.util.Date) obj;
		Long data = date.getTime();

		double diff = data - avg;
		sdTotal += diff * diff;
		skTotal += Math.pow(data - avg, 3);
	}

	protected void statisticsFirst() {
		value.max = new java.util.Date(max);
		value.min = new java.util.Date(min);
		// Integer division truncates the average to whole milliseconds, so a total of 10 over 3
		// records gives 3; zero records makes this throw ArithmeticException.
		avg = total / recordCount;
		value.avg = new java.util.Date(avg);

		colData.sort("o");
		if (colData.length() != 0){
		value.upquar = toDate((Long)colData.get(recordCount/4));
		value.median = toDate((Long)colData.get(recordCount/2));
		value.lwquar = toDate((Long)colData.get(recordCount*3/4));
		}
	}

	/**
	 * Turns a null slot taken from the sorted sequence into a null result instead of unboxing it.
	 */
	private static java.util.Date toDate(Long time) {
		return time == null ? null : new java.util.Date(time.longValue());
	}

	protected void statisticsSecond() {
		value.sd = Math.sqrt(sdTotal / (recordCount - 1));
		value.sk = skTotal / Math.pow(value.sd, 3) / (recordCount - 1);
	}
}
